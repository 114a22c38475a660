// The console's claim line: a claim in the stand-in of GriefPrevention, WorldGuard or Residence, which then counts as installed and enabled.
package standin;

import com.bekvon.bukkit.residence.api.ResidenceApi;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import java.util.UUID;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class Claims {
    private Claims() {}

    /** Records a claim owned by the named player in the given claim plug-in, corners x1 z1 and x2 z2. */
    public static void add(String plugin, String owner, int x1, int z1, int x2, int z2) {
        ServerImpl server = (ServerImpl) Bukkit.getServer();
        World w = server.getWorld("world");
        UUID ownerId = server.getOfflinePlayer(owner).getUniqueId();
        Location low = new Location(w, Math.min(x1, x2), 0, Math.min(z1, z2));
        Location high = new Location(w, Math.max(x1, x2), 255, Math.max(z1, z2));
        switch (plugin) {
            case "GriefPrevention" -> ((GriefPrevention) install(server, plugin)).dataStore.claims
                    .add(new Claim(ownerId, low, high));
            case "WorldGuard" -> {
                install(server, plugin);
                WorldGuard.getInstance().getPlatform().getRegionContainer().regions.add(new WorldGuard.ProtectedRegion(
                        BukkitAdapter.adapt(w), BukkitAdapter.asBlockVector(low), BukkitAdapter.asBlockVector(high), ownerId));
            }
            case "Residence" -> {
                install(server, plugin);
                ResidenceApi.getResidenceManager().residences.add(new ResidenceApi.ClaimedResidence(owner, new ResidenceApi.CuboidArea(low, high)));
            }
            default -> {
                server.print("[server] unknown claim plug-in " + plugin + " (GriefPrevention|WorldGuard|Residence)");
                return;
            }
        }
        server.print("[server] " + plugin + " claim of " + owner + ": " + low.getBlockX() + "," + low.getBlockZ()
                + " to " + high.getBlockX() + "," + high.getBlockZ());
    }

    /** The claim plug-in on this server, installed and enabled (with no claims) the first time it is named. */
    private static Plugin install(ServerImpl server, String name) {
        PluginManager pm = server.getPluginManager();
        Plugin p = pm.getPlugin(name);
        if (p != null) return p;
        if (name.equals("WorldGuard")) WorldGuard.reset();
        if (name.equals("Residence")) ResidenceApi.reset();
        p = name.equals("GriefPrevention") ? new GriefPrevention() : new SimplePlugin(name, pm);
        pm.addPlugin(p);
        pm.enablePlugin(p);
        return p;
    }
}
