package core;

import java.nio.FloatBuffer;

public final class Matrix4 {
	/** Conversion factor from degrees angles to radians angles */
	public final static float Deg_To_Rad = 0.017453292f;

	/**
	 * Shared by every instance. toFloatArray(boolean) fills and returns this one array, so a later
	 * call on any Matrix4 overwrites values a caller still holds.
	 */
	public static float matrixArray[] = new float[16];

	/**
	 * mRC is row R, column C: mul(Vector4) forms out.x from row 0, and the translation sits in
	 * m03, m13 and m23.
	 */
	public float m00;
	public float m01;
	public float m02;
	public float m03;
	public float m10;
	public float m11;
	public float m12;
	public float m13;
	public float m20;
	public float m21;
	public float m22;
	public float m23;
	public float m30;
	public float m31;
	public float m32;
	public float m33;

	/**
	 * Scratch objects are created on first use by ensureTemps or setAxisAngle. Neither the copy
	 * constructor nor fromMatrix copies them.
	 */
	public Matrix4 rm;
	public Quaternion rq;
	
	public Matrix4() {
		loadIdentity();
	}

	public Matrix4(Matrix4 matrix) {
		fromMatrix(matrix);
	}

	public Matrix4(float[] matrixArray, int startIndex,
			boolean matrixIsColumnMajor) {
		fromArray(matrixArray, startIndex, matrixIsColumnMajor);
	}

	public final void setAxisAngle(float angle, float x, float y, float z) {
		// The three axis branches fill only the upper 3x3 and rely on these writes for the rest.
		m03 = 0.0f;
		m13 = 0.0f;
		m23 = 0.0f;

		m30 = 0;
		m31 = 0;
		m32 = 0;
		m33 = 1;

		// The input is in degrees: 90 becomes about 1.5708 radians.
		angle *= Deg_To_Rad;

		// Only exact unit axes take the fast paths; an axis such as (-1,0,0) or (2,0,0) goes
		// through the quaternion branch.
		if (1f == x && 0f == y && 0f == z) {
			// Rotation X
			float cosAngle = (float) Math.cos(angle);
			float sinAngle = (float) Math.sin(angle);

			m11 = cosAngle;
			m22 = cosAngle;

			m12 = -sinAngle;
			m21 = sinAngle;
			m00 = 1f;
			m10 = 0f;
			m20 = 0f;
			m01 = 0f;
			m02 = 0f;
		} else if (0f == x && 1f == y && 0 == z) {
			// Rotation Y

			float cosAngle = (float) Math.cos(angle);
			float sinAngle = (float) Math.sin(angle);

			m00 = cosAngle;
			m22 = cosAngle;

			m20 = -sinAngle;
			m02 = sinAngle;

			m11 = 1;
			m12 = 0;
			m10 = 0;
			m01 = 0;
			m21 = 0;
		} else if (0f == x && 0f == y && 1f == z) {
			// Rotation Z

			float cosAngle = (float) Math.cos(angle);
			float sinAngle = (float) Math.sin(angle);

			m00 = cosAngle;
			m11 = cosAngle;

			m01 = -sinAngle;
			m10 = sinAngle;

			m22 = 1;

			m20 = 0;
			m21 = 0;
			m02 = 0;
			m12 = 0;

		} else {
			// Arbitrary axis: go through a quaternion
			if (rq == null)
				rq = new Quaternion();
			rq.fromAngleNormalAxis(angle, x, y, z);
			rq.toRotationMatrix(this);

		}

	}

