package math;

import common.ScriptObj;

import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector3;

import shader.ShaderDrawer;

/**
 * A camera or parallel light: position, target, field of view, near and far planes and four extra
 * parameters (a light's ortho size and bias). Scripts and composite tracks hold it as 13 values in
 * this order: position x, y, z, target x, y, z, fov, near, far, extra 0 to 3. A fov of 0 or less
 * means an orthographic view.
 */
public final class Camera {
	public float[] values = new float[13];
	public float zoom = 1;
	public Vector3 position = new Vector3();
	public Vector3 target = new Vector3();

	public void copyFrom(Camera other) {
		System.arraycopy(other.values, 0, values, 0, values.length);
		zoom = other.zoom;
	}

	/**
	 * A shorter array leaves the values past its end as they were.
	 */
	public void fromScript(ScriptObj so) {
		ObjVector ary = so.getAry();
		for (int i = 0; i < ary.size() && i < 13; i++) {
			values[i] = ((ScriptObj) ary.get(i)).getDec();
		}
	}

	public ScriptObj toScript(ScriptObj so) {
		for (int i = 0; i < 13; i++) {
			so.getAVal(i).setDec(values[i]);
		}
		return so;
	}

	/**
	 * Takes the camera (or, for a light, the values that follow it) from the track of the
	 * composite's current sub-animation and frame.
	 */
	public void applyToRenderable(drawable.Composite composite, boolean isLight) {
		applyByName(composite.label, composite.handle, (int) (composite.position * 0.01f), isLight);
	}

	public void applyByName(String name, int index, int frame, boolean isLight) {
		NumVector track = engine.Composite.load(name).sampleVectors(index, frame);
		int base = isLight ? 13 : 0;
		for (int i = 0; i < 13 && base + i < track.size(); i++) {
			values[i] = track.get(base + i);
		}
	}

	public float getFov() {
		return values[6];
	}

	public void setFov(float fov) {
		values[6] = fov;
	}

	/**
	 * Widens the perspective view by the factor (the screen's extra height over the design).
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public float getNearPlane() {
		return values[7];
	}

	public float getFarPlane() {
		return values[8];
	}

	public Vector3 getTarget() {
		return target.set(values[3], values[4], values[5]);
	}

	public Vector3 getPosition() {
		return position.set(values[0], values[1], values[2]);
	}

	public float getExtraParam(int i) {
		return values[9 + i];
	}

	/**
	 * A perspective fov is the vertical angle in degrees. An orthographic view spans width x
	 * height units around the target.
	 */
	public void updateMatrices(Matrix4 projection, Matrix4 view, int width, int height) {
		float[] v = values;
		if (v[6] > 0) {
			float top = v[7] * (float) Math.tan(Math.toRadians(v[6] / 2)) * zoom;
			float right = top * width / height;
			projection.fromFrustum(-right, right, -top, top, v[7], v[8], false);
		} else {
			projection.fromFrustum(-width / 2f, width / 2f, -height / 2f, height / 2f, v[7], v[8], true);
		}
		view.lookAt(v[0], v[1], v[2], v[3], v[4], v[5], 0, 1, 0);
	}

	/**
	 * The position goes to the shaders' uni_CameraPosition.
	 */
	public void uploadUniforms() {
		ShaderDrawer.setColor(values[0], values[1], values[2], 1);
	}
}
