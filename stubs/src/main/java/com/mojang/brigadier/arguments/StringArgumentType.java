// Stand-in for brigadier's StringArgumentType (working replacement): word and greedy string arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/**
 * The word form reads the whole word without checking its characters, unlike brigadier's word(),
 * which reads only unquoted-string characters.
 */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public boolean isGreedy() {
        return greedy;
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
