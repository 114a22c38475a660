// Stand-in for Bukkit's Entity: a UUID, a location and persistent data; removable.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    private final int entityId;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;

    /** Server side. entityId is the small number the console shows (0 for players). */
    public Entity(UUID id, Location location, int entityId) {
        this.id = id;
        this.location = location;
        this.entityId = entityId;
    }

    public UUID getUniqueId() { return id; }
    public int getEntityId() { return entityId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void remove() { location.getWorld().removeEntity(this); }

    /** Server side: puts the entity at a location, with no event. */
    public void moveTo(Location to) { location = to.clone(); }
}
