/*
 * Turns string keys and values into reads and writes of one player's HUD settings. Simple
 * preferences go through the plugin's storage, and minimap settings are pushed to the player's
 * live minimap. Keys and values are lowercased first, so matching ignores case. set checks the
 * key's permission, and also the minimap permission for map keys. It handles storage-backed keys
 * itself and passes every other key to setMap, which validates the value before it enables or
 * changes the minimap. Bad keys or values end in an IllegalArgumentException.
 */
package sk.dalsalio.hud.api;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;
import sk.dalsalio.minimap.quest.BetonQuestMarkers;

/** Reads, validates and applies per-player HUD settings and opens HUD menus. */
final class HudControls {
    /**
     * Frame names in index order: get turns a minimap's frame style index into a name, and setMap
     * turns a name back into an index with indexOf, so each position here fixes which stored style
     * a name means.
     */
    private static final List<String> FRAMES = List.of("steel", "crystal", "gold", "ruby", "forest", "ivory");
    private final DalsalioHUD hud;

    HudControls(DalsalioHUD hud) { this.hud = hud; }

    String get(Player player, String key) {
        String normalized = key.toLowerCase(Locale.ROOT);
        UUID id = player.getUniqueId();
        // These three keys share one path: the text before the first dot is the preference name,
        // so "party.visible" reads preference "party", defaulting to true.
        if (Set.of("hud.visible", "party.visible", "effects.visible").contains(normalized)) {
            return Boolean.toString(hud.storage().preference(id, normalized.split("\\.")[0], true));
        }
        Minimap minimap = hud.getPlayerMinimap(player);
        return switch (normalized) {
            case "hud.theme" -> hud.storage().theme(id).id();
            case "hud.quest-log" -> Boolean.toString(hud.storage().preference(id, "quest-log",
                    hud.cfg().getBoolean("quest-log.default-visible", true)));
            case "hud.quest-log-size" -> Integer.toString(hud.storage().questLogSize(id));
            case "hud.conversations" -> Boolean.toString(hud.storage().preference(id, "conversations",
                    hud.cfg().getBoolean("conversations.default-visible", true)));
            // Reports the inverse of the "hud" preference, so vanilla bars read true exactly when
            // hud.visible is false.
            case "hud.vanilla-bars" -> Boolean.toString(!hud.storage().preference(id, "hud", true));
            case "party.size" -> hud.storage().partySize(id);
            case "map.betonquest-markers" -> Boolean.toString(hud.storage().preference(id, "betonquest-markers", true));
            case "map.marker-scaling" -> Boolean.toString(hud.storage().preference(id, "marker-scaling", true));
            case "map.marker-size" -> Integer.toString(hud.storage().markerSize(id));
            // Minimap keys answer "disabled" or false when the player has no minimap, rather than
            // failing.
            case "map.visible" -> Boolean.toString(minimap != null);
            case "map.size" -> minimap == null ? "disabled" : minimap.size().name().toLowerCase(Locale.ROOT);
            case "map.shape" -> minimap == null ? "disabled" : minimap.shape().name().toLowerCase(Locale.ROOT);
            case "map.position" -> minimap == null ? "disabled" : minimap.screenPosition().name().toLowerCase(Locale.ROOT);
            case "map.frame" -> minimap == null ? "disabled" : FRAMES.get(minimap.frameStyle());
            case "map.coords" -> Boolean.toString(minimap != null && minimap.coordinatesEnabled());
            case "map.combat-zoom" -> Boolean.toString(minimap != null && minimap.combatZoomEnabled());
            case "map.radar" -> Boolean.toString(minimap != null && minimap.radarMasterEnabled());
            case "gps.mode" -> hud.gps().api().getPlayerMode(player).name().toLowerCase(Locale.ROOT);
            // An unknown key is reported with its lowercased form.
            default -> throw new IllegalArgumentException("Unknown HUD setting: " + normalized);
        };
    }

