// Stand-in for a sound device: a Java Sound mixer provider whose only mixer hands out SoundLine output lines.
package standin.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundDeviceProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "standin", "Stand-in output", "1") {};
    private static final Mixer MIXER = new Device();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("Unknown mixer " + info);
        return MIXER;
    }

    /** The one mixer: any number of PCM source lines, nothing else. */
    private static final class Device implements Mixer {
        private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

        @Override public Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        /**
         * Compares only the line class, so a source line in any format is accepted; Java Sound's
         * contract matches the whole Line.Info, format included.
         */
        @Override public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        @Override public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line " + info);
            return new SoundLine();
        }
        @Override public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line[] getSourceLines() { return SoundLine.LINES.stream().filter(SoundLine::isOpen).toArray(Line[]::new); }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() {}
        @Override public void close() {}
        /**
         * Always reports open, and open and close do nothing, unlike a Java Sound mixer, which
         * stays closed until opened.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped, so no open or close events reach them.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }
}
