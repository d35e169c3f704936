/*
 * Sets the join and quit messages to null at HIGHEST priority. It therefore runs after every
 * lower-priority listener, so any message those listeners set is cleared too.
 */
package sk.dalsalio.partyhud.util;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hides the server-wide join and quit messages; FriendPresenceListener sends friend-only notices instead. */
public final class ServerJoinQuitSilencer implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        event.joinMessage(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        event.quitMessage(null);
    }
}
