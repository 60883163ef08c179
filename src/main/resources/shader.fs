// The raymarched scene: a sphere at the origin over a ground grid, with axes and a sun, lit from lightPosNormalized.
#ifdef GL_ES
precision mediump float;
#endif

uniform vec2 resolution;
uniform vec3 camPos, camTarget, lightPosNormalized;
uniform float far, focus, radius, diffuseIntensity, specularIntensity, specularFallOff;
uniform float showGrid, showAxis, showSun;

void main() {
	vec2 uv = (2.0 * gl_FragCoord.xy - resolution) / resolution.y;
	vec3 fw = normalize(camTarget - camPos);
	vec3 rt = normalize(cross(fw, vec3(0.0, 1.0, 0.0)));
	vec3 rd = normalize(uv.x * rt + uv.y * cross(rt, fw) + focus * fw);
	vec3 l = normalize(lightPosNormalized);
	vec3 col = vec3(0.1, 0.15, 0.3) + 0.2 * rd.y;
	if (showSun > 0.5) col += vec3(1.0, 0.9, 0.5) * smoothstep(0.995, 0.997, dot(rd, l));
	float d = 0.0;
	for (int i = 0; i < 128 && d < far; i++) {
		float s = length(camPos + rd * d) - radius;
		if (s < 0.001) break;
		d += s;
	}
	if (d < far) {
		vec3 n = normalize(camPos + rd * d);
		col = vec3(0.8, 0.5, 0.3) * (0.1 + diffuseIntensity * max(dot(n, l), 0.0))
			+ specularIntensity * pow(max(dot(reflect(l, n), rd), 0.0), specularFallOff);
	}
	float g = -camPos.y / rd.y;
	vec2 q = (camPos + rd * g).xz;
	if (showGrid > 0.5 && g > 0.0 && g < min(d, far)) col = mix(col, vec3(0.6), step(min(abs(fract(q.x + 0.5) - 0.5), abs(fract(q.y + 0.5) - 0.5)), 0.002 * g));
	for (int k = 0; k < 3; k++) {
		vec3 a = vec3(k == 0, k == 1, k == 2);
		vec3 m = cross(rd, a);
		float t = dot(cross(-camPos, a), m) / dot(m, m);
		if (showAxis > 0.5 && t > 0.0 && t < min(d, far) && abs(dot(camPos, m)) / length(m) < 0.01 * t) col = a;
	}
	gl_FragColor = vec4(col, 1.0);
}
