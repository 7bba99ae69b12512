/*
 * Draws with the mod's helpers into the GL window that Host boots, then checks the results. The
 * first test covers stencil attachments on render targets and the shader cache reset by
 * RoundedUtil.drawRound. The second renders a blurred stripe panel, DiagOverlay, a glass capsule
 * and lyric text into one frame, captures it and samples pixels, using px() for GUI-to-pixel
 * lookup and brightness() for a colour's brightest channel.
 */
package yun.shan.musicplayer.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import standin.Host;
import yun.shan.musicplayer.DiagOverlay;
import yun.shan.musicplayer.font.FontLoaders;

/** The mod's render helpers in the stand-in window (GUI scale 2: a GUI unit is 2 pixels). */
class RenderTest {

    @Test
    void mixinsGiveTargetsStencilBitsAndResetTheShaderCache() {
        Host.boot();
        // The assertion wants a texture on the stencil attachment, which RenderTarget's own
        // createBuffers never attaches, so it has to come from the mod's mixins.
        RenderTarget t = new TextureTarget(64, 64, true, false);
        t.bindWrite(false);
        assertEquals(GL11.GL_TEXTURE, GL30.glGetFramebufferAttachmentParameteri(GL30.GL_FRAMEBUFFER,
                GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE));
        t.destroyBuffers();
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        GameRenderer.getPositionColorShader().apply();
        assertNotEquals(-1, ShaderInstance.lastProgramId);
        RoundedUtil.drawRound(0, 0, 10, 10, 3, Color.WHITE);
        assertEquals(-1, ShaderInstance.lastProgramId);
    }

    private static int px(BufferedImage img, float guiX, float guiY) {
        return img.getRGB((int) (guiX * 2), (int) (guiY * 2)) & 0xFFFFFF;
    }

    private static int brightness(int rgb) {
        // 0x80FF20 gives 255, its green channel.
        return Math.max(rgb >> 16 & 0xFF, Math.max(rgb >> 8 & 0xFF, rgb & 0xFF));
    }

    @Test
    void overlayBlurGlassAndLyricBlurDrawWithLinkedShaders() {
        Host.boot();
        Host.frame();
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        // Stripes 1 unit wide; the left half is blurred behind a rounded mask.
        for (int x = 0; x < 200; x += 2) RenderUtil.drawRect(20 + x, 160, 1, 60, 0xFF000000);
        PostProcessing.blurBehind(() -> RoundedUtil.drawRound(20, 160, 100, 60, 8, Color.WHITE), 3, 2f);
        DiagOverlay.render();
        LiquidGlass.capture();
        LiquidGlass.capsule(250, 240, 120, 40, 1f);
        // A fan whose outline points all coincide has no feather edge to draw.
        assertDoesNotThrow(() -> RenderUtil.fillTriangleFan(5, 5, List.of(5f, 5f, 5f), List.of(5f, 5f, 5f), Color.WHITE));
        // Stencil testing is turned on only so the assertion after blurAndComposite can check it
        // is still enabled.
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        LyricBlurFbo.begin();
        FontLoaders.gsf.get(18f).drawString("清晰 SHARP", 420, 10, 0xFFFFFFFF);
        FontLoaders.gsf.get(18f).drawString("模糊 BLURRED", 420, 300, 0xFFFFFFFF);
        LyricBlurFbo.blurAndComposite(3f, 0f, 0.2f, 0.02f);
        assertTrue(GL11.glIsEnabled(GL11.GL_STENCIL_TEST), "the caller's stencil test is restored");
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        BufferedImage img = Host.capture();
        Host.screenshot(new File("render-test.png"));

        // Blurred stripes are a mid grey, sharp ones stay black and sky coloured.
        assertTrue(Math.abs(px(img, 60, 190) - px(img, 61, 190)) < 0x202020);
        assertEquals(0, px(img, 160, 190));
        // The overlay's dark panel and white glyphs of all four fonts.
        assertTrue(brightness(px(img, 300, 120)) < 40);
        // y 10, 40, 66 and 104 are the four font rows; ten units below each, more than five bright
        // pixels must appear between x 10 and 199.
        for (int y : new int[]{10, 40, 66, 104}) {
            int white = 0;
            for (int x = 10; x < 200; x++) if (brightness(px(img, x, y + 10)) > 200) white++;
            assertTrue(white > 5, "glyphs on row " + y);
        }
        // The glass capsule changes what is behind it.
        assertNotEquals(px(img, 310, 260), px(img, 240, 260));
        // Text in the focus band keeps pure white pixels; text outside it is smeared.
        int sharpMax = 0, blurMax = 0;
        for (int x = 420; x < 520; x++) {
            for (int y = 12; y < 28; y++) sharpMax = Math.max(sharpMax, brightness(px(img, x, y)));
            for (int y = 302; y < 318; y++) blurMax = Math.max(blurMax, brightness(px(img, x, y)));
        }
        assertEquals(255, sharpMax);
        assertTrue(blurMax < 250, "blurred max " + blurMax);

        // Checks GL names 1 to 399, so a shader that failed to compile or a program that failed to
        // link anywhere in the frame fails the test.
        for (int id = 1; id < 400; id++) {
            if (GL20.glIsShader(id)) assertEquals(GL11.GL_TRUE, GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS), "shader " + id);
            if (GL20.glIsProgram(id)) assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(id, GL20.GL_LINK_STATUS), "program " + id);
        }
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }
}
