package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Syllable;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.render.LyricGlowFbo;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * Cadenza — karaoke-wall lyrics.
 *
 * The current line is laid out as words scattered on a 2D plane around a home centre, one "hero"
 * word drawn larger than the rest. The whole layout is displaced by a spring-damped camera so it
 * glides between words as the song plays — there is no bar: the sung word itself swells and glows.
 * Each word also enters/exits the line with its own random easing animation.
 */
final class CadenzaLyricsView implements FsLyricStyle {

    private final MusicPlayerGui gui;
    private final CadenzaDecor decor = new CadenzaDecor();
    private final CadenzaNotice notice = new CadenzaNotice();

    private boolean open = false;
    private float progress = 0f;            // 0 hidden .. 1 fully open
    private long lastNs = 0L;
    private float beatSmooth = 0f;          // lagged beat for the lyric background
    private float decorBeat = 0f;           // lagged beat for the floating shapes
    private long beatLastNs = 0L;
    private long animLastNs = 0L;
    private final long decorStartNs = System.nanoTime();

    private final SpringAnim camXSpring = new SpringAnim(1.0, 6.0, 30.0);
    private final SpringAnim camYSpring = new SpringAnim(1.0, 6.0, 30.0);

    // glyph font (per-word scattered drawing) — an emphasized variant for the karaoke wall
    private TrueTypeFont font;
    private float loadedFontPx = -1f;

    // current layout
    private LyricsLine laidOutLine = null;
    private final List<Word> words = new ArrayList<>();
    private final List<Word> outgoing = new ArrayList<>();
    private long fadeStartNs = 0L;
    private static final float FADE_OUT_S = 0.50f;

    CadenzaLyricsView(MusicPlayerGui gui) {
        this.gui = gui;
    }

    @Override public void open() { open = true; notice.refresh(); }

    @Override public void close() { open = false; }

    @Override public boolean isOpen() { return open; }

    @Override public boolean isActive() { return open || progress > 0.001f; }

    /** Eases the open/close progress toward its target once per frame. */
    @Override
    public void step() {
        long now = System.nanoTime();
        // The first frame has no previous timestamp, so it gets a zero step. Steps are capped at
        // 50 ms so a stall does not snap the view open or shut.
        double dt = lastNs == 0L ? 0 : (now - lastNs) / 1e9;
        lastNs = now;
        if (dt > 0.05) dt = 0.05;
        float target = open ? 1f : 0f;
        // This is an exponential approach with a 0.11 s time constant, so the speed is the same at
        // any frame rate. After one 16 ms frame it covers about 14% of the remaining distance.
        progress += (target - progress) * (1f - (float) Math.exp(-dt / 0.11));
        // Snap to the target once within 0.002. Otherwise the approach never reaches 0 exactly,
        // and isActive (progress > 0.001) would depend on rounding.
        if (Math.abs(target - progress) < 0.002f) progress = target;
    }

    // ------------------------------------------------------------------
    // data
    // ------------------------------------------------------------------

    private static final class Word {
        String text;
        long startMs, endMs;     // active window
        float homeX, homeY;      // laid-out home position (px from centre)
        float w, h;              // glyph box (unscaled)
        boolean hero;            // largest word of the line
        int baseColor = 0xFFFFFFFF;     // current stylized text color
        Anim enterStyle = Anim.FADE;    // how it arrives this line
        Anim exitStyle = Anim.FADE;     // how it departs this line
        float dir = 1f, ang = 0f;       // per-word random direction / rotation tendency
    }


    /** Word currently "hot": the active one, else the next upcoming. */
    private Word focusWord(long posMs) {
        // With no words there is no camera target, and the springs coast.
        if (words.isEmpty()) return null;
        Word upcoming = null;
        for (Word w : words) {
            if (posMs >= w.startMs && posMs <= w.endMs) return w;
            if (posMs < w.startMs && upcoming == null) upcoming = w;
        }
        // Once the last word's window has passed, the focus stays on the last word, so the camera
        // does not jump back.
        return upcoming != null ? upcoming : words.get(words.size() - 1);
    }

