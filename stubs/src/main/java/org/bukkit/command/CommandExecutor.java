// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
