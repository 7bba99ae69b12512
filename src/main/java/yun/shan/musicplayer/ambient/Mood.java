/*
 * Holds a fixed set of moods, each with a display label and a list of search keywords separated by
 * spaces. AmbientMusicController splits a label, resolves one part with byDisplay and picks one
 * keyword at random from it.
 */
package yun.shan.musicplayer.ambient;

/**
 * 情绪基调 —— 环境音乐的固定词库。MoodDecider 读环境分派到这里某个基调，
 * 再从 {@link #keywords} 随机取一个词去搜索。
 *
 * 复合基调：MoodDecider 可输出两个基调拼成的 label（如「战斗/紧张」），
 * AmbientMusicController 拆开随机取一边再取词 —— 不加新 {@link Mood}。
 */
public enum Mood {
    CALM("宁静", "轻音乐 治愈钢琴曲 纯音乐"),
    EXPLORE("探索", "轻快纯音乐 旅行 民谣"),
    COMBAT("战斗", "激烈战斗bgm dubstep电子 金属摇滚 燃系epic"),
    TENSE("紧张", "悬疑配乐 暗黑氛围 惊悚bgm"),
    EERIE("诡异", "空灵 迷幻 暗黑氛围"),
    EPIC("史诗", "史诗音乐 交响史诗 大气纯音乐"),
    PASTORAL("田园", "田园民谣 治愈民谣 轻音乐"),
    UNDERGROUND("地下", "暗黑氛围 低沉纯音乐 悬疑配乐"),
    NIGHT("夜晚", "深夜电台 舒缓 助眠音乐"),
    UNDERWATER("水底", "空灵纯音乐 治愈 冥想音乐"),
    BUILD("建造", "lofi 轻松纯音乐 咖啡厅音乐"),
    REST("休憩", "白噪音 冥想音乐 环境音乐"),
    NETHER("下界", "工业金属 暗黑电子 燃向纯音乐"),
    END("末地", "空灵氛围 冥想音乐 太空音乐");

    /** 搜索关键词，空格分割的多个词随机取一个。 */
    public final String keywords;
    /** 中文展示名，同时用作基调标签。 */
    public final String display;

    Mood(String display, String keywords) {
        this.display = display;
        this.keywords = keywords;
    }

    /** 按展示名反查。 */
    public static Mood byDisplay(String label) {
        if (label == null) return null;
        // This is a linear scan with exact equality, so a compound label such as "战斗/紧张" returns
        // null unless it is split first.
        for (Mood m : values()) if (m.display.equals(label)) return m;
        return null;
    }
}
