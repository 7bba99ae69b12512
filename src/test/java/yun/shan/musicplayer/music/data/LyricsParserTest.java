/*
 * Checks parseLrc and parseYrc: both return lines sorted by start time and drop lines they cannot
 * read, but only the YRC form keeps per-word syllables.
 */
package yun.shan.musicplayer.music.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LyricsParserTest {

    @Test
    void lrcSortsRepeatsTagsSkipsMetadataAndBadLines() {
        List<LyricsLine> l = LyricsParser.parseLrc("""
                [ar:林溪]
                [ti:晨光]
                [00:05.50]第二句
                [00:01.00][00:09.25]副歌
                no tag here
                [xx:10.00]坏时间
                [00:07.00]
                """);
        // The double-tagged line becomes two entries, at 1000 and 9250 ms, placed around the 5500
        // ms line; metadata, untagged, bad-time and empty lines add no entry.
        assertEquals(List.of("副歌", "第二句", "副歌"), l.stream().map(LyricsLine::text).toList());
        assertEquals(1000, l.get(0).startMs());
        assertEquals(5500, l.get(0).endMs());   // next line's start
        assertEquals(7000, l.get(1).endMs());   // an empty line only ends the one before
        assertEquals(9250, l.get(2).startMs());
        assertEquals(14250, l.get(2).endMs());  // last line: start + 5 s
        assertTrue(l.get(0).syllables.isEmpty());
    }

    @Test
    void yrcKeepsWordTimingAndSkipsCreditAndBadLines() {
        List<LyricsLine> l = LyricsParser.parseYrc("""
                {"t":0,"c":[{"tx":"作词: "},{"tx":"林溪"}]}
                [5000,2000](5000,500,0)second(5500,1500,0) line
                [1000,3000](1000,1000,0)你(2000,2000,0)好
                [oops](1,2,0)x
                [9000,1000]no words
                """);
        // Of five input lines only two survive: the JSON credit line, the [oops] header and the
        // header without word groups are dropped.
        assertEquals(2, l.size());
        LyricsLine first = l.get(0);
        assertEquals("你好", first.text());
        assertEquals(1000, first.startMs());
        assertEquals(4000, first.endMs());
        assertEquals(2, first.syllables.size());
        assertEquals("好", first.syllables.get(1).text);
        // 4000 agrees with both the word's own 2000 + 2000 and the line's 1000 + 3000.
        assertEquals(4000, first.syllables.get(1).endMs());
        assertEquals("second line", l.get(1).text());
        // Word text keeps its leading space, which is how the joined text reads "second line".
        assertEquals(" line", l.get(1).syllables.get(1).text);
    }
}
