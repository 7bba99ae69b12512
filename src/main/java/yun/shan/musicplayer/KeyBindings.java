/*
 * Registers six player key mappings on the mod bus and drives them from a game-bus player tick
 * listener. Each client tick of the local player first advances automix and ambient track
 * selection. It then drains every queued press, mapping each to opening or closing the player
 * screen, toggling lyrics or spectrum display, or play, previous and next track actions.
 */
package yun.shan.musicplayer;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.ambient.AmbientMusicController;
import yun.shan.musicplayer.music.MusicPlayerGui;

/**
 * 播放器按键:在 mod 总线注册按键,在客户端玩家 tick 中处理按键。
 */
public final class KeyBindings {
    private KeyBindings() {}

    /**
     * Opens the player screen and defaults to M; the other five mappings start unbound.
     */
    public static final KeyMapping OPEN_GUI = new KeyMapping(
            "key.musicplayer.open", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M, "key.categories.musicplayer");
    /** 默认未绑定:用户可在「控制」里自行指定 */
    public static final KeyMapping TOGGLE_LYRICS = new KeyMapping(
            "key.musicplayer.toggle_lyrics", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), "key.categories.musicplayer");
    public static final KeyMapping TOGGLE_SPECTRUM = new KeyMapping(
            "key.musicplayer.toggle_spectrum", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), "key.categories.musicplayer");
    public static final KeyMapping PLAY_PAUSE = new KeyMapping(
            "key.musicplayer.play_pause", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), "key.categories.musicplayer");
    public static final KeyMapping PREV_TRACK = new KeyMapping(
            "key.musicplayer.prev_track", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), "key.categories.musicplayer");
    public static final KeyMapping NEXT_TRACK = new KeyMapping(
            "key.musicplayer.next_track", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), "key.categories.musicplayer");

    /**
     * Must be given the mod event bus, because key mappings are registered there; the tick
     * listener goes on the global game bus instead.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((Consumer<RegisterKeyMappingsEvent>) e -> {
            e.register(OPEN_GUI);
            e.register(TOGGLE_LYRICS);
            e.register(TOGGLE_SPECTRUM);
            e.register(PLAY_PAUSE);
            e.register(PREV_TRACK);
            e.register(NEXT_TRACK);
        });
        // 客户端 tick:借玩家 tick 事件驱动,仅处理客户端侧
        NeoForge.EVENT_BUS.addListener((Consumer<PlayerTickEvent.Post>) e -> {
            // Player ticks fire on both logical sides and for every player in view. Only the local
            // player's client tick drives the GUI and ambient logic, so it runs once per game tick.
            if (!e.getEntity().level().isClientSide || e.getEntity() != Minecraft.getInstance().player) return;
            onClientTick(Minecraft.getInstance());
        });
    }

    /** 客户端轮询:自动混音、环境自动选曲 + 按键。 */
    private static void onClientTick(Minecraft mc) {
        // These two ticks run on every local-player tick, whether or not a key was pressed, and
        // before the key handling below.
        MusicPlayerGui.INSTANCE.tickAutomix();
        AmbientMusicController.tick();
        // consumeClick returns true once per queued press, so the loop also handles presses that
        // piled up within one tick. The key opens the player screen only when no screen is open
        // and closes it only when it is the current screen; over any other screen it does nothing.
        while (OPEN_GUI.consumeClick()) {
            if (mc.screen == null) mc.setScreen(MusicPlayerGui.INSTANCE);
            else if (mc.screen instanceof MusicPlayerGui) mc.setScreen(null);
        }
        // Flips the in-memory flag and reports the new state; no save call is made in this
        // handler.
        while (TOGGLE_LYRICS.consumeClick()) {
            MusicSettings.showLyrics = !MusicSettings.showLyrics;
            hint("浮动歌词 " + (MusicSettings.showLyrics ? "已开启" : "已关闭"));
        }
        while (TOGGLE_SPECTRUM.consumeClick()) {
            MusicSettings.showSpectrum = !MusicSettings.showSpectrum;
            hint("频谱可视化 " + (MusicSettings.showSpectrum ? "已开启" : "已关闭"));
        }
        while (PLAY_PAUSE.consumeClick()) {
            MusicPlayerGui.INSTANCE.togglePlay();
        }
        while (PREV_TRACK.consumeClick()) {
            MusicPlayerGui.INSTANCE.playPrev();
        }
        while (NEXT_TRACK.consumeClick()) {
            MusicPlayerGui.INSTANCE.playNext();
        }
    }

    /**
     * Shows the text on the action bar overlay (the true flag) rather than in chat, and drops it
     * when no local player exists.
     */
    private static void hint(String msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("[MusicPlayer] " + msg), true);
        }
    }
}
