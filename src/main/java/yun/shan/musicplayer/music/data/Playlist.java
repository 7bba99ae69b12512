/*
 * Immutable playlist summary with name, track count and cover URL. The id is kept as a string, and
 * the QQ provider parses it back to a long when it fetches tracks.
 */
package yun.shan.musicplayer.music.data;

/** 歌单。 */
public final class Playlist {
    public final String id;
    public final String name;
    public final int trackCount;
    public final String coverUrl;

    public Playlist(String id, String name, int trackCount, String coverUrl) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
        this.coverUrl = coverUrl;
    }
}
