/*
 * Holds one process-wide login session in static fields and builds every HTTP call to the web API
 * from it. send issues an asynchronous GET against a base URL read from a system property, and
 * adds the MUSIC_U and __csrf cookies once logged in; get parses the response body as a JSON
 * object. The session comes in through keepSession, from a login response's Set-Cookie headers, or
 * through loadSession, from a JSON file. saveSession writes the same three keys that loadSession
 * reads back.
 */
package yun.shan.musicplayer.music;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 网易云音乐网页接口与登录态（MUSIC_U / __csrf Cookie 与用户 id）。 */
public final class NeteaseApi {
    private static final Logger LOGGER = LogManager.getLogger(NeteaseApi.class);
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * volatile because a login future may complete on another thread while UI code reads
     * isLoggedIn; a non-null musicU is the only test for being logged in.
     */
    private static volatile String musicU, csrf;
    private static volatile long userId;

    private NeteaseApi() {}

    public static boolean isLoggedIn() { return musicU != null; }

    public static long userId() { return userId; }

    /** GET base + pathAndQuery，带登录 Cookie。 */
    public static CompletableFuture<HttpResponse<String>> send(String pathAndQuery) {
        // The property is read on every call, so setting it redirects later requests without
        // rebuilding anything.
        String base = System.getProperty("musicplayer.netease.base", "https://music.163.com");
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + pathAndQuery));
        // The Cookie header is only sent once musicU is set, and csrf is appended as it stands.
        if (musicU != null) b.header("Cookie", "MUSIC_U=" + musicU + "; __csrf=" + csrf);
        return HTTP.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static CompletableFuture<JsonObject> get(String pathAndQuery) {
        // If the body is not a JSON object, Gson's exception completes the returned future
        // exceptionally; nothing is thrown from this method itself.
        return send(pathAndQuery).thenApply(r -> JsonParser.parseString(r.body()).getAsJsonObject());
    }

    public static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** 采用响应里 Set-Cookie 的登录态；uid 为 0 时向账号接口查询（阻塞）。 */
    public static void keepSession(HttpResponse<?> r, long uid) {
        for (String c : r.headers().allValues("set-cookie")) {
            // Keeps only the name=value pair before the first semicolon and drops attributes. For
            // example, "MUSIC_U=abc; Path=/" becomes ["MUSIC_U", "abc"], and a header with no "="
            // is skipped.
            String[] kv = c.split(";", 2)[0].trim().split("=", 2);
            if (kv.length < 2) continue;
            if (kv[0].equals("MUSIC_U")) musicU = kv[1];
            else if (kv[0].equals("__csrf")) csrf = kv[1];
        }
        // With uid 0 this blocks on an account request that already carries the cookies stored
        // just above, so the cookie loop must run first.
        userId = uid != 0 ? uid : get("/api/nuser/account/get").join().getAsJsonObject("profile").get("userId").getAsLong();
    }

    public static CompletableFuture<Boolean> sendCaptcha(String phone) {
        return get("/api/sms/captcha/sent?cellphone=" + enc(phone) + "&ctcode=86")
                .thenApply(j -> j.get("code").getAsInt() == 200);
    }

    public static CompletableFuture<Boolean> loginWithCaptcha(String phone, String captcha) {
        return send("/api/login/cellphone?phone=" + enc(phone) + "&captcha=" + enc(captcha) + "&countrycode=86").thenApply(r -> {
            JsonObject j = JsonParser.parseString(r.body()).getAsJsonObject();
            if (j.get("code").getAsInt() != 200) return false;
            // The user id comes straight from the login response's profile, so keepSession does
            // not block on a second request here.
            keepSession(r, j.getAsJsonObject("profile").get("userId").getAsLong());
            return true;
        });
    }

    public static void saveSession(File f) {
        JsonObject j = new JsonObject();
        j.addProperty("MUSIC_U", musicU);
        j.addProperty("__csrf", csrf);
        j.addProperty("userId", userId);
        try {
            Files.writeString(f.toPath(), j.toString());
        } catch (IOException e) {
            LOGGER.warn("Session save failed", e);
        }
    }

    /** 文件不存在或无法解析时保持未登录。 */
    public static void loadSession(File f) {
        // A missing file, or a path that is a directory, leaves the current state untouched.
        if (!f.isFile()) return;
        try {
            JsonObject j = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
            // A file without MUSIC_U leaves the session logged out.
            if (!j.has("MUSIC_U")) return;
            musicU = j.get("MUSIC_U").getAsString();
            // A missing __csrf key becomes an empty string, so the Cookie header still has a value
            // for it.
            csrf = j.has("__csrf") ? j.get("__csrf").getAsString() : "";
            userId = j.get("userId").getAsLong();
        } catch (IOException | RuntimeException e) {
            // Read failures and JSON or type errors are logged, not rethrown.
            LOGGER.warn("Session load failed", e);
        }
    }
}
