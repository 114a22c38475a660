// Stand-in for Residence's API: the residence manager and the residences it holds, as ShopMaster reads them by reflection.
package com.bekvon.bukkit.residence.api;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;

public final class ResidenceApi {
    private static ResidenceManager manager = new ResidenceManager();

    private ResidenceApi() {}

    public static ResidenceManager getResidenceManager() { return manager; }
    /** Server side: a new server starts with no residences. */
    public static void reset() { manager = new ResidenceManager(); }

    public static final class ResidenceManager {
        public final List<ClaimedResidence> residences = new ArrayList<>();

        /** The first residence whose area encloses the location on x and z, or null. */
        public ClaimedResidence getByLoc(Location l) {
            for (ClaimedResidence r : residences) {
                Location lo = r.area.low, hi = r.area.high;
                // Only x and z are compared here; in Residence an area is a cuboid, so the y must
                // lie inside it too.
                if (lo.getWorld() == l.getWorld() && l.getBlockX() >= lo.getBlockX() && l.getBlockX() <= hi.getBlockX()
                        && l.getBlockZ() >= lo.getBlockZ() && l.getBlockZ() <= hi.getBlockZ()) return r;
            }
            return null;
        }
    }

    public record ClaimedResidence(String getOwner, CuboidArea area) {
        public CuboidArea getMainArea() { return area; }
    }

    public record CuboidArea(Location low, Location high) {
        public Location getLowLocation() { return low; }
        public Location getHighLocation() { return high; }
    }
}
