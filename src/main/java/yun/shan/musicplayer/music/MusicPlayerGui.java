/*
 * The single player screen, also holding the playback state read by the HUD and the full-screen
 * lyric views. A song becomes current through playIndex or automix, both of which call startSong.
 * startSong bumps token, and every async answer (stream URL, lyrics, cover) checks the token it
 * was requested under and is dropped if another song has become current since. Mixer progress
 * callbacks store a position with its timestamp, and getRealtimePosMs extrapolates from that pair.
 * render scales into player units and draws the panel, the page and the mini bar, then any active
 * full-screen view. Those views set lx/ly/lw/lh before calling drawLyricsArea.
 */
package yun.shan.musicplayer.music;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.KeyBindings;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.ui.HomePage;
import yun.shan.musicplayer.music.ui.LibraryPage;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicHost;
import yun.shan.musicplayer.music.ui.MusicPage;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.music.ui.PlaylistPage;
import yun.shan.musicplayer.render.LyricBlurFbo;
import yun.shan.musicplayer.render.PostProcessing;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * 播放器主界面:左侧导航(主页 / 音乐库 / 歌单)、页面、底部迷你播放条;
 * 同时持有播放队列、双牌座混音器、歌词与封面配色,供 HUD、按键、环境选曲和全屏歌词视图使用。
 */
public final class MusicPlayerGui extends Screen implements MusicHost {

    /** Colours of the current cover, eased on change; starts at the fallback scheme, never null. */
    public static volatile CoverColorExtractor.MonetScheme monetScheme = CoverColorExtractor.extractScheme(null);
    /**
     * Built at class load; FloatingLyrics and the views reach the player through this instance.
     */
    public static final MusicPlayerGui INSTANCE = new MusicPlayerGui();

    /** Automix: resolve and arm the next song this long before the end, blend it in at MIX_MS. */
    private static final long PREFETCH_MS = 8_000L, MIX_MS = 4_000L;
    /**
     * TAB_X centres the 64-wide tab in the rail: 16 + (80 - 64) / 2 = 24.
     */
    private static final float RAIL_W = 80f, MINI_H = 64f, TAB_X = 16 + (RAIL_W - 64) / 2f;
    private static final String[] TABS = {"主页", "音乐库", "歌单"};

    final AudioMixer audio = new AudioMixer();
    final LyricBackground lyricBg = new LyricBackground(this);
    final MiniPlayerView miniView = new MiniPlayerView(this);
    final FullscreenLyricsView fullView = new FullscreenLyricsView(this);
    final CadenzaLyricsView cadenza = new CadenzaLyricsView(this);

    /** Screen size in player units; lyric layout written by the views before drawLyricsArea. */
    float scrW, scrH, lx, ly, lw, lh, lyricWrapFactor = 0.92f, lyricPanelTop;
    /**
     * 0 means no cover; the background and mini bar fall back to colours when it is 0.
     */
    volatile int coverTexId;
    boolean draggingProg;
    float dragFrac;
    /**
     * durationMs starts from the song info and is replaced once the mixer reports a positive
     * duration.
     */
    volatile long durationMs, posMs;
    private volatile long posAtNs;
    volatile List<LyricsLine> lyrics = List.of();

    /**
     * A copy of the list given to playQueue; index stays -1 until the first play.
     */
    private List<SongInfo> queue = List.of();
    private int index = -1;
    private volatile SongInfo current;
    /** Bumped for every song that becomes current; answers for an older one are dropped. */
    private volatile int token;
    /**
     * Token of the song whose successor has already been requested, so tickAutomix asks only once
     * per song.
     */
    private int prefetchToken = -1;
    /**
     * Stream URL of the next song once it has resolved; startSong clears it.
     */
    private String nextUrl;

    private final HomePage home = new HomePage(this);
    private final LibraryPage library = new LibraryPage(this);
    private final PlaylistPage playlistPage = new PlaylistPage(this);
    private MusicPage page = home;
    /**
     * Provider the home and library pages were last loaded for.
     */
    private MusicProvider shownFor;
    private long lastFrameNs;

