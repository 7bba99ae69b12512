/*
 * Groups shared UI helpers in static nested classes. Type returns cached TrueTypeFont instances
 * from FontLoaders at fixed sizes, Size tests whether a point lies inside a rectangle, and Motion
 * gives easing that does not depend on frame rate. MusicPage uses Motion.step for both scrolling
 * and hover fades.
 */
package yun.shan.musicplayer.music.ui;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;

/** Material 3 tokens: type scale, touch targets, motion. */
public final class M3 {
    private M3() {}

    /** Type scale (sizes in GUI units); FontLoaders caches each size. */
    public static final class Type {
        private Type() {}
        public static TrueTypeFont displaySmallEmph()   { return FontLoaders.gsfEmphasized.get(36f); }
        public static TrueTypeFont headlineMediumEmph() { return FontLoaders.gsfEmphasized.get(28f); }
        public static TrueTypeFont titleLargeEmph()     { return FontLoaders.gsfEmphasized.get(22f); }
        public static TrueTypeFont titleMedium()        { return FontLoaders.gsf.get(16f); }
        /**
         * Title and body styles share size 16 and differ only in name.
         */
        public static TrueTypeFont bodyLarge()          { return FontLoaders.gsf.get(16f); }
        public static TrueTypeFont bodyMedium()         { return FontLoaders.gsf.get(14f); }
        public static TrueTypeFont labelLarge()         { return FontLoaders.gsf.get(14f); }
        public static TrueTypeFont labelSmall()         { return FontLoaders.gsf.get(11f); }
    }

    public static final class Size {
        private Size() {}
        public static boolean touched(float x, float y, float w, float h, float mx, float my) {
            // Edges are inclusive: with x 10 and w 20, mx 10 and mx 30 both hit.
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    public static final class Motion {
        private Motion() {}
        /** Exponential approach toward target with time constant tau seconds. */
        public static float step(float current, float target, float tau, double dt) {
            // Moves the fraction 1 - e^(-dt/tau) of the remaining gap. With tau 0.08 and dt 0.016
            // that is about 0.18; dt 0 does not move; and two half frames add up to one full
            // frame.
            return current + (target - current) * (1f - (float) Math.exp(-dt / tau));
        }
    }
}
