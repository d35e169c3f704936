// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.api.mobs;

import java.util.List;

import io.lumine.mythic.api.config.MythicConfig;

public interface MythicMob {
    String getInternalName();

    MythicConfig getConfig();

    List<String> getAITargetSelectors();
}
