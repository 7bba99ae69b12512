/*
 * Tests QrLoginGui by reading what it draws. qr decodes the code from a captured frame with ZXing,
 * shownKey pulls the login key out of the decoded text, and phone tells the local platform server
 * that the key was scanned or confirmed. statusIn scans the status line for orange or red pixels
 * to tell the scanned and expired states apart. Each screen is opened with a callback that sets
 * done, and after each test the screen is closed and the platform is reset.
 */
package yun.shan.musicplayer.music;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Host;
import standin.platform.PlatformServer;

/**
 * The login screen in the stand-in window (640x360 GUI units): panel at (200, 20), mode tabs at y 66
 * (x 286 and 354), QR status line at y 260; phone mode: phone field y 108, captcha field (250, 148),
 * send (380, 148), login (320, 196).
 */
class QrLoginGuiTest {
    private static Minecraft mc;
    /**
     * Set by the screen's completion callback; an array so the lambda can write it, fresh for each
     * test instance.
     */
    private final boolean[] done = {false};

    @BeforeAll static void boot() { mc = Host.boot(); }

    @AfterEach void close() {
        mc.setScreen(null);
        Host.command("/music platform netease");
    }

    private void open() {
        mc.setScreen(new QrLoginGui(() -> done[0] = true));
    }

