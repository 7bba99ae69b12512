// Stand-in for Minecraft's LocalPlayer: the client's player, starting at 0,64,0; messages go to standin.world.Chat.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import standin.world.Chat;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level) {
        super(level);
        setPos(0, 64, 0);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        Chat.print((actionBar ? "[action bar] " : "") + message.getString());
    }
}
