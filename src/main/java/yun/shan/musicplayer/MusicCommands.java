/*
 * Builds one client-only command tree rooted at /music and registers it whenever the client
 * command event fires. Its branches read or change MusicSettings fields for lyric position,
 * visible line count, colors, background blur and UI scaling. Others switch the active source
 * provider through ProviderRegistry, print environment features with the mood chosen for them, and
 * turn ambient track selection on, off or run it at once. Each executor sends a feedback line and
 * returns 1 on success or 0 after a failure message; only line count, colors and ambient on/off
 * call MusicSettings.save().
 */
package yun.shan.musicplayer;

import java.util.function.Consumer;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import yun.shan.musicplayer.ambient.AmbientMusicController;
import yun.shan.musicplayer.ambient.EnvFeatures;
import yun.shan.musicplayer.ambient.MoodDecider;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/**
 * 客户端命令:/music ...
 * <p>歌词微调参数由 {@link MusicSettings} 持有并可改,改完即时生效。
 */
public final class MusicCommands {
    private MusicCommands() {}

    /**
     * Defaults restored by /music lyrics reset, given as screen ratios in the same 0..1 range that
     * /music lyrics pos accepts.
     */
    private static final float DEFAULT_X = 0.30f;
    private static final float DEFAULT_Y = 0.85f;

