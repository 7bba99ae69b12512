// Stand-in for Minecraft's DefaultVertexFormat: the formats the mod draws with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat POSITION_TEX = new VertexFormat(true, false);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(false, true);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(true, true);
}
