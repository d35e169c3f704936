/*
 * Wraps a BoundedWorkQueue that caps how many resource-pack jobs run at once, and reports job
 * failures and queue positions back to the affected player on the main server thread. The
 * constructor registers this object as a listener so a quitting player's work is cancelled.
 * close() sets the closed flag, unregisters the listener and shuts the queue. After that, job
 * errors are no longer logged and player messages are dropped.
 */
package sk.dalsalio.hud.manager;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import sk.dalsalio.common.pack.BoundedWorkQueue;
import sk.dalsalio.hud.DalsalioHUD;

public final class PackBuildQueue implements Listener, AutoCloseable {
    private final DalsalioHUD plugin;
    private final BoundedWorkQueue<Object> queue;
    private volatile boolean closed;

    public PackBuildQueue(DalsalioHUD plugin) {
        this.plugin = plugin;
        queue = new BoundedWorkQueue<>(maximum(), error -> {
            if (!closed) plugin.getLogger().log(Level.WARNING, "Resource pack job failed", error);
        });
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    private int maximum() {
        // Values of zero or below are raised to 1, so a configured 0 still lets one build run.
        return Math.max(1, plugin.cfg().getInt("pack-build.max-concurrent-builds", 1));
    }

    public void reload() {
        // Applies a changed limit to the existing queue rather than recreating it.
        queue.limit(maximum());
    }

    public boolean isClosed() {
        return closed;
    }

    public int activeCount() {
        return queue.activeCount();
    }

    public int waitingCount() {
        return queue.waitingCount();
    }

    /**
     * A failing job first notifies the player and then rethrows, so the queue's error handler
     * still logs the exception. The second callback receives the job's waiting position. A null
     * player, as used for server-wide builds, skips both messages.
     */
    public boolean submit(Object owner, Player player, Runnable work) {
        return queue.submit(owner, () -> {
            try {
                work.run();
            } catch (RuntimeException exception) {
                sync(() -> {
                    if (player != null && player.isOnline())
                        plugin.packLoadGuard().fail(player, "Resource pack preparation failed. Please reconnect.");
                });
                throw exception;
            }
        }, position -> sync(() -> {
            if (player != null && player.isOnline()) plugin.packLoadGuard().queuePosition(player, position);
        }));
    }

    /**
     * Player messaging is routed to the main thread. When called from a worker, the task is
     * scheduled instead, and closed is checked again because close() may run between scheduling
     * and execution.
     */
    private void sync(Runnable action) {
        if (closed || !plugin.isEnabled()) return;
        if (Bukkit.isPrimaryThread()) action.run();
        else
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!closed) action.run();
            });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // The quitting player is passed to cancel in the same owner role that submit uses.
        queue.cancel(event.getPlayer());
    }

    @Override
    public void close() {
        // closed is set before anything else so the error handler and any scheduled sync tasks
        // stay silent during shutdown.
        closed = true;
        HandlerList.unregisterAll(this);
        queue.close();
    }
}
