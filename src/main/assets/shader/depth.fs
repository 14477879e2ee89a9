// Light pass: the depth seen from the light.
precision mediump float;

void main() {
	gl_FragColor = vec4(gl_FragCoord.z);
}
