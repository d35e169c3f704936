/*
 * Builds the dialogue HUD as one Adventure component. Text widths come from per-code-point
 * property tables, layout() turns the wrapped speaker title, body lines and reply cards into
 * vertical positions, and render() places panels, sprites and text at those positions in custom
 * conversation fonts. Text is placed as a space shift, a glyph run and a shift back by its
 * measured width, so pieces can be appended in any order without moving each other. Built panels
 * are cached by their geometry.
 */
package sk.dalsalio.hud.betonquest;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.util.SharedUiSprites;
import sk.dalsalio.hud.util.SpaceUtil;

public final class DialogueWindow {
    private static final SharedUiSprites SPRITES = new SharedUiSprites(
            "conversation", "conversation-sprites.properties");
    /**
     * Body text uses widths from the constructor stream; titles use widths from the bundled
     * resource.
     */
    private final Properties widths = new Properties(), titleWidths = new Properties();
    // Access-ordered cache of rendered panels, capped at 128 entries.
    private final Map<Frame, Component> frames = new LinkedHashMap<>(128, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Frame, Component> entry) { return size() > 128; }
    };
    /**
     * Pixel widths indexed by sprite number; key() reads the entries for sprites 13 to 15 to
     * center a label on its key cap.
     */
    private static final int[] WIDTH = {338, 338, 338, 78, 240, 240, 240, 220, 220, 220, 220, 220, 220, 16, 40, 36, 338, 338, 7};

    public DialogueWindow(InputStream stream) throws IOException {
        // The caller's stream is closed here after loading; a null stream leaves body widths
        // empty, so every code point measures 6.
        if (stream != null) try (InputStream widthStream = stream) { widths.load(stream); }
        try (InputStream resourceAsStream = DialogueWindow.class.getResourceAsStream(
                "/dialogue-title-widths.properties")) {
            // A missing resource leaves title widths empty, so titles also measure 6 per code
            // point.
            if (resourceAsStream != null) titleWidths.load(resourceAsStream);
        }
    }
    public int width(String s) { return measure(s, widths); }
    private int titleWidth(String s) { return measure(s, titleWidths); }
    // Sums per-code-point widths keyed by hex code point, defaulting to 6.
    private static int measure(String s, Properties properties) {
        // With no entries, "AB" measures 12; a value that is not a decimal integer makes parseInt
        // throw.
        return s.codePoints().map(cp -> Integer.parseInt(properties.getProperty(Integer.toHexString(cp), "6"))).sum();
    }
    /**
     * Rounds up to a multiple of 4, for example 13 to 16 and 16 to 16.
     */
    private static int ceil4(int value) { return ((value + 3) / 4) * 4; }
    private List<String> names(String s) {
        // Titles are upper-cased with Locale.ROOT, then wrapped to 282 pixels of title width; each
        // wrapped line takes 12 pixels in the layout.
        return DialoguePages.wrap(s.toUpperCase(Locale.ROOT), 282, this::titleWidth);
    }

    public Layout layout(String s, DialoguePages pages) {
        // One title line gives max(24, 24) = 24; two lines give 36, three give 48.
        int header = ceil4(Math.max(24, names(s).size() * 12 + 12));
        // A 24-pixel header with 3 body lines gives 24 + 14 + 36 = 74, rounded to 76, then raised
        // to the minimum of 80.
        int bodyHeight = Math.max(80, ceil4(header + 14 + pages.body().size() * 12));
        List<DialoguePages.Card> cards = pages.cards();
        // Two cards of 1 and 2 lines give 34 + 22 + 34 + 4 = 94.
        int replyHeight = cards.isEmpty() ? 0 : 34 + cards.stream()
                .mapToInt(card -> card.lines().size() * 12 + 10).sum() + (cards.size() - 1) * 4;
        // Panels grow upward from y = 0, so top is negative, and the reply panel sits 8 pixels
        // above the body panel.
        int top = -bodyHeight, replyTop = top - 8 - replyHeight;
        // With no cards and top = -80 this is 84 + 24 = 108; with replyTop = -182 it is 182 + 4 +
        // 24 = 210, rounded to 212.
        int extent = ceil4(-Math.min(top - 4, cards.isEmpty() ? top - 4 : replyTop) + 24);
        return new Layout(top, header, bodyHeight, replyTop, replyHeight, extent);
    }
    private Component at(String s, String f, int x, int y, int v, int w, int e) {
        // Extent, vertical offset and variant are packed into the text color.
        int id = (e / 4 << 16) | ((y + 512 & 1023) << 4) | v;
        // The shifts x, w and -x-w sum to zero, so the next piece starts from the same origin.
        return SpaceUtil.space(x)
                .append(TextCompat.shadow(LegacyText.font(Component.text(s)
                        , Key.key("dalsalio:conversation/" + f))
                        .color(TextColor.color(id)),0)
                        .decoration(TextDecoration.ITALIC, false))
                .append(SpaceUtil.space(-x - w));
    }
    private Component text(String s, int x, int y, int v, int e) { return at(s, "text", x, y, v, width(s), e); }
    private Component title(String s, int x, int y, int v, int e) {
        // A copy is drawn first, one pixel right and down with variant 4, so the main copy is
        // drawn on top of it.
        return at(s, "title", x + 1, y + 1, 4, titleWidth(s), e)
                .append(at(s, "title", x, y, v, titleWidth(s), e));
    }
    private Component sprite(int i, int x, int y, int e) {
        // Sprites carry the same packed extent and offset as text, with no variant bits.
        return SPRITES.at(i, x, y, dy -> TextColor.color((e / 4 << 16) | ((dy + 512 & 1023) << 4)));
    }
    private Component panel(int kind, int x, int y, int h, int e) {
        // The cache key includes every geometry value, so the same panel at a new height or extent
        // is a new entry.
        return frames.computeIfAbsent(new Frame(kind, x, y, h, e), frame -> {
            // render() uses kind 0 for the body, 1 for the reply panel, 2 for a card and 3 for the
            // selected card. Sprite base is the top cap, base+1 repeats every 2 pixels from start
            // up to h-end, and base+2 closes at h-end. For a kind 2 card with h = 22, fills land
            // at 5, 7 through 15 and the bottom cap at 17.
            int base = kind == 0 ? 0 : kind == 1 ? 4 : kind == 2 ? 7 : 10, start = kind < 2 ? (kind == 0 ? 24 : 26) : 5, end = kind < 2 ? 8 : 5;
            TextComponent.Builder b = Component.text().append(sprite(base, x, y, e));
            for (int cy = start; cy < h - end; cy += 2) b.append(sprite(base + 1, x, y + cy, e));
            return b.append(sprite(base + 2, x, y + h - end, e)).asComponent();
        });
    }

    public Component render(String speaker, DialoguePages pages, Component nameComponent, boolean canExit) {
        Layout layout = layout(speaker, pages); int e = layout.extent(), top = layout.top();
        TextComponent.Builder b = Component.text().append(panel(0, -130, top, layout.bodyHeight(), e));
        // A header taller than 24 means a multi-line title, so its strip is extended with sprite
        // 16 every 2 pixels and closed by sprite 17.
        if (layout.header() > 24) {
            for (int y = top + 22; y < top + layout.header() - 2; y += 2)
                b.append(sprite(16, -130, y, e));
            b.append(sprite(17, -130, top + layout.header() - 2, e));
        }
        b.append(sprite(3, -208, top - 4, e));
        // Without a name component a placeholder "?" is drawn; a supplied component is appended as
        // it is.
        if (nameComponent == null) b.append(title("?", -173, top + 33, 2, e));
        else b.append(nameComponent);
        int nameY = top + 9;
        for (String name : names(speaker)) { b.append(title(name, -116, nameY, 2, e)); nameY += 12; }
        if (pages.pages() > 1) {
            // The page counter is one-based, for example "2 / 3", and is right-aligned at x = 180
            // by subtracting its width.
            String p = pages.page() + 1 + " / " + pages.pages();
            b.append(text(p, 180 - width(p), top + layout.header() + 1, 3, e));
        }
        int bodyY = top + layout.header() + 11;
        for (String line : pages.body()) { b.append(text(line, -116, bodyY, 1, e)); bodyY += 12; }
        if (!pages.cards().isEmpty()) {
            b.append(panel(1, -36, layout.replyTop(), layout.replyHeight(), e));
            b.append(title("YOUR REPLY", -16, layout.replyTop() + 10, 3, e));
            // The selected answer is shown one-based against the total answer count, right-aligned
            // at x = 188.
            String p = pages.selected() + 1 + " / " + pages.answerCount();
            b.append(text(p, 188 - width(p), layout.replyTop() + 11, 1, e));
            int cardY = layout.replyTop() + 26;
            for (DialoguePages.Card card : pages.cards()) {
                // Height and the 4-pixel gap below match layout()'s reply formula, so the cards
                // fill the reply panel exactly.
                int h = card.lines().size() * 12 + 10;
                b.append(panel(card.selected() ? 3 : 2, -26, cardY, h, e));
                // The marker is centered vertically: h = 22 places it at cardY + 6.
                if (card.selected()) b.append(sprite(18, -20, cardY + (h - 10) / 2, e));
                for (int li = 0; li < card.lines().size(); li++)
                    b.append(text((li == 0 ? card.index() + 1 + ". " : "   ") + card.lines().get(li),
                            -5, cardY + 7 + li * 12, card.selected() ? 2 : 1, e));
                cardY += h + 4;
            }
        }
        return b.append(controls(pages, canExit, e)).asComponent();
    }
    private Component controls(DialoguePages pages, boolean canExit, int e) {
        String left = pages.reading() ? "or Wheel: Read" : "or Wheel: Select";
        // Shows "Continue" while reading, while more answer pages remain, or when there are no
        // answers; otherwise shows "Confirm".
        String right = pages.reading() || pages.answerPages() > pages.answerPage() + 1 || pages.answerCount() == 0
                ? "or RMB: Continue" : "or RMB: Confirm";
        // Segment widths are computed first so the whole row can be centered on x = 0.
        int lw = 38 + width(left), rw = 46 + width(right), exit = canExit ? 42 + width(": Exit") : 0;
        int x = -(lw + 16 + rw + (canExit ? 16 + exit : 0)) / 2;
        TextComponent.Builder b = Component.text().append(key(13, "W", x, e)).append(key(13, "S", x + 18, e));
        b.append(text(left, x + 38, 12, 3, e)); x += lw + 7;
        b.append(text("|", x, 12, 2, e)); x += 9;
        b.append(key(14, "Space", x, e)).append(text(right, x + 46, 12, 3, e)); x += rw;
        // The x += 16 in the key argument runs before the following text call, so ": Exit" is
        // placed from the updated x.
        if (canExit) b.append(text("|", x + 7, 12, 2, e)).append(key(15, "Shift", x += 16, e)).append(text(": Exit", x + 42, 12, 3, e));
        return b.asComponent();
    }
    private Component key(int i, String label, int x, int e) {
        // Centers the label on key sprite i using its WIDTH entry.
        return sprite(i, x, 7, e).append(text(label, x + (WIDTH[i] - width(label)) / 2, 12, 1, e));
    }
    /**
     * The portrait sits 3 pixels below the top of the body panel.
     */
    public int portraitTop(String s, DialoguePages pages) { return layout(s, pages).top() + 3; }
    public record Layout(int top, int header, int bodyHeight, int replyTop, int replyHeight, int extent) {}
    private record Frame(int kind, int x, int y, int height, int extent) {}
}
