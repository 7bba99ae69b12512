/*
 * Screen that signs the user in to whichever music provider is active, by scanned QR code or, for
 * Netease only, by phone number and SMS code. render draws the panel each frame and also drives
 * the background work: it starts a deferred key fetch and polls the QR session about every two
 * seconds. The volatile fields (session, matrix, status, statusMsg, fetching, refetch) are written
 * from CompletableFuture callbacks on other threads and read by render. The single fetching flag
 * lets only one of key fetch, poll, captcha send or phone login run at a time. mouseClicked
 * recomputes render's geometry by hand, so hit boxes and drawn boxes must change together.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.NeteaseProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.provider.QQMusicProvider;
import yun.shan.musicplayer.music.provider.QrLogin;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;
import yun.shan.musicplayer.util.QrUtil;

/**
 * 多平台二维码登录界面。
 * 通过 ProviderRegistry.active() 兼容网易云/QQ音乐。
 */
public class QrLoginGui extends Screen {

    // ── 调色板 ─────────────────────────────────────────────────────────────
    private static final Color BG     = new Color(12, 12, 18, 245);
    private static final Color PANEL  = new Color(22, 22, 32, 240);
    private static final Color ACCENT = new Color(255, 255, 255, 255);
    private static final Color DIM    = new Color(150, 150, 165, 255);
    private static final Color GREEN  = new Color(30, 215, 96, 255);
    private static final Color ORANGE = new Color(255, 170, 50, 255);
    private static final Color RED    = new Color(220, 60, 60, 255);

    // ── 字体 ───────────────────────────────────────────────────────────────
    private TrueTypeFont fTitle, fStatus, fSmall;

    // ── 状态 ───────────────────────────────────────────────────────────────
    private volatile QrLogin session = null;
    /**
     * Module grid built from the session's QR content; null while loading, after a failed fetch,
     * and after the code expires.
     */
    private volatile boolean[][] matrix = null;
    /**
     * Codes follow poll's mapping: 0 waiting, 1 scanned, 2 success, 3 expired, anything else
     * failure. Poll exceptions and failed phone logins store 4. Once it is 2, render stops
     * polling.
     */
    private volatile int status = 0;
    private volatile String statusMsg = "正在加载二维码…";
    /**
     * Set before any of the four async operations starts. Each success path and each exceptionally
     * branch clears it, including the null-session branch in fetchNewKey.
     */
    private volatile boolean fetching = false;
    /** A key fetch asked for while another request was in flight; render starts it once that ends. */
    private volatile boolean refetch = false;
    /**
     * Reset when a new key arrives, so the first poll of a fresh code comes about 2000 ms later.
     */
    private long lastPollMs = 0;

    // ── QQ音乐登录方式切换 ───────────────────────────────────────────────────
    private boolean qqLoginMode = false;  // false=微信, true=QQ

    // ── 网易云登录方式切换 ───────────────────────────────────────────────────
    private boolean phoneLoginMode = false;  // false=二维码, true=手机号
    /**
     * Digits only; charTyped caps this at 11 characters and the captcha at 6.
     */
    private String phoneInput = "";
    private String captchaInput = "";
    private boolean phoneFocused = true;  // true=编辑手机号, false=编辑验证码
    private boolean captchaSent = false;
    /**
     * Start of the 60000 ms resend cooldown; set only after a send succeeds.
     */
    private long captchaSentTime = 0;

    // ── 回调 ───────────────────────────────────────────────────────────────
    private final Runnable onSuccess;

    /**
     * onSuccess may be null. When set, it is queued on the client thread with Minecraft.execute
     * after either login path succeeds, ahead of the task that closes the screen.
     */
    public QrLoginGui(Runnable onSuccess) {
        super(Component.literal("Music Login"));
        this.onSuccess = onSuccess;
    }

    @Override
    protected void init() {
        // init ends with a key fetch, so each run of init requests a fresh code; if a request is
        // still running, the fetch is deferred through refetch.
        fTitle  = FontLoaders.bold.get(16f);
        fStatus = FontLoaders.sfui.get(14f);
        fSmall  = FontLoaders.sfui.get(11f);
        fetchNewKey();
    }

