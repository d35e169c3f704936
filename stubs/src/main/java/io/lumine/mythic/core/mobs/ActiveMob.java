// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.core.mobs;

import java.util.UUID;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.mobs.MythicMob;

/** A living mob spawned from a mob type. */
public class ActiveMob {
    private final MythicMob type;
    private final AbstractEntity entity;

    public ActiveMob(MythicMob type, AbstractEntity entity) {
        this.type = type;
        this.entity = entity;
    }

    public MythicMob getType() {
        return type;
    }

    public AbstractEntity getEntity() {
        return entity;
    }

    public UUID getUniqueId() {
        return entity.getBukkitEntity().getUniqueId();
    }
}