	/**
	 * Column-major reads mRC from startIndex + 4C + R, and row-major reads from startIndex + 4R +
	 * C. The array needs 16 elements from startIndex.
	 */
	public void fromArray(float[] matrixArray, int startIndex,
			boolean matrixIsColumnMajor) {
		if (matrixIsColumnMajor) {
			m00 = matrixArray[startIndex + 0];
			m10 = matrixArray[startIndex + 1];
			m20 = matrixArray[startIndex + 2];
			m30 = matrixArray[startIndex + 3];

			m01 = matrixArray[startIndex + 4];
			m11 = matrixArray[startIndex + 5];
			m21 = matrixArray[startIndex + 6];
			m31 = matrixArray[startIndex + 7];

			m02 = matrixArray[startIndex + 8];
			m12 = matrixArray[startIndex + 9];
			m22 = matrixArray[startIndex + 10];
			m32 = matrixArray[startIndex + 11];

			m03 = matrixArray[startIndex + 12];
			m13 = matrixArray[startIndex + 13];
			m23 = matrixArray[startIndex + 14];
			m33 = matrixArray[startIndex + 15];

		} else {
			m00 = matrixArray[startIndex + 0];
			m01 = matrixArray[startIndex + 1];
			m02 = matrixArray[startIndex + 2];
			m03 = matrixArray[startIndex + 3];

			m10 = matrixArray[startIndex + 4];
			m11 = matrixArray[startIndex + 5];
			m12 = matrixArray[startIndex + 6];
			m13 = matrixArray[startIndex + 7];

			m20 = matrixArray[startIndex + 8];
			m21 = matrixArray[startIndex + 9];
			m22 = matrixArray[startIndex + 10];
			m23 = matrixArray[startIndex + 11];

			m30 = matrixArray[startIndex + 12];
			m31 = matrixArray[startIndex + 13];
			m32 = matrixArray[startIndex + 14];
			m33 = matrixArray[startIndex + 15];
		}
	}

	public void fromFrustum(float left, float right, float bottom, float top,
			float near, float far, boolean glColumnMajor) {

		// Loading the identity first means entries the branch does not assign keep identity
		// values.
		loadIdentity();
		
		float dx = right - left;
		float dy = top - bottom;
		float dz = far - near;
		
		float rpl = right + left;
		float tpb = top + bottom;
		float fpn = far + near;
		float _2n = 2f * near;

		
		if (glColumnMajor) {
			m00 = (2) / dx;
			m11 = (2) / dy;
			m22 = (-2) / dz;
			m33 = 1f;
			m03 = -rpl / dx;
			m13 = -tpb / dy;
			m23 = -fpn / dz;

		} else {
			// Here m32 = -1 and m33 = 0, so the output w is the negated input z. Example: left -1,
			// right 1, near 1 gives m00 = 2 * 1 / 2 = 1. Equal left and right, bottom and top, or
			// near and far divide by zero and give Infinity or NaN, since float division does not
			// throw.
			m00 = (_2n) / dx;
			m11 = (_2n) / dy;
			m32 = -1;
			m33 = 0f;
			m02 = (rpl) / dx;
			m12 = (tpb) / dy;
			m22 = (-fpn) / dz;
			m23 = (-_2n) / dz * far;
		}

	}

	public void fromMatrix(Matrix4 matrix) {
		this.m00 = matrix.m00;
		this.m01 = matrix.m01;
		this.m02 = matrix.m02;
		this.m03 = matrix.m03;

		this.m10 = matrix.m10;
		this.m11 = matrix.m11;
		this.m12 = matrix.m12;
		this.m13 = matrix.m13;

		this.m20 = matrix.m20;
		this.m21 = matrix.m21;
		this.m22 = matrix.m22;
		this.m23 = matrix.m23;

		this.m30 = matrix.m30;
		this.m31 = matrix.m31;
		this.m32 = matrix.m32;
		this.m33 = matrix.m33;

	}

	/**
	 * Retrieves the euler angles of the current transform. To construct a
	 * transform from euler angles, see
	 * {@link #setRotation(float, float, float)}.
	 * 
	 * @return The rotation [x,y,z]
	 */
	public Vector3 getRotation() {
		return getRotation(new Vector3());
	}

	/**
	 * Retrieves the euler angles of the current transform. To construct a
	 * transform from euler angles, see
	 * {@link #setRotation(float, float, float)}.
	 * 
	 * @return The rotation [x,y,z]
	 */
	public Vector3 getRotation(Vector3 result) {

		// Reciprocal column lengths strip per-axis scale before the angles are read. A zero-length
		// column gives Infinity and NaN angles.
		float scaleX = (float) (1 / Math
				.sqrt(m00 * m00 + m10 * m10 + m20 * m20));
		float scaleY = (float) (1 / Math
				.sqrt(m01 * m01 + m11 * m11 + m21 * m21));
		float scaleZ = (float) (1 / Math
				.sqrt(m02 * m02 + m12 * m12 + m22 * m22));

		float r11 = m00 * scaleX;
		float r12 = m10 * scaleX;
		float r13 = m20 * scaleX;

		float r23 = m21 * scaleY;
		float r33 = m22 * scaleZ;

		// Reads the elements in setRotation's layout (m21 = sinX cosY, m22 = cosX cosY, m20 =
		// -sinY, m10 = cosY sinZ, m00 = cosY cosZ). Results are radians, and y lies in [-pi/2,
		// pi/2] because the second atan2 argument is never negative.
		result.x = (float) Math.atan2(r23, r33);
		result.y = (float) Math.atan2(-r13, Math.sqrt(r23 * r23 + r33 * r33));
		result.z = (float) Math.atan2(r12, r11);
		return result;
	}

