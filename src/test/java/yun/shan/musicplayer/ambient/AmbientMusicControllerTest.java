package yun.shan.musicplayer.ambient;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/** Ambient music in the stand-in world: stable mood, cooldown, history. */
class AmbientMusicControllerTest {
    private static final MusicPlayerGui GUI = MusicPlayerGui.INSTANCE;

    @BeforeAll
    static void setUp() throws Exception {
        Host.boot();
        // The JVM is shared with other test classes: start from an empty history and no recent switch
        ((Collection<?>) field("recent").get(null)).clear();
        field("lastSwitchMs").setLong(null, 0L);
        // Shortened so the stability wait takes 1 s. tearDown restores 8000.
        MusicSettings.ambientStableMs = 1_000L;
    }

    private static Field field(String name) throws Exception {
        Field f = AmbientMusicController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @AfterAll
    static void tearDown() {
        // Leaves the world calm and ambient selection off for later test classes.
        Host.command("/music ambient off");
        Host.command(":world mob zombie 0");
        Host.command(":world water off");
        MusicSettings.ambientStableMs = 8_000L;
    }

    /** Ids of every song one of the mood's keywords finds. */
    private static Set<Long> pool(Mood m) {
        Set<Long> ids = new HashSet<>();
        // A song counts if any of the mood's space-separated keywords finds it.
        for (String k : m.keywords.split("\\s+")) ProviderRegistry.active().search(k).join().forEach(s -> ids.add(s.id));
        return ids;
    }

    private static boolean playingFrom(Set<Long> pool) {
        SongInfo s = GUI.currentSong();
        // Compared by id, since searches build fresh song objects.
        return s != null && pool.contains(s.id) && GUI.isPlaying();
    }

    @Test
    void stableMoodPicksACooldownHoldsTheSwitchAndHistoryAvoidsRepeats() {
        Set<Long> combat = pool(Mood.COMBAT), underwater = pool(Mood.UNDERWATER);
        Host.command(":world mob zombie 3");
        SongInfo before = GUI.currentSong();
        Host.command("/music ambient on");
        // Nothing until the mood has been stable for ambientStableMs, then a combat song
        assertFalse(Host.runUntil(() -> GUI.currentSong() != before, 600));
        assertTrue(Host.runUntil(() -> playingFrom(combat), 10_000));
        long picked = System.currentTimeMillis();
        SongInfo first = GUI.currentSong();

        // Into the water: the new mood waits out the 20 s cooldown
        Host.command(":world mob zombie 0");
        Host.command(":world water on");
        assertFalse(Host.runUntil(() -> GUI.currentSong() != first, 5_000));
        assertTrue(Host.runUntil(() -> playingFrom(underwater), 30_000));
        // Checked against 19 s rather than 20 to allow for timing slack.
        assertTrue(System.currentTimeMillis() - picked >= 19_000);

        // Every underwater keyword finds two or more songs, so "now" never repeats the song just picked
        SongInfo second = GUI.currentSong();
        Host.command("/music ambient now");
        assertTrue(Host.runUntil(() -> GUI.currentSong() != second && playingFrom(underwater), 10_000));
        assertNotEquals(second.id, GUI.currentSong().id);
    }
}
