package sk.dalsalio.minimap.map.fullscreen;

import sk.dalsalio.minimap.map.MinimapLayer;

/** One 128x128 tile of the fullscreen map, at column screenX and row screenY of its grid. */
public record FullscreenMinimapLayer(MinimapLayer base, int screenX, int screenY) {
}
