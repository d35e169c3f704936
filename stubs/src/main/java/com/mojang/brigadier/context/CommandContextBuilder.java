// Stand-in for Mojang Brigadier (com.mojang.brigadier), written from DalsalioHUD's calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final S source;
    private Command<S> command;
    private StringRange range;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.rootNode = rootNode;
        this.source = source;
        this.range = StringRange.at(start);
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        this.range = StringRange.encompassing(this.range, range);
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, range.getStart());
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.range = range;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, range);
    }

    public StringRange getRange() {
        return range;
    }

    /**
     * Unlike real Brigadier, this never hands off to a child context left by a redirect; with none
     * here, a cursor past the range resolves from this builder's own last node or from the root.
     */
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        if (range.getStart() > cursor) {
            throw new IllegalStateException("Can't find node before cursor");
        }
        if (range.getEnd() < cursor) {
            if (!nodes.isEmpty()) {
                ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
                return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1);
            }
            return new SuggestionContext<>(rootNode, range.getStart());
        }
        CommandNode<S> prev = rootNode;
        for (ParsedCommandNode<S> node : nodes) {
            StringRange nodeRange = node.getRange();
            if (nodeRange.getStart() <= cursor && cursor <= nodeRange.getEnd()) {
                return new SuggestionContext<>(prev, nodeRange.getStart());
            }
            prev = node.getNode();
        }
        return new SuggestionContext<>(prev, range.getStart());
    }
}
