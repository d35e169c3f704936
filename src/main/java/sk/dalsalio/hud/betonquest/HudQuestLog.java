/*
 * Builds and paints a per-player quest log from BetonQuest data and can route the selected quest
 * through the GPS. A repeating task runs every 10 server ticks. For each online player it loads or
 * reuses the `State` of the current profile, periodically rebuilds that profile's stages from
 * `QuestLogSources` and from journal entries that carry a "Quest name:" line, resolves their
 * destinations, and paints up to five entries as the overlay. BetonQuest journal, objective and
 * tag events coalesce into one scheduled refresh per player. The first time each stage is seen is
 * kept as its accepted time, and that history is written per profile on a single background thread
 * through a temp file and a move.
 */
package sk.dalsalio.hud.betonquest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.bukkit.event.PlayerJournalAddEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerJournalDeleteEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerObjectiveChangeEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerTagAddEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerTagRemoveEvent;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.config.section.multi.MultiConfiguration;
import org.betonquest.betonquest.api.data.PersistentDataHolder;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.reload.ReloadPhase;
import org.betonquest.betonquest.api.text.Text;
import org.betonquest.betonquest.database.PlayerData;
import org.betonquest.betonquest.feature.journal.Pointer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.api.event.GpsNavigationStopEvent;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.nav.NavigationSession;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.protocol.QuestSidebar;
import sk.dalsalio.hud.util.PackHostingSetup;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapScreenPosition;

/**
 * Renders BetonQuest quests in the HUD quest log and routes selected quests through the GPS.
 */
public final class HudQuestLog implements Listener, AutoCloseable {
    /**
     * Captures the rest of the line after "Quest name:" or "Daily Quest name:", also when the name
     * sits on the next line, so "Quest name:\n  Lost Sheep" yields "Lost Sheep"; case-insensitive.
     */
    private static final Pattern TITLE = Pattern.compile("(?im)(?:Daily\\s+)?Quest\\s+name\\s*:[ \\t]*(?:\\R[ \\t]*)?([^\\r\\n]+)");
    /**
     * Matches a "To do:", "Go to:" or "Chest location:" label only at the start of a line,
     * together with its trailing whitespace.
     */
    private static final Pattern TODO = Pattern.compile("(?im)^\\s*(?:To do|Go to|Chest location)\\s*:\\s*");
    private static final Pattern OBJECTIVE = Pattern.compile("(?im)Quest\\s+objective\\s*:\\s*");
    private final DalsalioHUD hud;
    private final BetonQuestApi api;
    private final QuestLogWindow window;
    private final QuestSidebar sidebar;
    private final QuestLogSources sources;
    private final QuestDestinations destinations;
    /**
     * Keyed by player UUID; each value holds the state of the profile that was last loaded for
     * that player and is replaced when the profile changes.
     */
    private final Map<UUID, State> players = new HashMap<>();
    /**
     * Caches for compiled journal texts, keyed by "questPath>path" as built in `render`;
     * `reloadDefinitions` clears both so edited configs take effect.
     */
    private final Map<String, Text> texts = new HashMap<>();
    private final Map<String, InlineText> inlineTexts = new HashMap<>();
    /**
     * Maps a full journal entry id to the GPS quest name of the auto route whose `journal`
     * condition names that entry; stages built from that entry take it as their `gps` value.
     */
    private final Map<String, String> journalRoutes = new HashMap<>();
    /**
     * Problem keys already logged, so each failure is reported once until the next
     * `reloadDefinitions` clears the set.
     */
    private final Set<String> warned = new HashSet<>();
    /**
     * Player UUIDs that already have a refresh scheduled; it is concurrent because `changed` and
     * the scheduled task both touch it.
     */
    private final Set<UUID> refreshQueued = ConcurrentHashMap.newKeySet();
    /**
     * A single thread keeps writes of the same file in order; as a daemon it does not keep the JVM
     * alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dalsalio-quest-log-save");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Newest serialized history per profile UUID that has not been written yet; a later save
     * overwrites the entry, so only the latest content reaches disk.
     */
    private final Map<UUID, String> pendingWrites = new ConcurrentHashMap<>();
    private BukkitTask task;
    /**
     * Counts timer runs of 10 server ticks each, so at 20 TPS `% 2` means about every second, `%
     * 10` every five seconds and `% 120` every minute.
     */
    private int ticks;
    /**
     * Volatile because the reload callback may read it off the main thread.
     */
    private volatile boolean closed;

