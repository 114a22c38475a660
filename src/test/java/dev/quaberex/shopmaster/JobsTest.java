/*
 * Drives the plugin end to end, one test per job, through the text actions of the ShopTestBase
 * harness. start boots a server with the named players, and run feeds scripted actions and returns
 * what they printed. has, hasNot, slot, sql, items and where read back that output, the database
 * and the world. Most tests first build shops with the shop helper. Its plain form gives a SELL
 * shop of 16x DIAMOND for $10.00 over a chest holding 48, with the sign one block north at z - 1.
 */
package dev.quaberex.shopmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** One test per job of shared/jobs.md, run the way players and admins run it. */
class JobsTest extends ShopTestBase {

    @Test
    void job01_enablesWithItsDatabaseAndAReloadKeepsShopsButDropsPrompts() {
        start("Alice");
        has(srv.output(), "ShopMaster Enterprise Edition enabled.");
        has(sql("SELECT group_concat(name) FROM sqlite_master WHERE type='table'"),
                "shops", "marketplaces", "player_limits", "transactions");
        // The player_limits row for the default key already holds 5 right after enabling, before
        // any admin sets a limit.
        assertEquals("DEFAULT|5", sql("SELECT * FROM player_limits"));
        shop("Alice", 2, 2);
        // The editprice prompt is opened and then the plugin reloads. The next chat line reaches
        // public chat, so the prompt did not survive, while the click shows the shop and its
        // $10.00 price did.
        run("cmd Alice sm editprice 1", "reload");
        has(run("chat Alice 99"), "<Alice> 99");
        has(run("click Alice left 2 64 2"), "Shop #1", "Price: $10.00");
    }

    @Test
    void job01_disablesItselfWithoutVaultOrAnEconomy() {
        // The two flags after the folder choose whether Vault and an economy provider are present.
        // Each case gets its own server folder so its output and files stay apart.
        start(dir.resolve("noVault"), false, true);
        has(srv.output(), "Vault is missing. Install Vault and an economy plugin.");
        has(run("join Alice", "cmd Alice sm help"), "ShopMaster is disabled");
        start(dir.resolve("noEconomy"), true, false);
        has(srv.output(), "No Vault economy provider found");
        hasNot(srv.output(), "Enterprise Edition enabled");
        // With no economy the plugin stops before opening storage, so no database file is created.
        assertFalse(Files.exists(dir.resolve("noEconomy/plugins/ShopMaster/shopmaster.db")));
    }

    @Test
    void job02_leftClickWithItemsThenAPriceCreatesAShop() {
        start("Alice");
        // Left-clicking the chest while holding 16 diamonds offers setup with the held stack as
        // the bundle. The 48 filled into the chest become the stock.
        String out = run("setblock 2 64 2 CHEST", "fill 2 64 2 DIAMOND 48", "hold Alice DIAMOND 16",
                "click Alice left 2 64 2");
        has(out, "[SELL to Players] {/sm setupmode SELL}", "[BUY from Players] {/sm setupmode BUY}",
                "Type the price in chat now for 16x DIAMOND", "[Cancel] {/sm cancel}");
        // A non-numeric price keeps the prompt open and asks again rather than ending setup.
        has(run("chat Alice abc"), "Invalid number 'abc'. Type a valid number or 'cancel':");
        out = run("chat Alice 10");
        has(out, "Shop #1 created (SELL 16x DIAMOND for $10.00)!", "[Switch to BUY] {/sm setmode 1 BUY}");
        // The sign carries mode and bundle, material, price and the live chest stock, and is
        // waxed.
        has(run("sign 2 64 1"), "[SELL 16x] | DIAMOND | $10.00 | Stock: 48", "waxed");
        // The floating display is one item entity above the chest centre, tagged with the shop id
        // so it maps back to shop 1.
        has(run("entities"), "ITEM world 2.50 65.05 2.50 DIAMOND x1", "shopmaster_shop_id=1");
        // The stored base price is the plain number 10.0; the $10.00 form appears only in
        // displayed text.
        assertEquals("Alice|SELL|DIAMOND|16|10.0", sql("SELECT owner_name, mode, material, amount, base_price FROM shops"));
    }

