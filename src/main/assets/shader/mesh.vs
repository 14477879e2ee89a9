// Meshes: position and texture coordinate; with GS_SKELETON, two (bone, weight) pairs per vertex,
// each bone three rows of a 3x4 matrix in uni_Vec4Array.
attribute vec4 att_Vertex;
attribute vec2 att_Coord;
attribute vec4 att_Bone;
uniform mat4 uni_MatrixProjectionViewModel;
varying vec2 var_Coord;
#ifdef GS_SKELETON
uniform vec4 uni_Vec4Array[96];

vec3 bone(int i) {
	return vec3(dot(uni_Vec4Array[i], att_Vertex), dot(uni_Vec4Array[i + 1], att_Vertex), dot(uni_Vec4Array[i + 2], att_Vertex));
}
#endif

void main() {
	vec4 position = att_Vertex;
#ifdef GS_SKELETON
	position = vec4(bone(int(att_Bone.x) * 3) * att_Bone.y + bone(int(att_Bone.z) * 3) * att_Bone.w, 1.0);
#endif
	var_Coord = att_Coord;
	gl_Position = uni_MatrixProjectionViewModel * position;
}
