package sk.dalsalio.minimap.clientside.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;

/** Shows the minimap overlay through DalsalioHUD when it is enabled, otherwise through a per-player boss bar. */
final class GuiOverlayHost {

    /**
     * Entries are removed only by clear, or by set while DalsalioHUD is enabled.
     */
    private final Map<UUID, BossBar> standalone = new HashMap<>();

    boolean set(Player player, Component component) {
        if (Bukkit.getPluginManager().isPluginEnabled("DalsalioHUD")) {
            // A bar left from before the plugin was enabled is hidden so the overlay does not
            // appear twice.
            BossBar temporary = standalone.remove(player.getUniqueId());
            if (temporary != null) player.hideBossBar(temporary);
            return Anchor.set(player, component);
        }
        BossBar bar = standalone.get(player.getUniqueId());
        if (bar == null) {
            // Progress 0 leaves the bar empty, and its name carries the overlay.
            bar = BossBar.bossBar(component, 0.0F,
                    BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
            standalone.put(player.getUniqueId(), bar);
            player.showBossBar(bar);
        } else {
            bar.name(component);
        }
        // The boss bar path always reports success.
        return true;
    }

    void clear(Player player) {
        if (Bukkit.getPluginManager().isPluginEnabled("DalsalioHUD")) {
            Anchor.clear(player);
        }
        BossBar bar = standalone.remove(player.getUniqueId());
        if (bar != null) player.hideBossBar(bar);
    }

    /** Reports whether the overlay is missing from the host that should currently show it. */
    boolean needsRefresh(Player player) {
        if (Bukkit.getPluginManager().isPluginEnabled("DalsalioHUD")) {
            // A leftover standalone bar also calls for a refresh, so that set can remove it.
            return standalone.containsKey(player.getUniqueId())
                    || !Anchor.present(player);
        }
        return !standalone.containsKey(player.getUniqueId());
    }

    /**
     * Keeps the DalsalioHUD references in a nested class so they are only
     * resolved when the plugin is enabled.
     */
    private static final class Anchor {
        static boolean set(Player player, Component component) {
            return DalsalioHUD.getInstance().renderer()
                    .setMinimapOverlay(player, component);
        }

        static void clear(Player player) {
            DalsalioHUD.getInstance().renderer().clearMinimapOverlay(player);
        }

        static boolean present(Player player) {
            return DalsalioHUD.getInstance().renderer()
                    .hasMinimapOverlay(player);
        }
    }
}
