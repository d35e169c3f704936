/*
 * Writes the header rows that a minimap layer carries in its pixel buffer, with each value an
 * 8-pixel field of 0/4 bytes from MapEncoderUtils. The Minimap overload reads the holder's
 * location and writes layout and fractions through the parameter overload. It then writes style
 * and zoom through encodeSettings, and then block coordinates. SecondaryMapEncoder reuses the
 * first two steps.
 */
package sk.dalsalio.minimap.map.renderer.encoder;

import org.bukkit.Location;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;

public class PrimaryMapEncoder {

    private static void field(final byte[] data, final int offset, final int plane, final int value) {
        MapEncoderUtils.encodeUnsigned(data, offset, plane, value);
    }

    public static void encodePrimaryLayer(final Minimap minimap, final byte[] data) {
        Location location = minimap.holder().getLocation();
        // getBlockX floors, so the fraction stays in [0, 1) for negative coordinates too: x =
        // -3.25 gives 0.75, which is stored as 191.
        double fractionX = location.getX() - location.getBlockX(), fractionZ = location.getZ() - location.getBlockZ();
        encodePrimaryLayer(minimap.screenPosition() == MinimapScreenPosition.RIGHT, minimap.size(), minimap.shape(),
                minimap.dangerRingEnabled(), minimap.fogStylingEnabled(), fractionX, fractionZ, data);
        // Runs after the layout call and rewrites that call's row-0 fields at 41, 57 and 65.
        encodeSettings(minimap, data);
        field(data, 89, 0, location.getBlockX() & 255);
        field(data, 97, 0, location.getBlockZ() & 255);
        field(data, 105, 0, 10);
    }

    public static void encodeSettings(final Minimap minimap, final byte[] data) {
        float target = minimap.renderZoomTarget();
        // Once the zoom has reached its target, start tick 0 and from = target are sent instead of
        // the animation values.
        boolean settled = minimap.renderZoomAt(minimap.holder().getWorld().getGameTime()) == target;
        int start = settled ? 0 : minimap.renderZoomStartTick();
        float from = settled ? target : minimap.renderZoomFrom();
        int base = 64 * minimap.zoomLevel();
        field(data, 41, 0, minimap.frameStyle());
        field(data, 57, 0, minimap.colorProfile());
        field(data, 65, 0, target > 1F ? 1 : 0);
        field(data, 17, 2, start & 255);
        // Only the low 16 bits of the start tick are kept, written low byte first.
        field(data, 25, 2, start >>> 8 & 255);
        // Level 2 with zoom 1.5 gives 128 + round(31.5) = 160; sums above 255 keep only their low
        // byte.
        field(data, 33, 2, base + Math.round((from - 1F) * 63F));
        field(data, 41, 2, base + Math.round((target - 1F) * 63F));
        field(data, 49, 2, 167);
    }

    public static void encodePrimaryLayer(final boolean rightSide, final MinimapSize size, final MinimapShape shape,
            final boolean dangerRingEnabled, final boolean fogStylingEnabled, final double fractionX,
            final double fractionZ, final byte[] data) {
        MapEncoderUtils.markCorners(data);
        MapEncoderUtils.encodeFixedPoint(data, 1, 0, fractionX);
        MapEncoderUtils.encodeFixedPoint(data, 9, 0, fractionZ);
        data[17] = rightSide ? (byte) 4 : 0;
        field(data, 25, 0, size.ordinal());
        field(data, 33, 0, shape.ordinal());
        field(data, 41, 0, dangerRingEnabled ? 1 : 0);
        field(data, 49, 0, 1);
        field(data, 57, 0, fogStylingEnabled ? 1 : 0);
        field(data, 65, 0, 0);
        field(data, 73, 0, 165);
        field(data, 81, 0, 90);
        data[128] = 0;
    }
}
