// Stand-in for Minecraft's client class: the game directory, world, player, open screen, task queue, window and
// main render target, plus the tick, input and frame steps that standin.Host's loop drives.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private Window window;
    private RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private double cursorX, cursorY;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();  // the real game's directory always exists when mods are constructed
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void attachWindow(Window window) {
        this.window = window;
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /**
     * Null always just closes the screen here; the real game opens the title screen instead when
     * no world is loaded.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues a task for the client thread; the loop runs queued tasks once per frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One client tick (20 per second). */
    public void tick() {
        // Only PlayerTickEvent.Post is posted; in the NeoForge game the player's own tick also
        // posts a Pre event before it.
        if (player != null) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        if (screen != null) screen.tick();
    }

    // ── input, as the GLFW callbacks deliver it (cursor in window pixels) ──

    public void onKey(int key, int scanCode, int action, int mods) {
        // Releases are dropped, so no screen ever sees a key release; the real game passes them on
        // to Screen.keyReleased.
        if (action == GLFW.GLFW_RELEASE) return;
        if (screen != null) screen.keyPressed(key, scanCode, mods);
        else if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
    }

    public void onChar(int codePoint) {
        // Modifiers are always 0, and a code point above U+FFFF is cut to one char; the real game
        // passes the modifiers and splits such a code point into its two chars.
        if (screen != null) screen.charTyped((char) codePoint, 0);
    }

    public void onCursor(double x, double y) {
        cursorX = x;
        cursorY = y;
    }

    public void onMouseButton(int button, int action) {
        if (screen == null) return;
        double s = window.getGuiScale();
        if (action == GLFW.GLFW_PRESS) screen.mouseClicked(cursorX / s, cursorY / s, button);
        else screen.mouseReleased(cursorX / s, cursorY / s, button);
    }

    public void onScroll(double dx, double dy) {
        double s = window.getGuiScale();
        if (screen != null) screen.mouseScrolled(cursorX / s, cursorY / s, dx, dy);
    }

    /** One frame: a plain sky and ground for the world, the HUD event, the open screen, then swap. */
    public void renderFrame() {
        RenderTarget main = mainRenderTarget;
        boolean night = level != null && level.getDayTime() % 24000L >= 13000L;
        main.setClearColor(night ? 0.04f : 0.47f, night ? 0.06f : 0.65f, night ? 0.12f : 1f, 1f);
        main.clear(ON_OSX);
        main.bindWrite(true);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(0, 0, main.width, main.height / 3);
        GL11.glClearColor(0.30f, 0.55f, 0.25f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        double s = window.getGuiScale();
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, (float) (main.width / s),
                (float) (main.height / s), 0f, -1000f, 1000f));
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post());
        // Partial tick is always 0 here; the real game passes the fraction of a tick elapsed.
        if (screen != null) screen.render(new GuiGraphics(), (int) (cursorX / s), (int) (cursorY / s), 0f);

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, window.getWidth(), window.getHeight(),
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLFW.glfwSwapBuffers(window.getWindow());
    }
}