    /**
     * Listeners are registered and the first definitions are loaded before the timer starts, so
     * the first tick finds caches and routes ready. A BetonQuest reload that fires off the main
     * thread is moved onto it, because `reloadDefinitions` clears maps that the tick reads. The
     * callback checks `closed` since `close` does not remove it.
     */
    public HudQuestLog(final DalsalioHUD hud) throws IOException {
        this.hud = hud;
        api = BetonQuest.getInstance().getBetonQuestApi();
        sources = new QuestLogSources(hud, api, this);
        destinations = new QuestDestinations(api, this, hud);
        window = new QuestLogWindow(hud.getResource("dialogue-widths.properties"));
        sidebar = new QuestSidebar(hud);
        Bukkit.getPluginManager().registerEvents(this, hud);
        api.reloader().register(ReloadPhase.POST, () -> {
            if (closed) {
                return;
            }
            if (Bukkit.isPrimaryThread()) {
                reloadDefinitions();
                return;
            }
            Bukkit.getScheduler().runTask(hud, this::reloadDefinitions);
        });
        reloadDefinitions();
        task = Bukkit.getScheduler().runTaskTimer(hud, this::tick, 20L, 10L);
    }

    /**
     * True only if BetonQuest is enabled and `quest-log.enabled` is not false; a missing key
     * counts as enabled.
     */
    public static boolean available(final DalsalioHUD hud) {
        return Bukkit.getPluginManager().isPluginEnabled("BetonQuest")
                && hud.cfg().getBoolean("quest-log.enabled", true);
    }

    /**
     * Needs the quest-log permission and HUD access, plus the player's stored "quest-log"
     * preference, which falls back to `quest-log.default-visible` (true when unset).
     */
    public static boolean selected(final DalsalioHUD hud, final Player player) {
        return HudAccess.has(player, "dalsalio.hud.questlog")
                && HudAccess.hud(player)
                && hud.storage().preference(player.getUniqueId(), "quest-log", hud.cfg().getBoolean("quest-log.default-visible", true));
    }

    /**
     * Returns the list built by the last refresh, or an empty list for a player without state.
     */
    public List<QuestLogWindow.Entry> entries(final Player player) {
        State state = players.get(player.getUniqueId());
        return state == null ? List.of() : state.entries;
    }

    /**
     * Each hint's location is cloned so callers cannot move the stored location.
     */
    public List<NpcHint> npcHints(final Player player) {
        State state = players.get(player.getUniqueId());
        return state == null ? List.of() : state.hints.stream().map(hint -> new NpcHint(
                hint.key(), hint.location().clone(), hint.title(),
                hint.available(), hint.complete(), hint.incomplete())).toList();
    }

    public boolean tracking(final Player player) {
        State state = players.get(player.getUniqueId());
        return state != null && !state.selected.isEmpty();
    }

    /**
     * Clears only the selection; a running GPS session is left alone.
     */
    public void stopTracking(final Player player) {
        State state = players.get(player.getUniqueId());
        if (state != null) {
            state.selected = "";
            state.lastDestination = "";
        }
    }

    /**
     * Keeps the selection only when the new navigation's source equals the one `syncNavigation`
     * uses for the selected stage: "betonquest-quest:" plus the stage's `gps` value, or its key
     * when `gps` is empty. Any other source, or a selected stage that no longer exists, clears
     * tracking.
     */
    public void navigationStarted(final Player player, final String source) {
        State state = players.get(player.getUniqueId());
        if (state == null || state.selected.isEmpty()) {
            return;
        }
        Stage current = state.stages.stream().filter(stage -> stage.key().equals(state.selected)).findFirst().orElse(null);
        if (current == null || !source.equals("betonquest-quest:" + (current.gps().isEmpty() ? current.key() : current.gps()))) {
            stopTracking(player);
        }
    }

