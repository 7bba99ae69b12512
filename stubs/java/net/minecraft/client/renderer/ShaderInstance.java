// Stand-in for Minecraft's ShaderInstance: a small built-in GLSL program for one vertex format. Like the game, it
// remembers the last program it bound in lastProgramId and skips glUseProgram when that id is current.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

public class ShaderInstance {
    public static int lastProgramId = -1;

    private final int programId;

    /**
     * Takes GLSL source strings and fixes attribute locations (Position 0, UV0 1, Color 2), unlike
     * Minecraft's constructor, which reads a named shader definition from resources.
     */
    ShaderInstance(String vertex, String fragment) {
        programId = GL20.glCreateProgram();
        GL20.glAttachShader(programId, compile(GL20.GL_VERTEX_SHADER, vertex));
        GL20.glAttachShader(programId, compile(GL20.GL_FRAGMENT_SHADER, fragment));
        GL20.glBindAttribLocation(programId, 0, "Position");
        GL20.glBindAttribLocation(programId, 1, "UV0");
        GL20.glBindAttribLocation(programId, 2, "Color");
        GL20.glLinkProgram(programId);
        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(programId));
        }
    }

    private static int compile(int type, String src) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(id));
        }
        return id;
    }

    public int getId() {
        return programId;
    }

    /** Binds the program (unless it is already the recorded one) and uploads matrices, colour and sampler. */
    public void apply() {
        if (lastProgramId != programId) {
            GL20.glUseProgram(programId);
            lastProgramId = programId;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(programId, "ModelViewMat"), false,
                    RenderSystem.getModelViewMatrix().get(fb));
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(programId, "ProjMat"), false,
                    RenderSystem.getProjectionMatrix().get(fb));
        }
        float[] c = RenderSystem.getShaderColor();
        GL20.glUniform4f(GL20.glGetUniformLocation(programId, "ColorModulator"), c[0], c[1], c[2], c[3]);
        int sampler = GL20.glGetUniformLocation(programId, "Sampler0");
        if (sampler >= 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL13.glBindTexture(GL13.GL_TEXTURE_2D, RenderSystem.getShaderTexture(0));
            GL20.glUniform1i(sampler, 0);
        }
    }
}
