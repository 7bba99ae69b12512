// Stand-in for Brigadier's StringArgumentType: word() takes one unquoted word (0-9 A-Z a-z _ - . +);
// greedyString() takes the rest of the input (here: the last word, any characters).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private static final StringArgumentType WORD = new StringArgumentType(false);
    private static final StringArgumentType GREEDY = new StringArgumentType(true);

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return WORD;
    }

    public static StringArgumentType greedyString() {
        return GREEDY;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        // Brigadier stops an unquoted word at any other character and then finds trailing data.
        if (!greedy && !word.matches("[0-9A-Za-z_.+-]*"))
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
        // A greedy argument followed by more words fails here; Brigadier's takes them all.
        return word;
    }
}
