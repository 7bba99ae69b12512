#version 150
// Dual Kawase downsample: centre tap x4 plus four diagonal taps at offset * halfpixel (1 / dst size).
// check == 1 multiplies the alpha by textureToCheck's alpha (the callers always pass 0 here).
uniform sampler2D inTexture;
uniform sampler2D textureToCheck;
uniform vec2 offset;
uniform vec2 halfpixel;
uniform int check;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 d = halfpixel * offset;
    vec4 sum = texture(inTexture, texCoord) * 4.0;
    sum += texture(inTexture, texCoord - d);
    sum += texture(inTexture, texCoord + d);
    sum += texture(inTexture, texCoord + vec2(d.x, -d.y));
    sum += texture(inTexture, texCoord - vec2(d.x, -d.y));
    sum /= 8.0;
    if (check == 1) sum.a *= texture(textureToCheck, texCoord).a;
    fragColor = sum;
}
