#version 150
// M3 wavy progress bar, all in quad-local px (x from the left, y from the top):
// active wave from activeStart to activeEnd (y = centerY + amp * sin(waveK * (x - phase)), so phase
// shifts the wave along x), flat track from trackStart to trackEnd, stop dot at stopCx of radius
// stopR in activeColor. Lines are halfThick thick on each side with round caps, anti-aliased.
uniform vec2 rectSize;
uniform float halfThick;
uniform float centerY;
uniform float amp;
uniform float waveK;
uniform float phase;
uniform float activeStart;
uniform float activeEnd;
uniform float trackStart;
uniform float trackEnd;
uniform float stopCx;
uniform float stopR;
uniform vec4 activeColor;
uniform vec4 trackColor;

in vec2 texCoord;
out vec4 fragColor;

float waveY(float x) { return centerY + amp * sin(waveK * (x - phase)); }

float cover(float d) { return clamp(0.5 - d, 0.0, 1.0); }

// Premultiplied "over".
vec4 over(vec4 dst, vec4 c, float a) { a *= c.a; return vec4(c.rgb * a, a) + dst * (1.0 - a); }

void main() {
    vec2 p = texCoord * rectSize;
    vec4 acc = vec4(0.0);
    if (trackEnd > trackStart) {
        float d = length(p - vec2(clamp(p.x, trackStart, trackEnd), centerY)) - halfThick;
        acc = over(acc, trackColor, cover(d));
    }
    if (stopR > 0.0) acc = over(acc, activeColor, cover(length(p - vec2(stopCx, centerY)) - stopR));
    if (activeEnd > activeStart) {
        // Nearest point on the clamped curve: a few steps of projecting onto the tangent line.
        float x = clamp(p.x, activeStart, activeEnd);
        for (int i = 0; i < 3; i++) {
            float slope = amp * waveK * cos(waveK * (x - phase));
            x = clamp(x + (p.x - x + slope * (p.y - waveY(x))) / (1.0 + slope * slope), activeStart, activeEnd);
        }
        float d = length(p - vec2(x, waveY(x)));
        acc = over(acc, activeColor, cover(d - halfThick));
    }
    fragColor = acc.a > 0.0 ? vec4(acc.rgb / acc.a, acc.a) : vec4(0.0);
}
