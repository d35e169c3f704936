/*
 * Tracks, for each viewer, how many scoreboard lines were shown last time, so trim can reset the
 * entries of lines that are no longer used. Entries are named by colour codes alone, so they are
 * distinct keys on the scoreboard without visible text.
 */
package sk.dalsalio.partyhud.hud;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class HudLineCache {

    /**
     * Per-viewer count of lines last kept; a missing key counts as zero.
     */
    private static final Map<UUID,Integer> LAST_LINES = new ConcurrentHashMap<>();

    private static final ChatColor[] ENTRY_COLORS = {
            ChatColor.BLACK,
            ChatColor.DARK_BLUE,
            ChatColor.DARK_GREEN,
            ChatColor.DARK_AQUA,
            ChatColor.DARK_RED,
            ChatColor.DARK_PURPLE,
            ChatColor.GOLD,
            ChatColor.GRAY,
            ChatColor.DARK_GRAY,
            ChatColor.BLUE,
            ChatColor.GREEN,
            ChatColor.AQUA,
            ChatColor.RED,
            ChatColor.LIGHT_PURPLE,
            ChatColor.YELLOW,
            ChatColor.WHITE
    };

    private HudLineCache(){
    }

    /**
     * If registration throws because the name was taken after the first lookup, the existing team
     * is fetched again instead of failing.
     */
    public static Team ensureTeam(Scoreboard board,String name){
        if(board == null || name == null) return null;
        Team team = board.getTeam(name);
        if(team != null) return team;
        try{
            return board.registerNewTeam(name);
        }catch(IllegalArgumentException ex){
            return board.getTeam(name);
        }
    }

    public static void trim(Player viewer,Scoreboard board,int exclusive){
        if(viewer == null || board == null) return;
        // A negative count is treated as zero, which clears all tracked lines.
        if(exclusive < 0) exclusive = 0;
        UUID key = viewer.getUniqueId();
        int last = LAST_LINES.getOrDefault(key,0);
        // Only entries from the new count up to the old count are reset; with last 8 and exclusive
        // 5, entries 5, 6 and 7 are reset and 5 is stored.
        if(last > exclusive){
            for(int i = exclusive; i < last; i++){
                board.resetScores(uniqueEntry(i));
            }
        }
        LAST_LINES.put(key,exclusive);
    }

    public static void clear(Player viewer){
        if(viewer == null) return;
        LAST_LINES.remove(viewer.getUniqueId());
    }

    public static void clearAll(){
        LAST_LINES.clear();
    }

    // Builds an invisible, distinct scoreboard entry from two color codes
    private static String uniqueEntry(int index){
        // Index 17 gives primary 1 and secondary 1, so DARK_BLUE twice; names repeat after 256
        // indices.
        int primary = index % ENTRY_COLORS.length;
        int secondary = (index / ENTRY_COLORS.length) % ENTRY_COLORS.length;
        return ENTRY_COLORS[secondary].toString() + ENTRY_COLORS[primary].toString() + ChatColor.RESET;
    }

}
