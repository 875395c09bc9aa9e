/* Stand-in for Brigadier's StringReader in the LanvoZo stand-in host. */
package com.mojang.brigadier;

/** A cursor over the command line, read by the argument types. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }
}
