/*
 * Names what a met condition does to a HUD line (hide it, swap its texture or recolour it), parses
 * the configured action name, and lets each action check its variable.
 */
package sk.dalsalio.hud.condition;

import java.util.Locale;

import net.kyori.adventure.text.format.TextColor;

public enum ConditionAction {
    HIDE,
    TEXTURE {
        @Override
        public void validateVariable(String variable) {
        }
    },
    COLOR {
        @Override
        public void validateVariable(String variable) {
            if (variable == null)
                return;

            if(TextColor.fromHexString(variable) == null) {
            }
        }
    };

    public static ConditionAction of(String string) {
        // A missing or unknown name falls back to HIDE instead of failing, so "color" or "COLOR"
        // map to COLOR but "colour" maps to HIDE.
        if (string == null) return HIDE;

        try {
            return valueOf(string.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return HIDE;
        }
    }

    /**
     * The default accepts any variable and is the check HIDE uses.
     */
    public void validateVariable(String variable) {
    }

}
