/*
 * Draws AWT-font text in the GUI by caching glyph bitmaps in texture atlas pages. Measuring or
 * drawing a string calls glyph for each code point, which rasterises any unseen character into the
 * newest page's in-memory image and marks that page dirty. drawString then uploads the dirty pages
 * before batching quads, so GL work happens only at draw time. Metrics are kept internally in
 * oversampled pixels and divided by OVERSAMPLE where they leave the class.
 */
package yun.shan.musicplayer.font;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;

import yun.shan.musicplayer.render.RenderUtil;

/**
 * AWT 字体的纹理图集渲染。字形按需逐字光栅化(白色、抗锯齿)到 1024x1024 的纹理页,
 * 以顶点颜色着色的贴图四边形绘制。光栅化用 {@link #OVERSAMPLE} 倍像素,GUI 缩放 2 时
 * 一个纹素正好对一个屏幕像素;对外的尺寸、坐标都是 GUI 单位。
 */
public final class TrueTypeFont {
    /**
     * OVERSAMPLE is the pixels-per-GUI-unit factor used for rasterising, PAGE is the side of a
     * square page in pixels, and PAD is the blank border kept around every glyph.
     */
    private static final int OVERSAMPLE = 2, PAGE = 1024, PAD = 2;

    /** 页内像素矩形 (px, py, w, h);ox/oy 是矩形左上角相对笔位和基线的像素偏移。page = -1 表示空白字符。 */
    private record Glyph(int page, int px, int py, int w, int h, int ox, int oy, float advance) {}

    /** 一张纹理页:图像在内存里逐行填充,变过(dirty)就在下次绘制时整页重新上传。 */
    private static final class Page {
        final BufferedImage img = new BufferedImage(PAGE, PAGE, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        /**
         * tex holds the GL texture handle that is passed back to uploadTexture on each re-upload.
         * x,y is the next free slot in the current shelf row, and rowH is the tallest glyph placed
         * in that row.
         */
        int tex, x, y, rowH;
        boolean dirty;
    }

    private final Font font;
    // 与 Page.g 的设置一致(抗锯齿 + 小数度量),测得的边界才与画出来的像素吻合
    private final FontRenderContext frc = new FontRenderContext(null, true, true);
    /**
     * ascent stays in oversampled pixels because it is used for the baseline; height is already in
     * GUI units.
     */
    private final float ascent, height;
    private final Map<Integer, Glyph> glyphs = new HashMap<>();
    private final List<Page> pages = new ArrayList<>();

    TrueTypeFont(Font base, float size) {
        font = base.deriveFont(size * OVERSAMPLE);
        // The sample mixes Latin descenders and a CJK character, so the line metrics span both
        // scripts.
        LineMetrics lm = font.getLineMetrics("Ag中", frc);
        ascent = lm.getAscent();
        height = (lm.getAscent() + lm.getDescent()) / OVERSAMPLE;
    }

    /** 行高(ascent + descent,不含行距)。 */
    public float getHeight() {
        return height;
    }

    public float getStringWidthF(String text) {
        float w = 0f;
        // Width is the sum of advances with no kerning. Measuring also rasterises any new glyph
        // into the atlas.
        for (int cp : text.codePoints().toArray()) w += glyph(cp).advance;
        return w / OVERSAMPLE;
    }

    public void drawCenteredString(String text, float centreX, float y, int argb) {
        drawString(text, centreX - getStringWidthF(text) / 2f, y, argb);
    }

