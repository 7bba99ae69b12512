package yun.shan.musicplayer.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Renders lyric text to an offscreen FBO, runs it through a 2-pass separable
 * blur, then composites the sharp and blurred versions onto the main
 * framebuffer.
 */
public final class LyricBlurFbo {

    private LyricBlurFbo() {
    }

    private static final ShaderUtil blur = new ShaderUtil("lyricBlur.frag");
    private static final ShaderUtil composite = new ShaderUtil("lyricBlurComposite.frag");

    /** Sharp scene target; receives glyphs between begin() and blurAndComposite(). */
    private static RenderTarget sharp;
    /** Scratch target for the first (horizontal) blur pass. */
    private static RenderTarget scratch;
    /** Output of the second (vertical) blur pass. */
    private static RenderTarget blurred;

    private static int lastW = -1, lastH = -1;
    /** Stencil state found by begin(), restored by blurAndComposite(). */
    private static boolean stencilWas;

    /**
     * All three targets are rebuilt together; sharp alone is checked, since they are always
     * created as a set.
     */
    private static void ensure(int w, int h) {
        if (w == lastW && h == lastH && sharp != null) return;
        if (sharp != null) sharp.destroyBuffers();
        if (scratch != null) scratch.destroyBuffers();
        if (blurred != null) blurred.destroyBuffers();
        sharp = mk(w, h);
        scratch = mk(w, h);
        blurred = mk(w, h);
        lastW = w;
        lastH = h;
    }

    private static RenderTarget mk(int w, int h) {
        // useDepth = false — no depth buffer; cleared to transparent black.
        RenderTarget f = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        f.setFilterMode(GL11.GL_LINEAR);
        // A transparent clear keeps empty areas at alpha 0, so the composite adds nothing outside
        // the glyphs.
        f.setClearColor(0f, 0f, 0f, 0f);
        return f;
    }

    /**
     * Sets up the sharp-scene FBO as the current render target. Subsequent
     * {@link yun.shan.musicplayer.font.TrueTypeFont#drawString} calls until
     * {@link #blurAndComposite} accumulate into this FBO — the main scene is
     * untouched.
     */
    public static void begin() {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        ensure(main.width, main.height);

        // The offscreen lyric pass must not be clipped by the stencil test.
        stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);

        sharp.clear(Minecraft.ON_OSX);
        // The sharp target stays bound after return; blurAndComposite must follow or later draws
        // keep landing offscreen.
        sharp.bindWrite(true);
    }

    /**
     * Runs the 2-pass separable blur over whatever was drawn into the
     * sharp FBO since the last {@link #begin()}, then blends the sharp and
     * blurred results onto the main framebuffer. The main FB stays bound on
     * return with scissor + stencil state restored.
     */
    public static void blurAndComposite(float strength, float bandTop, float bandBot, float ramp) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();

        // Scissor would clip the offscreen blur passes; disable it and
        // restore it afterwards.
        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // Blending off so each blur pass replaces its target contents.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        // Pass 1: sharp → scratch (horizontal)
        blurPass(scratch, sharp.getColorTextureId(), 1f, 0f, strength);
        // Pass 2: scratch → blurred (vertical)
        blurPass(blurred, scratch.getColorTextureId(), 0f, 1f, strength);

        // Composite onto the main framebuffer.
        main.bindWrite(true);
        if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
        else GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.enableBlend();
        // Premultiplied-alpha blending.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        composite.initIdentity();
        // The blur texture goes on unit 1 first and unit 0 is selected last, leaving unit 0 active
        // for the sharp texture.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(blurred.getColorTextureId());
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(sharp.getColorTextureId());
        composite.setUniformi("sharpTex", 0);
        composite.setUniformi("blurTex", 1);
        composite.setUniformf("bandTop", bandTop);
        composite.setUniformf("bandBot", bandBot);
        composite.setUniformf("ramp", ramp);
        ShaderUtil.drawFullscreenQuad();
        composite.unload();

        // Reset both texture units to 0 before returning.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();

    }

    private static void blurPass(RenderTarget dst, int srcTex, float dx, float dy, float scale) {
        dst.clear(Minecraft.ON_OSX);
        dst.bindWrite(true);
        blur.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTex);
        blur.setUniformi("inTexture", 0);
        // halfpixel comes from the destination size; all three targets share the main framebuffer
        // size.
        blur.setUniformf("halfpixel", 1f / dst.width, 1f / dst.height);
        blur.setUniformf("dir", dx, dy);
        blur.setUniformf("scale", scale);
        ShaderUtil.drawFullscreenQuad();
        blur.unload();
    }
}
