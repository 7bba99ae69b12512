// Stand-in for Minecraft's CommandSourceStack: command feedback goes to standin.world.Chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import standin.world.Chat;

public class CommandSourceStack {
    /**
     * broadcastToAdmins is ignored, unlike Minecraft, which may relay to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Chat.print(message.get().getString());
    }

    public void sendFailure(Component message) {
        Chat.print("[error] " + message.getString());
    }
}
