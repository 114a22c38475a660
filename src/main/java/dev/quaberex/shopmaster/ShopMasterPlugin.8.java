package dev.quaberex.shopmaster;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    private Economy economy;
    private Connection db;
    private NamespacedKey displayShopKey;

    private record Shop(
            int id, String world, int cx, int cy, int cz, String ownerUuid, String ownerName,
            String mode, Material material, int amount, double basePrice, double priceModifier,
            int floatingEnabled, String displayUuid, int signX, int signY, int signZ,
            String marketplace, String allowedPlayers, String transferTarget
    ) {
        /**
         * Rounds base × modifier to cents with a floor of 0.01, e.g. 10 × 1.255 = 12.55, while
         * 0.004 × 1 would round to 0.00 and become 0.01.
         */
        double finalPrice() { return Math.max(0.01, Math.round((basePrice * priceModifier) * 100.0) / 100.0); }
        /**
         * Per-item price from the rounded batch price, e.g. 10.00 / 3 = 3.33. An amount of 0 or
         * less is divided as 1.
         */
        double unitPrice() { return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0; }
        /**
         * Percent change to one decimal, e.g. 1.5 gives 50.0 and 0.875 gives -12.5.
         */
        double modifierPercent() { return Math.round((priceModifier - 1.0) * 1000.0) / 10.0; }
    }

    // ==========================================
    // TESTER MODE STATE
    // ==========================================
    private final Set<java.util.UUID> customerTestMode = ConcurrentHashMap.newKeySet();

    // ==========================================
    // DYNAMIC PRICING & MULTI-BUY TRADE ENGINE
    // ==========================================
    private void transact(Player customer, Shop shop, int batches) {
        // Anyone who can manage the shop may only trade with it while in customer test mode.
        if (canManageShop(shop, customer) && !customerTestMode.contains(customer.getUniqueId())) {
            playErrorSound(customer);
            customer.sendMessage(PREFIX.append(Component.text("You manage this shop! Type '/sm customer' to test buying/selling as a customer.", NamedTextColor.YELLOW)));
            return;
        }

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
        // Revenue goes to the transfer target, looked up by name, when one is set. Otherwise it
        // goes to the owner. Buy-mode payouts still come from the owner's balance.
        OfflinePlayer revenueRecipient = (shop.transferTarget() != null && !shop.transferTarget().isBlank())
                ? Bukkit.getOfflinePlayer(shop.transferTarget()) : owner;

        if (shop.mode().equals("SELL")) {
            // Customer wants to BUY items -> Remove items from CHEST and PAY OWNER (or transfer target)
            int available = count(stock, shop.material());
            // Every check runs before any money or items move, so a rejected trade leaves nothing
            // changed.
            if (available < totalItems) {
                playOutOfStockSound(customer);
                customer.sendMessage(PREFIX.append(Component.text("Out of stock! Available: " + available + " items.", NamedTextColor.RED)));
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

            // Money is taken first. If the withdrawal fails, the method returns before any items
            // move.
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

            // In buy mode the owner pays the customer, so the owner's balance is checked and
            // withdrawn rather than the transfer target's.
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
        } catch (SQLException ignored) {}

        // Effects and Notifications
        playSuccessTradeSound(customer);
        customer.sendMessage(PREFIX.append(Component.text("Traded " + totalItems + "x " + shop.material() + " for " + economy.format(totalPrice) + "!", NamedTextColor.GREEN)));

        Player onlineOwner = Bukkit.getPlayer(UUID.fromString(shop.ownerUuid()));
        // The owner is told only when online and not the trader, for example when trading in test
        // mode.
        if (onlineOwner != null && !onlineOwner.getUniqueId().equals(customer.getUniqueId())) {
            playSettingChangedSound(onlineOwner);
            onlineOwner.sendMessage(PREFIX.append(Component.text(customer.getName() + " traded " + totalItems + "x " + shop.material() + " (" + economy.format(totalPrice) + ") at Shop #" + shop.id() + ".", NamedTextColor.YELLOW)));
        }

        // Refresh UI stats
        World w = Bukkit.getWorld(shop.world());
        // Every shop on this chest shares its stock, so all of their signs and displays are
        // refreshed, not just this one.
        if (w != null) { try { for (Shop s : getShopsConnectedToChest(w.getBlockAt(shop.cx(), shop.cy(), shop.cz()))) updateSignAndDisplay(s); } catch (SQLException ignored) {} }
        alertEmpty(shop, stock);
    }

    private void showShopHistory(Player p, Shop shop) throws SQLException {
        p.sendMessage(Component.text("=== Shop #" + shop.id() + " (" + shop.material() + ") Sales History ===", NamedTextColor.GOLD, TextDecoration.BOLD));
        // COALESCE makes the totals read 0 instead of NULL when the shop has no transactions.
        try (PreparedStatement sum = db.prepareStatement("SELECT COUNT(*) n, COALESCE(SUM(total),0) gross, COALESCE(SUM(amount),0) items FROM transactions WHERE shop_id=?")) {
            sum.setInt(1, shop.id()); 
            try (ResultSet rs = sum.executeQuery()) {
                if (rs.next()) p.sendMessage(Component.text("Total Trades: ", NamedTextColor.GRAY).append(Component.text(rs.getLong("n") + " | ", NamedTextColor.WHITE)).append(Component.text("Items: ", NamedTextColor.GRAY)).append(Component.text(rs.getLong("items") + " | ", NamedTextColor.WHITE)).append(Component.text("Volume: ", NamedTextColor.GRAY)).append(Component.text(economy.format(rs.getDouble("gross")), NamedTextColor.GOLD)));
            }
        }
        // Highest ids first gives the five newest rows.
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
     * Rebuilds the sign and the floating item for one shop. It returns the shop re-read from the
     * database, or the passed shop if the world, the chest or the re-read is missing.
     */
    private Shop updateSignAndDisplay(Shop shop) {
        if (shop == null) return null;
        World w = Bukkit.getWorld(shop.world());
        if (w == null) return shop;
        Block chestBlock = w.getBlockAt(shop.cx(), shop.cy(), shop.cz());
        if (!(chestBlock.getState() instanceof Chest)) return shop;

        // Find the block the chest faces for the sign
        BlockFace frontFace = BlockFace.NORTH;
        // The sign goes on the block the chest faces. NORTH is used when the block has no
        // horizontal or vertical facing.
        if (chestBlock.getBlockData() instanceof Directional dir && dir.getFacing().isCartesian()) frontFace = dir.getFacing();
        Block frontBlock = chestBlock.getRelative(frontFace);

        // 1. Cleanup old sign if moved
        if (shop.signY() != -999) {
            Block oldSign = w.getBlockAt(shop.signX(), shop.signY(), shop.signZ());
            // The old sign is removed only if it is elsewhere and still a sign, so a sign already
            // on the front is reused.
            if (!oldSign.getLocation().equals(frontBlock.getLocation()) && oldSign.getState() instanceof Sign) {
                oldSign.setType(Material.AIR);
            }
        }

        // 2. Place or update sign on front face
        Block signBlock = null;
        // A sign is placed only on air or an existing sign. Any other block leaves signBlock null,
        // which skips the text update and keeps the stored position.
        if (frontBlock.getType().isAir() || frontBlock.getState() instanceof Sign) {
            if (!(frontBlock.getState() instanceof Sign)) {
                // False skips physics, so placing the sign does not trigger block updates.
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
            // Casting truncates toward zero, e.g. 12.5 shows "+12%" and -12.5 shows "-12%".
            String modTag = modPct == 0 ? "" : " (" + (modPct > 0 ? "+" : "") + (int) modPct + "%)";
            
            String shortMat = shop.material().name();
            // Keeps the name within 12 characters, e.g. DIAMOND_PICKAXE becomes DIAMOND_PICK.
            if (shortMat.length() > 12) shortMat = shortMat.substring(0, 12);

            SignSide front = sign.getSide(Side.FRONT);
            front.line(0, Component.text("[" + shop.mode() + " " + shop.amount() + "x]", shop.mode().equals("SELL") ? NamedTextColor.DARK_GREEN : NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
            front.line(1, Component.text(shortMat, NamedTextColor.BLACK, TextDecoration.BOLD));
            front.line(2, Component.text(economy.format(finalPrice) + modTag, NamedTextColor.DARK_RED));
            front.line(3, Component.text("Stock: " + stock, stock >= shop.amount() ? NamedTextColor.DARK_GREEN : NamedTextColor.RED));
            // Waxing stops players from editing the text. The update is forced and applies no
            // physics.
            sign.setWaxed(true); sign.update(true, false);
        }

        // 4. Update floating display dock
        removeFloatingDisplay(w, shop);
        if (shop.floatingEnabled() == 1) {
            Location spawnLoc = chestBlock.getLocation().add(0.5, 1.05, 0.5);
            Item dropped = w.spawn(spawnLoc, Item.class, item -> {
                ItemStack stack = new ItemStack(shop.material(), 1);
                ItemMeta meta = stack.getItemMeta();
                if (meta != null) { meta.getPersistentDataContainer().set(displayShopKey, PersistentDataType.INTEGER, shop.id()); stack.setItemMeta(meta); }
                // The item cannot be picked up, never despawns and cannot be damaged, so it lasts
                // as a marker.
                item.setItemStack(stack); item.setVelocity(new Vector(0, 0, 0)); item.setPickupDelay(Integer.MAX_VALUE); item.setCanPlayerPickup(false); item.setCanMobPickup(false); item.setUnlimitedLifetime(true); item.setInvulnerable(true);
                // The shop id is tagged on both the item stack and the entity.
                // removeFloatingDisplay can then find it by tag even if the stored UUID is stale.
                item.getPersistentDataContainer().set(displayShopKey, PersistentDataType.INTEGER, shop.id()); item.setPersistent(true);
            });
            try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET display_uuid=? WHERE id=?")) {
                ps.setString(1, dropped.getUniqueId().toString()); ps.setInt(2, shop.id()); ps.executeUpdate();
            } catch (SQLException ignored) {}
        }
        try { Shop updated = getShopById(shop.id()); return updated != null ? updated : shop; } catch (SQLException ex) { return shop; }
    }

    /**
     * Removes the display in two passes: by the stored UUID, then by shop-id tag near the chest.
     * Leftovers are cleared even when the UUID is missing, invalid or out of date.
     */
    private void removeFloatingDisplay(World w, Shop shop) {
        if (shop.displayUuid() != null && !shop.displayUuid().isBlank()) {
            // A malformed stored UUID is ignored, and the tag scan below still runs.
            try { Entity ent = Bukkit.getEntity(UUID.fromString(shop.displayUuid())); if (ent != null) ent.remove(); } catch (Exception ignored) {}
        }
        Location center = new Location(w, shop.cx() + 0.5, shop.cy() + 1.1, shop.cz() + 0.5);
        // The box reaches 0.9 blocks sideways and 1.2 vertically around a point 1.1 above the
        // chest. That covers the item spawned at 1.05.
        for (Entity ent : w.getNearbyEntities(center, 0.9, 1.2, 0.9)) {
            if (ent instanceof ItemDisplay || ent instanceof Item) {
                Integer taggedId = ent.getPersistentDataContainer().get(displayShopKey, PersistentDataType.INTEGER);
                if (taggedId != null && taggedId == shop.id()) ent.remove();
            }
        }
    }

    private void cleanupShopVisuals(Shop shop) {
        World w = Bukkit.getWorld(shop.world());
        if (w == null) return;
        removeFloatingDisplay(w, shop);
        if (shop.signY() != -999) {
            Block sb = w.getBlockAt(shop.signX(), shop.signY(), shop.signZ());
            // Only a block that is still a sign is cleared, so a replacement block at that spot is
            // kept.
            if (sb.getState() instanceof Sign) sb.setType(Material.AIR);
        }
    }
}
