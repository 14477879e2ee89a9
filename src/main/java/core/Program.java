package core;

/**
 * A GL program: its shader files, and the shader and program ids once compiled (0 before).
 */
public final class Program {
	public int vs;
	public int fs;
	public int pg;
	public String vsFile;
	public String fsFile;

	public Program(String vsFile, String fsFile) {
		this.vsFile = vsFile;
		this.fsFile = fsFile;
	}
}
