package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.List;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.LiquidGlass;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * Fullscreen "Now Playing" lyric view: cover, title, progress and transport on the
 * left, lyrics on the right. It writes the shared lyric layout values
 * (lx/ly/lw/lh, lyricWrapFactor, lyricPanelTop) on the host before drawing lyrics.
 */
final class FullscreenLyricsView implements FsLyricStyle {

    private final MusicPlayerGui gui;

    FullscreenLyricsView(MusicPlayerGui gui) {
        this.gui = gui;
    }

    // Slide up/down animation progress
    private boolean open = false;
    private float progress = 0f;
    private long lastNs = 0L;

    // Smoothed beat level driving the reactive background
    private float beatSmooth = 0f;
    private long beatLastNs = 0L;

    private static final float SHELL_POWER = 2.2f;

    // Transport buttons with spring press animation
    private final float[] trX = new float[3], trY = new float[3],
            trW = new float[3], trH = new float[3];
    private final float[] trHoverK = new float[3];
    private final SpringAnim[] trPress =
            { new SpringAnim(1.0, 21.5, 300), new SpringAnim(1.0, 21.5, 300),
              new SpringAnim(1.0, 21.5, 300) };
    private int trPressed = -1;

    // Progress bar drawn above the transport buttons
    private float progX, progW, progCY, progHitY, progHitH;
    private float closeX, closeY, closeSize = 36;

    @Override
    public void open() { open = true; }

    @Override
    public void close() { open = false; }

    @Override
    public boolean isOpen() { return open; }

    @Override
    public boolean isActive() { return open || progress > 0.001f; }

    @Override
    public void step() {
        long now = System.nanoTime();
        // The first step after construction uses dt=0, so progress does not jump from a huge gap
        // since time zero.
        double dt = lastNs == 0 ? 0 : (now - lastNs) / 1e9;
        lastNs = now;
        if (dt > 0.05) dt = 0.05;
        float target = open ? 1f : 0f;
        // Frame-rate independent exponential approach with a time constant of 0.11s. dt is capped
        // at 50ms, so a stall causes at most one bigger jump instead of an instant snap.
        progress += (target - progress) * (1f - (float) Math.exp(-dt / 0.11));
        // Snaps to the target once within 0.002, so isActive, which tests progress > 0.001,
        // eventually reports false after closing.
        if (Math.abs(target - progress) < 0.002f) progress = target;
    }

