/*
 * Cuts a transparent rounded-square hole into party frame artwork. The hole's size depends on the
 * frame's size word, and the pixels are cleared in a copy of the image.
 */
package sk.dalsalio.hud.theme;

import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the rounded portrait slot in themed party frame artwork so the party backdrop and avatar
 * underneath remain visible; images that are not party frames or too small are returned unchanged.
 */
public final class PartyFrameOpening {

    private static final Pattern FRAME = Pattern.compile("party_(small|medium|large)_frame(?:_compact)?\\.png");

    private PartyFrameOpening() {
    }

    public static BufferedImage apply(String file, BufferedImage image) {
        Matcher matcher = FRAME.matcher(file);
        if (!matcher.matches()) {
            return image;
        }
        // The size word sets the diameter: small 64, medium 80, large 96. The _compact suffix
        // doesn't change it.
        int diameter = switch (matcher.group(1)) {
            case "small" -> 64;
            case "medium" -> 80;
            default -> 96;
        };
        int left = 8;
        int top = 44;
        // The hole spans x 8 to 8+diameter and y 44 to 44+diameter, with an 8-pixel margin on the
        // right as well. A large frame therefore needs at least 112 by 140 pixels.
        if (image.getWidth() < diameter + left * 2 || image.getHeight() < diameter + top) {
            return image;
        }
        // A fresh ARGB copy leaves the input untouched and gives the copy an alpha channel to
        // clear.
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, image.getWidth(), image.getHeight(),
                image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), 0, image.getWidth());
        RoundRectangle2D.Double interior = new RoundRectangle2D.Double(left, top, diameter, diameter, 16, 16);
        for (int y = top; y < top + diameter; y++) {
            for (int x = left; x < left + diameter; x++) {
                // A pixel is cleared only when its centre lies inside the rounded square.
                if (interior.contains(x + 0.5, y + 0.5)) {
                    out.setRGB(x, y, 0x00000000);
                }
            }
        }
        return out;
    }
}
