/*
 * Static drawing helpers for the music player screens, with no instance state except the cover
 * cache. Colour accessors read tones from MusicPlayerGui.monetScheme on each call. Layout helpers
 * size the playlist grid and cards, and component methods draw cards, song rows, buttons, a wavy
 * progress bar and vector icons built from convex polygons. Covers go through cover(): the first
 * request for a URL stores 0 in COVERS and downloads the image on another thread. The finished
 * texture upload is posted to the client thread, and its id then replaces the 0, so drawCover
 * shows a placeholder square until then. Glass buttons convert player units to GUI pixels with
 * unitK before calling LiquidGlass.
 */
package yun.shan.musicplayer.music.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.render.LiquidGlass;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/** 播放器 UI 组件:深色 Material 3 配色(取自封面 Monet 方案)、卡片、歌曲行、按钮、图标、封面缓存。 */
public final class MusicWidgets {
    /**
     * Only static helpers; nothing creates an instance.
     */
    private MusicWidgets() {}

    /**
     * The shapes drawIcon can draw; each constant has its own case there.
     */
    public enum Icon { PLAY, PAUSE, SKIP_PREV, SKIP_NEXT, CLOSE }

    // ── Colours (dark scheme) ─────────────────────────────────────
    public static Color surface()               { return MusicPlayerGui.monetScheme.neutral.get(6); }
    /**
     * Every accessor looks the tone up again on each call, so colours follow whatever scheme
     * MusicPlayerGui holds at draw time. Low neutral tones are used as backgrounds, and tones 80
     * and 90 are used for text drawn on them.
     */
    public static Color surfaceContainer()      { return MusicPlayerGui.monetScheme.neutral.get(12); }
    public static Color surfaceContainerHigh()  { return MusicPlayerGui.monetScheme.neutral.get(17); }
    public static Color onSurface()             { return MusicPlayerGui.monetScheme.neutral.get(90); }
    public static Color onSurfaceVariant()      { return MusicPlayerGui.monetScheme.neutralVariant.get(80); }
    public static Color primary()               { return MusicPlayerGui.monetScheme.primary.get(80); }
    public static Color onPrimary()             { return MusicPlayerGui.monetScheme.primary.get(20); }
    public static Color secondaryContainer()    { return MusicPlayerGui.monetScheme.secondary.get(30); }
    public static Color onSecondaryContainer()  { return MusicPlayerGui.monetScheme.secondary.get(90); }

    /** GUI pixels per player unit: the player draws in units of its own scale (followGuiScale / fixedGuiScale). */
    public static float unitK() {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        // Ratio of the player's scale to the game's GUI scale. With followGuiScale on, it is
        // always 1. With it off, a GUI scale of 3 and fixedGuiScale 2 give 2/3.
        return (float) ((MusicSettings.followGuiScale ? gs : MusicSettings.fixedGuiScale) / gs);
    }

    // ── Layout ────────────────────────────────────────────────────
    public static int gridCols(float cw) { return Math.max(2, (int) ((cw - 16) / 112)); }

    /**
     * Leaves 12 px of padding on each side and 8 px between columns, then splits the rest evenly.
     * Example: cw 360 gives gridCols max(2, (360-16)/112 = 3) = 3, so tileW = (360 - 24 - 16) / 3
     * ≈ 106.7.
     */
    public static float tileW(float cw, int cols) { return (cw - 24 - (cols - 1) * 8) / cols; }

    /**
     * A square cover of side tile, the name and count line heights, and 14 px. With press 0,
     * drawPlaylistCard's content ends at y + tile + both heights, so those 14 px remain below the
     * count text.
     */
    public static float cardH(float tile) {
        return tile + M3.Type.labelLarge().getHeight() + M3.Type.labelSmall().getHeight() + 14;
    }

    public static float sectionHeaderHeight() { return 44f; }

    /**
     * Top y that vertically centres a line of font f in a band of height h starting at y.
     */
    public static float centerY(TrueTypeFont f, float y, float h) { return y + (h - f.getHeight()) / 2f; }

    /**
     * Returns s unchanged when it fits in maxW. Otherwise it drops one trailing char at a time,
     * measuring prefix plus "…" each time, until that fits. It can end up as "…" alone when even
     * that is wider than maxW, and null becomes "".
     */
    public static String trim(String s, int maxW, TrueTypeFont f) {
        if (s == null) return "";
        if (f.getStringWidthF(s) <= maxW) return s;
        int n = s.length();
        while (n > 0 && f.getStringWidthF(s.substring(0, n) + "…") > maxW) n--;
        return s.substring(0, n) + "…";
    }

