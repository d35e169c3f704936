/*
 * Central permission checks for the HUD, minimap, GPS, party, trade and menu features. Every check
 * goes through has, which treats the admin node as covering everything. For a single node it
 * prefers a permission set explicitly on the sender, then the installed AccessManager's access.yml
 * verdict for players, then Bukkit's default answer. The remaining methods map feature objects,
 * setting keys, navigation targets and menu buttons to the node that gates them, so callers only
 * pass the thing being used.
 */
package sk.dalsalio.hud.access;

import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.CitizensNpcTarget;
import sk.dalsalio.gps.nav.target.FancyNpcTarget;
import sk.dalsalio.gps.nav.target.PlayerTarget;
import sk.dalsalio.gps.nav.target.ShopkeeperTarget;
import sk.dalsalio.gps.nav.target.StaticLocationTarget;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.gps.nav.target.WorldSpawnTarget;
import sk.dalsalio.gps.nav.target.ZnpcsPlusNpcTarget;
import sk.dalsalio.hud.api.HudApiService;
import sk.dalsalio.hud.party.PartyMapTracker;
import sk.dalsalio.hud.util.PackHostingSetup;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.CoordinatesOverlayRenderer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.quest.QuestMarkerLayer;
import sk.dalsalio.minimap.radar.RadarCategory;
import sk.dalsalio.minimap.radar.RadarLayer;

public final class HudAccess {
    public static final String ADMIN = "dalsalio.hud.admin";

    /**
     * Set by AccessManager when it starts and cleared by its close; while null, only Bukkit
     * permissions are used.
     */
    private static AccessManager manager;

    private HudAccess() {}

    static void install(AccessManager value) {
        manager = value;
    }

    public static boolean has(CommandSender sender, String permission) {
        return raw(sender, ADMIN) || raw(sender, permission);
    }

    /**
     * Example: a player with an access.yml grant for a node is denied if a permission plugin sets
     * that node false, because isPermissionSet is checked first. With nothing set the grant
     * applies, and with no rule at all hasPermission gives Bukkit's default.
     */
    private static boolean raw(CommandSender sender, String permission) {
        if (sender.isPermissionSet(permission)) return sender.hasPermission(permission);

        Boolean local = sender instanceof Player player && manager != null
                ? manager.local(player.getUniqueId(), permission) : null;
        return local == null ? sender.hasPermission(permission) : local;
    }

    /**
     * Like has, but tells the sender which node is missing.
     */
    public static boolean check(CommandSender sender, String permission) {
        if (has(sender, permission)) return true;
        sender.sendMessage(Component.text("DalsalioHUD: Missing permission: " + permission)
                .color(NamedTextColor.RED));
        return false;
    }

    public static void require(CommandSender sender, String permission) {
        if (!has(sender, permission)) throw new IllegalArgumentException("Missing permission: " + permission);
    }

    /**
     * Depth-first walk from root through Bukkit child permissions whose value is true; children
     * set false are not followed. The caller's visited set stops cycles and repeat visits, and an
     * unregistered node ends its branch. Example: root A with children {B: true, C: false}
     * includes B and whatever B includes, but not C through that entry.
     */
    static boolean includes(String root, String wanted, Set<String> visited) {
        if (root.equals(wanted)) return true;
        if (!visited.add(root)) return false;
        var permission = Bukkit.getPluginManager().getPermission(root);
        if (permission == null) return false;
        for (var child : permission.getChildren().entrySet()) {
            if (child.getValue() && includes(child.getKey(), wanted, visited)) return true;
        }
        return false;
    }

    /**
     * Both hud and map need the PackHostingSetup readiness check as well as the node.
     */
    public static boolean hud(Player player) {
        return PackHostingSetup.ready(player) && has(player, "dalsalio.hud.use");
    }

    public static boolean map(Player player) {
        return PackHostingSetup.ready(player) && has(player, "dalsalio.minimap.use");
    }

    public static String radar(RadarCategory category) {
        return "dalsalio.minimap.radar." + switch (category) {
            case AGGRESSIVE -> "hostile";
            case NEUTRAL -> "neutral";
            case FRIENDLY -> "friendly";
        };
    }

