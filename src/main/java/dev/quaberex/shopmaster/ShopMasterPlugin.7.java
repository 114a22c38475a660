package dev.quaberex.shopmaster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {
    private Economy economy;
    private Connection db;
    
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    private enum StockFilterMode {
        ALL, IN_STOCK_ONLY, MIN_AMOUNT
    }
    
    /**
     * Per-player catalog filter. A null bound or name means that criterion is not applied.
     */
    private static final class CatalogFilter {
        StockFilterMode stockMode = StockFilterMode.ALL;
        int minStock = 1;
        Double minUnitPrice = null;
        Double maxUnitPrice = null;
        String ownerName = null;
        String marketplaceName = null;

        void reset() {
            this.stockMode = StockFilterMode.ALL;
            this.minStock = 1;
            this.minUnitPrice = null;
            this.maxUnitPrice = null;
            this.ownerName = null;
            this.marketplaceName = null;
        }
        
        /**
         * minStock alone does not make the filter active unless the stock mode is set, and blank
         * names count as unset.
         */
        boolean isActive() {
            return stockMode != StockFilterMode.ALL || minUnitPrice != null || maxUnitPrice != null 
                    || (ownerName != null && !ownerName.isBlank())
                    || (marketplaceName != null && !marketplaceName.isBlank());
        }
    }

    /**
     * State for one open chat prompt. Which fields are used depends on type.
     */
    private static class PendingAction {
        PromptType type;
        String world; int cx, cy, cz;
        Material material; int amount; String mode;
        int shopId; String extraData;
    }
    
    private record Marketplace(String name, String ownerUuid, String ownerName, String world, int minX, int minZ, int maxX, int maxZ,
                               int warpEnabled, int keepInside, double warpX, double warpY, double warpZ, String allowedPlayers) {}
    
    private record Shop(int id, String world, int cx, int cy, int cz, String ownerUuid, String ownerName, String mode, 
                        Material material, int amount, double basePrice, double priceModifier, int floatingEnabled, 
                        String displayUuid, int signX, int signY, int signZ, String marketplace, String allowedPlayers, String transferTarget) {
        /**
         * Rounds base times modifier to whole cents, with a floor of 0.01. For example, 10.00 at
         * 1.15 gives 11.50, and 0.004 at 1.0 rounds to 0.00 and is raised to 0.01.
         */
        double finalPrice() { return Math.max(0.01, Math.round(basePrice * priceModifier * 100.0) / 100.0); }
        /**
         * Splits the bundle price over its items, treating an amount below 1 as 1. For example,
         * 11.50 for 16 items gives 0.71875, which rounds to 0.72.
         */
        double unitPrice() { return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0; }
        /**
         * Shows the modifier as a percent with one decimal. For example, 1.15 gives 15.0 and 0.8
         * gives -20.0.
         */
        double modifierPercent() { return Math.round((priceModifier - 1.0) * 1000.0) / 10.0; }
    }

    /**
     * Holds at most one pending prompt per player, keyed by UUID.
     */
    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();

    /**
     * Applies a player's chat reply to their pending prompt. Each branch clears the prompt once
     * the input is accepted or cannot be retried.
     */
    private void handleChatInput(Player p, PendingAction pa, String input) {
        try {
            switch (pa.type) {
                case CREATE_PRICE -> {
                    double price = Double.parseDouble(input);
                    // parseDouble accepts "NaN" and "Infinity", so these are rejected here through
                    // the shared invalid-number path.
                    if (!Double.isFinite(price) || price <= 0) throw new NumberFormatException();
                    // The prompt is cleared before the limit check, so a player at the limit is
                    // not asked again.
                    pendingActions.remove(p.getUniqueId());
                    
                    int currentShops = getPlayerShopCount(p.getUniqueId().toString());
                    int maxAllowed = getPlayerMaxShops(p.getUniqueId().toString());
                    // Holders of shopmaster.admin skip the per-player shop limit.
                    if (currentShops >= maxAllowed && !p.hasPermission("shopmaster.admin")) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("You have reached your maximum limit of " + maxAllowed + " chest shops!", NamedTextColor.RED)));
                        return;
                    }
                    
                    Shop created = createShopInDb(p, pa, price);
                    if (created != null) {
                        // The record returned by updateSignAndDisplay replaces created and is the
                        // one shown in the menu.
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
                    // The shop is re-read after the update so the GUI shows the stored values.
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
                    Shop current = getShopById(pa.shopId);
                    if (current == null) {
                        pendingActions.remove(p.getUniqueId());
                        return;
                    }
                    // The range is checked while the prompt is still pending, so an out-of-range
                    // amount can be retyped. The upper bound is the material's stack size.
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
                    // "%" and "+" are stripped so "+15%" reads as 15. The bounds keep the
                    // multiplier above zero: +15 gives 1.15, -20 gives 0.8, and +1000 gives 11.0.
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
                    // The name is trimmed first so spacing does not create separate entries.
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
                    // "self", "none" and "reset" store null, which is reported as "Self". The
                    // input is compared before trimming.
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
                    // Drops every character outside letters, digits, "_" and "-". For example, "My
                    // Shop!" becomes "MyShop".
                    String mpName = input.replaceAll("[^a-zA-Z0-9_-]", "");
                    if (mpName.isBlank()) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("Enter an alphanumeric Marketplace name:", NamedTextColor.RED)));
                        return;
                    }
                    // The prompt ends once the name is usable, so the cap and duplicate checks
                    // below do not ask again.
                    pendingActions.remove(p.getUniqueId());
                    
                    int currentMps = getMarketplacesByOwner(p.getUniqueId().toString()).size();
                    // Each owner may have at most three marketplaces, with no permission bypass.
                    if (currentMps >= 3) {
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
                    
                    // New marketplaces start with warp off, keep_inside on and no managers.
                    try (PreparedStatement ps = db.prepareStatement(
                            "INSERT INTO marketplaces(name,owner_uuid,owner_name,min_x,min_z,max_x,max_z,world,warp_enabled,keep_inside,warp_x,warp_y,warp_z,allowed_players) VALUES(?,?,?,?,?,?,?,?,0,1,?,?,?,'')")) {
                        ps.setString(1, mpName);
                        ps.setString(2, p.getUniqueId().toString());
                        ps.setString(3, p.getName());
                        ps.setInt(4, minX); ps.setInt(5, minZ); ps.setInt(6, maxX); ps.setInt(7, maxZ);
                        ps.setString(8, pa.world);
                        // The warp point is the centre of the player's block on X and Z.
                        ps.setDouble(9, pa.cx + 0.5); ps.setDouble(10, pa.cy); ps.setDouble(11, pa.cz + 0.5);
                        ps.executeUpdate();
                    }
                    
                    // Only this player's shops inside the area join the marketplace. BETWEEN is
                    // inclusive and expects min to be no greater than max.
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
                    // Out-of-range input returns quietly and leaves this prompt pending.
                    if (!Double.isFinite(pct) || pct <= -100.0 || pct > 1000.0) return;
                    pendingActions.remove(p.getUniqueId());
                    double multiplier = 1.0 + (pct / 100.0);
                    String mpName = pa.extraData;
                    // Sets one modifier on every shop in the marketplace, replacing each shop's
                    // own value.
                    try (PreparedStatement ps = db.prepareStatement("UPDATE shops SET price_modifier=? WHERE marketplace=?")) {
                        ps.setDouble(1, multiplier); ps.setString(2, mpName); ps.executeUpdate();
                    }
                    // Shops are re-read after the update, so each sign shows the new modifier.
                    for (Shop s : getShopsByMarketplace(mpName)) updateSignAndDisplay(s);
                    playSettingChangedSound(p);
                    openMarketplaceManageGui(p, mpName);
                }
                case TRUST_MP_PLAYER -> {
                    pendingActions.remove(p.getUniqueId());
                    Marketplace mp = getMarketplaceByName(pa.extraData);
                    if (mp == null) return;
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
                    // A value below 1 is sent to the invalid-number message.
                    if (min < 1) throw new NumberFormatException();
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
                    f.minStock = min;
                    // Setting a minimum also switches the stock mode, so the filter takes effect.
                    f.stockMode = StockFilterMode.MIN_AMOUNT;
                    playSettingChangedSound(p);
                    openCatalogFilterGui(p, pa.extraData);
                }
                case FILTER_PRICE_RANGE -> {
                    // The prompt is cleared before parsing, so a malformed range is reported by
                    // the shared catch but the prompt does not stay open.
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
                    
                    // Accepts "min+", "-max", "min-max" or a single value taken as the maximum
                    String clean = input.replace("$", "").trim();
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
                        // The limit of 2 keeps anything after the first "-" together. "5-20" gives
                        // 5 to 20, "5-" gives a minimum of 5, and "5-10-20" fails on "10-20".
                        String[] parts = clean.split("-", 2);
                        f.minUnitPrice = parts[0].isBlank() ? null : Double.parseDouble(parts[0].trim());
                        f.maxUnitPrice = parts[1].isBlank() ? null : Double.parseDouble(parts[1].trim());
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
                    // "clear", "any" and "none" remove the owner filter. Other text is stored
                    // trimmed.
                    f.ownerName = (input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none")) ? null : input.trim();
                    playSettingChangedSound(p);
                    openCatalogFilterGui(p, pa.extraData);
                }
                case FILTER_MARKETPLACE -> {
                    pendingActions.remove(p.getUniqueId());
                    CatalogFilter f = getFilter(p);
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
        // "clear" and "none" empty the whole list rather than being toggled as names.
        if (target.equalsIgnoreCase("clear") || target.equalsIgnoreCase("none")) {
            return "";
        }
        // Insertion order is kept. Blank entries are dropped, and exact duplicates collapse.
        Set<String> set = new LinkedHashSet<>();
        if (currentCsv != null && !currentCsv.isBlank()) {
            for (String s : currentCsv.split(",")) {
                if (!s.isBlank()) set.add(s.trim());
            }
        }
        // Removes every case variant of the name, so "Bob" and "bob" both go.
        boolean removed = set.removeIf(existing -> existing.equalsIgnoreCase(target));
        if (!removed) {
            set.add(target);
        }
        // An empty set gives "", which callers show as "None".
        return String.join(",", set);
    }
}
