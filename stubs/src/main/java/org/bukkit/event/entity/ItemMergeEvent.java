// Stand-in for Bukkit's ItemMergeEvent: one item entity is about to merge into another.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ItemMergeEvent extends Event implements Cancellable {
    private final Item item, target;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ItemMergeEvent(Item item, Item target) {
        this.item = item;
        this.target = target;
    }

    /** The item that would disappear into the target. */
    public Item getEntity() { return item; }
    public Item getTarget() { return target; }
}
