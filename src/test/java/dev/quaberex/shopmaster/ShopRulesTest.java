/*
 * Checks the finer rules of shops through the ShopTestBase harness. It covers price rounding and
 * modifiers, and what refuses a sell or buy trade without changing anything. It also covers
 * revenue routing and customer test mode, shop limits, chat prompt validation, manager rights,
 * rebuilding of old shops tables and paging of the My Shops list. migrate writes an old-shaped
 * table before boot so the rebuild runs on start.
 */
package dev.quaberex.shopmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules of shops: prices, trades, limits, chat input, managers, migration, paging. */
class ShopRulesTest extends ShopTestBase {

    @Test
    void pricesRoundToCentsWithAFloorAndSignsTruncateThePercent() {
        start("Alice", "Bob");
        // 3 diamonds for $10 gives a unit price of 10/3 = 3.33. A $0.004 price is raised to the
        // $0.01 floor.
        shop("Alice", 2, 2, "DIAMOND", 3, "10", 48);
        has(shop("Alice", 5, 2, "STONE", 64, "0.004", 64), "for $0.01)!");
        has(run("sign 5 64 1"), "| $0.01 |");
        shop("Alice", 8, 2, "DIAMOND_PICKAXE", 1, "100", 0);
        // The sign shortens the long material name and shows stock 0 for an empty chest.
        has(run("sign 8 64 1"), "[SELL 1x] | DIAMOND_PICK | $100.00 | Stock: 0");
        has(slot(run("cmd Bob sm compare DIAMOND"), 0), "Unit Price: $3.33 per item");
        run("cmd Alice sm shopgui 1", "slot Alice 20");
        // A +12.5% modifier gives $10 × 1.125 = $11.25 and five batches $56.25. The sign drops the
        // fraction to +12%.
        has(slot(run("chat Alice +12.5%"), 13), "Current Modifier: +12.5%", "Final Price: $11.25");
        has(run("sign 2 64 1"), "$11.25 (+12%)");
        has(run("click Bob left 2 64 2"), "for $11.25 (+12.5%)", "[Buy 1x ($11.25)]", "[Buy 5x ($56.25)]");
        // -12.5% gives $8.75, and the catalog unit price 8.75/3 = 2.916… rounds to $2.92.
        run("cmd Alice sm shopgui 1", "slot Alice 20", "chat Alice -12.5");
        has(run("sign 2 64 1"), "$8.75 (-12%)");
        has(run("click Bob left 2 64 2"), "for $8.75 (-12.5% OFF!)");
        has(slot(run("cmd Bob sm catalog"), 0), "Best Unit Price: $2.92 per item");
    }

    @Test
    void modifierStepsStayWithinFiveHundredthsAndTen() {
        start("Alice");
        shop("Alice", 2, 2, "DIAMOND", 16, "20", 48);
        run("cmd Alice sm shopgui 1");
        // Button steps go no lower than -95%, a multiplier of 0.05, so $20 becomes $1.00. Slot 13
        // resets to zero.
        String out = run("slot Alice 9", "slot Alice 9", "slot Alice 9", "slot Alice 9", "slot Alice 11");
        has(slot(out, 13), "Current Modifier: -95.0%", "Final Price: $1.00");
        has(run("sign 2 64 1"), "$1.00 (-95%)");
        has(slot(run("slot Alice 13"), 13), "Current Modifier: +0.0%", "Final Price: $20.00");
        // A typed +900% makes the price tenfold, $200, and slot 10 then lowers it ten points to
        // 9.9 × $20 = $198.00.
        run("slot Alice 20", "chat Alice 900");
        out = run("cmd Alice sm shopgui 1", "slot Alice 17");
        has(slot(out, 13), "Current Modifier: +900.0%", "Final Price: $200.00");
        has(slot(run("slot Alice 10"), 13), "Current Modifier: +890.0%", "Final Price: $198.00");
    }

