/*
 * Catches chat commands that begin with /enohud party, at the highest priority and skipping events
 * that are already cancelled. Friend accept and deny are answered directly through
 * FriendRequestBridge, with a short error when they fail. Any other matching command is cancelled
 * and re-run through the namespaced party plugin command, passing only the words after the first
 * two. When that command is not registered, the event passes through unchanged.
 */
package sk.dalsalio.partyhud.command;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.partyhud.patch.FriendRequestBridge;

/**
 * Intercepts party commands before they execute, handling friend accept/deny directly
 * and routing the rest to the enorialsparty:party command.
 */
public final class PartyCommandSilencer implements Listener {

    private final Plugin plugin;

    public PartyCommandSilencer(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) return;

        final String raw = event.getMessage();
        if (raw == null) return;

        final String trimmed = raw.trim();

        if (!startsWithParty(trimmed)) return;

        String rest = trimmed.substring(1);
        String[] split = rest.split("\\s+");
        if (split.length == 0) return;

        // split[0] and split[1] are the root command and "party", so "/enohud party friend accept
        // Bob" yields the args friend, accept, Bob.
        String[] args = (split.length > 2) ? Arrays.copyOfRange(split, 2, split.length) : new String[0];

        // Intercept friend accept/deny here (quiet handling via bridge)
        if (args.length >= 3 && "friend".equalsIgnoreCase(args[0])) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            if (sub.equals("accept") || sub.equals("deny")) {
                Player p = event.getPlayer();
                boolean ok = sub.equals("accept")
                        ? FriendRequestBridge.accept(p, args[2])
                        : FriendRequestBridge.deny(p, args[2]);
                // The event is cancelled whether or not the bridge call succeeded.
                event.setCancelled(true);
                if (!ok) p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cNo valid friend request."));
                return;
            }
        }

        var pc = Bukkit.getPluginCommand("enorialsparty:party");
        if (pc == null) return;

        event.setCancelled(true);
        pc.execute(event.getPlayer(), "party", args);
    }

    private static boolean startsWithParty(String msg) {
        if (msg == null) return false;
        String lower = msg.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("/enohud party")) return false;
        // Thirteen is the length of "/enohud party": an exact match, or one followed by
        // whitespace, passes, so "/enohud partyx" does not.
        if (lower.length() == 13) return true;
        return Character.isWhitespace(lower.charAt(13));
    }
}
