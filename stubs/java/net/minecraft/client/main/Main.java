// Stand-in for Minecraft's launcher: starts the stand-in game with the mod named on the command line and runs its
// loop. Lines typed on standard input: "/..." chat commands, ":world ..." world changes, ":bind NAME KEY",
// ":screenshot FILE".
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;

import standin.Host;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        String mod = Host.MOD_CLASS;
        int width = 1280, height = 720, guiScale = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--mod" -> mod = args[i + 1];
                case "--gameDir" -> System.setProperty("standin.gameDir", args[i + 1]);
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                case "--guiScale" -> guiScale = Integer.parseInt(args[i + 1]);
                // Unknown options stop the launch here; Minecraft's launcher ignores them.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Host.boot(mod, width, height, guiScale);
        Minecraft mc = Minecraft.getInstance();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String l = line;
                    if (!l.isBlank()) mc.execute(() -> Host.command(l));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stdin");
        input.setDaemon(true);
        input.start();
        while (!Host.shouldClose()) Host.frame();
        System.exit(0);
    }
}
