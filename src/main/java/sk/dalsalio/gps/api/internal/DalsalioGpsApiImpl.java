/*
 * Adapts the public GPS API onto the plugin's navigation and integration managers. A null player,
 * null target type or blank value gets false, 0 or an empty map rather than an exception. The
 * shorter overloads fill in the player's current mode and the default source tag, and convert the
 * public target type to a route descriptor. They all end in the descriptor-based start method,
 * which resolves a target through the integration manager before handing it to the navigation
 * manager. Quest route buttons are stored per player UUID in the integration manager after the
 * same resolve check, with keys and labels generated when the caller leaves them blank.
 */
package sk.dalsalio.gps.api.internal;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.api.DalsalioGpsApi;
import sk.dalsalio.gps.api.GpsQuestRoute;
import sk.dalsalio.gps.api.GpsTargetType;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.TargetLocator;

/**
 * Internal implementation of the public GPS API.
 */
public final class DalsalioGpsApiImpl implements DalsalioGpsApi {

    /**
     * Source tag used when a caller passes a null or blank tag; stopping uses its own default
     * reason, "external_api", instead.
     */
    private static final String DEFAULT_SOURCE = "external-api";

    private final DalsalioGpsPlugin plugin;
    private final NavigationManager navigationManager;
    private final IntegrationManager integrationManager;

    public DalsalioGpsApiImpl(DalsalioGpsPlugin plugin,
                              NavigationManager navigationManager,
                              IntegrationManager integrationManager) {
        this.plugin = plugin;
        this.navigationManager = navigationManager;
        this.integrationManager = integrationManager;
    }

    @Override
    public String apiVersion() {
        // Fixed version string reported for this implementation.
        return "1";
    }

    @Override
    public boolean isModeEnabled(NavigationMode mode) {
        return plugin.isModeEnabled(mode);
    }

    @Override
    public NavigationMode getPlayerMode(Player player) {
        return navigationManager.getCurrentOrDefaultMode(player);
    }

    @Override
    public void setPlayerMode(Player player, NavigationMode mode) {
        // Null arguments are ignored and leave the player's mode unchanged.
        if (player == null || mode == null) {
            return;
        }
        navigationManager.setMode(player, mode);
    }

    @Override
    public boolean hasActiveNavigation(Player player) {
        // The short-circuit keeps a null player away from the manager and reports no navigation.
        return player != null && navigationManager.hasActiveNavigation(player);
    }

    @Override
    public boolean stopNavigation(Player player, String reason) {
        if (player == null) {
            return false;
        }
        // Null or blank reasons become "external_api"; any other reason is passed on trimmed.
        String safeReason = blankToDefault(reason, "external_api");
        return navigationManager.stopNavigation(player, safeReason);
    }

    @Override
    public boolean startNavigation(Player player, GpsTargetType targetType, String targetValue) {
        if (player == null || targetType == null || isBlank(targetValue)) {
            return false;
        }
        // The mode is looked up here so the longer overload gets a non-null mode together with
        // DEFAULT_SOURCE as the tag.
        NavigationMode mode = getPlayerMode(player);
        return startNavigation(player, targetType, targetValue, mode, DEFAULT_SOURCE);
    }

    @Override
    public boolean startNavigation(Player player,
                                   GpsTargetType targetType,
                                   String targetValue,
                                   NavigationMode mode,
                                   String sourceTag) {
        // The check is repeated because this overload is public and can be called directly.
        if (player == null || targetType == null || isBlank(targetValue)) {
            return false;
        }
        RouteDescriptor descriptor = toDescriptor(targetType, targetValue);
        return startNavigation(player, descriptor, mode, sourceTag);
    }

