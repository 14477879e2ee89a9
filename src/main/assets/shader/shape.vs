// Shapes: positions only, in the colour of the colour stack.
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;

void main() {
	gl_Position = uni_MatrixProjectionViewModel * att_Vertex;
}