    // ── 渲染 ───────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float pt) {
        // Panel is 240 by 320 and centred; for example, a width of 400 gives px = (400 - 240) / 2
        // = 80.
        float pw = 240, ph = 320;
        float px = (width - pw) / 2f;
        float py = (height - ph) / 2f;

        // 获取当前提供商名称
        boolean isQQ = ProviderRegistry.active() instanceof QQMusicProvider;
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        // The provider's display name feeds both the title and the hint text below the QR code.
        String platform = ProviderRegistry.active().displayName();

        RoundedUtil.drawRound(px, py, pw, ph, 14, 4.5f, BG);

        // 标题
        fTitle.drawCenteredString(platform + "登录", px + pw / 2f, py + 14, ACCENT.getRGB());

        // QQ音乐显示登录方式切换按钮
        if (isQQ) {
            // Two 60-wide toggles with an 8 gap are centred: tb1X = px + (240 - 128) / 2 = px +
            // 56, and tb2X = px + 124.
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - 2 * tbW - tbGap) / 2f;
            float tbY = py + 36;
            float tb2X = tb1X + tbW + tbGap;

            // Hover only changes the colour of the inactive toggle; the selected one always shows
            // its accent colour.
            boolean h1 = mx >= tb1X && mx <= tb1X + tbW && my >= tbY && my <= tbY + tbH;
            boolean h2 = mx >= tb2X && mx <= tb2X + tbW && my >= tbY && my <= tbY + tbH;

