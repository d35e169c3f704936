/*
 * Shared state and checks behind the public HUD API: it checks threads, owners and players,
 * converts between API and internal types, and tracks every resource an addon registers so it can
 * be undone. Each registration method stores a record in one of four maps or lists and returns a
 * handle that undoes only that exact record. release() walks the same collections to stop the
 * owner's navigation sessions and remove its routes, NPCs, stat providers and party limits in one
 * pass. All of this state is plain collections and depends on callers staying on the server
 * thread.
 */
package sk.dalsalio.hud.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.HudAttributes;
import sk.dalsalio.hud.theme.HudTheme;
import sk.dalsalio.partyhud.party.Party;

final class HudApiExtras {
    final DalsalioHUD hud;
    /**
     * NPCs registered through npc(), keyed by the NPC entity's UUID.
     */
    final Map<UUID, Npc> npcs = new HashMap<>();
    final List<Stat> stats = new ArrayList<>();
    /**
     * Keyed by "playerUuid:id", the same form that release() and quit() rebuild when they remove
     * entries.
     */
    final Map<String, Route> routes = new HashMap<>();
    /**
     * Capacity overrides keyed by party id; at most one per party.
     */
    final Map<UUID, Limit> limits = new HashMap<>();

    HudApiExtras(DalsalioHUD hud) {
        this.hud = hud;
    }

