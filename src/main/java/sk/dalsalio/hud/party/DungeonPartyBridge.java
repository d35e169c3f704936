/*
 * Makes Dalsalio parties act as MythicDungeons dungeon parties and starts dungeons on a player's
 * behalf. A repeating task, plus plugin, join and party events, all call `sync`, which lazily
 * builds an `Adapter` once MythicDungeons is enabled and the integration is switched on. The
 * `Adapter` keeps one `View` per party id and records which `View` each player was last given, so
 * a player is only reassigned when that changes. `View` answers MythicDungeons' queries and
 * forwards adds and removes to the Dalsalio party service. `close` stops the task, unregisters the
 * listeners and clears every assignment the adapter made.
 */
package sk.dalsalio.hud.party;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.playavalon.mythicdungeons.MythicDungeons;
import net.playavalon.mythicdungeons.api.party.IDungeonParty;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.event.PartyCreateEvent;
import sk.dalsalio.partyhud.event.PartyDisbandEvent;
import sk.dalsalio.partyhud.event.PartyJoinEvent;
import sk.dalsalio.partyhud.event.PartyLeaveEvent;
import sk.dalsalio.partyhud.party.Party;

/** Uses Dalsalio party state as the {@code IDungeonParty} implementation. */
public final class DungeonPartyBridge implements Listener, AutoCloseable {
    private final DalsalioHUD plugin;
    /**
     * Created lazily on the first `sync` that passes the checks, and dropped again when
     * MythicDungeons is disabled or the bridge is closed.
     */
    private Adapter adapter;
    private final BukkitTask task;
    /**
     * Limits the integration warning to one per MythicDungeons enable cycle; `disable` resets it.
     */
    private boolean failed;

