// Stand-in for brigadier's CommandNode (working replacement): a literal or argument node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;
    private SuggestionProvider<S> suggestions;

    /** A null type makes a literal node named name. */
    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public void addChild(CommandNode<S> child) {
        // A literal with the same name replaces the old one and drops its children, whereas
        // brigadier merges the new node's children and command into the existing node.
        children.removeIf(existing -> existing.type == null && child.type == null && existing.name.equals(child.name));
        children.add(child);
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }

    public void setSuggestions(SuggestionProvider<S> suggestions) {
        this.suggestions = suggestions;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** End index of this node's text at cursor, or -1 when it does not match there. */
    public int match(String input, int cursor) {
        int wordEnd = input.indexOf(' ', cursor);
        if (wordEnd < 0) {
            wordEnd = input.length();
        }
        if (type == null) {
            return input.substring(cursor, wordEnd).equals(name) ? wordEnd : -1;
        }
        // An argument matches any word without parsing it, so, unlike in brigadier, it never fails
        // here.
        return type.isGreedy() ? input.length() : wordEnd;
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (suggestions == null) {
            // Unlike brigadier, a literal node suggests nothing here, not even its own word.
            return builder.buildFuture();
        }
        try {
            return suggestions.getSuggestions(context, builder);
        } catch (CommandSyntaxException exception) {
            return builder.buildFuture();
        }
    }
}
