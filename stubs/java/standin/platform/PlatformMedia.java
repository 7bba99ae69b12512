// Stand-in for the NetEase Cloud Music / QQ Music media hosts: generates the audio, covers and lyrics that
// PlatformServer serves for its catalog.
package standin.platform;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class PlatformMedia {
    static final int SECONDS = 30, RATE = 44100;
    private static final int[] PENTATONIC = {0, 3, 5, 7, 10, 12};
    private static final Map<Long, Path> WAVS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

    private PlatformMedia() {}

    /** 30 s of 16-bit stereo 44.1 kHz: a 120 BPM kick under a per-song pentatonic melody; cached in a temp file. */
    static Path wav(long songId) {
        // Each song's audio is synthesized here in place of the recorded track a real host serves.
        // The root pitch is set by id % 7, so ids 3 and 10 share a root and differ only in melody.
        return WAVS.computeIfAbsent(songId, id -> {
            int frames = SECONDS * RATE, beat = RATE / 2;
            ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4)
                    .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
            double root = 220 * Math.pow(2, (id % 7) / 12.0), kickPhase = 0;
            for (int i = 0; i < frames; i++) {
                double t = (i % beat) / (double) RATE;
                int n = i / beat;
                if (i % beat == 0) kickPhase = 0;
                kickPhase += 2 * Math.PI * (50 + 100 * Math.exp(-t * 30)) / RATE;
                double kick = t < 0.25 ? Math.sin(kickPhase) * Math.exp(-t * 18) : 0;
                double f = root * Math.pow(2, PENTATONIC[(int) ((n * 3 + id) % PENTATONIC.length)] / 12.0);
                double tone = Math.sin(2 * Math.PI * f * i / RATE) * Math.exp(-t * 3);
                short s = (short) ((0.55 * kick + 0.25 * tone) * Short.MAX_VALUE);
                b.putShort(s).putShort(s);
            }
            try {
                Path p = Files.createTempFile("standin-song-" + id, ".wav");
                p.toFile().deleteOnExit();
                return Files.write(p, b.array());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** 300x300 diagonal gradient whose hue comes from the key. */
    static byte[] png(String key) {
        // Covers are generated gradients, one fixed 300x300 PNG per key, in place of real artwork.
        return PNGS.computeIfAbsent(key, k -> {
            // Golden-ratio hashing spreads neighbouring keys (p2001, p2002) over the hue circle.
            float h = ((k.hashCode() * 0x9E3779B9) >>> 8) / (float) (1 << 24);
            BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(h, 0.6f, 0.95f), 300, 300, Color.getHSBColor(h + 0.15f, 0.7f, 0.4f)));
            g.fillRect(0, 0, 300, 300);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** Lyric lines made from the song's own fields, one every 4 s from 1 s. */
    private static List<String> lines(PlatformServer.Song s) {
        List<String> l = new ArrayList<>(List.of(s.name(), s.artist() + " · " + s.album()));
        l.addAll(List.of(s.tags().split(" ")));
        l.add(s.name());
        return l;
    }

    /**
     * The real lyric text is replaced by the field lines. The second line starts at ms 5000, which
     * prints as [00:05.00].
     */
    static String lrc(PlatformServer.Song s) {
        StringBuilder b = new StringBuilder("[ti:" + s.name() + "]\n[ar:" + s.artist() + "]\n");
        List<String> l = lines(s);
        for (int i = 0; i < l.size(); i++) {
            long ms = 1000 + i * 4000L;
            b.append(String.format(Locale.ROOT, "[%02d:%05.2f]%s%n", ms / 60000, ms % 60000 / 1000.0, l.get(i)));
        }
        return b.toString();
    }

    /** NetEase's word-timed form: a JSON credit line, then each line split into characters over 3.6 s. */
    static String yrc(PlatformServer.Song s) {
        StringBuilder b = new StringBuilder("{\"t\":0,\"c\":[{\"tx\":\"演唱: \"},{\"tx\":\"" + s.artist() + "\"}]}\n");
        List<String> l = lines(s);
        for (int i = 0; i < l.size(); i++) {
            long start = 1000 + i * 4000L;
            int[] cps = l.get(i).codePoints().toArray();
            long each = 3600 / cps.length;
            b.append('[').append(start).append(",3600]");
            for (int c = 0; c < cps.length; c++)
                b.append('(').append(start + c * each).append(',').append(each).append(",0)").appendCodePoint(cps[c]);
            b.append('\n');
        }
        return b.toString();
    }
}
