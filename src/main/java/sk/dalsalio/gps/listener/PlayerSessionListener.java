/*
 * Listens for players joining the server and passes each joining player to
 * NavigationManager.tryResume, so any navigation the manager can resume is picked up again as soon
 * as the player arrives.
 */
package sk.dalsalio.gps.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import sk.dalsalio.gps.nav.NavigationManager;

public final class PlayerSessionListener implements Listener {
    private final NavigationManager navigationManager;

    public PlayerSessionListener(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.navigationManager.tryResume(event.getPlayer());
    }
}
