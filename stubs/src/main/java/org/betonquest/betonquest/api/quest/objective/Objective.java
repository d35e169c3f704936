// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.quest.objective;

import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

public interface Objective {
    ObjectiveService getService();

    default ObjectiveIdentifier getObjectiveID() {
        return getService().getObjectiveID();
    }

    default QuestPackage getPackage() {
        return getObjectiveID().getPackage();
    }

    default void close() {
    }
}
