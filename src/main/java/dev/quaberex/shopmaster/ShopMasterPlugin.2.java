package dev.quaberex.shopmaster;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopMasterPlugin extends JavaPlugin implements Listener {

    private Economy economy;
    private boolean strictClaimCheckWhenNoPlugin = false;
    private static final Component PREFIX = Component.text("[ShopMaster] ", NamedTextColor.GOLD);

    // --- STATE MAPPING ---
    private enum PromptType {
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
     * Which fields are filled depends on type. For example, a marketplace prompt uses extraData
     * and the coordinates, and creation uses material, amount and mode.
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

    private record ClaimBounds(String world, int minX, int minZ, int maxX, int maxZ) {
    }

    private record Shop(
            int id, String world, int cx, int cy, int cz,
            String ownerUuid, String ownerName, String mode,
            Material material, int amount, double basePrice,
            double priceModifier, int floatingEnabled, String displayUuid,
            int signX, int signY, int signZ, String marketplace,
            String allowedPlayers, String transferTarget
    ) {
        double finalPrice() {
            // Rounds to whole cents and never goes below 0.01. For example, a base of 10.00 with
            // modifier 0.85 gives 8.50, and a base of 0.004 rounds to 0.00 and is raised to 0.01.
            return Math.max(0.01, Math.round(basePrice * priceModifier * 100.0) / 100.0);
        }

        double unitPrice() {
            // Uses the rounded bundle price, and an amount of zero or less counts as 1. For
            // example, 10.00 for 3 items gives 3.33 each.
            return Math.round((finalPrice() / Math.max(1, amount)) * 100.0) / 100.0;
        }

        double modifierPercent() {
            // Turns the multiplier into a signed percent with one decimal. For example, 0.85 gives
            // -15.0 and 1.125 gives 12.5.
            return Math.round((priceModifier - 1.0) * 1000.0) / 10.0;
        }
    }

    /**
     * Concurrent collections, so entries can be read and changed from different threads without
     * external locking.
     */
    private final Map<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();
    private final Set<UUID> customerTestMode = ConcurrentHashMap.newKeySet();

    // --- CHAT ACTION LOGIC ---
    private void startMarketplaceFromClaimedLand(Player p) throws SQLException {
        // The limit of three marketplaces is checked before any claim lookup, so a player at the
        // limit gets no claim messages.
        int count = getMarketplacesByOwner(p.getUniqueId().toString()).size();
        if (count >= 3) {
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
        // These coordinates are the player's position, not a chest position.
        pa.cx = p.getLocation().getBlockX();
        pa.cy = p.getLocation().getBlockY();
        pa.cz = p.getLocation().getBlockZ();
        // Stored as "minX,minZ,maxX,maxZ", for example "84,84,116,116", for the name prompt to
        // pick up later.
        pa.extraData = bounds.minX() + "," + bounds.minZ() + "," + bounds.maxX() + "," + bounds.maxZ();
        // Each player holds at most one pending prompt; this replaces any earlier one.
        pendingActions.put(p.getUniqueId(), pa);
        p.sendMessage(PREFIX.append(Component.text("Claimed land detected [" + bounds.minX() + "," + bounds.minZ() + " to " + bounds.maxX() + "," + bounds.maxZ() + "]! ", NamedTextColor.GREEN))
                .append(Component.text("Type a name for your Marketplace in chat (or 'cancel'):", NamedTextColor.YELLOW)));
    }

    private ClaimBounds detectPlayerClaimBounds(Player p) {
        Location loc = p.getLocation();
        World w = loc.getWorld();

        // The claim plugins are checked in a fixed order: GriefPrevention, then WorldGuard, then
        // Residence. The first one that is enabled decides the result, even when its check fails;
        // the later ones are not consulted.
        Plugin gp = Bukkit.getPluginManager().getPlugin("GriefPrevention");
        if (gp != null && gp.isEnabled()) {
            try {
                // Everything is reached through reflection, so the plugin loads without the claim
                // plugin on the classpath. Any reflection failure lands in the catch and is shown
                // to the player.
                Object dataStore = gp.getClass().getField("dataStore").get(gp);
                Method getClaimAt = dataStore.getClass().getMethod("getClaimAt", org.bukkit.Location.class, boolean.class, Object.class);
                Object claim = getClaimAt.invoke(dataStore, loc, true, null);
                if (claim == null) {
                    playErrorSound(p);
                    p.sendMessage(PREFIX.append(Component.text("You must stand inside your claimed land (GriefPrevention) to make it a Marketplace!", NamedTextColor.RED)));
                    return null;
                }
                UUID ownerId = (UUID) claim.getClass().getField("ownerID").get(claim);
                if (!p.getUniqueId().equals(ownerId)) {
                    playErrorSound(p);
                    p.sendMessage(PREFIX.append(Component.text("This land claim is not registered in your name!", NamedTextColor.RED)));
                    return null;
                }
                Location lesser = (Location) claim.getClass().getMethod("getLesserBoundaryCorner").invoke(claim);
                Location greater = (Location) claim.getClass().getMethod("getGreaterBoundaryCorner").invoke(claim);
                // Corners are sorted with min/max so ClaimBounds always has min <= max, whatever
                // order the claim reports them in.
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
                Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
                Object wgInstance = wgClass.getMethod("getInstance").invoke(null);
                Object platform = wgClass.getMethod("getPlatform").invoke(wgInstance);
                Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
                Class<?> adapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
                Object weWorld = adapterClass.getMethod("adapt", org.bukkit.World.class).invoke(null, w);
                Object weVec = adapterClass.getMethod("asBlockVector", org.bukkit.Location.class).invoke(null, loc);
                Object regionManager = container.getClass().getMethod("get", Class.forName("com.sk89q.worldedit.world.World")).invoke(container, weWorld);
                if (regionManager != null) {
                    Object regionSet = regionManager.getClass().getMethod("getApplicableRegions", Class.forName("com.sk89q.worldedit.math.BlockVector3")).invoke(regionManager, weVec);
                    Iterable<?> regions = (Iterable<?>) regionSet.getClass().getMethod("getRegions").invoke(regionSet);
                    // The first applicable region listing the player as an owner wins. Regions the
                    // player does not own are skipped.
                    for (Object region : regions) {
                        Object owners = region.getClass().getMethod("getOwners").invoke(region);
                        boolean contains = (Boolean) owners.getClass().getMethod("contains", UUID.class).invoke(owners, p.getUniqueId());
                        if (contains) {
                            Object minPt = region.getClass().getMethod("getMinimumPoint").invoke(region);
                            Object maxPt = region.getClass().getMethod("getMaximumPoint").invoke(region);
                            int minX = (Integer) minPt.getClass().getMethod("x").invoke(minPt);
                            int minZ = (Integer) minPt.getClass().getMethod("z").invoke(minPt);
                            int maxX = (Integer) maxPt.getClass().getMethod("x").invoke(maxPt);
                            int maxZ = (Integer) maxPt.getClass().getMethod("z").invoke(maxPt);
                            return new ClaimBounds(w.getName(), Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ));
                        }
                    }
                }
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
                    String owner = (String) res.getClass().getMethod("getOwner").invoke(res);
                    // Residence reports the owner as a string, so it is matched case-insensitively
                    // against both the player name and the UUID text.
                    if (p.getName().equalsIgnoreCase(owner) || p.getUniqueId().toString().equalsIgnoreCase(owner)) {
                        Object area = res.getClass().getMethod("getMainArea").invoke(res);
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

        // Fallback area spans 33x33 blocks centred on the player. For example, x = 100 gives
        // 84..116.
        int px = loc.getBlockX();
        int pz = loc.getBlockZ();
        p.sendMessage(PREFIX.append(Component.text("No external land-claim plugin detected; using a 16-block area around your current position.", NamedTextColor.GRAY)));
        return new ClaimBounds(w.getName(), px - 16, pz - 16, px + 16, pz + 16);
    }

    // --- MAIN CLICK LISTENER ---
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockInteract(PlayerInteractEvent e) {
        // PlayerInteractEvent fires once per hand, so the off-hand call is dropped to keep a click
        // from being handled twice.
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
            if (exactShop == null) {
                // 2B. Block Safety Check: Belongs to someone else?
                List<Shop> connectedShops = getShopsConnectedToChest(b);
                // anyMatch is false on an empty list, so getFirst below is reached only when at
                // least one connected shop exists.
                boolean someoneElsesDoubleChest = connectedShops.stream().anyMatch(s -> !canManageShop(s, p));
                // Admins skip this check and fall through to creation, even on another player's
                // double chest.
                if (someoneElsesDoubleChest && !p.hasPermission("shopmaster.admin")) {
                    e.setCancelled(true);
                    sendCustomerChatMenu(p, connectedShops.getFirst());
                    return;
                }

                // 2C. Creation Mode: left-clicking an unregistered chest with an item in hand
                if (e.getAction() == Action.LEFT_CLICK_BLOCK && !p.isSneaking()) {
                    // Air and non-item materials cannot be traded, so the click is ignored without
                    // cancelling it.
                    if (hand.getType().isAir() || !hand.getType().isItem()) return;
                    if (!p.hasPermission("shopmaster.create")) return;

                    e.setCancelled(true); // Protect chest from breaking while selecting price settings

                    // Check creation limit:
                    int currentShops = getPlayerShopCount(p.getUniqueId().toString());
                    int maxAllowed = getPlayerMaxShops(p.getUniqueId().toString());
                    // Admins bypass the per-player shop limit.
                    if (currentShops >= maxAllowed && !p.hasPermission("shopmaster.admin")) {
                        playErrorSound(p);
                        p.sendMessage(PREFIX.append(Component.text("You have reached your maximum limit of " + maxAllowed + " chest shops! Ask a server admin to increase your limit.", NamedTextColor.RED)));
                        return;
                    }

                    PendingAction pa = new PendingAction();
                    pa.type = PromptType.CREATE_PRICE;
                    pa.world = b.getWorld().getName();
                    pa.cx = b.getX();
                    pa.cy = b.getY();
                    pa.cz = b.getZ();
                    pa.material = hand.getType();
                    // The held stack size becomes the quantity per trade. For example, holding 16
                    // items creates a 16-item bundle.
                    pa.amount = hand.getAmount();
                    // New shops start as SELL; /sm setupmode switches the mode while the prompt is
                    // open.
                    pa.mode = "SELL";
                    pendingActions.put(p.getUniqueId(), pa);

                    playSettingChangedSound(p);
                    sendCreationPrompt(p, pa);
                }
                return;
            }

            // 2D. Standard Shop Operation interactions
            handleShopClick(p, exactShop, e.getAction(), false);
            // A manager's right-click (outside test mode) is left uncancelled so the chest opens
            // normally. Left-clicks are always cancelled so a shop chest is not broken by clicking
            // it.
            if (e.getAction() == Action.LEFT_CLICK_BLOCK || !canManageShop(exactShop, p) || customerTestMode.contains(p.getUniqueId())) {
                e.setCancelled(true);
            }
        } catch (SQLException ex) {
            playErrorSound(p);
            p.sendMessage(PREFIX.append(Component.text("Database error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    private void handleShopClick(Player p, Shop shop, Action action, boolean clickedSign) {
        // In customer test mode, managers get the customer menu so they see the shop the way
        // buyers do.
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
        // There is no shop yet, so the preview gets stock -1, base price 0 and a neutral 1.0
        // modifier.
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
        p.sendMessage(Component.text("👉 Type the price in chat now for " + pa.amount + "x " + pa.material + " ", NamedTextColor.YELLOW).append(cancelBtn));
        p.sendMessage(Component.text("----------------------------------------", NamedTextColor.DARK_GRAY));
    }

    private void sendOwnerChatMenu(Player p, Shop shop) {
        int currentStock = getChestStock(shop);
        double finalPrice = shop.finalPrice();
        String managers = getCombinedManagersDisplay(shop);

        Component itemPreview = buildItemPreviewComponent(shop.material(), shop.amount(), currentStock, shop.basePrice(), shop.priceModifier());
        // Any mode other than SELL is treated as BUY, so the button offers SELL.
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
        p.sendMessage(Component.text("Mode: ", NamedTextColor.GRAY).append(Component.text(shop.mode(), NamedTextColor.YELLOW))
                .append(Component.text(" | Price: ", NamedTextColor.GRAY)).append(Component.text(economy.format(finalPrice), NamedTextColor.GOLD))
                .append(Component.text(" | Stock: ", NamedTextColor.GRAY)).append(Component.text("" + currentStock, (currentStock >= shop.amount() ? NamedTextColor.GREEN : NamedTextColor.RED))));
        p.sendMessage(modeBtn.append(Component.text("  ")).append(priceBtn).append(Component.text("  ")).append(amountBtn));
        p.sendMessage(guiBtn);
        p.sendMessage(Component.text("========================================", NamedTextColor.DARK_GRAY));
    }

}
