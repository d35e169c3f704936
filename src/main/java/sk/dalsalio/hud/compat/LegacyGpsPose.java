/*
 * Decodes a packed party-GPS pose into an RGB color and a horizontal offset. From these it builds
 * the arrow as offset spacing, then the colored glyph in the given font, then spacing for the
 * negated offset, with both spacing runs in the marker_spaces font.
 */
package sk.dalsalio.hud.compat;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import sk.dalsalio.hud.party.GpsArrowPose;
import sk.dalsalio.minimap.clientside.gui.GuiMinimapWire;

/**
 * Legacy-specific projection of the party-GPS pose: the low bits become the
 * arrow color and the next byte a signed horizontal cursor offset.
 */
public final class LegacyGpsPose {
    private LegacyGpsPose() {}

    public static int color(long pose) {
        // Keeps the low 22 bits and sets the top two, so the red channel is always at least 0xc0.
        return 0xc00000 | (int)(pose & 0x3fffff);
    }

    public static int cursor(long pose) {
        // Bits 22 to 29 are read as an unsigned byte minus 128, giving -128 to 127 steps of 16384;
        // byte 130 yields 2 * 16384 = 32768.
        return (((int)(pose >>> 22) & 0xff) - 128) * 16384;
    }

    public static Component arrow(String fontKey, long pose) {
        StringBuilder gap = new StringBuilder();
        StringBuilder reset = new StringBuilder();
        int cursor = cursor(pose);
        GuiMinimapWire.advance(gap, cursor);
        GuiMinimapWire.advance(reset, -cursor);
        Key markerSpaces = Key.key("dalsalio_gui:marker_spaces");
        return LegacyText.font(Component.text(gap.toString()), markerSpaces)
                .append(LegacyText.font(Component.text(String.valueOf(GpsArrowPose.glyph(pose))),
                        Key.key(fontKey)).color(TextColor.color(color(pose))))
                .append(LegacyText.font(Component.text(reset.toString()), markerSpaces));
    }
}
