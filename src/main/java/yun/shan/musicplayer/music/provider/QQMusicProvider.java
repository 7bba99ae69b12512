/*
 * Implements MusicProvider by posting every request as one JSON envelope to a single endpoint.
 * send wraps module, method and param under "req_1", and call unwraps req_1.data from the reply.
 * Login state is the cookie string held in this instance: only the QR flow's finish sets it, it is
 * never saved to disk, and every later request sends it. Songs carry a mid, which streamUrl and
 * lyrics use as their key.
 */
package yun.shan.musicplayer.music.provider;

import static yun.shan.musicplayer.music.provider.NeteaseProvider.map;
import static yun.shan.musicplayer.music.provider.NeteaseProvider.str;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.LyricsParser;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** QQ音乐：所有调用走 musicu.fcg；登录 Cookie 只留在内存。 */
public final class QQMusicProvider implements MusicProvider {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Gson GSON = new Gson();
    /**
     * null means logged out; volatile because response futures on other threads read it.
     */
    private volatile String cookie;
    /**
     * Chooses the QR type for the next beginQrLogin.
     */
    private volatile boolean loginWithQQ;

    /** 绿钻信息。 */
    public static final class VipInfo {
        /**
         * Gson fills these from same-named keys in the data object; missing keys stay false.
         */
        public boolean isVip, isLuxury, isYearVip;
    }

    @Override public String id() { return "qq"; }
    @Override public String displayName() { return "QQ音乐"; }
    @Override public boolean isLoggedIn() { return cookie != null; }
    @Override public boolean supports(Capability c) { return true; }

    /** true 用 QQ 扫码，false 用微信。 */
    public void setLoginWithQQ(boolean qq) { loginWithQQ = qq; }