    @Test
    void sellTradesRefusedForStockRoomOrMoneyChangeNothing() {
        start("Alice", "Bob");
        shop("Alice", 2, 2);
        shop("Alice", 5, 2, "STONE", 1, "1.10", 10);
        // Three stone at $1.10 cost exactly $3.30, all of Bob's money, with no rounding loss.
        run("money Alice 0", "money Bob 3.30");
        has(run("cmd Bob sm trade 2 3"), "Traded 3x STONE for $3.30!");
        run("money Alice 0", "money Bob 5");
        // The refusals that follow leave balances, chest and inventory as they were and log
        // nothing. They are too little money, 4 × 16 = 64 wanted from 48 in stock, and a full
        // inventory.
        has(run("cmd Bob sm trade 1 1"), "You need $10.00 to complete this purchase.");
        run("money Bob 100");
        has(run("cmd Bob sm trade 1 4"), "Out of stock! Available: 48 items.");
        // 2301 stone plus the 3 already bought make 2304 = 36 stacks of 64, filling every slot.
        run("give Bob STONE 2301");
        has(run("cmd Bob sm trade 1 1"), "Your inventory is too full!");
        has(run("balance Bob", "balance Alice", "chest 2 64 2", "inv Bob"), "balance Bob: $100.00",
                "balance Alice: $0.00", "chest 2 64 2: DIAMOND x48");
        hasNot(run("inv Bob"), "DIAMOND");
        assertEquals("1", sql("SELECT COUNT(*) FROM transactions"));
    }

    @Test
    void buyShopsPayTheCustomerAndRefuseWhenShort() {
        start("Alice", "Bob");
        run("setblock 2 64 2 CHEST", "hold Alice DIAMOND 16", "click Alice left 2 64 2");
        // setupmode BUY switches the pending setup from SELL before the price is typed.
        has(run("cmd Alice sm setupmode BUY"), "[BUY from Players] {/sm setupmode BUY}");
        has(run("chat Alice 10"), "Shop #1 created (BUY 16x DIAMOND for $10.00)!");
        run("money Alice 5", "money Bob 0");
        has(run("click Bob left 2 64 2"), "Buying: 16x DIAMOND", "[Sell 1x ($10.00)] {/sm trade 1 1}");
        // A buy trade needs the customer to hold a full bundle and the owner to afford the price.
        has(run("cmd Bob sm trade 1 1"), "You do not have 16x DIAMOND.");
        run("give Bob DIAMOND 32");
        has(run("cmd Bob sm trade 1 1"), "The shop owner cannot afford this purchase right now.");
        run("money Alice 100");
        has(run("cmd Bob sm trade 1 1"), "Traded 16x DIAMOND for $10.00!");
        // 16 diamonds already inside plus 48 make one stack, and 1664 stone make 26 more, so all
        // 27 chest slots are taken.
        run("fill 2 64 2 DIAMOND 48", "fill 2 64 2 STONE 1664");
        has(run("cmd Bob sm trade 1 1"), "This shop chest is full!");
        // After the one completed trade, Bob has $10 and 16 diamonds left and Alice $90.
        has(run("balance Bob", "balance Alice", "inv Bob", "sign 2 64 1"), "balance Bob: $10.00",
                "balance Alice: $90.00", "inv Bob: DIAMOND x16", "[BUY 16x] | DIAMOND | $10.00 | Stock: 16");
    }