    // ── Components ────────────────────────────────────────────────
    public static void drawPlaylistCard(float x, float y, float w, String name, int trackCount,
                                        String coverUrl, float hoverK, float press, boolean accent) {
        // Height is derived from the width, so the cover area stays square whatever column width
        // the grid gives.
        float h = cardH(w);
        // accent switches the base fill to secondaryContainer. Hovering then blends either base
        // toward surfaceContainerHigh.
        Color base = accent ? secondaryContainer() : surfaceContainer();
        // mix clamps hoverK to 0..1, so an overshooting hover animation cannot push the colour
        // past surfaceContainerHigh.
        RoundedUtil.drawRound(x, y, w, h, 14f, mix(base, surfaceContainerHigh(), hoverK));
        // Pressing grows the padding by up to 2 px, which shrinks the cover. For w 100 at press 1,
        // pad is 8 and the cover c is 84.
        float pad = 6 + press * 2, c = w - pad * 2;
        drawCover(coverUrl, x + pad, y + pad, c, 10f);
        TrueTypeFont nf = M3.Type.labelLarge(), sf = M3.Type.labelSmall();
        // The text block starts 4 px below the cover's bottom edge.
        float ty = y + pad + c + 4;
        nf.drawString(trim(name, (int) c, nf), x + pad, ty, onSurface().getRGB());
        sf.drawString(trackCount + " 首", x + pad, ty + nf.getHeight() + 2, onSurfaceVariant().getRGB());
    }

    /**
     * Lays out a 72 px tall row: the hover highlight is inset 8 px at the sides and 4 px top and
     * bottom (64 tall), a 48 px cover sits at (16, 12), and the text starts at x + 76 with width w
     * - 96. PlaylistPage steps its rows by the same 72.
     */
    public static void drawSongRow(float x, float y, float w, String name, String artist, String coverUrl,
                                   boolean playing, float hoverK, float press) {
        // Near-zero hover draws nothing. The highlight alpha is hoverK × (20 + press × 20): 20 of
        // 255 at full hover, 40 at full hover and press.
        if (hoverK > 0.01f) {
            RoundedUtil.drawRound(x + 8, y + 4, w - 16, 64, 12f,
                    withAlpha(onSurface(), (int) (hoverK * (20 + press * 20))));
        }
        drawCover(coverUrl, x + 16, y + 12, 48, 8f);
        TrueTypeFont nf = M3.Type.titleMedium(), af = M3.Type.bodyMedium();
        int tw = (int) (w - 96);
        // Centres the two text lines and their 4 px gap vertically inside the 72 px row.
        float ty = y + (72 - nf.getHeight() - af.getHeight() - 4) / 2f;
        // The row of the song that is playing draws its name in primary instead of onSurface.
        nf.drawString(trim(name, tw, nf), x + 76, ty, (playing ? primary() : onSurface()).getRGB());
        af.drawString(trim(artist, tw, af), x + 76, ty + nf.getHeight() + 4, onSurfaceVariant().getRGB());
    }

    public static void sectionHeader(float x, float y, String text) {
        M3.Type.titleLargeEmph().drawString(text, x, y, onSurface().getRGB());
    }

    public static void loadingState(float cx, float cy, String text) {
        TrueTypeFont f = M3.Type.bodyLarge();
        // Shifts up by half the font height, so the text is centred on (cx, cy) rather than
        // hanging below it.
        f.drawCenteredString(text, cx, cy - f.getHeight() / 2f, onSurfaceVariant().getRGB());
    }

    public static void filledButton(float x, float y, float w, float h, String label, float hoverK, float press) {
        // Radius h/2 gives a pill. Hover tints toward onSurface by up to 12% and press adds up to
        // 10%, so hover 1 with press 1 mixes 0.22.
        RoundedUtil.drawRound(x, y, w, h, h / 2f, mix(primary(), onSurface(), hoverK * 0.12f + press * 0.1f));
        TrueTypeFont f = M3.Type.labelLarge();
        f.drawCenteredString(label, x + w / 2f, centerY(f, y, h), onPrimary().getRGB());
    }

