/*
 * Builds a component that shifts text sideways by a signed amount, using characters of the
 * enorialshud:spaces font.
 */
package sk.dalsalio.hud.util;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import sk.dalsalio.hud.compat.LegacyText;

public final class SpaceUtil {
    private static final Key SPACE_FONT = Key.key("enorialshud:spaces");
    private static final int MAX_STEP = 0x500;

    private SpaceUtil() {
    }

    public static Component space(int amount) {
        if (amount == 0) return Component.empty();

        StringBuilder output = new StringBuilder();
        int remaining = Math.abs(amount);
        int directionOffset = amount > 0 ? 0xE000 : 0xF000;

        // Example: 3000 becomes steps of 1280, 1280 and 440, giving the characters 0xE500, 0xE500
        // and 0xE1B8; -5 becomes the single character 0xF005.
        while (remaining > 0) {
            int step = Math.min(remaining, MAX_STEP);
            output.append((char) (directionOffset + step));
            remaining -= step;
        }

        return LegacyText.font(Component.text(output.toString()), SPACE_FONT);
    }
}
