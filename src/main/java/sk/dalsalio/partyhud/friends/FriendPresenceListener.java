/*
 * Tells a player's online friends, by chat message, when that player joins or quits. Both handlers
 * run at MONITOR priority and share notifyFriends, which reads the friend set from FriendService,
 * indexes the online players by UUID once, and then messages each friend found in that index.
 */
package sk.dalsalio.partyhud.friends;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class FriendPresenceListener implements Listener {

    private final FriendService friendService;

    public FriendPresenceListener(FriendService friendService) {
        this.friendService = friendService;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        notifyFriends(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        notifyFriends(event.getPlayer(), false);
    }

    private void notifyFriends(Player player, boolean joined) {
        if (player == null || friendService == null) {
            return;
        }
        Set<UUID> friends = friendService.getFriends(player.getUniqueId());
        if (friends == null || friends.isEmpty()) {
            return;
        }
        // Building this map once lets each friend be looked up directly instead of scanning all
        // online players per friend.
        Map<UUID, Player> online = new HashMap<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            online.put(p.getUniqueId(), p);
        }
        String name = player.getName();
        // The two texts differ only in their ending and colour: green for joined, gray for left.
        String message = joined
                ? ChatColor.AQUA + "[FRIENDS] " + ChatColor.WHITE + name + ChatColor.GREEN + " joined the server."
                : ChatColor.AQUA + "[FRIENDS] " + ChatColor.WHITE + name + ChatColor.GRAY + " left the server.";
        for (UUID friendId : friends) {
            // Null ids and the player's own id are skipped, so a player never receives their own
            // join or quit notice.
            if (friendId == null || friendId.equals(player.getUniqueId())) {
                continue;
            }
            Player friend = online.get(friendId);
            if (friend != null) {
                friend.sendMessage(message);
            }
        }
    }
}
