// Stand-in for Bukkit's EntityExplodeEvent: an explosion; blocks taken out of blockList() survive.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this event cannot be cancelled and has no exploding entity.
 */
public class EntityExplodeEvent extends Event {
    private final List<Block> blocks;

    public EntityExplodeEvent(List<Block> blocks) { this.blocks = blocks; }

    /** The blocks the explosion will destroy; the list itself, so listeners can change it. */
    public List<Block> blockList() { return blocks; }
}
