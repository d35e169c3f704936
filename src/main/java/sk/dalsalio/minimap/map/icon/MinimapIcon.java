package sk.dalsalio.minimap.map.icon;

import java.awt.image.BufferedImage;

import sk.dalsalio.hud.map.IconColors;

/** Icon pixel data with its key and dimensions. */
public record MinimapIcon(String key, byte[] data, int width, int height) {
  /**
   * Width and height come from the image. The record keeps the pixel array as given rather than
   * copying it.
   */
  public static MinimapIcon fromBufferedImage(String key, BufferedImage image) {
    return new MinimapIcon(key, IconColors.pixels(image), image.getWidth(), image.getHeight());
  }
}
