/*
 * Writes fullscreen-map header data into a 128-wide pixel buffer: a run of 8-pixel id fields on
 * row 0, followed by the minimap's transition state scaled to 0–255.
 */
package sk.dalsalio.minimap.map.renderer.encoder;

import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimapLayer;

public class FullscreenMapEncoder {

    // Writes each id as one 8-pixel field on the first row
    private static void header(final byte[] data, final int... ids) {
        for(int i = 0; i < ids.length; i++)
            MapEncoderUtils.encodeUnsigned(data, 8 * i, 0, ids[i]);
    }

    public static void encodePrimaryLayer(final FullscreenMinimap minimap, final FullscreenMinimapLayer layer, final byte[] data) {
        // Fields sit at pixels 0, 8, 16, 24 and 32, and only their low 8 bits are kept, so a width
        // of 300 is stored as 44.
        header(data, 178, layer.screenX(), layer.screenY(), minimap.getWidth(), minimap.getHeight());
        MapEncoderUtils.encodeFixedPoint(data, 40, 0, minimap.getTransitionState());
    }

    public static void encodeBackground(final FullscreenMinimap minimap, final byte[] data) {
        header(data, 109);
        MapEncoderUtils.encodeFixedPoint(data, 8, 0, minimap.getTransitionState());
    }
}
