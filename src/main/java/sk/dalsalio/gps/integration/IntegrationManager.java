/*
 * Turns route configuration and typed user input into TargetLocator instances that navigation can
 * follow. A player's auto routes are merged from three sources in a fixed order: config routes
 * filtered by conditions, then stored dynamic quest routes, then in-memory external routes, with
 * later sources replacing equal keys. resolveDescriptor sends a RouteDescriptor by type to the
 * player, mob, NPC, place or location resolver, and location input tries prefixed named places
 * before raw coordinates. Other plug-ins are reached by class and method name through the
 * reflective call helper, and failures there are caught and turned into null or empty results.
 */
package sk.dalsalio.gps.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.data.QuestRouteService;
import sk.dalsalio.gps.nav.NavigationSession;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.CitizensNpcTarget;
import sk.dalsalio.gps.nav.target.FancyNpcTarget;
import sk.dalsalio.gps.nav.target.HintedEntityTarget;
import sk.dalsalio.gps.nav.target.MythicMobTarget;
import sk.dalsalio.gps.nav.target.NamedEntityTarget;
import sk.dalsalio.gps.nav.target.NearestEntityTypeTarget;
import sk.dalsalio.gps.nav.target.PlayerTarget;
import sk.dalsalio.gps.nav.target.ShopkeeperTarget;
import sk.dalsalio.gps.nav.target.StaticLocationTarget;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.gps.nav.target.WorldSpawnTarget;
import sk.dalsalio.gps.nav.target.ZnpcsPlusNpcTarget;
import sk.dalsalio.gps.util.Color;
import sk.dalsalio.gps.util.ConditionEvaluator;

/**
 * Resolves every GPS target: config auto routes, per-player dynamic and external routes, places and the
 * prefixed inputs of the chat prompts and /gpsapi. Other plug-ins are reached through reflection only.
 */
public final class IntegrationManager {
    /**
     * Put in front of the quest name to form a config route's source; quest "mine" gets source
     * "betonquest-quest:mine".
     */
    private static final String QUEST_SOURCE = "betonquest-quest:";
    /**
     * Range handed to each entity target that resolveMobInput builds.
     */
    private static final double ENTITY_RANGE = 128.0;
    /**
     * Half-width of the block search cube: 16 gives 33 blocks along each axis around the player,
     * with the vertical span clipped to the world's height limits.
     */
    private static final int BLOCK_RADIUS = 16;

    // Marker plug-in, metadata keys, scoreboard tags and PDC keys of the entities each mob prefix stands for
    private static final Map<String, Hints> MOB_HINTS = Map.of(
            "elite", new Hints("EliteMobs", List.of("EliteMob"), List.of("EliteMob"), List.of("elitemobs:eliteentity")),
            "elitemobs", new Hints("EliteMobs", List.of("EliteMob"), List.of("EliteMob"), List.of("elitemobs:eliteentity")),
            "modelengine", new Hints("ModelEngine", List.of("modeled"), List.of("ModelEngine"), List.of()),
            "model", new Hints("ModelEngine", List.of("modeled"), List.of("ModelEngine"), List.of()),
            "denizen", new Hints("Denizen", List.of(), List.of(), List.of("denizen:flags")),
            "mmocore", new Hints("MMOCore", List.of("MMOCore"), List.of(), List.of()),
            "mmoitems", new Hints("MMOItems", List.of("MMOItems"), List.of(), List.of()),
            "ecoboss", new Hints("EcoBosses", List.of(), List.of(), List.of("ecobosses:boss")),
            "ecobosses", new Hints("EcoBosses", List.of(), List.of(), List.of("ecobosses:boss")));

    private final DalsalioGpsPlugin plugin;
    private final QuestRouteService questRoutes;
    private final ConditionEvaluator conditions;
    /**
     * Used only to derive the display names of config auto routes.
     */
    private final QuestRouteNames questRouteNames = new QuestRouteNames();
    /**
     * Routes added through putExternalRoute, kept per player in insertion order and held only in
     * this map. A player's inner map is dropped once their last route is removed.
     */
    private final Map<UUID, Map<String, AutoRoute>> externalRoutes = new HashMap<>();

    /**
     * One route offered to a player. Its source and descriptor are compared with the active
     * session's when an external route is removed.
     */
    public record AutoRoute(String key, String displayName, RouteDescriptor descriptor, NavigationMode mode, String source) {
    }

