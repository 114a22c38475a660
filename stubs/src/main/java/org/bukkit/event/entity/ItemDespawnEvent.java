// Stand-in for Bukkit's ItemDespawnEvent: an item entity is about to despawn.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ItemDespawnEvent extends Event implements Cancellable {
    private final Item item;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ItemDespawnEvent(Item item) { this.item = item; }

    public Item getEntity() { return item; }
}
