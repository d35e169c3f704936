/*
 * Catches accept and deny friend-request commands at HIGHEST priority before normal dispatch and
 * hands them to FriendRequestBridge, whose return value tells whether a matching request was
 * handled.
 */
package sk.dalsalio.partyhud.friends;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

import sk.dalsalio.partyhud.patch.FriendRequestBridge;

public final class FriendRequestCommandListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }
        // A null message is passed over rather than parsed.
        String message = event.getMessage();
        if (message == null) {
            return;
        }
        String trimmed = message.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("/enohud party friend ")) {
            return;
        }
        String[] args = trimmed.split("\\s+");
        // Messages with fewer than four whitespace-separated tokens pass through untouched.
        if (args.length < 4) {
            return;
        }
        String sub = args[2].toLowerCase(Locale.ROOT);
        if (!sub.equals("accept") && !sub.equals("deny")) {
            return;
        }
        Player player = event.getPlayer();
        String fromName = args[3];
        boolean handled = sub.equals("accept")
                ? FriendRequestBridge.accept(player, fromName)
                : FriendRequestBridge.deny(player, fromName);
        // Both branches cancel the event, so once the subcommand matches the message never reaches
        // normal dispatch; only a false result adds the error line.
        if (handled) {
            event.setCancelled(true);
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cNo valid friend request."));
            event.setCancelled(true);
        }
    }
}
