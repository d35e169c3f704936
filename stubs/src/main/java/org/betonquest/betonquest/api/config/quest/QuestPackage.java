// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.config.quest;

import org.betonquest.betonquest.api.config.section.multi.MultiConfiguration;

public interface QuestPackage {
    String getQuestPath();

    MultiConfiguration getConfig();
}
