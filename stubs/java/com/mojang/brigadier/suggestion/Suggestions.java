// Stand-in for Brigadier's Suggestions: the result of a suggestion provider (the stand-in never shows it).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
