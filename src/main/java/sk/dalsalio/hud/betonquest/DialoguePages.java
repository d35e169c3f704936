package sk.dalsalio.hud.betonquest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Pages an NPC line and its answers for the dialogue window. The player first reads every text page, then sees
 * every answer page, and only then can confirm the selected answer.
 */
public final class DialoguePages {
    // Body text runs from x -116 to the page counter's right edge at 180.
    private static final int BODY_WIDTH = 296;
    private static final int BODY_LINES = 5;
    // Answer text starts at x -5 and ends at the reply counter's right edge at 188.
    private static final int CARD_WIDTH = 193;
    private static final int CARD_LINES = 6;
    private static final int CARDS = 4;

    public record Card(int index, List<String> lines, boolean selected) { }

    private final List<String> lines;
    private final List<List<String>> answers = new ArrayList<>();
    // First answer index of each answer page, plus the answer count at the end.
    private final List<Integer> answerStarts = new ArrayList<>();
    private final int pages;
    private int page;
    private int selected;
    private int seen;

    public DialoguePages(String text, List<String> choices, ToIntFunction<String> width) {
        lines = wrap(text, BODY_WIDTH, width);
        // Ceiling division, at least 1, so empty text still has one page. For example, 11 wrapped
        // lines give (11 + 4) / 5 = 3 pages.
        pages = Math.max(1, (lines.size() + BODY_LINES - 1) / BODY_LINES);
        // Every answer reserves the width of the widest number prefix, such as "12. " for twelve
        // choices, or three spaces if that is wider. All answers therefore wrap to the same width.
        int prefix = Math.max(width.applyAsInt(choices.size() + ". "), width.applyAsInt("   "));
        for (String choice : choices) answers.add(wrap(choice, CARD_WIDTH - prefix, width));
        int used = 0;
        for (int index = 0; index < answers.size(); index++) {
            int size = answers.get(index).size();
            // A new answer page starts at the first answer, when the next answer would pass 6
            // lines, or when the page already has 4 cards. An answer longer than 6 lines still
            // gets a page of its own, because used is reset before it is added.
            if (index == 0 || used + size > CARD_LINES || index - answerStarts.get(answerStarts.size() - 1) >= CARDS) {
                answerStarts.add(index);
                used = 0;
            }
            used += size;
        }
        // This closing entry lets the end of page p be read as answerStarts.get(p + 1).
        answerStarts.add(answers.size());
    }

    /** Word-wraps each paragraph to the width, breaking words that are wider on their own; never empty. */
    public static List<String> wrap(String text, int maxWidth, ToIntFunction<String> width) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so blank lines survive as empty lines.
        // Null text yields one empty line.
        for (String paragraph : (text == null ? "" : text).replace('\t', ' ').split("\\r?\\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" +")) {
                if (word.isEmpty()) continue;
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width.applyAsInt(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) out.add(line);
                line = word;
                // A word wider than maxWidth is cut into the longest code-point prefixes that fit.
                // Each piece keeps at least one code point, even if that code point alone is too
                // wide.
                while (width.applyAsInt(line) > maxWidth) {
                    // Cuts fall on code points so surrogate pairs are never split.
                    int end = line.offsetByCodePoints(0, 1);
                    while (end < line.length()
                            && width.applyAsInt(line.substring(0, line.offsetByCodePoints(end, 1))) <= maxWidth) {
                        end = line.offsetByCodePoints(end, 1);
                    }
                    // Only a single code point that is too wide on its own reaches the end here.
                    // It is kept whole as its own line instead of looping forever.
                    if (end == line.length()) break;
                    out.add(line.substring(0, end));
                    line = line.substring(end);
                }
            }
            out.add(line);
        }
        return out;
    }

    public List<String> body() {
        // The view of the current text page; the last page may hold fewer than 5 lines.
        return lines.subList(page * BODY_LINES, Math.min(lines.size(), (page + 1) * BODY_LINES));
    }

    /** The cards of the answer page holding the selection; none while the text is still being read. */
    public List<Card> cards() {
        if (reading() || answers.isEmpty()) return List.of();
        int current = pageOf(selected);
        List<Card> cards = new ArrayList<>();
        for (int index = answerStarts.get(current); index < answerStarts.get(current + 1); index++) {
            cards.add(new Card(index, answers.get(index), index == selected));
        }
        return cards;
    }

    public int page() { return page; }

    public int pages() { return pages; }

    public int selected() { return selected; }

    public int answerCount() { return answers.size(); }

    /** The furthest answer page the player has seen. */
    public int answerPage() { return seen; }

    public int answerPages() { return Math.max(1, answerStarts.size() - 1); }

    /**
     * Every page but the last is reading; the last text page is shown together with the answers.
     */
    public boolean reading() { return page < pages - 1; }

    /** Pages the text while reading, otherwise moves the selection; moving up from the first answer reads back. */
    public void select(int direction) {
        if (direction == 0) return;
        if (reading()) {
            // Paging forward stops at the last text page because reading() is then false.
            page = Math.max(0, page + Integer.signum(direction));
            return;
        }
        // Moving up from the first answer, or with no answers, turns back a text page and makes
        // reading() true again.
        if (answers.isEmpty() || direction < 0 && selected == 0) {
            if (direction < 0 && page > 0) page--;
            return;
        }
        selected = Math.max(0, Math.min(answers.size() - 1, selected + Integer.signum(direction)));
        // seen only grows; confirm uses it to force every answer page to be shown once.
        seen = Math.max(seen, pageOf(selected));
    }

    /** Below 0: redraw after turning a page; 0: close (no answers); above 0: the 1-based answer to pass on. */
    public int confirm() {
        if (reading()) {
            page++;
            return -1;
        }
        if (answers.isEmpty()) return 0;
        // Until the last answer page has been seen, confirm shows the next page and selects its
        // first answer. With 3 answer pages and seen 0, the first two confirms turn pages and the
        // third returns selected + 1.
        if (seen < answerPages() - 1) {
            seen++;
            selected = answerStarts.get(seen);
            return -1;
        }
        return selected + 1;
    }

    private int pageOf(int answer) {
        // answerStarts.size() - 1 is the page count, so the result never passes the last page.
        int current = 0;
        while (current + 1 < answerStarts.size() - 1 && answerStarts.get(current + 1) <= answer) current++;
        return current;
    }
}