    public static boolean anyRadar(Player player) {
        for (var category : RadarCategory.values()) if (has(player, radar(category))) return true;
        return false;
    }

    /**
     * The order of tests matters: a layer matching an earlier type is decided there even if a
     * later test would also match, and layer types not listed stay visible whenever map access
     * holds.
     */
    public static boolean layer(Player player, SecondaryMinimapLayer layer) {
        if (!map(player)) return false;
        if (layer instanceof HudApiService.MarkerLayer) return has(player, "dalsalio.minimap.markers.use");
        if (layer instanceof QuestMarkerLayer) return has(player, "dalsalio.minimap.quests");
        if (layer instanceof PartyMapTracker.Layer) return has(player, "dalsalio.party.map");
        if (layer.getRenderer() instanceof CoordinatesOverlayRenderer) return has(player, "dalsalio.minimap.coordinates");
        if (layer instanceof RadarLayer radar) return has(player, radar(radar.category()));
        if (layer instanceof MarkerMinimapLayer) {
            // An icon that rotates with the holder's yaw stays visible with no further node, and a
            // death icon needs its own node. Other marker layers need the public node when public,
            // and the general markers node otherwise.
            if (layer.getRenderer() instanceof MinimapIconRenderer renderer) {
                if (renderer.rotateWithHolderYaw()) return true;
                if (renderer.icon().key().equals("death")) return has(player, "dalsalio.minimap.markers.death");
            }
            return has(player, layer instanceof MarkerMinimapLayer marker && marker.isPublic()
                    ? "dalsalio.minimap.markers.public" : "dalsalio.minimap.markers.use");
        }
        return true;
    }

    /**
     * Maps a settings key to the node that gates it; unlisted keys fall back by prefix, e.g.
     * "map.zoom" to dalsalio.minimap.use, "gps.voice" to dalsalio.gps.use, and anything else to
     * dalsalio.hud.use.
     */
    public static String setting(String setting) {
        return switch (setting) {
            case "hud.conversations" -> "dalsalio.hud.conversations";
            case "hud.quest-log", "hud.quest-log-size" -> "dalsalio.hud.questlog";
            case "effects.visible" -> "dalsalio.hud.effects";
            case "party.visible", "party.size" -> "dalsalio.party.hud";
            case "map.coords" -> "dalsalio.minimap.coordinates";
            case "map.radar" -> "dalsalio.minimap.radar";
            case "map.betonquest-markers" -> "dalsalio.minimap.quests";
            case "map.marker-size", "map.marker-scaling" -> "dalsalio.minimap.markers.use";
            default -> setting.startsWith("map.") ? "dalsalio.minimap.use"
                    : setting.startsWith("gps.") ? "dalsalio.gps.use" : "dalsalio.hud.use";
        };
    }

    /**
     * Decides in order by the route key, then the descriptor type, then the locator class, ending
     * at the mob node. A null key is treated as empty, so it matches no key rule. Example: key
     * "chest-block" gives dalsalio.gps.track.block even with a PLAYER descriptor.
     */
    public static String navigationNode(TargetLocator locator, RouteDescriptor descriptor, String key) {
        var entry = Objects.requireNonNullElse(key, "");
        if (entry.startsWith("betonquest-quest:")) return "dalsalio.gps.quests";
        if (entry.equals("hud-party")) return "dalsalio.gps.party";
        if (entry.endsWith("-block")) return "dalsalio.gps.track.block";
        if (descriptor != null) return switch (descriptor.type()) {
            case PLAYER -> "dalsalio.gps.track.player";
            case MOB -> "dalsalio.gps.track.mob";
            case NPC -> "dalsalio.gps.track.npc";
            case POI -> "dalsalio.gps.places";
            case LOCATION -> "dalsalio.gps.coordinates";
        };
        if (locator instanceof PlayerTarget) return "dalsalio.gps.track.player";
        if (locator instanceof StaticLocationTarget || locator instanceof WorldSpawnTarget)
            return "dalsalio.gps.coordinates";
        if (locator instanceof CitizensNpcTarget || locator instanceof FancyNpcTarget
                || locator instanceof ZnpcsPlusNpcTarget || locator instanceof ShopkeeperTarget)
            return "dalsalio.gps.track.npc";
        return "dalsalio.gps.track.mob";
    }

