// Stand-in for brigadier's ArgumentType (working replacement): how an argument is read from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Takes the rest of the line rather than one word. */
    boolean isGreedy();

    T parse(String text) throws CommandSyntaxException;
}
