// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.mobs.MythicMob;

public interface ActiveMob {
    MythicMob getType();
}