	/**
	 * In case the transform includes a scale, this method retrieves the current
	 * scale. To construct a transform from a scale, see
	 * {@link #setScale(float, float, float)}.
	 * 
	 * @return The scale [x,y,z]
	 */
	public Vector3 getScale() {
		return getScale(new Vector3());
	}

	/**
	 * In case the transform includes a scale, this method retrieves the current
	 * scale. To construct a transform from a scale, see
	 * {@link #setScale(float, float, float)}.
	 * 
	 * @return The scale [x,y,z]
	 */
	public Vector3 getScale(Vector3 result) {
		// These are column lengths and are never negative, so a mirrored axis reports a positive
		// scale.
		result.x = (float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20);
		result.y = (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21);
		result.z = (float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22);
		return result;
	}

	/**
	 * Retrieves the current translation. To construct a transform from a
	 * translation, see {@link #setTranslation(float, float, float)}.
	 * 
	 * @return The translation [x,y,z]
	 */
	public Vector3 getTranslation() {
		return getTranslation(new Vector3());
	}

	/**
	 * Retrieves the current translation. To construct a transform from a
	 * translation, see {@link #setTranslation(float, float, float)}.
	 * 
	 * @return The translation [x,y,z]
	 */
	public Vector3 getTranslation(Vector3 result) {
		result.x = m03;
		result.y = m13;
		result.z = m23;
		return result;
	}

	/**
	 * Inverts in place and returns this. The singular check comes before any write, so this is
	 * unchanged when it throws.
	 */
	public Matrix4 invert() {
		return invert(this);
	}

	/**
	 * @param out
	 *            Optional argument to store the result into
	 * @return The inverted matrix (if the matrix cannot be inverted, a
	 *         RuntimeException will be thrown)
	 */
	public Matrix4 invert(Matrix4 out) {
		if (out == null)
			out = new Matrix4();

		// 2x2 sub-determinants of the upper two rows
		float a0 = m00 * m11 - m01 * m10;
		float a1 = m00 * m12 - m02 * m10;
		float a2 = m00 * m13 - m10 * m03;
		float a3 = m01 * m12 - m02 * m11;
		float a4 = m01 * m13 - m11 * m03;
		float a5 = m02 * m13 - m03 * m12;

		// 2x2 sub-determinants of the lower two rows
		float b0 = m20 * m31 - m21 * m30;
		float b1 = m20 * m32 - m22 * m30;
		float b2 = m20 * m33 - m30 * m23;
		float b3 = m21 * m32 - m22 * m31;
		float b4 = m21 * m33 - m31 * m23;
		float b5 = m22 * m33 - m23 * m32;

		float lDet = a0 * b5 - a1 * b4 + a2 * b3 + a3 * b2 - a4 * b1 + a5 * b0;
		// Only an exactly zero determinant throws. A tiny nonzero one passes and scales the result
		// by a very large 1/lDet, and a NaN determinant also passes because the comparison is
		// false.
		if (Math.abs(lDet) <= 0) {
			throw new RuntimeException("This matrix cannot be inverted");
		}

		// Adjugate, computed completely before writing since out may be this
		float i00 = m11 * b5 - m12 * b4 + m13 * b3;
		float i10 = -m10 * b5 + m12 * b2 - m13 * b1;
		float i30 = -m10 * b3 + m11 * b1 - m12 * b0;
		float i01 = -m01 * b5 + m02 * b4 - m03 * b3;
		float i20 = m10 * b4 - m11 * b2 + m13 * b0;
		float i11 = b5 * m00 - m02 * b2 + m03 * b1;
		float i21 = -m00 * b4 + b2 * m01 - m03 * b0;
		float i31 = m00 * b3 - m01 * b1 + m02 * b0;
		float i02 = m31 * a5 - m32 * a4 + m33 * a3;
		float i12 = -m30 * a5 + m32 * a2 - m33 * a1;
		float i22 = m30 * a4 - m31 * a2 + m33 * a0;
		float i32 = -m30 * a3 + m31 * a1 - m32 * a0;
		float i23 = -m20 * a4 + a2 * m21 - m23 * a0;
		float i33 = m20 * a3 - m21 * a1 + m22 * a0;
		float i03 = -m21 * a5 + m22 * a4 - m23 * a3;
		float i13 = m20 * a5 - m22 * a2 + m23 * a1;

		out.m00 = i00;
		out.m01 = i01;
		out.m02 = i02;
		out.m03 = i03;
		out.m10 = i10;
		out.m11 = i11;
		out.m12 = i12;
		out.m13 = i13;
		out.m20 = i20;
		out.m21 = i21;
		out.m22 = i22;
		out.m23 = i23;
		out.m30 = i30;
		out.m31 = i31;
		out.m32 = i32;
		out.m33 = i33;
		// The adjugate divided by the determinant gives the inverse; all 16 elements are scaled in
		// place.
		out.mul(1f / lDet);
		return out;
	}

