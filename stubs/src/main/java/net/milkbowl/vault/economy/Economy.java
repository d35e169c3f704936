// Stand-in for the Vault API (net.milkbowl.vault.economy), written from DalsalioHUD's calls (hud/trade/VaultEconomy).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();

    String getName();

    int fractionalDigits();

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
