/*
 * Each constant builds its opaque icon once, with the ID "__radar_" plus its lower-case name, and
 * carries a display label.
 */
package sk.dalsalio.minimap.radar;

import java.awt.Color;
import java.awt.image.BufferedImage;

import sk.dalsalio.minimap.map.icon.MinimapIcon;

/** Radar categories, each drawn as a solid 3x3 icon in its own colour. */
public enum RadarCategory {
    AGGRESSIVE("Aggressive mobs", 0xff3535),
    NEUTRAL("Neutral mobs", 0xffde35),
    FRIENDLY("Friendly mobs / NPCs", 0x55ff55);

    private final String label;
    private final MinimapIcon icon;

    RadarCategory(String label, int rgb) {
        this.label = label;
        BufferedImage image = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++) image.setRGB(x, y, new Color(rgb).getRGB());
        this.icon = MinimapIcon.fromBufferedImage("__radar_" + name().toLowerCase(), image);
    }

    public String label() { return label; }
    public MinimapIcon icon() { return icon; }
}
