/*
 * Base for player pages. The GUI writes the content rect, dt and scrollY each frame, and
 * subclasses call stepScroll, clampScroll and hover while drawing. Wheel input moves scrollTarget,
 * and scrollY eases toward it.
 */
package yun.shan.musicplayer.music.ui;

import java.util.HashMap;
import java.util.Map;

/** 播放器内的一页:内容区域与帧时长由 GUI 每帧写入。 */
public abstract class MusicPage {
    protected final MusicHost host;
    /** Content rect and frame seconds, set by the GUI each frame. */
    public float cx, cy, cw, ch, scrollY, dt;
    /**
     * Package-private target that scrollY eases toward.
     */
    float scrollTarget;
    private final Map<Integer, Float> hovers = new HashMap<>();

    protected MusicPage(MusicHost host) { this.host = host; }

    public void onShow() {}

    public abstract void draw(int mx, int my);

    public boolean mouseClicked(int mx, int my, int btn) { return false; }

    /**
     * Each unit of wheel amount moves the target 48 units, and a positive amount lowers it.
     */
    public void mouseScrolled(double amount) { scrollTarget -= (float) amount * 48f; }

    /**
     * Depends on dt already being set for this frame.
     */
    protected void stepScroll() { scrollY = M3.Motion.step(scrollY, scrollTarget, 0.08f, dt); }

    protected void clampScroll(float contentH) {
        // With contentH 500 and ch 300, both values are held to 0..200; content shorter than the
        // view pins them at 0.
        float max = Math.max(0f, contentH - ch);
        scrollTarget = Math.max(0f, Math.min(max, scrollTarget));
        scrollY = Math.max(0f, Math.min(max, scrollY));
    }

    /** Eased 0..1 hover amount for one element. */
    protected float hover(int id, boolean hovered) {
        // Each id keeps its own eased value, and an unseen id starts from 0.
        float v = M3.Motion.step(hovers.getOrDefault(id, 0f), hovered ? 1f : 0f, 0.08f, dt);
        hovers.put(id, v);
        return v;
    }
}
