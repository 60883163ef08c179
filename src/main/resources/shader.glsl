// The shader scene: layers s1..s9 over the surface's previous picture, dimmed.
#define PROCESSING_COLOR_SHADER
#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D ppixels;
uniform vec2 resolution;
uniform vec2 mouse;
uniform vec2 mousePressed;
uniform float ptime;
uniform int s1, s2, s3, s4, s5, s6, s7, s8, s9;

void main() {
	vec2 p = gl_FragCoord.xy / resolution;
	vec2 c = (p - 0.5) * vec2(resolution.x / resolution.y, 1.0);
	float t = ptime;
	vec3 col = vec3(0.0);
	if (s1 != 0) col += 0.1 + 0.1 * sin(vec3(0.0, 2.0, 4.0) + 5.0 * p.x + 3.0 * sin(p.y * 4.0 + t) + t);
	if (s2 != 0) col.r += 0.4 * step(0.9, fract(p.x * 6.0 + t * 0.5));
	if (s3 != 0) col.g += 0.4 * step(0.85, fract(length(c) * 8.0 - t));
	if (s4 != 0) col.b += 0.4 * step(0.9, fract(p.y * 5.0 - t * 0.3));
	if (s5 != 0) col += 0.3 * step(0.8, sin(c.x * 12.0 + t) * sin(c.y * 12.0 - t));
	if (s6 != 0) col.rg += 0.4 * smoothstep(0.05, 0.0, abs(c.y - 0.3 * sin(c.x * 4.0 + t * 2.0)));
	if (s7 != 0) col += 0.3 * step(0.9, fract(atan(c.y, c.x) * 0.955 + length(c) * 3.0 - t));
	if (s8 != 0) col.gb += 0.2 * pow(0.5 + 0.5 * sin(t * 4.0), 4.0);
	if (s9 != 0) col.rb += 0.3 * step(length(c - 0.3 * vec2(cos(t), sin(t * 1.3))), 0.1);
	if (mousePressed.x > 0.5) col += smoothstep(40.0, 0.0, distance(gl_FragCoord.xy, vec2(mouse.x, resolution.y - mouse.y)));
	gl_FragColor = vec4(max(col, texture2D(ppixels, p).rgb * 0.8), 1.0);
}
