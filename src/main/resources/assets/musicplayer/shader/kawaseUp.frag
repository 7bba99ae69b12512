#version 150
// Dual Kawase upsample: 8 taps around the pixel at offset * halfpixel (1 / dst size).
// check == 1 multiplies the alpha by textureToCheck's alpha at the same screen UV (the blur mask).
uniform sampler2D inTexture;
uniform sampler2D textureToCheck;
uniform vec2 offset;
uniform vec2 halfpixel;
uniform int check;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 d = halfpixel * offset;
    vec4 sum = texture(inTexture, texCoord + vec2(-d.x * 2.0, 0.0));
    sum += texture(inTexture, texCoord + vec2(-d.x, d.y)) * 2.0;
    sum += texture(inTexture, texCoord + vec2(0.0, d.y * 2.0));
    sum += texture(inTexture, texCoord + vec2(d.x, d.y)) * 2.0;
    sum += texture(inTexture, texCoord + vec2(d.x * 2.0, 0.0));
    sum += texture(inTexture, texCoord + vec2(d.x, -d.y)) * 2.0;
    sum += texture(inTexture, texCoord + vec2(0.0, -d.y * 2.0));
    sum += texture(inTexture, texCoord + vec2(-d.x, -d.y)) * 2.0;
    sum /= 12.0;
    if (check == 1) sum.a *= texture(textureToCheck, texCoord).a;
    fragColor = sum;
}
