/*
 * Watches player skins and sends each player the HUD pack built for their client profile, or
 * leaves both jobs to single-pack mode when it is active. A request is checked on the main thread,
 * built in the pack build queue, then sent back on the main thread. Resource-pack status events
 * decide when the HUD renderer is attached or detached. The sent map links these steps, since a
 * successful load only attaches a player whose pack was sent here. After close, joins, reloads and
 * pack requests do nothing.
 */
package sk.dalsalio.hud.manager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.avatar.SkinAvatars;
import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.PackTransport;
import sk.dalsalio.hud.pack.HudPackComposition;
import sk.dalsalio.hud.pack.PreparedPack;
import sk.dalsalio.hud.protocol.VanillaBars;
import sk.dalsalio.hud.util.PackHostingSetup;
import sk.dalsalio.hud.util.ResourcePackUtil;
import sk.dalsalio.hud.util.StaticPackHosting;

/**
 * Player faces and the managed HUD pack sender: every player gets the shared pack of their client profile,
 * with the vanilla bars hidden while their HUD is shown. The HUD is attached once that pack has loaded.
 */
public class AvatarManager implements Listener {
    private final DalsalioHUD plugin;
    private final SharedAvatarPack shared;
    // URL of the main pack last sent to each player; dropped when the client rejects it.
    private final Map<UUID, String> sent = new HashMap<>();
    private SkinAvatars skins;
    /**
     * Listeners are registered only once, however often reload runs.
     */
    private boolean registered;
    private boolean closed;

    public AvatarManager(DalsalioHUD plugin) {
        this.plugin = plugin;
        this.shared = new SharedAvatarPack(plugin);
    }

    public void reload() {
        if (closed) return;
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
        // Skins are created on the first successful reload. On failure skins stays null, paint and
        // head pass their input through, and the next reload tries again.
        if (skins == null) {
            try {
                skins = new SkinAvatars(plugin);
            } catch (UncheckedIOException exception) {
                plugin.getLogger().log(Level.WARNING, "Player face avatars unavailable", exception);
                return;
            }
        }
        // Picks up changed name-lookup settings; unchanged, resolved skins are kept.
        for (Player player : Bukkit.getOnlinePlayers()) skins.watch(player, false);
    }

    public void close() {
        closed = true;
        HandlerList.unregisterAll(this);
        if (skins != null) skins.close();
        skins = null;
        shared.invalidate();
        sent.clear();
    }

    /** Watches the player's and their party's skins and sends the player their pack. */
    public void handleJoin(Player player) {
        if (closed) return;
        if (skins != null) {
            skins.watch(player, false);
            skins.party(player);
        }
        // In single-pack mode, that mode sends the pack itself.
        if (plugin.singlePack() != null && plugin.singlePack().single()) {
            plugin.singlePack().join(player);
            return;
        }
        // A join counts as certified, so the pack is sent even if its URL matches the last one
        // sent.
        requestPack(player, true);
    }

    public void invalidatePacks() {
        shared.invalidate();
    }

    public boolean refreshAvatar(Player player) {
        if (closed || skins == null || !player.isOnline()) return false;
        skins.watch(player, true);
        return true;
    }

    /**
     * Builds or reuses the player's pack and sends it. A certified request always sends (a new connection or an
     * explicit resend) and holds the player while the pack is prepared; other requests are dropped when the
     * player already has, or is loading, the same pack.
     */
    public boolean requestPack(Player player, boolean certified) {
        if (closed || player == null || !player.isOnline()) return false;
        if (plugin.singlePack() != null && plugin.singlePack().single()) return plugin.singlePack().request(player);
        if (!PackHostingSetup.ready()) {
            PackHostingSetup.explain(player);
            return false;
        }
        if (!plugin.clientProfiles().usable(player)) return false;
        // When the generated pack step defers the player, the request counts as handled and
        // nothing is queued.
        if (plugin.packs().generated().defer(player, certified)) return true;
        // An uncertified request is absorbed while the player is already held for a pack.
        if (!certified && plugin.packLoadGuard().isWaiting(player)) return true;
        // Bars are hidden only when the player may use the HUD and has not switched it off. The
        // preference defaults to on.
        boolean hidden = HudAccess.hud(player) && plugin.storage().preference(player.getUniqueId(), "hud", true);
        // Snapshot and profile are taken now, on the main thread, so the queued build uses the
        // state at request time.
        HudPackComposition.Snapshot snapshot = plugin.packComposition().snapshot();
        ClientRenderProfile profile = ClientProfiles.of(player);
        if (certified) plugin.packLoadGuard().preparing(player);
        boolean queued = plugin.packBuildQueue().submit(player, player, () -> {
            SharedAvatarPack.Entry entry;
            try {
                // Builds or reuses the shared pack for this profile and bar state. Exceptions are
                // rethrown unchecked for the queue.
                entry = shared.get(plugin.packs().forPlayer(snapshot, profile), hidden);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot prepare the shared HUD pack", exception);
            }
            Bukkit.getScheduler().runTask(plugin, () -> send(player, entry, certified));
        });
        // True when the build was queued or the player is still held by the load guard.
        return queued || plugin.packLoadGuard().isWaiting(player);
    }