    /** The line that should be on screen at posMs (held until the next begins). */
    private LyricsLine activeLine(List<LyricsLine> lyrics, long posMs) {
        if (lyrics == null || lyrics.isEmpty()) return null;
        int n = lyrics.size();
        for (int i = 0; i < n; i++) {
            // The first line not yet ended is the one shown. A line therefore stays up through any
            // gap until the next line's end is reached. Past the final line, the last one is held.
            if (posMs < lyrics.get(i).endMs()) return lyrics.get(i);
        }
        return lyrics.get(n - 1);
    }

    // ------------------------------------------------------------------
    // layout
    // ------------------------------------------------------------------

    private void rebuild(LyricsLine line, float scrW, float scrH) {
        words.clear();
        laidOutLine = line;
        if (line == null) return;

        List<Word> raw = new ArrayList<>();
        if (line.syllables != null && !line.syllables.isEmpty()) {
            for (Syllable s : line.syllables) {
                // Blank syllables are dropped, so word indices do not match syllable indices.
                if (s.text == null || s.text.isBlank()) continue;
                Word w = new Word();
                w.text = s.text.strip();
                w.startMs = s.startMs;
                w.endMs = s.endMs();
                raw.add(w);
            }
        } else {
            // plain LRC: split the line text and divide its line duration evenly
            String txt = line.text();
            if (txt == null || txt.isBlank()) return;
            String[] parts = txt.strip().split("\\s+");
            // A line of zero or negative length still gets a 1 ms span, so every word keeps an
            // ordered window.
            long span = Math.max(1L, line.endMs() - line.startMs());
            long base = line.startMs();
            for (int i = 0; i < parts.length; i++) {
                Word w = new Word();
                w.text = parts[i];
                // Integer division makes the windows touch end to end. For example, a span of 1000
                // over 3 words gives 0–333, 333–666 and 666–1000 after base. The last window
                // always ends exactly at line.endMs().
                w.startMs = base + span * i / parts.length;
                w.endMs = base + span * (i + 1) / parts.length;
                raw.add(w);
            }
        }
        if (raw.isEmpty()) return;

        // measure and lay out along a horizontal baseline (home positions for a readable line)
        float gap = font.getStringWidthF(" ") * 0.6f + font.getHeight() * 0.18f;
        float totalW = 0f;
        for (Word w : raw) {
            w.w = font.getStringWidthF(w.text);
            w.h = font.getHeight();
            totalW += w.w + gap;
        }
        // Remove the gap added after the last word. This is only valid because raw is non-empty
        // here.
        totalW -= gap;
        // Words start left of zero so the laid-out line is centred on the home origin.
        float cursor = -totalW / 2f;
        int heroIdx = 0;
        float heroScore = -1f;
        for (int i = 0; i < raw.size(); i++) {
            Word w = raw.get(i);
            w.homeX = cursor + w.w / 2f;
            w.homeY = 0f;
            cursor += w.w + gap;
            // hero = a longer, middle-ish word
            float centreBias = 1f - Math.abs(i - (raw.size() - 1) / 2f) / Math.max(1f, raw.size());
            float score = w.text.length() * 0.6f + centreBias * 1.4f;
            // A strict greater-than means ties keep the earlier word.
            if (score > heroScore) {
                heroScore = score;
                heroIdx = i;
            }
        }
        raw.get(heroIdx).hero = true;
        assignColors(raw, heroIdx);

        // scatter: hero stays near the centre, the rest get pushed out to a nearby free spot
        Random rng = new Random(line.hashCode() * 2654435761L);
        List<float[]> placed = new ArrayList<>();   // {cx, cy, halfW, halfH}
        float lineH = font.getHeight() * 1.25f;
        Word hero = raw.get(heroIdx);
        // The hero is placed first, slightly above the baseline, so it claims the centre before
        // the other words look for space.
        placeWord(hero, 0f, -lineH * 0.15f, placed, lineH, scrW, scrH, rng, true);
        for (int i = 0; i < raw.size(); i++) {
            if (i == heroIdx) continue;
            Word w = raw.get(i);
            placeWord(w, w.homeX, w.homeY, placed, lineH, scrW, scrH, rng, false);
        }
        words.addAll(raw);
    }

