// Stand-in for Brigadier's CommandSyntaxException: a message, with the input up to the failing position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return message;
    }

    /** Like Brigadier: "message at position N: ...last ten chars<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null) return message;
        int c = Math.min(cursor, input.length());
        return message + " at position " + c + ": " + (c > 10 ? "..." : "")
                + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}
