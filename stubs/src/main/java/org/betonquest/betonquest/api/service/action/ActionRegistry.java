// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.action;

import org.betonquest.betonquest.api.quest.action.PlayerActionFactory;

public interface ActionRegistry {
    void register(String name, PlayerActionFactory factory);
}