    /**
     * The Cadenza palette for a line: the hero word takes the brightest accent, about a third of the
     * others take subtler accents, and the rest stay neutral — a colorful random stylization that
     * changes with every line. Uses the live Monet scheme when available, else the accent palette.
     */
    private void assignColors(List<Word> raw, int heroIdx) {
        CoverColorExtractor.MonetScheme s = MusicPlayerGui.monetScheme;
        int neutral;          // off-white
        int[] accents;        // [0] hot/brightest, rest subtler
        if (s != null) {
            neutral = rgb(s.neutral.get(95));
            accents = new int[]{rgb(s.primary.get(80)), rgb(s.secondary.get(80)), rgb(s.tertiary.get(80)), rgb(s.primary.get(70))};
        } else {
            neutral = 0xFFF3F0FA;
            accents = new int[]{0xFFB0C7FF, 0xFFFFC8A0, 0xFFC0E8B0, 0xFF9DB4FF};
        }
        // This reads laidOutLine, which rebuild sets before calling here, so colors stay the same
        // for a given line.
        long seed = laidOutLine != null ? laidOutLine.hashCode() : 0L;
        for (int i = 0; i < raw.size(); i++) {
            Word w = raw.get(i);
            if (i == heroIdx) {
                w.baseColor = accents[0];
            } else {
                int h = Math.abs((int) (seed * 31L + i * 2654435761L));
                // Roughly one non-hero word in three takes a second-tier accent.
                if (h % 3 == 0) {
                    // a subtler accent for the second tier
                    w.baseColor = accents[1 + (h / 3) % (accents.length - 1)];
                } else {
                    w.baseColor = neutral;
                }
            }
        }
    }

    private static int rgb(Color c) { return 0xFF000000 | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue(); }

    private void placeWord(Word w, float ax, float ay, List<float[]> placed, float lineH, float scrW, float scrH, Random rng, boolean hero) {
        float halfW = w.w / 2f + font.getHeight() * 0.18f;
        float halfH = w.h / 2f + font.getHeight() * 0.10f;
        // the largest word gets a wider clear zone so the scaled-up hero keeps off its neighbours
        float scaleUp = hero ? 1.40f : 1.0f;
        // The hero's box is enlarged by 1.4 because it is drawn larger. Neighbours then avoid the
        // enlarged size, not the glyph size.
        float ch = halfH * scaleUp;   // collision half-heights use the (possibly scaled) hero size
        float cw = halfW * scaleUp;
        float bestX = ax, bestY = ay, bestOverlap = Float.MAX_VALUE;
        // Spiral outward from the word's home anchor and take the first clear spot — best-effort
        // collision avoidance that never falls far from the anchor, so words stay beside each other
        // near their order in the line instead of clumping, and can never wander off to a far corner.
        float step = Math.max(10f, font.getHeight() * 0.28f);
        // The hero may move at most half a line from the centre. Other words may search at least
        // 2.4 lines, or further for very wide words.
        float maxR = hero ? lineH * 0.5f : Math.max(lineH * 2.4f, cw * 0.9f);
        boolean found = false;
        for (float r = 0f; r <= maxR && !found; r += step) {
            // Radius 0 needs only one sample. Each ring's sample count grows with its radius: ring
            // 2 gets 12 samples and ring 3 gets 18, so spacing along the arc stays similar.
            int samples = r < 1f ? 1 : Math.max(8, (int) (r / step) * 6);
            for (int s = 0; s < samples; s++) {
                double ang = 2 * Math.PI * s / samples + r * 0.35; // rotate the ring per radius so stacks separate
                float px = ax + (float) Math.cos(ang) * r;
                float py = ay + (float) Math.sin(ang) * r * 0.85f; // slightly squashed on vertical
                float ov = overlap(px, py, cw, ch, placed);
                // The first spot with no overlap wins. If the search runs out first, the word goes
                // to the least-overlapping spot seen.
                if (ov <= 0) { bestX = px; bestY = py; found = true; break; }
                if (ov < bestOverlap) { bestOverlap = ov; bestX = px; bestY = py; }
            }
        }
        w.homeX = bestX;
        w.homeY = bestY;
        // The collision box is stored with the scaled half-sizes, so later words keep clear of the
        // hero's enlarged area.
        placed.add(new float[]{bestX, bestY, cw, ch});
        // every word picks a random enter + exit animation (and a spin direction / start angle)
        Anim[] pool = Anim.values();
        // Animation choices come from the same seeded rng, so they are also stable per line. They
        // depend on placement order, with the hero drawn first.
        w.enterStyle = pool[rng.nextInt(pool.length)];
        w.exitStyle = pool[rng.nextInt(pool.length)];
        w.dir = rng.nextBoolean() ? 1f : -1f;
        w.ang = rng.nextFloat() * (float) (Math.PI * 2);
    }

