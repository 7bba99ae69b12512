/*
 * Runs /music commands through Host.command, which returns the output lines. say joins them with
 * newlines. Each test checks the reply text and the MusicSettings fields or active provider the
 * command changed, and refused input must produce a reply starting with "[error]".
 */
package yun.shan.musicplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/** Every /music command through the real client dispatcher of the stand-in host. */
class MusicCommandsTest {

    @BeforeAll static void boot() { Host.boot(); }

    private static String say(String line) { return String.join("\n", Host.command(line)); }

    @Test
    void lyricsPositionShowsMovesRefusesOutOfRangeAndResets() {
        // The bare "pos" form reports the position just set, formatted with three decimals.
        assertTrue(say("/music lyrics pos 0.5 0.25").contains("已移动到 x=0.500 y=0.250"));
        assertTrue(say("/music lyrics pos").contains("x=0.500 y=0.250"));
        // x 1.5 is refused, and the next two asserts confirm the stored position did not change.
        assertTrue(say("/music lyrics pos 1.5 0.2").startsWith("[error]"));
        assertEquals(0.5f, MusicSettings.lyricsX);
        assertEquals(0.25f, MusicSettings.lyricsY);
        // reset restores x 0.30 and y 0.85.
        assertTrue(say("/music lyrics reset").contains("已重置"));
        assertEquals(0.30f, MusicSettings.lyricsX);
        assertEquals(0.85f, MusicSettings.lyricsY);
    }

    @Test
    void linesAndColoursAreSavedAndBadValuesRefused() {
        assertTrue(say("/music lyrics lines 2").contains("已设为 2"));
        // 6 is refused, so the count reported next is still 2.
        assertTrue(say("/music lyrics lines 6").startsWith("[error]"));
        assertTrue(say("/music lyrics lines").contains("可见句数: 2"));
        assertTrue(say("/music lyrics color FF8800").contains("歌词颜色已设为 #FF8800"));
        // The three-digit form #0F8 is expanded digit by digit to 00FF88.
        assertTrue(say("/music lyrics highlight #0F8").contains("逐词高光颜色已设为 #00FF88"));
        assertTrue(say("/music lyrics color zz").startsWith("[error] [Melodify] 无效的十六进制颜色: zz"));
        assertTrue(say("/music lyrics color").contains("#FF8800"));
        assertTrue(say("/music lyrics highlight").contains("#00FF88"));
        // A restart reads them back from the settings file
        MusicSettings.lyricsVisibleLines = 5;
        MusicSettings.lyricsColor = MusicSettings.lyricsHighlightColor = 0;
        MusicSettings.load();
        assertEquals(2, MusicSettings.lyricsVisibleLines);
        assertEquals(0xFF8800, MusicSettings.lyricsColor);
        assertEquals(0x00FF88, MusicSettings.lyricsHighlightColor);
    }

    @Test
    void platformShowsListsSwitchesAndRefusesUnknownIds() {
        assertTrue(say("/music platform").contains("当前平台: 网易云音乐"));
        List<String> list = Host.command("/music platform list");
        assertTrue(list.get(1).startsWith("  ▸ netease — 网易云音乐"));
        assertTrue(list.get(2).startsWith("    qq — QQ音乐"));
        assertTrue(say("/music platform qq").contains("已切换到 QQ音乐"));
        assertTrue(say("/music platform spotify").startsWith("[error] [Melodify] 未知平台: spotify"));
        // The refused id leaves qq active. The next line switches back for the other tests.
        assertEquals("qq", ProviderRegistry.active().id());
        say("/music platform netease");
        assertEquals("netease", ProviderRegistry.active().id());
    }

    @Test
    void blurAndUiScaleSwitch() {
        assertTrue(say("/music blur off").contains("背景模糊已关闭"));
        assertFalse(MusicSettings.blur);
        assertTrue(say("/music blur on").contains("背景模糊已开启"));
        assertTrue(MusicSettings.blur);
        // Ends at 2, so the fixed scale is left at 2.
        for (String n : new String[]{"1", "3", "2"}) {
            assertTrue(say("/music ui scale fix " + n).contains("固定缩放已设为 " + n + "×"));
            assertEquals(Float.parseFloat(n), MusicSettings.fixedGuiScale);
        }
        assertTrue(say("/music ui scale off").contains("不跟随"));
        assertFalse(MusicSettings.followGuiScale);
        assertTrue(say("/music ui scale on").contains("跟随游戏设置"));
        assertTrue(MusicSettings.followGuiScale);
    }

    @Test
    void debugEnvDescribesTheWorldAndNeedsOne() {
        String out = say("/music debug env");
        assertTrue(out.contains("环境特征") && out.contains("推荐氛围"), out);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The world is removed temporarily, and finally puts it back even if the assert fails.
        mc.level = null;
        try {
            assertTrue(say("/music debug env").startsWith("[error] [Melodify] 尚未进入世界"));
        } finally {
            mc.level = level;
        }
    }

    @Test
    void ambientShowsSwitchesAndPicksNow() {
        assertTrue(say("/music ambient on").contains("环境自动选曲已开启"));
        assertTrue(say("/music ambient").contains("已开启"));
        assertTrue(say("/music ambient off").contains("环境自动选曲已关闭"));
        assertFalse(MusicSettings.ambientAuto);
        // Automatic selection is off at this point, yet "now" must still pick and start a
        // different song.
        SongInfo before = MusicPlayerGui.INSTANCE.currentSong();
        assertTrue(say("/music ambient now").contains("已按当前环境立即选曲"));
        assertTrue(Host.runUntil(() -> MusicPlayerGui.INSTANCE.currentSong() != before
                && MusicPlayerGui.INSTANCE.isPlaying(), 15_000));
    }
}
