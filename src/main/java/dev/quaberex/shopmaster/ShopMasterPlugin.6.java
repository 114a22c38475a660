package dev.quaberex.shopmaster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    private Connection db;
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    // ─────────────────────────────────────────────────────────────────────────────
    // Object Records
    // ─────────────────────────────────────────────────────────────────────────────
    private enum PromptType {
        CREATE_PRICE, EDIT_PRICE, EDIT_AMOUNT, CUSTOM_TRADE, PERCENT_MOD,
        TRUST_SHOP_PLAYER, TRANSFER_TARGET, MARKETPLACE_NAME, MARKETPLACE_PERCENT,
        TRUST_MP_PLAYER, FILTER_MIN_STOCK, FILTER_PRICE_RANGE, FILTER_OWNER, FILTER_MARKETPLACE
    }

    private static class PendingAction {
        PromptType type; String world; int cx, cy, cz;
        Material material; int amount; String mode; int shopId; String extraData;
    }

    private record VisitorSession(String marketplaceName, org.bukkit.Location returnLocation) {}

    private record Marketplace(String name, String ownerUuid, String ownerName, String world,
                               int minX, int minZ, int maxX, int maxZ,
                               int warpEnabled, int keepInside, double warpX, double warpY, double warpZ,
                               String allowedPlayers) {}

    private record Shop(int id, String world, int cx, int cy, int cz,
                         String ownerUuid, String ownerName, String mode, Material material,
                         int amount, double basePrice, double priceModifier,
                         int floatingEnabled, String displayUuid, int signX, int signY, int signZ,
                         String marketplace, String allowedPlayers, String transferTarget) {

        /**
         * Rounds to whole cents and never goes below 0.01. For example, base 10.00 × modifier 1.25
         * gives 12.50, and base 0.004 × 1.0 rounds to 0.00, so it becomes 0.01.
         */
        double finalPrice() { return Math.max(0.01, Math.round(basePrice * priceModifier * 100.0) / 100.0); }
        /**
         * An amount below 1 is divided as 1. For example, 12.50 for 64 items gives 0.1953, shown
         * as 0.20.
         */
        double unitPrice() { return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0; }
        /**
         * Gives the modifier as a signed percent with one decimal. For example, 1.25 gives 25.0
         * and 1.125 gives 12.5.
         */
        double modifierPercent() { return Math.round((priceModifier - 1.0) * 1000.0) / 10.0; }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // In-Memory Thread-Safe State Cache
    // ─────────────────────────────────────────────────────────────────────────────
    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();
    private final Map<UUID, VisitorSession> activeVisitors = new ConcurrentHashMap<>();
    private final Set<UUID> customerTestMode = ConcurrentHashMap.newKeySet();

    // ─────────────────────────────────────────────────────────────────────────────
    // Prompt Utility Helpers
    // ─────────────────────────────────────────────────────────────────────────────
    private void startShopPrompt(Player p, int shopId, PromptType type, String promptMsg) {
        PendingAction pa = new PendingAction();
        pa.type = type;
        pa.shopId = shopId;
        // Starting a prompt replaces any prompt the player already has pending.
        pendingActions.put(p.getUniqueId(), pa);
        p.sendMessage(PREFIX.append(Component.text(promptMsg, NamedTextColor.YELLOW)));
    }

    private void startFilterPrompt(Player p, PromptType type, String returnMaterial, String promptMsg) {
        PendingAction pa = new PendingAction();
        pa.type = type;
        pa.extraData = returnMaterial;
        // The material to return to is kept in extraData for the filter handler.
        pendingActions.put(p.getUniqueId(), pa);
        p.sendMessage(PREFIX.append(Component.text(promptMsg, NamedTextColor.YELLOW)));
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Advanced Pricing Steps and Modifiers
    // ─────────────────────────────────────────────────────────────────────────────
    private void adjustShopModifierStep(Player p, Shop shop, double delta) throws SQLException {
        double nextMod = Math.round((shop.priceModifier() + delta) * 100.0) / 100.0;
        // Rounding to hundredths before clamping keeps repeated steps from drifting. The modifier
        // always stays within 0.05 to 10.0, so 0.10 minus 0.10 becomes 0.05.
        nextMod = Math.clamp(nextMod, 0.05, 10.0);
        setShopModifier(p, shop, nextMod);
    }

    private void setShopModifier(Player p, Shop shop, double nextMod) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=? WHERE id=?")) {
            ps.setDouble(1, nextMod);
            ps.setInt(2, shop.id());
            ps.executeUpdate();
        }
        playSettingChangedSound(p);
        // Shop is an immutable record that still holds the old modifier, so the row is read again
        // before the sign and GUI are refreshed.
        Shop updated = updateSignAndDisplay(getShopById(shop.id()));
        openShopOptionsGui(p, updated);
    }

    private void adjustMarketplaceModifierStep(Player p, String mpName, double delta) throws SQLException {
        List<Shop> shops = getShopsByMarketplace(mpName);
        for (Shop s : shops) {
            // Each shop steps from its own modifier, so different modifiers stay different. Each
            // update runs as its own statement.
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

    private void resetMarketplaceModifiers(Player p, String mpName) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=1.0 WHERE marketplace=?")) {
            ps.setString(1, mpName);
            ps.executeUpdate();
        }
        // Shops are read after the reset, so the signs show the 1.0 modifier.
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
        if (!canManageShop(shop, p) && !p.hasPermission("shopmaster.admin")) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Only the shop owner or manager can warp directly to an individual chest shop!", NamedTextColor.RED)));
            return;
        }
        org.bukkit.World w = Bukkit.getWorld(shop.world());
        // An unloaded or unknown world ends the warp without any message.
        if (w == null) return;
        org.bukkit.Location target = new org.bukkit.Location(w, shop.cx() + 0.5, shop.cy() + 1.0, shop.cz() + 0.5);
        p.teleport(target);
        playWarpSound(p);
        p.sendMessage(PREFIX.append(Component.text("Teleported directly to your Shop #" + shop.id() + " (" + shop.material() + ")!", NamedTextColor.GREEN)));
    }

    private void warpPlayerToMarketplace(Player p, String mpName) throws SQLException {
        Marketplace mp = getMarketplaceByName(mpName);
        if (mp == null) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Marketplace '" + mpName + "' does not exist.", NamedTextColor.RED)));
            return;
        }

        // Anyone can warp when warping is enabled. When it is not, only managers or admins can.
        if (mp.warpEnabled() != 1 && !canManageMarketplace(mp, p) && !p.hasPermission("shopmaster.admin")) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("The owner of Marketplace '" + mpName + "' has not enabled public warping.", NamedTextColor.RED)));
            return;
        }

        org.bukkit.World w = Bukkit.getWorld(mp.world());
        if (w == null) return;

        org.bukkit.Location origin = p.getLocation().clone();
        VisitorSession existing = activeVisitors.get(p.getUniqueId());
        // A player who is already a visitor keeps the first stored return point, so chained warps
        // still lead back to where the first locked warp started.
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
            // Plot centre plus 0.5 lands in the middle of a block. For example, minX 0 and maxX 10
            // give 5.5.
            double cx = (mp.minX() + mp.maxX()) / 2.0 + 0.5;
            double cz = (mp.minZ() + mp.maxZ()) / 2.0 + 0.5;
            target = new org.bukkit.Location(w, cx, w.getHighestBlockYAt((int) cx, (int) cz) + 1.0, cz);
        }

        // Every target is forced inside the plot, including custom points and shop positions. For
        // example, minX 0 and maxX 10 allow x from 0.5 to 10.5.
        target.setX(Math.clamp(target.getX(), mp.minX() + 0.5, mp.maxX() + 0.5));
        target.setZ(Math.clamp(target.getZ(), mp.minZ() + 0.5, mp.maxZ() + 0.5));

        // Only players who cannot manage the marketplace and lack admin permission are locked in.
        boolean locked = mp.keepInside() == 1 && !canManageMarketplace(mp, p) && !p.hasPermission("shopmaster.admin");
        if (locked) {
            // The session is stored both before and after the teleport, so it exists while the
            // teleport is handled and after it completes.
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

    private void leaveVisitedMarketplace(Player p) {
        // Removing the session also ends the lock. A missing session means the player was never
        // locked in.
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
        // Chest blocks are gathered now, while the holder is available. The sign refresh runs on a
        // later tick, after the close has finished.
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

            // Test mode shows the customer menu even to owners and admins.
            if (customerTestMode.contains(p.getUniqueId())) {
                e.setCancelled(true);
                sendCustomerChatMenu(p, shops.getFirst());
                return;
            }

            // For a double chest, managing any of its shops grants direct access.
            boolean allowed = p.hasPermission("shopmaster.admin") || shops.stream().anyMatch(s -> canManageShop(s, p));
            if (!allowed) {
                e.setCancelled(true);
                sendCustomerChatMenu(p, shops.getFirst());
            }
        } catch (SQLException ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player p = e.getPlayer();
        try {
            // Shop signs are checked before chests, so a sign break never reaches the chest logic.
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
                // The break is cancelled even for the owner. The shop must be removed through the
                // GUI first.
                e.setCancelled(true);
                playErrorSound(p);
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
        // Returning true takes the block out of the explosion. Shop chests, shop signs, and any
        // block whose lookup fails survive.
        e.blockList().removeIf(b -> {
            try {
                if (b.getState() instanceof org.bukkit.block.Chest) return !getShopsConnectedToChest(b).isEmpty();
                if (b.getState() instanceof org.bukkit.block.Sign) return getShopBySignBlock(b) != null;
            } catch (SQLException ex) { return true; }
            return false;
        });
    }

    /**
     * The chat event fires off the main thread, which is why the prompt maps are concurrent.
     * LOWEST priority cancels the message before later handlers see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(io.papermc.paper.event.player.AsyncChatEvent e) {
        Player p = e.getPlayer();
        PendingAction pa = pendingActions.get(p.getUniqueId());
        if (pa == null) return;

        // While a prompt is pending, no chat message from that player is broadcast, including
        // "cancel".
        e.setCancelled(true);
        String msg = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(e.message()).trim();
        // Input is trimmed and compared case-insensitively, so " Exit " also cancels.
        if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("exit")) {
            pendingActions.remove(p.getUniqueId());
            p.sendMessage(PREFIX.append(Component.text("Action cancelled.", NamedTextColor.GRAY)));
            return;
        }

        // Handling moves to the main thread for Bukkit calls. The pending entry is still present
        // at this point.
        Bukkit.getScheduler().runTask(this, () -> handleChatInput(p, pa, msg));
    }
}
