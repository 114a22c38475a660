// Stand-in for WorldGuard's API: the region container and the regions it holds, as ShopMaster reads them by reflection.
package com.sk89q.worldguard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class WorldGuard {
    private static WorldGuard instance = new WorldGuard();
    private final Platform platform = new Platform();

    public static WorldGuard getInstance() { return instance; }
    /** Server side: a new server starts with no regions. */
    public static void reset() { instance = new WorldGuard(); }
    public Platform getPlatform() { return platform; }

    public static final class Platform {
        private final RegionContainer container = new RegionContainer();
        public RegionContainer getRegionContainer() { return container; }
    }

    public static final class RegionContainer {
        public final List<ProtectedRegion> regions = new ArrayList<>();

        /** The regions of that world. */
        public RegionManager get(World world) {
            return new RegionManager(regions.stream().filter(r -> r.world.equals(world)).toList());
        }
    }

    public static final class RegionManager {
        private final List<ProtectedRegion> regions;

        RegionManager(List<ProtectedRegion> regions) { this.regions = regions; }

        public ApplicableRegionSet getApplicableRegions(BlockVector3 at) {
            Set<ProtectedRegion> found = new LinkedHashSet<>();
            for (ProtectedRegion r : regions) {
                // Only x and z are tested here; WorldGuard also requires the block's y to lie
                // within the region.
                if (at.x() >= r.min.x() && at.x() <= r.max.x() && at.z() >= r.min.z() && at.z() <= r.max.z()) found.add(r);
            }
            return new ApplicableRegionSet(found);
        }
    }

    public record ApplicableRegionSet(Set<ProtectedRegion> getRegions) {}

    public static final class ProtectedRegion {
        private final World world;
        private final BlockVector3 min, max;
        private final DefaultDomain owners;

        public ProtectedRegion(World world, BlockVector3 min, BlockVector3 max, UUID owner) {
            this.world = world;
            this.min = min;
            this.max = max;
            this.owners = new DefaultDomain(Set.of(owner));
        }

        public DefaultDomain getOwners() { return owners; }
        public BlockVector3 getMinimumPoint() { return min; }
        public BlockVector3 getMaximumPoint() { return max; }
    }

    public record DefaultDomain(Set<UUID> players) {
        public boolean contains(UUID player) { return players.contains(player); }
    }
}
