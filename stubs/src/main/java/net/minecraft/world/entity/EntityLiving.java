// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectList;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.potion.PotionEffect;

public abstract class EntityLiving extends Entity {
    @Override
    public CraftLivingEntity getBukkitEntity() {
        return (CraftLivingEntity) super.getBukkitEntity();
    }

    /** The active effects, read from the Bukkit entity. */
    public Collection<MobEffect> getEffects() {
        Collection<MobEffect> effects = new ArrayList<>();
        for (PotionEffect effect : getBukkitEntity().getActivePotionEffects()) {
            effects.add(new MobEffect(MobEffectList.fromId(effect.getType().getId()), effect.getDuration(),
                    effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
        }
        return effects;
    }

    /** canBreatheUnderwater: vanilla answers true only for undead mobs and aquatic mobs, never for players. */
    public boolean dr() {
        return false;
    }
}
