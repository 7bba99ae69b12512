/*
 * Presses keys through Host and checks the player's key mappings. M opens and closes the player
 * screen and Esc closes it. After binding J, K, P, B and N, those keys toggle lyrics and spectrum
 * display and pause, resume and skip playback. Opening and playback changes are waited for with
 * Host.runUntil, while closing is checked right after the key.
 */
package yun.shan.musicplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Host;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/** The six key mappings, pressed as GLFW delivers keys to the stand-in game. */
class KeyBindingsTest {
    private static final MusicPlayerGui GUI = MusicPlayerGui.INSTANCE;

    @BeforeAll static void boot() { Host.boot(); }

    @Test
    void mOpensThePlayerAndMOrEscCloseIt() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        Host.key(GLFW.GLFW_KEY_M);
        // Opening is awaited, while closing below is asserted immediately after the key.
        assertTrue(Host.runUntil(() -> mc.screen == GUI, 2_000));
        Host.key(GLFW.GLFW_KEY_M);
        assertNull(mc.screen);
        Host.key(GLFW.GLFW_KEY_M);
        assertTrue(Host.runUntil(() -> mc.screen == GUI, 2_000));
        Host.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.screen);

        // Another player's tick in view does not run the client polling; the local player's does.
        Host.key(GLFW.GLFW_KEY_M);
        // The tick event for a newly created player must not open the screen even though M was
        // pressed. The following mc.tick must open it.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(new Player(mc.level)));
        assertNull(mc.screen);
        mc.tick();
        assertSame(GUI, mc.screen);
        // Leaves no screen open for tests that run afterwards.
        mc.setScreen(null);
    }

    @Test
    void boundKeysToggleTheHudAndControlPlayback() {
        Minecraft.getInstance().setScreen(null);
        // Each line binds one key.musicplayer mapping to a key before any of them is pressed.
        for (String b : new String[]{"toggle_lyrics J", "toggle_spectrum K", "play_pause P", "prev_track B", "next_track N"}) {
            Host.command(":bind key.musicplayer." + b);
        }
        // The starting values are recorded because settings are shared, and the test only asserts
        // that both flipped, whichever way.
        boolean lyrics = MusicSettings.showLyrics, spectrum = MusicSettings.showSpectrum;
        Host.key(GLFW.GLFW_KEY_J);
        Host.key(GLFW.GLFW_KEY_K);
        assertTrue(Host.runUntil(() -> MusicSettings.showLyrics != lyrics && MusicSettings.showSpectrum != spectrum, 2_000));
        List<String> chat = Host.chat();
        // The expected action-bar text depends on the state before the key press.
        assertTrue(chat.contains("[action bar] [MusicPlayer] 浮动歌词 " + (lyrics ? "已关闭" : "已开启")));
        assertTrue(chat.contains("[action bar] [MusicPlayer] 频谱可视化 " + (spectrum ? "已关闭" : "已开启")));

        // The test uses songs.get(1) later, so this search must return at least two songs.
        List<SongInfo> songs = ProviderRegistry.active().search("林溪").join();
        GUI.playQueue(songs, 0);
        assertTrue(Host.runUntil(GUI::isPlaying, 10_000));
        Host.key(GLFW.GLFW_KEY_P);
        assertTrue(Host.runUntil(() -> !GUI.isPlaying(), 2_000));
        Host.key(GLFW.GLFW_KEY_P);
        assertTrue(Host.runUntil(GUI::isPlaying, 2_000));
        Host.key(GLFW.GLFW_KEY_N);
        // currentSong is compared by identity with the list elements passed to playQueue.
        assertTrue(Host.runUntil(() -> GUI.currentSong() == songs.get(1) && GUI.isPlaying(), 10_000));
        Host.key(GLFW.GLFW_KEY_B);
        assertTrue(Host.runUntil(() -> GUI.currentSong() == songs.get(0) && GUI.isPlaying(), 10_000));
    }
}
