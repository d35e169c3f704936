// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.core;

import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.effect.MobEffectInfo;
import net.minecraft.world.effect.MobEffectList;

/**
 * The only registry in this stub is the mob effect one; the server's class holds many registries.
 */
public abstract class IRegistry<T> {
    /** The mob effect registry, filled with the 1.17 vanilla effects (network ids 1-32). */
    public static final IRegistry<MobEffectList> V = mobEffects();

    public abstract MinecraftKey getKey(T value);

    public abstract T get(MinecraftKey key);

    public abstract int getId(T value);

    public abstract T fromId(int id);

    private static IRegistry<MobEffectList> mobEffects() {
        String[] names = {"speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
            "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
            "water_breathing", "invisibility", "blindness", "night_vision", "hunger", "weakness", "poison",
            "wither", "health_boost", "absorption", "saturation", "glowing", "levitation", "luck", "unluck",
            "slow_falling", "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village"};
        String categories = "BHBHBBHBHBBBBBHBHHHHBBBNHBHBBBNB";
        RegistryMaterials<MobEffectList> registry = new RegistryMaterials<>();
        for (int i = 0; i < names.length; i++) {
            MobEffectInfo category = switch (categories.charAt(i)) {
                case 'B' -> MobEffectInfo.a;
                case 'H' -> MobEffectInfo.b;
                default -> MobEffectInfo.c;
            };
            registry.a(i + 1, new MinecraftKey("minecraft", names[i]), new MobEffectList(category));
        }
        return registry;
    }
}
