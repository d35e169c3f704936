/*
 * Keeps the process-wide readiness of resource-pack delivery and reports it to players and admins.
 * start records the active plugin and picks single-pack mode, a static web folder or local
 * hosting. It sets transportReady only when that setup completes; an IOException or
 * IllegalArgumentException instead stores its message in problem for explain to show. The ready
 * checks combine these volatile flags with the plugin's single-pack and client-profile state.
 */
package sk.dalsalio.hud.util;

import java.io.IOException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;

public final class PackHostingSetup {

    /**
     * These flags are written by start and read by the ready checks; volatile makes each write
     * visible to other threads without locking.
     */
    private static volatile boolean transportReady, buildReady;
    private static volatile DalsalioHUD active;
    /**
     * This is the admin-facing text used by explain. A failed start replaces it with the exception
     * message.
     */
    private static volatile String problem =
            "Resource-pack hosting is not configured.";

    private PackHostingSetup() {
    }

    public static boolean canBuild() {
        return buildReady;
    }

    public static boolean ready() {
        DalsalioHUD hud = active;
        // Transport setup must be done. In single-pack mode the single pack must also be ready;
        // with no active plugin or no single pack, only transportReady matters.
        return transportReady && (hud == null || hud.singlePack() == null
                || !hud.singlePack().single() || hud.singlePack().ready());
    }

    public static boolean ready(Player player) {
        DalsalioHUD hud = active;
        // Adds per-player rules to ready(): the player's client profile must be supported, and
        // when a single pack exists it must be loaded for that player.
        return ready() && (hud == null || hud.clientProfiles() == null
                || hud.clientProfiles().supports(player))
                && (hud == null || hud.singlePack() == null
                || hud.singlePack().loaded(player));
    }

    public static void initialize(DalsalioHUD hud) {
        start(hud);
        // A build is requested whenever start has run, even if transport setup failed, because
        // buildReady is set before the try block.
        if (canBuild()) {
            hud.packs().requestBuild();
        }
    }

    public static boolean start(DalsalioHUD hud) {
        active = hud;
        // Resetting transport first means a failed restart leaves delivery marked not ready.
        transportReady = false;
        buildReady = true;
        try {
            if (hud.singlePack() != null && hud.singlePack().selectionError() != null) {
                throw new IOException(hud.singlePack().selectionError());
            }
            if (hud.singlePack() != null && hud.singlePack().single()) {
                // Single-pack mode stops the local host before announcing, so it is not left
                // running beside the single pack.
                ResourcePackHost.close();
                hud.singlePack().announce();
                transportReady = true;
                return ready();
            }
            // These calls run before ResourcePackHost.start, so an exception from either skips the
            // host and leaves transportReady false.
            if (StaticPackHosting.enabled(hud)) {
                StaticPackHosting.base(hud);
            } else if (hud.cfg().getBoolean("resource-pack.local.enabled", false)) {
                HostingOrigin.parse(hud.cfg().getString(
                        "resource-pack.local.base-url", ""));
            }
            ResourcePackHost.start(hud);
            transportReady = true;
            hud.getLogger().info("Resource-pack sender: DalsalioHUD managed hosting.");
        } catch (IOException | IllegalArgumentException e) {
            problem = e.getMessage();
            hud.getLogger().warning("DalsalioHUD resource-pack setup: " + problem);
            hud.getLogger().warning("Choose a direct combined ZIP in server.properties "
                    + "resource-pack, config.yml resource-pack.url, or a web folder in "
                    + "resource-pack.static-url. Local hosting uses resource-pack.local.base-url. "
                    + "Restart after changing delivery settings. Graphics wait; server data is unchanged.");
        }
        return ready();
    }

    public static void explain(CommandSender sender) {
        DalsalioHUD hud = active;
        if (hud != null && hud.singlePack() != null && hud.singlePack().single()) {
            hud.singlePack().explain(sender);
            return;
        }
        sender.sendMessage("DalsalioHUD graphics are waiting for resource-pack setup.");
        // Console and other non-player senders count as admins and see the stored problem text.
        boolean admin = !(sender instanceof Player) || sender.isOp()
                || sender.hasPermission("dalsalio.hud.admin")
                || sender.hasPermission("enorialshud.admin");
        if (admin) {
            sender.sendMessage(problem + " Choose the pack source in config.yml "
                    + "resource-pack.delivery, then restart. Use delivery: server-properties "
                    + "to export one combined ZIP before adding its URL.");
        } else {
            sender.sendMessage("Ask the server administrator to fix the resource-pack setup. "
                    + "You can continue playing normally.");
        }
    }
}