    /** Wavy "active" part up to frac, flat track after it, stop dot at the end. */
    public static void linearProgress(float x, float cy, float w, float frac, float amp, float phase) {
        // frac is clamped, so the active end ax always lies within [x, x + w].
        float ax = x + w * Math.max(0f, Math.min(1f, frac));
        // Math.min keeps the point 6 px past ax from going beyond the right edge when frac is near
        // 1.
        RoundedUtil.drawWavyProgress(x, cy, w, 4f, x, ax, Math.min(x + w, ax + 6f), x + w,
                x + w - 2f, 2f, amp, 0.35f, phase, primary(), withAlpha(onSurfaceVariant(), 70));
    }

    /**
     * Differs from glassHeroButton only in glass alpha 0.85 versus 1 and an icon at 42% of the
     * height versus 50%.
     */
    public static void glassTransportButton(float x, float y, float w, float h, Icon icon, int mx, int my,
                                            float hoverK, float pressK, float slideOff) {
        glass(x, y, w, h, mx, my, hoverK, pressK, slideOff, 0.85f);
        drawIcon(icon, x + w / 2f, y + h / 2f, h * 0.42f, Color.WHITE);
    }

    public static void glassHeroButton(float x, float y, float w, float h, Icon icon, int mx, int my,
                                       float hoverK, float pressK, float slideOff) {
        glass(x, y, w, h, mx, my, hoverK, pressK, slideOff, 1f);
        drawIcon(icon, x + w / 2f, y + h / 2f, h * 0.5f, Color.WHITE);
    }

    /** The glass pass works in GUI pixels on the unshifted screen, so the slide offset is added here. */
    private static void glass(float x, float y, float w, float h, int mx, int my,
                              float hoverK, float pressK, float slideOff, float alpha) {
        // k turns player units into GUI pixels. Pressing insets each side by 6% of the shorter
        // side: a 40×40 button fully pressed gets in = 2.4 and a 35.2 px capsule centred in the
        // same spot. The mouse position is scaled by the same k.
        float k = unitK(), in = pressK * Math.min(w, h) * 0.06f;
        LiquidGlass.capsule((x + in) * k, (y + in + slideOff) * k, (w - 2 * in) * k, (h - 2 * in) * k,
                alpha, mx * k, my * k, hoverK, hoverK, pressK);
    }

    // ── Icons (filled polygons, so they follow the model-view matrix) ──
    public static void drawIcon(Icon icon, float cx, float cy, float s, Color c) {
        // Shape points are given as fractions of h, the half size, around the centre (cx, cy).
        float h = s / 2f;
        switch (icon) {
            // Right-pointing triangle spanning x from -0.7h to +0.9h and y from -0.9h to +0.9h.
            case PLAY -> poly(c, cx - h * 0.7f, cy - h * 0.9f, cx + h * 0.9f, cy, cx - h * 0.7f, cy + h * 0.9f);
            case PAUSE -> {
                // Two bars, each 0.55h wide, with a 0.4h gap around the centre.
                poly(c, cx - h * 0.75f, cy - h * 0.8f, cx - h * 0.2f, cy - h * 0.8f, cx - h * 0.2f, cy + h * 0.8f, cx - h * 0.75f, cy + h * 0.8f);
                poly(c, cx + h * 0.2f, cy - h * 0.8f, cx + h * 0.75f, cy - h * 0.8f, cx + h * 0.75f, cy + h * 0.8f, cx + h * 0.2f, cy + h * 0.8f);
            }
            case SKIP_NEXT, SKIP_PREV -> {
                // d mirrors every x offset, so SKIP_PREV is SKIP_NEXT flipped horizontally.
                float d = icon == Icon.SKIP_NEXT ? 1f : -1f;
                // The triangle tip reaches 0.45h, just short of the bar that starts at 0.5h on the
                // same side.
                poly(c, cx - d * h * 0.8f, cy - h * 0.8f, cx + d * h * 0.45f, cy, cx - d * h * 0.8f, cy + h * 0.8f);
                float bx0 = cx + d * h * 0.5f, bx1 = cx + d * h * 0.8f;
                poly(c, bx0, cy - h * 0.8f, bx1, cy - h * 0.8f, bx1, cy + h * 0.8f, bx0, cy + h * 0.8f);
            }
            case CLOSE -> {
                // Two strokes between opposite corners of the s × s box, each 11% of s thick.
                line(c, cx - h, cy - h, cx + h, cy + h, s * 0.11f);
                line(c, cx - h, cy + h, cx + h, cy - h, s * 0.11f);
            }
        }
    }

