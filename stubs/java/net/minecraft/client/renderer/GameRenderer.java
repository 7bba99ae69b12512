// Stand-in for Minecraft's GameRenderer shader suppliers: built-in programs for the vertex formats the mod uses.
package net.minecraft.client.renderer;

public final class GameRenderer {
    private GameRenderer() {}

    private static ShaderInstance positionColor, positionTexColor;

    private static String vertex(boolean uv, boolean color) {
        return "#version 150\nin vec3 Position;\n" + (uv ? "in vec2 UV0;\nout vec2 uv;\n" : "")
                + (color ? "in vec4 Color;\nout vec4 col;\n" : "")
                + "uniform mat4 ModelViewMat;\nuniform mat4 ProjMat;\nvoid main() {\n"
                + "    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);\n"
                + (uv ? "    uv = UV0;\n" : "") + (color ? "    col = Color;\n" : "") + "}\n";
    }

    private static String fragment(boolean uv, boolean color) {
        return "#version 150\n" + (uv ? "in vec2 uv;\nuniform sampler2D Sampler0;\n" : "")
                + (color ? "in vec4 col;\n" : "") + "uniform vec4 ColorModulator;\nout vec4 fragColor;\n"
                + "void main() {\n    fragColor = ColorModulator" + (uv ? " * texture(Sampler0, uv)" : "")
                + (color ? " * col" : "") + ";\n}\n";
    }

    public static ShaderInstance getPositionColorShader() {
        // Made on the first call here, so that call needs a current GL context; Minecraft's getter
        // returns a program already loaded from resources at shader reload.
        if (positionColor == null) positionColor = new ShaderInstance(vertex(false, true), fragment(false, true));
        return positionColor;
    }

    public static ShaderInstance getPositionTexColorShader() {
        if (positionTexColor == null) positionTexColor = new ShaderInstance(vertex(true, true), fragment(true, true));
        return positionTexColor;
    }
}