	public void loadIdentity() {
		m00 = 1;
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = 1;
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = 1;
		m23 = 0;
		m30 = 0;
		m31 = 0;
		m32 = 0;
		m33 = 1;
	}

	/**
	 * Builds a view matrix like OpenGL glLookAt command going from camera
	 * position (ex, ey, ez) to target position (tx, ty, tz) and using
	 * (ux, uy, uz) as the up vector of the camera - this vector is what the
	 * top of the screen is pointing towards.
	 */
	public void lookAt(float ex, float ey, float ez, float tx, float ty,
			float tz, float ux, float uy, float uz) {


		// An eye equal to the target gives a zero vector, an infinite reciprocal and NaN elements.
		// An up vector parallel to the view direction makes s zero, with the same result.
		float vx = tx - ex;
		float vy = ty - ey;
		float vz = tz - ez;

		// Normalise it so its size is 1.
		float distance = 1f / (float) Math.sqrt((vx * vx) + (vy * vy) + (vz * vz));

		float fx = vx * distance;
		float fy = vy * distance;
		float fz = vz * distance;

		// Compute s as f cross up
		float sx = fy * uz - fz * uy;
		float sy = fz * ux - fx * uz;
		float sz = fx * uy - fy * ux;

		distance = 1f / (float) Math
				.sqrt((sx * sx) + (sy * sy) + (sz * sz));

		sx *= distance;
		sy *= distance;
		sz *= distance;

		// Compute u as s cross f
		float ux2 = (sy * fz - sz * fy);
		float uy2 = sz * fx - sx * fz;
		float uz2 = sx * fy - sy * fx;

		// Load element values of temporary matrix
		this.m00 = sx;
		// Rows 0 to 2 become s, u and -f, so the camera looks down -Z.
		this.m10 = ux2;
		this.m20 = -fx;
		this.m30 = 0f;
		this.m01 = sy;
		this.m11 = uy2;
		this.m21 = -fy;
		this.m31 = 0f;
		this.m02 = sz;
		this.m12 = uz2;
		this.m22 = -fz;
		this.m32 = 0f;
		this.m03 = 0f;
		this.m13 = 0f;
		this.m23 = 0f;
		this.m33 = 1f;

		// Translate the matrix to the position of the viewer
		translate(-ex, -ey, -ez);

	}

