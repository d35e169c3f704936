/*
 * Keeps at most one GPS navigation session per player and advances all of them from a repeating
 * scheduler task. Starting a route runs access, party, restriction and pre-start event checks,
 * then stores the session, saves descriptor-based routes for resume after rejoin, and fires start
 * events. Each tick walks every session and stops it when the player loses access, leaves the
 * party target, stands in a restricted world or loses the target. Otherwise it re-resolves the
 * target, points a compass or waypoint at it, and detects arrival. Per-player mode and display
 * choices live in in-memory maps that fall back to config defaults.
 */
package sk.dalsalio.gps.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.api.event.GpsNavigationModeChangeEvent;
import sk.dalsalio.gps.api.event.GpsNavigationPreModeChangeEvent;
import sk.dalsalio.gps.api.event.GpsNavigationPreStartEvent;
import sk.dalsalio.gps.api.event.GpsNavigationReachEvent;
import sk.dalsalio.gps.api.event.GpsNavigationStartEvent;
import sk.dalsalio.gps.api.event.GpsNavigationStopEvent;
import sk.dalsalio.gps.data.RoutePersistenceService;
import sk.dalsalio.gps.integration.BetonQuestBridge;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.nav.target.StaticLocationTarget;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.gps.util.Color;
import sk.dalsalio.hud.access.HudAccess;

/**
 * Built once per plugin lifecycle; the constructor already schedules the tick task, and shutdown
 * cancels it and saves active routes.
 */
public final class NavigationManager {
  private final DalsalioGpsPlugin plugin;
  private final IntegrationManager integrationManager;
  private final BetonQuestBridge betonQuestBridge;
  private final RoutePersistenceService routePersistence;

  /**
   * Holds one session per player UUID; hasActiveNavigation just tests for a key. The tick loop
   * removes entries through its iterator while walking the map.
   */
  private final Map<UUID, NavigationSession> sessions = new HashMap<>();
  /**
   * Holds each player's compass target from before COMPASS mode first overrode it.
   * clearCompassTarget puts it back and removes the entry, so it is restored at most once.
   */
  private final Map<UUID, org.bukkit.Location> previousCompassTargets = new HashMap<>();
  /**
   * Holds the last mode chosen or started per player; it outlives stopped routes and shutdown does
   * not clear it.
   */
  private final Map<UUID, NavigationMode> playerModes = new HashMap<>();
  /**
   * An absent key means the config default applies, so a player follows config changes until their
   * first toggle stores an explicit value.
   */
  private final Map<UUID, Boolean> playerShowDistance = new HashMap<>();
  private final Map<UUID, Boolean> playerShowVertical = new HashMap<>();
  private final Map<UUID, Boolean> playerShowTargetName = new HashMap<>();
  private final Map<UUID, Boolean> playerCompactHud = new HashMap<>();
  private final Map<UUID, Boolean> playerTargetMarker = new HashMap<>();
  /**
   * Routes that tryResume may restart: loaded from storage at construction, added when a
   * descriptor-based route starts or at shutdown, removed by clearPersisted.
   */
  private final Map<UUID, RoutePersistenceService.PersistedRoute> pendingResume = new HashMap<>();

  /**
   * Null once shutdown has cancelled the timer.
   */
  private BukkitTask task;
  // lightweight profiling counters for tick() – updated only when profiling enabled
  private long profilingRuns;
  private double profilingTotalMs;
  private double profilingMaxMs;
  private double profilingLastMs;
  private long profilingSessionSamples;
  private long profilingSpikeCount;
  /**
   * Adds up the configured interval in server ticks per run, not runs, so the log window in
   * recordProfilingSample is measured in server ticks.
   */
  private long profilingElapsedTicks;
  /**
   * Zero means no spike has been logged yet, which lets the first spike log at once.
   */
  private long profilingLastSpikeLogNanos;

  public NavigationManager(DalsalioGpsPlugin plugin, IntegrationManager integrationManager, BetonQuestBridge betonQuestBridge, RoutePersistenceService routePersistence) {
    this.plugin = plugin;
    this.integrationManager = integrationManager;
    this.betonQuestBridge = betonQuestBridge;
    this.routePersistence = routePersistence;
    // Loads every stored route before the task starts, so players who join later can resume
    // without another storage read.
    this.pendingResume.putAll(this.routePersistence.getAll());
    startTickTask();
  }

