/*
 * Turns BetonQuest NPC definitions and conditions into quest marker icons on each player's
 * minimap. reloadMappings parses the "npc_holograms" and "dalsalio_markers" sections of every
 * quest package into cached rules. refresh evaluates those rules' conditions live for one player,
 * adds quest-log NPC hints, merges everything by key using state priority, overlays the
 * GPS-tracked quest target, and then spawns, moves or despawns client-side layers whose keys carry
 * PREFIX. A repeating task refreshes every minimap and re-reads the mappings every 120 runs, and
 * GPS navigation start and stop events trigger an immediate refresh. Each failing source is logged
 * once.
 */
package sk.dalsalio.minimap.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.reload.ReloadPhase;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.api.event.GpsNavigationStartEvent;
import sk.dalsalio.gps.api.event.GpsNavigationStopEvent;
import sk.dalsalio.gps.nav.NavigationSession;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.betonquest.HudBetonQuest;
import sk.dalsalio.hud.betonquest.HudQuestLog;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerCategory;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;

/**
 * Bridge from BetonQuest's NPC and condition API to minimap marker layers.
 */
public final class BetonQuestMarkers implements Listener {

    /**
     * Every secondary layer this class creates is stored under this prefix. That lets refresh find
     * and remove its own stale layers without touching any other layers.
     */
    public static final String PREFIX = "__betonquest::";

    private final DalsalioMinimap plugin;
    private final BetonQuestApi api;
    private final BetonQuestNpcResolver npcResolver;
    /**
     * Built by reloadMappings and read by refresh. The reload hook moves reloadMappings onto the
     * main thread so the two do not overlap.
     */
    private final List<NpcRule> npcRules = new ArrayList<>();
    /**
     * Holds the sources already reported, so each source is logged at most once for the life of
     * this instance.
     */
    private final Set<String> warned = new HashSet<>();

    /**
     * Counts timer runs only while enabled(), because of short-circuit evaluation. With a 10-tick
     * period, every 120th run (1200 ticks) re-reads the mappings, starting with the first run.
     */
    private int ticks;

    private BetonQuestMarkers(DalsalioMinimap plugin) {
        this.plugin = plugin;
        this.api = BetonQuest.getInstance().getBetonQuestApi();
        this.npcResolver = new BetonQuestNpcResolver(api, this::warn);
        // BetonQuest may finish a reload off the main thread. In that case the rebuild is
        // scheduled as a main-thread task, and nothing happens once the owner plugin is disabled.
        api.reloader().register(ReloadPhase.POST, () -> {
            if (!plugin.owner().isEnabled()) return;
            if (Bukkit.isPrimaryThread()) reloadMappings();
            else Bukkit.getScheduler().runTask(plugin.owner(), this::reloadMappings);
        });
    }

    private static BetonQuestMarkers instance;

    /**
     * Without BetonQuest enabled, nothing is installed and get() keeps returning null. The timer
     * first fires after 20 ticks and then every 10 ticks.
     */
    public static void install(DalsalioMinimap plugin) {
        if (!Bukkit.getPluginManager().isPluginEnabled("BetonQuest")) return;
        instance = new BetonQuestMarkers(plugin);
        Bukkit.getPluginManager().registerEvents(instance, plugin.owner());
        Bukkit.getScheduler().runTaskTimer(plugin.owner(), instance::tick, 20L, 10L);
    }

