// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.quest.objective.service;

import java.util.Map;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.QuestExceptionHandler;
import org.betonquest.betonquest.api.common.function.QuestFunction;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.profile.ProfileProvider;

public interface ObjectiveService {
    ObjectiveIdentifier getObjectiveID();

    void setDefaultData(QuestFunction<Profile, String> defaultData);

    Map<Profile, String> getData();

    boolean containsProfile(Profile profile);

    boolean checkConditions(Profile profile) throws QuestException;

    void complete(Profile profile);

    ProfileProvider getProfileProvider();

    QuestExceptionHandler getExceptionHandler();

    ObjectiveProperties getProperties();
}