    /**
     * The first refresh makes `stages` current and creates the state, so `state` cannot be null
     * below. Existing navigation is stopped with the "quest-selection" reason, which
     * `navigationStopped` ignores. The new selection is therefore not cleared, and the closing
     * refresh flags the selected entry in the list.
     */
    public void select(final Player player, final String selected) throws Exception {
        HudAccess.require(player, "dalsalio.gps.quests");
        refresh(player);
        State state = players.get(player.getUniqueId());
        if (state.stages.stream().noneMatch(stage -> stage.key().equals(selected))) {
            throw new IllegalArgumentException("This quest is no longer accepted.");
        }
        if (hud.gps().navigation().hasActiveNavigation(player)) {
            hud.gps().navigation().stopNavigation(player, "quest-selection");
        }
        state.selected = selected;
        state.lastDestination = "";
        syncNavigation(player, state);
        if (!state.destinations.containsKey(selected)) {
            player.sendMessage("Quest selected. This stage has no fixed destination; follow its objective in the quest log.");
        }
        refresh(player);
    }

    /**
     * Three cases follow. If the selected stage is gone, any quest navigation is stopped and
     * tracking ends. If the stage has no destination, any quest navigation is stopped but the
     * selection is kept. Otherwise navigation is started, but only when the block target differs
     * from the last one started.
     */
    private void syncNavigation(final Player player, final State state) {
        if (state.selected.isEmpty() || hud.gps() == null) {
            return;
        }
        Stage stage = state.stages.stream().filter(candidate -> candidate.key().equals(state.selected)).findFirst().orElse(null);
        if (stage == null) {
            // Only sessions marked as tracked quests are stopped, so a route the player started by
            // other means keeps running.
            if (hud.gps().navigation().session(player) != null && hud.gps().navigation().session(player).isTrackedQuest()) {
                hud.gps().navigation().stopNavigation(player, "quest-ended");
            }
            stopTracking(player);
            return;
        }
        Location location = state.destinations.get(state.selected);
        if (location == null) {
            NavigationSession session = hud.gps().navigation().session(player);
            if (session != null && session.isTrackedQuest()) {
                hud.gps().navigation().stopNavigation(player, "quest-stage");
            }
            state.lastDestination = "";
            return;
        }
        // Builds a block-level key such as "worldUid|10,64,-3", so moves within one block never
        // restart navigation.
        String destinationKey = location.getWorld().getUID() + "|" + location.getBlockX() + ","
                + location.getBlockY() + "," + location.getBlockZ();
        NavigationSession session = hud.gps().navigation().session(player);
        // This session already uses this stage's locator, which reads the live destination on each
        // resolve, so only the remembered key needs updating.
        if (session != null && session.locator().id().equals("quest:" + stage.key())) {
            // Follow a moved BetonQuest target.
            state.lastDestination = destinationKey;
            return;
        }
        if (destinationKey.equals(state.lastDestination)) {
            return;
        }
        String key = stage.key();
        // The locator looks the destination up in `players` by stage key at each resolve, so it
        // follows targets updated by later refreshes. It returns a clone, or null once the
        // player's state is gone or the stage has no destination.
        TargetLocator locator = new TargetLocator() {
            @Override
            public String id() {
                return "quest:" + key;
            }

            @Override
            public String displayName() {
                return stage.title();
            }

            @Override
            public Location resolve(final Player resolvedPlayer) {
                State resolvedState = players.get(resolvedPlayer.getUniqueId());
                Location resolvedLocation = resolvedState == null ? null : resolvedState.destinations.get(key);
                return resolvedLocation == null ? null : resolvedLocation.clone();
            }
        };
        // `lastDestination` is set only when the start succeeds, so a failed start is tried again
        // on the next sync.
        if (hud.gps().navigation().startNavigation(player, locator, NavigationMode.HUD,
                "betonquest-quest:" + (stage.gps().isEmpty() ? key : stage.gps()), RouteDescriptor.location(location))) {
            state.lastDestination = destinationKey;
        }
    }