	/**
	 * All 16 products are held in locals before any write, so out may be this or right. A null out
	 * allocates a new matrix.
	 */
	public Matrix4 mul(Matrix4 right, Matrix4 out) {
		if (out == null)
			out = new Matrix4();

		float m00 = this.m00 * right.m00 + this.m01 * right.m10 + this.m02
				* right.m20 + this.m03 * right.m30;
		float m01 = this.m00 * right.m01 + this.m01 * right.m11 + this.m02
				* right.m21 + this.m03 * right.m31;
		float m02 = this.m00 * right.m02 + this.m01 * right.m12 + this.m02
				* right.m22 + this.m03 * right.m32;
		float m03 = this.m00 * right.m03 + this.m01 * right.m13 + this.m02
				* right.m23 + this.m03 * right.m33;
		float m10 = this.m10 * right.m00 + this.m11 * right.m10 + this.m12
				* right.m20 + this.m13 * right.m30;
		float m11 = this.m10 * right.m01 + this.m11 * right.m11 + this.m12
				* right.m21 + this.m13 * right.m31;
		float m12 = this.m10 * right.m02 + this.m11 * right.m12 + this.m12
				* right.m22 + this.m13 * right.m32;
		float m13 = this.m10 * right.m03 + this.m11 * right.m13 + this.m12
				* right.m23 + this.m13 * right.m33;
		float m20 = this.m20 * right.m00 + this.m21 * right.m10 + this.m22
				* right.m20 + this.m23 * right.m30;
		float m21 = this.m20 * right.m01 + this.m21 * right.m11 + this.m22
				* right.m21 + this.m23 * right.m31;
		float m22 = this.m20 * right.m02 + this.m21 * right.m12 + this.m22
				* right.m22 + this.m23 * right.m32;
		float m23 = this.m20 * right.m03 + this.m21 * right.m13 + this.m22
				* right.m23 + this.m23 * right.m33;
		float m30 = this.m30 * right.m00 + this.m31 * right.m10 + this.m32
				* right.m20 + this.m33 * right.m30;
		float m31 = this.m30 * right.m01 + this.m31 * right.m11 + this.m32
				* right.m21 + this.m33 * right.m31;
		float m32 = this.m30 * right.m02 + this.m31 * right.m12 + this.m32
				* right.m22 + this.m33 * right.m32;
		float m33 = this.m30 * right.m03 + this.m31 * right.m13 + this.m32
				* right.m23 + this.m33 * right.m33;

		out.m00 = m00;
		out.m01 = m01;
		out.m02 = m02;
		out.m03 = m03;
		out.m10 = m10;
		out.m11 = m11;
		out.m12 = m12;
		out.m13 = m13;
		out.m20 = m20;
		out.m21 = m21;
		out.m22 = m22;
		out.m23 = m23;
		out.m30 = m30;
		out.m31 = m31;
		out.m32 = m32;
		out.m33 = m33;
		return out;
	}

	/**
	 * Multiply the matrix with the provided vector.
	 * 
	 * @param vec
	 *            The vector3 to multiply the matrix with
	 * @return The transformed input vector
	 */
	public Vector3 mul(Vector3 vec) {
		return mul(vec, vec);
	}

	/**
	 * Multiply the matrix by the passed vector. The result will be stored into
	 * the "out" parameter
	 * 
	 * @param vec
	 *            The vector3 to multiply the matrix with. Will not be altered.
	 * @param out
	 *            Optional parameter to store the result in
	 * @return The out parameter for chaining
	 */
	public Vector3 mul(Vector3 vec, Vector3 out) {
		if (out == null)
			out = new Vector3();

		float x = vec.x;
		float y = vec.y;
		float z = vec.z;

		// Transforms a direction: column 3 and row 3 are ignored. The components are copied first,
		// so vec and out may be the same object.
		out.x = this.m00 * x + this.m01 * y + this.m02 * z;
		out.y = this.m10 * x + this.m11 * y + this.m12 * z;
		out.z = this.m20 * x + this.m21 * y + this.m22 * z;

		return out;
	}

	public Vector4 mul(Vector4 vec) {
		return mul(vec, vec);
	}

	public Vector4 mul(Vector4 vec, Vector4 out) {
		if (out == null)
			out = new Vector4();

		float x = vec.x;
		float y = vec.y;
		float z = vec.z;
		float w = vec.w;

		out.x = this.m00 * x + this.m01 * y + this.m02 * z + this.m03 * w;
		out.y = this.m10 * x + this.m11 * y + this.m12 * z + this.m13 * w;
		out.z = this.m20 * x + this.m21 * y + this.m22 * z + this.m23 * w;
		out.w = this.m30 * x + this.m31 * y + this.m32 * z + this.m33 * w;
		return out;
	}

