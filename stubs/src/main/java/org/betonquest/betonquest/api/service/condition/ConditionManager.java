// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.condition;

import java.util.Collection;

import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.profile.Profile;

public interface ConditionManager {
    boolean test(Profile profile, ConditionIdentifier condition);

    boolean testAll(Profile profile, Collection<ConditionIdentifier> conditions);
}
