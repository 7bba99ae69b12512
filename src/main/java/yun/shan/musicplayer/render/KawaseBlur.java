/*
 * Blurs the main framebuffer with a Kawase chain and draws the result back over it, with a mask
 * texture passed to the last step. render first builds or reuses a static pyramid of
 * linear-filtered targets, then downsamples level by level and upsamples back up. The final
 * upsample into full-size level 0 also reads the mask on texture unit 4, and level 0 is then
 * blended onto the main framebuffer. The pyramid and its size and iteration cache persist across
 * calls and are rebuilt only when either changes.
 */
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

public final class KawaseBlur {

    private KawaseBlur() {
    }

    private static final ShaderUtil kawaseDown = new ShaderUtil("kawaseDown.frag");
    private static final ShaderUtil kawaseUp = new ShaderUtil("kawaseUp.frag");
    private static final ShaderUtil blit = new ShaderUtil("blit.frag");

    /**
     * Index 0 is full size and index i is the framebuffer size divided by 2^i; for example,
     * 1920x1080 with 3 iterations gives 960x540, 480x270 and 240x135.
     */
    private static final List<RenderTarget> pyramid = new ArrayList<>();
    /**
     * A value of -1 never matches a real size or a clamped count, so the first render always
     * builds the pyramid.
     */
    private static int currentIterations = -1;
    private static int lastW = -1, lastH = -1;

    /**
     * One blur pass into {@code dst}, reading {@code srcTexture}.
     */
    private static void renderPass(RenderTarget dst, int srcTexture, ShaderUtil sh, float offset) {
        dst.clear(Minecraft.ON_OSX);
        dst.bindWrite(true);
        sh.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTexture);
        sh.setUniformi("inTexture", 0);
        sh.setUniformi("check", 0);
        sh.setUniformf("offset", offset, offset);
        // halfpixel comes from the destination's size, not the source's.
        sh.setUniformf("halfpixel", 1.0f / dst.width, 1.0f / dst.height);
        ShaderUtil.drawFullscreenQuad();
        sh.unload();
    }

    private static void initTargets(int iterations, int w, int h) {
        // Frees the old GPU buffers before reallocating, so a resize does not leak them.
        for (RenderTarget rt : pyramid) rt.destroyBuffers();
        pyramid.clear();

        RenderTarget t0 = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        t0.setFilterMode(GL11.GL_LINEAR);
        pyramid.add(t0);

        for (int i = 1; i <= iterations; i++) {
            // The quotient is truncated and clamped to at least 1, so very small windows still get
            // valid targets.
            int sw = Math.max(1, (int) (w / Math.pow(2, i)));
            int sh = Math.max(1, (int) (h / Math.pow(2, i)));
            RenderTarget rt = new TextureTarget(sw, sh, false, Minecraft.ON_OSX);
            rt.setFilterMode(GL11.GL_LINEAR);
            pyramid.add(rt);
        }
    }

    public static void render(int stencilTexture, int iterations, float offset) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();

        int w = main.width;
        int h = main.height;
        // At least one iteration is needed because pyramid.get(1) is always read.
        iterations = Math.max(1, iterations);

        if (currentIterations != iterations || lastW != w || lastH != h) {
            initTargets(iterations, w, h);
            currentIterations = iterations;
            lastW = w;
            lastH = h;
        }

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        // With 3 iterations, the down passes write levels 1, 2 and 3, the up loop writes 3→2 and
        // 2→1, and the masked pass writes 1→0.
        renderPass(pyramid.get(1), main.getColorTextureId(), kawaseDown, offset);
        for (int i = 1; i < iterations; i++) {
            renderPass(pyramid.get(i + 1), pyramid.get(i).getColorTextureId(), kawaseDown, offset);
        }

        // With 1 iteration this loop does not run, and the masked pass reads level 1 straight
        // away.
        for (int i = iterations; i > 1; i--) {
            renderPass(pyramid.get(i - 1), pyramid.get(i).getColorTextureId(), kawaseUp, offset);
        }

        // Final upsample into the full-size target, masked by the stencil
        // texture on unit 4 (kawaseUp's textureToCheck).
        RenderTarget out = pyramid.get(0);
        out.clear(Minecraft.ON_OSX);
        out.bindWrite(true);
        kawaseUp.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(stencilTexture);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(pyramid.get(1).getColorTextureId());
        kawaseUp.setUniformi("inTexture", 0);
        kawaseUp.setUniformi("textureToCheck", 4);
        kawaseUp.setUniformi("check", 1);
        kawaseUp.setUniformf("offset", offset, offset);
        kawaseUp.setUniformf("halfpixel", 1.0f / out.width, 1.0f / out.height);
        ShaderUtil.drawFullscreenQuad();
        kawaseUp.unload();
        main.bindWrite(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();


        // Fullscreen quad blit of the blurred target back into the main framebuffer.
        blit.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(out.getColorTextureId());
        blit.setUniformi("inTexture", 0);
        ShaderUtil.drawFullscreenQuad();
        blit.unload();

        // Unbinds units 0 and 4 so the mask texture does not stay bound, and leaves unit 0 active.
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.enableDepthTest();
    }
}
