// Stand-in for brigadier's CommandDispatcher (working replacement): registers trees, parses and runs input, suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the input word by word; a node the source may not use counts as absent. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            // Runs of spaces are skipped here, whereas brigadier consumes exactly one separator,
            // so doubled spaces parse in this stub.
            while (cursor < input.length() && input.charAt(cursor) == ' ') {
                cursor++;
            }
            if (cursor >= input.length()) {
                break;
            }
            CommandNode<S> next = null;
            int end = -1;
            // The first usable child that matches is kept with no going back, unlike brigadier,
            // which parses every relevant child and picks the best result.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                int childEnd = child.match(input, cursor);
                if (childEnd >= 0) {
                    next = child;
                    end = childEnd;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position " + cursor + ": " + input);
            }
            if (next.getType() != null) {
                arguments.put(next.getName(), next.getType().parse(input.substring(cursor, end)));
            }
            node = next;
            cursor = end;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Suggestions for the last word (or greedy argument) of a partial line. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Takes the raw line and returns at once, whereas brigadier takes parse results and
        // returns a future.
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (true) {
            int nextSpace = input.indexOf(' ', cursor);
            List<String> found = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.getType() != null && (child.getType().isGreedy() || nextSpace < 0)) {
                    SuggestionsBuilder builder = new SuggestionsBuilder(input, cursor);
                    found.addAll(child.listSuggestions(new CommandContext<>(source, input, arguments), builder).join().getList());
                } else if (child.getType() == null && nextSpace < 0
                        && child.getName().startsWith(input.substring(cursor).toLowerCase())) {
                    found.add(child.getName());
                }
            }
            if (nextSpace < 0 || !found.isEmpty()) {
                return new Suggestions(found);
            }
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.canUse(source) && child.match(input, cursor) == nextSpace) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return new Suggestions(List.of());
            }
            if (next.getType() != null) {
                try {
                    arguments.put(next.getName(), next.getType().parse(input.substring(cursor, nextSpace)));
                } catch (CommandSyntaxException exception) {
                    return new Suggestions(List.of());
                }
            }
            node = next;
            cursor = nextSpace + 1;
        }
    }

    public CommandNode<S> getRoot() {
        return root;
    }
}
