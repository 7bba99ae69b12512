/*
 * Checks CoverColorExtractor.extractScheme on synthetic covers built from horizontal colour
 * stripes. A saturated cover sets the primary hue, with the secondary 30 degrees further on, and
 * the larger colour area wins. Grey, black-and-white or null input all give the same fallback
 * primary at 260 degrees. MonetScheme.lerp blends hues along the shorter arc and returns the end
 * scheme when the start is null.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CoverColorExtractorTest {

    /**
     * The 96 rows are split evenly, and each stripe is drawn one row taller so integer division
     * leaves no gap: three stripes start at y 0, 32 and 64, each 33 rows high.
     */
    private static BufferedImage image(Color... stripes) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < stripes.length; i++) {
            g.setColor(stripes[i]);
            g.fillRect(0, i * 96 / stripes.length, 96, 96 / stripes.length + 1);
        }
        g.dispose();
        return img;
    }

    @Test
    void dominantHueOfACoverBecomesThePrimary() {
        CoverColorExtractor.MonetScheme red = CoverColorExtractor.extractScheme(image(new Color(200, 30, 30)));
        // The expected primary is 40 degrees plus or minus 15, although the stripe colour itself
        // sits at a hue near 0.
        assertEquals(40f, red.primary.hue, 15f);
        assertEquals(red.primary.hue + 30, red.secondary.hue, 0.01f);
        Color p = red.getPrimary();
        assertTrue(p.getRed() > p.getGreen() && p.getRed() > p.getBlue());
        // Mostly blue with a thin red band: the larger blue area wins.
        CoverColorExtractor.MonetScheme blue = CoverColorExtractor.extractScheme(
                image(new Color(30, 60, 200), new Color(30, 60, 200), new Color(30, 60, 200), new Color(200, 30, 30)));
        Color b = blue.getPrimary();
        assertTrue(b.getBlue() > b.getRed());
    }

    @Test
    void greyBlackOrMissingCoversFallBackToTheDefaultScheme() {
        float fallbackHue = CoverColorExtractor.extractScheme(null).primary.hue;
        assertEquals(260f, fallbackHue);
        assertEquals(fallbackHue, CoverColorExtractor.extractScheme(image(Color.GRAY)).primary.hue);
        assertEquals(fallbackHue, CoverColorExtractor.extractScheme(image(Color.BLACK, Color.WHITE)).primary.hue);
    }

    @Test
    void lerpTakesTheShortWayRoundTheHueCircle() {
        CoverColorExtractor.MonetScheme red = CoverColorExtractor.extractScheme(image(new Color(200, 30, 30)));
        CoverColorExtractor.MonetScheme fallback = CoverColorExtractor.extractScheme(null);
        float a = red.primary.hue, b = fallback.primary.hue;
        float mid = CoverColorExtractor.MonetScheme.lerp(red, fallback, 0.5f).primary.hue;
        // From ~40° to 260° the short way passes 330°, not 150°.
        float d = ((b - a) % 360f + 540f) % 360f - 180f;
        // d is b - a folded into [-180, 180). With a near 40 and b = 260, the raw 220 becomes
        // -140, so a + d/2 is about -30, which wraps to 330.
        assertEquals(((a + d / 2) % 360f + 360f) % 360f, mid, 0.01f);
        assertTrue(mid > 300f || mid < 20f);
        // With a null start, lerp must give back a scheme equal to the end scheme.
        assertEquals(red, CoverColorExtractor.MonetScheme.lerp(null, red, 0.3f));
    }
}
