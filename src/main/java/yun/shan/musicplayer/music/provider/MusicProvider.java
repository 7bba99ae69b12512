/*
 * Common contract for each music source. Every network method returns a CompletableFuture, except
 * beginQrLogin, which blocks. Login state is kept per provider. dailyRecommend returns an empty
 * list instead of failing when logged out, and streamUrl may complete with null, so callers must
 * handle null.
 */
package yun.shan.musicplayer.music.provider;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** 音源平台。 */
public interface MusicProvider {
    /** "netease" 或 "qq"。 */
    String id();
    String displayName();
    boolean isLoggedIn();
    boolean supports(Capability c);
    CompletableFuture<List<SongInfo>> search(String keyword);
    CompletableFuture<List<Playlist>> recommendedPlaylists(int limit);
    /** 未登录时为空列表。 */
    CompletableFuture<List<SongInfo>> dailyRecommend();
    CompletableFuture<List<Playlist>> userPlaylists(int limit);
    CompletableFuture<List<SongInfo>> playlistTracks(Playlist p);
    /** 不可播放时为 null。 */
    CompletableFuture<String> streamUrl(SongInfo s);
    /** 无歌词时为空列表。 */
    CompletableFuture<List<LyricsLine>> lyrics(SongInfo s);
    /** 阻塞；网络失败时为 null。 */
    QrLogin beginQrLogin();
}