    /**
     * Entity hints passed to HintedEntityTarget. The plugin component names the plug-in that must
     * be enabled for the prefix to resolve.
     */
    private record Hints(String plugin, List<String> metadata, List<String> tags, List<String> pdc) {
    }

    // "prefix:value" split at the first colon: the prefix in lower case and the value trimmed, or "" and the whole input
    private record Prefixed(String raw, String prefix, String value) {
        /**
         * Examples: "Warp: Spawn " gives prefix "warp" and value "Spawn". ":x" has its colon at
         * index 0, so the prefix stays "" and the value is ":x". Null becomes an empty raw.
         */
        static Prefixed of(String input) {
            String raw = input == null ? "" : input.trim();
            int colon = raw.indexOf(':');
            return colon > 0 ? new Prefixed(raw, raw.substring(0, colon).toLowerCase(Locale.ROOT), raw.substring(colon + 1).trim())
                    : new Prefixed(raw, "", raw);
        }
    }

    // Gives a resolved target the display name of the route it was started from
    private record Renamed(TargetLocator target, String displayName) implements TargetLocator {
        /**
         * Only id and resolve are forwarded. displayName comes from this record's own component,
         * so the wrapped target's name is hidden.
         */
        @Override
        public String id() {
            return target.id();
        }

        @Override
        public Location resolve(Player player) {
            return target.resolve(player);
        }
    }

    /**
     * One condition evaluator serves both config auto routes and place visibility checks.
     */
    public IntegrationManager(DalsalioGpsPlugin plugin, QuestRouteService questRoutes) {
        this.plugin = plugin;
        this.questRoutes = questRoutes;
        this.conditions = new ConditionEvaluator(plugin);
    }

    /* --------------------- Routes --------------------- */