	public void mul(float scalar) {
		m00 *= scalar;
		m01 *= scalar;
		m02 *= scalar;
		m03 *= scalar;
		m10 *= scalar;
		m11 *= scalar;
		m12 *= scalar;
		m13 *= scalar;
		m20 *= scalar;
		m21 *= scalar;
		m22 *= scalar;
		m23 *= scalar;
		m30 *= scalar;
		m31 *= scalar;
		m32 *= scalar;
		m33 *= scalar;

	}

	/**
	 * Sets this to this * matrix.
	 */
	public Matrix4 mul(Matrix4 matrix) {
		return mul(matrix, this);
	}

	public final void ensureTemps() {
		if (rm == null)
			rm = new Matrix4();
		if (rq == null)
			rq = new Quaternion();
	}

	/**
	 * Applies a rotation transform to the current transform - this does not
	 * overwrite any previous other transforms. To overwrite the current
	 * transform, use the {@link #setRotation(Quaternion)} method.
	 * 
	 * @param degrees
	 *            The angle to rotate around the axis in degrees
	 * @param x
	 *            The x component of the axis to rotate about
	 * @param y
	 *            The y component of the axis to rotate about
	 * @param z
	 *            The z component of the axis to rotate about
	 */
	public void rotate(float degrees, float x, float y, float z) {
		// Post-multiplies, so the rotation acts on points before the existing transform. Reuses
		// and overwrites rm.
		ensureTemps();
		rm.setAxisAngle(degrees, x, y, z);
		mul(rm);
	}

	/**
	 * Applies a rotation transform to the current transform - this does not
	 * overwrite any previous other transforms. To overwrite the current
	 * transform, use the {@link #setRotation(Quaternion)} method.
	 * 
	 * @param rotation
	 *            The quaternion representing the rotation
	 */
	public void rotate(Quaternion rotation) {
		ensureTemps();
		rotation.toRotationMatrix(rm);
		mul(rm);
	}

	/**
	 * Scales columns 0 to 2, including row 3, which is the same as post-multiplying by
	 * diag(scaleX, scaleY, scaleZ, 1). A factor of exactly 1 is skipped because it changes
	 * nothing.
	 */
	public void scale(float scaleX, float scaleY, float scaleZ) {
		if (scaleX != 1.0f) {
			m00 *= scaleX;
			m10 *= scaleX;
			m20 *= scaleX;
			m30 *= scaleX;
		}
		if (scaleY != 1.0f) {
			m01 *= scaleY;
			m11 *= scaleY;
			m21 *= scaleY;
			m31 *= scaleY;
		}
		if (scaleZ != 1.0f) {
			m02 *= scaleZ;
			m12 *= scaleZ;
			m22 *= scaleZ;
			m32 *= scaleZ;
		}
	}

	/**
	 * The angles are radians and the result equals Rz * Ry * Rx. Only the upper 3x3 is written;
	 * translation and the bottom row keep their values.
	 */
	public void setRotation(float radiansX, float radiansY, float radiansZ) {

		double angleX = radiansX;
		float cosX = (float) Math.cos(angleX), sinX = (float) Math.sin(angleX);
		double angleY = radiansY;
		float cosY = (float) Math.cos(angleY), sinY = (float) Math.sin(angleY);
		double angleZ = radiansZ;
		float cosZ = (float) Math.cos(angleZ), sinZ = (float) Math.sin(angleZ);
		float sinXsinY = sinX * sinY;
		float cosXsinY = cosX * sinY;

		m00 = cosY * cosZ;
		m01 = sinXsinY * cosZ - cosX * sinZ;
		m02 = cosXsinY * cosZ + sinX * sinZ;
		m10 = cosY * sinZ;
		m11 = sinXsinY * sinZ + cosX * cosZ;
		m12 = cosXsinY * sinZ - sinX * cosZ;
		m20 = -sinY;
		m21 = sinX * cosY;
		m22 = cosX * cosY;
	}

	/**
	 * w is written as 0, so the bottom-row element of the chosen column becomes zero.
	 */
	public void setRow(int index, Vector3 vector) {
		setRow(index, vector.x, vector.y, vector.z, 0f);
	}