    @Override
    public void draw(int mx, int my) {
        float scrW = gui.scrW, scrH = gui.scrH;
        long t = System.nanoTime();

        // Slide in from the bottom of the screen with a smoothstep ease
        float sm = (progress * progress * (3f - 2f * progress)); // smoothstep
        float slideOff = (1f - sm) * scrH;

        // Everything drawn until the matching pop is shifted down by slideOff. The pop and apply
        // at the end must stay paired with this push.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().translate(0f, slideOff, 0f);
        RenderSystem.applyModelViewMatrix();

        // Reactive background: follow the audio beat when the setting is on and something is playing
        double beatDt = beatLastNs == 0 ? 0 : (System.nanoTime() - beatLastNs) / 1e9;
        beatLastNs = System.nanoTime();
        if (beatDt > 0.05) beatDt = 0.05;
        float beatTarget = (MusicSettings.lyricsReactiveBg && gui.audio.isPlaying())
                ? AudioPlayer.BEAT : 0f;
        // The level rises on a 28ms time constant and decays on 140ms, so beats pop quickly and
        // fade slowly.
        float beatTau = beatTarget > beatSmooth ? 0.028f : 0.14f;  // fast attack, slow release
        beatSmooth += (beatTarget - beatSmooth) * (1f - (float) Math.exp(-beatDt / beatTau));
        if (Math.abs(beatTarget - beatSmooth) < 0.001f) beatSmooth = beatTarget;
        gui.lyricBg.draw(0, 0, scrW, scrH, t, beatSmooth);
        RenderUtil.drawRect(0, 0, scrW, scrH, new Color(0, 0, 0, 150).getRGB());

        // Layout: cover centered above title/artist in the left column
        float leftW = scrW * 0.40f;
        float coverD = Math.min(leftW * 0.62f, scrH * 0.42f);

        TrueTypeFont nf   = M3.Type.headlineMediumEmph();
        TrueTypeFont af   = M3.Type.titleMedium();
        float heroW = 60, heroH = 38, sideD = 34, gap = 12;
        float ctrlRowH = heroH;

        // Vertical spacing
        float spCoverInfo = 24f;
        float spNameArt   = 8f;
        float spArtProg   = 24f;
        float spProgCtrl  = 24f;

        // The total height of the left column stack is used to centre it vertically. The 4 is the
        // progress bar's allowance, matching the +2 offsets around progCY and ctrlY.
        float groupH = coverD + spCoverInfo + nf.getHeight() + spNameArt
                     + af.getHeight() + spArtProg + 4 + spProgCtrl + ctrlRowH;
        float cx = leftW / 2f;
        float cursorY = (scrH - groupH) / 2f;

        // Cover
        float coverX = cx - coverD / 2f, coverY = cursorY;
        RoundedUtil.drawRound(coverX, coverY, coverD, coverD, 16f,
                2.2f, MusicWidgets.surfaceContainerHigh());
        if (gui.coverTexId > 0)
            RenderUtil.drawRoundImage(gui.coverTexId, coverX, coverY, coverD, coverD, 16f, false);

        // Title + artist
        SongInfo cur = gui.currentSong();
        float nameY = coverY + coverD + spCoverInfo;
        float artY = nameY + nf.getHeight() + spNameArt;
        if (cur != null) {
            nf.drawCenteredString(MusicWidgets.trim(cur.name, (int) (leftW * 0.86f), nf), cx, nameY, 0xFFFFFFFF);
            af.drawCenteredString(MusicWidgets.trim(cur.artist, (int) (leftW * 0.86f), af), cx, artY, 0xCCFFFFFF);
        }

        // Progress bar with the mini view's wave
        progX = coverX; progW = coverD;
        progCY = artY + af.getHeight() + spArtProg + 2f;
        progHitY = progCY - 12f; progHitH = 24f;
        // While dragging, the fraction follows the mouse every frame, so the drag keeps updating
        // even outside the hit area.
        if (gui.draggingProg) gui.dragFrac = LyricMath.clamp01((mx - progX) / progW);
        // With an unknown or zero duration the bar shows empty, which avoids division by zero.
        float frac = gui.durationMs > 0
                ? (gui.draggingProg ? gui.dragFrac : Math.min(1f, (float) gui.posMs / gui.durationMs))
                : 0f;
        MusicWidgets.linearProgress(progX, progCY, progW, frac,
                gui.miniView.waveAmp, gui.miniView.wavePhase);

        // Transport: skip-prev | play(center pill) | skip-next
        long nowNs = System.nanoTime();
        // The hover easing reuses the mini view's frame timestamp rather than keeping its own
        // clock.
        double dt = gui.miniView.miniLastNs == 0 ? 0 : (nowNs - gui.miniView.miniLastNs) / 1e9;
        float groupW = sideD * 2 + heroW + gap * 2;
        float g0 = cx - groupW / 2f;
        float ctrlY = progCY + 2f + spProgCtrl;
        trW[0]=sideD; trW[1]=heroW; trW[2]=sideD;
        trH[0]=sideD; trH[1]=heroH; trH[2]=sideD;
        trX[0]=g0;
        trY[0]=ctrlY + (heroH - sideD) / 2f;
        trX[1]=g0 + sideD + gap;
        trY[1]=ctrlY;
        trX[2]=g0 + sideD + gap + heroW + gap;
        trY[2]=ctrlY + (heroH - sideD) / 2f;
        float[] pressK = new float[3];
        for (int i = 0; i < 3; i++) {
            boolean hovered = M3.Size.touched(trX[i], trY[i], trW[i], trH[i], mx, my);
            trHoverK[i] = M3.Motion.step(trHoverK[i], hovered ? 1f : 0f, 0.055f, dt);
            // The press spring targets 1 only for the button recorded by handleClick, until
            // releasePress resets trPressed.
            pressK[i] = (float) trPress[i].animate(trPressed == i ? 1.0 : 0.0);
        }
        // The background is captured once, after the backdrop and progress bar are drawn, so the
        // glass buttons refract that content.
        LiquidGlass.capture();
        MusicWidgets.glassTransportButton(trX[0], trY[0], trW[0], trH[0],
                MusicWidgets.Icon.SKIP_PREV, mx, my, trHoverK[0], pressK[0], slideOff);
        MusicWidgets.glassHeroButton(trX[1], trY[1], trW[1], trH[1],
                gui.audio.isPlaying() ? MusicWidgets.Icon.PAUSE : MusicWidgets.Icon.PLAY,
                mx, my, trHoverK[1], pressK[1], slideOff);
        MusicWidgets.glassTransportButton(trX[2], trY[2], trW[2], trH[2],
                MusicWidgets.Icon.SKIP_NEXT, mx, my, trHoverK[2], pressK[2], slideOff);

        // Lyrics column (right), with edge padding; the host draws lyrics from lx/ly/lw/lh
        float padL = scrW * 0.06f, padR = scrW * 0.015f;
        gui.lx = leftW + padL;
        gui.lw = scrW - gui.lx - padR;
        gui.ly = scrH * 0.02f; gui.lh = scrH * 0.96f;
        // Wrap lines at a fraction of the column width
        gui.lyricWrapFactor = 0.92f;
        // Panel top in screen space, following the slide offset
        gui.lyricPanelTop = gui.ly + slideOff;
        gui.drawLyricsArea(mx, my);

        // Close button (top-right)
        closeX = scrW - closeSize - 24f;
        closeY = 24f;
        boolean closeHover = M3.Size.touched(closeX, closeY, closeSize, closeSize, mx, my);
        if (closeHover) RoundedUtil.drawRound(closeX, closeY, closeSize, closeSize, closeSize / 2f, 2f, new Color(255, 255, 255, 30));
        MusicWidgets.drawIcon(MusicWidgets.Icon.CLOSE, closeX + closeSize / 2f, closeY + closeSize / 2f, closeSize * 0.44f, Color.WHITE);

        // Bottom-left branding (16px margin)
        float wm = 16;
        TrueTypeFont wf1 = M3.Type.labelLarge(), wf2 = M3.Type.labelSmall();
        float wl2Y = scrH - wm - wf2.getHeight(), wl1Y = wl2Y - wf1.getHeight() - 4;
        wf1.drawString("Melody, remixed.", wm, wl1Y, 0x66FFFFFF);
        wf2.drawString("powered by Melodify", wm, wl2Y, 0x4DFFFFFF);

        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    @Override
    public boolean handleClick(int mx, int my) {
        // Hit boxes use the unshifted layout from the last draw, so clicks during the slide
        // animation land where the content will settle.
        if (M3.Size.touched(closeX, closeY, closeSize, closeSize, mx, my)) { close(); return true; }
        for (int i = 0; i < 3; i++) {
            // A zero width means draw has not run yet, and those slots are skipped.
            if (trW[i] <= 0) continue;
            if (M3.Size.touched(trX[i], trY[i], trW[i], trH[i], mx, my)) {
                trPressed = i;
                if (i == 0) gui.playPrev(); else if (i == 1) gui.togglePlay(); else gui.playNext();
                return true;
            }
        }
        // progress bar hit area
        if (progW > 0 && mx >= progX - 8 && mx <= progX + progW + 8
                && my >= progHitY && my <= progHitY + progHitH) {
            gui.draggingProg = true;
            gui.dragFrac = LyricMath.clamp01((mx - progX) / progW);
            return true;
        }
        // lyrics click to seek
        List<LyricsLine> lyr = gui.lyrics;
        if (!lyr.isEmpty() && mx >= gui.lx && mx <= gui.lx + gui.lw && my >= gui.ly && my <= gui.ly + gui.lh) {
            int idx = gui.lyricLineAt(my);
            if (idx >= 0) gui.seekFromLyricClick(lyr.get(idx).startMs());
        }
        // Every click is consumed, even ones that hit nothing, so clicks never fall through to the
        // view underneath while it is fullscreen.
        return true;
    }

    @Override
    public void releasePress() {
        trPressed = -1;
    }
}
