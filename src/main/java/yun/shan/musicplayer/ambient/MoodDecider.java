package yun.shan.musicplayer.ambient;

/**
 * 环境规则引擎 —— 从 {@link EnvFeatures} 读环境决定基调标签（{@link Mood#display}，
 * 或两个基调用「/」拼成的复合标签）。规则按顺序匹配，先命中者生效。
 */
public final class MoodDecider {

    private MoodDecider() {}

    /**
     * The rules run in order, so their sequence decides the outcome. Any living Monster nearby
     * outranks every dimension, structure, water or weather signal.
     */
    public static String decide(EnvFeatures f) {
        // —— 一票否决：环境异常信号直接定基调 ——
        if (f.enemyCount > 0) return Mood.COMBAT.display;             // 有怪必上战斗
        // 下界：堡垒遗迹（黑石）方块线索叠战斗感
        if (f.dimension == 1) {
            if (f.blockClue == 4) return compound(Mood.NETHER, Mood.COMBAT); // 堡垒内无怪也带战斗感
            return Mood.NETHER.display;                               // 下界本调
        }
        if (f.dimension == 2) return compound(Mood.END, Mood.EPIC);       // 末地 → 末地/史诗
        if (f.blockClue == 1) return Mood.EERIE.display;              // 深暗(幽匿) → 诡异
        if (f.blockClue == 2) return compound(Mood.UNDERWATER, Mood.TENSE);// 海底神殿(海晶) → 水底/紧张
        // Stronghold stone bricks above Y 16 fall through to the later rules, since such bricks
        // are common in surface builds.
        if (f.blockClue == 3 && f.y < 16) return compound(Mood.TENSE, Mood.EXPLORE); // 要塞(石砖) 且 Y<16 → 紧张/探索

        // —— 场所信号 ——
        if (f.blockClue == 5) return Mood.PASTORAL.display;            // 村庄方块 → 田园
        if (f.inWater) return Mood.UNDERWATER.display;                // 水中 → 水底
        // Y<0 且开阔度低 → 地下/紧张
        if (f.y < 0 && f.openness < 0.3f) return compound(Mood.UNDERGROUND, Mood.TENSE);
        if (f.inBuilding) return compound(Mood.BUILD, Mood.REST);     // 室内 → 建造/休憩

        // —— 开阔度、天气、时间 ——
        if (f.openness < 0.2f) return Mood.UNDERGROUND.display;       // 封闭 → 地下
        if (f.thundering) return compound(Mood.TENSE, Mood.EERIE);    // 雷雨 → 紧张/诡异
        if (f.raining) return Mood.CALM.display;                      // 雨 → 宁静
        float t = f.timeOfDay / 24000f;
        // 0.55..0.95 is day time roughly 13200..22800.
        if (t > 0.55f && t < 0.95f) return Mood.NIGHT.display;        // 夜 → 夜晚
        // 山地群系且 Y>100 → 探索/史诗
        if (f.biomeMountain && f.y > 100) return compound(Mood.EXPLORE, Mood.EPIC);

        // —— 群系兜底 ——
        if (f.biomeForest) return f.openness > 0.6f ? Mood.EXPLORE.display : Mood.CALM.display; // 开阔→探索，密林→宁静
        if (f.biomeJungle) return Mood.EXPLORE.display;               // 丛林 → 探索
        if (f.biomePlains) return Mood.CALM.display;                  // 平原 → 宁静
        if (f.biomeDesert) return Mood.EXPLORE.display;               // 沙漠 → 探索
        // These water-side biomes are reached only when not in water, since being in water was
        // caught earlier.
        if (f.biomeOcean || f.biomeRiver || f.biomeBeach) return compound(Mood.UNDERWATER, Mood.CALM); // 水边 → 水底/宁静
        return Mood.REST.display;                                     // 默认 → 休憩
    }

    /** 复合基调：两个基调的标签用「/」拼一起。 */
    private static String compound(Mood a, Mood b) {
        return a.display + "/" + b.display;
    }
}
