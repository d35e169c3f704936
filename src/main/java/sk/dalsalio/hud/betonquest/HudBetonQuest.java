/*
 * Connects the HUD plugin to BetonQuest. register() loads the IntegrationService, and its enable
 * callback registers the "enohud" action parser, the "enohud" condition parser and the
 * "enohud_marker" objective factory. The postEnable hook then calls start() and the disable hook
 * calls close(). Parsers read instruction elements once, when the instruction is loaded, and
 * return wrappers. Each wrapper resolves its arguments per profile and runs on the primary thread,
 * but only for online players. start() creates the quest log and a repeating task that ticks
 * snapshots of the objectives set; close() tears down conversations, the log, the task, objectives
 * and the BetonQuest-owned markers.
 */
package sk.dalsalio.hud.betonquest;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.integration.IntegrationService;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.action.PlayerAction;
import org.betonquest.betonquest.api.quest.condition.PlayerCondition;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.gps.api.GpsTargetType;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.party.PartyMapTracker;
import sk.dalsalio.partyhud.party.Party;

/** BetonQuest actions, conditions, and quest-owned HUD marker objectives. */
public final class HudBetonQuest implements AutoCloseable {
    final DalsalioHUD hud;
    /**
     * Insertion-ordered set of live marker objectives. The tick task and close() both iterate over
     * List.copyOf snapshots, so the set can change while objectives are ticked or closed without a
     * ConcurrentModificationException.
     */
    final Set<QuestMarkerObjective> objectives = new LinkedHashSet<>();
    /**
     * Repeating tick task; a non-null value also acts as the "already started" guard in start().
     */
    private BukkitTask task;
    /**
     * Set only inside the enable callback, so start() does nothing if BetonQuest never enabled
     * this integration.
     */
    private boolean registered;
    private final HudConversations conversations;
    /**
     * Null until start() builds it, and still null if construction fails; close() resets it so a
     * later start() can create it again.
     */
    private HudQuestLog questLog;

    /**
     * May return null when the quest log failed to build or the integration is not running.
     */
    public HudQuestLog questLog() { return questLog; }
    /** Stops a player's active BetonQuest conversation. */
    public boolean cancelConversation(Player player) {
        return conversations.cancel(player);
    }

    public HudBetonQuest(DalsalioHUD hud) {
        this.hud = hud;
        conversations = new HudConversations(hud);
    }

    /**
     * Throws IllegalStateException when BetonQuest's service is not registered. A failure to hook
     * conversations is only logged, and actions, conditions and objectives stay registered.
     */
    public void register() {
        IntegrationService service = Bukkit.getServicesManager().load(IntegrationService.class);
        if (service == null) throw new IllegalStateException("BetonQuest IntegrationService is unavailable");
        service.withPolicies().builder().enable(api -> {
            api.actions().registry().register("enohud", this::parseAction);
            api.conditions().registry().register("enohud", this::parseCondition);
            api.objectives().registry().register("enohud_marker",
                    (instruction, objectiveService) -> new QuestMarkerObjective(this, instruction, objectiveService));
            // Set before the conversation hook so that an exception there cannot stop start() from
            // running later.
            registered = true;
            try {
                conversations.register();
            } catch (RuntimeException | LinkageError e) {
                hud.getLogger().warning("BQ conversation window unavailable; keeping original dialogue: "
                        + e.getMessage());
            }
        }).postEnable(api -> start()).disable(this::close).integrate(hud);
    }