    public static BetonQuestMarkers get() {
        return instance;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onNavigationStart(GpsNavigationStartEvent event) {
        refreshAfterNavigation(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onNavigationStop(GpsNavigationStopEvent event) {
        refreshAfterNavigation(event.getPlayer());
    }

    /**
     * Errors, including LinkageError, are logged under "navigation" rather than thrown out of the
     * event handler.
     */
    private void refreshAfterNavigation(Player player) {
        try {
            refresh(player);
        } catch (Exception | LinkageError e) {
            warn("navigation", e);
        }
    }

    /**
     * Returns true only when GPS is present and the player's navigation session is tracking a
     * quest.
     */
    private boolean isQuestTracking(Player player) {
        DalsalioGpsPlugin gps = plugin.owner().gps();
        if (gps == null) return false;
        NavigationSession session = gps.navigation().session(player);
        return session != null && session.isTrackedQuest();
    }

    private void tick() {
        try {
            if (enabled() && ticks++ % 120 == 0) reloadMappings();
            // Loops over a copy of the per-player minimaps, so the loop is not affected if that
            // map changes meanwhile.
            for (Minimap minimap : List.copyOf(plugin.minimapListener().getPlayerMinimaps().values())) {
                refresh(minimap.holder());
            }
        } catch (Exception | LinkageError e) {
            warn("runtime", e);
        }
    }

    /**
     * BetonQuest must be enabled. When GPS is present, its "betonquest.enabled" setting (default
     * true) can also switch markers off.
     */
    public boolean enabled() {
        return Bukkit.getPluginManager().isPluginEnabled("BetonQuest")
                && (plugin.owner().gps() == null || plugin.owner().gps().config().getBoolean("betonquest.enabled", true));
    }

    /**
     * Caches NPC definitions after reloads; condition evaluation stays live with each refresh.
     */
    public void reloadMappings() {
        // Clearing the rules while disabled means refresh draws no rule-based markers.
        if (!enabled()) {
            npcRules.clear();
            return;
        }
        List<NpcRule> rules = new ArrayList<>();
        DalsalioGpsPlugin gps = plugin.owner().gps();
        // Without GPS, the default mappings supply both the line-to-state mapping and the NPC
        // source settings.
        QuestMarkerMappings mappings = gps == null ? QuestMarkerMappings.defaults() : gps.questMarkerMappings();
        npcResolver.configure(mappings.npcSources());

        for (QuestPackage pack : api.packages().getPackages().values()) {
            for (String section : List.of("npc_holograms", "dalsalio_markers")) {
                ConfigurationSection definitions = pack.getConfig().getConfigurationSection(section);
                if (definitions == null) continue;
                for (String id : definitions.getKeys(false)) {
                    ConfigurationSection definition = definitions.getConfigurationSection(id);
                    if (definition == null) continue;
                    // Each definition's "lines" determine its marker state. Definitions that map
                    // to no state are skipped before any condition parsing.
                    QuestMarkerState state = mappings.fromLines(definition.getStringList("lines"), pack.getQuestPath());
                    String conditionList = definition.getString("conditions", "").trim();
                    if (state == null) continue;
                    // For example, "main>npc_holograms/blacksmith" names the rule in warnings and
                    // labels its targets.
                    String source = pack.getQuestPath() + ">" + section + "/" + id;
                    try {
                        List<ConditionIdentifier> conditions = new ArrayList<>();
                        // Conditions are comma-separated, and blank entries are skipped, so a
                        // missing "conditions" value yields an empty list.
                        for (String raw : conditionList.split(",")) {
                            if (!raw.isBlank()) {
                                conditions.add(api.identifiers().getFactory(ConditionIdentifier.class).parseIdentifier(pack, raw.trim()));
                            }
                        }
                        List<BetonQuestNpcResolver.Reference> npcs = npcResolver.references(pack, definition.getString("npcs", ""));
                        // A definition whose NPC list resolves to nothing adds no rule.
                        if (!npcs.isEmpty()) rules.add(new NpcRule(source, List.copyOf(conditions), npcs, state));
                    } catch (Exception e) {
                        // A bad definition is logged and skipped, and the rest of the scan
                        // continues.
                        warn(source, e);
                    }
                }
            }
        }
        // Rules are collected in a separate list and swapped in only after the full scan. An
        // exception escaping the scan therefore leaves the previous rules in place.
        npcRules.clear();
        npcRules.addAll(rules);
    }

    /**
     * Aggregates targets by key and publishes the tracked quest's resolved target.
     */
    public void refresh(Player player) {
        Minimap minimap = plugin.getPlayerMinimap(player);
        if (minimap == null || !player.isOnline()) return;

        Map<String, Target> targets = new LinkedHashMap<>();
        boolean questTracking = isQuestTracking(player);
        DalsalioGpsPlugin gps = plugin.owner().gps();
        NavigationSession questSession = gps == null ? null : gps.navigation().session(player);
        // questTracking is true only when GPS and a session exist, so questSession is non-null
        // whenever it is dereferenced here.
        Location tracked = questTracking ? questSession.locator().resolve(player) : null;

        List<Location> trackedQuestNpcs = questTracking ? gps.navigation().trackedQuestNpcLocations(player) : List.of();

        // All four gates must pass: enabled, the permission, the per-player "betonquest-markers"
        // preference (default true), and the QUEST category not being hidden. Otherwise targets
        // stays empty and the cleanup below despawns every prefixed layer.
        if (enabled()
                && HudAccess.has(player, "dalsalio.minimap.quests")
                && plugin.owner().storage().preference(player.getUniqueId(), "betonquest-markers", true)
                && !plugin.menuListener().isCategoryHidden(player, MarkerCategory.QUEST)) {
            OnlineProfile profile = api.profiles().getProfile(player);
            // Caches locations per refresh, so an NPC referenced by several rules is located once.
            Map<BetonQuestNpcResolver.Reference, List<BetonQuestNpcResolver.Located>> locationCache = new LinkedHashMap<>();
            for (NpcRule rule : npcRules) {
                // ACTIVE rules apply only while a quest is tracked, and even then only for NPC
                // positions on the active route.
                if (rule.state() == QuestMarkerState.ACTIVE && !questTracking) continue;
                try {
                    if (!api.conditions().manager().testAll(profile, rule.conditions())) continue;
                    for (BetonQuestNpcResolver.Reference npc : rule.npcs()) {
                        List<BetonQuestNpcResolver.Located> locations = locationCache.computeIfAbsent(npc, n -> npcResolver.locations(n, profile));
                        for (BetonQuestNpcResolver.Located located : locations) {
                            // An NPC is on the route when it sits within 0.01 blocks of the
                            // tracked location or of any tracked quest NPC.
                            boolean onActiveRoute = sameLocation(located.location(), tracked)
                                    || trackedQuestNpcs.stream().anyMatch(target -> sameLocation(located.location(), target));
                            if (rule.state() == QuestMarkerState.ACTIVE && !onActiveRoute) continue;
                            // Only on-route targets whose state allows it are pinned to the map
                            // edge.
                            put(targets, located.key(), new Target(located.location(), rule.state(), rule.source(), rule.state().keepOnMapEdge() && onActiveRoute));
                        }
                    }
                } catch (Exception | LinkageError e) {
                    warn(rule.source(), e);
                }
            }

            // Quest log hints fill in NPCs that no rule already covers.
            HudBetonQuest hud = plugin.owner().betonQuest();
            // Snapshot of the keys set by rules, so hints skip NPCs the rules cover. Two hints
            // sharing a key still merge through put.
            Set<String> rulePriority = Set.copyOf(targets.keySet());
            if (hud != null && hud.questLog() != null) {
                for (HudQuestLog.NpcHint hint : hud.questLog().npcHints(player)) {
                    if (rulePriority.contains(hint.key())) continue;
                    // A complete hint becomes COMPLETE, an incomplete one becomes INCOMPLETE, and
                    // anything else becomes AVAILABLE. Hints are never kept on the edge.
                    put(targets, hint.key(), new Target(hint.location(),
                            hint.complete() ? QuestMarkerState.COMPLETE
                                    : hint.incomplete() ? QuestMarkerState.INCOMPLETE
                            : QuestMarkerState.AVAILABLE,
                            hint.title(), false));
                }
            }

            if (tracked != null && tracked.getWorld() != null) {
                // The fallback key uses the session source after "betonquest-quest:", so
                // "betonquest-quest:main.q1" becomes "tracked/main.q1".
                String questKey = "tracked/" + questSession.source().substring("betonquest-quest:".length());
                for (Map.Entry<String, Target> entry : targets.entrySet()) {
                    // If an existing target sits at the tracked location, its key is reused. The
                    // ACTIVE target then merges into it instead of drawing a second icon.
                    if (sameLocation(entry.getValue().location(), tracked)) {
                        questKey = entry.getKey();
                        break;
                    }
                }
                put(targets, questKey, new Target(tracked, QuestMarkerState.ACTIVE, questSession.locator().displayName(), true));
            }
        }

        Set<String> drawn = new HashSet<>();
        for (Map.Entry<String, Target> entry : targets.entrySet()) {
            Target target = entry.getValue();
            // Targets are skipped if their state is hidden, their world is unknown, or they are in
            // another world than the player.
            if (!target.state().visibleOnMap()
                    || target.location().getWorld() == null
                    || !target.location().getWorld().equals(player.getWorld())) continue;
            String key = PREFIX + entry.getKey();
            // Falls back to "quest_!" for ACTIVE or "quest_questionmark" otherwise. If neither
            // icon exists, the target is not drawn.
            MinimapIcon icon = plugin.iconProvider().getIcon(target.state().icon());
            if (icon == null) {
                icon = plugin.iconProvider().getIcon(target.state() == QuestMarkerState.ACTIVE ? "quest_!" : "quest_questionmark");
            }
            if (icon == null) continue;
            SecondaryMinimapLayer layer = minimap.secondaryLayers().get(key);
            // The layer is rebuilt when it is not a QuestMarkerLayer, is in another world, or
            // shows a different icon. Otherwise it is only moved and re-flagged.
            boolean needsRecreate = !(layer instanceof QuestMarkerLayer)
                    || !target.location().getWorld().equals(layer.getWorld())
                    || !(layer.getRenderer() instanceof MinimapIconRenderer iconRenderer)
                    || !iconRenderer.icon().key().equals(icon.key());
            if (needsRecreate) {
                // The old base layer is despawned on the client before its replacement is spawned.
                if (layer != null) plugin.packetSender().despawnLayer(player, layer.getBaseLayer());
                MinimapLayer base = plugin.clientsideMinimapFactory().createMinimapLayer(player.getWorld(), null);
                layer = new QuestMarkerLayer(base, target.location(), icon, target.label());
                layer.setKeepOnEdge(target.keepOnEdge());
                minimap.secondaryLayers().put(key, layer);
                plugin.packetSender().spawnLayer(player, base);
            } else {
                layer.setKeepOnEdge(target.keepOnEdge());
                layer.setPositionX(target.location().getBlockX());
                layer.setPositionZ(target.location().getBlockZ());
            }
            drawn.add(key);
            minimap.updateSecondaryLayer(plugin, key);
        }
        // Loops over a copy of the keys because entries are removed inside the loop. Only prefixed
        // layers not drawn in this pass are despawned.
        for (String key : List.copyOf(minimap.secondaryLayers().keySet())) {
            if (!key.startsWith(PREFIX) || drawn.contains(key)) continue;
            SecondaryMinimapLayer layer = minimap.secondaryLayers().remove(key);
            plugin.packetSender().despawnLayer(player, layer.getBaseLayer());
        }
    }

    /**
     * A squared distance below 0.0001 means the locations are closer than 0.01 blocks. Both
     * locations must be non-null and in the same world.
     */
    private static boolean sameLocation(Location first, Location second) {
        return first != null && second != null && first.getWorld() != null
                && first.getWorld().equals(second.getWorld())
                && first.distanceSquared(second) < 0.0001;
    }

    /**
     * The higher-priority state wins, and a tie keeps the previous target. The edge flag is also
     * carried over from a loser at the same spot. For example, if a previous AVAILABLE target with
     * keepOnEdge sits at the same location as a higher-priority replacement without it, the
     * replacement wins with keepOnEdge set to true.
     */
    private static void put(Map<String, Target> targets, String key, Target target) {
        targets.merge(key, target, (previous, replacement) -> {
            Target winner = replacement.state().priority() > previous.state().priority() ? replacement : previous;
            boolean keepOnEdge = winner.keepOnEdge()
                    || (sameLocation(previous.location(), replacement.location())
                    && (previous.keepOnEdge() || replacement.keepOnEdge()));
            return keepOnEdge == winner.keepOnEdge() ? winner
                    : new Target(winner.location(), winner.state(), winner.label(), keepOnEdge);
        });
    }

    private void warn(String source, Throwable e) {
        // Only the exception message is logged, not the stack trace.
        if (warned.add(source)) plugin.getLogger().warning("Quest minimap target skipped (" + source + "): " + e.getMessage());
    }

    /**
     * Holds a parsed definition: its source label, its condition ids, the NPCs it covers, and the
     * state to show when all conditions pass.
     */
    private record NpcRule(String source, List<ConditionIdentifier> conditions,
                           List<BetonQuestNpcResolver.Reference> npcs, QuestMarkerState state) {}

    /**
     * Holds one marker candidate. The label becomes the layer's text, and keepOnEdge pins the icon
     * to the minimap border.
     */
    private record Target(Location location, QuestMarkerState state, String label, boolean keepOnEdge) {}
}
