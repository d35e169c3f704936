// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.compass;

import java.util.Map;

import org.betonquest.betonquest.api.compass.QuestCompass;
import org.betonquest.betonquest.api.identifier.CompassIdentifier;
import org.betonquest.betonquest.api.profile.Profile;

public interface CompassManager {
    Map<CompassIdentifier, QuestCompass> forProfile(Profile profile);
}
