/*
 * Applies a font to an Adventure component. For fonts in a dalsalio namespace it first swaps
 * spaces for the U+F8FF glyph, so that spacing comes from that glyph's advance.
 */
package sk.dalsalio.hud.compat;

import java.util.ArrayList;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;

public final class LegacyText {
    private LegacyText() {}

    public static Component font(Component message, Key font) {
        // A null key skips the rewrite and sets the root's font to null.
        if (font != null && font.namespace().startsWith("dalsalio")) message = spaces(message);
        return message.style(message.style().font(font));
    }

    // Replaces plain spaces with the private-use spacing glyph, descending into children without their own font
    private static Component spaces(Component message) {
        if (message instanceof TextComponent text && text.content().indexOf(' ') >= 0) {
            // The -1 limit keeps empty pieces, so "a  b" becomes content "a", then two glyphs,
            // then "b", followed by the old children.
            String[] words = text.content().split(" ", -1);
            ArrayList<Component> children = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                // Bold is turned off so that a bold parent style does not apply to the glyph.
                children.add(Component.text("\uF8FF").decoration(TextDecoration.BOLD, false));
                if (!words[i].isEmpty()) children.add(Component.text(words[i]));
            }
            children.addAll(message.children());
            message = text.content(words[0]).children(children);
        }
        if (!message.children().isEmpty()) message = message.children(message.children().stream()
                .map(child -> child.style().font() == null ? spaces(child) : child).toList());
        return message;
    }

    public static Key font(Component message) {
        return message.style().font();
    }
}
