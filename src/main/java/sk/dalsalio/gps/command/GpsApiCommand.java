/*
 * Serves the /gpsapi admin command and its tab completion. onCommand checks a permission, then
 * dispatches on the first argument. "waystone" is passed on to another handler, and "perf" prints
 * or resets profiling stats. "route" adds, removes, clears or lists a player's dynamic quest route
 * buttons, which the integration manager stores. "start", "stop" and "mode" act on a named online
 * player. For "start", a TargetLocator is resolved through the integration manager for each target
 * type and navigation begins with a source tag and a RouteDescriptor. Apart from the waystone
 * passthrough, every path returns true, so Bukkit never prints the command's own usage text.
 */
package sk.dalsalio.gps.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.PlayerTarget;
import sk.dalsalio.gps.nav.target.StaticLocationTarget;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;

/**
 * Keeps only the two managers given at construction. All per-player navigation and route state
 * lives in them and is read or changed through their methods on each call.
 */
public final class GpsApiCommand implements CommandExecutor, TabCompleter {

    private final NavigationManager navigationManager;
    private final IntegrationManager integrationManager;
    /**
     * Source tag passed with every route this class stores through putDynamicQuestRoute, so all
     * routes added here carry the same source value.
     */
    private static final String DYNAMIC_ROUTE_SOURCE = "bq-dynamic";

    public GpsApiCommand(NavigationManager navigationManager, IntegrationManager integrationManager) {
        this.navigationManager = navigationManager;
        this.integrationManager = integrationManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission gate runs before any argument is read. When it fails, the method returns
        // true so the command counts as handled.
        if (!HudAccess.check(sender, "dalsalio.gps.api")) return true;
        if (args.length < 1) {
            sender.sendMessage("Usage: /gpsapi <start|stop|mode|perf|route> ...");
            return true;
        }

        // The subcommand is matched without regard to case, so "ROUTE" and "route" select the same
        // branch.
        String sub = args[0].toLowerCase();
        // Waystone travel passthrough.
        if (sub.equals("waystone")) {
            // Hands over the whole args array, with "waystone" still at index 0, and returns that
            // handler's boolean unchanged. This is the only path here that can return false.
            return DalsalioHUD.getInstance().waystoneTravel().command(sender, args);
        }
        // perf and route are checked before the player lookup below because their second argument
        // is not a player name: perf takes "reset" and route takes an action word.
        if (sub.equals("perf")) {
            return handlePerf(sender, args);
        }
        if (sub.equals("route")) {
            return handleRoute(sender, args);
        }
        // stop, mode, start and any unknown word all need args[1] as a player name. An unknown
        // subcommand with no second argument therefore gets this usage line instead of "Unknown
        // subcommand."
        if (args.length < 2) {
            sender.sendMessage("Usage: /gpsapi <start|stop|mode> <player> ...");
            return true;
        }

        // Looks up an online player by exact name, ignoring case. Offline players are not found,
        // and the command stops with a message.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("Player not found: " + args[1]);
            return true;
        }