    /**
     * Builds a quad by moving both endpoints by t/2 along the unit normal of the segment. The
     * endpoints must differ, because len is a divisor.
     */
    private static void line(Color c, float x0, float y0, float x1, float y1, float t) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        float nx = -dy / len * t / 2f, ny = dx / len * t / 2f;
        poly(c, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny);
    }

    /** Convex polygon from x,y pairs, closed back to its first point, fanned from its centroid. */
    private static void poly(Color c, float... p) {
        // The loop runs to i == p.length, and j wraps to 0 there, so the lists hold every vertex
        // plus the first again to close the fan. Only real vertices go into the sums, so
        // hx·2/p.length is the mean x. A triangle of 6 floats gives 4 list entries and sum/3 as
        // the centre. p must hold whole x,y pairs, and the polygon must be convex for a fan from
        // its centre to fill it.
        List<Float> xs = new ArrayList<>(), ys = new ArrayList<>();
        float hx = 0, hy = 0;
        for (int i = 0; i <= p.length; i += 2) {
            int j = i % p.length;
            xs.add(p[j]);
            ys.add(p[j + 1]);
            if (i < p.length) { hx += p[j]; hy += p[j + 1]; }
        }
        RenderUtil.fillTriangleFan(hx * 2 / p.length, hy * 2 / p.length, xs, ys, c);
    }

    // ── Covers: fetched off the render thread, uploaded on the client thread ──
    private static final Map<String, Integer> COVERS = new ConcurrentHashMap<>();

    /** Texture id for a cover URL, 0 while it loads (or when it failed). */
    public static int cover(String url) {
        // Empty or null URLs return 0 and are never put into the cache.
        if (url == null || url.isEmpty()) return 0;
        // putIfAbsent reserves the URL atomically, so only the first caller starts a download.
        // Later callers get 0 until the upload stores the real id. A failed download leaves the 0
        // in place, so that URL is not fetched again.
        Integer id = COVERS.putIfAbsent(url, 0);
        if (id != null) return id;
        // supplyAsync runs readImage on the common pool, away from the render thread.
        CompletableFuture.supplyAsync(() -> readImage(url)).thenAccept(img -> {
            // Minecraft.execute moves the texture upload and the map update onto the client
            // thread.
            if (img != null) Minecraft.getInstance().execute(() -> COVERS.put(url, RenderUtil.uploadTexture(-1, img)));
        });
        return 0;
    }

    /** Downloads and decodes an image, scaled to at most 256 px; null on failure. */
    public static BufferedImage readImage(String url) {
        // try-with-resources closes the stream on every path, including the early return of a
        // small image.
        try (InputStream in = URI.create(url).toURL().openStream()) {
            BufferedImage img = ImageIO.read(in);
            // ImageIO.read gives null when no reader handles the data. Images whose longer side is
            // at most 256 are returned as they are.
            if (img == null || Math.max(img.getWidth(), img.getHeight()) <= 256) return img;
            // Scales by the longer side, keeping the aspect ratio: 1000×500 gives f 0.256 and a
            // 256×128 result.
            float f = 256f / Math.max(img.getWidth(), img.getHeight());
            BufferedImage out = new BufferedImage(Math.round(img.getWidth() * f), Math.round(img.getHeight() * f),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
            g.dispose();
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static void drawCover(String url, float x, float y, float size, float r) {
        // Only a positive id counts as loaded; otherwise a surfaceContainerHigh square of the same
        // size and radius stands in.
        int tex = cover(url);
        if (tex > 0) RenderUtil.drawRoundImage(tex, x, y, size, size, r);
        else RoundedUtil.drawRound(x, y, size, size, r, surfaceContainerHigh());
    }

    // ── Colour helpers ────────────────────────────────────────────
    public static Color mix(Color a, Color b, float t) {
        // t is clamped, then each channel, alpha included, is interpolated and rounded. Mixing
        // black and white at 0.5 gives 128 per channel.
        t = Math.max(0f, Math.min(1f, t));
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }

    public static Color withAlpha(Color c, int a) {
        // The alpha is clamped because the Color constructor throws on values outside 0..255, and
        // callers pass products such as hoverK × 40 unchecked.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
    }
}
