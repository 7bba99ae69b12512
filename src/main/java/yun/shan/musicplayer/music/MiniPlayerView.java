/*
 * Draws the bottom mini player bar and handles its clicks. draw lays the five buttons out from the
 * right edge into the bx/by/bw/bh arrays and records the progress bar's rectangle. mouseClicked
 * hit-tests those stored rectangles, so clicks act on the layout of the last drawn frame. Dragging
 * the progress bar only sets the screen's draggingProg and dragFrac; the screen seeks on mouse
 * release. advance moves the wave animation once per frame by the measured time step.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/** 迷你播放条:封面、歌名、歌手、波浪进度、上一首/播放暂停/下一首,以及两个全屏歌词视图的入口。 */
final class MiniPlayerView {

    /**
     * The owning screen, which supplies playback state and receives the button actions.
     */
    private final MusicPlayerGui gui;
    /** Wave of the progress bar (shared with the full-screen view); advanced once per frame. */
    float waveAmp, wavePhase;
    /**
     * 0 until the first advance, which then uses a time step of 0.
     */
    long miniLastNs;

    /** Buttons: 0 prev, 1 play/pause, 2 next, 3 full-screen lyrics, 4 Cadenza. */
    private final float[] bx = new float[5], by = new float[5], bw = new float[5], bh = new float[5];
    /**
     * Progress bar rectangle from the last draw, kept for hit-testing in mouseClicked.
     */
    private float progX, progW, progY;

    MiniPlayerView(MusicPlayerGui gui) { this.gui = gui; }

    void draw(float x, float y, float w, float h, int mx, int my) {
        RoundedUtil.drawRound(x, y, w, h, 16f, MusicWidgets.surfaceContainerHigh());
        // The cover is a square with 8 units of padding on each side; for a 64-unit bar it is 48
        // wide.
        float c = h - 16;
        if (gui.coverTexId > 0) RenderUtil.drawRoundImage(gui.coverTexId, x + 8, y + 8, c, c, 10f);
        else RoundedUtil.drawRound(x + 8, y + 8, c, c, 10f, MusicWidgets.surfaceContainer());

        // Buttons, laid out from the right edge
        float r = x + w - 12, cy = y + h / 2f;
        // r walks leftward: each call subtracts the gap plus the width, and the new r is that
        // button's left edge. From the right: Cadenza 68, gap 6, lyrics 44, gap 14, next 32, gap
        // 4, play 40, gap 4, prev 32.
        place(4, r -= 68, cy - 12, 68, 24);
        place(3, r -= 6 + 44, cy - 12, 44, 24);
        place(2, r -= 14 + 32, cy - 16, 32, 32);
        place(1, r -= 4 + 40, cy - 20, 40, 40);
        place(0, r -= 4 + 32, cy - 16, 32, 32);
        for (int i = 0; i < 5; i++) {
            boolean hov = M3.Size.touched(bx[i], by[i], bw[i], bh[i], mx, my);
            // Play gets the primary fill and the two view buttons secondaryContainer. Prev and
            // next have no fill until hovered; then they get a translucent onSurface, while filled
            // buttons mix 12 % toward onSurface.
            Color bg = i == 1 ? MusicWidgets.primary() : i >= 3 ? MusicWidgets.secondaryContainer() : null;
            if (hov) bg = bg == null ? MusicWidgets.withAlpha(MusicWidgets.onSurface(), 28)
                    : MusicWidgets.mix(bg, MusicWidgets.onSurface(), 0.12f);
            // A radius of half the height makes each background a pill or a circle.
            if (bg != null) RoundedUtil.drawRound(bx[i], by[i], bw[i], bh[i], bh[i] / 2f, bg);
        }
        float ic = 16f;
        // Icons are centred at half the button width: 32 / 2 = 16 and 40 / 2 = 20.
        MusicWidgets.drawIcon(MusicWidgets.Icon.SKIP_PREV, bx[0] + 16, cy, ic, MusicWidgets.onSurface());
        MusicWidgets.drawIcon(gui.isPlaying() ? MusicWidgets.Icon.PAUSE : MusicWidgets.Icon.PLAY,
                bx[1] + 20, cy, ic, MusicWidgets.onPrimary());
        MusicWidgets.drawIcon(MusicWidgets.Icon.SKIP_NEXT, bx[2] + 16, cy, ic, MusicWidgets.onSurface());
        TrueTypeFont lf = M3.Type.labelLarge();
        int lc = MusicWidgets.onSecondaryContainer().getRGB();
        lf.drawCenteredString("歌词", bx[3] + 22, MusicWidgets.centerY(lf, by[3], 24), lc);
        lf.drawCenteredString("Cadenza", bx[4] + 34, MusicWidgets.centerY(lf, by[4], 24), lc);

        // Title, artist, time and the wavy progress bar between cover and buttons
        float tx = x + 16 + c, tw = r - 16 - tx;
        // The text column runs from 8 units right of the cover to 16 units left of the leftmost
        // button, where r ended.
        SongInfo s = gui.currentSong();
        TrueTypeFont nf = M3.Type.titleMedium(), af = M3.Type.bodyMedium(), tf = M3.Type.labelSmall();
        String time = time(gui.getRealtimePosMs()) + " / " + time(gui.durationMs);
        float timeW = tf.getStringWidthF(time);
        // The title shares its row with the time text, so it is trimmed to leave the time's width
        // plus an 8-unit gap.
        nf.drawString(s == null ? "未在播放" : MusicWidgets.trim(s.name, (int) (tw - timeW - 8), nf),
                tx, y + 7, MusicWidgets.onSurface().getRGB());
        if (s != null) {
            af.drawString(MusicWidgets.trim(s.artist, (int) tw, af), tx, y + 9 + nf.getHeight(),
                    MusicWidgets.onSurfaceVariant().getRGB());
            tf.drawString(time, tx + tw - timeW, y + 10, MusicWidgets.onSurfaceVariant().getRGB());
        }
        progX = tx;
        progW = tw;
        progY = y + h - 11;
        // While dragging, the fraction follows the mouse each frame, clamped to 0..1.
        if (gui.draggingProg) gui.dragFrac = LyricMath.clamp01((mx - progX) / progW);
        // An unknown duration (0 or less) shows an empty bar; otherwise the position fraction is
        // capped at 1.
        float frac = gui.durationMs <= 0 ? 0f
                : gui.draggingProg ? gui.dragFrac : Math.min(1f, (float) gui.getRealtimePosMs() / gui.durationMs);
        MusicWidgets.linearProgress(progX, progY, progW, frac, waveAmp, wavePhase);
    }

