/*
 * Handles the GPS command for players only, checking access through HudAccess and not through
 * Bukkit's own permission system, and always returns true.
 */
package sk.dalsalio.gps.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.gps.gui.GpsGuiService;
import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.util.Message;
import sk.dalsalio.hud.access.HudAccess;

/**
 * Opens the GPS menu, or stops the active navigation with the {@code stop} argument.
 * Requires {@code dalsalio.gps.use}.
 */
public final class GpsCommand implements CommandExecutor, TabCompleter {

    private final GpsGuiService guiService;
    private final NavigationManager navigationManager;
    private final Message msg;

    public GpsCommand(GpsGuiService guiService, NavigationManager navigationManager, Message msg) {
        this.guiService = guiService;
        this.navigationManager = navigationManager;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-player senders get a plain message; returning true keeps Bukkit from printing the
        // usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command is only for players.");
            return true;
        }
        if (!HudAccess.has(player, "dalsalio.gps.use")) {
            msg.send(player, "&cYou do not have permission.");
            return true;
        }
        // "stop" matches in any case and ignores further arguments; the stop result is not
        // reported to the player. Any other first argument opens the menu.
        if (args.length > 0 && args[0].equalsIgnoreCase("stop")) {
            navigationManager.stopNavigation(player, "manual");
            return true;
        }

        guiService.openMain(player);
        return true;
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // "stop" is offered for the first argument whatever has been typed and whatever the
        // sender's permission.
        if (args.length == 1) {
            return List.of("stop");
        }
        return Collections.emptyList();
    }
}
