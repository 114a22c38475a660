// Stand-in for Paper's ItemDisplay entity: ShopMaster only checks for it; this server never spawns one.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class ItemDisplay extends Entity {
    private ItemDisplay(UUID id, Location location) { super(id, location, 0); }
}
