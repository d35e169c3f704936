/*
 * Turns a menu item's id, display name and screen title into a sprite id. Ids that already carry a
 * sprite prefix pass through unchanged. Otherwise the lowercased first line of the name is matched
 * against fixed labels, then the item id is tried, and anything still unmatched becomes the
 * details sprite, each result gaining the ui: prefix.
 */
package sk.dalsalio.hud.menu;

import java.util.Locale;

/** Maps server item ids and labels to UI sprite ids. */
public final class MenuIcons {

    private MenuIcons() {}

    public static String resolve(String screenTitle, String itemId, String name) {
        // Prefixed ids are returned as they are, so they skip the label lookup and never get a
        // second ui: prefix.
        if (itemId.startsWith("head:") || itemId.startsWith("marker:")
                || itemId.startsWith("atlas:") || itemId.startsWith("ui:")
                || itemId.startsWith("theme:")) return itemId;

        // Only the first line counts, so a name whose first line is Show HUD matches show hud;
        // Locale.ROOT keeps the lowercasing independent of the server locale.
        String label = name.split("\n", 2)[0].toLowerCase(Locale.ROOT);
        // This title overrides every label, so any item on that screen whose id lacks a sprite
        // prefix, even Back, resolves to ui:size.
        if (screenTitle.equals("Quest log size")) return "ui:size";
        String sprite = switch (label) {
            // The same Display label picks a map, GPS or HUD sprite by screen title.
            case "display" -> screenTitle.equals("Minimap") ? "map_display"
                    : screenTitle.startsWith("GPS") ? "gps_display" : "hud_display";
            case "show hud" -> "hud_display";
            case "position" -> "position";
            case "map layout" -> "layout";
            case "appearance" -> "appearance";
            case "mob tracking", "all mobs" -> "radar";
            case "markers" -> "markers";
            case "presets" -> "presets";
            case "show map" -> "map_display";
            case "fullscreen" -> "fullscreen";
            case "coordinates" -> "coordinates";
            // Zoom steps near, far and farthest share one sprite with the zoom settings.
            case "combat zoom", "zoom", "near", "far", "farthest" -> "combat_zoom";
            case "map size", "panel size", "quest log size" -> "size";
            // Here and in the similar cases below, the label itself becomes the sprite id; for
            // example, small gives ui:small.
            case "small", "medium", "large" -> label;
            case "circle", "square" -> label;
            case "shape" -> "shape";
            case "frame style" -> "frame";
            case "left", "right" -> label;
            case "map colors" -> "colors";
            case "natural", "bright", "soft" -> label;
            // Hostile and neutral pass through; friendly / npc becomes friendly.
            case "hostile", "neutral", "friendly / npc" -> label.equals("friendly / npc")
                    ? "friendly" : label;
            case "steel", "crystal", "gold", "ruby", "forest", "ivory" -> label;
            case "create marker" -> "marker_add";
            case "my markers", "show marker" -> "markers";
            case "change icon" -> "appearance";
            case "keep marker" -> "accept";
            case "categories", "category" -> "categories";
            case "rename", "name" -> "name";
            case "details" -> "details";
            case "public marker" -> "public";
            case "distance" -> "distance";
            case "lifetime", "permanent" -> "time";
            case "location x z", "location" -> "location";
            case "delete marker" -> "marker_remove";
            case "general" -> "general";
            case "home" -> "home";
            case "warps" -> "warp";
            case "friends" -> "friends";
            case "party" -> "members";
            case "quests", "quest routes", "quest log" -> "quests";
            case "danger" -> "danger";
            case "destinations" -> "destinations";
            case "favorites" -> "favorite";
            case "toggle favorite" -> "favorite";
            case "remove favorite" -> "favorite";
            case "stop gps" -> "stop";
            case "height" -> "height";
            case "target name" -> "name";
            case "compact" -> "compact";
            case "beacon" -> "beacon";
            case "navigation mode" -> "gps_mode";
            case "hud" -> "hud_display";
            case "hud + compass" -> "compass";
            case "create private" -> "private";
            case "create public" -> "public";
            case "join party" -> "join";
            case "leave party" -> "leave";
            case "members" -> "members";
            case "invite player", "invite to party", "invitation", "request" -> "invite";
            case "make leader" -> "leader";
            case "remove member" -> "remove_member";
            case "add friend" -> "add_friend";
            case "remove friend" -> "remove_friend";
            case "accept" -> "accept";
            // Confirming a deletion uses the decline sprite, the same one as the plain decline
            // button.
            case "yes, delete" -> "decline";
            case "decline" -> "decline";
            case "show party" -> "party_hud";
            case "party hud" -> "party_hud";
            case "refresh avatar" -> "avatar";
            case "find party" -> "locate_party";
            case "avatar" -> "avatar";
            case "effects", "icons and timers" -> "effects";
            case "manage party" -> "party_manage";
            case "character" -> "character";
            case "class" -> "class";
            case "spells" -> "spells";
            case "talents" -> "talents";
            case "stats" -> "stats";
            case "race" -> "race";
            case "player", "players", "online players" -> "player";
            case "player name" -> "player_search";
            case "mob" -> "hostile";
            case "npc" -> "friendly";
            case "places" -> "places";
            case "block" -> "block";
            case "navigate" -> "navigate";
            case "search" -> "search";
            case "clear search" -> "reset";
            // Unlisted labels fall back to patterns. Both preset prefixes are 12 characters, so
            // save preset 2 gives save_2. 15 min and 1 day give time, and 50 or unlimited give
            // distance. matches needs the whole label to fit, so 15 minutes yields null.
            default -> label.startsWith("save preset ") ? "save_" + label.substring(12)
                    : label.startsWith("load preset ") ? "load_" + label.substring(12)
                    : label.matches("[0-9]+ min|1 day") ? "time"
                    : label.matches("[0-9]+|unlimited") ? "distance" : null;
        };
        // Only a label miss reaches the item id lookup, so a matched label wins over the id; the
        // default keeps the result non-null.
        if (sprite == null) sprite = switch (itemId) {
            case "hud" -> "hud_display";
            case "map" -> "map_display";
            case "party" -> "members";
            case "friends" -> "friends";
            case "effects" -> "effects";
            case "back" -> "left";
            case "save" -> "accept";
            case "close" -> "decline";
            case "add" -> "marker_add";
            case "minus" -> "remove_member";
            case "edit" -> "name";
            case "lock" -> "private";
            case "unlock" -> "public";
            default -> "details";
        };
        return "ui:" + sprite;
    }
}
