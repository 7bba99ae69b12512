/*
 * One word-timed piece of a lyric line; endMs is start plus duration, so 1200 + 300 gives 1500.
 */
package yun.shan.musicplayer.music.data;

/** 逐字歌词中的一个字/词。 */
public final class Syllable {
    public final String text;
    public final long startMs;
    public final long durationMs;

    public Syllable(String text, long startMs, long durationMs) {
        this.text = text;
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public long endMs() { return startMs + durationMs; }
}
