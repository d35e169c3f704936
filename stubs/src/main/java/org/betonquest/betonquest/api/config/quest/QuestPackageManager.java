// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.config.quest;

import java.util.Map;

public interface QuestPackageManager {
    Map<String, QuestPackage> getPackages();
}
