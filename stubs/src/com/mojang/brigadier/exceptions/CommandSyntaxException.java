/* Stand-in for Brigadier's CommandSyntaxException in the LanvoZo stand-in host. */
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed, with where it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message followed by the input up to the failing position, e.g. {@code ...: lanvozo foo<--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        String before = at > 10 ? "..." + input.substring(at - 10, at) : input.substring(0, at);
        return rawMessage + " at position " + cursor + ": " + before + "<--[HERE]";
    }
}
