// Stand-in for Bukkit's Chest state: holds the chest's 27 slots, or the 54 of the double chest it is half of.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    private static final BlockFace[] SIDES = {BlockFace.WEST, BlockFace.EAST, BlockFace.NORTH, BlockFace.SOUTH};

    Chest(Block block) { super(block); }

    /** The whole inventory: this chest's own, or the combined one when it is half of a double chest. */
    @Override
    public Inventory getInventory() {
        Block b = getBlock();
        Block other = partner(b);
        if (other == null) return b.chestInventory;
        // Left and right are chosen here from coordinates, not from each chest's facing and chest
        // type as in Bukkit.
        boolean first = b.getX() + b.getZ() < other.getX() + other.getZ();
        Block left = first ? b : other, right = first ? other : b;
        DoubleChest holder = new DoubleChest(new Chest(left), new Chest(right));
        return new Inventory(holder, left.chestInventory, right.chestInventory);
    }

    /** Server side: the chest's own 27 slots, even when it is half of a double chest. */
    public Inventory getBlockInventory() { return getBlock().chestInventory; }

    // Two chests side by side pair up when each is the other's first neighbouring chest.
    private static Block partner(Block b) {
        Block n = firstChestNeighbour(b);
        return n != null && firstChestNeighbour(n) == b ? n : null;
    }

    private static Block firstChestNeighbour(Block b) {
        for (BlockFace f : SIDES) {
            Block n = b.getRelative(f);
            if (n.getType() == Material.CHEST) return n;
        }
        return null;
    }
}
