/*
 * Lists the selectable HUD themes, each with a lowercase id used in stored preferences and asset
 * paths and a display title. parse maps an id back to a constant, and stored falls back to
 * ORIGINAL for an unknown or null id.
 */
package sk.dalsalio.hud.theme;

import java.util.Arrays;
import java.util.List;

/** Selectable HUD artwork themes. */
public enum HudTheme {
    ORIGINAL("original", "Dalsalio"),
    FROSTBOUND("frostbound", "Frostbound"),
    WILDWOOD("wildwood", "Wildwood"),
    INFERNO("inferno", "Inferno"),
    ASTRAL("astral", "Astral"),
    CORSAIR("corsair", "Corsair");

    private final String id;
    private final String title;

    HudTheme(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    /** Base minimap-frame index. */
    public int minimapFrame() {
        // Frame indices don't follow declaration order; for example, WILDWOOD maps to 4 and
        // CORSAIR to 2.
        return switch (this) {
            case ORIGINAL -> 0;
            case FROSTBOUND -> 1;
            case WILDWOOD -> 4;
            case INFERNO -> 3;
            case ASTRAL -> 5;
            case CORSAIR -> 2;
        };
    }

    public static List<String> ids() {
        return Arrays.stream(values()).map(HudTheme::id).toList();
    }

    public static HudTheme parse(String id) {
        // Matching is exact and case-sensitive, and the error message lists every valid id.
        return Arrays.stream(values()).filter(theme -> theme.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Theme: " + String.join(", ", ids())));
    }

    public static HudTheme stored(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException exception) {
            return ORIGINAL;
        }
    }
}
