/*
 * Swaps a player's scoreboard for a given one and remembers the board they had before, keyed by
 * UUID, so restore or restoreAll can put it back.
 */
package sk.dalsalio.partyhud.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

public final class ScoreboardUtil {
  private ScoreboardUtil() {}

  private static final Map<UUID, Scoreboard> previous = new ConcurrentHashMap<>();

  public static void apply(Player player, Scoreboard board) {
    if (player == null || board == null) return;
    UUID id = player.getUniqueId();
    // putIfAbsent keeps the first saved board, so repeated apply calls with different boards still
    // restore the original.
    previous.putIfAbsent(id, player.getScoreboard());
    if (player.getScoreboard() != board) player.setScoreboard(board);
  }

  public static void restore(Player player) {
    if (player == null) return;
    UUID id = player.getUniqueId();
    Scoreboard prev = previous.remove(id);
    if (prev != null) player.setScoreboard(prev);
  }

  public static void clear(Player player) {
    if (player == null) return;
    // Forgets the saved board without changing the player's current one.
    previous.remove(player.getUniqueId());
  }

  public static void restoreAll() {
    for (Map.Entry<UUID, Scoreboard> e : previous.entrySet()) {
      Player p = Bukkit.getPlayer(e.getKey());
      if (p != null && p.isOnline()) p.setScoreboard(e.getValue());
    }
    previous.clear();
  }
}
