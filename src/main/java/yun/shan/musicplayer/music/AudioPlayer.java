/*
 * Plays one URL at a time: each start builds a Session and a daemon worker thread that owns
 * decoding and output. Control methods, called from other threads, only set volatile fields on the
 * current Session or replace it; the worker reads those fields once per chunk. Each chunk mixes
 * the tempo-resampled main source with an optional fading relay source, applies the gain ramp and
 * master volume, and writes 16-bit stereo to the line. For the player registered as feeder, it
 * also updates the shared spectrum and beat statics.
 */
package yun.shan.musicplayer.music;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.function.LongConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 一个播放牌座：在自己的守护线程上把 URL（WAV 原生，MP3 经 mp3spi）解码、变速、混入接力源、
 * 施加增益包络后写入 SourceDataLine。供数牌座同时计算频谱与节拍，写入静态字段供界面读取。
 */
public final class AudioPlayer {
    private static final Logger LOGGER = LogManager.getLogger(AudioPlayer.class);

    /** 节拍强度 0..1：低频能量突增时升高，随后衰减。 */
    public static volatile float BEAT;
    /** 40 Hz ~ 16 kHz 的 180 个对数频段，平滑后的幅度（约 0..50）。 */
    public static final float[] VISUALIZER_SMOOTH = new float[180];

