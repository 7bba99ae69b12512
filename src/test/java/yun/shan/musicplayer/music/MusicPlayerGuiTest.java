/*
 * Drives MusicPlayerGui inside a client booted through Host. Tests click fixed GUI coordinates,
 * run frames until a condition holds, issue chat commands, and check the screen's fields or pixels
 * of captured frames. They cover queue playback from a playlist row and the mini player, library
 * login through QrLoginGui, automix advancing the queue once, background blur and fixed UI scale,
 * HUD lyric placement and colours, and the full-screen and cadenza views. After each test the
 * screen is closed and the platform is set back by command, so a platform switch doesn't leak into
 * later tests.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Host;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.ui.M3;

/**
 * The player screen in the stand-in window (1280x720, GUI scale 2: the player is 640x360 units).
 * Layout: rail tabs at x 56, y 47 + 40i; mini player buttons at y 304: prev 376, play 416, next 456,
 * lyrics 508, Cadenza 570; first card at (160, 150); playlist rows at y 132 + 72i.
 */
class MusicPlayerGuiTest {
    /**
     * A shared instance, so the queue, playback and open views carry over from one test to the
     * next.
     */
    private static final MusicPlayerGui GUI = MusicPlayerGui.INSTANCE;
    private static Minecraft mc;

    /**
     * Boots the client once for the whole class; every test reuses it.
     */
    @BeforeAll static void boot() { mc = Host.boot(); }

    @AfterEach void closeScreen() {
        mc.setScreen(null);
        Host.command("/music platform netease");
    }

    /**
     * Counts condition checks in a one-element array, which the lambda can modify, and stops after
     * n of them; the 60 s limit is only a backstop.
     */
    private static void frames(int n) {
        int[] i = {0};
        Host.runUntil(() -> i[0]++ >= n, 60_000);
    }

    /** The current song's own deck is playing (its first progress has arrived). */
    private static boolean started() { return GUI.isPlaying() && GUI.posMs > 300; }

    /**
     * Takes the i-th of up to 12 recommended playlists and blocks on both futures to get its
     * tracks.
     */
    private static List<SongInfo> playlist(MusicProvider p, int i) {
        return p.playlistTracks(p.recommendedPlaylists(12).join().get(i)).join();
    }

    /**
     * Opens the first rail tab and the first card. Previous and next must each reach the expected
     * queue neighbour and start it, and the play button then toggles pause and back.
     */
    @Test
    void playlistRowClickPlaysFromThatRowAndTheMiniPlayerControlsPlayback() {
        List<SongInfo> tracks = playlist(ProviderRegistry.active(), 0);
        mc.setScreen(GUI);
        frames(2);
        Host.click(56, 47);
        frames(2);
        // The first card, then (once its tracks are in) the second row
        Host.click(160, 150);
        // The row click is repeated on every check, because the rows appear only after the card's
        // tracks have loaded.
        assertTrue(Host.runUntil(() -> {
            Host.click(300, 204);
            return GUI.currentSong() != null && GUI.currentSong().id == tracks.get(1).id;
        }, 15_000));
        assertTrue(Host.runUntil(MusicPlayerGuiTest::started, 10_000));
        Host.click(456, 304);
        assertTrue(Host.runUntil(() -> GUI.currentSong().id == tracks.get(2).id && started(), 10_000));
        Host.click(376, 304);
        assertTrue(Host.runUntil(() -> GUI.currentSong().id == tracks.get(1).id && started(), 10_000));
        Host.click(416, 304);
        assertFalse(GUI.isPlaying());
        Host.click(416, 304);
        assertTrue(GUI.isPlaying());
    }

    /**
     * Switches platform, opens the library tab and its login button, then acts as the phone
     * through QrLoginGuiTest's helpers. Back on the player, the first user playlist's first row
     * must play that playlist's first track.
     */
    @Test
    void libraryLoginGoesThroughTheQrScreenAndThenShowsTheUsersPlaylists() throws Exception {
        Host.command("/music platform qq");
        MusicProvider qq = ProviderRegistry.active();
        assertFalse(qq.isLoggedIn());
        mc.setScreen(GUI);
        frames(1);
        Host.click(56, 87);
        frames(1);
        Host.click(356, 172);
        assertInstanceOf(QrLoginGui.class, mc.screen);
        // The phone scans the code it sees on screen
        String key = QrLoginGuiTest.shownKey();
        QrLoginGuiTest.phone(key, "scan");
        QrLoginGuiTest.phone(key, "confirm");
        assertTrue(Host.runUntil(() -> mc.screen == GUI, 15_000));
        Playlist mine = qq.userPlaylists(200).join().get(0);
        SongInfo first = qq.playlistTracks(mine).join().get(0);
        frames(3);
        Host.click(160, 90);
        assertTrue(Host.runUntil(() -> {
            Host.click(300, 132);
            return GUI.currentSong() != null && GUI.currentSong().id == first.id;
        }, 15_000));
    }

