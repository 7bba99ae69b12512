package yun.shan.musicplayer.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Liquid-glass pass: refraction, dispersion (chromatic aberration) and edge
 * highlights, applied to a capsule rect sampled from a background snapshot.
 *
 * <p>This class keeps its own GL state balanced; callers should leave the
 * main framebuffer bound and blending enabled at standard alpha.
 */
public final class LiquidGlass {

    private LiquidGlass() {
    }

    private static final ShaderUtil blit = new ShaderUtil("blit.frag");
    private static final ShaderUtil glass = new ShaderUtil("liquidGlass.frag");

    private static RenderTarget snapshot;
    private static int lastW = -1, lastH = -1;

    /**
     * The snapshot is reallocated only on a size change, or on the first call when it is still
     * null.
     */
    private static void ensure(int w, int h) {
        if (w == lastW && h == lastH && snapshot != null) return;
        if (snapshot != null) snapshot.destroyBuffers();

        snapshot = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        snapshot.setFilterMode(GL11.GL_LINEAR);

        // Trilinear minification so the shader samples the mipmap chain
        // built in capture().
        GlStateManager._bindTexture(snapshot.getColorTextureId());
        // This overrides the LINEAR minification set just above; setFilterMode alone would not
        // sample the mip levels.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR_MIPMAP_LINEAR);
        GlStateManager._bindTexture(0);

        lastW = w;
        lastH = h;
    }

    /**
     * Snapshots the current main framebuffer into the glass's own texture.
     * Also builds the mipmap chain so the shader's blur/refraction reads
     * filtered samples at larger radii. The main framebuffer remains bound
     * on exit with scissor and stencil restored to the caller's state.
     */
    public static void capture() {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width, h = main.height;

        ensure(w, h);

        // Scissor and stencil are saved and disabled so the full-screen copy is never clipped;
        // only what was enabled gets turned back on.
        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        // capture() must run before capsule(), since capsule() reads snapshot and it is null until
        // ensure() first runs.
        snapshot.clear(Minecraft.ON_OSX);
        snapshot.bindWrite(true);
        blit.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(main.getColorTextureId());
        blit.setUniformi("inTexture", 0);
        ShaderUtil.drawFullscreenQuad();
        blit.unload();

        // Build mipmaps so the LINEAR_MIPMAP_LINEAR texture filter actually
        // samples the smoothed levels instead of snapping to the base level.
        // glGenerateMipmap operates on the *bound* GL_TEXTURE_2D, NOT on the
        // FBO — so it must be called after re-binding the texture directly.
        GlStateManager._bindTexture(snapshot.getColorTextureId());
        // Mipmaps have to be rebuilt on every capture; otherwise the lower levels hold an older
        // frame.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._bindTexture(0);

        // Restore the caller's main framebuffer and state.
        main.bindWrite(true);
        if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
        // Blend and depth test end enabled with the default blend function whatever they were on
        // entry.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Draws one glass capsule over {@code (x, y, w, h)} in GUI pixels.
     *
     * @param alpha overall opacity of the capsule overlay (0–1).
     */
    public static void capsule(float x, float y, float w, float h, float alpha) {
        // The cursor is placed at -100000 in GUI pixels, far outside any capsule, with no glow,
        // hover or press.
        capsule(x, y, w, h, alpha, -100000f, -100000f, 0f, 0f, 0f);
    }

    /**
     * Draws one glass capsule with cursor-driven refraction and highlight.
     * {@code mx/my} are GUI pixels; pass {@code -100000} to keep the cursor
     * far away.
     *
     * @param mx       cursor x in GUI pixels.
     * @param my       cursor y in GUI pixels.
     * @param mouseAmt 0..1 glow intensity around cursor.
     * @param hover    0..1 hover state — strengthens refraction and highlight.
     * @param press    0..1 press state — strengthens refraction and highlight.
     */
    public static void capsule(float x, float y, float w, float h, float alpha,
                               float mx, float my, float mouseAmt,
                               float hover, float press) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // GUI coordinates are scaled into framebuffer pixels; at GUI scale 2 a capsule at x = 10,
        // w = 40 gets centre 60 and half-width 40.
        float dpr = (float) mc.getWindow().getGuiScale();
        float fbW = main.width;
        float fbH = main.height;

        float cx = (x + w / 2f) * dpr;
        float cy = (y + h / 2f) * dpr;
        float hx = (w / 2f) * dpr;
        float hy = (h / 2f) * dpr;

        // Refraction grows with hover and press.
        float refractPx = (14f + hover * 6f + press * 10f) * dpr;
        // Highlight brightens subtly with hover/press.
        float hlAmt = 1.5f + hover * 0.9f + press * 0.5f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        glass.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(snapshot.getColorTextureId());
        glass.setUniformi("uTex", 0);
        // The snapshot has the main target's size, so the resolution and texture size are the same
        // values.
        glass.setUniformf("uRes", fbW, fbH);
        glass.setUniformf("uTexSize", fbW, fbH);
        // Full-screen quad; uBlob is the capsule centre and half-size in
        // framebuffer pixels.
        glass.setUniformf("uBlob", cx, cy, hx, hy);
        glass.setUniformf("uHeight", 18f * dpr);
        glass.setUniformf("uRefract", refractPx);
        glass.setUniformf("uHlAmt", hlAmt);
        glass.setUniformf("uAb", 0.12f);
        glass.setUniformf("uDpr", dpr);
        glass.setUniformf("uTint", 0.5f);
        glass.setUniformf("uAlpha", alpha);
        // Cursor position is scaled by the same factor as the capsule so both are in framebuffer
        // pixels.
        glass.setUniformf("uMouse", mx * dpr, my * dpr);
        glass.setUniformf("uMouseAmt", mouseAmt);

        ShaderUtil.drawFullscreenQuad();
        glass.unload();
        GlStateManager._bindTexture(0);
        RenderSystem.enableDepthTest();
    }
}