    private CoverColorExtractor.MonetScheme schemeFrom, schemeTo;
    private long schemeStartNs;
    /**
     * Texture id reused by each cover upload.
     */
    private int coverTexAlloc;

    // Lyric area: lines wrapped per lyrics list / font / width; where each line was last drawn
    private List<LyricsLine> wrappedFor;
    private TrueTypeFont wrappedFont;
    private float wrappedW, lyricScroll;
    private long lyricLastNs;
    private List<List<String>> wrapped = List.of();
    /**
     * Per lyric line: blockTop/blockH in scrolled content coordinates, and lineTop/lineBot in
     * screen units from the last draw, which lyricLineAt uses.
     */
    private float[] blockTop = new float[0], blockH = new float[0], lineTop = new float[0], lineBot = new float[0];

    private MusicPlayerGui() {
        super(Component.literal("Music Player"));
        // The position is stored together with the time it arrived, which is what getRealtimePosMs
        // extrapolates from.
        audio.setOnProgress(ms -> {
            posMs = ms;
            posAtNs = System.nanoTime();
            long d = audio.getDurationMs();
            if (d > 0) durationMs = d;
        });
        // The end of a song that is no longer current (automix already moved on) is ignored
        audio.setOnEnd(() -> {
            int t = token;
            // The token is read on the audio callback and compared on the client thread. The last
            // song in the queue ends without advancing.
            Minecraft.getInstance().execute(() -> { if (t == token && index + 1 < queue.size()) playIndex(index + 1); });
        });
    }

    // ── Playback ──────────────────────────────────────────────────

    @Override
    public void playQueue(List<SongInfo> songs, int i) {
        // An empty list is ignored and the current queue is kept.
        if (songs.isEmpty()) return;
        queue = new ArrayList<>(songs);
        playIndex(i);
    }

    private void playIndex(int i) {
        if (queue.isEmpty()) return;
        // floorMod wraps around: prev from index 0 goes to the last song, and next from the last
        // goes to 0.
        index = Math.floorMod(i, queue.size());
        SongInfo s = queue.get(index);
        // The mixer is told a switch is coming before the URL resolves; cancelSwitch undoes this
        // when the provider returns no URL.
        audio.prepareSwitch();
        startSong(s);
        int t = token;
        providerOf(s).streamUrl(s).thenAccept(url -> Minecraft.getInstance().execute(() -> {
            if (t != token) return;
            if (url == null) audio.cancelSwitch();
            else audio.play(url);
        }));
    }

    /** Makes {@code s} current: position reset, its lyrics and cover (with colour scheme) loaded. */
    private void startSong(SongInfo s) {
        current = s;
        // Every future started below captures this token.
        int t = ++token;
        posMs = 0;
        posAtNs = System.nanoTime();
        durationMs = s.durationMs;
        // Lyrics are emptied until the new ones arrive, so the old song's lines never show against
        // the new position.
        lyrics = List.of();
        nextUrl = null;
        providerOf(s).lyrics(s).thenAccept(l -> { if (t == token) lyrics = l; });
        // A song without a cover URL yields a null image, which gives the fallback scheme and
        // coverTexId 0.
        CompletableFuture.supplyAsync(() -> s.coverUrl == null ? null : MusicWidgets.readImage(s.coverUrl)).thenAccept(img -> {
            CoverColorExtractor.MonetScheme target = CoverColorExtractor.extractScheme(img);
            Minecraft.getInstance().execute(() -> {
                if (t != token) return;
                // The upload runs on the client thread and reuses the previous texture id.
                coverTexId = img == null ? 0 : (coverTexAlloc = RenderUtil.uploadTexture(coverTexAlloc, img));
                // The ease starts from the scheme shown now, even if an earlier ease is only
                // partly done.
                schemeFrom = monetScheme;
                schemeTo = target;
                schemeStartNs = System.nanoTime();
            });
        });
    }

