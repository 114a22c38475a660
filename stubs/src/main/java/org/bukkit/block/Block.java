// Stand-in for Bukkit's Block: one position in a world with its material, facing, chest contents and sign text.
package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type;
    private BlockFace facing;
    // Chest contents (27 slots) while this is a chest.
    Inventory chestInventory;
    // Sign text while this is a wall sign.
    Component[] lines;
    boolean waxed;

    /** Server side: the world makes one Block per position. */
    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(type, false);
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public void setType(Material material) { setType(material, true); }

    /**
     * Replaces the block; a chest or sign starts empty and faces north. With physics, wall signs
     * hanging on this block drop off once it is air.
     */
    public void setType(Material material, boolean applyPhysics) {
        type = material;
        facing = material == Material.CHEST || material == Material.OAK_WALL_SIGN ? BlockFace.NORTH : null;
        chestInventory = material == Material.CHEST ? new Inventory(new Chest(this), 27, null) : null;
        lines = material == Material.OAK_WALL_SIGN
                ? new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()} : null;
        waxed = false;
        if (applyPhysics && material.isAir()) {
            for (BlockFace f : new BlockFace[] {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
                Block n = getRelative(f);
                // Here a wall sign left hanging is set straight to air with no item dropped,
                // unlike Bukkit, where the sign pops off as an item.
                if (n.type == Material.OAK_WALL_SIGN && n.facing == f) n.setType(Material.AIR, true);
            }
        }
    }

    /** A chest, a sign, or a plain state for any other block. */
    public BlockState getState() {
        if (type == Material.CHEST) return new Chest(this);
        if (type == Material.OAK_WALL_SIGN) return new Sign(this);
        return new BlockState(this);
    }

    /** A copy of the block's data; chests are Directional, wall signs WallSign. */
    public BlockData getBlockData() {
        if (type == Material.OAK_WALL_SIGN) return new WallSign(type, facing);
        if (facing != null) return new Directional(type, facing);
        return new BlockData(type);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data.getMaterial() != type) setType(data.getMaterial(), applyPhysics);
        if (data instanceof Directional d) facing = d.getFacing();
    }
}
