// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Service providers per service class, highest priority first (equal priorities in registration order). */
public final class CraftServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    /**
     * Registering here fires no ServiceRegisterEvent, unlike Bukkit's services manager, which
     * calls one for each new provider; the unregister methods below likewise fire no
     * ServiceUnregisterEvent.
     */
    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        registered.sort(null);
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered != null) {
            registered.removeIf(entry -> entry.getProvider() == provider);
            if (registered.isEmpty()) {
                providers.remove(service);
            }
        }
    }

    @Override
    public synchronized void unregister(Object provider) {
        providers.values().forEach(list -> list.removeIf(entry -> entry.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(entry -> entry.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered == null) {
            return Collections.emptyList();
        }
        List<RegisteredServiceProvider<T>> copy = new ArrayList<>();
        registered.forEach(entry -> copy.add((RegisteredServiceProvider<T>) entry));
        return Collections.unmodifiableList(copy);
    }
}