    void set(Player player, String key, String value) {
        String k = key.toLowerCase(Locale.ROOT);
        // The value is lowercased too, so "ON" or "True" parse the same as "on" or "true" in bool.
        String v = value.toLowerCase(Locale.ROOT);
        UUID id = player.getUniqueId();
        // Permission checks come before any write.
        HudAccess.require(player, HudAccess.setting(k));
        if (k.startsWith("map.")) HudAccess.require(player, "dalsalio.minimap.use");
        if (Set.of("hud.visible", "party.visible", "effects.visible").contains(k)) {
            hud.storage().setPreference(id, k.split("\\.")[0], bool(v));
            return;
        }
        switch (k) {
            case "hud.theme" -> {
                hud.storage().setTheme(id, v);
                // A theme change also respawns an existing minimap, so it is rebuilt after the
                // theme switch.
                hud.renderer().refreshTheme(player);
                Minimap minimap = hud.getPlayerMinimap(player);
                if (minimap != null) minimap.respawn(hud.minimap());
            }
            case "hud.quest-log" -> hud.storage().setPreference(id, "quest-log", bool(v));
            // A trailing percent sign is stripped, so "75%" stores 75; other non-numeric text
            // throws NumberFormatException.
            case "hud.quest-log-size" -> hud.storage().setQuestLogSize(id, Integer.parseInt(v.replace("%", "")));
            case "hud.conversations" -> hud.storage().setPreference(id, "conversations", bool(v));
            // This key can be read but not set.
            case "hud.vanilla-bars" -> throw new IllegalArgumentException(
                    "Vanilla bars follow hud.visible automatically; use hud.visible instead.");
            case "party.size" -> hud.storage().setPartySize(id, v);
            case "map.betonquest-markers" -> {
                hud.storage().setPreference(id, "betonquest-markers", bool(v));
                // The preference is stored either way; the marker refresh runs only when
                // BetonQuest is enabled and its marker instance exists.
                if (Bukkit.getPluginManager().isPluginEnabled("BetonQuest")) {
                    BetonQuestMarkers markers = BetonQuestMarkers.get();
                    if (markers != null) markers.refresh(player);
                }
            }
            case "map.marker-size", "map.marker-scaling" -> {
                if (k.equals("map.marker-size")) {
                    hud.storage().setMarkerSize(id, Integer.parseInt(v.replace("%", "")));
                } else {
                    hud.storage().setPreference(id, "marker-scaling", bool(v));
                }
                // Both marker keys respawn an existing minimap so the new marker settings are
                // applied.
                Minimap minimap = hud.getPlayerMinimap(player);
                if (minimap != null) minimap.respawn(hud.minimap());
            }
            // The map command runs only when the requested state differs from the current one,
            // e.g. "on" while a minimap already exists does nothing.
            case "map.visible" -> { boolean on = bool(v); if (on != (hud.getPlayerMinimap(player) != null)) hud.mapCommand(player, on ? "enable" : "disable"); }
            case "gps.mode" -> {
                // Only "hud" and "compass" reach valueOf, so the enum lookup gets no other text
                // from here.
                if (!Set.of("hud", "compass").contains(v)) throw new IllegalArgumentException("GPS mode: hud or compass");
                hud.gps().api().setPlayerMode(player, NavigationMode.valueOf(v.toUpperCase(Locale.ROOT)));
            }
            // Every remaining key, known or not, is checked and applied in setMap.
            default -> setMap(player, k, v);
        }
    }

    private void setMap(Player player, String key, String value) {
        switch (key) {
            // This first switch only validates: valueOf throws IllegalArgumentException on an
            // unknown name, so a bad value fails before the minimap is enabled or changed.
            case "map.size" -> MinimapSize.valueOf(value.toUpperCase(Locale.ROOT));
            case "map.shape" -> MinimapShape.valueOf(value.toUpperCase(Locale.ROOT));
            case "map.position" -> MinimapScreenPosition.valueOf(value.toUpperCase(Locale.ROOT));
            case "map.frame" -> { if (!value.equals("theme") && !FRAMES.contains(value)) throw new IllegalArgumentException("Unknown map frame"); }
            case "map.coords", "map.combat-zoom", "map.radar" -> bool(value);
            default -> throw new IllegalArgumentException("Unknown HUD setting: " + key);
        }
        // The minimap is enabled only after validation; if the map command still leaves none, the
        // call fails with IllegalStateException.
        if (hud.getPlayerMinimap(player) == null) hud.mapCommand(player, "enable");
        Minimap minimap = hud.getPlayerMinimap(player);
        if (minimap == null) throw new IllegalStateException("Minimap is unavailable for this player");
        switch (key) {
            case "map.size" -> minimap.size(MinimapSize.valueOf(value.toUpperCase(Locale.ROOT)));
            case "map.shape" -> minimap.shape(MinimapShape.valueOf(value.toUpperCase(Locale.ROOT)));
            case "map.position" -> minimap.screenPosition(MinimapScreenPosition.valueOf(value.toUpperCase(Locale.ROOT)));
            // "theme" makes the frame follow the theme; any other name becomes its FRAMES index,
            // e.g. "gold" sets style 2.
            case "map.frame" -> { if (value.equals("theme")) minimap.frameFollowsTheme(true); else minimap.frameStyle(FRAMES.indexOf(value)); }
            case "map.coords" -> minimap.coordinatesEnabled(bool(value));
            case "map.combat-zoom" -> minimap.combatZoomEnabled(bool(value));
            case "map.radar" -> minimap.radarMasterEnabled(bool(value));
            // No key reaches this branch, because the first switch already threw on unknown keys.
            default -> { }
        }
        // The minimap is respawned to show the change, then queued for saving.
        minimap.respawn(hud.minimap());
        hud.queueMinimapSave(minimap);
    }

    void open(Player player, String menu) {
        // Menu names ignore case; "map" and "minimap" open the same menu, and "quests" opens the
        // GPS quest routes view.
        switch (menu.toLowerCase(Locale.ROOT)) {
            case "main" -> hud.menu().open(player);
            case "map", "minimap" -> hud.menu().map(player);
            case "party" -> hud.menu().party(player);
            case "party-join" -> hud.menu().openParties(player);
            case "quests" -> hud.gps().gui().openQuestRoutes(player);
            case "hud" -> hud.menu().hud(player);
            case "gps" -> hud.menu().gps(player);
            case "markers" -> hud.menu().markers(player);
            case "effects" -> hud.menu().effects(player);
            default -> throw new IllegalArgumentException("Unknown HUD menu: " + menu);
        }
    }

    /**
     * Accepts exactly true/on or false/off; the callers lowercase first, and any other text
     * throws.
     */
    private static boolean bool(String value) {
        return switch (value) { case "true", "on" -> true; case "false", "off" -> false; default -> throw new IllegalArgumentException("Use true/false or on/off"); };
    }
}
