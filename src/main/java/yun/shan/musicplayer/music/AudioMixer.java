/*
 * Two AudioPlayer decks are switched between, and the one in active is what the caller hears,
 * controls and receives callbacks from. A new song goes to the idle deck, while the old deck fades
 * out unseen by listeners. The switching flag, set by prepareSwitch and cleared by each switch
 * method, holds back progress callbacks in the gap before the new song starts. A song can instead
 * be armed ahead with armIncoming, then started by fireArmed or dropped by cancelArmed.
 */
package yun.shan.musicplayer.music;

import java.util.function.LongConsumer;

import yun.shan.musicplayer.MusicSettings;

/**
 * 管理两个 AudioPlayer（双缓冲区），实现 2.2 秒淡入淡出交叉淡化。
 * Automix（DJ 混音）使用 4 秒过渡。
 *
 * 状态标志：
 *   switching=false  → 正常播放，进度回调照常转发
 *   switching=true   → 预备切歌，继续播当前歌，但暂不转发进度回调
 */
public final class AudioMixer {

    private static final float XFADE_MS   = 2_200f; // 普通切歌淡入淡出时长（毫秒）
    private static final float AUTOMIX_MS = 4_000f; // Automix / 预排淡入淡出时长（毫秒）

    private final AudioPlayer deckA = new AudioPlayer();
    private final AudioPlayer deckB = new AudioPlayer();
    /**
     * Deck callbacks are checked against this field, so reassigning it is what silences the
     * outgoing deck.
     */
    private volatile AudioPlayer active   = deckA; // 持续播放的主牌座
    private volatile LongConsumer onProgress;      // 进度回调
    private volatile Runnable    onEnd;            // 播放结束回调
    /**
     * Only progress is held back; fireEnd ignores this flag, so an end event is still forwarded
     * while switching.
     */
    private volatile boolean     switching = false; // 是否处于切歌状态

    public AudioMixer() {
        // 只有 [active] 牌座回调才被转发，切歌期间淡出牌座的回调被屏蔽
        deckA.setOnProgress(ms -> { if (active == deckA) fireProgress(ms); });
        deckB.setOnProgress(ms -> { if (active == deckB) fireProgress(ms); });
        deckA.setOnEnd(() -> { if (active == deckA) fireEnd(); });
        deckB.setOnEnd(() -> { if (active == deckB) fireEnd(); });
    }

    private void fireProgress(long ms) {
        if (switching) return;
        // The volatile field is read once, so the null check and the call use the same callback.
        LongConsumer c = onProgress;
        if (c != null) c.accept(ms);
    }
    private void fireEnd() {
        Runnable r = onEnd;
        if (r != null) r.run();
    }

    public void setOnProgress(LongConsumer cb) { this.onProgress = cb; }
    public void setOnEnd(Runnable cb)          { this.onEnd      = cb; }

    /** 切歌前准备：未开启任何转场时直接停止当前歌；否则仅当音乐正在播放才标记切换状态。 */
    public void prepareSwitch() {
        // With both transitions off, the old song is cut at once and switching stays unchanged.
        if (!MusicSettings.crossfade && !MusicSettings.audioTransport) {
            active.stop();  // 关闭所有转场时直接切歌
            return;
        }
        if (active.isPlaying()) {
            switching = true;
        }
    }

    /** 预排取消，撤回切歌标志，不发生切歌。 */
    public void cancelSwitch() { switching = false; }

    // -----------------------------------------------------------------------
    // 播放 API
    // -----------------------------------------------------------------------

    public void play(String url) {
        cancelArmed();
        // If blend is false while audioTransport is on, the current deck is not playing. That is
        // the only way the else-if branch below is reached.
        boolean blend = active.isPlaying() && (MusicSettings.crossfade || MusicSettings.audioTransport);
        if (blend) {
            AudioPlayer outgoing = active;
            AudioPlayer incoming = (active == deckA) ? deckB : deckA;
            // 淡出与淡入使用相同时长
            active.fadeOutToIdle(XFADE_MS);
            incoming.setFeedsStatics(true);
            stageTransport(outgoing, incoming, XFADE_MS);
            incoming.playFadeIn(url, XFADE_MS);
            // The deck swap happens after the new song starts, so the fading deck's callbacks are
            // ignored from then on.
            active = incoming;
        } else if (MusicSettings.audioTransport && active.source != null) {
            // 直接挂载，不淡入/出
            AudioPlayer incoming = (active == deckA) ? deckB : deckA;
            
            // 以当前歌曲末尾 XFADE_MS 处作为接力起点
            long dur = active.getDurationMs();
            // For example, a 180000 ms song gives pos 177800, so transport seeks its end 2200 ms.
            // A 1000 ms song gives pos 0.
            long pos = Math.max(0, dur - (long)XFADE_MS);
            // An unknown duration of 0 stages nothing, and the incoming deck plays without
            // transport.
            if (dur > 0 && pos < dur) {
                incoming.pendingTransportSrcA = active.source;
                incoming.pendingTransportMs = XFADE_MS;
                incoming.pendingTransportSrcASeekMs = pos;
            }
            
            incoming.setFeedsStatics(true);
            incoming.play(url);
            active = incoming;
        } else {
            // With no transition, the same deck is reused for the new song.
            active.setFeedsStatics(true);
            active.play(url);
        }
        switching = false;
    }

