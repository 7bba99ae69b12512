// Stand-in for Minecraft's MeshData: the vertices of one built buffer.
package com.mojang.blaze3d.vertex;

/**
 * Holds floats here; Minecraft's MeshData wraps native byte buffers and must be closed.
 */
public record MeshData(VertexFormat.Mode mode, VertexFormat format, float[] vertices, int vertexCount) {
}
