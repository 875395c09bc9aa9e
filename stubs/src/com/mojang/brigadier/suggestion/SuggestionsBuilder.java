/* Stand-in for Brigadier's SuggestionsBuilder in the LanvoZo stand-in host. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Collects completions for the text typed from {@code start} on; only those that continue that
 * text (ignoring case) are kept.
 */
public class SuggestionsBuilder {
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        String typed = remaining.toLowerCase(Locale.ROOT);
        if (!text.equals(remaining) && text.toLowerCase(Locale.ROOT).startsWith(typed)) {
            result.add(new Suggestion(text));
        }
        return this;
    }

    public Suggestions build() {
        return new Suggestions(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
