package sk.dalsalio.minimap.map.renderer.encoder;

public class MapEncoderUtils {

    // Writes the low 8 bits of value as pixels of 0 or 4, one bit per pixel, on the 128-pixel row given by plane
    public static void encodeUnsigned(final byte[] data, int offset, final int plane, int value) {
        offset += plane * 128;
        for(int i = 0; i != 8; i++, offset++, value >>>= 1)
            data[offset] = (byte) (4 * (value & 1));
    }
    /**
     * Negative values write 255; otherwise value is scaled by 255 and capped, e.g. 0.5 gives 127
     * and 1.3 gives 255.
     */
    public static void encodeFixedPoint(final byte[] data, final int offset, final int plane, final double value) {
        encodeUnsigned(data, offset, plane, value < 0 ? 255 : ((int) Math.min(255, 255 * Math.abs(value))));
    }

    /**
     * Fields elsewhere start at pixel 1 and end before 127, so these four corner pixels stay as
     * set here.
     */
    public static void markCorners(final byte[] data) {
        for(final int row : new int[] { 0, 127 })
            for(final int column : new int[] { 0, 127 })
                data[row * 128 + column] = -98;
    }
}
