// Particles: each vertex is (particle * 3, corner, x, y). uni_Vec4Array holds the header (uv
// rectangle; frame count, frames per row, sign; four corners; start and end colour), then three
// vec4s a particle (position; angle, size, alpha, frame; speed, velocity).
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform vec4 uni_Vec4Array[206];
varying vec2 var_Coord;
varying vec4 var_Color;

void main() {
	int p = 8 + int(att_Vertex.x);
	vec4 look = uni_Vec4Array[p + 1];
	vec4 corner = uni_Vec4Array[2 + int(att_Vertex.y)];
	vec4 uv = uni_Vec4Array[0];
	float c = cos(radians(look.x));
	float s = sin(radians(look.x));
	vec2 xy = mat2(c, s, -s, c) * att_Vertex.zw * look.y;
	var_Coord = uv.xy + vec2(corner.x, corner.y - 1.0) * 0.5 * uv.zw;
	var_Color = vec4(uni_Vec4Array[6].rgb, look.z);
	gl_Position = uni_MatrixProjectionViewModel * vec4(uni_Vec4Array[p].xyz + vec3(xy, 0.0), 1.0);
}
