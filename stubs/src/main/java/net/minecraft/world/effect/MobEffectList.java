// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.effect;

import net.minecraft.core.IRegistry;

public class MobEffectList {
    private final MobEffectInfo category;

    public MobEffectList(MobEffectInfo category) {
        this.category = category;
    }

    public static MobEffectList fromId(int id) {
        return IRegistry.V.fromId(id);
    }

    public static int getId(MobEffectList effect) {
        return IRegistry.V.getId(effect);
    }

    /** getCategory */
    public MobEffectInfo e() {
        return category;
    }

    @Override
    public String toString() {
        return String.valueOf(IRegistry.V.getKey(this));
    }
}
