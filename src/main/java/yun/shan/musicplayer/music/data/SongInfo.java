/*
 * Immutable song record shared by both providers, with ids, display names, cover URL and length in
 * milliseconds. The providers join all artist names into artist with "/". The QQ provider fetches
 * streams and lyrics by mid, and the Netease one by id.
 */
package yun.shan.musicplayer.music.data;

/** 一首歌。mid 仅 QQ 音乐有，网易云为 null；source 为提供商 id。 */
public final class SongInfo {
    public final long id;
    public final String mid;
    public final String source;
    public final String name;
    public final String artist;
    public final String album;
    public final String coverUrl;
    public final long durationMs;

    public SongInfo(long id, String mid, String source, String name, String artist,
                    String album, String coverUrl, long durationMs) {
        this.id = id;
        this.mid = mid;
        this.source = source;
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.coverUrl = coverUrl;
        this.durationMs = durationMs;
    }
}
