/*
 * Client-only entry point that restores saved settings and the NetEase login session, and
 * registers key bindings and commands. It then hooks a post-GUI render listener that, every frame,
 * advances the cover colour scheme and draws the floating lyrics and spectrum.
 */
package yun.shan.musicplayer;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import yun.shan.musicplayer.music.FloatingLyrics;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.NeteaseApi;
import yun.shan.musicplayer.music.ui.FloatingSpectrumWidget;

/** 模组入口:读取设置与网易云登录态,注册按键、命令和 HUD 绘制。 */
@Mod(value = "musicplayer", dist = Dist.CLIENT)
public final class MusicPlayerMod {

    public MusicPlayerMod(IEventBus modBus) {
        MusicSettings.load();
        // The session file sits directly in the game directory, not in the config folder used by
        // MusicSettings.
        NeteaseApi.loadSession(new File(Minecraft.getInstance().gameDirectory, "netease_session.json"));
        KeyBindings.register(modBus);
        MusicCommands.register();
        // The cast fixes the event type, because addListener resolves which event to listen for
        // from the Consumer's type argument.
        NeoForge.EVENT_BUS.addListener((Consumer<RenderGuiEvent.Post>) e -> {
            // The cover colours ease here too, so the HUD follows a song change while the player is closed
            MusicPlayerGui.INSTANCE.stepScheme();
            FloatingLyrics.onHudRender();
            FloatingSpectrumWidget.onHudRender();
        });
    }
}
