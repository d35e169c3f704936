/*
 * Talks to the Vault economy service through reflection, so this class loads even when Vault is
 * absent. find returns an instance only when Vault, its registered provider and the provider
 * itself are all enabled, and it returns null on any failure. Every balance change first checks
 * that the same provider instance is still registered. It then checks the reported success and the
 * amount actually transferred.
 */
package sk.dalsalio.hud.trade;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Reflective access to the registered Vault economy provider. */
final class VaultEconomy {
    private final Class<?> api;
    private final Object provider;

    private VaultEconomy(Class<?> api, Object provider) {
        this.api = api;
        this.provider = provider;
    }

    static VaultEconomy find() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return null;
        try {
            Class<?> api = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(api);
            if (registration == null || !registration.getPlugin().isEnabled()) return null;
            VaultEconomy economy = new VaultEconomy(api, registration.getProvider());
            // Any reflective failure, missing class or runtime error is treated as no economy.
            return (Boolean) economy.call("isEnabled", new Class<?>[0]) ? economy : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            return null;
        }
    }

    boolean current() {
        VaultEconomy active = find();
        // Reference comparison: a provider that is re-registered as a different object counts as
        // changed.
        return active != null && active.provider == provider;
    }
    String name() throws Exception { return (String) call("getName", new Class<?>[0]); }
    int digits() throws Exception {
        int digits = (Integer) call("fractionalDigits", new Class<?>[0]);
        // A negative digit count is treated as 2. Counts above 6 are capped to the money parser's
        // maximum.
        return digits < 0 ? 2 : Math.min(6, digits);
    }
    BigDecimal balance(OfflinePlayer player) throws Exception {
        double amount = (Double) call("getBalance", new Class<?>[]{OfflinePlayer.class}, player);
        if (!Double.isFinite(amount)) throw new IllegalStateException("Invalid economy balance");
        // valueOf uses the double's shortest decimal string, so 0.1 becomes exactly 0.1 and not
        // its binary expansion.
        return BigDecimal.valueOf(amount);
    }

    boolean change(boolean deposit, OfflinePlayer player, BigDecimal amount) throws Exception {
        if (!current()) throw new IllegalStateException("Economy provider changed during trade");
        Object response = call(deposit ? "depositPlayer" : "withdrawPlayer",
                new Class<?>[]{OfflinePlayer.class, double.class}, player, amount.doubleValue());
        // The response type is taken from withdrawPlayer's return type and is also used to read
        // deposit responses.
        Class<?> type = api.getMethod("withdrawPlayer", OfflinePlayer.class, double.class).getReturnType();
        boolean success = (Boolean) type.getMethod("transactionSuccess").invoke(response);
        if (success) {
            double accepted = type.getField("amount").getDouble(response);
            // The tolerance is at least 1e-7. For 6.5 the doubled ulp is far smaller, so 1e-7
            // applies.
            double tolerance = Math.max(1.0E-7, Math.ulp(amount.doubleValue()) * 2.0);
            if (!Double.isFinite(accepted) || Math.abs(accepted - amount.doubleValue()) > tolerance)
                throw new IllegalStateException("Economy reported a different transferred amount");
        }
        return success;
    }

    private Object call(String name, Class<?>[] types, Object... arguments) throws ReflectiveOperationException {
        try { return api.getMethod(name, types).invoke(provider, arguments); }
        catch (InvocationTargetException failure) {
            // Keeps the provider's own exception as the cause, in place of the reflection wrapper.
            throw new ReflectiveOperationException("Economy provider failed", failure.getCause());
        }
    }
}