    @Test
    void automixBringsTheNextSongInBeforeTheEndAndAdvancesOnce() {
        MusicSettings.crossfade = true;
        MusicSettings.audioTransport = false;
        List<SongInfo> tracks = playlist(ProviderRegistry.active(), 1);
        GUI.playQueue(tracks, 0);
        // A duration over 20 s ensures the seek 9 s before the end lands well past the start.
        assertTrue(Host.runUntil(() -> GUI.isPlaying() && GUI.audio.getDurationMs() > 20_000, 10_000));
        GUI.seekFromLyricClick(GUI.audio.getDurationMs() - 9_000);
        long t0 = System.currentTimeMillis();
        boolean[] armed = {false};
        // armed is ORed on each check because firing clears hasArmed, so the armed state can be
        // missed if sampled only at the end.
        assertTrue(Host.runUntil(() -> {
            armed[0] |= GUI.audio.hasArmed();
            return GUI.currentSong() == tracks.get(1);
        }, 12_000));
        assertTrue(armed[0]);
        assertTrue(System.currentTimeMillis() - t0 < 8_000, "mixed in before the end");
        // The first song's own end must not advance the queue again
        frames(1);
        // The condition never holds, so the result is ignored and this just runs 6 s of frames
        // past the first song's end.
        Host.runUntil(() -> false, 6_000);
        assertSame(tracks.get(1), GUI.currentSong());
        assertTrue(GUI.isPlaying());
    }

    /**
     * With blur off, the top-left pixel must be the plain background 0x121216. With blur on, after
     * setting the world time by command, the same pixel must be bluish: blue above 100 and above
     * red.
     */
    @Test
    void backgroundIsBlurredOrPlainAndTheFixedScaleMapsTheMouse() {
        Host.command(":world time 1000");
        MusicSettings.blur = false;
        mc.setScreen(GUI);
        // A lyric view closed by an earlier test finishes its closing slide first
        assertTrue(Host.runUntil(() -> !GUI.fullView.isActive() && !GUI.cadenza.isActive(), 60_000));
        frames(2);
        // The mask drops the alpha byte before comparing.
        assertEquals(0x121216, Host.capture().getRGB(8, 8) & 0xFFFFFF);
        MusicSettings.blur = true;
        frames(1);
        int sky = Host.capture().getRGB(8, 8);
        assertTrue((sky & 0xFF) > 100 && (sky & 0xFF) > (sky >> 16 & 0xFF), Integer.toHexString(sky));

        // Fixed scale 1: the player is 1280x720 units, its play button at (1056, 664) = GUI (528, 332)
        GUI.playQueue(playlist(ProviderRegistry.active(), 2), 0);
        assertTrue(Host.runUntil(MusicPlayerGuiTest::started, 10_000));
        // Fixes the scale at 1 and turns auto-scaling off, so the player lays out at the full 1280
        // width. The finally block restores the scale the other tests' coordinates rely on.
        Host.command("/music ui scale fix 1");
        Host.command("/music ui scale off");
        try {
            frames(1);
            assertEquals(1280f, GUI.scrW);
            Host.click(528, 332);
            assertFalse(GUI.isPlaying());
        } finally {
            Host.command("/music ui scale on");
            Host.command("/music ui scale fix 2");
        }
    }