    @Test
    void revenueRecipientAndCustomerTestMode() {
        start("Alice", "Bob", "Carol");
        shop("Alice", 2, 2);
        // Slot 31 routes revenue to Carol. Bob's $10 goes to her while Alice still gets the trade
        // notice.
        run("money Alice 100", "money Bob 100", "money Carol 0", "cmd Alice sm shopgui 1", "slot Alice 31");
        String out = run("chat Alice Carol");
        has(out, "Revenue recipient set to: Carol");
        has(slot(out, 31), "Current Recipient: Carol");
        has(run("cmd Bob sm trade 1 1"), "[Alice] [ShopMaster] Bob traded 16x DIAMOND ($10.00) at Shop #1.");
        // In test mode the owner is treated as a customer at her own shop. Both clicks show the
        // buy menu, and a trade goes through without the owner notice.
        has(run("cmd Alice sm customer"), "Customer Test Mode ON!");
        has(run("click Alice left 2 64 2"), "[Buy 1x ($10.00)]");
        out = run("click Alice right 2 64 2");
        has(out, "[Buy 1x ($10.00)]");
        hasNot(out, "opens chest");
        out = run("cmd Alice sm trade 1 1");
        has(out, "Traded 16x DIAMOND for $10.00!");
        hasNot(out, "Alice traded");
        // Alice's $10 goes to Carol: 100 − 10 = 90 and 10 + 10 = 20.
        has(run("balance Alice", "balance Carol"), "balance Alice: $90.00", "balance Carol: $20.00");
        has(run("cmd Alice sm customer"), "Customer Test Mode OFF.");
        has(run("cmd Alice sm trade 1 1"), "You manage this shop!");
        run("cmd Alice sm shopgui 1", "slot Alice 31");
        // self routes revenue back to the owner.
        out = run("chat Alice self");
        has(out, "Revenue recipient set to: Self");
        has(slot(out, 31), "Current Recipient: Self (Alice)");
    }

    @Test
    void shopLimitComesFromDefaultOrOwnRowNeverBelowFiveAndAdminsAreExempt() {
        start("Alice", "Bob", "Op*");
        // Five shops reach the default limit, and the sixth attempt is refused before the setup
        // menu appears.
        for (int i = 0; i < 5; i++) shop("Alice", 3 * i, 10);
        String out = run("setblock 20 64 10 CHEST", "hold Alice DIAMOND 1", "click Alice left 20 64 10");
        has(out, "You have reached your maximum limit of 5 chest shops! Ask a server admin to increase your limit.");
        hasNot(out, "ShopMaster Setup");
        // Op makes six shops beyond the limit, as admins are exempt. Ids 1 to 11 are then used, so
        // Alice's next shop is #12.
        for (int i = 0; i < 6; i++) shop("Op", 3 * i, 20);
        // Raising the default to 6 lets Alice make a sixth shop.
        run("cmd Op sm setlimit default 6");
        has(shop("Alice", 20, 10), "Shop #12 created");
        // A personal limit of 2 is stored as 5, and Alice, with six shops, is over it.
        run("cmd Op sm setlimit Alice 2", "setblock 23 64 10 CHEST");
        has(run("click Alice left 23 64 10"), "maximum limit of 5 chest shops!");
        has(slot(run("cmd Bob sm gui"), 13), "Owned Shops: 0 / 6 limit");
        // A default written below 5 straight into the table is still read as 5.
        sql("UPDATE player_limits SET max_shops=2 WHERE target_key='DEFAULT'");
        has(slot(run("cmd Bob sm gui"), 13), "Owned Shops: 0 / 5 limit");
    }

