// Stand-in for an economy plug-in's Vault provider: balances in memory by player UUID, shown as $1234.50.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public final class MemoryEconomy implements Economy {
    // Sums of cents can be off by a hair in double arithmetic; this much short still counts as enough.
    private static final double SLACK = 1e-9;
    private final Map<UUID, Double> balances = new HashMap<>();

    double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }

    @Override
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) + SLACK >= amount; }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(false, "Cannot withdraw negative funds");
        if (balance + SLACK < amount) return new EconomyResponse(false, "Insufficient funds");
        setBalance(player, balance - amount);
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(false, "Cannot deposit negative funds");
        setBalance(player, balance + amount);
        return new EconomyResponse(true, null);
    }

    @Override
    public String format(double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }
}
