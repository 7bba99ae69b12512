// Stand-in for Minecraft's BufferBuilder: collects vertices as floats (position, then UV, then colour).
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public final class BufferBuilder {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private float[] data = new float[64];
    private int size;
    private int vertexStart;

    BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /**
     * A vertex missing UV or colour still builds here; Minecraft throws when a format element is
     * left unset.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertexStart = size;
        if (size + format.floats() > data.length) data = Arrays.copyOf(data, data.length * 2);
        size += format.floats();
        // Colour defaults to opaque white until set.
        if (format.color) Arrays.fill(data, size - 4, size, 1f);
        data[vertexStart] = x;
        data[vertexStart + 1] = y;
        data[vertexStart + 2] = z;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        data[vertexStart + 3] = u;
        data[vertexStart + 4] = v;
        return this;
    }

    public BufferBuilder setColor(float r, float g, float b, float a) {
        int at = size - 4;
        data[at] = r;
        data[at + 1] = g;
        data[at + 2] = b;
        data[at + 3] = a;
        return this;
    }

    public BufferBuilder setColor(int argb) {
        return setColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f,
                (argb >>> 24) / 255f);
    }

    /** Null when no vertex was added. */
    public MeshData build() {
        return size == 0 ? null : buildOrThrow();
    }

    public MeshData buildOrThrow() {
        if (size == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, format, Arrays.copyOf(data, size), size / format.floats());
    }
}