    @Test
    void badChatInputAsksAgainAndCancelEndsThePrompt() {
        start("Alice", "Bob");
        run("setblock 2 64 2 CHEST", "fill 2 64 2 DIAMOND 48", "hold Alice DIAMOND 16", "click Alice left 2 64 2");
        // Zero, negatives, NaN and Infinity are all rejected as prices.
        for (String bad : List.of("abc", "0", "-3", "NaN", "Infinity"))
            has(run("chat Alice " + bad), "Invalid number '" + bad + "'. Type a valid number or 'cancel':");
        has(run("chat Alice 10"), "Shop #1 created");
        run("cmd Alice sm editprice 1");
        has(run("chat Alice 0"), "Invalid number '0'");
        shop("Alice", 8, 2, "ENDER_PEARL", 16, "5", 0);
        run("chat Alice cancel", "cmd Alice sm editamount 2");
        // ENDER_PEARL stacks only to 16, so its bundle range is 1 to 16.
        has(run("chat Alice 17"), "Amount must be between 1 and 16.");
        run("chat Alice cancel", "cmd Alice sm editamount 1");
        for (String bad : List.of("0", "65")) has(run("chat Alice " + bad), "Amount must be between 1 and 64.");
        has(run("chat Alice x"), "Invalid number 'x'");
        // exit cancels like cancel, and afterwards chat is plain chat again.
        has(run("chat Alice exit"), "Action cancelled.");
        has(run("chat Alice hello"), "<Alice> hello");
        run("cmd Alice sm shopgui 1", "slot Alice 20");
        for (String bad : List.of("-100", "1001", "NaN"))
            has(run("chat Alice " + bad), "Enter a percentage between -99 and +1000:");
        // The chat range is -99 to +1000, and -99 leaves $10 × 0.01 = $0.10.
        has(slot(run("chat Alice -99"), 13), "Current Modifier: -99.0%", "Final Price: $0.10");
        run("money Bob 100", "cmd Bob sm customtrade 1");
        // Custom trades take 1 to 64 batches, and cancelling charges nothing.
        for (String bad : List.of("0", "65"))
            has(run("chat Bob " + bad), "Enter a batch count between 1 and 64 (or 'cancel'):");
        has(run("chat Bob abc"), "Invalid number 'abc'");
        has(run("chat Bob cancel"), "Action cancelled.");
        has(run("balance Bob"), "balance Bob: $100.00");
        run("setblock 5 64 2 CHEST", "click Alice left 5 64 2");
        // /sm cancel ends a pending setup, so 7 is plain chat and only two shops exist.
        has(run("cmd Alice sm cancel"), "Action cancelled.");
        has(run("chat Alice 7"), "<Alice> 7");
        assertEquals("2", sql("SELECT COUNT(*) FROM shops"));
    }

    @Test
    void managersManageTheShopButOwnerOnlyButtonsStayLocked() {
        start("Alice", "Bob", "Carol");
        shop("Alice", 2, 2);
        // Slot 29 edits the managers by typed name.
        run("cmd Alice sm shopgui 1", "slot Alice 29");
        has(run("chat Alice Bob"), "Updated Shop #1 managers: Bob");
        has(run("click Bob left 2 64 2"), "Managers: Bob", "[Edit Price] {/sm editprice 1}");
        has(run("click Bob right 2 64 2"), "opens chest at 2 64 2");
        // A manager is treated like the owner: no trading, warping allowed, and a break stopped
        // with the owner menu.
        has(run("cmd Bob sm trade 1 1"), "You manage this shop!");
        has(run("cmd Bob sm warp 1"), "Teleported directly to your Shop #1");
        has(run("break Bob 2 64 2"), "Active shop on this chest!");
        // Owner-only buttons show locked to a manager and refuse when clicked.
        has(slot(run("cmd Bob sm shopgui"), 0), "Role: Manager (Shared With You)");
        String out = run("cmd Bob sm shopgui 1");
        has(slot(out, 29), "🔒 Only the Shop Owner can change managers.");
        has(slot(out, 31), "🔒 Only the Shop Owner can change revenue routing.");
        has(slot(out, 33), "🔒 Only the Shop Owner can delete this shop.");
        has(run("slot Bob 29"), "Only the Shop Owner can modify shop managers.");
        has(run("slot Bob 31"), "Only the Shop Owner can change revenue transfer settings.");
        has(run("slot Bob 33"), "Only the Shop Owner can remove this shop.");
        // Carol cannot open the settings, and her setmode and editprice do nothing. Her chat goes
        // public and the sign is unchanged.
        has(run("cmd Carol sm shopgui 1"), "You do not have manager access to Shop #1.");
        run("cmd Carol sm setmode 1 BUY", "cmd Carol sm editprice 1");
        has(run("chat Carol 1"), "<Carol> 1");
        has(run("sign 2 64 1"), "[SELL 16x] | DIAMOND | $10.00");
        run("cmd Alice sm shopgui 1", "slot Alice 29");
        // Typing a listed name again removes it, matching bob to Bob regardless of case. New names
        // are appended in order.
        has(run("chat Alice bob"), "Updated Shop #1 managers: None");
        run("cmd Alice sm shopgui 1", "slot Alice 29", "chat Alice Carol", "cmd Alice sm shopgui 1", "slot Alice 29");
        has(run("chat Alice Bob"), "Updated Shop #1 managers: Carol,Bob");
        run("cmd Alice sm shopgui 1", "slot Alice 29");
        has(run("chat Alice clear"), "Updated Shop #1 managers: None");
        // With managers cleared, Bob loses access to the chest.
        hasNot(run("click Bob right 2 64 2"), "opens chest");
    }

