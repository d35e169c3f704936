// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.condition;

import org.betonquest.betonquest.api.quest.condition.PlayerConditionFactory;

public interface ConditionRegistry {
    void register(String name, PlayerConditionFactory factory);
}