    public DungeonPartyBridge(DalsalioHUD plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First sync runs one tick after construction, then once every 20 ticks.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::sync, 1L, 20L);
    }

    public void sync() {
        if (!Bukkit.getPluginManager().isPluginEnabled("MythicDungeons")
                || !plugin.cfg().getBoolean("integrations.mythicdungeons.parties", true)) return;
        try {
            // `LinkageError` is caught together with runtime errors, so a missing or mismatched
            // MythicDungeons class met while building or using the `Adapter` is logged instead of
            // propagating.
            if (adapter == null) adapter = new Adapter(plugin);
            adapter.sync();
        } catch (RuntimeException | LinkageError exception) {
            if (!failed) {
                failed = true;
                plugin.getLogger().warning("MythicDungeons party integration: " + exception.getMessage());
            }
        }
    }

    /** Checks the dungeon name and party leadership, then runs the MythicDungeons play command. */
    public void start(Player player, String dungeonName) {
        // Accepts 1 to 64 letters, digits, underscores or hyphens, so the name cannot add extra
        // words or arguments to the command built below.
        if (!dungeonName.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid dungeon name");
        }
        // Syncing first ensures the adapter exists and this player's party assignment is current
        // before the play command runs.
        sync();
        if (adapter == null || !adapter.selected()) {
            throw new IllegalStateException("Set MythicDungeons General.PartyPlugin to DalsalioHUD and restart the server");
        }
        Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
        // A player with no Dalsalio party passes this check; only a party member who is not the
        // leader is rejected.
        if (party != null && !party.getLeader().equals(player.getUniqueId())) {
            throw new IllegalArgumentException("Only the Dalsalio party leader can start a dungeon");
        }
        player.performCommand("mythicdungeons:md play " + dungeonName);
    }

    @EventHandler public void enable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("MythicDungeons")) sync();
    }
    @EventHandler public void disable(PluginDisableEvent event) {
        // The adapter is dropped without `close` because MythicDungeons is going away. The failure
        // flag is reset so a later enable can log once again.
        if (event.getPlugin().getName().equals("MythicDungeons")) { adapter = null; failed = false; }
    }
    /**
     * Deferred by `runTask` to the next tick instead of syncing inside the join event.
     */
    @EventHandler public void join(PlayerJoinEvent event) { Bukkit.getScheduler().runTask(plugin, this::sync); }
    @EventHandler public void party(PartyCreateEvent event) { sync(); }
    @EventHandler public void party(PartyJoinEvent event) { sync(); }
    @EventHandler public void party(PartyLeaveEvent event) { sync(); }
    @EventHandler public void party(PartyDisbandEvent event) { sync(); }

    @Override public void close() {
        task.cancel();
        HandlerList.unregisterAll(this);
        // Assignments are only undone while MythicDungeons is still enabled, since `Adapter.close`
        // calls into its API.
        if (adapter != null && Bukkit.getPluginManager().isPluginEnabled("MythicDungeons")) adapter.close();
        adapter = null;
    }

    private static final class Adapter {
        final DalsalioHUD plugin;
        /**
         * Caches one `View` per party id, so the same object is handed out across syncs and the
         * `==` check in `sync` can tell whether a player's party changed.
         */
        final Map<UUID, View> byId = new HashMap<>();
        /**
         * Maps each player to the `View` last set as their dungeon party by this adapter.
         */
        final Map<UUID, View> assigned = new HashMap<>();

        Adapter(DalsalioHUD plugin) { this.plugin = plugin; }

        boolean selected() {
            String configured = MythicDungeons.inst().getPartyPluginName();
            // Matches, ignoring case, either this plugin's own name or the fixed alternate name.
            return configured.equalsIgnoreCase(plugin.getName())
                    || configured.equalsIgnoreCase("DalsalioAnchorHUD");
        }

        void sync() {
            if (!selected()) return;
            MythicDungeons mythic = MythicDungeons.inst();
            Set<UUID> live = new HashSet<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                // Players without a party get a `null` view, which later clears their dungeon
                // party.
                View view = party == null ? null : byId.computeIfAbsent(party.getId(), id -> new View(plugin, party));
                if (view != null) live.add(party.getId());
                // Reference equality: a player is only touched when their party, or the `View`
                // object for it, differs from the last assignment.
                if (assigned.get(player.getUniqueId()) == view) continue;
                // The player is removed from MythicDungeons' provider manager before the new party
                // is set.
                mythic.getProviderManager().remove(player);
                mythic.getMythicPlayer(player).setDungeonParty(view);
                if (view == null) assigned.remove(player.getUniqueId());
                else assigned.put(player.getUniqueId(), view);
            }
            // Offline players are forgotten here without calling into MythicDungeons for them.
            assigned.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
            // Drops views for parties that no online player belongs to; if such a party shows up
            // again it gets a new `View`, which forces reassignment.
            byId.keySet().retainAll(live);
        }

        void close() {
            MythicDungeons mythic = MythicDungeons.inst();
            for (UUID id : assigned.keySet()) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) {
                    mythic.getProviderManager().remove(player);
                    mythic.getMythicPlayer(player).setDungeonParty(null);
                }
            }
            assigned.clear();
            byId.clear();
        }
    }

    private static final class View implements IDungeonParty {
        final DalsalioHUD plugin;
        final Party party;

        View(DalsalioHUD plugin, Party party) { this.plugin = plugin; this.party = party; }
        @Override public boolean hasPlayer(Player player) {
            // Membership is read from the live party service by party id, not from the `Party`
            // object captured when the view was created.
            return plugin.getPartyService().getPartyOf(player.getUniqueId())
                    .map(value -> value.getId().equals(party.getId())).orElse(false);
        }
        @Override public List<Player> getPlayers() {
            // Keeps only online members who still resolve to this party through `hasPlayer`.
            return party.getMembers().stream().map(Bukkit::getPlayer)
                    .filter(Objects::nonNull).filter(this::hasPlayer).toList();
        }
        @Override public OfflinePlayer getLeader() { return Bukkit.getOfflinePlayer(party.getLeader()); }
        @Override public void addPlayer(Player player) {
            // Joins only when the party is open, using `party.max-size` from the party config,
            // default 4, as the size limit.
            if (party.isOpen()) plugin.getPartyService().joinParty(party, player,
                    PartyConfig.get(plugin).getInt("party.max-size", 4));
        }
        @Override public void removePlayer(Player player) {
            // Leaves only when the player is currently in this party, so removing a non-member
            // does nothing.
            if (hasPlayer(player)) plugin.getPartyService().leaveParty(player.getUniqueId(), false);
        }
    }
}
