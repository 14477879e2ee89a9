/*
 * Wraps the OpenGL ES 2.0 calls that the rest of the program draws through, and keeps a shadow
 * copy of GL state so uniforms, viewport and blend, cull and depth settings reach the driver only
 * when they change. Setters such as setBlendMode, setArg, setColor and translateViewModel only
 * record values and clear a flag. The next drawArrays or drawElements call runs applyState, which
 * uploads whatever each flag marks as pending. createProgram caches every program's uniform
 * locations in a map, and useProgram copies the cached set into the renderer's own location
 * fields. It then marks every uniform as pending, so the first draw after a program switch uploads
 * all of them.
 */
package adapter;

import static android.opengl.GLES20.*;

import core.Matrix4;
import core.Program;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * The Class GlRenderer.
 */
public final class GlRenderer {

	/** The has vertex array object. */
	public static boolean hasVertexArrayObject = false;

	/** The texture uniform names. */
	public static final String[] textureUniformNames = new String[8];
	static {
		// The GLSL sampler names uni_Texture0 to uni_Texture7 are built once at class load. The
		// loop bounds in ProgramUniforms and useProgram rely on there being eight.
		for (int i = 0; i < textureUniformNames.length; i++)
			textureUniformNames[i] = "uni_Texture" + i;
	}

	/** The arg uniform names. */
	public static final String[] argUniformNames = new String[6];
	static {
		for (int i = 0; i < argUniformNames.length; i++)
			argUniformNames[i] = "uni_Arg" + i;
	}

	/** The mat uniform names. */
	public static final String[] matUniformNames = new String[4];
	static {
		for (int i = 0; i < matUniformNames.length; i++)
			matUniformNames[i] = "uni_Mat" + i;
	}

	/** The draw stats: draw calls and triangles. */
	public static int[] drawStats = new int[2];

	/**
	 * Matrix stack for pushMatrix and popMatrix. It is static, so every renderer instance shares
	 * it and its depth. Its 64 slots are allocated up front, and pushes copy into them instead of
	 * allocating.
	 */
	public static Matrix4[] matrixStack = new Matrix4[64];
	static {
		for (int i = 0; i < matrixStack.length; i++)
			matrixStack[i] = new Matrix4();
	}
	/**
	 * The number of filled slots in matrixStack, from 0 to 64. It points at the next free slot.
	 */
	public static int matrixStackDepth = 0;

	/** The bool buffer. */
	public static boolean[] boolBuffer = new boolean[1];

	/**
	 * The static setters and getters from here to getMatLocations let ProgramUniforms.applyTo
	 * write into a renderer's location fields. Each setter returns the value it stored.
	 */
	public static int setProjViewModelLoc(GlRenderer g, int projViewModelLoc) {
		g.projViewModelLoc = projViewModelLoc;
		return projViewModelLoc;
	}

	public static int setProjViewLoc(GlRenderer g, int projViewLoc) {
		g.projViewLoc = projViewLoc;
		return projViewLoc;
	}

	public static int setIViewModelLoc(GlRenderer g, int iViewModelLoc) {
		g.iViewModelLoc = iViewModelLoc;
		return iViewModelLoc;
	}

	public static int setViewModelLoc(GlRenderer g, int viewModelLoc) {
		g.viewModelLoc = viewModelLoc;
		return viewModelLoc;
	}

	public static int setProjectionLoc(GlRenderer g, int projectionLoc) {
		g.projectionLoc = projectionLoc;
		return projectionLoc;
	}

	public static int setModelLoc(GlRenderer g, int modelLoc) {
		g.modelLoc = modelLoc;
		return modelLoc;
	}

	public static int setColorLoc(GlRenderer g, int colorLoc) {
		g.colorLoc = colorLoc;
		return colorLoc;
	}

	public static int[] getTextureLocations(GlRenderer g) {
		return g.textureLocations;
	}

	public static int[] getArgLocations(GlRenderer g) {
		return g.argLocations;
	}

	public static int[] getMatLocations(GlRenderer g) {
		return g.matLocations;
	}

	/**
	 * The Class ProgramKey.
	 */
	public static class ProgramKey {
		
		/** The key. */
		public int key;
		
		/**
		 * Instantiates a new program key.
		 *
		 * @param key the key
		 */
		public ProgramKey(int key) {
			// The key is the GL program id returned by glCreateProgram.
			this.key = key;
		}

		/**
		 * Sets the key.
		 *
		 * @param key the key
		 * @return the program key
		 */
		public ProgramKey setKey(int key) {
			this.key = key;
			return this;
		}

		/**
		 * Equals.
		 *
		 * @param obj the obj
		 * @return true, if successful
		 */
		@Override
		public boolean equals(Object obj) {
			// Equality and the hash both depend only on key. This lets a single reused instance,
			// re-keyed with setKey, find any entry stored under a separate ProgramKey with the
			// same id.
			return ((ProgramKey) obj).key == key;
		}

		/**
		 * Hash code.
		 *
		 * @return the int
		 */
		@Override
		public int hashCode() {
			// The program id is used directly as the hash.
			return key;
		}

	}

	/** The program key. */
	public ProgramKey programKey = new ProgramKey(0);

	/**
	 * The Class ProgramUniforms.
	 */
	public static class ProgramUniforms {

