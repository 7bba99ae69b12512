/*
 * Shows the logged-in user's playlists as a scrollable card grid, or a centered prompt with a
 * login button for guests. onShow fetches up to 200 playlists once per load cycle when the active
 * provider supports user playlists and is logged in, and the callback swaps in the volatile list
 * that draw and mouseClicked read. drawLogin stores the button bounds on each frame and
 * mouseClicked tests clicks against those stored bounds, so a click is checked against the last
 * drawn position. The card layout math appears in both draw and mouseClicked.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.List;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.provider.Capability;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;

/** Auth-aware library page: login button for guests, and the user's
 * playlist grid for logged-in users. */
public final class LibraryPage extends MusicPage {

    private volatile List<Playlist> lists = new ArrayList<>();
    private boolean loaded = false;
    /**
     * The position is rewritten by drawLogin on every frame; the size stays fixed at 160 by 56.
     */
    private float loginBtnX, loginBtnY, loginBtnW = 160, loginBtnH = 56;
    /**
     * Eased hover amount between 0 and 1 that drives the button's hover look.
     */
    private float loginHoverK = 0f;

    public LibraryPage(MusicHost host) { super(host); }

    @Override
    public void onShow() {
        MusicProvider p = ProviderRegistry.active();
        // Returns before setting loaded, so a guest who logs in later still gets the fetch on the
        // next onShow.
        if (!p.supports(Capability.USER_PLAYLISTS) || !p.isLoggedIn()) {
            return;
        }
        if (loaded) return;
        loaded = true;
        p.userPlaylists(200).thenAccept(l -> lists = l);
    }

    /** Clear cached lists so the next {@link #onShow} re-fetches. */
    public void invalidate() {
        loaded = false;
        lists = new ArrayList<>();
    }

    private float contentHeight(int cols) {
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        // The 24 covers the 12 px top inset that draw adds to oy plus trailing padding; for
        // example 5 playlists in 3 columns give 2 rows.
        int rows = (int) Math.ceil(lists.size() / (float) cols);
        return 24 + rows * (cardH + 8);
    }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        // Login state is checked on every frame, so logging in or out switches views without
        // calling invalidate.
        if (!ProviderRegistry.active().isLoggedIn()) {
            drawLogin(mx, my);
            return;
        }
        int cols = MusicWidgets.gridCols(cw);
        clampScroll(contentHeight(cols));
        RenderUtil.scissorStart(cx, cy, cw, ch);
        // The 12 px top inset matches the padding counted in contentHeight.
        float ox = cx, oy = cy - scrollY + 12;
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < lists.size(); i++) {
            Playlist p = lists.get(i);
            float px = ox + 12 + (i % cols) * (tile + 8);
            float py = oy + (i / cols) * (cardH + 8);
            if (py + cardH < cy || py > cy + ch) continue;
            boolean hovered = mx >= px && mx <= px + tile && my >= py && my <= py + cardH;
            MusicWidgets.drawPlaylistCard(px, py, tile, p.name, p.trackCount, p.coverUrl,
                    hover(i, hovered), 0, i == 0);
        }
        RenderUtil.scissorEnd();
        // Also shown when the fetch returns an empty list, so an account with no playlists keeps
        // the loading text.
        if (lists.isEmpty()) {
            MusicWidgets.loadingState(cx + cw / 2f, cy + ch / 2f, "加载中…");
        }
    }

    private void drawLogin(int mx, int my) {
        TrueTypeFont bf = M3.Type.bodyLarge();
        bf.drawCenteredString("登录后查看你的歌单", cx + cw / 2f, cy + ch / 2f - 36,
                MusicWidgets.onSurfaceVariant().getRGB());
        // Centered horizontally with its top edge at the vertical middle, below the prompt drawn
        // 36 px higher.
        loginBtnX = cx + (cw - loginBtnW) / 2f;
        loginBtnY = cy + ch / 2f;
        boolean hovered = M3.Size.touched(loginBtnX, loginBtnY, loginBtnW, loginBtnH, mx, my);
        // Steps toward 1 while hovered and toward 0 otherwise, using the frame time dt.
        loginHoverK = M3.Motion.step(loginHoverK, hovered ? 1f : 0f, 0.055f, dt);
        MusicWidgets.filledButton(loginBtnX, loginBtnY, loginBtnW, loginBtnH,
                "扫码登录", loginHoverK, 0);
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        if (!ProviderRegistry.active().isLoggedIn()) {
            // Uses the bounds stored by the most recent drawLogin call.
            if (mx >= loginBtnX && mx <= loginBtnX + loginBtnW
                    && my >= loginBtnY && my <= loginBtnY + loginBtnH) {
                host.requestLogin();
                return true;
            }
            return false;
        }
        int cols = MusicWidgets.gridCols(cw);
        // Repeats draw's layout, including the 12 px inset, so hits line up with the drawn cards.
        float ox = cx, oy = cy - scrollY + 12;
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < lists.size(); i++) {
            float px = ox + 12 + (i % cols) * (tile + 8);
            float py = oy + (i / cols) * (cardH + 8);
            if (mx >= px && mx <= px + tile && my >= py && my <= py + cardH) {
                host.openPlaylist(lists.get(i));
                return true;
            }
        }
        return false;
    }
}
