/*
 * Contract for overlay renderers: render draws into the minimap buffer, and renderFullscreen draws
 * into the one fullscreen tile given by centerX and centerZ.
 */
package sk.dalsalio.minimap.map.renderer;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.fullscreen.FullscreenSecondaryMinimapLayer;

public interface SecondaryMinimapLayerRenderer {
    void render(Minimap minimap, SecondaryMinimapLayer layer, byte[] data);

    void renderFullscreen(FullscreenMinimap minimap, FullscreenSecondaryMinimapLayer layer, int centerX, int centerZ, byte[] data);
}
