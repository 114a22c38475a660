// Stand-in for GriefPrevention's claim: its owner and corners, as ShopMaster reads them by reflection.
package me.ryanhamshire.GriefPrevention;

import java.util.UUID;
import org.bukkit.Location;

public class Claim {
    public final UUID ownerID;
    private final Location lesser, greater;

    public Claim(UUID ownerID, Location lesser, Location greater) {
        this.ownerID = ownerID;
        this.lesser = lesser;
        this.greater = greater;
    }

    /**
     * The stored corner itself, not a clone as in GriefPrevention.
     */
    public Location getLesserBoundaryCorner() { return lesser; }
    public Location getGreaterBoundaryCorner() { return greater; }
}
