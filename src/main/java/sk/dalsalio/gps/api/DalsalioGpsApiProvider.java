/*
 * Fetches the DalsalioGpsApi registered with Bukkit's services manager. It is empty when none is
 * registered, for example after the GPS module disables.
 */
package sk.dalsalio.gps.api;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class DalsalioGpsApiProvider {
    private DalsalioGpsApiProvider() {}

    public static Optional<DalsalioGpsApi> get() {
        RegisteredServiceProvider<DalsalioGpsApi> registration = Bukkit.getServicesManager().getRegistration(DalsalioGpsApi.class);
        if (registration == null) return Optional.empty();
        return Optional.of(registration.getProvider());
    }
}