    private static MusicProvider providerOf(SongInfo s) {
        // Uses the provider whose id matches the song's source; otherwise the active one.
        for (MusicProvider p : ProviderRegistry.all()) if (p.id().equals(s.source)) return p;
        return ProviderRegistry.active();
    }

    /** Eases {@link #monetScheme} toward the current cover's scheme over 0.6 s. */
    public void stepScheme() {
        if (schemeTo == null) return;
        // 6e8 ns is 0.6 s, so 0.3 s after the cover loaded t = 0.5 and the colours are halfway.
        float t = (System.nanoTime() - schemeStartNs) / 6e8f;
        monetScheme = t >= 1f ? schemeTo : CoverColorExtractor.MonetScheme.lerp(schemeFrom, schemeTo, t);
        // Clearing the target stops the easing until the next cover arrives.
        if (t >= 1f) schemeTo = null;
    }

    /** Client tick: near the end of a song, bring in the next one through the automix path. */
    public void tickAutomix() {
        long dur = audio.getDurationMs();
        if (!(MusicSettings.crossfade || MusicSettings.audioTransport) || current == null
                || index + 1 >= queue.size() || !audio.isPlaying() || dur <= 0) return;
        long left = dur - audio.getPositionMs();
        // With more than 8 s left nothing happens yet.
        if (left > PREFETCH_MS) return;
        int t = token;
        // The next song's URL is requested once per current song.
        if (prefetchToken != t) {
            prefetchToken = t;
            SongInfo next = queue.get(index + 1);
            providerOf(next).streamUrl(next).thenAccept(url -> Minecraft.getInstance().execute(() -> {
                if (t != token || url == null) return;
                nextUrl = url;
                audio.armIncoming(url, 1f, 0);
            }));
        }
        // At 4 s left, the armed stream is fired, or the URL is played directly if nothing is
        // armed. ++index and startSong then make it current, and the new token makes the old
        // song's end callback a no-op.
        if (left <= MIX_MS && nextUrl != null) {
            if (audio.hasArmed()) audio.fireArmed();
            else audio.automixPlay(nextUrl, 1f, 0);
            startSong(queue.get(++index));
        }
    }

    public void togglePlay() {
        if (current == null) return;
        if (audio.isPlaying()) {
            audio.pause();
        } else {
            audio.resume();
            // Restamping on resume keeps paused time out of the extrapolated position.
            posAtNs = System.nanoTime();
        }
    }

    public void playPrev() { playIndex(index - 1); }

    public void playNext() { playIndex(index + 1); }

    public boolean isPlaying() { return audio.isPlaying(); }

    public SongInfo currentSong() { return current; }

    @Override
    public boolean isPlaying(SongInfo s) {
        SongInfo c = current;
        return c != null && c.id == s.id && Objects.equals(c.source, s.source);
    }

    public List<LyricsLine> getLyrics() { return lyrics; }

