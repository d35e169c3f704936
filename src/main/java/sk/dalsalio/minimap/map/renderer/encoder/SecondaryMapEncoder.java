/*
 * Encodes one secondary layer of a minimap into a pixel buffer. encodeSecondaryLayer projects the
 * layer to map pixels and writes the shared header and settings through PrimaryMapEncoder, using
 * the projection's fractions. It then flags visibility and writes depth and position. Outside
 * fallback mode, icon and radar renderers add rows on planes 3 and 4 and rewrite some earlier
 * fields.
 */
package sk.dalsalio.minimap.map.renderer.encoder;

import org.bukkit.Location;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.CoordinatesOverlayRenderer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.radar.RadarLayer;

public class SecondaryMapEncoder {

    private record Projection(double x, double z, double fractionX, double fractionZ) { }

    private static Projection position(final Location location, final SecondaryMinimapLayer layer) {
        if(!layer.isTrackLocation())
            return new Projection(layer.getPositionX(), layer.getPositionZ(), 0, 0);
        // Axes are swapped: pixel x comes from the Z offset and pixel z from the X offset. A
        // holder at (10.5, 20.25) and a layer at (0, 0) give x = 20.25, z = 10.5 and pixel (84.25,
        // 74.5).
        double x = location.getZ() - layer.getPositionZ(), z = location.getX() - layer.getPositionX();
        double fractionX = location.getX() - Math.floor(location.getX()), fractionZ = location.getZ() - Math.floor(location.getZ());
        double distance = x * x + z * z;
        // clamp far layers onto a circle of radius 60 around the centre
        if(layer.isKeepOnEdge() && distance > 3600) {
            distance = Math.sqrt(distance);
            // Offsets (80, 60) at distance 100 become (48, 36), which is pixel (112, 100); clamped
            // layers lose their fractions.
            x = x / distance * 60;
            z = z / distance * 60;
            fractionX = fractionZ = 0;
        }
        return new Projection(x + 64, z + 64, fractionX, fractionZ);
    }

    private static boolean visible(final Minimap minimap, final SecondaryMinimapLayer layer, final Location location) {
        if(!HudAccess.layer(minimap.holder(), layer))
            return false;
        double x = layer instanceof RadarLayer radar ? radar.exactX() : layer.getPositionX();
        double z = layer instanceof RadarLayer radar ? radar.exactZ() : layer.getPositionZ();
        double dx = location.getX() - x;
        double dz = location.getZ() - z;
        double distance = dx * dx + dz * dz;
        // 4096 is 64 squared, so a tracked layer that is not kept on the edge is hidden from 64
        // blocks away.
        if(layer.isTrackLocation() && !layer.isKeepOnEdge() && distance >= 4096)
            return false;
        if(layer instanceof MarkerMinimapLayer markerLayer) {
            Integer max = markerLayer.getMaxVisibleDistance();
            // A null or non-positive limit means no limit; the limit is squared to match the
            // squared distance.
            if(max != null && max > 0 && distance > (double) max * max)
                return false;
        }
        return true;
    }

    // Writes the lowest length bytes of value, least significant first
    private static void number(final byte[] data, final int offset, final int plane, final int value, final int length) {
        // A negative value keeps its two's-complement bits, so -1 over 4 bytes fills all 32 pixels
        // with 4.
        for(int i = 0; i < length; i++)
            MapEncoderUtils.encodeUnsigned(data, offset + 8 * i, plane, value >>> i * 8);
    }

    public static void encodeSecondaryLayer(final Minimap minimap, final SecondaryMinimapLayer layer,
            final byte[] data) {
        Location location = minimap.holder().getLocation();
        Projection projection = position(location, layer);
        PrimaryMapEncoder.encodePrimaryLayer(minimap.screenPosition() == MinimapScreenPosition.RIGHT,
                minimap.size(), minimap.shape(), minimap.dangerRingEnabled(), minimap.fogStylingEnabled(),
                projection.fractionX, projection.fractionZ, data);
        PrimaryMapEncoder.encodeSettings(minimap, data);

        boolean visible = visible(minimap, layer, location);
        boolean fancy = !Config.instance().resourcePack.fallbackMode();
        boolean inside = projection.x >= 0 && projection.x < 128 && projection.z >= 0 && projection.z < 128;
        data[128] = 4;
        data[256] = (byte) (visible && inside ? 4 : 0);
        if(visible && inside) {
            MapEncoderUtils.encodeFixedPoint(data, 1, 1, layer.getDepth());
            // Pixel coordinates are stored as fractions of 128: x = 84.25 gives 0.658, which is
            // written as 167.
            MapEncoderUtils.encodeFixedPoint(data, 9, 1, projection.x / 128);
            MapEncoderUtils.encodeFixedPoint(data, 1, 2, projection.z / 128);
            data[265] = (byte) (layer.isKeepOnEdge() ? 4 : 0);
        }

        if(!fancy)
            return;
        // Coordinate overlays fill the depth field with 255.
        if(layer.getRenderer() instanceof CoordinatesOverlayRenderer)
            MapEncoderUtils.encodeUnsigned(data, 1, 1, 255);

        if(layer.getRenderer() instanceof MinimapIconRenderer renderer) {
            // 13 for yaw-rotating icons, otherwise 11 when tracking the location, otherwise 12;
            // radar layers overwrite it with 14.
            MapEncoderUtils.encodeUnsigned(data, 105, 0, renderer.rotateWithHolderYaw() ? 13 : layer.isTrackLocation() ? 11 : 12);
            number(data, 1, 3, layer.getPositionX(), 4);
            number(data, 33, 3, layer.getPositionZ(), 4);
            MapEncoderUtils.encodeUnsigned(data, 65, 3, renderer.icon().width());
            MapEncoderUtils.encodeUnsigned(data, 73, 3, renderer.icon().height());
            // Yaw is folded into [0, 360) before scaling: yaw -90 becomes 270 and is stored as
            // 191.
            MapEncoderUtils.encodeUnsigned(data, 81, 3, (int) Math.round(255.0 * (((location.getYaw() % 360.0) + 360.0) % 360.0) / 360));
            // Icons set visibility and depth even when the projection fell outside the 128-pixel
            // square.
            data[256] = (byte) (visible ? 4 : 0);
            data[265] = (byte) (layer.isKeepOnEdge() ? 4 : 0);
            MapEncoderUtils.encodeFixedPoint(data, 1, 1, layer.getDepth());

            if(layer instanceof RadarLayer radar) {
                MapEncoderUtils.encodeUnsigned(data, 105, 0, 14);
                // Each entry is written as two bytes on plane 4 at pixel 1 + 16i. The fractional X
                // and Z are scaled to 0–65535 (exactX -2.25 gives 49152). Velocities are in 1/256
                // steps and keep their negative bits (-0.5 gives 0xFF80). The tick is reduced to
                // 0–23999.
                int[] fields = new int[] {
                        (int) Math.floor(65536 * (radar.exactX() - Math.floor(radar.exactX()))),
                        (int) Math.floor(65536 * (radar.exactZ() - Math.floor(radar.exactZ()))),
                        (int) Math.round(256.0 * radar.deltaX()),
                        (int) Math.round(256.0 * radar.deltaZ()),
                        (int) Math.floorMod(radar.sampleTick(), 24000L)
                };
                for(int i = 0; i < fields.length; i++)
                    number(data, 1 + 2 * 8 * i, 4, fields[i], 2);
                MapEncoderUtils.encodeUnsigned(data, 81, 4, radar.intervalTicks());
            }
        }
    }
}
