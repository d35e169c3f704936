/*
 * Builds clip shapes for themed panels: a rounded rectangle for wildwood and astral, and a
 * corner-cut octagon for any other id. portrait returns a rounded rectangle with a 16-unit arc.
 */
package sk.dalsalio.hud.theme;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

public final class ThemeGeometry {
    private ThemeGeometry() {
    }

    public static Shape opening(String theme, double left, double top, double width, double height) {
        if (theme.equals("wildwood") || theme.equals("astral")) {
            // Astral uses the full height as its arc, which gives rounded ends. Wildwood uses 65%
            // of the shorter side, so a 100 by 40 opening gets an arc of 26.
            double arc = Math.min(theme.equals("astral") ? height : Math.min(width, height) * 0.65, height);
            return new RoundRectangle2D.Double(left, top, width, height, arc, arc);
        }
        // Octagon with corners cut by a theme-specific fraction of the shorter side.
        double radius = Math.min(width, height) * (theme.equals("inferno") ? 0.27 : theme.equals("corsair") ? 0.17 : 0.22);
        Path2D.Double path = new Path2D.Double();
        path.moveTo(left + radius, top);
        path.lineTo(left + width - radius, top);
        path.lineTo(left + width, top + radius);
        path.lineTo(left + width, top + height - radius);
        path.lineTo(left + width - radius, top + height);
        path.lineTo(left + radius, top + height);
        path.lineTo(left, top + height - radius);
        path.lineTo(left, top + radius);
        path.closePath();
        return path;
    }

    public static Shape portrait(String theme, double left, double top, double width, double height) {
        return new RoundRectangle2D.Double(left, top, width, height, 16, 16);
    }
}
