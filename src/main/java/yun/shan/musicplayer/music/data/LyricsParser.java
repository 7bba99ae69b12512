/*
 * Turns two lyric text formats into LyricsLine lists sorted by start time. parseLrc makes one
 * entry for each leading time tag, sorts them, and takes each line's end from the next entry's
 * start. parseYrc reads an explicit line start and duration, and splits the rest into word-timed
 * Syllables whose texts join to form the line text. Null input gives an empty list, and source
 * lines that fail to match are dropped.
 */
package yun.shan.musicplayer.music.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 解析 LRC 与网易云逐字歌词（yrc），结果按开始时间排序。 */
public final class LyricsParser {
    /**
     * Group 1 is minutes and group 2 is seconds with an optional fraction; for example, [01:02.50]
     * gives 60000 + 2500 = 62500 ms.
     */
    private static final Pattern LRC_TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)]");
    private static final Pattern YRC_LINE = Pattern.compile("\\[(\\d+),(\\d+)](.*)");
    /**
     * Each word's text runs lazily up to the next timing tag or the end of the line; the third
     * number in the tag is matched but ignored.
     */
    private static final Pattern YRC_WORD = Pattern.compile("\\((\\d+),(\\d+),-?\\d+\\)(.*?)(?=\\(\\d+,\\d+,-?\\d+\\)|$)");
    /** 最后一行 LRC 没有下一行可作结束时间，按这么长算。 */
    private static final long LAST_LINE_MS = 5000;

    private LyricsParser() {}

    /** `[mm:ss.xx]text`，一行可有多个时间标签；[ar:..] 等元数据和坏行跳过；空文本行只作上一行的结束时间。 */
    public static List<LyricsLine> parseLrc(String lrc) {
        List<LyricsLine> timed = new ArrayList<>();
        if (lrc == null) return timed;
        for (String raw : lrc.split("\\r?\\n")) {
            Matcher m = LRC_TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only tags at the very start of the line and directly back to back count.
            // "[00:01.00][00:05.00]hi" gives two entries, at 1000 and 5000, while a tag such as
            // [ar:x] never matches and adds nothing.
            while (m.find() && m.start() == end) {
                times.add(Long.parseLong(m.group(1)) * 60_000 + Math.round(Double.parseDouble(m.group(2)) * 1000));
                end = m.end();
            }
            String text = raw.substring(end).trim();
            for (long t : times) timed.add(new LyricsLine(t, t, text, List.of()));
        }
        timed.sort(Comparator.comparingLong(LyricsLine::startMs));
        List<LyricsLine> out = new ArrayList<>();
        for (int i = 0; i < timed.size(); i++) {
            LyricsLine l = timed.get(i);
            // Empty-text entries stay through the sort so they can end the line before them, then
            // are dropped here. "[00:10]a" followed by "[00:14]" makes "a" run from 10000 to
            // 14000.
            if (l.text().isEmpty()) continue;
            // When the next entry has the same start, the line gets zero length.
            long end = i + 1 < timed.size() ? timed.get(i + 1).startMs() : l.startMs() + LAST_LINE_MS;
            out.add(new LyricsLine(l.startMs(), end, l.text(), List.of()));
        }
        return out;
    }

    /** `[行起点,行时长](字起点,字时长,0)字...`；以 { 开头的 JSON 署名行和坏行跳过。 */
    public static List<LyricsLine> parseYrc(String yrc) {
        List<LyricsLine> out = new ArrayList<>();
        if (yrc == null) return out;
        for (String raw : yrc.split("\\r?\\n")) {
            Matcher line = YRC_LINE.matcher(raw.trim());
            // matches() needs the whole trimmed line to fit the pattern, so credit lines beginning
            // with "{" fall through.
            if (!line.matches()) continue;
            List<Syllable> syl = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            Matcher w = YRC_WORD.matcher(line.group(3));
            while (w.find()) {
                syl.add(new Syllable(w.group(3), Long.parseLong(w.group(1)), Long.parseLong(w.group(2))));
                text.append(w.group(3));
            }
            // A line header with no word tags after it produces no line.
            if (syl.isEmpty()) continue;
            long start = Long.parseLong(line.group(1));
            // End is start plus duration; [1000,2500] covers 1000 to 3500.
            out.add(new LyricsLine(start, start + Long.parseLong(line.group(2)), text.toString(), syl));
        }
        out.sort(Comparator.comparingLong(LyricsLine::startMs));
        return out;
    }
}
