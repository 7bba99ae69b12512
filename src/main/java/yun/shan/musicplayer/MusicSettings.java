/*
 * Holds the player settings as public static mutable fields and persists them to
 * config/musicplayer.properties under the game directory. load and save find the fields by
 * reflection, so each public non-final field becomes a property keyed by its field name. Adding
 * such a field of type float, int, long or boolean is enough to have it saved and restored. Hex
 * helpers convert the colour fields to and from text.
 */
package yun.shan.musicplayer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 播放器设置:静态字段即当前值,持久化到游戏目录 config/musicplayer.properties。
 */
public final class MusicSettings {
    private static final Logger LOGGER = LogManager.getLogger(MusicSettings.class);

    private MusicSettings() {}

    /** 浮动歌词位置(屏幕比例)。 */
    public static float lyricsX = 0.30f;
    public static float lyricsY = 0.85f;
    /** 浮动歌词可见句数(1-5)。 */
    public static int lyricsVisibleLines = 3;
    public static int lyricsColor = 0xFFFFFF;
    public static int lyricsHighlightColor = 0xFFD54F;
    public static boolean showLyrics = true;
    public static boolean showSpectrum = true;
    public static boolean blur = true;
    public static boolean followGuiScale = true;
    public static float fixedGuiScale = 2.0f;
    public static boolean ambientAuto = false;
    /** 基调需稳定这么久才触发环境选曲。 */
    public static long ambientStableMs = 8_000L;
    public static boolean crossfade = true;
    public static boolean audioTransport = false;
    public static boolean lyricsReactiveBg = true;

    private static File file() {
        return new File(new File(Minecraft.getInstance().gameDirectory, "config"), "musicplayer.properties");
    }

    /** 读取设置文件;文件不存在或某项无法解析时保留默认值。 */
    public static void load() {
        File f = file();
        // With no file, every field keeps its default, and nothing is written until save is
        // called.
        if (!f.isFile()) return;
        Properties p = new Properties();
        try (Reader r = new FileReader(f)) {
            p.load(r);
        } catch (IOException e) {
            LOGGER.warn("Settings load failed", e);
            return;
        }
        for (Field field : fields()) {
            String v = p.getProperty(field.getName());
            // A key absent from the file leaves that field at its current value, so a file lacking
            // a field still loads the rest.
            if (v == null) continue;
            try {
                Class<?> t = field.getType();
                // A value that fails to parse is logged and skipped, and the remaining fields
                // still load. Boolean.parseBoolean never throws, so any text other than "true" (in
                // any case) reads as false.
                if (t == float.class) field.setFloat(null, Float.parseFloat(v));
                else if (t == int.class) field.setInt(null, Integer.parseInt(v));
                else if (t == long.class) field.setLong(null, Long.parseLong(v));
                else if (t == boolean.class) field.setBoolean(null, Boolean.parseBoolean(v));
            } catch (ReflectiveOperationException | NumberFormatException e) {
                LOGGER.warn("Bad setting {}={}", field.getName(), v);
            }
        }
    }

    public static void save() {
        File f = file();
        // If the directory can't be created, the FileWriter below throws, and the save is logged
        // and dropped.
        f.getParentFile().mkdirs();
        Properties p = new Properties();
        try {
            for (Field field : fields()) p.setProperty(field.getName(), String.valueOf(field.get(null)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        try (Writer w = new FileWriter(f)) {
            p.store(w, "musicplayer");
        } catch (IOException e) {
            LOGGER.warn("Settings save failed", e);
        }
    }

    private static Field[] fields() {
        // Only public non-final fields are taken, which leaves out the private final LOGGER.
        return java.util.Arrays.stream(MusicSettings.class.getDeclaredFields())
                .filter(f -> Modifier.isPublic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                .toArray(Field[]::new);
    }

    /** 0xFF8800 → "FF8800"。 */
    public static String hex(int rgb) {
        // The mask drops any alpha byte and the format pads to six digits, so 0x80FFD54F gives
        // "FFD54F" and 0x00FF gives "0000FF".
        return String.format("%06X", rgb & 0xFFFFFF);
    }

    /** 解析 "FF8800"、"#FF8800" 或 "#F80";无效时返回 null。 */
    public static Integer parseHex(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() == 3) {
            // The short form doubles each digit, so "#F80" becomes "FF8800" and parses to
            // 0xFF8800.
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        // Any other length, or a non-hex character such as "G", returns null instead of throwing.
        // The result is 24-bit RGB with no alpha.
        if (s.length() != 6 || !s.chars().allMatch(c -> Character.digit(c, 16) >= 0)) return null;
        return Integer.parseInt(s, 16);
    }
}
