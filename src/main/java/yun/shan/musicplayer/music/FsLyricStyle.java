package yun.shan.musicplayer.music;

/**
 * Fullscreen lyric visual style.
 */
interface FsLyricStyle {
    /** Called when fullscreen lyrics open (idempotent). */
    void open();
    /** Called when fullscreen lyrics close (idempotent). */
    void close();
    /** True between {@link #open} and {@link #close}. */
    boolean isOpen();
    /** True while open or while the close animation is still running. */
    boolean isActive();
    /** Advance the open/close animation. */
    void step();
    /** Draw the fullscreen lyric view. */
    void draw(int mx, int my);
    /** Handle a click for this style (close button, transport, progress, lyric seek). */
    boolean handleClick(int mx, int my);
    /** Release any transient press state (mouse released). */
    void releasePress();
}