    @Override
    public boolean startNavigation(Player player,
                                   RouteDescriptor descriptor,
                                   NavigationMode mode,
                                   String sourceTag) {
        // Descriptors from callers skip toDescriptor, so their value is checked for null and blank
        // here.
        if (player == null || descriptor == null || descriptor.value() == null || descriptor.value().isBlank()) {
            return false;
        }
        // A null mode falls back to the player's current or default mode.
        NavigationMode effectiveMode = mode == null ? getPlayerMode(player) : mode;
        String source = blankToDefault(sourceTag, DEFAULT_SOURCE);
        // An empty result means no integration turned the descriptor into a locator, so nothing is
        // started and false is returned.
        Optional<TargetLocator> targetOpt = integrationManager.resolveDescriptor(player, descriptor);
        if (targetOpt.isEmpty()) {
            return false;
        }
        // The original descriptor is passed on together with the resolved locator.
        return navigationManager.startNavigation(player, targetOpt.get(), effectiveMode, source, descriptor);
    }

    @Override
    public boolean addQuestRouteButton(Player player,
                                       String logicalKey,
                                       String displayName,
                                       GpsTargetType targetType,
                                       String targetValue) {
        if (player == null || targetType == null || isBlank(targetValue)) {
            return false;
        }
        NavigationMode mode = getPlayerMode(player);
        return addQuestRouteButton(player, logicalKey, displayName, targetType, targetValue, mode, DEFAULT_SOURCE);
    }

    @Override
    public boolean addQuestRouteButton(Player player,
                                       String logicalKey,
                                       String displayName,
                                       GpsTargetType targetType,
                                       String targetValue,
                                       NavigationMode mode,
                                       String sourceTag) {
        if (player == null || targetType == null || isBlank(targetValue)) {
            return false;
        }

        // Keys given by the caller are only sanitized; a blank key gets a generated key that is
        // made unique among the player's stored keys.
        String key = normalizeRouteId(logicalKey, targetType, targetValue, player);
        if (key.isBlank()) {
            return false;
        }

        // A null or blank display name is replaced by a label derived from the target.
        String label = (displayName == null || displayName.isBlank())
                ? autoDisplay(targetType, targetValue)
                : displayName;
        NavigationMode effectiveMode = mode == null ? getPlayerMode(player) : mode;
        String source = blankToDefault(sourceTag, DEFAULT_SOURCE);
        RouteDescriptor descriptor = toDescriptor(targetType, targetValue);
        // The route is stored only if its target resolves now; the locator is then dropped and
        // only the descriptor is kept.
        if (integrationManager.resolveDescriptor(player, descriptor).isEmpty()) {
            return false;
        }
        integrationManager.putDynamicQuestRoute(player.getUniqueId(), key, label, descriptor, effectiveMode, source);
        return true;
    }

    @Override
    public boolean removeQuestRouteButton(Player player, String logicalKey) {
        if (player == null || isBlank(logicalKey)) {
            return false;
        }
        // The key is passed as given, without sanitizeId, while adding stores the sanitized form,
        // so callers must use the stored key.
        return integrationManager.removeDynamicQuestRoute(player.getUniqueId(), logicalKey);
    }

    @Override
    public int clearQuestRouteButtons(Player player) {
        if (player == null) {
            return 0;
        }
        return integrationManager.clearDynamicQuestRoutes(player.getUniqueId());
    }

    @Override
    public Map<String, GpsQuestRoute> getQuestRouteButtons(Player player) {
        if (player == null) {
            return Map.of();
        }
        // Routes come from getAutoRoutes, not from the dynamic store that add and remove use, and
        // each is copied into a public GpsQuestRoute in the manager's map order.
        Map<String, IntegrationManager.AutoRoute> routes = integrationManager.getAutoRoutes(player);
        LinkedHashMap<String, GpsQuestRoute> out = new LinkedHashMap<>();
        for (Map.Entry<String, IntegrationManager.AutoRoute> entry : routes.entrySet()) {
            IntegrationManager.AutoRoute route = entry.getValue();
            out.put(entry.getKey(), new GpsQuestRoute(
                    route.key(),
                    route.displayName(),
                    fromDescriptorType(route.descriptor().type()),
                    route.descriptor().value(),
                    route.mode(),
                    route.source()
            ));
        }
        // A new LinkedHashMap is returned, so changes callers make to it do not reach the
        // manager's map.
        return out;
    }