    public static boolean navigation(Player player, TargetLocator locator, RouteDescriptor descriptor, String key) {
        // Needs both the general GPS node and the target's node.
        return has(player, "dalsalio.gps.use") && has(player, navigationNode(locator, descriptor, key));
    }

    /**
     * Decides whether a menu button may be used from the screen title and the first line of the
     * button label. Example: screen "Map display" with label "Fullscreen\nOn" gives action
     * "Fullscreen" and checks dalsalio.minimap.fullscreen.
     */
    public static boolean menu(Player player, String screen, String label) {
        var action = label.split("\\n", 2)[0];
        // Navigation buttons pass before any check, so a player can always leave a menu.
        if (Set.of("Back", "Close", "Exit", "Previous", "Next").contains(action)) return true;
        // `dalsalio.menu.use` is checked first; section nodes refine access beneath it.
        if (!check(player, "dalsalio.menu.use")) return false;

        String node = null;
        if (screen.equals("HUD display") || screen.equals("Player display")) {
            node = action.startsWith("Quest log") ? "dalsalio.hud.questlog"
                    : action.equals("NPC dialogues") ? "dalsalio.hud.conversations" : "dalsalio.hud.use";
        } else if (screen.equals("Quest log size")) {
            node = "dalsalio.hud.questlog";
        } else if (screen.equals("Themes")) {
            node = "dalsalio.hud.use";
        } else if (screen.equals("Trading") || screen.startsWith("Trade - ")
                || screen.equals("DALSALIO") && action.equals("Trading")) {
            node = "dalsalio.trade.use";
        } else if (screen.equals("Map display")) {
            node = action.equals("Fullscreen") ? "dalsalio.minimap.fullscreen"
                    : action.equals("Coordinates") ? "dalsalio.minimap.coordinates" : "dalsalio.minimap.use";
        } else if (screen.equals("Mob tracking")) {
            node = switch (action) {
                case "Hostile" -> "dalsalio.minimap.radar.hostile";
                case "Neutral" -> "dalsalio.minimap.radar.neutral";
                case "Friendly / NPC" -> "dalsalio.minimap.radar.friendly";
                default -> null;
            };
            // An unrecognised Mob tracking button passes if any radar category is allowed;
            // otherwise it needs the general radar node.
            if (node == null && !anyRadar(player)) return check(player, "dalsalio.minimap.radar");
        } else if (screen.equals("Markers")) {
            node = action.equals("BetonQuest") ? "dalsalio.minimap.quests"
                    : action.equals("Categories") ? "dalsalio.minimap.use" : "dalsalio.minimap.markers.use";
        } else if (screen.equals("Marker display") || screen.equals("Marker size")) {
            node = action.equals("Categories") ? "dalsalio.minimap.use" : "dalsalio.minimap.markers.use";
        } else if (screen.equals("Minimap") && action.equals("Fullscreen")) {
            node = "dalsalio.minimap.fullscreen";
        } else if (screen.equals("Marker details") && action.equals("Public marker")) {
            node = "dalsalio.minimap.markers.share";
        } else if (screen.equals("Effects")) {
            node = "dalsalio.hud.effects";
        } else if (screen.equals("Party HUD") || screen.equals("Party size")) {
            node = "dalsalio.party.hud";
        } else if (screen.equals("Friends")) {
            node = "dalsalio.party.friends";
        } else if (screen.equals("Quests")) {
            node = action.startsWith("Quest log") ? "dalsalio.hud.questlog"
                    : action.equals("NPC dialogues") ? "dalsalio.hud.conversations"
                    : action.equals("Quest markers") ? "dalsalio.minimap.quests" : "dalsalio.gps.quests";
        } else if (screen.equals("Accepted quests")) {
            node = "dalsalio.gps.quests";
        }
        // Screens and buttons not mapped above need only dalsalio.menu.use; each failed check
        // messages the player with the missing node.
        return node == null || check(player, node);
    }
}
