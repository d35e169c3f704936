/*
 * Turns a player's active potion effects and fire, air and freezing state into an immutable
 * snapshot: a filtered, sorted effect list and one health colour tone. The Player overload reads
 * those values from the server objects and passes them to the value-only overload. That overload
 * does the filtering, the tone choice, the added warning entries and the ordering.
 */
package sk.dalsalio.hud.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.IRegistry;
import net.minecraft.world.effect.MobEffectInfo;
import net.minecraft.world.effect.MobEffectList;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/** Immutable effect and warning model for the HUD. */
public final class HudStatus {
    /**
     * timer shows this as an empty string, because every value at or below zero except -1 does.
     */
    public static final int UNKNOWN_DURATION = -2;
    public static final String BURNING = "dalsalio:burning";
    public static final String DROWNING = "dalsalio:drowning";

    public static final String FROZEN = "dalsalio:frozen";
    public static final int HARMFUL_FRAME_RGB = 0xD65C66;
    public static final int BENEFICIAL_FRAME_RGB = 0x62D4C6;

    public enum HealthTone {
        NORMAL(0xBD3031), WITHER(0x8C699F), POISON(0x87B743), DROWNING(0x55B6DB),
        BURNING(0xEF833F), FROZEN(0x94D7E7), HARMFUL(0xCA637D);
        private final int rgb;
        HealthTone(int rgb) { this.rgb = rgb; }
        public int rgb() { return rgb; }
    }

    public record Effect(String key, boolean harmful, int amplifier, int remainingTicks, boolean showIcon) {
        public String timer() { return HudStatus.timer(remainingTicks); }
        public int frameRgb() { return harmful ? HARMFUL_FRAME_RGB : BENEFICIAL_FRAME_RGB; }
    }

    public record Snapshot(HealthTone tone, List<Effect> effects) {}

    private HudStatus() {}

    public static Snapshot snapshot(Player player) {
        // A missing or dead player gets the NORMAL tone and no effects.
        if (player == null || player.isDead())
            return new Snapshot(HealthTone.NORMAL, List.of());
        List<Effect> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(new Effect(
                    IRegistry.V.getKey(MobEffectList.fromId(effect.getType().getId())).toString(),
                    MobEffectList.fromId(effect.getType().getId()).e() == MobEffectInfo.b,
                    effect.getAmplifier(), effect.getDuration(), effect.hasIcon()));
        }
        var handle = ((CraftPlayer) player).getHandle();
        return snapshot(effects, player.getFireTicks(), handle.aP(),
                player.getRemainingAir(), handle.dr(), player.isFrozen());
    }

    public static Snapshot snapshot(Collection<Effect> rawEffects, int fireTicks, boolean eyesInWater,
                                            int remainingAir, boolean aquaticDamageImmune, boolean freezing) {
        List<Effect> effects = new ArrayList<>();
        // Keeps effects with time left, or with -1, which timer shows as infinite; any other
        // value, including UNKNOWN_DURATION, is dropped.
        for (Effect effect : rawEffects) if (effect.remainingTicks() > 0 || effect.remainingTicks() == -1) effects.add(effect);
        boolean fireResistance = contains(effects, "minecraft:fire_resistance");
        // Any one of the immunity flag, water breathing or conduit power suppresses the drowning
        // warning.
        boolean waterBreathing = aquaticDamageImmune || contains(effects, "minecraft:water_breathing")
                || contains(effects, "minecraft:conduit_power");
        boolean drowning = eyesInWater && remainingAir <= 0 && !waterBreathing;
        boolean burning = fireTicks > 0 && !fireResistance;
        // The first match wins in this order: wither, poison, drowning, burning, freezing, any
        // harmful effect, then normal.
        HealthTone tone = contains(effects, "minecraft:wither") ? HealthTone.WITHER
                : contains(effects, "minecraft:poison") ? HealthTone.POISON
                : drowning ? HealthTone.DROWNING
                : burning ? HealthTone.BURNING
                : freezing ? HealthTone.FROZEN
                : effects.stream().anyMatch(Effect::harmful) ? HealthTone.HARMFUL : HealthTone.NORMAL;
        List<Effect> all = new ArrayList<>(effects);
        // The warning entries are added after filtering, so their UNKNOWN_DURATION values survive;
        // burning shows the remaining fire ticks.
        if (burning) all.add(new Effect(BURNING, true, 0, fireTicks, true));
        if (drowning) all.add(new Effect(DROWNING, true, 0, UNKNOWN_DURATION, true));
        if (freezing) all.add(new Effect(FROZEN, true, 0, UNKNOWN_DURATION, true));
        // The reversal applies only to the harmful key, so harmful effects come first. They are
        // ordered wither, poison, drowning, burning, frozen and then the rest alphabetically by
        // key, and beneficial effects follow, sorted by key.
        all.sort(Comparator.comparing(Effect::harmful).reversed()
                .thenComparingInt(e -> priority(e.key())).thenComparing(Effect::key));
        return new Snapshot(tone, List.copyOf(all));
    }

    private static boolean contains(List<Effect> effects, String key) {
        return effects.stream().anyMatch(e -> e.key().equals(key));
    }

    private static int priority(String key) {
        return switch (key) {
            case "minecraft:wither" -> 0;
            case "minecraft:poison" -> 1;
            case DROWNING -> 2;
            case BURNING -> 3;
            case FROZEN -> 4;
            default -> 5;
        };
    }

    public static String timer(int ticks) {
        if (ticks == -1) return "\u221E";
        if (ticks <= 0) return "";
        // Rounds up to whole seconds: 21 ticks give 2s, 1199 ticks give 60 seconds and so show 1m.
        // Using long keeps the +19 from overflowing near Integer.MAX_VALUE.
        long seconds = ((long) ticks + 19) / 20;
        return seconds < 60 ? seconds + "s" : (seconds / 60) + "m";
    }
}
