// Stand-in for the GriefPrevention plug-in: its dataStore field, and the claims it holds, as ShopMaster reads them by reflection.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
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
        public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
            // ignoreHeight and cachedClaim are ignored here; GriefPrevention checks the y against
            // the claim's bottom when ignoreHeight is false.
            for (Claim c : claims) {
                Location lesser = c.getLesserBoundaryCorner(), greater = c.getGreaterBoundaryCorner();
                if (lesser.getWorld() == location.getWorld()
                        && location.getBlockX() >= lesser.getBlockX() && location.getBlockX() <= greater.getBlockX()
                        && location.getBlockZ() >= lesser.getBlockZ() && location.getBlockZ() <= greater.getBlockZ()) return c;
            }
            return null;
        }
    }
}
