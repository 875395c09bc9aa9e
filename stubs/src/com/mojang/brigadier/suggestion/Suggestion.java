/* Stand-in for Brigadier's Suggestion in the LanvoZo stand-in host. */
package com.mojang.brigadier.suggestion;

/** One completion: {@code text} replaces the input from {@code start} on. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
