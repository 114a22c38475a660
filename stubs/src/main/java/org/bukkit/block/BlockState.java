// Stand-in for Bukkit's BlockState: a view of a block; Chest and Sign add their own parts.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
