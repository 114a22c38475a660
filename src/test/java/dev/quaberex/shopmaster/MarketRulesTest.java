/*
 * Checks the rules of marketplaces and the catalog through the ShopTestBase harness. It covers how
 * claims become marketplaces with or without a claim plugin, name and count limits, collective
 * price changes and shared managers. It also covers how a visit holds a visitor in, warns and
 * ends, where warps land, and how stock, price, owner and marketplace filters narrow the catalog.
 * threeShops sets a common scene for the two filter tests, with prices chosen so that each filter
 * leaves one known shop.
 */
package dev.quaberex.shopmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules of marketplaces, claims, visits and catalog filters. */
class MarketRulesTest extends ShopTestBase {

    @Test
    void eachClaimPluginGivesTheOwnersClaimAndRefusesEveryoneElse() {
        String[][] plugins = {
                {"GriefPrevention", "You must stand inside your claimed land (GriefPrevention) to make it a Marketplace!",
                        "This land claim is not registered in your name!"},
                {"WorldGuard", "You must stand inside a WorldGuard region owned by you to make it a Marketplace!"},
                {"Residence", "You must stand inside a Residence owned by you to make it a Marketplace!"}};
        for (String[] c : plugins) {
            // Each plugin gets its own server folder with Vault and economy on. The claim action
            // registers a 10 to 30 square under Alice for that plugin.
            start(dir.resolve(c[0]), true, true);
            run("join Alice", "join Bob", "claim " + c[0] + " Alice 10 10 30 30", "tp Alice 20 64 20");
            String out = run("cmd Alice sm claimmarketplace");
            // The plugin's claim replaces the 16-block fallback area.
            has(out, "Claimed land detected [10,10 to 30,30]!");
            hasNot(out, "16-block area");
            run("chat Alice " + c[0]);
            assertEquals(c[0] + "|10|10|30|30", sql("SELECT name, min_x, min_z, max_x, max_z FROM marketplaces"));
            // Bob outside any claim gets the plugin's first refusal, and standing inside Alice's
            // claim gets the last one. For the plugins with one message these are the same text.
            has(run("cmd Bob sm claimmarketplace"), c[1]);
            has(run("tp Bob 25 64 25", "cmd Bob sm claimmarketplace"), c[c.length - 1]);
            // The refusals create nothing, so only Alice's marketplace exists.
            assertEquals("1", sql("SELECT COUNT(*) FROM marketplaces"));
        }
    }

    @Test
    void withoutAClaimPluginTheFallbackIs33SquareUnlessAnAdminMakesItStrict() {
        start("Alice", "Op*");
        run("tp Alice 100 64 100");
        // At 100,100 the fallback spans 100 − 16 = 84 to 100 + 16 = 116, a 33-block square.
        has(run("cmd Alice sm claimmarketplace"), "Claimed land detected [84,84 to 116,116]!");
        run("cmd Alice sm cancel");
        // Each admin claimcheck flips the strict setting. With it on and no plugin, claiming is
        // refused.
        has(run("cmd Op sm claimcheck"), "Strict external land-claim requirement when no plugin is installed: true");
        has(run("cmd Alice sm claimmarketplace"), "No land-claim plugin is installed and strict claim mode is enabled.");
        // A non-admin's claimcheck neither reports nor flips the setting, so claiming stays
        // refused until Op flips it back.
        hasNot(run("cmd Alice sm claimcheck"), "Strict external");
        has(run("cmd Alice sm claimmarketplace"), "strict claim mode is enabled");
        has(run("cmd Op sm claimcheck"), "when no plugin is installed: false");
        has(run("cmd Alice sm claimmarketplace"), "Claimed land detected [84,84 to 116,116]!");
    }

