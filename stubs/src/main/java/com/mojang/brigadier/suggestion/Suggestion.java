// Stand-in for Mojang Brigadier (com.mojang.brigadier), written from DalsalioHUD's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/**
 * Unlike Brigadier's Suggestion, this stub does not implement Comparable and has no apply or
 * compareToIgnoreCase method.
 */
public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) {
            return this;
        }
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) {
            result.append(command, range.getStart(), this.range.getStart());
        }
        result.append(text);
        if (range.getEnd() > this.range.getEnd()) {
            result.append(command, this.range.getEnd(), range.getEnd());
        }
        return new Suggestion(range, result.toString(), tooltip);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion that && range.equals(that.range) && text.equals(that.text)
                && Objects.equals(tooltip, that.tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        // Brigadier's toString also prints the tooltip, but this stub's leaves it out.
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