    /** Total overlap area of a candidate rect against placed rects (0 = free). */
    private static float overlap(float cx, float cy, float halfW, float halfH, List<float[]> placed) {
        float total = 0f;
        for (float[] p : placed) {
            float dx = Math.abs(cx - p[0]) - (halfW + p[2]);
            float dy = Math.abs(cy - p[1]) - (halfH + p[3]);
            // Two rectangles overlap only when they overlap on both axes. The product of the two
            // overlaps is the shared area.
            if (dx < 0 && dy < 0) total += (-dx) * (-dy);   // negative gaps ⇒ positive overlap
        }
        return total;
    }

    // ------------------------------------------------------------------
    // font
    // ------------------------------------------------------------------

    private void ensureFont(float scrW) {
        // The size is 3% of screen width, clamped to 22–64 px. A 1280-wide screen gives 38.4 px.
        // The font is loaded at twice that size.
        float px = Math.max(22f, Math.min(64f, scrW * 0.030f));
        if (font != null && Math.abs(px - loadedFontPx) < 0.01f) return;
        loadedFontPx = px;
        // emphasized text for the karaoke wall
        font = FontLoaders.gsfEmphasized.get(px * 2f);
        // New glyph metrics make the stored widths stale. Clearing laidOutLine forces the next
        // draw to lay the line out again.
        laidOutLine = null;
    }

