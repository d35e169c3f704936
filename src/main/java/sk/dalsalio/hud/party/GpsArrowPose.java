/*
 * Converts the direction from a player to a GPS target into packed arrow pose values. `direction`
 * turns a world offset and the player's yaw and pitch into a 512-step yaw index and a 0–255
 * elevation. `encode` packs the displayed pose, the current pose, a reset tick and a valid flag
 * into one `long`. `glyph` and `shadow` split that long into a character above `FIRST_GLYPH` and a
 * shadow colour.
 */
package sk.dalsalio.hud.party;

import sk.dalsalio.hud.compat.Numbers;

/** Encodes the GPS arrow direction (512 yaw steps, 256 elevation steps) into a glyph and a shadow colour. */
public final class GpsArrowPose {
    public static final int FIRST_GLYPH = 0x4000;

    /**
     * Mask for bits 0–29: the part of the encoded pose carried by the shadow colour; bits 30 and
     * up go into the glyph.
     */
    private static final long LOW_BITS = (1L << 30) - 1L;
    private static final double TAU = Math.PI * 2D;

    private GpsArrowPose() {}

    public static Angles direction(double dx, double dy, double dz, float playerYaw,
                                   float playerPitch, Angles previous) {
        // Non-finite inputs, or a target closer than 1e-4 blocks, give an invalid level pose: yaw
        // 0, elevation 128.
        if (!Double.isFinite(dx + dy + dz + playerYaw + playerPitch)
                || dx * dx + dy * dy + dz * dz < 1.0E-8D) {
            return new Angles(0, 128, false);
        }
        double yaw = Math.toRadians(playerYaw);
        double pitch = Math.toRadians(playerPitch);
        // These lines rotate the offset by the player's yaw and then pitch, giving its right,
        // forward and up components relative to the view.
        double horizontalRight = -dx * Math.cos(yaw) - dz * Math.sin(yaw);
        double horizontalForward = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
        double forward = horizontalForward * Math.cos(pitch) - dy * Math.sin(pitch);
        double up = dy * Math.cos(pitch) + horizontalForward * Math.sin(pitch);
        double horizontal = Math.hypot(horizontalRight, forward);
        // When the target is almost straight above or below, `atan2` has no stable heading, so the
        // previous yaw index is kept if there is one. Otherwise the heading is mapped onto 512
        // steps: straight ahead is 0 and `atan2` equal to π/2 gives 128.
        int yawIndex = horizontal < 1.0E-7D && previous != null
                ? previous.yaw()
                : Math.floorMod((int) Math.round(Math.atan2(horizontalRight, forward) / TAU * 512D), 512);
        // Maps −π/2..π/2 onto 0..255: level gives 127.5, rounded to 128; straight up gives 255;
        // straight down gives 0.
        int elevation = (int) Math.round((Math.atan2(up, horizontal) / Math.PI + 0.5D) * 255D);
        return new Angles(yawIndex, Numbers.clamp(elevation, 0, 255), true);
    }

    public static long encode(Sample previous, Angles current, long tick) {
        // The previous angles are displayed only when both poses are valid and the previous sample
        // is from exactly the preceding tick; any gap shows the current pose directly.
        Angles displayed = previous == null || !previous.angles().valid() || !current.valid()
                || tick - previous.tick() != 1L ? current : previous.angles();
        // When displayed and current differ, this holds (tick + 1) & 63, since `+` binds tighter
        // than `&`; e.g. tick 100 gives 101 & 63 = 37. Otherwise it is 0.
        long resetTick = displayed.equals(current) ? 0L : tick + 1L & 63L;
        // Bit layout: displayed yaw 0–8, displayed elevation 9–16, current yaw 17–25, current
        // elevation 26–33, reset tick 34–39, valid flag 40.
        return displayed.yaw()
                | (long) displayed.elevation() << 9
                | (long) current.yaw() << 17
                | (long) current.elevation() << 26
                | resetTick << 34
                | (current.valid() ? 1L << 40 : 0L);
    }

    public static char glyph(long encoded) {
        // Bits 30–40 become an 11-bit offset, so glyphs range from `FIRST_GLYPH` to `FIRST_GLYPH`
        // + 2047.
        return (char) (FIRST_GLYPH + (encoded >>> 30));
    }

    public static int shadow(long encoded) {
        // The 30 low bits are shifted into bits 1–30. Bit 0 and bit 31 are always set, e.g. low
        // bits 5 give 0x8000000B.
        return (int) (0x80000001L | (encoded & LOW_BITS) << 1);
    }

    public record Angles(int yaw, int elevation, boolean valid) {}
    public record Sample(Angles angles, long tick) {}
}
