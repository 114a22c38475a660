// Stand-in server's core: the world "world", players, plug-ins, services, scheduler, and everything printed.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

public final class ServerImpl implements Server {
    /** What a JavaPlugin's constructor picks up from the server creating it. */
    public record PluginInit(ServerImpl server, String name, File dataFolder, Logger logger) {}

    private record Offline(UUID getUniqueId) implements OfflinePlayer {}

    private static final ThreadLocal<PluginInit> INIT = new ThreadLocal<>();

    private final StringBuilder out = new StringBuilder();
    boolean echo;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager services = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<Player> online = new LinkedHashSet<>();
    private final Map<Player, Set<String>> granted = new HashMap<>();
    private final Map<Player, Inventory> open = new HashMap<>();
    // From plugin.yml: permission -> its default (true, false, op, not op).
    final Map<String, String> permissionDefaults = new HashMap<>();

    /** The console as a command sender: every permission; its messages print as [console]. */
    final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public void sendMessage(Component message) { print("[console] " + render(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public static PluginInit pluginInit() { return INIT.get(); }

    static void setPluginInit(PluginInit init) {
        if (init == null) INIT.remove();
        else INIT.set(init);
    }

    // ---- output ----

    public synchronized void print(String line) {
        out.append(line).append('\n');
        if (echo) System.out.println(line);
    }

    synchronized int mark() { return out.length(); }
    synchronized String since(int mark) { return out.substring(mark); }
    synchronized String output() { return out.toString(); }

    /** A SEVERE server line with the exception and the top of its stack. */
    public void error(String message, Throwable t) {
        print("[server] SEVERE: " + message + ": " + t);
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < Math.min(8, trace.length); i++) print("[server]     at " + trace[i]);
        if (t.getCause() != null && t.getCause() != t) print("[server]   caused by " + t.getCause());
    }

    /** Plain text, with " {/command}" after each part that runs a command when clicked. */
    public static String render(Component message) {
        StringBuilder sb = new StringBuilder();
        renderInto(message, sb);
        return sb.toString();
    }

    private static void renderInto(Component c, StringBuilder sb) {
        sb.append(c instanceof TextComponent t ? t.content()
                : PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND
                && click.payload() instanceof ClickEvent.Payload.Text text) {
            sb.append(" {").append(text.value()).append('}');
        }
        for (Component child : c.children()) renderInto(child, sb);
    }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    // ---- Server ----

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * Only an exact name matches here; CraftBukkit lower-cases the name before looking the world
     * up.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    World world() { return world; }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new Offline(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (Entity e : world.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inventory(holder, size, title);
    }

    // ---- scheduler ----

    void runTasks() {
        for (int n = 0; n < 10_000; n++) {
            Map.Entry<Plugin, Runnable> task = scheduler.poll();
            if (task == null) return;
            try {
                task.getValue().run();
            } catch (Throwable t) {
                error("Exception in a task of " + task.getKey().getName(), t);
            }
        }
        print("[server] WARNING: tasks keep scheduling tasks; the rest wait for the next line");
    }

    // ---- players ----

    /** The known player of that name (online or not), or null. */
    Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** A new player joins at 0.5 64 0.5; one seen before comes back where they left. */
    Player join(String name, boolean op) {
        Player p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(this, name, new Location(world, 0.5, 64, 0.5)));
        if (op) p.setOp(true);
        online.add(p);
        world.addEntity(p);
        return p;
    }

    /** Closes what the player has open, fires PlayerQuitEvent, and takes them offline. */
    void quit(Player p) {
        closeInventory(p, false);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        world.removeEntity(p);
    }

    public boolean isOnline(Player p) { return online.contains(p); }

    public boolean hasPermission(Player p, String permission) {
        String perm = permission.toLowerCase(Locale.ROOT);
        // Ops get every permission here, even one whose default is false; in Bukkit a
        // false-default permission is held only by those it is granted to.
        if (p.isOp() || granted.getOrDefault(p, Set.of()).contains(perm)) return true;
        // Not being op, the player has what defaults to true or to not op.
        return List.of("true", "not op", "notop", "!op").contains(permissionDefaults.getOrDefault(perm, "op"));
    }

    void grant(Player p, String permission) {
        granted.computeIfAbsent(p, k -> new HashSet<>()).add(permission.toLowerCase(Locale.ROOT));
    }

    // ---- inventories a player has open ----

    /**
     * Fires InventoryOpenEvent and, unless cancelled, shows the inventory: a chest when chestBlock
     * is given, otherwise a GUI with its title. Anything already open is closed first.
     */
    public boolean openInventory(Player p, Inventory inv, Block chestBlock) {
        if (!isOnline(p)) return false;
        Inventory current = open.remove(p);
        if (current != null) pluginManager.callEvent(new InventoryCloseEvent(current));
        InventoryOpenEvent e = new InventoryOpenEvent(p, inv);
        pluginManager.callEvent(e);
        if (e.isCancelled()) return false;
        open.put(p, inv);
        if (chestBlock != null) {
            print("[" + p.getName() + "] opens chest at " + chestBlock.getX() + " " + chestBlock.getY() + " " + chestBlock.getZ());
        } else {
            print("[" + p.getName() + "] GUI \"" + plain(inv.title()) + "\" (" + inv.getSize() + " slots)");
        }
        printSlots(p.getName(), inv);
        return true;
    }

    /** Closes the player's open inventory, if any, and fires InventoryCloseEvent. */
    public void closeInventory(Player p, boolean print) {
        Inventory current = open.remove(p);
        if (current == null) return;
        if (print) print("[" + p.getName() + "] closes inventory");
        pluginManager.callEvent(new InventoryCloseEvent(current));
    }

    public Inventory openInventoryOf(Player p) { return open.get(p); }

    private void printSlots(String who, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s != null) print("[" + who + "]   slot " + i + ": " + describe(s));
        }
    }

    /** e.g. DIAMOND x16 "name" | lore 1 | lore 2 */
    private static String describe(ItemStack s) {
        StringBuilder sb = new StringBuilder(s.getType() + " x" + s.getAmount());
        ItemMeta meta = s.getItemMeta();
        if (meta != null) {
            if (meta.displayName() != null) sb.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta.lore() != null) for (Component line : meta.lore()) sb.append(" | ").append(plain(line));
        }
        return sb.toString();
    }
}
