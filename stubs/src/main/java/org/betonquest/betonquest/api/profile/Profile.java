// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.profile;

import java.util.Optional;
import java.util.UUID;

public interface Profile {
    UUID getPlayerUUID();

    UUID getProfileUUID();

    Optional<OnlineProfile> getOnlineProfile();
}