		/** The proj view model loc. */
		public int projViewModelLoc;
		
		/** The proj view loc. */
		public int projViewLoc;
		
		/** The i view model loc. */
		public int iViewModelLoc;
		
		/** The view model loc. */
		public int viewModelLoc;
		
		/** The projection loc. */
		public int projectionLoc;
		
		/** The model loc. */
		public int modelLoc;
		
		/** The color loc. */
		public int colorLoc;
		
		/** The texture locations. */
		public int[] textureLocations = new int[8];
		
		/** The arg locations. */
		public int[] argLocations = new int[6];
		
		/** The mat locations. */
		public int[] matLocations = new int[4];

		/**
		 * Instantiates a new program uniforms.
		 *
		 * @param pgm the pgm
		 */
		public ProgramUniforms(int pgm) {
			// glGetUniformLocation returns -1 for any name the program does not declare or the
			// linker dropped. The has*Location methods and applyState therefore test for a
			// location of 0 or more before uploading.
			projViewModelLoc = glGetUniformLocation(pgm,
					"uni_MatrixProjectionViewModel");
			projViewLoc = glGetUniformLocation(pgm, "uni_MatrixProjectionView");
			iViewModelLoc = glGetUniformLocation(pgm, "uni_MatrixIViewModel");
			viewModelLoc = glGetUniformLocation(pgm, "uni_MatrixViewModel");
			projectionLoc = glGetUniformLocation(pgm, "uni_MatrixProjection");
			modelLoc = glGetUniformLocation(pgm, "uni_MatrixModel");
			colorLoc = glGetUniformLocation(pgm, "uni_Color");
			for (int i = 0; i < 8; i++)
				textureLocations[i] = glGetUniformLocation(pgm, textureUniformNames[i]);
			for (int i = 0; i < 6; i++)
				argLocations[i] = glGetUniformLocation(pgm, argUniformNames[i]);
			for (int i = 0; i < 4; i++)
				matLocations[i] = glGetUniformLocation(pgm, matUniformNames[i]);
		}

		/**
		 * Apply to.
		 *
		 * @param g the g
		 */
		public void applyTo(GlRenderer g) {
			// Copies every cached location into the renderer. Locations the program lacks arrive
			// as -1, which switches off the matching uploads in applyState.
			setProjViewModelLoc(g, projViewModelLoc);
			setProjViewLoc(g, projViewLoc);
			setIViewModelLoc(g, iViewModelLoc);
			setViewModelLoc(g, viewModelLoc);
			setProjectionLoc(g, projectionLoc);
			setModelLoc(g, modelLoc);
			setColorLoc(g, colorLoc);
			// The arrays are copied element by element, so the renderer keeps its own arrays and
			// the cached ProgramUniforms is never shared with it.
			for (int i = 0; i < 8; i++)
				getTextureLocations(g)[i] = this.textureLocations[i];
			for (int i = 0; i < 6; i++)
				getArgLocations(g)[i] = this.argLocations[i];
			for (int i = 0; i < 4; i++)
				getMatLocations(g)[i] = this.matLocations[i];
		}

	}

	/** The program uniforms. */
	public HashMap<ProgramKey, ProgramUniforms> programUniforms = new HashMap<ProgramKey, ProgramUniforms>();

	/** The current program. */
	public int currentProgram = -1;
	
	/** The bound texture. */
	public int boundTexture = 0;
	
	/** The projection. */
	public Matrix4 projection = new Matrix4();
	
	/** The view. */
	public Matrix4 view = new Matrix4();

	/** The view model. */
	public Matrix4 viewModel = new Matrix4();

	/** False while the matrix uniforms still have to be uploaded. */
	public boolean matricesDirty;
	
	/** The proj view model loc. */
	public int projViewModelLoc;
	
	/** The proj view loc. */
	public int projViewLoc;
	
	/** The i view model loc. */
	public int iViewModelLoc;
	
	/** The view model loc. */
	public int viewModelLoc;
	
	/** The projection loc. */
	public int projectionLoc;
	
	/** The model loc. */
	public int modelLoc;

	/** The matrix buffer. */
	public float[] matrixBuffer = new float[16];

	/** The args. */
	public float[][] args;  // 6 args
	
	/** The arg dirty. */
	public boolean[] argDirty = new boolean[6];
	
	/** The arg locations. */
	public int[] argLocations = new int[6];
	
	/** The matrices. */
	public Matrix4[] matrices;  // 4 matrices
	
	/** The mat dirty. */
	public boolean[] matDirty = new boolean[4];
	
	/** The mat locations. */
	public int[] matLocations = new int[4];
	
	/** The color. */
	public float[] color = new float[4];
	
	/** The color dirty. */
	public boolean colorDirty;
	
	/** The color loc. */
	public int colorLoc;

	// State arrays: [0] change pending, [1] enable (1) / disable (-1),
	// [2] mode changed, [3] requested mode, [4] applied mode
	/** The blend state. */
	public int[] blendState = new int[5];
	
	/** The cull state. */
	public int[] cullState = new int[5];
	
	/** The depth state. */
	public int[] depthState = new int[5];
	
	/** The temp matrix 1. */
	public Matrix4 tempMatrix1 = new Matrix4();
	
