// Stand-in Paper server: loads one plug-in (jar or class folder) with Vault and an economy, and runs console lines against it.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    /** A console line that cannot be carried out; its message is printed as a server line. */
    private static final class Refused extends RuntimeException {
        Refused(String message) { super(message, null, false, false); }
    }

    private final Path folder;
    private final Path pluginPath;
    private final boolean vault, economy;
    private final ServerImpl server = new ServerImpl();
    private final MemoryEconomy money = new MemoryEconomy();
    private final Map<String, Command> commands = new HashMap<>();
    private String pluginName = "plug-in";
    private JavaPlugin plugin;
    private URLClassLoader loader;
    private boolean started, stopped;

    /**
     * @param serverFolder where plugins/NAME/ (the plug-in's data folder) goes
     * @param plugin       the plug-in's jar, or its classes folder holding plugin.yml
     * @param vault        whether a plug-in named Vault is present
     * @param economy      whether an economy provider is registered with the services manager
     */
    public StandInServer(Path serverFolder, Path plugin, boolean vault, boolean economy) {
        this.folder = serverFolder;
        this.pluginPath = plugin;
        this.vault = vault;
        this.economy = economy;
    }

    /** Makes this the running server, adds Vault and the economy as asked, then loads and enables the plug-in. */
    public synchronized void start() {
        if (started) throw new IllegalStateException("already started");
        started = true;
        Bukkit.setServer(server);
        PluginManager pm = server.getPluginManager();
        if (vault) {
            SimplePlugin v = new SimplePlugin("Vault", pm);
            pm.addPlugin(v);
            pm.enablePlugin(v);
        }
        if (economy) {
            SimplePlugin eco = new SimplePlugin("Economy", pm);
            pm.addPlugin(eco);
            pm.enablePlugin(eco);
            // Registered with no ServicePriority, unlike Bukkit's ServicesManager.register, which
            // takes one as a fourth argument.
            server.getServicesManager().register(Economy.class, money, eco);
        }
        load();
        server.runTasks();
    }

    /** Runs one console line, then the queued tasks; returns what was printed meanwhile. */
    public synchronized String run(String line) {
        int mark = server.mark();
        try {
            if (!started) throw new Refused("the server is not started");
            if (stopped) throw new Refused("the server is stopped");
            execute(line.trim());
        } catch (Refused r) {
            server.print("[server] " + r.getMessage());
        } catch (NumberFormatException e) {
            server.print("[server] bad number in: " + line);
        } catch (RuntimeException e) {
            server.error("console line failed: " + line, e);
        }
        server.runTasks();
        return server.since(mark);
    }

    /** Disables the plug-in. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        unload();
    }

    /** Everything printed since start. */
    public synchronized String output() { return server.output(); }

    void echo(boolean on) { server.echo = on; }

    // ---- loading ----

    @SuppressWarnings("unchecked")
    private void load() {
        Map<String, Object> yml;
        try {
            yml = readPluginYml();
        } catch (IOException | RuntimeException e) {
            server.print("[server] SEVERE: Could not load " + pluginPath + ": " + e.getMessage());
            return;
        }
        pluginName = String.valueOf(yml.get("name"));
        for (Object dep : asList(yml.get("depend"))) {
            org.bukkit.plugin.Plugin d = server.getPluginManager().getPlugin(String.valueOf(dep));
            // A real server would refuse the load; this one warns and loads, so that the plug-in's
            // own check (and its refusal) can be seen.
            if (d == null || !d.isEnabled()) server.print("[server] WARNING: " + pluginName + " depends on " + dep + ", which is missing");
        }
        commands.clear();
        Map<String, Object> cmds = (Map<String, Object>) yml.get("commands");
        if (cmds != null) cmds.forEach((name, v) -> {
            Command command = new Command(name);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            Object aliases = v instanceof Map<?, ?> m ? m.get("aliases") : null;
            for (Object a : asList(aliases)) commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), command);
        });
        server.permissionDefaults.clear();
        Map<String, Object> perms = (Map<String, Object>) yml.get("permissions");
        if (perms != null) perms.forEach((name, v) -> server.permissionDefaults.put(name.toLowerCase(Locale.ROOT),
                String.valueOf(v instanceof Map<?, ?> m ? m.get("default") : "op").toLowerCase(Locale.ROOT)));

        File dataFolder = folder.resolve("plugins").resolve(pluginName).toFile();
        try {
            Files.createDirectories(folder);
            loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, StandInServer.class.getClassLoader());
            ServerImpl.setPluginInit(new ServerImpl.PluginInit(server, pluginName, dataFolder, logger(pluginName)));
            Class<?> main = Class.forName(String.valueOf(yml.get("main")), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            server.error("Could not load " + pluginName, e);
            return;
        } finally {
            ServerImpl.setPluginInit(null);
        }
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        server.print(plugin.isEnabled() ? "[server] " + pluginName + " enabled" : disabledNote());
    }

    private void unload() {
        if (plugin != null) {
            boolean wasEnabled = plugin.isEnabled();
            server.getPluginManager().disablePlugin(plugin);
            server.getPluginManager().removePlugin(plugin);
            if (wasEnabled) server.print("[server] " + pluginName + " disabled");
            plugin = null;
        }
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
            loader = null;
        }
    }

    private String disabledNote() { return "[server] " + pluginName + " is disabled; it gets no events or commands"; }

    private Map<String, Object> readPluginYml() throws IOException {
        try (URLClassLoader only = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, null);
             InputStream in = only.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml in " + pluginPath);
            return new Yaml().load(in);
        }
    }

    /** A logger printing [NAME] LEVEL: message. */
    private Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        SimpleFormatter f = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                server.print("[" + name + "] " + r.getLevel().getName() + ": " + f.formatMessage(r));
                if (r.getThrown() != null) server.error("logged by " + name, r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    private static List<Object> asList(Object o) {
        if (o == null) return List.of();
        if (o instanceof List<?> l) return new ArrayList<>(l);
        return List.of(o);
    }

    // ---- console lines ----

    /** The console lines; the words not in brackets must be given. */
    private static final List<String> LINES = List.of("join NAME [op]", "perm NAME PERMISSION", "quit NAME",
            "money NAME AMOUNT", "balance NAME", "hold NAME MATERIAL AMOUNT", "give NAME MATERIAL AMOUNT", "inv NAME",
            "sneak NAME on|off", "setblock X Y Z MATERIAL [FACE]", "fill X Y Z MATERIAL AMOUNT", "chest X Y Z",
            "sign X Y Z", "block X Y Z", "click NAME left|right X Y Z", "break NAME X Y Z", "explode X Y Z RADIUS",
            "chat NAME TEXT...", "cmd NAME|console TEXT...", "slot NAME SLOT [left|right]", "close NAME",
            "move NAME X Y Z", "tp NAME X Y Z", "where NAME", "entities", "pickup NAME ID", "hopper ID", "merge ID ID",
            "despawn ID", "claim PLUGIN NAME X1 Z1 X2 Z2", "wait SECONDS", "reload", "stop");

    private void execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] t = line.split("\\s+");
        String action = t[0].toLowerCase(Locale.ROOT);
        String usage = LINES.stream().filter(u -> u.startsWith(action + " ") || u.equals(action)).findFirst()
                .orElseThrow(() -> new Refused("unknown action: " + t[0]));
        if (t.length < Arrays.stream(usage.split(" ")).filter(w -> !w.startsWith("[")).count()) throw new Refused("usage: " + usage);
        String text = t.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (action) {
            case "join" -> {
                if (server.player(t[1]) != null && server.player(t[1]).isOnline()) throw new Refused(t[1] + " is already online");
                server.join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op"));
            }
            case "perm" -> server.grant(known(t[1]), t[2]);
            case "quit" -> server.quit(online(t[1]));
            case "money" -> money.setBalance(server.getOfflinePlayer(t[1]), Double.parseDouble(t[2]));
            case "balance" -> say("balance " + t[1] + ": " + money.format(money.getBalance(server.getOfflinePlayer(t[1]))));
            case "hold" -> {
                int amount = Integer.parseInt(t[3]);
                online(t[1]).getInventory().setItem(0, amount <= 0 ? null : new ItemStack(item(t[2]), amount));
            }
            case "give" -> {
                int left = add(online(t[1]).getInventory(), item(t[2]), Integer.parseInt(t[3]));
                if (left > 0) say("[server] inventory full, " + left + " not given");
            }
            case "inv" -> say("inv " + known(t[1]).getName() + ": " + totals(known(t[1]).getInventory()));
            case "sneak" -> online(t[1]).setSneaking(t[2].equalsIgnoreCase("on"));
            case "setblock" -> {
                Block b = block(t, 1);
                Material m = material(t[4]);
                if (!m.isBlock() && !m.isAir()) throw new Refused(m + " is not a block");
                b.setType(m);
                if (t.length > 5) {
                    BlockFace face = face(t[5]);
                    if (!(b.getBlockData() instanceof Directional)) throw new Refused(m + " has no facing");
                    b.setBlockData(m == Material.OAK_WALL_SIGN ? new WallSign(m, face) : new Directional(m, face), false);
                }
            }
            case "fill" -> {
                Block b = block(t, 1);
                if (!(b.getState() instanceof Chest c)) throw new Refused("no chest at " + xyz(b));
                int left = add(c.getInventory(), item(t[4]), Integer.parseInt(t[5]));
                if (left > 0) say("[server] chest full, " + left + " not added");
            }
            case "chest" -> {
                Block b = block(t, 1);
                say(b.getState() instanceof Chest c ? "chest " + xyz(b) + ": " + totals(c.getInventory()) : "no chest at " + xyz(b));
            }
            case "sign" -> {
                Block b = block(t, 1);
                if (!(b.getState() instanceof Sign s)) {
                    say("no sign at " + xyz(b));
                    return;
                }
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < 4; i++) lines.add(ServerImpl.plain(s.getSide(Side.FRONT).line(i)));
                say("sign " + xyz(b) + ": " + String.join(" | ", lines) + (s.isWaxed() ? " (waxed)" : ""));
            }
            case "block" -> {
                Block b = block(t, 1);
                say("block " + xyz(b) + ": " + b.getType() + (b.getBlockData() instanceof Directional d ? " facing " + d.getFacing() : ""));
            }
            case "click" -> {
                Player p = online(t[1]);
                boolean right = side(t[2]);
                Block b = solid(block(t, 3));
                PlayerInteractEvent e = new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, b, EquipmentSlot.HAND);
                // Unless cancelled, a right-click opens a chest (InventoryOpenEvent first).
                if (fire(e) && right && b.getState() instanceof Chest c) server.openInventory(p, c.getInventory(), b);
            }
            case "break" -> {
                Block b = solid(block(t, 2));
                if (fire(new BlockBreakEvent(b, online(t[1])))) {
                    // Breaking drops only a chest's contents: the block itself drops no item,
                    // unlike a survival break on a real server.
                    destroy(b);
                    say("[server] block broken at " + xyz(b));
                } else say("[server] break cancelled");
            }
            case "explode" -> explode(block(t, 1), Integer.parseInt(t[4]));
            case "chat" -> {
                Player p = online(t[1]);
                // The chat event is fired on the console thread, not asynchronously as Paper fires
                // player chat.
                say(fire(new AsyncChatEvent(p, Component.text(text))) ? "[chat] <" + p.getName() + "> " + text : "[server] chat cancelled");
            }
            case "cmd" -> command(t[1].equalsIgnoreCase("console") ? server.console : online(t[1]), text);
            case "slot" -> click(online(t[1]), Integer.parseInt(t[2]), t.length > 3 && side(t[3]));
            case "close" -> {
                Player p = online(t[1]);
                if (p.getOpenInventory() == null) throw new Refused(p.getName() + " has no open inventory");
                p.closeInventory();
            }
            case "move" -> {
                Player p = online(t[1]);
                PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), location(t));
                if (fire(e)) p.moveTo(e.getTo());
                else say("[server] move cancelled");
            }
            case "tp" -> {
                if (!online(t[1]).teleport(location(t))) say("[server] teleport cancelled");
            }
            case "where" -> {
                Location l = known(t[1]).getLocation();
                say(String.format(Locale.ROOT, "where %s: %s %.2f %.2f %.2f", known(t[1]).getName(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ()));
            }
            case "entities" -> {
                if (items().isEmpty()) say("entities: none");
                for (Item i : items()) {
                    Location l = i.getLocation();
                    ItemStack s = i.getItemStack();
                    say(String.format(Locale.ROOT, "entity %d ITEM %s %.2f %.2f %.2f %s x%d [%s]", i.getEntityId(),
                            l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), s.getType(), s.getAmount(), i.getPersistentDataContainer()));
                }
            }
            case "pickup" -> {
                Player p = online(t[1]);
                Item i = entity(t[2]);
                if (!fire(new EntityPickupItemEvent(i))) {
                    say("[server] pickup cancelled");
                    return;
                }
                ItemStack rest = p.getInventory().addItem(i.getItemStack()).get(0);
                if (rest == null) i.remove();
                else i.setItemStack(rest);
                say(rest == null ? "[server] picked up" : "[server] picked up part; " + rest.getAmount() + " left");
            }
            case "hopper" -> {
                Item i = entity(t[1]);
                if (fire(new InventoryPickupItemEvent(i))) {
                    i.remove();
                    say("[server] hopper picked up");
                } else say("[server] hopper pickup cancelled");
            }
            case "merge" -> {
                Item i = entity(t[1]), target = entity(t[2]);
                if (i == target) throw new Refused("an item cannot merge with itself");
                if (fire(new ItemMergeEvent(i, target))) {
                    ItemStack s = target.getItemStack();
                    // The two amounts are summed with no cap at the material's max stack size,
                    // which a real item merge keeps to.
                    s.setAmount(s.getAmount() + i.getItemStack().getAmount());
                    target.setItemStack(s);
                    i.remove();
                    say("[server] merged");
                } else say("[server] merge cancelled");
            }
            case "despawn" -> {
                Item i = entity(t[1]);
                if (fire(new ItemDespawnEvent(i))) {
                    i.remove();
                    say("[server] despawned");
                } else say("[server] despawn cancelled");
            }
            case "claim" -> Claims.add(t[1], t[2], Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]), Integer.parseInt(t[6]));
            case "wait" -> {
                try {
                    Thread.sleep((long) (Double.parseDouble(t[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "reload" -> {
                unload();
                load();
            }
            default -> stop();
        }
    }

    /** Runs a command of the plug-in's plugin.yml, by name or alias, leading / optional. */
    private void command(CommandSender sender, String text) {
        String[] words = (text.startsWith("/") ? text.substring(1) : text).trim().split("\\s+");
        Command cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || plugin == null) throw new Refused("unknown command");
        if (!plugin.isEnabled()) throw new Refused(disabledNote().substring("[server] ".length()));
        try {
            // onCommand is called directly, and its returned value is ignored, whereas a Bukkit
            // PluginCommand first tests the command's plugin.yml permission and sends the usage
            // message when onCommand returns false.
            plugin.onCommand(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            server.error("Unhandled exception executing command '" + words[0] + "' in plugin " + pluginName, e);
        }
    }

    /** A click on a slot of the open view: raw slots count the top inventory first, then the player's 36. */
    private void click(Player p, int raw, boolean right) {
        Inventory top = p.getOpenInventory();
        if (top == null) throw new Refused(p.getName() + " has no open inventory");
        boolean inTop = raw < top.getSize();
        int own = raw - top.getSize() < 27 ? raw - top.getSize() + 9 : raw - top.getSize() - 27;
        if (raw < 0 || (!inTop && own >= 36)) throw new Refused("no slot " + raw);
        Inventory from = inTop ? top : p.getInventory(), to = inTop ? p.getInventory() : top;
        int slot = inTop ? raw : own;
        boolean done = fire(new InventoryClickEvent(p, top, raw, from.getItem(slot), right));
        ItemStack s = from.getItem(slot);
        // Unless cancelled, the click moves the stack across, as a shift-click does.
        if (!done || s == null || p.getOpenInventory() != top) return;
        ItemStack rest = to.addItem(s).get(0);
        from.setItem(slot, rest);
        int moved = s.getAmount() - (rest == null ? 0 : rest.getAmount());
        if (moved > 0) say("[server] moved " + s.getType() + " x" + moved + (inTop ? " to " + p.getName() + "'s inventory" : " to the open inventory"));
    }

    /** Breaks a block: a chest's contents drop as items; signs hanging on it fall off. */
    private void destroy(Block b) {
        if (b.getState() instanceof Chest c) {
            for (ItemStack s : c.getBlockInventory().getStorageContents()) {
                // Contents drop at the block's centre with no random offset or motion, which
                // vanilla container drops have.
                if (s != null) b.getWorld().spawn(b.getLocation().add(0.5, 0.5, 0.5), Item.class, i -> i.setItemStack(s));
            }
        }
        b.setType(Material.AIR);
    }

    /** EntityExplodeEvent with every block within the radius; what stays in its list is destroyed, with items that are not invulnerable. */
    private void explode(Block centre, int r) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    Block b = centre.getWorld().getBlockAt(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    // Every non-air block inside the sphere is listed, with no blast resistance,
                    // random rays or drop yield as in a vanilla explosion.
                    if (dx * dx + dy * dy + dz * dz <= r * r && !b.getType().isAir()) blocks.add(b);
                }
        EntityExplodeEvent e = new EntityExplodeEvent(blocks);
        fire(e);
        Location c = centre.getLocation().add(0.5, 0.5, 0.5);
        int items = 0;
        for (Item i : items()) {
            Location l = i.getLocation();
            // Items in range are removed outright unless invulnerable, with no exposure check as
            // in a vanilla explosion.
            if (!i.isInvulnerable() && Math.pow(l.getX() - c.getX(), 2) + Math.pow(l.getY() - c.getY(), 2) + Math.pow(l.getZ() - c.getZ(), 2) <= r * r) {
                i.remove();
                items++;
            }
        }
        List<Block> destroyed = new ArrayList<>(e.blockList());
        destroyed.forEach(this::destroy);
        say("[server] explosion destroyed " + destroyed.size() + " blocks" + (items > 0 ? " and " + items + " items" : ""));
    }

    /** Calls the event; true unless it is a cancelled Cancellable. */
    private boolean fire(Event e) {
        server.getPluginManager().callEvent(e);
        return !(e instanceof Cancellable c && c.isCancelled());
    }

    private void say(String line) { server.print(line); }

    /** Adds amount of the material in stacks no larger than it allows; returns how many did not fit. */
    private static int add(Inventory inv, Material m, int amount) {
        for (int left = amount; left > 0; left -= m.getMaxStackSize()) {
            ItemStack rest = inv.addItem(new ItemStack(m, Math.min(left, m.getMaxStackSize()))).get(0);
            if (rest != null) return left - Math.min(left, m.getMaxStackSize()) + rest.getAmount();
        }
        return 0;
    }

    /** e.g. DIAMOND x16, STONE x64: totals per material in order of first slot, or empty. */
    private static String totals(Inventory inv) {
        Map<Material, Integer> sums = new LinkedHashMap<>();
        for (ItemStack s : inv.getStorageContents()) if (s != null) sums.merge(s.getType(), s.getAmount(), Integer::sum);
        List<String> parts = new ArrayList<>();
        sums.forEach((m, n) -> parts.add(m + " x" + n));
        return parts.isEmpty() ? "empty" : String.join(", ", parts);
    }

    private List<Item> items() {
        List<Item> list = new ArrayList<>();
        for (Entity e : server.world().getEntities()) if (e instanceof Item i) list.add(i);
        return list;
    }

    private Item entity(String id) {
        for (Item i : items()) if (i.getEntityId() == Integer.parseInt(id)) return i;
        throw new Refused("no entity " + id);
    }

    private Player known(String name) {
        Player p = server.player(name);
        if (p == null) throw new Refused("unknown player " + name);
        return p;
    }

    private Player online(String name) {
        Player p = known(name);
        if (!p.isOnline()) throw new Refused(p.getName() + " is not online");
        return p;
    }

    private Block block(String[] t, int i) {
        return server.world().getBlockAt(Integer.parseInt(t[i]), Integer.parseInt(t[i + 1]), Integer.parseInt(t[i + 2]));
    }

    private static Block solid(Block b) {
        if (b.getType().isAir()) throw new Refused("no block at " + xyz(b));
        return b;
    }

    private Location location(String[] t) {
        return new Location(server.world(), Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]));
    }

    private static Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Refused("unknown material " + name);
        }
    }

    private static Material item(String name) {
        Material m = material(name);
        if (!m.isItem()) throw new Refused(m + " is not an item");
        return m;
    }

    private static BlockFace face(String name) {
        for (BlockFace f : BlockFace.values()) if (f.name().equalsIgnoreCase(name) && f.getModY() == 0) return f;
        throw new Refused("a block faces north, east, south or west, not " + name);
    }

    private static boolean side(String s) {
        if (!s.equalsIgnoreCase("right") && !s.equalsIgnoreCase("left")) throw new Refused("left or right, not " + s);
        return s.equalsIgnoreCase("right");
    }

    private static String xyz(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }
}
