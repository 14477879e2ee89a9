// Textured quads: each vertex is x, y, u, v.
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
varying vec2 var_Coord;

void main() {
	var_Coord = att_Vertex.zw;
	gl_Position = uni_MatrixProjectionViewModel * vec4(att_Vertex.xy, 0.0, 1.0);
}
