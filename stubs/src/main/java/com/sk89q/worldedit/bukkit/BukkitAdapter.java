// Stand-in for WorldEdit's BukkitAdapter: turns Bukkit worlds and locations into WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import org.bukkit.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static World adapt(org.bukkit.World world) { return new World(world.getName()); }

    public static BlockVector3 asBlockVector(Location l) { return new BlockVector3(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
}
