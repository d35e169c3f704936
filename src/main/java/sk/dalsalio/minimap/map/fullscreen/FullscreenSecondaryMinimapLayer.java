package sk.dalsalio.minimap.map.fullscreen;

import sk.dalsalio.minimap.map.SecondaryMinimapLayer;

/** A layer of the embedded minimap as drawn onto the fullscreen tiles. */
public record FullscreenSecondaryMinimapLayer(SecondaryMinimapLayer base) {
}
