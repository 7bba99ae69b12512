#version 150
// Sharp lyrics inside the band [bandTop, bandBot], blurred ones outside, blended over ramp.
// bandTop, bandBot and ramp are fractions of the screen height measured from the top.
// Both textures hold premultiplied alpha (drawn with ONE, ONE_MINUS_SRC_ALPHA).
uniform sampler2D sharpTex;
uniform sampler2D blurTex;
uniform float bandTop;
uniform float bandBot;
uniform float ramp;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float y = 1.0 - texCoord.y;
    float r = max(ramp, 1e-4);
    float k = smoothstep(bandTop - r, bandTop, y) * (1.0 - smoothstep(bandBot, bandBot + r, y));
    fragColor = mix(texture(blurTex, texCoord), texture(sharpTex, texCoord), k);
}