    static void thread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Dalsalio HUD API must run on the server thread");
        }
    }

    /**
     * Runs the thread check first, so an off-thread call fails with IllegalStateException even
     * when the owner is valid.
     */
    static void active(Plugin owner) {
        thread();
        if (owner == null || !owner.isEnabled()) {
            throw new IllegalArgumentException("Owner must be an enabled plugin");
        }
    }

    static void player(Player player) {
        thread();
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException("Player must be online");
        }
    }

    /**
     * Navigation source tag for sessions an owner starts directly, for example "MyAddon" becomes
     * "hud-api:myaddon".
     */
    static String source(Plugin owner) {
        return "hud-api:" + owner.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * True when the session source is the owner's own tag, or is "betonquest-quest:<id>" for a
     * route this owner registered for this same player.
     */
    boolean owns(Plugin owner, UUID player, String source) {
        return source.equals(source(owner))
                || routes.values().stream().anyMatch(route -> route.owner() == owner
                        && route.player().equals(player)
                        && source.equals("betonquest-quest:" + route.id()));
    }

    /**
     * Hex-encodes both parts as UTF-8 so the underscore separator can never occur inside them;
     * owner "Ab" and id "q1" give "eno_api_4162_7131".
     */
    static String routeId(Plugin owner, String id) {
        HudTypes.requireId(id);
        return "eno_api_"
                + HexFormat.of().formatHex(owner.getName().getBytes(StandardCharsets.UTF_8))
                + '_' + HexFormat.of().formatHex(id.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Connected players come first; an NPC resolves only while its owner is enabled and its entity
     * is still valid, otherwise the result is null.
     */
    Player resolve(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return player;
        }
        Npc npc = npcs.get(uuid);
        return npc != null && npc.owner().isEnabled() && npc.player().isValid() ? npc.player() : null;
    }

    /**
     * Configured party size, default 5, raised to at least 1 so a zero or negative value still
     * allows the leader.
     */
    int capacity() {
        return Math.max(1, hud.party().getConfig().getInt("party.max-size", 5));
    }

    /**
     * The reported maximum is the registered override if one exists, else the config capacity.
     */
    HudTypes.Party snapshot(Party party) {
        return new HudTypes.Party(party.getId(), party.getLeader(), List.copyOf(party.getMembers()),
                party.isOpen(), limits.containsKey(party.getId())
                        ? limits.get(party.getId()).maximum() : capacity());
    }

    /**
     * Order of checks: owner enabled, caller online with party.use and leading a party, then
     * party.admin, then bounds. For a party of 3, maximum 2 is rejected and 3 to 8 are accepted.
     */
    HudTypes.Registration limit(Plugin owner, Player leader, int maximum) {
        active(owner);
        Party party = leader(leader);
        HudAccess.require(leader, "dalsalio.party.admin");
        if (maximum < 1 || maximum > 8 || maximum < party.size()) {
            throw new IllegalArgumentException("Capacity must be 1..8 and at least the current member count");
        }
        if (limits.containsKey(party.getId())) {
            throw new IllegalStateException("Another capacity registration is active");
        }
        Limit limit = new Limit(owner, maximum);
        limits.put(party.getId(), limit);
        // remove(key, value) drops the entry only if this same Limit is still mapped, so a stale
        // handle cannot cancel a newer registration.
        return () -> {
            thread();
            limits.remove(party.getId(), limit);
        };
    }

    Party leader(Player player) {
        player(player);
        HudAccess.require(player, "dalsalio.party.use");
        Party party = hud.getPartyService().getPartyOf(player.getUniqueId())
                .orElseThrow(() -> new IllegalStateException("Player has no party"));
        if (!party.getLeader().equals(player.getUniqueId())) {
            throw new IllegalArgumentException("Only the party leader can do this");
        }
        return party;
    }

    /**
     * For an unresolved UUID the name falls back to the offline name or "Player", and location and
     * health are null; health pairs current and max-health attribute values.
     */
    HudTypes.Member member(UUID uuid) {
        thread();
        Player player = resolve(Objects.requireNonNull(uuid));
        return new HudTypes.Member(uuid,
                player == null
                        ? Objects.toString(Bukkit.getOfflinePlayer(uuid).getName(), "Player")
                        : player.getName(),
                player != null, npcs.containsKey(uuid), player == null ? null : player.getLocation(),
                player == null ? null : new HudValue(player.getHealth(),
                        player.getAttribute(HudAttributes.MAX_HEALTH).getValue()));
    }

    /**
     * The entity must be valid, carry "NPC" metadata and not be among the connected players; it
     * then receives dalsalio.party.use through an attachment held by the HUD plugin, so party
     * checks pass for it.
     */
    HudTypes.Registration npc(Plugin owner, Player player) {
        active(owner);
        if (player == null || !player.isValid() || !player.hasMetadata("NPC")
                || Bukkit.getOnlinePlayers().contains(player)) {
            throw new IllegalArgumentException("Expected a spawned player-type NPC, not a connected player");
        }
        if (npcs.containsKey(player.getUniqueId())) {
            throw new IllegalStateException("NPC is already registered");
        }
        PermissionAttachment attachment = player.addAttachment(hud, "dalsalio.party.use", true);
        Npc npc = new Npc(owner, player, attachment);
        npcs.put(player.getUniqueId(), npc);
        return () -> {
            thread();
            // The identity check makes a handle a no-op after release() or after a newer
            // registration for the same UUID.
            if (npcs.get(player.getUniqueId()) == npc) {
                leave(owner, player.getUniqueId());
                npcs.remove(player.getUniqueId());
                hud.avatars().releaseNpc(player.getUniqueId());
                player.removeAttachment(attachment);
            }
        };
    }

    /**
     * Only the plugin that registered the NPC may remove it from its party; any other owner or an
     * unknown UUID returns false without touching the party.
     */
    boolean leave(Plugin owner, UUID npc) {
        thread();
        Npc registered = npcs.get(npc);
        return registered != null && registered.owner() == owner && hud.getPartyService().leaveParty(npc, true);
    }

    HudTypes.Registration stat(Plugin owner, HudStatProvider provider, ServicePriority priority) {
        active(owner);
        Objects.requireNonNull(provider);
        Objects.requireNonNull(priority);
        // Each registration gets its own service instance, so unregistering it
        // never touches another registration of the same provider.
        HudStatProvider forwarder = provider::value;
        Stat stat = new Stat(owner, forwarder);
        stats.add(stat);
        Bukkit.getServicesManager().register(HudStatProvider.class, forwarder, owner, priority);
        return () -> {
            thread();
            // remove() returns false once release() has already dropped this record, so the
            // service is never unregistered twice.
            if (stats.remove(stat)) {
                Bukkit.getServicesManager().unregister(HudStatProvider.class, forwarder);
            }
        };
    }

    /**
     * Teardown order matters: live sessions are stopped while the routes that identify them still
     * exist, and only then are the routes removed.
     */
    void release(Plugin owner) {
        limits.values().removeIf(limit -> limit.owner() == owner);
        thread();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A session is stopped if its source is the owner's API tag or the quest tag of one of
            // the owner's routes for that player.
            if (hud.gps().navigation().session(player) != null
                    && (hud.gps().navigation().session(player).source().equals(source(owner))
                    || routes.values().stream().anyMatch(route -> route.owner() == owner
                    && route.player().equals(player.getUniqueId())
                    && hud.gps().navigation().session(player).source().equals(
                    "betonquest-quest:" + route.id())))) {
                hud.gps().api().stopNavigation(player, "owner_disabled");
            }
        }
        // Iterates over copies because entries are removed from the live collections inside the
        // loops.
        for (Route route : List.copyOf(routes.values())) {
            if (route.owner() == owner) {
                hud.gps().navigation().integrations().removeExternalRoute(route.player(), route.id());
                routes.remove(route.player() + ":" + route.id());
            }
        }
        for (Npc npc : List.copyOf(npcs.values())) {
            if (npc.owner() == owner) {
                leave(owner, npc.player().getUniqueId());
                npcs.remove(npc.player().getUniqueId());
                hud.avatars().releaseNpc(npc.player().getUniqueId());
                npc.player().removeAttachment(npc.permission());
            }
        }
        for (Stat stat : List.copyOf(stats)) {
            if (stat.owner() == owner) {
                Bukkit.getServicesManager().unregister(HudStatProvider.class, stat.provider());
                stats.remove(stat);
            }
        }
    }

    /**
     * Drops every route of a departing player whatever its owner, from both the GPS integrations
     * and the local map.
     */
    void quit(UUID player) {
        for (Route route : List.copyOf(routes.values())) {
            if (route.player().equals(player)) {
                hud.gps().navigation().integrations().removeExternalRoute(player, route.id());
                routes.remove(player + ":" + route.id());
            }
        }
    }

    /**
     * Maps by constant name, so both enums must share names; null throws NullPointerException.
     */
    static NavigationMode mode(HudTypes.NavigationMode mode) {
        return NavigationMode.valueOf(Objects.requireNonNull(mode).name());
    }

    /**
     * Anything other than COMPASS is reported as HUD.
     */
    static HudTypes.NavigationMode mode(NavigationMode mode) {
        return mode == NavigationMode.COMPASS
                ? HudTypes.NavigationMode.COMPASS : HudTypes.NavigationMode.HUD;
    }

    /**
     * The LinkedHashMap keeps menu order; the first eleven keys are on/off toggles, and the access
     * of each setting is read from HudAccess when this is called.
     */
    static Map<String, HudTypes.Setting> settings() {
        LinkedHashMap<String, HudTypes.Setting> map = new LinkedHashMap<>();
        for (String key : List.of(
                "hud.visible", "hud.quest-log", "hud.conversations", "party.visible",
                "effects.visible", "map.visible", "map.coords", "map.combat-zoom",
                "map.radar", "map.betonquest-markers", "map.marker-scaling")) {
            add(map, key, List.of("on", "off"));
        }
        add(map, "hud.theme", HudTheme.ids());
        add(map, "hud.quest-log-size", List.of("50", "75", "100", "125"));
        add(map, "map.marker-size", List.of("75", "100", "125", "150"));
        add(map, "party.size", List.of("small", "medium", "large"));
        add(map, "map.size", List.of("small", "medium", "large"));
        add(map, "map.shape", List.of("circle", "square"));
        add(map, "map.position", List.of("left", "right"));
        add(map, "map.frame", List.of("theme", "steel", "crystal", "gold", "ruby", "forest", "ivory"));
        add(map, "gps.mode", List.of("hud", "compass"));
        return Collections.unmodifiableMap(map);
    }

    static void add(Map<String, HudTypes.Setting> map, String key, List<String> values) {
        map.put(key, new HudTypes.Setting(key, values, HudAccess.setting(key)));
    }

    /**
     * Bukkit delivers the event to listeners before this returns.
     */
    static void event(HudChangeEvent.Kind kind, UUID player, String key) {
        Bukkit.getPluginManager().callEvent(new HudChangeEvent(kind, player, key));
    }

    record Limit(Plugin owner, int maximum) {
    }

    record Npc(Plugin owner, Player player, PermissionAttachment permission) {
    }

    record Stat(Plugin owner, HudStatProvider provider) {
    }

    record Route(Plugin owner, UUID player, String id) {
    }
}