    private RouteDescriptor toDescriptor(GpsTargetType type, String targetValue) {
        return new RouteDescriptor(toDescriptorType(type), targetValue);
    }

    /**
     * Both switch expressions over enums must be exhaustive, so a constant added to either enum
     * without a matching case stops compilation.
     */
    private RouteDescriptor.Type toDescriptorType(GpsTargetType type) {
        return switch (type) {
            case PLAYER -> RouteDescriptor.Type.PLAYER;
            case MOB -> RouteDescriptor.Type.MOB;
            case NPC -> RouteDescriptor.Type.NPC;
            case POI -> RouteDescriptor.Type.POI;
            case LOCATION -> RouteDescriptor.Type.LOCATION;
        };
    }

    private GpsTargetType fromDescriptorType(RouteDescriptor.Type type) {
        return switch (type) {
            case PLAYER -> GpsTargetType.PLAYER;
            case MOB -> GpsTargetType.MOB;
            case NPC -> GpsTargetType.NPC;
            case POI -> GpsTargetType.POI;
            case LOCATION -> GpsTargetType.LOCATION;
        };
    }

    /**
     * Example: raw null, type NPC, target "Village:Blacksmith" gives base
     * "q_npc_village_blacksmith". If that key and "..._2" already exist for the player, the result
     * is "q_npc_village_blacksmith_3".
     */
    private String normalizeRouteId(String raw, GpsTargetType type, String targetValue, Player player) {
        String base = raw;
        if (base == null || base.isBlank()) {
            base = "q_" + type.name().toLowerCase(Locale.ROOT) + "_" + sanitizeId(targetValue);
        }
        base = sanitizeId(base);
        if (base.isBlank()) {
            // Only a caller key with no letters or digits, such as "!!!", ends up here, because
            // generated bases always keep the "q_" prefix text. Such a key becomes "route" without
            // any uniqueness check.
            return "route";
        }
        // Caller-supplied keys are returned without checking them against the player's existing
        // keys.
        if (!isBlank(raw)) {
            return base;
        }

        Set<String> existing = integrationManager.getDynamicQuestRouteKeys(player.getUniqueId());
        String candidate = base;
        int idx = 2;
        // Matching ignores case, and the set is finite, so the loop ends at the first free numeric
        // suffix.
        while (containsIgnoreCase(existing, candidate)) {
            candidate = base + "_" + idx++;
        }
        return candidate;
    }

    /**
     * Null entries in the set are skipped instead of failing.
     */
    private boolean containsIgnoreCase(Set<String> values, String candidate) {
        for (String value : values) {
            if (value != null && value.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For POI targets the label comes from the integration manager. Other targets lose anything up
     * to the first colon and turn underscores into spaces: "world:spawn_point" gives "spawn
     * point". Values such as ":x" or "mob:" keep their colon. An empty result falls back to the
     * enum name, such as "LOCATION".
     */
    private String autoDisplay(GpsTargetType type, String targetValue) {
        String value = targetValue == null ? "" : targetValue.trim();
        if (type == GpsTargetType.POI) {
            return integrationManager.getPoiDisplayName(value);
        }
        int idx = value.indexOf(':');
        if (idx > 0 && idx + 1 < value.length()) {
            value = value.substring(idx + 1);
        }
        value = value.replace('_', ' ').trim();
        return value.isEmpty() ? type.name() : value;
    }

    /**
     * Lower-cases the text, collapses each run of characters other than a-z and 0-9 into one
     * underscore, and strips underscores at the ends. Example: "  Quest-A!! " becomes "quest_a";
     * null and all-symbol input give "".
     */
    private String sanitizeId(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    private String blankToDefault(String value, String fallback) {
        // Values that are not blank are returned trimmed.
        return isBlank(value) ? fallback : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