	/**
	 * The index selects a column of the mRC fields. Index 0 writes m00, m10, m20, m30, and index 3
	 * writes the translation column plus m33. An index outside 0 to 3 changes nothing.
	 */
	public void setRow(int index, float x, float y, float z, float w) {
		switch (index) {
		case 0:
			this.m00 = x;
			this.m10 = y;
			this.m20 = z;
			this.m30 = w;
			return;
		case 1:
			this.m01 = x;
			this.m11 = y;
			this.m21 = z;
			this.m31 = w;
			return;
		case 2:
			this.m02 = x;
			this.m12 = y;
			this.m22 = z;
			this.m32 = w;
			return;
		case 3:
			this.m03 = x;
			this.m13 = y;
			this.m23 = z;
			this.m33 = w;
			return;
		}
	}

	/**
	 * Multiplies the diagonal only and leaves off-diagonals alone. Calling it twice with 2 leaves
	 * m00 at four times its earlier value.
	 */
	public void setScale(float scaleX, float scaleY, float scaleZ) {
		m00 *= scaleX;
		m11 *= scaleY;
		m22 *= scaleZ;
	}

	/**
	 * Sets the rotation of this transformation from the given quaternion.
	 * 
	 * @param rotation
	 *            The quaternion specifying the rotation
	 */
	public void setRotation(Quaternion rotation) {
		rotation.toRotationMatrix(this);
	}

	/**
	 * Overwrites the translation rather than adding to it; the 3x3 part is untouched.
	 */
	public void setTranslation(float x, float y, float z) {
		this.m03 = x;
		this.m13 = y;
		this.m23 = z;
	}

	public float[] toFloatArray(boolean matrixIsColumnMajor) {
		toFloatArray(matrixArray, 0, matrixIsColumnMajor);
		return matrixArray;

	}

	/**
	 * Uses the same layout as fromArray, so writing and reading with the same flag round-trips.
	 */
	public void toFloatArray(float[] matrixArray, int startIndex,
			boolean matrixIsColumnMajor) {
		if (matrixIsColumnMajor) {
			matrixArray[startIndex + 0] = m00;
			matrixArray[startIndex + 1] = m10;
			matrixArray[startIndex + 2] = m20;
			matrixArray[startIndex + 3] = m30;

			matrixArray[startIndex + 4] = m01;
			matrixArray[startIndex + 5] = m11;
			matrixArray[startIndex + 6] = m21;
			matrixArray[startIndex + 7] = m31;

			matrixArray[startIndex + 8] = m02;
			matrixArray[startIndex + 9] = m12;
			matrixArray[startIndex + 10] = m22;
			matrixArray[startIndex + 11] = m32;

			matrixArray[startIndex + 12] = m03;
			matrixArray[startIndex + 13] = m13;
			matrixArray[startIndex + 14] = m23;
			matrixArray[startIndex + 15] = m33;

		} else {
			matrixArray[startIndex + 0] = m00;
			matrixArray[startIndex + 1] = m01;
			matrixArray[startIndex + 2] = m02;
			matrixArray[startIndex + 3] = m03;

			matrixArray[startIndex + 4] = m10;
			matrixArray[startIndex + 5] = m11;
			matrixArray[startIndex + 6] = m12;
			matrixArray[startIndex + 7] = m13;

			matrixArray[startIndex + 8] = m20;
			matrixArray[startIndex + 9] = m21;
			matrixArray[startIndex + 10] = m22;
			matrixArray[startIndex + 11] = m23;

			matrixArray[startIndex + 12] = m30;
			matrixArray[startIndex + 13] = m31;
			matrixArray[startIndex + 14] = m32;
			matrixArray[startIndex + 15] = m33;
		}
	}

	/**
	 * Writes twelve elements of this matrix into the array.
	 * @param matrixArray the array to receive the elements of this matrix
	 * @param startIndex the index to start copying the matrix elements to
	 */
	public void toGLArray(float[] matrixArray, int startIndex) {
		// Each of the first three columns of the upper 3x3 is followed by one translation element,
		// so slots 3, 7 and 11 hold m03, m13 and m23. Row 3 is never written, and startIndex + 11
		// must be within the array.
		matrixArray[startIndex + 0] = this.m00;
		matrixArray[startIndex + 1] = this.m10;
		matrixArray[startIndex + 2] = this.m20;
		matrixArray[startIndex + 3] = this.m03;

		matrixArray[startIndex + 4] = this.m01;
		matrixArray[startIndex + 5] = this.m11;
		matrixArray[startIndex + 6] = this.m21;
		matrixArray[startIndex + 7] = this.m13;

		matrixArray[startIndex + 8] = this.m02;
		matrixArray[startIndex + 9] = this.m12;
		matrixArray[startIndex + 10] = this.m22;
		matrixArray[startIndex + 11] = this.m23;
	}

