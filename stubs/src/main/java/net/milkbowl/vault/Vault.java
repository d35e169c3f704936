// Stand-in for the Vault plug-in (net.milkbowl.vault) with a built-in economy, written from DalsalioHUD's calls.
package net.milkbowl.vault;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers an {@link Economy} whose balances (2 fractional digits) are kept in plugins/Vault/balances.yml. */
public final class Vault extends JavaPlugin implements Economy {
    /**
     * Vault itself keeps no balances and only bridges to separate economy plug-ins; this stub is
     * its own economy, storing each balance under the player's UUID.
     */
    private YamlConfiguration balances;
    private File file;

    @Override
    public void onEnable() {
        file = new File(getDataFolder(), "balances.yml");
        balances = YamlConfiguration.loadConfiguration(file);
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
        // The eco command exists only in this stub; Vault registers no such command.
        getCommand("eco").setExecutor((sender, command, label, args) -> {
            if (args.length < 2 || args.length < 3 && !args[0].equalsIgnoreCase("show")) return false;
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
            EconomyResponse response = null;
            try {
                double amount = args.length > 2 ? Double.parseDouble(args[2]) : 0;
                switch (args[0].toLowerCase()) {
                    case "give" -> response = depositPlayer(player, amount);
                    case "take" -> response = withdrawPlayer(player, amount);
                    case "set" -> response = amount < 0 ? null : set(player, amount);
                    case "show" -> { }
                    default -> { return false; }
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("Not an amount: " + args[2]);
                return true;
            }
            if (response != null && !response.transactionSuccess()) sender.sendMessage("Failed: " + response.errorMessage);
            sender.sendMessage(player.getName() + " has " + format(getBalance(player)));
            return true;
        });
    }

    @Override
    public int fractionalDigits() {
        return 2;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getDouble(player.getUniqueId().toString(), 0);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (!(amount >= 0) || Double.isInfinite(amount)) return failure(player, amount, "Cannot deposit negative funds");
        set(player, getBalance(player) + amount);
        return success(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!(amount >= 0) || Double.isInfinite(amount)) return failure(player, amount, "Cannot withdraw negative funds");
        if (getBalance(player) < amount) return failure(player, amount, "Insufficient funds");
        set(player, getBalance(player) - amount);
        return success(player, amount);
    }

    private EconomyResponse set(OfflinePlayer player, double amount) {
        double rounded = BigDecimal.valueOf(amount).setScale(fractionalDigits(), RoundingMode.HALF_EVEN).doubleValue();
        balances.set(player.getUniqueId().toString(), rounded);
        try {
            balances.save(file);
        } catch (IOException e) {
            getLogger().warning("Cannot save " + file + ": " + e.getMessage());
        }
        return success(player, rounded);
    }

    private EconomyResponse success(OfflinePlayer player, double amount) {
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, "");
    }

    private EconomyResponse failure(OfflinePlayer player, double amount, String message) {
        return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, message);
    }

    private String format(double amount) {
        return BigDecimal.valueOf(amount).setScale(fractionalDigits(), RoundingMode.HALF_EVEN).toPlainString();
    }
}