    /** Reads the code square (GUI 240..400, 84..244, taken a little inside its white margin). */
    static String qr() {
        // Capture pixels are two per GUI unit, so the 312-pixel square from 484 covers GUI
        // 242..398.
        BufferedImage img = Host.capture().getSubimage(484, 172, 312, 312);
        int[] px = img.getRGB(0, 0, 312, 312, null, 0, 312);
        try {
            // PURE_BARCODE tells the reader the image holds only the code, so it doesn't search
            // for one. Any decode failure returns null, which callers read as no code shown yet.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(312, 312, px))),
                    Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** The key the screen shows as a QR code, once one is shown. */
    static String shownKey() {
        String[] text = {null};
        assertTrue(Host.runUntil(() -> (text[0] = qr()) != null, 15_000));
        // Accepts any of the three parameter names a code's text may use; the \w+ match stops at
        // the next & or at the end of the text.
        Matcher m = Pattern.compile("(?:codekey|uuid|k)=(\\w+)").matcher(text[0]);
        assertTrue(m.find(), text[0]);
        return m.group(1);
    }

    static void phone(String key, String action) throws Exception {
        // PlatformServer.start supplies the base URL. The body is discarded, since only the
        // server's change of state matters.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(PlatformServer.start()
                + "/standin/phone?key=" + key + "&action=" + action)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** Whether the status line (GUI y 256..276) has pixels of the given colour. */
    private static boolean statusIn(IntPredicate rgb) {
        BufferedImage img = Host.capture();
        // Capture rows 512..552 and columns 420..860 are GUI y 256..276 and x 210..430 at two
        // pixels per unit.
        for (int y = 512; y < 552; y++) for (int x = 420; x < 860; x++) if (rgb.test(img.getRGB(x, y))) return true;
        return false;
    }

    /**
     * Orange needs green between 141 and 199 and red needs green below 90, so no pixel matches
     * both.
     */
    private static final IntPredicate ORANGE = c -> (c >> 16 & 0xFF) > 230 && (c >> 8 & 0xFF) > 140
            && (c >> 8 & 0xFF) < 200 && (c & 0xFF) < 90;
    private static final IntPredicate RED = c -> (c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) < 90 && (c & 0xFF) < 90;

    @Test
    void scannedThenConfirmedCodeClosesTheScreenAndRunsTheCallback() throws Exception {
        open();
        String key = shownKey();
        phone(key, "scan");
        assertTrue(Host.runUntil(() -> statusIn(ORANGE), 10_000));
        phone(key, "confirm");
        assertTrue(Host.runUntil(() -> mc.screen == null, 10_000));
        assertTrue(done[0]);
    }

    @Test
    void anExpiredCodeShowsExpiredAndAClickFetchesANewOne() {
        String first;
        // A 300 ms lifetime makes the first code expire quickly; the property is cleared in
        // finally so that codes fetched later use the server's usual lifetime.
        System.setProperty("standin.platform.qrTtlMs", "300");
        try {
            open();
            first = shownKey();
            assertTrue(Host.runUntil(() -> qr() == null && statusIn(RED), 10_000));
        } finally {
            System.clearProperty("standin.platform.qrTtlMs");
        }
        // A click at GUI (100, 100), left of the panel, must fetch a code with a different key.
        Host.click(100, 100);
        Host.frame();
        assertNotEquals(first, shownKey());
    }

    @Test
    void qqLoginModeSwitchFetchesANewCode() throws Exception {
        Host.command("/music platform qq");
        open();
        String wechat = shownKey();
        Host.click(286, 66);
        Host.frame();
        String qq = shownKey();
        assertNotEquals(wechat, qq);
        // The QR-mode code carries its key as a k= parameter.
        assertTrue(qr().contains("k=" + qq));

        // Switching back while a status poll is on its way fetches a WeChat code once the poll ends.
        CountDownLatch polled = new CountDownLatch(1), answer = new CountDownLatch(1);
        // A loopback server on a free port. It records the first poll, then holds the reply until
        // answer is released and returns a fixed JSON body.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", ex -> {
            polled.countDown();
            try { answer.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            byte[] waiting = "{\"req_1\": {\"data\": {\"code\": 66}}}".getBytes(UTF_8);
            ex.sendResponseHeaders(200, waiting.length);
            ex.getResponseBody().write(waiting);
            ex.close();
        });
        slow.start();
        // Points the client at the slow server only until one poll reaches it, then back to the
        // platform server, so later requests go there while that poll is still held.
        System.setProperty("musicplayer.qq.base", "http://127.0.0.1:" + slow.getAddress().getPort());
        try {
            assertTrue(Host.runUntil(() -> polled.getCount() == 0, 5_000));
        } finally {
            System.setProperty("musicplayer.qq.base", PlatformServer.start());
        }
        // The tab is clicked while the poll is held. Releasing the poll afterwards must still end
        // with a fresh code whose text has uuid=.
        Host.click(354, 66);
        answer.countDown();
        assertTrue(Host.runUntil(() -> String.valueOf(qr()).contains("uuid="), 15_000));
        slow.stop(0);
    }

    @Test
    void phoneModeTakesDigitsSendsTheCaptchaAndLogsInWithTheRightCode() {
        // Captures System.out so the captcha the platform server prints can be read. The saved
        // session file is deleted first so that its creation can be checked at the end.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, UTF_8));
        File session = new File(mc.gameDirectory, "netease_session.json");
        session.delete();
        try {
            open();
            Host.click(354, 66);
            Host.click(380, 148);
            Host.runUntil(() -> false, 500);
            // Strips every line not starting with [platform]; an empty remainder shows that
            // pressing send with no number made the server print nothing.
            assertEquals("", console.toString(UTF_8).replaceAll("(?m)^(?!\\[platform]).*\\R?", ""));
            // Letters and dashes are typed as well; the captcha line expected below has only the
            // 11 digits 13800138000, so the field must drop the rest.
            Host.type("138a0013-8000x");
            Host.click(380, 148);
            Pattern sent = Pattern.compile("captcha for 13800138000: (\\d+)");
            assertTrue(Host.runUntil(() -> sent.matcher(console.toString(UTF_8)).find(), 10_000));
            Matcher m = sent.matcher(console.toString(UTF_8));
            m.find();
            Host.click(250, 148);
            // Types a code certain to differ from the real one: 1111 when the real code is 9999,
            // otherwise 9999.
            Host.type(m.group(1).equals("9999") ? "1111" : "9999");
            Host.click(320, 196);
            // After a second of frames, the screen still showing and done still false show that
            // the wrong code was rejected.
            Host.runUntil(() -> false, 1_000);
            assertTrue(mc.screen instanceof QrLoginGui && !done[0]);
            // Four backspaces clear the four-digit wrong code before the real one is typed and
            // submitted with Enter.
            for (int i = 0; i < 4; i++) Host.key(GLFW.GLFW_KEY_BACKSPACE);
            Host.type(m.group(1));
            Host.key(GLFW.GLFW_KEY_ENTER);
            assertTrue(Host.runUntil(() -> mc.screen == null, 10_000));
            // A successful login must both run the callback and write the session file deleted at
            // the start.
            assertTrue(done[0] && session.isFile());
        } finally {
            System.setOut(out);
        }
    }
}