  private void startTickTask() {
    // The period is read only here; later config changes alter the values tick() computes but not
    // the real schedule. A configured 0 or negative value becomes 1 tick.
    long interval = plugin.config().getLong("navigation.update_interval_ticks", 20L);
    if (interval < 1L) {
      interval = 1L;
    }
    task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, interval, interval);
  }

  public NavigationMode getCurrentOrDefaultMode(Player player) {
    // The plugin default is looked up on every call, so players without a stored mode follow it if
    // it changes.
    return playerModes.getOrDefault(player.getUniqueId(), plugin.getDefaultMode());
  }

  public NavigationSession session(Player player) {
    return sessions.get(player.getUniqueId());
  }

  public boolean hasActiveNavigation(Player player) {
    return sessions.containsKey(player.getUniqueId());
  }

  /**
   * Returns the current locations of the NPCs attached to the quest
   * (quest:&lt;id&gt;) currently tracked for this player.
   */
  public java.util.List<org.bukkit.Location> trackedQuestNpcLocations(Player player) {
    sk.dalsalio.gps.nav.NavigationSession session = sessions.get(player.getUniqueId());
    // Only tracked quest sessions have quest NPCs. The quest id is whatever follows the prefix's
    // length, e.g. source "betonquest-quest:main" gives "main".
    if (session == null || !session.isTrackedQuest()) return java.util.List.of();

    String questId = session.source().substring("betonquest-quest:".length());
    org.bukkit.configuration.ConfigurationSection route = plugin.config().getConfigurationSection("betonquest.auto_routes");
    if (route == null) return java.util.List.of();

    java.util.ArrayList<org.bukkit.Location> locations = new java.util.ArrayList<>();
    // Keeps auto-route entries whose quest matches and whose type is NPC (case-insensitive), then
    // resolves each NPC through the integration layer. Entries that cannot resolve, or whose
    // location has no world, are dropped.
    for (String key : route.getKeys(false)) {
      org.bukkit.configuration.ConfigurationSection section = route.getConfigurationSection(key);
      if (section == null || !questId.equals(section.getString("quest", ""))) continue;
      if (!"NPC".equalsIgnoreCase(section.getString("type", ""))) continue;
      try {
        var target = integrationManager.resolveDescriptor(player, sk.dalsalio.gps.nav.RouteDescriptor.npc(section.getString("value", "")));
        target.ifPresent(locator -> {
          var location = locator.resolve(player);
          if (location != null && location.getWorld() != null) locations.add(location);
        });
      } catch (Exception | LinkageError ignored) {
        // Failures of the optional integration are ignored.
      }
    }
    // Returns an unmodifiable copy so callers cannot change the list that was built here.
    return java.util.List.copyOf(locations);
  }

  public IntegrationManager integrations() {
    return integrationManager;
  }

  public boolean isDistanceDisplayEnabled(Player player) {
    return playerShowDistance.getOrDefault(player.getUniqueId(), plugin.config().getBoolean("navigation.display.show_distance_meters", true));
  }

  public boolean isVerticalDisplayEnabled(Player player) {
    return playerShowVertical.getOrDefault(player.getUniqueId(), plugin.config().getBoolean("navigation.display.show_vertical_indicator", true));
  }

  public boolean isTargetNameDisplayEnabled(Player player) {
    return playerShowTargetName.getOrDefault(player.getUniqueId(), plugin.config().getBoolean("navigation.display.show_target_name", true));
  }

  public boolean isCompactHudEnabled(Player player) {
    return playerCompactHud.getOrDefault(player.getUniqueId(), plugin.config().getBoolean("navigation.display.compact_hud", false));
  }

  public boolean isTargetMarkerEnabled(Player player) {
    // The server-wide switch beats any per-player choice; when it is on, the player's stored value
    // or the config default decides.
    if (!plugin.config().getBoolean("navigation.target_marker.enabled", true)) return false;
    return playerTargetMarker.getOrDefault(player.getUniqueId(), plugin.config().getBoolean("navigation.target_marker.default_for_player", true));
  }

  public boolean toggleDistanceDisplay(Player player) {
    // Flips the effective value, so the first toggle inverts the config default and from then on
    // pins the player to an explicit value.
    boolean next = !isDistanceDisplayEnabled(player);
    playerShowDistance.put(player.getUniqueId(), next);
    plugin.msg().send(player, "&eDistance display: " + (next ? "&aON" : "&cOFF"));
    return next;
  }

  public boolean toggleVerticalDisplay(Player player) {
    boolean next = !isVerticalDisplayEnabled(player);
    playerShowVertical.put(player.getUniqueId(), next);
    plugin.msg().send(player, "&eVertical indicator: " + (next ? "&aON" : "&cOFF"));
    return next;
  }

  public boolean toggleTargetNameDisplay(Player player) {
    boolean next = !isTargetNameDisplayEnabled(player);
    playerShowTargetName.put(player.getUniqueId(), next);
    plugin.msg().send(player, "&eTarget name in HUD: " + (next ? "&aON" : "&cOFF"));
    return next;
  }

  public boolean toggleCompactHud(Player player) {
    boolean next = !isCompactHudEnabled(player);
    playerCompactHud.put(player.getUniqueId(), next);
    plugin.msg().send(player, "&eCompact HUD: " + (next ? "&aON" : "&cOFF"));
    return next;
  }

  public boolean toggleTargetMarker(Player player) {
    // With the beacon disabled server-wide, nothing is stored and the method reports false.
    if (!plugin.config().getBoolean("navigation.target_marker.enabled", true)) {
      plugin.msg().send(player, "&cTarget beacon is disabled by server settings.");
      return false;
    }
    boolean next = !isTargetMarkerEnabled(player);
    playerTargetMarker.put(player.getUniqueId(), next);
    plugin.msg().send(player, "&eTarget beacon: " + (next ? "&aON" : "&cOFF"));
    return next;
  }

  public void setMode(Player player, NavigationMode mode) {
    // The mode before the change, passed to both events.
    NavigationMode oldMode = getCurrentOrDefaultMode(player);
    NavigationMode requested = NavigationMode.hudMode(mode);
    // A disabled mode either falls back to HUD or aborts with a message, depending on
    // modes.fallback_to_actionbar.
    if (!plugin.isModeEnabled(requested)) {
      if (plugin.config().getBoolean("modes.fallback_to_actionbar", true)) {
        requested = NavigationMode.HUD;
      } else {
        plugin.msg().send(player, "&cThat navigation mode is disabled.");
        return;
      }
    }
    // Listeners may cancel the change or put in another mode.
    GpsNavigationPreModeChangeEvent preEvent = new GpsNavigationPreModeChangeEvent(player, oldMode, requested);
    Bukkit.getPluginManager().callEvent(preEvent);
    if (preEvent.isCancelled()) {
      return;
    }

    requested = preEvent.getNewMode();
    // Checked again because a listener may have picked a disabled mode.
    if (!plugin.isModeEnabled(requested)) {
      if (plugin.config().getBoolean("modes.fallback_to_actionbar", true)) {
        requested = NavigationMode.HUD;
      } else {
        plugin.msg().send(player, "&cThat navigation mode is disabled.");
        return;
      }
    }
    // Stored even when no route is active, so getCurrentOrDefaultMode reports it.
    playerModes.put(player.getUniqueId(), requested);

    NavigationSession current = sessions.get(player.getUniqueId());
    if (current != null) {
      // Switches the running session in place: its boss bar is hidden, and leaving COMPASS mode
      // puts back the player's original compass target.
      current.setMode(requested);
      clearBossBar(player, current);
      if (requested != NavigationMode.COMPASS) {
        clearCompassTarget(player);
      }
      // Saves the route again so a later resume comes back in the new mode.
      if (current.descriptor() != null && plugin.config().getBoolean("navigation.persist_routes", true)) {
        routePersistence.save(player.getUniqueId(), current.descriptor(), requested, current.source());
      }
    }

    // Covers the case with no session; after the block above the saved target is already gone, so
    // this second call does nothing.
    if (requested != NavigationMode.COMPASS) {
      clearCompassTarget(player);
    }

    plugin.msg().send(player, "&aNavigation mode set to &f" + requested.display() + "&a.");
    // Listeners and the quest bridge hear about the change only after it is applied; the bridge
    // gets the lower-cased enum name.
    fireModeChangeEvent(player, oldMode, requested);
    betonQuestBridge.onModeChange(player, requested.name().toLowerCase());
  }

  public boolean startNavigation(Player player, TargetLocator locator, NavigationMode mode, String source) {
    // Sessions without a descriptor are not saved at start; shutdown may still save them as a
    // fixed location.
    return startNavigation(player, locator, mode, source, null);
  }

  public boolean startNavigation(Player player, TargetLocator locator, NavigationMode mode, String source, RouteDescriptor descriptor) {
    // On denial, HudAccess.check gets the general use node if the player lacks it, otherwise the
    // node for this route.
    if (!HudAccess.navigation(player, locator, descriptor, source)) {
      HudAccess.check(player, !HudAccess.has(player, "dalsalio.gps.use") ? "dalsalio.gps.use" : HudAccess.navigationNode(locator, descriptor, source));
      return false;
    }
    // A party route needs the player to share the party target; otherwise it fails with no
    // message.
    if ("hud-party".equals(source) && !plugin.gui().samePartyTarget(player, locator)) return false;

    // Before the event, a disabled mode falls back to HUD whatever the fallback setting says; only
    // the later check honours that setting.
    NavigationMode selected = NavigationMode.hudMode(mode);
    if (!plugin.isModeEnabled(selected)) {
      selected = NavigationMode.HUD;
    }

    // Resolved once up front; a null target aborts, and the result seeds the session cache below.
    Location target = locator.resolve(player);
    if (target == null) {
      plugin.msg().send(player, "&cTarget unavailable.");
      return false;
    }
    // Checks the player's world, the target's world and the blocked cuboids.
    if (!isTargetAllowed(player, target)) {
      plugin.msg().send(player, "&cTarget is blocked by navigation restrictions.");
      return false;
    }

    // Listeners may cancel, or replace the mode and the source that gets stored and saved.
    GpsNavigationPreStartEvent preStart = new GpsNavigationPreStartEvent(player, selected, source, locator.id(), locator.displayName(), descriptor);
    Bukkit.getPluginManager().callEvent(preStart);
    if (preStart.isCancelled()) {
      return false;
    }

    selected = preStart.getMode();
    source = preStart.getSource();

    if (!plugin.isModeEnabled(selected)) {
      if (plugin.config().getBoolean("modes.fallback_to_actionbar", true)) {
        selected = NavigationMode.HUD;
      } else {
        plugin.msg().send(player, "&cThat navigation mode is disabled.");
        return false;
      }
    }

    // Replacing a route cleans up the old session's boss bar and compass but fires no stop event
    // for it.
    NavigationSession previous = sessions.remove(player.getUniqueId());
    if (previous != null) {
      clearBossBar(player, previous);
      clearCompassTarget(player);
    }

    NavigationSession session = new NavigationSession(player.getUniqueId(), locator, selected, source, descriptor);
    // Seeding the cache with resolve tick 0 lets resolveTargetForTick reuse this location until
    // the resolve interval has passed.
    session.setLastResolvedTarget(target);
    session.setLastResolveTick(0);
    sessions.put(player.getUniqueId(), session);
    playerModes.put(player.getUniqueId(), selected);

    if (selected != NavigationMode.COMPASS) {
      clearCompassTarget(player);
    }

    // Also updates pendingResume, so a tryResume later in the same server run sees the newest
    // route.
    if (descriptor != null && plugin.config().getBoolean("navigation.persist_routes", true)) {
      routePersistence.save(player.getUniqueId(), descriptor, selected, source);
      pendingResume.put(player.getUniqueId(), new RoutePersistenceService.PersistedRoute(descriptor, selected, source));
    }

    // The quest log is told only when the quest integration and its log both exist.
    if (plugin.owner().betonQuest() != null && plugin.owner().betonQuest().questLog() != null) {
      plugin.owner().betonQuest().questLog().navigationStarted(player, source);
    }
    // Order: start event, chat message, sound and particles, then the quest bridge.
    fireStartEvent(player, selected, source, locator, descriptor);

    plugin.msg().send(player, "&aGPS started: &f" + locator.displayName());
    playStartFeedback(player);
    betonQuestBridge.onStart(player, source, locator.id());
    return true;
  }

  public boolean stopNavigation(Player player, String reason) {
    // For reasons quest-stage and quest-selection the quest log keeps tracking; any other reason
    // stops tracking, even when no session exists.
    if (!java.util.Set.of("quest-stage", "quest-selection").contains(reason) && plugin.owner().betonQuest() != null && plugin.owner().betonQuest().questLog() != null) {
      plugin.owner().betonQuest().questLog().stopTracking(player);
    }
    // When a session existed, it hides visuals, fires the stop event, sends the message, deletes
    // the saved route and tells the bridge, in that order.
    NavigationSession removed = sessions.remove(player.getUniqueId());
    if (removed != null) {
      clearBossBar(player, removed);
      clearCompassTarget(player);
      fireStopEvent(player, reason, removed);
      plugin.msg().send(player, "&cGPS stopped.");
      clearPersisted(player.getUniqueId());
      betonQuestBridge.onStop(player, reason, removed.locator().id());
      return true;
    }
    plugin.msg().send(player, "&7No active GPS route.");
    return false;
  }

  public void tryResume(Player player) {
    // Does nothing when resume is off or a route is already active; reads pendingResume rather
    // than storage.
    if (!plugin.config().getBoolean("navigation.resume_on_join", true)) {
      return;
    }
    if (sessions.containsKey(player.getUniqueId())) {
      return;
    }

    RoutePersistenceService.PersistedRoute route = pendingResume.get(player.getUniqueId());
    if (route == null) {
      return;
    }

    // If the descriptor cannot be resolved yet, the pending route stays, so a later join can try
    // again.
    Optional<TargetLocator> locator = integrationManager.resolveDescriptor(player, route.descriptor());
    if (locator.isEmpty()) {
      plugin.msg().send(player, "&7Stored GPS route is not available right now.");
      return;
    }
    // Goes through the full start path, so access, restrictions and pre-start listeners apply
    // again; on failure the route stays pending.
    startNavigation(player, locator.get(), route.mode(), route.source(), route.descriptor());
  }

  public void shutdown() {
    // Cancels the timer first so no tick runs during teardown.
    if (task != null) {
      task.cancel();
      task = null;
    }
    // Must run before sessions.clear(), because it reads the sessions map.
    persistActiveRoutesOnShutdown();
    // Visual cleanup is only possible for players still online; offline entries are just dropped.
    for (Map.Entry<UUID, NavigationSession> entry : sessions.entrySet()) {
      Player player = Bukkit.getPlayer(entry.getKey());
      if (player == null) continue;
      clearBossBar(player, entry.getValue());
      clearCompassTarget(player);
    }
    // playerModes, pendingResume and previousCompassTargets are not cleared here.
    sessions.clear();
    playerShowDistance.clear();
    playerShowVertical.clear();
    playerShowTargetName.clear();
    playerCompactHud.clear();
    playerTargetMarker.clear();
  }

  /**
   * Human-readable summary of navigation tick profiling, when enabled in config.
   */
  public String getProfilingSummary() {
    // The enabled flag shows the current config even if the samples were taken under an earlier
    // setting.
    boolean enabled = plugin.config().getBoolean("navigation.profiling.enabled", false);
    if (profilingRuns <= 0L) {
      return "GPS profiling: enabled=" + enabled + ", no samples yet.";
    }

    // E.g. 30 ms over 10 runs gives avg=3.000ms; 25 session samples over 10 runs gives
    // avgSessions=2.50. Locale.US keeps the decimal point.
    double avgMs = profilingTotalMs / profilingRuns;
    double avgSessions = profilingSessionSamples / (double) profilingRuns;
    return String.format(Locale.US,
        "GPS profiling: enabled=%s runs=%d last=%.3fms avg=%.3fms max=%.3fms avgSessions=%.2f active=%d spikes=%d",
        enabled,
        profilingRuns,
        profilingLastMs,
        avgMs,
        profilingMaxMs,
        avgSessions,
        sessions.size(),
        profilingSpikeCount);
  }

  /**
   * Clears profiling counters used by {@link #getProfilingSummary()}.
   */
  public void resetProfilingStats() {
    // Zeroing the spike-log timestamp lets the next spike log at once.
    profilingRuns = 0L;
    profilingTotalMs = 0D;
    profilingMaxMs = 0D;
    profilingLastMs = 0D;
    profilingSessionSamples = 0L;
    profilingSpikeCount = 0L;
    profilingElapsedTicks = 0L;
    profilingLastSpikeLogNanos = 0L;
  }

  /**
   * Saves every active session, including those started without a descriptor when one can be
   * derived, and adds each to pendingResume.
   */
  private void persistActiveRoutesOnShutdown() {
    if (!plugin.config().getBoolean("navigation.persist_routes", true)) {
      return;
    }

    for (Map.Entry<UUID, NavigationSession> entry : sessions.entrySet()) {
      UUID playerId = entry.getKey();
      NavigationSession session = entry.getValue();
      RouteDescriptor descriptor = resolveDescriptorForPersistence(playerId, session);
      if (descriptor == null) {
        continue;
      }

      routePersistence.save(playerId, descriptor, session.mode(), session.source());
      pendingResume.put(playerId, new RoutePersistenceService.PersistedRoute(descriptor, session.mode(), session.source()));
    }
  }

  /**
   * Prefers the session's own descriptor; otherwise it snapshots the currently resolved location
   * as a fixed-location descriptor. Returns null, and the route is skipped, when the player is
   * offline or the location has no world.
   */
  private RouteDescriptor resolveDescriptorForPersistence(UUID playerId, NavigationSession session) {
    if (session.descriptor() != null) {
      return session.descriptor();
    }

    Player player = Bukkit.getPlayer(playerId);
    if (player == null || !player.isOnline()) {
      return null;
    }

    Location location = session.locator().resolve(player);
    if (location == null || location.getWorld() == null) {
      return null;
    }

    return RouteDescriptor.location(location);
  }

  /**
   * Config is read again on each run. resolveEvery turns the resolve interval from server ticks
   * into runs: update 20 and resolve 50 give ceil(2.5) = 3 runs; by default it equals the update
   * interval, so it resolves every run.
   */
  private void tick() {
    long ticks = Math.max(1L, plugin.config().getLong("navigation.update_interval_ticks", 20L));
    int resolveEveryTicks = Math.max(1, plugin.config().getInt("navigation.target_resolve_interval_ticks", (int) ticks));
    int resolveEvery = Math.max(1, (int) Math.ceil((double) resolveEveryTicks / ticks));
    double arriveDistance = plugin.config().getDouble("navigation.arrive_distance", 4.0D);
    boolean profilingEnabled = plugin.config().getBoolean("navigation.profiling.enabled", false);
    long startNanos = profilingEnabled ? System.nanoTime() : 0L;

    // The finally block records the sample even when the loop exits through an exception.
    try {
      var iterator = sessions.entrySet().iterator();
      while (iterator.hasNext()) {
        var entry = iterator.next();
        Player player = Bukkit.getPlayer(entry.getKey());
        // Offline players are removed without a stop event or clearing storage, so their saved
        // route can resume on join.
        if (player == null || !player.isOnline()) {
          iterator.remove();
          continue;
        }

        NavigationSession session = entry.getValue();
        // Access is checked again on every run, so revoking a permission stops navigation at the
        // next tick.
        if (!HudAccess.navigation(player, session.locator(), session.descriptor(), session.source())) {
          stopSessionAndCleanup(player, session, iterator, "permission_revoked");
          continue;
        }
        // Incremented before the checks below, which all read the new count.
        session.incrementTick();

        // Quest-driven sessions not aimed at a quest locator refresh about once per 20 server
        // ticks: ceil(20 / ticks) runs, e.g. 1 run at interval 20 and 4 runs at interval 5. The
        // count of 1 forces a refresh on the first run.
        if (session.source().startsWith("betonquest-quest:") && !session.locator().id().startsWith("quest:")) {
          int questRefreshTicks = Math.max(1, (int) Math.ceil(20.0D / ticks));
          if (session.tickCount() == 1 || session.tickCount() % questRefreshTicks == 0) {
            String questId = session.source().substring("betonquest-quest:".length());
            // A missing auto route means the quest no longer offers a route, so the session ends.
            IntegrationManager.AutoRoute route = integrationManager.getAutoRoutes(player).get(questId);
            if (route == null) {
              stopSessionAndCleanup(player, session, iterator, "quest_inactive");
              continue;
            }
            // Swaps the target when the descriptor differs or the colour-stripped display name
            // differs from the locator's.
            boolean changed = !route.descriptor().equals(session.descriptor()) || !ChatColor.stripColor(Color.colorize(route.displayName())).equals(session.locator().displayName());
            if (changed) {
              Optional<TargetLocator> resolvedQuestTarget = integrationManager.resolveAutoRoute(player, route);
              if (resolvedQuestTarget.isEmpty()) {
                stopSessionAndCleanup(player, session, iterator, "target_unavailable");
                continue;
              }
              session.updateQuestTarget(resolvedQuestTarget.get(), route.descriptor());
              if (plugin.config().getBoolean("navigation.persist_routes", true)) {
                routePersistence.save(player.getUniqueId(), route.descriptor(), session.mode(), session.source());
              }
            }
          }
        }

        // Ends party routes once the player no longer shares the party's target.
        if (session.source().equals("hud-party") && !plugin.gui().samePartyTarget(player, session.locator())) {
          stopSessionAndCleanup(player, session, iterator, "party_left");
          continue;
        }

        if (!isWorldAllowed(player.getWorld().getName())) {
          plugin.msg().send(player, "&cNavigation stopped in restricted world.");
          stopSessionAndCleanup(player, session, iterator, "restricted_world");
          continue;
        }
        // May return a cached location; see resolveTargetForTick.
        Location target = resolveTargetForTick(player, session, resolveEvery);
        if (target == null) {
          plugin.msg().send(player, "&cTarget unavailable.");
          stopSessionAndCleanup(player, session, iterator, "target_unavailable");
          continue;
        }
        // Checked every run because a moving target can enter a blocked area.
        if (!isTargetAllowed(player, target)) {
          plugin.msg().send(player, "&cNavigation stopped: target entered blocked area.");
          stopSessionAndCleanup(player, session, iterator, "target_blocked");
          continue;
        }

        // While the target is in another world the session stays open but nothing is rendered and
        // arrival is not checked.
        if (!player.getWorld().equals(target.getWorld())) {
          continue;
        }

        // Arrival is measured to the real target below; the waypoint only steers the compass.
        Location guidanceTarget = resolveGuidanceTarget(player, session, target);

        double distance = player.getLocation().distance(target);
        // Tracked quest sessions stay open on arrival, calling onReached only when
        // markQuestArrival returns true. Other routes finish: feedback and reach event, cleanup,
        // removal and deleting the saved route, with no stop event.
        if (distance <= arriveDistance) {
          if (session.isTrackedQuest()) {
            if (session.markQuestArrival()) {
              onReached(player, session);
            }
            render(player, session, guidanceTarget, distance);
            continue;
          }
          onReached(player, session);
          clearBossBar(player, session);
          clearCompassTarget(player);
          iterator.remove();
          clearPersisted(player.getUniqueId());
          continue;
        }

        render(player, session, guidanceTarget, distance);
        renderTargetMarker(player, target, session, distance);
        playPulseFeedback(player, guidanceTarget, session);
      }
    } finally {
      if (profilingEnabled) {
        // Turns elapsed nanoseconds into milliseconds.
        recordProfilingSample((System.nanoTime() - startNanos) / 1_000_000.0D, ticks);
      }
    }
  }

  /**
   * Adds one run's duration to the totals, counts and optionally logs spikes, and logs a summary
   * once enough server ticks have passed.
   */
  private void recordProfilingSample(double tickMs, long ticks) {
    profilingRuns++;
    profilingLastMs = tickMs;
    profilingTotalMs += tickMs;
    profilingMaxMs = Math.max(profilingMaxMs, tickMs);
    profilingSessionSamples += sessions.size();
    profilingElapsedTicks += ticks;

    // The threshold is never below 0.1 ms; spike warnings are limited to one per 5 seconds of
    // System.nanoTime.
    double spikeThreshold = Math.max(0.1D, plugin.config().getDouble("navigation.profiling.warn_above_ms", 10.0D));
    if (tickMs >= spikeThreshold) {
      profilingSpikeCount++;
      boolean logSpikes = plugin.config().getBoolean("navigation.profiling.log_spikes", false);
      if (logSpikes) {
        long now = System.nanoTime();
        if (profilingLastSpikeLogNanos == 0L || now - profilingLastSpikeLogNanos >= 5_000_000_000L) {
          profilingLastSpikeLogNanos = now;
          plugin.getLogger().warning(String.format(Locale.US,
              "[GPS-Perf] Spike detected: %.3fms (warn threshold %.3fms, active sessions=%d)",
              tickMs,
              spikeThreshold,
              sessions.size()));
        }
      }
    }

    // The window is at least 20 server ticks; e.g. interval 20 with window 1200 logs every 60
    // runs. With reset_after_log off, only the window counter restarts and the totals keep
    // growing.
    int logWindowTicks = Math.max(20, plugin.config().getInt("navigation.profiling.log_interval_ticks", 1200));
    if (profilingElapsedTicks >= logWindowTicks) {
      plugin.getLogger().info("[GPS-Perf] " + getProfilingSummary());
      if (plugin.config().getBoolean("navigation.profiling.reset_after_log", true)) {
        resetProfilingStats();
      } else {
        profilingElapsedTicks = 0L;
      }
    }
  }

  /**
   * Static targets resolve once and keep that location. Others resolve every run when resolveEvery
   * is 1 or less; otherwise they resolve when the cache is empty, the last tick is negative, or
   * resolveEvery runs have passed. E.g. resolveEvery 3, last 0: ticks 1 and 2 reuse the cache,
   * tick 3 resolves.
   */
  private Location resolveTargetForTick(Player player, NavigationSession session, int resolveEvery) {
    if (session.locator() instanceof StaticLocationTarget) {
      Location cached = session.lastResolvedTarget();
      if (cached == null) {
        cached = session.locator().resolve(player);
        session.setLastResolvedTarget(cached);
        session.setLastResolveTick(session.tickCount());
      }
      return cached;
    }

    if (resolveEvery <= 1) {
      Location resolved = session.locator().resolve(player);
      session.setLastResolvedTarget(resolved);
      session.setLastResolveTick(session.tickCount());
      return resolved;
    }

    int lastResolveTick = session.lastResolveTick();
    Location cached = session.lastResolvedTarget();
    boolean needsResolve = cached == null || lastResolveTick < 0 || (session.tickCount() - lastResolveTick) >= resolveEvery;
    if (needsResolve) {
      Location resolved = session.locator().resolve(player);
      session.setLastResolvedTarget(resolved);
      session.setLastResolveTick(session.tickCount());
      return resolved;
    }

    return cached;
  }

  /**
   * Removes through the iterator so the running loop stays valid; callers send any chat message
   * themselves.
   */
  private void stopSessionAndCleanup(Player player, NavigationSession session, Iterator<Map.Entry<UUID, NavigationSession>> iterator, String reason) {
    clearBossBar(player, session);
    clearCompassTarget(player);
    iterator.remove();
    fireStopEvent(player, reason, session);
    clearPersisted(player.getUniqueId());
    betonQuestBridge.onStop(player, reason, session.locator().id());
  }

  /**
   * Only COMPASS mode draws anything here; putIfAbsent keeps the player's original target across
   * repeated calls.
   */
  private void render(Player player, NavigationSession session, Location target, double distance) {
    if (session.mode() == NavigationMode.COMPASS) {
      previousCompassTargets.putIfAbsent(player.getUniqueId(), player.getCompassTarget().clone());
      player.setCompassTarget(target);
    }
  }

  /**
   * Sound and particle names come from config, with built-in fallbacks if unreadable; the reach
   * event and bridge follow the effects.
   */
  private void onReached(Player player, NavigationSession session) {
    String reached = session.locator().displayName();
    plugin.msg().send(player, "&aReached: &f" + reached);
    plugin.msg().send(player, "&aYou reached &f" + reached + "&a.");
    if (plugin.config().getBoolean("effects.sounds", true)) {
      Sound sound = parseSound(plugin.config().getString("effects.reach_sound", "UI_TOAST_CHALLENGE_COMPLETE"), Sound.UI_TOAST_CHALLENGE_COMPLETE);
      player.playSound(player.getLocation(), sound, 1F, 1F);
    }
    if (plugin.config().getBoolean("effects.particles", true)) {
      Particle particle = parseParticle(plugin.config().getString("effects.reach_particle", "TOTEM"), Particle.TOTEM);
      player.getWorld().spawnParticle(particle, player.getLocation().add(0, 1, 0), 40, 0.6D, 0.6D, 0.6D, 0.02D);
    }
    fireReachEvent(player, session);
    betonQuestBridge.onReach(player, session.locator().id());
  }

  /**
   * Only the sound name is configurable; the particle type is fixed.
   */
  private void playStartFeedback(Player player) {
    if (plugin.config().getBoolean("effects.sounds", true)) {
      Sound sound = parseSound(plugin.config().getString("effects.start_sound", "ENTITY_EXPERIENCE_ORB_PICKUP"), Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
      player.playSound(player.getLocation(), sound, 0.8F, 1.2F);
    }
    if (plugin.config().getBoolean("effects.particles", true)) {
      player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1, 0), 12, 0.35D, 0.35D, 0.35D, 0.01D);
    }
  }

  private void playPulseFeedback(Player player, Location target, NavigationSession session) {
    // No route pulse near the player.
  }

  /**
   * The beam runs upward from the target in steps: height 42 and step 2.5 give 17 bursts (offsets
   * 0 to 40) plus a top burst at 42.5. The 0.5 minimum step keeps the loop finite.
   * Player.spawnParticle shows the particles only to this player.
   */
  private void renderTargetMarker(Player player, Location target, NavigationSession session, double distance) {
    if (!isTargetMarkerEnabled(player)) return;
    if (target == null || target.getWorld() == null || !player.getWorld().equals(target.getWorld())) return;

    double minDistance = Math.max(0.0D, plugin.config().getDouble("navigation.target_marker.min_distance_meters", 20.0D));
    if (distance < minDistance) return;

    int interval = Math.max(1, plugin.config().getInt("navigation.target_marker.interval_updates", 2));
    // Draws only on every interval-th run of the session, e.g. every second run with the default
    // of 2.
    if (session.tickCount() % interval != 0) return;

    double beamHeight = Math.max(3.0D, plugin.config().getDouble("navigation.target_marker.beam_height", 42.0D));
    double beamStep = Math.max(0.5D, plugin.config().getDouble("navigation.target_marker.beam_step", 2.5D));
    int beamCount = Math.max(1, plugin.config().getInt("navigation.target_marker.beam_count", 2));
    double beamSpread = Math.max(0.0D, plugin.config().getDouble("navigation.target_marker.beam_spread", 0.05D));

    int topCount = Math.max(1, plugin.config().getInt("navigation.target_marker.top_count", 16));
    double topSpread = Math.max(0.0D, plugin.config().getDouble("navigation.target_marker.top_spread", 0.35D));

    Particle beamParticle = parseParticle(plugin.config().getString("navigation.target_marker.beam_particle", "END_ROD"), Particle.END_ROD);
    Particle topParticle = parseParticle(plugin.config().getString("navigation.target_marker.top_particle", "TOTEM"), Particle.TOTEM);

    double x = target.getX();
    double y = target.getY();
    double z = target.getZ();

    for (double offset = 0.0D; offset <= beamHeight; offset += beamStep) {
      player.spawnParticle(beamParticle, x, y + offset, z, beamCount, beamSpread, 0.02D, beamSpread, 0.0D);
    }
    player.spawnParticle(topParticle, x, y + beamHeight + 0.5D, z, topCount, topSpread, topSpread, topSpread, 0.01D);
  }

  /**
   * Hides the bar and drops the reference, so repeated calls do nothing.
   */
  private void clearBossBar(Player player, NavigationSession session) {
    if (session.bossBar() != null) {
      player.hideBossBar(session.bossBar());
      session.setBossBar(null);
    }
  }

  /**
   * Restores only what render saved; removing the entry keeps a later call from restoring it
   * again.
   */
  private void clearCompassTarget(Player player) {
    if (player == null || player.getWorld() == null) {
      return;
    }

    org.bukkit.Location previous = previousCompassTargets.remove(player.getUniqueId());
    if (previous != null) {
      player.setCompassTarget(previous);
    }
  }

  /**
   * atan2(-dx, dz) gives a bearing in the same convention as Minecraft yaw, where 0 faces +Z and
   * 90 faces -X. Subtracting the player's yaw gives the turn needed, split into 16 sectors of 22.5
   * degrees centred by +11.25: 0 → index 0 "⬆⬆", 90 → 4 "➡➡", -90 → floor(-3.5) = -4, wrapped to
   * 12 "⬅⬅".
   */
  private String getDirectionArrow(Location from, Location to) {
    Vector delta = to.clone().subtract(from).toVector();
    double bearing = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
    double relative = normalizeDegrees(bearing - from.getYaw());
    String[] arrows = {
        "⬆⬆", "⬆↗", "↗↗", "↗➡",
        "➡➡", "➡↘", "↘↘", "↘⬇",
        "⬇⬇", "⬇↙", "↙↙", "↙⬅",
        "⬅⬅", "⬅↖", "↖↖", "↖⬆"
    };
    int index = (int) Math.floor((relative + 11.25D) / 22.5D) % 16;
    if (index < 0) {
      index += 16;
    }
    return arrows[index];
  }

  /**
   * Uses a 1.5-block dead band; e.g. dy 3.6 shows "+4Y", and dy -2.4 shows "-2Y", since the
   * rounded value carries its own minus sign.
   */
  private String getVerticalIndicator(Location from, Location to) {
    double dy = to.getY() - from.getY();
    if (dy > 1.5D) {
      return "&a▲ +" + Math.round(dy) + "Y";
    }
    if (dy < -1.5D) {
      return "&c▼ " + Math.round(dy) + "Y";
    }
    return "&7■ 0Y";
  }

  /**
   * Java's % keeps the sign, so the result is shifted into [-180, 180): 190 becomes -170, -190
   * becomes 170, and exactly 180 becomes -180.
   */
  private double normalizeDegrees(double degrees) {
    double normalized = degrees % 360.0D;
    if (normalized >= 180.0D) {
      normalized -= 360.0D;
    }
    if (normalized < -180.0D) {
      normalized += 360.0D;
    }
    return normalized;
  }

  /**
   * Upper-cases the name; any failure, such as an unknown or null name, returns the fallback.
   */
  private Sound parseSound(String configured, Sound fallback) {
    try {
      return Sound.valueOf(configured.toUpperCase());
    } catch (Exception ex) {
      return fallback;
    }
  }

  private Particle parseParticle(String configured, Particle fallback) {
    try {
      return Particle.valueOf(configured.toUpperCase());
    } catch (Exception ex) {
      return fallback;
    }
  }

  /**
   * World names are matched exactly here, while cuboid world names are compared ignoring case.
   */
  private boolean isTargetAllowed(Player player, Location target) {
    return isWorldAllowed(player.getWorld().getName())
        && isWorldAllowed(target.getWorld().getName())
        && !isInsideBlockedCuboid(target);
  }

  /**
   * With restrictions on, a non-empty allow list works as a whitelist and the deny list is checked
   * after it; an empty allow list allows every world not denied.
   */
  private boolean isWorldAllowed(String worldName) {
    if (!plugin.config().getBoolean("restrictions.enabled", false)) {
      return true;
    }

    List<String> allowed = plugin.config().getStringList("restrictions.allowed_worlds");
    List<String> denied = plugin.config().getStringList("restrictions.denied_worlds");
    if (!allowed.isEmpty() && !allowed.contains(worldName)) {
      return false;
    }
    return !denied.contains(worldName);
  }

  private boolean isInsideBlockedCuboid(Location location) {
    if (!plugin.config().getBoolean("restrictions.enabled", false)) {
      return false;
    }

    org.bukkit.configuration.ConfigurationSection cuboids = plugin.config().getConfigurationSection("restrictions.blocked_cuboids");
    if (cuboids == null) {
      return false;
    }

    // Each cuboid's corners are sorted per axis, so they may be given in any order: min "10,0,10"
    // and max "0,64,0" cover x 0–10, y 0–64, z 0–10, bounds inclusive on block coordinates.
    for (String key : cuboids.getKeys(false)) {
      org.bukkit.configuration.ConfigurationSection cuboid = cuboids.getConfigurationSection(key);
      if (cuboid == null) {
        continue;
      }

      String world = cuboid.getString("world", "");
      if (!location.getWorld().getName().equalsIgnoreCase(world)) {
        continue;
      }

      int[] min = parseTriplet(cuboid.getString("min", "0,0,0"));
      int[] max = parseTriplet(cuboid.getString("max", "0,0,0"));

      int minX = Math.min(min[0], max[0]);
      int maxX = Math.max(min[0], max[0]);
      int minY = Math.min(min[1], max[1]);
      int maxY = Math.max(min[1], max[1]);
      int minZ = Math.min(min[2], max[2]);
      int maxZ = Math.max(min[2], max[2]);

      int x = location.getBlockX();
      int y = location.getBlockY();
      int z = location.getBlockZ();
      if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Non-numeric parts are dropped and the rest move left, missing slots are padded with 0, and
   * values past the third are ignored: "5,abc,7" gives [5, 7, 0].
   */
  private int[] parseTriplet(String value) {
    String[] split = value.split(",");
    List<Integer> out = new ArrayList<>();
    for (String raw : split) {
      try {
        out.add(Integer.parseInt(raw.trim()));
      } catch (NumberFormatException ignored) {
      }
    }
    while (out.size() < 3) {
      out.add(0);
    }
    return new int[]{out.get(0), out.get(1), out.get(2)};
  }

  /**
   * The pending entry is always removed; stored data is cleared only while persistence is on.
   */
  private void clearPersisted(UUID playerId) {
    pendingResume.remove(playerId);
    if (plugin.config().getBoolean("navigation.persist_routes", true)) {
      routePersistence.clear(playerId);
    }
  }

  /**
   * Routes shorter than the threshold, in another world, or with waypoints off steer straight at
   * the target and drop any waypoint. Otherwise the waypoint is recomputed when missing, in
   * another world, reached (within max(2, arrive distance)), or after enough server ticks:
   * interval 20 and refresh 40 mean every 2 runs.
   */
  private Location resolveGuidanceTarget(Player player, NavigationSession session, Location finalTarget) {
    boolean enabled = plugin.config().getBoolean("navigation.long_route_waypoints.enabled", true);
    if (!enabled) {
      session.setWaypoint(null);
      return finalTarget;
    }

    if (!player.getWorld().equals(finalTarget.getWorld())) {
      session.setWaypoint(null);
      return finalTarget;
    }

    double longDistanceThreshold = plugin.config().getDouble("navigation.long_route_waypoints.long_distance_threshold", 250.0D);
    double step = plugin.config().getDouble("navigation.long_route_waypoints.waypoint_step_distance", 120.0D);
    int refreshTicks = plugin.config().getInt("navigation.long_route_waypoints.recalc_interval_ticks", 40);

    double finalDistance = player.getLocation().distance(finalTarget);
    if (finalDistance < longDistanceThreshold || step <= 0.0D) {
      session.setWaypoint(null);
      return finalTarget;
    }

    Location current = session.waypoint();
    boolean needsRecalc = current == null
        || !current.getWorld().equals(player.getWorld())
      || player.getLocation().distance(current) <= Math.max(2.0D, plugin.config().getDouble("navigation.arrive_distance", 4.0D))
        || ((session.tickCount() - session.lastWaypointRecalcTick()) * plugin.config().getInt("navigation.update_interval_ticks", 20)) >= refreshTicks;

    if (needsRecalc) {
      Location newWaypoint = computeWaypoint(player.getLocation(), finalTarget, step);
      session.setWaypoint(newWaypoint);
      session.setLastWaypointRecalcTick(session.tickCount());
      return newWaypoint;
    }

    return current;
  }

  /**
   * Returns the point maxStep blocks along the straight line, e.g. from (0,64,0) toward (300,64,0)
   * with step 120 gives (120,64,0); closer targets are returned as a copy.
   */
  private Location computeWaypoint(Location from, Location finalTarget, double maxStep) {
    Vector delta = finalTarget.toVector().subtract(from.toVector());
    double total = delta.length();
    if (total <= maxStep || total == 0.0D) {
      return finalTarget.clone();
    }
    Vector direction = delta.normalize().multiply(maxStep);
    return from.clone().add(direction);
  }

  private void fireStartEvent(Player player, NavigationMode mode, String source, TargetLocator locator, RouteDescriptor descriptor) {
    Bukkit.getPluginManager().callEvent(new GpsNavigationStartEvent(
        player,
        mode,
        source,
        locator.id(),
        locator.displayName(),
        descriptor
    ));
  }

  /**
   * The event carries the session's mode, source and descriptor as they were at removal.
   */
  private void fireStopEvent(Player player, String reason, NavigationSession session) {
    Bukkit.getPluginManager().callEvent(new GpsNavigationStopEvent(
        player,
        session.mode(),
        session.source(),
        reason,
        session.locator().id(),
        session.locator().displayName(),
        session.descriptor()
    ));
  }

  private void fireReachEvent(Player player, NavigationSession session) {
    Bukkit.getPluginManager().callEvent(new GpsNavigationReachEvent(
        player,
        session.mode(),
        session.source(),
        session.locator().id(),
        session.locator().displayName(),
        session.descriptor()
    ));
  }

  private void fireModeChangeEvent(Player player, NavigationMode oldMode, NavigationMode newMode) {
    Bukkit.getPluginManager().callEvent(new GpsNavigationModeChangeEvent(player, oldMode, newMode));
  }
}