    /**
     * The config is read from the GPS section `betonquest.auto_routes`. For each positive
     * "betonquest:" condition whose instruction is "journal <entry>", that entry's full id is
     * mapped to the route's `quest` value, or to the route name when `quest` is unset. For
     * example, a condition whose instruction is "journal started" ties the `started` entry to that
     * route.
     */
    public void reloadDefinitions() {
        texts.clear();
        inlineTexts.clear();
        journalRoutes.clear();
        warned.clear();
        sources.reload();
        destinations.reload();
        if (hud.gps() == null) {
            return;
        }
        ConfigurationSection autoRoutes = hud.gps().config().getConfigurationSection("betonquest.auto_routes");
        if (autoRoutes == null) {
            return;
        }
        for (String routeName : autoRoutes.getKeys(false)) {
            ConfigurationSection route = autoRoutes.getConfigurationSection(routeName);
            if (route == null) {
                continue;
            }
            for (String condition : route.getStringList("conditions")) {
                // Only conditions with the "betonquest:" prefix are used; negated "betonquest:!"
                // ones are skipped.
                if (!condition.startsWith("betonquest:") || condition.startsWith("betonquest:!")) {
                    continue;
                }
                try {
                    ConditionIdentifier id = api.identifiers().getFactory(ConditionIdentifier.class)
                            .parseIdentifier(null, condition.substring("betonquest:".length()));
                    String[] args = id.getPackage().getConfig().getString("conditions." + id.get(), "")
                            .trim().split("\\s+");
                    if (args.length >= 2 && args[0].equalsIgnoreCase("journal")) {
                        JournalEntryIdentifier entry = api.identifiers().getFactory(JournalEntryIdentifier.class)
                                .parseIdentifier(id.getPackage(), args[1]);
                        journalRoutes.put(entry.getFull(), route.getString("quest", routeName));
                    }
                } catch (Exception ex) {
                    warn("route:" + routeName, ex);
                }
            }
        }
    }

    /**
     * A plain string value is compiled once as a component argument and cached as an `InlineText`.
     * Any other value is read as a translation section and cached as a `Text`. Both paths resolve
     * for the given profile and return cleaned plain text.
     */
    String render(final QuestPackage qp, final String path, final Profile profile) throws QuestException {
        String key = qp.getQuestPath() + ">" + path;
        if (qp.getConfig().get(path) instanceof String content) {
            InlineText text = inlineTexts.get(key);
            if (text == null) {
                Argument<Component> component = api.instructions().createForArgument(qp, content).component().get();
                text = onlineProfile -> clean(PlainTextComponentSerializer.plainText()
                        .serialize(component.getValue(onlineProfile)));
                inlineTexts.put(key, text);
            }
            return text.read(profile);
        }
        Text text = texts.get(key);
        if (text == null) {
            text = api.instructions().createSection(qp, qp.getConfig())
                    .read().value(path.split("\\.")).translationSection().get().getValue(profile);
            texts.put(key, text);
        }
        return clean(PlainTextComponentSerializer.plainText().serialize(text.asComponent(profile)));
    }

    /**
     * Turns literal "\n" sequences into newlines and strips & or § color and format codes and the
     * ► ◄ markers. CR becomes LF and the ends are trimmed, so "&aHello\nWorld" becomes "Hello" and
     * "World" on two lines.
     */
    public static String clean(final String text) {
        return text.replace("\\n", "\n").replaceAll("(?i)[&§][0-9A-FK-ORX]", "")
                .replace("►", "").replace("◄", "").replace('\r', '\n').strip();
    }

    /**
     * Returns null when no "Quest name:" line exists; `stages` then skips that journal entry.
     */
    public static String title(final String text) {
        Matcher matcher = TITLE.matcher(text);
        return matcher.find() ? matcher.group(1).strip() : null;
    }

    /**
     * Takes everything after the first matching label, including later lines, and collapses all
     * whitespace to single spaces. "Quest name: A\nTo do: Talk to\n the smith" gives "Talk to the
     * smith"; text without any label is returned whole after collapsing.
     */
    public static String objective(final String text) {
        Matcher todo = TODO.matcher(text);
        String value;
        if (todo.find()) {
            value = text.substring(todo.end());
        } else {
            Matcher objective = OBJECTIVE.matcher(text);
            value = objective.find() ? text.substring(objective.end()) : text;
        }
        return value.replaceAll("\\s+", " ").strip();
    }

    /**
     * One history file per profile UUID, not per player.
     */
    private Path file(final UUID profile) {
        return hud.getDataFolder().toPath().resolve("quest-log-history").resolve(profile + ".yml");
    }

