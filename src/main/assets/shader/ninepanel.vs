// Nine-panel quads: x = px + py / 1000 and w = column + row / 10 of the corner, (y, z) its uv.
// Corners in columns or rows 2 and 3 move by the stretch in Arg0.
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform vec4 uni_Arg0;
varying vec2 var_Coord;

void main() {
	float px = floor(att_Vertex.x);
	float py = floor((att_Vertex.x - px) * 1000.0 + 0.5);
	float column = floor(att_Vertex.w);
	float row = floor((att_Vertex.w - column) * 10.0 + 0.5);
	vec2 position = vec2(px, py) + step(1.5, vec2(column, row)) * uni_Arg0.xy;
	var_Coord = att_Vertex.yz;
	gl_Position = uni_MatrixProjectionViewModel * vec4(position, 0.0, 1.0);
}
