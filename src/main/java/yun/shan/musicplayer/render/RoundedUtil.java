/*
 * Draws rounded shapes by running a fragment shader over a plain quad: filled squircle rectangles,
 * outlines, rounded images, four-corner gradients and a wavy progress bar. Each draw enables
 * blending, binds one of five shared ShaderUtil programs with init, sets its uniforms, draws
 * through ShaderUtil.drawQuads and releases the program with unload. Quad geometry stays in GUI
 * units, while uniforms are given in framebuffer pixels via pixelScale; for the rectangle shaders
 * Y is measured from the bottom.
 */
package yun.shan.musicplayer.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL13;

import yun.shan.musicplayer.MusicSettings;

/**
 * 圆角 shader 渲染：squircle 圆角 / 边框 / 图像圆角 / 波动进度条 / 渐变圆角。
 * 坐标系为 GUI 坐标（会乘以 GUI scale 映射到像素，并翻转 Y）。
 */
public final class RoundedUtil {

    /**
     * Built in static initializers, so the first use of this class compiles and links all five
     * programs and needs a current GL context at that point.
     */
    private static final ShaderUtil squircleShader    = new ShaderUtil("squircle.frag");
    private static final ShaderUtil outlineShader     = new ShaderUtil("squircleOutline.frag");
    private static final ShaderUtil wavyShader        = new ShaderUtil("wavyProgress.frag");
    private static final ShaderUtil roundedTexShader  = new ShaderUtil("roundRectTexture.frag");
    private static final ShaderUtil gradientShader    = new ShaderUtil("roundedRectGradient.frag");

    private RoundedUtil() {}

    /** 像素缩放（跟随 GUI scale 或使用固定值），用于把 GUI 坐标换算为像素坐标。 */
    private static float pixelScale() {
        Window window = Minecraft.getInstance().getWindow();
        return MusicSettings.followGuiScale ? (float) window.getGuiScale() : MusicSettings.fixedGuiScale;
    }

    /**
     * Sets the uniforms shared by the rectangle shaders: location is the rectangle's bottom-left
     * corner in framebuffer pixels counted from the bottom, rectSize is its pixel size and radius
     * is the scaled corner radius. Example: x=10, y=20, w=100, h=40, scale 2 and framebuffer
     * height 1080 give location (20, 960) and rectSize (200, 80). It must run after init, since
     * uniforms go to the program in use, and it sets nothing for empty sizes or a zero-height
     * framebuffer.
     */
    private static void setupUniforms(float x, float y, float w, float h, float radius, ShaderUtil sh) {
        Window window = Minecraft.getInstance().getWindow();
        float s = pixelScale();
        int fbH = window.getHeight();
        if (w <= 0 || h <= 0 || fbH <= 0) return;
        sh.setUniformf("location", x * s, fbH - (h + y) * s);
        sh.setUniformf("rectSize", w * s, h * s);
        sh.setUniformf("radius", radius * s);
    }

