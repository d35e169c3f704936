package sk.dalsalio.minimap.listener;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;

/*
 * Picks a resource-pack URL per client version and sends it via reflection, using the richest setResourcePack
 * overload available. The minimap is restored once the pack is loaded, or after a decline / failed download when
 * the pack is not required (a required pack kicks the player instead).
 */
public class VersionedResourcePackDispatcher implements Listener {
    private final DalsalioMinimap plugin;

    /** player id -> version key odoslaného pack-u */
    private final Map<UUID, String> versionKey = new ConcurrentHashMap<>();

    // reflection handles na jednotlivé overloady setResourcePack (null ak neexistujú)
    private final Method packWithPrompt;
    private final Method packWithForce;
    private final Method packWithHash;
    private final Method packSimple;

    /**
     * Each setResourcePack overload is looked up once here and stays null when Player lacks it, so
     * sendResourcePack only tries the ones this server has.
     */
    public VersionedResourcePackDispatcher(DalsalioMinimap plugin) {
        this.plugin = plugin;
        this.packWithPrompt = resolveMethod("setResourcePack", String.class, byte[].class, Component.class, boolean.class);
        this.packWithForce  = resolveMethod("setResourcePack", String.class, byte[].class, boolean.class);
        this.packWithHash   = resolveMethod("setResourcePack", String.class, byte[].class);
        this.packSimple     = resolveMethod("setResourcePack", String.class);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!enabled()) return;
        Player p = e.getPlayer();
        // malý delay pred odoslaním pack-u
        plugin.getServer().getScheduler().runTaskLater(plugin.owner(), () -> dispatch(p), 10L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the key on quit, so a player who never reports a final pack status leaves no entry
        // behind.
        versionKey.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent e) {
        if (!enabled()) return;

        switch (e.getStatus()) {
            case SUCCESSFULLY_LOADED: {
                // Only a final status clears the key. Other statuses leave it and do nothing.
                versionKey.remove(e.getPlayer().getUniqueId());
                restoreMinimap(e.getPlayer());
                break;
            }
            // pack sa neaplikoval
            case DECLINED:
            case FAILED_DOWNLOAD: {
                // A required pack kicks the player, so the minimap is restored only when the pack
                // is optional.
                if (required()) {
                    e.getPlayer().kickPlayer(color(Config.instance().resourcePack.kickMessage));
                } else {
                    restoreMinimap(e.getPlayer()); // nepovinný → aspoň mapu bez shaderu
                }
                versionKey.remove(e.getPlayer().getUniqueId());
                break;
            }
            // ostatné stavy ignorujeme
            default:
                break;
        }
    }

    private void dispatch(Player p) {
        if (!p.isOnline()) return;

        String key = resolveVersionKey(p);
        String url = resolveUrl(key);
        // With no URL for this version, the minimap is still restored, so the player is not left
        // without it.
        if (url == null || url.isBlank()) {
            plugin.getLogger().warning("Resource-pack URL is empty for version key '" + key + "'. Minimap shaders will not be applied.");
            restoreMinimap(p);
            return;
        }
        versionKey.put(p.getUniqueId(), key);
        sendResourcePack(p, url, required(), Config.instance().resourcePack.prompt);
    }

    /**
     * Any failure in the lookup, including a missing method, gives null.
     */
    private static Method resolveMethod(String name, Class<?>... params) {
        try { return Player.class.getMethod(name, params); }
        catch (Throwable ignored) { return null; }
    }

    private boolean enabled() { return Config.instance().resourcePack.enabled; }

    private boolean required() { return Config.instance().resourcePack.required; }

    /* ===================== URL podľa verzie ===================== */

    private String resolveUrl(String key) {
        Config.ResourcePack.Urls u = Config.instance().resourcePack.url;
        // Any key other than "1_21" or "1_20" uses the 1.19 URL.
        return switch (key) {
            case "1_21" -> u.v1_21;
            case "1_20" -> u.v1_20;
            default     -> u.v1_19;
        };
    }

    /* ===================== zistenie verzie klienta ===================== */

