/*
 * Packs a SkinHead's pixels, with a camera-relative player pose, into data glyphs inside a styled
 * text component. pose quantizes position and zoom state, cell packs one pixel plus that pose into
 * three integer words, and component strings the glyphs into text runs.
 */
package sk.dalsalio.minimap.clientside.gui;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.hud.compat.TextCompat;

final class CameraHeadMapWire {
    record Pose(int x, int z, int zoomFrom, int zoomTick, int zoomTarget, int zoomLevel) {}
    static Pose pose(double playerX, double playerZ, double cameraX, double cameraZ, int zoomFrom,
                     int zoomTick, int zoomTarget, int zoomLevel) {
        double dx = playerX - cameraX, dz = playerZ - cameraZ;
        double distance = Math.hypot(dx, dz);
        // Clamp the position to at most 120 blocks from the camera
        if (distance > 120.0) { playerX = cameraX + dx / distance * 120.0; playerZ = cameraZ + dz / distance * 120.0; }
        // Position is scaled by 32 and masked to 13 bits, so it wraps every 256 blocks (x = 10.5
        // gives 336); zoomFrom is divided by 9, rounded and clamped to 0..7, zoomTick keeps 5 bits
        // and zoomTarget 1 bit.
        return new Pose((int)(Math.round(playerX * 32.0) & 0x1FFFL), (int)(Math.round(playerZ * 32.0) & 0x1FFFL),
            Math.max(0, Math.min(7, Math.round(zoomFrom / 9.0f))), zoomTick & 0x1F, zoomTarget & 1, zoomLevel);
    }

    static GuiMinimapWire.DataGlyph cell(int rgb, int px, int py, Pose pose) {
        // Layout: rgb in bits 0-23, x at 24, z at 37, px at 50, py at 55, zoomFrom at 60 and the
        // low zoomTick bit at 63; the other zoomTick bits and zoomTarget go into bits2.
        long bits = ((long)rgb & 0xFFFFFFL)
            | ((long)pose.x << 24) | ((long)pose.z << 37) | ((long)px << 50) | ((long)py << 55)
            | ((long)pose.zoomFrom << 60) | ((long)(pose.zoomTick & 1) << 63);
        int bits2 = (pose.zoomTick >>> 1) | (pose.zoomTarget << 4);
        // word0 takes bits 0-30 shifted up with bit 0 set, word1 takes bits 31-54 minus 2^23 so it
        // spans -2^23 to 2^23-1, and word2 takes bits 55-63 with bits2 from bit 9.
        int word0 = ((int)(bits & 0x7FFFFFFFL) << 1) | 1;
        int word1 = (int)((bits >>> 31) & 0xFFFFFFL) - (1 << 23);
        int word2 = (int)(bits >>> 55) | (bits2 << 9);
        return new GuiMinimapWire.DataGlyph(word0, word1, word2);
    }

    static Component component(SkinHead head, Key aliasKey, Pose pose) {
        int oldCursor = 0, shadow = 0; boolean first = true;
        TextComponent.Builder out = Component.text().style(GuiMinimapWire.style(aliasKey, 0));
        StringBuilder run = new StringBuilder();
        for (SkinHead.Pixel pixel : head.pixels()) {
            GuiMinimapWire.DataGlyph g = cell(pixel.rgb(), pixel.x(), pixel.y(), pose);
            // The glyph's shadow value becomes the run's text shadow, so a change closes the
            // current run and starts a new one.
            if (!first && shadow != g.shadowArgb()) { out.append(Component.text(run.toString()).style(TextCompat.shadow(GuiMinimapWire.style(aliasKey, 0), shadow))); run.setLength(0); }
            first = false; shadow = g.shadowArgb();
            GuiMinimapWire.advance(run, g.cursor() - oldCursor); run.append((char)(16384 + g.alias()));
            // Each glyph spans five cursor units, so the next advance is measured from this
            // glyph's end.
            oldCursor = g.cursor() + 5;
        }
        GuiMinimapWire.advance(run, -oldCursor); if (!run.isEmpty()) out.append(Component.text(run.toString()).style(TextCompat.shadow(GuiMinimapWire.style(aliasKey, 0), shadow)));
        return out.asComponent();
    }
}