    /** Writes an old-shaped shops table, starts, and returns what Bob sees at the chest. */
    private String migrate(String name, String oldCols, String oldVals) {
        // Each case gets its own server folder. Setting folder first makes the sql calls below
        // write the old table there before the plugin starts.
        Path server = dir.resolve(name);
        try {
            Files.createDirectories(server.resolve("plugins/ShopMaster"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        folder = server;
        sql("CREATE TABLE shops (id INTEGER PRIMARY KEY, world TEXT, cx INT, cy INT, cz INT, owner_uuid TEXT, "
                + "owner_name TEXT, mode TEXT, material TEXT, amount INT, " + oldCols + ")");
        sql("INSERT INTO shops VALUES (7, 'world', 2, 64, 2, '00000000-0000-0000-0000-0000000000a1', 'Ann', "
                + "'SELL', 'DIAMOND', 16, " + oldVals + ")");
        start(server, true, true);
        // After boot the table must have the new columns and must have lost price and sx. Commas
        // around the list make ,price, match only a whole name, never base_price.
        String cols = sql("SELECT group_concat(name) FROM pragma_table_info('shops')");
        has(cols, "base_price", "price_modifier", "sign_y", "marketplace", "transfer_target");
        hasNot("," + cols + ",", ",price,", ",sx,");
        // Bob's view of the chest shows the carried-over price and the 32 filled stock.
        return run("join Bob", "setblock 2 64 2 CHEST", "fill 2 64 2 DIAMOND 32", "click Bob left 2 64 2");
    }

    @Test
    void oldShopsTablesAreRebuiltWithTheirPrices() {
        // An old price column becomes base_price 25.5 with a neutral modifier of 1.0.
        has(migrate("price", "price REAL", "25.5"), "Selling: 16x DIAMOND for $25.50 | Stock: 32");
        assertEquals("Ann|25.5|1.0", sql("SELECT owner_name, base_price, price_modifier FROM shops"));
        has(migrate("sx", "sx INT, sy INT, sz INT, base_price REAL", "2, 64, 1, 12"), "for $12.00 | Stock: 32");
        // An old table with sign columns and no price at all comes up at $10.00.
        has(migrate("sxOnly", "sx INT, sy INT, sz INT", "2, 64, 1"), "for $10.00 | Stock: 32");
    }

    @Test
    void myShopsPagesHoldFortyFive() {
        start("Op*");
        // 46 shops are laid out 23 to a row, two blocks apart, in rows at z 10 and 13.
        for (int i = 0; i < 46; i++) shop("Op", 2 * (i % 23), 10 + 3 * (i / 23));
        String out = run("cmd Op sm shopgui");
        // Page 1 holds 45 shops, newest first from #46 to #2, with only a next button. Page 2
        // holds #1 with only a previous button.
        has(slot(out, 0), "Shop #46 —");
        has(slot(out, 44), "Shop #2 —");
        has(slot(out, 50), "Next Page »", "Go to page 2");
        assertEquals("", slot(out, 48));
        out = run("slot Op 50");
        has(slot(out, 0), "Shop #1 —");
        assertEquals("", slot(out, 1));
        has(slot(out, 48), "« Previous Page", "Go to page 1");
        assertEquals("", slot(out, 50));
        has(slot(run("slot Op 48"), 0), "Shop #46 —");
    }
}
