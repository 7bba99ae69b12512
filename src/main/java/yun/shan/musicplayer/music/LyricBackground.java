package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;

import net.minecraft.client.renderer.GameRenderer;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.render.PostProcessing;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * Backdrop of the full-screen lyric views: copies of the cover turning slowly, blurred, swelling
 * and brightening with the beat. With no cover, the same layers carry a Monet-scheme gradient.
 * The turning layers spill past the area's edges; the views pass the whole screen.
 */
public final class LyricBackground {

    // {size factor, alpha, turn speed (deg/s), start angle (deg), orbit radius (of the short side)}
    private static final float[][] LAYERS = {
            {1.00f, 1.00f, 3f, 0f, 0f},
            {0.80f, 0.55f, -5f, 120f, 0.20f},
            {0.65f, 0.45f, 7f, 240f, 0.25f}};

    private final MusicPlayerGui gui;

    public LyricBackground(MusicPlayerGui gui) {
        this.gui = gui;
    }

    public void draw(float x, float y, float w, float h, long nanoTime, float beat) {
        int tex = gui.coverTexId;
        CoverColorExtractor.MonetScheme s = MusicPlayerGui.monetScheme;
        // With a cover, the vertex colours are white, so the texture shows only shaded. Without
        // one, four scheme tones at the corners blend into a gradient.
        Color[] col = tex > 0 ? new Color[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE}
                : new Color[]{s.primary.get(40), s.secondary.get(30), s.tertiary.get(35), s.primary.get(25)};
        // seconds as a double: nanoTime is large, and a float would step visibly
        double t = nanoTime / 1e9;
        float cx = x + w / 2f, cy = y + h / 2f, m = Math.min(w, h);
        // The first layer is the diagonal wide, so it covers the area at any angle.
        float d = (float) Math.hypot(w, h) * (1.05f + 0.06f * beat);
        // Colour channels are scaled to 70 % at beat 0 and reach full at beat 1.
        float shade = 0.70f + 0.30f * beat;
        for (float[] l : LAYERS) {
            // All layers orbit together at 0.15 rad/s, spread apart by their start angles. The
            // first layer's orbit radius is 0, so it stays centred.
            double orbit = t * 0.15 + Math.toRadians(l[3]);
            int[] c = new int[4];
            for (int i = 0; i < 4; i++) c[i] = argb(col[i], shade, l[1]);
            // The angle is reduced mod 360 in double before the float cast, so it keeps its
            // precision however large t grows.
            square(cx + (float) Math.cos(orbit) * l[4] * m, cy + (float) Math.sin(orbit) * l[4] * m,
                    d * l[0], (float) ((t * l[2] + l[3]) % 360.0), tex, c);
        }
        // This runs after the layers are drawn, so the blur applies to them.
        if (MusicSettings.blur) PostProcessing.blurBehind(() -> RenderUtil.drawRect(x, y, w, h, 0xFFFFFFFF), 4, 3f);
    }

    /** A square of side s centred at (cx, cy), turned by deg: the cover when tex > 0, else corner colours. */
    private static void square(float cx, float cy, float s, float deg, int tex, int[] c) {
        // This must stay paired with the popMatrix at the end of the method.
        RenderUtil.pushRotate(cx, cy, deg);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferBuilder b;
        if (tex > 0) {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, tex);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        } else {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }
        float h = s / 2f;
        // corners top-left, bottom-left, bottom-right, top-right with their UVs
        float[][] p = {{-h, -h, 0, 0}, {-h, h, 0, 1}, {h, h, 1, 1}, {h, -h, 1, 0}};
        for (int i = 0; i < 4; i++) {
            if (tex > 0) b.addVertex(cx + p[i][0], cy + p[i][1], 0f).setUv(p[i][2], p[i][3]).setColor(c[i]);
            else b.addVertex(cx + p[i][0], cy + p[i][1], 0f).setColor(c[i]);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderUtil.popMatrix();
    }

    private static int argb(Color c, float shade, float a) {
        // The layer alpha goes straight to the top byte, e.g. 0.55 gives 140.
        return Math.round(255f * a) << 24 | Math.round(c.getRed() * shade) << 16
                | Math.round(c.getGreen() * shade) << 8 | Math.round(c.getBlue() * shade);
    }
}
