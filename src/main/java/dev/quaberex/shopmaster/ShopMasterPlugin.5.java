package dev.quaberex.shopmaster;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    private Connection db;

    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    // -----------------------------------------------------------------------
    // Enums and records
    // -----------------------------------------------------------------------

    private enum PromptType {
        CREATE_PRICE, EDIT_PRICE, EDIT_AMOUNT, CUSTOM_TRADE, PERCENT_MOD, TRUST_SHOP_PLAYER, TRANSFER_TARGET,
        MARKETPLACE_NAME,
        MARKETPLACE_PERCENT,
        TRUST_MP_PLAYER,
        FILTER_MIN_STOCK, FILTER_PRICE_RANGE, FILTER_OWNER, FILTER_MARKETPLACE
    }

    private enum StockFilterMode {
        ALL, IN_STOCK_ONLY, MIN_AMOUNT
    }

    private static final class CatalogFilter {

        StockFilterMode stockMode = StockFilterMode.ALL;

        /**
         * Used only when stockMode is MIN_AMOUNT.
         */
        int minStock = 1;

        /**
         * Null means there is no lower price bound.
         */
        Double minUnitPrice =
                null;

        /**
         * Null means there is no upper price bound.
         */
        Double maxUnitPrice =
                null;

        String ownerName =
                null;

        String marketplaceName =
                null;

        /**
         * These values must match the field initialisers above, so that a reset filter reads as
         * inactive.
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
         * Blank owner or marketplace names count as no filter. minStock alone never makes the
         * filter active; only stockMode does.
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
     * Marks an inventory as one of this plugin's menus and records what it shows. extraKey holds a
     * marketplace name or a material name, depending on type.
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

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public @NotNull Inventory getInventory() {
            // Returns null until setInventory is called, even though the method is declared
            // non-null.
            return inventory;
        }
    }

    /**
     * Mutable state for a chat prompt. Which fields are filled depends on type.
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

    private record CatalogGroup(
            Material material,
            int shopCount,
            double minUnitPrice,
            double maxUnitPrice) {
    }

    private record Marketplace(String name, String ownerUuid, String ownerName, String world,
                               int minX, int minZ, int maxX, int maxZ,
                               int warpEnabled, int keepInside,
                               double warpX, double warpY, double warpZ,
                               String allowedPlayers) {
    }

    private record Shop(
            int id, String world, int cx, int cy, int cz,
            String ownerUuid, String ownerName, String mode,
            Material material, int amount, double basePrice, double priceModifier,
            int floatingEnabled,
            String displayUuid, int signX, int signY, int signZ,
            String marketplace,
            String allowedPlayers,
            String transferTarget) {

        double finalPrice() {
            // Rounds base times modifier to cents and never goes below 0.01. For example, 10.00 ×
            // 0.85 gives 8.50, and 0.004 × 1.0 rounds to 0.00 and is raised to 0.01.
            return Math.max(0.01, Math.round((basePrice * priceModifier) * 100.0) / 100.0);
        }

        double unitPrice() {
            // This is the per-item price of the bundle, rounded to cents, with an amount of 0 or
            // less treated as 1. For example, 10.00 / 16 = 0.625 becomes 0.63.
            return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0;
        }

        double modifierPercent() {
            // Turns the modifier into a signed percent with one decimal place. For example, 0.85
            // gives -15.0 and 1.125 gives 12.5.
            return Math.round(((priceModifier - 1.0) * 1000.0)) / 10.0;
        }
    }

    /**
     * Holds at most one pending chat prompt per player, keyed by UUID. A new prompt overwrites the
     * old one.
     */
    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();

    // -----------------------------------------------------------------------
    // GUI click routing
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onGuiClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof ShopGuiHolder holder)) return;
        // Every click in one of these menus is cancelled before any other check, including clicks
        // in the player's own inventory below it, so nothing can be moved into or out of a menu.
        e.setCancelled(true);
        // Only players can trigger actions. The click has already been cancelled for everyone
        // else.
        if (!(e.getWhoClicked() instanceof Player p)) return;

        int slot = e.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's inventory. Those
        // clicks stay cancelled but trigger no action.
        if (slot < 0 || slot >= e.getInventory().getSize()) return;
        ItemStack current = e.getCurrentItem();
        // Clicks on empty or air slots do nothing.
        if (current == null || current.getType().isAir()) return;

        // Any database error in the branches below is reported to the player instead of being
        // thrown out of the event.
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
                    // The shop is reloaded by id, so the click acts on current data. If the shop
                    // has been deleted since the menu opened, the menu just closes.
                    Shop shop = getShopById(holder.shopId);
                    if (shop == null) {
                        p.closeInventory();
                        return;
                    }

                    // Permission is checked again on every click, because access may have been
                    // revoked while the menu was open.
                    if (!canManageShop(shop, p) && !p.hasPermission("shopmaster.admin")) {
                        p.closeInventory();
                        return;
                    }

                    // Admins count as owners here. Managers who pass the check above can change
                    // prices, amount, mode and display, but not managers, transfer, removal or the
                    // marketplace link.
                    boolean isOwner = shop.ownerUuid().equals(p.getUniqueId().toString()) || p.hasPermission("shopmaster.admin");

                    if (slot == 9) adjustShopModifierStep(p, shop, -0.25);
                    else if (slot == 10) adjustShopModifierStep(p, shop, -0.1);
                    else if (slot == 11) adjustShopModifierStep(p, shop, -0.05);
                    else if (slot == 13) setShopModifier(p, shop, 1.00);
                    else if (slot == 15) adjustShopModifierStep(p, shop, 0.05);
                    else if (slot == 16) adjustShopModifierStep(p, shop, 0.1);
                    else if (slot == 17) adjustShopModifierStep(p, shop, 0.25);
                    else if (slot == 19) {
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.EDIT_PRICE, "Type the new base price in chat (or 'cancel'):");
                    } else if (slot == 20) {
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.PERCENT_MOD, "Type discount (-) or markup (+) percentage in chat (e.g. -15 or +20):");
                    } else if (slot == 21) {
                        p.closeInventory();
                        startShopPrompt(p, shop.id(), PromptType.EDIT_AMOUNT, "Type the new bundle size (1-" + shop.material().getMaxStackSize() + ") in chat:");
                    } else if (slot == 22) {
                        // Any mode other than "SELL", including "BUY", switches to "SELL".
                        String nextMode = shop.mode().equals("SELL") ? "BUY" : "SELL";
                        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET mode=? WHERE id=?")) {
                            ps.setString(1, nextMode);
                            ps.setInt(2, shop.id());
                            ps.executeUpdate();
                        }
                        playSettingChangedSound(p);
                        // The row is read back after the update so the sign, the display and the
                        // reopened menu all show the new value.
                        Shop updated = updateSignAndDisplay(getShopById(shop.id()));
                        openShopOptionsGui(p, updated);
                    } else if (slot == 23) {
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

                        p.closeInventory();
                        // Sign and display are cleared using the record already loaded. The
                        // database row is deleted afterwards.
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
                        // Only owners or admins, and only when the shop belongs to a marketplace.
                        if (isOwner && shop.marketplace() != null) openMarketplaceManageGui(p, shop.marketplace());
                    }
                }

                case MY_SHOPS -> {
                    if (slot == 45) openMainGui(p);
                    else if (slot == 48 && holder.page > 0) openMyShopsGui(p, holder.page - 1);
                    else if (slot == 50) openMyShopsGui(p, holder.page + 1);
                    else if (slot < 45) {
                        // The list is rebuilt on every click, and the slot is mapped onto that
                        // fresh list.
                        List<Shop> shops = getAccessibleShops(p);
                        // Each page shows 45 shops in slots 0-44, and the bottom row holds the
                        // controls. Page 2, slot 3 maps to index 93.
                        int idx = holder.page * 45 + slot;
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

                case MARKETPLACE_LIST -> {
                    if (slot == 18) openMainGui(p);
                    else if (slot == 22) {
                        p.closeInventory();
                        startMarketplaceFromClaimedLand(p);
                    } else if (slot == 11 || slot == 13 || slot == 15) {
                        // Maps slots 11, 13 and 15 to indexes 0, 1 and 2, so only the first three
                        // marketplaces the player owns can be opened from here.
                        int idx = (slot - 11) / 2;
                        List<Marketplace> owned = getMarketplacesByOwner(p.getUniqueId().toString());
                        if (idx < owned.size()) {
                            openMarketplaceManageGui(p, owned.get(idx).name());
                        }
                    }
                }

                case MARKETPLACE_MANAGE -> {
                    Marketplace mp = getMarketplaceByName(holder.extraKey);
                    if (mp == null) {
                        p.closeInventory();
                        return;
                    }
                    // Only the marketplace owner or an admin may use this menu. Shop managers are
                    // not enough.
                    if (!mp.ownerUuid().equals(p.getUniqueId().toString()) && !p.hasPermission("shopmaster.admin")) {
                        p.closeInventory();
                        return;
                    }

                    // Marketplace-wide price steps are ±10%, coarser than the per-shop steps.
                    if (slot == 0) adjustMarketplaceModifierStep(p, mp.name(), -0.10);
                    else if (slot == 1) resetMarketplaceModifiers(p, mp.name());
                    else if (slot == 2) adjustMarketplaceModifierStep(p, mp.name(), 0.10);
                    else if (slot == 3) {
                        p.closeInventory();
                        // The prompt carries only the marketplace name. No shop id or location is
                        // set, and the new action replaces any earlier pending prompt for this
                        // player.
                        PendingAction pa = new PendingAction();
                        pa.type = PromptType.MARKETPLACE_PERCENT;
                        pa.extraData = mp.name();
                        pendingActions.put(p.getUniqueId(), pa);
                        p.sendMessage(PREFIX.append(Component.text("Type collective discount (-) or markup (+) % for all shops in '" + mp.name() + "':", NamedTextColor.YELLOW)));
                    } else if (slot == 4) {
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
                        // The player must be in the marketplace's world and within its block X/Z
                        // bounds, edges included. Height is not checked.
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
                        // The marketplace row is deleted first, and its shops are then unlinked by
                        // setting their marketplace to NULL. The shops themselves are kept.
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
                        // Slots 18-52 list up to 35 shops with no paging, so any shops past the
                        // 35th cannot be reached here.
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

                    // For this menu, extraKey holds the Material constant name stored when the
                    // menu was opened.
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

                            // Right-click warps to the chest only for managers and admins.
                            // Everyone else falls through to the marketplace warp or the
                            // coordinates message.
                            if (e.isRightClick() && (canManageShop(s, p) || p.hasPermission("shopmaster.admin"))) {

                                p.closeInventory();

                                warpOwnerToChest(p, s);

                            } else if (s.marketplace() != null && !s.marketplace().isBlank()) {

                                p.closeInventory();

                                warpPlayerToMarketplace(p, s.marketplace());

                            } else {

                                playErrorSound(p);

                                // Shops outside a marketplace cannot be warped to by buyers, so
                                // only their location is shown.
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

                        // Left-click cycles ALL → IN_STOCK_ONLY → MIN_AMOUNT → ALL. The minimum
                        // count itself is set by right-click.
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

                            // Right-click clears both price bounds together.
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

                        // extraKey is null or blank when the filter was opened from the full
                        // catalog, and otherwise holds the material name to go back to.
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

                        // Restores every field to its default but keeps the same filter object for
                        // this player.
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
            // The raw SQL error message is shown to the player.
            p.sendMessage(PREFIX.append(Component.text("Database error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

}
