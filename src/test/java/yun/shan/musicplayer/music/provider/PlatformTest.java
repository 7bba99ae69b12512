/*
 * Runs NeteaseProvider and QQMusicProvider against the PlatformServer started once in start(). The
 * providers and their login state are static and shared, so @Order sequences the tests: checks
 * that need a logged-out provider come first, orders 7 and 8 sign in by QR with phone() acting as
 * the scanning phone, and order 9 swaps Netease sessions from files. The poll() codes seen are 0
 * waiting, 1 scanned, 2 confirmed, 3 expired and 4 denied.
 */
package yun.shan.musicplayer.music.provider;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.platform.PlatformServer;
import yun.shan.musicplayer.ambient.Mood;
import yun.shan.musicplayer.music.NeteaseApi;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.QrUtil;

/** Both providers against the stand-in platform server; logged-out checks run before the sign-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlatformTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * NE is the registry's first provider, cast, so it is the same instance the registry serves;
     * QQ is a fresh instance.
     */
    private static final NeteaseProvider NE = (NeteaseProvider) ProviderRegistry.all().get(0);
    private static final QQMusicProvider QQ = new QQMusicProvider();
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        base = PlatformServer.start();
        // A Minecraft is built only when none exists, with a temporary game directory, which is
        // where order 7 expects the saved Netease session.
        if (Minecraft.getInstance() == null) new Minecraft(Files.createTempDirectory("game").toFile());  // no window needed
    }

    /**
     * Takes the key after codekey=, uuid= or k= in the QR content and sends it with the action
     * (scan, confirm or deny) to the server's phone endpoint, returning the HTTP status.
     */
    private static int phone(QrLogin login, String action) throws Exception {
        Matcher m = Pattern.compile("(?:codekey|uuid|k)=(\\w+)").matcher(login.qrContent());
        assertTrue(m.find());
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + "/standin/phone?key=" + m.group(1) + "&action=" + action)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** Reads the matrix back with ZXing, drawn 4 px per module inside a white border. */
    private static String decode(boolean[][] m) throws Exception {
        // The matrix gets a 4-module white border on each side at 4 pixels per module, so a
        // 21-module matrix becomes (21 + 8) * 4 = 116 pixels square.
        int n = m.length, size = (n + 8) * 4;
        int[] px = new int[size * size];
        for (int i = 0; i < px.length; i++) {
            // Subtracting 4 removes the border: pixel column 19 is module column 0, and any
            // coordinate outside 0..n-1 is painted white.
            int x = i % size / 4 - 4, y = i / size / 4 - 4;
            px[i] = x >= 0 && y >= 0 && x < n && y < n && m[y][x] ? 0xFF000000 : 0xFFFFFFFF;
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, px)))).getText();
    }

    private static SongInfo first(MusicProvider p, String keyword) { return p.search(keyword).join().get(0); }

    @Test @Order(1)
    void searchFindsEveryMoodKeywordOnBothPlatforms() {
        // Each whitespace-separated word of each Mood's keywords must find something on both
        // platforms; the message names the provider and the word that found nothing.
        for (MusicProvider p : List.of(NE, QQ))
            for (Mood m : Mood.values())
                for (String k : m.keywords.split("\\s+")) assertFalse(p.search(k).join().isEmpty(), p.id() + " " + k);
        SongInfo s = first(QQ, "深夜电台");
        assertEquals("qq", s.source);
        assertNotNull(s.mid);
        assertEquals(30_000, s.durationMs);
        assertTrue(NE.search("没有这首歌").join().isEmpty());
    }

    @Test @Order(2)
    void recommendedPlaylistsAndTheirTracks() {
        for (MusicProvider p : List.of(NE, QQ)) {
            List<Playlist> rec = p.recommendedPlaylists(3).join();
            assertEquals(3, rec.size());
            // The second recommended playlist must return exactly the trackCount it was listed
            // with, and its tracks carry the provider's id as source.
            List<SongInfo> tracks = p.playlistTracks(rec.get(1)).join();
            assertEquals(rec.get(1).trackCount, tracks.size());
            assertEquals(p.id(), tracks.get(0).source);
        }
    }

    @Test @Order(3)
    void streamUrlServesWavAndVipSongsNeedLogin() throws Exception {
        for (MusicProvider p : List.of(NE, QQ)) {
            // Only the WAV format is checked: 30 s at 44100 frames per second is 1,323,000 frames.
            AudioFileFormat f = AudioSystem.getAudioFileFormat(new URL(p.streamUrl(first(p, "晨光钢琴")).join()));
            assertEquals(AudioFileFormat.Type.WAVE, f.getType());
            AudioFormat a = f.getFormat();
            assertEquals(44100f, a.getSampleRate());
            assertEquals(2, a.getChannels());
            assertEquals(16, a.getSampleSizeInBits());
            assertEquals(30 * 44100, f.getFrameLength());
            // A VIP song gives a null URL while logged out; orders 7 and 8 expect a URL for the
            // same song after sign-in.
            if (!p.isLoggedIn()) assertNull(p.streamUrl(first(p, "王座之上")).join());
        }
    }

    @Test @Order(4)
    void lyricsWordTimedWhereTheSourceHasThem() {
        // Only the Netease 晨光钢琴 lyrics carry syllables; plain lyrics come back as lines with an
        // empty syllable list.
        List<LyricsLine> words = NE.lyrics(first(NE, "晨光钢琴")).join();
        assertEquals("晨光钢琴", words.get(0).text());
        assertEquals(4, words.get(0).syllables.size());
        for (MusicProvider p : List.of(NE, QQ)) {
            List<LyricsLine> plain = p.lyrics(first(p, "雨后花园")).join();
            assertEquals("雨后花园", plain.get(0).text());
            assertTrue(plain.get(0).syllables.isEmpty());
            assertEquals(5000, plain.get(0).endMs());
        }
    }

    @Test @Order(5)
    void loggedOutHasNoDailySongsNorVip() {
        assertTrue(QQ.dailyRecommend().join().isEmpty());
        assertNull(QQ.getVipInfo());
        if (!NE.isLoggedIn()) assertTrue(NE.dailyRecommend().join().isEmpty());
    }

    @Test @Order(6)
    void qrExpiresFailsOnDenyAndNullWithoutNetwork() throws Exception {
        // The property cuts the server's QR lifetime to 200 ms so both codes have expired after
        // the 300 ms sleep; clearing it in finally keeps later tests' codes alive.
        System.setProperty("standin.platform.qrTtlMs", "200");
        try {
            QrLogin a = NE.beginQrLogin(), b = QQ.beginQrLogin();
            Thread.sleep(300);
            assertEquals(3, a.poll());
            assertEquals(3, b.poll());
        } finally {
            System.clearProperty("standin.platform.qrTtlMs");
        }
        for (MusicProvider p : List.of(NE, QQ)) {
            QrLogin c = p.beginQrLogin();
            assertEquals(200, phone(c, "deny"));
            assertEquals(4, c.poll());
        }
        // An unreachable local port makes beginQrLogin return null rather than throw; the finally
        // restores the server base instead of clearing the property.
        System.setProperty("musicplayer.netease.base", "http://127.0.0.1:1");
        try {
            assertNull(NE.beginQrLogin());
        } finally {
            System.setProperty("musicplayer.netease.base", base);
        }
    }

    @Test @Order(7)
    void neteaseQrLoginSavesSessionAndUnlocksAccount() throws Exception {
        QrLogin login = NE.beginQrLogin();
        assertTrue(login.qrContent().startsWith("https://music.163.com/login?codekey="));
        // QrUtil.matrixOf must encode the login link so that ZXing reads the same text back.
        assertEquals(login.qrContent(), decode(QrUtil.matrixOf(login.qrContent())));
        assertEquals(0, login.poll());
        phone(login, "scan");
        assertEquals(1, login.poll());
        phone(login, "confirm");
        assertEquals(2, login.poll());
        // Deleting the file first means isFile afterwards shows finish() wrote the session into
        // the game directory.
        File saved = new File(Minecraft.getInstance().gameDirectory, "netease_session.json");
        saved.delete();
        login.finish();
        assertTrue(NE.isLoggedIn());
        assertTrue(saved.isFile());
        assertEquals(10, NE.dailyRecommend().join().size());
        List<Playlist> mine = NE.userPlaylists(200).join();
        assertEquals("我喜欢的音乐", mine.get(0).name);
        // The first user playlist is the liked list, and refreshLiked must return as many songs as
        // its trackCount.
        assertEquals(mine.get(0).trackCount, NE.refreshLiked().join().size());
        assertNotNull(NE.streamUrl(first(NE, "王座之上")).join());
    }

    @Test @Order(8)
    void qqQrLoginByWeChatOrQQ() throws Exception {
        // setLoginWithQQ(true) gives a QQ QR link; false gives a WeChat one, which is then taken
        // through scan and confirm.
        QQ.setLoginWithQQ(true);
        assertTrue(QQ.beginQrLogin().qrContent().startsWith("https://txz.qq.com/"));
        QQ.setLoginWithQQ(false);
        QrLogin login = QQ.beginQrLogin();
        assertTrue(login.qrContent().startsWith("https://open.weixin.qq.com/"));
        assertEquals(0, login.poll());
        phone(login, "scan");
        assertEquals(1, login.poll());
        phone(login, "confirm");
        assertEquals(2, login.poll());
        // A confirmed poll does not log in by itself; finish() completes the session.
        assertFalse(QQ.isLoggedIn());
        login.finish();
        assertTrue(QQ.isLoggedIn());
        QQMusicProvider.VipInfo vip = QQ.getVipInfo();
        assertTrue(vip.isVip && vip.isYearVip && !vip.isLuxury);
        assertEquals(10, QQ.dailyRecommend().join().size());
        Playlist mine = QQ.userPlaylists(200).join().get(0);
        assertEquals(mine.trackCount, QQ.playlistTracks(mine).join().size());
        assertNotNull(QQ.streamUrl(first(QQ, "王座之上")).join());
    }

    @Test @Order(9)
    void phoneLoginChecksCaptchaAndSessionRoundTrips(@TempDir Path dir) throws Exception {
        // The captcha code is printed to standard output during sendCaptcha, so System.out is
        // redirected into a buffer and restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, UTF_8));
        try {
            assertTrue(NeteaseApi.sendCaptcha("13800000000").join());
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("captcha for 13800000000: (\\d{4,6})").matcher(console.toString(UTF_8));
        assertTrue(m.find());
        assertFalse(NeteaseApi.loginWithCaptcha("13800000000", "0000").join());
        assertTrue(NeteaseApi.loginWithCaptcha("13800000000", m.group(1)).join());

        // good.json holds the session just logged in; bogus.json holds a cookie the server
        // rejects. Loading bogus still sets userId 1, so the rejection only shows as an exception
        // from dailyRecommend, and loading good brings back user 90001.
        File good = dir.resolve("good.json").toFile(), bogus = dir.resolve("bogus.json").toFile();
        NeteaseApi.saveSession(good);
        Files.writeString(bogus.toPath(), "{\"MUSIC_U\":\"bogus\",\"__csrf\":\"x\",\"userId\":1}");
        NeteaseApi.loadSession(bogus);
        assertEquals(1, NeteaseApi.userId());
        assertThrows(RuntimeException.class, () -> NE.dailyRecommend().join());  // the server refuses the cookie
        NeteaseApi.loadSession(good);
        assertEquals(90001, NeteaseApi.userId());
        assertEquals(10, NE.dailyRecommend().join().size());
    }

    @Test
    void setActiveRefusesUnknownId() {
        MusicProvider before = ProviderRegistry.active();
        assertFalse(ProviderRegistry.setActive("spotify"));
        assertSame(before, ProviderRegistry.active());
    }
}