    public static void drawRound(float x, float y, float w, float h, float radius, float power, Color color) {
        if (w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        squircleShader.init();
        setupUniforms(x, y, w, h, radius, squircleShader);
        squircleShader.setUniformf("power", power);
        squircleShader.setUniformf("color",
                color.getRed() / 255f, color.getGreen() / 255f,
                color.getBlue() / 255f, color.getAlpha() / 255f);
        // The quad is 2 GUI units larger than the shape on every side, so fragments just beyond
        // its edge also reach the shader.
        ShaderUtil.drawQuads(x - 2, y - 2, w + 4, h + 4);
        squircleShader.unload();
    }

    public static void drawRound(float x, float y, float w, float h, float radius, Color color) {
        // 2.2 is the default power, the same value drawRoundOutline and drawGradientRound use.
        drawRound(x, y, w, h, radius, 2.2f, color);
    }

    /**
     * 波动进度条：在包围进度条的小矩形 quad 上由 shader 绘制。
     */
    public static void drawWavyProgress(float x, float cy, float w, float thickness,
                                        float activeStart, float activeEnd,
                                        float trackStart, float trackEnd,
                                        float stopCx, float stopR,
                                        float amp, float waveK, float phase,
                                        Color activeColor, Color trackColor) {
        if (w <= 0 || thickness <= 0) return;
        float scale = pixelScale();
        float halfThick = thickness / 2f;
        // The quad is a box around the bar: pad covers half the thickness, the wave amplitude and
        // 2 spare units on every side. Example: thickness 4 and amp 3 give halfThick 2 and pad 7,
        // so a bar at x=50, width 100 and centre cy=30 uses the quad (43, 23, 114, 14).
        float pad = halfThick + Math.abs(amp) + 2f;
        float qx = x - pad;
        float qy = cy - pad;
        float qw = w + pad * 2f;
        float qh = pad * 2f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        wavyShader.init();
        // Lengths are multiplied by the scale to become pixels, while waveK is divided by it, so a
        // value per GUI unit becomes a value per pixel. centerY is the bar centre's offset from
        // the quad's top edge, which equals pad.
        wavyShader.setUniformf("rectSize", qw * scale, qh * scale);
        wavyShader.setUniformf("halfThick", halfThick * scale);
        wavyShader.setUniformf("centerY", (cy - qy) * scale);
        wavyShader.setUniformf("amp", amp * scale);
        wavyShader.setUniformf("waveK", waveK / scale);
        wavyShader.setUniformf("phase", phase * scale);

        // 所有 X 坐标都转换为 quad 内 px
        wavyShader.setUniformf("activeStart", (activeStart - qx) * scale);
        wavyShader.setUniformf("activeEnd",   (activeEnd   - qx) * scale);
        wavyShader.setUniformf("trackStart",  (trackStart  - qx) * scale);
        wavyShader.setUniformf("trackEnd",    (trackEnd    - qx) * scale);
        wavyShader.setUniformf("stopCx",      (stopCx      - qx) * scale);
        // stopR is a length, not a position, so it is scaled without subtracting qx.
        wavyShader.setUniformf("stopR",       stopR * scale);

        wavyShader.setUniformf("activeColor",
                activeColor.getRed() / 255f, activeColor.getGreen() / 255f,
                activeColor.getBlue() / 255f, activeColor.getAlpha() / 255f);
        wavyShader.setUniformf("trackColor",
                trackColor.getRed() / 255f, trackColor.getGreen() / 255f,
                trackColor.getBlue() / 255f, trackColor.getAlpha() / 255f);

        // No location uniform is set for this shader; every position passed above is relative to
        // this quad's left or top edge.
        ShaderUtil.drawQuads(qx, qy, qw, qh);
        wavyShader.unload();
    }

    public static void drawRoundOutline(float x, float y, float w, float h, float radius,
                                        float outlineWidth, Color color) {
        drawRoundOutline(x, y, w, h, radius, 2.2f, outlineWidth, color);
    }

    public static void drawRoundOutline(float x, float y, float w, float h, float radius, float power,
                                        float outlineWidth, Color color) {
        if (w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        outlineShader.init();
        setupUniforms(x, y, w, h, radius, outlineShader);
        outlineShader.setUniformf("power", power);
        // outlineWidth is scaled here because setupUniforms only scales location, size and radius.
        outlineShader.setUniformf("outlineWidth", outlineWidth * pixelScale());
        outlineShader.setUniformf("color",
                color.getRed() / 255f, color.getGreen() / 255f,
                color.getBlue() / 255f, color.getAlpha() / 255f);
        ShaderUtil.drawQuads(x - 2, y - 2, w + 4, h + 4);
        outlineShader.unload();
    }

    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius) {
        drawRoundImage(texId, x, y, w, h, radius, 1f);
    }

    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius, float alpha) {
        if (w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The texture goes on unit 0, and the sampler uniform textureIn is pointed at that same
        // unit.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(texId);
        roundedTexShader.init();
        setupUniforms(x, y, w, h, radius, roundedTexShader);
        roundedTexShader.setUniformi("textureIn", 0);
        // alpha is clamped to [0, 1]; e.g. 1.5 becomes 1 and -0.2 becomes 0.
        roundedTexShader.setUniformf("alpha", Math.max(0f, Math.min(1f, alpha)));
        // This quad has no 2-unit margin, so the image covers only x, y, w, h.
        ShaderUtil.drawQuads(x, y, w, h);
        roundedTexShader.unload();
        GlStateManager._bindTexture(0);
    }

    /**
     * Corner colors arrive as top-left, bottom-left, top-right, bottom-right, which differs from
     * the order of the uniforms below; each color still goes to the uniform named for its corner.
     */
    public static void drawGradientRound(float x, float y, float w, float h, float radius,
                                         Color tl, Color bl, Color tr, Color br) {
        if (w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gradientShader.init();
        setupUniforms(x, y, w, h, radius, gradientShader);
        gradientShader.setUniformf("colorTL", tl.getRed() / 255f, tl.getGreen() / 255f,
                tl.getBlue() / 255f, tl.getAlpha() / 255f);
        gradientShader.setUniformf("colorTR", tr.getRed() / 255f, tr.getGreen() / 255f,
                tr.getBlue() / 255f, tr.getAlpha() / 255f);
        gradientShader.setUniformf("colorBL", bl.getRed() / 255f, bl.getGreen() / 255f,
                bl.getBlue() / 255f, bl.getAlpha() / 255f);
        gradientShader.setUniformf("colorBR", br.getRed() / 255f, br.getGreen() / 255f,
                br.getBlue() / 255f, br.getAlpha() / 255f);
        // power is fixed at 2.2 here, with no overload to change it.
        gradientShader.setUniformf("power", 2.2f);
        ShaderUtil.drawQuads(x - 2, y - 2, w + 4, h + 4);
        gradientShader.unload();
    }
}
