#version 150
// Squircle filled with a four-corner gradient (colorTL/TR/BL/BR, RGBA), ~1px anti-aliased edge.
// location: bottom-left corner in framebuffer px (origin bottom-left), rectSize: size in px,
// radius: corner radius in px, power: superellipse exponent.
uniform vec2 location;
uniform vec2 rectSize;
uniform float radius;
uniform float power;
uniform vec4 colorTL;
uniform vec4 colorTR;
uniform vec4 colorBL;
uniform vec4 colorBR;

out vec4 fragColor;

float squircle(vec2 p, vec2 h, float r, float n) {
    vec2 q = abs(p) - h + r;
    vec2 m = max(q, 0.0);
    return pow(pow(m.x, n) + pow(m.y, n), 1.0 / n) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 h = rectSize * 0.5;
    vec2 p = gl_FragCoord.xy - location;
    float d = squircle(p - h, h, min(radius, min(h.x, h.y)), power);
    vec2 t = clamp(p / rectSize, 0.0, 1.0); // t.y = 0 at the bottom edge
    vec4 c = mix(mix(colorBL, colorBR, t.x), mix(colorTL, colorTR, t.x), t.y);
    fragColor = vec4(c.rgb, c.a * clamp(0.5 - d, 0.0, 1.0));
}
