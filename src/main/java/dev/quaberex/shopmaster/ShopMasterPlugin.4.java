package dev.quaberex.shopmaster;

import java.sql.SQLException;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    private Economy economy;
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    // ------------ MODELS ------------
    private record Marketplace(String name, String ownerUuid, String ownerName, String world, int minX, int minZ, int maxX, int maxZ, int warpEnabled, int keepInside, double warpX, double warpY, double warpZ, String allowedPlayers) {}
    private record Shop(int id, String world, int cx, int cy, int cz, String ownerUuid, String ownerName, String mode, Material material, int amount, double basePrice, double priceModifier, int floatingEnabled, String displayUuid, int signX, int signY, int signZ, String marketplace, String allowedPlayers, String transferTarget) {
        /**
         * Rounds base times modifier to cents and never goes below 0.01. For example, base 10.00
         * at modifier 0.9 gives 9.00, and base 0.004 at modifier 1.0 rounds to 0.00 and is raised
         * to 0.01.
         */
        double finalPrice() { return Math.max(0.01, Math.round(basePrice * priceModifier * 100.0) / 100.0); }
        /**
         * Works from the already rounded final price and rounds again to cents. An amount of 0 or
         * less counts as 1, so there is no division by zero. For example, 9.00 for 64 items gives
         * 0.140625, shown as 0.14.
         */
        double unitPrice() { return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0; }
        /**
         * Converts the multiplier to a percent with one decimal. The ×1000, round, ÷10 step
         * removes float noise: 1.1 gives 10.0 rather than 10.000000000000009, and 0.875 gives
         * -12.5.
         */
        double modifierPercent() { return Math.round((priceModifier - 1.0) * 1000.0) / 10.0; }
    }
    private record CatalogGroup(Material material, int shopCount, double minUnitPrice, double maxUnitPrice) {}

    private static final class CatalogFilter {
        StockFilterMode stockMode = StockFilterMode.ALL;
        int minStock = 1;
        Double minUnitPrice = null;
        Double maxUnitPrice = null;
        String ownerName = null;
        String marketplaceName = null;
        /**
         * These must match the field initialisers above, so that a reset filter reports isActive()
         * == false.
         */
        void reset() {
            stockMode = StockFilterMode.ALL;
            minStock = 1;
            minUnitPrice = null;
            maxUnitPrice = null;
            ownerName = null;
            marketplaceName = null;
        }
        /**
         * minStock is not checked here. The stock filter counts as active only through stockMode,
         * and a blank owner or marketplace name counts as no filter.
         */
        boolean isActive() { return stockMode != StockFilterMode.ALL || minUnitPrice != null || maxUnitPrice != null || (ownerName != null && !ownerName.isBlank()) || (marketplaceName != null && !marketplaceName.isBlank()); }
    }

    private void openMarketplaceListGui(Player p) throws SQLException {
        List<Marketplace> owned = getMarketplacesByOwner(p.getUniqueId().toString());
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MARKETPLACE_LIST, -1, null, 0);
        // The title shows the owned count against 3. This count can be above 3, because it uses
        // the full list size.
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("My Marketplaces (" + owned.size() + "/3)", NamedTextColor.GOLD, new TextDecoration[]{TextDecoration.BOLD}));
        holder.setInventory(inv);
        // There are three fixed display slots. The loop below runs exactly three times and shows
        // at most the first three owned marketplaces, whatever the list size.
        int[] slots = {11, 13, 15};
        for (int i = 0; i < 3; i++) {
            if (i < owned.size()) {
                Marketplace mp = owned.get(i);
                // The shop count comes from loading the marketplace's full shop list and taking
                // its size.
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

    private void openMarketplaceManageGui(Player p, String mpName) throws SQLException {
        Marketplace mp = getMarketplaceByName(mpName);
        if (mp == null) { playErrorSound(p); p.sendMessage(PREFIX.append(Component.text("Marketplace not found.", NamedTextColor.RED))); return; }
        // Only the marketplace owner (matched by UUID string) or a holder of shopmaster.admin may
        // continue.
        if (!mp.ownerUuid().equals(p.getUniqueId().toString()) && !p.hasPermission("shopmaster.admin")) { playErrorSound(p); p.sendMessage(PREFIX.append(Component.text("Only the Marketplace Owner can open the Marketplace-wide settings GUI.", NamedTextColor.RED))); return; }

        List<Shop> shops = getShopsByMarketplace(mpName);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MARKETPLACE_MANAGE, -1, mpName, 0);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Marketplace: " + mpName + " (" + shops.size() + " Shops)", NamedTextColor.GOLD, new TextDecoration[]{TextDecoration.BOLD}));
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

        // Shop rows use slots 18 to 52, which is at most 35 entries. Slot 53 is the back arrow,
        // and any shops past the 35th are not listed.
        for (int i = 0; i < Math.min(35, shops.size()); i++) {
            Shop s = shops.get(i);
            int stock = getChestStock(s);
            double modPct = s.modifierPercent();
            // Only zero and positive percents get a "+" prefix, because negative values already
            // carry their "-".
            inv.setItem(18 + i, createGuiItem(s.material(), "Shop #" + s.id() + " — " + s.amount() + "x " + s.material(), NamedTextColor.GOLD, "Mode: " + s.mode() + " | Final Price: " + economy.format(s.finalPrice()) + " (" + (modPct >= 0 ? "+" : "") + modPct + "%)", "Stock Left: " + stock + " items", "Coords: (" + s.cx() + ", " + s.cy() + ", " + s.cz() + ")", "👉 Left-Click: Manage this individual chest shop", "⚡ Right-Click: Warp directly to this chest!"));
        }
        inv.setItem(53, createGuiItem(Material.ARROW, "« Back to My Marketplaces", NamedTextColor.GRAY, "Return to Marketplace list"));
        p.openInventory(inv);
    }

    private void openServerCatalogGui(Player p, int page) throws SQLException {
        List<CatalogGroup> groups = getGroupedCatalogItems(p);
        CatalogFilter f = getFilter(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.SERVER_CATALOG, -1, null, page);
        // The page index is 0-based, and the title shows it 1-based.
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Server Market — Select Item (Page " + (page + 1) + ")", NamedTextColor.DARK_AQUA, new TextDecoration[]{TextDecoration.BOLD}));
        holder.setInventory(inv);
        // Pages hold 45 entries in slots 0 to 44. The bottom row (45 to 53) is kept for navigation
        // and the filter button.
        int start = page * 45;
        for (int i = 0; i < 45; i++) {
            if (start + i >= groups.size()) break;
            CatalogGroup g = groups.get(start + i);
            // Total stock is looked up per material for each group shown, separately from the
            // group's shop count.
            int totalStock = getTotalServerStockForMaterial(g.material());
            inv.setItem(i, createGuiItem(g.material(), g.material().name() + " (" + g.shopCount() + " Shop" + (g.shopCount() > 1 ? "s" : "") + ")", NamedTextColor.AQUA, "Matching Chest Shops: " + g.shopCount(), "Best Unit Price: " + economy.format(g.minUnitPrice()) + " per item", "Highest Unit Price: " + economy.format(g.maxUnitPrice()) + " per item", "Total Server Stock: " + totalStock + " items", "👉 Click to view all chest shops & prices for " + g.material().name() + "!"));
        }
        inv.setItem(45, createGuiItem(Material.ARROW, "« Back to Main Menu", NamedTextColor.GRAY, "Return to Dashboard"));
        // "Page " + page names the previous page in 1-based form. For example, on page index 2 it
        // reads "Page 2".
        if (page > 0) inv.setItem(48, createGuiItem(Material.PAPER, "« Previous Page", NamedTextColor.YELLOW, "Page " + page));
        inv.setItem(49, createGuiItem(Material.HOPPER, "🔍 Filter Catalog" + (f.isActive() ? " (ACTIVE)" : ""), f.isActive() ? NamedTextColor.GREEN : NamedTextColor.YELLOW, "Filter by Stock, Unit Price Range,", "Shop Owner, or Marketplace!"));
        // The next-page button appears only when entries remain past this page. For example, with
        // 90 groups, page 0 gets the button (45 < 90) and page 1 does not (90 < 90 is false).
        if ((page + 1) * 45 < groups.size()) inv.setItem(50, createGuiItem(Material.PAPER, "Next Page »", NamedTextColor.YELLOW, "Page " + (page + 2)));
        p.openInventory(inv);
    }

    private void openCatalogItemShopsGui(Player p, Material mat, int page) throws SQLException {
        List<Shop> shops = getShopsByMaterialSorted(mat, p);
        CatalogFilter f = getFilter(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.CATALOG_ITEM_SHOPS, -1, mat.name(), page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Shops Trading: " + mat.name() + " (Page " + (page + 1) + ")", NamedTextColor.DARK_AQUA, new TextDecoration[]{TextDecoration.BOLD}));
        holder.setInventory(inv);

        int start = page * 45;
        for (int i = 0; i < 45; i++) {
            if (start + i >= shops.size()) break;
            Shop s = shops.get(start + i);
            int stock = getChestStock(s);
            String managers = getCombinedManagersDisplay(s);
            // A null or blank marketplace both count as a standalone shop.
            String mpName = (s.marketplace() == null || s.marketplace().isBlank()) ? "None (Standalone)" : s.marketplace();
            // Managers and admins get the extra right-click lore line. Everyone else gets an empty
            // lore line in that position.
            boolean isManager = canManageShop(s, p) || p.hasPermission("shopmaster.admin");
            // A left-click warp is offered only when the shop belongs to a marketplace that exists
            // and has warping turned on. Standalone shops never offer it.
            boolean canBuyerWarp = false;
            if (s.marketplace() != null && !s.marketplace().isBlank()) {
                Marketplace mp = getMarketplaceByName(s.marketplace());
                if (mp != null && mp.warpEnabled() == 1) canBuyerWarp = true;
            }
            // Any mode other than "SELL" is shown as BUYING with the aqua colour.
            inv.setItem(i, createGuiItem(s.material(), "Shop #" + s.id() + " — " + s.amount() + "x for " + economy.format(s.finalPrice()), s.mode().equals("SELL") ? NamedTextColor.GREEN : NamedTextColor.AQUA, "Action: Shop is " + (s.mode().equals("SELL") ? "SELLING" : "BUYING"), "Unit Price: " + economy.format(s.unitPrice()) + " per item", "Stock Available: " + stock + " items", "Owner: " + s.ownerName() + " | Managers: " + managers, "Marketplace: " + mpName, "Coordinates: " + s.world() + " (" + s.cx() + ", " + s.cy() + ", " + s.cz() + ")", canBuyerWarp ? "✨ Left-Click: Warp to Marketplace '" + s.marketplace() + "'" : "🔒 Marketplace Warp Disabled by Owner", isManager ? "⚡ Right-Click (Owner/Manager): Warp directly to chest!" : ""));
        }
        inv.setItem(45, createGuiItem(Material.ARROW, "« Back to All Items", NamedTextColor.GRAY, "Return to Unique Items Catalog"));
        if (page > 0) inv.setItem(48, createGuiItem(Material.PAPER, "« Previous Page", NamedTextColor.YELLOW, "Page " + page));
        inv.setItem(49, createGuiItem(Material.HOPPER, "🔍 Filter Shops" + (f.isActive() ? " (ACTIVE)" : ""), f.isActive() ? NamedTextColor.GREEN : NamedTextColor.YELLOW, "Filter by Stock, Unit Price Range,", "Shop Owner, or Marketplace!"));
        if ((page + 1) * 45 < shops.size()) inv.setItem(50, createGuiItem(Material.PAPER, "Next Page »", NamedTextColor.YELLOW, "Page " + (page + 2)));
        p.openInventory(inv);
    }

    private void openCatalogFilterGui(Player p, String returnMaterial) {
        CatalogFilter f = getFilter(p);
        // The material key is stored as extraKey, so that leaving the filter screen can return to
        // the item page it came from.
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.CATALOG_FILTER, -1, returnMaterial, 0);
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("Catalog Search Filters", NamedTextColor.DARK_AQUA, new TextDecoration[]{TextDecoration.BOLD}));
        holder.setInventory(inv);
        // The switch covers every StockFilterMode. A new constant would need a label added here,
        // or this will not compile.
        String stockLabel = switch (f.stockMode) { case ALL -> "Show All (Including Empty)"; case IN_STOCK_ONLY -> "In-Stock Only (>= 1 Bundle)"; case MIN_AMOUNT -> "Minimum Stock >= " + f.minStock; };
        inv.setItem(10, createGuiItem(Material.CHEST, "Stock Filter: " + stockLabel, NamedTextColor.GREEN, "Left-Click: Cycle Stock Filter Mode", "Right-Click: Type Custom Minimum Stock"));
        // When only a maximum is set, the lower bound is shown as "$0". When only a minimum is
        // set, the upper bound is shown as "No Max".
        String priceLabel = (f.minUnitPrice == null && f.maxUnitPrice == null) ? "Any Price" : (f.minUnitPrice != null ? economy.format(f.minUnitPrice) : "$0") + " to " + (f.maxUnitPrice != null ? economy.format(f.maxUnitPrice) : "No Max");
        inv.setItem(12, createGuiItem(Material.GOLD_INGOT, "Unit Price Filter: " + priceLabel, NamedTextColor.GOLD, "Left-Click: Type Price Range (e.g. 10-50, 100+, -25)", "Right-Click: Clear Price Filter"));
        inv.setItem(14, createGuiItem(Material.PLAYER_HEAD, "Owner Filter: " + (f.ownerName == null ? "Any Owner" : f.ownerName), NamedTextColor.AQUA, "Left-Click: Type Owner Username", "Right-Click: Clear Owner Filter"));
        inv.setItem(16, createGuiItem(Material.BEACON, "Marketplace Filter: " + (f.marketplaceName == null ? "Any Marketplace" : f.marketplaceName), NamedTextColor.LIGHT_PURPLE, "Left-Click: Type Marketplace Name", "Right-Click: Clear Marketplace Filter"));
        inv.setItem(18, createGuiItem(Material.ARROW, "« Apply & Return to Catalog", NamedTextColor.YELLOW, "Return with your active filters"));
        inv.setItem(22, createGuiItem(Material.BARRIER, "Reset All Filters", NamedTextColor.RED, "Click to clear all active filters"));
        p.openInventory(inv);
    }

    private static final class ShopGuiHolder implements InventoryHolder {
        private final GuiType type;
        private final int shopId;
        private final String extraKey;
        private final int page;
        private Inventory inventory;

        /**
         * shopId is -1 for screens not tied to a single shop. extraKey carries the screen's
         * context: a marketplace name, a material name, or the material to return to. It is null
         * when the screen has none.
         */
        ShopGuiHolder(GuiType type, int shopId, String extraKey, int page) { this.type = type; this.shopId = shopId; this.extraKey = extraKey; this.page = page; }
        void setInventory(Inventory inventory) { this.inventory = inventory; }
        /**
         * This returns null until setInventory runs. The inventory has to be created with this
         * holder first, so every builder calls setInventory straight after createInventory.
         */
        @NotNull @Override public Inventory getInventory() { return inventory; }
    }

    private enum GuiType { MAIN_MENU, SHOP_OPTIONS, MY_SHOPS, MARKETPLACE_LIST, MARKETPLACE_MANAGE, SERVER_CATALOG, CATALOG_ITEM_SHOPS, CATALOG_FILTER }
}
