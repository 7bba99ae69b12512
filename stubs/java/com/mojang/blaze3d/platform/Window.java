// Stand-in for Minecraft's Window: a GLFW window with an OpenGL 3.2 core context, its framebuffer size and
// GUI scale (chosen as the game does: the largest scale keeping at least 320x240 GUI units, or a fixed one).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    private final long handle;
    private int width, height;
    private final int maxGuiScale;
    private double guiScale;

    public Window(int width, int height, int maxGuiScale, String title) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW window creation failed");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(1);
        this.maxGuiScale = maxGuiScale;
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        setFramebufferSize(w[0], h[0]);
    }

    public void setFramebufferSize(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (scale != maxGuiScale && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
