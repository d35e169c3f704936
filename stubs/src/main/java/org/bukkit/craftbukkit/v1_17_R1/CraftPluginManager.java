// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Loads, enables and disables plug-ins, passes events to their listeners and keeps the registered permissions. */
public final class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Logger logger;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private volatile int permissionGeneration;

    CraftPluginManager(CraftServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    /** Reads every plugin.yml, orders the plug-ins by depend/softdepend, creates them and runs their onLoad. */
    List<Plugin> loadPlugins(List<File> sources, File pluginsFolder) {
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        Map<String, File> files = new LinkedHashMap<>();
        for (File source : sources) {
            try {
                PluginDescriptionFile description = JavaPluginLoader.describe(source);
                if (descriptions.containsKey(description.getName()) || plugins.containsKey(description.getName())) {
                    logger.severe("Ambiguous plugin name '" + description.getName() + "' for " + source);
                    continue;
                }
                descriptions.put(description.getName(), description);
                files.put(description.getName(), source);
            } catch (InvalidDescriptionException e) {
                logger.log(Level.SEVERE, "Could not load '" + source + "': " + e.getMessage(), e.getCause());
            }
        }
        List<String> order = new ArrayList<>();
        Set<String> remaining = new LinkedHashSet<>(descriptions.keySet());
        while (!remaining.isEmpty()) {
            boolean progress = false;
            for (String name : List.copyOf(remaining)) {
                PluginDescriptionFile description = descriptions.get(name);
                // A dependency counts as missing only when no plugin.yml declared it. A dependency
                // that is itself dropped, or later fails to load, still lets its dependents load
                // here, while Bukkit fails them with an unknown dependency.
                String missing = description.getDepend().stream()
                        .filter(dep -> !descriptions.containsKey(dep) && !plugins.containsKey(dep)).findFirst().orElse(null);
                if (missing != null) {
                    logger.severe("Could not load '" + files.get(name) + "': Unknown dependency " + missing);
                    remaining.remove(name);
                    progress = true;
                    continue;
                }
                boolean ready = true;
                // Only depend and softdepend are waited on, and a loadbefore entry in plugin.yml
                // does not change this order, whereas Bukkit honors it.
                for (String dep : concat(description.getDepend(), description.getSoftDepend())) {
                    if (remaining.contains(dep) && !dep.equals(name)) {
                        ready = false;
                    }
                }
                if (ready) {
                    order.add(name);
                    remaining.remove(name);
                    progress = true;
                }
            }
            // Bukkit refuses every plug-in left in a dependency cycle; this stub loads the first
            // remaining one with a warning and carries on.
            if (!progress) {
                String cycle = remaining.iterator().next();
                logger.warning("Circular dependency around " + cycle + "; loading it anyway");
                order.add(cycle);
                remaining.remove(cycle);
            }
        }
        List<Plugin> loaded = new ArrayList<>();
        for (String name : order) {
            PluginDescriptionFile description = descriptions.get(name);
            try {
                logger.info("[" + name + "] Loading " + description.getFullName());
                JavaPlugin plugin = JavaPluginLoader.load(server, description, files.get(name),
                        new File(pluginsFolder, name));
                plugins.put(name, plugin);
                loaded.add(plugin);
            } catch (InvalidDescriptionException e) {
                logger.log(Level.SEVERE, "Could not load '" + files.get(name) + "': " + e.getMessage(), e.getCause());
            }
        }
        for (Plugin plugin : loaded) {
            try {
                plugin.onLoad();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName(), t);
            }
        }
        return loaded;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        server.registerCommands(plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            try {
                addPermission(permission);
            } catch (IllegalArgumentException e) {
                logger.warning("Plugin " + plugin.getDescription().getFullName() + " tried to register permission '"
                        + permission.getName() + "' but it's already registered");
            }
        }
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            try {
                JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
            }
            // This event fires after onDisable, and callEvent skips plug-ins that are no longer
            // enabled, so the disabling plug-in's own listeners miss it; Bukkit fires it before
            // onDisable.
            callEvent(new PluginDisableEvent(plugin));
        }
        // These cleanups run even for a plug-in that was not enabled, while Bukkit does them only
        // inside its isEnabled check.
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.unregisterCommands(plugin);
        server.removeAttachments(plugin);
    }

    /** Disables all plug-ins, the last enabled first. */
    void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getClass().getSimpleName()
                    + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (EventException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), t);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException, so a
            // catch written for the Bukkit type does not catch this one.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                logger.severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler"
                        + " method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        }
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, false));
    }

    /** The handler list of the event class, or of its nearest superclass that declares getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> current = type;
        while (current != null && Event.class.isAssignableFrom(current)) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                current = current.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot get the handler list of " + type.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException with this message rather than
        // IllegalArgumentException.
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public Permission getPermission(String name) {
        synchronized (permissions) {
            return permissions.get(name.toLowerCase(Locale.ENGLISH));
        }
    }

    public void addPermission(Permission permission) {
        synchronized (permissions) {
            String key = permission.getName().toLowerCase(Locale.ENGLISH);
            if (permissions.containsKey(key)) {
                throw new IllegalArgumentException("The permission " + key + " is already defined!");
            }
            permissions.put(key, permission);
            permissionGeneration++;
        }
    }

    Collection<Permission> getPermissionList() {
        synchronized (permissions) {
            return List.copyOf(permissions.values());
        }
    }

    int getPermissionGeneration() {
        return permissionGeneration;
    }

    void clearPermissions() {
        synchronized (permissions) {
            permissions.clear();
            permissionGeneration++;
        }
    }
}
