// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.objective;

import java.util.List;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.Objective;

public interface ObjectiveManager {
    List<Objective> getForProfile(Profile profile);

    Objective getObjective(ObjectiveIdentifier objective) throws QuestException;
}
