/*
 * Static helpers for GUI drawing through Minecraft's render system: scissor clipping from GUI
 * coordinates, flat rectangles, feathered triangle fans, model-view rotation, and texture upload
 * from images. The scissor helpers use the same scale choice as RoundedUtil to turn GUI units into
 * framebuffer pixels: the window's GUI scale when MusicSettings.followGuiScale is set, otherwise
 * MusicSettings.fixedGuiScale. loadTexture caches one GL id per resource path and hands decoding
 * results to uploadTexture, which converts Java ARGB pixels to RGBA bytes. All calls issue GL
 * commands, so they need a current GL context.
 */
package yun.shan.musicplayer.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.lwjgl.opengl.GL11;

import yun.shan.musicplayer.MusicSettings;

/**
 * 渲染工具类：scissor、矩形、三角扇、贴图加载。
 */
public final class RenderUtil {

    private RenderUtil() {}

    /**
     * Enables scissoring for a GUI-space rectangle. GL counts the scissor box from the
     * framebuffer's bottom-left corner, so the rectangle's lower edge y+h is flipped against the
     * framebuffer height. Example: scale 2, height 1080, y=10, h=20 gives a box bottom at 1080 -
     * 60 = 1020 and a height of 40 pixels. Negative sizes are clamped to 0. Pair each call with
     * scissorEnd.
     */
    public static void scissorStart(float x, float y, float w, float h) {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        int fbH = window.getHeight();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        double s = MusicSettings.followGuiScale ? window.getGuiScale() : MusicSettings.fixedGuiScale;
        int sw = Math.max(0, (int) (w * s));
        int sh = Math.max(0, (int) (h * s));
        GL11.glScissor((int) (x * s), fbH - (int) ((y + h) * s), sw, sh);
    }

    /**
     * Turns scissoring off entirely. Regions do not nest, so an outer region is also gone after an
     * inner scissorEnd.
     */
    public static void scissorEnd() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** 由左右边界定义 scissor。 */
    public static void scissorStartLR(float xLeft, float xRight, float y, float h) {
        // Uses the same Y flip as scissorStart, but the width comes from two edges. When xRight
        // scales below xLeft the width becomes 0 instead of negative; the height is not clamped.
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        int fbH = window.getHeight();
        double s = MusicSettings.followGuiScale ? window.getGuiScale() : MusicSettings.fixedGuiScale;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        int l = (int) (xLeft * s);
        int r = (int) (xRight * s);
        if (r < l) r = l;
        GL11.glScissor(l, fbH - (int) ((y + h) * s), r - l, (int) (h * s));
    }

