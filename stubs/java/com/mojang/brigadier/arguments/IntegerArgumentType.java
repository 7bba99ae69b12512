// Stand-in for Brigadier's IntegerArgumentType: an int within [min, max], with Brigadier's messages.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        int n;
        try {
            // Brigadier reads only digits, '.' and '-' as a number.
            if (!word.matches("[0-9.-]+")) throw new NumberFormatException();
            n = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            // A word such as 12x fails here as an invalid integer, where Brigadier reads 12 and
            // then reports trailing data.
            throw new CommandSyntaxException(word.isEmpty() ? "Expected integer" : "Invalid integer '" + word + "'");
        }
        if (n < min) throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + n);
        if (n > max) throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + n);
        return n;
    }
}