    private void send(Player player, SharedAvatarPack.Entry entry, boolean certified) {
        if (closed || !player.isOnline()) return;
        String own = ResourcePackUtil.resolveUrl(plugin, player);
        // A per-player URL replaces the shared one, and no hash is passed for it.
        String url = own == null ? entry.url() : own;
        if (!certified && url.equals(sent.get(player.getUniqueId()))) return;
        // Recorded before sending, so the status handler finds the player in sent when the load
        // succeeds.
        sent.put(player.getUniqueId(), url);
        plugin.packLoadGuard().expect(player, VanillaBars.MAIN_PACK_ID);
        plugin.vanillaBars().basePackSent(player, entry.hidden());
        PackTransport.main(player, VanillaBars.MAIN_PACK_ID, url, own == null ? entry.hash() : null, null,
                plugin.cfg().getBoolean("resource-pack.force", false));
    }

    /** Exports the shared packs of every prebuilt client profile, for hosts that cannot publish on demand. */
    public void prepareStaticPacks(PreparedPack template) throws Exception {
        shared.invalidate();
        if (!StaticPackHosting.enabled(plugin) || plugin.singlePack() != null && plugin.singlePack().single()) return;
        HudPackComposition.Snapshot snapshot = plugin.packComposition().snapshot();
        // Without client profiles, only the template's own client is exported.
        for (ClientRenderProfile profile : plugin.clientProfiles() == null
                ? List.of(template.client()) : plugin.clientProfiles().exportProfiles()) {
            // The template is reused for any profile with the same resource format; otherwise a
            // pack is built for that profile.
            PreparedPack base = profile.sameResources(template.client())
                    ? template : plugin.packs().forPlayer(snapshot, profile);
            // Both bar variants, shown and hidden, are prepared for each profile.
            shared.get(base, false);
            shared.get(base, true);
        }
    }

    public Component paint(Player viewer, Component message) {
        return skins == null ? message : skins.paint(viewer, message);
    }

    public SkinHead head(UUID owner) {
        return skins == null ? null : skins.head(owner);
    }

    public void releaseNpc(UUID npc) {
        if (skins != null) skins.releaseMember(npc);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void status(PlayerResourcePackStatusEvent event) {
        // Ignored in single-pack mode and for packs other than the main HUD pack.
        if (plugin.singlePack() != null && plugin.singlePack().single()
                || !PackTransport.id(event, VanillaBars.MAIN_PACK_ID).equals(VanillaBars.MAIN_PACK_ID)) return;
        Player player = event.getPlayer();
        String status = event.getStatus().name();
        if (status.equals("SUCCESSFULLY_LOADED")) {
            // A load is ignored unless this manager sent the pack and no failure status has
            // removed it since.
            if (!sent.containsKey(player.getUniqueId())) return;
            plugin.renderer().attach(player);
            // The minimap is restored only when the player has none yet. A failure is logged and
            // does not undo the attach.
            if (plugin.minimap() != null && plugin.getPlayerMinimap(player) == null) {
                try {
                    plugin.playerDataStorage().restore(plugin.minimap(), player);
                } catch (Exception failure) {
                    plugin.getLogger().warning("Could not restore minimap after the HUD pack loaded: "
                            + failure.getClass().getSimpleName());
                }
            }
        } else if (Set.of("DECLINED", "FAILED_DOWNLOAD", "FAILED_RELOAD", "INVALID_URL", "DISCARDED").contains(status)) {
            // Forgetting the URL makes the next uncertified request send it again.
            sent.remove(player.getUniqueId());
            if (player.isOnline()) plugin.renderer().detach(player);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Keeps sent limited to online players; a rejoin is certified and resends anyway.
        sent.remove(event.getPlayer().getUniqueId());
    }
}