    private String resolveVersionKey(Player p) {
        String clientVer = getClientVersionName(p);
        if (clientVer == null) return serverVersionFallback();

        String v = clientVer.toLowerCase(Locale.ROOT);
        // This is a prefix match: "1.21.4" gives "1_21" and "1.20.1" gives "1_20". Every other
        // name, older or newer, gives "1_19".
        if (v.startsWith("1.21")) return "1_21";
        if (v.startsWith("1.20")) return "1_20";
        // všetko ostatné -> 1_19
        return "1_19";
    }

    /**
     * Used when the client version is unknown. Any failure here also gives "1_19".
     */
    private String serverVersionFallback() {
        try {
            String mc = plugin.getServer().getMinecraftVersion();
            if (mc == null) return "1_19";
            String v = mc.toLowerCase(Locale.ROOT);
            if (v.startsWith("1.21")) return "1_21";
            if (v.startsWith("1.20")) return "1_20";
            return "1_19";
        } catch (Throwable ignored) { return "1_19"; }
    }

    /**
     * Meno verzie klienta cez ViaVersion API (reflection).
     * Ak ViaVersion chýba alebo volanie zlyhá → null → použije sa server verzia ako fallback.
     */
    private String getClientVersionName(Player p) {
        try {
            Class<?> viaCls = Class.forName("com.viaversion.viaversion.api.Via");
            Object api = viaCls.getMethod("getAPI").invoke(null);
            Method getVersion = api.getClass().getMethod("getPlayerVersion", UUID.class);
            Object protocol = getVersion.invoke(api, p.getUniqueId()); // int protokolu
            // A result that is not an Integer, including null, means the version is unknown.
            if (!(protocol instanceof Integer intVer)) return null;

            Class<?> pvCls = Class.forName("com.viaversion.viaversion.api.protocol.version.ProtocolVersion");
            // getProtocol is static, so it is invoked with a null target.
            Object pv = pvCls.getMethod("getProtocol", int.class).invoke(null, intVer); // ProtocolVersion alebo null
            if (pv == null) return null;

            Object name = pv.getClass().getMethod("getName").invoke(pv);
            return (name instanceof String s) ? s : null;
        } catch (Throwable ignored) {
            return null; // ViaVersion pravdepodobne nie je, alebo API sa zmenilo
        }
    }

    /* ===================== odoslanie pack-u ===================== */

    private void sendResourcePack(Player p, String url, boolean required, String prompt) {
        // 1) (url, hash, Component prompt, required)
        if (packWithPrompt != null) {
            try {
                // Parses &-style color codes. A null prompt becomes an empty component.
                TextComponent promptComp = LegacyComponentSerializer.legacyAmpersand()
                        .deserialize(prompt == null ? "" : prompt);
                // The hash is passed as null in every overload. If a call throws, the next,
                // simpler overload is tried. Each step down drops the prompt, then the required
                // flag.
                packWithPrompt.invoke(p, url, null, promptComp, required);
                return;
            } catch (Throwable ignored) { /* fall through */ }
        }
        // 2) (url, hash, required)
        if (packWithForce != null) {
            try {
                packWithForce.invoke(p, url, null, required);
                return;
            } catch (Throwable ignored) { /* fall through */ }
        }
        // 3) (url, hash)
        if (packWithHash != null) {
            try {
                packWithHash.invoke(p, url, null);
                return;
            } catch (Throwable ignored) { /* fall through */ }
        }
        // 4) (url)
        if (packSimple != null) {
            try {
                packSimple.invoke(p, url);
            } catch (Throwable ignored) { /* možno offline / nepodporované */ }
        }
    }

    /* ===================== restore minimapy po resource packu  ===================== */

    private void restoreMinimap(Player p) {
        // Runs on the next main-thread tick. The null-minimap check keeps repeated calls from
        // restoring twice.
        plugin.getServer().getScheduler().runTask(plugin.owner(), () -> {
            if (!p.isOnline()) return;
            if (plugin.getPlayerMinimap(p) != null) return; // minimapa už existuje, nič nerob
            try {
                plugin.playerDataStorage().restore(plugin, p);
            } catch (Exception e) {
                // Wraps the checked exception, because the scheduled task cannot throw it.
                throw new RuntimeException(e);
            }
        });
    }

    /* ===================== helper pre farby v kick message ===================== */

    // Swaps the ampersand color marker for the section sign.
    private static String color(String s) {
        // "&cBye" becomes "§cBye". Every '&' is replaced, even one not followed by a color code.
        return s == null ? "" : s.replace('&', '§');
    }
}
