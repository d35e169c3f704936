/*
 * Assembles a TrueType font in memory. Each map entry becomes one glyph: a cmap segment ties it to
 * its codepoint and an hmtx record gives it the mapped advance. Tables are built separately, kept
 * sorted by tag, and laid out after the directory on 4-byte boundaries. The head checksum
 * adjustment is patched last, over the finished bytes.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

/** Builds a minimal TrueType font with one blank glyph per configured advance width. */
final class SpacingFont {
    private SpacingFont() { }

    private static byte[] table(int size, Consumer<ByteBuffer> writer) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
        writer.accept(buffer);
        return buffer.array();
    }

    /**
     * Sums the data as big-endian 32-bit words, padding a short final word with zero bytes; the
     * sum wraps at 2^32.
     */
    private static long checksum(byte[] data) {
        long sum = 0L;
        for (int i = 0; i < data.length; i += 4) {
            long word = 0L;
            for (int j = 0; j < 4; j++) word = word << 8 | (i + j < data.length ? data[i + j] & 0xff : 0);
            sum = sum + word & 0xffff_ffffL;
        }
        return sum;
    }

    static byte[] build(SortedMap<Integer, Integer> advances) throws IOException {
        int count = advances.size() + 1;
        // count adds glyph 0 to the entries, so maps with more than 8189 entries are rejected. An
        // empty map fails later, in Collections.max.
        if (count > 8190) throw new IOException("Too many spacing glyphs");
        Map<String, byte[]> tables = new TreeMap<>();
        // unitsPerEm is 16, so advances are in sixteenths of an em. checkSumAdjustment starts at 0
        // so that checksums can be taken before it is patched. The final field selects the long
        // loca format written below.
        tables.put("head", table(54, b -> b.putInt(0x0001_0000).putInt(0x0001_0000).putInt(0).putInt(0x5f0f_3cf5).putShort((short) 0).putShort((short) 16)
                .putLong(0L).putLong(0L).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 1)
                .putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 1).putShort((short) 0)));
        tables.put("hhea", table(36, b -> b.putInt(0x0001_0000).putShort((short) 4).putShort((short) 0).putShort((short) 0)
                .putShort((short) Collections.max(advances.values()).intValue()).putShort((short) 0).putShort((short) 0)
                .putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) count)));
        tables.put("maxp", table(32, b -> b.putInt(0x0001_0000).putShort((short) count).putShort((short) 3).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 2)));
        // Glyph 0 gets advance 0, then there is one record per entry in key order, matching the
        // glyph ids that the cmap assigns.
        tables.put("hmtx", table(count * 4, b -> {
            b.putInt(0);
            for (int width : advances.values()) b.putShort((short) width).putShort((short) 0);
        }));
        byte[] glyph = table(24, b -> b.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 1)
                .putShort((short) 1).putShort((short) 2).putShort((short) 0)
                .put((byte) '1').put((byte) '7').put((byte) 7).put((byte) 1)
                .put((byte) 1).put((byte) 1).put((byte) 1));
        // Every glyph reuses the same 24-byte record, so loca offsets step by 24, with one extra
        // entry marking the end.
        tables.put("glyf", table(count * 24, b -> {
            for (int i = 0; i < count; i++) b.put(glyph);
        }));
        tables.put("loca", table((count + 1) * 4, b -> {
            for (int i = 0; i <= count; i++) b.putInt(i * 24);
        }));
        int segments = count;
        int searchSegments = Integer.highestOneBit(segments);
        // There is one format 4 segment per codepoint plus a closing 0xffff segment. For example,
        // 2 entries give 3 segments, searchRange 4, entrySelector 1 and rangeShift 2.
        tables.put("cmap", table(28 + 8 * segments, b -> {
            b.putShort((short) 0).putShort((short) 1).putShort((short) 3).putShort((short) 1).putInt(12)
                    .putShort((short) 4).putShort((short) (16 + 8 * segments)).putShort((short) 0)
                    .putShort((short) (segments * 2)).putShort((short) (searchSegments * 2))
                    .putShort((short) Integer.numberOfTrailingZeros(searchSegments)).putShort((short) (segments * 2 - searchSegments * 2));
            for (int codepoint : advances.keySet()) b.putShort((short) codepoint);
            b.putShort((short) 0xffff).putShort((short) 0);
            for (int codepoint : advances.keySet()) b.putShort((short) codepoint);
            b.putShort((short) 0xffff);
            int glyphId = 1;
            // idDelta is the glyph id minus the codepoint, truncated to 16 bits. The modulo-65536
            // sum therefore maps the codepoints, in key order, to ids 1, 2 and so on.
            for (int codepoint : advances.keySet()) b.putShort((short) (glyphId++ - codepoint));
            // A delta of 1 on the 0xffff segment maps it to glyph 0. All idRangeOffsets are 0, so
            // the deltas alone decide the mapping.
            b.putShort((short) 1);
            for (int i = 0; i < segments; i++) b.putShort((short) 0);
        }));
        tables.put("name", table(6, b -> b.putShort((short) 0).putShort((short) 0).putShort((short) 6)));
        tables.put("post", table(32, b -> b.putInt(0x0003_0000)));
        int offset = 12 + 16 * tables.size();
        // (length + 3) & -4 rounds up to a multiple of 4; for example, the 6-byte name table takes
        // 8 bytes.
        for (byte[] table : tables.values()) offset += table.length + 3 & -4;
        ByteBuffer output = ByteBuffer.allocate(offset).order(ByteOrder.BIG_ENDIAN);
        int directoryRange = Integer.highestOneBit(tables.size()) * 16;
        output.putInt(0x0001_0000).putShort((short) tables.size()).putShort((short) directoryRange)
                .putShort((short) Integer.numberOfTrailingZeros(Integer.highestOneBit(tables.size())))
                .putShort((short) (tables.size() * 16 - directoryRange));
        int headOffset = 0;
        offset = 12 + 16 * tables.size();
        for (Map.Entry<String, byte[]> entry : tables.entrySet()) {
            byte[] table = entry.getValue();
            output.put(entry.getKey().getBytes(StandardCharsets.US_ASCII)).putInt((int) checksum(table)).putInt(offset).putInt(table.length);
            // Table bytes go straight into the backing array, so the buffer position advances only
            // through the directory. Padding bytes stay zero.
            System.arraycopy(table, 0, output.array(), offset, table.length);
            if (entry.getKey().equals("head")) headOffset = offset;
            offset = offset + table.length + 3 & -4;
        }
        // checkSumAdjustment in the head table
        output.putInt(headOffset + 8, (int) (0xb1b0_afbaL - checksum(output.array())));
        return output.array();
    }
}
