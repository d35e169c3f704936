// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.profile;

import org.bukkit.entity.Player;

public interface OnlineProfile extends Profile {
    Player getPlayer();
}
