/*
 * Reads a layer's function settings from a config section into an immutable record, and returns
 * null when there is no section.
 */
package sk.dalsalio.hud.model;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

public record FunctionData(String listener, int increment, Orientation orientation, boolean reversed) {

    public enum Orientation {HORIZONTAL, VERTICAL}

    public static FunctionData from(ConfigurationSection cs) {
        if (cs == null) return null;
        String listener = cs.getString("listener", "").toLowerCase(Locale.ROOT);
        int increment = cs.getInt("increment", 1);
        // Only "vertical", in any letter case, selects VERTICAL; any other text, such as
        // "diagonal", falls back to HORIZONTAL.
        Orientation orientation = cs.getString("orientation", "horizontal").toUpperCase(Locale.ROOT).equals("VERTICAL") ? Orientation.VERTICAL : Orientation.HORIZONTAL;
        boolean reversed = cs.getBoolean("reversed", false);
        return new FunctionData(listener, increment, orientation, reversed);
    }
}
