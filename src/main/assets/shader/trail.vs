// Trails: a strip of vertices (x, y, z, u) with their colour (r, g, b, a).
attribute vec4 att_Vertex;
attribute vec4 att_Coord;
uniform mat4 uni_MatrixProjectionViewModel;
varying vec2 var_Coord;
varying vec4 var_Color;

void main() {
	var_Coord = vec2(att_Vertex.w, 0.5);
	var_Color = att_Coord;
	gl_Position = uni_MatrixProjectionViewModel * vec4(att_Vertex.xyz, 1.0);
}
