/*
 * Coordinates delivery of one combined HUD pack, sent either by Minecraft from server.properties
 * or by the plugin from config.yml. The constructor reads the delivery settings once and registers
 * for pack-status and quit events. prepare writes the ZIP and its helper files, records the
 * expected identity and then runs verify. verify checks that the settings are unchanged, compares
 * the configured hash with the pack and checks the hosted download before marking delivery valid.
 * A player only counts as loaded after a SUCCESSFULLY_LOADED status has been seen; only then is
 * the HUD renderer attached. Per-player sets change inside event handlers and sync tasks, while
 * the volatile flags let verify run off the main thread. Results for a stale identity are dropped.
 */
package sk.dalsalio.hud.manager;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.LegacyPlatform;
import sk.dalsalio.hud.compat.PackTransport;
import sk.dalsalio.hud.pack.PreparedPack;
import sk.dalsalio.hud.pack.VanillaBarPack;
import sk.dalsalio.hud.protocol.VanillaBars;
import sk.dalsalio.hud.util.PackDeliverySettings;
import sk.dalsalio.hud.util.PackDownloadCheck;
import sk.dalsalio.hud.util.PackHostingSetup;
import sk.dalsalio.hud.util.ResourcePackUtil;

/** Selects the only resource pack sender and tells clients to verify/load it. */
public final class SinglePackDelivery implements Listener, AutoCloseable {
    private final DalsalioHUD hud;
    private final PackDeliverySettings settings;
    private final boolean hidden;
    private final UUID packId;
    /**
     * Players whose combined pack is confirmed loaded and whose renderer is attached.
     */
    private final Set<UUID> loaded = new HashSet<>();
    /**
     * Players online when the pack identity changed; activate refuses them until join removes them
     * on their next login.
     */
    private final Set<UUID> reconnect = new HashSet<>();
    /**
     * Last pack status name per player; activate needs "SUCCESSFULLY_LOADED" here.
     */
    private final Map<UUID, String> observed = new HashMap<>();
    /**
     * Keeps two packcheck runs from overlapping.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Identity of the most recently written ZIP; a verification of any other identity is
     * discarded.
     */
    private volatile PackDownloadCheck.Identity expected;
    private volatile boolean valid;
    private volatile boolean closed;
    /**
     * Text that explain shows to admins; verify and the constructor replace it.
     */
    private volatile String problem = "Waiting for the combined pack export.";
    private final String selectionError;

    public SinglePackDelivery(DalsalioHUD hud) {
        this.hud = hud;

        // Unreadable delivery settings fall back to managed delivery and keep
        // the reason, which later blocks verification.
        PackDeliverySettings parsed;
        String error = null;
        try {
            parsed = readSettings();
        } catch (IOException invalid) {
            parsed = new PackDeliverySettings(PackDeliverySettings.Source.MANAGED, "", "");
            error = invalid.getMessage();
        }
        this.settings = parsed;
        // Read once; verify compares it with the live config to detect a change that needs a
        // restart.
        this.hidden = hud.cfg().getBoolean("resource-pack.single-pack.hide-vanilla-bars", false);
        // Both delivery sources use the same main pack ID.
        this.packId = settings.source() == PackDeliverySettings.Source.SERVER_PROPERTIES
                ? VanillaBars.MAIN_PACK_ID
                : VanillaBars.MAIN_PACK_ID;
        this.selectionError = error;
        // The parse error becomes the shown problem, and verify fails early on it.
        if (error != null) this.problem = error;
        Bukkit.getPluginManager().registerEvents(this, hud);
    }

    private PackDeliverySettings readSettings() throws IOException {
        return PackDeliverySettings.select(
                hud.cfg().getString("resource-pack.delivery", "auto"),
                LegacyPlatform.resourcePack(),
                LegacyPlatform.resourcePackHash(),
                hud.cfg().getString("resource-pack.url", ""),
                hud.cfg().getString("resource-pack.sha1", ""));
    }

    public boolean single() { return settings.single(); }
    public boolean serverProperties() {
        return settings.source() == PackDeliverySettings.Source.SERVER_PROPERTIES;
    }
    public boolean ready() { return valid && !closed; }
    /**
     * && binds before ||, so with no single pack every player counts as loaded; otherwise delivery
     * must be ready and the player confirmed.
     */
    public boolean loaded(Player player) { return !single() || ready() && loaded.contains(player.getUniqueId()); }

    /** Non-null when the delivery settings could not be read. */
    public String selectionError() { return selectionError; }

