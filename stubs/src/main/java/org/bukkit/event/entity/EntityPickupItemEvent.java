// Stand-in for Bukkit's EntityPickupItemEvent: a player picks up an item entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Item item;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Bukkit's version also names the picking entity; this doesn't.
     */
    public EntityPickupItemEvent(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
