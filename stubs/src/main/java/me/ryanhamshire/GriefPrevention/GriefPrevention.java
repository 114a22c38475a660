// Stand-in for the GriefPrevention plug-in: its dataStore field, and the claims it holds, as ShopMaster reads them by reflection.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class GriefPrevention implements Plugin {
    public final DataStore dataStore = new DataStore();

    @Override public String getName() { return "GriefPrevention"; }
    @Override public boolean isEnabled() { return Bukkit.getPluginManager().isPluginEnabled(this); }
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    public static class DataStore {
        public final List<Claim> claims = new ArrayList<>();

        /** The first claim whose corners enclose the location on x and z, or null. */
        public Claim getClaimAt(Location location, boolean ignoreHeight, Object cachedClaim) {
            for (Claim c : claims) {
                if (c.lesser.getWorld() == location.getWorld()
                        && location.getBlockX() >= c.lesser.getBlockX() && location.getBlockX() <= c.greater.getBlockX()
                        && location.getBlockZ() >= c.lesser.getBlockZ() && location.getBlockZ() <= c.greater.getBlockZ()) return c;
            }
            return null;
        }
    }

    public static class Claim {
        public final UUID ownerID;
        private final Location lesser, greater;

        public Claim(UUID ownerID, Location lesser, Location greater) {
            this.ownerID = ownerID;
            this.lesser = lesser;
            this.greater = greater;
        }

        public Location getLesserBoundaryCorner() { return lesser; }
        public Location getGreaterBoundaryCorner() { return greater; }
    }
}
