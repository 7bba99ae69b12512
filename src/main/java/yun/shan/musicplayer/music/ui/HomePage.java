/*
 * Shows a scrollable home view made of a greeting line, a grid of recommended playlist cards and a
 * list of daily song rows. onShow starts three asynchronous fetches from the active provider once
 * per load cycle, and their callbacks replace the volatile lists and tier string that draw and
 * mouseClicked read on every frame. draw and mouseClicked each recompute the same layout (columns,
 * tile width, card height, row offsets) from cw and scrollY, so a layout change must be made in
 * both. invalidate resets the cached state so the next onShow fetches again.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.provider.QQMusicProvider;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * Home page:
 *
 * <ul>
 *   <li>Time-of-day greeting line; the VIP tier is fetched from
 *       {@link QQMusicProvider#getVipInfo()} when logged in</li>
 *   <li>Grid of recommended playlist cards</li>
 *   <li>"Daily recommendations" song rows, click to play the list</li>
 * </ul>
 */
public final class HomePage extends MusicPage {

    /**
     * Replaced as a whole by the async callbacks rather than changed in place; volatile so the
     * drawing thread sees the new list.
     */
    private volatile List<Playlist> recPlaylists = new ArrayList<>();
    private volatile List<SongInfo> dailySongs = new ArrayList<>();
    /**
     * Guards onShow so the fetches start once per load cycle; only invalidate clears it.
     */
    private boolean loaded = false;
    private volatile String vipTier = "";

    /** Greeting block height in content units. */
    private static final float GREET_H = 76f;

    /** Hover-state id offset for song rows, so they don't collide with card ids. */
    private static final int ROW_HOVER_BASE = 0x200;

    public HomePage(MusicHost host) { super(host); }

    @Override
    public void onShow() {
        // Set before any result arrives, so repeated onShow calls while requests are still pending
        // do not start duplicate fetches.
        if (loaded) return;
        loaded = true;
        MusicProvider p = ProviderRegistry.active();
        p.recommendedPlaylists(12).thenAccept(l -> recPlaylists = l);
        p.dailyRecommend().thenAccept(l -> dailySongs = l);
        fetchVipTier(p);
    }

    private void fetchVipTier(MusicProvider p) {
        // The tier is fetched only for a logged-in QQMusicProvider; otherwise vipTier stays empty
        // and the greeting gets no suffix.
        if (p instanceof QQMusicProvider qq && qq.isLoggedIn()) {
            // supplyAsync runs getVipInfo on the default async executor rather than on the calling
            // thread.
            CompletableFuture.supplyAsync(qq::getVipInfo).thenAccept(v -> {
                // Null info and non-VIP accounts both clear the tier; otherwise the luxury flag
                // wins over the yearly flag, with a plain label as the fallback.
                if (v == null) { vipTier = ""; return; }
                if (!v.isVip) { vipTier = ""; return; }
                vipTier = v.isLuxury ? "豪华绿钻"
                        : v.isYearVip ? "年费绿钻" : "绿钻";
            });
        }
    }

    /** Clear cached playlists / vip state so the next {@link #onShow}
     * re-fetches. */
    public void invalidate() {
        loaded = false;
        // Fresh empty lists make draw show the loading state until the new fetches complete.
        recPlaylists = new ArrayList<>();
        dailySongs = new ArrayList<>();
        vipTier = "";
    }

    private static String greeting() {
        // Hours 0–5, 6–11, 12–13, 14–17 and 18–23 each map to their own greeting; for example
        // 13:30 gives hour 13 and takes the third branch.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6)  return "夜深了";
        if (h < 12) return "早上好";
        if (h < 14) return "中午好";
        if (h < 18) return "下午好";
        return "晚上好";
    }

    private float contentHeight(int cols) {
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        // Rows round up, so 13 playlists in 4 columns give ceil(3.25) = 4 rows; the total adds the
        // 4 px spacer, the header (only when songs exist), 72 px per song and 12 px of bottom
        // padding.
        int recRows = (int) Math.ceil(recPlaylists.size() / (float) cols);
        float gridH = recRows * (cardH + 8);
        float dailyHdr = dailySongs.isEmpty() ? 0 : MusicWidgets.sectionHeaderHeight();
        return GREET_H + gridH + 4 + dailyHdr + dailySongs.size() * 72f + 12;
    }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        int cols = MusicWidgets.gridCols(cw);
        // Clamped against the current content height before any offset is derived from scrollY.
        clampScroll(contentHeight(cols));
        RenderUtil.scissorStart(cx, cy, cw, ch);

