/*
 * Tracks which client render profile each connected player uses and decides whether the HUD can
 * serve that client. A profile is captured on join and for players already online at construction,
 * read through ViaVersion by reflection when that plugin is enabled, and dropped on quit. The
 * latest constructed instance is published statically so of() and legacy() work anywhere, falling
 * back to the server's native profile. exports holds the native profile plus configured prebuilt
 * ones and is checked when static pack hosting is on.
 */
package sk.dalsalio.hud.compat;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.util.StaticPackHosting;

/** Detects joining client protocols. */
public final class ClientProfiles implements Listener, AutoCloseable {
    /**
     * Volatile so static lookups see the most recently published instance.
     */
    private static volatile ClientProfiles active;

    private final DalsalioHUD hud;
    /**
     * Concurrent map so reads through of() do not conflict with join and quit updates.
     */
    private final Map<UUID, ClientRenderProfile> players = new ConcurrentHashMap<>();
    private final ClientRenderProfile nativeProfile = ClientRenderProfile.nativeProfile();
    private Object via;
    private Method viaVersion;
    private final boolean enabled;
    /**
     * Insertion-ordered with the native profile first; a prebuilt profile with an existing key
     * replaces the value but keeps its position.
     */
    private final Map<String, ClientRenderProfile> exports = new LinkedHashMap<>();

    public ClientProfiles(DalsalioHUD hud) {
        this.hud = hud;
        enabled = hud.cfg().getBoolean("resource-pack.clients.enabled", true);
        exports.put(nativeProfile.key(), nativeProfile);
        if (enabled) {
            for (String value : hud.cfg().getStringList("resource-pack.clients.prebuild")) {
                ClientRenderProfile profile = ClientRenderProfile.minecraft(value);
                // Construction fails when the server's native profile uses legacy terrain but a
                // prebuilt client does not, since supports() would reject such clients anyway.
                if (nativeProfile.legacyTerrain() && !profile.legacyTerrain()) {
                    throw new IllegalArgumentException("Client " + value
                            + " needs a server from 1.21.4 for HUD text transport.");
                }
                exports.put(profile.key(), profile);
            }
        }
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ViaVersion");
        if (plugin != null && plugin.isEnabled()) {
            try {
                ClassLoader loader = plugin.getClass().getClassLoader();
                Class<?> api = Class.forName("com.viaversion.viaversion.api.Via", true, loader);
                // Resolves Via.getAPI() and ViaAPI.getPlayerVersion(UUID) through the plugin's
                // class loader; any failure aborts construction instead of treating every client
                // as native.
                via = api.getMethod("getAPI").invoke(null);
                viaVersion = Class.forName("com.viaversion.viaversion.api.ViaAPI", true, loader)
                        .getMethod("getPlayerVersion", UUID.class);
            } catch (ReflectiveOperationException | LinkageError exception) {
                throw new IllegalStateException("Cannot read ViaVersion client protocols", exception);
            }
        }
        // Published before registering listeners and capturing online players, so of() sees this
        // instance while profiles are recorded.
        active = this;
        Bukkit.getPluginManager().registerEvents(this, hud);
        for (Player player : Bukkit.getOnlinePlayers()) capture(player);
        hud.getLogger().info("HUD client profiles: " + (via == null
                ? "native " + nativeProfile.minecraft()
                : enabled ? "per-player ViaVersion protocols" : "translated clients disabled by configuration"));
    }

    public static ClientRenderProfile of(Player player) {
        ClientProfiles profiles = active;
        // With no instance a fresh native profile is returned; an unknown player gets this
        // instance's native profile.
        return profiles == null ? ClientRenderProfile.nativeProfile()
                : profiles.players.getOrDefault(player.getUniqueId(), profiles.nativeProfile);
    }

    public static boolean legacy(Player player) {
        return of(player).legacyTerrain();
    }

    public boolean supports(Player player) {
        ClientRenderProfile profile = of(player);
        // All four must hold: the profile is supported; per-client profiles are enabled or it
        // shares the native resources; with static hosting its key is among exports; and a
        // legacy-terrain server accepts only legacy-terrain clients.
        return profile.supported()
                && (enabled || profile.sameResources(nativeProfile))
                && (!StaticPackHosting.enabled(hud) || exports.containsKey(profile.key()))
                && (!nativeProfile.legacyTerrain() || profile.legacyTerrain());
    }

    public List<ClientRenderProfile> exportProfiles() {
        return List.copyOf(exports.values());
    }

    public void describe(CommandSender sender) {
        sender.sendMessage("HUD native profile: " + nativeProfile.minecraft() + " / " + nativeProfile.key()
                + ". ViaVersion: " + (via != null) + ". Per-client profiles: " + enabled + ".");
        // Groups connected players by "version / key" in a TreeMap so the lines print sorted, each
        // with its count.
        TreeMap<String, Integer> counts = new TreeMap<>();
        players.values().forEach(profile -> counts.merge(
                profile.minecraft() + " / " + profile.key(), 1, Integer::sum));
        counts.forEach((profile, count) -> sender.sendMessage("  " + profile + ": " + count + " connected"));
        if (via == null) {
            sender.sendMessage("Install released ViaVersion (and ViaBackwards for older clients) on this "
                    + "server to detect translated clients. Proxy-only ViaVersion does not expose their profiles here.");
        }
    }

    /**
     * On failure, explains it to the player and logs a warning naming the profile.
     */
    public boolean usable(Player player) {
        ClientRenderProfile profile = of(player);
        if (supports(player)) return true;
        player.sendMessage("DalsalioHUD is not configured for this Minecraft client (protocol "
                + profile.protocol() + "). Ask the administrator to check /enohud hud packcheck.");
        hud.getLogger().warning("Unsupported HUD connection: " + profile.minecraft() + " / " + profile.key()
                + ". Check clients.enabled; static hosting also needs clients.prebuild and an uploaded export. "
                + "Clients from 1.21.4 need a server from 1.21.4 for HUD text transport.");
        return false;
    }

    private void capture(Player player) {
        ClientRenderProfile profile = nativeProfile;
        if (via != null) {
            try {
                profile = ClientRenderProfile.protocol(((Number) viaVersion.invoke(
                        via, player.getUniqueId())).intValue());
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // On failure records protocol -1 instead of the native profile.
                profile = ClientRenderProfile.protocol(-1);
                hud.getLogger().warning("Could not determine a joining player's ViaVersion protocol; "
                        + "no native pack will be guessed.");
            }
        }
        players.put(player.getUniqueId(), profile);
    }

    /**
     * LOWEST runs before other handlers of the join event, so they can already read the player's
     * profile.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void join(PlayerJoinEvent event) {
        capture(event.getPlayer());
    }

    /**
     * MONITOR runs last, so other quit handlers still see the profile.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        players.remove(event.getPlayer().getUniqueId());
    }

    @Override public void close() {
        HandlerList.unregisterAll(this);
        players.clear();
        // Clears the static reference only while it still points here, so closing an older
        // instance leaves a newer one published.
        if (active == this) active = null;
    }
}