    @Test
    void job03_ownersGetTheOwnerMenuAndOthersTheCustomerMenu() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        has(run("click Alice left 2 64 2"), "Owner: Alice", "[Edit Price] {/sm editprice 1}",
                "[Edit Amount] {/sm editamount 1}", "{/sm shopgui 1}");
        // The owner's right click opens the chest as usual, while a customer's right click below
        // shows the buy menu instead.
        has(run("click Alice right 2 64 2"), "opens chest at 2 64 2");
        // Buy 5x is five batches at $10.00, so $50.00.
        has(run("click Bob left 2 64 2"), "Selling: 16x DIAMOND for $10.00 | Stock: 48",
                "[Buy 1x ($10.00)] {/sm trade 1 1}", "[Buy 5x ($50.00)] {/sm trade 1 5}",
                "[Custom Amount] {/sm customtrade 1}", "{/sm catalog 0}");
        String out = run("click Bob right 2 64 2");
        has(out, "[Buy 1x ($10.00)]");
        hasNot(out, "opens chest");
        // Clicking the shop's sign gives the same customer menu as the chest.
        has(run("click Bob right 2 64 1"), "[Buy 1x ($10.00)]");
        // A chest placed beside the shop chest joins it, and a click on the new half still
        // resolves to Shop #1.
        run("setblock 3 64 2 CHEST");
        has(run("click Bob left 3 64 2"), "Shop #1", "[Buy 1x ($10.00)]");
        // With the shops table renamed away the lookup fails, yet a customer's right click still
        // does not fall through to opening the chest.
        sql("ALTER TABLE shops RENAME TO shops_away");
        hasNot(run("click Bob right 2 64 2"), "opens chest");
    }

    @Test
    void job04_aTradeMovesItemsAndMoneyAndIsLogged() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        run("money Alice 0", "money Bob 100");
        // Two batches of 16 at $10.00 move 32 diamonds and $20.00. Bob goes from 100 to 80, Alice
        // from 0 to 20, and the chest from 48 to 16.
        has(run("cmd Bob sm trade 1 2"), "[Bob] [ShopMaster] Traded 32x DIAMOND for $20.00!",
                "[Alice] [ShopMaster] Bob traded 32x DIAMOND ($20.00) at Shop #1.");
        has(run("balance Bob", "balance Alice", "inv Bob", "chest 2 64 2", "sign 2 64 1"), "balance Bob: $80.00",
                "balance Alice: $20.00", "inv Bob: DIAMOND x32", "chest 2 64 2: DIAMOND x16", "Stock: 16");
        has(run("cmd Bob sm customtrade 1"), "Type how many batches of 16x DIAMOND you want to trade:");
        // One more batch takes the chest from 16 to 0, which sends the owner the out-of-stock
        // alert.
        has(run("chat Bob 1"), "Traded 16x DIAMOND for $10.00!", "Alert: Your Shop #1 (DIAMOND) is out of stock!");
        // Each trade is its own row: 32 + 16 = 48 items and $20 + $10 = $30.
        assertEquals("2|48|30.0", sql("SELECT COUNT(*), SUM(amount), SUM(total) FROM transactions WHERE customer_name='Bob'"));
        // An owner trading at their own shop is refused and pointed to customer test mode.
        has(run("cmd Alice sm trade 1 1"), "You manage this shop! Type '/sm customer'");
    }

    @Test
    void job05_modePriceAndAmountEditedFromChat() {
        start("Alice");
        shop("Alice", 2, 2);
        // After a mode switch the menu's toggle offers the opposite mode.
        has(run("cmd Alice sm setmode 1 BUY"), "Mode: BUY", "[Switch to SELL] {/sm setmode 1 SELL}");
        run("cmd Alice sm editprice 1");
        has(run("chat Alice 12.5"), "Base price updated to $12.50.");
        run("cmd Alice sm editamount 1");
        // 65 is above the DIAMOND stack size of 64, so the prompt stays open and the following 8
        // is accepted.
        has(run("chat Alice 65"), "Amount must be between 1 and 64. Try again or type 'cancel':");
        has(run("chat Alice 8"), "Bundle amount updated to 8x.");
        has(run("sign 2 64 1"), "[BUY 8x] | DIAMOND | $12.50 | Stock: 48");
        has(run("click Alice left 2 64 2"), "Preview: 8x DIAMOND", "Mode: BUY | Price: $12.50 | Stock: 48");
    }

    @Test
    void job06_settingsGuiChangesPriceDisplayAndRemovesTheShop() {
        start("Alice", "Bob");
        // This shop form sets material, bundle, base price and chest stock, here a $20 price.
        shop("Alice", 2, 2, "DIAMOND", 16, "20", 48);
        // Bob buys one batch first, so the chest holds 32 and the history has one row.
        run("money Bob 100", "cmd Bob sm trade 1 1");
        String out = run("cmd Alice sm shopgui 1");
        has(out, "GUI \"Shop #1 Settings (DIAMOND)\" (45 slots)");
        has(slot(out, 4), "Shop #1 — 16x DIAMOND", "Final Price: $20.00", "Live Stock: 32 items");
        // Slot 10 lowers the modifier by ten points: $20 × 0.90 = $18.00. The sign shows the
        // percent as a whole number.
        has(slot(run("slot Alice 10"), 13), "Current Modifier: -10.0%", "Final Price: $18.00");
        has(run("sign 2 64 1"), "$18.00 (-10%)");
        has(run("slot Alice 19"), "Type the new base price in chat (or 'cancel'):");
        // A new base of $25 keeps the -10% modifier, giving $25 × 0.90 = $22.50.
        has(slot(run("chat Alice 25"), 4), "Base Price: $25.00", "Final Price: $22.50");
        has(run("slot Alice 21"), "Type the new bundle size (1-64) in chat:");
        has(slot(run("chat Alice 8"), 21), "Current Bundle: 8x per trade");
        // Turning the floating display off removes its item, so no DIAMOND item entity is left.
        has(slot(run("slot Alice 23"), 23), "Floating Display: OFF");
        assertEquals(List.of(), items("DIAMOND"));
        has(slot(run("slot Alice 22"), 22), "Toggle Mode: BUY");
        has(run("sign 2 64 1"), "[BUY 8x] | DIAMOND | $22.50 (-10%)");
        out = run("slot Alice 24");
        // The one earlier trade is summed as 1 trade, 16 items and $20.00 volume.
        has(out, "Sales History", "Total Trades: 1 | Items: 16 | Volume: $20.00", "• Bob (SELL 16x) $20.00");
        hasNot(out, "No transactions recorded");
        // The GUI is opened again before each following slot click. Slot 36 of the more-options
        // view leads to the My Shops list.
        run("cmd Alice sm moreoptions 1");
        has(run("slot Alice 36"), "GUI \"My Owned & Managed Chest Shops\"");
        // Alice is moved away first so the teleport from slot 40 is a real move.
        run("tp Alice 40 64 40", "cmd Alice sm shopgui 1");
        has(run("slot Alice 40"), "Teleported directly to your Shop #1 (DIAMOND)!");
        run("cmd Alice sm shopgui 1");
        // Removing the shop deletes its sign and its database row.
        has(run("slot Alice 33"), "Shop #1 has been removed.");
        has(run("sign 2 64 1"), "no sign at 2 64 1");
        assertEquals("0", sql("SELECT COUNT(*) FROM shops"));
    }

    @Test
    void job07_myShopsGuiListsShopsToOpenOrWarpTo() {
        start("Alice");
        shop("Alice", 2, 2);
        // Shop #2 is created second but listed first, so the list runs newest first.
        shop("Alice", 5, 2, "STONE", 64, "3", 64);
        String out = run("cmd Alice sm shopgui");
        has(out, "GUI \"My Owned & Managed Chest Shops\" (54 slots)");
        has(slot(out, 0), "Shop #2 — 64x STONE", "Role: Owner");
        has(slot(out, 1), "Shop #1 — 16x DIAMOND");
        has(slot(out, 45), "Back to Main Menu");
        // In the list, a left click opens the shop's settings and a right click teleports there,
        // landing above the chest at 5.50 65.00 2.50.
        has(run("slot Alice 1 left"), "GUI \"Shop #1 Settings (DIAMOND)\"");
        run("tp Alice 40 64 40", "cmd Alice sm shopgui");
        has(run("slot Alice 0 right"), "Teleported directly to your Shop #2 (STONE)!");
        has(where("Alice"), "5.50 65.00 2.50");
    }

    @Test
    void job08_dashboardOpensByEveryNameAndLeadsOn() {
        start("Alice");
        shop("Alice", 2, 2);
        // All four command forms open the same dashboard. Its slot 13 counts Alice's one shop
        // against the default limit of 5.
        for (String c : List.of("shopmastergui", "smgui", "sm gui", "sm menu")) {
            String out = run("cmd Alice " + c);
            has(out, "GUI \"ShopMaster Dashboard\" (27 slots)");
            has(slot(out, 13), "Owned Shops: 1 / 5 limit");
        }
        // Each button is tried from a freshly opened dashboard: 11 opens the catalog, 13 My Shops,
        // 15 marketplaces and 22 land claiming.
        has(run("slot Alice 11"), "GUI \"Server Market — Select Item (Page 1)\"");
        run("cmd Alice sm gui");
        has(run("slot Alice 13"), "GUI \"My Owned & Managed Chest Shops\"");
        run("cmd Alice sm gui");
        has(run("slot Alice 15"), "GUI \"My Marketplaces (0/3)\"");
        run("cmd Alice sm gui");
        // Without a claim plugin the land is a 16-block area around Alice at the origin, so -16 to
        // 16.
        has(run("slot Alice 22"), "Claimed land detected [-16,-16 to 16,16]!");
    }

    @Test
    void job09_shopBlocksAndDisplaysAreProtected() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        shop("Alice", 2, 6);
        // Bob may break neither another player's chest nor its sign. The owner's own break is also
        // stopped, and the owner is shown the owner menu instead.
        has(run("break Bob 2 64 2"), "You cannot break another player's shop chest.");
        has(run("break Bob 2 64 1"), "This sign belongs to Shop #1. Remove the shop via the ShopMaster GUI first.");
        has(run("break Alice 2 64 2"), "Active shop on this chest!", "[Edit Price] {/sm editprice 1}");
        // Two shops give two display items, one each.
        List<String> ids = items("DIAMOND");
        assertEquals(2, ids.size());
        // An explosion beside the shops leaves the shop chest and sign standing, while the plain
        // chest at 5 64 2 is destroyed.
        run("setblock 5 64 2 CHEST", "explode 4 64 2 3");
        has(run("block 2 64 2", "block 2 64 1", "block 5 64 2"), "block 2 64 2: CHEST", "block 2 64 1: OAK_WALL_SIGN",
                "block 5 64 2: AIR");
        // Pickup by a player, hopper pickup and despawning of a display item are each cancelled,
        // as is merging two displays, so both ids survive unchanged.
        for (String l : List.of("pickup Bob ", "hopper ", "despawn ")) has(run(l + ids.get(0)), "cancelled");
        has(run("merge " + ids.get(0) + " " + ids.get(1)), "cancelled");
        assertEquals(ids, items("DIAMOND"));
        // While Alice has the chest open, 16 more diamonds leave the sign at 48. The sign is
        // refreshed to 64 only once the chest is closed.
        run("click Alice right 2 64 2", "fill 2 64 2 DIAMOND 16");
        has(run("sign 2 64 1"), "Stock: 48");
        run("close Alice");
        has(run("sign 2 64 1"), "Stock: 64");
    }

    @Test
    void job10_claimedLandBecomesAMarketplaceLinkingTheOwnersShops() {
        start("Alice");
        shop("Alice", 2, 2);
        // Alice stands at the origin, so the fallback area spans -16 to 16 on x and z.
        has(run("cmd Alice sm claimmarketplace"), "using a 16-block area around your current position.",
                "Claimed land detected [-16,-16 to 16,16]!");
        // The typed name loses its space and exclamation mark and becomes MyMarket.
        has(run("chat Alice My Market!"), "Converted your claimed land into Marketplace 'MyMarket'!",
                "GUI \"Marketplace: MyMarket (1 Shops)\"");
        assertEquals("MyMarket|Alice|-16|-16|16|16", sql("SELECT name, owner_name, min_x, min_z, max_x, max_z FROM marketplaces"));
        // A shop created later inside the area is linked to the marketplace too, as its reply and
        // the marketplace column show.
        has(shop("Alice", 5, 2, "STONE", 64, "3", 64), "[MyMarket]");
        assertEquals("1|MyMarket\n2|MyMarket", sql("SELECT id, marketplace FROM shops ORDER BY id"));
    }

    @Test
    void job11_marketplaceManagementGui() {
        start("Alice");
        shop("Alice", 2, 2, "DIAMOND", 16, "20", 48);
        // After market, Alice has one marketplace holding her one shop, listed as 1 of 3.
        market("Alice", "MyMarket");
        String out = run("cmd Alice sm mp");
        has(out, "GUI \"My Marketplaces (1/3)\"");
        has(slot(out, 11), "Marketplace: MyMarket", "Chest Shops Inside: 1", "Public Warping: DISABLED");
        has(run("slot Alice 11"), "GUI \"Marketplace: MyMarket (1 Shops)\"");
        // Slot 0 of the marketplace view lowers the shop modifier by ten points, so $20 becomes
        // $18.00, which the sign also shows.
        has(slot(run("slot Alice 0"), 18), "Shop #1 —", "Final Price: $18.00 (-10.0%)");
        has(run("sign 2 64 1"), "$18.00 (-10%)");
        // Slots 4 and 5 toggle public warping and the rule that keeps visitors inside.
        has(run("slot Alice 4"), "Public warping for Marketplace 'MyMarket' is now ENABLED.");
        has(run("slot Alice 5"), "Visitor boundary rule for 'MyMarket' set to: ALLOW ROAMING OUTSIDE.");
        has(run("slot Alice 18 left"), "GUI \"Shop #1 Settings (DIAMOND)\"");
        run("cmd Alice sm mp", "slot Alice 11");
        has(run("slot Alice 18 right"), "Teleported directly to your Shop #1 (DIAMOND)!");
        // Deleting the marketplace keeps shop 1 but sets its marketplace link to null.
        has(mpSlot("Alice", 8), "Deleted Marketplace 'MyMarket'.");
        assertEquals("0|1|null", sql("SELECT (SELECT COUNT(*) FROM marketplaces), id, marketplace FROM shops"));
    }

    @Test
    void job12_aVisitLandsInsideKeepsTheVisitorInAndLeavesBack() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        market("Alice", "MyMarket");
        run("tp Bob 100 64 100");
        // Bob's spot before the visit is saved to check that leaving returns him exactly there.
        String home = where("Bob");
        has(run("cmd Bob sm mpwarp MyMarket"), "The owner of Marketplace 'MyMarket' has not enabled public warping.");
        // Public warping is turned on only after the first warp has been refused.
        mpSlot("Alice", 4);
        has(run("cmd Bob sm mpwarp MyMarket"),
                "Warped to Marketplace 'MyMarket'! (Boundary lock active) [Leave Marketplace] {/sm leave}");
        assertEquals("world 0.50 64.00 0.50", where("Bob"));
        // Walking out past the edge at 16 is undone. Bob stays at the landing point and is warned,
        // with a way to leave.
        has(run("move Bob 20 64 0"), "The owner of 'MyMarket' has locked visitors inside this marketplace!",
                "[Leave Marketplace] {/sm leave}");
        assertEquals("world 0.50 64.00 0.50", where("Bob"));
        // During a visit the dashboard's last slot offers leaving, which takes Bob back to the
        // saved spot.
        has(slot(run("cmd Bob sm gui"), 26), "Leave Marketplace 'MyMarket'");
        has(run("slot Bob 26"), "Left Marketplace 'MyMarket' and returned to your previous location.");
        assertEquals(home, where("Bob"));
    }

    @Test
    void job13_catalogGroupsByMaterialAndListsCheapestFirst() {
        start("Alice", "Bob", "Carol");
        // Unit price is price over bundle: $32/16 = $2.00, $3/1 = $3.00 and $6.40/64 = $0.10.
        // Diamond stock sums to 48 + 5 = 53.
        shop("Alice", 2, 2, "DIAMOND", 16, "32", 48);
        shop("Bob", 5, 2, "DIAMOND", 1, "3", 5);
        shop("Bob", 8, 2, "STONE", 64, "6.40", 64);
        String out = run("cmd Carol sm catalog");
        has(out, "GUI \"Server Market — Select Item (Page 1)\" (54 slots)");
        has(slot(out, 0), "DIAMOND (2 Shops)", "Best Unit Price: $2.00 per item", "Highest Unit Price: $3.00 per item",
                "Total Server Stock: 53 items");
        has(slot(out, 1), "STONE (1 Shop)", "Best Unit Price: $0.10 per item");
        has(slot(out, 49), "Filter Catalog");
        // A material's list runs from the cheapest unit price up. compare given a lowercase name
        // shows the same order.
        out = run("slot Carol 0");
        has(out, "GUI \"Shops Trading: DIAMOND (Page 1)\"");
        has(slot(out, 0), "Shop #1 — 16x for $32.00", "Unit Price: $2.00 per item", "Owner: Alice");
        has(slot(out, 1), "Shop #2 — 1x for $3.00", "Unit Price: $3.00 per item");
        has(slot(run("cmd Carol sm compare diamond"), 0), "Shop #1 — 16x for $32.00");
    }

    @Test
    void job14_compareDemandAndStats() {
        start("Alice", "Bob");
        // With an empty log, demand has nothing to rank.
        has(run("cmd console sm demand"), "No trades recorded yet.");
        shop("Alice", 2, 2);
        shop("Alice", 5, 2, "STONE", 64, "3", 64);
        // Bob buys two diamond batches (32 items, $20) and one stone batch (64 items, $3).
        run("money Bob 100", "cmd Bob sm trade 1 2", "cmd Bob sm trade 2 1");
        has(run("cmd console sm compare DIAMOND"), "[console] #1 Alice | SELL 16x for $10.00");
        // Demand ranks by items traded, so 64 stone come before 32 diamonds. stats sums to 2
        // trades, $23.00 and 96 items.
        has(run("cmd console sm demand"), "#1 STONE — 64 items (1 trades, $3.00)", "#2 DIAMOND — 32 items (1 trades, $20.00)");
        has(run("cmd Alice sm stats"), "Completed Trades: 2", "Gross Volume: $23.00", "Items Traded: 96");
    }

    @Test
    void job15_onlyAdminsSetLimitsNeverBelowFive() {
        // A trailing star makes Op an admin, who is addressed afterwards without the star.
        start("Alice", "Op*");
        has(run("cmd Alice sm setlimit Alice 9"), "Only server admins can change chest-shop limits.");
        // A limit below 5 is raised to 5 when stored.
        has(run("cmd Op sm setlimit Alice 3"), "Set maximum chest-shop limit for Alice to 5 (minimum enforced: 5).");
        has(run("cmd Op sm setlimit default 8"), "Set maximum chest-shop limit for default to 8");
        // A non-numeric limit reports a command error, and a missing one prints the usage line.
        has(run("cmd Op sm setlimit Alice x"), "Command error:");
        has(run("cmd Op sm setlimit Alice"), "Usage: /sm setlimit <player|default> <limit (min 5)>");
        // Alice's own row of 5 wins over the new default of 8. Op has no row and gets the default.
        has(slot(run("cmd Alice sm gui"), 13), "Owned Shops: 0 / 5 limit");
        has(slot(run("cmd Op sm gui"), 13), "Owned Shops: 0 / 8 limit");
        assertEquals("DEFAULT|8", sql("SELECT * FROM player_limits WHERE target_key='DEFAULT'"));
    }

    @Test
    void job16_helpListsTheCommands() {
        start("Alice");
        // The bare command and both help forms print the same command list.
        for (String c : List.of("sm", "sm help", "shopmaster help"))
            has(run("cmd Alice " + c), "=== ShopMaster Enterprise Commands ===", "/sm claimmarketplace",
                    "/sm warp <shopId>", "/sm leave", "/sm setlimit <player|default> <limit>", "/sm customer");
    }

    @Test
    void job17_warpToAChestForOwnersManagersAndAdminsOnly() {
        start("Alice", "Bob", "Op*");
        shop("Alice", 2, 2);
        run("tp Alice 50 64 50");
        // The owner lands above the chest centre. Bob is refused and stays at his start point, and
        // an admin may warp too.
        has(run("cmd Alice sm warp 1"), "Teleported directly to your Shop #1 (DIAMOND)!");
        assertEquals("world 2.50 65.00 2.50", where("Alice"));
        has(run("cmd Bob sm warp 1"), "Only the shop owner or manager can warp directly to an individual chest shop!");
        assertEquals("world 0.50 64.00 0.50", where("Bob"));
        has(run("cmd Op sm warp 1"), "Teleported directly to your Shop #1");
    }

    @Test
    void job18_quittingDropsPromptVisitFiltersAndTestMode() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        market("Alice", "Mall");
        mpSlot("Alice", 4);
        // Before quitting, Bob is mid-visit, has changed a filter and holds an open batch prompt,
        // and Alice is in customer test mode.
        run("cmd Bob sm mpwarp Mall", "cmd Bob sm filter", "slot Bob 10", "close Bob", "cmd Bob sm customtrade 1",
                "cmd Alice sm customer");
        // Quitting and rejoining clears all of these. Bob's chat 1 is plain chat, his filter is
        // back to Show All and he is no longer in a visit. Alice is treated as manager again.
        run("quit Bob", "join Bob", "quit Alice", "join Alice", "money Bob 100");
        String out = run("chat Bob 1");
        has(out, "<Bob> 1");
        hasNot(out, "Traded");
        has(slot(run("cmd Bob sm filter"), 10), "Stock Filter: Show All");
        has(run("cmd Bob sm leave"), "You are not currently locked inside a visited Marketplace.");
        has(run("cmd Alice sm trade 1 1"), "You manage this shop!");
    }
}
