/*
 * Chooses and plays background music that fits the player's surroundings on the client. tick runs
 * on each client tick and samples the environment through EnvFeatures. MoodDecider maps that
 * sample to a mood label, and tick calls trigger only once the label has held for the configured
 * stable time, differs from the playing label, is past the cooldown and has no search pending.
 * triggerNow skips those checks. trigger turns the label into a search keyword through Mood and
 * runs an asynchronous search on the active provider, then returns to the client thread to choose
 * a result and hand the whole queue to the GUI. All state is static and shared by both entry
 * points.
 */
package yun.shan.musicplayer.ambient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/**
 * 环境音乐：按环境情绪自动随机挑一首播放。
 *
 * <p>流程：读环境 → 决定基调；基调稳定 {@link MusicSettings#ambientStableMs} 才触发；同基调不重复切，
 * 冷却 {@link #COOLDOWN_MS} 内不切；触发时把基调标签拆开（复合标签如「战斗/紧张」随机取一边），
 * 从该基调的关键词池里取一个词，用当前搜索源搜索，取前 {@link #TOP_N} 首并跳过最近 {@link #HISTORY_MAX} 首，
 * 随机一首交 GUI 播放。
 */
public final class AmbientMusicController {
    private AmbientMusicController() {}

    /** 切歌冷却：距上次切歌不足这么久不再切。 */
    private static final long COOLDOWN_MS = 20_000L;
    /** 随机只从前 N 首结果里挑。 */
    private static final int TOP_N = 12;
    /** 防重复：最近放过的歌记录到这么多首，随机时排除这些再挑。 */
    private static final int HISTORY_MAX = 24;
    /**
     * A null start makes the first tick begin the stability timer instead of triggering.
     */
    private static String lastSeenLabel = null;  // 上次读到的基调
    private static long stableSinceMs = 0L;      // 该基调已稳定的起始时间
    private static String playingLabel = null;   // 当前这段环境音乐对应的基调（同基调不重复切）
    private static long lastSwitchMs = 0L;       // 上次切歌时刻（冷却用）
    private static boolean searching = false;    // 防并发触发（含单步环境音乐）
    /** 防重复历史（歌曲键），FIFO，挑歌时排除。 */
    private static final Deque<String> recent = new ArrayDeque<>();

    /** 清状态，避免沿用之前的基调。 */
    public static void reset() {
        // lastSwitchMs, searching and recent are left as they are, so the cooldown, the in-flight
        // guard and the repeat history survive a reset.
        lastSeenLabel = null;
        stableSinceMs = 0L;
        playingLabel = null;
    }

    /** 客户端 tick 入口。 */
    public static void tick() {
        if (!MusicSettings.ambientAuto) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel world = mc.level;
        if (player == null || world == null) return;

        // 读环境 → 决定基调
        String label = MoodDecider.decide(EnvFeatures.extract(player, world));

        long now = System.currentTimeMillis();
        // 基调换了 → 重置稳定计时从新基调开始
        if (!label.equals(lastSeenLabel)) {
            lastSeenLabel = label;
            stableSinceMs = now;
            // A label seen for the first time never triggers on that tick. For example, with
            // ambientStableMs of 5000 and a change at t=1000, the earliest trigger is the first
            // tick at or after t=6000, and only if the cooldown also allows it.
            return;
        }
        // 该基调还没稳定够久 → 继续等（过渡瞬态）
        if (now - stableSinceMs < MusicSettings.ambientStableMs) return;
        // 同基调在放 → 不重复切
        if (label.equals(playingLabel)) return;
        // 冷却没过（刚切过歌不久）→ 不打断在放
        if (now - lastSwitchMs < COOLDOWN_MS) return;
        // 并发：已有触发（含单步环境音乐）在飞 → 这轮跳过
        if (searching) return;

        trigger(label, now);
    }

    /** 单步环境音乐用：立即按当前环境读基调并触发一次（忽略稳定/冷却/并发检查，仍走防重复）。 */
    public static void triggerNow() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        String label = MoodDecider.decide(EnvFeatures.extract(mc.player, mc.level));
        trigger(label, System.currentTimeMillis());
    }

    /** 触发核心：按基调搜一首放。tick 自动模式 + 单步环境音乐共用。 */
    private static void trigger(String label, long now) {
        // A blank or unknown label returns here before any state changes, so nothing is marked as
        // playing and the cooldown is not restarted.
        String keyword = pickKeyword(label);
        if (keyword == null) return;

        // These flags are set before the search starts so that tick rejects new triggers while the
        // search is running, and the cooldown counts from the request rather than from when
        // playback begins.
        searching = true;
        playingLabel = label;
        lastSwitchMs = now;
        ProviderRegistry.active().search(keyword).whenComplete((results, err) ->
                Minecraft.getInstance().execute(() -> {
                    searching = false;
                    if (err != null || results == null || results.isEmpty()) {
                        playingLabel = null;  // 没放成功，重置让下次稳定后（≥冷却）能重试
                        return;
                    }
                    int idx = pickResultIndex(results);
                    if (idx < 0) { playingLabel = null; return; }
                    remember(results.get(idx));
                    // 整个结果列表作为队列交 GUI，从选中的那首开始放
                    MusicPlayerGui.INSTANCE.playQueue(results, idx);
                }));
    }

    /** 随机：排除最近播过的；前 N 首都播过则在前 N 首里随机。 */
    private static int pickResultIndex(List<SongInfo> results) {
        // Only the first TOP_N results are candidates. With 30 results where 5 of the first 12 are
        // in the history, the pick is uniform over the other 7 indices; if all 12 are recent, any
        // of indices 0..11 can be picked.
        int cap = Math.min(TOP_N, results.size());
        List<Integer> fresh = new ArrayList<>();
        for (int i = 0; i < cap; i++) {
            if (!recent.contains(key(results.get(i)))) fresh.add(i);
        }
        if (!fresh.isEmpty()) {
            return fresh.get(ThreadLocalRandom.current().nextInt(fresh.size()));
        }
        return ThreadLocalRandom.current().nextInt(cap);
    }

    private static String key(SongInfo s) {
        // The key is source:id when id is positive, and otherwise name|artist with null fields
        // treated as empty. Entries without an id but with the same name and artist therefore
        // count as the same song.
        return s.id > 0 ? s.source + ":" + s.id : (s.name == null ? "" : s.name) + "|" + (s.artist == null ? "" : s.artist);
    }

    private static void remember(SongInfo s) {
        String k = key(s);
        // Removing the key first moves a replayed song to the newest end instead of adding a
        // duplicate, and the oldest entries are dropped once the size passes HISTORY_MAX.
        recent.remove(k);
        recent.addLast(k);
        while (recent.size() > HISTORY_MAX) recent.pollFirst();
    }

    /** 基调可能是复合标签如「战斗/紧张」—— 拆开随机取一边，再从该基调关键词池随机取一个词。 */
    private static String pickKeyword(String label) {
        if (label == null || label.isBlank()) return null;
        // For example, "战斗/紧张" splits into two parts and each is chosen with equal chance, while a
        // plain label gives a single part.
        String[] parts = label.split("/");
        String side = parts[ThreadLocalRandom.current().nextInt(parts.length)].trim();
        Mood mood = Mood.byDisplay(side);
        if (mood == null) return null;  // 不认识的标签不搜索
        String[] words = mood.keywords.split("\\s+");
        return words[ThreadLocalRandom.current().nextInt(words.length)];
    }
}
