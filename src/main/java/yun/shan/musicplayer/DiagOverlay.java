/*
 * Draws a translucent dark panel near the top-left corner with four sample lines, each in a
 * different loaded face and size, stacked at fixed y offsets, then resets the render color.
 */
package yun.shan.musicplayer;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.render.RenderUtil;

/** 字体诊断:放大到屏幕左上,确认 gsf / bold 是否真的渲染了。 */
public final class DiagOverlay {
    private DiagOverlay() {}

    public static void render() {
        // Only gsf22 is tested, so the four fonts load together on the first call and are reused
        // on every later call.
        if (gsf22 == null) {
            gsf22  = FontLoaders.gsf.get(22f);
            gsf18  = FontLoaders.gsf.get(18f);
            bold36 = FontLoaders.bold.get(36f);
            sfui24 = FontLoaders.sfui.get(24f);
        }
        // 半透明底板
        RenderUtil.drawRect(4, 4, 460, 132, 0xEE101018);

        gsf22.drawString("gsf22 浮动歌词测试 ABC", 10, 10, 0xFFFFFFFF);
        gsf18.drawString("gsf18 浮动歌词测试 ABC", 10, 40, 0xFFFFFFFF);
        bold36.drawString("bold36 歌词 ABC", 10, 66, 0xFFFFFFFF);
        sfui24.drawString("sfui24 歌词 ABC", 10, 104, 0xFFFFFFFF);

        RenderUtil.resetColor();
    }

    private static TrueTypeFont gsf22, gsf18, bold36, sfui24;
}