        // Every element is positioned from oy, so scrolling moves the whole page as one block.
        float ox = cx, oy = cy - scrollY;

        // ── Greeting ──────────────────────────────────────────────
        TrueTypeFont gf = M3.Type.displaySmallEmph();
        String greet = vipTier.isEmpty() ? greeting() : greeting() + " · " + vipTier;
        float greetX = ox + 16;
        gf.drawString(greet, greetX,
                MusicWidgets.centerY(gf, oy, GREET_H),
                MusicWidgets.onSurface().getRGB());

        // ── Playlist grid ─────────────────────────────────────────
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < recPlaylists.size(); i++) {
            Playlist p = recPlaylists.get(i);
            // Column comes from i % cols and row from i / cols, with a 12 px left margin and an 8
            // px gutter; i = 5 with 4 columns lands in column 1 of row 1.
            float px = ox + 12 + (i % cols) * (tile + 8);
            float py = oy + GREET_H + (i / cols) * (cardH + 8);
            // Cards wholly outside the viewport are skipped; the scissor clips cards that are only
            // partly visible.
            if (py + cardH < cy || py > cy + ch) continue;
            boolean hovered = mx >= px && mx <= px + tile
                    && my >= py && my <= py + cardH;
            MusicWidgets.drawPlaylistCard(px, py, tile, p.name, p.trackCount,
                    p.coverUrl, hover(i, hovered), 0,
                    i == 0);
        }

        int recRows = (int) Math.ceil(recPlaylists.size() / (float) cols);
        float gridH = recRows * (cardH + 8);
        float dailyHdrY = oy + GREET_H + gridH + 4;
        if (!dailySongs.isEmpty()) {
            MusicWidgets.sectionHeader(ox + 16, dailyHdrY + 8, "每日推荐");
            float rowsTop = dailyHdrY + MusicWidgets.sectionHeaderHeight();
            for (int i = 0; i < dailySongs.size(); i++) {
                SongInfo s = dailySongs.get(i);
                float ry = rowsTop + i * 72f;
                if (ry + 72 < cy || ry > cy + ch) continue;
                boolean hovered = mx >= ox && mx <= ox + cw
                        && my >= ry && my <= ry + 72;
                MusicWidgets.drawSongRow(ox, ry, cw, s.name, s.artist,
                        s.coverUrl, host.isPlaying(s), hover(ROW_HOVER_BASE + i, hovered), 0);
            }
        }

        RenderUtil.scissorEnd();
        // Drawn after scissorEnd so it is not clipped, and shown whenever both lists are empty,
        // including when a fetch returned nothing.
        if (recPlaylists.isEmpty() && dailySongs.isEmpty()) {
            MusicWidgets.loadingState(cx + cw / 2f, cy + ch / 2f, "加载中…");
        }
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        int cols = MusicWidgets.gridCols(cw);
        float ox = cx, oy = cy - scrollY;
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        // Playlist grid.
        for (int i = 0; i < recPlaylists.size(); i++) {
            float px = ox + 12 + (i % cols) * (tile + 8);
            float py = oy + GREET_H + (i / cols) * (cardH + 8);
            // The hit test repeats draw's card geometry, so both must change together.
            if (mx >= px && mx <= px + tile && my >= py && my <= py + cardH) {
                host.openPlaylist(recPlaylists.get(i));
                return true;
            }
        }
        int recRows = (int) Math.ceil(recPlaylists.size() / (float) cols);
        float gridH = recRows * (cardH + 8);
        // Always adds the header height; when dailySongs is empty the loop below runs zero times,
        // so this has no effect.
        float rowsTop = oy + GREET_H + gridH + 4 + MusicWidgets.sectionHeaderHeight();
        for (int i = 0; i < dailySongs.size(); i++) {
            float ry = rowsTop + i * 72f;
            if (mx >= ox && mx <= ox + cw && my >= ry && my <= ry + 72) {
                // Passes the whole daily list and the clicked index, so the queue starts at the
                // clicked song.
                host.playQueue(dailySongs, i);
                return true;
            }
        }
        return false;
    }
}