    /**
     * The cached state is reused only while the player stays on the same profile; on a switch, the
     * old profile's history is queued for saving before the new one loads. History keys are
     * Base64url-encoded stage keys, which keeps characters such as '.' (Bukkit's path separator)
     * out of YAML paths. Keys that fail to decode are skipped.
     */
    private State state(final Player player, final Profile profile) {
        State state = players.get(player.getUniqueId());
        if (state != null && state.profile.equals(profile.getProfileUUID())) {
            return state;
        }
        if (state != null) {
            save(state);
        }
        state = new State();
        state.profile = profile.getProfileUUID();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file(state.profile).toFile());
        for (String encoded : data.getKeys(false)) {
            try {
                String key = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
                state.order.put(key, new Stamp(data.getLong(encoded)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        players.put(player.getUniqueId(), state);
        return state;
    }

    /**
     * Stages from `sources` are put in first, and journal entries those sources claimed are
     * skipped. Each other journal entry becomes a stage only if its rendered text has a "Quest
     * name:" line. The LinkedHashMap keeps source stages ahead of journal stages.
     */
    private List<Stage> stages(final Player player, final Profile profile) throws Exception {
        Map<String, Stage> result = new LinkedHashMap<>();
        PersistentDataHolder data = api.persistence().of(profile);
        Map<String, Pointer> journal = new HashMap<>();
        // Journal pointers are read only when the holder is a `PlayerData`; the entries are copied
        // before iterating. Otherwise the map stays empty and only source stages appear.
        if ((Object) data instanceof PlayerData playerData) {
            for (Pointer pointer : List.copyOf(playerData.getEntries())) {
                journal.put(pointer.pointer().getFull(), pointer);
            }
        }
        Set<String> collectedEntryIds = sources.claimed();
        for (Stage stage : sources.read(profile, journal)) {
            result.put(stage.key(), stage);
        }
        for (Pointer pointer : journal.values()) {
            if (collectedEntryIds.contains(pointer.pointer().getFull())) {
                continue;
            }
            try {
                JournalEntryIdentifier id = pointer.pointer();
                String journalText = render(id.getPackage(), "journal." + id.get(), profile);
                String fallbackTitle = title(journalText);
                if (fallbackTitle == null) {
                    continue;
                }
                MultiConfiguration config = id.getPackage().getConfig();
                // The raw title is the configured string, or for a localized section the first
                // language value that is a string. It is used for the key, while the shown title
                // stays the rendered `fallbackTitle`.
                String rawTitle = config.getString("journal." + id.get());
                if (rawTitle == null) {
                    var section = config.getConfigurationSection("journal." + id.get());
                    if (section != null) {
                        for (String localizedKey : section.getKeys(false)) {
                            rawTitle = section.getString(localizedKey);
                            if (rawTitle != null) {
                                break;
                            }
                        }
                    }
                }
                String displayTitle = rawTitle == null ? fallbackTitle :
                        Objects.requireNonNullElse(title(clean(rawTitle)), fallbackTitle);
                // Journal entries of one quest share a stage keyed by the package and the configured title.
                String key = id.getPackage().getQuestPath() + ">title:" + displayTitle.toLowerCase(Locale.ROOT);
                String route = journalRoutes.getOrDefault(id.getFull(), "");
                Stage existing = result.get(key);
                // Several entries of one quest share a key, and the one with the newest timestamp
                // supplies the objective. An equal timestamp does not skip, so the entry iterated
                // later replaces the earlier one.
                if (existing != null && existing.timestamp() > pointer.timestamp()) {
                    continue;
                }
                // A journal-built stage lists only this entry in `journals`, with no objectives
                // and an empty compass value.
                result.put(key, new Stage(key, fallbackTitle, objective(journalText),
                        pointer.timestamp(), route, List.of(), List.of(id.getFull()), ""));
            } catch (Exception ex) {
                warn("journal:" + pointer.pointer().getFull(), ex);
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Definitions are reloaded first, then each online player is refreshed and painted, and
     * finally dirty histories are saved.
     */
    private void tick() {
        if (closed) {
            return;
        }
        ticks++;
        if (ticks % 120 == 0) {
            reloadDefinitions();
        }
        boolean available = PackHostingSetup.ready() && available(hud);
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                // Hides the overlay while the player's resource pack is not ready or the pack load
                // guard is still waiting for them.
                if (!PackHostingSetup.ready(player) || hud.packLoadGuard() != null && hud.packLoadGuard().isWaiting(player)) {
                    hide(player);
                    continue;
                }
                OnlineProfile profile = api.profiles().getProfile(player);
                State state = state(player, profile);
                // Refreshes every second run, or on every run while the list is empty so a new
                // player's log fills quickly.
                if (ticks % 2 == 0 || state.entries.isEmpty()) {
                    refresh(player, state, profile);
                }
                boolean active = available && selected(hud, player)
                        && hud.storage().preference(player.getUniqueId(), "hud", true);
                sidebar.hide(player, active);
                Minimap map = hud.getPlayerMinimap(player);
                // The window is pushed left only when the minimap sits on the right: size ordinal
                // plus one, plus three with coordinates shown. A size of ordinal 1 with
                // coordinates gives 5.
                int right = map == null || map.screenPosition() != MinimapScreenPosition.RIGHT ? 0
                        : map.size().ordinal() + 1 + (map.coordinatesEnabled() ? 3 : 0);
                // Paints nothing when the log is off, during a conversation (the
                // "dalsalio.conversation" metadata) or while the fullscreen minimap is open;
                // otherwise it paints the first five entries of the newest-first list.
                Component rendered = !active || player.hasMetadata("dalsalio.conversation")
                        || hud.getFullscreenMinimap(player) != null ? Component.empty()
                        : window.render(state.entries.subList(0, Math.min(5, state.entries.size())),
                                right, hud.storage().questLogSize(player.getUniqueId()));
                // The overlay is sent only when the component changed, so an unchanged log is not
                // resent every run.
                if (!rendered.equals(state.painted)) {
                    state.painted = rendered;
                    hud.renderer().setQuestLogOverlay(player, rendered);
                }
            } catch (Exception | LinkageError ex) {
                hide(player);
                warn("player:" + player.getUniqueId(), ex);
            }
        }
        // Periodically write changed quest-log history.
        if (ticks % 10 == 0) {
            for (State state : players.values()) {
                if (state.dirty) {
                    save(state);
                }
            }
        }
    }

    public void refresh(final Player player) throws Exception {
        OnlineProfile profile = api.profiles().getProfile(player);
        refresh(player, state(player, profile), profile);
    }

    /**
     * `destinations.begin()` runs before any `target` call of this pass. Destinations are resolved
     * before `syncNavigation`, so navigation always sees this pass's targets. Entries are built
     * last, newest accepted first.
     */
    private void refresh(final Player player, final State state, final Profile profile) throws Exception {
        List<Stage> stages = stages(player, profile);
        long now = System.currentTimeMillis();
        Set<String> present = new HashSet<>();
        List<QuestLogWindow.Entry> entries = new ArrayList<>();
        state.stages = stages;
        destinations.begin();
        Set<String> activeObjectives = new HashSet<>();
        Set<String> activeJournals = new HashSet<>();
        for (Objective objective : api.objectives().manager().getForProfile(profile)) {
            activeObjectives.add(objective.getObjectiveID().getFull());
        }
        if ((Object) api.persistence().of(profile) instanceof PlayerData data) {
            for (Pointer pointer : List.copyOf(data.getEntries())) {
                activeJournals.add(pointer.pointer().getFull());
            }
        }
        Map<String, Location> resolvedDestinations = new HashMap<>();
        Map<String, IntegrationManager.AutoRoute> routes = hud.gps() == null ? Map.of()
                : hud.gps().navigation().integrations().getAutoRoutes(player);
        for (Stage stage : stages) {
            // When BetonQuest gives no target and the stage has a `gps` name, the first auto route
            // whose source matches is used. The search stops at that route even if it resolves to
            // nothing.
            Location target = destinations.target(stage, profile, activeObjectives, activeJournals);
            if (target == null && !stage.gps().isEmpty()) {
                for (IntegrationManager.AutoRoute route : routes.values()) {
                    if (!route.source().equals("betonquest-quest:" + stage.gps())) {
                        continue;
                    }
                    Optional<TargetLocator> locator = hud.gps().navigation().integrations()
                            .resolveAutoRoute(player, route);
                    if (locator.isPresent()) {
                        target = locator.get().resolve(player);
                    }
                    break;
                }
            }
            // Targets without a world are dropped, so `state.destinations` only holds locations
            // whose world is set.
            if (target != null && target.getWorld() != null) {
                resolvedDestinations.put(stage.key(), target.clone());
            }
        }
        state.destinations = Map.copyOf(resolvedDestinations);
        state.hints = destinations.hints(profile, activeObjectives, activeJournals);
        syncNavigation(player, state);
        NavigationSession active = hud.gps() == null ? null : hud.gps().navigation().session(player);
        // GPS name of the quest being navigated, taken from the session source after the
        // "betonquest-quest:" prefix; its entry is flagged as selected too.
        String activeSource = active == null || !active.isTrackedQuest() ? ""
                : active.source().substring("betonquest-quest:".length());
        for (Stage stage : stages) {
            present.add(stage.key());
            Stamp stamp = state.order.get(stage.key());
            if (stamp == null) {
                // The first sighting fixes the accepted time, and a future timestamp is clamped to
                // now: a timestamp of now+5000 is stored as now.
                long accepted = Math.min(now, stage.timestamp());
                stamp = new Stamp(accepted);
                state.order.put(stage.key(), stamp);
                state.dirty = true;
            }
            // A stage that reappears inside the grace period keeps its original accepted time.
            stamp.missing = 0L;
            entries.add(new QuestLogWindow.Entry(stage.key(), stage.title(), stage.objective(),
                    stamp.accepted, stage.key().equals(state.selected)
                            || !activeSource.isEmpty() && activeSource.equals(stage.gps())));
        }
        // Forget stages that have been missing for at least three seconds.
        for (var iterator = state.order.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (present.contains(entry.getKey())) {
                continue;
            }
            // `missing` is set to the first refresh that no longer sees the stage. A stage first
            // missed at t=10000 is still kept at 12000 and removed at 13000.
            if (entry.getValue().missing == 0L) {
                entry.getValue().missing = now;
            }
            if (now - entry.getValue().missing >= 3000L) {
                iterator.remove();
                state.dirty = true;
            }
        }
        // Newest accepted first; equal times fall back to key order so the list is stable between
        // runs.
        entries.sort(Comparator.comparingLong(QuestLogWindow.Entry::accepted).reversed()
                .thenComparing(QuestLogWindow.Entry::key));
        state.entries = List.copyOf(entries);
    }

    /**
     * Resetting `painted` makes the next tick resend the overlay even when it renders the same
     * component as before.
     */
    private void hide(final Player player) {
        sidebar.hide(player, false);
        State state = players.get(player.getUniqueId());
        if (state != null) {
            state.painted = Component.empty();
        }
        hud.renderer().setQuestLogOverlay(player, Component.empty());
    }

    /**
     * Coalesces bursts of events: only the first event queues a task until that task runs. The
     * task removes the mark before refreshing, so an event during the refresh queues another. The
     * refresh runs on the main thread and is skipped once closed, for offline players or while the
     * log is unavailable.
     */
    private void changed(final Profile profile) {
        UUID player = profile.getPlayerUUID();
        if (closed || !refreshQueued.add(player)) {
            return;
        }
        Bukkit.getScheduler().runTask(hud, () -> {
            refreshQueued.remove(player);
            Player online = Bukkit.getPlayer(player);
            if (closed || online == null || !available(hud)) {
                return;
            }
            try {
                refresh(online);
            } catch (Exception ex) {
                warn("refresh:" + player, ex);
            }
        });
    }

    @EventHandler
    public void journal(final PlayerJournalAddEvent event) {
        changed(event.getProfile());
    }

    @EventHandler
    public void journal(final PlayerJournalDeleteEvent event) {
        changed(event.getProfile());
    }

    @EventHandler
    public void objective(final PlayerObjectiveChangeEvent event) {
        changed(event.getProfile());
    }

    @EventHandler
    public void tag(final PlayerTagAddEvent event) {
        changed(event.getProfile());
    }

    @EventHandler
    public void tag(final PlayerTagRemoveEvent event) {
        changed(event.getProfile());
    }

    /**
     * Stops for arrival or issued by this class (stage change, new selection) keep the selection;
     * any other stop reason ends tracking.
     */
    @EventHandler
    public void navigationStopped(final GpsNavigationStopEvent event) {
        if (!Set.of("arrived", "quest-stage", "quest-selection").contains(event.getReason())) {
            stopTracking(event.getPlayer());
        }
    }

    /**
     * The YAML is built and `dirty` cleared on the calling thread. If content for this profile is
     * already pending, it is only replaced and the worker already queued writes the newer text.
     * Otherwise a task drains `pendingWrites` for this profile until it is empty.
     */
    private void save(final State state) {
        YamlConfiguration data = new YamlConfiguration();
        state.order.forEach((key, stamp) -> data.set(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(key.getBytes(StandardCharsets.UTF_8)), stamp.accepted));
        state.dirty = false;
        UUID profile = state.profile;
        String content = data.saveToString();
        if (pendingWrites.put(profile, content) != null) {
            return;
        }
        writer.execute(() -> {
            String current;
            while ((current = pendingWrites.remove(profile)) != null) {
                try {
                    Path destination = file(profile);
                    Files.createDirectories(destination.getParent());
                    // The content goes to a temp file in the target folder first, so a failed
                    // write leaves the old history intact. The move is atomic where the file
                    // system supports it.
                    Path temporary = Files.createTempFile(destination.getParent(), profile.toString(), ".tmp");
                    try {
                        Files.writeString(temporary, current, StandardCharsets.UTF_8);
                        try {
                            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException ex) {
                            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } finally {
                        // Removes the temp file when the write or move failed; after a successful
                        // move it no longer exists.
                        Files.deleteIfExists(temporary);
                    }
                } catch (Exception ex) {
                    hud.getLogger().warning("Cannot save quest-log history: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Logs the first failure per key only; later failures with the same key stay silent until
     * `reloadDefinitions`.
     */
    void warn(final String key, final Throwable throwable) {
        if (warned.add(key)) {
            hud.getLogger().warning("Quest log skipped " + key + ": " + throwable.getMessage());
        }
    }

    /**
     * Drops the player's state and queues its history, so a returning player reloads it from disk.
     */
    @EventHandler
    public void quit(final PlayerQuitEvent event) {
        State state = players.remove(event.getPlayer().getUniqueId());
        if (state != null) {
            save(state);
        }
    }

    /**
     * Runs at most once. It stops the timer, clears overlays, unregisters listeners and queues
     * saves of all states. It then waits up to five seconds for queued writes, which still run
     * after `shutdown`.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (task != null) {
            task.cancel();
        }
        Bukkit.getOnlinePlayers().forEach(this::hide);
        sidebar.close();
        HandlerList.unregisterAll(this);
        players.values().forEach(this::save);
        players.clear();
        writer.shutdown();
        try {
            if (!writer.awaitTermination(5L, TimeUnit.SECONDS)) {
                hud.getLogger().warning("Quest-log history save is still finishing.");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @FunctionalInterface
    private interface InlineText {
        String read(Profile profile) throws QuestException;
    }

    /**
     * `accepted` is the first time the stage was seen, in milliseconds; `missing` is 0 while the
     * stage is present, else the time it was first missed.
     */
    private static final class Stamp {
        long accepted;
        long missing;

        Stamp(final long accepted) {
            this.accepted = accepted;
        }
    }

    /**
     * Per-profile data: `order` is the saved history, `entries`, `stages`, `destinations` and
     * `hints` are rebuilt by each refresh, and `painted` is the last overlay sent.
     */
    private static final class State {
        UUID profile;
        final Map<String, Stamp> order = new HashMap<>();
        List<QuestLogWindow.Entry> entries = List.of();
        List<Stage> stages = List.of();
        Map<String, Location> destinations = Map.of();
        List<QuestDestinations.Hint> hints = List.of();
        String selected = "";
        String lastDestination = "";
        Component painted = Component.empty();
        boolean dirty;
    }

    /**
     * The short constructor leaves objectives and journals empty and compass blank, as for a stage
     * without linked ids.
     */
    record Stage(String key, String title, String objective, long timestamp,
                 String gps, List<String> objectives, List<String> journals, String compass) {
        Stage(final String key, final String title, final String objective,
              final long timestamp, final String gps) {
            this(key, title, objective, timestamp, gps, List.of(), List.of(), "");
        }
    }

    /**
     * Hint data handed out by `npcHints`; its location is a copy of the stored one.
     */
    public record NpcHint(String key, Location location, String title, boolean available,
                          boolean complete, boolean incomplete) {
    }
}
