package sk.dalsalio.menu;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

/**
 * Console driving for the menu tests. Menus are drawn in the window title; a click lands on the card whose area holds
 * the slot's centre. Raw slots by card count: 1 → 40; 2 → 37, 41; 3 → 28, 32, 57; 4 → 28, 32, 55, 59;
 * 5-6 → 10, 14, 37, 41, 55/57, 59. Root: Party 0, Minimap 8, HUD 27, GPS 35, Trading 54, Customization 72, Admin 77
 * (with Quests: Quests 59). Hotbar row: Back 82, previous page 84, next page 85, Close 87.
 */
public final class Menus {
    private Menus() {
    }

    /** Runs console lines; clicks and player lines are followed by two ticks (menu actions run on the next tick). */
    public static String run(CraftServer server, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.console(line));
            if (line.startsWith("click ") || line.contains(": ")) out.append(server.console("tick 2"));
        }
        return out.toString();
    }

    /** The open window's title without font glyphs and spacing characters (shown as escapes of E000-F8FF); "" when none is open. */
    static String title(CraftServer server, String player) {
        String title = server.client(player).windowTitle();
        return title == null ? "" : title.replaceAll("(\\\\u[EF][0-9A-F]{3})+", " ").replaceAll(" +", " ").trim();
    }
}
