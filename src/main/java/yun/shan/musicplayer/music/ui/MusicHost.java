package yun.shan.musicplayer.music.ui;

import java.util.List;

import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** 页面对播放器的回调:打开歌单、播放队列、当前曲目判断、请求登录。 */
public interface MusicHost {
    void openPlaylist(Playlist p);
    /**
     * songs is the whole queue, and index is a position within it.
     */
    void playQueue(List<SongInfo> songs, int index);
    /** True when {@code s} is the current song. */
    boolean isPlaying(SongInfo s);
    void requestLogin();
}
