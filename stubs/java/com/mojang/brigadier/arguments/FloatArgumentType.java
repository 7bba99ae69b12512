// Stand-in for Brigadier's FloatArgumentType: a float within [min, max], with Brigadier's messages.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String word) throws CommandSyntaxException {
        float f;
        try {
            // Brigadier reads only digits, '.' and '-' as a number.
            if (!word.matches("[0-9.-]+")) throw new NumberFormatException();
            f = Float.parseFloat(word);
        } catch (NumberFormatException e) {
            // A word such as 1.5x fails here as an invalid float, where Brigadier reads 1.5 and
            // then reports trailing data.
            throw new CommandSyntaxException(word.isEmpty() ? "Expected float" : "Invalid float '" + word + "'");
        }
        if (f < min) throw new CommandSyntaxException("Float must not be less than " + min + ", found " + f);
        if (f > max) throw new CommandSyntaxException("Float must not be more than " + max + ", found " + f);
        return f;
    }
}
