// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    boolean isOnline();

    String getName();

    UUID getUniqueId();

    Player getPlayer();

    boolean hasPlayedBefore();
}
