package yun.shan.musicplayer.music.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.AudioPlayer;
import yun.shan.musicplayer.music.CoverColorExtractor;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * Audio-reactive spectrum bars anchored to the bottom of the game
 * viewport. Reads {@link AudioPlayer#VISUALIZER_SMOOTH} and draws 64 vertical
 * bars stretched over the screen width with a vertical gradient that tracks
 * the current cover palette.
 *
 * <p>This is a draw-only overlay: it never blocks input and costs up to 64
 * quads per frame. It is gated by {@link MusicSettings#showSpectrum}.</p>
 *
 * <p>The 180 visualizer bands are folded into 64 bars by averaging the
 * contiguous bands that fall into each bar.</p>
 */
public final class FloatingSpectrumWidget {

    /** Number of bars to draw across the viewport width. */
    private static final int BAR_COUNT = 64;

    /** Maximum bar height in screen pixels (also capped at 35 % of viewport height). */
    private static final int MAX_HEIGHT_PX = 120;

    /**
     * Exponent of the ease-out curve applied to each normalised band
     * before squaring it into the bar target.
     */
    private static final float SENSITIVITY = 1.5f;

    // ── Animation springs ────────────────────────────────────────────
    /**
     * Bar height spring rates: bars rise faster than they fall, so
     * kicks read immediately while noisy passages settle smoothly.
     */
    private static final float ATTACK_SPEED  = 18f;
    /**
     * Falling bars settle more slowly than rising ones because the release rate is lower than the
     * attack rate.
     */
    private static final float RELEASE_SPEED = 12f;
    /**
     * Caps the per-frame step so a stall, like a pause or a load hitch, cannot snap bars straight
     * to their targets; at 0.05 s the attack spring covers about 1 - e^-0.9 ≈ 59 % of the gap.
     */
    private static final float MAX_FRAME_SECONDS = 0.05f;

    // ── Adaptive gain ────────────────────────────────────────────────
    /**
     * Peak-hold decay — each frame the running peak is multiplied by this
     * factor unless the current frame's maximum is higher, so a momentary
     * quiet passage after a loud hit doesn't immediately rescale the
     * whole spectrum.
     */
    private static final float PEAK_DECAY = 0.988f;
    /** Lower bound on the normalising peak — stops quiet input from being
     * amplified to full height. */
    private static final float MIN_PEAK_REF = 6f;

    /**
     * Running peak used to normalise bars; it only rises instantly and otherwise decays by
     * PEAK_DECAY each rendered frame.
     */
    private static float peakRef = 0f;
    /** Backing array for animated bar heights (0–1 each). */
    private static final float[] animatedBands = new float[AudioPlayer.VISUALIZER_SMOOTH.length];
    /**
     * Zero marks "no frame yet", so the first call returns a nominal 1/60 s instead of a huge
     * delta.
     */
    private static long lastFrameNanos = 0L;

    private FloatingSpectrumWidget() {}

    /** HUD pass — draws the spectrum when no screen is open. */
    public static void onHudRender() {
        if (!MusicSettings.showSpectrum) return;
        Minecraft mc = Minecraft.getInstance();
        // The spectrum is HUD-only; skip while any screen is open.
        if (mc.screen != null) return;
        render(mc);
    }

    /** No-op. */
    public static void onScreenRender() {}

    private static void render(Minecraft mc) {
        float dt = frameSeconds();
        float[] targets = spectrumSnapshot();
        float maxValue = tickAnimation(targets, dt);
        // Skips all GL state changes on silence; bars below this level would be near-invisible
        // anyway.
        if (maxValue <= 0.002f) return; // nothing to draw

        float screenW = mc.getWindow().getGuiScaledWidth();
        float screenH = mc.getWindow().getGuiScaledHeight();
        // Bars never exceed 120 px or 35 % of the viewport; on a 200 px tall window that is 70 px.
        float maxH = Math.min(MAX_HEIGHT_PX, screenH * 0.35f);
        float bottom = screenH;

        float gap = 1.5f;
        // Bars fill exactly the full width.
        float barW = Math.max(1f, (screenW - gap * (BAR_COUNT - 1)) / BAR_COUNT);

        CoverColorExtractor.MonetScheme scheme = MusicPlayerGui.monetScheme;
        Color colA = scheme.secondary.get(80);
        Color colB = scheme.primary.get(80);
        for (int i = 0; i < BAR_COUNT; i++) {
            float value = animatedBands[i];
            // Skipping near-zero bars avoids emitting quads that would be fully transparent.
            if (value <= 0.001f) continue;
            // Bar index mapped to 0..1 so the palette sweeps from secondary on the left to primary
            // on the right.
            float t = i / (float) (BAR_COUNT - 1);
            Color col = lerpColor(colA, colB, t);

            float x = i * (barW + gap);
            float barH = Math.max(1f, value * maxH);
            float y = bottom - barH;
            // Bar body with a top highlight — the bar reads as "filled up
            // to value" rather than a flat color block.
            int topColor = withAlpha(lighten(col.getRGB(), 0.22f), Math.round(200 * value));
            int botColor = withAlpha(darken(col.getRGB(), 0.38f), Math.round(200 * value * 0.78f));
            drawVertGradBar(x, y, barW, barH, topColor, botColor);
        }

        // drawVertGradBar disables depth testing for each bar, so depth testing is restored here
        // for later HUD rendering.
        RenderSystem.enableDepthTest();
        RenderUtil.resetColor();
    }

    /**
     * Advance the bar heights one frame. Shapes each normalised target
     * through an ease-out curve, then attack/release-springs each visible
     * bar toward it; the unused tail of the backing array decays to zero.
     * Returns the max bar value so {@link #render} can short-circuit on
     * silence.
     */
    private static float tickAnimation(float[] targets, float dt) {
        float maxValue = 0f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float source = clamp01(targets[i]);
            // Ease-out, then square, so quiet bands stay low and loud ones stand out.
            float target = 1f - (float) Math.pow(1f - source, SENSITIVITY);
            target = (float) Math.pow(target, 2.0);
            // The spring rate is chosen per bar and per frame, so a bar that overshoots nothing
            // still switches from attack to release as soon as its target drops below it.
            float speed = (target > animatedBands[i]) ? ATTACK_SPEED : RELEASE_SPEED;
            animatedBands[i] = animateExp(animatedBands[i], target, speed, dt);
            maxValue = Math.max(maxValue, animatedBands[i]);
        }
        // Indices from BAR_COUNT to 179 are never drawn; they only decay toward zero here.
        for (int i = BAR_COUNT; i < animatedBands.length; i++) {
            animatedBands[i] = animateExp(animatedBands[i], 0f, RELEASE_SPEED, dt);
        }
        return maxValue;
    }

    /**
     * Fold the 180 visualizer bands into {@link #BAR_COUNT} aggregates via a
     * simple bin-average over evenly sized contiguous ranges. Updates
     * {@link #peakRef} for the adaptive-gain normalisation, then divides
     * every bar by that peak. Returns all zeros while nothing is playing.
     */
    private static float[] spectrumSnapshot() {
        float[] out = new float[BAR_COUNT];
        // While paused, every target is zero, so bars fall away with the release spring instead of
        // freezing.
        if (!MusicPlayerGui.INSTANCE.isPlaying()) return out;
        int src = AudioPlayer.VISUALIZER_SMOOTH.length;
        float frameMax = 0f;
        for (int d = 0; d < BAR_COUNT; d++) {
            // Integer bin edges split 180 bands into 64 ranges of 2 or 3; e.g. bar 0 covers bands
            // 0 to 1 and bar 1 covers bands 2 to 4.
            int s0 = (d * src) / BAR_COUNT;
            int s1 = ((d + 1) * src) / BAR_COUNT;
            // This guard only matters if there were fewer bands than bars; with 180 bands every
            // range is non-empty.
            if (s1 <= s0) s1 = s0 + 1;
            float sum = 0f;
            for (int s = s0; s < s1; s++) {
                sum += AudioPlayer.VISUALIZER_SMOOTH[s];
            }
            out[d] = sum / (s1 - s0);
            frameMax = Math.max(frameMax, out[d]);
        }
        peakRef = Math.max(frameMax, peakRef * PEAK_DECAY);
        // The MIN_PEAK_REF floor means a frame peaking at 3 fills bars to at most half height.
        float norm = Math.max(peakRef, MIN_PEAK_REF);
        for (int d = 0; d < BAR_COUNT; d++) out[d] /= norm;
        return out;
    }

    private static float frameSeconds() {
        long now = System.nanoTime();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 1f / 60f;
        }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        return Math.min(dt, MAX_FRAME_SECONDS);
    }

    private static float animateExp(float current, float target, float speed, float dt) {
        // This step is frame-rate independent: the remaining gap shrinks by e^(-speed·dt) per
        // frame, whatever the frame length.
        return target + (current - target) * (float) Math.exp(-speed * dt);
    }

    /** Vertical-gradient solid bar. Quads with a COLOR shader; the gradient
     * is baked into per-vertex colours so it costs the same as a flat fill. */
    private static void drawVertGradBar(float x, float y, float w, float h,
                                        int topArgb, int botArgb) {
        float r = x + w, b = y + h;
        // Channels are unpacked from ARGB ints into 0..1 floats for the vertex colour.
        float tr = ((topArgb >> 16) & 0xFF) / 255f;
        float tg = ((topArgb >> 8)  & 0xFF) / 255f;
        float tb = (topArgb & 0xFF) / 255f;
        float ta = ((topArgb >> 24) & 0xFF) / 255f;
        float br = ((botArgb >> 16) & 0xFF) / 255f;
        float bg = ((botArgb >> 8)  & 0xFF) / 255f;
        float bb = (botArgb & 0xFF) / 255f;
        float ba = ((botArgb >> 24) & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Resets any tint left by earlier draws so vertex colours come through unchanged.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Top vertices take the top colour and bottom vertices the bottom colour, so the GPU
        // interpolates the gradient.
        buf.addVertex(x, y, 0f).setColor(tr, tg, tb, ta);
        buf.addVertex(x, b, 0f).setColor(br, bg, bb, ba);
        buf.addVertex(r, b, 0f).setColor(br, bg, bb, ba);
        buf.addVertex(r, y, 0f).setColor(tr, tg, tb, ta);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    // ── Color helpers ────────────────────────────────────────────────

    private static Color lerpColor(Color a, Color b, float t) {
        t = clamp01(t);
        return new Color(
                (int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    private static int lighten(int color, float amount) {
        return mixRgb(color, 0xFFFFFF, amount);
    }

    private static int darken(int color, float amount) {
        return mixRgb(color, 0x000000, amount);
    }

    private static int mixRgb(int a, int b, float t) {
        t = clamp01(t);
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8)  & 0xFF) + (((b >> 8)  & 0xFF) - ((a >> 8)  & 0xFF)) * t);
        int v = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // Alpha is dropped here; callers reattach it through withAlpha.
        return (r << 16) | (g << 8) | v;
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 so a value slightly over 1 cannot overflow into the sign bit
        // incorrectly.
        return (Math.min(255, Math.max(0, alpha)) << 24) | (color & 0xFFFFFF);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