    /** Last reported position plus the time since, while playing. */
    public long getRealtimePosMs() {
        long p = posMs;
        // Extrapolation adds at most 1 s past the last report. Example: posMs 10000 with 250 ms
        // since gives 10250, then it is clamped to the duration when known.
        if (audio.isPlaying()) p += Math.min(1000L, (System.nanoTime() - posAtNs) / 1_000_000L);
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    /**
     * Sets the position at once instead of waiting for the next progress callback.
     */
    void seekFromLyricClick(long ms) {
        audio.seek(ms);
        posMs = ms;
        posAtNs = System.nanoTime();
    }

    /** Index of the last line started at {@code pos}, -1 before the first. */
    static int lineAt(List<LyricsLine> lyr, long pos) {
        // A linear scan that relies on start times rising. With starts 0, 5000, 9000 and pos 6000
        // the result is 1.
        int i = -1;
        while (i + 1 < lyr.size() && lyr.get(i + 1).startMs() <= pos) i++;
        return i;
    }

    // ── Host ──────────────────────────────────────────────────────

    @Override
    public void openPlaylist(Playlist p) {
        // The page is given its playlist before it is shown, so onShow sees it.
        playlistPage.show(p);
        showPage(playlistPage);
    }

    @Override
    public void requestLogin() {
        Minecraft mc = Minecraft.getInstance();
        // The login screen closes itself after running this, so the player is reopened after that
        mc.setScreen(new QrLoginGui(() -> {
            // Pages are invalidated so they reload with the logged-in account.
            home.invalidate();
            library.invalidate();
            mc.execute(() -> mc.setScreen(this));
        }));
    }

    private void showPage(MusicPage p) {
        page = p;
        p.onShow();
    }

    /**
     * Opening one full-screen view closes the other, so at most one is open.
     */
    void openView(FsLyricStyle v) {
        (v == fullView ? cadenza : fullView).close();
        v.open();
    }

    // ── Screen ────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Pages loaded for another platform reload after a /music platform switch
        if (ProviderRegistry.active() != shownFor) {
            shownFor = ProviderRegistry.active();
            home.invalidate();
            library.invalidate();
        }
        // The current page is shown again each time the screen is initialised.
        page.onShow();
    }

    /**
     * Returning false keeps the game running behind the player.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Window win = Minecraft.getInstance().getWindow();
        // s converts window pixels into player units. For example, 1920 px at GUI scale 2 with k =
        // 1.5 gives scrW = 640.
        float k = MusicWidgets.unitK(), s = (float) win.getGuiScale() * k;
        scrW = win.getWidth() / s;
        scrH = win.getHeight() / s;
        int mx = (int) (mouseX / k), my = (int) (mouseY / k);
        long now = System.nanoTime();
        // The frame time is capped at 0.05 s and is 0 on the first frame.
        float dt = lastFrameNs == 0 ? 0f : Math.min(0.05f, (now - lastFrameNs) / 1e9f);
        lastFrameNs = now;
        stepScheme();

        // Draw in player units: GUI units scaled by our own scale / the game's
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // The scale is pushed before drawing and popped at the end, so everything between is in
        // player units.
        mv.pushMatrix();
        mv.scale(k, k, 1f);
        RenderSystem.applyModelViewMatrix();
        if (MusicSettings.blur) {
            PostProcessing.blurBehind(() -> RenderUtil.drawRect(0, 0, scrW, scrH, 0xFFFFFFFF), 3, 3f);
            RenderUtil.drawRect(0, 0, scrW, scrH, 0x59000000);
        } else {
            RenderUtil.drawRect(0, 0, scrW, scrH, 0xFF121216);
        }
        // While a view is active the player gets a mouse position of -1, so nothing under the view
        // reacts to hover.
        boolean covered = fullView.isActive() || cadenza.isActive();
        drawPlayer(covered ? -1 : mx, covered ? -1 : my, dt);
        // Each active view is stepped and then drawn, fullView before cadenza.
        for (FsLyricStyle v : new FsLyricStyle[]{fullView, cadenza}) {
            if (!v.isActive()) continue;
            v.step();
            v.draw(mx, my);
        }
        miniView.advance();
        mv.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderUtil.resetColor();
    }

    private void drawPlayer(int mx, int my, float dt) {
        // The panel is inset 16 units from every screen edge.
        float px = 16, py = 16, pw = scrW - 32, ph = scrH - 32;
        RoundedUtil.drawRound(px, py, pw, ph, 24f, MusicWidgets.withAlpha(MusicWidgets.surface(), 235));
        TrueTypeFont lf = M3.Type.labelLarge();
        for (int i = 0; i < tabCount(); i++) {
            float tx = TAB_X, ty = tabY(i);
            boolean sel = page == tabPage(i);
            // Only the selected or hovered tab gets a background.
            if (sel || M3.Size.touched(tx, ty, 64, 30, mx, my)) {
                RoundedUtil.drawRound(tx, ty, 64, 30, 15f, sel ? MusicWidgets.secondaryContainer()
                        : MusicWidgets.withAlpha(MusicWidgets.onSurface(), 24));
            }
            lf.drawCenteredString(TABS[i], tx + 32, MusicWidgets.centerY(lf, ty, 30),
                    (sel ? MusicWidgets.onSecondaryContainer() : MusicWidgets.onSurfaceVariant()).getRGB());
        }
        // The page rectangle sits right of the rail and above the mini bar; page clicks are tested
        // against it.
        page.cx = px + RAIL_W;
        page.cy = py + 8;
        page.cw = pw - RAIL_W - 8;
        page.ch = ph - 24 - MINI_H;
        page.dt = dt;
        page.draw(mx, my);
        miniView.draw(px + 8, py + ph - MINI_H - 8, pw - 16, MINI_H, mx, my);
    }

    /** Rail tabs (64x30) inside the panel, which sits 16 units from the screen edges. */
    private static float tabY(int i) { return 32 + i * 40; }

