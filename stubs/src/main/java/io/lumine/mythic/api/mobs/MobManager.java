// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.api.mobs;

import java.util.Optional;
import java.util.UUID;

import io.lumine.mythic.core.mobs.ActiveMob;

public interface MobManager {
    Optional<ActiveMob> getActiveMob(UUID uuid);
}
