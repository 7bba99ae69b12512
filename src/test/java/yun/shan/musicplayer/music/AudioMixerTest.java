/*
 * Drives AudioMixer end to end. Each test writes sine-tone WAV files to a temp directory and plays
 * them through the mixer. It then reads back the SoundLine objects that the decks open, checking
 * their RMS level, frames written and open state at set times after each call. nextLine takes
 * lines in opening order from a counter seeded in setUp, so a test sees only the lines it opened
 * itself. Timing runs on wall-clock offsets from a t0, which is why most level checks carry wide
 * tolerances. Both transition flags are reset before every test, and the mixer is disposed after
 * it.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.audio.SoundLine;
import yun.shan.musicplayer.MusicSettings;

/** AudioMixer over two real AudioPlayer decks, heard through the stand-in sound device. */
class AudioMixerTest {
    /**
     * Sample rate of every generated file; it also turns seconds into frames, so 1.2 s is 26460
     * frames.
     */
    private static final float RATE = 22050f;
    /** RMS of the test tones (sine at amplitude 0.3). */
    private static final float FULL = 0.3f / (float) Math.sqrt(2);

    /**
     * Static, so one directory serves all tests; createTempFile gives each wav call its own name,
     * so files never collide.
     */
    @TempDir static Path dir;
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh mixer.
     */
    private final AudioMixer mixer = new AudioMixer();
    /**
     * Index into the shared SoundLine.LINES list of the next line this test expects.
     */
    private int lines;

    @BeforeEach void setUp() {
        // With both transition flags off, play switches decks at once unless a test turns one on.
        MusicSettings.crossfade = false;
        MusicSettings.audioTransport = false;
        // Earlier tests' lines stay in the shared list, so their count here is where this test's
        // lines begin.
        lines = SoundLine.LINES.size();
    }

    /**
     * Releases the mixer after every test, including tests that end with decks still playing.
     */
    @AfterEach void tearDown() { mixer.dispose(); }

