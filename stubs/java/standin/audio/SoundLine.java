// Stand-in for a sound device's output line: consumes 16-bit PCM at the real-time rate of its format (write blocks
// while the buffer is full, as a sound card would) and keeps what tests measure: frames written and a recent level.
package standin.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public final class SoundLine implements SourceDataLine {
    /** Every line opened in this JVM, in opening order. */
    public static final List<SoundLine> LINES = new CopyOnWriteArrayList<>();

    private AudioFormat format;
    private int bufferFrames;
    private volatile boolean open, running;
    private long written;          // frames accepted
    private double played;         // frames the "card" has played
    private long lastNs;
    private double levelSq;        // mean square over the last ~50 ms written
    private volatile long lastWriteNs;

    /** Frames written since opening (flushed frames included). */
    public synchronized long framesWritten() { return written; }

    /** RMS (0..1) of the last ~50 ms written; 0 when closed, stopped or not fed for 250 ms. */
    public synchronized float level() {
        boolean fed = System.nanoTime() - lastWriteNs < 250_000_000L;
        return open && running && fed ? (float) Math.sqrt(levelSq) : 0f;
    }

    private synchronized void advance() {
        long now = System.nanoTime();
        if (running) played = Math.min(written, played + (now - lastNs) * (double) format.getFrameRate() / 1e9);
        lastNs = now;
    }

    @Override public void open(AudioFormat fmt, int bufferSize) {
        format = fmt;
        bufferFrames = Math.max(1, bufferSize / fmt.getFrameSize());
        open = true;
        lastNs = System.nanoTime();
        LINES.add(this);
    }
    @Override public void open(AudioFormat fmt) { open(fmt, (int) fmt.getFrameRate() / 2 * fmt.getFrameSize()); }
    @Override public void open() { throw new IllegalStateException("needs a format"); }

    /**
     * A real line throws IllegalArgumentException when len is negative or is not a whole number of
     * frames. This one drops the partial frame instead, so len 5 with 4-byte frames writes and
     * returns 4.
     */
    @Override public int write(byte[] b, int off, int len) {
        int fs = format.getFrameSize(), done = 0, frames = len / fs;
        while (done < frames && open) {
            advance();
            int n;
            synchronized (this) {
                n = (int) Math.min(frames - done, bufferFrames - (written - (long) played));
                if (n > 0) {
                    measure(b, off + done * fs, n * fs);
                    written += n;
                }
            }
            if (n > 0) done += n;
            else sleep();
        }
        return done * fs;
    }

    private void measure(byte[] b, int off, int len) {
        double sum = 0;
        boolean big = format.isBigEndian();
        for (int i = off; i + 1 < off + len; i += 2) {
            int s = big ? (b[i] << 8) | (b[i + 1] & 0xff) : (b[i + 1] << 8) | (b[i] & 0xff);
            sum += (s / 32768.0) * (s / 32768.0);
        }
        // Blend so the level follows roughly the last 50 ms of samples.
        double w = Math.min(1, len / (double) format.getFrameSize() / (format.getFrameRate() * 0.05));
        levelSq += (sum / Math.max(1, len / 2) - levelSq) * w;
        lastWriteNs = System.nanoTime();
    }

    private static void sleep() {
        try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * On a real line that is stopped with data queued, drain blocks until the line runs and the
     * queue empties. Here drain returns at once while the line is stopped.
     */
    @Override public void drain() {
        while (open && running && getLongFramePosition() < framesWritten()) sleep();
    }
    @Override public synchronized void flush() { played = written; }
    @Override public void start() { advance(); running = true; }
    @Override public void stop() { advance(); running = false; }
    @Override public void close() { open = false; running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public boolean isOpen() { return open; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferFrames * format.getFrameSize(); }
    @Override public synchronized int available() { advance(); return (int) (bufferFrames - (written - (long) played)) * format.getFrameSize(); }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public synchronized long getLongFramePosition() { advance(); return (long) played; }
    @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
    @Override public float getLevel() { return level(); }
    @Override public DataLine.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    /**
     * Listeners are dropped, so none of the OPEN, START, STOP or CLOSE events that a real line
     * sends ever arrive.
     */
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}
}
