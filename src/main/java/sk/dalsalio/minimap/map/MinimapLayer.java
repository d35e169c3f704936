package sk.dalsalio.minimap.map;

import sk.dalsalio.minimap.clientside.EntityHandle;
import sk.dalsalio.minimap.map.renderer.MinimapLayerRenderer;

/**
 * One clientside map layer: its map id, the item frames that show it where the backend uses entities (null
 * otherwise), and the renderer that draws it (null for the layers of markers, which draw themselves).
 */
public record MinimapLayer(int mapId, EntityHandle<?> upperFrame, EntityHandle<?> lowerFrame,
                           MinimapLayerRenderer renderer) {
}
