package yun.shan.musicplayer.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

import yun.shan.musicplayer.font.TrueTypeFont;

/**
 * Additive white glow around the active lyric glyphs.
 *
 * <p><b>Flow:</b> the caller queues each glyph via {@link #queue}; {@link #flush}
 * draws the queue into an offscreen target, downsamples it to quarter
 * resolution, blurs it and adds the result onto the main framebuffer
 * {@value #COMPOSITE_PASSES} times. The queue is consumed by the flush.
 */
public final class LyricGlowFbo {

    private LyricGlowFbo() {
    }

    private static final ShaderUtil blit = new ShaderUtil("blit.frag");
    private static final ShaderUtil blur = new ShaderUtil("lyricBlur.frag");

    /**
     * One queued draw call, kept until flush so all glyphs render into the glow target together.
     */
    private record Glyph(TrueTypeFont font, String text, float x, float y, float alpha) {
    }

    private static final List<Glyph> QUEUE = new ArrayList<>();
    /** Full-resolution target the queued glyphs are drawn into. */
    private static RenderTarget glow;
    /** Half-resolution copy of {@link #glow}. */
    private static RenderTarget half;
    /** Ping-pong blur targets at quarter res. */
    private static RenderTarget q1, q2;
    private static int lastW = -1, lastH = -1;

    /**
     * Queue one glyph for the glow pass. Empty text and nearly transparent
     * glyphs are skipped; alpha is capped at 1.
     */
    public static void queue(TrueTypeFont font, String text, float x, float y, float alpha) {
        // Null or empty text and alpha at or below 0.004 are dropped; that is about 1 of 255 and
        // would round to near zero.
        if (text == null || text.isEmpty() || alpha <= 0.004f) return;
        QUEUE.add(new Glyph(font, text, x, y, Math.min(1f, alpha)));
    }

    private static void ensure(int w, int h) {
        if (w == lastW && h == lastH && glow != null) return;
        if (glow != null) glow.destroyBuffers();
        if (half != null) half.destroyBuffers();
        if (q1 != null) q1.destroyBuffers();
        if (q2 != null) q2.destroyBuffers();
        glow = mk(w, h);
        // Each level is clamped to at least 1 pixel; at 1920x1080 the targets are 960x540 and then
        // 480x270.
        half = mk(Math.max(1, w / 2), Math.max(1, h / 2));
        q1 = mk(Math.max(1, w / 4), Math.max(1, h / 4));
        q2 = mk(Math.max(1, w / 4), Math.max(1, h / 4));
        lastW = w;
        lastH = h;
    }

    private static RenderTarget mk(int w, int h) {
        // No depth buffer; cleared to transparent black.
        RenderTarget f = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        f.setFilterMode(GL11.GL_LINEAR);
        f.setClearColor(0f, 0f, 0f, 0f);
        return f;
    }

    /** How many times the blurred glow is added onto the main framebuffer. */
    private static final int COMPOSITE_PASSES = 2;

    /**
     * Flush the queued glyphs: draw them offscreen, blur them at quarter
     * resolution and add the result {@value #COMPOSITE_PASSES} times onto the
     * main framebuffer. The queue is consumed.
     *
     * @param strength blur scale used by both blur passes.
     */
    public static void flush(float strength) {
        // With an empty queue nothing is touched, not even the GL state or the target allocation.
        if (QUEUE.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        ensure(main.width, main.height);

        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        // The offscreen glyph pass must not be clipped by the stencil test.
        GL11.glDisable(GL11.GL_STENCIL_TEST);

        // 1. Draw the queued glyphs into the glow target.
        glow.clear(Minecraft.ON_OSX);
        glow.bindWrite(true);
        for (Glyph g : QUEUE) {
            // Alpha 0.5 gives round(127.5) = 128, so the colour is 0x80FFFFFF: white with that
            // alpha in the top byte.
            int a = Math.round(255f * g.alpha());
            g.font().drawString(g.text(), g.x(), g.y(), (a << 24) | 0xFFFFFF);
        }

        // Scissor would clip the full-screen downsample and blur quads, so it is off from here
        // until restore.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        // 2. Downsample + build the blurred source in the scene targets.
        copyPass(half, glow.getColorTextureId());
        // The two copies bring the glyphs down to quarter size before blurring, so the blur covers
        // a wider area per texel.
        copyPass(q1, half.getColorTextureId());
        blurPass(q2, q1.getColorTextureId(), 1f, 0f, strength);
        // The vertical pass writes back into q1, so q1 holds the final blurred glow read by the
        // composite.
        blurPass(q1, q2.getColorTextureId(), 0f, 1f, strength);

        // 3. Restore the caller's FBO + state.
        main.bindWrite(true);
        if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
        else GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.enableBlend();
        // 4. Additive blending (ONE, ONE): add the blurred glow onto the
        //    main framebuffer, once per composite pass.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);

        // Each pass adds the same texture again, so two passes double the glow brightness.
        for (int p = 0; p < COMPOSITE_PASSES; p++) {
            blit.initIdentity();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(q1.getColorTextureId());
            blit.setUniformi("inTexture", 0);
            ShaderUtil.drawFullscreenQuad();
            blit.unload();
        }

        GlStateManager._bindTexture(0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // The queue is cleared only after drawing, so glyphs queued during this call would still
        // be drawn.
        QUEUE.clear();
    }

    private static void copyPass(RenderTarget dst, int srcTex) {
        dst.clear(Minecraft.ON_OSX);
        dst.bindWrite(true);
        blit.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTex);
        blit.setUniformi("inTexture", 0);
        ShaderUtil.drawFullscreenQuad();
        blit.unload();
    }

    private static void blurPass(RenderTarget dst, int srcTex, float dx, float dy, float scale) {
        dst.clear(Minecraft.ON_OSX);
        dst.bindWrite(true);
        blur.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTex);
        blur.setUniformi("inTexture", 0);
        blur.setUniformf("halfpixel", 1f / dst.width, 1f / dst.height);
        blur.setUniformf("dir", dx, dy);
        blur.setUniformf("scale", scale);
        ShaderUtil.drawFullscreenQuad();
        blur.unload();
    }
}
