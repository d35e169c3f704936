// Stand-in for the Paper server API (org.bukkit.inventory.meta), written from DalsalioHUD's calls.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    void setPlayerProfile(PlayerProfile profile);

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
