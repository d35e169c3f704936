// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);

    String getName();
}
