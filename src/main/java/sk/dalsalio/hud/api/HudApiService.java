/*
 * Exposes HUD, minimap marker, GPS navigation, party, stat, popup and quest features to other
 * plugins through the Bukkit services manager, checking each caller's input and forwarding the
 * work to the HUD's own services. External markers are kept in one map keyed by owner, viewer and
 * id, and a repeating task turns them into per-player minimap layers, creating, moving or
 * despawning them as viewers change worlds or go offline. Quest routes, NPC members, party limits
 * and stat providers are tracked in the shared extras object, and every tracked item is released
 * when its owning plugin disables, the viewer quits or close is called. Listeners rebroadcast
 * party and navigation events as HUD change events.
 */
package sk.dalsalio.hud.api;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

import sk.dalsalio.gps.api.GpsTargetType;
import sk.dalsalio.gps.api.event.GpsNavigationStartEvent;
import sk.dalsalio.gps.api.event.GpsNavigationStopEvent;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.StaticLocationTarget;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.HudAttributes;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.radar.RadarCategory;
import sk.dalsalio.partyhud.event.PartyCreateEvent;
import sk.dalsalio.partyhud.event.PartyDisbandEvent;
import sk.dalsalio.partyhud.event.PartyJoinEvent;
import sk.dalsalio.partyhud.event.PartyLeaveEvent;
import sk.dalsalio.partyhud.party.Party;

/** External HUD adapter; calls delegate to existing owners and expose only copies. */
public final class HudApiService implements DalsalioHudApi, Listener {
    /**
     * Namespace at the start of every marker key, which also serves as the minimap secondary-layer
     * key, so external layers are kept apart from the HUD's own layers.
     */
    private static final String PREFIX = "__external::";
    private final DalsalioHUD hud;
    private final HudApiExtras extra;
    /**
     * Marker key to the latest marker values; only the repeating tick turns entries into visible
     * layers, so an entry can exist while its viewer has no layer.
     */
    private final Map<String, Marker> markers = new HashMap<>();
    /**
     * Plugin name to the time of its last logged provider failure, used to log at most one stack
     * trace per plugin per minute.
     */
    private final Map<String, Long> warnings = new HashMap<>();

    /**
     * Registering the service, the listener and the repeating task here means the API is live as
     * soon as it is built; tick first runs one tick later and then every five ticks.
     */
    public HudApiService(DalsalioHUD hud) {
        this.hud = hud;
        this.extra = new HudApiExtras(hud);
        Bukkit.getServicesManager().register(DalsalioHudApi.class, this, hud, ServicePriority.Normal);
        Bukkit.getPluginManager().registerEvents(this, hud);
        Bukkit.getScheduler().runTaskTimer(hud, this::tick, 1L, 5L);
    }

