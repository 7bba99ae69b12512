#version 150
// Straight copy of inTexture.
uniform sampler2D inTexture;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = texture(inTexture, texCoord);
}
