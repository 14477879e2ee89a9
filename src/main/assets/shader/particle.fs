precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 var_Coord;
varying vec4 var_Color;

void main() {
	gl_FragColor = texture2D(uni_Texture0, var_Coord) * var_Color * uni_Color;
}
