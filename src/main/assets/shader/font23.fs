// As font01, the glyph coloured from the font image (texture 4) at the glyph's u (Arg1.z);
// Arg0 = (mode, stroke colour); mode 3 draws the stroke.
precision mediump float;
uniform sampler2D uni_Texture3;
uniform sampler2D uni_Texture4;
uniform vec4 uni_Arg0;
uniform vec4 uni_Arg1;
uniform vec4 uni_Color;
varying vec2 var_Coord;

void main() {
	float a = texture2D(uni_Texture3, var_Coord).a;
	float glyph = clamp(a * 2.0 - 1.0, 0.0, 1.0);
	float alpha = uni_Arg0.x > 2.5 ? clamp(a * 2.0, 0.0, 1.0) : glyph;
	vec3 fill = texture2D(uni_Texture4, vec2(uni_Arg1.z, 0.5)).rgb;
	gl_FragColor = vec4(mix(uni_Arg0.yzw, fill, glyph), alpha) * uni_Color;
}
