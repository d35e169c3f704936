/*
 * Player-only command that opens the root hub menu through GuiService; console and other
 * non-player senders get a short refusal instead.
 */
package sk.dalsalio.partyhud.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.ui.GuiService;

/** Opens the root hub menu through {@link GuiService}. */
public final class MainMenuCommand implements CommandExecutor {

    private final GuiService guiService;

    public MainMenuCommand(GuiService guiService) { this.guiService = guiService; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both branches return true, so Bukkit never echoes the command's usage text.
        if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
        guiService.openHubRoot(p);
        return true;
    }
}
