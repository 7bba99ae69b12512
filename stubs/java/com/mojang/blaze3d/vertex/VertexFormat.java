// Stand-in for Minecraft's VertexFormat: which float attributes a vertex carries, and the primitive modes.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;

public final class VertexFormat {
    final boolean uv;
    final boolean color;

    VertexFormat(boolean uv, boolean color) {
        this.uv = uv;
        this.color = color;
    }

    /** Floats per vertex: position 3, UV 2, colour 4. */
    int floats() {
        // Colour is four floats here; Minecraft's formats pack it into four bytes.
        return 3 + (uv ? 2 : 0) + (color ? 4 : 0);
    }

    public enum Mode {
        TRIANGLES(GL11.GL_TRIANGLES), TRIANGLE_FAN(GL11.GL_TRIANGLE_FAN), QUADS(GL11.GL_TRIANGLES);

        final int glMode;

        Mode(int glMode) {
            this.glMode = glMode;
        }
    }
}
