// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.objective;

import org.betonquest.betonquest.api.quest.objective.ObjectiveFactory;

public interface ObjectiveRegistry {
    void register(String name, ObjectiveFactory factory);
}