    /**
     * Guard for calls that touch the marker map or Bukkit state, since those are only read and
     * written on the server thread.
     */
    private static void mainThread() { if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Use the Bukkit server thread"); }

    /**
     * Asks every registered stat provider in descending service priority (Highest first, since the
     * enum's natural order is reversed) and returns the first non-null value. Providers of
     * disabled plugins are skipped, and a provider that throws is passed over so the next one is
     * tried. The result is null when no provider answers.
     */
    public HudValue read(Player player, String stat) {
        for (var reg : Bukkit.getServicesManager().getRegistrations(HudStatProvider.class).stream()
                                 .sorted(Comparator.comparing((RegisteredServiceProvider<HudStatProvider> r) -> r.getPriority()).reversed()).toList()) {
            if (!reg.getPlugin().isEnabled()) continue;
            try {
                HudValue value = reg.getProvider().value(player, stat);
                if (value != null) return value;
            } catch (RuntimeException exception) {
                String name = reg.getPlugin().getName(); long now = System.currentTimeMillis();
                // A provider that fails every call is logged once, then stays silent until more
                // than 60000 ms have passed; for example, a failure at 10000 ms is logged, one at
                // 50000 ms is not, and one at 70001 ms is.
                if (now - warnings.getOrDefault(name, 0L) > 60000L) { warnings.put(name, now); hud.getLogger().log(Level.WARNING, "HUD stat provider failed: " + name, exception); }
            }
        }
        return null;
    }

    @Override public Set<String> markerIcons() { mainThread(); return Set.copyOf(hud.minimap().iconProvider().allKeys()); }
    @Override public boolean hasMarker(Plugin owner, Player viewer, String id) { mainThread(); return markers.containsKey(key(owner, viewer, id)); }
    @Override public String getSetting(Player player, String key) { mainThread(); return new HudControls(hud).get(player, key); }
    @Override public void setSetting(Player actor, String key, String value) {
        mainThread();
        // The actor check comes before the change, and the change event fires only after set
        // returns without throwing.
        HudApiExtras.player(actor); new HudControls(hud).set(actor, key, value);
        HudApiExtras.event(HudChangeEvent.Kind.SETTING, actor.getUniqueId(), key);
    }
    @Override public void openMenu(Player player, String type) { mainThread(); new HudControls(hud).open(player, type); }

    private String key(Plugin owner, Player viewer, String id) {
        Objects.requireNonNull(owner); Objects.requireNonNull(viewer);
        // Ids are 1 to 64 letters, digits, '_', '.' or '-'. Since ':' is not allowed, an id can
        // never hold "::", which lets markers() cut the id back out after the last "::".
        if (id == null || !id.matches("[a-zA-Z0-9_.-]{1,64}")) throw new IllegalArgumentException("Invalid marker id");
        // Example: owner "Demo", a viewer UUID and id "shop" give
        // "__external::Demo::<uuid>::shop", so equal ids from different owners or for different
        // viewers never collide.
        return PREFIX + owner.getName() + "::" + viewer.getUniqueId() + "::" + id;
    }
    @Override public void putMarker(Plugin owner, Player actor, String id, Location location, String icon, String label) {
        // The returned key is discarded; this call only validates the arguments and fails early on
        // a bad id or a null owner or viewer.
        mainThread(); key(owner, actor, id);
        if (!owner.isEnabled() || !actor.isOnline()) throw new IllegalArgumentException("Owner and viewer must be active");
        // The world must be set and each coordinate finite, so NaN or infinite values never reach
        // the layer's block-coordinate math.
        Objects.requireNonNull(location); if (location.getWorld() == null || !Double.isFinite(location.getX()) || !Double.isFinite(location.getY()) || !Double.isFinite(location.getZ())) throw new IllegalArgumentException("Invalid marker location");
        if (icon == null || hud.minimap().iconProvider().getIcon(icon) == null) throw new IllegalArgumentException("Unknown marker icon: " + icon);
        // Markers added through this overload always stay pinned to the minimap edge when out of
        // range.
        putMarker(owner, actor, new HudTypes.Marker(id, location, icon, label, true));
    }
    /**
     * The layer is despawned even when no entry exists, and the remove event fires only when an
     * entry was actually dropped.
     */
    @Override public boolean removeMarker(Plugin owner, Player actor, String id) { mainThread(); String k = key(owner, actor, id); removeLayer(actor, k); boolean removed = markers.remove(k) != null; if (removed) HudApiExtras.event(HudChangeEvent.Kind.MARKER_REMOVE, actor.getUniqueId(), id); return removed; }
    /**
     * Iterates over a copy so entries can be removed while looping; owners match by identity, and
     * removals here fire no change events.
     */
    @Override public int clearMarkers(Plugin owner, Player actor) { mainThread(); int count = 0; for (var e : List.copyOf(markers.entrySet())) if (e.getValue().owner == owner && e.getValue().viewer.equals(actor.getUniqueId())) { removeLayer(actor, e.getKey()); markers.remove(e.getKey()); count++; } return count; }
    /**
     * With no minimap there is no layer to remove; otherwise the client-side base layer is
     * despawned so the icon disappears from that player's view.
     */
    private void removeLayer(Player player, String key) { var map = hud.getPlayerMinimap(player); if (map == null) return; var layer = map.secondaryLayers().remove(key); if (layer != null) hud.minimap().packetSender().despawnLayer(player, layer.getBaseLayer()); }
    /**
     * Builds any missing layers and updates existing ones for every marker. Markers whose viewer
     * is offline or whose owner is disabled are dropped for good, while a viewer in another world
     * only loses the layer, so it is rebuilt on the first tick after they return.
     */
    private void tick() {
        for (var e : List.copyOf(markers.entrySet())) { var m = e.getValue(); var player = Bukkit.getPlayer(m.viewer); if (player == null || !m.owner.isEnabled()) { if (player != null) removeLayer(player, e.getKey()); markers.remove(e.getKey()); continue; }
            // A viewer without a minimap keeps the marker entry, so the layer appears once the
            // minimap is enabled.
            var map = hud.getPlayerMinimap(player); if (map == null) continue;
            if (!player.getWorld().equals(m.position.getWorld())) { removeLayer(player, e.getKey()); continue; }
            // Layers are created lazily, one per key, and spawned to the client once; later ticks
            // only call updateSecondaryLayer.
            if (!map.secondaryLayers().containsKey(e.getKey())) { var base = hud.minimap().clientsideMinimapFactory().createMinimapLayer(player.getWorld(), null); var layer = new MarkerLayer(base, m.position, hud.minimap().iconProvider().getIcon(m.icon)); layer.setKeepOnEdge(m.edge); map.secondaryLayers().put(e.getKey(), layer); hud.minimap().packetSender().spawnLayer(player, base); }
            map.updateSecondaryLayer(hud.minimap(), e.getKey());
        }
    }
    /**
     * Runs at LOWEST priority, so it fires before listeners at higher priorities on quit. It stops
     * navigation that came from this API ("hud-api:" sources) or from one of this player's pinned
     * quest routes, whose source is "betonquest-quest:" plus the route id as set in putQuestRoute.
     */
    @EventHandler(priority = EventPriority.LOWEST) public void quit(PlayerQuitEvent event) {
        var navigation = hud.gps().navigation().session(event.getPlayer());
        if (navigation != null && (navigation.source().startsWith("hud-api:") || extra.routes.values().stream().anyMatch(route -> route.player().equals(event.getPlayer().getUniqueId()) && navigation.source().equals("betonquest-quest:" + route.id()))))
            hud.gps().api().stopNavigation(event.getPlayer(), "temporary_api_quit");
        // Entries are only dropped here, not despawned, because the quitting client is going away.
        markers.entrySet().removeIf(e -> e.getValue().viewer.equals(event.getPlayer().getUniqueId()));
        extra.quit(event.getPlayer().getUniqueId());
    }
    /**
     * Frees everything the disabled plugin registered and resets its warning throttle, so a
     * restarted plugin's first failure is logged again.
     */
    @EventHandler public void disabled(PluginDisableEvent event) { release(event.getPlugin()); warnings.remove(event.getPlugin().getName()); }
    /**
     * Releases every loaded plugin's registrations before clearing what is left, then withdraws
     * the service and all of this object's listeners.
     */
    public void close() { for (var plugin : Bukkit.getPluginManager().getPlugins()) release(plugin); markers.clear(); Bukkit.getServicesManager().unregister(this); HandlerList.unregisterAll(this); }

    @Override public String apiVersion() { return "2.0"; }
    /**
     * "betonquest" is only listed while that plugin is enabled, matching the bq() checks used by
     * the quest and conversation calls.
     */
    @Override public Set<String> capabilities() { mainThread(); var values = new HashSet<>(Set.of("markers", "minimap", "gps", "party", "npc-members", "stats", "popups", "settings", "events")); if (bq()) values.add("betonquest"); return Set.copyOf(values); }
    @Override public Map<String, HudTypes.Setting> settings() { mainThread(); return HudApiExtras.settings(); }
    @Override public Set<String> menus() { return Set.of("main", "minimap", "party", "party-join", "quests", "hud", "gps", "markers", "effects"); }
    @Override public boolean hasPermission(Player player, String node) { mainThread(); return HudAccess.has(player, Objects.requireNonNull(node)); }
    /**
     * Snapshot of plugin version, resource-pack wait state, minimap presence and whether the
     * player holds the conversation metadata.
     */
    @Override public HudTypes.Status status(Player player) { HudApiExtras.player(player); return new HudTypes.Status(hud.getDescription().getVersion(), hud.packLoadGuard() != null && hud.packLoadGuard().isWaiting(player), hud.getPlayerMinimap(player) != null, player.hasMetadata("dalsalio.conversation")); }
    /**
     * Main marker entry point. The icon is checked against the HUD's icon provider, and a put that
     * changes nothing returns without touching the layer or firing an event.
     */
    @Override public void putMarker(Plugin owner, Player actor, HudTypes.Marker marker) {
        HudApiExtras.active(owner); HudApiExtras.player(actor); var value = Objects.requireNonNull(marker); String k = key(owner, actor, value.id());
        if (hud.iconProvider().getIcon(value.icon()) == null) throw new IllegalArgumentException("Unknown marker icon: " + value.icon());
        var old = markers.get(k); var location = value.location();
        if (old != null && old.position.equals(location) && old.icon.equals(value.icon()) && old.label.equals(value.label()) && old.edge == value.keepOnEdge()) return;
        // The limit of 128 applies only to new ids, so a viewer already at 128 can still update
        // existing markers but cannot add a 129th.
        if (old == null && markers.values().stream().filter(m -> m.owner == owner && m.viewer.equals(actor.getUniqueId())).count() >= 128) throw new IllegalStateException("Maximum 128 markers per owner and viewer");
        // The old layer is removed so the next tick rebuilds it at the new position with the new
        // icon. Calling tick right away makes it show up now (and refreshes every other marker
        // too) instead of after up to five ticks.
        removeLayer(actor, k); markers.put(k, new Marker(owner, actor.getUniqueId(), location, value.icon(), value.label(), value.keepOnEdge())); tick(); var map = hud.getPlayerMinimap(actor); if (map != null && map.secondaryLayers().get(k) != null) map.secondaryLayers().get(k).setKeepOnEdge(value.keepOnEdge());
        HudApiExtras.event(HudChangeEvent.Kind.MARKER_PUT, actor.getUniqueId(), value.id());
    }
    /**
     * Rebuilds public marker values, taking each id from the text after the last "::" of its key,
     * and sorts them by id.
     */
    @Override public List<HudTypes.Marker> markers(Plugin owner, Player actor) { mainThread(); return markers.entrySet().stream().filter(e -> e.getValue().owner == owner && e.getValue().viewer.equals(actor.getUniqueId())).map(e -> { var m = e.getValue(); return new HudTypes.Marker(e.getKey().substring(e.getKey().lastIndexOf("::") + 2), m.position, m.icon, m.label, m.edge); }).sorted(Comparator.comparing(HudTypes.Marker::id)).toList(); }
    /**
     * Shared by the zoom and radar calls, which all require an existing minimap.
     */
    private Minimap map(Player player) { HudApiExtras.player(player); var map = hud.getPlayerMinimap(player); if (map == null) throw new IllegalStateException("Enable the minimap first"); return map; }
    /**
     * Public zoom order is the reverse of the internal level: level 2 maps to ordinal 0 and level
     * 0 to ordinal 2; a level outside 0..2 would throw an ArrayIndexOutOfBoundsException.
     */
    @Override public HudTypes.Zoom zoom(Player player) { return HudTypes.Zoom.values()[2 - map(player).zoomLevel()]; }
    /**
     * Uses the reverse mapping of zoom(): ordinal 0 is stored as level 2. The respawn redraws the
     * map at the new zoom, and the save is queued rather than written at once.
     */
    @Override public void setZoom(Player player, HudTypes.Zoom zoom) { HudAccess.require(player, "dalsalio.minimap.use"); var map = map(player); map.zoomLevel(2 - Objects.requireNonNull(zoom).ordinal()); map.respawn(hud.minimap()); hud.queueMinimapSave(map); HudApiExtras.event(HudChangeEvent.Kind.SETTING, player.getUniqueId(), "map.zoom"); }
    /**
     * Public radar names map to internal categories; HOSTILE is the only one whose name differs,
     * mapping to AGGRESSIVE.
     */
    private RadarCategory category(HudTypes.Radar value) { return switch (Objects.requireNonNull(value)) { case HOSTILE -> RadarCategory.AGGRESSIVE; case NEUTRAL -> RadarCategory.NEUTRAL; case FRIENDLY -> RadarCategory.FRIENDLY; }; }
    @Override public boolean radar(Player player, HudTypes.Radar type) { return map(player).radarEnabled(category(type)); }
    /**
     * Permission is checked per category, so a player may toggle one radar type and not another;
     * the event key is "map.radar." plus the public name, for example "map.radar.HOSTILE".
     */
    @Override public void setRadar(Player player, HudTypes.Radar type, boolean enabled) { HudAccess.require(player, HudAccess.radar(category(type))); var map = map(player); map.radarEnabled(category(type), enabled); map.respawn(hud.minimap()); hud.queueMinimapSave(map); HudApiExtras.event(HudChangeEvent.Kind.SETTING, player.getUniqueId(), "map.radar." + type.name()); }
    @Override public Optional<HudTypes.Navigation> navigation(Player player) { HudApiExtras.player(player); var session = hud.gps().navigation().session(player); return session == null ? Optional.empty() : Optional.of(new HudTypes.Navigation(session.locator().displayName(), session.source(), HudApiExtras.mode(session.mode()), session.lastResolvedTarget())); }
    /**
     * Targets a fixed location, with the route tagged by a source derived from the owner so it can
     * later be matched to that owner.
     */
    @Override public boolean go(Plugin owner, Player player, String name, Location location, HudTypes.NavigationMode mode) { HudApiExtras.active(owner); HudApiExtras.player(player); Location value = HudTypes.validLocation(location); return hud.gps().navigation().startNavigation(player, new StaticLocationTarget(Objects.requireNonNull(name), value), HudApiExtras.mode(mode), HudApiExtras.source(owner), RouteDescriptor.location(value)); }
    /**
     * The public target type is matched to the GPS type by constant name, and valueOf throws
     * IllegalArgumentException when no name matches.
     */
    @Override public boolean go(Plugin owner, Player player, HudTypes.TargetType type, String value, HudTypes.NavigationMode mode) { HudApiExtras.active(owner); HudApiExtras.player(player); return hud.gps().api().startNavigation(player, GpsTargetType.valueOf(type.name()), value, HudApiExtras.mode(mode), HudApiExtras.source(owner)); }
    /**
     * An owner can only stop a session whose source the extras say belongs to it, so one plugin
     * cannot end another's navigation; stop(Player) has no such check.
     */
    @Override public boolean stop(Plugin owner, Player player) { mainThread(); return navigation(player).filter(session -> extra.owns(owner, player.getUniqueId(), session.source())).isPresent() && hud.gps().api().stopNavigation(player, "owner_api"); }
    @Override public boolean stop(Player player) { HudApiExtras.player(player); return hud.gps().api().stopNavigation(player, "player_api"); }
    /**
     * Players without the quest permission get an empty list instead of an error.
     */
    @Override public List<HudTypes.QuestRoute> questRoutes(Player player) { HudApiExtras.player(player); if (!HudAccess.has(player, "dalsalio.gps.quests")) return List.of(); return hud.gps().api().getQuestRouteButtons(player).values().stream().map(route -> new HudTypes.QuestRoute(route.id(), route.displayName(), HudTypes.TargetType.valueOf(route.targetType().name()), route.targetValue(), HudApiExtras.mode(route.mode()), route.source())).toList(); }
    @Override public String routeId(Plugin owner, String id) { mainThread(); return HudApiExtras.routeId(Objects.requireNonNull(owner), id); }
    @Override public String putQuestRoute(Plugin owner, Player player, String id, String name, Location location, HudTypes.NavigationMode mode) { return putQuestRoute(owner, player, id, name, location, mode, false); }
    @Override public String putQuestRoute(Plugin owner, Player player, String id, String name, Location location, HudTypes.NavigationMode mode, boolean pinned) {
        // Pinned routes need BetonQuest. The local key is the player UUID, ':' and the namespaced
        // route id, so each player has their own copy of a route id.
        HudApiExtras.active(owner); HudApiExtras.player(player); if (pinned && !bq()) throw new IllegalStateException("BetonQuest is unavailable"); String routeId = HudApiExtras.routeId(owner, id); Location value = HudTypes.validLocation(location); String k = player.getUniqueId() + ":" + routeId;
        if (!extra.routes.containsKey(k) && extra.routes.values().stream().filter(route -> route.owner() == owner && route.player().equals(player.getUniqueId())).count() >= 128) throw new IllegalStateException("Maximum 128 routes per owner and viewer");
        // A pinned route uses the "betonquest-quest:" source that the quit handler matches, while
        // other routes use the owner's source.
        hud.gps().navigation().integrations().putExternalRoute(player.getUniqueId(), routeId, Objects.requireNonNull(name), RouteDescriptor.location(value), HudApiExtras.mode(mode), pinned ? "betonquest-quest:" + routeId : HudApiExtras.source(owner)); extra.routes.put(k, new HudApiExtras.Route(owner, player.getUniqueId(), routeId)); return routeId;
    }
    /**
     * The local entry is dropped in any case; the return value only reports whether the navigation
     * integration had the route.
     */
    @Override public boolean removeQuestRoute(Plugin owner, Player player, String id) { mainThread(); String routeId = HudApiExtras.routeId(owner, id); extra.routes.remove(player.getUniqueId() + ":" + routeId); return hud.gps().navigation().integrations().removeExternalRoute(player.getUniqueId(), routeId); }
    @Override public boolean track(Player player, String id) {
        // BetonQuest tracking is tried first; only when it is missing or declines is the id looked
        // up among the auto-routes.
        HudApiExtras.player(player); HudAccess.require(player, "dalsalio.gps.quests"); if (bq() && HudBqApi.track(hud, player, id)) return true;
        var integrations = hud.gps().navigation().integrations(); var route = integrations.getAutoRoutes(player).get(id); if (route == null) return false;
        // False when the id is unknown, when the route cannot be resolved to a target right now,
        // or when navigation refuses to start.
        var target = integrations.resolveAutoRoute(player, route); return target.isPresent() && hud.gps().navigation().startNavigation(player, target.get(), route.mode(), route.source(), route.descriptor());
    }
    public Player resolveMember(UUID uuid) { mainThread(); return extra.resolve(uuid); }
    @Override public Optional<HudTypes.Party> party(UUID playerId) { mainThread(); return hud.getPartyService().getPartyOf(playerId).map(extra::snapshot); }
    @Override public List<HudTypes.Party> openParties() { mainThread(); return hud.getPartyService().getOpenParties().stream().map(extra::snapshot).toList(); }
    @Override public HudTypes.Member member(UUID playerId) { return extra.member(playerId); }
    /**
     * A player may only lead a new party after leaving their current one.
     */
    @Override public HudTypes.Party createParty(Player leader, boolean open) { HudApiExtras.player(leader); if (party(leader.getUniqueId()).isPresent()) throw new IllegalStateException("Leave the current party first"); return extra.snapshot(hud.getPartyService().createParty(leader, open)); }
    /**
     * Only open parties are searched, so a closed party's id returns false, and joining is capped
     * by the capacity from the extras.
     */
    @Override public boolean joinOpenParty(Player player, UUID partyId) { HudApiExtras.player(player); return hud.getPartyService().getOpenParties().stream().filter(party -> party.getId().equals(partyId)).findFirst().map(party -> hud.getPartyService().joinParty(party, player, extra.capacity())).orElse(false); }
    @Override public boolean leaveParty(Player player) { HudApiExtras.player(player); return hud.getPartyService().leaveParty(player.getUniqueId(), false); }
    @Override public boolean kick(Player leader, UUID target) { extra.leader(leader); boolean done = hud.getPartyService().kick(leader, target); if (done) HudApiExtras.event(HudChangeEvent.Kind.PARTY_UPDATED, leader.getUniqueId(), target.toString()); return done; }
    /**
     * NPC members are never promoted to leader; the call returns false for them without asking the
     * party service.
     */
    @Override public boolean promote(Player leader, UUID target) { extra.leader(leader); if (extra.npcs.containsKey(target)) return false; boolean done = hud.getPartyService().promote(leader, target); if (done) HudApiExtras.event(HudChangeEvent.Kind.PARTY_UPDATED, leader.getUniqueId(), target.toString()); return done; }
    @Override public void openParty(Player leader, boolean open) { Party party = extra.leader(leader); party.setOpen(open); HudApiExtras.event(HudChangeEvent.Kind.PARTY_UPDATED, leader.getUniqueId(), party.getId().toString()); }
    @Override public void disbandParty(Player leader) { hud.getPartyService().disbandParty(extra.leader(leader)); }
    @Override public HudTypes.Registration partyLimit(Plugin owner, Player leader, int maximum) { return extra.limit(owner, leader, maximum); }
    /**
     * Size limit registered for a party, or the caller's default when none exists; entries are
     * removed when the party disbands.
     */
    public int partyLimit(UUID partyId, int defaultSize) { mainThread(); HudApiExtras.Limit limit = extra.limits.get(partyId); return limit == null ? defaultSize : limit.maximum(); }
    @Override public HudTypes.Registration registerNpc(Plugin owner, Player npc) { return extra.npc(owner, npc); }
    /**
     * The NPC must be registered by the same owner instance and its entity still valid before it
     * can join the leader's party.
     */
    @Override public boolean joinNpc(Plugin owner, Player leader, UUID npcId) { HudApiExtras.active(owner); Party party = extra.leader(leader); HudApiExtras.Npc npc = extra.npcs.get(npcId); return npc != null && npc.owner() == owner && npc.player().isValid() && hud.getPartyService().joinParty(party, npc.player(), extra.capacity()); }
    @Override public boolean leaveNpc(Plugin owner, UUID npcId) { return extra.leave(owner, npcId); }
    /**
     * Hidden without the target permission; the value is current health over the max-health
     * attribute.
     */
    @Override public Optional<HudTypes.Target> currentTarget(Player player) { HudApiExtras.player(player); if (!HudAccess.has(player, "dalsalio.hud.target")) return Optional.empty(); var entity = hud.renderer().getCurrentTarget(player); return entity == null ? Optional.empty() : Optional.of(new HudTypes.Target(entity.getUniqueId(), hud.listeners().getTargetName(player, entity), entity.getType().name(), entity.getLocation(), new HudValue(entity.getHealth(), entity.getAttribute(HudAttributes.MAX_HEALTH).getValue()))); }
    /**
     * Only seven stat names are accepted; a stat whose maximum is zero or below, such as one the
     * player does not use, returns null.
     */
    @Override public HudValue stat(Player player, String stat) { HudApiExtras.player(player); if (!Set.of("health", "mana", "rage", "resource", "food", "armor", "air").contains(stat)) throw new IllegalArgumentException("Unknown stat: " + stat); double max = hud.listeners().getMax(player, stat); return max > 0 ? new HudValue(hud.listeners().getCurrent(player, stat), max) : null; }
    @Override public HudTypes.Registration registerStats(Plugin owner, HudStatProvider provider, ServicePriority priority) { return extra.stat(owner, provider, priority); }
    /**
     * Duration must be 1 to 72000 ticks, one hour at 20 ticks per second. Unknown popup ids return
     * false, and the lines are copied before rendering.
     */
    @Override public boolean showPopup(Player player, String id, List<String> lines, long ticks) { HudApiExtras.player(player); HudAccess.require(player, "dalsalio.hud.use"); if (ticks < 1 || ticks > 72000) throw new IllegalArgumentException("Duration must be 1..72000 ticks"); if (!hud.popups().has(id)) return false; hud.renderer().showPopup(player, id, List.copyOf(lines).toArray(String[]::new), ticks); return true; }
    private boolean bq() { return Bukkit.getPluginManager().isPluginEnabled("BetonQuest"); }
    @Override public List<HudTypes.Quest> quests(Player player) { HudApiExtras.player(player); return bq() && HudAccess.has(player, "dalsalio.hud.questlog") ? HudBqApi.quests(hud, player) : List.of(); }
    @Override public void refreshQuests(Player player) { HudApiExtras.player(player); if (bq()) HudBqApi.refresh(hud, player); }
    @Override public boolean startConversation(Player player, String id, Location location) { HudApiExtras.player(player); HudAccess.require(player, "dalsalio.hud.conversations"); return bq() && HudBqApi.start(player, Objects.requireNonNull(id), HudTypes.validLocation(location)); }
    @Override public boolean cancelConversation(Player player) { HudApiExtras.player(player); return bq() && HudBqApi.cancel(hud, player); }
    /**
     * Online viewers have their layers despawned first; the removeIf then drops the owner's
     * entries for viewers who are offline, before the extras release routes, NPCs, limits and stat
     * providers.
     */
    @Override public void release(Plugin owner) { mainThread(); for (Player player : Bukkit.getOnlinePlayers()) clearMarkers(owner, player); markers.values().removeIf(marker -> marker.owner == owner); extra.release(owner); }
    @EventHandler public void created(PartyCreateEvent event) { HudApiExtras.event(HudChangeEvent.Kind.PARTY_CREATED, event.getLeader().getUniqueId(), event.getPartyId().toString()); }
    @EventHandler public void joined(PartyJoinEvent event) { HudApiExtras.event(HudChangeEvent.Kind.PARTY_JOINED, event.getPlayer().getUniqueId(), event.getPartyId().toString()); }
    @EventHandler public void left(PartyLeaveEvent event) { HudApiExtras.event(HudChangeEvent.Kind.PARTY_LEFT, event.getPlayer().getUniqueId(), event.getPartyId().toString()); }
    /**
     * The party's registered size limit is dropped with the party, and the change event carries no
     * player since no single player causes it.
     */
    @EventHandler public void disbanded(PartyDisbandEvent event) { extra.limits.remove(event.getPartyId()); HudApiExtras.event(HudChangeEvent.Kind.PARTY_DISBANDED, null, event.getPartyId().toString()); }
    @EventHandler public void started(GpsNavigationStartEvent event) { HudApiExtras.event(HudChangeEvent.Kind.NAVIGATION_STARTED, event.getPlayer().getUniqueId(), event.getSource()); }
    @EventHandler public void stopped(GpsNavigationStopEvent event) { HudApiExtras.event(HudChangeEvent.Kind.NAVIGATION_STOPPED, event.getPlayer().getUniqueId(), event.getReason()); }
    /**
     * Internal marker state; the owner is held as the plugin instance and compared by identity,
     * and the id lives only in the map key.
     */
    private record Marker(Plugin owner, UUID viewer, Location position, String icon, String label, boolean edge) {}
    /**
     * A minimap layer that draws one icon at the block X and Z of the marker's location in that
     * location's world.
     */
    public static final class MarkerLayer extends SecondaryMinimapLayer { MarkerLayer(MinimapLayer base, Location position, MinimapIcon icon) { super(base, new MinimapIconRenderer(icon), true, true, position.getWorld(), position.getBlockX(), position.getBlockZ(), 0.065F); } }
}
