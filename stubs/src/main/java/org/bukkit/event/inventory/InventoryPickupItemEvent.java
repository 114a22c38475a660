// Stand-in for Bukkit's InventoryPickupItemEvent: a hopper takes in an item entity.
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class InventoryPickupItemEvent extends Event implements Cancellable {
    private final Item item;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Bukkit's also gives the hopper's inventory; this stub doesn't.
     */
    public InventoryPickupItemEvent(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
