// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.attribute.CraftAttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health, absorption, air, attributes and potion effects that run out with the ticks. */
public abstract class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<Attribute, CraftAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private volatile double health;
    private volatile double absorption;
    private volatile int air = 300;

    protected CraftLivingEntity(CraftServer server, EntityLiving entity, EntityType type, UUID uuid, Location location,
            double maxHealth) {
        super(server, entity, type, uuid, location);
        // Only max health and armor exist here; any other attribute, such as movement speed, gives
        // null, unlike a real living entity.
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new CraftAttributeInstance(Attribute.GENERIC_MAX_HEALTH, maxHealth));
        attributes.put(Attribute.GENERIC_ARMOR, new CraftAttributeInstance(Attribute.GENERIC_ARMOR, 0));
        health = maxHealth;
    }

    @Override
    public EntityLiving getHandle() {
        return (EntityLiving) entity;
    }

    @Override
    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        // Health 0 only stores the value here; CraftBukkit also kills a player whose health is set
        // to 0.
        this.health = health;
    }

    @Override
    public double getAbsorptionAmount() {
        return absorption;
    }

    /**
     * Negative amounts stay negative here; the vanilla entity clamps them to zero.
     */
    public void setAbsorptionAmount(double amount) {
        absorption = amount;
    }

    @Override
    @Deprecated
    public double getMaxHealth() {
        return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        synchronized (attributes) {
            return attributes.get(attribute);
        }
    }

    @Override
    public int getRemainingAir() {
        return air;
    }

    public void setRemainingAir(int ticks) {
        air = ticks;
    }

    @Override
    public int getMaximumAir() {
        return 300;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (effects) {
            return new ArrayList<>(effects.values());
        }
    }

    public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            // Overwrites any effect of the same type; the real server merges the new effect with
            // the existing one instead.
            effects.put(effect.getType(), effect);
        }
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        synchronized (effects) {
            effects.remove(type);
        }
    }

    /** Takes damage from absorption first, then health; returns true when this killed the entity. */
    public boolean applyDamage(double amount) {
        double fromAbsorption = Math.min(absorption, amount);
        absorption -= fromAbsorption;
        health = Math.max(0, health - (amount - fromAbsorption));
        return health <= 0 && !isDead();
    }

    @Override
    public void tick() {
        super.tick();
        synchronized (effects) {
            for (PotionEffect effect : new ArrayList<>(effects.values())) {
                if (effect.getDuration() <= 1) {
                    effects.remove(effect.getType());
                } else {
                    effects.put(effect.getType(), new PotionEffect(effect.getType(), effect.getDuration() - 1,
                            effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
                }
            }
        }
    }
}
