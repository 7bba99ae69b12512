#version 150
// textureIn clipped to a squircle (power 2.2), times alpha. The quad is exactly the rect,
// with texCoord (0,0) at its top-left. location: bottom-left corner in framebuffer px
// (origin bottom-left), rectSize: size in px, radius: corner radius in px.
uniform sampler2D textureIn;
uniform vec2 location;
uniform vec2 rectSize;
uniform float radius;
uniform float alpha;

in vec2 texCoord;
out vec4 fragColor;

float squircle(vec2 p, vec2 h, float r, float n) {
    vec2 q = abs(p) - h + r;
    vec2 m = max(q, 0.0);
    return pow(pow(m.x, n) + pow(m.y, n), 1.0 / n) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 h = rectSize * 0.5;
    float d = squircle(gl_FragCoord.xy - location - h, h, min(radius, min(h.x, h.y)), 2.2);
    vec4 c = texture(textureIn, texCoord);
    fragColor = vec4(c.rgb, c.a * alpha * clamp(0.5 - d, 0.0, 1.0));
}
