package yun.shan.musicplayer.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

/**
 * Orchestrates a blur-behind-a-shape pass: builds a mask texture by running a
 * callback that draws the shape, then runs {@link KawaseBlur} over the main
 * framebuffer restricted to that mask.
 */
public final class PostProcessing {

    private PostProcessing() {
    }

    /** Reusable mask target — reallocated only when the framebuffer size changes. */
    private static RenderTarget stencil;

    /**
     * Blurs the main framebuffer with {@code iterations} Kawase levels,
     * restricted to the area filled by whatever {@code drawMask} renders —
     * composited back onto the main FB in place.
     */
    public static void blurBehind(Runnable drawMask, int iterations, float offset) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();

        // The mask is reallocated only when the main framebuffer size differs or on first use.
        if (stencil == null || stencil.width != main.width || stencil.height != main.height) {
            if (stencil != null) stencil.destroyBuffers();
            stencil = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        }
        // Clearing leaves only what drawMask draws this call in the mask.
        stencil.clear(Minecraft.ON_OSX);
        stencil.bindWrite(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderUtil.resetColor();

        // drawMask renders into the mask target, not the main framebuffer, because the mask is
        // bound for writing here.
        drawMask.run();

        // Back to the main framebuffer with the colour reset.
        main.bindWrite(true);
        RenderUtil.resetColor();

        // Must run after main is rebound, since KawaseBlur reads the main colour texture as its
        // source.
        KawaseBlur.render(stencil.getColorTextureId(), iterations, offset);

        RenderUtil.resetColor();
    }
}
