/* Stand-in for Brigadier's StringArgumentType in the LanvoZo stand-in host. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument: one word (up to the next space) or the rest of the line. */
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
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (greedy) {
            text = reader.getRemaining();
        } else {
            // A word runs to the next space here; Brigadier's word() stops at any character but
            // letters, digits, _, -, . and +.
            int end = start;
            while (end < reader.getString().length() && reader.getString().charAt(end) != ' ') end++;
            text = reader.getString().substring(start, end);
        }
        if (text.isEmpty()) {
            throw new CommandSyntaxException(greedy ? "Expected string" : "Expected word", reader.getString(), start);
        }
        reader.setCursor(start + text.length());
        return text;
    }
}
