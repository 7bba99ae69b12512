// Stand-in helper: the client command dispatcher the mod registers into, and running `/...` lines through it.
package standin.world;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommands {
    private ClientCommands() {}

    private static CommandDispatcher<CommandSourceStack> dispatcher;

    /** Creates the dispatcher and posts RegisterClientCommandsEvent on NeoForge.EVENT_BUS with it. */
    public static void registerAll() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    /** Runs a command line without its leading '/'; syntax errors are printed as "[error] ..." chat lines. */
    public static void run(String line) {
        try {
            dispatcher.execute(line, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            Chat.print("[error] " + e.getMessage());
        }
    }
}