	/** The temp matrix 2, holds the inverted view. */
	public Matrix4 tempMatrix2 = new Matrix4();

	/** The texture locations. */
	public int[] textureLocations = new int[8];  // 8 texture slots
	
	/** The view width. */
	public int viewWidth;
	
	/** The view height. */
	public int viewHeight;
	
	/** The view x. */
	public int viewX;
	
	/** The view y. */
	public int viewY;

	// the viewport that is currently applied
	/** The viewport applied. */
	public boolean viewportApplied;
	
	/** The applied width. */
	public int appliedWidth;
	
	/** The applied height. */
	public int appliedHeight;
	
	/** The applied x. */
	public int appliedX;
	
	/** The applied y. */
	public int appliedY;

	/** The state stack. */
	public int[] stateStack = new int[32];
	
	/** The stack depth. */
	public int stackDepth;

	/** The color copy. */
	public float colorCopy[] = new float[4];

	/** The bound framebuffer. */
	public int boundFramebuffer;

	/**
	 * Checks whether the current program has the given arg uniform.
	 *
	 * @param i the i
	 * @return true, if the location is valid
	 */
	public boolean hasArgLocation(int i) {
		// A negative location means the current program has no uni_Arg with this index, and
		// applyState skips its upload.
		return argLocations[i] >= 0;
	}

	/**
	 * Checks whether the current program has the given matrix uniform.
	 *
	 * @param i the i
	 * @return true, if the location is valid
	 */
	public boolean hasMatLocation(int i) {
		return matLocations[i] >= 0;
	}

	/**
	 * Checks whether the current program has the given texture uniform.
	 *
	 * @param i the i
	 * @return true, if the location is valid
	 */
	public boolean hasTextureLocation(int i) {
		return textureLocations[i] >= 0;
	}

