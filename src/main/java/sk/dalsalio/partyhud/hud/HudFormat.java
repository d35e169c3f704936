/*
 * Builds one HUD line for a party member from the configured template hud.member-format, and
 * returns the given fallback when there is no plugin, no viewer, or no template.
 */
package sk.dalsalio.partyhud.hud;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.util.PlaceholderResolver;

public final class HudFormat {

    private HudFormat(){
    }

    public static String formatMemberLine(Plugin plugin,
            Player viewer,
            String race,
            String leader,
            String color,
            String name,
            String fallback){
        if(plugin == null || viewer == null) return fallback;
        String format = PartyConfig.get(plugin).getString("hud.member-format","");
        if(format == null || format.isBlank()) return fallback;
        // Placeholders are filled before colour translation, so '&' codes inside the race, leader,
        // colour or name values are translated too; for example, "{color}{name}" with "&a" and
        // "Steve" becomes the green colour code followed by Steve.
        String line = format
                .replace("{race}",safe(race))
                .replace("{leader}",safe(leader))
                .replace("{color}",safe(color))
                .replace("{name}",safe(name));
        line = ChatColor.translateAlternateColorCodes('&',line);
        // The resolved line is passed through PlaceholderResolver for the viewer as the final
        // step.
        return PlaceholderResolver.resolve(viewer,line);
    }

    private static String safe(String value){
        return value == null ? "" : value;
    }

}
