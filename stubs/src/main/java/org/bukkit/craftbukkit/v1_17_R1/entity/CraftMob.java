// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.monster.IMonster;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/** A mob; hostile types have a monster as their server entity. */
public class CraftMob extends CraftLivingEntity implements Mob {
    private static final Set<EntityType> MONSTERS = Set.of(EntityType.ZOMBIE, EntityType.ZOMBIFIED_PIGLIN,
            EntityType.PIGLIN, EntityType.ENDERMAN);

    private volatile LivingEntity target;

    public CraftMob(CraftServer server, EntityType type, Location location) {
        super(server, MONSTERS.contains(type) ? new Monster() : new Creature(), type, UUID.randomUUID(), location,
                maxHealth(type));
    }

    private static double maxHealth(EntityType type) {
        return switch (type) {
            case ENDERMAN -> 40;
            case IRON_GOLEM -> 100;
            case BEE, PUFFERFISH -> 10;
            case WOLF -> 8;
            case DOLPHIN, POLAR_BEAR, PANDA -> 30;
            // Fixed at 22 here, while vanilla gives each llama random health.
            case LLAMA, TRADER_LLAMA -> 22;
            default -> 20;
        };
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** The server entity of a peaceful or neutral mob. */
    static final class Creature extends EntityLiving {
    }

    /** The server entity of a hostile mob. */
    static final class Monster extends EntityLiving implements IMonster {
    }
}
