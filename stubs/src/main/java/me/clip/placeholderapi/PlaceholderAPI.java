// Stand-in for the PlaceholderAPI (me.clip.placeholderapi), written from DalsalioHUD's calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || !expansion.canRegister()) return false;
        EXPANSIONS.put(identifier.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        return identifier != null && EXPANSIONS.remove(identifier.toLowerCase(Locale.ROOT), expansion);
    }

    static java.util.Set<String> identifiers() {
        return new java.util.TreeSet<>(EXPANSIONS.keySet());
    }

    /** Forgets every expansion (the plug-in is disabled). */
    static void clear() {
        EXPANSIONS.clear();
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /** Replaces each %identifier_params% (or %identifier%) through the registered expansion, else keeps it. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '%' ? text.indexOf('%', i + 1) : -1;
            String inner = end < 0 ? null : text.substring(i + 1, end);
            if (inner == null || spaceInIdentifier(inner)) {
                out.append(c);
                i++;
                continue;
            }
            int split = inner.indexOf('_');
            String identifier = split < 0 ? inner : inner.substring(0, split);
            String params = split < 0 ? "" : inner.substring(split + 1);
            PlaceholderExpansion expansion = EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
            String replacement = expansion == null ? null : expansion.onRequest(player, params);
            if (replacement == null) out.append(text, i, end + 1);
            else out.append(replacement);
            i = end + 1;
        }
        return out.toString();
    }

    private static boolean spaceInIdentifier(String inner) {
        int space = inner.indexOf(' ');
        int split = inner.indexOf('_');
        return space >= 0 && (split < 0 || space < split);
    }
}
