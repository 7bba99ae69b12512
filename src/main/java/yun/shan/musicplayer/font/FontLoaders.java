/*
 * Keeps one lazily filled TrueTypeFont cache per style, keyed by size rounded to half a GUI unit,
 * and builds every font from the logical SansSerif font. gsfEmphasized and bold share a style but
 * keep separate caches.
 */
package yun.shan.musicplayer.font;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * 字体入口:每种字体按字号缓存 {@link TrueTypeFont}。字形取自 AWT 逻辑字体 SansSerif,
 * 由系统字体回退显示中文,不需要自带字体文件。
 */
public final class FontLoaders {
    /** 歌词字体 */
    public static final FontLoaders gsf = new FontLoaders(Font.PLAIN);
    /** 强调歌词字体 */
    public static final FontLoaders gsfEmphasized = new FontLoaders(Font.BOLD);
    public static final FontLoaders bold = new FontLoaders(Font.BOLD);
    /** 界面字体 */
    public static final FontLoaders sfui = new FontLoaders(Font.PLAIN);

    private final int style;
    private final Map<Float, TrueTypeFont> cache = new HashMap<>();

    private FontLoaders(int style) {
        this.style = style;
    }

    /** size 以 GUI 单位计,取整到 0.5 后缓存,所以 22.2 和 22.1 共用一个实例。 */
    public TrueTypeFont get(float size) {
        // Example: 22.3 → 44.6 → rounds to 45 → key 22.5. A size of 22.2 → 44.4 → 44 → key 22.0.
        float key = Math.round(size * 2f) / 2f;
        return cache.computeIfAbsent(key, s -> new TrueTypeFont(new Font(Font.SANS_SERIF, style, 1), s));
    }
}
