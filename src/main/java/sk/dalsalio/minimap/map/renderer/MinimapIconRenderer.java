/*
 * Renders a secondary layer as an icon on the minimap and on fullscreen tiles. render bails out
 * when access is denied or a marker's world is unavailable; outside fallback mode it paints the
 * icon at the map centre, row-major; in fallback mode it uses the layer position or, for tracking
 * layers, the holder-relative offset from centre, optionally pinned to the edge, and paints
 * transposed. renderFullscreen hands off to FullscreenMarkerPainter, which calls back into paint.
 * paint is the shared blitter that clips, rotates, skips transparent pixels and chooses the index
 * layout.
 */
package sk.dalsalio.minimap.map.renderer;

import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.fullscreen.FullscreenSecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;

public record MinimapIconRenderer(MinimapIcon icon,
                                  @Nullable MinimapIcon fullscreenIcon,
                                  boolean rotateWithHolderYaw) implements SecondaryMinimapLayerRenderer {
    public MinimapIconRenderer(MinimapIcon icon) {
        // Uses the same icon for fullscreen, with yaw rotation off.
        this(icon, icon);
    }

    public MinimapIconRenderer(MinimapIcon icon, @Nullable MinimapIcon fullscreenIcon) {
        this(icon, fullscreenIcon, false);
    }

    private static boolean unavailable(SecondaryMinimapLayer layer) {
        // Only marker layers can report an unavailable world; every other layer type counts as
        // available.
        return layer instanceof MarkerMinimapLayer markerLayer && markerLayer.hasUnavailableWorld();
    }

    @Override
    public void render(Minimap minimap, SecondaryMinimapLayer layer, byte[] data) {
        if (!HudAccess.layer(minimap.holder(), layer) || unavailable(layer)) {
            return;
        }
        if (!Config.instance().resourcePack.fallbackMode()) {
            paint(this.icon, data, 64, 64, 0F, 0);
            return;
        }
        Location location = minimap.holder().getLocation();
        double x = layer.getPositionX();
        double z = layer.getPositionZ();
        if (layer.isTrackLocation()) {
            // The Z difference becomes the horizontal offset and the X difference the vertical
            // one, and paint's mode 1 then writes them transposed.
            double deltaZ = location.getZ() - layer.getPositionZ();
            double deltaX = location.getX() - layer.getPositionX();
            if (layer.isKeepOnEdge()) {
                int halfWidth = Math.max(0, this.icon.width() / 2);
                int halfHeight = Math.max(0, this.icon.height() / 2);
                if (minimap.shape() == MinimapShape.SQUARE) {
                    // For an 8-wide icon, halfWidth is 4 and the bound is 59 pixels from centre;
                    // the floor of 1 keeps the bound positive for huge icons.
                    double maxX = Math.max(1, 64 - 1 - halfWidth);
                    double maxY = Math.max(1, 64 - 1 - halfHeight);
                    if (Math.abs(deltaZ) > maxX || Math.abs(deltaX) > maxY) {
                        // Scales both offsets by the tighter ratio to keep direction: deltaZ 118,
                        // deltaX 0, bounds 59 gives scale 0.5 and deltaZ 59; the 1e-6 floor avoids
                        // division by zero.
                        double scale = Math.min(maxX / Math.max(1e-6, Math.abs(deltaZ)), maxY / Math.max(1e-6, Math.abs(deltaX)));
                        deltaZ = Math.round(deltaZ * scale);
                        deltaX = Math.round(deltaX * scale);
                    }
                } else {
                    // For an 8×8 icon the radius is 64 - 4 - 4 = 56, so a point 112 away is pulled
                    // in to distance 56 along the same line.
                    double maxRadius = Math.max(1, 64 - 4 - Math.max(halfWidth, halfHeight));
                    double length = deltaZ * deltaZ + deltaX * deltaX;
                    if (length > maxRadius * maxRadius) {
                        double actualLength = Math.sqrt(length);
                        deltaZ = deltaZ / actualLength * maxRadius;
                        deltaX = deltaX / actualLength * maxRadius;
                    }
                }
            }
            x = deltaZ + 64;
            z = deltaX + 64;
        }
        // When rotation is on, the icon turns by 180 minus the holder's yaw.
        paint(this.icon, data, (int) Math.round(x), (int) Math.round(z), this.rotateWithHolderYaw ? 180 - location.getYaw() : 0, 1);
    }

    @Override
    public void renderFullscreen(FullscreenMinimap minimap, FullscreenSecondaryMinimapLayer layer, int centerX, int centerZ, byte[] data) {
        // A null fullscreen icon means the layer is never drawn on fullscreen tiles.
        if (this.fullscreenIcon == null || !HudAccess.layer(minimap.getHolder(), layer.base()) || unavailable(layer.base())) {
            return;
        }
        FullscreenMarkerPainter.draw(layer.base(), minimap.getHolder().getLocation(), centerX, centerZ, this.icon, this.fullscreenIcon, this.rotateWithHolderYaw, data);
    }

    static void paint(MinimapIcon icon, byte[] data, int centerX, int centerY, float yaw, int mirrorMode) {
        int width = icon.width();
        int height = icon.height();
        // Limits the loop to icon pixels whose targets land inside the buffer, for example centerX
        // 2 with width 8 puts the left edge at -2, so minX is 2.
        int minX = Math.max(0, -(centerX - width / 2));
        int minY = Math.max(0, -(centerY - height / 2));
        int maxX = Math.min(width, 128 - (centerX - width / 2));
        int maxY = Math.min(height, 128 - (centerY - height / 2));
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // The pivot is the icon's geometric centre, for example 3.5 for width 8.
        double pivotX = (width - 1) / 2.0;
        double pivotY = (height - 1) / 2.0;
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                int sourceX = x;
                int sourceY = y;
                if (yaw != 0) {
                    double localX = x - pivotX;
                    double localY = y - pivotY;
                    // Rotates each destination pixel back into the icon to sample its source, so
                    // the rotated image has no holes; samples landing outside the icon are
                    // skipped.
                    sourceX = (int) Math.round(cos * localX + sin * localY + pivotX);
                    sourceY = (int) Math.round(-sin * localX + cos * localY + pivotY);
                    if (sourceX < 0 || sourceX >= width || sourceY < 0 || sourceY >= height) {
                        continue;
                    }
                }
                // Mode 1 mirrors the source column before the transposed write, and a zero pixel
                // counts as transparent.
                byte pixel = icon.data()[sourceY * width + (mirrorMode == 1 ? width - 1 - sourceX : sourceX)];
                if (pixel == 0) {
                    continue;
                }
                int targetX = centerX - width / 2 + x;
                int targetY = centerY - height / 2 + y;
                // 0: row-major, 1: transposed, 2: transposed and flipped horizontally
                int index = switch (mirrorMode) {
                    case 1 -> targetX * 128 + targetY;
                    // Flips across the buffer, so targetX 0 lands in row 127.
                    case 2 -> (127 - targetX) * 128 + targetY;
                    default -> targetY * 128 + targetX;
                };
                data[index] = pixel;
            }
        }
    }
}
