package yun.shan.musicplayer.music;

import java.awt.Color;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * The disclaimer card shown each time Cadenza opens. Any click dismisses it.
 */
final class CadenzaNotice {

    private static final String TITLE = "实验性样式";
    private static final String[] BODY = {"Cadenza 是实验性的视觉样式,", "效果与交互可能随版本改变。"};
    private static final String BUTTON = "知道了";

    private boolean shown, pressed;
    private float k, hoverK, pressK;        // card visibility, button hover, button press (0..1)
    private long lastNs;
    /**
     * bw stays 0 until the first draw, so onButton() is false before then.
     */
    private float bx, by, bw, bh;           // button box from the last draw

    void refresh() {
        shown = true;
        pressed = false;
    }

    /** True while shown or fading out. */
    boolean isActive() {
        return shown || k > 0.001f;
    }

    void dismiss() {
        shown = false;
    }

    void releasePress() {
        pressed = false;
    }

    boolean handleClick(int mx, int my) {
        if (!isActive()) return false;
        // Any click dismisses the card. The click is consumed even while fading out; pressed only
        // drives the shrink animation.
        pressed = onButton(mx, my);
        dismiss();
        return true;
    }

    void draw(float scrW, float scrH, int mx, int my) {
        long now = System.nanoTime();
        // The first frame gets dt 0. Long stalls are capped at 50 ms so the animation does not
        // jump.
        float dt = lastNs == 0L ? 0f : Math.min(0.05f, (now - lastNs) / 1e9f);
        lastNs = now;
        k = ease(k, shown ? 1f : 0f, 0.10f, dt);
        hoverK = ease(hoverK, onButton(mx, my) ? 1f : 0f, 0.06f, dt);
        pressK = ease(pressK, pressed ? 1f : 0f, 0.04f, dt);
        // Snap shut so isActive turns false. Nothing is drawn below 0.01: the backdrop's alpha
        // would round to 0, which drawRect takes as opaque.
        if (!shown && k < 0.01f) k = 0f;
        if (k < 0.01f) return;

        CoverColorExtractor.MonetScheme s = MusicPlayerGui.monetScheme;
        RenderUtil.drawRect(0, 0, scrW, scrH, argb(Color.BLACK, 0.45f * k));
        TrueTypeFont tf = FontLoaders.bold.get(18f), bf = FontLoaders.sfui.get(13f);
        float cw = Math.min(300f, scrW * 0.8f), pad = 20f;
        bw = 84f;
        bh = 28f;
        // Height = padding + title + gap + body lines + gap + button.
        float ch = pad * 2 + tf.getHeight() + 10f + BODY.length * (bf.getHeight() + 4f) + 12f + bh;
        // the card rises a little as it fades in
        float cx = (scrW - cw) / 2f, cy = (scrH - ch) / 2f + (1f - k) * 16f;
        RoundedUtil.drawRound(cx, cy, cw, ch, 18f, withAlpha(s.neutral.get(12), 0.94f * k));
        float y = cy + pad;
        tf.drawCenteredString(TITLE, scrW / 2f, y, argb(s.primary.get(80), k));
        y += tf.getHeight() + 10f;
        for (String line : BODY) {
            bf.drawCenteredString(line, scrW / 2f, y, argb(s.neutral.get(90), 0.85f * k));
            y += bf.getHeight() + 4f;
        }
        bx = (scrW - bw) / 2f;
        by = y + 12f;
        // the button shrinks slightly while pressed and brightens on hover
        float sh = 1f - 0.06f * pressK, dw = bw * (1f - sh) / 2f, dh = bh * (1f - sh) / 2f;
        RoundedUtil.drawRound(bx + dw, by + dh, bw - dw * 2, bh - dh * 2, bh * sh / 2f,
                withAlpha(s.primary.get(80 + Math.round(8 * hoverK)), k));
        bf.drawCenteredString(BUTTON, scrW / 2f, by + (bh - bf.getHeight()) / 2f, argb(s.primary.get(20), k));
    }

    private boolean onButton(int mx, int my) {
        // Edges count as inside.
        return bw > 0 && mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    private static float ease(float v, float target, float tau, float dt) {
        // Frame-rate independent: after one tau, 63% of the gap is closed.
        return v + (target - v) * (1f - (float) Math.exp(-dt / tau));
    }

    private static Color withAlpha(Color c, float a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255f * LyricMath.clamp01(a)));
    }

    private static int argb(Color c, float a) {
        return withAlpha(c, a).getRGB();
    }
}
