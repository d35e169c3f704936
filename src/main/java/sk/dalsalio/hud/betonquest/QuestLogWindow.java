/*
 * Builds a quest log panel as one Adventure component made of custom-font glyphs, each placed by
 * horizontal spacing and tagged with a packed color. render first sets the layout, scale and
 * panel-height fields, because frame, sprite and at all read them while composing, so those
 * helpers only give correct output inside a render call. Up to five entries are wrapped to at most
 * two lines per title and objective and measured into rows. The panel height is derived from those
 * rows before anything is drawn, and the frame for each height, layout and scale combination is
 * cached.
 */
package sk.dalsalio.hud.betonquest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToIntFunction;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.Numbers;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.util.SharedUiSprites;
import sk.dalsalio.hud.util.SpaceUtil;

public final class QuestLogWindow {
    private static final SharedUiSprites SPRITES = new SharedUiSprites("quest_log", "quest-log-sprites.properties");
    private final DialogueWindow metrics;
    private final DialogueWindow titleMetrics;
    /**
     * Access-ordered map with an eldest-removal rule, so it acts as a least-recently-used cache of
     * at most 64 frames keyed by frame().
     */
    private final Map<Integer, Component> backgrounds = new LinkedHashMap<>(32, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Component> eldest) {
            return size() > 64;
        }
    };
    private int layout;
    private int panelHeight;
    private int scaleIndex;

    public QuestLogWindow(InputStream metrics) throws IOException {
        this.metrics = new DialogueWindow(metrics);
        titleMetrics = new DialogueWindow(QuestLogWindow.class.getClassLoader().getResourceAsStream("quest-log-title-widths.properties"));
    }

    private int titleWidth(String value) {
        return titleMetrics.width(value);
    }

    /**
     * Moves right by x, draws the glyph, then moves by -x - width so the net advance is zero and
     * the next piece starts at the same origin; this holds only while width matches the font. The
     * color ORs variant at bit 0, scale index at bit 3, y at bit 5, panel height / 4 at bit 14 and
     * layout at bit 21, so y 22 alone contributes 704.
     */
    private Component at(String value, String size, int x, int y, int variant, int width) {
        int color = layout << 21 | panelHeight / 4 << 14 | y << 5 | scaleIndex << 3 | variant;
        return SpaceUtil.space(x).append(TextCompat.shadow(LegacyText.font(Component.text(value), Key.key("dalsalio", "quest_log/" + size)).color(TextColor.color(color)), 0).decoration(TextDecoration.ITALIC, false)).append(SpaceUtil.space(-x - width));
    }

    private Component sprite(int index, int x, int y, int variant) {
        // Uses the same color packing as at(), with the value supplied by the sprite set placed
        // where at() puts y.
        return SPRITES.at(index, x, y, value -> TextColor.color(layout << 21 | panelHeight / 4 << 14 | value << 5 | scaleIndex << 3));
    }

    private Component text(String value, int y, int x, int variant, boolean title) {
        String size = title ? "title" : "text";
        int width = title ? titleWidth(value) : metrics.width(value);
        // Draws a copy one pixel right and down with variant 1 first, then the real text over it,
        // so the copy sits behind as a shadow.
        return at(value, size, x + 1, y + 1, 1, width).append(at(value, size, x, y, variant, width));
    }

    private List<String> lines(String value, boolean title) {
        ToIntFunction<String> width = title ? this::titleWidth : metrics::width;
        int max = title ? 156 : 148;
        // Null becomes an empty string; titles wrap at 156 pixels and objectives at 148, each
        // measured with its own width table.
        List<String> lines = DialoguePages.wrap(Objects.requireNonNullElse(value, ""), max, width);
        if (lines.size() <= 2) return lines;
        List<String> shown = new ArrayList<>(lines.subList(0, 2));
        String last = shown.get(shown.size() - 1);
        while (!last.isEmpty() && width.applyAsInt(last + "...") > max) last = last.substring(0, last.offsetByCodePoints(last.length(), -1));
        shown.set(1, last + "...");
        return shown;
    }

    private Component frame() {
        // Cache key puts panelHeight in the low bits, layout from bit 10 and scale index from bit
        // 13; panelHeight stays below 1024 because at most five rows are measured, giving at most
        // 280.
        int back = panelHeight | layout << 10 | scaleIndex << 13;
        return backgrounds.computeIfAbsent(back, key -> {
            TextComponent.Builder built = Component.text()
                    .append(sprite(0, -184, 0, 184));
            // Top piece at y 0, middle pieces every 4 pixels from y 20 while below panelHeight -
            // 8, then the bottom piece at panelHeight - 8; for the empty panel of height 48 the
            // middle runs y 20 to 36.
            for (int y = 20; y < panelHeight - 8; y += 4) built.append(sprite(1, -184, y, 184));
            built.append(sprite(2, -184, panelHeight - 8, 184));
            return built.asComponent();
        });
    }

    public Component render(List<Entry> entries) {
        return render(entries, 0);
    }

    public Component render(List<Entry> entries, int colorSet) {
        return render(entries, colorSet, 100);
    }

    public Component render(List<Entry> entries, int colorSet, int resourceScale) {
        // Any percentage not listed, including 100, falls back to index 0.
        scaleIndex = switch (resourceScale) {
            case 50 -> 3;
            case 75 -> 1;
            case 125 -> 2;
            default -> 0;
        };
        layout = Numbers.clamp(colorSet, 0, 6);
        List<Row> rows = new ArrayList<>();
        int height = 0;
        // Only the first five entries are laid out; the rest are ignored.
        for (Entry entry : entries.subList(0, Math.min(5, entries.size()))) {
            List<String> title = lines(entry.title(), true);
            List<String> objective = lines(entry.objective(), false);
            int rowHeight = 28 + (title.size() - 1) * 10 + (objective.size() - 1) * 9;
            rows.add(new Row(entry, title, objective, rowHeight));
            height += rowHeight;
        }
        // Adds a 3-pixel gap between rows and keeps at least 16 so an empty log still has room for
        // its message.
        int usedHeight = Math.max(16, height + Math.max(0, rows.size() - 1) * 3);
        // Rounds usedHeight + 4 up to a multiple of 4 and adds 28: an empty log gives 16 → 20 →
        // 48, one plain row gives 28 → 32 → 60, matching the 4-pixel frame steps and the division
        // by 4 in the packed color.
        panelHeight = 28 + (usedHeight + 4 + 3) / 4 * 4;
        TextComponent.Builder body = Component.text().append(frame());
        if (rows.isEmpty()) {
            return body.append(text("No active quests", 25, -163, 3, false)).asComponent();
        }
        int y = 22;
        for (Row row : rows) {
            if (row.entry().tracked()) {
                // Tracked rows get a highlight drawn as one sprite per pixel line over the full
                // row height, plus sprite 5 at y + 3.
                for (int line = 0; line < row.height(); line++) body.append(sprite(3, -177, y + line, 170));
                body.append(sprite(5, -174, y + 3, 7));
            }
            int cursor = y + 3;
            for (String title : row.title()) {
                body.append(text(title, cursor, -163, row.entry().tracked() ? 2 : 4, true));
                cursor += 10;
            }
            // Separator after the titles, then a 5-pixel advance, sprite 6, and objectives
            // indented 8 pixels further at -155 with 9-pixel spacing.
            body.append(sprite(4, -163, cursor + 1, 74));
            cursor += 5;
            body.append(sprite(6, -163, cursor + 1, 5));
            for (String objective : row.objective()) {
                body.append(text(objective, cursor, -155, 3, false));
                cursor += 9;
            }
            // Advances by the row height plus the same 3-pixel gap counted in usedHeight.
            y += row.height() + 3;
        }
        return body.asComponent();
    }

    public record Entry(String key, String title, String objective, long accepted, boolean tracked) {
    }

    /**
     * Holds the wrapped lines and height so every row is measured before the frame height is
     * fixed.
     */
    private record Row(Entry entry, List<String> title, List<String> objective, int height) {
    }
}
