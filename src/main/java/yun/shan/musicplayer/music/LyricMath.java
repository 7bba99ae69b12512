package yun.shan.musicplayer.music;

/**
 * Small maths shared by the lyric views.
 */
public final class LyricMath {

    private LyricMath() {}

    /**
     * NaN passes through unchanged, because Math.min and Math.max both return NaN.
     */
    public static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
