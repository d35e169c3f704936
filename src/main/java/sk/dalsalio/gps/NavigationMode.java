/*
 * Lists the navigation display modes and converts them to and from config strings and display
 * labels.
 */
package sk.dalsalio.gps;

public enum NavigationMode {
    HUD,
    ACTIONBAR,
    BOSSBAR,
    COMPASS;

    /**
     * Keeps COMPASS and maps every other mode to HUD.
     */
    public static NavigationMode hudMode(NavigationMode mode) {
        return mode == COMPASS ? COMPASS : HUD;
    }

    /**
     * Matching ignores case. Null, "actionbar" and any unknown string all give ACTIONBAR.
     */
    public static NavigationMode fromConfig(String value) {
        if (value == null) return ACTIONBAR;
        return switch (value.toLowerCase()) {
            case "hud" -> HUD;
            case "compass" -> COMPASS;
            case "bossbar" -> BOSSBAR;
            default -> ACTIONBAR;
        };
    }

    public String display() {
        return switch (this) {
            case HUD -> "HUD";
            case ACTIONBAR -> "ActionBar";
            case BOSSBAR -> "BossBar";
            case COMPASS -> "Compass";
        };
    }
}
