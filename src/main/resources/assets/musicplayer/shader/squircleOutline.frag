#version 150
// Squircle outline: a stroke of outlineWidth px running along the inside of the shape's edge.
// location: bottom-left corner in framebuffer px (origin bottom-left), rectSize: size in px,
// radius: corner radius in px, power: superellipse exponent, outlineWidth: px, color: RGBA.
uniform vec2 location;
uniform vec2 rectSize;
uniform float radius;
uniform float power;
uniform float outlineWidth;
uniform vec4 color;

out vec4 fragColor;

float squircle(vec2 p, vec2 h, float r, float n) {
    vec2 q = abs(p) - h + r;
    vec2 m = max(q, 0.0);
    return pow(pow(m.x, n) + pow(m.y, n), 1.0 / n) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 h = rectSize * 0.5;
    float d = squircle(gl_FragCoord.xy - location - h, h, min(radius, min(h.x, h.y)), power);
    float stroke = abs(d + outlineWidth * 0.5) - outlineWidth * 0.5;
    fragColor = vec4(color.rgb, color.a * clamp(0.5 - stroke, 0.0, 1.0));
}