	/**
	 * Writes twelve elements of this matrix into the buffer.
	 * @param glMatrixBuffer the buffer to receive the matrix elements
	 */
	public void toGLArray(FloatBuffer glMatrixBuffer) {
		// Puts exactly twelve floats in the same order as the array form and advances the position
		// by 12. A buffer with fewer than 12 remaining throws BufferOverflowException.
		glMatrixBuffer.put(this.m00);
		glMatrixBuffer.put(this.m10);
		glMatrixBuffer.put(this.m20);
		glMatrixBuffer.put(this.m03);

		glMatrixBuffer.put(this.m01);
		glMatrixBuffer.put(this.m11);
		glMatrixBuffer.put(this.m21);
		glMatrixBuffer.put(this.m13);

		glMatrixBuffer.put(this.m02);
		glMatrixBuffer.put(this.m12);
		glMatrixBuffer.put(this.m22);
		glMatrixBuffer.put(this.m23);
	}

	@Override
	public String toString() {
		return "Matrix(\n" + String.format("%f\t%f\t%f\t%f", m00, m01, m02, m03) 
						+ "\n" + String.format("%f\t%f\t%f\t%f", m10, m11, m12, m13) 
						+ "\n" + String.format("%f\t%f\t%f\t%f", m20, m21, m22, m23)
						+ "\n" + String.format("%f\t%f\t%f\t%f", m30, m31, m32, m33)
				+ "\n)";
	}

	/**
	 * Transforms the given point by this matrix, including the translation.
	 * 
	 * @param vec
	 *            The point to transform
	 * @return The transformed input vector
	 */
	public Vector3 transform(Vector3 vec) {
		return transform(vec, vec);
	}

	/**
	 * Transforms the given point by this matrix, including the translation.
	 * 
	 * @param vec
	 *            The point to transform. Will not be altered.
	 * @param out
	 *            Optional parameter to store the result in
	 * @return The out parameter for chaining
	 */
	public Vector3 transform(Vector3 vec, Vector3 out) {
		if (out == null)
			out = new Vector3();

		float x = vec.x;
		float y = vec.y;
		float z = vec.z;

		// Treats the point as having w = 1. Row 3 is ignored, so no perspective divide happens.
		out.x = this.m00 * x + this.m01 * y + this.m02 * z + this.m03;
		out.y = this.m10 * x + this.m11 * y + this.m12 * z + this.m13;
		out.z = this.m20 * x + this.m21 * y + this.m22 * z + this.m23;

		return out;
	}

	/**
	 * Post-multiplies this Matrix with the supplied translation (x,y,z). 
	 * @param x the translation along X axis
	 * @param y the translation along Y axis
	 * @param z the translation along Z axis
	 */
	public void translate(float x, float y, float z) {
		// Post-multiplies by a translation: column 3 gains this matrix applied to (x,y,z,0). With
		// m00 = 2 and m03 = 0, translate(1,0,0) sets m03 to 2. m33 is updated too, so a non-affine
		// bottom row is respected.
		m03 += m00*x + m01*y + m02*z;
		m13 += m10*x + m11*y + m12*z;
		m23 += m20*x + m21*y + m22*z;
		m33 += m30*x + m31*y + m32*z;
	}

	public void transpose() {
		float tmp = m01;
		m01 = m10;
		m10 = tmp;

		tmp = m02;
		m02 = m20;
		m20 = tmp;

		tmp = m03;
		m03 = m30;
		m30 = tmp;

		tmp = m12;
		m12 = m21;
		m21 = tmp;

		tmp = m13;
		m13 = m31;
		m31 = tmp;

		tmp = m23;
		m23 = m32;
		m32 = tmp;
	}


}