    public Map<String, AutoRoute> getAutoRoutes(Player player) {
        // A fresh map on each call. A dynamic or external route with a config route's key replaces
        // its value but keeps the config route's position in the LinkedHashMap.
        Map<String, AutoRoute> routes = new LinkedHashMap<>();
        // Each child section is one route: quest, type, value, conditions, display_name and mode
        // are read from it.
        ConfigurationSection section = plugin.config().getConfigurationSection("betonquest.auto_routes");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection route = section.getConfigurationSection(name);
                if (route == null) continue;
                // Several routes may serve one quest (one per stage); the first whose conditions hold wins
                String quest = route.getString("quest", name);
                RouteDescriptor.Type type = parseType(route.getString("type", ""));
                String value = route.getString("value", "");
                // containsKey is tested first, so later sections of a quest that is already served
                // skip the condition check entirely. An unknown type or blank value skips the
                // section silently.
                if (routes.containsKey(quest) || type == null || value.isBlank()
                        || !conditions.checkAll(player, route.getStringList("conditions"))) continue;
                String displayName = questRouteNames.name(player, route, route.getString("display_name", quest));
                // Mode defaults to "hud". The source ties the route to its quest, e.g.
                // "betonquest-quest:mine".
                routes.put(quest, new AutoRoute(quest, displayName, new RouteDescriptor(type, value),
                        NavigationMode.fromConfig(route.getString("mode", "hud")), QUEST_SOURCE + quest));
            }
        }
        // Stored dynamic quest routes come second and replace config routes with the same key.
        for (QuestRouteService.StoredRoute route : questRoutes.getRoutes(player.getUniqueId()).values()) {
            routes.put(route.key(), new AutoRoute(route.key(), route.displayName(), route.descriptor(), route.mode(), route.source()));
        }
        // External routes are applied last, so they win over both other sources on equal keys.
        routes.putAll(externalRoutes.getOrDefault(player.getUniqueId(), Map.of()));
        return routes;
    }

    /**
     * Resolves the descriptor, then relabels the result with the route's colour-stripped display
     * name. Static and spawn targets are rebuilt with the new name so their concrete type is kept,
     * anything else is wrapped in Renamed, and a target that already bears the name is returned as
     * is.
     */
    public Optional<TargetLocator> resolveAutoRoute(Player player, AutoRoute route) {
        String name = plain(route.displayName());
        return resolveDescriptor(player, route.descriptor()).map(target -> {
            if (target.displayName().equals(name)) return target;
            if (target instanceof StaticLocationTarget location) return new StaticLocationTarget(name, location.location());
            if (target instanceof WorldSpawnTarget spawn) return new WorldSpawnTarget(name, spawn.worldName());
            return new Renamed(target, name);
        });
    }

    /**
     * Blank values give empty for every type. For LOCATION a prefixed named place wins. Otherwise
     * coordinates are parsed with the player's current world as the default, and the name uses
     * block coordinates: "12.7 64 -5.2" gives "Location 12 64 -6", because block coordinates round
     * down.
     */
    public Optional<TargetLocator> resolveDescriptor(Player player, RouteDescriptor descriptor) {
        String value = descriptor.value() == null ? "" : descriptor.value().trim();
        if (value.isEmpty()) return Optional.empty();
        return switch (descriptor.type()) {
            case PLAYER -> resolvePlayer(value);
            case MOB -> resolveMobInput(value);
            case NPC -> resolveNpcInput(value);
            case POI -> resolvePoi(player, value);
            case LOCATION -> {
                Optional<TargetLocator> named = resolveLocationInput(player, value);
                if (named.isPresent()) yield named;
                Location location = coordinates(value, player.getWorld().getName());
                yield location == null ? Optional.empty() : Optional.of(new StaticLocationTarget(
                        "Location " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ(), location));
            }
        };
    }

    /**
     * Dynamic quest routes are kept by QuestRouteService. These methods only forward to it, and
     * getAutoRoutes reads the routes back per player.
     */
    public void putDynamicQuestRoute(UUID player, String key, String displayName, RouteDescriptor descriptor, NavigationMode mode, String source) {
        questRoutes.putRoute(player, key, displayName, descriptor, mode, source);
    }

    public boolean removeDynamicQuestRoute(UUID player, String key) {
        return questRoutes.removeRoute(player, key);
    }

    public int clearDynamicQuestRoutes(UUID player) {
        return questRoutes.clearRoutes(player);
    }

    /**
     * Returns a copy of the keys, so callers can iterate while routes are added or removed.
     */
    public Set<String> getDynamicQuestRouteKeys(UUID player) {
        return new LinkedHashSet<>(questRoutes.getRoutes(player).keySet());
    }

    /**
     * A second put with the same id replaces the earlier route but keeps its position in the
     * player's map.
     */
    public void putExternalRoute(UUID player, String id, String displayName, RouteDescriptor descriptor, NavigationMode mode, String source) {
        externalRoutes.computeIfAbsent(player, uuid -> new LinkedHashMap<>()).put(id, new AutoRoute(id, displayName, descriptor, mode, source));
    }

    /**
     * Returns false when the player or the id is unknown. If the player is online and their
     * session came from this route, matched by both source and descriptor, navigation stops with
     * reason "route_removed". A session for another route that shares the source keeps running.
     */
    public boolean removeExternalRoute(UUID player, String id) {
        Map<String, AutoRoute> routes = externalRoutes.get(player);
        AutoRoute route = routes == null ? null : routes.remove(id);
        if (route == null) return false;
        // Empty inner maps are removed so the outer map only holds players who still have routes.
        if (routes.isEmpty()) externalRoutes.remove(player);
        Player online = Bukkit.getPlayer(player);
        NavigationSession session = online == null ? null : plugin.navigation().session(online);
        if (session != null && session.source().equals(route.source()) && route.descriptor().equals(session.descriptor()))
            plugin.navigation().stopNavigation(online, "route_removed");
        return true;
    }

    /**
     * Both switches default to true when the key is missing from the config.
     */
    public boolean isPlayerTargetsEnabled() {
        return plugin.config().getBoolean("integrations.player_targets", true);
    }

    public boolean isLocationTargetsEnabled() {
        return plugin.config().getBoolean("integrations.location_targets", true);
    }

    /* --------------------- Places --------------------- */

    public Optional<TargetLocator> resolvePoi(Player player, String key) {
        // The place is found case-insensitively and hidden when visible rejects it.
        ConfigurationSection point = poi(key);
        if (point == null || !visible(player, point)) return Optional.empty();
        // The display name falls back to the section's name, and colour codes are stripped.
        String name = plain(point.getString("display_name", point.getName()));
        // A spawn place yields a WorldSpawnTarget, with a null world name when none is set.
        if (point.getBoolean("spawn", false)) return Optional.of(new WorldSpawnTarget(name, point.getString("world", null)));
        World world = Bukkit.getWorld(point.getString("world", ""));
        // visible has just required this world to be loaded. Missing x, y or z read as 0.
        return Optional.of(new StaticLocationTarget(name, new Location(world, point.getDouble("x"), point.getDouble("y"), point.getDouble("z"))));
    }

    /**
     * Unlike resolvePoi, this neither checks visibility nor strips colour codes, and it falls back
     * to the key itself when no place matches.
     */
    public String getPoiDisplayName(String key) {
        ConfigurationSection point = poi(key);
        return point == null ? key : point.getString("display_name", point.getName());
    }

    /**
     * Keys keep their config spelling and order. Names keep their colour codes and default to the
     * key.
     */
    public Map<String, String> getVisiblePoiDisplayNames(Player player) {
        Map<String, String> names = new LinkedHashMap<>();
        ConfigurationSection points = plugin.config().getConfigurationSection("poi.points");
        if (points == null) return names;
        for (String key : points.getKeys(false)) {
            ConfigurationSection point = points.getConfigurationSection(key);
            if (point != null && visible(player, point)) names.put(key, point.getString("display_name", key));
        }
        return names;
    }

    /**
     * Lists every configured key without visibility checks. The result is a mutable copy, or an
     * immutable empty list when the section is missing.
     */
    public List<String> getAvailablePoiKeys() {
        ConfigurationSection points = plugin.config().getConfigurationSection("poi.points");
        return points == null ? List.of() : new ArrayList<>(points.getKeys(false));
    }

    /**
     * Linear, case-insensitive search. When keys differ only in case, the first in config order
     * wins.
     */
    private ConfigurationSection poi(String key) {
        ConfigurationSection points = plugin.config().getConfigurationSection("poi.points");
        if (points == null || key == null) return null;
        for (String candidate : points.getKeys(false)) {
            if (candidate.equalsIgnoreCase(key)) return points.getConfigurationSection(candidate);
        }
        return null;
    }

    // The spawn place needs no coordinates; any other place needs its world loaded
    private boolean visible(Player player, ConfigurationSection point) {
        String world = point.getString("world", null);
        // So a spawn place without a world is shown if its conditions hold, while a normal place
        // whose world is unset or unloaded is always hidden.
        boolean loaded = point.getBoolean("spawn", false) ? world == null || Bukkit.getWorld(world) != null
                : world != null && Bukkit.getWorld(world) != null;
        return loaded && conditions.checkAll(player, point.getStringList("conditions"));
    }

    /* --------------------- Inputs --------------------- */

    private Optional<TargetLocator> resolvePlayer(String value) {
        // Text that parses as a UUID is looked up only by UUID, so an offline player's UUID gives
        // empty rather than falling back to a name lookup. Other text goes to getPlayerExact.
        if (!isPlayerTargetsEnabled()) return Optional.empty();
        Player target;
        try {
            target = Bukkit.getPlayer(UUID.fromString(value));
        } catch (IllegalArgumentException notUuid) {
            target = Bukkit.getPlayerExact(value);
        }
        // The target keeps the UUID and the current name, not the Player object.
        return target == null ? Optional.empty() : Optional.of(new PlayerTarget(target.getUniqueId(), target.getName()));
    }

    /**
     * Tried in order: mythic, then the raw tag, meta and pdc hints, then the plug-in aliases of
     * MOB_HINTS, then a vanilla entity type, and finally a name search. Non-blank input is
     * therefore empty only when a needed value is missing or a needed plug-in is off.
     */
    public Optional<TargetLocator> resolveMobInput(String input) {
        Prefixed in = Prefixed.of(input);
        String raw = in.raw(), prefix = in.prefix(), value = in.value();
        if (raw.isEmpty()) return Optional.empty();
        if (prefix.equals("mythic")) {
            // "mythic:" with no name, or a disabled mob plug-in, gives empty.
            return value.isEmpty() || !enabled("MythicMobs") ? Optional.empty() : Optional.of(new MythicMobTarget(value, ENTITY_RANGE));
        }
        if (prefix.equals("tag") || prefix.equals("meta") || prefix.equals("pdc")) {
            // <tag|metadata key|pdc key[=value]> [name query]
            String[] parts = value.split("\\s+", 2);
            if (parts[0].isEmpty()) return Optional.empty();
            List<String> hint = List.of(parts[0]);
            // Only the list that matches the prefix carries the hint. The other two stay empty.
            return Optional.of(new HintedEntityTarget(prefix + ":" + value.toLowerCase(Locale.ROOT), parts.length > 1 ? parts[1] : parts[0],
                    parts.length > 1 ? parts[1] : "", ENTITY_RANGE, prefix.equals("meta") ? hint : List.of(),
                    prefix.equals("tag") ? hint : List.of(), prefix.equals("pdc") ? hint : List.of(), plugin.owner()));
        }
        Hints hints = MOB_HINTS.get(prefix);
        if (hints != null) {
            if (!enabled(hints.plugin())) return Optional.empty();
            // An empty value, as in "elite:", is accepted: the plug-in name becomes the second
            // argument and the empty value the third.
            return Optional.of(new HintedEntityTarget(prefix + ":" + value.toLowerCase(Locale.ROOT), value.isEmpty() ? hints.plugin() : value,
                    value, ENTITY_RANGE, hints.metadata(), hints.tags(), hints.pdc(), plugin.owner()));
        }
        try {
            // "minecraft:zombie" uses the value, and a bare "cave spider" becomes CAVE_SPIDER. Any
            // other prefix keeps the raw text, whose colon makes valueOf fail, so it falls through
            // to a name search on the whole input.
            String type = prefix.equals("minecraft") ? value : raw;
            return Optional.of(new NearestEntityTypeTarget(EntityType.valueOf(type.toUpperCase(Locale.ROOT).replace(' ', '_')), ENTITY_RANGE));
        } catch (IllegalArgumentException notType) {
            return Optional.of(new NamedEntityTarget(raw, ENTITY_RANGE));
        }
    }

    /**
     * Only the value is checked for emptiness, so "citizens:" gives empty. A bare name containing
     * a colon is read as a prefix and usually gives empty through the default case. A numeric
     * value is labelled like "NPC #12", and any other value keeps its text.
     */
    public Optional<TargetLocator> resolveNpcInput(String input) {
        Prefixed in = Prefixed.of(input);
        String prefix = in.prefix(), value = in.value();
        if (value.isEmpty()) return Optional.empty();
        String name = value.matches("\\d+") ? "NPC #" + value : value;
        // Each prefix needs its own plug-in enabled, and "denizen" is served by the Citizens
        // target. The bare case tries three plug-ins in a fixed order and never Shopkeepers.
        TargetLocator target = switch (prefix) {
            case "citizens", "denizen" -> enabled("Citizens") ? new CitizensNpcTarget(value, name) : null;
            case "znpcs", "znpcsplus" -> enabled("ZNPCsPlus") ? new ZnpcsPlusNpcTarget(value, name) : null;
            case "fancynpc", "fancynpcs", "fancy" -> enabled("FancyNpcs") ? new FancyNpcTarget(value, name) : null;
            case "shopkeeper", "shopkeepers" -> enabled("Shopkeepers") ? new ShopkeeperTarget(value, name) : null;
            // A bare id or name goes to the first NPC plug-in present
            case "" -> enabled("Citizens") ? new CitizensNpcTarget(value, name)
                    : enabled("FancyNpcs") ? new FancyNpcTarget(value, name)
                    : enabled("ZNPCsPlus") ? new ZnpcsPlusNpcTarget(value, name) : null;
            default -> null;
        };
        return Optional.ofNullable(target);
    }

    /** Named places of other plug-ins (warp:, cmi:, wg:[world:]region, town:, dh: …); plain coordinates answer empty. */
    public Optional<TargetLocator> resolveLocationInput(Player player, String input) {
        Prefixed in = Prefixed.of(input);
        String prefix = in.prefix(), value = in.value();
        // Unprefixed input returns empty here, so resolveDescriptor can go on to parse it as
        // coordinates.
        if (prefix.isEmpty() || value.isEmpty()) return Optional.empty();
        Location location;
        String name;
        switch (prefix) {
            case "warp" -> {
                Location essentials = essentialsWarp(value);
                // The plain "warp" prefix falls back to the second warp plug-in only when the
                // first finds nothing or is off.
                location = essentials != null ? essentials : cmiWarp(value);
                name = "Warp " + value;
            }
            case "esswarp", "ess", "essentials" -> {
                location = essentialsWarp(value);
                name = "Warp " + value;
            }
            case "cmiwarp", "cmi" -> {
                location = cmiWarp(value);
                name = "Warp " + value;
            }
            case "wg", "worldguard", "region" -> {
                location = region(player, value);
                // Only the part after the last colon is shown: "wg:world:spawn" is named "Region
                // spawn".
                name = "Region " + value.substring(value.lastIndexOf(':') + 1);
            }
            case "town", "towny" -> {
                location = townSpawn(value);
                name = "Town " + value;
            }
            case "dh", "holo", "decentholograms" -> {
                location = hologram(value);
                name = "Hologram " + value;
            }
            default -> {
                return Optional.empty();
            }
        }
        // Places without a world are dropped. The location is cloned, so later changes to the
        // object returned by the other plug-in do not move the target.
        return location == null || location.getWorld() == null ? Optional.empty() : Optional.of(new StaticLocationTarget(name, location.clone()));
    }

    /** The nearest matching block around the player: a vanilla material or itemsadder:/nexo:/oraxen: ids. */
    public Optional<TargetLocator> resolveBlockInput(Player player, String input) {
        Prefixed in = Prefixed.of(input);
        String raw = in.raw(), prefix = in.prefix(), value = in.value();
        // Only the value is checked. For a bare material, raw and value are the same text.
        if (value.isEmpty()) return Optional.empty();
        World world = player.getWorld();
        Predicate<Location> matches;
        switch (prefix) {
            case "itemsadder" -> {
                if (!enabled("ItemsAdder")) return Optional.empty();
                // Air is skipped before the reflective lookup, so it runs only for non-air blocks.
                // This lookup takes the Block, while the two below take the Location.
                matches = at -> !block(at).getType().isAir()
                        && customId("dev.lone.itemsadder.api.CustomBlock", "byAlreadyPlaced", block(at), "getNamespacedID", value);
            }
            case "nexo" -> {
                if (!enabled("Nexo")) return Optional.empty();
                matches = at -> !block(at).getType().isAir()
                        && customId("com.nexomc.nexo.api.NexoBlocks", "customBlockMechanic", at, "getItemID", value);
            }
            case "oraxen" -> {
                if (!enabled("Oraxen")) return Optional.empty();
                matches = at -> !block(at).getType().isAir()
                        && customId("io.th0rgal.oraxen.api.OraxenBlocks", "getOraxenBlock", at, "getItemID", value);
            }
            default -> {
                Material material;
                try {
                    // "minecraft:stone" becomes STONE, and "red wool" becomes RED_WOOL. Any other
                    // unknown prefix keeps its colon, fails valueOf and gives empty.
                    material = Material.valueOf(raw.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
                } catch (IllegalArgumentException unknown) {
                    return Optional.empty();
                }
                matches = at -> block(at).getType() == material;
            }
        }
        // The search runs on the calling thread and tests up to 33 × 33 × 33 = 35937 block
        // centres.
        Location origin = player.getLocation();
        Location nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Clipped to the world: at y -60 with a minimum height of -64, y runs from -64 to -44.
        int minY = Math.max(world.getMinHeight(), origin.getBlockY() - BLOCK_RADIUS);
        int maxY = Math.min(world.getMaxHeight() - 1, origin.getBlockY() + BLOCK_RADIUS);
        for (int x = origin.getBlockX() - BLOCK_RADIUS; x <= origin.getBlockX() + BLOCK_RADIUS; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = origin.getBlockZ() - BLOCK_RADIUS; z <= origin.getBlockZ() + BLOCK_RADIUS; z++) {
                    Location at = new Location(world, x + 0.5, y + 0.5, z + 0.5);
                    double distance = at.distanceSquared(origin);
                    // Distance is tested first, so the predicate, which may use reflection, runs
                    // only on blocks nearer than the best so far. Ties keep the first found,
                    // ordered by lowest x, then y, then z.
                    if (distance < nearestDistance && matches.test(at)) {
                        nearestDistance = distance;
                        nearest = at;
                    }
                }
            }
        }
        // The target is named after the typed value, such as "stone", at the centre of the matched
        // block.
        return nearest == null ? Optional.empty() : Optional.of(new StaticLocationTarget(value, nearest));
    }

    private static Block block(Location at) {
        return at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
    }

    /** Coordinates as {@code world;x;y;z}, {@code x y z [world]} or {@code world x y z} (commas allowed); null when unparsable. */
    static Location coordinates(String value, String defaultWorld) {
        String[] parts = value.trim().split("[,;\\s]+");
        String worldName;
        int first;
        if (parts.length >= 4 && !isNumber(parts[0])) {
            worldName = parts[0];
            first = 1;
        } else if (parts.length >= 3) {
            worldName = parts.length >= 4 ? parts[3] : defaultWorld;
            first = 0;
        } else {
            return null;
        }
        // isNumber relies on Double.parseDouble, so forms such as 1e3 are accepted too.
        if (!isNumber(parts[first]) || !isNumber(parts[first + 1]) || !isNumber(parts[first + 2])) return null;
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, Double.parseDouble(parts[first]), Double.parseDouble(parts[first + 1]), Double.parseDouble(parts[first + 2]));
    }

    /* --------------------- Tab completion names --------------------- */

    public List<String> getWarpNames() {
        // Both warp sources are merged into one sorted set that ignores case. "Spawn" and "spawn"
        // count once, and the first one added is kept. A failure in one source still keeps the
        // other's names.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            if (enabled("Essentials")) names.addAll(strings(call(call(plugin("Essentials"), "getWarps"), "getList")));
        } catch (Exception | LinkageError ignored) {
        }
        try {
            if (enabled("CMI")) names.addAll(strings(((Map<?, ?>) call(cmiWarps(), "getWarps")).keySet()));
        } catch (Exception | LinkageError ignored) {
        }
        return new ArrayList<>(names);
    }

    public List<String> getWorldGuardRegionNames(Player player) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (!enabled("WorldGuard")) return new ArrayList<>(names);
        // A null player queries every world, otherwise only the player's world. A failing world is
        // skipped.
        for (World world : player == null ? Bukkit.getWorlds() : List.of(player.getWorld())) {
            try {
                Object manager = regionManager(world);
                if (manager != null) names.addAll(strings(((Map<?, ?>) call(manager, "getRegions")).keySet()));
            } catch (Exception | LinkageError ignored) {
            }
        }
        // The __global__ entry is removed from the suggestions.
        names.remove("__global__");
        return new ArrayList<>(names);
    }

    public List<String> getTownyTownNames() {
        List<String> names = new ArrayList<>();
        if (!enabled("Towny")) return names;
        try {
            // If a call fails partway, the names gathered so far are still sorted and returned.
            for (Object town : (Collection<?>) call(towny(), "getTowns")) names.add(String.valueOf(call(town, "getName")));
        } catch (Exception | LinkageError ignored) {
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public List<String> getDecentHologramNames() {
        List<String> names = new ArrayList<>();
        if (!enabled("DecentHolograms")) return names;
        try {
            // A Class target makes this a static call of getCachedHologramNames.
            names.addAll(strings(call(Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram"), "getCachedHologramNames")));
        } catch (Exception | LinkageError ignored) {
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /* --------------------- Other plug-ins (reflection) --------------------- */

    private Location essentialsWarp(String name) {
        if (!enabled("Essentials")) return null;
        try {
            // Any exception or linkage error gives null, as does a disabled plug-in.
            return (Location) call(call(plugin("Essentials"), "getWarps"), "getWarp", name);
        } catch (Exception | LinkageError missing) {
            return null;
        }
    }

    private Location cmiWarp(String name) {
        if (!enabled("CMI")) return null;
        try {
            // The warp manager returns a warp object, and its location is read through getLoc.
            Object warp = call(cmiWarps(), "getWarp", name);
            return warp == null ? null : (Location) call(warp, "getLoc");
        } catch (Exception | LinkageError missing) {
            return null;
        }
    }

    private Object cmiWarps() throws ReflectiveOperationException {
        // A static getInstance on the plug-in's main class, then its warp manager.
        return call(call(Class.forName("com.Zrips.CMI.CMI"), "getInstance"), "getWarpManager");
    }

    // "region" looks in the player's world first, then in every world; "world:region" only in that world
    private Location region(Player player, String value) {
        if (!enabled("WorldGuard")) return null;
        int colon = value.indexOf(':');
        List<World> worlds = new ArrayList<>();
        if (colon > 0) {
            World world = Bukkit.getWorld(value.substring(0, colon));
            if (world == null) return null;
            worlds.add(world);
        } else {
            worlds.add(player.getWorld());
            for (World world : Bukkit.getWorlds()) if (!worlds.contains(world)) worlds.add(world);
        }
        // With no colon, indexOf gives -1 and the whole value is the id. ":spawn" has its colon at
        // index 0, so every world is searched for "spawn".
        String id = value.substring(colon + 1);
        for (World world : worlds) {
            try {
                Object manager = regionManager(world);
                Object region = manager == null ? null : call(manager, "getRegion", id);
                if (region == null) continue;
                Object min = call(region, "getMinimumPoint");
                Object max = call(region, "getMaximumPoint");
                // Region corners are inclusive block coordinates, so adding 1 centres on the full
                // span: min x 0 and max x 9 give 5.0.
                return new Location(world, (axis(min, "x") + axis(max, "x") + 1) / 2.0,
                        (axis(min, "y") + axis(max, "y") + 1) / 2.0, (axis(min, "z") + axis(max, "z") + 1) / 2.0);
            } catch (Exception | LinkageError ignored) {
            }
        }
        return null;
    }

    private Object regionManager(World world) throws ReflectiveOperationException {
        // The Bukkit world must first be adapted to the region library's own world type. The
        // region container may answer null for a world.
        Object platform = call(call(Class.forName("com.sk89q.worldguard.WorldGuard"), "getInstance"), "getPlatform");
        Object adapted = call(Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter"), "adapt", world);
        return call(call(platform, "getRegionContainer"), "get", adapted);
    }

    // BlockVector3 has getX() up to WorldEdit 7.2 and x() since 7.3
    private static double axis(Object vector, String axis) throws ReflectiveOperationException {
        // Only NoSuchMethodException triggers the fallback. Other reflective errors reach region's
        // catch.
        try {
            return ((Number) call(vector, "get" + axis.toUpperCase(Locale.ROOT))).doubleValue();
        } catch (NoSuchMethodException renamed) {
            return ((Number) call(vector, axis)).doubleValue();
        }
    }

    private Location townSpawn(String name) {
        if (!enabled("Towny")) return null;
        try {
            // An unknown town gives null, and so does any failure while reading its spawn.
            Object town = call(towny(), "getTown", name);
            return town == null ? null : (Location) call(town, "getSpawn");
        } catch (Exception | LinkageError noSpawn) {
            return null;
        }
    }

    private Object towny() throws ReflectiveOperationException {
        return call(Class.forName("com.palmergames.bukkit.towny.TownyAPI"), "getInstance");
    }

    private Location hologram(String name) {
        if (!enabled("DecentHolograms")) return null;
        try {
            // A static lookup by name, then the hologram's location.
            Object hologram = call(Class.forName("eu.decentsoftware.holograms.api.DHAPI"), "getHologram", name);
            return hologram == null ? null : (Location) call(hologram, "getLocation");
        } catch (Exception | LinkageError missing) {
            return null;
        }
    }

    // Asks a custom-block API for the id of the block at a place; ids match with or without their namespace
    private static boolean customId(String apiClass, String lookup, Object place, String idMethod, String wanted) {
        try {
            Object block = call(Class.forName(apiClass), lookup, place);
            if (block == null) return false;
            String id = String.valueOf(call(block, idMethod));
            // "myns:ruby_ore" matches "ruby_ore" or "MYNS:RUBY_ORE". An id without a colon is
            // compared whole both times.
            return id.equalsIgnoreCase(wanted) || id.substring(id.indexOf(':') + 1).equalsIgnoreCase(wanted);
        } catch (Exception | LinkageError unavailable) {
            return false;
        }
    }

    // Calls the public method of that name whose parameters take the arguments; a Class target means a static call
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Only public methods, including inherited ones, are seen. The first fitting one in
        // getMethods order is used. A null argument never fits, because isInstance is false for
        // null, and neither does a primitive parameter.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length; i++) fits &= parameters[i].isInstance(args[i]);
            if (!fits) continue;
            // Its boolean result is ignored, and invoke decides whether the call goes through.
            // Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
            method.trySetAccessible();
            return method.invoke(target instanceof Class<?> ? null : target, args);
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static List<String> strings(Object values) {
        List<String> names = new ArrayList<>();
        // Non-iterable input, null included, gives an empty list.
        if (values instanceof Iterable<?> iterable) for (Object value : iterable) names.add(String.valueOf(value));
        return names;
    }

    private static Plugin plugin(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }

    /**
     * An installed but disabled plug-in counts as absent.
     */
    private static boolean enabled(String name) {
        Plugin other = plugin(name);
        return other != null && other.isEnabled();
    }

    private static RouteDescriptor.Type parseType(String value) {
        try {
            // Case-insensitive. Unknown or empty names give null, and getAutoRoutes skips such a
            // route.
            return RouteDescriptor.Type.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException notNumber) {
            return false;
        }
    }

    /**
     * Applied to display names before they are compared in resolveAutoRoute or used as target
     * names.
     */
    private static String plain(String text) {
        return Color.strip(Color.colorize(text));
    }
}
