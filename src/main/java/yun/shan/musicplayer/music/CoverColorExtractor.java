/*
 * Derives a five-palette colour scheme from an image by sampling pixels, converting them to CIE
 * LCh under D65, and picking the dominant weighted hue bucket. extractScheme builds TonalPalette
 * objects holding only a hue and chroma; colours are produced later, when a MonetScheme getter
 * asks a palette for a tone and TonalPalette.get renders that hue, chroma and lightness back to
 * sRGB. Schemes can be blended with MonetScheme.lerp, and dim reuses the same palette path to
 * darken a single colour.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public final class CoverColorExtractor {

    private CoverColorExtractor() {}

    /**
     * Holds CIE lightness L* (roughly 0 to 100), chroma, and hue in degrees as produced by
     * labToLch, which keeps hue in the range 0 to 360.
     */
    public static final class Lch {
        public final float l, c, h;
        public Lch(float l, float c, float h) { this.l = l; this.c = c; this.h = h; }
    }

    public static final class TonalPalette {
        public final float hue;
        public final float chroma;
        public TonalPalette(float hue, float chroma) { this.hue = hue; this.chroma = chroma; }

        /**
         * The tone is used directly as L* after clamping to 0..100, so tone 0 is darkest and 100
         * lightest. The loop halves the interval between 0 and the palette chroma twenty times and
         * renders with the lower bound lo.
         */
        public Color get(int tone) {
            float l = clamp(tone, 0, 100);
            // reduce chroma until in gamut
            float lo = 0, hi = chroma;
            for (int i = 0; i < 20; i++) {
                float mid = (lo + hi) / 2;
                if (isInGamut(l, mid, hue)) lo = mid; else hi = mid;
            }
            return lchToSrgb(l, lo, hue);
        }
    }

    public static final class MonetScheme {
        public final TonalPalette primary;
        public final TonalPalette secondary;
        public final TonalPalette tertiary;
        public final TonalPalette neutral;
        public final TonalPalette neutralVariant;

        private MonetScheme(TonalPalette primary, TonalPalette secondary, TonalPalette tertiary,
                            TonalPalette neutral, TonalPalette neutralVariant) {
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
            this.neutral = neutral;
            this.neutralVariant = neutralVariant;
        }

        /**
         * A null on either side returns the other scheme unchanged, so two nulls give null; t
         * outside 0..1 is clamped before every palette is blended.
         */
        public static MonetScheme lerp(MonetScheme a, MonetScheme b, float t) {
            if (a == null) return b;
            if (b == null) return a;
            t = Math.max(0, Math.min(1, t));
            return new MonetScheme(
                    lerpPalette(a.primary, b.primary, t),
                    lerpPalette(a.secondary, b.secondary, t),
                    lerpPalette(a.tertiary, b.tertiary, t),
                    lerpPalette(a.neutral, b.neutral, t),
                    lerpPalette(a.neutralVariant, b.neutralVariant, t));
        }

        private static TonalPalette lerpPalette(TonalPalette a, TonalPalette b, float t) {
            return new TonalPalette(lerpHue(a.hue, b.hue, t), a.chroma + (b.chroma - a.chroma) * t);
        }

        /**
         * Blends along the shorter arc: d is the signed hue difference folded into -180..180. For
         * a=350, b=10: (-340 % 360 + 540) % 360 - 180 = 20, so t=0.5 gives (350 + 10) % 360 = 0
         * rather than 180.
         */
        private static float lerpHue(float a, float b, float t) {
            float d = ((b - a) % 360f + 540f) % 360f - 180f;
            return ((a + d * t) % 360f + 360f) % 360f;
        }

        /**
         * Each role maps to a fixed tone of one palette, with the on-colour taken at the opposite
         * lightness end, such as tone 40 against 100 or 90 against 10.
         */
        public Color getPrimary() { return primary.get(40); }
        public Color getOnPrimary() { return primary.get(100); }
        public Color getPrimaryContainer() { return primary.get(90); }
        public Color getOnPrimaryContainer() { return primary.get(10); }
        public Color getSecondary() { return secondary.get(40); }
        public Color getOnSecondary() { return secondary.get(100); }
        public Color getTertiary() { return tertiary.get(40); }
        public Color getOnTertiary() { return tertiary.get(100); }
        public Color getSecondaryContainer() { return secondary.get(90); }
        public Color getOnSecondaryContainer() { return secondary.get(10); }
        public Color getSurfaceContainer() { return neutral.get(94); }
        public Color getSurfaceContainerHigh() { return neutral.get(92); }
        public Color getSurfaceContainerHighest() { return neutral.get(90); }
        public Color getOutline() { return neutralVariant.get(50); }
        public Color getOutlineVariant() { return neutralVariant.get(80); }
        public Color getOnBackground() { return neutral.get(10); }
        public Color getSurface() { return neutral.get(99); }
        public Color getOnSurface() { return neutral.get(10); }
        public Color getSurfaceVariant() { return neutralVariant.get(90); }
        public Color getOnSurfaceVariant() { return neutralVariant.get(30); }
    }

    /**
     * Sampling uses a stride of min(width, height) / 48, at least 1, so a 480x360 image is read
     * every 7 pixels in both directions, giving about 69x52 samples.
     */
    public static MonetScheme extractScheme(BufferedImage img) {
        if (img == null) return fallbackScheme();
        int w = img.getWidth(), h = img.getHeight();
        int step = Math.max(1, Math.min(w, h) / 48);

        List<Lch> pixels = new ArrayList<>();
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = img.getRGB(x, y);
                Color c = new Color(rgb);
                Lch lch = srgbToLch(c);
                // skip near-black, near-white, low-chroma pixels
                if (lch.l < 15 || lch.l > 95 || lch.c < 5) continue;
                // Only samples that pass the lightness and chroma filter count, so an all-grey or
                // all-dark image leaves the list empty and yields the fallback scheme.
                pixels.add(lch);
            }
        }
        if (pixels.isEmpty()) return fallbackScheme();

        // Build weighted hue histogram, weight = C * L / 100
        final int BUCKETS = 30; // 12 degrees per bucket
        float[] hueSum = new float[BUCKETS];
        float[] chromaSum = new float[BUCKETS];
        float[] weight = new float[BUCKETS];

        for (Lch p : pixels) {
            float h2 = p.h % 360; if (h2 < 0) h2 += 360;
            // Hue 185 maps to bucket (int)(185 / 360 * 30) = 15; the trailing modulo keeps a value
            // that rounds to 30 inside the array.
            int idx = (int) (h2 / 360 * BUCKETS) % BUCKETS;
            // A pixel with chroma 40 and lightness 50 adds weight 20, so vivid, light pixels
            // dominate; hue and chroma are summed pre-weighted so dividing by weight later gives
            // weighted means.
            float w2 = p.c * (p.l / 100f);
            hueSum[idx] += h2 * w2;
            chromaSum[idx] += p.c * w2;
            weight[idx] += w2;
        }

        // Find dominant bucket (with chroma bonus)
        int bestIdx = 0; float maxW = 0;
        for (int i = 0; i < BUCKETS; i++) {
            float avgChroma = weight[i] > 0 ? chromaSum[i] / weight[i] : 0;
            // The bonus scales a bucket score from 0.8x its weight at zero average chroma up to
            // 1.0x once average chroma reaches 40.
            float bonus = Math.min(1f, avgChroma / 40f);
            float score = weight[i] * (0.8f + 0.2f * bonus);
            if (score > maxW) { maxW = score; bestIdx = i; }
        }
        // When no bucket scores at least 0.1 the image is treated as lacking a usable colour.
        if (maxW < 0.1f) return fallbackScheme();

        float avgHue = hueSum[bestIdx] / weight[bestIdx];
        float avgChroma = chromaSum[bestIdx] / weight[bestIdx];
        // Average chroma is raised to at least 20 so the derived palettes keep visible colour even
        // for muted covers.
        avgChroma = Math.max(20f, avgChroma);

        TonalPalette primary = new TonalPalette(avgHue, avgChroma);
        // Hues above 360 are left as is; lchToSrgb goes through cos and sin, so avgHue + 30
        // renders the same as its value modulo 360.
        TonalPalette secondary = new TonalPalette(avgHue + 30, avgChroma * 0.8f);
        TonalPalette tertiary = new TonalPalette(avgHue + 60, avgChroma * 0.6f);
        // Neutral palettes share the primary hue but cap chroma at 12 and 20, giving tinted greys
        // rather than saturated colours.
        TonalPalette neutral = new TonalPalette(avgHue, Math.min(12f, avgChroma * 0.15f));
        TonalPalette neutralVariant = new TonalPalette(avgHue, Math.min(20f, avgChroma * 0.25f));

        return new MonetScheme(primary, secondary, tertiary, neutral, neutralVariant);
    }

    // convenience: return just primary color
    public static Color extract(BufferedImage img) {
        return extractScheme(img).getPrimary();
    }

    // convenience: dim a color by reducing tone and alpha
    public static Color dim(Color c, float alphaNorm) {
        Lch lch = srgbToLch(c);
        // The colour keeps its LCh hue and 60% of its chroma, and is re-rendered at tone 20.
        TonalPalette palette = new TonalPalette(lch.h, lch.c * 0.6f);
        int rgb = palette.get(20).getRGB();
        // An alphaNorm of 0.5 gives (int) 127.5 = 127; values outside 0..1 are clamped first.
        int alpha = (int) (255f * clamp(alphaNorm, 0f, 1f));
        // palette.get returns an opaque colour, so its packed RGB is split into channels and
        // rebuilt with the computed alpha.
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }

    // ── CIE LCh color science ──

    private static final float D65_X = 95.047f, D65_Y = 100.00f, D65_Z = 108.883f;

    private static Lch srgbToLch(Color c) {
        float[] xyz = srgbToXyz(c);
        float[] lab = xyzToLab(xyz);
        return labToLch(lab);
    }

    private static Color lchToSrgb(float l, float c, float h) {
        float rad = (float) Math.toRadians(h);
        float a = (float) (c * Math.cos(rad));
        float b = (float) (c * Math.sin(rad));
        float[] xyz = labToXyz(new float[]{l, a, b});
        return xyzToSrgb(xyz);
    }

    /**
     * Channels are linearised from sRGB gamma before the matrix, and the result is scaled to
     * 0..100 to match the D65 white-point constants.
     */
    private static float[] srgbToXyz(Color c) {
        float r = linearize(c.getRed() / 255f);
        float g = linearize(c.getGreen() / 255f);
        float b = linearize(c.getBlue() / 255f);
        float x = 0.4124f * r + 0.3576f * g + 0.1805f * b;
        float y = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        float z = 0.0193f * r + 0.1192f * g + 0.9505f * b;
        return new float[]{x * 100, y * 100, z * 100};
    }

    private static float[] xyzToLab(float[] xyz) {
        // Dividing by the white point makes white land at 1.0 on each axis before the cube-root
        // step, which puts white at L* = 100.
        float x = xyz[0] / D65_X, y = xyz[1] / D65_Y, z = xyz[2] / D65_Z;
        float fx = f(x), fy = f(y), fz = f(z);
        float l = 116 * fy - 16, a = 500 * (fx - fy), b = 200 * (fy - fz);
        return new float[]{l, a, b};
    }

    private static Lch labToLch(float[] lab) {
        float l = lab[0], a = lab[1], b = lab[2];
        float c = (float) Math.sqrt(a * a + b * b);
        // atan2 returns -180..180 degrees; adding 360 to negative values keeps hue in 0..360,
        // which the histogram bucketing relies on.
        float h = (float) Math.toDegrees(Math.atan2(b, a));
        if (h < 0) h += 360;
        return new Lch(l, c, h);
    }

    private static float[] labToXyz(float[] lab) {
        float l = lab[0], a = lab[1], b = lab[2];
        float fy = (l + 16) / 116;
        float fx = fy + a / 500;
        float fz = fy - b / 200;
        float x = D65_X * invF(fx), y = D65_Y * invF(fy), z = D65_Z * invF(fz);
        return new float[]{x, y, z};
    }

    private static Color xyzToSrgb(float[] xyz) {
        float x = xyz[0] / 100, y = xyz[1] / 100, z = xyz[2] / 100;
        float r = 3.2406f * x - 1.5372f * y - 0.4986f * z;
        float g = -0.9689f * x + 1.8758f * y + 0.0415f * z;
        float b = 0.0557f * x - 0.2040f * y + 1.0570f * z;
        // Channels are truncated rather than rounded, then clamped to 0..255, so out-of-range
        // linear values become 0 or 255.
        int ri = clamp255((int) (delinearize(r) * 255));
        int gi = clamp255((int) (delinearize(g) * 255));
        int bi = clamp255((int) (delinearize(b) * 255));
        return new Color(ri, gi, bi);
    }

    private static float linearize(float v) { return v <= 0.04045f ? v / 12.92f : (float) Math.pow((v + 0.055) / 1.055, 2.4); }
    private static float delinearize(float v) { return v <= 0.0031308f ? v * 12.92f : (float) (1.055 * Math.pow(v, 1 / 2.4) - 0.055); }
    /**
     * Below the 0.008856 threshold a linear segment replaces the cube root so very dark values map
     * smoothly; invF inverts the same split by testing the cubed value.
     */
    private static float f(float t) { return t > 0.008856f ? (float) Math.pow(t, 1.0 / 3) : 7.787f * t + 16f / 116; }
    private static float invF(float t) { float t3 = t * t * t; return t3 > 0.008856f ? t3 : (t - 16f / 116) / 7.787f; }

    private static boolean isInGamut(float l, float c, float h) {
        try {
            lchToSrgb(l, c, h);
            return true;
        } catch (Exception e) { return false; }
    }

    private static int clamp255(int v) { return Math.max(0, Math.min(255, v)); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Used for a null image, an image with no qualifying pixels, or a dominant bucket scoring
     * under 0.1; all five palettes use fixed hues and chromas.
     */
    private static MonetScheme fallbackScheme() {
        TonalPalette primary = new TonalPalette(260, 45);
        TonalPalette secondary = new TonalPalette(290, 35);
        TonalPalette tertiary = new TonalPalette(320, 25);
        TonalPalette neutral = new TonalPalette(260, 8);
        TonalPalette neutralVariant = new TonalPalette(260, 15);
        return new MonetScheme(primary, secondary, tertiary, neutral, neutralVariant);
    }
}
