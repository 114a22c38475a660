package dev.quaberex.shopmaster;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    private enum GuiType {
        MAIN_MENU, SHOP_OPTIONS, MY_SHOPS, MARKETPLACE_LIST, MARKETPLACE_MANAGE, SERVER_CATALOG, CATALOG_ITEM_SHOPS, CATALOG_FILTER
    }

    /**
     * Marks which menu an open inventory belongs to, with its shop, key and page. Clicks can then
     * be traced back to that menu.
     */
    private static final class ShopGuiHolder implements InventoryHolder {
        private final GuiType type;
        private final int shopId;
        private final String extraKey;
        private final int page;
        /**
         * Stays null until setInventory is called. createInventory needs the holder before the
         * inventory exists, so the holder can't get it in its constructor.
         */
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
     * returnLocation is where the player is sent on leaving the marketplace.
     */
    private record VisitorSession(String marketplaceName, Location returnLocation) {}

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
         * Rounds the modified price to whole cents and never goes below 0.01, so a shop can't be
         * set to trade for free. For example, base 10.00 × modifier 0.75 gives 7.50, and base
         * 0.004 × 1.0 rounds to 0.00 and is raised to 0.01.
         */
        double finalPrice() {
            double p = basePrice * priceModifier;
            return Math.max(0.01, Math.round(p * 100.0) / 100.0);
        }

        /**
         * This is the per-item price of one bundle, rounded to cents. An amount of zero or less
         * counts as 1, so there is no division by zero. For example, 7.50 for a bundle of 16 gives
         * 0.46875, which rounds to 0.47.
         */
        double unitPrice() {
            double p = finalPrice();
            return Math.round((p / Math.max(1, amount)) * 100.0) / 100.0;
        }

        /**
         * Turns the multiplier into a signed percent with one decimal, so 0.875 gives -12.5 and
         * 1.10 gives 10.0. A modifier of exactly 1.0 gives 0.0, which the menus treat as no
         * markup.
         */
        double modifierPercent() {
            return Math.round((priceModifier - 1.0) * 1000.0) / 10.0;
        }
    }

    private Economy economy;
    /**
     * Keyed by player UUID. It lives in a concurrent map so entries can be read and removed from
     * different threads.
     */
    private final Map<UUID, VisitorSession> activeVisitors = new ConcurrentHashMap<>();

    private void sendCustomerChatMenu(Player p, Shop shop) {
        int currentStock = getChestStock(shop);
        double finalPrice = shop.finalPrice();
        double modPct = shop.modifierPercent();
        // modPct already carries its minus sign, so a discount shows as " (-12.5% OFF!)". A
        // modifier of zero shows no badge.
        String modBadge = modPct < 0 ? " (" + modPct + "% OFF!)" : (modPct > 0 ? " (+" + modPct + "%)" : "");
        String managers = getCombinedManagersDisplay(shop);

        // Interactive Hoverable Item Preview Tooltip
        Component itemPreview = buildItemPreviewComponent(shop.material(), shop.amount(), currentStock, shop.basePrice(), shop.priceModifier());

        // A SELL shop sells to the customer, so the button says Buy. Every other mode value is
        // shown as Sell.
        String verb = shop.mode().equals("SELL") ? "Buy" : "Sell";
        
        Component b1 = Component.text("[" + verb + " 1x (" + economy.format(finalPrice) + ")]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/sm trade " + shop.id() + " 1"));
        
        // This is the price of five bundles, each at the rounded finalPrice. It is not rounded
        // again.
        Component b5 = Component.text("[" + verb + " 5x (" + economy.format(finalPrice * 5) + ")]", NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.runCommand("/sm trade " + shop.id() + " 5"));
        
        Component custom = Component.text("[Custom Amount]", NamedTextColor.AQUA)
                .clickEvent(ClickEvent.runCommand("/sm customtrade " + shop.id()));
        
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

    private Component buildItemPreviewComponent(Material mat, int amount, int stock, double basePrice, double modifier) {
        Component hover = Component.text("Item Preview\n", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.text("Material: ", NamedTextColor.GRAY)).append(Component.text(mat.name() + "\n", NamedTextColor.WHITE))
                .append(Component.text("Bundle Size: ", NamedTextColor.GRAY)).append(Component.text(amount + "x per trade\n", NamedTextColor.YELLOW))
                .append(Component.text("Max Stack: ", NamedTextColor.GRAY)).append(Component.text(mat.getMaxStackSize() + "\n", NamedTextColor.AQUA));
        
        // The Final Price line here is basePrice × modifier taken straight from the arguments, not
        // finalPrice(). It skips the cent rounding and the 0.01 floor, so it can differ slightly
        // from the chat buttons. With a base price of zero or less, both price lines are left out.
        if (basePrice > 0) {
            hover = hover.append(Component.text("Base Price: ", NamedTextColor.GRAY)).append(Component.text(economy.format(basePrice) + "\n", NamedTextColor.GOLD))
                    .append(Component.text("Final Price: ", NamedTextColor.GRAY)).append(Component.text(economy.format(basePrice * modifier) + "\n", NamedTextColor.GREEN));
        }
        // A negative stock value is shown as "Setting up..." instead of a count.
        hover = hover.append(Component.text("Chest Stock: ", NamedTextColor.GRAY)).append(Component.text(stock >= 0 ? stock + " items" : "Setting up...", NamedTextColor.WHITE));
        
        return Component.text("[🔍 Preview: " + amount + "x " + mat.name() + "]", NamedTextColor.LIGHT_PURPLE)
                .hoverEvent(HoverEvent.showText(hover));
    }

    /**
     * Builds a named menu icon. Null or empty lore lines are dropped, so callers can pass optional
     * lines. Italics are turned off because the client draws custom names and lore in italics by
     * default.
     */
    private ItemStack createGuiItem(Material mat, String title, NamedTextColor color, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta() is null for materials like AIR; the item then comes back with no name or
        // lore.
        if (meta != null) {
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

    private void openMainGui(Player p) throws SQLException {
        // shopId is -1 for menus that aren't tied to a single shop.
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MAIN_MENU, -1, null, 0);
        // 27 slots (three rows), so the indices used below must stay within 0–26.
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("ShopMaster Dashboard", NamedTextColor.GOLD, TextDecoration.BOLD));
        holder.setInventory(inv);

        int myShops = getPlayerShopCount(p.getUniqueId().toString());
        int maxShops = getPlayerMaxShops(p.getUniqueId().toString());
        int myMps = getMarketplacesByOwner(p.getUniqueId().toString()).size();

        inv.setItem(11, createGuiItem(Material.COMPASS, "🌐 Global Server Shop Catalog", NamedTextColor.AQUA, "Browse all unique items for sale on the server!", "Click any item to compare all chest shops,", "filter by stock/price/owner, and warp."));
        inv.setItem(13, createGuiItem(Material.CHEST, "📦 My Chest Shops & Shared Shops", NamedTextColor.GREEN, "Owned Shops: " + myShops + " / " + maxShops + " limit", "Manage or warp directly to any chest shop", "you own or manage."));
        // The limit of 3 marketplaces is written into this label, not read from the player's
        // limit.
        inv.setItem(15, createGuiItem(Material.GOLD_BLOCK, "🏛 My Marketplaces (" + myMps + "/3)", NamedTextColor.GOLD, "Manage up to 3 Marketplaces.", "Adjust collective prices, share access,", "toggle warping, and set visitor boundary rules."));
        inv.setItem(22, createGuiItem(Material.EMERALD_BLOCK, "🏛 Make Claimed Land a Marketplace", NamedTextColor.YELLOW, "Stand inside your claimed land and click here", "to convert your land claim into a Marketplace!"));

        if (activeVisitors.containsKey(p.getUniqueId())) {
            VisitorSession vs = activeVisitors.get(p.getUniqueId());
            inv.setItem(26, createGuiItem(Material.OAK_DOOR, "🚪 Leave Marketplace '" + vs.marketplaceName() + "'", NamedTextColor.RED, "Click to exit the marketplace boundary", "and return to your previous location."));
        }

        p.openInventory(inv);
    }

    private void openShopOptionsGui(Player p, Shop shop) {
        // The admin permission skips the manager check.
        if (!canManageShop(shop, p) && !p.hasPermission("shopmaster.admin")) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("You do not have manager access to Shop #" + shop.id() + ".", NamedTextColor.RED)));
            return;
        }

        // Admins count as owners here. For a plain manager, the owner-only buttons are still
        // placed, but greyed and marked locked.
        boolean isActualOwner = shop.ownerUuid().equals(p.getUniqueId().toString()) || p.hasPermission("shopmaster.admin");

        // extraKey carries the shop's marketplace name, or null.
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.SHOP_OPTIONS, shop.id(), shop.marketplace(), 0);
        // 45 slots (five rows), indices 0–44. Slot 44 is the last one.
        Inventory inv = Bukkit.createInventory(holder, 45, Component.text("Shop #" + shop.id() + " Settings (" + shop.material() + ")", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
        holder.setInventory(inv);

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
        inv.setItem(22, createGuiItem(shop.mode().equals("SELL") ? Material.EMERALD_BLOCK : Material.LAPIS_BLOCK, "Toggle Mode: " + shop.mode(), NamedTextColor.GREEN, "Click to switch between SELL and BUY."));
        // floatingEnabled is stored as an int, and only 1 means on.
        inv.setItem(23, createGuiItem(shop.floatingEnabled() == 1 ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME, "Floating Display: " + (shop.floatingEnabled() == 1 ? "ON" : "OFF"), NamedTextColor.LIGHT_PURPLE, "Click to toggle the hovering item", "above this chest shop."));
        inv.setItem(24, createGuiItem(Material.BOOK, "View Sales History & Transactions", NamedTextColor.GREEN, "Click to print recent transactions in chat."));

        // Owner Only tools
        inv.setItem(29, createGuiItem(Material.PLAYER_HEAD, "Share Shop (Manage Managers)", isActualOwner ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY, 
                "Shop Managers: " + (shop.allowedPlayers().isBlank() ? "None" : shop.allowedPlayers()),
                isActualOwner ? "Click to add/remove a manager for this chest shop." : "🔒 Only the Shop Owner can change managers."));
        inv.setItem(31, createGuiItem(Material.SUNFLOWER, "Transfer Revenue Recipient", isActualOwner ? NamedTextColor.AQUA : NamedTextColor.DARK_GRAY, 
                "Current Recipient: " + (shop.transferTarget() == null || shop.transferTarget().isBlank() ? "Self (" + shop.ownerName() + ")" : shop.transferTarget()),
                isActualOwner ? "Click to forward sales earnings to another player." : "🔒 Only the Shop Owner can change revenue routing."));
        inv.setItem(33, createGuiItem(Material.BARRIER, "Remove Chest Shop", isActualOwner ? NamedTextColor.RED : NamedTextColor.DARK_GRAY, 
                isActualOwner ? "Click to unregister this shop and remove its sign." : "🔒 Only the Shop Owner can delete this shop."));

        inv.setItem(36, createGuiItem(Material.ARROW, "« Back to My Shops", NamedTextColor.GRAY, "Return to your shops list."));
        inv.setItem(40, createGuiItem(Material.ENDER_PEARL, "⚡ Warp Directly to This Chest", NamedTextColor.AQUA, "Coords: " + shop.world() + " (" + shop.cx() + ", " + shop.cy() + ", " + shop.cz() + ")", "Click to teleport directly to this chest shop!"));

        // The marketplace shortcut only appears for an owner or admin whose shop belongs to a
        // marketplace.
        if (isActualOwner && shop.marketplace() != null) {
            inv.setItem(44, createGuiItem(Material.GOLD_BLOCK, "Open Marketplace: " + shop.marketplace(), NamedTextColor.GOLD, "Click to manage the entire Marketplace."));
        }

        p.openInventory(inv);
    }

    private void openMyShopsGui(Player p, int page) throws SQLException {
        List<Shop> accessibleShops = getAccessibleShops(p);
        ShopGuiHolder holder = new ShopGuiHolder(GuiType.MY_SHOPS, -1, null, page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("My Owned & Managed Chest Shops", NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
        holder.setInventory(inv);

        // Each page shows 45 shops in slots 0–44, and the bottom row (45–53) holds the navigation.
        // With 100 shops, page 1 shows entries 45–89 and offers Next because 90 < 100. Page 2
        // shows 90–99 and has no Next.
        int start = page * 45;
        for (int i = 0; i < 45 && start + i < accessibleShops.size(); i++) {
            Shop s = accessibleShops.get(start + i);
            // Unlike the settings menu, admins are not counted as owners here; only a matching
            // UUID shows the Owner role.
            boolean isOwner = s.ownerUuid().equals(p.getUniqueId().toString());
            // Chest stock is looked up once for every shop on the page each time the menu opens.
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
            // The shown page numbers start at 1: from page index 1 this says "Go to page 1", and
            // Next says page + 2.
            inv.setItem(48, createGuiItem(Material.PAPER, "« Previous Page", NamedTextColor.YELLOW, "Go to page " + page));
        }
        if ((page + 1) * 45 < accessibleShops.size()) {
            inv.setItem(50, createGuiItem(Material.PAPER, "Next Page »", NamedTextColor.YELLOW, "Go to page " + (page + 2)));
        }

        p.openInventory(inv);
    }

}
