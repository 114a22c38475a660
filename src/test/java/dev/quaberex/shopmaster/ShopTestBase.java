/*
 * Gives ShopMaster tests a running server and a console to drive it. start builds a StandInServer
 * on a folder. run sends console lines and fails the test on any refused line, and helpers such as
 * shop, market and mpSlot chain those lines into whole player actions. Output is checked by plain
 * substring tests, and sql opens the plug-in's SQLite file under the same folder. srv and folder
 * are shared by every helper, so start must come first.
 */
package dev.quaberex.shopmaster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Runs ShopMaster (from target/classes) on the stand-in server and drives it by console lines. */
abstract class ShopTestBase {
    /**
     * JUnit gives each test a new empty folder, which start(String...) uses as the server folder.
     */
    @TempDir Path dir;
    StandInServer srv;
    Path folder;

    void start(Path serverFolder, boolean vault, boolean economy) {
        // Stops a running server first, so a test can start again on the same folder and see what
        // the plug-in saved; folder must follow because sql reads the database under it.
        if (srv != null) srv.stop();
        folder = serverFolder;
        srv = new StandInServer(serverFolder, Path.of("target/classes"), vault, economy);
        srv.start();
    }

    /** Vault and an economy present; the players join (a name ending in * joins as op). */
    void start(String... players) {
        start(dir, true, true);
        // "bob*" becomes "join bob op"; replace removes every asterisk in the name, not only the
        // last.
        for (String p : players) run(p.endsWith("*") ? "join " + p.replace("*", "") + " op" : "join " + p);
    }

    @AfterEach
    void stopServer() {
        if (srv != null) srv.stop();
    }

    /** A console line the server could not carry out, or an exception. */
    private static final Pattern FAULT = Pattern.compile("\\[server] (SEVERE|unknown (action|player|material)|usage:"
            + "|bad number|no (slot|entity|chest|block) |.* (has no open inventory|is not online|is not an item))");

    /** Runs console lines and returns all they printed; fails on a line the server refused. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String o = srv.run(line);
            // find searches the whole output, so one matching line anywhere fails the test, with
            // the line sent and its output as the message.
            assertFalse(FAULT.matcher(o).find(), () -> line + " ->\n" + o);
            out.append(o).append('\n');
        }
        return out.toString();
    }

    /** A SELL shop of 16 DIAMOND for $10.00 with 48 in stock. */
    String shop(String owner, int x, int z) {
        return shop(owner, x, z, "DIAMOND", 16, "10", 48);
    }

    /** The owner makes the chest at x 64 z (sign at z-1) a shop of amount mat for price. */
    String shop(String owner, int x, int z, String mat, int amount, String price, int stock) {
        String at = x + " 64 " + z;
        run("setblock " + at + " CHEST", "hold " + owner + " " + mat + " " + amount);
        // A stock of 0 skips the fill and leaves the chest empty.
        if (stock > 0) run("fill " + at + " " + mat + " " + stock);
        // The held stack gives the material and amount, the left click on the chest starts
        // creation, and the chat line supplies the price.
        String out = run("click " + owner + " left " + at, "chat " + owner + " " + price);
        has(out, " created (");
        return out;
    }

    /** The owner makes the land around them (no claim plug-in: 33x33) a marketplace. */
    void market(String owner, String name) {
        run("cmd " + owner + " sm claimmarketplace");
        has(run("chat " + owner + " " + name), "Converted your claimed land into Marketplace '" + name + "'!");
    }

    /** Clicks a slot in the management GUI of the owner's first marketplace. */
    String mpSlot(String owner, int slot) {
        return run("cmd " + owner + " sm mp", "slot " + owner + " 11", "slot " + owner + " " + slot);
    }

    /** "world X Y Z" of a player. */
    String where(String player) {
        String w = run("where " + player).trim();
        return w.substring(w.indexOf(':') + 1).trim();
    }

    /** Ids of the item entities of a material, as `entities` lists them. */
    List<String> items(String material) {
        List<String> ids = new ArrayList<>();
        for (String l : run("entities").split("\n"))
            if (l.contains(" ITEM ") && l.contains(" " + material + " x")) ids.add(l.trim().split(" +")[1]);
        return ids;
    }

    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), () -> "missing <" + p + "> in:\n" + out);
    }

    static void hasNot(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), () -> "unexpected <" + p + "> in:\n" + out);
    }

    /** The line of slot n in the last GUI opened in out, or "" when that slot is empty. */
    static String slot(String out, int n) {
        // Only text after the last GUI header is searched, and the colon keeps slot 1 from
        // matching "slot 11:".
        int g = out.lastIndexOf(" GUI \"");
        assertTrue(g >= 0, () -> "no GUI opened in:\n" + out);
        for (String l : out.substring(g).split("\n")) if (l.contains("slot " + n + ":")) return l;
        return "";
    }

    /** Runs SQL on the plug-in's database; a query gives rows of |-joined columns, one a line. */
    String sql(String query) {
        Path db = folder.resolve("plugins/ShopMaster/shopmaster.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            // execute returns false for an update or any statement with no result set, which gives
            // "".
            if (!s.execute(query)) return "";
            try (ResultSet rs = s.getResultSet()) {
                StringJoiner rows = new StringJoiner("\n");
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringJoiner row = new StringJoiner("|");
                    // An SQL NULL comes out as the text null.
                    for (int i = 1; i <= n; i++) row.add(String.valueOf(rs.getObject(i)));
                    rows.add(row.toString());
                }
                return rows.toString();
            }
        } catch (SQLException e) {
            // A bad query fails the test with the query as the message.
            throw new AssertionError(query, e);
        }
    }
}