    /** Starts the HUD-owned services once registered and the HUD API is available. */
    public void start() {
        // Repeated calls do nothing while the task exists. It also waits for the HUD to be enabled
        // and its API to exist, because the tick task and markers depend on them.
        if (!registered || task != null || !hud.isEnabled() || hud.api() == null) return;
        conversations.start();
        if (questLog == null) {
            try {
                questLog = new HudQuestLog(hud);
            } catch (Exception | LinkageError e) {
                hud.getLogger().warning("Quest log unavailable: " + e.getMessage());
            }
        }
        // First tick after 1 server tick, then every 10 ticks, which is half a second at the
        // standard 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimer(hud,
                () -> { for (QuestMarkerObjective objective : List.copyOf(objectives)) objective.tick(); }, 1L, 10L);
        hud.getLogger().info("BetonQuest HUD actions, conditions and quest-owned markers enabled.");
    }

    /**
     * Markers are stored under BetonQuest as owner; requireNonNull throws NullPointerException if
     * that plugin is not loaded.
     */
    Plugin owner() { return Objects.requireNonNull(Bukkit.getPluginManager().getPlugin("BetonQuest")); }
    /**
     * nameUUIDFromBytes builds a name-based UUID, so the same key always yields the same id: "bq-"
     * followed by a 36-character UUID string.
     */
    static String markerId(String key) {
        return "bq-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Scoping by quest package path keeps equal names in different packages apart. Within one
     * package, marker actions and the marker condition build the same id, so the condition sees
     * markers the action added.
     */
    private String actionMarkerId(Instruction instruction, String name) {
        return markerId(instruction.getPackage().getQuestPath() + ">manual>" + name);
    }

    /**
     * The first element picks the sub-command without regard to case. Arguments are parsed here,
     * so a malformed instruction fails at load time, while their values are resolved per profile
     * when the action runs.
     */
    private PlayerAction parseAction(Instruction instruction) throws QuestException {
        String name = instruction.nextElement().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "menu" -> { Argument<String> menuName = instruction.string().get();
                yield action((profile, player) -> hud.api().openMenu(player, menuName.getValue(profile))); }
            case "set" -> { Argument<String> key = instruction.string().get();
                Argument<String> value = instruction.string().get();
                yield action((profile, player) -> hud.api().setSetting(player,
                        key.getValue(profile), value.getValue(profile))); }
            case "gps" -> gpsAction(instruction);
            case "marker" -> markerAction(instruction);
            case "dungeon" -> {
                // Unlike the action name, "start" is matched case-sensitively.
                if (!instruction.nextElement().equals("start")) throw new QuestException("Dungeon action: start");
                Argument<String> dungeon = instruction.string().get();
                yield action((profile, player) -> hud.dungeons().start(player, dungeon.getValue(profile))); }
            case "party" -> {
                String subAction = instruction.nextElement().toLowerCase(Locale.ROOT);
                // The sub-action is checked at load time, so an unknown one such as "rename" fails
                // before any player triggers it.
                if (!Set.of("create", "join", "invite", "leave", "disband", "promote", "kick").contains(subAction))
                    throw new QuestException("Unknown party action");
                // Both are optional, defaulting to an empty target and a public party.
                Argument<String> target = instruction.string().get("target", "");
                Argument<String> type = instruction.string().get("type", "public");
                yield action((profile, player) -> {
                    // Disband through the party service after checking the leader;
                    // all other actions go through the party command.
                    if (subAction.equals("disband")) {
                        Party party = hud.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                        if (party == null) return;
                        if (!party.getLeader().equals(player.getUniqueId()))
                            throw new QuestException("Only the party leader can disband the party");
                        hud.getPartyService().disbandParty(party);
                        return;
                    }
                    // "create" passes the party type and every other sub-action passes the target.
                    // Example: "party invite target:Steve" runs partyCommand(player, "invite
                    // Steve"), while "party leave" has an empty target and sends just "leave".
                    String argument = subAction.equals("create") ? type.getValue(profile) : target.getValue(profile);
                    if (subAction.equals("create") && !Set.of("public", "private").contains(argument))
                        throw new QuestException("Party type: public or private");
                    // Checked at execution because the target can differ per profile; it must be 1
                    // to 16 letters, digits or underscores.
                    if (Set.of("join", "invite", "promote", "kick").contains(subAction)
                            && !argument.matches("[A-Za-z0-9_]{1,16}"))
                        throw new QuestException("Party target must be an online player name");
                    hud.partyCommand(player, subAction + (argument.isEmpty() ? "" : " " + argument));
                }); }
            case "resource" -> {
                // Unlike the action name, the operation is case-sensitive: "Set" is rejected.
                String operation = instruction.nextElement();
                if (!Set.of("set", "add").contains(operation)) throw new QuestException("Resource operation: set or add");
                Argument<String> resourceName = instruction.string().get();
                Argument<Number> amount = instruction.number().get();
                yield action((profile, player) -> ResourceActions.resource(player, operation,
                        resourceName.getValue(profile), amount.getValue(profile).doubleValue())); }
            case "stat" -> {
                Argument<String> stat = instruction.string().get();
                // inRange bounds the value when the argument is built; stat() checks it again and
                // also requires a whole number.
                Argument<Number> value = instruction.number().inRange(0, 100_000).get();
                yield action((profile, player) -> ResourceActions.stat(player,
                        stat.getValue(profile), value.getValue(profile))); }
            default -> throw new QuestException("Unknown enohud action: " + name);
        };
    }

    /**
     * "stop", "here" and "start" are handled explicitly. Any other mode is taken as a
     * GpsTargetType constant name, so "npc" maps to NPC and an unknown word fails at load.
     */
    private PlayerAction gpsAction(Instruction instruction) throws QuestException {
        String mode = instruction.nextElement().toLowerCase(Locale.ROOT);
        if (mode.equals("stop"))
            return action((profile, player) -> hud.gps().api().stopNavigation(player, "quest"));
        // The x, y and z coordinates are placed in whatever world the player is in when the action
        // runs.
        if (mode.equals("here")) {
            Argument<Number> x = instruction.number().get(),
                    y = instruction.number().get(), z = instruction.number().get();
            return action((profile, player) -> {
                Location location = new Location(player.getWorld(), x.getValue(profile).doubleValue(),
                        y.getValue(profile).doubleValue(), z.getValue(profile).doubleValue());
                // A false return from startNavigation becomes a QuestException, so BetonQuest sees
                // that the action failed.
                if (!hud.gps().api().startNavigation(player, RouteDescriptor.location(location),
                        hud.gps().api().getPlayerMode(player), "betonquest"))
                    throw new QuestException("GPS could not start for this destination");
            });
        }
        if (mode.equals("start")) {
            Argument<Location> destination = instruction.location().get();
            return action((profile, player) -> {
                if (!hud.gps().api().startNavigation(player, RouteDescriptor.location(
                        destination.getValue(profile)), hud.gps().api().getPlayerMode(player), "betonquest"))
                    throw new QuestException("GPS could not start for this destination");
            });
        }
        GpsTargetType type;
        try {
            type = GpsTargetType.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new QuestException("GPS action: start, player, poi, npc, mob or stop", e);
        }
        Argument<String> target = instruction.string().get();
        return action((profile, player) -> { if (!hud.gps().api().startNavigation(player, type,
                target.getValue(profile))) throw new QuestException("GPS target unavailable"); });
    }

    private PlayerAction markerAction(Instruction instruction) throws QuestException {
        // The mode is case-sensitive. The id is read before the mode check, so both "add" and
        // "remove" take the id as their next argument.
        String mode = instruction.nextElement();
        Argument<String> id = instruction.string().get();
        if (mode.equals("remove"))
            return action((profile, player) -> hud.api().removeMarker(owner(), player,
                    actionMarkerId(instruction, id.getValue(profile))));
        if (!mode.equals("add")) throw new QuestException("Marker action: add or remove");
        Argument<Location> location = instruction.location().get();
        Argument<String> icon = instruction.string().get();
        // The label is optional and defaults to "Quest".
        Argument<String> label = instruction.string().get("label", "Quest");
        return action((profile, player) -> hud.api().putMarker(owner(), player,
                actionMarkerId(instruction, id.getValue(profile)), location.getValue(profile),
                icon.getValue(profile), label.getValue(profile)));
    }

    private PlayerCondition parseCondition(Instruction instruction) throws QuestException {
        // Like actions, the condition type is matched case-insensitively and its arguments are
        // parsed at load time.
        return switch (instruction.nextElement().toLowerCase(Locale.ROOT)) {
            case "setting" -> { Argument<String> key = instruction.string().get();
                Argument<String> expected = instruction.string().get();
                // The stored setting is compared with the expected value without regard to case.
                yield condition((profile, player) -> hud.api().getSetting(player, key.getValue(profile))
                        .equalsIgnoreCase(expected.getValue(profile))); }
            case "gps" -> {
                if (!instruction.nextElement().equals("active")) throw new QuestException("GPS condition: active");
                yield condition((profile, player) -> hud.gps().api().hasActiveNavigation(player)); }
            case "party" -> {
                String mode = instruction.nextElement();
                if (mode.equals("size")) {
                    Argument<Number> min = instruction.number().inRange(1, 100).get();
                    // The minimum is bounded to 1..100 and compared with the count from
                    // PartyMapTracker.members; a player without a party is false.
                    yield condition((profile, player) -> { int minSize = min.getValue(profile).intValue();
                        return hud.getPartyService().getPartyOf(player.getUniqueId())
                            .map(party -> PartyMapTracker.members(party).size() >= minSize).orElse(false); });
                }
                if (!Set.of("joined", "leader").contains(mode))
                    throw new QuestException("Party condition: joined, leader, size");
                // "joined" is true for any party member and "leader" only for the leader; both are
                // false when the player has no party.
                yield condition((profile, player) -> hud.getPartyService().getPartyOf(player.getUniqueId())
                        .map(party -> mode.equals("joined")
                                || party.getLeader().equals(player.getUniqueId()))
                        .orElse(false)); }
            case "marker" -> { Argument<String> id = instruction.string().get();
                yield condition((profile, player) -> hud.api().hasMarker(owner(), player,
                        actionMarkerId(instruction, id.getValue(profile)))); }
            case "near" -> { Argument<Location> location = instruction.location().get();
                Argument<Number> radius = instruction.number().inRange(0, 100_000).get();
                yield condition((profile, player) -> near(player, location.getValue(profile),
                        radius.getValue(profile).doubleValue())); }
            default -> throw new QuestException("Unknown enohud condition");
        };
    }

    /**
     * The world checks come first because Bukkit's distanceSquared throws for locations in
     * different worlds. Comparing squares avoids a square root: with radius 5, a player 3 and 4
     * blocks away gives 25 <= 25, so true.
     */
    static boolean near(Player player, Location location, double radius) {
        return Double.isFinite(radius) && location.getWorld() != null
                && player.getWorld().equals(location.getWorld())
                && player.getLocation().distanceSquared(location) <= radius * radius;
    }

    /**
     * Offline profiles are skipped without error. RuntimeExceptions become QuestExceptions
     * prefixed with "Dalsalio HUD: ", while QuestExceptions thrown by the action pass through
     * unchanged.
     */
    private PlayerAction action(Action action) {
        return new PlayerAction() {
            public boolean isPrimaryThreadEnforced() { return true; }
            public void execute(Profile profile) throws QuestException {
                Optional<OnlineProfile> online = profile.getOnlineProfile();
                if (online.isEmpty()) return;
                try { action.run(profile, online.get().getPlayer()); }
                catch (RuntimeException e) { throw new QuestException("Dalsalio HUD: " + e.getMessage(), e); }
            }
        };
    }
    /**
     * Offline profiles evaluate to false; runtime failures are wrapped the same way as in actions.
     */
    private PlayerCondition condition(Condition condition) {
        return new PlayerCondition() {
            public boolean isPrimaryThreadEnforced() { return true; }
            public boolean check(Profile profile) throws QuestException {
                Optional<OnlineProfile> online = profile.getOnlineProfile();
                if (online.isEmpty()) return false;
                try { return condition.check(profile, online.get().getPlayer()); }
                catch (RuntimeException e) { throw new QuestException("Dalsalio HUD: " + e.getMessage(), e); }
            }
        };
    }

    /**
     * The task is cancelled before objectives close, so no tick reaches a closing objective.
     * Markers are then cleared for every online player under the BetonQuest owner.
     */
    @Override public void close() {
        conversations.close();
        if (questLog != null) { questLog.close(); questLog = null; }
        if (task != null) { task.cancel(); task = null; }
        for (QuestMarkerObjective objective : List.copyOf(objectives)) objective.close();
        if (hud.api() != null) for (Player player : Bukkit.getOnlinePlayers())
            hud.api().clearMarkers(owner(), player);
    }

    /**
     * Uses the DalsalioSpells API only through fully qualified names. api() checks on every call
     * that the plugin is enabled and its service is registered, throwing QuestException otherwise.
     */
    private static final class ResourceActions {
        private static sk.dalsalio.spells.api.DalsalioSpellsApi api() throws QuestException {
            if (!Bukkit.getPluginManager().isPluginEnabled("DalsalioSpells"))
                throw new QuestException("This action needs DalsalioSpells");
            var api = Bukkit.getServicesManager()
                    .load(sk.dalsalio.spells.api.DalsalioSpellsApi.class);
            if (api == null) throw new QuestException("Spells resource API unavailable");
            return api;
        }
        static void resource(Player player, String operation, String resourceName, double amount)
                throws QuestException {
            // NaN or infinite amounts are rejected before the Spells API is called.
            if (!Double.isFinite(amount))
                throw new QuestException("Resource amount must be finite");
            // The operation was already limited to "set" or "add" at parse time, so any value
            // other than "set" means add.
            if (operation.equals("set")) api().setResource(player, resourceName, amount);
            else api().addResource(player, resourceName, amount);
        }
        static void stat(Player player, String statName, Number value) throws QuestException {
            double number = value.doubleValue();
            // A fractional value fails because rint changes it: 12.5 rounds to 12.0, which
            // differs, while 40.0 is accepted as level 40.
            if (!Double.isFinite(number) || number != Math.rint(number)
                    || number < 0 || number > 100_000)
                throw new QuestException("Stat value must be an integer in 0..100000");
            var api = api();
            var stats = api.getStats(player);
            int level = (int) number;
            // Stat names are case-sensitive. The check runs after the current stats are fetched,
            // so an unknown name still needs the API to be available.
            if (!Set.of("strength", "agility", "mana-control", "stealth", "nature").contains(statName))
                throw new QuestException("Unknown Spells stat");
            // Rebuilds Stats, replacing only the named stat and keeping the other four: "agility"
            // 40 on stats (5, 10, 3, 2, 1) gives (5, 40, 3, 2, 1).
            api.setStats(player, new sk.dalsalio.spells.api.DalsalioSpellsApi.Stats(
                    statName.equals("strength") ? level : stats.strength(),
                    statName.equals("agility") ? level : stats.agility(),
                    statName.equals("mana-control") ? level : stats.manaControl(),
                    statName.equals("stealth") ? level : stats.stealth(),
                    statName.equals("nature") ? level : stats.nature()));
        }
    }

    /**
     * Unlike a plain Runnable-style interface, it can throw QuestException, so action bodies can
     * report failures directly.
     */
    @FunctionalInterface private interface Action { void run(Profile profile, Player player) throws QuestException; }
    @FunctionalInterface private interface Condition { boolean check(Profile profile, Player player) throws QuestException; }
}
