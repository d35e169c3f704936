// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(listener);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        if (handlers.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        handlers.add(listener);
        handlers.sort(Comparator.comparingInt(registered -> registered.getPriority().getSlot()));
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(registered -> registered.getPlugin().equals(plugin));
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(registered -> registered.getListener().equals(listener));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }
}
