#version 150
// One pass of a separable 9-tap gaussian along dir; taps are dir * halfpixel * scale apart (scale texels).
// Plain weighted sum of RGBA, so premultiplied input stays premultiplied.
uniform sampler2D inTexture;
uniform vec2 halfpixel;
uniform vec2 dir;
uniform float scale;

in vec2 texCoord;
out vec4 fragColor;

const float W[5] = float[](0.2270, 0.1946, 0.1216, 0.0541, 0.0162);

void main() {
    vec2 step = dir * halfpixel * scale;
    vec4 sum = texture(inTexture, texCoord) * W[0];
    for (int i = 1; i < 5; i++) {
        sum += (texture(inTexture, texCoord + step * float(i))
              + texture(inTexture, texCoord - step * float(i))) * W[i];
    }
    fragColor = sum;
}