    /** (x, y) 是文字行的左上角。 */
    public void drawString(String text, float x, float y, int argb) {
        int[] cps = text.codePoints().toArray();
        Glyph[] gs = new Glyph[cps.length];
        // Glyphs are resolved before the upload loop, so characters first seen in this call are
        // already on a dirty page and get uploaded now.
        for (int i = 0; i < cps.length; i++) gs[i] = glyph(cps[i]);
        for (Page p : pages) {
            if (p.dirty) {
                p.tex = RenderUtil.uploadTexture(p.tex, p.img);
                p.dirty = false;
            }
        }
        // Alpha comes straight from the top byte, so 0x00RRGGBB draws invisible text.
        float a = (argb >>> 24) / 255f, r = (argb >> 16 & 0xFF) / 255f;
        float g = (argb >> 8 & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // 基线和每个字形的左边都对齐到整像素,GUI 缩放 2 时纹素与屏幕像素一一对应,不发虚
        int baseline = Math.round(y * OVERSAMPLE + ascent);
        // 每页一个批次
        for (int page = 0; page < pages.size(); page++) {
            BufferBuilder buf = null;
            // The pen restarts at x on every page pass and advances over every glyph, including
            // blank ones and glyphs on other pages, so each glyph lands at the same place
            // whichever page holds it.
            float pen = x * OVERSAMPLE;
            for (Glyph gl : gs) {
                if (gl.page == page) {
                    if (buf == null) buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                    // Only the pen is rounded, because ox and oy are already integers. For
                    // example, pen 101.4 rounds to 101, and with ox −2 this gives x0 = 99 / 2 =
                    // 49.5 GUI units.
                    float x0 = (float) (Math.round(pen) + gl.ox) / OVERSAMPLE, y0 = (float) (baseline + gl.oy) / OVERSAMPLE;
                    float x1 = x0 + (float) gl.w / OVERSAMPLE, y1 = y0 + (float) gl.h / OVERSAMPLE;
                    float u0 = (float) gl.px / PAGE, v0 = (float) gl.py / PAGE;
                    float u1 = (float) (gl.px + gl.w) / PAGE, v1 = (float) (gl.py + gl.h) / PAGE;
                    buf.addVertex(x0, y0, 0f).setUv(u0, v0).setColor(r, g, b, a);
                    buf.addVertex(x0, y1, 0f).setUv(u0, v1).setColor(r, g, b, a);
                    buf.addVertex(x1, y1, 0f).setUv(u1, v1).setColor(r, g, b, a);
                    buf.addVertex(x1, y0, 0f).setUv(u1, v0).setColor(r, g, b, a);
                }
                pen += gl.advance;
            }
            if (buf != null) {
                RenderSystem.setShaderTexture(0, pages.get(page).tex);
                // One draw call per page that holds at least one glyph of this string.
                BufferUploader.drawWithShader(buf.buildOrThrow());
            }
        }
    }

    /** 取字形,没有就光栅化进最后一页(只画到内存图像,不碰 GL)。 */
    private Glyph glyph(int cp) {
        Glyph gl = glyphs.get(cp);
        if (gl != null) return gl;
        String s = Character.toString(cp);
        float advance = (float) font.getStringBounds(s, frc).getWidth();
        // 像素边界相对基线原点;左右上下各留 PAD 像素,抗锯齿边缘与线性过滤不会串到邻字
        Rectangle bounds = font.createGlyphVector(frc, s).getPixelBounds(frc, 0, 0);
        // Whitespace has empty pixel bounds. Page −1 matches no page index, so the glyph is never
        // drawn, but its advance still moves the pen.
        if (bounds.isEmpty()) {
            gl = new Glyph(-1, 0, 0, 0, 0, 0, 0, advance);
        } else {
            int w = bounds.width + 2 * PAD, h = bounds.height + 2 * PAD;
            // Shelf packing: glyphs fill the last page left to right. When a glyph is too wide for
            // the row, the row wraps below its tallest glyph; when it is too tall for the page, a
            // new page starts at (0,0).
            Page p = pages.isEmpty() ? addPage() : pages.get(pages.size() - 1);
            if (p.x + w > PAGE) { p.x = 0; p.y += p.rowH; p.rowH = 0; }
            if (p.y + h > PAGE) p = addPage();
            // This offset puts the top-left ink pixel PAD pixels inside the slot. For example,
            // with bounds.x = 1, bounds.y = −30 and PAD 2, the baseline origin lands at (p.x+1,
            // p.y+32).
            p.g.drawString(s, p.x + PAD - bounds.x, p.y + PAD - bounds.y);
            // The page index is size−1 because p is always the last page. The ox/oy offsets undo
            // the padding, so the ink sits where the font would place it relative to the pen and
            // the baseline.
            gl = new Glyph(pages.size() - 1, p.x, p.y, w, h, bounds.x - PAD, bounds.y - PAD, advance);
            p.x += w;
            p.rowH = Math.max(p.rowH, h);
            p.dirty = true;
        }
        glyphs.put(cp, gl);
        return gl;
    }

    private Page addPage() {
        Page p = new Page();
        p.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        p.g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        p.g.setFont(font);
        // White ink lets the vertex colour set the final colour by multiplication.
        p.g.setColor(Color.WHITE);
        pages.add(p);
        return p;
    }
}
