package dev.quaberex.shopmaster;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    private Connection db;

    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    private static class PendingAction {
        PromptType type; String world; int cx, cy, cz; Material material; int amount; String mode; int shopId; String extraData;
    }

    private record Marketplace(String name, String ownerUuid, String ownerName, String world, int minX, int minZ, int maxX, int maxZ, int warpEnabled, int keepInside, double warpX, double warpY, double warpZ, String allowedPlayers) {}
    private record Shop(int id, String world, int cx, int cy, int cz, String ownerUuid, String ownerName, String mode, Material material, int amount, double basePrice, double priceModifier, int floatingEnabled, String displayUuid, int signX, int signY, int signZ, String marketplace, String allowedPlayers, String transferTarget) {
        /**
         * Price is rounded to whole cents and never goes below 0.01. For example, base 10.00 with
         * modifier 1.155 gives 11.55.
         */
        double finalPrice() {
            return Math.max(0.01, Math.round(basePrice * priceModifier * 100.0) / 100.0);
        }
        /**
         * Per-item price, where an amount below 1 is treated as 1. For example, a final price of
         * 10.00 for 3 items gives 3.33.
         */
        double unitPrice() {
            return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0;
        }
        /**
         * Modifier shown as a signed percent with one decimal. For example, 1.125 gives 12.5 and
         * 0.9 gives -10.0.
         */
        double modifierPercent() {
            return Math.round((priceModifier - 1.0) * 1000.0) / 10.0;
        }
    }

    /**
     * Lookup order is the player's own row, then the DEFAULT row, then 5. Any stored value below 5
     * is raised to 5.
     */
    private int getPlayerMaxShops(String ownerUuid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT max_shops FROM player_limits WHERE target_key=?")) {
            ps.setString(1, ownerUuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Math.max(5, rs.getInt(1));
            }
        }
        try (PreparedStatement ps = db.prepareStatement("SELECT max_shops FROM player_limits WHERE target_key='DEFAULT'"); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return Math.max(5, rs.getInt(1));
        }
        return 5;
    }

    /**
     * Upsert keyed on chest coordinates. On conflict the row keeps its id, price_modifier,
     * floating_enabled, sign and display columns, so only the listed fields change. The row is
     * read back by block so the generated id is included. Returns null if the world is not loaded.
     */
    private Shop createShopInDb(Player p, PendingAction pa, double price) throws SQLException {
        // Only a marketplace owned by the creating player is attached. Otherwise the column is
        // stored as null.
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

    private String findMarketplaceAt(String ownerUuid, String world, int x, int z) throws SQLException {
        // Bounds are inclusive on both ends. With overlapping areas, LIMIT 1 picks any one match.
        try (PreparedStatement ps = db.prepareStatement("SELECT name FROM marketplaces WHERE owner_uuid=? AND world=? AND ? BETWEEN min_x AND max_x AND ? BETWEEN min_z AND max_z LIMIT 1")) {
            ps.setString(1, ownerUuid); ps.setString(2, world); ps.setInt(3, x); ps.setInt(4, z);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString("name") : null; }
        }
    }

    private Marketplace getMarketplaceByName(String name) throws SQLException {
        // Blank names return null without a query.
        if (name == null || name.isBlank()) return null;
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM marketplaces WHERE name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? mapMarketplace(rs) : null; }
        }
    }

    private List<Marketplace> getMarketplacesByOwner(String ownerUuid) throws SQLException {
        List<Marketplace> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM marketplaces WHERE owner_uuid=? ORDER BY name ASC")) {
            ps.setString(1, ownerUuid); try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapMarketplace(rs));
            }
        }
        return list;
    }

    private Marketplace mapMarketplace(ResultSet rs) throws SQLException {
        // A null allowed_players value becomes an empty string, so callers can split it without a
        // null check.
        return new Marketplace(rs.getString("name"), rs.getString("owner_uuid"), rs.getString("owner_name"), rs.getString("world"), rs.getInt("min_x"), rs.getInt("min_z"), rs.getInt("max_x"), rs.getInt("max_z"), rs.getInt("warp_enabled"), rs.getInt("keep_inside"), rs.getDouble("warp_x"), rs.getDouble("warp_y"), rs.getDouble("warp_z"), rs.getString("allowed_players")==null?"":rs.getString("allowed_players"));
    }

    private List<Shop> getShopsByMarketplace(String mpName) throws SQLException {
        List<Shop> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE marketplace=? ORDER BY id ASC")) {
            ps.setString(1, mpName); try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapShop(rs));
            }
        } return list;
    }

    private List<Shop> getAllShopsSorted() throws SQLException {
        List<Shop> list = new ArrayList<>();
        // Highest id first.
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops ORDER BY id DESC"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) list.add(mapShop(rs));
        } return list;
    }

    /**
     * Each shop with a marketplace costs one extra marketplace query inside canManageShop.
     */
    private List<Shop> getAccessibleShops(Player p) throws SQLException {
        List<Shop> result = new ArrayList<>();
        for (Shop s : getAllShopsSorted()) {
            if (canManageShop(s, p)) result.add(s);
        }
        return result;
    }

    /**
     * The owner is matched by UUID; anyone else is matched by current name, case-insensitively.
     */
    private boolean canManageMarketplace(Marketplace mp, Player p) {
        if (mp.ownerUuid().equals(p.getUniqueId().toString())) return true;
        return isNameInCsv(mp.allowedPlayers(), p.getName());
    }

    // Owner, shop managers and managers of the shop's marketplace may manage the shop.
    private boolean canManageShop(Shop shop, Player p) {
        if (shop.ownerUuid().equals(p.getUniqueId().toString())) return true;
        if (isNameInCsv(shop.allowedPlayers(), p.getName())) return true;
        // A database failure here denies access rather than propagating. The marketplace owner
        // passes only when listed in its allowed players.
        if (shop.marketplace() != null && !shop.marketplace().isBlank()) {
            try {
                Marketplace mp = getMarketplaceByName(shop.marketplace());
                if (mp != null && isNameInCsv(mp.allowedPlayers(), p.getName())) return true;
            } catch (SQLException e) { return false; }
        }
        return false;
    }

    private String getCombinedManagersDisplay(Shop shop) {
        // The LinkedHashSet keeps listing order and drops duplicates. A name in both lists appears
        // twice, because the marketplace entry carries the " (MP)" suffix.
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

    private boolean isNameInCsv(String csv, String playerName) {
        if (csv == null || csv.isBlank()) return false;
        // Entries are trimmed and compared case-insensitively.
        for (String s : csv.split(",")) if (s.trim().equalsIgnoreCase(playerName)) return true;
        return false;
    }

    private Shop getShopById(int id) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE id=?")) {
            ps.setInt(1, id); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? mapShop(rs) : null; }
        }
    }

    private Shop getShopAtExactBlock(Block b) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM shops WHERE world=? AND cx=? AND cy=? AND cz=?")) {
            ps.setString(1, b.getWorld().getName()); ps.setInt(2, b.getX()); ps.setInt(3, b.getY()); ps.setInt(4, b.getZ());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? mapShop(rs) : null; }
        }
    }

    private Shop getShopBySignBlock(Block b) throws SQLException {
        // Stored sign coordinates take priority. If there is no match, a wall sign resolves to the
        // chest it hangs on.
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

    private List<Shop> getShopsConnectedToChest(Block b) throws SQLException {
        List<Shop> list = new ArrayList<>();
        if (b.getState() instanceof Chest chest) {
            // A double chest yields both halves, so this can return two shops.
            for (Block cb : getChestBlocksFromHolder(chest.getInventory().getHolder())) {
                Shop s = getShopAtExactBlock(cb);
                if (s != null) list.add(s);
            }
        }
        return list;
    }

    private List<Block> getChestBlocksFromHolder(InventoryHolder holder) {
        List<Block> blocks = new ArrayList<>();
        if (holder instanceof Chest c) blocks.add(c.getBlock());
        else if (holder instanceof DoubleChest dc) {
            if (dc.getLeftSide() instanceof Chest left) blocks.add(left.getBlock());
            if (dc.getRightSide() instanceof Chest right) blocks.add(right.getBlock());
        }
        return blocks;
    }

    private Shop mapShop(ResultSet rs) throws SQLException {
        // Material.valueOf throws IllegalArgumentException for a stored name the server does not
        // know.
        return new Shop(rs.getInt("id"), rs.getString("world"), rs.getInt("cx"), rs.getInt("cy"), rs.getInt("cz"), rs.getString("owner_uuid"), rs.getString("owner_name"), rs.getString("mode"), Material.valueOf(rs.getString("material")), rs.getInt("amount"), rs.getDouble("base_price"), rs.getDouble("price_modifier"), rs.getInt("floating_enabled"), rs.getString("display_uuid"), rs.getInt("sign_x"), rs.getInt("sign_y"), rs.getInt("sign_z"), rs.getString("marketplace"), rs.getString("allowed_players")==null?"":rs.getString("allowed_players"), rs.getString("transfer_target"));
    }

    private Inventory getShopInventory(Shop shop) {
        World w = Bukkit.getWorld(shop.world()); if (w == null) return null;
        // Returns null if the world is unloaded or the block is no longer a chest. For a double
        // chest the combined inventory is returned.
        Block b = w.getBlockAt(shop.cx(), shop.cy(), shop.cz()); return b.getState() instanceof Chest chest ? chest.getInventory() : null;
    }

    private int getChestStock(Shop shop) {
        Inventory inv = getShopInventory(shop);
        return inv == null ? 0 : count(inv, shop.material());
    }

    private void alertEmpty(Shop shop, Inventory stock) {
        // Only SELL shops alert. The alert fires when stock cannot cover one full sale of amount
        // items.
        if (!shop.mode().equals("SELL")) return;
        if (count(stock, shop.material()) < shop.amount()) {
            // UUID.fromString throws on a malformed owner_uuid. The owner is only told while
            // online.
            Player owner = Bukkit.getPlayer(UUID.fromString(shop.ownerUuid()));
            if (owner != null) {
                playOutOfStockSound(owner);
                owner.sendMessage(PREFIX.append(Component.text("Alert: Your Shop #" + shop.id() + " (" + shop.material() + ") is out of stock!", NamedTextColor.RED)));
            }
        }
    }

    private int count(Inventory inv, Material mat) {
        // Counts storage contents only, so armor and off-hand slots are excluded.
        int n = 0; for (ItemStack it : inv.getStorageContents()) if (it != null && it.getType() == mat) n += it.getAmount(); return n;
    }

    /**
     * Takes up to amount from the lowest slots first. If stock is short, the rest is simply not
     * taken, so callers should check count first.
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

    private void giveItems(Inventory inv, Material mat, int total) {
        int left = total;
        while (left > 0) {
            // Items are added in stacks no larger than the material allows. Run canFit first,
            // because this method does not handle what addItem cannot place.
            int batch = Math.min(left, mat.getMaxStackSize());
            inv.addItem(new ItemStack(mat, batch));
            left -= batch;
        }
    }

    /**
     * An empty slot counts as room for a full stack, and a matching partial stack counts as its
     * free space. For example, with a max of 64, a stack of 40 adds 24. A total of 0 is true
     * whenever the inventory has any slot.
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
