// Stand-in for the NetEase Cloud Music and QQ Music web servers: one loopback HTTP server answering the paths and
// JSON shapes the providers call, from stubs/resources/standin/platform/catalog.json and its own login state.
//
// Besides the platforms' paths it has one control path that plays the phone's part in a QR sign-in (both platforms):
//   GET /standin/phone?key=KEY&action=scan|confirm|deny   -> 200 "ok", or 404 for an unknown key or action.
// QR keys expire after 120 s (system property standin.platform.qrTtlMs, read at each poll). The SMS captcha is
// printed to System.out as "[platform] captcha for PHONE: CODE".
package standin.platform;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PlatformServer {
    record Song(long id, String name, String artist, String album, String tags, boolean wordTimed, boolean vip) {}
    private record Pl(long id, String name, String owner, List<Long> songs) {}
    private record User(long id, String nickname, boolean isVip, boolean isLuxury, boolean isYearVip) {}
    private record Catalog(List<Song> songs, List<Pl> playlists, Map<String, User> users) {}

    private static final class Qr {
        final String platform;
        final long created = System.currentTimeMillis();
        volatile String state = "wait";
        Qr(String platform) { this.platform = platform; }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<String, Qr> QR = new ConcurrentHashMap<>();
    /** Login token -> platform id. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
    private static Catalog catalog;
    private static String base;

    private PlatformServer() {}

    /** Starts once per JVM on a free loopback port, points the providers at it and returns its base URL. */
    public static synchronized String start() {
        if (base != null) return base;
        try (Reader r = new InputStreamReader(PlatformServer.class.getResourceAsStream("/standin/platform/catalog.json"), UTF_8)) {
            catalog = GSON.fromJson(JsonParser.parseReader(r), Catalog.class);
            System.setProperty("sun.net.httpserver.nodelay", "true");  // else Nagle + delayed ACK cost ~40 ms per call
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", PlatformServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "standin-platform");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread that starts the server, so the
            // server never keeps the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + s.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("musicplayer.netease.base", base);
        System.setProperty("musicplayer.qq.base", base);
        System.setProperty("musicplayer.qq.img", base);
        return base;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
            }
            // The whole file goes out with status 200 whatever the request asks. A Range header is
            // ignored, where a real audio CDN answers byte ranges with 206 Partial Content.
            if (path.startsWith("/audio/")) {
                Path f = PlatformMedia.wav(Long.parseLong(path.replaceAll("\\D", "")));
                ex.getResponseHeaders().set("Content-Type", "audio/wav");
                ex.sendResponseHeaders(200, Files.size(f));
                Files.copy(f, ex.getResponseBody());
            } else if (path.startsWith("/cover/") || path.startsWith("/music/photo_new/")) {
                // Size or format queries that a real image host honours are ignored, and only the
                // last path segment without its extension picks the image. So /cover/p2001.png and
                // /cover/p2001.jpg give the same PNG.
                reply(ex, 200, "image/png", PlatformMedia.png(path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "")));
            } else if (path.equals("/standin/phone")) {
                Qr qr = QR.get(String.valueOf(q.get("key")));
                String action = String.valueOf(q.get("action"));
                boolean ok = qr != null && action.matches("scan|confirm|deny");
                if (ok) qr.state = action;
                reply(ex, ok ? 200 : 404, "text/plain", (ok ? "ok" : "no such key or action").getBytes(UTF_8));
            } else {
                Object answer = path.equals("/cgi-bin/musicu.fcg") ? qq(ex) : netease(ex, path, q);
                reply(ex, 200, "application/json;charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Object netease(HttpExchange ex, String path, Map<String, String> q) {
        boolean in = loggedIn(ex, "MUSIC_U", "netease");
        User u = catalog.users().get("netease");
        boolean me = in && String.valueOf(u.id()).equals(q.get("uid"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "30"));
        return switch (path) {
            // Search is a case-insensitive substring test over name, artist, album and tags. Hits
            // come back unranked in catalog order, and songCount is the total before offset and
            // limit.
            case "/api/cloudsearch/pc" -> {
                List<Song> hits = search(q.getOrDefault("s", ""));
                int off = Integer.parseInt(q.getOrDefault("offset", "0"));
                yield m("code", 200, "result", m("songs", hits.stream().skip(off).limit(limit).map(PlatformServer::ne).toList(),
                        "songCount", hits.size()));
            }
            // URLs point at this server's /audio path and never expire, unlike signed CDN links. A
            // VIP song needs only some NetEase login here, with no membership check.
            case "/api/song/enhance/player/url" -> m("code", 200, "data",
                    JsonParser.parseString(q.get("ids")).getAsJsonArray().asList().stream().map(e -> {
                        Song s = song(e.getAsLong());
                        boolean ok = s != null && (!s.vip() || in);
                        return m("id", e.getAsLong(), "url", ok ? base + "/audio/" + s.id() + ".wav" : null, "code", ok ? 200 : 404);
                    }).toList());
            case "/api/song/lyric" -> {
                Song s = song(Long.parseLong(q.get("id")));
                yield s == null ? m("code", 404) : m("code", 200, "lrc", m("lyric", PlatformMedia.lrc(s)),
                        "yrc", s.wordTimed() ? m("lyric", PlatformMedia.yrc(s)) : null);
            }
            case "/api/login/qrcode/unikey" -> m("code", 200, "unikey", newQr("netease"));
            case "/api/login/qrcode/client/login" -> m("code", switch (qrState(ex, q.get("key"), "netease")) {
                case "wait" -> 801;
                case "scan" -> 802;
                case "confirm" -> 803;
                case "deny" -> 400;
                default -> 800;
            });
            case "/api/sms/captcha/sent" -> {
                String phone = q.getOrDefault("cellphone", "");
                if (phone.isEmpty()) yield m("code", 400, "message", "手机号为空");
                String code = String.valueOf(ThreadLocalRandom.current().nextInt(1000, 10000));
                CAPTCHAS.put(phone, code);
                System.out.println("[platform] captcha for " + phone + ": " + code);
                yield m("code", 200, "data", true);
            }
            case "/api/login/cellphone" -> {
                String phone = q.getOrDefault("phone", "");
                if (!Objects.equals(CAPTCHAS.get(phone), q.get("captcha"))) yield m("code", 503, "message", "验证码错误");
                CAPTCHAS.remove(phone);
                // Whatever phone passes the captcha, the session belongs to the one NetEase user
                // in the catalog. The code is removed first, so it works only once.
                login(ex, "netease");
                yield m("code", 200, "profile", m("userId", u.id(), "nickname", u.nickname()));
            }
            case "/api/nuser/account/get" -> m("code", 200, "profile", in ? m("userId", u.id(), "nickname", u.nickname()) : null);
            case "/api/personalized/playlist" -> m("code", 200, "result", playlists(null).stream().limit(limit)
                    .map(p -> m("id", p.id(), "name", p.name(), "picUrl", cover(p), "trackCount", p.songs().size())).toList());
            case "/api/v3/discovery/recommend/songs" -> in
                    ? m("code", 200, "data", m("dailySongs", daily().stream().map(PlatformServer::ne).toList()))
                    : m("code", 301, "message", "需要登录");
            // Playlists come back only when a logged-in caller asks for the catalog user's own
            // uid. Any other uid gets an empty list, where the real API also shows other users'
            // public playlists.
            case "/api/user/playlist" -> m("code", 200, "playlist", (me ? playlists("netease") : List.<Pl>of()).stream().limit(limit)
                    .map(p -> m("id", p.id(), "name", p.name(), "coverImgUrl", cover(p), "trackCount", p.songs().size())).toList());
            case "/api/v6/playlist/detail" -> {
                Pl p = playlist(Long.parseLong(q.get("id")));
                yield p == null ? m("code", 404) : m("code", 200, "playlist", m("id", p.id(), "name", p.name(),
                        "trackCount", p.songs().size(), "tracks", tracks(p).stream().map(PlatformServer::ne).toList()));
            }
            // The user's first playlist is "我喜欢的音乐", as on NetEase.
            case "/api/song/like/get" -> m("code", 200, "ids", me ? playlists("netease").get(0).songs() : List.of());
            default -> m("code", 404, "message", "unknown path " + path);
        };
    }

    /** musicu.fcg: every request in the body is answered under its own key, data under "data". */
    private static Object qq(HttpExchange ex) {
        JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), UTF_8)).getAsJsonObject();
        Map<String, Object> out = m("code", 0);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (e.getKey().equals("comm")) continue;
            JsonObject req = e.getValue().getAsJsonObject();
            Object data = qqCall(ex, req.get("method").getAsString(), req.getAsJsonObject("param"));
            out.put(e.getKey(), data == null ? m("code", 1000, "msg", "需要登录") : m("code", 0, "data", data));
        }
        return out;
    }

    /** null means the call needs a logged-in user. */
    private static Object qqCall(HttpExchange ex, String method, JsonObject p) {
        boolean in = loggedIn(ex, "qqmusic_key", "qq");
        User u = catalog.users().get("qq");
        return switch (method) {
            case "DoSearchForQQMusicDesktop" -> {
                List<Song> hits = search(p.get("query").getAsString());
                int n = p.get("num_per_page").getAsInt(), page = p.get("page_num").getAsInt();
                yield m("body", m("song", m("list", hits.stream().skip((page - 1L) * n).limit(n).map(PlatformServer::qqSong).toList())),
                        "meta", m("sum", hits.size()));
            }
            case "get_hot_recommend" -> m("v_hot", playlists(null).stream()
                    .map(pl -> m("content_id", pl.id(), "title", pl.name(), "cover", cover(pl), "song_cnt", pl.songs().size())).toList());
            case "GetDailySongs" -> in ? m("songlist", daily().stream().map(PlatformServer::qqSong).toList()) : null;
            case "GetPlaylistByUin" -> in ? m("v_playlist", playlists("qq").stream()
                    .map(pl -> m("tid", pl.id(), "dirName", pl.name(), "songNum", pl.songs().size(), "picUrl", cover(pl))).toList()) : null;
            case "uniform_get_Dissinfo" -> {
                Pl pl = playlist(p.get("disstid").getAsLong());
                yield m("dirinfo", m("title", pl == null ? "" : pl.name()),
                        "songlist", pl == null ? List.of() : tracks(pl).stream().map(PlatformServer::qqSong).toList());
            }
            // purl is a bare path under the sip host, with no vkey or expiry. A VIP song needs a
            // QQ login whose catalog user is VIP; otherwise purl is empty.
            case "CgiGetVkey" -> m("sip", List.of(base + "/"), "midurlinfo", p.getAsJsonArray("songmid").asList().stream().map(e -> {
                Song s = byMid(e.getAsString());
                boolean ok = s != null && (!s.vip() || in && u.isVip());
                return m("songmid", e.getAsString(), "purl", ok ? "audio/" + s.id() + ".wav" : "");
            }).toList());
            case "GetPlayLyricInfo" -> {
                Song s = byMid(p.get("songMID").getAsString());
                yield m("songMID", p.get("songMID").getAsString(), "lyric", s == null ? "" : PlatformMedia.lrc(s));
            }
            case "vip_login_base" -> in ? m("isVip", u.isVip(), "isLuxury", u.isLuxury(), "isYearVip", u.isYearVip()) : null;
            case "CreateQRCode" -> {
                String key = newQr("qq");
                yield m("key", key, "qrcode", "qq".equals(p.get("type").getAsString())
                        ? "https://txz.qq.com/p?k=" + key + "&f=716027609" : "https://open.weixin.qq.com/connect/confirm?uuid=" + key);
            }
            case "CheckQRCode" -> m("code", switch (qrState(ex, p.get("key").getAsString(), "qq")) {
                case "wait" -> 66;
                case "scan" -> 67;
                case "confirm" -> 0;
                case "deny" -> 68;
                default -> 65;
            });
            default -> throw new IllegalArgumentException("unknown method " + method);
        };
    }

    private static String newQr(String platform) {
        String key = UUID.randomUUID().toString().replace("-", "");
        QR.put(key, new Qr(platform));
        return key;
    }

    /** wait | scan | confirm | deny | expired; a confirmed key logs the caller in and is used up. */
    private static String qrState(HttpExchange ex, String key, String platform) {
        Qr qr = key == null ? null : QR.get(key);
        long ttl = Long.getLong("standin.platform.qrTtlMs", 120_000);
        if (qr == null || !qr.platform.equals(platform) || System.currentTimeMillis() - qr.created > ttl) return "expired";
        if (qr.state.equals("confirm")) {
            // The session is for the single catalog user of that platform, no matter who
            // confirmed. A later poll with the same key reports expired.
            QR.remove(key);
            login(ex, platform);
        }
        return qr.state;
    }

    private static void login(HttpExchange ex, String platform) {
        String token = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(token, platform);
        if (platform.equals("qq")) {
            ex.getResponseHeaders().add("Set-Cookie", "uin=" + catalog.users().get("qq").id() + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "qqmusic_key=" + token + "; Path=/");
        } else {
            ex.getResponseHeaders().add("Set-Cookie", "MUSIC_U=" + token + "; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "__csrf=" + token.substring(0, 16) + "; Path=/");
        }
    }

    private static boolean loggedIn(HttpExchange ex, String cookie, String platform) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(cookie) && platform.equals(SESSIONS.get(kv[1]))) return true;
            }
        return false;
    }

    private static List<Song> search(String keyword) {
        String k = keyword.toLowerCase();
        return catalog.songs().stream()
                .filter(s -> (s.name() + " " + s.artist() + " " + s.album() + " " + s.tags()).toLowerCase().contains(k)).toList();
    }

    /** Ten songs that move on by one each day. */
    private static List<Song> daily() {
        // Every logged-in caller gets the same list rather than personal picks. On day 40 with 25
        // songs it holds catalog entries 15 to 24, and with fewer than ten songs entries repeat.
        int d = LocalDate.now().getDayOfYear(), n = catalog.songs().size();
        return IntStream.range(0, 10).mapToObj(i -> catalog.songs().get((d + i) % n)).toList();
    }

    private static Song song(long id) {
        return catalog.songs().stream().filter(s -> s.id() == id).findFirst().orElse(null);
    }

    private static Song byMid(String mid) {
        return catalog.songs().stream().filter(s -> mid(s).equals(mid)).findFirst().orElse(null);
    }

    /**
     * Real songmids are opaque strings. Here the mid is the id in upper-case base 36 between 00
     * and QQ, so id 100 gives 002SQQ, and byMid finds a song by scanning the catalog for that
     * form.
     */
    private static String mid(Song s) { return "00" + Long.toString(s.id(), 36).toUpperCase() + "QQ"; }

    private static List<Pl> playlists(String owner) {
        return catalog.playlists().stream().filter(p -> Objects.equals(p.owner(), owner)).toList();
    }

    private static Pl playlist(long id) {
        return catalog.playlists().stream().filter(p -> p.id() == id).findFirst().orElse(null);
    }

    private static List<Song> tracks(Pl p) { return p.songs().stream().map(PlatformServer::song).toList(); }

    private static String cover(Pl p) { return base + "/cover/p" + p.id() + ".png"; }

    private static Map<String, Object> ne(Song s) {
        return m("id", s.id(), "name", s.name(), "ar", List.of(m("name", s.artist())),
                "al", m("name", s.album(), "picUrl", base + "/cover/" + s.id() + ".png"), "dt", PlatformMedia.SECONDS * 1000);
    }

    private static Map<String, Object> qqSong(Song s) {
        return m("id", s.id(), "mid", mid(s), "name", s.name(), "singer", List.of(m("name", s.artist())),
                "album", m("name", s.album(), "mid", "A" + s.id()), "interval", PlatformMedia.SECONDS);
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
