/*
 * Intercepts typed or clicked commands starting with /enohud party friend before normal command
 * dispatch and handles the remove-confirm and remove-deny subcommands itself. A matched message is
 * cancelled, then answered with a colour-coded chat line; a confirmation resolves the target to a
 * UUID and asks FriendService to remove the friendship.
 */
package sk.dalsalio.partyhud.friends;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class FriendRemoveCommandListener implements Listener {

    private final FriendService friendService;

    public FriendRemoveCommandListener(FriendService friendService) {
        this.friendService = friendService;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }
        String message = event.getMessage();
        if (message == null) {
            return;
        }
        String trimmed = message.trim();
        // The prefix check needs a trailing space, and lowercasing with Locale.ROOT makes it
        // case-insensitive regardless of the server locale.
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("/enohud party friend ")) {
            return;
        }
        String[] args = trimmed.split("\\s+");
        if (args.length < 3) {
            return;
        }
        String sub = args[2].toLowerCase(Locale.ROOT);
        if (!sub.equals("removeconfirm") && !sub.equals("removedeny")) {
            return;
        }

        // Cancelling before any reply keeps every path below, the error ones included, from
        // reaching normal command dispatch.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (args.length < 4) {
            send(player, "&cSpecify a friend.");
            return;
        }
        String targetArg = args[3];
        // Denying needs no service or lookup, so it is answered before those checks.
        if (sub.equals("removedeny")) {
            send(player, "&d[Friends] &7Friend removal cancelled.");
            return;
        }
        if (friendService == null) {
            send(player, "&cFriends service unavailable.");
            return;
        }
        UUID targetId = resolveTargetId(targetArg);
        if (targetId == null) {
            send(player, "&cPlayer not found.");
            return;
        }
        if (!friendService.removeFriend(player.getUniqueId(), targetId)) {
            send(player, "&cNo friend to remove.");
            return;
        }
        send(player, "&d[Friends] &7Removed " + friendService.name(targetId) + " from friends.");
    }

    /**
     * Tries the input as a UUID first, then as an exact online name, then through the server's
     * offline-player lookup; for example Steve fails UUID parsing and is then looked up by name.
     */
    private static UUID resolveTargetId(String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            Player exact = Bukkit.getPlayerExact(input);
            if (exact != null) {
                return exact.getUniqueId();
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
            return offline == null ? null : offline.getUniqueId();
        }
    }

    private static void send(Player player, String message) {
        if (player == null || message == null) {
            return;
        }
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
