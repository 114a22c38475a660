package dev.quaberex.shopmaster;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {
    private Economy economy;
    private Connection db;
    private boolean strictClaimCheckWhenNoPlugin = false;

    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    private enum PromptType { 
        CREATE_PRICE, EDIT_PRICE, EDIT_AMOUNT, CUSTOM_TRADE, PERCENT_MOD, TRUST_SHOP_PLAYER, TRANSFER_TARGET,
        MARKETPLACE_NAME, MARKETPLACE_PERCENT, TRUST_MP_PLAYER,
        // Catalog Filter Prompts
        FILTER_MIN_STOCK, FILTER_PRICE_RANGE, FILTER_OWNER, FILTER_MARKETPLACE
    }

    private enum StockFilterMode {
        ALL,
        IN_STOCK_ONLY,
        MIN_AMOUNT
    }

    /**
     * Catalog Search Refine Filter State: Tracks active player search preferences.
     */
    private static final class CatalogFilter {
        StockFilterMode stockMode = StockFilterMode.ALL;
        int minStock = 1;
        Double minUnitPrice = null; // e.g. 0.54
        Double maxUnitPrice = null; // e.g. 1.50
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
         * Blank owner or marketplace names count as no filter, matching how matchesFilter ignores
         * them. minStock alone never makes the filter active.
         */
        boolean isActive() {
            return stockMode != StockFilterMode.ALL || minUnitPrice != null || maxUnitPrice != null ||
                   (ownerName != null && !ownerName.isBlank()) || (marketplaceName != null && !marketplaceName.isBlank());
        }
    }

    // Creation & Input Prompts Ledger
    private static class PendingAction {
        PromptType type;
        String world; int cx, cy, cz; // Chest location
        Material material; int amount; String mode;
        int shopId; // For Edits & Trust
        String extraData; // For custom trade/transfer
    }
    /**
     * At most one pending chat prompt per player, keyed by UUID; "/sm cancel" drops it.
     */
    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();

    // Customer Mode Actively Viewing
    private final Set<UUID> customerTestMode = ConcurrentHashMap.newKeySet();

    // Grouped catalog summary data
    private record CatalogGroup(Material material, int shopCount, double minUnitPrice, double maxUnitPrice) {}

    // Shop ledger row
    private record Shop(
            int id, String world, int cx, int cy, int cz,
            String ownerUuid, String ownerName, String mode, Material material,
            int amount, double basePrice, double priceModifier, int floatingEnabled,
            String displayUuid, int signX, int signY, int signZ,
            String marketplace, String allowedPlayers, String transferTarget) {

        /**
         * Rounds base times modifier to whole cents with a floor of 0.01, so a zero or negative
         * base still sells for 0.01. Example: base 10.00 at modifier 1.155 gives 11.55.
         */
        double finalPrice() { return Math.max(0.01, Math.round(basePrice * priceModifier * 100.0) / 100.0); }
        /**
         * Per-item price from the rounded bundle price, rounded again to cents; amount is clamped
         * to at least 1 to avoid dividing by zero. Example: 1.00 for 64 items is 0.015625, shown
         * as 0.02.
         */
        double unitPrice() { return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0; }
        /**
         * Modifier as a signed percent with one decimal. Example: 1.155 gives 15.5, and 0.9 gives
         * -10.0.
         */
        double modifierPercent() { return Math.round((priceModifier - 1.0D) * 1000.0) / 10.0; }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        try {
            // The GUI alias is checked before argument parsing, so "/smgui" opens the dashboard
            // even with no arguments.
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
                // Values below 5 are raised to 5; a non-numeric value throws and is reported by
                // the catch at the bottom.
                int limit = Math.max(5, Integer.parseInt(args[2])); // Enforced minimum limit is 5!
                // The literal "default" maps to the shared DEFAULT row; any other text is resolved
                // as a player name.
                String key = target.equalsIgnoreCase("default") ? "DEFAULT" : Bukkit.getOfflinePlayer(target).getUniqueId().toString();
                // INSERT OR REPLACE overwrites an existing limit for the same key instead of
                // adding a second row.
                try (PreparedStatement ps = db.prepareStatement("INSERT OR REPLACE INTO player_limits(target_key, max_shops) VALUES(?,?)")) {
                    ps.setString(1, key);
                    ps.setInt(2, limit);
                    ps.executeUpdate();
                }
                sender.sendMessage(PREFIX.append(Component.text("Set maximum chest-shop limit for " + target + " to " + limit + " (minimum enforced: 5).", NamedTextColor.GREEN)));
                return true;
            }

            // Without the admin permission this falls through to the switch, which has no
            // "claimcheck" case, so nothing happens.
            if (args[0].equalsIgnoreCase("claimcheck") && sender.hasPermission("shopmaster.admin")) {
                strictClaimCheckWhenNoPlugin = !strictClaimCheckWhenNoPlugin;
                sender.sendMessage(PREFIX.append(Component.text("Strict external land-claim requirement when no plugin is installed: " + strictClaimCheckWhenNoPlugin, NamedTextColor.YELLOW)));
                return true;
            }

            // compare and demand come before the Player check so the console can use them too.
            if (args[0].equalsIgnoreCase("compare") && args.length > 1) { compare(sender, args[1]); return true; }
            if (args[0].equalsIgnoreCase("demand")) { demand(sender); return true; }
            
            // Every command below needs a player; the console gets no reply.
            if (!(sender instanceof Player p)) { return true; }

            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "gui", "menu" -> openMainGui(p);
                
                case "marketplace", "mp" -> openMarketplaceListGui(p);
                case "claimmarketplace" -> startMarketplaceFromClaimedLand(p);
                case "catalog" -> openServerCatalogGui(p, args.length > 1 ? Integer.parseInt(args[1]) : 0);
                case "filter" -> openCatalogFilterGui(p, args.length > 1 ? args[1] : null);
                case "shopgui", "moreoptions" -> {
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
                    PendingAction pa = pendingActions.get(p.getUniqueId());
                    if (pa != null && pa.type == PromptType.CREATE_PRICE) {
                        // Any value other than BUY, in any case, becomes SELL. The call only has
                        // an effect while a creation prompt is pending.
                        pa.mode = args[1].equalsIgnoreCase("BUY") ? "BUY" : "SELL";
                        playSettingChangedSound(p);
                        sendCreationPrompt(p, pa);
                    }
                }
                case "setmode" -> { if (args.length < 3) return true; Shop s = getShopById(Integer.parseInt(args[1]));
                    if (s != null && (canManageShop(s, p) || p.hasPermission("shopmaster.admin"))) {
                        // Same rule as setupmode: anything that is not BUY becomes SELL.
                        String mode = args[2].equalsIgnoreCase("BUY") ? "BUY" : "SELL";
                        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET mode=? WHERE id=?")) { ps.setString(1, mode); ps.setInt(2, s.id()); ps.executeUpdate(); }
                        playSettingChangedSound(p);
                        // The shop is reloaded after the update so the sign and display show the
                        // new mode, not the stale record.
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
                case "trade" -> { if (args.length < 3) return true; Shop s = getShopById(Integer.parseInt(args[1])); int batches = Integer.parseInt(args[2]);
                    // Zero or negative batch counts are ignored; the shop is not re-checked for
                    // ownership here.
                    if (s != null && batches > 0) transact(p, s, batches);
                }
                case "customtrade" -> { if (args.length < 2) return true; Shop s = getShopById(Integer.parseInt(args[1]));
                    if (s != null) startShopPrompt(p, s.id(), PromptType.CUSTOM_TRADE, "Type how many batches of " + s.amount() + "x " + s.material() + " you want to trade:");
                }
            }
        } catch (Exception ex) { sender.sendMessage(PREFIX.append(Component.text("Command error: " + ex.getMessage(), NamedTextColor.RED))); }
        return true;
    }



    private void stats(Player p) throws SQLException {
        // COUNT always yields one row, and COALESCE turns the sums into 0 instead of NULL when the
        // owner has no trades.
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

    private void compare(CommandSender sender, String materialName) throws SQLException {
        Material mat; 
        // Names are matched against the enum after upper-casing, so "oak_log" and "OAK_LOG" both
        // work.
        try { mat = Material.valueOf(materialName.toUpperCase(Locale.ROOT)); } 
        catch (IllegalArgumentException ex) { sender.sendMessage(PREFIX.append(Component.text("Unknown item: " + materialName, NamedTextColor.RED))); return; }
        // Players get the GUI; the console gets a chat list sorted cheapest per unit first, with
        // no catalog filter.
        if (sender instanceof Player p) { openCatalogItemShopsGui(p, mat, 0); return; }
        // Console chat fallback
        for (Shop s : getShopsByMaterialSorted(mat)) sender.sendMessage("#" + s.id() + " " + s.ownerName() + " | " + s.mode() + " " + s.amount() + "x for " + economy.format(s.finalPrice()));
    }

    private void demand(CommandSender sender) throws SQLException {
        // The top 10 materials are ranked by items moved, not by money volume.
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
            // Shows the empty-state line when the query returned no rows.
            if (!any) sender.sendMessage(Component.text("No trades recorded yet.", NamedTextColor.GRAY));
        }
    }




    // --- DB & Helpers ---
    private List<CatalogGroup> getGroupedCatalogItems(Player p) throws SQLException { return getGroupedCatalogItems(p != null ? getFilter(p) : null); }
    private List<CatalogGroup> getGroupedCatalogItems(CatalogFilter filter) throws SQLException {
        // LinkedHashMap keeps the material-ascending order of the query, so groups come out in
        // that order.
        Map<Material, List<Shop>> grouped = new LinkedHashMap<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops ORDER BY material ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Shop s = mapShop(rs);
                // Filtering happens before grouping, so a group's shop count and price range cover
                // only matching shops. A material with no matching shops gets no group at all.
                if (filter != null && !matchesFilter(s, filter)) continue;
                grouped.computeIfAbsent(s.material(), k -> new ArrayList<>()).add(s);
            }
        }
        List<CatalogGroup> list = new ArrayList<>();
        for (var entry : grouped.entrySet()) {
            List<Shop> shops = entry.getValue();
            // Every group holds at least one shop, so the 0.0 fallbacks never apply.
            double minU = shops.stream().mapToDouble(Shop::unitPrice).min().orElse(0.0);
            double maxU = shops.stream().mapToDouble(Shop::unitPrice).max().orElse(0.0);
            list.add(new CatalogGroup(entry.getKey(), shops.size(), minU, maxU));
        }
        return list;
    }

    private List<Shop> getShopsByMaterialSorted(Material mat) throws SQLException { return getShopsByMaterialSorted(mat, (CatalogFilter) null); }
    private List<Shop> getShopsByMaterialSorted(Material mat, Player p) throws SQLException { return getShopsByMaterialSorted(mat, p != null ? getFilter(p) : null); }
    private List<Shop> getShopsByMaterialSorted(Material mat, CatalogFilter filter) throws SQLException {
        List<Shop> list = new ArrayList<>();
        // The sort key is computed in SQL from the raw columns, so it skips the cent rounding and
        // 0.01 floor that unitPrice applies. Rows whose rounded unit prices match can still come
        // back in a fixed order here.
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

    private boolean matchesFilter(Shop s, CatalogFilter f) {
        if (f == null) return true;
        
        // 1. Stock Filter
        int stock = getChestStock(s);
        // In-stock means the chest holds at least one full bundle, not merely one item.
        if (f.stockMode == StockFilterMode.IN_STOCK_ONLY && stock < s.amount()) return false;
        // minStock is only consulted in MIN_AMOUNT mode and counts single items, not bundles.
        if (f.stockMode == StockFilterMode.MIN_AMOUNT && stock < f.minStock) return false;
        
        // 2. Price Filter (Per Unit Cost)
        double unit = s.unitPrice();
        // Price bounds compare against the rounded unitPrice and are inclusive at both ends.
        if (f.minUnitPrice != null && unit < f.minUnitPrice) return false;
        if (f.maxUnitPrice != null && unit > f.maxUnitPrice) return false;
        
        // 3. Owner Name Filter
        if (f.ownerName != null && !f.ownerName.isBlank() && !s.ownerName().equalsIgnoreCase(f.ownerName)) return false;
        
        // 4. Marketplace Filter
        if (f.marketplaceName != null && !f.marketplaceName.isBlank()) {
            // Once a marketplace filter is set, shops that belong to no marketplace are excluded.
            if (s.marketplace() == null || !s.marketplace().equalsIgnoreCase(f.marketplaceName)) return false;
        }
        return true;
    }

    private int getTotalServerStockForMaterial(Material mat) throws SQLException {
        int total = 0;
        // Uses the unfiltered overload, so every shop of this material counts whatever the
        // player's catalog filter is.
        for (var s : getShopsByMaterialSorted(mat)) {
            total += getChestStock(s);
        }
        return total;
    }

    private int getPlayerShopCount(String ownerUuid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) FROM shops WHERE owner_uuid=?")) {
            ps.setString(1, ownerUuid);
            // COUNT always returns a row; the 0 fallback only guards an empty result set.
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }
}