    @Test
    void marketplaceNamesAreCleanedAndUniqueWithThreeAtMostPerOwner() {
        start("Alice", "Bob");
        run("cmd Alice sm mp");
        has(run("slot Alice 22"), "Claimed land detected");
        // A name with no letters or digits is rejected. Hyphen and underscore survive cleaning, as
        // A-1_b shows.
        has(run("chat Alice !!!"), "Enter an alphanumeric Marketplace name:");
        has(run("chat Alice A-1_b"), "Converted your claimed land into Marketplace 'A-1_b'!");
        market("Alice", "B");
        market("Alice", "C");
        // Three is the cap per owner, and names must be unique across all owners.
        has(run("cmd Alice sm claimmarketplace"), "You have reached the maximum limit of 3 Marketplaces!");
        run("cmd Bob sm claimmarketplace");
        has(run("chat Bob B"), "A Marketplace named 'B' already exists! Try again with a unique name.");
        // Alice's three marketplaces fill slots 11 to 15, the first in 11 and the last in 15.
        String out = run("cmd Alice sm mp");
        has(out, "GUI \"My Marketplaces (3/3)\"");
        has(slot(out, 11), "Marketplace: A-1_b");
        has(slot(out, 15), "Marketplace: C");
        assertEquals("A-1_b|Alice\nB|Alice\nC|Alice", sql("SELECT name, owner_name FROM marketplaces ORDER BY name"));
    }

    @Test
    void collectivePricesAndSharedMarketplaceManagers() {
        start("Alice", "Bob");
        shop("Alice", 2, 2, "DIAMOND", 16, "20", 48);
        shop("Alice", 5, 2, "STONE", 64, "10", 64);
        market("Alice", "Mall");
        // Slot 3 asks for one percentage for every shop in the marketplace. 1001 is out of range,
        // so no GUI is reopened.
        mpSlot("Alice", 3);
        hasNot(run("chat Alice 1001"), "GUI");
        // +50% applies to both shops: $20 × 1.5 = $30.00 and $10 × 1.5 = $15.00.
        String out = run("chat Alice +50");
        has(slot(out, 18), "Shop #1 —", "Final Price: $30.00 (+50.0%)");
        has(slot(out, 19), "Shop #2 —", "Final Price: $15.00 (+50.0%)");
        has(run("sign 5 64 1"), "$15.00 (+50%)");
        // Slot 2 adds ten points, giving $20 × 1.6 = $32.00. Slot 1 resets to zero, so shop 1's
        // sign is back at $20.00.
        has(slot(run("slot Alice 2"), 18), "Final Price: $32.00 (+60.0%)");
        has(slot(run("slot Alice 1"), 19), "Final Price: $10.00 (+0.0%)");
        has(run("sign 2 64 1"), "| $20.00 |");
        run("slot Alice 7");
        // Managers set on the marketplace apply to its shops. Bob gets the manager menu at shop 2
        // and may warp in although public warping was never enabled.
        has(run("chat Alice Bob"), "Updated Marketplace 'Mall' managers: Bob");
        has(run("click Bob left 5 64 2"), "Managers: Bob (MP)", "[Edit Price] {/sm editprice 2}");
        has(run("cmd Bob sm mpwarp Mall"), "Warped to Marketplace 'Mall' (Owner: Alice)!");
        // Only the owner's settings GUI links to the marketplace in slot 44. Managing it gives Bob
        // no marketplace of his own.
        has(slot(run("cmd Alice sm shopgui 1"), 44), "Open Marketplace: Mall");
        has(run("slot Alice 44"), "GUI \"Marketplace: Mall (2 Shops)\"");
        assertEquals("", slot(run("cmd Bob sm shopgui 1"), 44));
        has(run("cmd Bob sm mp"), "GUI \"My Marketplaces (0/3)\"");
    }

    @Test
    void keepInsidePutsVisitorsBackWarningAtMostEveryTwoAndAHalfSeconds() {
        start("Alice", "Bob", "Op*");
        market("Alice", "Mall");
        mpSlot("Alice", 4);
        run("cmd Bob sm mpwarp Mall");
        String warn = "The owner of 'Mall' has locked visitors inside this marketplace!";
        // Stepping to x 17, just past the edge at 16, is undone with a warning and a refusal
        // sound.
        has(run("move Bob 17 64 0"), warn, "sound ENTITY_VILLAGER_NO");
        assertEquals("world 0.50 64.00 0.50", where("Bob"));
        // A second breach 0.1 s later is undone without a warning, as warnings come at most once
        // per 2.5 s.
        hasNot(run("wait 0.1", "move Bob 0 64 -17"), warn);
        assertEquals("world 0.50 64.00 0.50", where("Bob"));
        // A move to the inside corner 16,16 is allowed and becomes the point that a later breach
        // returns to.
        run("move Bob 16 64 16");
        String edge = where("Bob");
        has(edge, "world 16.");
        run("wait 3");
        has(run("move Bob 17 64 16"), warn);
        assertEquals(edge, where("Bob"));
        // An admin visitor is not held in. Once Alice allows roaming, Bob may leave the area too.
        has(run("cmd Op sm mpwarp Mall"), "Warped to Marketplace 'Mall' (Owner: Alice)!");
        hasNot(run("move Op 40 64 0"), warn);
        mpSlot("Alice", 5);
        hasNot(run("move Bob 30 64 16"), warn);
        has(where("Bob"), "world 30.");
    }

