// Stand-in for Bukkit's Player: a named player with a 36-slot inventory; what they see goes to the server's output.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import standin.ServerImpl;

public class Player extends Entity implements OfflinePlayer, CommandSender {
    private final ServerImpl server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op, sneaking;

    /** Server side: the UUID is the offline-mode one made from the name. */
    public Player(ServerImpl server, String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location, 0);
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isOnline() { return server.isOnline(this); }

    /** Op has every permission; otherwise one granted, else the plug-in's default for it. */
    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    @Override
    public void sendMessage(String message) { sendMessage(Component.text(message)); }

    @Override
    public void sendMessage(Component message) {
        if (isOnline()) server.print("[" + name + "] " + ServerImpl.render(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location, volume and pitch are ignored and only the sound's name is printed, where
        // Bukkit plays the sound at that place.
        if (isOnline()) server.print("[" + name + "] sound " + sound.name());
    }

    /** Fires PlayerTeleportEvent; unless cancelled the player ends where the event's to says. */
    public boolean teleport(Location to) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        moveTo(e.getTo());
        return true;
    }

    /** Shows the inventory (InventoryOpenEvent first; a cancelled one leaves it closed). */
    public void openInventory(Inventory inventory) { server.openInventory(this, inventory, null); }

    /** Closes what the player has open (InventoryCloseEvent). */
    public void closeInventory() { server.closeInventory(this, true); }

    /** The top inventory the player has open, or null. */
    public Inventory getOpenInventory() { return server.openInventoryOf(this); }
}