    /**
     * The playlist tab appears only after a playlist has been opened.
     */
    private int tabCount() { return playlistPage.playlist() == null ? 2 : 3; }

    private MusicPage tabPage(int i) { return i == 0 ? home : i == 1 ? library : playlistPage; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int btn) {
        float k = MusicWidgets.unitK();
        int mx = (int) (mouseX / k), my = (int) (mouseY / k);
        // An open view takes every click; one that is only sliding away lets them through
        if (cadenza.isOpen()) return cadenza.handleClick(mx, my);
        if (fullView.isOpen()) return fullView.handleClick(mx, my);
        for (int i = 0; i < tabCount(); i++) {
            if (M3.Size.touched(TAB_X, tabY(i), 64, 30, mx, my)) {
                showPage(tabPage(i));
                return true;
            }
        }
        if (miniView.mouseClicked(mx, my)) return true;
        // The page gets a click only when it lands inside its rectangle.
        return M3.Size.touched(page.cx, page.cy, page.cw, page.ch, mx, my) && page.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int btn) {
        // The seek happens on release. For example, dragFrac 0.5 of a 200000 ms song seeks to
        // 100000.
        if (draggingProg) {
            draggingProg = false;
            seekFromLyricClick((long) (dragFrac * durationMs));
        }
        // Both views release their press whatever was being dragged.
        fullView.releasePress();
        cadenza.releasePress();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Scrolling reaches the page only while no full-screen view is active.
        if (!fullView.isActive() && !cadenza.isActive()) page.mouseScrolled(dy);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (cadenza.isOpen()) {
                // Escape first dismisses Cadenza's notice if one is shown, and only closes the
                // view otherwise.
                if (!cadenza.dismissNoticeIfShown()) cadenza.close();
            } else if (fullView.isOpen()) {
                fullView.close();
            } else {
                onClose();
            }
            return true;
        }
        // A screen gets keys before the key mappings, so the open key closes the player here
        if (KeyBindings.OPEN_GUI.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    // ── Lyric area (full-screen view) ─────────────────────────────

    /** Lyric lines in lx/ly/lw/lh, current line kept in view and sharp, the rest blurred. */
    void drawLyricsArea(int mx, int my) {
        List<LyricsLine> lyr = lyrics;
        // The font size is 6 % of the screen height, clamped to 16..40; a screen height of 500
        // gives 30.
        TrueTypeFont f = FontLoaders.gsfEmphasized.get(Math.round(Math.max(16f, Math.min(40f, scrH * 0.06f))));
        if (lyr.isEmpty()) {
            M3.Type.bodyLarge().drawString("暂无歌词", lx, ly + lh * 0.36f, 0x99FFFFFF);
            return;
        }
        float lineH = f.getHeight() * 1.15f;
        // Re-wraps only when the lyric list object, the font or the wrap width changes; otherwise
        // the cached wrapping and block offsets are reused.
        if (lyr != wrappedFor || f != wrappedFont || lw * lyricWrapFactor != wrappedW) {
            wrappedFor = lyr;
            wrappedFont = f;
            wrappedW = lw * lyricWrapFactor;
            int n = lyr.size();
            wrapped = new ArrayList<>(n);
            blockTop = new float[n];
            blockH = new float[n];
            lineTop = new float[n];
            lineBot = new float[n];
            float y = 0;
            for (int i = 0; i < n; i++) {
                wrapped.add(wrap(lyr.get(i).text(), f, wrappedW));
                blockTop[i] = y;
                blockH[i] = wrapped.get(i).size() * lineH;
                // Blocks are separated by a gap of 0.7 font heights.
                y += blockH[i] + f.getHeight() * 0.7f;
            }
        }
        int cur = Math.max(0, lineAt(lyr, getRealtimePosMs()));
        // The current line's centre is eased toward 36 % of the area's height
        long now = System.nanoTime();
        // The first call uses dt = 1, which is also the cap.
        double dt = lyricLastNs == 0 ? 1 : Math.min(1, (now - lyricLastNs) / 1e9);
        lyricLastNs = now;
        // The target puts the current block's centre at 36 % of the area. Example: blockTop 300,
        // blockH 60, lh 500 gives 330 - 180 = 150.
        lyricScroll = M3.Motion.step(lyricScroll, blockTop[cur] + blockH[cur] / 2f - lh * 0.36f, 0.2f, dt);

        // Lines are drawn into the blur buffer between begin and blurAndComposite.
        LyricBlurFbo.begin();
        for (int i = 0; i < wrapped.size(); i++) {
            float top = ly + blockTop[i] - lyricScroll;
            lineTop[i] = top;
            lineBot[i] = top + blockH[i];
            // The screen positions are recorded before the visibility test, so lines outside the
            // area keep current positions too.
            if (lineBot[i] < ly || top > ly + lh) continue;
            List<String> parts = wrapped.get(i);
            for (int j = 0; j < parts.size(); j++) {
                f.drawString(parts.get(j), lx, top + j * lineH, i == cur ? 0xFFFFFFFF : 0x80FFFFFF);
            }
        }
        // The focus band is the current line on screen (the panel may be sliding), as screen fractions
        float shift = lyricPanelTop - ly;
        // The band is padded by 4 units above and below the current line, then divided by scrH.
        LyricBlurFbo.blurAndComposite(2f, (lineTop[cur] + shift - 4) / scrH, (lineBot[cur] + shift + 4) / scrH, 0.08f);
    }

    /** Index of the lyric line drawn at {@code my}, -1 if none. */
    int lyricLineAt(int my) {
        // Positions belong to an older lyric list when the lyrics have changed, so none are
        // matched.
        if (wrappedFor != lyrics) return -1;
        // Returns the first line whose drawn span contains my.
        for (int i = 0; i < lineTop.length; i++) if (my >= lineTop[i] && my <= lineBot[i]) return i;
        return -1;
    }

    /** Greedy wrap; breaks at the last space when the segment has one (CJK breaks anywhere). */
    private static List<String> wrap(String text, TrueTypeFont f, float maxW) {
        List<String> out = new ArrayList<>();
        // Null text becomes a single empty line.
        String rest = text == null ? "" : text.strip();
        // A single character is kept even if it is wider than maxW, so the loop always ends.
        while (rest.length() > 1 && f.getStringWidthF(rest) > maxW) {
            // Shrinks n until the prefix fits. lastIndexOf(' ', n) then moves the break back to a
            // space. For example, "hello world" fitting at n = 8 finds the space at 5 and gives
            // "hello" and "world".
            int n = rest.length();
            while (n > 1 && f.getStringWidthF(rest.substring(0, n)) > maxW) n--;
            int sp = rest.lastIndexOf(' ', n);
            if (sp > 0) n = sp;
            out.add(rest.substring(0, n).strip());
            rest = rest.substring(n).strip();
        }
        // The remainder is always added, so the result is never empty.
        out.add(rest);
        return out;
    }
}
