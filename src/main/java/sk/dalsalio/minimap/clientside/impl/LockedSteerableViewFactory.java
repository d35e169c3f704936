/*
 * Keeps at most one locked view per player, keyed by UUID, and enforces the lock through event
 * handlers registered on construction. Ordinary moves go to the view's rewrite, and velocity
 * changes are cancelled. Starting to sneak is cancelled and passed to the view's sneak, and
 * quitting destroys the view. Opening a new view for a player destroys the previous one first.
 */
package sk.dalsalio.minimap.clientside.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.SteerableLockedView;
import sk.dalsalio.minimap.clientside.SteerableViewFactory;
import sk.dalsalio.minimap.injection.PassengerRewriter;

/** Locks players in place through their {@link PassengerRewriter} until the view is destroyed. */
public class LockedSteerableViewFactory implements SteerableViewFactory, Listener {
    private final Map<UUID, PassengerRewriter> views = new HashMap<>();

    public LockedSteerableViewFactory(DalsalioMinimap plugin) {
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
    }

    @Override
    public SteerableLockedView lockedView(Player player) {
        UUID id = player.getUniqueId();
        PassengerRewriter previous = views.get(id);
        if (previous != null) previous.destroy();
        // remove(id, released) drops the entry only while it still maps to that view, so a late
        // release of an old view cannot evict its replacement.
        PassengerRewriter view = new PassengerRewriter(released -> views.remove(id, released));
        views.put(id, view);
        return view;
    }

    /** The player's current locked view, or null. */
    public PassengerRewriter rewriter(Player player) {
        return views.get(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        PassengerRewriter view = views.get(event.getPlayer().getUniqueId());
        // Teleports are PlayerMoveEvent subclasses and are let through, so a locked player can
        // still be teleported.
        if (view != null && !(event instanceof PlayerTeleportEvent)) view.rewrite(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void velocity(PlayerVelocityEvent event) {
        if (views.containsKey(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    /**
     * LOWEST priority cancels the sneak before other listeners see it; only pressing sneak
     * (isSneaking true) reaches view.sneak, and releasing it passes through.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void sneak(PlayerToggleSneakEvent event) {
        PassengerRewriter view = views.get(event.getPlayer().getUniqueId());
        if (view == null || !event.isSneaking()) return;
        event.setCancelled(true);
        view.sneak();
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        PassengerRewriter view = views.get(event.getPlayer().getUniqueId());
        // Destroying the view on quit keeps it from outliving the player's session.
        if (view != null) view.destroy();
    }
}
