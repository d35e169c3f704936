// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectList effect;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffect(MobEffectList effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectList getMobEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isShowParticles() {
        return visible;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    @Override
    public String toString() {
        // Always prints the level and the registry key; the server omits the level at amplifier 0
        // and prints the translation key.
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
