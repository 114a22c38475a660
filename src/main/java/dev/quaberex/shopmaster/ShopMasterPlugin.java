/*
 * Runs a chest-shop economy on a Bukkit server: players register chests as shops priced through a
 * Vault economy, customers trade through clickable chat menus, and managers change settings
 * through inventory GUIs marked by ShopGuiHolder. All persistent state lives in one SQLite
 * connection opened in onEnable, and handlers re-read Shop and Marketplace rows by id or name
 * instead of caching them, so a record is a snapshot that must be reloaded after any UPDATE.
 * Multi-step input is kept per player in pendingActions: a click or command stores a
 * PendingAction, onPlayerChat captures the next chat line, and handleChatInput applies it on the
 * main thread. Marketplaces group shops inside a claimed X/Z rectangle, and activeVisitors holds
 * warped visitors whom onVisitorMove keeps inside it until they leave. Signs and floating item
 * displays are redrawn by updateSignAndDisplay after each change.
 */
package dev.quaberex.shopmaster;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    /**
     * Vault economy provider resolved in onEnable; balance checks, withdrawals, deposits and every
     * price shown to players go through it.
     */
    private Economy economy;
    /**
     * Single SQLite connection shared by every query in the plugin; opened in openDatabase and
     * closed in onDisable.
     */
    private Connection db;
    /**
     * Tag key carrying the shop id, written onto floating display items and their item stacks;
     * isShopDisplayItem and removeFloatingDisplay look for it.
     */
    private NamespacedKey displayShopKey;

    /**
     * Flipped at runtime by /sm claimcheck; when true, detectPlayerClaimBounds refuses the square
     * fallback around the player if no claim plugin is enabled. It is not stored anywhere, so it
     * starts false whenever the plugin instance is created.
     */
    private boolean strictClaimCheckWhenNoPlugin = false;

    /**
     * Per-owner marketplace cap, checked both before the name prompt opens and again when the name
     * is typed.
     */
    private static final int MAX_MARKETPLACES_PER_PLAYER = 3;
    /**
     * Floor for every shop limit: setlimit and getPlayerMaxShops raise any lower value to this,
     * and it is also the answer when no limit row exists.
     */
    private static final int DEFAULT_MIN_SHOP_LIMIT = 5;
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    // --- STATE MAPPING ---
    private enum PromptType {
        /**
         * Kinds of chat prompt stored in PendingAction.type; handleChatInput switches on them, and
         * each kind reads different PendingAction fields, as listed on PendingAction.
         */
        CREATE_PRICE,
        EDIT_PRICE, EDIT_AMOUNT,
        CUSTOM_TRADE,
        PERCENT_MOD,
        TRUST_SHOP_PLAYER, TRANSFER_TARGET,
        MARKETPLACE_NAME,
        MARKETPLACE_PERCENT,
        TRUST_MP_PLAYER,
        FILTER_MIN_STOCK, FILTER_PRICE_RANGE, FILTER_OWNER, FILTER_MARKETPLACE
    }

    /**
     * Tells onGuiClick which screen a ShopGuiHolder belongs to; the slot numbers an open*Gui
     * method fills must match the numbers tested in the matching case of onGuiClick.
     */
    private enum GuiType { MAIN_MENU, SHOP_OPTIONS, MY_SHOPS, MARKETPLACE_LIST, MARKETPLACE_MANAGE, SERVER_CATALOG, CATALOG_ITEM_SHOPS, CATALOG_FILTER }

    /**
     * ALL keeps empty shops, IN_STOCK_ONLY needs at least one full bundle in the chest, MIN_AMOUNT
     * needs at least CatalogFilter.minStock items; the filter GUI cycles them in this order.
     */
    private enum StockFilterMode {
        ALL,
        IN_STOCK_ONLY,
        MIN_AMOUNT
    }

    /**
     * Per-player catalog filter kept in playerFilters until quit or disable; matchesFilter applies
     * it when the catalog and item-shop lists are built. Null price bounds and null or blank names
     * mean no restriction.
     */
    private static final class CatalogFilter {

        /**
         * Starts at ALL so a new filter keeps every shop.
         */
        StockFilterMode stockMode = StockFilterMode.ALL;

        /**
         * Used only while stockMode is MIN_AMOUNT; cycling the mode away does not reset it, so
         * cycling back to MIN_AMOUNT reuses the last typed value.
         */
        int minStock = 1;

        /**
         * Inclusive lower bound compared with Shop.unitPrice, the per-item price rounded to cents;
         * null means no lower bound.
         */
        Double minUnitPrice =
                null;

        /**
         * Inclusive upper bound on the same per-item price; null means no upper bound.
         */
        Double maxUnitPrice =
                null;

        /**
         * Compared case-insensitively with the owner name stored on the shop row at creation, not
         * with a UUID.
         */
        String ownerName =
                null;

        /**
         * Compared case-insensitively with the shop's marketplace name; while it is set, shops
         * outside any marketplace are filtered out.
         */
        String marketplaceName =
                null;

        /**
         * Puts every field back to the values the initializers give; used by the Reset All Filters
         * button.
         */
        void reset() {

            stockMode = StockFilterMode.ALL;
            minStock = 1;

            minUnitPrice =
                    null;

            maxUnitPrice =
                    null;

            ownerName =
                    null;

            marketplaceName =
                    null;
        }

        /**
         * Decides only the ACTIVE label and colour of the filter buttons. A custom minStock alone
         * does not count while stockMode is ALL, and a blank owner or marketplace name counts as
         * inactive, matching how matchesFilter skips blank names.
         */
        boolean isActive() {

            return stockMode != StockFilterMode.ALL
                    || minUnitPrice != null
                    || maxUnitPrice != null
                    || (
                    ownerName != null
                            && !ownerName.isBlank())
                    || (
                    marketplaceName != null
                            && !marketplaceName.isBlank());
        }
    }

    /**
     * Marks inventories opened by this plugin so onGuiClick can recognise them and know which
     * screen, shop, key and page a click belongs to. Each open*Gui method builds the holder first,
     * passes it to Bukkit.createInventory and then hands the inventory back through setInventory,
     * so getInventory returns null until that last step.
     */
    private static final class ShopGuiHolder implements InventoryHolder {
        private final GuiType type;
        /**
         * Id of the shop a SHOP_OPTIONS screen edits; -1 on screens not tied to one shop.
         */
        private final int shopId;
        /**
         * Marketplace name for MARKETPLACE_MANAGE and SHOP_OPTIONS, material name for
         * CATALOG_ITEM_SHOPS, and the return material or null for CATALOG_FILTER.
         */
        private final String extraKey;
        /**
         * Zero-based page number; click handlers turn a slot back into a list index as page * 45 +
         * slot.
         */
        private final int page;
        private Inventory inventory;

        ShopGuiHolder(GuiType type, int shopId, String extraKey, int page) {
            this.type = type;
            this.shopId = shopId;
            this.extraKey = extraKey;
            this.page = page;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Mutable state of one open chat prompt, stored per player in pendingActions. CREATE_PRICE
     * uses world, the chest coordinates, material, amount and mode; shop prompts use shopId;
     * MARKETPLACE_NAME uses world, the player's block position and the bounds text in extraData;
     * MARKETPLACE_PERCENT and TRUST_MP_PLAYER keep the marketplace name in extraData; filter
     * prompts keep the return material there.
     */
    private static class PendingAction {
        PromptType type;
        String world;
        int cx, cy, cz;
        Material material;
        int amount;
        /**
         * "SELL" or "BUY" during creation; /sm setupmode changes it while the price prompt is
         * still open.
         */
        String mode;
        int shopId;
        String extraData;
    }

    /**
     * Claim rectangle on the X/Z plane with inclusive block bounds; detectPlayerClaimBounds sorts
     * the corners so min is never above max. Height is not kept, so a marketplace spans the whole
     * column.
     */
    private record ClaimBounds(String world, int minX, int minZ, int maxX, int maxZ) {}
    /**
     * Marketplace a locked visitor is inside and the location /sm leave sends them back to.
     */
    private record VisitorSession(String marketplaceName, Location returnLocation) {}
    /**
     * One catalog row per material: how many shops passed the filter and the lowest and highest
     * rounded unit price among them.
     */
    private record CatalogGroup(Material material, int shopCount, double minUnitPrice, double maxUnitPrice) {}

    /**
     * Row of the marketplaces table. warpEnabled and keepInside are 0/1 flags; a warpY of -999
     * means no warp point is stored, so warpPlayerToMarketplace picks one itself; allowedPlayers
     * is a comma-separated list of manager names, empty rather than null.
     */
    private record Marketplace(String name, String ownerUuid, String ownerName, String world, 
                               int minX, int minZ, int maxX, int maxZ, 
                               int warpEnabled, int keepInside, 
                               double warpX, double warpY, double warpZ,
                               String allowedPlayers) {}

    /**
     * Snapshot of one shops row. The chest sits at cx, cy, cz; SELL mode means customers buy from
     * the chest and BUY mode means they sell into it; amount is the bundle size per trade and
     * basePrice its price before priceModifier. signY of -999 means no sign position is recorded,
     * displayUuid names the floating item, allowedPlayers is a comma-separated manager list and
     * transferTarget an optional player name that receives SELL revenue.
     */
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
         * Bundle price rounded to cents with a floor of 0.01, used everywhere money changes hands.
         */
        double finalPrice() {
            // Example: base 10 with modifier 0.85 gives 8.5; base 0.004 with modifier 1 rounds to
            // 0.0 below and is then raised to 0.01.
            double p = basePrice * priceModifier;
            return Math.max(0.01, Math.round(p * 100.0) / 100.0);
        }

        /**
         * Per-item price derived from the already rounded bundle price and rounded to cents again;
         * the catalog filter and price range labels use this value.
         */
        double unitPrice() {
            double total = finalPrice();
            // A bundle size of 0 is treated as 1 so the division cannot produce Infinity. Example:
            // 9.00 for 4 items gives 2.25, and 10.00 for 3 items gives 3.33.
            int safeAmount = Math.max(1, amount);
            return Math.round((total / safeAmount) * 100.0) / 100.0;
        }

        /**
         * Modifier expressed as a signed percent with one decimal place. Example: 0.85 gives -0.15
         * × 1000 = -150, rounded, then /10 = -15.0; 1.125 gives 12.5; 1.0 gives 0.0.
         */
        double modifierPercent() {
            return Math.round((this.priceModifier - 1.0) * 1000.0) / 10.0;
        }
    }

    /**
     * Open chat prompt per player; onPlayerChat consumes chat only while an entry exists. These
     * maps are concurrent because the chat event reads pendingActions off the main thread.
     */
    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();
    /**
     * Visitors warped into a locked marketplace; entries end on /sm leave, quit, a teleport out of
     * the rectangle, or when the marketplace can no longer be found.
     */
    private final Map<UUID, VisitorSession> activeVisitors = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last boundary warning per player, used to send at most one
     * warning per 2.5 seconds.
     */
    private final Map<UUID, Long> borderWarnCooldown = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getFilter and dropped on quit.
     */
    private final Map<UUID, CatalogFilter> playerFilters = new ConcurrentHashMap<>();
    /**
     * Managers in this set are treated as ordinary customers of their own shops; /sm customer
     * toggles membership.
     */
    private final Set<UUID> customerTestMode = ConcurrentHashMap.newKeySet();

    /**
     * Order matters: Vault and an economy provider must exist before the database is opened, and
     * listeners are registered last, so no handler can run with a null economy or connection. Each
     * failure logs, disables the plugin and returns.
     */
    @Override
    public void onEnable() {
        displayShopKey = new NamespacedKey(this, "shopmaster_shop_id");

        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().severe("Vault is missing. Install Vault and an economy plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Vault being installed is not enough; an economy plugin must also have registered an
        // Economy service.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().severe("No Vault economy provider found (e.g., EssentialsX Economy).");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        economy = rsp.getProvider();

        try {
            // Any exception from schema setup, including a missing SQLite driver, disables the
            // plugin.
            openDatabase();
        } catch (Exception e) {
            getLogger().severe("Could not initialize ShopMaster database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("ShopMaster Enterprise Edition enabled.");
    }

    /**
     * Drops all per-player state and closes the connection; an SQLException on close is ignored
     * since nothing else runs afterwards.
     */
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

    /**
     * Feedback sounds played to the player at their own position; each helper fixes one sound,
     * volume and pitch so the same event always sounds the same.
     */
    private void playShopCreatedSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f); }
    private void playSettingChangedSound(Player p) { p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f); }
    private void playSuccessTradeSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.1f); }
    private void playErrorSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f); }
    private void playOutOfStockSound(Player p) { p.playSound(p.getLocation(), Sound.BLOCK_CHEST_LOCKED, 0.9f, 1.0f); }
    private void playNoMoneySound(Player p) { p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.5f); }
    private void playWarpSound(Player p) { p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.0f); }

    /**
     * Returns the player's live filter, creating a default one on first use; callers change the
     * returned object in place, and the change is seen by the next list that is built.
     */
    private CatalogFilter getFilter(Player p) {
        return playerFilters.computeIfAbsent(p.getUniqueId(), k -> new CatalogFilter());
    }

    /**
     * Creates the data folder and the SQLite file shopmaster.db, then brings the schema up to
     * date. A shops table that lacks base_price or still has an sx or price column is rebuilt;
     * afterwards checkAndAddColumn adds any column an older table is missing, so running this
     * against a current file changes nothing.
     */
    private void openDatabase() throws Exception {
        File folder = getDataFolder();
        // A folder that is still absent after mkdirs fails is fatal; onEnable catches the
        // exception and disables the plugin.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new SQLException("Could not create plugin folder");
        }
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "shopmaster.db").getAbsolutePath());

        try (Statement s = db.createStatement()) {
            // Empty when the table does not exist yet, which sends a new install to the plain
            // CREATE branch below.
            Set<String> existingCols = getTableColumns("shops");
            // Example: a table with base_price but also price still counts as old and is rebuilt;
            // a table with base_price and neither sx nor price is left as is.
            boolean needsMigration = !existingCols.contains("base_price") || existingCols.contains("sx") || existingCols.contains("price");
            if (!existingCols.isEmpty() && needsMigration) {
                // Rebuild a legacy shops table into the current schema, carrying over the old price column
                String priceCol = existingCols.contains("base_price") ? "base_price" : (existingCols.contains("price") ? "price" : "10.0");
                // Removes any leftover shops_migrated table so the CREATE below starts from an
                // empty table.
                s.executeUpdate("DROP TABLE IF EXISTS shops_migrated");
                s.executeUpdate(getCreateShopsTableSql("shops_migrated"));
                // INSERT OR IGNORE skips rows that clash on UNIQUE(world,cx,cy,cz), keeping the
                // first row met for each chest; columns not listed take their defaults, so copied
                // shops get modifier 1.0, a floating display and no recorded sign.
                s.executeUpdate("INSERT OR IGNORE INTO shops_migrated " +
                        "(world, cx, cy, cz, owner_uuid, owner_name, mode, material, amount, base_price) " +
                        "SELECT world, cx, cy, cz, owner_uuid, owner_name, mode, material, amount, " + priceCol + " FROM shops");
                // The old table is dropped only after its rows are copied, then the new table
                // takes its name.
                s.executeUpdate("DROP TABLE shops");
                s.executeUpdate("ALTER TABLE shops_migrated RENAME TO shops");
            } else {
                // IF NOT EXISTS makes this a no-op on an existing current table.
                s.executeUpdate(getCreateShopsTableSql("shops"));
            }

            // Each call reads the live column list first, so these lines are harmless on tables
            // that already have the column; the definitions match getCreateShopsTableSql so old
            // and new tables end up alike.
            checkAndAddColumn("shops", "base_price", "REAL NOT NULL DEFAULT 10.0");
            checkAndAddColumn("shops", "price_modifier", "REAL NOT NULL DEFAULT 1.0");
            checkAndAddColumn("shops", "floating_enabled", "INTEGER NOT NULL DEFAULT 1");
            checkAndAddColumn("shops", "display_uuid", "TEXT");
            checkAndAddColumn("shops", "sign_x", "INTEGER NOT NULL DEFAULT 0");
            // sign_y defaults to -999, the marker updateSignAndDisplay and cleanupShopVisuals read
            // as no recorded sign.
            checkAndAddColumn("shops", "sign_y", "INTEGER NOT NULL DEFAULT -999");
            checkAndAddColumn("shops", "sign_z", "INTEGER NOT NULL DEFAULT 0");
            checkAndAddColumn("shops", "marketplace", "TEXT");
            checkAndAddColumn("shops", "allowed_players", "TEXT NOT NULL DEFAULT ''");
            checkAndAddColumn("shops", "transfer_target", "TEXT");

            // warp_y defaults to -999, which warpPlayerToMarketplace reads as no custom warp
            // point.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS marketplaces (name TEXT PRIMARY KEY, owner_uuid TEXT NOT NULL, owner_name TEXT NOT NULL DEFAULT 'Owner', min_x INTEGER NOT NULL, min_z INTEGER NOT NULL, max_x INTEGER NOT NULL, max_z INTEGER NOT NULL, world TEXT NOT NULL, warp_enabled INTEGER NOT NULL DEFAULT 0, keep_inside INTEGER NOT NULL DEFAULT 1, warp_x REAL NOT NULL DEFAULT 0, warp_y REAL NOT NULL DEFAULT -999, warp_z REAL NOT NULL DEFAULT 0, allowed_players TEXT NOT NULL DEFAULT '')");
            checkAndAddColumn("marketplaces", "owner_name", "TEXT NOT NULL DEFAULT 'Owner'");
            checkAndAddColumn("marketplaces", "warp_enabled", "INTEGER NOT NULL DEFAULT 0");
            checkAndAddColumn("marketplaces", "keep_inside", "INTEGER NOT NULL DEFAULT 1");
            checkAndAddColumn("marketplaces", "warp_x", "REAL NOT NULL DEFAULT 0");
            checkAndAddColumn("marketplaces", "warp_y", "REAL NOT NULL DEFAULT -999");
            checkAndAddColumn("marketplaces", "warp_z", "REAL NOT NULL DEFAULT 0");
            checkAndAddColumn("marketplaces", "allowed_players", "TEXT NOT NULL DEFAULT ''");

            // Limits keyed by player UUID string plus a DEFAULT row; INSERT OR IGNORE creates the
            // DEFAULT row once and leaves an admin's later value alone.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS player_limits (target_key TEXT PRIMARY KEY, max_shops INTEGER NOT NULL DEFAULT 5)");
            s.executeUpdate("INSERT OR IGNORE INTO player_limits(target_key, max_shops) VALUES('DEFAULT', 5)");
            // Append-only trade log written by transact and read by history, stats and demand;
            // created_at holds epoch seconds.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER NOT NULL, owner_uuid TEXT NOT NULL, customer_uuid TEXT NOT NULL, customer_name TEXT NOT NULL DEFAULT 'Player', mode TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, total REAL NOT NULL, created_at INTEGER NOT NULL)");
            checkAndAddColumn("transactions", "customer_name", "TEXT NOT NULL DEFAULT 'Player'");
        }
    }

    /**
     * Shared table definition for the live table and the migration target; the UNIQUE chest
     * coordinates back the upsert in createShopInDb.
     */
    private String getCreateShopsTableSql(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, world TEXT NOT NULL, cx INTEGER NOT NULL, cy INTEGER NOT NULL, cz INTEGER NOT NULL, owner_uuid TEXT NOT NULL, owner_name TEXT NOT NULL, mode TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, base_price REAL NOT NULL DEFAULT 10.0, price_modifier REAL NOT NULL DEFAULT 1.0, floating_enabled INTEGER NOT NULL DEFAULT 1, display_uuid TEXT, sign_x INTEGER NOT NULL DEFAULT 0, sign_y INTEGER NOT NULL DEFAULT -999, sign_z INTEGER NOT NULL DEFAULT 0, marketplace TEXT, allowed_players TEXT NOT NULL DEFAULT '', transfer_target TEXT, UNIQUE(world,cx,cy,cz))";
    }

    private Set<String> getTableColumns(String tableName) {
        Set<String> cols = new HashSet<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (rs.next()) {
                cols.add(rs.getString("name").toLowerCase(Locale.ROOT));
            }
        } catch (SQLException ignored) {}
        return cols;
    }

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

    /**
     * Discards all per-player state, so a half-finished prompt, a marketplace lock, a test-mode
     * flag and catalog filters do not survive a rejoin.
     */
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
     * Checks the tag on the item entity first, then on its stack's meta; updateSignAndDisplay
     * writes both, so either one marks a display item.
     */
    private boolean isShopDisplayItem(Item item) {
        if (item.getPersistentDataContainer().has(displayShopKey, PersistentDataType.INTEGER)) return true;
        ItemMeta meta = item.getItemStack().getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(displayShopKey, PersistentDataType.INTEGER);
    }

    /**
     * LOWEST priority cancels these events before other listeners see them. Together the four
     * handlers keep display items from being picked up by players or mobs, pulled into hoppers,
     * merged with nearby drops, or despawning.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDisplayPickup(EntityPickupItemEvent e) {
        if (isShopDisplayItem(e.getItem())) e.setCancelled(true);
    }

    /**
     * Hoppers and hopper minecarts pick up through this separate inventory event, not
     * EntityPickupItemEvent.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        if (isShopDisplayItem(e.getItem())) e.setCancelled(true);
    }

    /**
     * Either side of the merge being a display cancels it, so a dropped stack of the same material
     * cannot absorb the display item.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDisplayMerge(ItemMergeEvent e) {
        if (isShopDisplayItem(e.getEntity()) || isShopDisplayItem(e.getTarget())) e.setCancelled(true);
    }

    /**
     * Backs up the unlimited lifetime set when the display is spawned.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDisplayDespawn(ItemDespawnEvent e) {
        if (isShopDisplayItem(e.getEntity())) e.setCancelled(true);
    }

    /**
     * Keeps locked visitors inside the marketplace rectangle. Managers, admins and marketplaces
     * with keepInside 0 are exempt, and a missing marketplace or a different world ends the
     * session.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVisitorMove(PlayerMoveEvent e) {
        // Skips moves that stay on the same block column, so turning the head, jumping or small
        // steps inside a block cost no database query.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX() && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;
        Player p = e.getPlayer();
        VisitorSession session = activeVisitors.get(p.getUniqueId());
        if (session == null) return;

        try {
            Marketplace mp = getMarketplaceByName(session.marketplaceName());
            if (mp == null || !p.getWorld().getName().equals(mp.world())) {
                activeVisitors.remove(p.getUniqueId());
                return;
            }
            if (mp.keepInside() == 0 || canManageMarketplace(mp, p) || p.hasPermission("shopmaster.admin")) return;

            int tx = e.getTo().getBlockX();
            int tz = e.getTo().getBlockZ();
            // Bounds are inclusive block coordinates, so with maxX 150 the first blocked position
            // is block x 151.
            if (tx < mp.minX() || tx > mp.maxX() || tz < mp.minZ() || tz > mp.maxZ()) {
                // Sends the player back to the previous position clamped to block centres inside
                // the rectangle. Example: minX 100, maxX 150 and a previous x of 150.8 becomes
                // 150.5.
                Location safe = e.getFrom().clone();
                safe.setX(Math.clamp(safe.getX(), mp.minX() + 0.5, mp.maxX() + 0.5));
                safe.setZ(Math.clamp(safe.getZ(), mp.minZ() + 0.5, mp.maxZ() + 0.5));
                e.setTo(safe);

                long now = System.currentTimeMillis();
                // Warns at most once per 2500 ms per player; the first warning compares against 0
                // and therefore passes.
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
     * MONITOR sees the final destination after other plugins have changed it; a teleport into
     * another world or outside the rectangle ends the visitor session, so onVisitorMove stops
     * clamping and /sm leave is no longer needed.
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
            if (!to.getWorld().getName().equals(mp.world()) || to.getBlockX() < mp.minX() || to.getBlockX() > mp.maxX() || to.getBlockZ() < mp.minZ() || to.getBlockZ() > mp.maxZ()) {
                activeVisitors.remove(p.getUniqueId());
            }
        } catch (SQLException ignored) {}
    }


    // --- CHAT ACTION LOGIC ---
    private void startMarketplaceFromClaimedLand(Player p) throws SQLException {
        // First step of marketplace creation: checks the per-owner cap, reads the claim rectangle
        // and stores a MARKETPLACE_NAME prompt. The player's current block position is kept in the
        // prompt and becomes the first warp point once the name arrives.
        int count = getMarketplacesByOwner(p.getUniqueId().toString()).size();
        if (count >= MAX_MARKETPLACES_PER_PLAYER) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("You have reached the maximum limit of 3 Marketplaces!", NamedTextColor.RED)));
            return;
        }

        ClaimBounds bounds = detectPlayerClaimBounds(p);
        if (bounds == null) {
            return; // detectPlayerClaimBounds already played error sound and sent feedback
        }

        PendingAction pa = new PendingAction();
        pa.type = PromptType.MARKETPLACE_NAME;
        pa.world = bounds.world();
        pa.cx = p.getLocation().getBlockX();
        pa.cy = p.getLocation().getBlockY();
        pa.cz = p.getLocation().getBlockZ();
        // Bounds travel as text "minX,minZ,maxX,maxZ" and are parsed back into integers in
        // handleChatInput.
        pa.extraData = bounds.minX() + "," + bounds.minZ() + "," + bounds.maxX() + "," + bounds.maxZ();
        pendingActions.put(p.getUniqueId(), pa);
        p.sendMessage(PREFIX.append(Component.text("Claimed land detected [" + bounds.minX() + "," + bounds.minZ() + " to " + bounds.maxX() + "," + bounds.maxZ() + "]! ", NamedTextColor.GREEN))
                .append(Component.text("Type a name for your Marketplace in chat (or 'cancel'):", NamedTextColor.YELLOW)));
    }

    /**
     * Finds the claim rectangle under the player through whichever claim plugin is enabled,
     * checked in the order GriefPrevention, WorldGuard, Residence, using reflection so none of
     * them is imported. The first enabled plugin decides: a miss or an error there messages the
     * player and returns null without trying the next plugin. With none enabled and strict mode
     * off, a square around the player is returned.
     */
    private ClaimBounds detectPlayerClaimBounds(Player p) {
        Location loc = p.getLocation();
        World w = loc.getWorld();

        Plugin gp = Bukkit.getPluginManager().getPlugin("GriefPrevention");
        if (gp != null && gp.isEnabled()) {
            try {
                // Reads the public dataStore field, then calls getClaimAt with the player's
                // location; a null claim means the player stands outside every claim.
                Object dataStore = gp.getClass().getField("dataStore").get(gp);
                Method getClaimAt = dataStore.getClass().getMethod("getClaimAt", org.bukkit.Location.class, boolean.class, Class.forName("me.ryanhamshire.GriefPrevention.Claim"));
                Object claim = getClaimAt.invoke(dataStore, loc, true, null);
                if (claim == null) {
                    playErrorSound(p);
                    p.sendMessage(PREFIX.append(Component.text("You must stand inside your claimed land (GriefPrevention) to make it a Marketplace!", NamedTextColor.RED)));
                    return null;
                }
                // Ownership is matched by UUID; the claim corners are then passed through min and
                // max so ClaimBounds holds ordered values.
                UUID ownerId = (UUID) claim.getClass().getField("ownerID").get(claim);
                if (!p.getUniqueId().equals(ownerId)) {
                    playErrorSound(p);
                    p.sendMessage(PREFIX.append(Component.text("This land claim is not registered in your name!", NamedTextColor.RED)));
                    return null;
                }
                Location lesser = (Location) claim.getClass().getMethod("getLesserBoundaryCorner").invoke(claim);
                Location greater = (Location) claim.getClass().getMethod("getGreaterBoundaryCorner").invoke(claim);
                return new ClaimBounds(w.getName(),
                        Math.min(lesser.getBlockX(), greater.getBlockX()),
                        Math.min(lesser.getBlockZ(), greater.getBlockZ()),
                        Math.max(lesser.getBlockX(), greater.getBlockX()),
                        Math.max(lesser.getBlockZ(), greater.getBlockZ()));
            } catch (Exception ex) {
                playErrorSound(p);
                p.sendMessage(PREFIX.append(Component.text("Could not read GriefPrevention claim: " + ex.getMessage(), NamedTextColor.RED)));
                return null;
            }
        }

        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg != null && wg.isEnabled()) {
            try {
                // Walks the region API step by step: platform, region container, the region
                // manager for this world, and the regions applicable at the player's block.
                Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
                Object wgInstance = wgClass.getMethod("getInstance").invoke(null);
                Object platform = wgClass.getMethod("getPlatform").invoke(wgInstance);
                Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
                Class<?> adapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
                Object weWorld = adapterClass.getMethod("adapt", org.bukkit.World.class).invoke(null, w);
                Object weVec = adapterClass.getMethod("asBlockVector", org.bukkit.Location.class).invoke(null, loc);
                Object regionManager = container.getClass().getMethod("get", Class.forName("com.sk89q.worldedit.world.World")).invoke(container, weWorld);
                if (regionManager != null) {
                    // A world without a region manager skips the loop and falls through to the
                    // error message below.
                    Object regionSet = regionManager.getClass().getMethod("getApplicableRegions", Class.forName("com.sk89q.worldedit.math.BlockVector3")).invoke(regionManager, weVec);
                    Iterable<?> regions = (Iterable<?>) regionSet.getClass().getMethod("getRegions").invoke(regionSet);
                    for (Object region : regions) {
                        Object owners = region.getClass().getMethod("getOwners").invoke(region);
                        // The first applicable region whose owner set contains the player's UUID
                        // wins; regions where the player is only a member do not count.
                        boolean contains = (Boolean) owners.getClass().getMethod("contains", UUID.class).invoke(owners, p.getUniqueId());
                        if (contains) {
                            Object minPt = region.getClass().getMethod("getMinimumPoint").invoke(region);
                            Object maxPt = region.getClass().getMethod("getMaximumPoint").invoke(region);
                            // The block vector x() and z() results come back boxed; min and max
                            // again order the corners.
                            int minX = (Integer) minPt.getClass().getMethod("x").invoke(minPt);
                            int minZ = (Integer) minPt.getClass().getMethod("z").invoke(minPt);
                            int maxX = (Integer) maxPt.getClass().getMethod("x").invoke(maxPt);
                            int maxZ = (Integer) maxPt.getClass().getMethod("z").invoke(maxPt);
                            return new ClaimBounds(w.getName(), Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ));
                        }
                    }
                }
                // Reached when no region manager exists for the world or no applicable region is
                // owned by the player.
                playErrorSound(p);
                p.sendMessage(PREFIX.append(Component.text("You must stand inside a WorldGuard region owned by you to make it a Marketplace!", NamedTextColor.RED)));
                return null;
            } catch (Exception ex) {
                playErrorSound(p);
                p.sendMessage(PREFIX.append(Component.text("Could not read WorldGuard region: " + ex.getMessage(), NamedTextColor.RED)));
                return null;
            }
        }

        Plugin resPlugin = Bukkit.getPluginManager().getPlugin("Residence");
        if (resPlugin != null && resPlugin.isEnabled()) {
            try {
                Class<?> resApi = Class.forName("com.bekvon.bukkit.residence.api.ResidenceApi");
                Object manager = resApi.getMethod("getResidenceManager").invoke(null);
                Object res = manager.getClass().getMethod("getByLoc", org.bukkit.Location.class).invoke(manager, loc);
                if (res != null) {
                    // The owner string is compared case-insensitively with both the player's name
                    // and UUID string, so either form of owner record is accepted.
                    String owner = (String) res.getClass().getMethod("getOwner").invoke(res);
                    if (p.getName().equalsIgnoreCase(owner) || p.getUniqueId().toString().equalsIgnoreCase(owner)) {
                        Object area = res.getClass().getMethod("getMainArea").invoke(res);
                        // The main area's low and high corners form the rectangle, sorted like the
                        // other plugins' corners.
                        Location low = (Location) area.getClass().getMethod("getLowLocation").invoke(area);
                        Location high = (Location) area.getClass().getMethod("getHighLocation").invoke(area);
                        return new ClaimBounds(w.getName(),
                                Math.min(low.getBlockX(), high.getBlockX()),
                                Math.min(low.getBlockZ(), high.getBlockZ()),
                                Math.max(low.getBlockX(), high.getBlockX()),
                                Math.max(low.getBlockZ(), high.getBlockZ()));
                    }
                }
                playErrorSound(p);
                p.sendMessage(PREFIX.append(Component.text("You must stand inside a Residence owned by you to make it a Marketplace!", NamedTextColor.RED)));
                return null;
            } catch (Exception ex) {
                playErrorSound(p);
                p.sendMessage(PREFIX.append(Component.text("Could not read Residence claim: " + ex.getMessage(), NamedTextColor.RED)));
                return null;
            }
        }

        if (strictClaimCheckWhenNoPlugin) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("No land-claim plugin is installed and strict claim mode is enabled.", NamedTextColor.RED)));
            return null;
        }

        // Square of 16 blocks each way, 33 × 33 blocks in all. Example: standing at x 100, z -40
        // gives x 84 to 116 and z -56 to -24.
        int px = loc.getBlockX();
        int pz = loc.getBlockZ();
        p.sendMessage(PREFIX.append(Component.text("No external land-claim plugin detected; using a 16-block area around your current position.", NamedTextColor.GRAY)));
        return new ClaimBounds(w.getName(), px - 16, pz - 16, px + 16, pz + 16);
    }

    // --- MAIN CLICK LISTENER ---
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockInteract(PlayerInteractEvent e) {
        // Routes clicks on shop signs and chests: a shop sign opens the owner or customer menu, an
        // unregistered chest can start shop creation, and a registered chest goes to
        // handleShopClick. Only the main-hand event is handled, since the event fires once per
        // hand and both would act on one click.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Block b = e.getClickedBlock();
        if (b == null) return;

        Player p = e.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();

        try {
            // 1. Shop Signs
            if (b.getState() instanceof Sign) {
                Shop signShop = getShopBySignBlock(b);
                if (signShop != null) {
                    e.setCancelled(true);
                    handleShopClick(p, signShop, e.getAction(), true);
                    return;
                }
            }

            // 2. Chests
            if (!(b.getState() instanceof Chest)) return;

            // 2A. Existing Registered Shops
            Shop exactShop = getShopAtExactBlock(b);
            // No shop row at this exact block, but the other half of a double chest may still be a
            // shop.
            if (exactShop == null) {
                // 2B. Block Safety Check: Belongs to someone else?
                List<Shop> connectedShops = getShopsConnectedToChest(b);
                // True when any registered half belongs to a shop the clicker cannot manage; the
                // customer menu then shows the first connected shop and the chest is not opened.
                boolean someoneElsesDoubleChest = connectedShops.stream().anyMatch(s -> !canManageShop(s, p));
                if (someoneElsesDoubleChest && !p.hasPermission("shopmaster.admin")) {
                    e.setCancelled(true);
                    sendCustomerChatMenu(p, connectedShops.getFirst());
                    return;
                }

                // 2C. Creation Mode: left-clicking an unregistered chest with an item in hand
                if (e.getAction() == Action.LEFT_CLICK_BLOCK && !p.isSneaking()) {
                    // An empty hand or a non-item block form in hand returns without cancelling,
                    // so a plain left-click still starts breaking the chest.
                    if (hand.getType().isAir() || !hand.getType().isItem()) return;
                    if (!p.hasPermission("shopmaster.create")) return;

                    e.setCancelled(true); // Protect chest from breaking while selecting price settings

                    // Check creation limit:
                    int currentShops = getPlayerShopCount(p.getUniqueId().toString());
                    // The player's stored limit, or the DEFAULT row, floored at 5.
                    int maxAllowed = getPlayerMaxShops(p.getUniqueId().toString());
                    // Admins bypass the limit; handleChatInput repeats this check when the price
                    // arrives, since other shops may be created while the prompt is open.
                    if (currentShops >= maxAllowed && !p.hasPermission("shopmaster.admin")) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("You have reached your maximum limit of " + maxAllowed + " chest shops! Ask a server admin to increase your limit.", NamedTextColor.RED)));
                        return;
                    }

                    // Captures the chest position and the held stack's type and count; the held
                    // count becomes the bundle size, and the mode starts as SELL until the BUY
                    // button is clicked.
                    PendingAction pa = new PendingAction();
                    pa.type = PromptType.CREATE_PRICE;
                    pa.world = b.getWorld().getName();
                    pa.cx = b.getX();
                    pa.cy = b.getY();
                    pa.cz = b.getZ();
                    pa.material = hand.getType();
                    pa.amount = hand.getAmount();
                    pa.mode = "SELL";
                    // Replaces any other open prompt for this player.
                    pendingActions.put(p.getUniqueId(), pa);

                    playSettingChangedSound(p);
                    sendCreationPrompt(p, pa);
                }
                return;
            }

            // 2D. Standard Shop Operation interactions
            handleShopClick(p, exactShop, e.getAction(), false);
            // Cancelled for left-clicks so the chest takes no damage, for non-managers so it does
            // not open, and in customer test mode; a manager's right-click is left alone so the
            // chest opens for restocking.
            if (e.getAction() == Action.LEFT_CLICK_BLOCK || !canManageShop(exactShop, p) || customerTestMode.contains(p.getUniqueId())) {
                e.setCancelled(true);
            }
        } catch (SQLException ex) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Database error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    /**
     * Managers outside test mode get the owner menu only on a left-click or a sign click, so their
     * right-click on the chest just opens it; everyone else gets the customer menu for any click.
     */
    private void handleShopClick(Player p, Shop shop, Action action, boolean clickedSign) {
        boolean isManager = canManageShop(shop, p) && !customerTestMode.contains(p.getUniqueId());
        if (isManager) {
            // Left-clicking the chest or clicking the sign opens the management menu
            if (action == Action.LEFT_CLICK_BLOCK || clickedSign) {
                sendOwnerChatMenu(p, shop);
            }
        } else {
            sendCustomerChatMenu(p, shop);
        }
    }

    // --- CHAT MENUS ---
    private void sendCreationPrompt(Player p, PendingAction pa) {
        // Redraws the whole setup prompt; the chosen mode is shown bold and coloured, the other
        // grey and italic. Stock -1 makes the preview read "Setting up..." and a base price of 0
        // hides the price lines, since neither exists yet.
        Component itemPreview = buildItemPreviewComponent(pa.material, pa.amount, -1, 0, 1.0);
        Component sellBtn = Component.text("[SELL to Players]", (pa.mode.equals("SELL") ? NamedTextColor.GREEN : NamedTextColor.GRAY))
                .decorate(pa.mode.equals("SELL") ? TextDecoration.BOLD : TextDecoration.ITALIC)
                .clickEvent(ClickEvent.runCommand("/sm setupmode SELL"));
        Component buyBtn = Component.text("[BUY from Players]", (pa.mode.equals("BUY") ? NamedTextColor.AQUA : NamedTextColor.GRAY))
                .decorate(pa.mode.equals("BUY") ? TextDecoration.BOLD : TextDecoration.ITALIC)
                .clickEvent(ClickEvent.runCommand("/sm setupmode BUY"));
        Component cancelBtn = Component.text("[Cancel]", NamedTextColor.RED).clickEvent(ClickEvent.runCommand("/sm cancel"));

        p.sendMessage(Component.text("----------------------------------------", NamedTextColor.DARK_GRAY));
        p.sendMessage(Component.text("ShopMaster Setup ", NamedTextColor.GOLD, TextDecoration.BOLD).append(itemPreview));
        p.sendMessage(Component.text("Select Mode: ", NamedTextColor.GRAY).append(sellBtn).append(Component.text("  ")).append(buyBtn));
        // The price typed next is for the whole bundle, e.g. 32x for 10.0 means 10.0 per trade of
        // 32 items.
        p.sendMessage(Component.text("👉 Type the price in chat now for " + pa.amount + "x " + pa.material + " ", NamedTextColor.YELLOW).append(cancelBtn));
        p.sendMessage(Component.text("----------------------------------------", NamedTextColor.DARK_GRAY));
    }

    /**
     * Chat menu for managers with live stock from the chest, mode, price and buttons that run /sm
     * setmode, editprice, editamount and shopgui with the shop id.
     */
    private void sendOwnerChatMenu(Player p, Shop shop) {
        int currentStock = getChestStock(shop);
        double finalPrice = shop.finalPrice();
        String managers = getCombinedManagersDisplay(shop);

        Component itemPreview = buildItemPreviewComponent(shop.material(), shop.amount(), currentStock, shop.basePrice(), shop.priceModifier());
        // The mode button always offers the opposite of the current mode.
        String oppMode = shop.mode().equals("SELL") ? "BUY" : "SELL";

        Component modeBtn = Component.text("[Switch to " + oppMode + "]", (shop.mode().equals("SELL") ? NamedTextColor.GREEN : NamedTextColor.AQUA))
                .clickEvent(ClickEvent.runCommand("/sm setmode " + shop.id() + " " + oppMode));
        Component priceBtn = Component.text("[Edit Price]", NamedTextColor.GOLD)
                .clickEvent(ClickEvent.runCommand("/sm editprice " + shop.id()));
        Component amountBtn = Component.text("[Edit Amount]", NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.runCommand("/sm editamount " + shop.id()));
        Component guiBtn = Component.text("[⚙ More Options (Open GUI)]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/sm shopgui " + shop.id()))
                .hoverEvent(HoverEvent.showText(Component.text("Open the ShopMaster GUI for % discounts, floating item toggle, managers, history & marketplace settings")));

        p.sendMessage(Component.text("========================================", NamedTextColor.DARK_GRAY));
        p.sendMessage(Component.text("Shop #" + shop.id() + " ", NamedTextColor.GOLD, TextDecoration.BOLD).append(itemPreview)
                .append(shop.marketplace() != null ? Component.text(" [" + shop.marketplace() + "]", NamedTextColor.AQUA) : Component.empty()));
        p.sendMessage(Component.text("Owner: ", NamedTextColor.GRAY).append(Component.text(shop.ownerName(), NamedTextColor.WHITE))
                .append(Component.text(" | Managers: ", NamedTextColor.GRAY)).append(Component.text(managers, NamedTextColor.GREEN)));
        // Stock is green only when the chest holds at least one full bundle, the same test
        // alertEmpty uses.
        p.sendMessage(Component.text("Mode: ", NamedTextColor.GRAY).append(Component.text(shop.mode(), NamedTextColor.YELLOW))
                .append(Component.text(" | Price: ", NamedTextColor.GRAY)).append(Component.text(economy.format(finalPrice), NamedTextColor.GOLD))
                .append(Component.text(" | Stock: ", NamedTextColor.GRAY)).append(Component.text(currentStock, (currentStock >= shop.amount() ? NamedTextColor.GREEN : NamedTextColor.RED))));
        p.sendMessage(modeBtn.append(Component.text("  ")).append(priceBtn).append(Component.text("  ")).append(amountBtn));
        p.sendMessage(guiBtn);
        p.sendMessage(Component.text("========================================", NamedTextColor.DARK_GRAY));
    }

    /**
     * Customer view with quick-trade buttons whose commands carry the shop id and a batch count.
     */
    private void sendCustomerChatMenu(Player p, Shop shop) {
        int currentStock = getChestStock(shop);
        double finalPrice = shop.finalPrice();
        double modPct = shop.modifierPercent();
        // Badge built from modifierPercent: -15.0 shows " (-15.0% OFF!)", 20.0 shows " (+20.0%)",
        // and 0 shows nothing.
        String modBadge = modPct < 0 ? " (" + modPct + "% OFF!)" : (modPct > 0 ? " (+" + modPct + "%)" : "");
        String managers = getCombinedManagersDisplay(shop);

        // Interactive Hoverable Item Preview Tooltip
        Component itemPreview = buildItemPreviewComponent(shop.material(), shop.amount(), currentStock, shop.basePrice(), shop.priceModifier());

        // The verb is from the customer's side: a SELL shop offers Buy buttons and a BUY shop
        // offers Sell buttons.
        String verb = shop.mode().equals("SELL") ? "Buy" : "Sell";
        
        Component b1 = Component.text("[" + verb + " 1x (" + economy.format(finalPrice) + ")]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/sm trade " + shop.id() + " 1"));
        
        // The 5x label shows finalPrice × 5, the same total transact charges for five batches.
        Component b5 = Component.text("[" + verb + " 5x (" + economy.format(finalPrice * 5) + ")]", NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.runCommand("/sm trade " + shop.id() + " 5"));
        
        Component custom = Component.text("[Custom Amount]", NamedTextColor.AQUA)
                .clickEvent(ClickEvent.runCommand("/sm customtrade " + shop.id()));
        
        // Opens the catalog at page 0 through the command handler.
        Component catalogBtn = Component.text("[🌐 Server Shops GUI]", NamedTextColor.LIGHT_PURPLE)
                .clickEvent(ClickEvent.runCommand("/sm catalog 0"));

        p.sendMessage(Component.text("----------------------------------------", NamedTextColor.DARK_GRAY));
        
        p.sendMessage(Component.text("Shop #" + shop.id() + " ", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(itemPreview)
                .append(shop.marketplace() != null ? Component.text(" [" + shop.marketplace() + "]", NamedTextColor.AQUA) : Component.empty()));
        p.sendMessage(Component.text("Owner: ", NamedTextColor.GRAY)
                .append(Component.text(shop.ownerName(), NamedTextColor.WHITE))
                .append(Component.text(" | Managers: ", NamedTextColor.GRAY))
                .append(Component.text(managers, NamedTextColor.GREEN)));
        p.sendMessage(Component.text(shop.mode().equals("SELL") ? "Selling: " : "Buying: ", NamedTextColor.GRAY)
                .append(Component.text(shop.amount() + "x " + shop.material(), NamedTextColor.WHITE))
                .append(Component.text(" for ", NamedTextColor.GRAY))
                .append(Component.text(economy.format(finalPrice) + modBadge, NamedTextColor.GOLD))
                .append(Component.text(" | Stock: " + currentStock, currentStock >= shop.amount() ? NamedTextColor.GREEN : NamedTextColor.RED)));
        
        p.sendMessage(b1.append(Component.text("  ")).append(b5).append(Component.text("  ")).append(custom).append(Component.text("  ")).append(catalogBtn));
        p.sendMessage(Component.text("----------------------------------------", NamedTextColor.DARK_GRAY));
    }

    /**
     * Builds the hover preview. Price lines appear only when basePrice > 0 and show the unrounded
     * base × modifier, unlike Shop.finalPrice; a negative stock prints "Setting up...".
     */
    private Component buildItemPreviewComponent(Material mat, int amount, int stock, double basePrice, double modifier) {
        Component hover = Component.text("Item Preview\n", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.text("Material: ", NamedTextColor.GRAY)).append(Component.text(mat.name() + "\n", NamedTextColor.WHITE))
                .append(Component.text("Bundle Size: ", NamedTextColor.GRAY)).append(Component.text(amount + "x per trade\n", NamedTextColor.YELLOW))
                .append(Component.text("Max Stack: ", NamedTextColor.GRAY)).append(Component.text(mat.getMaxStackSize() + "\n", NamedTextColor.AQUA));
        
        if (basePrice > 0) {
            hover = hover.append(Component.text("Base Price: ", NamedTextColor.GRAY)).append(Component.text(economy.format(basePrice) + "\n", NamedTextColor.GOLD))
                    .append(Component.text("Final Price: ", NamedTextColor.GRAY)).append(Component.text(economy.format(basePrice * modifier) + "\n", NamedTextColor.GREEN));
        }
        hover = hover.append(Component.text("Chest Stock: ", NamedTextColor.GRAY)).append(Component.text(stock >= 0 ? stock + " items" : "Setting up...", NamedTextColor.WHITE));
        
        return Component.text("[🔍 Preview: " + amount + "x " + mat.name() + "]", NamedTextColor.LIGHT_PURPLE)
                .hoverEvent(HoverEvent.showText(hover));
    }

    /**
     * Builds a GUI icon with a bold, non-italic name and grey lore. Null or empty lore lines are
     * skipped, which lets callers pass "" for a line that should not appear.
     */
    private ItemStack createGuiItem(Material mat, String title, NamedTextColor color, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Item names and lore are italic by default in the client, so italic is switched off
            // explicitly.
            meta.displayName(Component.text(title, color, TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false));
            List<Component> lore = new ArrayList<>();
            for (String line : loreLines) {
                if (line != null && !line.isEmpty()) {
                    lore.add(Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
                }
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Dashboard whose slots 11, 13, 15, 22 and 26 are routed in the MAIN_MENU case of onGuiClick;
     * the leave button in slot 26 exists only during a visitor session.
     */
    private void openMainGui(Player p) throws SQLException {
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MAIN_MENU, -1, null, 0);
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("ShopMaster Dashboard", NamedTextColor.GOLD, TextDecoration.BOLD));
        holder.setInventory(inv);

        // Counts come from the database each time the dashboard opens.
        int myShops = getPlayerShopCount(p.getUniqueId().toString());
        int maxShops = getPlayerMaxShops(p.getUniqueId().toString());
        int myMps = getMarketplacesByOwner(p.getUniqueId().toString()).size();

        inv.setItem(11, createGuiItem(Material.COMPASS, "🌐 Global Server Shop Catalog", NamedTextColor.AQUA, "Browse all unique items for sale on the server!", "Click any item to compare all chest shops,", "filter by stock/price/owner, and warp."));
        inv.setItem(13, createGuiItem(Material.CHEST, "📦 My Chest Shops & Shared Shops", NamedTextColor.GREEN, "Owned Shops: " + myShops + " / " + maxShops + " limit", "Manage or warp directly to any chest shop", "you own or manage."));
        inv.setItem(15, createGuiItem(Material.GOLD_BLOCK, "🏛 My Marketplaces (" + myMps + "/3)", NamedTextColor.GOLD, "Manage up to 3 Marketplaces.", "Adjust collective prices, share access,", "toggle warping, and set visitor boundary rules."));
        inv.setItem(22, createGuiItem(Material.EMERALD_BLOCK, "🏛 Make Claimed Land a Marketplace", NamedTextColor.YELLOW, "Stand inside your claimed land and click here", "to convert your land claim into a Marketplace!"));

        if (activeVisitors.containsKey(p.getUniqueId())) {
            VisitorSession vs = activeVisitors.get(p.getUniqueId());
            inv.setItem(26, createGuiItem(Material.OAK_DOOR, "🚪 Leave Marketplace '" + vs.marketplaceName() + "'", NamedTextColor.RED, "Click to exit the marketplace boundary", "and return to your previous location."));
        }

        p.openInventory(inv);
    }

    /**
     * Settings screen for one shop. Managers and admins may open it; isActualOwner (owner or
     * admin) decides whether the manager, revenue and removal buttons are active, and onGuiClick
     * checks both again when a button is clicked.
     */
    private void openShopOptionsGui(Player p, Shop shop) {
        if (!canManageShop(shop, p) && !p.hasPermission("shopmaster.admin")) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("You do not have manager access to Shop #" + shop.id() + ".", NamedTextColor.RED)));
            return;
        }

        boolean isActualOwner = shop.ownerUuid().equals(p.getUniqueId().toString()) || p.hasPermission("shopmaster.admin");

        // The click handler reloads the shop by this id rather than trusting the values drawn
        // here.
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.SHOP_OPTIONS, shop.id(), shop.marketplace(), 0);
        Inventory inv = Bukkit.createInventory(holder, 45, Component.text("Shop #" + shop.id() + " Settings (" + shop.material() + ")", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
        holder.setInventory(inv);

        // Stock is read from the live chest each time the screen opens.
        int stock = getChestStock(shop);
        double modPct = shop.modifierPercent();
        String managers = getCombinedManagersDisplay(shop);

        inv.setItem(4, createGuiItem(shop.material(), "Shop #" + shop.id() + " — " + shop.amount() + "x " + shop.material(), NamedTextColor.GOLD,
                "Owner: " + shop.ownerName(),
                "Managers: " + managers,
                "Marketplace: " + (shop.marketplace() != null ? shop.marketplace() : "None"),
                "Mode: " + shop.mode(),
                "Base Price: " + economy.format(shop.basePrice()),
                "Modifier: " + (modPct >= 0 ? "+" : "") + modPct + "%",
                "Final Price: " + economy.format(shop.finalPrice()),
                "Live Stock: " + stock + " items",
                "Location: " + shop.world() + " (" + shop.cx() + ", " + shop.cy() + ", " + shop.cz() + ")"));

        // Quick Price Mods Row
        inv.setItem(9, createGuiItem(Material.RED_CONCRETE, "Discount -25%", NamedTextColor.RED, "Click to subtract 25% from price modifier"));
        // Slots 9-11 and 15-17 are step buttons; their step sizes are applied in onGuiClick, not
        // taken from these labels.
        inv.setItem(10, createGuiItem(Material.ORANGE_CONCRETE, "Discount -10%", NamedTextColor.GOLD, "Click to subtract 10% from price modifier"));
        inv.setItem(11, createGuiItem(Material.YELLOW_CONCRETE, "Discount -5%", NamedTextColor.YELLOW, "Click to subtract 5% from price modifier"));
        inv.setItem(13, createGuiItem(Material.WHITE_CONCRETE, "Reset to Base Price (0%)", NamedTextColor.WHITE, "Current Modifier: " + (modPct >= 0 ? "+" : "") + modPct + "%", "Final Price: " + economy.format(shop.finalPrice()), "Click to reset modifier to 0%"));
        inv.setItem(15, createGuiItem(Material.LIME_CONCRETE, "Inflate +5%", NamedTextColor.GREEN, "Click to add +5% to price modifier"));
        inv.setItem(16, createGuiItem(Material.GREEN_CONCRETE, "Inflate +10%", NamedTextColor.DARK_GREEN, "Click to add +10% to price modifier"));
        inv.setItem(17, createGuiItem(Material.CYAN_CONCRETE, "Inflate +25%", NamedTextColor.AQUA, "Click to add +25% to price modifier"));

        // Management Tools Row
        inv.setItem(19, createGuiItem(Material.GOLD_INGOT, "Change Base Price", NamedTextColor.GOLD, "Current Base Price: " + economy.format(shop.basePrice()), "Click to type a new base price in chat."));
        inv.setItem(20, createGuiItem(Material.NAME_TAG, "Custom % Discount / Markup", NamedTextColor.YELLOW, "Click to type an exact percentage in chat."));
        inv.setItem(21, createGuiItem(Material.HOPPER, "Change Bundle Amount", NamedTextColor.AQUA, "Current Bundle: " + shop.amount() + "x per trade", "Click to type a new bundle amount."));
        // Icon and label reflect the current mode; the click toggles to the other one.
        inv.setItem(22, createGuiItem(shop.mode().equals("SELL") ? Material.EMERALD_BLOCK : Material.LAPIS_BLOCK, "Toggle Mode: " + shop.mode(), NamedTextColor.GREEN, "Click to switch between SELL and BUY."));
        inv.setItem(23, createGuiItem(shop.floatingEnabled() == 1 ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME, "Floating Display: " + (shop.floatingEnabled() == 1 ? "ON" : "OFF"), NamedTextColor.LIGHT_PURPLE, "Click to toggle the hovering item", "above this chest shop."));
        inv.setItem(24, createGuiItem(Material.BOOK, "View Sales History & Transactions", NamedTextColor.GREEN, "Click to print recent transactions in chat."));

        // Owner Only tools
        inv.setItem(29, createGuiItem(Material.PLAYER_HEAD, "Share Shop (Manage Managers)", isActualOwner ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY, 
                "Shop Managers: " + (shop.allowedPlayers().isBlank() ? "None" : shop.allowedPlayers()),
                isActualOwner ? "Click to add/remove a manager for this chest shop." : "🔒 Only the Shop Owner can change managers."));
        // With no transfer target the label names the owner as recipient.
        inv.setItem(31, createGuiItem(Material.SUNFLOWER, "Transfer Revenue Recipient", isActualOwner ? NamedTextColor.AQUA : NamedTextColor.DARK_GRAY, 
                "Current Recipient: " + (shop.transferTarget() == null || shop.transferTarget().isBlank() ? "Self (" + shop.ownerName() + ")" : shop.transferTarget()),
                isActualOwner ? "Click to forward sales earnings to another player." : "🔒 Only the Shop Owner can change revenue routing."));
        inv.setItem(33, createGuiItem(Material.BARRIER, "Remove Chest Shop", isActualOwner ? NamedTextColor.RED : NamedTextColor.DARK_GRAY, 
                isActualOwner ? "Click to unregister this shop and remove its sign." : "🔒 Only the Shop Owner can delete this shop."));

        inv.setItem(36, createGuiItem(Material.ARROW, "« Back to My Shops", NamedTextColor.GRAY, "Return to your shops list."));
        // Warp goes to the block above the chest and needs manager rights, checked again in
        // warpOwnerToChest.
        inv.setItem(40, createGuiItem(Material.ENDER_PEARL, "⚡ Warp Directly to This Chest", NamedTextColor.AQUA, "Coords: " + shop.world() + " (" + shop.cx() + ", " + shop.cy() + ", " + shop.cz() + ")", "Click to teleport directly to this chest shop!"));

        // The marketplace button appears only for owners and admins of shops linked to a
        // marketplace.
        if (isActualOwner && shop.marketplace() != null) {
            inv.setItem(44, createGuiItem(Material.GOLD_BLOCK, "Open Marketplace: " + shop.marketplace(), NamedTextColor.GOLD, "Click to manage the entire Marketplace."));
        }

        p.openInventory(inv);
    }

    /**
     * Lists shops the player can manage, 45 per page in slots 0-44 with navigation in the bottom
     * row. Example: 100 shops give pages 0-2; page 2 starts at index 90, shows 10 icons and has no
     * next button because 3 × 45 ≥ 100.
     */
    private void openMyShopsGui(Player p, int page) throws SQLException {
        List<Shop> accessibleShops = getAccessibleShops(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MY_SHOPS, -1, null, page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("My Owned & Managed Chest Shops", NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
        holder.setInventory(inv);

        int start = page * 45;
        for (int i = 0; i < 45 && start + i < accessibleShops.size(); i++) {
            Shop s = accessibleShops.get(start + i);
            // Owner icons are gold and managed shops aqua, decided by UUID match.
            boolean isOwner = s.ownerUuid().equals(p.getUniqueId().toString());
            int stock = getChestStock(s);
            ItemStack icon = createGuiItem(s.material(), "Shop #" + s.id() + " — " + s.amount() + "x " + s.material(), isOwner ? NamedTextColor.GOLD : NamedTextColor.AQUA,
                    "Role: " + (isOwner ? "Owner" : "Manager (Shared With You)"),
                    "Owner: " + s.ownerName(),
                    "Mode: " + s.mode() + " | Price: " + economy.format(s.finalPrice()),
                    "Stock: " + stock + " items",
                    "Marketplace: " + (s.marketplace() != null ? s.marketplace() : "None"),
                    "Coords: " + s.world() + " (" + s.cx() + ", " + s.cy() + ", " + s.cz() + ")",
                    "👉 Left-Click: Open Shop Settings GUI",
                    "⚡ Right-Click: Warp directly to this chest!");
            inv.setItem(i, icon);
        }

        inv.setItem(45, createGuiItem(Material.ARROW, "« Back to Main Menu", NamedTextColor.GRAY, "Return to ShopMaster Dashboard"));
        if (page > 0) {
            inv.setItem(48, createGuiItem(Material.PAPER, "« Previous Page", NamedTextColor.YELLOW, "Go to page " + page));
        }
        // The next button appears only when shops remain beyond this page.
        if ((page + 1) * 45 < accessibleShops.size()) {
            inv.setItem(50, createGuiItem(Material.PAPER, "Next Page »", NamedTextColor.YELLOW, "Go to page " + (page + 2)));
        }

        p.openInventory(inv);
    }

    /**
     * Shows up to three owned marketplaces in slots 11, 13, 15 and grey placeholders for free
     * slots; onGuiClick maps those slots back with (slot - 11) / 2.
     */
    private void openMarketplaceListGui(Player p) throws SQLException {
        List<Marketplace> owned = getMarketplacesByOwner(p.getUniqueId().toString());
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MARKETPLACE_LIST, -1, null, 0);
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("My Marketplaces (" + owned.size() + "/3)", NamedTextColor.GOLD, TextDecoration.BOLD));
        holder.setInventory(inv);
        int[] slots = {11, 13, 15};
        for (int i = 0; i < 3; i++) {
            if (i < owned.size()) {
                Marketplace mp = owned.get(i);
                // Loads the linked shops only to count them.
                int shopCount = getShopsByMarketplace(mp.name()).size();
                inv.setItem(slots[i], createGuiItem(Material.BEACON, "🏛 Marketplace: " + mp.name(), NamedTextColor.GOLD, "World: " + mp.world() + " [" + mp.minX() + "," + mp.minZ() + " to " + mp.maxX() + "," + mp.maxZ() + "]", "Chest Shops Inside: " + shopCount, "Public Warping: " + (mp.warpEnabled() == 1 ? "ENABLED" : "DISABLED"), "Visitor Boundary: " + (mp.keepInside() == 1 ? "KEEP INSIDE" : "ALLOW ROAMING"), "Shared Managers: " + (mp.allowedPlayers().isBlank() ? "None" : mp.allowedPlayers()), "👉 Click to manage Marketplace & all its chests!"));
            } else {
                inv.setItem(slots[i], createGuiItem(Material.GRAY_STAINED_GLASS_PANE, "Empty Marketplace Slot #" + (i + 1), NamedTextColor.GRAY, "Stand inside your claimed land and click", "the Emerald Block button below to create one!"));
            }
        }
        inv.setItem(18, createGuiItem(Material.ARROW, "« Back to Main Menu", NamedTextColor.GRAY, "Return to Dashboard"));
        inv.setItem(22, createGuiItem(Material.EMERALD_BLOCK, "🏛 Convert Current Claimed Land to Marketplace", NamedTextColor.GREEN, "Stand inside your land claim (GriefPrevention,", "WorldGuard, or Residence) and click here", "to turn your claimed land into a Marketplace!"));
        p.openInventory(inv);
    }

    /**
     * Owner or admin only. Slots 0-8 hold marketplace-wide actions; the first 35 shops by id fill
     * slots 18-52, the back button sits at 53, and shops beyond 35 are not shown.
     */
    private void openMarketplaceManageGui(Player p, String mpName) throws SQLException {
        Marketplace mp = getMarketplaceByName(mpName);
        if (mp == null) { playErrorSound(p); p.sendMessage(PREFIX.append(Component.text("Marketplace not found.", NamedTextColor.RED))); return; }
        if (!mp.ownerUuid().equals(p.getUniqueId().toString()) && !p.hasPermission("shopmaster.admin")) { playErrorSound(p); p.sendMessage(PREFIX.append(Component.text("Only the Marketplace Owner can open the Marketplace-wide settings GUI.", NamedTextColor.RED))); return; }

        List<Shop> shops = getShopsByMarketplace(mpName);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MARKETPLACE_MANAGE, -1, mpName, 0);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Marketplace: " + mpName + " (" + shops.size() + " Shops)", NamedTextColor.GOLD, TextDecoration.BOLD));
        holder.setInventory(inv);

        inv.setItem(0, createGuiItem(Material.RED_CONCRETE, "Collective -10% All Shops", NamedTextColor.RED, "Click to lower prices by 10% across all", "chests in Marketplace '" + mpName + "'."));
        inv.setItem(1, createGuiItem(Material.WHITE_CONCRETE, "Reset All Shops to 0%", NamedTextColor.WHITE, "Click to reset all shops in this marketplace", "back to their base price (0% modifier)."));
        inv.setItem(2, createGuiItem(Material.LIME_CONCRETE, "Collective +10% All Shops", NamedTextColor.GREEN, "Click to increase prices by +10% across all", "chests in Marketplace '" + mpName + "'."));
        inv.setItem(3, createGuiItem(Material.NAME_TAG, "Custom Collective %", NamedTextColor.YELLOW, "Click to type a custom % discount or markup", "for all chests in this marketplace."));
        inv.setItem(4, createGuiItem(mp.warpEnabled() == 1 ? Material.ENDER_PEARL : Material.ENDER_EYE, "Public Warping: " + (mp.warpEnabled() == 1 ? "ENABLED" : "DISABLED"), mp.warpEnabled() == 1 ? NamedTextColor.AQUA : NamedTextColor.RED, "Click to toggle whether buyers can warp", "to Marketplace '" + mpName + "'!"));
        inv.setItem(5, createGuiItem(mp.keepInside() == 1 ? Material.IRON_BARS : Material.OAK_FENCE_GATE, "Visitor Boundary: " + (mp.keepInside() == 1 ? "KEEP INSIDE" : "ALLOW ROAMING"), mp.keepInside() == 1 ? NamedTextColor.GOLD : NamedTextColor.GREEN, mp.keepInside() == 1 ? "Current: Warped players CANNOT walk outside your marketplace." : "Current: Warped players CAN roam freely outside your marketplace.", "Click to toggle visitor boundary lock!"));
        inv.setItem(6, createGuiItem(Material.COMPASS, "Set Marketplace Warp Point", NamedTextColor.GREEN, "Click to set the visitor warp landing spot", "to your current location inside the marketplace."));
        inv.setItem(7, createGuiItem(Material.PLAYER_HEAD, "Share Entire Marketplace (Managers)", NamedTextColor.GREEN, "Current Managers: " + (mp.allowedPlayers().isBlank() ? "None" : mp.allowedPlayers()), "Click to add/remove a player who can restock", "and manage all chests in this marketplace."));
        inv.setItem(8, createGuiItem(Material.BARRIER, "Delete Marketplace", NamedTextColor.RED, "Click to remove this marketplace.", "(Your chest shops will remain intact)."));

        for (int i = 0; i < Math.min(35, shops.size()); i++) {
            Shop s = shops.get(i);
            int stock = getChestStock(s);
            double modPct = s.modifierPercent();
            // Slot 18 + i matches the id-ordered list the click handler reloads, so a click at
            // slot 20 opens the third shop.
            inv.setItem(18 + i, createGuiItem(s.material(), "Shop #" + s.id() + " — " + s.amount() + "x " + s.material(), NamedTextColor.GOLD, "Mode: " + s.mode() + " | Final Price: " + economy.format(s.finalPrice()) + " (" + (modPct >= 0 ? "+" : "") + modPct + "%)", "Stock Left: " + stock + " items", "Coords: (" + s.cx() + ", " + s.cy() + ", " + s.cz() + ")", "👉 Left-Click: Manage this individual chest shop", "⚡ Right-Click: Warp directly to this chest!"));
        }
        inv.setItem(53, createGuiItem(Material.ARROW, "« Back to My Marketplaces", NamedTextColor.GRAY, "Return to Marketplace list"));
        p.openInventory(inv);
    }

    /**
     * Material catalog after the player's filter, 45 entries per page with navigation and filter
     * buttons in the bottom row.
     */
    private void openServerCatalogGui(Player p, int page) throws SQLException {
        List<CatalogGroup> groups = getGroupedCatalogItems(p);
        CatalogFilter f = getFilter(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.SERVER_CATALOG, -1, null, page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Server Market — Select Item (Page " + (page + 1) + ")", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
        holder.setInventory(inv);
        int start = page * 45;
        for (int i = 0; i < 45; i++) {
            if (start + i >= groups.size()) break;
            CatalogGroup g = groups.get(start + i);
            // Total stock ignores the filter and counts every shop of the material, so it can
            // exceed what the filtered count suggests.
            int totalStock = getTotalServerStockForMaterial(g.material());
            // The plural "s" is added only for more than one shop.
            inv.setItem(i, createGuiItem(g.material(), g.material().name() + " (" + g.shopCount() + " Shop" + (g.shopCount() > 1 ? "s" : "") + ")", NamedTextColor.AQUA, "Matching Chest Shops: " + g.shopCount(), "Best Unit Price: " + economy.format(g.minUnitPrice()) + " per item", "Highest Unit Price: " + economy.format(g.maxUnitPrice()) + " per item", "Total Server Stock: " + totalStock + " items", "👉 Click to view all chest shops & prices for " + g.material().name() + "!"));
        }
        inv.setItem(45, createGuiItem(Material.ARROW, "« Back to Main Menu", NamedTextColor.GRAY, "Return to Dashboard"));
        if (page > 0) inv.setItem(48, createGuiItem(Material.PAPER, "« Previous Page", NamedTextColor.YELLOW, "Page " + page));
        inv.setItem(49, createGuiItem(Material.HOPPER, "🔍 Filter Catalog" + (f.isActive() ? " (ACTIVE)" : ""), f.isActive() ? NamedTextColor.GREEN : NamedTextColor.YELLOW, "Filter by Stock, Unit Price Range,", "Shop Owner, or Marketplace!"));
        if ((page + 1) * 45 < groups.size()) inv.setItem(50, createGuiItem(Material.PAPER, "Next Page »", NamedTextColor.YELLOW, "Page " + (page + 2)));
        p.openInventory(inv);
    }

    /**
     * Shops for one material, cheapest unit price first, filtered per player. Left-click warps to
     * the shop's marketplace, right-click warps managers straight to the chest, and the lore says
     * which applies.
     */
    private void openCatalogItemShopsGui(Player p, Material mat, int page) throws SQLException {
        List<Shop> shops = getShopsByMaterialSorted(mat, p);
        CatalogFilter f = getFilter(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.CATALOG_ITEM_SHOPS, -1, mat.name(), page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Shops Trading: " + mat.name() + " (Page " + (page + 1) + ")", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
        holder.setInventory(inv);

        int start = page * 45;
        for (int i = 0; i < 45; i++) {
            if (start + i >= shops.size()) break;
            Shop s = shops.get(start + i);
            int stock = getChestStock(s);
            String managers = getCombinedManagersDisplay(s);
            String mpName = (s.marketplace() == null || s.marketplace().isBlank()) ? "None (Standalone)" : s.marketplace();
            boolean isManager = canManageShop(s, p) || p.hasPermission("shopmaster.admin");
            // Looks up the marketplace only to decide the lore line; the click handler checks
            // warping again.
            boolean canBuyerWarp = false;
            if (s.marketplace() != null && !s.marketplace().isBlank()) {
                Marketplace mp = getMarketplaceByName(s.marketplace());
                if (mp != null && mp.warpEnabled() == 1) canBuyerWarp = true;
            }
            // The right-click line is "" for non-managers, which createGuiItem drops.
            inv.setItem(i, createGuiItem(s.material(), "Shop #" + s.id() + " — " + s.amount() + "x for " + economy.format(s.finalPrice()), s.mode().equals("SELL") ? NamedTextColor.GREEN : NamedTextColor.AQUA, "Action: Shop is " + (s.mode().equals("SELL") ? "SELLING" : "BUYING"), "Unit Price: " + economy.format(s.unitPrice()) + " per item", "Stock Available: " + stock + " items", "Owner: " + s.ownerName() + " | Managers: " + managers, "Marketplace: " + mpName, "Coordinates: " + s.world() + " (" + s.cx() + ", " + s.cy() + ", " + s.cz() + ")", canBuyerWarp ? "✨ Left-Click: Warp to Marketplace '" + s.marketplace() + "'" : "🔒 Marketplace Warp Disabled by Owner", isManager ? "⚡ Right-Click (Owner/Manager): Warp directly to chest!" : ""));
        }
        inv.setItem(45, createGuiItem(Material.ARROW, "« Back to All Items", NamedTextColor.GRAY, "Return to Unique Items Catalog"));
        if (page > 0) inv.setItem(48, createGuiItem(Material.PAPER, "« Previous Page", NamedTextColor.YELLOW, "Page " + page));
        inv.setItem(49, createGuiItem(Material.HOPPER, "🔍 Filter Shops" + (f.isActive() ? " (ACTIVE)" : ""), f.isActive() ? NamedTextColor.GREEN : NamedTextColor.YELLOW, "Filter by Stock, Unit Price Range,", "Shop Owner, or Marketplace!"));
        if ((page + 1) * 45 < shops.size()) inv.setItem(50, createGuiItem(Material.PAPER, "Next Page »", NamedTextColor.YELLOW, "Page " + (page + 2)));
        p.openInventory(inv);
    }

    /**
     * Filter editor; returnMaterial is carried in extraKey so the Apply button returns to the item
     * list it came from, or to the catalog when null.
     */
    private void openCatalogFilterGui(Player p, String returnMaterial) {
        CatalogFilter f = getFilter(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.CATALOG_FILTER, -1, returnMaterial, 0);
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("Catalog Search Filters", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
        holder.setInventory(inv);
        // Label for the current stock mode; MIN_AMOUNT shows the stored minimum, e.g. "Minimum
        // Stock >= 16".
        String stockLabel = switch (f.stockMode) { case ALL -> "Show All (Including Empty)"; case IN_STOCK_ONLY -> "In-Stock Only (>= 1 Bundle)"; case MIN_AMOUNT -> "Minimum Stock >= " + f.minStock; };
        inv.setItem(10, createGuiItem(Material.CHEST, "Stock Filter: " + stockLabel, NamedTextColor.GREEN, "Left-Click: Cycle Stock Filter Mode", "Right-Click: Type Custom Minimum Stock"));
        // Example: min 10 with no max reads "<10 formatted> to No Max"; no min with max 25 reads
        // "$0 to <25 formatted>".
        String priceLabel = (f.minUnitPrice == null && f.maxUnitPrice == null) ? "Any Price" : (f.minUnitPrice != null ? economy.format(f.minUnitPrice) : "$0") + " to " + (f.maxUnitPrice != null ? economy.format(f.maxUnitPrice) : "No Max");
        inv.setItem(12, createGuiItem(Material.GOLD_INGOT, "Unit Price Filter: " + priceLabel, NamedTextColor.GOLD, "Left-Click: Type Price Range (e.g. 10-50, 100+, -25)", "Right-Click: Clear Price Filter"));
        inv.setItem(14, createGuiItem(Material.PLAYER_HEAD, "Owner Filter: " + (f.ownerName == null ? "Any Owner" : f.ownerName), NamedTextColor.AQUA, "Left-Click: Type Owner Username", "Right-Click: Clear Owner Filter"));
        inv.setItem(16, createGuiItem(Material.BEACON, "Marketplace Filter: " + (f.marketplaceName == null ? "Any Marketplace" : f.marketplaceName), NamedTextColor.LIGHT_PURPLE, "Left-Click: Type Marketplace Name", "Right-Click: Clear Marketplace Filter"));
        inv.setItem(18, createGuiItem(Material.ARROW, "« Apply & Return to Catalog", NamedTextColor.YELLOW, "Return with your active filters"));
        inv.setItem(22, createGuiItem(Material.BARRIER, "Reset All Filters", NamedTextColor.RED, "Click to clear all active filters"));
        p.openInventory(inv);
    }

    // -----------------------------------------------------------------------
    // GUI click routing
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onGuiClick(InventoryClickEvent e) {
        // Every click in a plugin GUI is cancelled before other checks, so no item can be moved,
        // even from the player's own inventory half below.
        if (!(e.getInventory().getHolder() instanceof ShopGuiHolder holder)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        int slot = e.getRawSlot();
        // Raw slots at or beyond the top inventory size belong to the player's inventory and are
        // ignored.
        if (slot < 0 || slot >= e.getInventory().getSize()) return;
        ItemStack current = e.getCurrentItem();
        // Clicks on empty slots do nothing, so unfilled slots act as dead space.
        if (current == null || current.getType().isAir()) return;

        try {
            switch (holder.type) {
                case MAIN_MENU -> {
                    if (slot == 11) openServerCatalogGui(p, 0);
                    else if (slot == 13) openMyShopsGui(p, 0);
                    else if (slot == 15) openMarketplaceListGui(p);
                    else if (slot == 22) {
                        p.closeInventory();
                        startMarketplaceFromClaimedLand(p);
                    } else if (slot == 26) {
                        p.closeInventory();
                        leaveVisitedMarketplace(p);
                    }
                }
                case SHOP_OPTIONS -> {
                    // Reloads the shop by id so the action uses current database values, and a
                    // shop deleted in the meantime just closes the screen.
                    Shop shop = getShopById(holder.shopId);
                    if (shop == null) {
                        p.closeInventory();
                        return;
                    }

                    if (!canManageShop(shop, p) && !p.hasPermission("shopmaster.admin")) {
                        p.closeInventory();
                        return;
                    }

                    // Admins count as owners for the owner-only buttons below.
                    boolean isOwner = shop.ownerUuid().equals(p.getUniqueId().toString()) || p.hasPermission("shopmaster.admin");

                    // Step buttons add a fixed fraction to the modifier; slot 13 sets it back to
                    // exactly 1.0.
                    if (slot == 9) adjustShopModifierStep(p, shop, -0.25);
                    else if (slot == 10) adjustShopModifierStep(p, shop, -0.1);
                    else if (slot == 11) adjustShopModifierStep(p, shop, -0.05);
                    else if (slot == 13) setShopModifier(p, shop, 1.00);
                    else if (slot == 15) adjustShopModifierStep(p, shop, 0.05);
                    else if (slot == 16) adjustShopModifierStep(p, shop, 0.1);
                    else if (slot == 17) adjustShopModifierStep(p, shop, 0.25);
                    else if (slot == 19) {
                        p.closeInventory();
                        // The GUI is closed before the prompt so the player can type in chat.
                        startShopPrompt(p, shop.id(), PromptType.EDIT_PRICE, "Type the new base price in chat (or 'cancel'):");
                    } else if (slot == 20) {
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.PERCENT_MOD, "Type discount (-) or markup (+) percentage in chat (e.g. -15 or +20):");
                    } else if (slot == 21) {
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.EDIT_AMOUNT, "Type the new bundle size (1-" + shop.material().getMaxStackSize() + ") in chat:");
                    } else if (slot == 22) {
                        // Writes the opposite mode directly, then reloads and redraws so the sign
                        // and the reopened GUI show it.
                        String nextMode = shop.mode().equals("SELL") ? "BUY" : "SELL";
                        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET mode=? WHERE id=?")) {
                            ps.setString(1, nextMode);
                            ps.setInt(2, shop.id());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        // updateSignAndDisplay returns the row reloaded after its own writes, and
                        // the GUI reopens with that.
                        Shop updated = updateSignAndDisplay(getShopById(shop.id()));
                        openShopOptionsGui(p, updated);
                    } else if (slot == 23) {
                        // Flips the 0/1 flag; redrawing removes or spawns the floating item
                        // accordingly.
                        int nextFloat = shop.floatingEnabled() == 1 ? 0 : 1;
                        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET floating_enabled=? WHERE id=?")) {
                            ps.setInt(1, nextFloat);
                            ps.setInt(2, shop.id());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        Shop updated = updateSignAndDisplay(getShopById(shop.id()));
                        openShopOptionsGui(p, updated);
                    } else if (slot == 24) {
                        p.closeInventory();
                        showShopHistory(p, shop);
                    } else if (slot == 29) {
                        if (!isOwner) {
                            playErrorSound(p);
                            p.sendMessage(PREFIX.append(Component.text("Only the Shop Owner can modify shop managers.", NamedTextColor.RED)));
                            return;
                        }
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.TRUST_SHOP_PLAYER, "Type player username to add/remove as a Manager on Shop #" + shop.id() + " (or 'clear'):");
                    } else if (slot == 31) {
                        if (!isOwner) {
                            playErrorSound(p);
                            p.sendMessage(PREFIX.append(Component.text("Only the Shop Owner can change revenue transfer settings.", NamedTextColor.RED)));
                            return;
                        }
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.TRANSFER_TARGET, "Type the player username to receive revenue from Shop #" + shop.id() + " (or 'self'):");
                    } else if (slot == 33) {

                        if (!isOwner) {
                            playErrorSound(p);
                            p.sendMessage(PREFIX.append(Component.text("Only the Shop Owner can remove this shop.", NamedTextColor.RED)));
                            return;
                        }

                        // Visuals are removed before the row is deleted, since cleanupShopVisuals
                        // reads the stored sign position and display UUID from the shop.
                        p.closeInventory();
                        cleanupShopVisuals(shop);
                        try (PreparedStatement ps = db.prepareStatement("DELETE FROM shops WHERE id=?")) {
                            ps.setInt(1, shop.id());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Shop #" + shop.id() + " has been removed.", NamedTextColor.GREEN)));
                    } else if (slot == 36) {
                        openMyShopsGui(p, 0);
                    } else if (slot == 40) {
                        p.closeInventory();
                        warpOwnerToChest(p, shop);
                    } else if (slot == 44) {
                        if (isOwner && shop.marketplace() != null) openMarketplaceManageGui(p, shop.marketplace());
                    }
                }

                case MY_SHOPS -> {
                    if (slot == 45) openMainGui(p);
                    else if (slot == 48 && holder.page > 0) openMyShopsGui(p, holder.page - 1);
                    else if (slot == 50) openMyShopsGui(p, holder.page + 1);
                    else if (slot < 45) {
                        List<Shop> shops = getAccessibleShops(p);
                        // Slot to list index uses the page: page 1, slot 3 is index 48. The list
                        // is re-read here, so the index refers to the current list.
                        int idx = holder.page * 45 + slot;
                        if (idx < shops.size()) {
                            Shop target = shops.get(idx);
                            // Right-click warps to the chest; any other click opens that shop's
                            // settings.
                            if (e.isRightClick()) {
                                p.closeInventory();
                                warpOwnerToChest(p, target);
                            } else {
                                openShopOptionsGui(p, target);
                            }
                        }
                    }
                }

                case MARKETPLACE_LIST -> {
                    if (slot == 18) openMainGui(p);
                    else if (slot == 22) {
                        p.closeInventory();
                        startMarketplaceFromClaimedLand(p);
                    } else if (slot == 11 || slot == 13 || slot == 15) {
                        // Slots 11, 13, 15 map to 0, 1, 2; owned marketplaces are re-read in the
                        // same name order the list GUI used.
                        int idx = (slot - 11) / 2;
                        List<Marketplace> owned = getMarketplacesByOwner(p.getUniqueId().toString());
                        if (idx < owned.size()) {
                            openMarketplaceManageGui(p, owned.get(idx).name());
                        }
                    }
                }

                case MARKETPLACE_MANAGE -> {
                    // extraKey holds the marketplace name; a deleted or renamed entry closes the
                    // screen.
                    Marketplace mp = getMarketplaceByName(holder.extraKey);
                    if (mp == null) {
                        p.closeInventory();
                        return;
                    }
                    if (!mp.ownerUuid().equals(p.getUniqueId().toString()) && !p.hasPermission("shopmaster.admin")) {
                        p.closeInventory();
                        return;
                    }

                    // ±10% steps are applied per shop, and slot 1 resets every linked shop to 1.0.
                    if (slot == 0) adjustMarketplaceModifierStep(p, mp.name(), -0.10);
                    else if (slot == 1) resetMarketplaceModifiers(p, mp.name());
                    else if (slot == 2) adjustMarketplaceModifierStep(p, mp.name(), 0.10);
                    else if (slot == 3) {
                        p.closeInventory();
                        // Opens a MARKETPLACE_PERCENT prompt whose answer sets one absolute
                        // multiplier on every linked shop.
                        PendingAction pa = new PendingAction();
                        pa.type = PromptType.MARKETPLACE_PERCENT;
                        pa.extraData = mp.name();
                        pendingActions.put(p.getUniqueId(), pa);
                        p.sendMessage(PREFIX.append(Component.text("Type collective discount (-) or markup (+) % for all shops in '" + mp.name() + "':", NamedTextColor.YELLOW)));
                    } else if (slot == 4) {
                        // Toggles the flag, reports it and redraws the screen from a fresh row.
                        int nextWarp = mp.warpEnabled() == 1 ? 0 : 1;
                        try (PreparedStatement ps = db.prepareStatement("UPDATE marketplaces SET warp_enabled=? WHERE name=?")) {
                            ps.setInt(1, nextWarp);
                            ps.setString(2, mp.name());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Public warping for Marketplace '" + mp.name() + "' is now " + (nextWarp == 1 ? "ENABLED" : "DISABLED") + ".", NamedTextColor.GREEN)));
                        openMarketplaceManageGui(p, mp.name());
                    } else if (slot == 5) {
                        int nextKeep = mp.keepInside() == 1 ? 0 : 1;
                        try (PreparedStatement ps = db.prepareStatement("UPDATE marketplaces SET keep_inside=? WHERE name=?")) {
                            ps.setInt(1, nextKeep);
                            ps.setString(2, mp.name());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Visitor boundary rule for '" + mp.name() + "' set to: " + (nextKeep == 1 ? "KEEP INSIDE MARKETPLACE" : "ALLOW ROAMING OUTSIDE") + ".", NamedTextColor.GREEN)));
                        openMarketplaceManageGui(p, mp.name());
                    } else if (slot == 6) {
                        Location loc = p.getLocation();
                        // The warp point can be set only while standing in the marketplace's world
                        // and rectangle; Y is stored as-is, and any Y other than -999 marks the
                        // point as set.
                        if (loc.getWorld().getName().equals(mp.world())
                                && loc.getBlockX() >= mp.minX() && loc.getBlockX() <= mp.maxX()
                                && loc.getBlockZ() >= mp.minZ() && loc.getBlockZ() <= mp.maxZ()) {
                            try (PreparedStatement ps = db.prepareStatement("UPDATE marketplaces SET warp_x=?, warp_y=?, warp_z=? WHERE name=?")) {
                                ps.setDouble(1, loc.getX());
                                ps.setDouble(2, loc.getY());
                                ps.setDouble(3, loc.getZ());
                                ps.setString(4, mp.name());
                                ps.executeUpdate();
                            }
                            playSettingChangedSound(p);
                            p.sendMessage(PREFIX.append(Component.text("Updated warp landing location for Marketplace '" + mp.name() + "'!", NamedTextColor.GREEN)));
                        } else {
                            playErrorSound(p);
                            p.sendMessage(PREFIX.append(Component.text("Stand inside the boundaries of Marketplace '" + mp.name() + "' to set its warp point!", NamedTextColor.RED)));
                        }
                    } else if (slot == 7) {
                        p.closeInventory();
                        PendingAction pa = new PendingAction();
                        pa.type = PromptType.TRUST_MP_PLAYER;
                        pa.extraData = mp.name();
                        pendingActions.put(p.getUniqueId(), pa);
                        p.sendMessage(PREFIX.append(Component.text("Type the username to add/remove as a Manager across all shops in '" + mp.name() + "' (or 'clear'):", NamedTextColor.YELLOW)));
                    } else if (slot == 8) {
                        p.closeInventory();
                        // The marketplace row goes first, then its shops are unlinked by setting
                        // marketplace to NULL; the shops themselves remain.
                        try (PreparedStatement ps = db.prepareStatement("DELETE FROM marketplaces WHERE name=?")) {
                            ps.setString(1, mp.name());
                            ps.executeUpdate();
                        }
                        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET marketplace=NULL WHERE marketplace=?")) {
                            ps.setString(1, mp.name());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Deleted Marketplace '" + mp.name() + "'.", NamedTextColor.YELLOW)));
                    } else if (slot == 53) {
                        openMarketplaceListGui(p);
                    } else if (slot >= 18 && slot < 53) {
                        List<Shop> shops = getShopsByMarketplace(mp.name());
                        // Shop icons start at slot 18, so idx = slot - 18 indexes the same
                        // id-ordered list the screen was drawn from.
                        int idx = slot - 18;
                        if (idx < shops.size()) {
                            Shop target = shops.get(idx);
                            if (e.isRightClick()) {
                                p.closeInventory();
                                warpOwnerToChest(p, target);
                            } else {
                                openShopOptionsGui(p, target);
                            }
                        }
                    }
                }

                case SERVER_CATALOG -> {
                    if (slot == 45) openMainGui(p);
                    else if (slot == 48 && holder.page > 0) openServerCatalogGui(p, holder.page - 1);
                    else if (slot == 49) openCatalogFilterGui(p, null);
                    else if (slot == 50) openServerCatalogGui(p, holder.page + 1);
                    else if (slot < 45) {

                        // The list is rebuilt with the player's current filter to map the slot
                        // back to a material.
                        List<CatalogGroup> groups =
                                getGroupedCatalogItems(p);

                        int idx =
                                holder.page * 45 + slot;

                        if (idx < groups.size()) {

                            openCatalogItemShopsGui(
                                    p,
                                    groups.get(idx).material(),
                                    0);
                        }
                    }
                }
                case CATALOG_ITEM_SHOPS -> {

                    // extraKey holds the material name written by openCatalogItemShopsGui.
                    Material mat =
                            Material.valueOf(holder.extraKey);

                    if (slot == 45)
                        openServerCatalogGui(p, 0);

                    else if (slot == 48 && holder.page > 0)
                        openCatalogItemShopsGui(p, mat, holder.page - 1);

                    else if (slot == 49)
                        openCatalogFilterGui(p, mat.name());

                    else if (slot == 50)
                        openCatalogItemShopsGui(p, mat, holder.page + 1);

                    else if (slot < 45) {

                        List<Shop> shops = getShopsByMaterialSorted(mat, p);

                        int idx = holder.page * 45 + slot;

                        if (idx < shops.size()) {

                            Shop s = shops.get(idx);

                            // Right-click warps to the chest only for managers and admins;
                            // everyone else falls through to the marketplace warp, and shops
                            // outside a marketplace only print their coordinates.
                            if (e.isRightClick() && (canManageShop(s, p) || p.hasPermission("shopmaster.admin"))) {

                                p.closeInventory();

                                warpOwnerToChest(p, s);

                            } else if (s.marketplace() != null && !s.marketplace().isBlank()) {

                                p.closeInventory();

                                warpPlayerToMarketplace(p, s.marketplace());

                            } else {

                                playErrorSound(p);

                                p.sendMessage(PREFIX.append(Component.text("Shop #" + s.id() + " is at " + s.world() + " (" + s.cx() + ", " + s.cy() + ", " + s.cz() + "). Buyers can only warp to Marketplaces!", NamedTextColor.YELLOW)));
                            }
                        }
                    }
                }
                case CATALOG_FILTER -> {

                    CatalogFilter f =
                            getFilter(p);

                    String retMat =
                            holder.extraKey;

                    if (slot == 10) {

                        if (e.isRightClick()) {
                            p.closeInventory();
                            startFilterPrompt(p, PromptType.FILTER_MIN_STOCK, retMat,
                                    "Type minimum stock count required (e.g. 16):");
                            return;
                        }

                        // Left-click cycles ALL → IN_STOCK_ONLY → MIN_AMOUNT → ALL; right-click
                        // instead asks for a number and switches to MIN_AMOUNT.
                        f.stockMode = switch (f.stockMode) {

                            case ALL ->
                                    StockFilterMode.IN_STOCK_ONLY;

                            case IN_STOCK_ONLY ->
                                    StockFilterMode.MIN_AMOUNT;

                            case MIN_AMOUNT ->
                                    StockFilterMode.ALL;
                        };

                        playSettingChangedSound(p);

                        openCatalogFilterGui(p, retMat);

                        return;
                    }

                    if (slot == 12) {

                        if (e.isRightClick()) {

                            // Right-click clears both price bounds at once.
                            f.minUnitPrice = null;
                            f.maxUnitPrice = null;

                            playSettingChangedSound(p);

                            openCatalogFilterGui(p, retMat);

                            return;
                        }

                        p.closeInventory();

                        startFilterPrompt(
                                p,
                                PromptType.FILTER_PRICE_RANGE,
                                retMat,
                                "Type unit price range in chat "
                                        + "(e.g. 10-50, 100+, -25, or 'clear'):"
                        );

                        return;
                    }

                    if (slot == 14) {

                        if (e.isRightClick()) {

                            f.ownerName = null;

                            playSettingChangedSound(p);

                            openCatalogFilterGui(p, retMat);

                            return;
                        }

                        p.closeInventory();

                        startFilterPrompt(
                                p,
                                PromptType.FILTER_OWNER,
                                retMat,
                                "Type the Shop Owner "
                                        + "username to filter by "
                                        + "(or 'clear'):"
                        );

                        return;
                    }

                    if (slot == 16) {

                        if (e.isRightClick()) {

                            f.marketplaceName = null;

                            playSettingChangedSound(p);

                            openCatalogFilterGui(p, retMat);

                            return;
                        }

                        p.closeInventory();

                        startFilterPrompt(
                                p,
                                PromptType.FILTER_MARKETPLACE,
                                retMat,
                                "Type the Marketplace name "
                                        + "to filter by "
                                        + "(or 'clear'):"
                        );

                        return;
                    }

                    if (slot == 18) {

                        // A null or blank return material goes back to page 0 of the material
                        // catalog; otherwise to page 0 of that material's shop list.
                        if (retMat == null
                                || retMat.isBlank()) {

                            openServerCatalogGui(
                                    p,
                                    0);

                        } else {

                            openCatalogItemShopsGui(
                                    p,
                                    Material.valueOf(retMat),
                                    0);
                        }

                        return;
                    }

                    if (slot == 22) {

                        // Resets the player's shared filter object, so both catalog screens see
                        // the change.
                        f.reset();

                        playSettingChangedSound(p);

                        openCatalogFilterGui(
                                p,
                                retMat);
                    }
                }
            }
        } catch (SQLException ex) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Database error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Prompt Utility Helpers
    // ─────────────────────────────────────────────────────────────────────────────
    private void startShopPrompt(Player p, int shopId, PromptType type, String promptMsg) {
        // Replaces any open prompt with one tied to a shop id; handleChatInput reloads the shop
        // from that id when the answer arrives.
        PendingAction pa = new PendingAction();
        pa.type = type;
        pa.shopId = shopId;
        pendingActions.put(p.getUniqueId(), pa);
        p.sendMessage(PREFIX.append(Component.text(promptMsg, NamedTextColor.YELLOW)));
    }

    private void startFilterPrompt(Player p, PromptType type, String returnMaterial, String promptMsg) {
        // Filter prompts keep the return material in extraData so the filter GUI can be reopened
        // with it afterwards.
        PendingAction pa = new PendingAction();
        pa.type = type;
        pa.extraData = returnMaterial;
        pendingActions.put(p.getUniqueId(), pa);
        p.sendMessage(PREFIX.append(Component.text(promptMsg, NamedTextColor.YELLOW)));
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Advanced Pricing Steps and Modifiers
    // ─────────────────────────────────────────────────────────────────────────────
    private void adjustShopModifierStep(Player p, Shop shop, double delta) throws SQLException {
        // Rounds to cents, then clamps to 0.05-10.0. Example: 1.00 - 0.25 = 0.75; 0.10 - 0.25 =
        // -0.15, clamped to 0.05; 9.90 + 0.25 = 10.15, clamped to 10.0.
        double nextMod = Math.round((shop.priceModifier() + delta) * 100.0) / 100.0;
        nextMod = Math.clamp(nextMod, 0.05, 10.0);
        setShopModifier(p, shop, nextMod);
    }

    /**
     * Stores the modifier as given, then refreshes the sign and display and reopens the settings
     * GUI with the reloaded shop.
     */
    private void setShopModifier(Player p, Shop shop, double nextMod) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=? WHERE id=?")) {
            ps.setDouble(1, nextMod);
            ps.setInt(2, shop.id());
            ps.executeUpdate();
        }
        playSettingChangedSound(p);
        Shop updated = updateSignAndDisplay(getShopById(shop.id()));
        openShopOptionsGui(p, updated);
    }

    /**
     * Applies the step to each linked shop's own modifier, so shops keep their relative
     * differences; each result is rounded and clamped like the single-shop step, and each sign is
     * redrawn from a reloaded row.
     */
    private void adjustMarketplaceModifierStep(Player p, String mpName, double delta) throws SQLException {
        List<Shop> shops = getShopsByMarketplace(mpName);
        for (Shop s : shops) {
            double nextMod = Math.round((s.priceModifier() + delta) * 100.0) / 100.0;
            nextMod = Math.clamp(nextMod, 0.05, 10.0);
            try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=? WHERE id=?")) {
                ps.setDouble(1, nextMod);
                ps.setInt(2, s.id());
                ps.executeUpdate();
            }
            updateSignAndDisplay(getShopById(s.id()));
        }
        playSettingChangedSound(p);
        openMarketplaceManageGui(p, mpName);
    }

    /**
     * One UPDATE resets every linked shop to 1.0, then each sign and display is redrawn from
     * freshly read rows.
     */
    private void resetMarketplaceModifiers(Player p, String mpName) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=1.0 WHERE marketplace=?")) {
            ps.setString(1, mpName);
            ps.executeUpdate();
        }
        for (Shop s : getShopsByMarketplace(mpName)) {
            updateSignAndDisplay(s);
        }
        playSettingChangedSound(p);
        openMarketplaceManageGui(p, mpName);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Warping Rules System
    // ─────────────────────────────────────────────────────────────────────────────
    private void warpOwnerToChest(Player p, Shop shop) {
        // Teleports managers and admins to the centre of the block above the chest; an unloaded
        // world returns without a message.
        if (!canManageShop(shop, p) && !p.hasPermission("shopmaster.admin")) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Only the shop owner or manager can warp directly to an individual chest shop!", NamedTextColor.RED)));
            return;
        }
        org.bukkit.World w = Bukkit.getWorld(shop.world());
        if (w == null) return;
        org.bukkit.Location target = new org.bukkit.Location(w, shop.cx() + 0.5, shop.cy() + 1.0, shop.cz() + 0.5);
        p.teleport(target);
        playWarpSound(p);
        p.sendMessage(PREFIX.append(Component.text("Teleported directly to your Shop #" + shop.id() + " (" + shop.material() + ")!", NamedTextColor.GREEN)));
    }

    /**
     * Public warping must be on unless the player manages the marketplace or is an admin. The
     * target is the stored warp point, else the spot above the first linked shop by id, else the
     * top block at the rectangle's centre, and it is then clamped into the rectangle.
     */
    private void warpPlayerToMarketplace(Player p, String mpName) throws SQLException {
        Marketplace mp = getMarketplaceByName(mpName);
        if (mp == null) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Marketplace '" + mpName + "' does not exist.", NamedTextColor.RED)));
            return;
        }

        if (mp.warpEnabled() != 1 && !canManageMarketplace(mp, p) && !p.hasPermission("shopmaster.admin")) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("The owner of Marketplace '" + mpName + "' has not enabled public warping.", NamedTextColor.RED)));
            return;
        }

        org.bukkit.World w = Bukkit.getWorld(mp.world());
        if (w == null) return;

        // A player already in a session keeps its original return point, so chained warps still
        // lead back to where the first warp started.
        org.bukkit.Location origin = p.getLocation().clone();
        VisitorSession existing = activeVisitors.get(p.getUniqueId());
        if (existing != null) origin = existing.returnLocation();

        org.bukkit.Location target;
        List<Shop> shops = getShopsByMarketplace(mpName);

        // Pin to custom coordinates or center of first shop or plot center
        if (mp.warpY() != -999.0) {
            target = new org.bukkit.Location(w, mp.warpX(), mp.warpY(), mp.warpZ());
        } else if (!shops.isEmpty()) {
            Shop first = shops.getFirst();
            target = new org.bukkit.Location(w, first.cx() + 0.5, first.cy() + 1.0, first.cz() + 0.5);
        } else {
            // Centre example: minX 100, maxX 151 gives 125.5 + 0.5 = 126.0; Y is one above the
            // highest block at that column.
            double cx = (mp.minX() + mp.maxX()) / 2.0 + 0.5;
            double cz = (mp.minZ() + mp.maxZ()) / 2.0 + 0.5;
            target = new org.bukkit.Location(w, cx, w.getHighestBlockYAt((int) Math.floor(cx), (int) Math.floor(cz)) + 1.0, cz);
        }

        // Clamping keeps a warp point or shop position that lies outside the current rectangle
        // from landing the visitor outside it.
        target.setX(Math.clamp(target.getX(), mp.minX() + 0.5, mp.maxX() + 0.5));
        target.setZ(Math.clamp(target.getZ(), mp.minZ() + 0.5, mp.maxZ() + 0.5));

        // Only non-manager visitors of keepInside marketplaces get a session and a return point;
        // others are teleported without a lock.
        boolean locked = mp.keepInside() == 1 && !canManageMarketplace(mp, p) && !p.hasPermission("shopmaster.admin");
        if (locked) {
            // The session is stored before the teleport so onPlayerTeleport finds it when the
            // teleport event fires, and stored again afterwards so it exists whatever that handler
            // did.
            activeVisitors.put(p.getUniqueId(), new VisitorSession(mp.name(), origin));
            p.teleport(target);
            activeVisitors.put(p.getUniqueId(), new VisitorSession(mp.name(), origin));
            playWarpSound(p);

            Component leaveBtn = Component.text("[Leave Marketplace]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/sm leave"))
                .hoverEvent(HoverEvent.showText(Component.text("Teleport back to your previous location")));
            p.sendMessage(PREFIX.append(Component.text("Warped to Marketplace '" + mp.name() + "'! (Boundary lock active) ", NamedTextColor.GREEN)).append(leaveBtn));
        } else {
            p.teleport(target);
            playWarpSound(p);
            p.sendMessage(PREFIX.append(Component.text("Warped to Marketplace '" + mp.name() + "' (Owner: " + mp.ownerName() + ")!", NamedTextColor.GREEN)));
        }
    }

    /**
     * Removing the session before teleporting means onPlayerTeleport has nothing to end during
     * this teleport; players without a session get an error message instead.
     */
    private void leaveVisitedMarketplace(Player p) {
        VisitorSession session = activeVisitors.remove(p.getUniqueId());
        if (session == null) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("You are not currently locked inside a visited Marketplace.", NamedTextColor.GRAY)));
            return;
        }
        p.teleport(session.returnLocation());
        playWarpSound(p);
        p.sendMessage(PREFIX.append(Component.text("Left Marketplace '" + session.marketplaceName() + "' and returned to your previous location.", NamedTextColor.GREEN)));
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Event Listeners
    // ─────────────────────────────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClose(InventoryCloseEvent e) {
        // A closed shop chest may hold different stock, so the sign and display of every
        // registered half are redrawn. The work is scheduled for the next tick, after the close
        // event completes; the chest blocks are captured now.
        List<Block> chestBlocks = getChestBlocksFromHolder(e.getInventory().getHolder());
        if (chestBlocks.isEmpty()) return;

        Bukkit.getScheduler().runTask(this, () -> {
            for (Block b : chestBlocks) {
                try {
                    Shop s = getShopAtExactBlock(b);
                    if (s != null) updateSignAndDisplay(s);
                } catch (SQLException ignored) {}
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent e) {
        // Second guard for shop chests opened without the interact handler cancelling, such as the
        // unregistered half of a double chest. Non-managers and players in test mode get the
        // customer menu instead, and a database error blocks the open.
        if (!(e.getPlayer() instanceof Player p)) return;

        List<Block> blocks = getChestBlocksFromHolder(e.getInventory().getHolder());
        if (blocks.isEmpty()) return;

        try {
            List<Shop> shops = new ArrayList<>();
            for (Block b : blocks) {
                Shop s = getShopAtExactBlock(b);
                if (s != null) shops.add(s);
            }
            if (shops.isEmpty()) return;

            if (customerTestMode.contains(p.getUniqueId())) {
                e.setCancelled(true);
                sendCustomerChatMenu(p, shops.getFirst());
                return;
            }

            // Managing any registered half is enough to open the whole double chest.
            boolean allowed = p.hasPermission("shopmaster.admin") || shops.stream().anyMatch(s -> canManageShop(s, p));
            if (!allowed) {
                e.setCancelled(true);
                sendCustomerChatMenu(p, shops.getFirst());
            }
        } catch (SQLException ex) { e.setCancelled(true); }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        // Protects shop signs and both halves of a shop chest. A manager is told to remove the
        // shop first and shown the owner menu; anyone else only gets a refusal. A database error
        // cancels the break.
        Block b = e.getBlock();
        Player p = e.getPlayer();
        try {
            if (b.getState() instanceof Sign) {
                Shop signShop = getShopBySignBlock(b);
                if (signShop != null) {
                    e.setCancelled(true);
                    playErrorSound(p);
                    p.sendMessage(PREFIX.append(Component.text("This sign belongs to Shop #" + signShop.id() + ". Remove the shop via the ShopMaster GUI first.", NamedTextColor.YELLOW)));
                    return;
                }
            }

            if (!(b.getState() instanceof org.bukkit.block.Chest)) return;
            List<Shop> shops = getShopsConnectedToChest(b);
            if (!shops.isEmpty()) {
                e.setCancelled(true);
                playErrorSound(p);
                // For a double chest the first connected shop decides the permission check and the
                // menu shown.
                Shop target = shops.getFirst();

                if (!canManageShop(target, p) && !p.hasPermission("shopmaster.admin")) {
                    p.sendMessage(PREFIX.append(Component.text("You cannot break another player's shop chest.", NamedTextColor.RED)));
                    return;
                }

                p.sendMessage(PREFIX.append(Component.text("Active shop on this chest! Open [⚙ More Options (GUI)] to remove it before breaking.", NamedTextColor.YELLOW)));
                sendOwnerChatMenu(p, target);
            }
        } catch (SQLException ex) { e.setCancelled(true); }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplosion(org.bukkit.event.entity.EntityExplodeEvent e) {
        // Removes protected blocks from the explosion list, so they survive while other blocks
        // still break; on a database error the block is kept as well.
        e.blockList().removeIf(b -> {
            try {
                if (b.getState() instanceof org.bukkit.block.Chest) return !getShopsConnectedToChest(b).isEmpty();
                if (b.getState() instanceof org.bukkit.block.Sign) return getShopBySignBlock(b) != null;
            } catch (SQLException ex) { return true; }
            return false;
        });
    }

    /**
     * While a prompt is open, the chat message is cancelled and never broadcast. The event runs
     * asynchronously, so only the cancel words are handled here and the rest is scheduled onto the
     * main thread, where world, inventory and database work happens.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(io.papermc.paper.event.player.AsyncChatEvent e) {
        Player p = e.getPlayer();
        PendingAction pa = pendingActions.get(p.getUniqueId());
        if (pa == null) return;

        e.setCancelled(true);
        // Flattens the chat component to plain text and trims it, so formatting and surrounding
        // spaces do not reach the parsers.
        String msg = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(e.message()).trim();
        if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("exit")) {
            pendingActions.remove(p.getUniqueId());
            p.sendMessage(PREFIX.append(Component.text("Action cancelled.", NamedTextColor.GRAY)));
            return;
        }

        // The PendingAction object captured now is passed on, so the handler works on this prompt
        // even if another replaces it before the task runs.
        Bukkit.getScheduler().runTask(this, () -> handleChatInput(p, pa, msg));
    }

    /**
     * Applies one chat answer according to the prompt type. Numeric prompts remove the pending
     * action only after parsing succeeds, so a NumberFormatException leaves the prompt open for
     * another try, while a database error closes it. Range errors in EDIT_AMOUNT, CUSTOM_TRADE,
     * PERCENT_MOD, MARKETPLACE_NAME and MARKETPLACE_PERCENT also keep it open.
     */
    private void handleChatInput(Player p, PendingAction pa, String input) {
        try {
            switch (pa.type) {
                case CREATE_PRICE -> {
                    double price = Double.parseDouble(input);
                    // The price must be finite and positive; "NaN", "Infinity" and 0 are rejected
                    // through the NumberFormatException path.
                    if (!Double.isFinite(price) || price <= 0) throw new NumberFormatException();
                    pendingActions.remove(p.getUniqueId());
                    
                    int currentShops = getPlayerShopCount(p.getUniqueId().toString());
                    int maxAllowed = getPlayerMaxShops(p.getUniqueId().toString());
                    if (currentShops >= maxAllowed && !p.hasPermission("shopmaster.admin")) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("You have reached your maximum limit of " + maxAllowed + " chest shops!", NamedTextColor.RED)));
                        return;
                    }
                    
                    // createShopInDb returns null when the world is not loaded, and then nothing
                    // further is shown.
                    Shop created = createShopInDb(p, pa, price);
                    if (created != null) {
                        // The redraw places the sign and display and returns the row with their
                        // stored positions.
                        created = updateSignAndDisplay(created);
                        playShopCreatedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Shop #" + created.id() + " created (" + created.mode() + " " + created.amount() + "x " + created.material() + " for " + economy.format(created.finalPrice()) + ")!", NamedTextColor.GREEN)));
                        sendOwnerChatMenu(p, created);
                    }
                }
                case EDIT_PRICE -> {
                    double price = Double.parseDouble(input);
                    if (!Double.isFinite(price) || price <= 0) throw new NumberFormatException();
                    pendingActions.remove(p.getUniqueId());
                    try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET base_price=? WHERE id=?")) {
                        ps.setDouble(1, price);
                        ps.setInt(2, pa.shopId);
                        ps.executeUpdate();
                    }
                    Shop updated = getShopById(pa.shopId);
                    if (updated != null) {
                        updated = updateSignAndDisplay(updated);
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Base price updated to " + economy.format(price) + ".", NamedTextColor.GREEN)));
                        openShopOptionsGui(p, updated);
                    }
                }
                case EDIT_AMOUNT -> {
                    int amount = Integer.parseInt(input);
                    // The shop is loaded before the range check because the upper bound depends on
                    // its material.
                    Shop current = getShopById(pa.shopId);
                    if (current == null) {
                        pendingActions.remove(p.getUniqueId());
                        return;
                    }
                    // The bundle size is bounded by the material's max stack size: 1-64 for stone,
                    // 1-16 for ender pearls, only 1 for a sword.
                    if (amount < 1 || amount > current.material().getMaxStackSize()) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Amount must be between 1 and " + current.material().getMaxStackSize() + ". Try again or type 'cancel':", NamedTextColor.RED)));
                        return;
                    }
                    pendingActions.remove(p.getUniqueId());
                    try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET amount=? WHERE id=?")) {
                        ps.setInt(1, amount);
                        ps.setInt(2, pa.shopId);
                        ps.executeUpdate();
                    }
                    Shop updated = getShopById(pa.shopId);
                    if (updated != null) {
                        updated = updateSignAndDisplay(updated);
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Bundle amount updated to " + amount + "x.", NamedTextColor.GREEN)));
                        openShopOptionsGui(p, updated);
                    }
                }
                case CUSTOM_TRADE -> {
                    int batches = Integer.parseInt(input);
                    // Batches are limited to 1-64; the trade size is amount × batches, so a
                    // 16-item bundle with 64 batches moves 1024 items.
                    if (batches < 1 || batches > 64) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Enter a batch count between 1 and 64 (or 'cancel'):", NamedTextColor.RED)));
                        return;
                    }
                    pendingActions.remove(p.getUniqueId());
                    Shop shop = getShopById(pa.shopId);
                    if (shop != null) transact(p, shop, batches);
                }
                case PERCENT_MOD -> {
                    // Strips % and + before parsing: "-15%" gives -15 and a multiplier of 0.85,
                    // "+20" gives 1.2. Values above -100 and up to 1000 pass, and the result is
                    // stored without the 0.05-10 clamp of the step buttons, so -99 stores 0.01.
                    double pct = Double.parseDouble(input.replace("%", "").replace("+", ""));
                    if (!Double.isFinite(pct) || pct <= -100.0 || pct > 1000.0) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Enter a percentage between -99 and +1000:", NamedTextColor.RED)));
                        return;
                    }
                    pendingActions.remove(p.getUniqueId());
                    double multiplier = 1.0 + (pct / 100.0);
                    Shop s = getShopById(pa.shopId);
                    if (s != null) setShopModifier(p, s, multiplier);
                }
                case TRUST_SHOP_PLAYER -> {
                    pendingActions.remove(p.getUniqueId());
                    Shop s = getShopById(pa.shopId);
                    if (s == null) return;
                    // The typed name toggles membership: a present name is removed, a new one
                    // added, and "clear" or "none" empty the list.
                    String updatedCsv = toggleCsvEntry(s.allowedPlayers(), input.trim());
                    try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET allowed_players=? WHERE id=?")) {
                        ps.setString(1, updatedCsv);
                        ps.setInt(2, s.id());
                        ps.executeUpdate();
                    }
                    Shop updated = getShopById(s.id());
                    playSettingChangedSound(p);
                    p.sendMessage(PREFIX.append(Component.text("Updated Shop #" + s.id() + " managers: " + (updatedCsv.isBlank() ? "None" : updatedCsv), NamedTextColor.GREEN)));
                    if (updated != null) openShopOptionsGui(p, updated);
                }
                case TRANSFER_TARGET -> {
                    pendingActions.remove(p.getUniqueId());
                    // "self", "none" or "reset" store NULL, sending revenue back to the owner; any
                    // other text is stored as a player name for transact to resolve.
                    String target = (input.equalsIgnoreCase("self") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("reset")) ? null : input.trim();
                    try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET transfer_target=? WHERE id=?")) {
                        ps.setString(1, target);
                        ps.setInt(2, pa.shopId);
                        ps.executeUpdate();
                    }
                    Shop updated = getShopById(pa.shopId);
                    playSettingChangedSound(p);
                    p.sendMessage(PREFIX.append(Component.text("Revenue recipient set to: " + (target == null ? "Self" : target), NamedTextColor.GREEN)));
                    if (updated != null) openShopOptionsGui(p, updated);
                }
                case MARKETPLACE_NAME -> {
                    // Drops every character outside letters, digits, _ and -: "My Shop!" becomes
                    // "MyShop"; input with none of them keeps the prompt open.
                    String mpName = input.replaceAll("[^a-zA-Z0-9_-]", "");
                    if (mpName.isBlank()) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Enter an alphanumeric Marketplace name:", NamedTextColor.RED)));
                        return;
                    }
                    pendingActions.remove(p.getUniqueId());
                    
                    // The cap and name uniqueness are checked again because the name arrives some
                    // time after the prompt opened.
                    int currentMps = getMarketplacesByOwner(p.getUniqueId().toString()).size();
                    if (currentMps >= MAX_MARKETPLACES_PER_PLAYER) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("You already have the maximum of 3 Marketplaces!", NamedTextColor.RED)));
                        return;
                    }
                    if (getMarketplaceByName(mpName) != null) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("A Marketplace named '" + mpName + "' already exists! Try again with a unique name.", NamedTextColor.RED)));
                        return;
                    }
                    
                    // extraData holds the claimed area as "minX,minZ,maxX,maxZ"
                    String[] coords = pa.extraData.split(",");
                    int minX = Integer.parseInt(coords[0]), minZ = Integer.parseInt(coords[1]);
                    int maxX = Integer.parseInt(coords[2]), maxZ = Integer.parseInt(coords[3]);
                    
                    // New marketplaces start with public warping off, visitors kept inside, no
                    // managers, and the warp point at the centre of the block where the player
                    // stood when the prompt opened.
                    try (PreparedStatement ps = db.prepareStatement(
                            "INSERT INTO marketplaces(name,owner_uuid,owner_name,min_x,min_z,max_x,max_z,world,warp_enabled,keep_inside,warp_x,warp_y,warp_z,allowed_players) VALUES(?,?,?,?,?,?,?,?,0,1,?,?,?,'')")) {
                        ps.setString(1, mpName);
                        ps.setString(2, p.getUniqueId().toString());
                        ps.setString(3, p.getName());
                        ps.setInt(4, minX); ps.setInt(5, minZ); ps.setInt(6, maxX); ps.setInt(7, maxZ);
                        ps.setString(8, pa.world);
                        ps.setDouble(9, pa.cx + 0.5); ps.setDouble(10, pa.cy); ps.setDouble(11, pa.cz + 0.5);
                        ps.executeUpdate();
                    }
                    
                    // Links the creator's existing shops inside the rectangle; other players'
                    // shops there stay unlinked.
                    try (PreparedStatement link = db.prepareStatement(
                            "UPDATE shops SET marketplace=? WHERE owner_uuid=? AND world=? AND cx BETWEEN ? AND ? AND cz BETWEEN ? AND ?")) {
                        link.setString(1, mpName);
                        link.setString(2, p.getUniqueId().toString());
                        link.setString(3, pa.world);
                        link.setInt(4, minX); link.setInt(5, maxX);
                        link.setInt(6, minZ); link.setInt(7, maxZ);
                        link.executeUpdate();
                    }
                    playShopCreatedSound(p);
                    p.sendMessage(PREFIX.append(Component.text("Converted your claimed land into Marketplace '" + mpName + "'!", NamedTextColor.GREEN)));
                    openMarketplaceManageGui(p, mpName);
                }
                case MARKETPLACE_PERCENT -> {
                    double pct = Double.parseDouble(input.replace("%", "").replace("+", ""));
                    if (!Double.isFinite(pct) || pct <= -100.0 || pct > 1000.0) return;
                    pendingActions.remove(p.getUniqueId());
                    double multiplier = 1.0 + (pct / 100.0);
                    String mpName = pa.extraData;
                    // Sets one absolute multiplier on every linked shop, replacing their own
                    // modifiers, unlike the ±10% buttons which step each one.
                    try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=? WHERE marketplace=?")) {
                        ps.setDouble(1, multiplier); ps.setString(2, mpName); ps.executeUpdate();
                    }
                    for (Shop s : getShopsByMarketplace(mpName)) updateSignAndDisplay(s);
                    playSettingChangedSound(p);
                    openMarketplaceManageGui(p, mpName);
                }
                case TRUST_MP_PLAYER -> {
                    pendingActions.remove(p.getUniqueId());
                    Marketplace mp = getMarketplaceByName(pa.extraData);
                    if (mp == null) return;
                    // Same toggle rule as for shop managers, applied to the marketplace's list.
                    String updatedCsv = toggleCsvEntry(mp.allowedPlayers(), input.trim());
                    try (PreparedStatement ps = db.prepareStatement("UPDATE marketplaces SET allowed_players=? WHERE name=?")) {
                        ps.setString(1, updatedCsv);
                        ps.setString(2, mp.name());
                        ps.executeUpdate();
                    }
                    playSettingChangedSound(p);
                    p.sendMessage(PREFIX.append(Component.text("Updated Marketplace '" + mp.name() + "' managers: " + (updatedCsv.isBlank() ? "None" : updatedCsv), NamedTextColor.GREEN)));
                    openMarketplaceManageGui(p, mp.name());
                }
                case FILTER_MIN_STOCK -> {
                    int min = Integer.parseInt(input);
                    // The minimum must be at least 1; setting it also switches the stock mode to
                    // MIN_AMOUNT.
                    if (min < 1) throw new NumberFormatException();
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
                    f.minStock = min;
                    f.stockMode = StockFilterMode.MIN_AMOUNT;
                    playSettingChangedSound(p);
                    openCatalogFilterGui(p, pa.extraData);
                }
                case FILTER_PRICE_RANGE -> {
                    // The prompt is removed before parsing here, so a bad number ends this prompt
                    // after the error message.
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
                    
                    // Accepts "min+", "-max", "min-max" or a single value taken as the maximum
                    String clean = input.replace("$", "").trim();
                    // "clear", "reset" or "any" remove both bounds. Examples of the other forms:
                    // "100+" gives min 100 and no max, "-25" gives max 25, "10-50" gives 10 and
                    // 50, "30" gives max 30, and "$5-$10" becomes "5-10".
                    if (clean.equalsIgnoreCase("clear") || clean.equalsIgnoreCase("reset") || clean.equalsIgnoreCase("any")) {
                        f.minUnitPrice = null;
                        f.maxUnitPrice = null;
                    } else if (clean.endsWith("+")) {
                        f.minUnitPrice = Double.parseDouble(clean.substring(0, clean.length() - 1).trim());
                        f.maxUnitPrice = null;
                    } else if (clean.startsWith("-")) {
                        f.minUnitPrice = null;
                        f.maxUnitPrice = Double.parseDouble(clean.substring(1).trim());
                    } else if (clean.contains("-")) {
                        // split with limit 2 keeps everything after the first hyphen in parts[1];
                        // min is parsed into a local first, so a parse failure in either part
                        // leaves both bounds unchanged.
                        String[] parts = clean.split("-", 2);
                        Double min = parts[0].isBlank() ? null : Double.parseDouble(parts[0].trim());
                        f.maxUnitPrice = parts[1].isBlank() ? null : Double.parseDouble(parts[1].trim());
                        f.minUnitPrice = min;
                    } else {
                        f.minUnitPrice = null;
                        f.maxUnitPrice = Double.parseDouble(clean);
                    }
                    
                    playSettingChangedSound(p);
                    openCatalogFilterGui(p, pa.extraData);
                }
                case FILTER_OWNER -> {
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
                    // "clear", "any" or "none" remove the owner filter; any other text is stored
                    // trimmed.
                    f.ownerName = (input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none")) ? null : input.trim();
                    playSettingChangedSound(p);
                    openCatalogFilterGui(p, pa.extraData);
                }
                case FILTER_MARKETPLACE -> {
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
                    // Same words clear the marketplace filter; names are matched
                    // case-insensitively later.
                    f.marketplaceName = (input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none")) ? null : input.trim();
                    playSettingChangedSound(p);
                    openCatalogFilterGui(p, pa.extraData);
                }
                default -> {
                }
            }
        } catch (NumberFormatException ex) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Invalid number '" + input + "'. Type a valid number or 'cancel':", NamedTextColor.RED)));
        } catch (SQLException ex) {
            pendingActions.remove(p.getUniqueId());
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Database error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    // Adds the name to the CSV list, or removes it if already present (case-insensitive); "clear"/"none" empties the list
    private String toggleCsvEntry(String currentCsv, String target) {
        // Example: current "alpha, beta" with target "BETA" returns "alpha"; with "gamma" returns
        // "alpha,beta,gamma". Entries are trimmed, blanks dropped, and the LinkedHashSet keeps the
        // original order.
        if (target.equalsIgnoreCase("clear") || target.equalsIgnoreCase("none")) {
            return "";
        }
        Set<String> set = new LinkedHashSet<>();
        if (currentCsv != null && !currentCsv.isBlank()) {
            for (String s : currentCsv.split(",")) {
                if (!s.isBlank()) set.add(s.trim());
            }
        }
        boolean removed = set.removeIf(existing -> existing.equalsIgnoreCase(target));
        if (!removed) {
            set.add(target);
        }
        return String.join(",", set);
    }

    // ==========================================
    // DYNAMIC PRICING & MULTI-BUY TRADE ENGINE
    // ==========================================
    private void transact(Player customer, Shop shop, int batches) {
        // Performs one trade of the given number of bundles. SELL shops move items from the chest
        // to the customer and pay the revenue recipient; BUY shops move items from the customer
        // into the chest and pay the customer from the owner's balance. Stock, space and funds are
        // checked before money moves, and items move only after the withdrawal reports success.
        if (canManageShop(shop, customer) && !customerTestMode.contains(customer.getUniqueId())) {
            playErrorSound(customer);
            customer.sendMessage(PREFIX.append(Component.text("You manage this shop! Type '/sm customer' to test buying/selling as a customer.", NamedTextColor.YELLOW)));
            return;
        }

        // The chest inventory covers both halves of a double chest, so stock in either half can be
        // sold.
        Inventory stock = getShopInventory(shop);
        if (stock == null) {
            playErrorSound(customer);
            customer.sendMessage(PREFIX.append(Component.text("Shop chest is missing.", NamedTextColor.RED)));
            return;
        }

        // Calculate dynamic values based on requested number of batches
        int totalItems = shop.amount() * batches;
        double totalPrice = shop.finalPrice() * batches;
        
        OfflinePlayer owner = Bukkit.getOfflinePlayer(UUID.fromString(shop.ownerUuid()));
        // transferTarget is a player name resolved with getOfflinePlayer(String); it receives SELL
        // revenue only, while BUY payouts are withdrawn from the owner.
        OfflinePlayer revenueRecipient = (shop.transferTarget() != null && !shop.transferTarget().isBlank())
                ? Bukkit.getOfflinePlayer(shop.transferTarget()) : owner;

        if (shop.mode().equals("SELL")) {
            // Customer wants to BUY items -> Remove items from CHEST and PAY OWNER (or transfer target)
            int available = count(stock, shop.material());
            if (available < totalItems) {
                playOutOfStockSound(customer);
                customer.sendMessage(PREFIX.append(Component.text("Out of stock! Available: " + available + " items.", NamedTextColor.RED)));
                // Also pings the owner, so an empty SELL shop is reported when a customer runs
                // into it.
                alertEmpty(shop, stock);
                return;
            }
            if (!canFit(customer.getInventory(), shop.material(), totalItems)) {
                playErrorSound(customer);
                customer.sendMessage(PREFIX.append(Component.text("Your inventory is too full!", NamedTextColor.RED)));
                return;
            }
            if (!economy.has(customer, totalPrice)) {
                playNoMoneySound(customer);
                customer.sendMessage(PREFIX.append(Component.text("You need " + economy.format(totalPrice) + " to complete this purchase.", NamedTextColor.RED)));
                return;
            }

            // The withdrawal comes before any item moves; a failed withdrawal returns with nothing
            // changed.
            if (!economy.withdrawPlayer(customer, totalPrice).transactionSuccess()) return;
            remove(stock, shop.material(), totalItems);
            giveItems(customer.getInventory(), shop.material(), totalItems);
            economy.depositPlayer(revenueRecipient, totalPrice);
        } else {
            // Customer wants to SELL items -> Remove items from CUSTOMER and PAY CUSTOMER
            if (count(customer.getInventory(), shop.material()) < totalItems) {
                playErrorSound(customer);
                customer.sendMessage(PREFIX.append(Component.text("You do not have " + totalItems + "x " + shop.material() + ".", NamedTextColor.RED)));
                return;
            }
            if (!canFit(stock, shop.material(), totalItems)) {
                playOutOfStockSound(customer);
                customer.sendMessage(PREFIX.append(Component.text("This shop chest is full!", NamedTextColor.RED)));
                return;
            }
            if (!economy.has(owner, totalPrice)) {
                playNoMoneySound(customer);
                customer.sendMessage(PREFIX.append(Component.text("The shop owner cannot afford this purchase right now.", NamedTextColor.RED)));
                return;
            }

            // In BUY mode the owner's account pays; the customer's items move only after that
            // succeeds.
            if (!economy.withdrawPlayer(owner, totalPrice).transactionSuccess()) return;
            remove(customer.getInventory(), shop.material(), totalItems);
            giveItems(stock, shop.material(), totalItems);
            economy.depositPlayer(customer, totalPrice);
        }

        // Log Sale to DB Statistics Engine
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO transactions(shop_id,owner_uuid,customer_uuid,customer_name,mode,material,amount,total,created_at) VALUES(?,?,?,?,?,?,?,?,?)")) {
            ps.setInt(1, shop.id()); ps.setString(2, shop.ownerUuid()); ps.setString(3, customer.getUniqueId().toString());
            ps.setString(4, customer.getName()); ps.setString(5, shop.mode()); ps.setString(6, shop.material().name());
            ps.setInt(7, totalItems); ps.setDouble(8, totalPrice); ps.setLong(9, Instant.now().getEpochSecond()); ps.executeUpdate();
        } catch (SQLException ex) { getLogger().warning("Failed logging trade at Shop #" + shop.id() + ": " + ex.getMessage()); }

        // Effects and Notifications
        playSuccessTradeSound(customer);
        customer.sendMessage(PREFIX.append(Component.text("Traded " + totalItems + "x " + shop.material() + " for " + economy.format(totalPrice) + "!", NamedTextColor.GREEN)));

        // The owner is notified when online and not the customer, the latter being the case in
        // test mode.
        Player onlineOwner = Bukkit.getPlayer(UUID.fromString(shop.ownerUuid()));
        if (onlineOwner != null && !onlineOwner.getUniqueId().equals(customer.getUniqueId())) {
            playSettingChangedSound(onlineOwner);
            onlineOwner.sendMessage(PREFIX.append(Component.text(customer.getName() + " traded " + totalItems + "x " + shop.material() + " (" + economy.format(totalPrice) + ") at Shop #" + shop.id() + ".", NamedTextColor.YELLOW)));
        }

        // Refresh UI stats
        World w = Bukkit.getWorld(shop.world());
        // Redraws every registered half of the chest, since both halves share the stock shown on
        // their signs.
        if (w != null) { try { for (Shop s : getShopsConnectedToChest(w.getBlockAt(shop.cx(), shop.cy(), shop.cz()))) updateSignAndDisplay(s); } catch (SQLException ignored) {} }
        alertEmpty(shop, stock);
    }

    /**
     * Prints the shop's lifetime totals, then the five newest trades by id with their age in whole
     * minutes; a created_at in the future shows 0m.
     */
    private void showShopHistory(Player p, Shop shop) throws SQLException {
        p.sendMessage(Component.text("=== Shop #" + shop.id() + " (" + shop.material() + ") Sales History ===", NamedTextColor.GOLD, TextDecoration.BOLD));
        try (PreparedStatement sum = db.prepareStatement("SELECT COUNT(*) n, COALESCE(SUM(total),0) gross, COALESCE(SUM(amount),0) items FROM transactions WHERE shop_id=?")) {
            sum.setInt(1, shop.id()); 
            try (ResultSet rs = sum.executeQuery()) {
                if (rs.next()) p.sendMessage(Component.text("Total Trades: ", NamedTextColor.GRAY).append(Component.text(rs.getLong("n") + " | ", NamedTextColor.WHITE)).append(Component.text("Items: ", NamedTextColor.GRAY)).append(Component.text(rs.getLong("items") + " | ", NamedTextColor.WHITE)).append(Component.text("Volume: ", NamedTextColor.GRAY)).append(Component.text(economy.format(rs.getDouble("gross")), NamedTextColor.GOLD)));
            }
        }
        try (PreparedStatement recent = db.prepareStatement("SELECT customer_name, mode, amount, total, created_at FROM transactions WHERE shop_id=? ORDER BY id DESC LIMIT 5")) {
            recent.setInt(1, shop.id());
            try (ResultSet rs = recent.executeQuery()) {
                boolean any = false; 
                while (rs.next()) { any = true; long mins = Math.max(0, Duration.between(Instant.ofEpochSecond(rs.getLong("created_at")), Instant.now()).toMinutes()); 
                    p.sendMessage(Component.text("• " + rs.getString("customer_name") + " ", NamedTextColor.YELLOW).append(Component.text("(" + rs.getString("mode") + " " + rs.getInt("amount") + "x) ", NamedTextColor.WHITE)).append(Component.text(economy.format(rs.getDouble("total")), NamedTextColor.GOLD)).append(Component.text(" [" + mins + "m ago]", NamedTextColor.DARK_GRAY))); 
                }
                if (!any) p.sendMessage(Component.text("No transactions recorded for this shop yet.", NamedTextColor.GRAY));
            }
        }
    }

    /**
     * Redraws a shop's wall sign and floating item and returns the row reloaded from the database,
     * because this method writes sign_x/y/z and display_uuid; callers should keep the returned
     * value. Null input returns null, and an unloaded world or a block that is no longer a chest
     * returns the input unchanged.
     */
    private Shop updateSignAndDisplay(Shop shop) {
        if (shop == null) return null;
        World w = Bukkit.getWorld(shop.world());
        if (w == null) return shop;
        Block chestBlock = w.getBlockAt(shop.cx(), shop.cy(), shop.cz());
        if (!(chestBlock.getState() instanceof Chest)) return shop;

        // Find the block the chest faces for the sign
        BlockFace frontFace = BlockFace.NORTH;
        // The sign goes on the block the chest faces; NORTH is the fallback when the block data is
        // not Directional.
        if (chestBlock.getBlockData() instanceof Directional dir && dir.getFacing().isCartesian()) frontFace = dir.getFacing();
        Block frontBlock = chestBlock.getRelative(frontFace);

        // 1. Cleanup old sign if moved
        if (shop.signY() != -999) {
            Block oldSign = w.getBlockAt(shop.signX(), shop.signY(), shop.signZ());
            if (!oldSign.getLocation().equals(frontBlock.getLocation()) && oldSign.getState() instanceof Sign) {
                oldSign.setType(Material.AIR);
            }
        }

        // 2. Place or update sign on front face
        Block signBlock = null;
        // A sign is placed only on air or an existing sign, so a chest with a blocked front gets
        // no sign and keeps its previous sign coordinates.
        if (frontBlock.getType().isAir() || frontBlock.getState() instanceof Sign) {
            if (!(frontBlock.getState() instanceof Sign)) {
                // Placed with physics off; its facing is then set to the chest's facing so it
                // hangs on the chest.
                frontBlock.setType(Material.OAK_WALL_SIGN, false);
            }
            if (frontBlock.getBlockData() instanceof WallSign ws) {
                ws.setFacing(frontFace);
                frontBlock.setBlockData(ws, false);
            }
            signBlock = frontBlock;
            try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET sign_x=?, sign_y=?, sign_z=? WHERE id=?")) {
                ps.setInt(1, frontBlock.getX()); ps.setInt(2, frontBlock.getY()); ps.setInt(3, frontBlock.getZ());
                ps.setInt(4, shop.id()); ps.executeUpdate();
            } catch (SQLException ignored) {}
        }

        // 3. Update sign text
        if (signBlock != null && signBlock.getState() instanceof Sign sign) {
            int stock = getChestStock(shop);
            double finalPrice = shop.finalPrice();
            double modPct = shop.modifierPercent(); // Percent change from the base price (e.g., 50.0 for +50%)
            // The int cast truncates: 12.5 prints as "+12%", -15.5 as "-15%", and 0 prints no tag.
            String modTag = modPct == 0 ? "" : " (" + (modPct > 0 ? "+" : "") + (int) modPct + "%)";
            
            String shortMat = shop.material().name();
            // Names longer than 12 characters are cut to fit the sign line: DIAMOND_SWORD becomes
            // DIAMOND_SWOR.
            if (shortMat.length() > 12) shortMat = shortMat.substring(0, 12);

            SignSide front = sign.getSide(Side.FRONT);
            front.line(0, Component.text("[" + shop.mode() + " " + shop.amount() + "x]", shop.mode().equals("SELL") ? NamedTextColor.DARK_GREEN : NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
            front.line(1, Component.text(shortMat, NamedTextColor.BLACK, TextDecoration.BOLD));
            front.line(2, Component.text(economy.format(finalPrice) + modTag, NamedTextColor.DARK_RED));
            front.line(3, Component.text("Stock: " + stock, stock >= shop.amount() ? NamedTextColor.DARK_GREEN : NamedTextColor.RED));
            // Waxed so players cannot edit the text; update(true, false) forces the state back
            // into the world without physics.
            sign.setWaxed(true); sign.update(true, false);
        }

        // 4. Update floating display dock
        removeFloatingDisplay(w, shop);
        if (shop.floatingEnabled() == 1) {
            Location spawnLoc = chestBlock.getLocation().add(0.5, 1.05, 0.5);
            // The item gets zero velocity, no pickup, unlimited lifetime, invulnerability and
            // persistence, plus the shop id tag on both entity and stack, which the pickup, merge
            // and despawn listeners rely on.
            Item dropped = w.spawn(spawnLoc, Item.class, item -> {
                ItemStack stack = new ItemStack(shop.material(), 1);
                ItemMeta meta = stack.getItemMeta();
                if (meta != null) { meta.getPersistentDataContainer().set(displayShopKey, PersistentDataType.INTEGER, shop.id()); stack.setItemMeta(meta); }
                item.setItemStack(stack); item.setVelocity(new Vector(0, 0, 0)); item.setPickupDelay(Integer.MAX_VALUE); item.setCanPlayerPickup(false); item.setCanMobPickup(false); item.setUnlimitedLifetime(true); item.setInvulnerable(true);
                item.getPersistentDataContainer().set(displayShopKey, PersistentDataType.INTEGER, shop.id()); item.setPersistent(true);
            });
            // Its UUID is stored so the next redraw can remove it directly.
            try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET display_uuid=? WHERE id=?")) {
                ps.setString(1, dropped.getUniqueId().toString()); ps.setInt(2, shop.id()); ps.executeUpdate();
            } catch (SQLException ignored) {}
        }
        try { Shop updated = getShopById(shop.id()); return updated != null ? updated : shop; } catch (SQLException ex) { return shop; }
    }

    /**
     * Removes the display by stored UUID, then sweeps a small box above the chest for any item or
     * item display tagged with this shop id, catching displays whose UUID was never stored. A
     * malformed UUID string is ignored.
     */
    private void removeFloatingDisplay(World w, Shop shop) {
        if (shop.displayUuid() != null && !shop.displayUuid().isBlank()) {
            try { Entity ent = Bukkit.getEntity(UUID.fromString(shop.displayUuid())); if (ent != null) ent.remove(); } catch (Exception ignored) {}
        }
        Location center = new Location(w, shop.cx() + 0.5, shop.cy() + 1.1, shop.cz() + 0.5);
        for (Entity ent : w.getNearbyEntities(center, 0.9, 1.2, 0.9)) {
            if (ent instanceof ItemDisplay || ent instanceof Item) {
                Integer taggedId = ent.getPersistentDataContainer().get(displayShopKey, PersistentDataType.INTEGER);
                if (taggedId != null && taggedId == shop.id()) ent.remove();
            }
        }
    }

    /**
     * Removes the floating item and, when a sign position is recorded and that block is still a
     * sign, the sign; called before a shop row is deleted.
     */
    private void cleanupShopVisuals(Shop shop) {
        World w = Bukkit.getWorld(shop.world());
        if (w == null) return;
        removeFloatingDisplay(w, shop);
        if (shop.signY() != -999) {
            Block sb = w.getBlockAt(shop.signX(), shop.signY(), shop.signZ());
            if (sb.getState() instanceof Sign) sb.setType(Material.AIR);
        }
    }

    /**
     * Handles the main command. The GUI aliases, help, setlimit, claimcheck, compare and demand
     * work for any sender; the rest need a player. Every exception, including bad numbers from
     * Integer.parseInt, is reported to the sender as a command error, and true is returned in
     * every case so Bukkit prints no usage text.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        try {
            // The dedicated command name and the smgui label open the dashboard whatever the
            // arguments.
            if (cmd.getName().equalsIgnoreCase("shopmastergui") || label.equalsIgnoreCase("shopmastergui") || label.equalsIgnoreCase("smgui")) {
                if (sender instanceof Player p) openMainGui(p);
                return true;
            }
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                sender.sendMessage(Component.text("=== ShopMaster Enterprise Commands ===", NamedTextColor.GOLD, TextDecoration.BOLD));
                sender.sendMessage(Component.text("• /shopmastergui (or /sm gui) ", NamedTextColor.AQUA).append(Component.text("- Open the ShopMaster GUI Dashboard", NamedTextColor.WHITE)));
                sender.sendMessage(Component.text("• Create Shop: ", NamedTextColor.YELLOW).append(Component.text("Hold item + Left-Click chest (Default limit: 5 shops)", NamedTextColor.WHITE)));
                sender.sendMessage(Component.text("• /sm claimmarketplace ", NamedTextColor.YELLOW).append(Component.text("- Convert your current claimed land into a Marketplace", NamedTextColor.WHITE)));
                sender.sendMessage(Component.text("• /sm warp <shopId> ", NamedTextColor.YELLOW).append(Component.text("- (Owner/Manager) Warp directly to your chest shop", NamedTextColor.GRAY)));
                sender.sendMessage(Component.text("• /sm leave ", NamedTextColor.YELLOW).append(Component.text("- Leave a warped Marketplace boundary", NamedTextColor.GRAY)));
                sender.sendMessage(Component.text("• /sm setlimit <player|default> <limit> ", NamedTextColor.YELLOW).append(Component.text("- (Admin) Set max chest shops limit (min 5)", NamedTextColor.GRAY)));
                sender.sendMessage(Component.text("• /sm customer ", NamedTextColor.YELLOW).append(Component.text("- Toggle Customer Test Mode on your own shops", NamedTextColor.GRAY)));
                return true;
            }

            if (args[0].equalsIgnoreCase("setlimit")) {
                if (!sender.hasPermission("shopmaster.admin")) {
                    sender.sendMessage(PREFIX.append(Component.text("Only server admins can change chest-shop limits.", NamedTextColor.RED)));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(PREFIX.append(Component.text("Usage: /sm setlimit <player|default> <limit (min 5)>", NamedTextColor.YELLOW)));
                    return true;
                }
                String target = args[1];
                // Values below 5 are raised: "/sm setlimit default 3" stores 5. A player target is
                // turned into a UUID through getOfflinePlayer by name.
                int limit = Math.max(DEFAULT_MIN_SHOP_LIMIT, Integer.parseInt(args[2])); // Enforced minimum limit is 5!
                String key = target.equalsIgnoreCase("default") ? "DEFAULT" : Bukkit.getOfflinePlayer(target).getUniqueId().toString();
                // INSERT OR REPLACE keeps one row per key, overwriting a previous limit.
                try (PreparedStatement ps = db.prepareStatement("INSERT OR REPLACE INTO player_limits(target_key, max_shops) VALUES(?,?)")) {
                    ps.setString(1, key);
                    ps.setInt(2, limit);
                    ps.executeUpdate();
                }
                sender.sendMessage(PREFIX.append(Component.text("Set maximum chest-shop limit for " + target + " to " + limit + " (minimum enforced: 5).", NamedTextColor.GREEN)));
                return true;
            }

            // Without admin permission this test fails and "claimcheck" reaches the player switch,
            // where no case matches, so nothing happens.
            if (args[0].equalsIgnoreCase("claimcheck") && sender.hasPermission("shopmaster.admin")) {
                strictClaimCheckWhenNoPlugin = !strictClaimCheckWhenNoPlugin;
                sender.sendMessage(PREFIX.append(Component.text("Strict external land-claim requirement when no plugin is installed: " + strictClaimCheckWhenNoPlugin, NamedTextColor.YELLOW)));
                return true;
            }

            if (args[0].equalsIgnoreCase("compare") && args.length > 1) { compare(sender, args[1]); return true; }
            if (args[0].equalsIgnoreCase("demand")) { demand(sender); return true; }
            
            // Non-player senders stop here silently.
            if (!(sender instanceof Player p)) { return true; }

            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "gui", "menu" -> openMainGui(p);
                
                case "marketplace", "mp" -> openMarketplaceListGui(p);
                case "claimmarketplace" -> startMarketplaceFromClaimedLand(p);
                // The page argument is zero-based, matching the "/sm catalog 0" button of the
                // customer menu.
                case "catalog" -> openServerCatalogGui(p, args.length > 1 ? Integer.parseInt(args[1]) : 0);
                case "filter" -> openCatalogFilterGui(p, args.length > 1 ? args[1] : null);
                case "shopgui", "moreoptions" -> {
                    // Without an id the player's shop list opens instead.
                    if (args.length < 2) { openMyShopsGui(p, 0); return true; }
                    Shop s = getShopById(Integer.parseInt(args[1])); if (s != null) openShopOptionsGui(p, s);
                }
                case "warp" -> { if (args.length < 2) return true; Shop s = getShopById(Integer.parseInt(args[1])); if (s != null) warpOwnerToChest(p, s); }
                case "leave" -> leaveVisitedMarketplace(p);
                case "mpwarp" -> { if (args.length > 1) warpPlayerToMarketplace(p, args[1]); }
                case "stats" -> stats(p);
                case "customer" -> {
                    if (customerTestMode.contains(p.getUniqueId())) {
                        customerTestMode.remove(p.getUniqueId());
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Customer Test Mode OFF. You are back in Owner/Manager Mode.", NamedTextColor.GREEN)));
                    } else {
                        customerTestMode.add(p.getUniqueId());
                        playSettingChangedSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Customer Test Mode ON! Click your own shop chest to test buying/selling.", NamedTextColor.AQUA)));
                    }
                }
                case "cancel" -> { pendingActions.remove(p.getUniqueId()); p.sendMessage(PREFIX.append(Component.text("Action cancelled.", NamedTextColor.GRAY))); }
                case "setupmode" -> { if (args.length < 2) return true;
                    // Changes only an open CREATE_PRICE prompt; any argument other than BUY means
                    // SELL.
                    PendingAction pa = pendingActions.get(p.getUniqueId());
                    if (pa != null && pa.type == PromptType.CREATE_PRICE) {
                        pa.mode = args[1].equalsIgnoreCase("BUY") ? "BUY" : "SELL";
                        playSettingChangedSound(p);
                        sendCreationPrompt(p, pa);
                    }
                }
                case "setmode" -> { if (args.length < 3) return true; Shop s = getShopById(Integer.parseInt(args[1]));
                    // Requires manager rights or admin before writing the new mode.
                    if (s != null && (canManageShop(s, p) || p.hasPermission("shopmaster.admin"))) {
                        String mode = args[2].equalsIgnoreCase("BUY") ? "BUY" : "SELL";
                        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET mode=? WHERE id=?")) { ps.setString(1, mode); ps.setInt(2, s.id()); ps.executeUpdate(); }
                        playSettingChangedSound(p);
                        Shop updated = updateSignAndDisplay(getShopById(s.id()));
                        sendOwnerChatMenu(p, updated);
                    }
                }
                case "editprice" -> { if (args.length < 2) return true; Shop s = getShopById(Integer.parseInt(args[1]));
                    if (s != null && (canManageShop(s, p) || p.hasPermission("shopmaster.admin"))) startShopPrompt(p, s.id(), PromptType.EDIT_PRICE, "Type the new base price for Shop #" + s.id() + " in chat:");
                }
                case "editamount" -> { if (args.length < 2) return true; Shop s = getShopById(Integer.parseInt(args[1]));
                    if (s != null && (canManageShop(s, p) || p.hasPermission("shopmaster.admin"))) startShopPrompt(p, s.id(), PromptType.EDIT_AMOUNT, "Type the new bundle amount (1-" + s.material().getMaxStackSize() + ") in chat:");
                }
                // Any positive batch count is passed to transact, which checks stock, space and
                // funds.
                case "trade" -> { if (args.length < 3) return true; Shop s = getShopById(Integer.parseInt(args[1])); int batches = Integer.parseInt(args[2]);
                    if (s != null && batches > 0) transact(p, s, batches);
                }
                case "customtrade" -> { if (args.length < 2) return true; Shop s = getShopById(Integer.parseInt(args[1]));
                    if (s != null) startShopPrompt(p, s.id(), PromptType.CUSTOM_TRADE, "Type how many batches of " + s.amount() + "x " + s.material() + " you want to trade:");
                }
            }
        } catch (Exception ex) { sender.sendMessage(PREFIX.append(Component.text("Command error: " + ex.getMessage(), NamedTextColor.RED))); }
        return true;
    }



    /**
     * Totals over trades logged for shops the player owns, matched by owner UUID in the
     * transactions rows.
     */
    private void stats(Player p) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) n, COALESCE(SUM(total),0) gross, COALESCE(SUM(amount),0) items FROM transactions WHERE owner_uuid=?")) {
            ps.setString(1, p.getUniqueId().toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    p.sendMessage(Component.text("=== Your ShopMaster Business Stats ===", NamedTextColor.GOLD, TextDecoration.BOLD));
                    p.sendMessage(Component.text("Completed Trades: ", NamedTextColor.GRAY).append(Component.text(rs.getLong("n"), NamedTextColor.WHITE)));
                    p.sendMessage(Component.text("Gross Volume: ", NamedTextColor.GRAY).append(Component.text(economy.format(rs.getDouble("gross")), NamedTextColor.GOLD)));
                    p.sendMessage(Component.text("Items Traded: ", NamedTextColor.GRAY).append(Component.text(rs.getLong("items"), NamedTextColor.WHITE)));
                }
            }
        }
    }

    /**
     * Players get the item-shop GUI with their filter; other senders get a plain unfiltered list
     * in unit-price order. The name is upper-cased before lookup, so "diamond" works.
     */
    private void compare(CommandSender sender, String materialName) throws SQLException {
        Material mat; 
        try { mat = Material.valueOf(materialName.toUpperCase(Locale.ROOT)); } 
        catch (IllegalArgumentException ex) { sender.sendMessage(PREFIX.append(Component.text("Unknown item: " + materialName, NamedTextColor.RED))); return; }
        if (sender instanceof Player p) { openCatalogItemShopsGui(p, mat, 0); return; }
        // Console chat fallback
        for (Shop s : getShopsByMaterialSorted(mat)) sender.sendMessage("#" + s.id() + " " + s.ownerName() + " | " + s.mode() + " " + s.amount() + "x for " + economy.format(s.finalPrice()));
    }

    /**
     * Top ten materials by items traded across all logged trades, with the trade count and money
     * volume for each.
     */
    private void demand(CommandSender sender) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT material, SUM(amount) total_items, SUM(total) volume, COUNT(*) trades FROM transactions GROUP BY material ORDER BY total_items DESC LIMIT 10")) {
            sender.sendMessage(Component.text("=== Top Server-Wide Item Demand ===", NamedTextColor.GOLD, TextDecoration.BOLD));
            boolean any = false;
            try (ResultSet rs = ps.executeQuery()) {
                int rank = 1;
                while (rs.next()) {
                    any = true;
                    sender.sendMessage(Component.text("#" + (rank++) + " " + rs.getString("material"), NamedTextColor.YELLOW)
                            .append(Component.text(" — " + rs.getLong("total_items") + " items (" + rs.getLong("trades") + " trades, " + economy.format(rs.getDouble("volume")) + ")", NamedTextColor.WHITE)));
                }
            }
            if (!any) sender.sendMessage(Component.text("No trades recorded yet.", NamedTextColor.GRAY));
        }
    }




    // --- DB & Helpers ---
    private List<CatalogGroup> getGroupedCatalogItems(Player p) throws SQLException { return getGroupedCatalogItems(p != null ? getFilter(p) : null); }
    /**
     * Groups shops by material in alphabetical order of the stored name, which the LinkedHashMap
     * keeps. Shops failing the filter are left out before counting, so counts and price ranges
     * describe matching shops only; with a filter, each shop's chest is read for stock.
     */
    private List<CatalogGroup> getGroupedCatalogItems(CatalogFilter filter) throws SQLException {
        Map<Material, List<Shop>> grouped = new LinkedHashMap<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops ORDER BY material ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Shop s = mapShop(rs);
                if (filter != null && !matchesFilter(s, filter)) continue;
                grouped.computeIfAbsent(s.material(), k -> new ArrayList<>()).add(s);
            }
        }
        List<CatalogGroup> list = new ArrayList<>();
        for (var entry : grouped.entrySet()) {
            List<Shop> shops = entry.getValue();
            // Both bounds use the rounded unitPrice; the orElse values cannot apply because each
            // group holds at least one shop.
            double minU = shops.stream().mapToDouble(Shop::unitPrice).min().orElse(0.0);
            double maxU = shops.stream().mapToDouble(Shop::unitPrice).max().orElse(0.0);
            list.add(new CatalogGroup(entry.getKey(), shops.size(), minU, maxU));
        }
        return list;
    }

    private List<Shop> getShopsByMaterialSorted(Material mat) throws SQLException { return getShopsByMaterialSorted(mat, (CatalogFilter) null); }
    private List<Shop> getShopsByMaterialSorted(Material mat, Player p) throws SQLException { return getShopsByMaterialSorted(mat, p != null ? getFilter(p) : null); }
    /**
     * Orders by unrounded unit price (base × modifier / amount) in SQL, then filters in Java; the
     * null-filter overload serves console output and stock totals.
     */
    private List<Shop> getShopsByMaterialSorted(Material mat, CatalogFilter filter) throws SQLException {
        List<Shop> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE material=? ORDER BY ((base_price * price_modifier) / amount) ASC")) {
            ps.setString(1, mat.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Shop s = mapShop(rs);
                    if (filter != null && !matchesFilter(s, filter)) continue;
                    list.add(s);
                }
            }
        }
        return list;
    }

    /**
     * Checks stock, unit price, owner and marketplace in that order and returns false at the first
     * failing rule. Stock comes from the live chest, 0 when the world or chest is missing.
     * Example: IN_STOCK_ONLY with a 16-item bundle and 10 items in the chest fails.
     */
    private boolean matchesFilter(Shop s, CatalogFilter f) {
        if (f == null) return true;
        
        // 1. Stock Filter
        int stock = getChestStock(s);
        if (f.stockMode == StockFilterMode.IN_STOCK_ONLY && stock < s.amount()) return false;
        if (f.stockMode == StockFilterMode.MIN_AMOUNT && stock < f.minStock) return false;
        
        // 2. Price Filter (Per Unit Cost)
        double unit = s.unitPrice();
        if (f.minUnitPrice != null && unit < f.minUnitPrice) return false;
        if (f.maxUnitPrice != null && unit > f.maxUnitPrice) return false;
        
        // 3. Owner Name Filter
        if (f.ownerName != null && !f.ownerName.isBlank() && !s.ownerName().equalsIgnoreCase(f.ownerName)) return false;
        
        // 4. Marketplace Filter
        if (f.marketplaceName != null && !f.marketplaceName.isBlank()) {
            if (s.marketplace() == null || !s.marketplace().equalsIgnoreCase(f.marketplaceName)) return false;
        }
        return true;
    }

    /**
     * Sum of live chest stock over every shop of the material, ignoring the filter and the shop
     * mode.
     */
    private int getTotalServerStockForMaterial(Material mat) throws SQLException {
        int total = 0;
        for (var s : getShopsByMaterialSorted(mat)) {
            total += getChestStock(s);
        }
        return total;
    }

    /**
     * Counts rows owned by this UUID, the number the creation limit is compared with.
     */
    private int getPlayerShopCount(String ownerUuid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) FROM shops WHERE owner_uuid=?")) {
            ps.setString(1, ownerUuid);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /**
     * The player's own row wins, else the DEFAULT row, else 5; any stored value below 5 is raised
     * to 5.
     */
    private int getPlayerMaxShops(String ownerUuid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT max_shops FROM player_limits WHERE target_key=?")) {
            ps.setString(1, ownerUuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Math.max(DEFAULT_MIN_SHOP_LIMIT, rs.getInt(1));
            }
        }
        try (PreparedStatement ps = db.prepareStatement("SELECT max_shops FROM player_limits WHERE target_key='DEFAULT'"); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return Math.max(DEFAULT_MIN_SHOP_LIMIT, rs.getInt(1));
        }
        return DEFAULT_MIN_SHOP_LIMIT;
    }

    /**
     * Upserts the shop on its chest coordinates and links it to a marketplace of the creator if
     * the chest lies inside one. On conflict, owner, mode, item, amount, price and marketplace are
     * replaced, while columns outside the update list, such as the modifier, managers and sign
     * position, keep their old values. Returns the row read back from the block, or null when the
     * world is not loaded.
     */
    private Shop createShopInDb(Player p, PendingAction pa, double price) throws SQLException {
        String mp = findMarketplaceAt(p.getUniqueId().toString(), pa.world, pa.cx, pa.cz);
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO shops(world,cx,cy,cz,owner_uuid,owner_name,mode,material,amount,base_price,price_modifier,floating_enabled,marketplace) VALUES(?,?,?,?,?,?,?,?,?,?,1.0,1,?) ON CONFLICT(world,cx,cy,cz) DO UPDATE SET owner_uuid=excluded.owner_uuid, owner_name=excluded.owner_name, mode=excluded.mode, material=excluded.material, amount=excluded.amount, base_price=excluded.base_price, marketplace=excluded.marketplace")) {
            ps.setString(1, pa.world); ps.setInt(2, pa.cx); ps.setInt(3, pa.cy); ps.setInt(4, pa.cz);
            ps.setString(5, p.getUniqueId().toString()); ps.setString(6, p.getName()); ps.setString(7, pa.mode);
            ps.setString(8, pa.material.name()); ps.setInt(9, pa.amount); ps.setDouble(10, price); ps.setString(11, mp);
            ps.executeUpdate();
        }
        World w = Bukkit.getWorld(pa.world);
        return w != null ? getShopAtExactBlock(w.getBlockAt(pa.cx, pa.cy, pa.cz)) : null;
    }

    /**
     * First marketplace of this owner whose rectangle contains x, z, bounds inclusive; other
     * owners' marketplaces are not considered.
     */
    private String findMarketplaceAt(String ownerUuid, String world, int x, int z) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT name FROM marketplaces WHERE owner_uuid=? AND world=? AND ? BETWEEN min_x AND max_x AND ? BETWEEN min_z AND max_z LIMIT 1")) {
            ps.setString(1, ownerUuid); ps.setString(2, world); ps.setInt(3, x); ps.setInt(4, z);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString("name") : null; }
        }
    }

    /**
     * A null or blank name returns null without a query; names match exactly, case included.
     */
    private Marketplace getMarketplaceByName(String name) throws SQLException {
        if (name == null || name.isBlank()) return null;
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM marketplaces WHERE name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? mapMarketplace(rs) : null; }
        }
    }

    /**
     * Ordered by name so the list GUI slots and the click handler's indexes agree.
     */
    private List<Marketplace> getMarketplacesByOwner(String ownerUuid) throws SQLException {
        List<Marketplace> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM marketplaces WHERE owner_uuid=? ORDER BY name ASC")) {
            ps.setString(1, ownerUuid); try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapMarketplace(rs));
            }
        }
        return list;
    }

    /**
     * A NULL allowed_players becomes "", so callers can call isBlank without a null check.
     */
    private Marketplace mapMarketplace(ResultSet rs) throws SQLException {
        return new Marketplace(rs.getString("name"), rs.getString("owner_uuid"), rs.getString("owner_name"), rs.getString("world"), rs.getInt("min_x"), rs.getInt("min_z"), rs.getInt("max_x"), rs.getInt("max_z"), rs.getInt("warp_enabled"), rs.getInt("keep_inside"), rs.getDouble("warp_x"), rs.getDouble("warp_y"), rs.getDouble("warp_z"), rs.getString("allowed_players")==null?"":rs.getString("allowed_players"));
    }

    /**
     * Ordered by id ascending; the manage GUI and its click handler depend on this shared order.
     */
    private List<Shop> getShopsByMarketplace(String mpName) throws SQLException {
        List<Shop> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE marketplace=? ORDER BY id ASC")) {
            ps.setString(1, mpName); try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapShop(rs));
            }
        } return list;
    }

    /**
     * Newest shops first; used for the My Shops list.
     */
    private List<Shop> getAllShopsSorted() throws SQLException {
        List<Shop> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops ORDER BY id DESC"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) list.add(mapShop(rs));
        } return list;
    }

    /**
     * Filters the full shop list in Java; for each shop in a marketplace, canManageShop runs one
     * extra query.
     */
    private List<Shop> getAccessibleShops(Player p) throws SQLException {
        List<Shop> result = new ArrayList<>();
        for (Shop s : getAllShopsSorted()) {
            if (canManageShop(s, p)) result.add(s);
        }
        return result;
    }

    /**
     * The owner is matched by UUID, managers by case-insensitive name in the marketplace's list.
     */
    private boolean canManageMarketplace(Marketplace mp, Player p) {
        if (mp.ownerUuid().equals(p.getUniqueId().toString())) return true;
        return isNameInCsv(mp.allowedPlayers(), p.getName());
    }

    // Owner, shop managers and managers of the shop's marketplace may manage the shop.
    private boolean canManageShop(Shop shop, Player p) {
        // The owner is matched by UUID and managers by player name; a database error while reading
        // the marketplace denies access.
        if (shop.ownerUuid().equals(p.getUniqueId().toString())) return true;
        if (isNameInCsv(shop.allowedPlayers(), p.getName())) return true;
        if (shop.marketplace() != null && !shop.marketplace().isBlank()) {
            try {
                Marketplace mp = getMarketplaceByName(shop.marketplace());
                if (mp != null && isNameInCsv(mp.allowedPlayers(), p.getName())) return true;
            } catch (SQLException e) { return false; }
        }
        return false;
    }

    /**
     * Joins shop managers and marketplace managers, the latter marked " (MP)", for display only;
     * duplicates within each source collapse, and "None" is returned when both are empty.
     */
    private String getCombinedManagersDisplay(Shop shop) {
        Set<String> managers = new LinkedHashSet<>();
        if (shop.allowedPlayers() != null && !shop.allowedPlayers().isBlank()) {
            for (String s : shop.allowedPlayers().split(",")) if (!s.isBlank()) managers.add(s.trim());
        }
        if (shop.marketplace() != null && !shop.marketplace().isBlank()) {
            try {
                Marketplace mp = getMarketplaceByName(shop.marketplace());
                if (mp != null && mp.allowedPlayers() != null && !mp.allowedPlayers().isBlank()) {
                    for (String s : mp.allowedPlayers().split(",")) if (!s.isBlank()) managers.add(s.trim() + " (MP)");
                }
            } catch (SQLException ignored) {}
        }
        return managers.isEmpty() ? "None" : String.join(", ", managers);
    }

    /**
     * Splits the comma list and compares trimmed entries case-insensitively with the name; a null
     * or blank list matches nobody.
     */
    private boolean isNameInCsv(String csv, String playerName) {
        if (csv == null || csv.isBlank()) return false;
        for (String s : csv.split(",")) if (s.trim().equalsIgnoreCase(playerName)) return true;
        return false;
    }

    /**
     * Returns null when no row has this id.
     */
    private Shop getShopById(int id) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE id=?")) {
            ps.setInt(1, id); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? mapShop(rs) : null; }
        }
    }

    /**
     * Exact block match; the other half of a double chest is a separate row, reached through
     * getShopsConnectedToChest.
     */
    private Shop getShopAtExactBlock(Block b) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE world=? AND cx=? AND cy=? AND cz=?")) {
            ps.setString(1, b.getWorld().getName()); ps.setInt(2, b.getX()); ps.setInt(3, b.getY()); ps.setInt(4, b.getZ());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? mapShop(rs) : null; }
        }
    }

    /**
     * Matches the recorded sign position first; failing that, a wall sign hung on a registered
     * chest also counts, so such signs get the same menus and break protection.
     */
    private Shop getShopBySignBlock(Block b) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE world=? AND sign_x=? AND sign_y=? AND sign_z=?")) {
            ps.setString(1, b.getWorld().getName()); ps.setInt(2, b.getX()); ps.setInt(3, b.getY()); ps.setInt(4, b.getZ());
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return mapShop(rs); }
        }
        if (b.getBlockData() instanceof WallSign ws) {
            Block attached = b.getRelative(ws.getFacing().getOppositeFace());
            if (attached.getState() instanceof Chest) return getShopAtExactBlock(attached);
        }
        return null;
    }

    /**
     * Collects the shop rows for each half of the chest at b: one block for a single chest, two
     * for a double chest; a non-chest gives an empty list.
     */
    private List<Shop> getShopsConnectedToChest(Block b) throws SQLException {
        List<Shop> list = new ArrayList<>();
        if (b.getState() instanceof Chest chest) {
            for (Block cb : getChestBlocksFromHolder(chest.getInventory().getHolder())) {
                Shop s = getShopAtExactBlock(cb);
                if (s != null) list.add(s);
            }
        }
        return list;
    }

    /**
     * Turns an inventory holder into chest blocks; holders that are neither a chest nor a double
     * chest give an empty list, which callers use to skip other inventories.
     */
    private List<Block> getChestBlocksFromHolder(InventoryHolder holder) {
        List<Block> blocks = new ArrayList<>();
        if (holder instanceof Chest c) blocks.add(c.getBlock());
        else if (holder instanceof DoubleChest dc) {
            if (dc.getLeftSide() instanceof Chest left) blocks.add(left.getBlock());
            if (dc.getRightSide() instanceof Chest right) blocks.add(right.getBlock());
        }
        return blocks;
    }

    /**
     * Material.valueOf throws IllegalArgumentException for a stored name the server does not know,
     * which aborts the enclosing query.
     */
    private Shop mapShop(ResultSet rs) throws SQLException {
        return new Shop(rs.getInt("id"), rs.getString("world"), rs.getInt("cx"), rs.getInt("cy"), rs.getInt("cz"), rs.getString("owner_uuid"), rs.getString("owner_name"), rs.getString("mode"), Material.valueOf(rs.getString("material")), rs.getInt("amount"), rs.getDouble("base_price"), rs.getDouble("price_modifier"), rs.getInt("floating_enabled"), rs.getString("display_uuid"), rs.getInt("sign_x"), rs.getInt("sign_y"), rs.getInt("sign_z"), rs.getString("marketplace"), rs.getString("allowed_players")==null?"":rs.getString("allowed_players"), rs.getString("transfer_target"));
    }

    /**
     * Returns the chest's inventory, covering both halves for a double chest; null when the world
     * is unloaded or the block is no longer a chest.
     */
    private Inventory getShopInventory(Shop shop) {
        World w = Bukkit.getWorld(shop.world()); if (w == null) return null;
        Block b = w.getBlockAt(shop.cx(), shop.cy(), shop.cz()); return b.getState() instanceof Chest chest ? chest.getInventory() : null;
    }

    /**
     * Counted from the live chest each call; 0 when the chest is unavailable.
     */
    private int getChestStock(Shop shop) {
        Inventory inv = getShopInventory(shop);
        return inv == null ? 0 : count(inv, shop.material());
    }

    /**
     * Only SELL shops are checked; the online owner is warned when less than one bundle remains.
     */
    private void alertEmpty(Shop shop, Inventory stock) {
        if (!shop.mode().equals("SELL")) return;
        if (count(stock, shop.material()) < shop.amount()) {
            Player owner = Bukkit.getPlayer(UUID.fromString(shop.ownerUuid()));
            if (owner != null) {
                playOutOfStockSound(owner);
                owner.sendMessage(PREFIX.append(Component.text("Alert: Your Shop #" + shop.id() + " (" + shop.material() + ") is out of stock!", NamedTextColor.RED)));
            }
        }
    }

    /**
     * Sums stack sizes of exactly this material in storage slots; item meta is not compared.
     */
    private int count(Inventory inv, Material mat) {
        int n = 0; for (ItemStack it : inv.getStorageContents()) if (it != null && it.getType() == mat) n += it.getAmount(); return n;
    }

    /**
     * Takes from slots in index order until the amount is reached, clearing emptied slots; callers
     * check count first, so the loop is expected to end with left at 0.
     */
    private void remove(Inventory inv, Material mat, int amount) {
        int left = amount;
        for (int i = 0; i < inv.getSize() && left > 0; i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && it.getType() == mat) {
                int take = Math.min(left, it.getAmount());
                it.setAmount(it.getAmount() - take);
                if (it.getAmount() <= 0) inv.setItem(i, null);
                left -= take;
            }
        }
    }

    /**
     * Adds items in max-stack chunks, e.g. 150 of a 64-stack item as 64, 64 and 22. The leftover
     * map from addItem is not used, so canFit must be checked first.
     */
    private void giveItems(Inventory inv, Material mat, int total) {
        int left = total;
        while (left > 0) {
            int batch = Math.min(left, mat.getMaxStackSize());
            inv.addItem(new ItemStack(mat, batch));
            left -= batch;
        }
    }

    /**
     * Estimates free room: each empty slot counts a full stack and each similar partial stack
     * counts its missing items. Example: 100 items with max 64; an empty slot leaves 36, a slot
     * holding 40 leaves 12, and one more empty slot returns true.
     */
    private boolean canFit(Inventory inv, Material mat, int total) {
        int remaining = total;
        ItemStack sample = new ItemStack(mat, 1);
        for (ItemStack slot : inv.getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                remaining -= mat.getMaxStackSize();
            } else if (slot.isSimilar(sample)) {
                remaining -= Math.max(0, mat.getMaxStackSize() - slot.getAmount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }
}
