/*
 * Contract for renderers that draw a primary layer into a map pixel buffer.
 */
package sk.dalsalio.minimap.map.renderer;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;

public interface MinimapLayerRenderer {
    void render(Minimap minimap, MinimapLayer layer, byte[] data);
}
