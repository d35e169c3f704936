// Stand-in for the Sentinel API (org.mcmonkey.sentinel), written from DalsalioHUD's calls.
package org.mcmonkey.sentinel.targeting;

import org.bukkit.entity.LivingEntity;
import org.mcmonkey.sentinel.SentinelTrait;

public class SentinelTargetList {
    public boolean isTarget(LivingEntity entity, SentinelTrait sentinel) {
        throw new UnsupportedOperationException("stand-in");
    }
}
