// Stand-in for Vault's EconomyResponse: whether a withdrawal or deposit went through, and why not.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    private final boolean success;
    private final String errorMessage;

    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return success; }

    @Override
    public String toString() { return success ? "success" : errorMessage; }
}
