/*
 * Converts text between ampersand color codes, section-sign legacy strings and Adventure
 * components, and strips color from either form; each method maps a null argument to empty text,
 * so null never reaches the Bukkit or Adventure call.
 */
package sk.dalsalio.gps.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

public final class Color {
    private Color() {
    }

    public static String colorize(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg == null ? "" : msg);
    }

    public static String strip(String msg) {
        return ChatColor.stripColor(msg == null ? "" : msg);
    }

    public static String strip(Component component) {
        return component == null ? "" : strip(LegacyComponentSerializer.legacySection().serialize(component));
    }

    public static Component component(String msg) {
        return LegacyComponentSerializer.legacySection().deserialize(colorize(msg));
    }
}