    private static float smoothstep(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static float clamp01(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    private static float easeOutCubic(float t) {
        t = clamp01(t);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    private static float easeInCubic(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    private static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158f, c3 = c1 + 1f;
        float u = t - 1f;
        // The overshoot constant makes the curve pass 1 before it settles, giving the "back"
        // bounce.
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    private static float easeInBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158f, c3 = c1 + 1f;
        return c3 * t * t * t - c1 * t * t;
    }

    private static float easeOutBounce(float t) {
        t = clamp01(t);
        float n1 = 7.5625f, d1 = 2.75f;
        if (t < 1f / d1) return n1 * t * t;
        else if (t < 2f / d1) { t -= 1.5f / d1; return n1 * t * t + 0.75f; }
        else if (t < 2.5f / d1) { t -= 2.25f / d1; return n1 * t * t + 0.9375f; }
        else { t -= 2.625f / d1; return n1 * t * t + 0.984375f; }
    }

    // ------------------------------------------------------------------
    // per-word animation
    // ------------------------------------------------------------------

    /** Every animation a word can perform on arrival or departure. */
    private enum Anim { FADE, JUMP, DROP, SPIN, BOOMERANG, SLIDE, ZOOM, SWIRL }

    /** Mutable transform a word is drawn with this frame. */
    private static final class Pose {
        float dx, dy, rot, scaleMul, enterAlpha, exitAlpha;
        /**
         * exitAlpha 0 means not departing. The final alpha multiplies by (1 - exitAlpha).
         */
        void reset() { dx = 0; dy = 0; rot = 0; scaleMul = 1f; enterAlpha = 1f; exitAlpha = 0f; }
    }

    private final Pose pose = new Pose();
    private static final long ENTER_LEAD_MS = 260L;   // words animate in just before they're sung
    private static final long ENTER_DUR_MS = 520L;

    /** Apply an enter-animation at progress {@code e} (0 = off-stage, 1 = at rest). */
    private void enterPose(Anim a, float e, float dir, float ang, float fh, Pose p) {
        // At rest the pose is left untouched, so a settled word costs nothing extra.
        if (e >= 1f) return;
        float inv = 1f - easeOutCubic(e);   // remaining offset, eased
        float invBack = 1f - easeOutBack(e);
        switch (a) {
            case FADE:
                p.dy += inv * fh * 0.6f; p.enterAlpha = easeOutCubic(e);
                break;
            case JUMP:
                p.dy += invBack * fh * 2.6f; p.enterAlpha = clamp01(e * 2f);
                p.scaleMul *= 1f + inv * 0.15f;
                break;
            case DROP:
                p.dy -= (1f - easeOutBounce(e)) * fh * 3.2f; p.enterAlpha = clamp01(e * 3f);
                break;
            case SPIN:
                p.rot += inv * -540f; p.enterAlpha = easeOutCubic(e);
                p.scaleMul *= 0.6f + 0.4f * easeOutCubic(e);
                break;
            case BOOMERANG:
                p.dx += invBack * dir * fh * 6f; p.dy -= (float) Math.sin(e * Math.PI) * fh * 2f;
                p.rot += inv * dir * 360f; p.enterAlpha = clamp01(e * 2f);
                break;
            case SLIDE:
                p.dx += inv * dir * fh * 4.5f; p.enterAlpha = easeOutCubic(e);
                break;
            case ZOOM:
                p.scaleMul *= 0.15f + 0.85f * easeOutBack(e); p.enterAlpha = easeOutCubic(e);
                break;
            case SWIRL: {
                float aa = ang + e * (float) Math.PI * 2f * dir;
                p.dx += (float) Math.cos(aa) * inv * fh * 3.5f;
                p.dy += (float) Math.sin(aa) * inv * fh * 3.5f;
                p.rot += inv * dir * 300f; p.enterAlpha = clamp01(e * 2f);
                break; }
            default: break;
        }
    }

    /** Apply an exit-animation at progress {@code x} (0 = at rest, 1 = fully departed). */
    private void exitPose(Anim a, float x, float dir, float ang, float fh, Pose p) {
        if (x <= 0f) return;
        float ec = easeInCubic(x);
        switch (a) {
            case FADE:
                p.dy -= ec * fh * 0.5f; p.exitAlpha = x;
                break;
            case JUMP:
                p.dy -= ec * fh * 3.0f; p.scaleMul *= 1f - 0.30f * x; p.exitAlpha = x;
                break;
            case DROP:
                p.dy += x * x * fh * 4.0f; p.rot += x * dir * 180f; p.exitAlpha = x;
                break;
            case SPIN:
                p.rot += ec * dir * 540f; p.scaleMul *= 1f - 0.40f * x; p.exitAlpha = x;
                break;
            case BOOMERANG:
                p.dx += easeInBack(x) * dir * fh * 7f; p.dy -= (float) Math.sin(x * Math.PI) * fh * 1.8f;
                p.rot += x * dir * 360f; p.exitAlpha = x;
                break;
            case SLIDE:
                p.dx += ec * dir * fh * 5f; p.exitAlpha = x;
                break;
            case ZOOM:
                p.scaleMul *= 1f + 0.8f * x; p.exitAlpha = x;
                break;
            case SWIRL: {
                float aa = ang + x * (float) Math.PI * 2f * dir;
                p.dx += (float) Math.cos(aa) * x * fh * 4f;
                p.dy += (float) Math.sin(aa) * x * fh * 4f;
                p.rot += x * dir * 320f; p.exitAlpha = x;
                break; }
            default: break;
        }
    }

    // ------------------------------------------------------------------
    // draw
    // ------------------------------------------------------------------

    @Override
    public void draw(int mx, int my) {
        float scrW = gui.scrW, scrH = gui.scrH;
        long t = System.nanoTime();
        ensureFont(scrW);

        float sm = smoothstep(progress);
        // When closed, everything is pushed down one full screen height, so opening slides the
        // view up.
        float slideOff = (1f - sm) * scrH;
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().translate(0f, slideOff, 0f);
        RenderSystem.applyModelViewMatrix();

        // beat-reactive blurred-cover background for this view (lagged, eased) …
        double beatDt = beatLastNs == 0L ? 0 : (System.nanoTime() - beatLastNs) / 1e9;
        beatLastNs = System.nanoTime();
        if (beatDt > 0.05) beatDt = 0.05;
        float beatTarget = (MusicSettings.lyricsReactiveBg && gui.audio.isPlaying()) ? AudioPlayer.BEAT : 0f;
        // The beat rises quickly (28 ms) and decays slowly (140 ms), so hits register but the
        // background does not flicker.
        float tau = (beatTarget > beatSmooth) ? 0.028f : 0.14f;
        beatSmooth += (beatTarget - beatSmooth) * (1f - (float) Math.exp(-beatDt / tau));
        gui.lyricBg.draw(0, 0, scrW, scrH, t, beatSmooth);
        RenderUtil.drawRect(0, 0, scrW, scrH, new Color(0, 0, 0, 165).getRGB()); // dim so words stay legible

        // … and the Monet-tinted showcase shapes on top, drifting to the shared decorative beat
        float dBeatTarget = gui.audio.isPlaying() ? AudioPlayer.BEAT : 0f;
        float dTau = (dBeatTarget > decorBeat) ? 0.028f : 0.14f;
        // This reuses the same beatDt step, so both beat followers advance by the same time.
        decorBeat += (dBeatTarget - decorBeat) * (1f - (float) Math.exp(-beatDt / dTau));
        // the Monet secondary role tints the shapes; the primary-high role lends the sparkle
        CoverColorExtractor.MonetScheme scheme = MusicPlayerGui.monetScheme;
        Color shapeColor = scheme != null ? scheme.secondary.get(80) : new Color(200, 200, 220);
        Color dotColor = scheme != null ? scheme.primary.get(90) : new Color(230, 230, 245);
        float decorTime = (t - decorStartNs) / 1e9f;
        decor.draw(scrW, scrH, decorTime, decorBeat, shapeColor, dotColor, sm);

        long posMs = gui.getRealtimePosMs();

        // detect line change → snapshot outgoing, rebuild layout
        LyricsLine line = activeLine(gui.getLyrics(), posMs);
        // Lines are compared by reference. The live words are copied into outgoing before rebuild
        // clears them, so the old line can animate out.
        if (line != laidOutLine) {
            outgoing.clear();
            outgoing.addAll(words);
            fadeStartNs = t;
            rebuild(line, scrW, scrH);
        }
        float animDt = animLastNs == 0 ? 0.016f : (float) ((t - animLastNs) / 1e9);
        animLastNs = t;
        if (animDt > 0.05f) animDt = 0.05f;

        // camera: follow the hot word
        Word focus = focusWord(posMs);
        if (focus != null) {
            // Camera targets are negated so the focused word's home position moves toward the
            // screen anchor.
            camXSpring.animate(-focus.homeX);
            camYSpring.animate(-focus.homeY);
        } else {
            // With no focus, the springs keep settling toward their last target.
            camXSpring.animate();
            camYSpring.animate();
        }
        float cx = scrW / 2f + (float) camXSpring.getValue();
        // The anchor sits at 46% of the height, slightly above centre.
        float cy = scrH * 0.46f + (float) camYSpring.getValue();

        // outgoing line first (under), then the live line
        if (!outgoing.isEmpty()) {
            // exitT rises from 0 to 1 over FADE_OUT_S (0.5 s). At 1 the old line is dropped for
            // good.
            float exitT = Math.min(1f, ((t - fadeStartNs) / 1e9f) / FADE_OUT_S);
            if (exitT >= 1f) {
                outgoing.clear();
            } else {
                drawWords(outgoing, posMs, cx, cy, sm, exitT);
            }
        }
        // The live line is drawn after the outgoing line, so it appears on top.
        if (!words.isEmpty()) drawWords(words, posMs, cx, cy, sm, 0f);

        // corner watermark: two lines, muted white
        float wm = 16f;
        TrueTypeFont wf1 = M3.Type.labelLarge();
        TrueTypeFont wf2 = M3.Type.labelSmall();
        float wl2Y = scrH - wm - wf2.getHeight();
        float wl1Y = wl2Y - wf1.getHeight() - 4f;
        int wa1 = packColor(0xFFFFFF, sm * 0.40f);
        int wa2 = packColor(0xFFFFFF, sm * 0.30f);
        wf1.drawString("Melody, remixed.", wm, wl1Y, wa1);
        wf2.drawString("powered by Melodify", wm, wl2Y, wa2);

        // the experimental-style disclaimer
        notice.draw(scrW, scrH, mx, my);

        // This pop matches the slide push at the start of draw. Every path here reaches it.
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    @Override
    public boolean handleClick(int mx, int my) {
        // while the disclaimer is shown it takes the click; otherwise a click closes the whole view
        if (notice.isActive()) { notice.handleClick(mx, my); return true; }
        close();
        return true;
    }

    @Override
    public void releasePress() {
        notice.releasePress();
    }

    /** True when the disclaimer was shown and has now been dismissed. */
    boolean dismissNoticeIfShown() {
        // This returns true only when a shown notice was dismissed, so the caller knows the input
        // was used.
        if (notice.isActive()) { notice.dismiss(); return true; }
        return false;
    }

    /**
     * Render a set of words at the current time. {@code exitT} &gt; 0 fades/animates the set out
     * (the outgoing-line pass); 0 draws the live line. Each word also carries its own enter/exit
     * animation, applied additively on top of the spring-driven line position.
     */
    private void drawWords(List<Word> list, long posMs, float cx, float cy, float pageAlpha, float exitT) {
        float fh = font.getHeight();
        boolean glowQueued = false;
        for (Word w : list) {
            // A word counts as active from ENTER_LEAD_MS before its start until its end. It
            // brightens and pulses during the lead-in too.
            boolean active = !(posMs < w.startMs - ENTER_LEAD_MS || posMs > w.endMs);
            // entrance: words animate in just before their vocal start
            float e = clamp01((posMs - (w.startMs - ENTER_LEAD_MS)) / (float) ENTER_DUR_MS);

            // base scale + a gentle size pulse while this word is being sung
            float baseScale = w.hero ? 1.32f : 1.14f;
            // The phase is offset by the word's start time, so neighbouring words do not pulse in
            // step.
            if (active) baseScale *= 1.0f + (float) Math.sin(posMs * 0.010 + w.startMs * 0.005) * 0.03f;

            // bloom while sung: sampled against the word's active window, fading as it ends
            float glow = 0f;
            if (posMs >= w.startMs && posMs <= w.endMs) {
                float p = (float) (posMs - w.startMs) / Math.max(1, w.endMs - w.startMs);
                // The glow peaks at 35% through the word. It is 0.44 at the word's start and fades
                // to about 0 at 97.5%.
                glow = Math.max(0f, 1f - Math.abs(p - 0.35f) * 1.6f);   // bright early-mid word
            }

            pose.reset();
            pose.scaleMul = baseScale;
            enterPose(w.enterStyle, e, w.dir, w.ang, fh, pose);
            // The exit pose only runs for the outgoing pass, where exitT > 0.
            if (exitT > 0f) exitPose(w.exitStyle, exitT, w.dir, w.ang, fh, pose);

            float alpha = pageAlpha * pose.enterAlpha * (1f - pose.exitAlpha);
            // Nearly invisible words are skipped. They emit no draw and no glow.
            if (alpha <= 0.01f) continue;

            float wx = cx + w.homeX + pose.dx;
            float wy = cy + w.homeY + pose.dy;
            // the current word's stylized color, brightened while it is actively sung
            int argb = packColor(active ? brighten(w.baseColor, 0.55f) : w.baseColor, alpha);

            RenderSystem.getModelViewStack().pushMatrix();
            RenderSystem.getModelViewStack().translate(wx, wy, 0f);
            RenderSystem.getModelViewStack().scale(pose.scaleMul, pose.scaleMul, 1f);
            if (Math.abs(pose.rot) > 0.05f) {
                RenderSystem.getModelViewStack().rotate(Axis.ZP.rotationDegrees(pose.rot));
            }
            RenderSystem.applyModelViewMatrix();
            // The text is drawn centred on the local origin, so scale and rotation pivot around
            // the word's centre.
            font.drawString(w.text, -w.w / 2f, -fh / 2f, argb);
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();

            // queue the bloom for sung words that are not strongly rotated,
            // then flush it with the blurred-glyph shader after the crisp pass.
            float g = glow * alpha;
            // The glow is queued unrotated at the word's box, so strongly rotated words skip it to
            // avoid a misaligned bloom.
            if (g > 0.02f && Math.abs(pose.rot) < 25f) {
                float gx = wx - w.w / 2f;
                float gy = wy - fh / 2f;
                LyricGlowFbo.queue(font, w.text, gx, gy, Math.min(1f, g));
                glowQueued = true;
            }
        }
        // One flush per pass draws all queued glows after the crisp text.
        if (glowQueued) LyricGlowFbo.flush(2.2f);
    }

    private static int packColor(int rgb, float alpha) {
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        // Any alpha in rgb is discarded and replaced by the clamped alpha.
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Brighten an opaque RGB toward white by fraction t (used for the currently-sung word). */
    private static int brighten(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r = Math.round(r + (255 - r) * t);
        g = Math.round(g + (255 - g) * t);
        b = Math.round(b + (255 - b) * t);
        // The result has no alpha byte. Callers add it through packColor.
        return (r << 16) | (g << 8) | b;
    }
}
