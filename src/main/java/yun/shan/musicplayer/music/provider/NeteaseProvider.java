/*
 * Adapts the web API wrapped by NeteaseApi to MusicProvider. Each method builds a path and query,
 * lets NeteaseApi.get fetch and parse it asynchronously, and maps the JSON through the songs,
 * playlist and map helpers. Session state lives in NeteaseApi, not in this instance. The QR login
 * flow stores the cookies there, saves them to a file in the game directory, and refreshes the
 * liked song id set. QQMusicProvider also uses the package-private str and map helpers.
 */
package yun.shan.musicplayer.music.provider;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

import yun.shan.musicplayer.music.NeteaseApi;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.LyricsParser;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** 网易云音乐。 */
public final class NeteaseProvider implements MusicProvider {
    /** 我喜欢的音乐（歌曲 id）。 */
    private volatile Set<Long> liked = Set.of();

    @Override public String id() { return "netease"; }
    @Override public String displayName() { return "网易云音乐"; }
    @Override public boolean isLoggedIn() { return NeteaseApi.isLoggedIn(); }
    /**
     * Reports every capability as supported.
     */
    @Override public boolean supports(Capability c) { return true; }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // Only the first 30 results are requested, with no paging.
        return NeteaseApi.get("/api/cloudsearch/pc?s=" + NeteaseApi.enc(keyword) + "&type=1&limit=30&offset=0")
                .thenApply(j -> songs(j.getAsJsonObject("result").getAsJsonArray("songs")));
    }

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        // This endpoint keeps the cover under picUrl while the user playlist endpoint uses
        // coverImgUrl, so playlist takes the key as a parameter.
        return NeteaseApi.get("/api/personalized/playlist?limit=" + limit)
                .thenApply(j -> map(j.getAsJsonArray("result"), o -> playlist(o, "picUrl")));
    }

    @Override
    public CompletableFuture<List<SongInfo>> dailyRecommend() {
        // No request is made while logged out.
        if (!isLoggedIn()) return CompletableFuture.completedFuture(List.of());
        return NeteaseApi.get("/api/v3/discovery/recommend/songs")
                .thenApply(j -> songs(j.getAsJsonObject("data").getAsJsonArray("dailySongs")));
    }

    @Override
    public CompletableFuture<List<Playlist>> userPlaylists(int limit) {
        // Uses whatever user id NeteaseApi currently holds, set by keepSession or loadSession.
        return NeteaseApi.get("/api/user/playlist?uid=" + NeteaseApi.userId() + "&limit=" + limit)
                .thenApply(j -> map(j.getAsJsonArray("playlist"), o -> playlist(o, "coverImgUrl")));
    }

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p) {
        return NeteaseApi.get("/api/v6/playlist/detail?id=" + p.id + "&n=1000")
                .thenApply(j -> songs(j.getAsJsonObject("playlist").getAsJsonArray("tracks")));
    }

    @Override
    public CompletableFuture<String> streamUrl(SongInfo s) {
        // ids is a JSON array text that is URL-encoded, so id 42 is sent as "[42]" encoded. Only
        // the first data entry is read, and a null url becomes null, which means unplayable.
        return NeteaseApi.get("/api/song/enhance/player/url?ids=" + NeteaseApi.enc("[" + s.id + "]") + "&br=320000")
                .thenApply(j -> str(j.getAsJsonArray("data").get(0).getAsJsonObject(), "url"));
    }

    /** 有逐字歌词（yrc）时用它，否则用 LRC。 */
    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        // The response may hold both the word-timed and the line-timed lyrics.
        return NeteaseApi.get("/api/song/lyric?id=" + s.id + "&lv=-1&kv=-1&tv=-1&yv=-1").thenApply(j -> {
            List<LyricsLine> yrc = LyricsParser.parseYrc(lyric(j, "yrc"));
            // Falls back to LRC when the yrc key is absent (lyric gives null, so parseYrc gives an
            // empty list) or yields no word lines.
            return yrc.isEmpty() ? LyricsParser.parseLrc(lyric(j, "lrc")) : yrc;
        });
    }

    @Override
    public QrLogin beginQrLogin() {
        try {
            // Blocks on the request; a failure surfaces as a RuntimeException from join and is
            // caught below, which returns null.
            String key = NeteaseApi.get("/api/login/qrcode/unikey?type=1").join().get("unikey").getAsString();
            return new QrLogin() {
                // Set only when poll sees code 803; finish reads it.
                private HttpResponse<String> confirmed;

                @Override public String qrContent() { return "https://music.163.com/login?codekey=" + key; }

                @Override
                public int poll() {
                    // Each poll makes one blocking request with the same key.
                    HttpResponse<String> r = NeteaseApi.send("/api/login/qrcode/client/login?key=" + key + "&type=1").join();
                    int code = JsonParser.parseString(r.body()).getAsJsonObject().get("code").getAsInt();
                    // The whole response is kept because its Set-Cookie headers carry the session
                    // that finish adopts.
                    if (code == 803) confirmed = r;
                    // Converts server codes to QrLogin's scale; any unlisted code becomes 4, a
                    // failure.
                    return switch (code) {
                        case 801 -> 0;
                        case 802 -> 1;
                        case 803 -> 2;
                        case 800 -> 3;
                        default -> 4;
                    };
                }

                /** 采用登录 Cookie，查出用户 id，存到游戏目录。 */
                @Override
                public void finish() {
                    // uid 0 makes keepSession look up the account id with a blocking request.
                    NeteaseApi.keepSession(confirmed, 0);
                    // Written where loadSession can later restore it.
                    NeteaseApi.saveSession(new File(Minecraft.getInstance().gameDirectory, "netease_session.json"));
                    // The returned future is not waited on; liked updates when it completes.
                    refreshLiked();
                }
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 拉取当前用户喜欢的歌曲 id。 */
    public CompletableFuture<Set<Long>> refreshLiked() {
        return NeteaseApi.get("/api/song/like/get?uid=" + NeteaseApi.userId()).thenApply(j -> {
            Set<Long> ids = new HashSet<>();
            j.getAsJsonArray("ids").forEach(e -> ids.add(e.getAsLong()));
            // Swaps in a whole new set in one volatile write instead of mutating the old one.
            return liked = ids;
        });
    }

    /**
     * Joins artist names with "/", so ar [{name:A},{name:B}] gives "A/B". Album name and cover
     * come from al, and dt is stored as the duration in milliseconds.
     */
    private static List<SongInfo> songs(JsonArray a) {
        return map(a, o -> {
            JsonObject al = o.getAsJsonObject("al");
            List<String> ar = map(o.getAsJsonArray("ar"), x -> str(x, "name"));
            return new SongInfo(o.get("id").getAsLong(), null, "netease", str(o, "name"), String.join("/", ar),
                    str(al, "name"), str(al, "picUrl"), o.get("dt").getAsLong());
        });
    }

    private static Playlist playlist(JsonObject o, String coverKey) {
        return new Playlist(o.get("id").getAsString(), str(o, "name"), o.get("trackCount").getAsInt(), str(o, coverKey));
    }

    private static String lyric(JsonObject j, String key) {
        // Returns null when the key is absent or not an object; both parsers turn null into an
        // empty list.
        return j.has(key) && j.get(key).isJsonObject() ? str(j.getAsJsonObject(key), "lyric") : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Absent keys and JSON null both give null, so optional fields don't throw.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static <T> List<T> map(JsonArray a, Function<JsonObject, T> f) {
        List<T> out = new ArrayList<>();
        // A null array gives an empty list; each element must be a JSON object.
        if (a != null) a.forEach(e -> out.add(f.apply(e.getAsJsonObject())));
        return out;
    }
}