        switch (sub) {
            case "stop" -> {
                // stopNavigation's boolean result picks the message. "api" is passed along as the
                // reason or source for the stop.
                sender.sendMessage((navigationManager.stopNavigation(target, "api") ? "Stopped navigation for " : "No active navigation for ") + target.getName());
                return true;
            }
            case "mode" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /gpsapi mode <player> <actionbar|bossbar|compass>");
                    return true;
                }
                // Whatever token the sender typed goes straight to NavigationMode.fromConfig; no
                // check against the three mode words is made here.
                NavigationMode mode = NavigationMode.fromConfig(args[2]);
                navigationManager.setMode(target, mode);
                // After setMode, the message reads back getCurrentOrDefaultMode, so it reports the
                // mode actually in effect rather than echoing args[2].
                sender.sendMessage("Mode set to " + navigationManager.getCurrentOrDefaultMode(target).display() + " for " + target.getName());
                return true;
            }
            case "start" -> {
                return handleStart(sender, target, args);
            }
            default -> {
                sender.sendMessage("Unknown subcommand.");
                return true;
            }
        }
    }

    /**
     * Only a second argument equal to "reset", in any case, clears the stats. No argument, or any
     * other word such as "/gpsapi perf foo", prints the summary.
     */
    private boolean handlePerf(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) {
            navigationManager.resetProfilingStats();
            sender.sendMessage("GPS profiling stats reset.");
            return true;
        }
        sender.sendMessage(navigationManager.getProfilingSummary());
        return true;
    }

    private boolean handleRoute(CommandSender sender, String[] args) {
        // Route arguments are shifted by one compared with start: args[1] is the action and
        // args[2] is the player. At least both must be present.
        if (args.length < 3) {
            sender.sendMessage("Usage: /gpsapi route <add|remove|clear|list> <player> ...");
            return true;
        }
        String action = args[1].toLowerCase();
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            sender.sendMessage("Player not found: " + args[2]);
            return true;
        }
        // Each action helper returns true itself, so the switch expression's value is always true.
        return switch (action) {
            case "add" -> handleRouteAdd(sender, target, args);
            case "remove" -> handleRouteRemove(sender, target, args);
            case "clear" -> handleRouteClear(sender, target);
            case "list" -> handleRouteList(sender, target);
            default -> {
                sender.sendMessage("Unknown route action. Use add/remove/clear/list.");
                yield true;
            }
        };
    }

    /**
     * Tries three argument layouts in order. First comes the explicit form of 8 or more args with
     * a type at index 5. Next comes a type at index 3 with an optional mode word. Last, the type
     * is inferred from free text. For example, "route add Steve q1 Old_Mill POI compass mill" has
     * 8 args and args[5] parses as POI, giving id "q1", display "Old Mill", mode compass and value
     * "mill".
     */
    private boolean handleRouteAdd(CommandSender sender, Player target, String[] args) {
        if (args.length < 4) {
            sender.sendMessage("Usage:");
            sender.sendMessage("/gpsapi route add <player> <routeId> <display_with_underscores> <PLAYER|MOB|NPC|POI|LOCATION> <actionbar|bossbar|compass> <value...>");
            sender.sendMessage("/gpsapi route add <player> <PLAYER|MOB|NPC|POI|LOCATION> [actionbar|bossbar|compass] <value...>");
            sender.sendMessage("/gpsapi route add <player> <value...>   # type/mode/id/display auto");
            return true;
        }

        // Optional explicit format: <player> <id> <displayWithUnderscores> <type> <mode> <value...>
        if (args.length >= 8) {
            // If args[5] is not a type name, the same args are parsed again by the two shorter
            // layouts below, even when there are 8 or more of them.
            RouteDescriptor.Type maybeType = parseRouteType(args[5]);
            if (maybeType != null) {
                String routeId = args[3].trim();
                // Each argument is a single token, so underscores stand in for spaces: "Old_Mill"
                // becomes "Old Mill".
                String displayName = args[4].replace('_', ' ');
                NavigationMode mode = NavigationMode.fromConfig(args[6]);
                // The value is every argument from index 7 on, joined with single spaces, so
                // multi-word values survive.
                String value = join(args, 7);
                return addRoute(sender, target, routeId, displayName, maybeType, mode, value);
            }
        }

        // parseRouteType uppercases and trims first, so "route add Steve mob zombie" selects MOB
        // here.
        RouteDescriptor.Type explicitType = parseRouteType(args[3]);
        if (explicitType != null) {
            int valueStart = 4;
            // Without a mode word, the route keeps the target player's current or default mode.
            NavigationMode mode = navigationManager.getCurrentOrDefaultMode(target);
            // Optional auto mode token among common values.
            if (args.length >= 5 && isModeToken(args[4])) {
                mode = NavigationMode.fromConfig(args[4]);
                valueStart = 5;
            }
            // Catches a type with only a mode word after it, e.g. "route add Steve POI compass":
            // with 5 args and valueStart 5, no value is left.
            if (args.length <= valueStart) {
                sender.sendMessage("Missing route value.");
                return true;
            }
            String value = join(args, valueStart);
            return addAutoRoute(sender, target, explicitType, value, mode);
        }

        // Fallback: infer type from a single compact value token/string.
        String freeValue = join(args, 3);
        InferredInput inferred = inferRouteTypeAndValue(target, freeValue);
        if (inferred == null) {
            sender.sendMessage("Could not infer route type. Use explicit type: PLAYER|MOB|NPC|POI|LOCATION.");
            return true;
        }
        return addAutoRoute(sender, target, inferred.type(), inferred.value(), navigationManager.getCurrentOrDefaultMode(target));
    }

    /**
     * Derives the id and display from the type and value, then goes through the same validation
     * and storage as the explicit layout.
     */
    private boolean addAutoRoute(CommandSender sender, Player target, RouteDescriptor.Type type, String value, NavigationMode mode) {
        String routeId = nextAutoRouteId(target, type, value);
        String displayName = autoDisplay(type, value);
        return addRoute(sender, target, routeId, displayName, type, mode, value);
    }

    /**
     * Validates the id and display, then resolves the descriptor once against the target player.
     * That resolution only decides whether to accept the route. What gets stored is the descriptor
     * itself, not a resolved position.
     */
    private boolean addRoute(CommandSender sender, Player target, String routeId, String displayName, RouteDescriptor.Type type, NavigationMode mode, String value) {
        if (routeId == null || routeId.isBlank()) {
            sender.sendMessage("Route id is empty.");
            return true;
        }
        if (displayName == null || displayName.isBlank()) {
            sender.sendMessage("Display is empty.");
            return true;
        }
        RouteDescriptor descriptor = new RouteDescriptor(type, value);
        // A value that cannot be resolved at this moment is rejected, and nothing is stored for
        // the player.
        if (integrationManager.resolveDescriptor(target, descriptor).isEmpty()) {
            sender.sendMessage("Could not resolve route target right now for value: " + value);
            return true;
        }
        // The route is stored under the target player's UUID with the chosen id and mode. What
        // happens to an existing entry with the same id is decided by putDynamicQuestRoute.
        integrationManager.putDynamicQuestRoute(target.getUniqueId(), routeId, displayName, descriptor, mode, DYNAMIC_ROUTE_SOURCE);
        sender.sendMessage("Added quest route button '" + routeId + "' for " + target.getName() + ".");
        return true;
    }

    /**
     * Trims the token and uppercases it with Locale.ROOT before matching an enum constant, so "
     * poi " gives POI. Blank, null or unknown tokens give null, which callers read as "not a
     * type".
     */
    private RouteDescriptor.Type parseRouteType(String token) {
        if (token == null || token.isBlank()) return null;
        try {
            return RouteDescriptor.Type.valueOf(token.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts exactly three words, ignoring case. This is separate from whatever
     * NavigationMode.fromConfig accepts.
     */
    private boolean isModeToken(String token) {
        if (token == null) return false;
        String m = token.toLowerCase(Locale.ROOT);
        return m.equals("actionbar") || m.equals("bossbar") || m.equals("compass");
    }

    /**
     * Builds "q_<type>_<sanitized value>" and adds "_2", "_3" and so on until the id is unused.
     * For example, MOB with "mythic:BossSkeleton" gives "q_mob_mythic_bossskeleton" (25 chars). If
     * that id is taken, the next try is "q_mob_mythic_bossskeleton_2".
     */
    private String nextAutoRouteId(Player target, RouteDescriptor.Type type, String value) {
        String base = "q_" + type.name().toLowerCase(Locale.ROOT) + "_" + sanitizeId(value);
        // The 42-character cap applies only to the base. A numeric suffix can take the final id
        // past 42 characters.
        if (base.length() > 42) {
            base = base.substring(0, 42);
        }
        String id = base;
        int i = 2;
        Set<String> existing = integrationManager.getDynamicQuestRouteKeys(target.getUniqueId());
        // The comparison ignores case, so an existing "Q_MOB_ZOMBIE" also blocks "q_mob_zombie".
        while (containsIgnoreCase(existing, id)) {
            id = base + "_" + i;
            i++;
        }
        return id;
    }

    /**
     * For POI values the display comes from the integration manager. For other types, text up to
     * the first colon is dropped and underscores become spaces, so "tag:event_boss" displays as
     * "event boss". An inferred PLAYER value is a UUID string with no colon, so that UUID becomes
     * the display.
     */
    private String autoDisplay(RouteDescriptor.Type type, String value) {
        String raw = value == null ? "" : value.trim();
        String readable;
        if (type == RouteDescriptor.Type.POI) {
            readable = integrationManager.getPoiDisplayName(raw);
        } else {
            int colon = raw.indexOf(':');
            // The prefix is cut only when the colon is neither the first nor the last character.
            // Both ":x" and "warp:" are kept whole.
            if (colon > 0 && colon + 1 < raw.length()) {
                raw = raw.substring(colon + 1);
            }
            readable = raw.replace('_', ' ');
        }
        // Falls back to the enum name, e.g. "POI", when the derived text is blank.
        if (readable.isBlank()) {
            readable = type.name();
        }
        return readable;
    }

    /**
     * Lowercases the input, turns each run of characters outside a-z and 0-9 into one underscore,
     * then trims underscores at both ends. For example, " Old Mill #2" becomes "old_mill_2". Input
     * with nothing usable, such as "!!!", becomes "route".
     */
    private String sanitizeId(String input) {
        if (input == null || input.isBlank()) return "route";
        String lower = input.toLowerCase(Locale.ROOT);
        String clean = lower.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (clean.isBlank()) return "route";
        return clean;
    }

    /**
     * Null entries in the collection are skipped, and a null target never matches.
     */
    private boolean containsIgnoreCase(Iterable<String> values, String target) {
        if (target == null) return false;
        for (String value : values) {
            if (value != null && value.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order of checks decides the type when several could match. An online player name comes
     * first, then a POI key, then location syntax, NPC prefixes, and finally mob prefixes or
     * entity names. So a POI keyed "zombie" wins over the ZOMBIE entity type. A matched player is
     * stored by UUID string, not by name.
     */
    private InferredInput inferRouteTypeAndValue(Player player, String freeValue) {
        String value = freeValue == null ? "" : freeValue.trim();
        if (value.isBlank()) return null;

        Player targetPlayer = Bukkit.getPlayerExact(value);
        // When player targets are disabled, a player name is not rejected here. It falls through
        // to the POI and later checks.
        if (targetPlayer != null && integrationManager.isPlayerTargetsEnabled()) {
            return new InferredInput(RouteDescriptor.Type.PLAYER, targetPlayer.getUniqueId().toString());
        }

        String poiKey = findPoiKeyIgnoreCase(value);
        // The POI key is returned in its stored casing, not as typed.
        if (poiKey != null) {
            return new InferredInput(RouteDescriptor.Type.POI, poiKey);
        }

        String lower = value.toLowerCase(Locale.ROOT);
        // Prefixes are tested on the lowercased text, while coordinates are parsed from the value
        // as typed.
        if (looksLikeLocationInput(value, lower)) {
            return new InferredInput(RouteDescriptor.Type.LOCATION, value);
        }
        // "denizen:" is in both the NPC and the mob prefix lists. NPC is tested first, so such
        // values infer as NPC.
        if (looksLikeNpcInput(lower)) {
            return new InferredInput(RouteDescriptor.Type.NPC, value);
        }
        if (looksLikeMobInput(value, lower)) {
            return new InferredInput(RouteDescriptor.Type.MOB, value);
        }
        return null;
    }

    private String findPoiKeyIgnoreCase(String value) {
        for (String poi : integrationManager.getAvailablePoiKeys()) {
            if (poi.equalsIgnoreCase(value)) {
                return poi;
            }
        }
        return null;
    }

    /**
     * Counts a value as a location if it has a known location prefix or contains three numbers.
     * The numbers may be the first three parts, as in "10, 64, -5", or parts two to four after a
     * leading word, as in "world 10 64 -5". Parts are split on commas, semicolons and whitespace.
     */
    private boolean looksLikeLocationInput(String raw, String lower) {
        if (lower.startsWith("warp:")
                || lower.startsWith("esswarp:")
                || lower.startsWith("ess:")
                || lower.startsWith("essentials:")
                || lower.startsWith("cmiwarp:")
                || lower.startsWith("cmi:")
                || lower.startsWith("wg:")
                || lower.startsWith("worldguard:")
                || lower.startsWith("region:")
                || lower.startsWith("town:")
                || lower.startsWith("towny:")
                || lower.startsWith("dh:")
                || lower.startsWith("holo:")
                || lower.startsWith("decentholograms:")) {
            return true;
        }
        String[] parts = raw.split("[,;\\s]+");
        if (parts.length >= 3
                && isDouble(parts[0])
                && isDouble(parts[1])
                && isDouble(parts[2])) {
            return true;
        }
        // Reached only when the first three parts are not all numeric, so this branch covers a
        // world or label before the coordinates.
        return parts.length >= 4
                && isDouble(parts[1])
                && isDouble(parts[2])
                && isDouble(parts[3]);
    }

    private boolean looksLikeNpcInput(String lower) {
        return lower.startsWith("citizens:")
                || lower.startsWith("denizen:")
                || lower.startsWith("znpcs:")
                || lower.startsWith("znpcsplus:")
                || lower.startsWith("fancynpc:")
                || lower.startsWith("fancy:")
                || lower.startsWith("shopkeeper:")
                || lower.startsWith("shopkeepers:");
    }

    /**
     * Without a known prefix, the whole value must be an EntityType constant name once uppercased.
     * "zombie" matches ZOMBIE, but "cave spider" fails because the constant uses an underscore.
     */
    private boolean looksLikeMobInput(String raw, String lower) {
        if (lower.startsWith("mythic:")
                || lower.startsWith("elite:")
                || lower.startsWith("elitemobs:")
                || lower.startsWith("modelengine:")
                || lower.startsWith("model:")
                || lower.startsWith("denizen:")
                || lower.startsWith("mmocore:")
                || lower.startsWith("mmoitems:")
                || lower.startsWith("ecoboss:")
                || lower.startsWith("ecobosses:")
                || lower.startsWith("tag:")
                || lower.startsWith("meta:")
                || lower.startsWith("pdc:")) {
            return true;
        }
        try {
            EntityType.valueOf(raw.toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3" or "-0.5", so these count as coordinates
     * too.
     */
    private boolean isDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private boolean handleRouteRemove(CommandSender sender, Player target, String[] args) {
        if (args.length < 4) {
            sender.sendMessage("Usage: /gpsapi route remove <player> <routeId>");
            return true;
        }
        String routeId = args[3];
        // The id is passed exactly as typed. How it is matched is up to removeDynamicQuestRoute,
        // whose false result is reported as not found.
        if (!integrationManager.removeDynamicQuestRoute(target.getUniqueId(), routeId)) {
            sender.sendMessage("Route not found: " + routeId);
            return true;
        }
        sender.sendMessage("Removed quest route button '" + routeId + "' for " + target.getName() + ".");
        return true;
    }

    private boolean handleRouteClear(CommandSender sender, Player target) {
        // The removed count is reported even when it is zero.
        int removed = integrationManager.clearDynamicQuestRoutes(target.getUniqueId());
        sender.sendMessage("Cleared " + removed + " dynamic quest route(s) for " + target.getName() + ".");
        return true;
    }

    private boolean handleRouteList(CommandSender sender, Player target) {
        // The keys are copied into a new list so that sorting leaves the manager's set untouched.
        // The sort uses natural String order, so uppercase ids come before lowercase ones.
        java.util.List<String> keys = new ArrayList<>(integrationManager.getDynamicQuestRouteKeys(target.getUniqueId()));
        if (keys.isEmpty()) {
            sender.sendMessage("No dynamic quest routes for " + target.getName() + ".");
            return true;
        }
        Collections.sort(keys);
        sender.sendMessage("Dynamic quest routes for " + target.getName() + ": " + String.join(", ", keys));
        return true;
    }

    /**
     * Expects args of [start, player, type, value...]. The mode is always the player's current or
     * default one, because start takes no mode argument. Most location-style branches resolve the
     * locator once, so that the RouteDescriptor records a fixed Location.
     */
    private boolean handleStart(CommandSender sender, Player player, String[] args) {
        if (args.length < 4) {
            sender.sendMessage("Usage: /gpsapi start <player> <player|mob|npc|poi|loc|warp|region|town|hologram|block> <value...>");
            return true;
        }

        String type = args[2].toLowerCase();
        NavigationMode mode = navigationManager.getCurrentOrDefaultMode(player);

        switch (type) {
            case "player" -> {
                // The feature toggle is checked before the target name is looked up.
                if (!integrationManager.isPlayerTargetsEnabled()) {
                    sender.sendMessage("Player targets are disabled.");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[3]);
                if (target == null) {
                    sender.sendMessage("Target player not found.");
                    return true;
                }
                // The descriptor keys the target by UUID string, and the locator carries both UUID
                // and name.
                startAndReport(sender,
                        player,
                        new PlayerTarget(target.getUniqueId(), target.getName()),
                        mode,
                        "api-player",
                        RouteDescriptor.player(target.getUniqueId().toString()));
                return true;
            }
            case "mob" -> {
                // The value is joined so that inputs with spaces work. The descriptor keeps the
                // raw input text rather than a resolved position.
                String mob = join(args, 3);
                Optional<TargetLocator> mobTarget = integrationManager.resolveMobInput(mob);
                if (mobTarget.isEmpty()) {
                    sender.sendMessage("Could not resolve mob target: " + mob);
                    return true;
                }
                startAndReport(sender,
                        player,
                        mobTarget.get(),
                        mode,
                        "api-mob",
                        RouteDescriptor.mob(mob));
                return true;
            }
            case "npc" -> {
                String npc = join(args, 3);
                Optional<TargetLocator> npcTarget = integrationManager.resolveNpcInput(npc);
                if (npcTarget.isEmpty()) {
                    sender.sendMessage("Could not resolve NPC target: " + npc);
                    return true;
                }
                startAndReport(sender,
                        player,
                        npcTarget.get(),
                        mode,
                        "api-npc",
                        RouteDescriptor.npc(npc));
                return true;
            }
            case "poi" -> {
                // Only args[3] is used, so extra words after the POI key are ignored.
                String poi = args[3];
                Optional<TargetLocator> poiTarget = integrationManager.resolvePoi(player, poi);
                if (poiTarget.isEmpty()) {
                    sender.sendMessage("POI not available: " + poi);
                    return true;
                }
                startAndReport(sender,
                        player,
                        poiTarget.get(),
                        mode,
                        "api-poi",
                        RouteDescriptor.poi(poi));
                return true;
            }
            case "loc" -> {
                if (!integrationManager.isLocationTargetsEnabled()) {
                    sender.sendMessage("Location targets are disabled.");
                    return true;
                }
                // The whole tail is first tried as text input. Only if that gives no locator does
                // the code fall back to parsing args[3] to args[5] as numbers.
                String raw = join(args, 3);
                Optional<TargetLocator> locTarget = integrationManager.resolveLocationInput(player, raw);
                if (locTarget.isPresent()) {
                    // The locator is resolved now so the descriptor can hold a concrete Location.
                    // A locator that resolves to null stops here without starting navigation.
                    Location loc = locTarget.get().resolve(player);
                    if (loc == null) {
                        sender.sendMessage("Could not resolve location target: " + raw);
                        return true;
                    }
                    startAndReport(sender,
                            player,
                            locTarget.get(),
                            mode,
                            "api-loc",
                            RouteDescriptor.location(loc));
                    return true;
                }

                // The numeric fallback needs at least x, y and z after "loc".
                if (args.length < 6) {
                    sender.sendMessage("Usage: /gpsapi start <player> loc <x> <y> <z> [world] OR /gpsapi start <player> loc warp:spawn OR /gpsapi start <player> loc wg:region OR /gpsapi start <player> loc town:MyTown OR /gpsapi start <player> loc dh:spawn_holo");
                    return true;
                }
                try {
                    double x = Double.parseDouble(args[3]);
                    double y = Double.parseDouble(args[4]);
                    double z = Double.parseDouble(args[5]);
                    // Without a world argument, the world is the navigating player's current one,
                    // not the sender's.
                    String worldName = args.length >= 7 ? args[6] : player.getWorld().getName();
                    World world = Bukkit.getWorld(worldName);
                    if (world == null) {
                        sender.sendMessage("World not found: " + worldName);
                        return true;
                    }
                    Location location = new Location(world, x, y, z);
                    // The label uses block coordinates, which are floored: x 10.7 shows as 10 and
                    // -0.5 shows as -1.
                    StaticLocationTarget target = new StaticLocationTarget("Location " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ(), location);
                    startAndReport(sender,
                            player,
                            target,
                            mode,
                            "api-loc",
                            RouteDescriptor.location(location));
                    return true;
                } catch (NumberFormatException e) {
                    sender.sendMessage("Invalid coordinates.");
                    return true;
                }
            }
            case "warp" -> {
                if (!integrationManager.isLocationTargetsEnabled()) {
                    sender.sendMessage("Location targets are disabled.");
                    return true;
                }
                String warpName = join(args, 3);
                // A warp name joined from several words is prefixed with "warp:" and resolved
                // through the same location input path as "loc".
                String raw = "warp:" + warpName;
                Optional<TargetLocator> warpTarget = integrationManager.resolveLocationInput(player, raw);
                if (warpTarget.isEmpty()) {
                    sender.sendMessage("Could not resolve warp target: " + warpName);
                    return true;
                }
                Location loc = warpTarget.get().resolve(player);
                if (loc == null) {
                    sender.sendMessage("Warp target is unavailable.");
                    return true;
                }
                startAndReport(sender,
                        player,
                        warpTarget.get(),
                        mode,
                        "api-warp",
                        RouteDescriptor.location(loc));
                return true;
            }
            case "region" -> {
                if (!integrationManager.isLocationTargetsEnabled()) {
                    sender.sendMessage("Location targets are disabled.");
                    return true;
                }
                if (args.length < 4) {
                    sender.sendMessage("Usage: /gpsapi start <player> region <region> [world]");
                    return true;
                }
                String region = args[3];
                String world = args.length >= 5 ? args[4] : "";
                // Builds "wg:spawn", or "wg:world_nether:spawn" when a world is given. Only
                // args[3] and args[4] are read.
                String raw = world.isBlank() ? "wg:" + region : "wg:" + world + ":" + region;
                Optional<TargetLocator> regionTarget = integrationManager.resolveLocationInput(player, raw);
                if (regionTarget.isEmpty()) {
                    sender.sendMessage("Could not resolve region target: " + raw);
                    return true;
                }
                Location loc = regionTarget.get().resolve(player);
                if (loc == null) {
                    sender.sendMessage("Region target is unavailable.");
                    return true;
                }
                startAndReport(sender,
                        player,
                        regionTarget.get(),
                        mode,
                        "api-region",
                        RouteDescriptor.location(loc));
                return true;
            }
            case "town" -> {
                if (!integrationManager.isLocationTargetsEnabled()) {
                    sender.sendMessage("Location targets are disabled.");
                    return true;
                }
                String townName = join(args, 3);
                // The town name may contain spaces, since every argument after the type is joined.
                String raw ="town:" + townName;
                Optional<TargetLocator> townTarget = integrationManager.resolveLocationInput(player, raw);
                if (townTarget.isEmpty()) {
                    sender.sendMessage("Could not resolve town target: " + townName);
                    return true;
                }
                Location loc = townTarget.get().resolve(player);
                if (loc == null) {
                    sender.sendMessage("Town target is unavailable.");
                    return true;
                }
                startAndReport(sender,
                        player,
                        townTarget.get(),
                        mode,
                        "api-town",
                        RouteDescriptor.location(loc));
                return true;
            }
            case "hologram" -> {
                if (!integrationManager.isLocationTargetsEnabled()) {
                    sender.sendMessage("Location targets are disabled.");
                    return true;
                }
                String name = join(args, 3);
                // Hologram names are routed through the same location input with the "dh:" prefix.
                String raw ="dh:" + name;
                Optional<TargetLocator> hologramTarget = integrationManager.resolveLocationInput(player, raw);
                if (hologramTarget.isEmpty()) {
                    sender.sendMessage("Could not resolve hologram target: " + name);
                    return true;
                }
                Location loc = hologramTarget.get().resolve(player);
                if (loc == null) {
                    sender.sendMessage("Hologram target is unavailable.");
                    return true;
                }
                startAndReport(sender,
                        player,
                        hologramTarget.get(),
                        mode,
                        "api-hologram",
                        RouteDescriptor.location(loc));
                return true;
            }
            case "block" -> {
                String raw = join(args, 3);
                // Unlike the location-style types, no feature toggle is checked here. Lookup
                // depends on the navigating player, as the failure message states.
                Optional<TargetLocator> blockTarget = integrationManager.resolveBlockInput(player, raw);
                if (blockTarget.isEmpty()) {
                    sender.sendMessage("Block target was not found near the player: " + raw);
                    return true;
                }
                Location loc = blockTarget.get().resolve(player);
                if (loc == null) {
                    sender.sendMessage("Block target is unavailable.");
                    return true;
                }
                startAndReport(sender,
                        player,
                        blockTarget.get(),
                        mode,
                        "api-block",
                        RouteDescriptor.location(loc));
                return true;
            }
            default -> {
                sender.sendMessage("Unknown start type: " + type);
                return true;
            }
        }
    }

    /**
     * Tells the sender only whether startNavigation accepted the request. The source string tags
     * the request with the type of target it came from.
     */
    private void startAndReport(CommandSender sender, Player player, TargetLocator target, NavigationMode mode, String source, RouteDescriptor route) {
        sender.sendMessage(navigationManager.startNavigation(player, target, mode, source, route) ? "Navigation started." : "Navigation could not be started.");
    }

    /**
     * Joins args from start onward with single spaces. For example, ["a","b","c"] from index 1
     * gives "b c", and a start at or past the end gives "".
     */
    private String join(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * args.length counts the word being typed, so a length of 1 completes the subcommand. The
     * checks for perf and route at a given length come before the generic length-2 player list, so
     * "/gpsapi route " offers actions rather than names.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) {
            return List.of("start", "stop", "mode", "perf", "route");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("perf")) {
            return List.of("reset");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("route")) {
            return List.of("add", "remove", "clear", "list");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("route")) {
            // The third word of a route command is the player, so online names are offered here.
            return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("route") && args[1].equalsIgnoreCase("add")) {
            // This slot serves two layouts: the type name of the short form or the route id of the
            // explicit form, hence the mix of type names and an example id.
            return List.of("POI", "NPC", "MOB", "PLAYER", "LOCATION", "quest_route_1");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("route") && args[1].equalsIgnoreCase("remove")) {
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                return Collections.emptyList();
            }
            return new ArrayList<>(integrationManager.getDynamicQuestRouteKeys(target.getUniqueId()));
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("route") && args[1].equalsIgnoreCase("add")) {
            // If args[3] is a type, the short form is in use and the fifth word is an optional
            // mode. Otherwise the explicit form expects a display name here.
            RouteDescriptor.Type maybeType = parseRouteType(args[3]);
            if (maybeType != null) {
                return List.of("actionbar", "bossbar", "compass");
            }
            return List.of("Quest_Objective_1");
        }
        if (args.length == 6 && args[0].equalsIgnoreCase("route") && args[1].equalsIgnoreCase("add")) {
            // With a type at args[3], the sixth word is a value for that type. Otherwise the
            // explicit form expects its type here.
            RouteDescriptor.Type maybeType = parseRouteType(args[3]);
            if (maybeType != null) {
                return switch (args[3].toUpperCase(Locale.ROOT)) {
                    case "POI" -> new ArrayList<>(integrationManager.getAvailablePoiKeys());
                    case "PLAYER" -> Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toList();
                    case "MOB" -> List.of("ZOMBIE", "mythic:BossSkeleton", "tag:event_boss");
                    case "NPC" -> List.of("citizens:1", "fancynpc:guard_1", "znpcs:15");
                    case "LOCATION" -> List.of("warp:spawn", "wg:spawn_region", "0 64 0 world");
                    default -> Collections.emptyList();
                };
            }
            return List.of("PLAYER", "MOB", "NPC", "POI", "LOCATION");
        }
        if (args.length == 7 && args[0].equalsIgnoreCase("route") && args[1].equalsIgnoreCase("add")) {
            // Only the explicit form has a mode in the seventh word, which needs a valid type at
            // args[5].
            RouteDescriptor.Type maybeType = parseRouteType(args[5]);
            if (maybeType != null) {
                return List.of("actionbar", "bossbar", "compass");
            }
            return Collections.emptyList();
        }
        if (args.length == 8 && args[0].equalsIgnoreCase("route") && args[1].equalsIgnoreCase("add")) {
            // An unknown args[5] falls to the default branch and yields no suggestions.
            return switch (args[5].toUpperCase(Locale.ROOT)) {
                case "POI" -> new ArrayList<>(integrationManager.getAvailablePoiKeys());
                case "PLAYER" -> Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toList();
                case "MOB" -> List.of("ZOMBIE", "mythic:BossSkeleton", "tag:event_boss");
                case "NPC" -> List.of("citizens:1", "fancynpc:guard_1", "znpcs:15");
                case "LOCATION" -> List.of("warp:spawn", "wg:spawn_region", "0 64 0 world");
                default -> Collections.emptyList();
            };
        }
        if (args.length == 2) {
            // For start, stop, mode or any other first word, the second word is a player name.
            return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("start")) {
            return List.of("player", "mob", "npc", "poi", "loc", "warp", "region", "town", "hologram", "block");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("mob")) {
            return List.of("ZOMBIE", "mythic:BossSkeleton", "elite:miniboss", "ecoboss:worldboss", "modelengine:guardian", "tag:event_boss");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("npc")) {
            return List.of("1", "citizens:1", "citizens:Blacksmith", "znpcs:15", "fancynpc:guard_1", "shopkeeper:*", "denizen:QuestGiver");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("loc")) {
            return List.of("0", "warp:spawn", "cmi:spawn", "wg:spawn_region", "town:SpawnTown", "dh:spawn_info");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("warp")) {
            // Static examples are offered when the integration returns no names.
            List<String> warps = integrationManager.getWarpNames();
            if (!warps.isEmpty()) {
                return warps;
            }
            return List.of("spawn", "market");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("region")) {
            // Uses the player named in args[1] if online, otherwise the sender when it is a
            // player. It may still be null for a console sender, and is passed on as is.
            Player player = null;
            if (args.length >= 2) {
                player = Bukkit.getPlayerExact(args[1]);
            }
            if (player == null && sender instanceof Player p) {
                player = p;
            }
            List<String> regions = integrationManager.getWorldGuardRegionNames(player);
            if (!regions.isEmpty()) {
                return regions;
            }
            return List.of("spawn_region", "market_region");
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("region")) {
            // The optional fifth word of a region start is a world name.
            return Bukkit.getWorlds().stream().map(World::getName).toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("town")) {
            List<String> towns = integrationManager.getTownyTownNames();
            if (!towns.isEmpty()) {
                return towns;
            }
            return List.of("SpawnTown", "MarketTown");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("hologram")) {
            List<String> holograms = integrationManager.getDecentHologramNames();
            if (!holograms.isEmpty()) {
                return holograms;
            }
            return List.of("spawn_info", "quests_board");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("block")) {
            return List.of("STONE", "itemsadder:myplugin:jade_ore", "nexo:ancient_rock", "oraxen:my_custom_block");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("mode")) {
            return List.of("actionbar", "bossbar", "compass");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("poi")) {
            return new ArrayList<>(integrationManager.getAvailablePoiKeys());
        }
        return Collections.emptyList();
    }

    /**
     * Pairs an inferred type with the value to store. inferRouteTypeAndValue returns null, not an
     * instance, when nothing matches.
     */
    private record InferredInput(RouteDescriptor.Type type, String value) {
    }
}