            // QQ登录按钮
            RoundedUtil.drawRound(tb1X, tbY, tbW, tbH, 5, 2f,
                qqLoginMode ? new Color(50, 130, 255, 210) : (h1 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            // Text is centred vertically by offsetting half of the leftover height, (tbH - font
            // height) / 2.
            fSmall.drawCenteredString("QQ账号", tb1X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f, qqLoginMode ? ACCENT.getRGB() : DIM.getRGB());

            // 微信登录按钮
            RoundedUtil.drawRound(tb2X, tbY, tbW, tbH, 5, 2f,
                !qqLoginMode ? new Color(9, 187, 7, 210) : (h2 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("微信", tb2X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f, !qqLoginMode ? ACCENT.getRGB() : DIM.getRGB());
        }

        // 网易云显示登录方式切换按钮（二维码 / 手机号）
        if (isNetease) {
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - 2 * tbW - tbGap) / 2f;
            float tbY = py + 36;
            float tb2X = tb1X + tbW + tbGap;

            boolean h1 = mx >= tb1X && mx <= tb1X + tbW && my >= tbY && my <= tbY + tbH;
            boolean h2 = mx >= tb2X && mx <= tb2X + tbW && my >= tbY && my <= tbY + tbH;

            // 扫码登录按钮
            RoundedUtil.drawRound(tb1X, tbY, tbW, tbH, 5, 2f,
                !phoneLoginMode ? new Color(220, 60, 60, 210) : (h1 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("扫码", tb1X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f, !phoneLoginMode ? ACCENT.getRGB() : DIM.getRGB());

            // 手机号登录按钮
            RoundedUtil.drawRound(tb2X, tbY, tbW, tbH, 5, 2f,
                phoneLoginMode ? new Color(220, 60, 60, 210) : (h2 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("手机号", tb2X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f, phoneLoginMode ? ACCENT.getRGB() : DIM.getRGB());
        }

        // Content starts 64 below the panel top when a toggle row is drawn, otherwise 44;
        // mouseClicked uses the same offsets.
        float contentY = (isQQ || isNetease) ? py + 64 : py + 44;  // 为方式切换按钮留空间

        // Only Netease in phone mode gets the form; QQ and every other provider always show the QR
        // layout.
        if (isNetease && phoneLoginMode) {
            // 手机号登录界面
            renderPhoneLogin(px, contentY, pw, mx, my);
        } else {
            // 二维码登录界面（网易云/QQ音乐默认）
            renderQrLogin(px, contentY, pw, mx, my, isQQ, platform);
        }

        // Async callbacks never start a fetch themselves, so a request deferred by fetchNewKey is
        // started here on a later frame, once fetching has cleared.
        if (refetch && !fetching) fetchNewKey();
        // 触发轮询（每2秒，手机号模式不需要轮询）
        if (session != null && !fetching && status != 2 && !phoneLoginMode && System.currentTimeMillis() - lastPollMs > 2000) {
            // Polling needs a session, no request in flight, a status other than 2 and QR mode.
            // The timestamp is taken before calling poll, so the next attempt comes at least 2000
            // ms later.
            lastPollMs = System.currentTimeMillis();
            poll();
        }
    }

    /** 渲染二维码登录界面 */
    private void renderQrLogin(float px, float contentY, float pw, int mx, int my, boolean isQQ, String platform) {
        // 160-pixel code centred in the panel, so qrX = px + 40; the backing plate extends 4
        // pixels beyond it on each side.
        float qrSize = 160, qrX = px + (pw - qrSize) / 2f, qrY = contentY;

        // 二维码底板
        RoundedUtil.drawRound(qrX - 4, qrY - 4, qrSize + 8, qrSize + 8, 8, 2.2f, PANEL);

        // 二维码
        boolean[][] m = this.matrix;
        // Status 3 or 4 replaces the code with a message even when a matrix is still present. A
        // poll exception sets 4 without clearing the matrix.
        boolean dead  = status == 3 || status == 4;
        if (m != null && !dead) {
            drawQr(m, qrX, qrY, qrSize);
        } else if (dead) {
            fStatus.drawCenteredString(status == 3 ? "二维码已过期" : "登录失败",
                    px + pw / 2f, qrY + qrSize / 2f - 7, RED.getRGB());
            fSmall.drawCenteredString("点击刷新", px + pw / 2f, qrY + qrSize / 2f + 10, DIM.getRGB());
        } else {
            fStatus.drawCenteredString("加载中…", px + pw / 2f, qrY + qrSize / 2f - 7, DIM.getRGB());
        }

        // 状态文字
        float statusY = qrY + qrSize + 16;
        // Status colour: orange once scanned, green on success, red when expired or failed, dim
        // otherwise.
        int statusColor = switch (status) {
            case 1 -> ORANGE.getRGB();
            case 2 -> GREEN.getRGB();
            case 3, 4 -> RED.getRGB();
            default -> DIM.getRGB();
        };
        fStatus.drawCenteredString(statusMsg, px + pw / 2f, statusY, statusColor);

        // 提示文字
        String hint = isQQ ? (qqLoginMode ? "用QQ APP扫描上方二维码" : "用微信APP扫描上方二维码") : "用" + platform + "APP扫描上方二维码";
        // For QQ the hint names the QQ or WeChat app to match the current toggle; other providers
        // name their own app.
        fSmall.drawCenteredString(hint, px + pw / 2f, statusY + 22, DIM.getRGB());

        // 刷新按钮
        float btnX = px + pw / 2f - 30, btnY = statusY + 44;
        // The refresh button is 60 by 22, centred, 44 below the status line; mouseClicked tests
        // the same rectangle.
        boolean btnHover = mx >= btnX && mx <= btnX + 60 && my >= btnY && my <= btnY + 22;
        RoundedUtil.drawRound(btnX, btnY, 60, 22, 6, 2.2f,
                btnHover ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200));
        fSmall.drawCenteredString("刷新", btnX + 30, btnY + (22 - fSmall.getHeight()) / 2f, ACCENT.getRGB());
    }

    /** 渲染手机号登录界面 */
    private void renderPhoneLogin(float px, float contentY, float pw, int mx, int my) {
        // Phone form: 200-wide phone field, then a captcha field and send button on one row, then
        // the login button, separated by 12-pixel gaps.
        float inputW = 200, inputH = 28;
        float gap = 12;

        // 手机号输入框
        float phoneX = px + (pw - inputW) / 2f;
        float phoneY = contentY + 10;
        RoundedUtil.drawRound(phoneX, phoneY, inputW, inputH, 6, 2.2f,
            phoneFocused ? new Color(50, 50, 70, 220) : PANEL);
        String phoneText = phoneInput.isEmpty() ? "请输入手机号" : phoneInput;
        int phoneColor = phoneInput.isEmpty() ? DIM.getRGB() : ACCENT.getRGB();
        fSmall.drawString(phoneText, phoneX + 8, phoneY + (inputH - fSmall.getHeight()) / 2f, phoneColor);

        // 验证码输入框 + 发送按钮（一行）
        float captchaY = phoneY + inputH + gap;
        float captchaInputW = 120;
        float sendBtnW = 75;
        // The captcha row is 120 + 5 + 75 = 200 wide, centred, so captchaX = px + 20 and the send
        // button starts at px + 145.
        float captchaX = px + (pw - (captchaInputW + 5 + sendBtnW)) / 2f;
        RoundedUtil.drawRound(captchaX, captchaY, captchaInputW, inputH, 6, 2.2f,
            !phoneFocused ? new Color(50, 50, 70, 220) : PANEL);
        String captchaText = captchaInput.isEmpty() ? "验证码" : captchaInput;
        int captchaColor = captchaInput.isEmpty() ? DIM.getRGB() : ACCENT.getRGB();
        fSmall.drawString(captchaText, captchaX + 8, captchaY + (inputH - fSmall.getHeight()) / 2f, captchaColor);

        // 发送验证码按钮
        float sendBtnX = captchaX + captchaInputW + 5;
        boolean sendHover = mx >= sendBtnX && mx <= sendBtnX + sendBtnW && my >= captchaY && my <= captchaY + inputH;
        // Sending is allowed before any successful send, or once more than 60000 ms have passed
        // since the last one.
        boolean canSend = !captchaSent || System.currentTimeMillis() - captchaSentTime > 60000;
        RoundedUtil.drawRound(sendBtnX, captchaY, sendBtnW, inputH, 6, 2.2f,
            canSend ? (sendHover ? new Color(220, 60, 60, 220) : new Color(180, 50, 50, 200)) : new Color(80, 80, 80, 150));
        // Countdown uses whole elapsed seconds; after 15.3 s it reads 60 - 15 = 45, shown as
        // "45s".
        String sendText = captchaSent && !canSend ? (60 - (System.currentTimeMillis() - captchaSentTime) / 1000) + "s" : "发送";
        fSmall.drawCenteredString(sendText, sendBtnX + sendBtnW / 2f, captchaY + (inputH - fSmall.getHeight()) / 2f,
            canSend ? ACCENT.getRGB() : DIM.getRGB());

        // 登录按钮
        float loginBtnY = captchaY + inputH + gap + 8;
        float loginBtnW = 80;
        float loginBtnH = 28;
        float loginBtnX = px + (pw - loginBtnW) / 2f;
        boolean loginHover = mx >= loginBtnX && mx <= loginBtnX + loginBtnW && my >= loginBtnY && my <= loginBtnY + loginBtnH;
        // Login is enabled when both fields are non-empty; their lengths are not checked here.
        boolean canLogin = !phoneInput.isEmpty() && !captchaInput.isEmpty();
        RoundedUtil.drawRound(loginBtnX, loginBtnY, loginBtnW, loginBtnH, 6, 2.2f,
            canLogin ? (loginHover ? new Color(220, 60, 60, 220) : new Color(180, 50, 50, 200)) : new Color(80, 80, 80, 150));
        fStatus.drawCenteredString("登录", loginBtnX + loginBtnW / 2f, loginBtnY + (loginBtnH - fStatus.getHeight()) / 2f,
            canLogin ? ACCENT.getRGB() : DIM.getRGB());

        // 状态提示
        float statusY = loginBtnY + loginBtnH + 12;
        // In phone mode only success (2) and failure (4) get their own colours.
        int statusColor = switch (status) {
            case 2 -> GREEN.getRGB();
            case 4 -> RED.getRGB();
            default -> DIM.getRGB();
        };
        fSmall.drawCenteredString(statusMsg, px + pw / 2f, statusY, statusColor);
    }

    /**
     * Draws one filled square per module, black for true and white for false. Columns are counted
     * with m.length, so the grid is taken as square. For a 25-module code at size 160, each cell
     * is 6.4 pixels.
     */
    private void drawQr(boolean[][] m, float x, float y, float size) {
        int cells = m.length;
        float cell = size / cells;
        for (int row = 0; row < cells; row++) {
            for (int col = 0; col < cells; col++) {
                RenderUtil.drawRect(x + col * cell, y + row * cell, cell, cell,
                        m[row][col] ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
    }

    // ── 交互 ───────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Layout numbers are recomputed here and must stay equal to those used by render and its
        // helpers.
        boolean isQQ = ProviderRegistry.active() instanceof QQMusicProvider;
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        float pw = 240, ph = 320;
        float px = (width - pw) / 2f;
        float py = (height - ph) / 2f;

        // QQ音乐登录方式切换
        if (isQQ) {
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - 2 * tbW - tbGap) / 2f;
            float tbY = py + 36;
            float tb2X = tb1X + tbW + tbGap;

            // Only a click on the inactive toggle changes mode. The new key fetch then passes the
            // mode to the QQ provider before requesting a code.
            if (my >= tbY && my <= tbY + tbH) {
                if (mx >= tb1X && mx <= tb1X + tbW && !qqLoginMode) {
                    // 切换到QQ登录
                    qqLoginMode = true;
                    fetchNewKey();
                    return true;
                } else if (mx >= tb2X && mx <= tb2X + tbW && qqLoginMode) {
                    // 切换到微信登录
                    qqLoginMode = false;
                    fetchNewKey();
                    return true;
                }
            }
        }

        // 网易云扫码/手机号登录方式切换
        if (isNetease) {
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - 2 * tbW - tbGap) / 2f;
            float tbY = py + 36;
            float tb2X = tb1X + tbW + tbGap;

            if (my >= tbY && my <= tbY + tbH) {
                // Returning to QR mode clears both inputs and captchaSent, which also ends any
                // resend cooldown, then requests a new code.
                if (mx >= tb1X && mx <= tb1X + tbW && phoneLoginMode) {
                    // 切换到扫码登录
                    phoneLoginMode = false;
                    phoneInput = "";
                    captchaInput = "";
                    captchaSent = false;
                    statusMsg = "正在加载二维码…";
                    fetchNewKey();
                    return true;
                } else if (mx >= tb2X && mx <= tb2X + tbW && !phoneLoginMode) {
                    // 切换到手机号登录
                    phoneLoginMode = true;
                    // Entering phone mode fetches nothing. Any existing session is kept, but
                    // render stops polling it while phoneLoginMode is set.
                    statusMsg = "请输入手机号";
                    return true;
                }
            }
        }

        if (isNetease && phoneLoginMode) {
            // 手机号登录界面点击
            float contentY = py + 64;
            float inputW = 200, inputH = 28, gap = 12;

            // 手机号输入框
            float phoneX = px + (pw - inputW) / 2f;
            float phoneY = contentY + 10;
            // A click on a field gives it focus for typing and backspace.
            if (mx >= phoneX && mx <= phoneX + inputW && my >= phoneY && my <= phoneY + inputH) {
                phoneFocused = true;
                return true;
            }

            // 验证码输入框
            float captchaY = phoneY + inputH + gap;
            float captchaInputW = 120;
            // The 75 here must match sendBtnW in renderPhoneLogin.
            float captchaX = px + (pw - (captchaInputW + 5 + 75)) / 2f;
            if (mx >= captchaX && mx <= captchaX + captchaInputW && my >= captchaY && my <= captchaY + inputH) {
                phoneFocused = false;
                return true;
            }

            // 发送验证码按钮
            float sendBtnX = captchaX + captchaInputW + 5;
            float sendBtnW = 75;
            boolean canSend = !captchaSent || System.currentTimeMillis() - captchaSentTime > 60000;
            if (mx >= sendBtnX && mx <= sendBtnX + sendBtnW && my >= captchaY && my <= captchaY + inputH) {
                // A click on the send button is consumed even when cooldown or an empty phone
                // number blocks the send.
                if (canSend && !phoneInput.isEmpty()) {
                    handleSendCaptcha();
                }
                return true;
            }

            // 登录按钮
            float loginBtnY = captchaY + inputH + gap + 8;
            float loginBtnW = 80;
            float loginBtnH = 28;
            float loginBtnX = px + (pw - loginBtnW) / 2f;
            if (mx >= loginBtnX && mx <= loginBtnX + loginBtnW && my >= loginBtnY && my <= loginBtnY + loginBtnH) {
                if (!phoneInput.isEmpty() && !captchaInput.isEmpty()) {
                    handlePhoneLogin();
                }
                return true;
            }
        } else {
            // 二维码登录界面点击
            float qrSize = 160, qrY = (isQQ || isNetease) ? py + 64 : py + 44;
            float statusY = qrY + qrSize + 16;
            float btnX = px + pw / 2f - 30, btnY = statusY + 44;

            // When the code has expired or failed, a click anywhere triggers a refresh, matching
            // the on-screen hint.
            if ((mx >= btnX && mx <= btnX + 60 && my >= btnY && my <= btnY + 22)
                    || status == 3 || status == 4) {
                fetchNewKey();
            }
        }
        // Every click is reported as handled, so clicks never reach the superclass.
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // ESC closes the screen in every mode, before any field handling.
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }  // ESC键关闭

        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        if (isNetease && phoneLoginMode) {
            if (key == GLFW.GLFW_KEY_TAB) {  // TAB键切换输入框
                phoneFocused = !phoneFocused;
                return true;
            }
            if (key == GLFW.GLFW_KEY_BACKSPACE) {  // 退格键
                if (phoneFocused && !phoneInput.isEmpty()) {
                    // Backspace removes the last character of whichever field has focus and does
                    // nothing when it is empty.
                    phoneInput = phoneInput.substring(0, phoneInput.length() - 1);
                } else if (!phoneFocused && !captchaInput.isEmpty()) {
                    captchaInput = captchaInput.substring(0, captchaInput.length() - 1);
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER) {  // 回车键
                if (!phoneInput.isEmpty() && !captchaInput.isEmpty()) {
                    handlePhoneLogin();
                }
                return true;
            }
        }
        // Keys not handled above, or any key outside phone mode, go to the default Screen
        // handling.
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        if (isNetease && phoneLoginMode) {
            if (phoneFocused) {
                // Non-digits, and digits beyond 11 for the phone or 6 for the captcha, fall
                // through to the superclass.
                if (phoneInput.length() < 11 && Character.isDigit(chr)) {
                    phoneInput += chr;
                    return true;
                }
            } else {
                if (captchaInput.length() < 6 && Character.isDigit(chr)) {
                    captchaInput += chr;
                    return true;
                }
            }
        }
        return super.charTyped(chr, mods);
    }

    @Override public boolean isPauseScreen() { return false; }

    // ── 轮询 ───────────────────────────────────────────────────────────────

    private void fetchNewKey() {
        // A poll, captcha send or phone login in progress also counts as busy; the request is
        // remembered and render starts it later.
        if (fetching) { refetch = true; return; }
        refetch   = false;
        fetching  = true;
        // Clearing session and matrix stops polling and shows the loading text until the new code
        // arrives.
        session   = null;
        matrix    = null;
        status    = 0;
        statusMsg = "正在加载二维码…";

        // 如果是QQ音乐，设置登录方式
        if (ProviderRegistry.active() instanceof QQMusicProvider qqp) {
            // The QQ provider is told which app to target before the code is requested, because
            // beginQrLogin reads that setting.
            qqp.setLoginWithQQ(qqLoginMode);
        }

        // beginQrLogin runs on the common pool. The active provider is looked up again inside the
        // callback rather than captured.
        CompletableFuture.supplyAsync(() -> ProviderRegistry.active().beginQrLogin())
            .thenAccept(s -> {
                // A null session or missing content leaves status 0 and session null, so nothing
                // polls until the refresh button is used.
                if (s == null || s.qrContent() == null) {
                    statusMsg = "获取二维码失败，请检查网络";
                    fetching = false;
                    return;
                }
                session   = s;
                // The matrix is built on the background thread and published through the volatile
                // field for render to read.
                matrix    = QrUtil.matrixOf(s.qrContent());
                if (ProviderRegistry.active() instanceof QQMusicProvider) {
                    statusMsg = qqLoginMode ? "请用 QQ APP 扫码" : "请用微信 APP 扫码";
                } else {
                    statusMsg = "请用 " + ProviderRegistry.active().displayName() + " APP 扫码";
                }
                // fetching is cleared only after session, matrix and lastPollMs are all set, so
                // render never polls a half-installed session.
                lastPollMs = System.currentTimeMillis();
                fetching  = false;
            })
            .exceptionally(e -> {
                // Exceptions thrown by beginQrLogin or by the thenAccept body both land here and
                // clear the busy flag.
                statusMsg = "获取失败: " + e.getMessage();
                fetching  = false;
                return null;
            });
    }

    private void poll() {
        // Reads session into a local so that a concurrent fetchNewKey setting the field to null
        // does not affect this poll.
        QrLogin s = session;
        if (s == null || fetching) return;
        fetching = true;
        CompletableFuture.supplyAsync(s::poll).thenAccept(code -> {
            fetching = false;
            status   = code;
            statusMsg = switch (code) {
                case 0  -> "等待扫码…";
                case 1  -> "已扫码，请在手机上确认";
                case 2  -> "登录成功！";
                case 3  -> "二维码已过期，请刷新";
                default -> "登录失败，请刷新重试";
            };
            if (code == 2) {
                // On success the session is finished first; then the callback and the screen close
                // are queued in that order on the client thread.
                s.finish();
                Runnable cb = onSuccess;
                Minecraft mc = Minecraft.getInstance();
                if (cb != null) mc.execute(cb);
                mc.execute(() -> mc.setScreen(null));
            }
            // An expired code drops session and matrix, so render stops polling and shows the
            // expiry message.
            if (code == 3) { session = null; matrix = null; }
        }).exceptionally(e -> {
            // A failing poll is stored as status 4, which stops the display of the code until the
            // user refreshes.
            fetching  = false;
            status    = 4;
            statusMsg = "轮询失败: " + e.getMessage();
            return null;
        });
    }

    private void handleSendCaptcha() {
        // Shares the fetching guard with polling and key fetches, so a send is ignored while any
        // other request runs.
        if (fetching || phoneInput.isEmpty()) return;
        fetching = true;
        statusMsg = "正在发送验证码...";
        NeteaseApi.sendCaptcha(phoneInput).thenAccept(success -> {
            fetching = false;
            if (success) {
                captchaSent = true;
                // The cooldown starts only after a successful send; on failure the button can be
                // pressed again at once.
                captchaSentTime = System.currentTimeMillis();
                statusMsg = "验证码已发送";
            } else {
                statusMsg = "发送失败，请稍后重试";
            }
        }).exceptionally(e -> {
            fetching = false;
            statusMsg = "发送失败: " + e.getMessage();
            return null;
        });
    }

    private void handlePhoneLogin() {
        // Needs both fields non-empty and no request in flight; the button and Enter key check the
        // fields, and this repeats the check.
        if (fetching || phoneInput.isEmpty() || captchaInput.isEmpty()) return;
        fetching = true;
        statusMsg = "正在登录...";
        NeteaseApi.loginWithCaptcha(phoneInput, captchaInput).thenAccept(success -> {
            fetching = false;
            if (success) {
                status = 2;
                statusMsg = "登录成功！";
                // The session is written to netease_session.json in the game directory before the
                // liked list is refreshed and the screen closes.
                NeteaseApi.saveSession(new File(Minecraft.getInstance().gameDirectory, "netease_session.json"));
                // 刷新我喜欢的音乐
                MusicProvider active = ProviderRegistry.active();
                if (active instanceof NeteaseProvider np) {
                    // Only a Netease provider's liked list is refreshed; another active provider
                    // skips this step.
                    np.refreshLiked();
                }
                Runnable cb = onSuccess;
                Minecraft mc = Minecraft.getInstance();
                if (cb != null) mc.execute(cb);
                mc.execute(() -> mc.setScreen(null));
            } else {
                // Failure sets status 4 so the phone form shows the message in red.
                status = 4;
                statusMsg = "登录失败，请检查验证码";
            }
        }).exceptionally(e -> {
            fetching = false;
            status = 4;
            statusMsg = "登录失败: " + e.getMessage();
            return null;
        });
    }
}
