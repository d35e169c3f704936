package sk.dalsalio.hud.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Stable, main-thread façade for external HUD, minimap, party and quest
 * integrations.
 */
public interface DalsalioHudApi {
    /**
     * Every call belongs on the server thread; the shared argument checks throw
     * IllegalStateException on any other thread.
     */
    String apiVersion();

    /** Stable feature identifiers so consumers can probe before calling. */
    Set<String> capabilities();

    /** Definitions and current access of settings players can actually change. */
    Map<String, HudTypes.Setting> settings();

    /** Menu identifiers accepted by openMenu(). */
    Set<String> menus();

    boolean hasPermission(Player player, String node);

    HudTypes.Status status(Player player);

    Set<String> markerIcons();

    void putMarker(Plugin owner, Player player, String id, Location location, String icon, String label);

    boolean removeMarker(Plugin owner, Player player, String id);

    int clearMarkers(Plugin owner, Player player);

    boolean hasMarker(Plugin owner, Player player, String id);

    String getSetting(Player player, String key);

    /**
     * Keys, and the values each key accepts, are those listed by settings().
     */
    void setSetting(Player player, String key, String value);

    void openMenu(Player player, String menu);

    /** Complete marker upsert; replaces every field of an existing marker. */
    void putMarker(Plugin owner, Player player, HudTypes.Marker marker);

    List<HudTypes.Marker> markers(Plugin owner, Player player);

    HudTypes.Zoom zoom(Player player);

    void setZoom(Player player, HudTypes.Zoom zoom);

    boolean radar(Player player, HudTypes.Radar type);

    void setRadar(Player player, HudTypes.Radar type, boolean enabled);

    /** Currently-active navigation session as seen by the shared GPS core. */
    Optional<HudTypes.Navigation> navigation(Player player);

    boolean go(Plugin owner, Player player, String id, Location target, HudTypes.NavigationMode preferredMode);

    /** Target-typed overload of go(). */
    boolean go(Plugin owner, Player player, HudTypes.TargetType type, String id, HudTypes.NavigationMode preferredMode);

    /** Stops only the supplied owner's external session. */
    boolean stop(Plugin owner, Player player);

    boolean stop(Player player);

    /** Live routes added through the generic API for this player only. */
    List<HudTypes.QuestRoute> questRoutes(Player player);

    /** Recreates a route id produced by putQuestRoute(). */
    String routeId(Plugin owner, String id);

    /**
     * Returns the generated route id, which is the same string routeId(owner, id) rebuilds, so
     * callers need not keep it.
     */
    String putQuestRoute(Plugin owner, Player player, String id, String title,
                         Location target, HudTypes.NavigationMode preferredMode);

    /** Creates/replaces one private quest route, optionally starting navigation to it. */
    String putQuestRoute(Plugin owner, Player player, String id, String title,
                         Location target, HudTypes.NavigationMode mode, boolean navigationStarted);

    /** Removes the owner/player/id route and its matching live GPS session. */
    boolean removeQuestRoute(Plugin owner, Player player, String id);

    /** Tracks a BetonQuest quest-log entry by its exact key. */
    boolean track(Player player, String questKey);

    Optional<HudTypes.Party> party(UUID player);

    /** Open parties visible on the current server. */
    List<HudTypes.Party> openParties();

    /** Live member state without exposing mutable Bukkit objects. */
    HudTypes.Member member(UUID member);

    HudTypes.Party createParty(Player player, boolean open);

    boolean joinOpenParty(Player player, UUID party);

    /** Leaves the caller's current party. */
    boolean leaveParty(Player player);

    boolean kick(Player leader, UUID member);

    boolean promote(Player leader, UUID newLeader);

    void openParty(Player player, boolean open);

    void disbandParty(Player player);

    /**
     * Temporarily raises or lowers the effective size overriding the config.
     * Hard bounds are 1..8 and must be at least the current member count.
     */
    HudTypes.Registration partyLimit(Plugin owner, Player leader, int maximum);

    /** Registers a spawned, caller-owned player-type NPC for party use. */
    HudTypes.Registration registerNpc(Plugin owner, Player npc);

    /** Explicitly adds an already-registered party NPC to the caller's party. */
    boolean joinNpc(Plugin owner, Player leader, UUID npc);

    /** Explicitly removes an NPC registered by the same owner. */
    boolean leaveNpc(Plugin owner, UUID npc);

    Optional<HudTypes.Target> currentTarget(Player viewer);

    HudValue stat(Player viewer, String key);

    /** Registers the provider as a Bukkit service. */
    HudTypes.Registration registerStats(Plugin owner, HudStatProvider provider, ServicePriority priority);

    /**
     * ticks is a duration in server ticks; 20 ticks make one second at full tick rate.
     */
    boolean showPopup(Player player, String id, List<String> lines, long ticks);

    /** Quest-log entries when BetonQuest and its quest log are present. */
    List<HudTypes.Quest> quests(Player player);

    /** Refreshes the quest log and the BetonQuest map markers. */
    void refreshQuests(Player player);

    /** Starts a registered BetonQuest conversation at an explicit NPC location. */
    boolean startConversation(Player player, String conversationId, Location location);

    /** Cancels the HUD conversation or the BetonQuest-native one. */
    boolean cancelConversation(Player player);

    /** Releases addon-owned routes, NPCs, stat providers and party limits. */
    void release(Plugin owner);
}
