/*
 * Fixed list of both providers and the one currently selected, starting with the Netease provider.
 * Switching by id swaps a volatile reference, so readers on other threads see the change.
 */
package yun.shan.musicplayer.music.provider;

import java.util.List;

/** 可用平台与当前平台。 */
public final class ProviderRegistry {
    private static final List<MusicProvider> ALL = List.of(new NeteaseProvider(), new QQMusicProvider());
    private static volatile MusicProvider active = ALL.get(0);

    private ProviderRegistry() {}

    /** 当前平台，永不为 null。 */
    public static MusicProvider active() { return active; }

    public static List<MusicProvider> all() { return ALL; }

    /** 未知 id 返回 false，当前平台不变。 */
    public static boolean setActive(String id) {
        for (MusicProvider p : ALL) {
            // Ids are compared exactly; the first match wins.
            if (p.id().equals(id)) { active = p; return true; }
        }
        return false;
    }
}
