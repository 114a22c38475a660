// Stand-in for Bukkit's Item entity: a dropped item stack and its pickup and lifetime flags.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Item extends Entity {
    private ItemStack stack = new ItemStack(Material.STONE);
    private Vector velocity = new Vector(0, 0, 0);
    private int pickupDelay;
    private boolean canPlayerPickup = true, canMobPickup = true, unlimitedLifetime, invulnerable, persistent;

    /** Server side: made by World.spawn. */
    public Item(UUID id, Location location, int entityId) { super(id, location, entityId); }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    /**
     * These are only stored, with no getter, whereas in Bukkit they move the item and govern its
     * pickup and despawn.
     */
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public void setPickupDelay(int ticks) { this.pickupDelay = ticks; }
    public void setCanPlayerPickup(boolean can) { this.canPlayerPickup = can; }
    public void setCanMobPickup(boolean can) { this.canMobPickup = can; }
    public void setUnlimitedLifetime(boolean unlimited) { this.unlimitedLifetime = unlimited; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /** Server side: explosions spare an invulnerable item. */
    public boolean isInvulnerable() { return invulnerable; }
}