    public void announce() {
        if (!single()) return;
        hud.getLogger().info("Resource-pack sender: " + (serverProperties()
                ? "server.properties (Minecraft sends one combined ZIP; HUD will not send additional packs)."
                : "config.yml resource-pack.url (HUD sends one combined ZIP)."));
    }

    public void prepare(PreparedPack active) throws IOException {
        // A no-op without a single pack or after close.
        if (!single() || closed) return;
        Path directory = hud.getDataFolder().toPath().resolve("server-pack");
        Files.createDirectories(directory);
        Path packPath = directory.resolve("DalsalioHUD-pack.zip");
        active.write(packPath, VanillaBarPack.replacements(hud, hidden, active));
        PackDownloadCheck.Identity actual = PackDownloadCheck.identity(packPath);
        PackDownloadCheck.Identity old = expected;
        // Replaced before verifying, so any verification still running for the old identity
        // becomes stale and is ignored.
        expected = actual;

        Files.writeString(directory.resolve("SHA1SUMS.txt"), actual.sha1() + "  DalsalioHUD-pack.zip\n");
        Files.writeString(directory.resolve("SHA256SUMS.txt"), actual.sha256() + "  DalsalioHUD-pack.zip\n");
        // The configured server.properties URL is reused when present; otherwise a placeholder is
        // written.
        String sampleUrl = serverProperties() && !settings.url().isBlank()
                ? settings.url() : "https://packs.example.com/DalsalioHUD-pack.zip";
        Files.writeString(directory.resolve("server.properties.example"),
                "# Copy these values into your existing server.properties, then restart.\n"
                + "# Replace the example URL with the direct link to this exact combined ZIP.\n"
                + "resource-pack=" + sampleUrl + "\n"
                + "resource-pack-sha1=" + actual.sha1() + "\n");
        Files.writeString(directory.resolve("README.txt"),
                "ONE COMBINED SERVER PACK\n"
                + "Upload DalsalioHUD-pack.zip unchanged. It already includes compatible packs from ../server-resource-packs/.\n"
                + "Use its direct ZIP URL in server.properties resource-pack (and SHA-1 from SHA1SUMS.txt), or config.yml resource-pack.url. Restart after changing delivery settings.\n"
                + "Never put the same URL in both senders. In auto mode server.properties wins; a broken selected URL does not fall back silently.\n"
                + "Run /enohud hud packcheck after fixing the hosted file. New players, skins and themes require no upload.\n"
                + "After changing plugin/content/merged packs, rebuild, upload this new ZIP, update the hash and restart. Existing players must reconnect after a changed pack.\n"
                + "One fixed pack keeps native hearts/food/armor "
                + (hidden ? "hidden" : "visible") + "; toggling HUD panels does not download a second overlay. "
                + "Change resource-pack.single-pack.hide-vanilla-bars and rebuild/restart to choose the other appearance.\n");
        hud.getLogger().info("Single HUD pack ready: plugins/DalsalioHUD/server-pack/DalsalioHUD-pack.zip; SHA-1 " + actual.sha1());

        // The first prepare has no old identity, so only a real content change forces players to
        // reconnect.
        if (old != null && !old.equals(actual)) {
            // Stays false until the new identity passes verify, so ready() blocks new activations
            // meanwhile.
            valid = false;
            sync(() -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    reconnect.add(player.getUniqueId());
                    loaded.remove(player.getUniqueId());
                    hud.renderer().detach(player);
                    player.sendMessage("The server's combined resource pack changed. Reconnect after the administrator uploads the new ZIP and restarts the server.");
                }
            });
        }

        // Runs synchronously on the thread that called prepare.
        verify(actual);
    }

    private void verify(PackDownloadCheck.Identity actual) {
        try {
            // Checks run in order: parse error, settings changed, URL validation, hash match,
            // hosted download; the first failure lands in the catch.
            if (selectionError != null) throw new IOException(selectionError);

            // Settings changed since startup are not picked up by Minecraft's
            // resource-pack sender; require a restart so both use the same source.
            if (!settings.equals(readSettings())
                    || hidden != hud.cfg().getBoolean("resource-pack.single-pack.hide-vanilla-bars", false)) {
                throw new IOException("Pack delivery settings changed while the server is running. Restart so Minecraft and DalsalioHUD use the same settings.");
            }

            URI uri = settings.validate();
            // An empty configured hash skips this comparison; for server.properties a warning
            // follows on success.
            if (!settings.sha1().isEmpty() && !settings.sha1().equals(actual.sha1())) {
                throw new IOException((serverProperties()
                        ? "server.properties resource-pack-sha1" : "config.yml resource-pack.sha1")
                        + " does not match the current combined pack. Upload server-pack/"
                        + "DalsalioHUD-pack.zip, copy SHA1SUMS.txt's hash and restart.");
            }
            PackDownloadCheck.verify(uri, actual);
            // Closed, or a newer prepare replaced expected: the result is dropped without touching
            // valid or problem.
            if (closed || !actual.equals(expected)) return;

            valid = true;
            problem = "Combined pack URL, content and hash verified.";
            hud.getLogger().info("DalsalioHUD: " + problem);
            if (serverProperties() && settings.sha1().isEmpty()) {
                hud.getLogger().warning("server.properties resource-pack-sha1 is empty. "
                        + "Set it to " + actual.sha1() + " and restart to make client caching reliable.");
            }
            sync(() -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Under server.properties Minecraft sends the pack itself, so the plugin can
                    // only activate; otherwise it sends the pack.
                    if (serverProperties()) activate(player);
                    else request(player);
                }
            });
        } catch (Exception failure) {
            // The same stale guard, so a failing older check cannot override a newer identity's
            // state.
            if (closed || !actual.equals(expected)) return;
            valid = false;
            // IOException messages are meant for admins; other failures get a generic hint with
            // the exception class name.
            problem = failure instanceof IOException io
                    ? io.getMessage()
                    : "Pack verification failed (" + failure.getClass().getSimpleName()
                        + "). Check the direct ZIP URL and try /enohud hud packcheck.";
            hud.getLogger().warning("DalsalioHUD pack setup: " + problem);
            sync(() -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    hud.renderer().detach(player);
                    if (admin(player)) explain(player);
                }
            });
        }
    }

    /**
     * Without a single pack, hosting guidance is shown instead. Otherwise the current identity is
     * snapshot and verified on the pack build queue.
     */
    public void check(CommandSender sender) {
        if (!single()) {
            PackHostingSetup.explain(sender);
            return;
        }
        PackDownloadCheck.Identity target = expected;
        if (target == null) {
            sender.sendMessage("The combined pack is not ready. Run /enohud hud pack and check pack-merge-report.json for conflicts.");
            return;
        }
        if (!checking.compareAndSet(false, true)) {
            sender.sendMessage("A resource-pack check is already running.");
            return;
        }
        sender.sendMessage("Checking the selected pack URL, download and combined content...");
        // A false result from submit means the task was not queued, so the flag is reset here or
        // every later check would be refused.
        if (!hud.packBuildQueue().submit(this, null, () -> {
            try { verify(target); }
            finally {
                checking.set(false);
                // Reports the outcome on the main thread whether verify succeeded or threw.
                sync(() -> explain(sender));
            }
        })) {
            checking.set(false);
            sender.sendMessage("Pack worker is busy; try again shortly.");
        }
    }

    /**
     * One fixed pack only suits clients whose resources match the native profile; other clients
     * are told why and skipped.
     */
    private boolean compatible(Player player) {
        if (!hud.clientProfiles().usable(player)) return false;

        if (ClientProfiles.of(player).sameResources(ClientRenderProfile.nativeProfile())) return true;
        player.sendMessage("This server uses one fixed resource-pack URL for its native Minecraft version. "
                + "Ask the administrator to enable managed per-client HUD packs before joining with another version.");
        return false;
    }

    /** Activates or requests the combined pack for a joining player once it is verified. */
    public void join(Player player) {
        if (!compatible(player)) return;
        UUID playerId = player.getUniqueId();
        reconnect.remove(playerId);
        // Seeds observed with the status the player already reports, without overwriting one
        // recorded by an event.
        if (serverProperties() && !observed.containsKey(playerId)
                && player.getResourcePackStatus() != null) {
            observed.put(playerId, player.getResourcePackStatus().name());
        }
        if (!ready()) {
            explain(player);
            return;
        }
        if (serverProperties()) {
            activate(player);
            // Still not loaded after activate means no successful status has been seen yet.
            if (!loaded(player)) {
                player.sendMessage("DalsalioHUD is waiting for the server.properties pack to finish loading. Accept the server resource pack.");
            }
        } else {
            request(player);
        }
    }

    /**
     * Returns true when the pack is loaded, pending or was just sent or activated; false when
     * there is no single pack, the player is offline or incompatible, or delivery is not ready.
     */
    public boolean request(Player player) {
        if (!single() || player == null || !player.isOnline() || !compatible(player)) return false;
        if (!ready()) {
            explain(player);
            return false;
        }
        if (serverProperties()) {
            activate(player);
            return true;
        }
        // Avoids sending again while loaded or while the load guard already waits for this player.
        if (loaded(player) || hud.packLoadGuard().isWaiting(player)) return true;
        hud.packLoadGuard().preparing(player);
        hud.packLoadGuard().expect(player, packId);
        String url = ResourcePackUtil.resolveUrl(hud, player);
        // The expected SHA-1 is attached only when the resolved URL is the configured one; any
        // other URL is sent without a hash.
        PackTransport.main(player, packId, url, url.equals(settings.url())
                ? HexFormat.of().parseHex(expected.sha1()) : null, null,
                hud.cfg().getBoolean("resource-pack.force", false));
        return true;
    }

    /**
     * Idempotent: loaded.add returns false for a player already loaded, so the renderer is never
     * attached twice.
     */
    private void activate(Player player) {
        UUID playerId = player.getUniqueId();
        if (!ready() || !player.isOnline()
                || !ClientProfiles.of(player).sameResources(ClientRenderProfile.nativeProfile())
                || reconnect.contains(playerId)
                || !"SUCCESSFULLY_LOADED".equals(observed.get(playerId))
                || !loaded.add(playerId)) return;
        hud.renderer().attach(player);
        // Restores minimap data only when the player has none yet; failures log just the exception
        // class.
        if (hud.minimap() != null && hud.getPlayerMinimap(player) == null) {
            try {
                hud.playerDataStorage().restore(hud.minimap(), player);
            } catch (Exception failure) {
                hud.getLogger().warning("Could not restore minimap after the combined pack loaded: "
                        + failure.getClass().getSimpleName());
            }
        }
    }

    /**
     * Events for other pack ids are ignored. Statuses outside the failure set are only recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void status(PlayerResourcePackStatusEvent event) {
        if (!single() || !PackTransport.id(event, packId).equals(packId)) return;
        Player player = event.getPlayer();
        String status = event.getStatus().name();
        observed.put(player.getUniqueId(), status);
        if (status.equals("SUCCESSFULLY_LOADED")) {
            activate(player);
        } else if (Set.of("DECLINED", "FAILED_DOWNLOAD", "FAILED_RELOAD", "INVALID_URL", "DISCARDED").contains(status)) {
            // Any failure or discard drops the loaded mark, so activate has to succeed again after
            // a later SUCCESSFULLY_LOADED.
            loaded.remove(player.getUniqueId());
            if (player.isOnline()) {
                hud.renderer().detach(player);
                player.sendMessage("DalsalioHUD could not load the selected server resource pack (" + status
                        + "). Enable server resource packs and reconnect; ask the administrator to run /enohud hud packcheck.");
            }
            hud.getLogger().warning("A player could not load the selected combined resource pack: " + status
                    + ". Use /enohud hud packcheck to verify the host.");
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Clears all per-player state, so a rejoin starts from a fresh status.
        UUID player = event.getPlayer().getUniqueId();
        loaded.remove(player);
        observed.remove(player);
        reconnect.remove(player);
    }

    public void explain(CommandSender sender) {
        // Admins and the console see the delivery source and the current problem; players get a
        // short instruction.
        if (admin(sender)) {
            sender.sendMessage("DalsalioHUD pack delivery: " + settings.source() + ". " + problem);
            if (!ready()) sender.sendMessage("Check plugins/DalsalioHUD/server-pack/README.txt. "
                    + "Delivery/config changes require a restart; fixing an uploaded ZIP can be checked with /enohud hud packcheck.");
        } else {
            sender.sendMessage(ready()
                    ? "Accept the server resource pack and reconnect to use DalsalioHUD."
                    : "DalsalioHUD graphics are waiting for the administrator to fix the server resource-pack setup. You can continue playing.");
        }
    }

    private boolean admin(CommandSender sender) {
        // Any sender that is not a player, such as the console, always counts as admin.
        return !(sender instanceof Player) || sender.isOp() || sender.hasPermission("dalsalio.hud.admin")
                || sender.hasPermission("enorialshud.admin");
    }

    private void sync(Runnable task) {
        // Nothing is scheduled after close or plugin disable, and closed is checked again when the
        // task runs.
        if (closed || !hud.isEnabled()) return;
        Bukkit.getScheduler().runTask(hud, () -> {
            if (!closed) task.run();
        });
    }

    @Override
    public void close() {
        // Setting closed and clearing valid makes ready() false at once; pending verifications and
        // sync tasks then do nothing.
        closed = true;
        valid = false;
        HandlerList.unregisterAll(this);
        loaded.clear();
        observed.clear();
        reconnect.clear();
    }
}
