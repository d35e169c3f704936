/*
 * Listener for player join, quit and resource-pack status events whose constructor and three
 * handlers all have empty bodies, so they act on nothing.
 */
package sk.dalsalio.partyhud.util;

import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;

public final class ResourcePackDispatcher implements Listener {
  public ResourcePackDispatcher(Plugin plugin) {
  }

  public void onJoin(PlayerJoinEvent e) {
  }

  public void onQuit(PlayerQuitEvent e) {
  }

  public void onPackStatus(PlayerResourcePackStatusEvent e) {
  }
}
