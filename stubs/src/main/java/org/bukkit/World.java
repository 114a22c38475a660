// Stand-in for Bukkit's World: blocks by coordinates over a stone floor (y <= 63), and the entities in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

public class World {
    // The top of the solid floor.
    private static final int FLOOR_Y = 63;
    private static final int MIN_Y = -64, MAX_Y = 319;

    private final String name;
    private final Map<Long, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private int spawned;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(key(x, y, z),
                k -> new Block(this, x, y, z, y <= FLOOR_Y ? Material.STONE : Material.AIR));
    }

    /** The y of the highest block that is not air in that column. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y; y > MIN_Y; y--) {
            Block b = blocks.get(key(x, y, z));
            Material m = b != null ? b.getType() : (y <= FLOOR_Y ? Material.STONE : Material.AIR);
            if (!m.isAir()) return y;
        }
        return MIN_Y;
    }

    /** Only item entities can be spawned here. The function runs before the entity joins the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<T> function) {
        // Any other type throws here; Bukkit's World.spawn accepts most entity classes.
        if (type != Item.class) throw new IllegalArgumentException("cannot spawn " + type.getSimpleName());
        Item item = new Item(UUID.randomUUID(), location.clone(), ++spawned);
        T entity = type.cast(item);
        if (function != null) function.accept(entity);
        entities.add(item);
        return entity;
    }

    /** Entities (players included) whose position lies within dx, dy, dz of the centre. */
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            // Only each entity's position is compared; Bukkit tests entity bounding boxes against
            // the box, so results near its edge can differ.
            if (Math.abs(l.getX() - center.getX()) <= dx && Math.abs(l.getY() - center.getY()) <= dy
                    && Math.abs(l.getZ() - center.getZ()) <= dz) found.add(e);
        }
        return found;
    }

    /** Server side: the entities in the order they came (items spawned, players joined). */
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /** Server side: players join and leave the world through these. */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