    @Test
    void hudLyricsSitWhereTheCommandsPutThemInTheirColours() {
        // pos 0.1 0.2 puts the line near x 128, y 144 of the 1280x720 capture, so the pixel scan
        // below starts just left of and above that point.
        Host.command("/music lyrics pos 0.1 0.2");
        Host.command("/music lyrics lines 1");
        Host.command("/music lyrics color #0F0");
        Host.command("/music lyrics highlight #F0F");
        MusicSettings.showLyrics = true;
        GUI.playQueue(ProviderRegistry.active().search("晨光钢琴").join(), 0);
        // Halfway through a line (one every 4 s from 1 s): part sung, part not
        assertTrue(Host.runUntil(() -> {
            long p = GUI.getRealtimePosMs();
            // p % 4000 between 2200 and 3000 selects the middle of a line, for example p = 6500
            // gives 2500.
            return !GUI.getLyrics().isEmpty() && p > 5_000 && p % 4_000 > 2_200 && p % 4_000 < 3_000;
        }, 20_000));
        BufferedImage img = Host.capture();
        int green = 0, magenta = 0;
        for (int y = 140; y < 190; y++) {
            for (int x = 124; x < 700; x++) {
                int c = img.getRGB(x, y), r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                if (g > 200 && r < 60 && b < 60) green++;
                if (r > 200 && b > 200 && g < 60) magenta++;
            }
        }
        // Both the plain colour and the highlight must show at the same moment, so one line is
        // drawn split between them.
        assertTrue(green > 20 && magenta > 20, green + " / " + magenta);
        // Returns the HUD lyrics to their defaults for later tests.
        Host.command("/music lyrics reset");
        Host.command("/music lyrics lines 3");
    }

    /**
     * Opens the full-screen view with the lyrics button and recomputes, from the font heights,
     * where its left column puts the progress bar and controls. Dragging on the bar, clicking a
     * lyric line and the control buttons each move playback. Escape must close the view but leave
     * the player screen open.
     */
    @Test
    void fullscreenViewTransportsSeeksByDragAndLyricClickAndEscCloses() {
        List<SongInfo> tracks = ProviderRegistry.active().search("林溪").join();
        GUI.playQueue(tracks, 0);
        assertTrue(Host.runUntil(() -> started() && !GUI.getLyrics().isEmpty(), 10_000));
        mc.setScreen(GUI);
        frames(1);
        Host.click(508, 304);
        frames(2);
        assertTrue(GUI.fullView.isOpen());
        // The left column as the view lays it out on a 640x360 screen
        float nfH = M3.Type.headlineMediumEmph().getHeight(), afH = M3.Type.titleMedium().getHeight();
        // The column's total height (cover, gaps, title, artist, bar and controls) is centred in
        // the 360-unit screen; progY and ctrlY are offsets from its top.
        float cover = 151.2f, top = (360 - (cover + 24 + nfH + 8 + afH + 24 + 4 + 24 + 38)) / 2f;
        float progY = top + cover + 24 + nfH + 8 + afH + 24 + 2, ctrlY = progY + 26 + 19;
        // The bar starts at x 52.4 and spans the cover width, so ending at 52.4 + 113.4 targets
        // 75% of the song.
        Host.drag(52.4 + 2, progY, 52.4 + cover * 0.75, progY);
        assertEquals(0.75 * GUI.durationMs, GUI.getRealtimePosMs(), 1_500);
        int line = 3;
        float[] y = {GUI.ly};
        while (y[0] < GUI.ly + GUI.lh && GUI.lyricLineAt((int) y[0]) != line) y[0]++;
        Host.click(GUI.lx + 10, y[0] + 1);
        assertEquals(GUI.getLyrics().get(line).startMs(), GUI.getRealtimePosMs(), 1_500);
        // On the control row, x 187 must start the queue's second track and x 128 must pause.
        Host.click(187, ctrlY);
        assertTrue(Host.runUntil(() -> GUI.currentSong() == tracks.get(1) && started(), 10_000));
        Host.click(128, ctrlY);
        assertTrue(Host.runUntil(() -> !GUI.isPlaying(), 5_000));
        Host.key(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(GUI.fullView.isOpen());
        assertSame(GUI, mc.screen);
    }

    /**
     * The first Escape must leave the cadenza view open. Once a click has closed the view, a
     * second Escape leaves the player screen entirely.
     */
    @Test
    void cadenzaOpensWithItsNoticeWhichEscDismissesThenAClickCloses() {
        mc.setScreen(GUI);
        frames(1);
        Host.click(570, 304);
        frames(2);
        assertTrue(GUI.cadenza.isOpen());
        Host.key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(GUI.cadenza.isOpen());
        // Once the notice has gone, a click closes the view
        assertTrue(Host.runUntil(() -> {
            Host.click(320, 180);
            return !GUI.cadenza.isOpen();
        }, 10_000));
        Host.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.screen);
    }
}
