// Atlas alpha above one half is the glyph, below it the stroke around it. Arg0 = (mode, text
// colour), Arg1 = (0, stroke colour); mode 1 draws the stroke.
precision mediump float;
uniform sampler2D uni_Texture3;
uniform vec4 uni_Arg0;
uniform vec4 uni_Arg1;
uniform vec4 uni_Color;
varying vec2 var_Coord;

void main() {
	float a = texture2D(uni_Texture3, var_Coord).a;
	float glyph = clamp(a * 2.0 - 1.0, 0.0, 1.0);
	float alpha = uni_Arg0.x > 0.5 ? clamp(a * 2.0, 0.0, 1.0) : glyph;
	gl_FragColor = vec4(mix(uni_Arg1.yzw, uni_Arg0.yzw, glyph), alpha) * uni_Color;
}
