#version 150
// Liquid-glass capsule over a full-screen quad, reading the background snapshot uTex (mipmapped).
// uRes: framebuffer size px, uTexSize: snapshot size px, uBlob: capsule centre x, y (y from the TOP)
// and half-size in framebuffer px, uHeight: depth of the refracting rim px, uRefract: max refraction
// shift px, uHlAmt: edge highlight strength, uAb: chromatic aberration (fraction of the shift),
// uDpr: GUI scale, uTint: white tint strength, uAlpha: overall opacity, uMouse: cursor px (y from
// the TOP), uMouseAmt: cursor glow strength. Outside the capsule the output is transparent.
uniform sampler2D uTex;
uniform vec2 uRes;
uniform vec2 uTexSize;
uniform vec4 uBlob;
uniform float uHeight;
uniform float uRefract;
uniform float uHlAmt;
uniform float uAb;
uniform float uDpr;
uniform float uTint;
uniform float uAlpha;
uniform vec2 uMouse;
uniform float uMouseAmt;

out vec4 fragColor;

// Signed distance to a rounded box whose radius is its smaller half-size (a capsule).
float capsule(vec2 p, vec2 h) {
    float r = min(h.x, h.y);
    vec2 q = abs(p) - h + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 frag = gl_FragCoord.xy;
    vec2 p = frag - vec2(uBlob.x, uRes.y - uBlob.y);
    vec2 h = uBlob.zw;
    float d = capsule(p, h);
    float mask = clamp(0.5 - d, 0.0, 1.0);
    if (mask <= 0.0) { fragColor = vec4(0.0); return; }

    vec2 e = vec2(1.0, 0.0);
    vec2 n = vec2(capsule(p + e, h) - capsule(p - e, h), capsule(p + e.yx, h) - capsule(p - e.yx, h));
    n /= max(length(n), 1e-4);                                  // outward normal
    float rim = 1.0 - clamp(-d / min(uHeight, min(h.x, h.y)), 0.0, 1.0); // 1 at the edge, 0 inside
    float bend = rim * rim * rim;

    // Refraction pulls samples inward near the edge; each channel shifts by a different amount.
    vec2 shift = -n * bend * uRefract;
    float lod = 1.0 + 2.0 * bend;
    vec2 uv = frag / uTexSize;
    vec3 col = vec3(texture(uTex, uv + shift * (1.0 + uAb) / uTexSize, lod).r,
                    texture(uTex, uv + shift / uTexSize, lod).g,
                    texture(uTex, uv + shift * (1.0 - uAb) / uTexSize, lod).b);

    col = mix(col, vec3(1.0), 0.2 * uTint);                      // light frosted tint
    float edge = exp(-abs(d) / (1.5 * uDpr));                    // thin bright rim
    float light = 0.35 + 0.65 * pow(abs(dot(n, normalize(vec2(-1.0, 1.0)))), 2.0);
    col += edge * light * 0.25 * uHlAmt;
    vec2 m = frag - vec2(uMouse.x, uRes.y - uMouse.y);          // cursor glow
    col += uMouseAmt * 0.15 * exp(-dot(m, m) / (2.0 * pow(20.0 * uDpr, 2.0)));

    fragColor = vec4(min(col, vec3(1.0)), mask * uAlpha);
}