	/**
	 * Apply blend.
	 */
	public final void applyBlend() {
		// enable / disable
		if (blendState[1] != 0) {
			// Blending and depth writes are toggled together. Enabling blend turns depth writes
			// off, and disabling it turns them back on.
			if (blendState[1] < 0) {
				glDisable(GL_BLEND);
				glDepthMask(true);
			} else {
				glEnable(GL_BLEND);
				glDepthMask(false);
			}
		}
		// blend equation
		if (blendState[2] > 0) {
			// Mode 1 blends colour by source alpha. Mode 2 adds source colour scaled by alpha.
			// Mode 3 subtracts. In every mode, glBlendFuncSeparate gives alpha its own factors.
			// Any other mode value leaves the blend function unchanged.
			switch (blendState[3]) {
			default:
				break;
			case 1:
				// normal
				glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE);
				glBlendEquation(GL_FUNC_ADD);
				break;
			case 2:
				// alpha add
				glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE, GL_ONE, GL_ONE);
				glBlendEquation(GL_FUNC_ADD);
				break;
			case 3:
				// alpha subtract
				glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE, GL_ONE, GL_ONE_MINUS_DST_COLOR);
				// The subtract equation computes destination minus source. Scaled by source alpha,
				// this darkens what is already drawn.
				glBlendEquation(GL_FUNC_SUBTRACT);
				break;
			}
		}
	}

	/**
	 * Apply cull.
	 */
	public final void applyCull() {
		// enable / disable cull
		if (cullState[1] != 0) {
			if (cullState[1] < 0) {
				glDisable(GL_CULL_FACE);
			} else {
				glEnable(GL_CULL_FACE);
			}
		}
		// change cull mode
		if (cullState[2] > 0) {
			// Mode 1 culls front faces and mode 2 culls back faces. Mode 0 arrives here only
			// through the disable branch.
			switch (cullState[3]) {
			default:
				break;
			case 1:
				glCullFace(GL_FRONT);
				break;
			case 2:
				glCullFace(GL_BACK);
				break;
			}
		}
	}

	/**
	 * Apply depth.
	 */
	public final void applyDepth() {
		// enable / disable depth test
		if (depthState[1] != 0) {
			// When the test is being disabled, the method returns before the comparison switch, so
			// no depth function is set in that call.
			if (depthState[1] < 0) {
				glDisable(GL_DEPTH_TEST);
				return;
			}
			glEnable(GL_DEPTH_TEST);
		}
		// change depth mode
		if (depthState[2] > 0) {
			// Modes 1 to 5 map to LEQUAL, GEQUAL, GREATER, LESS and EQUAL. Other values leave the
			// depth function as it was.
			switch (depthState[3]) {
			default:
				break;
			case 1:
				glDepthFunc(GL_LEQUAL);
				break;
			case 2:
				glDepthFunc(GL_GEQUAL);
				break;
			case 3:
				glDepthFunc(GL_GREATER);
				break;
			case 4:
				glDepthFunc(GL_LESS);
				break;
			case 5:
				glDepthFunc(GL_EQUAL);
				break;
			}
		}
	}
	
	/**
	 * Upload i view model.
	 */
	public final void uploadIViewModel() {
		// The inverse is computed in tempMatrix1, so viewModel itself is left unchanged.
		tempMatrix1.fromMatrix(viewModel);
		tempMatrix1.invert();
		tempMatrix1.toFloatArray(matrixBuffer, 0, true);
		glUniformMatrix4fv(iViewModelLoc, 1, false, matrixBuffer, 0);
	}

	/**
	 * Upload model.
	 */
	public final void uploadModel() {
		// Combines viewModel with tempMatrix2, which setView fills with the inverted view, to get
		// the model matrix alone. The result is read back from tempMatrix1.
		tempMatrix2.mul(viewModel, tempMatrix1);
		tempMatrix1.toFloatArray(matrixBuffer, 0, true);
		glUniformMatrix4fv(modelLoc, 1, false, matrixBuffer, 0);
	}

	/**
	 * Upload projection.
	 */
	public final void uploadProjection() {
		projection.toFloatArray(matrixBuffer, 0, true);
		glUniformMatrix4fv(projectionLoc, 1, false, matrixBuffer, 0);
	}

	/**
	 * Upload projection view.
	 */
	public final void uploadProjectionView() {
		// Every upload stages its 16 floats in the shared matrixBuffer. OpenGL ES 2.0 requires the
		// transpose argument of glUniformMatrix4fv to be false.
		projection.mul(view, tempMatrix1);
		tempMatrix1.toFloatArray(matrixBuffer, 0, true);
		glUniformMatrix4fv(projViewLoc, 1, false, matrixBuffer, 0);
	}

	/**
	 * Upload projection view model.
	 */
	public final void uploadProjectionViewModel() {
		projection.mul(viewModel, tempMatrix1);
		tempMatrix1.toFloatArray(matrixBuffer, 0, true);
		glUniformMatrix4fv(projViewModelLoc, 1, false, matrixBuffer, 0);
	}

	/**
	 * Upload view model.
	 */
	public final void uploadViewModel() {
		viewModel.toFloatArray(matrixBuffer, 0, true);
		glUniformMatrix4fv(viewModelLoc, 1, false, matrixBuffer, 0);
	}

	/**
	 * Drops every model transform and starts again from the view. Clearing matricesDirty queues a
	 * re-upload.
	 */
	public void resetViewModel() {
		viewModel.fromMatrix(view);
		matricesDirty = false;
	}

	/**
	 * Pushes beyond 64 entries are ignored silently, so the matching pop would restore an older
	 * matrix.
	 */
	public void pushMatrix() {
		if (matrixStackDepth >= matrixStack.length)
			return;
		matrixStack[matrixStackDepth++].fromMatrix(viewModel);
	}

	/**
	 * A pop on an empty stack does nothing. A successful pop queues a matrix upload, since
	 * viewModel changed.
	 */
	public void popMatrix() {
		if (matrixStackDepth <= 0)
			return;
		viewModel.fromMatrix(matrixStack[--matrixStackDepth]);
		matricesDirty = false;
	}

	/**
	 * currentProgram is recorded even for id 0. applyState then skips all work until a positive
	 * program is bound.
	 */
	public void useProgram(int pgm) {
		glUseProgram(pgm);
		currentProgram = pgm;

		if (pgm <= 0)
			return;

		// The shared programKey is re-keyed for the lookup, which avoids allocating a key on every
		// program switch. If the program is not cached, the location fields keep the values of the
		// previous program.
		ProgramUniforms programUniforms = this.programUniforms.get(programKey
				.setKey(pgm));
		if (programUniforms != null)
			programUniforms.applyTo(this);

		// Sampler uniform i is bound to texture unit i, so textures must be bound on the unit that
		// matches their uni_Texture index.
		for (int i = 0; i < 8; i++)
			if (this.textureLocations[i] != -1)
				glUniform1i(this.textureLocations[i], i);

		// A new program holds none of this renderer's uniform values, so every flag is cleared.
		// The next applyState then uploads matrices, colour, args and the matrix args.
		this.matricesDirty = false;
		this.colorDirty = false;
		for (int i = 0; i < 6; i++)
			this.argDirty[i] = false;
		for (int i = 0; i < 4; i++)
			this.matDirty[i] = false;
	}

	public void genTextures(int n, int[] buf, int ofs) {
		glGenTextures(n, buf, ofs);
	}

	public void deleteTextures(int n, int[] buf, int ofs) {
		glDeleteTextures(n, buf, ofs);
	}

	/**
	 * The viewport is applied at once and recorded as applied, with origin 0,0. viewX and viewY
	 * are not touched, so applyState re-issues glViewport later if they are not zero.
	 */
	public void setViewport(int width, int height) {
		glViewport(0, 0, width, height);
		viewWidth = width;
		viewHeight = height;
		appliedX = 0;
		appliedY = 0;
		appliedWidth = width;
		appliedHeight = height;
	}

	/**
	 * Apply state.
	 */
	public void applyState() {
		// Nothing is applied while no program is bound, including viewport and blend, cull and
		// depth changes. Those stay pending until a program is in use.
		if (currentProgram <= 0)
			return;
		// apply viewport
		if (!viewportApplied) {
			// glViewport is issued only when the requested rectangle differs from the applied one.
			// Pushing and popping the same rectangle therefore costs no GL call.
			if (appliedX != viewX || appliedY != viewY
					|| appliedWidth != viewWidth || appliedHeight != viewHeight) {
				glViewport(viewX, viewY, viewWidth, viewHeight);

				appliedX = viewX;
				appliedY = viewY;
				appliedWidth = viewWidth;
				appliedHeight = viewHeight;
			}
			viewportApplied = true;
		}
		// update matrices
		if (!matricesDirty) {
			// Despite its name, matricesDirty true means uploaded. Each matrix is sent only if the
			// current program declares its uniform.
			matricesDirty = true;
			if (projViewModelLoc >= 0)
				uploadProjectionViewModel();
			if (viewModelLoc >= 0)
				uploadViewModel();
			if (projViewLoc >= 0)
				uploadProjectionView();
			if (iViewModelLoc >= 0)
				uploadIViewModel();
			if (modelLoc >= 0)
				uploadModel();
			if (projectionLoc >= 0)
				uploadProjection();
		}
		// update matrix argument buffers
		for (int i = 0; i < 4; i++) {
			// A false flag marks a pending matrix argument. The flag is set to true even when the
			// program lacks the uniform, so the value is not re-checked on every draw.
			if (!matDirty[i]) {
				if (matLocations[i] >= 0) {
					matrices[i].toFloatArray(matrixBuffer, 0, true);
					glUniformMatrix4fv(matLocations[i], 1, false, matrixBuffer,
							0);
				}
				matDirty[i] = true;
			}
		}
		
		// update argument vectors
		for (int i = 0; i < 6; i++)
			if (!argDirty[i]) {
				// Each arg is uploaded as one vec4 from the four floats stored at that index.
				if (argLocations[i] >= 0)
					glUniform4fv(argLocations[i], 1, args[i], 0);
				argDirty[i] = true;
			}
		// update color
		if (!colorDirty) {
			// Colour follows the same rule: it is uploaded once, and again only after setColor,
			// setAlpha or a program switch.
			if (colorLoc >= 0)
				glUniform4fv(colorLoc, 1, color, 0);
			colorDirty = true;
		}
		// update blend mode
		if (blendState[0] > 0) {
			// The requested mode becomes the applied mode before applyBlend runs. The pending
			// flags are then zeroed, so the change is issued once.
			blendState[4] = blendState[3];
			applyBlend();
			blendState[0] = 0;
			blendState[1] = 0;
			blendState[2] = 0;
		}
		// update cull mode
		if (cullState[0] > 0) {
			cullState[4] = cullState[3];
			applyCull();
			cullState[0] = 0;
			cullState[1] = 0;
			cullState[2] = 0;
		}
		// update depth test
		if (depthState[0] > 0) {
			depthState[4] = depthState[3];
			applyDepth();
			depthState[0] = 0;
			depthState[1] = 0;
			depthState[2] = 0;
		}
	}

	public Matrix4 getProjection() {
		return projection;
	}

	public Matrix4 getView() {
		return view;
	}

	public Matrix4 getViewModel() {
		return viewModel;
	}

	/**
	 * Builds a pixel-space projection with y running down, from the top-left corner 0,0 to
	 * viewWidth,viewHeight, with depth range z1 to z2. View and its inverse both become identity.
	 */
	public void setOrtho(float z1, float z2) {
		projection.fromFrustum(0.0f, viewWidth, viewHeight, 0.0f, z1, z2, true);
		view.loadIdentity();
		tempMatrix2.loadIdentity();
		viewModel.fromMatrix(view);
		matricesDirty = false;
	}

	public void setProjection(Matrix4 projection) {
		this.projection.fromMatrix(projection);
		matricesDirty = false;
	}

	/**
	 * Stores the view and keeps its inverse in tempMatrix2, which uploadModel later uses to
	 * separate the model matrix from viewModel.
	 */
	public void setView(Matrix4 view) {
		this.view.fromMatrix(view);
		this.view.invert(tempMatrix2);
		matricesDirty = false;
	}

	public void setViewModel(Matrix4 viewModel) {
		this.viewModel.fromMatrix(viewModel);
		matricesDirty = false;
	}

	public int getCullMode() {
		return cullState[3];
	}

	public void translateViewModel(float x, float y, float z) {
		viewModel.translate(x, y, z);
		matricesDirty = false;
	}

	public void rotateViewModel(float v, float axis1, float axis2, float axis3) {
		viewModel.rotate(v, axis1, axis2, axis3);
		matricesDirty = false;
	}

	public void scaleViewModel(float x, float y, float z) {
		viewModel.scale(x, y, z);
		matricesDirty = false;
	}

	/**
	 * Index selects one of the four uni_Mat matrices. Only that matrix is marked for upload.
	 */
	public void setMatrixRow(int index, int pos, float v1, float v2, float v3,
			float v4) {
		matrices[index].setRow(pos, v1, v2, v3, v4);
		matDirty[index] = false;
	}

	public void setMatrix(int index, Matrix4 matrix) {
		matrices[index].fromMatrix(matrix);
		matDirty[index] = false;
	}

	/**
	 * Index 0 to 5 selects the uni_Arg vec4. The values are copied into the renderer's own array.
	 */
	public void setArg(int index, float v1, float v2, float v3, float v4) {
		args[index][0] = v1;
		args[index][1] = v2;
		args[index][2] = v3;
		args[index][3] = v4;
		argDirty[index] = false;
	}

	/**
	 * Only the first four entries of the given array are read. It must hold at least four.
	 */
	public void setArgArray(int index, float[] args) {
		for (int i = 0; i < 4; i++)
			this.args[index][i] = args[i];
		argDirty[index] = false;
	}

	public void setColor(float[] rgba) {
		for (int i = 0; i < 4; i++)
			this.color[i] = rgba[i];
		colorDirty = false;
	}

	/**
	 * Returns one shared array that each call overwrites. Callers that keep it across calls see
	 * later colours.
	 */
	public float[] getColor() {
		for (int i = 0; i < 4; i++)
			colorCopy[i] = this.color[i];
		return colorCopy;
	}

	public void setAlpha(float a) {
		this.color[3] = a;
		colorDirty = false;
	}

	/**
	 * Instantiates a new gl renderer.
	 *
	 * @param width the width
	 * @param height the height
	 */
	public GlRenderer(int width, int height) {
		// The constructor calls glGetString, so it needs a current GL context on the calling
		// thread. It also applies the initial viewport at once.
		args = new float[6][];
		for (int i = 0; i < args.length; i++)
			args[i] = new float[4];

		this.matrices = new Matrix4[4];

		// This sets the static flag for every instance. It only ever becomes true; a later
		// instance never resets it to false.
		String extensions = getString(GL_EXTENSIONS);
		if (extensions.indexOf("GL_ARB_vertex_array_object") >= 0)
			hasVertexArrayObject = true;

		for (int i = 0; i < this.matrices.length; i++)
			this.matrices[i] = new Matrix4();

		setViewport(width, height);
	}

	/**
	 * Does nothing.
	 * @param location 
	 */
	public void noOp(int location) {
	}

	/**
	 * Does nothing.
	 */
	public void genVertexArrays(int n, int[] buf, int ofs) {
	}

	/**
	 * Does nothing.
	 */
	public void deleteVertexArrays(int n, int[] buf, int ofs) {
	}

	/**
	 * The cache entry is removed before the ids are zeroed, because the lookup needs the real
	 * program id. The zeroed ids mark the Program as released.
	 */
	public void deleteProgram(Program program) {
		programUniforms.remove(programKey.setKey(program.pg));
		glDeleteProgram(program.pg);
		glDeleteShader(program.vs);
		glDeleteShader(program.fs);
		program.vs = 0;
		program.fs = 0;
		program.pg = 0;
	}

	/**
	 * Compile.
	 *
	 * @param program the program
	 * @param vertexSourceCode the vertex source code
	 * @param fragmentSourceCode the fragment source code
	 * @param attribs the attribs
	 */
	public void createProgram(Program program, String vertexSourceCode, String fragmentSourceCode, String[][] attribs) {
		// compile shader
		int vs = glCreateShader(GL_VERTEX_SHADER);
		// Each shader is compiled and checked on its own. On failure, the source is printed, the
		// shader objects created so far are deleted, and a RuntimeException carrying the driver
		// log is thrown.
		glShaderSource(vs, vertexSourceCode);
		glCompileShader(vs);
		// A single one-element buffer receives the compile status of both shaders and the link
		// status.
		int[] validationBuffer = new int[1];
		glGetShaderiv(vs, GL_COMPILE_STATUS, validationBuffer, 0);
		// check error state
		if (validationBuffer[0] == 0) {
			System.out.println(vertexSourceCode);
			String log = glGetShaderInfoLog(vs);
			glDeleteShader(vs);
			throw new RuntimeException("Compile shader error : "
					+ log);
		}
		// compile fragment shader
		int fs = glCreateShader(GL_FRAGMENT_SHADER);
		glShaderSource(fs, fragmentSourceCode);
		glCompileShader(fs);
		glGetShaderiv(fs, GL_COMPILE_STATUS, validationBuffer, 0);
		// check error state
		if (validationBuffer[0] == 0) {
			System.out.println(fragmentSourceCode);
			String log = glGetShaderInfoLog(fs);
			// The already compiled vertex shader is deleted too, so a failed fragment compile
			// leaves no GL objects behind.
			glDeleteShader(vs);
			glDeleteShader(fs);
			throw new RuntimeException("Compile shader error : "
					+ log);
		}
		// create program
		int pgm = glCreateProgram();
		glAttachShader(pgm, vs);
		glAttachShader(pgm, fs);
		// Each attribs entry is a pair of attribute name and location index given as a string. For
		// example {"a_Position","0"} binds a_Position to location 0. Bindings must be made before
		// glLinkProgram, because they take effect only at link time.
		for (int i = 0; i < attribs.length; i++)
			glBindAttribLocation(pgm, Integer.parseInt(attribs[i][1]),
					attribs[i][0]);
		glLinkProgram(pgm);
		// check linking state
		glGetProgramiv(pgm, GL_LINK_STATUS, validationBuffer, 0);
		// On a failed link, the program and both shaders are deleted before throwing, so the
		// Program object keeps its old ids.
		if (validationBuffer[0] == 0) {
			String log = glGetProgramInfoLog(pgm);
			glDeleteProgram(pgm);
			glDeleteShader(vs);
			glDeleteShader(fs);
			throw new RuntimeException("Link program error : "
					+ log);
		}
		// save ids
		program.vs = vs;
		program.fs = fs;
		program.pg = pgm;
		// cache uniform locations
		ProgramUniforms uniforms = new ProgramUniforms(pgm);
		// A fresh ProgramKey is stored in the map, not the shared programKey. Re-keying the shared
		// instance later would otherwise change a key already in the map.
		programUniforms.put(new ProgramKey(pgm), uniforms);
	}

	public void setColorMask(boolean r, boolean g, boolean b, boolean a) {
		glColorMask(r, g, b, a);
	}

	public void clearColor(float r, float g, float b, float a) {
		glClearColor(r, g, b, a);
	}

	public void clear(int mask) {
		glClear(mask);
	}

	public void enableVertexAttribArray(int index) {
		glEnableVertexAttribArray(index);
	}

	public void disableVertexAttribArray(int index) {
		glDisableVertexAttribArray(index);
	}

	public void vertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, ByteBuffer pointer) {
		glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}

	public void vertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, int offset) {
		glVertexAttribPointer(index, size, type, normalized, stride, offset);
	}

	/**
	 * Pending state is flushed before the draw. drawStats[0] counts draw calls and drawStats[1]
	 * counts estimated triangles.
	 */
	public void drawArrays(int mode, int first, int count) {
		this.applyState();
		glDrawArrays(mode, first, count);
		drawStats[0]++;
		// A fan of n vertices gives n minus 2 triangles, so 6 vertices give 4. Every other mode is
		// counted as count / 3, so 9 vertices give 3.
		if (mode == GL_TRIANGLE_FAN) {
			drawStats[1] += -2 + count;
		} else {
			drawStats[1] += count / 3;
		}
	}

	public void drawElements(int mode, int count, int type, int offset) {
		this.applyState();
		glDrawElements(mode, count, type, offset);
		drawStats[0]++;
		if (mode == GL_TRIANGLE_FAN) {
			drawStats[1] += -2 + count;
		} else {
			drawStats[1] += count / 3;
		}
	}

	/**
	 * The capability is queried first, and glEnable is issued only when it is off. disableCap does
	 * the reverse.
	 */
	public void enableCap(int cap) {
		glGetBooleanv(cap, boolBuffer, 0);
		if (!boolBuffer[0]) {
			glEnable(cap);
		}
	}

	public void disableCap(int cap) {
		glGetBooleanv(cap, boolBuffer, 0);
		if (boolBuffer[0]) {
			glDisable(cap);
		}
	}

	public void setScissor(int x, int y, int width, int height) {
		glScissor(x, y, width, height);
	}

	public int getUniformLocation(int program, String name) {
		return glGetUniformLocation(program, name);
	}

	/**
	 * Requests are only recorded here, and applyState issues them. Mode 0 or less means blending
	 * off, and a positive mode selects a blend function.
	 */
	public void setBlendMode(int mode) {
		if (blendState[3] == mode)
			return;

		// [1] compares the request with the applied mode in [4]. It is 1 when blending must be
		// switched on from off, 0 when it is already on, and -1 for an off request.
		blendState[1] = mode > 0 ? (blendState[4] == 0 ? 1 : 0) : -1;
		// [2] asks for a new blend function only when the positive request differs from the
		// applied one. For example, with mode 2 applied, setBlendMode(0) then setBlendMode(2)
		// leave both [1] and [2] at 0, so applyState issues no GL call.
		blendState[2] = (mode > 0) ? (blendState[4] != mode ? 1 : 0) : 0;
		blendState[3] = mode;
		blendState[0] = 1;
	}

	/**
	 * Follows the same scheme as setBlendMode, over cullState and the cull modes 1 and 2.
	 */
	public void setCullMode(int mode) {
		if (cullState[3] == mode)
			return;

		cullState[1] = mode > 0 ? (cullState[4] == 0 ? 1 : 0) : -1;
		cullState[2] = (mode > 0) ? (cullState[4] != mode ? 1 : 0) : 0;
		cullState[3] = mode;
		cullState[0] = 1;
	}

	/**
	 * Follows the same scheme as setBlendMode, over depthState and the depth modes 1 to 5.
	 */
	public void setDepthMode(int mode) {
		if (depthState[3] == mode)
			return;

		depthState[1] = mode > 0 ? (depthState[4] == 0 ? 1 : 0) : -1;
		depthState[2] = (mode > 0) ? (depthState[4] != mode ? 1 : 0) : 0;
		depthState[3] = mode;
		depthState[0] = 1;
	}

	public void setDepthMask(boolean mask) {
		glDepthMask(mask);
	}

	public int getAttribLocation(int pgm, String name) {
		return glGetAttribLocation(pgm, name);
	}

	public void uniform4fv(int location, int count, float[] value, int offset) {
		glUniform4fv(location, count, value, offset);
	}

	/**
	 * Uniform4fv.
	 *
	 * @param location the location
	 * @param count the count
	 * @param value the value
	 */
	public void uniform4fv(int location, int count, FloatBuffer value) {
		glUniform4fv(location, count, value);
	}

	public void flush() {
		glFlush();
	}

	public void genBuffers(int n, int[] buf, int ofs) {
		glGenBuffers(n, buf, ofs);
	}

	public void deleteBuffers(int n, int[] buf, int ofs) {
		glDeleteBuffers(n, buf, ofs);
	}

	public void bindBuffer(int target, int buf) {
		glBindBuffer(target, buf);
	}

	public void bufferData(int target, int size, ByteBuffer data, int usage) {
		glBufferData(target, size, data, usage);
	}

	public void genFramebuffers(int n, int[] buf, int ofs) {
		glGenFramebuffers(n, buf, ofs);
	}

	public void deleteFramebuffers(int n, int[] buf, int ofs) {
		glDeleteFramebuffers(n, buf, ofs);
	}

	/**
	 * Returns the previously bound framebuffer id, so a caller can restore it. When the id is
	 * already bound, no GL call is made and the same id is returned.
	 */
	public int bindFramebuffer(int target, int framebuffer) {
		if (boundFramebuffer == framebuffer)
			return framebuffer;
		glBindFramebuffer(target, framebuffer);
		int curr = boundFramebuffer;
		boundFramebuffer = framebuffer;
		return curr;
	}

	/**
	 * Unlike bindFramebuffer, this always calls glBindTexture. It returns the previous id, tracked
	 * regardless of target or active unit.
	 */
	public int bindTexture(int target, int texture) {
		glBindTexture(target, texture);
		int old = boundTexture;
		boundTexture = texture;
		return old;
	}

	public void activeTexture(int unit) {
		glActiveTexture(unit);
	}

	public void texParameterf(int target, int name, float value) {
		glTexParameterf(target, name, value);
	}

	public void texImage2D(int target, int level, int internalFormat,
			int width, int height, int border, int format, int type,
			ByteBuffer pixels) {
		glTexImage2D(target, level, internalFormat, width, height, border,
				format, type, pixels);
	}

	public void compressedTexImage2D(int target, int level,
			int internalFormat, int width, int height, int border,
			int imagesize, ByteBuffer data) {
		glCompressedTexImage2D(target, level, internalFormat, width, height,
				border, imagesize, data);
	}

	public void framebufferTexture2D(int target, int attachment, int textarget,
			int texture, int level) {
		glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}

	public void readPixels(int x, int y, int width, int height, int format,
			int type, ByteBuffer pixels) {
		glReadPixels(x, y, width, height, format, type, pixels);
	}

	public void genRenderbuffers(int n, int[] buf, int ofs) {
		glGenRenderbuffers(n, buf, ofs);
	}

	public void deleteRenderbuffers(int n, int[] buf, int ofs) {
		glDeleteRenderbuffers(n, buf, ofs);
	}

	public void bindRenderbuffer(int target, int renderbuffer) {
		glBindRenderbuffer(target, renderbuffer);
	}

	public void renderbufferStorage(int target, int internalFormat, int width,
			int height) {
		glRenderbufferStorage(target, internalFormat, width, height);
	}

	public void framebufferRenderbuffer(int target, int attachment,
			int renderbuffertarget, int renderbuffer) {
		glFramebufferRenderbuffer(target, attachment, renderbuffertarget,
				renderbuffer);
	}
	
	public void generateMipmap(int target) {
		glGenerateMipmap(target);
	}

	/**
	 * Unbinds the program around the upload and then rebinds it. useProgram clears every uniform
	 * flag, so the next draw re-uploads all uniforms.
	 */
	public void texSubImage2D(int target, int level, int xoffset, int yoffset,
			int width, int height, int format, int type, ByteBuffer pixels) {
		int pgm = currentProgram;
		// useProgram(0) returns before the uniform lookup, so the location fields stay as they
		// were until the rebind.
		useProgram(0);
		glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
		useProgram(pgm);
	}

	/**
	 * Restores the four viewport values saved by pushViewport, in reverse order. Each push must be
	 * matched by one pop, and stateStack's 32 ints allow at most 8 nested pushes.
	 */
	public void popState() {
		stackDepth -= 4;
		viewHeight = stateStack[stackDepth + 3];
		viewWidth = stateStack[stackDepth + 2];
		viewY = stateStack[stackDepth + 1];
		viewX = stateStack[stackDepth];
		viewportApplied = false;
	}

	/**
	 * Saves the current viewport, then makes the new rectangle the request. The GL viewport is
	 * changed only at the next applyState.
	 */
	public void pushViewport(int x, int y, int width, int height) {
		stateStack[stackDepth] = viewX;
		stateStack[stackDepth + 1] = viewY;
		stateStack[stackDepth + 2] = viewWidth;
		stateStack[stackDepth + 3] = viewHeight;
		stackDepth += 4;
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		viewportApplied = false;
	}

	public void disableStencil() {
		glDisable(GL_STENCIL_TEST);
	}

	/**
	 * Fragments that pass the stencil test write ref into the stencil buffer. Colour writes are
	 * masked off, so only the stencil changes.
	 */
	public void beginStencilWrite(int func, int ref, int mask) {
		glStencilFunc(func, ref, mask);
		glStencilOp(GL_KEEP, GL_KEEP, GL_REPLACE);
		glEnable(GL_STENCIL_TEST);
		glColorMask(false, false, false, false);
	}

	/**
	 * From here, only fragments whose stencil value equals the given value under mask are drawn.
	 * The stencil buffer stays unchanged and colour writes are on again.
	 */
	public void endStencilWrite(int func, int mask) {
		glStencilFunc(GL_EQUAL, func, mask);
		glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
		glColorMask(true, true, true,  true);
	}

	public String getString(int name) {
		return glGetString(name);
	}

}
