/*
 * Places a layer's fullscreen icon on one 128×128 tile of the fullscreen map by turning the layer
 * position into tile-local pixels and painting through MinimapIconRenderer.paint in mirror mode 2.
 */
package sk.dalsalio.minimap.map.renderer;

import org.bukkit.Location;

import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;

final class FullscreenMarkerPainter {
    private FullscreenMarkerPainter() {}

    static void draw(SecondaryMinimapLayer layer, Location location, int centerX, int centerZ, MinimapIcon baseIcon, MinimapIcon fullscreenIcon, boolean rotateWithHolderYaw, byte[] data) {
        // Subtracts the tile origin, for example centerX 2 gives origin 256, so position 300 maps
        // to pixel 44.
        int targetX = layer.getPositionX() - (centerX << 7);
        int targetY = layer.getPositionZ() - (centerZ << 7);
        if (!layer.isTrackLocation()) {
            targetX += (int) (location.getX() - 64);
            targetY += (int) (location.getZ() - 64);
        }
        // The margin check uses the base icon's size even though the fullscreen icon is the one
        // painted.
        if (inside(targetX, baseIcon.width()) && inside(targetY, baseIcon.height())) {
            MinimapIconRenderer.paint(fullscreenIcon, data, targetX, targetY, rotateWithHolderYaw ? location.getYaw() - 180 : 0, 2);
        }
    }

    private static boolean inside(int coordinate, int size) {
        return coordinate >= -size && coordinate <= 128 + size;
    }
}
