/*
 * Immutable timed lyric line: start and end in milliseconds, display text, and per-word syllables
 * in a public field (empty for line-timed lyrics).
 */
package yun.shan.musicplayer.music.data;

import java.util.List;

/** 一行歌词；无逐字时间时 syllables 为空列表。 */
public final class LyricsLine {
    public final List<Syllable> syllables;
    private final long startMs, endMs;
    private final String text;

    public LyricsLine(long startMs, long endMs, String text, List<Syllable> syllables) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
        this.syllables = syllables;
    }

    public String text() { return text; }
    public long startMs() { return startMs; }
    public long endMs() { return endMs; }
}