    /**
     * Control changes wait for the next chunk; at 44100 Hz one chunk is about 23 ms.
     */
    private static final int CHUNK = 1024;   // 每次写入的帧数
    /**
     * At 44100 Hz a 2048-point window gives bins about 21.5 Hz wide.
     */
    private static final int FFT = 2048;
    private static final float[] HANN = new float[FFT];
    static {
        for (int i = 0; i < FFT; i++) HANN[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT - 1)));
    }
    /** 当前供数牌座（最后一个 setFeedsStatics(true) 的）。 */
    private static volatile AudioPlayer feeder;

    /** 正在播放的 URL。 */
    public volatile String source;
    /** 下一次播放时一并接力的上一首（从其 seek 点起，在 pendingTransportMs 内淡出）。 */
    public volatile String pendingTransportSrcA;
    /**
     * start copies all three transport fields into the new Session but clears only the URL, so a
     * relay happens only when a caller sets it again.
     */
    public volatile float pendingTransportMs;
    public volatile long pendingTransportSrcASeekMs;

    private volatile LongConsumer onProgress;
    private volatile Runnable onEnd;
    private volatile float volume = 1f;
    private volatile Session session;
    /**
     * durMs stays 0 until the worker has opened the source.
     */
    private volatile long posMs, durMs;

    // 频谱分析状态（仅工作线程使用）
    private final float[] ring = new float[FFT];
    /**
     * ring holds the mono mix of the last FFT output samples. ringPos is the next write slot,
     * which is also the oldest sample.
     */
    private final float[] re = new float[FFT], im = new float[FFT];
    private int ringPos;
    /**
     * lowAvg is a running mean of the 40–150 Hz energy, used as the beat baseline.
     */
    private float lowAvg;

    /** 一次播放的状态；stop() 只需标记它，工作线程自行收尾。 */
    private static final class Session {
        final String url, relayUrl;
        final float tempo, relayMs;
        final long startMs, relaySeekMs;
        /**
         * armed keeps an opened session silent; fadingOut marks an end caused by fadeOutToIdle,
         * which suppresses onEnd.
         */
        volatile boolean stopped, paused, armed, fadingOut;
        /**
         * −1 means no pending seek.
         */
        volatile long seekTo = -1;
        volatile float gain, target = 1f, rampPerMs; // 增益包络：每毫秒变化量

        Session(String url, float fadeMs, float tempo, long startMs, boolean armed,
                String relayUrl, float relayMs, long relaySeekMs) {
            this.url = url;
            this.tempo = tempo;
            this.startMs = startMs;
            this.armed = armed;
            this.relayUrl = relayUrl;
            this.relayMs = relayMs;
            this.relaySeekMs = relaySeekMs;
            // With fadeMs 500, gain starts at 0 and rises 0.002 per ms of played audio, reaching 1
            // after 500 ms. With fadeMs 0, gain starts at full.
            gain = fadeMs > 0 ? 0f : 1f;
            rampPerMs = fadeMs > 0 ? 1f / fadeMs : 1f;
        }
    }

    public void setOnProgress(LongConsumer cb) { onProgress = cb; }
    public void setOnEnd(Runnable cb) { onEnd = cb; }

    public void play(String url) { start(url, 0, 1f, 0, false); }
    public void playFadeIn(String url, float ms) { start(url, ms, 1f, 0, false); }
    public void playFadeIn(String url, float ms, float tempo, long startMs) { start(url, ms, tempo, startMs, false); }

    /** 打开并准备好，但保持静音，直到 releaseArmed() 开始淡入。 */
    public void armFadeIn(String url, float ms, float tempo, long startMs) { start(url, ms, tempo, startMs, true); }

    /** 开始预排歌曲的淡入。 */
    public void releaseArmed() {
        Session s = session;
        // Does nothing unless the current session is armed. Clearing the flag lets the worker
        // start the line and run the ramp set up in the constructor.
        if (s == null || !s.armed) return;
        s.armed = false;
    }

    /** 在 ms 内把增益线性降到 0，然后停止（不触发结束回调）。 */
    public void fadeOutToIdle(float ms) {
        Session s = session;
        if (s == null) return;
        // A paused or armed session plays nothing, so a ramp would never advance; such a session
        // is stopped at once.
        if (ms <= 0 || s.paused || s.armed) { stop(); return; }
        // The rate empties the current gain in exactly ms: gain 0.5 over 200 ms gives 0.0025 per
        // ms. The floor keeps the rate positive when gain is already 0.
        s.rampPerMs = Math.max(s.gain, 1e-4f) / ms;
        s.target = 0f;
        s.fadingOut = true;
    }

    public void setFeedsStatics(boolean feeds) {
        // Releasing clears the statics only if this player is still the feeder, so another
        // player's data is not wiped.
        if (feeds) feeder = this;
        else if (feeder == this) {
            feeder = null;
            clearStatics();
        }
    }

    public void pause() {
        Session s = session;
        // Pausing is ignored while armed, so releaseArmed alone decides when an armed track
        // starts.
        if (s != null && !s.armed) s.paused = true;
    }

    public void resume() {
        Session s = session;
        if (s != null) s.paused = false;
    }

    /** 由工作线程重开音源并跳到 ms。 */
    public void seek(long ms) {
        Session s = session;
        if (s == null) return;
        // Negative positions clamp to 0. posMs changes at once, so getPositionMs shows the target
        // before the worker reopens the source.
        s.seekTo = Math.max(0, ms);
        posMs = s.seekTo;
    }

    public void stop() {
        Session s = session;
        // Once session is null, later control calls do nothing. The old worker sees stopped at its
        // next check, closes its resources and does not fire onEnd.
        session = null;
        if (s != null) s.stopped = true;
    }

    public void dispose() {
        stop();
        setFeedsStatics(false);
    }

    public float getMasterVolume() { return volume; }
    public void setMasterVolume(float v) { volume = Math.max(0f, Math.min(1f, v)); }

    /** 暂停、预排静音或已停止时为 false。 */
    public boolean isPlaying() {
        Session s = session;
        return s != null && !s.paused && !s.armed;
    }

    public long getPositionMs() { return posMs; }
    public long getDurationMs() { return durMs; }

    private void start(String url, float fadeMs, float tempo, long startMs, boolean armed) {
        stop();
        // A tempo of 0 or less falls back to 1, and a negative start clamps to 0.
        Session s = new Session(url, fadeMs, tempo > 0 ? tempo : 1f, Math.max(0, startMs), armed,
                pendingTransportSrcA, pendingTransportMs, pendingTransportSrcASeekMs);
        pendingTransportSrcA = null;
        source = url;
        posMs = s.startMs;
        durMs = 0;
        session = s;
        Thread t = new Thread(() -> run(s), "MusicPlayer-Audio");
        // Daemon, so playback never holds the JVM open.
        t.setDaemon(true);
        t.start();
    }

    // -----------------------------------------------------------------------
    // 工作线程
    // -----------------------------------------------------------------------

    private void run(Session s) {
        Src main = null, relay = null;
        SourceDataLine line = null;
        boolean ended = false;
        try {
            main = new Src(s.url, s.startMs);
            durMs = main.durMs;
            float rate = main.rate;
            main.step = s.tempo;
            if (s.relayUrl != null && s.relayMs > 0) {
                relay = new Src(s.relayUrl, s.relaySeekMs);
                // The relay is resampled to the main track's rate but ignores tempo. For example,
                // a 48000 Hz relay under a 44100 Hz main steps about 1.088 source frames per
                // output frame.
                relay.step = relay.rate / rate;
            }
            AudioFormat fmt = new AudioFormat(rate, 16, 2, true, false);
            line = AudioSystem.getSourceDataLine(fmt);
            // rate/10 frames at 4 bytes per frame: at 44100 Hz that is 4410 frames, or 17640
            // bytes.
            line.open(fmt, (int) (rate / 10) * 4); // 约 100 ms 缓冲
            byte[] out = new byte[CHUNK * 4];
            float[] fr = new float[2];
            // relayStep is the gain drop per output frame. With relayMs 2000 at 44100 Hz it is
            // 1000/(2000×44100) ≈ 1.13e-5, so gain reaches 0 after 88200 frames, which is 2 s.
            float relayGain = 1f, relayStep = relay == null ? 0 : 1000f / (s.relayMs * rate);
            boolean running = false;
            long lastProgress = 0;
            while (!s.stopped) {
                boolean idle = s.armed || s.paused;
                // The line is started or stopped only when the idle state changes.
                if (idle == running) {
                    if (idle) line.stop(); else line.start();
                    running = !idle;
                }
                if (idle) {
                    Thread.sleep(10);
                    continue;
                }
                long seek = s.seekTo;
                // A seek reopens the main source from the URL and skips forward from the start,
                // and flush drops audio buffered from the old position. The relay is left as it
                // is.
                if (seek >= 0) { // 重开音源再跳转
                    s.seekTo = -1;
                    main.close();
                    main = new Src(s.url, seek);
                    main.step = s.tempo;
                    line.flush();
                }
                // The per-ms ramp is converted to a per-frame step: 0.002 per ms at 44100 Hz is
                // about 4.5e-5 per frame. These values are read once per chunk.
                float gain = s.gain, target = s.target, delta = s.rampPerMs * 1000f / rate, vol = volume;
                int n = 0;
                for (; n < CHUNK; n++) {
                    if (!main.next(fr)) {
                        ended = true;
                        break;
                    }
                    // Gain moves toward target and clamps there, never overshooting.
                    if (gain != target) gain = target > gain ? Math.min(target, gain + delta) : Math.max(target, gain - delta);
                    float l = fr[0] * gain, r = fr[1] * gain;
                    if (relay != null) {
                        // Once the relay gain reaches 0 or the relay stream ends, the relay is
                        // closed and dropped for the rest of the session.
                        if (relayGain > 0 && relay.next(fr)) {
                            l += fr[0] * relayGain;
                            r += fr[1] * relayGain;
                            relayGain -= relayStep;
                        } else {
                            relay.close();
                            relay = null;
                        }
                    }
                    // The ring takes the mix before master volume, so the volume setting does not
                    // change the visualiser.
                    ring[ringPos] = (l + r) * 0.5f;
                    ringPos = (ringPos + 1) % FFT;
                    put(out, n * 4, l * vol);
                    put(out, n * 4 + 2, r * vol);
                }
                // The ramp progress is written back so fadeOutToIdle computes its rate from the
                // current gain.
                s.gain = gain;
                if (s.stopped) break;
                // write blocks until the line accepts the data, which paces the loop to real time.
                line.write(out, 0, n * 4);
                posMs = main.positionMs();
                if (feeder == this) analyse(rate, n);
                long now = System.currentTimeMillis();
                LongConsumer cb = onProgress;
                // Progress is reported at most once every 100 ms.
                if (cb != null && now - lastProgress >= 100) {
                    lastProgress = now;
                    cb.accept(posMs);
                }
                if (ended || (s.fadingOut && gain <= 0f)) break;
            }
            // drain lets the buffered tail play out, but only on a natural end.
            if (ended && !s.stopped) line.drain();
        } catch (Exception e) {
            LOGGER.warn("Playback failed: {}", s.url, e);
        } finally {
            if (main != null) main.close();
            if (relay != null) relay.close();
            if (line != null) line.close();
            if (feeder == this) clearStatics();
            // The session is cleared only if no newer start has replaced it.
            if (session == s) session = null;
        }
        Runnable cb = onEnd;
        // onEnd fires only on a natural end, not after stop or fade-out. A failure thrown before
        // the end leaves ended false, so it does not fire then either.
        if (ended && !s.stopped && !s.fadingOut && cb != null) cb.run();
    }

    private static void put(byte[] b, int i, float v) {
        // The value is clamped to [−1,1] and written little-endian. For example, 0.5 gives 16383
        // (0x3FFF), stored as bytes 0xFF, 0x3F.
        int x = (int) (Math.max(-1f, Math.min(1f, v)) * 32767f);
        b[i] = (byte) x;
        b[i + 1] = (byte) (x >> 8);
    }

    private static void clearStatics() {
        Arrays.fill(VISUALIZER_SMOOTH, 0f);
        BEAT = 0f;
    }

    // -----------------------------------------------------------------------
    // 频谱与节拍
    // -----------------------------------------------------------------------

    private void analyse(float rate, int frames) {
        for (int i = 0; i < FFT; i++) {
            // Starting at ringPos unrolls the ring oldest-first before the window is applied.
            re[i] = ring[(ringPos + i) % FFT] * HANN[i];
            im[i] = 0f;
        }
        fft(re, im);
        // A full-scale sine peaks at N/2 × 0.5 (the Hann mean) = N/4, so scaling by 4/N maps it to
        // 1.
        float binHz = rate / FFT, norm = 4f / FFT; // 满幅正弦 ≈ 1
        int half = FFT / 2;
        for (int b = 0; b < VISUALIZER_SMOOTH.length; b++) {
            // Band b spans 40·400^(b/180) to 40·400^((b+1)/180) Hz, so the bands cover 40 Hz to 16
            // kHz. Low bands narrower than one bin are widened to one bin, so neighbouring bands
            // can share a bin. Band edges are capped at N/2.
            int k0 = Math.min(half, (int) (40 * Math.pow(400, b / 180.0) / binHz));
            int k1 = Math.min(half, Math.max(k0 + 1, (int) (40 * Math.pow(400, (b + 1) / 180.0) / binHz)));
            float m = 0f;
            for (int k = k0; k < k1; k++) m = Math.max(m, (float) Math.hypot(re[k], im[k]) * norm);
            // -60 dB..0 dB 映射到 0..50
            float v = Math.max(0f, (float) (20 * Math.log10(m + 1e-9) + 60) * (50f / 60f));
            float sm = VISUALIZER_SMOOTH[b];
            // Bands rise quickly (0.6 of the gap per chunk) and fall slowly (0.2).
            VISUALIZER_SMOOTH[b] = sm + (v - sm) * (v > sm ? 0.6f : 0.2f);
        }
        // 节拍：40~150 Hz 能量相对其滑动平均的突增
        float low = 0f;
        // At 44100 Hz this sums the power in bins 1 through 6.
        for (int k = (int) (40 / binHz); k <= (int) (150 / binHz); k++) low += (re[k] * re[k] + im[k] * im[k]) * norm * norm;
        // Energy at 2× its average gives hit 1.0, and 1.5× gives 0.5. Energy below 1.3× its
        // average, or below 1e-5, gives 0.
        float hit = low > 1e-5f && low > lowAvg * 1.3f ? Math.min(1f, low / Math.max(lowAvg, 1e-6f) - 1f) : 0f;
        // The decay follows chunk length: 1024 frames at 44100 Hz is about 1.01 steps of 23 ms, so
        // BEAT is multiplied by about 0.849.
        BEAT = Math.max(hit, BEAT * (float) Math.pow(0.85, frames / (rate * 0.023)));
        // The average is updated after the comparison, so the current chunk does not dilute its
        // own threshold.
        lowAvg += (low - lowAvg) * 0.1f;
    }

    /** 原地基 2 FFT。 */
    private static void fft(float[] re, float[] im) {
        int n = re.length;
        // Bit-reversal reordering; the length must be a power of two.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly passes, with the twiddle factor advanced by complex multiplication rather than
        // recomputed.
        for (int len = 2; len <= n; len <<= 1) {
            double a = -2 * Math.PI / len, wr = Math.cos(a), wi = Math.sin(a);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int p = i + k, q = p + len / 2;
                    float tr = (float) (re[q] * cr - im[q] * ci), ti = (float) (re[q] * ci + im[q] * cr);
                    re[q] = re[p] - tr;
                    im[q] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                    double t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // 解码源
    // -----------------------------------------------------------------------

    /** 一路音源：解码为 16 位 PCM，按 step（源帧/输出帧）线性插值输出立体声。 */
    private static final class Src {
        final AudioInputStream in;
        final float rate;
        final long durMs;
        final int ch, fs;
        final byte[] buf = new byte[16384];
        int bufPos, bufLen;
        /**
         * step is the number of source frames per output frame. frac is the position between frame
         * idx (l0/r0) and frame idx+1 (l1/r1).
         */
        double step = 1, frac;
        long idx; // l0/r0 所在的源帧
        float l0, r0, l1, r1;

        Src(String url, long startMs) throws Exception {
            URLConnection c = URI.create(url).toURL().openConnection();
            AudioInputStream enc = AudioSystem.getAudioInputStream(new BufferedInputStream(c.getInputStream()));
            AudioFormat f = enc.getFormat();
            // Duration is taken from the encoded stream before conversion.
            durMs = durationMs(enc, c.getContentLengthLong());
            rate = f.getSampleRate();
            ch = f.getChannels();
            fs = ch * 2;
            in = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    rate, 16, ch, fs, rate, false), enc);
            // For example, 1500 ms at 44100 Hz is 66150 frames, which is 264600 bytes for stereo.
            idx = (long) (startMs * rate / 1000);
            for (long n = idx * fs; n > 0; ) { // 跳到起点
                long k = in.skip(n);
                // When skip makes no progress, a read forces it. The loop stops early if the
                // stream ends.
                if (k <= 0) k = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (k <= 0) break;
                n -= k;
            }
            // Two reads prime the pair, so l0/r0 hold the start frame and l1/r1 hold the next one.
            read();
            l0 = l1;
            r0 = r1;
            read();
        }

        /** 帧长可知时按帧长，否则按内容长度与码率估计；未知为 0。 */
        private static long durationMs(AudioInputStream a, long contentLen) {
            AudioFormat f = a.getFormat();
            if (a.getFrameLength() > 0 && f.getFrameRate() > 0) return (long) (a.getFrameLength() * 1000 / f.getFrameRate());
            Object br = f.getProperty("bitrate");
            float bytesPerSec = f.getFrameSize() > 0 && f.getFrameRate() > 0 ? f.getFrameSize() * f.getFrameRate()
                    : br instanceof Integer ? (Integer) br / 8f : 0f;
            // For example, an MP3 whose bitrate property is 128000 gives 16000 bytes/s; with
            // 4,000,000 content bytes the estimate is 250000 ms.
            return contentLen > 0 && bytesPerSec > 0 ? (long) (contentLen * 1000 / bytesPerSec) : 0;
        }

        /** 读下一源帧到 l1/r1；流尽返回 false。 */
        private boolean read() throws IOException {
            if (bufPos >= bufLen) {
                bufPos = 0;
                // The read length is trimmed to whole frames, and a read that returns 0 bytes is
                // retried.
                do bufLen = in.read(buf, 0, buf.length - buf.length % fs); while (bufLen == 0);
                if (bufLen < 0) return false;
            }
            l1 = sample(bufPos);
            // Mono is copied to both sides; channels beyond the second are skipped over.
            r1 = ch > 1 ? sample(bufPos + 2) : l1;
            bufPos += fs;
            return true;
        }

        /**
         * Little-endian signed 16-bit, scaled to [−1,1).
         */
        private float sample(int i) { return (short) ((buf[i] & 0xff) | (buf[i + 1] << 8)) / 32768f; }

        boolean next(float[] o) throws IOException {
            // Each whole unit of frac shifts the pair one source frame forward. With step 1.25,
            // frac runs 0, 1.25→0.25, 1.5→0.5, and so on.
            while (frac >= 1) {
                frac -= 1;
                l0 = l1;
                r0 = r1;
                idx++;
                if (!read()) return false;
            }
            o[0] = l0 + (l1 - l0) * (float) frac;
            o[1] = r0 + (r1 - r0) * (float) frac;
            frac += step;
            return true;
        }

        /**
         * The position includes the fractional frame, so it advances smoothly at any tempo.
         */
        long positionMs() { return (long) ((idx + frac) * 1000 / rate); }

        void close() {
            try { in.close(); } catch (IOException ignored) { }
        }
    }
}
