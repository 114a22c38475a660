package dev.quaberex.shopmaster;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Per-player state lives in concurrent maps keyed by player UUID. onPlayerQuit and onDisable clear
 * all of them, so none of it survives a rejoin or a reload.
 */
public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    private Economy economy;
    private Connection db;
    private NamespacedKey displayShopKey;

    private boolean strictClaimCheckWhenNoPlugin = false;

    private static final int MAX_MARKETPLACES_PER_PLAYER = 3;
    private static final int DEFAULT_MIN_SHOP_LIMIT = 5;
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    private enum PromptType {
        CREATE_PRICE, EDIT_PRICE, EDIT_AMOUNT, CUSTOM_TRADE, PERCENT_MOD,
        TRUST_SHOP_PLAYER, TRANSFER_TARGET,
        MARKETPLACE_NAME, MARKETPLACE_PERCENT, TRUST_MP_PLAYER,
        FILTER_MIN_STOCK, FILTER_PRICE_RANGE, FILTER_OWNER, FILTER_MARKETPLACE
    }

    private enum GuiType { MAIN_MENU, SHOP_OPTIONS, MY_SHOPS, MARKETPLACE_LIST, MARKETPLACE_MANAGE, SERVER_CATALOG, CATALOG_ITEM_SHOPS, CATALOG_FILTER }

    private enum StockFilterMode { ALL, IN_STOCK_ONLY, MIN_AMOUNT }

    /**
     * Catalog filter settings for one player. A null price bound or a null or blank name means
     * that criterion is off.
     */
    private static final class CatalogFilter {
        StockFilterMode stockMode = StockFilterMode.ALL;
        int minStock = 1;
        Double minUnitPrice = null;
        Double maxUnitPrice = null;
        String ownerName = null;
        String marketplaceName = null;

        void reset() {
            stockMode = StockFilterMode.ALL;
            minStock = 1;
            minUnitPrice = null;
            maxUnitPrice = null;
            ownerName = null;
            marketplaceName = null;
        }

        /**
         * minStock on its own does not make the filter active; only stockMode does. Blank owner or
         * marketplace names count as unset, just as null does.
         */
        boolean isActive() {
            return stockMode != StockFilterMode.ALL
                    || minUnitPrice != null
                    || maxUnitPrice != null
                    || (ownerName != null && !ownerName.isBlank())
                    || (marketplaceName != null && !marketplaceName.isBlank());
        }
    }

    /**
     * Marks an inventory as one of this plugin's GUIs and carries the context needed to handle
     * clicks in it. Bukkit's createInventory takes the holder first, so the inventory is attached
     * afterwards through setInventory.
     */
    private static final class ShopGuiHolder implements InventoryHolder {
        private final GuiType type;
        private final int shopId;
        private final String extraKey;
        private final int page;
        private Inventory inventory;

        ShopGuiHolder(GuiType type, int shopId, String extraKey, int page) {
            this.type = type;
            this.shopId = shopId;
            this.extraKey = extraKey;
            this.page = page;
        }

        void setInventory(Inventory inventory) { this.inventory = inventory; }
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }

    /**
     * Holds the state of a player's pending chat prompt. Which fields matter depends on the prompt
     * type; the others keep their defaults.
     */
    private static class PendingAction {
        PromptType type;
        String world;
        int cx, cy, cz;
        Material material;
        int amount;
        String mode;
        int shopId;
        String extraData;
    }

    private record ClaimBounds(String world, int minX, int minZ, int maxX, int maxZ) {}
    private record VisitorSession(String marketplaceName, Location returnLocation) {}
    private record CatalogGroup(Material material, int shopCount, double minUnitPrice, double maxUnitPrice) {}

    private record Marketplace(String name, String ownerUuid, String ownerName, String world, 
                               int minX, int minZ, int maxX, int maxZ, 
                               int warpEnabled, int keepInside, 
                               double warpX, double warpY, double warpZ,
                               String allowedPlayers) {}

    private record Shop(
            int id,
            String world,
            int cx,
            int cy,
            int cz,
            String ownerUuid,
            String ownerName,
            String mode,
            Material material,
            int amount,
            double basePrice,
            double priceModifier,
            int floatingEnabled,
            String displayUuid,
            int signX,
            int signY,
            int signZ,
            String marketplace,
            String allowedPlayers,
            String transferTarget
    ) {
        /**
         * Rounds to cents with a floor of 0.01, so a zero or negative product still gives a
         * nonzero price. For example, base 20.00 with modifier 0.9 gives 18.00.
         */
        double finalPrice() {
            double p = basePrice * priceModifier;
            return Math.max(0.01, Math.round(p * 100.0) / 100.0);
        }

        /**
         * Price per single item. The amount is clamped to at least 1 so a zero amount cannot
         * divide by zero. For example, 10.00 for 3 items gives 3.33.
         */
        double unitPrice() {
            double total = finalPrice();
            int safeAmount = Math.max(1, amount);
            return Math.round((total / safeAmount) * 100.0) / 100.0;
        }

        /**
         * Converts the multiplier into a signed percent with one decimal place. For example, 1.25
         * gives 25.0 and 0.9 gives -10.0.
         */
        double modifierPercent() {
            return Math.round((this.priceModifier - 1.0) * 1000.0) / 10.0;
        }
    }

    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();
    private final Map<UUID, VisitorSession> activeVisitors = new ConcurrentHashMap<>();
    private final Map<UUID, Long> borderWarnCooldown = new ConcurrentHashMap<>();
    private final Map<UUID, CatalogFilter> playerFilters = new ConcurrentHashMap<>();
    private final Set<UUID> customerTestMode = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        displayShopKey = new NamespacedKey(this, "shopmaster_shop_id");

        // Vault is checked before the economy lookup, because the service registration only exists
        // when Vault is loaded.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().severe("Vault is missing. Install Vault and an economy plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().severe("No Vault economy provider found (e.g., EssentialsX Economy).");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        economy = rsp.getProvider();

        // The database is opened before events are registered, so no handler can run with a null
        // connection.
        try {
            openDatabase();
        } catch (Exception e) {
            getLogger().severe("Could not initialize ShopMaster database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Registration comes last. Every early return above leaves the plugin disabled with no
        // listeners attached.
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("ShopMaster Enterprise Edition enabled.");
    }

    @Override
    public void onDisable() {
        pendingActions.clear();
        activeVisitors.clear();
        borderWarnCooldown.clear();
        playerFilters.clear();
        customerTestMode.clear();
        if (db != null) {
            try {
                db.close();
            } catch (SQLException ignored) {
            }
        }
    }

    private void playShopCreatedSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f); }
    private void playSettingChangedSound(Player p) { p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f); }
    private void playSuccessTradeSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.1f); }
    private void playErrorSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f); }
    private void playOutOfStockSound(Player p) { p.playSound(p.getLocation(), Sound.BLOCK_CHEST_LOCKED, 0.9f, 1.0f); }
    private void playNoMoneySound(Player p) { p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.5f); }
    private void playWarpSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.0f); }

    /**
     * Creates a default filter the first time a player asks for one. It is kept until the player
     * quits.
     */
    private CatalogFilter getFilter(Player p) {
        return playerFilters.computeIfAbsent(p.getUniqueId(), k -> new CatalogFilter());
    }

    private void openDatabase() throws Exception {
        File folder = getDataFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new SQLException("Could not create plugin folder");
        }
        // Loads the SQLite JDBC driver so that DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "shopmaster.db").getAbsolutePath());

        try (Statement s = db.createStatement()) {
            // An empty set means the shops table does not exist yet, so it is created fresh rather
            // than migrated.
            Set<String> existingCols = getTableColumns("shops");
            boolean needsMigration = !existingCols.contains("base_price") || existingCols.contains("sx") || existingCols.contains("price");
            if (!existingCols.isEmpty() && needsMigration) {
                // Rebuild a legacy shops table into the current schema, carrying over the old price column
                String priceCol = existingCols.contains("base_price") ? "base_price" : (existingCols.contains("price") ? "price" : "10.0");
                // Clears any shops_migrated table left behind by an interrupted earlier run.
                s.executeUpdate("DROP TABLE IF EXISTS shops_migrated");
                s.executeUpdate(getCreateShopsTableSql("shops_migrated"));
                // Rows that collide on UNIQUE(world,cx,cy,cz) are dropped silently. The id column
                // is not copied, so surviving rows get new ids.
                s.executeUpdate("INSERT OR IGNORE INTO shops_migrated " +
                        "(world, cx, cy, cz, owner_uuid, owner_name, mode, material, amount, base_price) " +
                        "SELECT world, cx, cy, cz, owner_uuid, owner_name, mode, material, amount, " + priceCol + " FROM shops");
                s.executeUpdate("DROP TABLE shops");
                s.executeUpdate("ALTER TABLE shops_migrated RENAME TO shops");
            } else {
                s.executeUpdate(getCreateShopsTableSql("shops"));
            }

            // These calls upgrade tables that already existed in an older shape. On a table just
            // created they find every column present and do nothing.
            checkAndAddColumn("shops", "base_price", "REAL NOT NULL DEFAULT 10.0");
            checkAndAddColumn("shops", "price_modifier", "REAL NOT NULL DEFAULT 1.0");
            checkAndAddColumn("shops", "floating_enabled", "INTEGER NOT NULL DEFAULT 1");
            checkAndAddColumn("shops", "display_uuid", "TEXT");
            checkAndAddColumn("shops", "sign_x", "INTEGER NOT NULL DEFAULT 0");
            checkAndAddColumn("shops", "sign_y", "INTEGER NOT NULL DEFAULT -999");
            checkAndAddColumn("shops", "sign_z", "INTEGER NOT NULL DEFAULT 0");
            checkAndAddColumn("shops", "marketplace", "TEXT");
            checkAndAddColumn("shops", "allowed_players", "TEXT NOT NULL DEFAULT ''");
            checkAndAddColumn("shops", "transfer_target", "TEXT");

            s.executeUpdate("CREATE TABLE IF NOT EXISTS marketplaces (name TEXT PRIMARY KEY, owner_uuid TEXT NOT NULL, owner_name TEXT NOT NULL DEFAULT 'Owner', min_x INTEGER NOT NULL, min_z INTEGER NOT NULL, max_x INTEGER NOT NULL, max_z INTEGER NOT NULL, world TEXT NOT NULL, warp_enabled INTEGER NOT NULL DEFAULT 0, keep_inside INTEGER NOT NULL DEFAULT 1, warp_x REAL NOT NULL DEFAULT 0, warp_y REAL NOT NULL DEFAULT -999, warp_z REAL NOT NULL DEFAULT 0, allowed_players TEXT NOT NULL DEFAULT '')");
            checkAndAddColumn("marketplaces", "owner_name", "TEXT NOT NULL DEFAULT 'Owner'");
            checkAndAddColumn("marketplaces", "warp_enabled", "INTEGER NOT NULL DEFAULT 0");
            checkAndAddColumn("marketplaces", "keep_inside", "INTEGER NOT NULL DEFAULT 1");
            checkAndAddColumn("marketplaces", "warp_x", "REAL NOT NULL DEFAULT 0");
            checkAndAddColumn("marketplaces", "warp_y", "REAL NOT NULL DEFAULT -999");
            checkAndAddColumn("marketplaces", "warp_z", "REAL NOT NULL DEFAULT 0");
            checkAndAddColumn("marketplaces", "allowed_players", "TEXT NOT NULL DEFAULT ''");

            s.executeUpdate("CREATE TABLE IF NOT EXISTS player_limits (target_key TEXT PRIMARY KEY, max_shops INTEGER NOT NULL DEFAULT 5)");
            // OR IGNORE keeps an existing DEFAULT limit instead of resetting it to 5 on each
            // start.
            s.executeUpdate("INSERT OR IGNORE INTO player_limits(target_key, max_shops) VALUES('DEFAULT', 5)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER NOT NULL, owner_uuid TEXT NOT NULL, customer_uuid TEXT NOT NULL, customer_name TEXT NOT NULL DEFAULT 'Player', mode TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, total REAL NOT NULL, created_at INTEGER NOT NULL)");
            checkAndAddColumn("transactions", "customer_name", "TEXT NOT NULL DEFAULT 'Player'");
        }
    }

    private String getCreateShopsTableSql(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, world TEXT NOT NULL, cx INTEGER NOT NULL, cy INTEGER NOT NULL, cz INTEGER NOT NULL, owner_uuid TEXT NOT NULL, owner_name TEXT NOT NULL, mode TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, base_price REAL NOT NULL DEFAULT 10.0, price_modifier REAL NOT NULL DEFAULT 1.0, floating_enabled INTEGER NOT NULL DEFAULT 1, display_uuid TEXT, sign_x INTEGER NOT NULL DEFAULT 0, sign_y INTEGER NOT NULL DEFAULT -999, sign_z INTEGER NOT NULL DEFAULT 0, marketplace TEXT, allowed_players TEXT NOT NULL DEFAULT '', transfer_target TEXT, UNIQUE(world,cx,cy,cz))";
    }

    /**
     * Returns lower-cased column names. The set is empty when the table is missing or the query
     * fails. The table name is concatenated into the SQL, so only fixed names may be passed here.
     */
    private Set<String> getTableColumns(String tableName) {
        Set<String> cols = new HashSet<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (rs.next()) {
                cols.add(rs.getString("name").toLowerCase(Locale.ROOT));
            }
        } catch (SQLException ignored) {}
        return cols;
    }

    /**
     * A failed ALTER is logged and startup continues. The table then lacks the column.
     */
    private void checkAndAddColumn(String tableName, String columnName, String columnDefinition) {
        Set<String> cols = getTableColumns(tableName);
        if (!cols.contains(columnName.toLowerCase(Locale.ROOT))) {
            try (Statement alt = db.createStatement()) {
                alt.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
            } catch (SQLException ex) {
                getLogger().warning("Failed adding column " + columnName + ": " + ex.getMessage());
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID u = e.getPlayer().getUniqueId();
        pendingActions.remove(u);
        activeVisitors.remove(u);
        borderWarnCooldown.remove(u);
        playerFilters.remove(u);
        customerTestMode.remove(u);
    }

    /**
     * The marker may sit on the item entity or on the stack's meta, so both are checked.
     */
    private boolean isShopDisplayItem(Item item) {
        if (item.getPersistentDataContainer().has(displayShopKey, PersistentDataType.INTEGER)) return true;
        ItemMeta meta = item.getItemStack().getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(displayShopKey, PersistentDataType.INTEGER);
    }

    /**
     * LOWEST lets the cancel happen before other plugins act on a display item. With
     * ignoreCancelled, pickups already cancelled elsewhere are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDisplayPickup(EntityPickupItemEvent e) {
        if (isShopDisplayItem(e.getItem())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        if (isShopDisplayItem(e.getItem())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDisplayMerge(ItemMergeEvent e) {
        // Either side of the merge being a display item is enough to block it. Otherwise a dropped
        // item could absorb the display.
        if (isShopDisplayItem(e.getEntity()) || isShopDisplayItem(e.getTarget())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDisplayDespawn(ItemDespawnEvent e) {
        if (isShopDisplayItem(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVisitorMove(PlayerMoveEvent e) {
        // Moves within the same block column are ignored. This skips the database lookup for head
        // turns and vertical movement, so Y is never bounded.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX() && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;
        Player p = e.getPlayer();
        VisitorSession session = activeVisitors.get(p.getUniqueId());
        if (session == null) return;

        try {
            Marketplace mp = getMarketplaceByName(session.marketplaceName());
            // The session ends if the marketplace was deleted or the player is in another world.
            if (mp == null || !p.getWorld().getName().equals(mp.world())) {
                activeVisitors.remove(p.getUniqueId());
                return;
            }
            // Managers and admins are exempt, as is any marketplace with keep_inside set to 0.
            if (mp.keepInside() == 0 || canManageMarketplace(mp, p) || p.hasPermission("shopmaster.admin")) return;

            int tx = e.getTo().getBlockX();
            int tz = e.getTo().getBlockZ();
            // Bounds are inclusive block coordinates.
            if (tx < mp.minX() || tx > mp.maxX() || tz < mp.minZ() || tz > mp.maxZ()) {
                Location safe = e.getFrom().clone();
                // Clamps the previous position into the area, using block centres at the edges.
                // For example, with maxX 20 a from-x of 21.3 becomes 20.5, which lies inside block
                // 20.
                safe.setX(Math.clamp(safe.getX(), mp.minX() + 0.5, mp.maxX() + 0.5));
                safe.setZ(Math.clamp(safe.getZ(), mp.minZ() + 0.5, mp.maxZ() + 0.5));
                e.setTo(safe);

                long now = System.currentTimeMillis();
                // Warns at most once every 2.5 seconds. With no entry the default is 0, so the
                // first crossing always warns.
                if (now - borderWarnCooldown.getOrDefault(p.getUniqueId(), 0L) > 2500L) {
                    borderWarnCooldown.put(p.getUniqueId(), now);
                    playErrorSound(p);
                    Component leaveBtn = Component.text("[Leave Marketplace]", NamedTextColor.AQUA, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/sm leave"))
                            .hoverEvent(HoverEvent.showText(Component.text("Teleport back to your previous location")));
                    p.sendMessage(PREFIX.append(Component.text("The owner of '" + mp.name() + "' has locked visitors inside this marketplace! ", NamedTextColor.RED)).append(leaveBtn));
                }
            }
        } catch (SQLException ignored) {}
    }

    /**
     * MONITOR sees the final destination after other plugins have changed it. This handler only
     * ends the session and never cancels the teleport.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        VisitorSession session = activeVisitors.get(p.getUniqueId());
        if (session == null) return;

        try {
            Marketplace mp = getMarketplaceByName(session.marketplaceName());
            if (mp == null) {
                activeVisitors.remove(p.getUniqueId());
                return;
            }
            Location to = e.getTo();
            // Leaving the world or the inclusive X/Z box ends the visit, so keep-inside no longer
            // applies afterwards.
            if (!to.getWorld().getName().equals(mp.world()) || to.getBlockX() < mp.minX() || to.getBlockX() > mp.maxX() || to.getBlockZ() < mp.minZ() || to.getBlockZ() > mp.maxZ()) {
                activeVisitors.remove(p.getUniqueId());
            }
        } catch (SQLException ignored) {}
    }

}
