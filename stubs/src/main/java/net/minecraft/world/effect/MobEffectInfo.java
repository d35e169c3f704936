// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.effect;

public enum MobEffectInfo {
    /** BENEFICIAL */
    a,
    /** HARMFUL */
    b,
    /** NEUTRAL */
    c
}
