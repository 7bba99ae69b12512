/*
 * Draws a block of lyric lines on the HUD around the line playing now, then draws the current line
 * a second time in the highlight colour, clipped by a scissor to the part already sung.
 * onHudRender reads the lyrics and the extrapolated position from the player screen's shared
 * instance, and sungWidth turns that position into the clip width. Nothing is kept between frames.
 */
package yun.shan.musicplayer.music;

import java.util.List;

import net.minecraft.client.Minecraft;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Syllable;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.RenderUtil;

/** HUD 浮动歌词:当前句附近的几句,当前句已唱部分(逐字)用高光色。 */
public final class FloatingLyrics {
    private FloatingLyrics() {}

    /** HUD pass; only while no screen is open. */
    public static void onHudRender() {
        Minecraft mc = Minecraft.getInstance();
        List<LyricsLine> lyr = MusicPlayerGui.INSTANCE.getLyrics();
        if (!MusicSettings.showLyrics || mc.screen != null || lyr.isEmpty()) return;
        long pos = MusicPlayerGui.INSTANCE.getRealtimePosMs();
        // lineAt gives -1 before the first line starts; clamping to 0 shows the first line as
        // current, and sungWidth then returns 0 for it.
        int cur = Math.max(0, MusicPlayerGui.lineAt(lyr, pos));
        int n = MusicSettings.lyricsVisibleLines;
        int first = cur - (n - 1) / 2;
        TrueTypeFont big = FontLoaders.gsf.get(18f), small = FontLoaders.gsf.get(13f);
        float x = MusicSettings.lyricsX * mc.getWindow().getGuiScaledWidth();
        // The current line's top sits at lyricsY; earlier lines stack above it
        float y = MusicSettings.lyricsY * mc.getWindow().getGuiScaledHeight() - (cur - first) * (small.getHeight() + 3);
        int base = 0xFF000000 | MusicSettings.lyricsColor;
        for (int i = first; i < first + n; i++) {
            TrueTypeFont f = i == cur ? big : small;
            // Slots outside the list draw nothing but still advance y, so the current line stays
            // at lyricsY at the start and end of a song.
            if (i >= 0 && i < lyr.size()) {
                String text = lyr.get(i).text();
                // The shadow is a translucent black copy, offset by one unit.
                f.drawString(text, x + 1, y + 1, 0x66000000);
                // Lines other than the current one keep the RGB but use alpha 0xA0.
                f.drawString(text, x, y, i == cur ? base : (base & 0xFFFFFF) | 0xA0000000);
                float sung = i == cur ? sungWidth(lyr.get(i), f, pos) : 0f;
                if (sung > 0) {
                    // The scissor works in player units; the HUD draws in GUI units
                    float k = MusicWidgets.unitK();
                    RenderUtil.scissorStart(x / k, y / k, sung / k, (f.getHeight() + 2) / k);
                    f.drawString(text, x, y, 0xFF000000 | MusicSettings.lyricsHighlightColor);
                    RenderUtil.scissorEnd();
                }
            }
            // The step uses the font just drawn, so the big current line pushes later lines
            // further down. Lines above it are always small, which is what the start offset
            // assumed.
            y += f.getHeight() + 3;
        }
        RenderUtil.resetColor();
    }

    /** Width of the sung part: whole syllables sung, the current one by its progress; whole line without syllables. */
    static float sungWidth(LyricsLine line, TrueTypeFont f, long pos) {
        // Nothing is sung before the line starts.
        if (pos < line.startMs()) return 0f;
        // A line without syllable timing counts as fully sung as soon as it starts.
        if (line.syllables.isEmpty()) return f.getStringWidthF(line.text());
        StringBuilder done = new StringBuilder();
        for (Syllable s : line.syllables) {
            // Example: syllables "a" (0 to 200) and "b" (200 to 400) at pos 300. "a" is appended,
            // "b" is half done (p = 0.5), so the result is width("a") + 0.5 * width("b").
            if (pos < s.startMs) break;
            if (pos < s.endMs()) {
                // The divisor is at least 1 ms, so a zero duration cannot divide by zero.
                float p = (pos - s.startMs) / (float) Math.max(1L, s.durationMs);
                return f.getStringWidthF(done.toString()) + f.getStringWidthF(s.text) * p;
            }
            done.append(s.text);
        }
        return f.getStringWidthF(done.toString());
    }
}
