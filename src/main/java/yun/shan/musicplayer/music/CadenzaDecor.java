package yun.shan.musicplayer.music;

import java.awt.Color;
import java.util.Random;

import yun.shan.musicplayer.render.RoundedUtil;

/**
 * Cadenza's backdrop ornaments: a few soft tinted shapes drifting slowly and swelling with the
 * beat, and small twinkling dots. The layout is seeded, so it is the same every time.
 */
final class CadenzaDecor {

    // {x, y (screen fractions), size (of the short side), aspect, roundness, phase, speed}
    private final float[][] shapes = new float[6][7];
    // {x, y (screen fractions), size, phase, rise speed}
    private final float[][] dots = new float[24][5];

    CadenzaDecor() {
        // A fixed seed gives the same layout every run.
        Random r = new Random(0xCADE7AL);
        for (float[] s : shapes) {
            // Anchors stay 8% away from the left and right edges.
            s[0] = 0.08f + r.nextFloat() * 0.84f;
            s[1] = 0.10f + r.nextFloat() * 0.80f;
            s[2] = 0.14f + r.nextFloat() * 0.16f;
            s[3] = 0.6f + r.nextFloat() * 0.6f;
            s[4] = 0.25f + r.nextFloat() * 0.25f;
            s[5] = r.nextFloat() * 6.283f;
            s[6] = 0.08f + r.nextFloat() * 0.12f;
        }
        for (float[] d : dots) {
            d[0] = r.nextFloat();
            d[1] = r.nextFloat();
            d[2] = 1.5f + r.nextFloat() * 2.5f;
            d[3] = r.nextFloat() * 6.283f;
            d[4] = 0.005f + r.nextFloat() * 0.015f;
        }
    }

    void draw(float scrW, float scrH, float timeSec, float beat, Color shape, Color dot, float alpha) {
        // Below this the shapes would be invisible, so nothing is drawn.
        if (alpha <= 0.01f) return;
        float m = Math.min(scrW, scrH);
        for (float[] s : shapes) {
            // A full beat makes shapes 12% larger.
            float w = s[2] * m * (1f + beat * 0.12f), h = w * s[3];
            // each shape wanders on its own slow Lissajous path around its anchor
            float x = s[0] * scrW + (float) Math.sin(timeSec * s[6] + s[5]) * m * 0.06f - w / 2f;
            float y = s[1] * scrH + (float) Math.cos(timeSec * s[6] * 0.8f + s[5]) * m * 0.05f - h / 2f;
            RoundedUtil.drawRound(x, y, w, h, Math.min(w, h) * s[4], tint(shape, (0.10f + beat * 0.06f) * alpha));
        }
        for (float[] d : dots) {
            // Twinkle runs 0..1 and is squared in the alpha, so dots stay dim most of the time.
            float tw = 0.5f + 0.5f * (float) Math.sin(timeSec * 2.2f + d[3]);
            // dots rise slowly and wrap from the top back to the bottom
            float y = ((d[1] - timeSec * d[4]) % 1f + 1f) % 1f * scrH;
            float sz = d[2] * (1f + beat * 0.3f);
            RoundedUtil.drawRound(d[0] * scrW - sz / 2f, y - sz / 2f, sz, sz, sz / 2f,
                    tint(dot, (0.12f + 0.5f * tw * tw + beat * 0.15f) * alpha));
        }
    }

    private static Color tint(Color c, float a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255f * LyricMath.clamp01(a)));
    }
}
