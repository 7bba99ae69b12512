// Stand-in for Brigadier's SuggestionsBuilder: what a suggestion provider fills (the stand-in never shows it).
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    public SuggestionsBuilder suggest(String text) {
        // The text is dropped here, so built suggestions are always empty, unlike Brigadier.
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions());
    }
}