    /**
     * Call once during client setup; the listener registers the same tree each time the event is
     * posted, on the client-command dispatcher that event supplies.
     */
    public static void register() {
        // 直接订阅 NeoForge 事件总线:RegisterClientCommandsEvent.getDispatcher()
        // 返回客户端命令专用 dispatcher。
        NeoForge.EVENT_BUS.addListener((Consumer<RegisterClientCommandsEvent>) e ->
                e.getDispatcher().register(
                        Commands.literal("music")
                                .then(Commands.literal("lyrics")
                                        .then(Commands.literal("pos")
                                                .executes(ctx -> {   // /music lyrics pos → 显示当前位置
                                                    // Bare pos only reports the stored position to three
                                                    // decimals, for example x=0.300 y=0.850 after a
                                                    // reset; the false flag keeps the feedback from
                                                    // being broadcast to operators.
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal(String.format(
                                                                    "[Melodify] 浮动歌词位置: x=%.3f y=%.3f",
                                                                    MusicSettings.lyricsX, MusicSettings.lyricsY)), false);
                                                    // Brigadier takes the returned int as the command
                                                    // result; every branch here uses 1 for success and 0
                                                    // when it has sent a failure.
                                                    return 1;
                                                })
                                                // /music lyrics pos <x> <y> → 移动（x/y 为屏幕比例 0.0~1.0）
                                                .then(Commands.argument("x", FloatArgumentType.floatArg(0f, 1f))
                                                        .then(Commands.argument("y", FloatArgumentType.floatArg(0f, 1f))
                                                                .executes(ctx -> {
                                                                    // floatArg(0f, 1f) makes the parser reject values
                                                                    // outside 0..1 before this runs, and only the y node
                                                                    // has an executor, so giving x alone is reported as
                                                                    // an incomplete command.
                                                                    float x = FloatArgumentType.getFloat(ctx, "x");
                                                                    float y = FloatArgumentType.getFloat(ctx, "y");
                                                                    // Both fields change in memory only; neither this
                                                                    // branch nor reset makes a save call.
                                                                    MusicSettings.lyricsX = x;
                                                                    MusicSettings.lyricsY = y;
                                                                    // Echoes the accepted values with three decimals, so
                                                                    // input 0.5 0.25 prints as x=0.500 y=0.250.
                                                                    ctx.getSource().sendSuccess(
                                                                            () -> Component.literal(String.format(
                                                                                    "[Melodify] 浮动歌词已移动到 x=%.3f y=%.3f", x, y)), false);
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                        // /music lyrics reset → 恢复默认位置
                                        .then(Commands.literal("reset")
                                                .executes(ctx -> {
                                                    // Restores both fields from the class constants,
                                                    // again without saving.
                                                    MusicSettings.lyricsX = DEFAULT_X;
                                                    MusicSettings.lyricsY = DEFAULT_Y;
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 浮动歌词位置已重置"), false);
                                                    return 1;
                                                })
                                        )
                                        // /music lyrics lines 可查当前,/music lyrics lines <n> 设置可见行数(1~5)
                                        .then(Commands.literal("lines")
                                                .executes(ctx -> {
                                                    // Reports the current count; the range hint matches
                                                    // the integer(1, 5) bound on the child argument.
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 浮动歌词可见句数: "
                                                                    + MusicSettings.lyricsVisibleLines
                                                                    + "（1-5，用 /music lyrics lines <n> 调整）"), false);
                                                    return 1;
                                                })
                                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 5))
                                                        .executes(ctx -> {
                                                            // The parser has already rejected anything outside
                                                            // 1..5, so n needs no further check here.
                                                            int n = IntegerArgumentType.getInteger(ctx, "n");
                                                            MusicSettings.lyricsVisibleLines = n;
                                                            // Written out right away, unlike the position
                                                            // commands.
                                                            MusicSettings.save();
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("[Melodify] 浮动歌词可见句数已设为 " + n), false);
                                                            return 1;
                                                        })
                                                )
                                        )
                                        // /music lyrics color 当前,/music lyrics color <hex> 设置歌词颜色
                                        .then(Commands.literal("color")
                                                .executes(ctx -> {
                                                    // Shows the base lyric color as hex through
                                                    // MusicSettings.hex. The set form below uses
                                                    // greedyString, which takes the rest of the line
                                                    // including spaces, and hands that text to setColor
                                                    // with highlight false, so all validation happens
                                                    // there.
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 歌词颜色: #"
                                                                    + MusicSettings.hex(MusicSettings.lyricsColor)
                                                                    + "（用 /music lyrics color <十六进制> 调整，如 FF8800）"), false);
                                                    return 1;
                                                })
                                                .then(Commands.argument("hex", StringArgumentType.greedyString())
                                                        .executes(ctx -> setColor(ctx, StringArgumentType.getString(ctx, "hex"), false))
                                                )
                                        )
                                        // /music lyrics highlight 当前,/music lyrics highlight <hex> 设置逐词高光颜色
                                        .then(Commands.literal("highlight")
                                                .executes(ctx -> {
                                                    // Same shape as the color branch, but reads
                                                    // lyricsHighlightColor and passes highlight true to
                                                    // setColor so the write goes to that field.
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 逐词高光颜色: #"
                                                                    + MusicSettings.hex(MusicSettings.lyricsHighlightColor)
                                                                    + "（用 /music lyrics highlight <十六进制> 调整，如 FF8800）"), false);
                                                    return 1;
                                                })
                                                .then(Commands.argument("hex", StringArgumentType.greedyString())
                                                        .executes(ctx -> setColor(ctx, StringArgumentType.getString(ctx, "hex"), true))
                                                )
                                        )
                                )
                                // /music platform — 查看 / 切换音源平台
                                .then(Commands.literal("platform")
                                        .executes(ctx -> {
                                            // Reads the active provider once and reports its
                                            // display name and whether it is logged in.
                                            MusicProvider p = ProviderRegistry.active();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("[Melodify] 当前平台: " + p.displayName()
                                                            + (p.isLoggedIn() ? "（已登录）" : "（未登录）")), false);
                                            return 1;
                                        })
                                        .then(Commands.literal("list")
                                                .executes(ctx -> {
                                                    // The active provider is captured before the loop so
                                                    // each entry can be compared by identity and marked
                                                    // with an arrow.
                                                    MusicProvider active = ProviderRegistry.active();
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 可用平台:"), false);
                                                    // Sends one feedback line per registered provider;
                                                    // isActive and p are fresh locals each iteration, so
                                                    // every lambda captures its own values.
                                                    for (MusicProvider p : ProviderRegistry.all()) {
                                                        boolean isActive = (p == active);
                                                        ctx.getSource().sendSuccess(
                                                                () -> Component.literal((isActive ? "  ▸ " : "    ")
                                                                        + p.id() + " — " + p.displayName()
                                                                        + (p.isLoggedIn() ? " [已登录]" : " [未登录]")), false);
                                                    }
                                                    return 1;
                                                })
                                        )
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests((c, b) -> {
                                                    // Tab completion offers every registered provider
                                                    // id, but word() accepts any single token, so the id
                                                    // is still checked by setActive.
                                                    ProviderRegistry.all().forEach(p -> b.suggest(p.id()));
                                                    return b.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    String id = StringArgumentType.getString(ctx, "id");
                                                    // setActive returns false for an id it does not
                                                    // know; the command then fails with 0 and points to
                                                    // the list subcommand.
                                                    if (!ProviderRegistry.setActive(id)) {
                                                        ctx.getSource().sendFailure(
                                                                Component.literal("[Melodify] 未知平台: " + id
                                                                        + "，用 /music platform list 查看"));
                                                        return 0;
                                                    }
                                                    // Re-read after the switch so the message names the
                                                    // newly active provider.
                                                    MusicProvider p = ProviderRegistry.active();
                                                    // A provider that is not logged in gets an extra
                                                    // note that some features need a scan-code login.
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 已切换到 " + p.displayName()
                                                                    + (p.isLoggedIn() ? "（已登录）" : "（未登录，部分功能需扫码登录）")), false);
                                                    return 1;
                                                })
                                        )
                                )
                                // /music blur on|off — 背景模糊
                                .then(Commands.literal("blur")
                                        .then(Commands.literal("on")
                                                .executes(ctx -> {
                                                    // Blur on and off only flip the flag in memory and
                                                    // are not saved.
                                                    MusicSettings.blur = true;
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 背景模糊已开启"), false);
                                                    return 1;
                                                })
                                        )
                                        .then(Commands.literal("off")
                                                .executes(ctx -> {
                                                    MusicSettings.blur = false;
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[Melodify] 背景模糊已关闭（纯色模式）"), false);
                                                    return 1;
                                                })
                                        )
                                )
                                // /music ui scale — UI 缩放设置
                                .then(Commands.literal("ui")
                                        .then(Commands.literal("scale")
                                                // ui scale fix 1/2/3 → 设固定缩放
                                                .then(Commands.literal("fix")
                                                        .then(Commands.literal("1")
                                                                .executes(ctx -> {
                                                                    // The fix literals set fixedGuiScale to 1, 2 or 3
                                                                    // without saving, and leave followGuiScale
                                                                    // unchanged.
                                                                    MusicSettings.fixedGuiScale = 1.0f;
                                                                    ctx.getSource().sendSuccess(() -> Component.literal("[Melodify] 固定缩放已设为 1×（物理分辨率）"), false);
                                                                    return 1;
                                                                }))
                                                        .then(Commands.literal("2")
                                                                .executes(ctx -> {
                                                                    MusicSettings.fixedGuiScale = 2.0f;
                                                                    ctx.getSource().sendSuccess(() -> Component.literal("[Melodify] 固定缩放已设为 2×"), false);
                                                                    return 1;
                                                                }))
                                                        .then(Commands.literal("3")
                                                                .executes(ctx -> {
                                                                    MusicSettings.fixedGuiScale = 3.0f;
                                                                    ctx.getSource().sendSuccess(() -> Component.literal("[Melodify] 固定缩放已设为 3×"), false);
                                                                    return 1;
                                                                }))
                                                )
                                                // ui scale on / off → 是否跟随游戏设置
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> {
                                                            // on and off change only followGuiScale, leaving
                                                            // fixedGuiScale as it was, and are not saved.
                                                            MusicSettings.followGuiScale = true;
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("[Melodify] UI 缩放跟随游戏设置"), false);
                                                            return 1;
                                                        })
                                                )
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> {
                                                            MusicSettings.followGuiScale = false;
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("[Melodify] UI 缩放已固定为物理像素（不跟随）"), false);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                // /music debug env — 显示当前环境特征和推荐氛围
                                .then(Commands.literal("debug")
                                        .then(Commands.literal("env")
                                                .executes(ctx -> {
                                                    // Needs both a player and a level, since extraction
                                                    // takes both; before joining a world it fails with
                                                    // 0.
                                                    Minecraft mc = Minecraft.getInstance();
                                                    if (mc.player == null || mc.level == null) {
                                                        ctx.getSource().sendFailure(Component.literal(
                                                                "[Melodify] 尚未进入世界，无法提取环境特征"));
                                                        return 0;
                                                    }
                                                    // Extracts features for the current state, then
                                                    // passes them to MoodDecider; the reply puts
                                                    // f.describe() and the chosen mood on separate
                                                    // lines.
                                                    EnvFeatures f = EnvFeatures.extract(mc.player, mc.level);
                                                    String mood = MoodDecider.decide(f);
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "[Melodify] 环境特征:\n" + f.describe()
                                                                    + "\n→ 推荐氛围: " + mood), false);
                                                    return 1;
                                                })
                                        )
                                )
                                // /music ambient on|off|now — 环境自动选曲
                                .then(Commands.literal("ambient")
                                        .executes(ctx -> {
                                            // Bare ambient reports the current flag and lists the
                                            // three subcommands.
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "[Melodify] 环境自动选曲: "
                                                            + (MusicSettings.ambientAuto ? "已开启" : "已关闭")
                                                            + "（/music ambient on|off|now）"), false);
                                            return 1;
                                        })
                                        .then(Commands.literal("on")
                                                .executes(ctx -> {
                                                    // Turning on saves the flag and then calls
                                                    // AmbientMusicController.reset() before confirming.
                                                    MusicSettings.ambientAuto = true;
                                                    MusicSettings.save();
                                                    AmbientMusicController.reset();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "[Melodify] 环境自动选曲已开启 — 会按当前环境氛围在当前平台搜歌播放"), false);
                                                    return 1;
                                                })
                                        )
                                        .then(Commands.literal("off")
                                                .executes(ctx -> {
                                                    // Turning off saves the flag but leaves the
                                                    // controller untouched.
                                                    MusicSettings.ambientAuto = false;
                                                    MusicSettings.save();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "[Melodify] 环境自动选曲已关闭"), false);
                                                    return 1;
                                                })
                                        )
                                        .then(Commands.literal("now")
                                                .executes(ctx -> {
                                                    // Only a loaded level is required here, whereas
                                                    // debug env also checks for the player.
                                                    Minecraft mc = Minecraft.getInstance();
                                                    if (mc.level == null) {
                                                        ctx.getSource().sendFailure(Component.literal(
                                                                "[Melodify] 尚未进入世界"));
                                                        return 0;
                                                    }
                                                    // Runs selection at once instead of waiting for the
                                                    // tick-driven controller.
                                                    AmbientMusicController.triggerNow();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "[Melodify] 已按当前环境立即选曲"), false);
                                                    return 1;
                                                })
                                        )
                                )
        ));
    }

    /**
     * Shared by the color and highlight branches. MusicSettings.parseHex returns null for text it
     * rejects; that sends a failure echoing the raw input and returns 0 without touching settings.
     * Otherwise the parsed value goes into lyricsHighlightColor when highlight is true, or
     * lyricsColor when false, is saved, and is echoed back through MusicSettings.hex.
     */
    private static int setColor(CommandContext<CommandSourceStack> ctx, String raw, boolean highlight) {
        Integer rgb = MusicSettings.parseHex(raw);
        if (rgb == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "[Melodify] 无效的十六进制颜色: " + raw + "（示例: FF8800 或 #F80）"));
            return 0;
        }
        if (highlight) MusicSettings.lyricsHighlightColor = rgb;
        else           MusicSettings.lyricsColor = rgb;
        MusicSettings.save();
        ctx.getSource().sendSuccess(
                () -> Component.literal("[Melodify] "
                        + (highlight ? "逐词高光颜色" : "歌词颜色") + "已设为 #" + MusicSettings.hex(rgb)), false);
        return 1;
    }
}
