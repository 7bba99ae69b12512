/*
 * Checks that settings written by save() come back through load(), and that parseHex accepts only
 * six- or three-digit hex with an optional #, while hex prints a colour without its alpha.
 */
package yun.shan.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import standin.Host;

class MusicSettingsTest {

    @Test
    void savedValuesSurviveALoad() {
        Host.game();
        MusicSettings.lyricsVisibleLines = 5;
        MusicSettings.lyricsColor = 0xFF8800;
        MusicSettings.lyricsX = 0.125f;
        MusicSettings.ambientAuto = true;
        MusicSettings.save();
        MusicSettings.lyricsVisibleLines = 1;
        MusicSettings.lyricsColor = 0;
        MusicSettings.lyricsX = 0.5f;
        MusicSettings.ambientAuto = false;
        // load() must restore all four saved values over the ones set just before.
        MusicSettings.load();
        assertEquals(5, MusicSettings.lyricsVisibleLines);
        assertEquals(0xFF8800, MusicSettings.lyricsColor);
        assertEquals(0.125f, MusicSettings.lyricsX);
        assertEquals(true, MusicSettings.ambientAuto);
        // Saves ambientAuto off again, so the settings file does not leave automatic selection on
        // for later tests.
        MusicSettings.ambientAuto = false;
        MusicSettings.save();
    }

    @Test
    void parseHexAcceptsSixAndThreeDigitFormsOnly() {
        assertEquals(0xFF8800, MusicSettings.parseHex("FF8800"));
        // The # prefix and lowercase digits are accepted too.
        assertEquals(0xFF8800, MusicSettings.parseHex("#ff8800"));
        assertEquals(0xFF8800, MusicSettings.parseHex("#F80"));
        assertNull(MusicSettings.parseHex("zz"));
        assertNull(MusicSettings.parseHex("#FF880"));
        assertNull(MusicSettings.parseHex("+F8800"));
        assertNull(MusicSettings.parseHex(null));
        // The alpha byte is dropped, leaving six uppercase digits.
        assertEquals("0A0B0C", MusicSettings.hex(0xFF0A0B0C));
    }
}
