// Stand-in host: boots the stand-in game (window, mixins applied by the agent, the platforms' stand-in server,
// the mod, its registration events, a world) and drives its loop; used by the launcher and by the tests.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import standin.platform.PlatformServer;
import standin.world.Chat;
import standin.world.ClientCommands;
import standin.world.WorldCommands;

public final class Host {
    private Host() {}

    public static final String MOD_CLASS = "yun.shan.musicplayer.MusicPlayerMod";
    private static Minecraft mc;
    private static boolean booted;
    private static long nextTickNs;

    /** The game without a window (enough for settings, sessions and network calls). */
    public static synchronized Minecraft game() {
        if (mc == null) mc = new Minecraft(new File(System.getProperty("standin.gameDir", "test-game")));
        return mc;
    }

    /** Boots the whole stand-in game once per JVM, as the tests use it: 1280x720, GUI scale 2. */
    public static synchronized Minecraft boot() {
        if (!booted) boot(MOD_CLASS, 1280, 720, 2);
        return mc;
    }

    public static synchronized void boot(String modClass, int width, int height, int guiScale) {
        Minecraft game = game();
        Window window = new Window(width, height, guiScale, "Minecraft 1.21.1 (stand-in)");
        game.attachWindow(window);
        installCallbacks(window.getWindow());
        PlatformServer.start();
        try {
            Class<?> cls = Class.forName(modClass);
            if (cls.getAnnotation(Mod.class) == null) throw new IllegalArgumentException(modClass + " has no @Mod");
            IEventBus modBus = BusBuilder.builder().build();
            cls.getConstructor(IEventBus.class).newInstance(modBus);
            modBus.post(new RegisterKeyMappingsEvent(KeyMapping.ALL));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod construction failed", e);
        }
        ClientCommands.registerAll();
        game.level = new ClientLevel();
        game.player = new LocalPlayer(game.level);
        nextTickNs = System.nanoTime();
        booted = true;
    }

    private static void installCallbacks(long handle) {
        GLFW.glfwSetKeyCallback(handle, (w, key, scan, action, mods) -> mc.onKey(key, scan, action, mods));
        GLFW.glfwSetCharCallback(handle, (w, cp) -> mc.onChar(cp));
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> mc.onCursor(x, y));
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, mods) -> mc.onMouseButton(button, action));
        GLFW.glfwSetScrollCallback(handle, (w, dx, dy) -> mc.onScroll(dx, dy));
    }

    public static boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(mc.getWindow().getWindow());
    }

    /** One loop iteration: input events, due ticks (20 per second), queued tasks, one frame. */
    public static void frame() {
        GLFW.glfwPollEvents();
        long now = System.nanoTime();
        if (now - nextTickNs > 500_000_000L) nextTickNs = now;
        while (now >= nextTickNs) {
            mc.tick();
            nextTickNs += 50_000_000L;
        }
        mc.runTasks();
        mc.renderFrame();
    }

    /** Runs frames until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frame();
        }
        return true;
    }

    /** Runs a chat command ("/...") or a host line (":world ...", ":bind NAME KEY", ":screenshot FILE");
     *  returns the chat lines it printed. */
    public static List<String> command(String line) {
        int before = Chat.LINES.size();
        String[] p = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            ClientCommands.run(line.substring(1));
        } else if (p[0].equals(":world")) {
            Chat.print(WorldCommands.run(mc.level, mc.player, line));
        } else if (p[0].equals(":bind") && p.length == 3 && KeyMapping.byName(p[1]) != null) {
            // What the Controls screen does: bind the mapping to a key (a letter or a GLFW key code).
            int code = p[2].length() == 1 ? Character.toUpperCase(p[2].charAt(0)) : Integer.parseInt(p[2]);
            KeyMapping.byName(p[1]).setKey(InputConstants.Type.KEYSYM.getOrCreate(code));
            Chat.print("bound " + p[1] + " to " + p[2]);
        } else if (p[0].equals(":screenshot") && p.length == 2) {
            screenshot(new File(p[1]));
            Chat.print("saved " + p[1]);
        } else {
            Chat.print("[error] unknown line: " + line);
        }
        synchronized (Chat.LINES) {
            return new ArrayList<>(Chat.LINES.subList(before, Chat.LINES.size()));
        }
    }

    public static List<String> chat() {
        synchronized (Chat.LINES) {
            return new ArrayList<>(Chat.LINES);
        }
    }

    /** A key pressed and released, as GLFW delivers it. */
    public static void key(int glfwKey) {
        mc.onKey(glfwKey, 0, GLFW.GLFW_PRESS, 0);
        mc.onKey(glfwKey, 0, GLFW.GLFW_RELEASE, 0);
    }

    public static void type(String text) {
        text.codePoints().forEach(mc::onChar);
    }

    public static void moveTo(double guiX, double guiY) {
        double s = mc.getWindow().getGuiScale();
        mc.onCursor(guiX * s, guiY * s);
    }

    public static void click(double guiX, double guiY) {
        moveTo(guiX, guiY);
        mc.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        mc.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
    }

    /** Press at one point, move through frames to another, release there. */
    public static void drag(double fromX, double fromY, double toX, double toY) {
        moveTo(fromX, fromY);
        mc.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        for (int i = 1; i <= 5; i++) {
            moveTo(fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
            frame();
        }
        mc.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
    }

    /** Reads the main render target back into an image (top row first). */
    public static BufferedImage capture() {
        var main = mc.getMainRenderTarget();
        int w = main.width, h = main.height;
        ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                img.setRGB(x, y, (buf.get(i) & 0xFF) << 16 | (buf.get(i + 1) & 0xFF) << 8 | buf.get(i + 2) & 0xFF);
            }
        }
        return img;
    }

    public static void screenshot(File png) {
        try {
            ImageIO.write(capture(), "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
