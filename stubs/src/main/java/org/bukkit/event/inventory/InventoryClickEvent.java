// Stand-in for Bukkit's InventoryClickEvent: a click on a slot of the inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final Player who;
    private final Inventory top;
    private final int rawSlot;
    private final ItemStack current;
    private final boolean rightClick;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /** rawSlot counts the top inventory's slots first, then the player's own. */
    public InventoryClickEvent(Player who, Inventory top, int rawSlot, ItemStack current, boolean rightClick) {
        this.who = who;
        this.top = top;
        this.rawSlot = rawSlot;
        this.current = current;
        this.rightClick = rightClick;
    }

    /** The top inventory of the open view. */
    public Inventory getInventory() { return top; }
    public Player getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return current; }
    public boolean isRightClick() { return rightClick; }
}
