/*
 * Encodes a player head as glyphs for a minimap text component. pose takes two scaled positions,
 * pulls them inside the map edge and turns their difference into motion. velocity turns that
 * motion into 5-bit codes. Each skin pixel becomes one glyph whose 64-bit payload from cell holds
 * colour, tick, position and velocity. component strings the glyphs into cursor-advanced runs,
 * starting a new run wherever the shadow value changes.
 */
package sk.dalsalio.minimap.clientside.gui;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.hud.compat.TextCompat;

public final class HeadMapWire {
  /**
   * Sixteen speed magnitudes, index 0 to 15; a velocity code stores an index and its sign in 5
   * bits.
   */
  private static final double[] SPEED = {
    0,
    1.0 / 32,
    1.0 / 16,
    1.0 / 8,
    3.0 / 16,
    1.0 / 4,
    3.0 / 8,
    1.0 / 2,
    3.0 / 4,
    1,
    3.0 / 2,
    2,
    3,
    4,
    6,
    8
  };

  private HeadMapWire() {}

  /**
   * Picks the index whose magnitude is nearest |value|, keeping the lower one on a tie, then
   * stores the sign as 5-bit two's complement: -0.3 is nearest 1/4 at index 5, giving -5 & 31 =
   * 27.
   */
  public static int velocity(double value) {
    int best = 0;
    for (int index = 1; index < SPEED.length; index++)
      if (Math.abs(Math.abs(value) - SPEED[index]) < Math.abs(Math.abs(value) - SPEED[best]))
        best = index;
    return (value < 0 ? -best : best) & 31;
  }

  public static double velocity(int code) {
    // Maps 0..31 back to -16..15, so 27 gives 43 % 32 - 16 = -5, which is -1/4. Code 16 becomes
    // -16, and the min caps it at index 15, giving -8.
    int signed = ((code + 16) % 32) - 16;
    return Math.copySign(SPEED[Math.min(15, Math.abs(signed))], signed);
  }

  // Packs colour, tick, position and velocity codes into a single glyph payload.
  public static GuiMinimapWire.DataGlyph cell(int rgb, int x, int z, int dx, int dz, long tick) {
    // Positions take 13 bits in 1/32 map units, so anything outside 0..8191 is rejected.
    if (x < 0 || x > 8191 || z < 0 || z > 8191) throw new IllegalArgumentException("Head outside map guard band");
    // Bit layout: rgb in 0-23, tick low 5 bits in 24-28, dx low 2 bits in 29-30, x in 31-43, z in
    // 44-56, dx high 3 bits in 57-59, dz low 4 bits in 60-63. The top bit of dz would fall past
    // bit 63, so it is passed as the second argument.
    return GuiMinimapWire.dataGlyph(
        ((long) rgb & 16777215) | ((tick & 31) << 24) | (((long) dx & 3) << 29) | ((long) x << 31)
            | ((long) z << 44) | ((((long) dx & 31) >>> 2) << 57) | (((long) dz & 31) << 60),
        dz >>> 4 & 1);
  }

  public record Pose(double x, double z, double dx, double dz, long tick) {}

  public static Pose pose(
      double x0, double z0, double x1, double z1, double scale0, double scale1, boolean square, long tick) {
    double[] ds = clamp(x0 * scale0, z0 * scale0, square);
    double[] ds1 = clamp(x1 * scale1, z1 * scale1, square);
    double d6 = ds1[0] - ds[0];
    double d7 = ds1[1] - ds[1];
    // A step of more than 8 units on either axis, beyond the largest speed, is not animated: its
    // velocity is dropped.
    if (Math.abs(d6) > 8 || Math.abs(d7) > 8) {
      d6 = 0;
      d7 = 0;
    }
    // Tick 0 marks a still head, and a moving one carries tick + 1.
    long l1 = d6 == 0 && d7 == 0 ? 0 : tick + 1;
    // Returns the clamped first position together with the motion toward the second.
    return new Pose(ds[0], ds[1], d6, d7, l1);
  }

  private static double[] clamp(double x, double z, boolean square) {
    double margin = 7.0;
    double limit = 60.8;
    double scale = 1;
    // On square maps the point is scaled so neither axis passes limit - margin = 53.8.
    if (square)
      scale = Math.min(1, Math.min((limit - margin) / Math.max(1e-6, Math.abs(x)), (limit - margin) / Math.max(1e-6, Math.abs(z))));
    else if (Math.hypot(Math.abs(x) + margin, Math.abs(z) + margin) > limit) {
      // Solves (s|x| + m)^2 + (s|z| + m)^2 = L^2 for its positive root s, so the corner lying
      // margin beyond the point lands on the circle of radius limit; s is kept within 0..1.
      double r2 = x * x + z * z;
      double k = (Math.abs(x) + Math.abs(z)) * margin;
      scale = Math.max(
          0,
          Math.min(
              1,
              (-k + Math.sqrt(Math.max(0, k * k - r2 * (2 * margin * margin - limit * limit))))
                  / Math.max(1e-6, r2)));
    }
    return new double[] {x * scale, z * scale};
  }

  public static Component component(SkinHead head, Key key, Pose pose) {
    return component(head, key, pose, false);
  }

  static Component cameraComponent(SkinHead head, Key key, Pose pose) {
    return component(head, key, pose, true);
  }

  private static Component component(SkinHead head, Key key, Pose pose, boolean camera) {
    int dx = velocity(pose.dx);
    int dz = velocity(pose.dz);
    int last = 0;
    int lastShadow = 0;
    TextComponent.Builder out = Component.text().style(GuiMinimapWire.style(key, 0));
    StringBuilder run = new StringBuilder();
    boolean first = true;
    for (SkinHead.Pixel pixel : head.pixels()) {
      // Skin pixels step 0.375 units from pose - 6, and adding 128 then multiplying by 32 gives
      // the 13-bit grid: pose.x 0 with pixel.x 0 gives 122 * 32 = 3904.
      int px = (int) Math.round((pose.x - 6.0 + pixel.x() * 0.375 + 128.0) * 32.0);
      int pz = (int) Math.round((pose.z - 6.0 + pixel.y() * 0.375 + 128.0) * 32.0);
      if (camera) {
        // Camera coordinates are recentred by 4096 and wrapped into 0..8191, so cell never rejects
        // them.
        px = px - 4096 & 8191;
        pz = pz - 4096 & 8191;
      }
      GuiMinimapWire.DataGlyph glyph = cell(pixel.rgb(), px, pz, dx, dz, pose.tick);
      // A text component carries one shadow, so the current run is flushed whenever the glyph's
      // shadow value differs from the last one.
      if (!first && lastShadow != glyph.shadowArgb()) {
        out.append(Component.text(run.toString())
            .style(TextCompat.shadow(GuiMinimapWire.style(key, 0), lastShadow)));
        run.setLength(0);
      }
      first = false;
      lastShadow = glyph.shadowArgb();
      // Moves the cursor from where the previous glyph ended to this glyph's position; last
      // records each glyph's cursor plus 5 as its end.
      GuiMinimapWire.advance(run, glyph.cursor() - last);
      run.append((char) (59392 + glyph.alias()));
      last = glyph.cursor() + 5;
    }
    // Steps back to the starting cursor so the whole head adds no net width.
    GuiMinimapWire.advance(run, -last);
    if (!run.isEmpty())
      out.append(Component.text(run.toString())
          .style(TextCompat.shadow(GuiMinimapWire.style(key, 0), lastShadow)));
    return out.asComponent();
  }
}
