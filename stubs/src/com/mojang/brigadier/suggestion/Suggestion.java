/* Stand-in for Brigadier's Suggestion in the LanvoZo stand-in host. */
package com.mojang.brigadier.suggestion;

/** One completion: {@code text} replaces the word being typed. */
public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
