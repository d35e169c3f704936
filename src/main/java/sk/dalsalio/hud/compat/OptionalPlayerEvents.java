/*
 * Registers a MONITOR-priority handler for a player event named only by its class name, so an
 * event class absent from the server classpath produces a false return instead of a link failure.
 * The handler reads the player through the event's public getPlayer method by reflection and
 * passes it to the consumer.
 */
package sk.dalsalio.hud.compat;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class OptionalPlayerEvents {
    private OptionalPlayerEvents() {
    }

    public static boolean register(Plugin plugin, Listener listener, String eventName, Consumer<Player> consumer) {
        Class<? extends Event> event;
        Method getter;
        try {
            event = Class.forName(eventName).asSubclass(Event.class);
            getter = event.getMethod("getPlayer");
        } catch (ClassNotFoundException missing) {
            // A missing class means the server lacks this event, so registration is skipped
            // quietly.
            return false;
        } catch (ReflectiveOperationException invalid) {
            // The class exists but has no public getPlayer(), which is a programming error rather
            // than an absent feature.
            throw new IllegalStateException("Invalid player event: " + eventName, invalid);
        }
        Bukkit.getPluginManager().registerEvent(event, listener, EventPriority.MONITOR,
                (ignored, raw) -> {
                    // Skips events that are not instances of the resolved class, which
                    // getter.invoke could not accept.
                    if (!event.isInstance(raw)) {
                        return;
                    }
                    try {
                        consumer.accept((Player) getter.invoke(raw));
                    } catch (ReflectiveOperationException failure) {
                        throw new EventException(failure);
                    }
                }, plugin);
        return true;
    }
}
