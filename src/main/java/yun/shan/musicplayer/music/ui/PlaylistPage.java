/*
 * Shows one playlist: a header with its name and track count above 72 px song rows, all clipped to
 * the content area and scrolled. show() resets the tracks and scroll, then asks the active
 * provider for the tracks asynchronously. Because the callback can run on another thread, both
 * fields are volatile. A click on a row hands the whole list and that row's index to
 * host.playQueue.
 */
package yun.shan.musicplayer.music.ui;

import java.util.List;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;

/** 歌单页:标题 + 曲目行,点击某行从该行开始播放整个歌单。 */
public final class PlaylistPage extends MusicPage {

    /**
     * Space above the first row, holding the title and count; both draw and mouseClicked offset
     * rows by it.
     */
    private static final float HEADER_H = 72f;

    private volatile Playlist playlist;
    private volatile List<SongInfo> tracks = List.of();

    public PlaylistPage(MusicHost host) { super(host); }

    public Playlist playlist() { return playlist; }

    /** Shows {@code p} and fetches its tracks; a late answer for an older playlist is dropped. */
    public void show(Playlist p) {
        playlist = p;
        tracks = List.of();
        scrollY = scrollTarget = 0;
        // The identity check drops the answer if another show() has replaced the playlist in the
        // meantime.
        ProviderRegistry.active().playlistTracks(p).thenAccept(l -> { if (playlist == p) tracks = l; });
    }

    @Override
    public void draw(int mx, int my) {
        // Each volatile field is read once into a local, so one frame works on a single snapshot
        // even if the callback replaces tracks mid-draw.
        Playlist p = playlist;
        if (p == null) return;
        List<SongInfo> list = tracks;
        stepScroll();
        // Scroll range: header, 72 px per row and a 12 px bottom margin.
        clampScroll(HEADER_H + list.size() * 72f + 12);
        RenderUtil.scissorStart(cx, cy, cw, ch);
        float oy = cy - scrollY;
        TrueTypeFont hf = M3.Type.headlineMediumEmph(), sf = M3.Type.bodyMedium();
        hf.drawString(MusicWidgets.trim(p.name, (int) cw - 32, hf), cx + 16, oy + 12, MusicWidgets.onSurface().getRGB());
        sf.drawString(p.trackCount + " 首", cx + 16, oy + 16 + hf.getHeight(), MusicWidgets.onSurfaceVariant().getRGB());
        for (int i = 0; i < list.size(); i++) {
            float ry = oy + HEADER_H + i * 72f;
            // Rows entirely above or below the visible band are skipped.
            if (ry + 72 < cy || ry > cy + ch) continue;
            SongInfo s = list.get(i);
            // Hover also requires the mouse inside the clip, so a row scrolled partly out of view
            // does not react to the pointer outside the content area.
            boolean hovered = M3.Size.touched(cx, ry, cw, 72, mx, my) && my >= cy && my <= cy + ch;
            MusicWidgets.drawSongRow(cx, ry, cw, s.name, s.artist, s.coverUrl, host.isPlaying(s), hover(i, hovered), 0);
        }
        RenderUtil.scissorEnd();
        // An empty list shows the loading text, and this also happens for a playlist that returns
        // no tracks.
        if (list.isEmpty()) MusicWidgets.loadingState(cx + cw / 2f, cy + ch / 2f, "加载中…");
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        List<SongInfo> list = tracks;
        float top = cy - scrollY + HEADER_H;
        // Rejects clicks outside the content area or above the first row, including the header.
        // This keeps my - top non-negative for the index below.
        if (my < cy || my > cy + ch || my < top || mx < cx || mx > cx + cw) return false;
        // Example: 150 px below the first row's top gives index 2.
        int i = (int) ((my - top) / 72f);
        if (i >= list.size()) return false;
        host.playQueue(list, i);
        return true;
    }
}
