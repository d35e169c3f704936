/*
 * Pairs a text component with a width given by its creator; EMPTY is an empty component of width
 * zero.
 */
package sk.dalsalio.hud.util;

import net.kyori.adventure.text.Component;

public class SizedComponent {
    public static final SizedComponent EMPTY = new SizedComponent(Component.empty(), 0);
    private final Component component;
    private final int width;

    public SizedComponent(Component component, int width) {
        this.component = component;
        this.width = width;
    }

    public Component getComponent() {
        return component;
    }

    public int getWidth() {
        return width;
    }
}