    public static void drawRect(float x, float y, float w, float h, int color) {
        // Unpacks an ARGB int into 0-1 channels; e.g. 0x80FF0000 gives red with alpha 128/255,
        // about 0.5.
        float a = (color >> 24 & 0xFF) / 255.0F;
        float r = (color >> 16 & 0xFF) / 255.0F;
        float g = (color >> 8 & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        // An alpha byte of 0 is read as fully opaque, so plain 0xRRGGBB values draw solid, and a
        // fully transparent rectangle cannot be drawn here.
        if (a == 0.0F) a = 1.0F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The shader color is reset to white so a tint left by earlier drawing does not multiply
        // the vertex colors.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        buf.addVertex(x, y, 0f).setColor(r, g, b, a);
        buf.addVertex(x, y + h, 0f).setColor(r, g, b, a);
        buf.addVertex(x + w, y + h, 0f).setColor(r, g, b, a);
        buf.addVertex(x + w, y, 0f).setColor(r, g, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    public static void resetColor() {
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /**
     * Rotates later drawing about (cx, cy) by moving that point to the origin, rotating about Z
     * and moving back. It pushes a matrix, so each call needs a matching popMatrix;
     * applyModelViewMatrix makes the change visible to shaders.
     */
    public static void pushRotate(float cx, float cy, float degrees) {
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().translate(cx, cy, 0f);
        RenderSystem.getModelViewStack().rotateAround(Axis.ZP.rotationDegrees(degrees), 0f, 0f, 0f);
        RenderSystem.getModelViewStack().translate(-cx, -cy, 0f);
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Undoes one pushRotate and re-applies the restored matrix.
     */
    public static void popMatrix() {
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** 三角扇：中心 + xs/ys 轮廓。边缘向外做约 1 px 的羽化抗锯齿。 */
    public static void fillTriangleFan(float hubX, float hubY,
                                       List<Float> xs, List<Float> ys, Color c) {
        // Needs at least two outline points and lists of equal size; otherwise nothing is drawn.
        if (xs.size() < 2 || xs.size() != ys.size()) return;
        float r = c.getRed() / 255f, g = c.getGreen() / 255f;
        float b = c.getBlue() / 255f, a = c.getAlpha() / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the fan draws whichever way the outline winds; it is turned back on at
        // the end.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        // The hub is the fan's first vertex, so each triangle joins it to two consecutive outline
        // points.
        buf.addVertex(hubX, hubY, 0f).setColor(r, g, b, a);
        for (int i = 0; i < xs.size(); i++) {
            buf.addVertex(xs.get(i), ys.get(i), 0f).setColor(r, g, b, a);
        }
        BufferUploader.drawWithShader(buf.buildOrThrow());

        // The feather is one framebuffer pixel expressed in GUI units, e.g. 0.5 at GUI scale 2.
        float feather = 1f / (float) Minecraft.getInstance().getWindow().getGuiScale();
        int n = xs.size();
        buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // For each consecutive pair of outline points, a quad pushes the edge outward by the
        // feather width, with alpha going from the fill alpha at the edge to 0 at the outer side.
        // Edges shorter than 1e-5 are skipped because their normal would divide by nearly zero.
        for (int i = 0; i < n - 1; i++) {
            float x0 = xs.get(i), y0 = ys.get(i);
            float x1 = xs.get(i + 1), y1 = ys.get(i + 1);
            float dx = x1 - x0, dy = y1 - y0;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-5f) continue;
            float nx = -dy / len, ny = dx / len;
            float mx = (x0 + x1) * 0.5f - hubX;
            float my = (y0 + y1) * 0.5f - hubY;
            // The unit normal (-dy, dx) is flipped when its dot product with the vector from the
            // hub to the edge midpoint is negative, so the fringe lies on the side away from the
            // hub.
            if (nx * mx + ny * my < 0f) { nx = -nx; ny = -ny; }
            buf.addVertex(x0, y0, 0f).setColor(r, g, b, a);
            buf.addVertex(x1, y1, 0f).setColor(r, g, b, a);
            buf.addVertex(x1 + nx * feather, y1 + ny * feather, 0f).setColor(r, g, b, 0f);
            buf.addVertex(x0 + nx * feather, y0 + ny * feather, 0f).setColor(r, g, b, 0f);
        }
        // When every edge was skipped there is no feather to draw.
        MeshData fringe = buf.build();
        if (fringe != null) BufferUploader.drawWithShader(fringe);

        RenderSystem.enableCull();
        resetColor();
    }

    /** 最后一个布尔参数不起作用。 */
    public static void drawRoundImage(int texId, float x, float y, float w, float h,
                                      float radius, boolean ignored) {
        drawRoundImage(texId, x, y, w, h, radius);
    }

    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius) {
        // Passes through to RoundedUtil, which then draws with alpha 1.
        RoundedUtil.drawRoundImage(texId, x, y, w, h, radius);
    }

    /** 重置像素存储参数（避免被 GL_UNPACK_* 状态干扰）。 */
    public static void resetPixelStore() {
        // A row length of 0 makes GL take the row size from the upload width, and the skips are
        // zeroed. Alignment 4 fits the tightly packed 4-byte RGBA rows built in uploadTexture.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    /**
     * Maps a classpath resource path to its GL texture id, or to -1 when loading failed. Failures
     * stay cached, so a missing or unreadable image is not tried again.
     */
    private static final Map<String, Integer> TEXTURE_CACHE = new ConcurrentHashMap<>();

    /** 从 classpath 加载贴图，带缓存。失败返回 -1（结果也写入缓存）。 */
    public static int loadTexture(String resourcePath) {
        Integer cached = TEXTURE_CACHE.get(resourcePath);
        if (cached != null) return cached;
        int id = -1;
        // A missing resource, an image ImageIO cannot decode, or any exception leaves id at -1.
        try (InputStream in = RenderUtil.class.getResourceAsStream(resourcePath)) {
            if (in != null) {
                BufferedImage img = ImageIO.read(in);
                if (img != null) id = uploadTexture(-1, img);
            }
        } catch (Exception ignored) {}
        TEXTURE_CACHE.put(resourcePath, id);
        return id;
    }

    /** 上传 BufferedImage 到 GL 纹理（existingId > 0 时复用，否则新分配）。 */
    public static int uploadTexture(int existingId, BufferedImage img) {
        // An id of 0 or below, such as the -1 failure marker, allocates a new texture. A positive
        // id is uploaded again in place, taking the new image's size.
        int id = existingId > 0 ? existingId : GL11.glGenTextures();
        // The texture is bound first because glTexParameteri and glTexImage2D act on the bound
        // texture.
        GlStateManager._bindTexture(id);
        resetPixelStore();
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        int w = img.getWidth();
        int h = img.getHeight();
        // getRGB returns one packed ARGB int per pixel, row by row from the top.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        ByteBuffer buf = ByteBuffer.allocateDirect(4 * px.length);
        // Example: the pixel 0x80FF0000 becomes the bytes FF 00 00 80.
        for (int p : px) {
            // ARGB (Java) → RGBA (OpenGL 输出到 RGBA 字节序)
            buf.put((byte) ((p >> 16) & 0xFF)); // R
            buf.put((byte) ((p >>  8) & 0xFF)); // G
            buf.put((byte) ( p        & 0xFF)); // B
            buf.put((byte) ((p >> 24) & 0xFF)); // A
        }
        // flip sets the limit to the bytes written and rewinds to 0, so GL reads the whole buffer
        // from its start.
        buf.flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA,
                w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        // Binding 0 afterwards keeps later texture calls from acting on this texture.
        GlStateManager._bindTexture(0);
        return id;
    }
}
