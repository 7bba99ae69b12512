// Stand-in for Minecraft's BufferUploader: uploads a MeshData and draws it. Attribute locations are fixed:
// Position 0, UV0 1, Color 2 (the mod's ShaderUtil binds the first two the same way).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class BufferUploader {
    private BufferUploader() {}

    /**
     * One vertex array and buffer pair serves every format and is refilled each draw; Minecraft
     * keeps a vertex buffer per format.
     */
    private static int vao = -1, vbo, ebo;

    /** Draws with whichever GL program is current. */
    public static void draw(MeshData mesh) {
        if (vao < 0) {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            ebo = GL15.glGenBuffers();
        }
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertices(), GL15.GL_STREAM_DRAW);
        VertexFormat f = mesh.format();
        int stride = f.floats() * 4;
        attrib(0, 3, stride, 0, true);
        attrib(1, 2, stride, 12, f.uv);
        attrib(2, 4, stride, f.uv ? 20 : 12, f.color);
        if (mesh.mode() == VertexFormat.Mode.QUADS) {
            // Core GL has no quads: each quad becomes two triangles.
            int quads = mesh.vertexCount() / 4;
            int[] idx = new int[quads * 6];
            for (int q = 0; q < quads; q++) {
                int b = q * 4, i = q * 6;
                idx[i] = b; idx[i + 1] = b + 1; idx[i + 2] = b + 2;
                idx[i + 3] = b + 2; idx[i + 4] = b + 3; idx[i + 5] = b;
            }
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, idx, GL15.GL_STREAM_DRAW);
            GL11.glDrawElements(GL11.GL_TRIANGLES, idx.length, GL11.GL_UNSIGNED_INT, 0L);
        } else {
            GL11.glDrawArrays(mesh.mode().glMode, 0, mesh.vertexCount());
        }
        GL30.glBindVertexArray(0);
    }

    private static void attrib(int loc, int size, int stride, int offset, boolean present) {
        if (present) {
            GL20.glEnableVertexAttribArray(loc);
            GL20.glVertexAttribPointer(loc, size, GL11.GL_FLOAT, false, stride, offset);
        } else {
            GL20.glDisableVertexAttribArray(loc);
        }
    }

    /** Draws with the shader set by {@link RenderSystem#setShader}. */
    public static void drawWithShader(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        shader.apply();
        draw(mesh);
    }
}
