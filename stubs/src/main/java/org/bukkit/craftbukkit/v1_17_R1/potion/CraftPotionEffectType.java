// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.potion;

import java.util.Locale;

import org.bukkit.potion.PotionEffectType;

/** The 1.17 potion effect types by network id, with their Bukkit names. */
public final class CraftPotionEffectType extends PotionEffectType {
    private static final String[] NAMES = {null, "SPEED", "SLOW", "FAST_DIGGING", "SLOW_DIGGING", "INCREASE_DAMAGE",
        "HEAL", "HARM", "JUMP", "CONFUSION", "REGENERATION", "DAMAGE_RESISTANCE", "FIRE_RESISTANCE",
        "WATER_BREATHING", "INVISIBILITY", "BLINDNESS", "NIGHT_VISION", "HUNGER", "WEAKNESS", "POISON", "WITHER",
        "HEALTH_BOOST", "ABSORPTION", "SATURATION", "GLOWING", "LEVITATION", "LUCK", "UNLUCK", "SLOW_FALLING",
        "CONDUIT_POWER", "DOLPHINS_GRACE", "BAD_OMEN", "HERO_OF_THE_VILLAGE"};

    private final String name;

    private CraftPotionEffectType(int id, String name) {
        super(id);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + getId() + ", " + name + "]";
    }

    /** Registers the types once per JVM. */
    public static synchronized void registerAll() {
        if (PotionEffectType.getById(1) != null) {
            return;
        }
        for (int id = 1; id < NAMES.length; id++) {
            PotionEffectType.registerPotionEffectType(new CraftPotionEffectType(id, NAMES[id]));
        }
    }

    /** A type by its Bukkit name or its vanilla key (e.g. SLOW or slowness), or null. */
    public static PotionEffectType byName(String name) {
        String wanted = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
        for (int id = 1; id < NAMES.length; id++) {
            net.minecraft.resources.MinecraftKey key = net.minecraft.core.IRegistry.V.getKey(
                    net.minecraft.world.effect.MobEffectList.fromId(id));
            if (NAMES[id].equals(wanted) || key != null && key.getKey().toUpperCase(Locale.ROOT).equals(wanted)) {
                return PotionEffectType.getById(id);
            }
        }
        return null;
    }
}