    /** Writes a mono 16-bit WAV: a sine at freq, plus a 60 Hz kick every 500 ms when beat is set. */
    private static String wav(double seconds, double freq, boolean beat) throws Exception {
        // Frame count from duration: 1.2 s gives 26460 frames, and so 52920 bytes at two bytes per
        // mono frame.
        int n = (int) (seconds * RATE);
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            double t = i / RATE, v = 0.3 * Math.sin(2 * Math.PI * freq * t);
            // The kick decays as exp(-30 * (t mod 0.5)), so 100 ms after each half-second onset it
            // is down to about 5%.
            if (beat) v += 0.6 * Math.sin(2 * Math.PI * 60 * t) * Math.exp(-(t % 0.5) * 30);
            // Peaks reach at most 0.3 + 0.6 = 0.9 of full scale, so the 16-bit sample never
            // overflows.
            int s = (int) (v * 32767);
            // Low byte first, then high byte, matching the little-endian format (bigEndian false)
            // given below.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        File f = File.createTempFile("song", ".wav", dir.toFile());
        // The length argument counts frames (n), not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(RATE, 16, 1, true, false), n),
                AudioFileFormat.Type.WAVE, f);
        // A file URI string, the same form the mp3 test passes from a classpath resource.
        return f.toURI().toString();
    }

    /** The next line opened since this test started. */
    private SoundLine nextLine() {
        // Waits up to 2 s for a new line, then takes it and advances the index, so the next call
        // returns the line opened after it.
        waitFor(() -> SoundLine.LINES.size() > lines, 2000);
        return SoundLine.LINES.get(lines++);
    }

    /**
     * Polls every 10 ms. On timeout it returns false instead of throwing, so callers wrap it in
     * assertTrue or ignore the result.
     */
    private static boolean waitFor(BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
        return true;
    }

    private static void sleep(long ms) {
        // Rethrows the interrupt unchecked, so the helpers and lambdas need no throws clause.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Sleeps until ms after t0. */
    private static void at(long t0, long ms) { sleep(Math.max(0, t0 + ms - System.currentTimeMillis())); }

    /**
     * Checks that the whole 1.2 s file reaches the line and that the line closes at the end.
     * Progress must be reported at least five times, with the last report past 1000 ms.
     */
    @Test void plainPlayReachesItsEnd() throws Exception {
        CountDownLatch end = new CountDownLatch(1);
        List<Long> progress = new CopyOnWriteArrayList<>();
        mixer.setOnEnd(end::countDown);
        mixer.setOnProgress(progress::add);
        mixer.play(wav(1.2, 440, true));
        SoundLine line = nextLine();
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // The tolerance is 0.02 s of frames: 441 frames, or 20 ms of audio.
        assertEquals(1.2 * RATE, line.framesWritten(), RATE * 0.02);
        assertFalse(line.isOpen());
        // 26460 frames at 22050 Hz is exactly 1200 ms; the 5 ms tolerance covers rounding in the
        // mixer.
        assertEquals(1200, mixer.getDurationMs(), 5);
        assertTrue(progress.size() >= 5, "progress " + progress);
        assertTrue(progress.get(progress.size() - 1) >= 1000);
        assertFalse(mixer.isPlaying());
    }

    /**
     * Checkpoints at 300, 1100 and 1900 ms after the second play fall near the start, middle and
     * end of a 2200 ms blend. The outgoing deck should be above 60% with the incoming below 40% at
     * first, both near half level in the middle, then the reverse near the end.
     */
    @Test void crossfadeBlendsBothDecksOver2200ms() throws Exception {
        MusicSettings.crossfade = true;
        mixer.play(wav(6, 440, false));
        SoundLine a = nextLine();
        // Lets deck a settle at one tone's level before the switch.
        sleep(400);
        assertEquals(FULL, a.level(), 0.03);
        long t0 = System.currentTimeMillis();
        mixer.play(wav(6, 660, false));
        SoundLine b = nextLine();
        at(t0, 300);
        assertTrue(a.level() > 0.6 * FULL && b.level() < 0.4 * FULL, a.level() + " / " + b.level());
        at(t0, 1100);
        assertEquals(0.5 * FULL, a.level(), 0.25 * FULL);
        assertEquals(0.5 * FULL, b.level(), 0.25 * FULL);
        at(t0, 1900);
        assertTrue(a.isOpen() && a.level() < 0.4 * FULL && b.level() > 0.6 * FULL, a.level() + " / " + b.level());
        // Deck a must close on its own by about 3.1 s after the switch (1900 ms plus 1200 ms of
        // waiting).
        assertTrue(waitFor(() -> !a.isOpen(), 1200));
        assertEquals(FULL, b.level(), 0.03);
        assertTrue(mixer.isPlaying());
    }

    /**
     * With both flags off, the old line must close within 200 ms of the second play, and the new
     * line must be at full level 150 ms after it opens.
     */
    @Test void withoutTransitionsTheSwitchIsImmediate() throws Exception {
        mixer.play(wav(6, 440, false));
        SoundLine a = nextLine();
        sleep(300);
        mixer.play(wav(6, 660, false));
        assertTrue(waitFor(() -> !a.isOpen(), 200));
        SoundLine b = nextLine();
        sleep(150);
        assertEquals(FULL, b.level(), 0.03);
    }

    /**
     * The incoming line carries the relayed song, so it is already loud 250 ms in. Once the
     * outgoing line closes, it must settle at exactly one tone's level.
     */
    @Test void audioTransportRelaysTheOutgoingSongOnTheIncomingDeck() throws Exception {
        MusicSettings.audioTransport = true;
        mixer.play(wav(6, 440, false));
        SoundLine a = nextLine();
        sleep(800);
        long t0 = System.currentTimeMillis();
        mixer.play(wav(6, 660, false));
        SoundLine b = nextLine();
        // The incoming deck starts with the relayed song at nearly full gain while its own song is still quiet.
        at(t0, 250);
        assertTrue(b.level() > 0.7 * FULL, "incoming " + b.level());
        assertTrue(waitFor(() -> !a.isOpen(), 3000));
        assertEquals(FULL, b.level(), 0.03);
    }

    /**
     * After a pause, play still relays the last seconds of the paused song on the new deck. Two
     * uncorrelated tones at full gain sum to about 1.41 x FULL in RMS, which is why the threshold
     * is 1.2 x FULL rather than twice it.
     */
    @Test void audioTransportRelaysTheLastSecondsWhenNothingPlays() throws Exception {
        MusicSettings.audioTransport = true;
        mixer.play(wav(4, 440, false));
        nextLine();
        sleep(300);
        mixer.pause();
        mixer.play(wav(4, 660, false));
        SoundLine b = nextLine();
        sleep(150);
        // Both at full gain: the relayed tail (fading from 1) and the new song (no fade) together.
        assertTrue(b.level() > 1.2 * FULL, "incoming " + b.level());
        // About 2.55 s after the switch the relayed tail is gone, leaving the new song alone at
        // one tone's RMS.
        sleep(2400);
        assertEquals(FULL, b.level(), 0.03);
    }

    @Test void automixStartsPlainThenBlendsOver4sAtTempoAndOffset() throws Exception {
        mixer.automixPlay(wav(6, 440, false), 1f, 2000);
        SoundLine a = nextLine();
        sleep(300);
        // Under 800 ms after 300 ms of play shows the first call started at 0, not at the 2000 ms
        // it was given.
        assertTrue(mixer.getPositionMs() < 800, "plain play ignores startMs");
        assertEquals(FULL, a.level(), 0.03);
        long t0 = System.currentTimeMillis();
        // Start offset 1000 ms at tempo 2, so one wall-clock second later the position should read
        // about 1000 + 2 x 1000 = 3000 ms.
        mixer.automixPlay(wav(10, 660, false), 2f, 1000);
        SoundLine b = nextLine();
        at(t0, 1000);
        // Starts at 1000 ms and runs at double speed.
        assertEquals(3000, mixer.getPositionMs(), 400);
        assertTrue(b.level() < 0.5 * FULL, "fading in " + b.level());
        at(t0, 2700);
        // A 2.2 s crossfade would be over by now; the automix fade lasts 4 s.
        assertTrue(a.isOpen() && a.level() > 0.05 * FULL && a.level() < 0.6 * FULL, "outgoing " + a.level());
        // Deck a must close by about 4.7 s after the switch (2700 ms plus up to 2000 ms).
        assertTrue(waitFor(() -> !a.isOpen(), 2000));
    }

    /**
     * Walks an armed deck through its life. Arming fails with nothing playing. An armed deck opens
     * its line but writes nothing until fireArmed. cancelArmed closes it unheard. An automix
     * switch drops it.
     */
    @Test void armedTrackStaysSilentUntilFiredAndCancelStopsIt() throws Exception {
        String next = wav(6, 660, false);
        assertFalse(mixer.armIncoming(next, 1f, 0), "nothing playing, nothing to arm against");
        mixer.play(wav(6, 440, false));
        SoundLine a = nextLine();
        sleep(300);
        assertTrue(mixer.armIncoming(next, 1f, 0));
        assertTrue(mixer.hasArmed());
        SoundLine b = nextLine();
        sleep(400);
        // Zero frames written shows the armed deck holds its line open without feeding it.
        assertEquals(0, b.framesWritten());
        assertEquals(FULL, a.level(), 0.03);
        mixer.fireArmed();
        assertFalse(mixer.hasArmed());
        sleep(1500);
        assertTrue(b.level() > 0.15 * FULL && a.level() < 0.85 * FULL, a.level() + " / " + b.level());
        // Once the outgoing deck has faded away, the fired one feeds the visualizer (660 Hz band).
        assertTrue(waitFor(() -> !a.isOpen(), 4000));
        assertTrue(waitFor(() -> AudioPlayer.VISUALIZER_SMOOTH[84] > 20, 1000));
        mixer.fireArmed(); // nothing armed: no effect
        assertTrue(b.isOpen());

        assertTrue(mixer.armIncoming(wav(3, 880, false), 1f, 0));
        SoundLine c = nextLine();
        mixer.cancelArmed();
        assertFalse(mixer.hasArmed());
        // The cancelled line must close within 300 ms without having written a frame, while deck b
        // plays on.
        assertTrue(waitFor(() -> !c.isOpen(), 300));
        assertEquals(0, c.framesWritten());
        assertTrue(b.isOpen() && mixer.isPlaying());

        // A fresh armed track, so that the automix call below has one to drop.
        assertTrue(mixer.armIncoming(wav(3, 880, false), 1f, 0));
        nextLine();
        mixer.automixPlay(wav(3, 990, false), 1f, 0);
        assertFalse(mixer.hasArmed(), "an automix switch drops the armed track");
        nextLine(); // both lines open here, not in the next test
    }

    /**
     * With crossfade on, prepareSwitch keeps the old song audible but holds back progress
     * callbacks until the next play. The first report after that play is the new song's early
     * position. With transitions off, prepareSwitch stops playback outright.
     */
    @Test void progressIsHeldBackWhileSwitching() throws Exception {
        MusicSettings.crossfade = true;
        List<Long> progress = new CopyOnWriteArrayList<>();
        mixer.setOnProgress(progress::add);
        mixer.play(wav(6, 440, false));
        SoundLine a = nextLine();
        sleep(1500);
        mixer.prepareSwitch();
        // Snapshot taken right after prepareSwitch; any growth over the next 500 ms would be a
        // callback that should have been held.
        int held = progress.size();
        sleep(500);
        assertEquals(held, progress.size());
        assertTrue(a.level() > 0.8 * FULL, "old song keeps playing");
        mixer.play(wav(6, 660, false));
        SoundLine b = nextLine();
        assertTrue(waitFor(() -> progress.size() > held, 500));
        assertTrue(progress.get(progress.size() - 1) < 1000, "new song's position");

        MusicSettings.crossfade = false;
        mixer.prepareSwitch(); // no transitions: stops at once
        assertTrue(waitFor(() -> !b.isOpen(), 300));
        assertFalse(mixer.isPlaying());
    }

    /**
     * While paused, position and frames written stay fixed and the level is 0. After resume, 400
     * ms must add more than 250 ms of position. After seek(4000), 300 ms more should read about
     * 4300 ms.
     */
    @Test void pauseResumeAndSeekMoveThePosition() throws Exception {
        mixer.play(wav(6, 440, false));
        SoundLine a = nextLine();
        sleep(500);
        mixer.pause();
        assertFalse(mixer.isPlaying());
        sleep(100);
        long pos = mixer.getPositionMs(), frames = a.framesWritten();
        sleep(400);
        assertEquals(pos, mixer.getPositionMs());
        assertEquals(frames, a.framesWritten());
        assertEquals(0f, a.level());
        mixer.resume();
        assertTrue(mixer.isPlaying());
        sleep(400);
        assertTrue(mixer.getPositionMs() > pos + 250, pos + " -> " + mixer.getPositionMs());
        mixer.seek(4000);
        assertTrue(waitFor(() -> mixer.getPositionMs() >= 4000 && mixer.getPositionMs() < 4500, 500));
        sleep(300);
        assertEquals(4300, mixer.getPositionMs(), 200);
    }

    /**
     * Samples BEAT and two spectrum bins every 10 ms over 1.5 s of the beat track, keeping each
     * maximum. Every bin and BEAT must then return to exactly 0 within 500 ms of stop.
     */
    @Test void visualizerFollowsTheBeatAndClearsOnStop() throws Exception {
        mixer.play(wav(4, 440, true));
        float beat = 0f, tone = 0f, high = 0f;
        for (long t0 = System.currentTimeMillis(); System.currentTimeMillis() - t0 < 1500; sleep(10)) {
            beat = Math.max(beat, AudioPlayer.BEAT);
            tone = Math.max(tone, AudioPlayer.VISUALIZER_SMOOTH[72]); // 440 Hz band
            high = Math.max(high, AudioPlayer.VISUALIZER_SMOOTH[170]);
        }
        assertTrue(beat > 0.5f, "beat " + beat);
        assertTrue(tone > 20f && tone < 55f, "440 Hz band " + tone);
        assertTrue(high < tone / 2, "high band " + high);
        mixer.stop();
        assertTrue(waitFor(() -> {
            float sum = 0f;
            for (float v : AudioPlayer.VISUALIZER_SMOOTH) sum += v;
            return sum == 0f && AudioPlayer.BEAT == 0f;
        }, 500));
    }

    /**
     * Plays an MP3 from the test classpath. The line must open at 16000 Hz, about 1.5 s of frames
     * (plus or minus 0.15 s) must be written, and the reported duration may be off by up to 150
     * ms.
     */
    @Test void mp3DecodesAndPlays() throws Exception {
        CountDownLatch end = new CountDownLatch(1);
        mixer.setOnEnd(end::countDown);
        mixer.play(getClass().getResource("/audio/beat.mp3").toString());
        SoundLine line = nextLine();
        float level = 0f;
        // The update clause runs after each 20 ms await that returns false, so level ends as the
        // peak seen before the end; the body fails the test after 5 s.
        for (long t0 = System.currentTimeMillis(); !end.await(20, TimeUnit.MILLISECONDS); level = Math.max(level, line.level())) {
            assertTrue(System.currentTimeMillis() - t0 < 5000, "no end");
        }
        assertEquals(16000f, line.getFormat().getSampleRate());
        assertEquals(1.5 * 16000, line.framesWritten(), 16000 * 0.15);
        assertEquals(1550, mixer.getDurationMs(), 150);
        assertTrue(level > 0.1f, "level " + level);
    }
}