    /**
     * Stages the outgoing deck's source for audio transport on the incoming deck.
     * Checks to ensure outgoing has enough playable audio remaining before assigning.
     * Only assigns fields, no I/O.
     */
    private void stageTransport(AudioPlayer outgoing, AudioPlayer incoming, float ms) {
        if (!MusicSettings.audioTransport) return;
        String srcA = outgoing.source;
        if (srcA == null) return;

        // Check outgoing deck has enough audio remaining
        long pos = outgoing.getPositionMs();
        long dur = outgoing.getDurationMs();
        long remaining = dur - pos;
        // If very near the end (<500ms), skip transport
        if (remaining < 500) return;

        // Adjust transport duration to not exceed remaining audio
        float actualMs = ms;
        if (remaining < ms) {
            actualMs = Math.max(500, remaining);
        }
    
        incoming.pendingTransportSrcA = srcA;
        incoming.pendingTransportMs = actualMs;
        // The transport source resumes at the outgoing deck's current position, not from the
        // start.
        incoming.pendingTransportSrcASeekMs = Math.max(0, pos);
    }

    public void automixPlay(String url, float tempo, long startMs) {
        // Any armed deck is dropped, so a later fireArmed cannot act on a deck this switch reused.
        cancelArmed();
        // 情况一：直接开启第一首轨道
        if (!active.isPlaying()) {
            active.setFeedsStatics(true);
            active.play(url);
            switching = false;
            return;
        }

        // 情况二：一首歌已经在播放
        // 选择下一个牌座（没有在播放的那个）
        AudioPlayer outgoing = active;
        AudioPlayer incoming = (active == deckA) ? deckB : deckA;

        // 设置当前牌座为淡出，新牌座为淡入
        // 同样用 AUTOMIX_MS 作为淡出时长，与淡入时长一致
        active.fadeOutToIdle(AUTOMIX_MS);
        incoming.setFeedsStatics(true);
        stageTransport(outgoing, incoming, AUTOMIX_MS);

        // 开启音频传输时新歌曲从头播放，否则从 startMs 开始
        long actualStartMs = MusicSettings.audioTransport ? 0 : startMs;
        incoming.playFadeIn(url, AUTOMIX_MS, tempo, actualStartMs);
        active = incoming;
        switching = false;
    }

    // -----------------------------------------------------------------------
    // 预排（下一首预先挂载，不触发淡出）
    // -----------------------------------------------------------------------

    private volatile AudioPlayer armedDeck = null;

    /**
     * 将下一首挂载到未激活的牌座，不触发淡出。
     * @return 挂载成功返回 true
     */
    public boolean armIncoming(String url, float tempo, long startMs) {
        // Returns false before cancelArmed, so any deck armed earlier stays armed.
        if (!active.isPlaying()) return false;
        cancelArmed();
        AudioPlayer incoming = (active == deckA) ? deckB : deckA;
        // Transport is staged with the position at arming time; fireArmed does not stage it again.
        stageTransport(active, incoming, AUTOMIX_MS);
        incoming.armFadeIn(url, AUTOMIX_MS, tempo, startMs);
        armedDeck = incoming;
        return true;
    }

    public boolean hasArmed() { return armedDeck != null; }

    /**
     * 触发预排歌曲的淡入，并启动当前牌座的淡出。
     */
    public void fireArmed() {
        // armedDeck is cleared before the checks, so a second call does nothing.
        AudioPlayer deck = armedDeck;
        armedDeck = null;
        if (deck == null || deck == active) return;
        active.fadeOutToIdle(AUTOMIX_MS);
        deck.setFeedsStatics(true);
        deck.releaseArmed();
        active = deck;
        switching = false;
        // outgoing 牌座不再是 active，其 onProgress/onEnd 回调被屏蔽
    }

    /** 取消预排。 */
    public void cancelArmed() {
        AudioPlayer deck = armedDeck;
        armedDeck = null;
        // The active deck is never stopped here, so current playback continues.
        if (deck != null && deck != active) deck.stop();
    }

    // -----------------------------------------------------------------------
    // 对当前牌座的控制
    // -----------------------------------------------------------------------

    public void pause()              { active.pause(); }
    public void resume()             { active.resume(); }
    public void seek(long ms)        { active.seek(ms); }
    public float getMasterVolume()   { return active.getMasterVolume(); }
    /**
     * Both decks get the volume so the next incoming deck already matches; the getter reads only
     * the active deck.
     */
    public void setMasterVolume(float v) {
        deckA.setMasterVolume(v);
        deckB.setMasterVolume(v);
    }

    /**
     * Both decks are stopped, so the armed deck needs no separate stop, and deckA becomes active
     * again.
     */
    public void stop() {
        switching = false;
        armedDeck = null;
        deckA.stop();
        deckB.stop();
        active = deckA;
    }

    public void dispose() {
        switching = false;
        armedDeck = null;
        deckA.dispose();
        deckB.dispose();
        active = deckA;
    }

    /**
     * During a crossfade these report the incoming song, not the one fading out.
     */
    public boolean isPlaying()      { return active.isPlaying(); }
    public long getPositionMs()     { return active.getPositionMs(); }
    public long getDurationMs()     { return active.getDurationMs(); }
}