    /** 阻塞；未登录时为 null。 */
    public VipInfo getVipInfo() {
        if (!isLoggedIn()) return null;
        // Blocks on join; Map.of() sends an empty param object.
        return GSON.fromJson(call("VipLogin.VipLoginInter", "vip_login_base", Map.of()).join(), VipInfo.class);
    }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // Requests only the first page of 30 results.
        return call("music.search.SearchCgiService", "DoSearchForQQMusicDesktop",
                Map.of("query", keyword, "num_per_page", 30, "page_num", 1, "search_type", 0))
                .thenApply(d -> songs(d.getAsJsonObject("body").getAsJsonObject("song").getAsJsonArray("list")));
    }

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        return call("playlist.HotRecommendServer", "get_hot_recommend", Map.of("cmd", 2, "async", 1))
                .thenApply(d -> map(d.getAsJsonArray("v_hot"), o -> new Playlist(o.get("content_id").getAsString(),
                        str(o, "title"), o.get("song_cnt").getAsInt(), str(o, "cover"))))
                .thenApply(l -> l.subList(0, Math.min(limit, l.size())));
    }

    @Override
    public CompletableFuture<List<SongInfo>> dailyRecommend() {
        if (!isLoggedIn()) return CompletableFuture.completedFuture(List.of());
        return call("music.recommend.DailySongs", "GetDailySongs", Map.of()).thenApply(d -> songs(d.getAsJsonArray("songlist")));
    }

    @Override
    public CompletableFuture<List<Playlist>> userPlaylists(int limit) {
        return call("music.musicasset.PlaylistBaseRead", "GetPlaylistByUin", Map.of())
                .thenApply(d -> map(d.getAsJsonArray("v_playlist"), o -> new Playlist(o.get("tid").getAsString(),
                        str(o, "dirName"), o.get("songNum").getAsInt(), str(o, "picUrl"))))
                .thenApply(l -> l.subList(0, Math.min(limit, l.size())));
    }

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p) {
        return call("music.srfDissInfo.aiDissInfo", "uniform_get_Dissinfo",
                Map.of("disstid", Long.parseLong(p.id), "song_begin", 0, "song_num", 1000))
                .thenApply(d -> songs(d.getAsJsonArray("songlist")));
    }

    /** purl 为空（如会员歌曲）即不可播放。 */
    @Override
    public CompletableFuture<String> streamUrl(SongInfo s) {
        // The endpoint takes lists, so the single mid and type are each wrapped in one-element
        // lists.
        return call("vkey.GetVkeyServer", "CgiGetVkey", Map.of("songmid", List.of(s.mid), "songtype", List.of(0)))
                .thenApply(d -> {
                    String purl = str(d.getAsJsonArray("midurlinfo").get(0).getAsJsonObject(), "purl");
                    // The playable URL is the first sip prefix followed by purl, so sip "X/" and
                    // purl "Y" give "X/Y".
                    return purl == null || purl.isEmpty() ? null : d.getAsJsonArray("sip").get(0).getAsString() + purl;
                });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        // Only line-timed lyrics are parsed here; a missing lyric key gives null and thus an empty
        // list.
        return call("music.musichallSong.PlayLyricInfo", "GetPlayLyricInfo", Map.of("songMID", s.mid))
                .thenApply(d -> LyricsParser.parseLrc(str(d, "lyric")));
    }

    @Override
    public QrLogin beginQrLogin() {
        try {
            // Blocks on creating the code; the QQ-or-WeChat flag picks "qq" or "wx".
            JsonObject d = call("QQConnectLogin.LoginServer", "CreateQRCode", Map.of("type", loginWithQQ ? "qq" : "wx")).join();
            String key = str(d, "key"), content = str(d, "qrcode");
            return new QrLogin() {
                // Cookie string captured on code 0; it stays null until then.
                private String confirmed;

                @Override public String qrContent() { return content; }

                /** 66 等待，67 已扫码，0 已确认（带登录 Cookie），65 过期，68 拒绝。 */
                @Override
                public int poll() {
                    // Each poll makes one blocking CheckQRCode request with the same key.
                    HttpResponse<String> r = send("QQConnectLogin.LoginServer", "CheckQRCode", Map.of("key", key)).join();
                    int code = data(r).get("code").getAsInt();
                    if (code == 0) {
                        StringJoiner c = new StringJoiner("; ");
                        // Keeps the name=value of each Set-Cookie header joined by "; ", so "a=1;
                        // Path=/" and "b=2" give "a=1; b=2".
                        r.headers().allValues("set-cookie").forEach(h -> c.add(h.split(";", 2)[0].trim()));
                        confirmed = c.toString();
                    }
                    // Converts server codes to QrLogin's scale; unlisted codes become 4, a
                    // failure.
                    return switch (code) {
                        case 66 -> 0;
                        case 67 -> 1;
                        case 0 -> 2;
                        case 65 -> 3;
                        default -> 4;
                    };
                }

                // If poll has not yet returned 2, confirmed is null and cookie stays null, so the
                // provider stays logged out.
                @Override public void finish() { cookie = confirmed; }
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    private CompletableFuture<HttpResponse<String>> send(String module, String method, Map<String, ?> param) {
        // Read on every call, so the property can redirect later requests.
        String base = System.getProperty("musicplayer.qq.base", "https://u.y.qq.com");
        // Gson serializes the nested maps into
        // {"req_1":{"module":...,"method":...,"param":{...}}}.
        String body = GSON.toJson(Map.of("req_1", Map.of("module", module, "method", method, "param", param)));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + "/cgi-bin/musicu.fcg"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        // Copied once so the null check and the header use the same value even if login finishes
        // at the same time.
        String c = cookie;
        if (c != null) b.header("Cookie", c);
        return HTTP.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private CompletableFuture<JsonObject> call(String module, String method, Map<String, ?> param) {
        return send(module, method, param).thenApply(QQMusicProvider::data);
    }

    private static JsonObject data(HttpResponse<String> r) {
        // Throws inside the future when req_1 or data is missing or not an object.
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("req_1").getAsJsonObject("data");
    }

    /** 封面在 y.gtimg.cn，按专辑 mid 拼出；musicplayer.qq.img 可改其地址。 */
    private static List<SongInfo> songs(JsonArray a) {
        // The image base is read each time a list is built.
        String img = System.getProperty("musicplayer.qq.img", "https://y.gtimg.cn");
        return map(a, o -> {
            JsonObject al = o.getAsJsonObject("album");
            List<String> singers = map(o.getAsJsonArray("singer"), x -> str(x, "name"));
            // The cover URL is built from the album mid, and interval is seconds, so 215 becomes
            // 215000 ms.
            return new SongInfo(o.get("id").getAsLong(), str(o, "mid"), "qq", str(o, "name"), String.join("/", singers),
                    str(al, "name"), img + "/music/photo_new/T002R300x300M000" + str(al, "mid") + ".jpg",
                    o.get("interval").getAsLong() * 1000);
        });
    }
}