    @Test
    void aTeleportOutOrADeletedMarketplaceEndsTheVisit() {
        start("Alice", "Bob");
        market("Alice", "Mall");
        mpSlot("Alice", 4);
        // Teleporting out ends the visit, so later moves are not checked and leave has nothing to
        // end.
        run("cmd Bob sm mpwarp Mall", "tp Bob 50 64 50");
        hasNot(run("move Bob 60 64 60"), "locked visitors");
        has(run("cmd Bob sm leave"), "You are not currently locked inside a visited Marketplace.");
        run("cmd Bob sm mpwarp Mall");
        // Deleting the marketplace during a visit ends it the same way, and the name no longer
        // resolves.
        mpSlot("Alice", 8);
        hasNot(run("move Bob 20 64 0"), "locked visitors");
        has(where("Bob"), "world 20.");
        has(run("cmd Bob sm leave"), "You are not currently locked");
        has(run("cmd Bob sm mpwarp Mall"), "Marketplace 'Mall' does not exist.");
    }

    @Test
    void warpsLandOnTheWarpPointElseTheFirstShopElseTheCentreAlwaysInside() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        market("Alice", "Mall");
        mpSlot("Alice", 4);
        run("tp Alice 40 64 0");
        // A warp point can only be set from inside the marketplace area.
        has(mpSlot("Alice", 6), "Stand inside the boundaries of Marketplace 'Mall' to set its warp point!");
        run("tp Alice 5 64 7");
        has(mpSlot("Alice", 6), "Updated warp landing location for Marketplace 'Mall'!");
        run("cmd Bob sm mpwarp Mall");
        assertEquals(where("Alice"), where("Bob"));
        // A stored warp x outside the area is clamped to its edge, so 100 becomes 16, landing at
        // 16.50.
        sql("UPDATE marketplaces SET warp_x=100");
        run("cmd Bob sm mpwarp Mall");
        has(where("Bob"), "world 16.50 64.00 7.");
        // An unusable warp y falls back to the first linked shop, above its chest at 2.50 65.00
        // 2.50.
        sql("UPDATE marketplaces SET warp_y=-999");
        run("cmd Bob sm mpwarp Mall");
        assertEquals("world 2.50 65.00 2.50", where("Bob"));
        // With no linked shops the warp falls back to the area centre, 0.50 64.00 0.50.
        sql("UPDATE shops SET marketplace=NULL");
        run("cmd Bob sm mpwarp Mall");
        assertEquals("world 0.50 64.00 0.50", where("Bob"));
    }

    /** Alice: DIAMOND $2.00 and STONE $0.10 an item, both in Mall; Bob: DIAMOND $5.00, empty. */
    private void threeShops() {
        // Bob's shop has zero stock, so stock filters drop it, and its $5.00 unit price lies
        // outside the later $1 to $3 range.
        start("Alice", "Bob", "Carol");
        shop("Alice", 2, 2, "DIAMOND", 16, "32", 48);
        shop("Alice", 5, 2, "STONE", 64, "6.40", 64);
        market("Alice", "Mall");
        shop("Bob", 40, 2, "DIAMOND", 1, "5", 0);
    }

    @Test
    void stockAndPriceFiltersNarrowTheCatalog() {
        threeShops();
        run("cmd Carol sm filter");
        // Slot 10 cycles the stock filter, and slot 18 shows the filtered catalog. Bob's empty
        // shop is dropped, leaving DIAMOND with only Alice's shop.
        has(slot(run("slot Carol 10"), 10), "Stock Filter: In-Stock Only (>= 1 Bundle)");
        String out = run("slot Carol 18");
        has(slot(out, 0), "DIAMOND (1 Shop)", "Highest Unit Price: $2.00");
        has(slot(out, 49), "Filter Catalog (ACTIVE)");
        // A right click on slot 10 asks for a minimum stock. 0 is rejected, and 50 leaves only the
        // 64 stone, as Alice holds 48 diamonds.
        run("slot Carol 49", "slot Carol 10 right");
        has(run("chat Carol 0"), "Invalid number '0'");
        has(slot(run("chat Carol 50"), 10), "Stock Filter: Minimum Stock >= 50");
        out = run("slot Carol 18");
        has(slot(out, 0), "STONE (1 Shop)");
        assertEquals("", slot(out, 1));
        run("slot Carol 49", "slot Carol 22");
        // Each price form is parsed into a range: a-b, a+, -b and clear, with a leading dollar
        // sign accepted.
        String[][] ranges = {{"10-50", "$10.00 to $50.00"}, {"100+", "$100.00 to No Max"}, {"-25", "$0 to $25.00"},
                {"clear", "Any Price"}, {"$1-3", "$1.00 to $3.00"}};
        for (String[] r : ranges) has(slot(run("slot Carol 12", "chat Carol " + r[0]), 12), "Unit Price Filter: " + r[1]);
        // Unparseable input leaves the previous $1 to $3 range in place.
        has(slot(run("slot Carol 12", "chat Carol 5-abc", "cmd Carol sm filter"), 12), "Unit Price Filter: $1.00 to $3.00");
        out = run("slot Carol 18");
        // Only Alice's $2.00 diamonds fit $1 to $3, while stone at $0.10 and Bob's $5.00 drop out.
        has(slot(out, 0), "DIAMOND (1 Shop)", "Best Unit Price: $2.00", "Highest Unit Price: $2.00");
        assertEquals("", slot(out, 1));
        run("slot Carol 49");
        has(slot(run("slot Carol 12 right"), 12), "Unit Price Filter: Any Price");
    }

    @Test
    void ownerAndMarketplaceFiltersThenResetAndCatalogWarps() {
        threeShops();
        // filter with a material opens filtering for that material, so applying it lands in that
        // material's shop list.
        run("cmd Carol sm filter DIAMOND", "slot Carol 14");
        // The owner filter matches bob to Bob regardless of case, leaving only Shop #3.
        has(slot(run("chat Carol bob"), 14), "Owner Filter: bob");
        String out = run("slot Carol 18");
        has(out, "GUI \"Shops Trading: DIAMOND (Page 1)\"");
        has(slot(out, 0), "Shop #3 —");
        assertEquals("", slot(out, 1));
        run("slot Carol 49", "slot Carol 14 right", "slot Carol 16");
        has(slot(run("chat Carol Mall"), 16), "Marketplace Filter: Mall");
        out = run("slot Carol 18");
        has(slot(out, 0), "Shop #1 —", "Marketplace: Mall");
        assertEquals("", slot(out, 1));
        // Slot 45 goes back to the material list, still filtered to Mall, where stone is the
        // second entry.
        has(slot(run("slot Carol 45"), 1), "STONE (1 Shop)");
        // Slot 22 clears every filter at once.
        out = run("slot Carol 49", "slot Carol 22");
        has(slot(out, 14), "Owner Filter: Any Owner");
        has(slot(out, 16), "Marketplace Filter: Any Marketplace");
        out = run("slot Carol 18");
        has(slot(out, 0), "DIAMOND (2 Shops)");
        hasNot(slot(out, 49), "ACTIVE");
        run("slot Carol 0");
        // Customers may only warp to marketplaces. A shop outside one gives its coordinates
        // instead, and a marketplace needs public warping enabled.
        has(run("slot Carol 1"), "Shop #3 is at world (40, 64, 2). Buyers can only warp to Marketplaces!");
        has(run("slot Carol 0"), "The owner of Marketplace 'Mall' has not enabled public warping.");
        mpSlot("Alice", 4);
        run("cmd Carol sm compare DIAMOND");
        has(run("slot Carol 0"), "Warped to Marketplace 'Mall'! (Boundary lock active)");
    }
}