    private void place(int i, float x, float y, float w, float h) {
        bx[i] = x; by[i] = y; bw[i] = w; bh[i] = h;
    }

    boolean mouseClicked(int mx, int my) {
        for (int i = 0; i < 5; i++) {
            // Widths are still 0 before the first draw, so buttons are skipped until they have
            // been laid out.
            if (bw[i] <= 0 || !M3.Size.touched(bx[i], by[i], bw[i], bh[i], mx, my)) continue;
            switch (i) {
                case 0 -> gui.playPrev();
                case 1 -> gui.togglePlay();
                case 2 -> gui.playNext();
                case 3 -> gui.openView(gui.fullView);
                default -> gui.openView(gui.cadenza);
            }
            return true;
        }
        // The hit box reaches 8 units above and below the bar line, and only counts while a song
        // is current.
        if (progW > 0 && gui.currentSong() != null && M3.Size.touched(progX, progY - 8, progW, 16, mx, my)) {
            gui.draggingProg = true;
            gui.dragFrac = LyricMath.clamp01((mx - progX) / progW);
            return true;
        }
        return false;
    }

    /** Called once per frame after everything is drawn, so the views read last frame's time. */
    void advance() {
        long now = System.nanoTime();
        // dt is capped at 0.05 s, so a stalled frame cannot jump the wave.
        float dt = miniLastNs == 0 ? 0f : Math.min(0.05f, (now - miniLastNs) / 1e9f);
        miniLastNs = now;
        // The amplitude eases to 2.5 while playing and to 0 when paused; the phase keeps moving
        // either way.
        waveAmp = M3.Motion.step(waveAmp, gui.isPlaying() ? 2.5f : 0f, 0.25f, dt);
        wavePhase += dt * 24f;
    }

    private static String time(long ms) {
        // For example, 125000 ms becomes "2:05". Minutes are not wrapped into hours.
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
