package core;

/**
 * Class for a quaternion, stored as 4 explicit components.
 */

public final class Quaternion implements Cloneable
{
	/** The X component of this quaternion. (Complex part) */
	public float x;
	/** The Y component of this quaternion. (Complex part) */
	public float y;
	/** The Z component of this quaternion. (Complex part) */
	public float z;
	/** The W component of this quaternion (Real part) */
	public float w;
	
	/**
	 * Creates an identity quaternion.
	 */
	public Quaternion()
	{
		x = 0.0F;
		y = 0.0F;
		z = 0.0F;
		w = 1.0F;
	}
	
	/**
	 * Creates a quaternion as copy of an existing quaternion.
	 */
	public Quaternion (final Quaternion QUATERNION)
	{
		x = QUATERNION.x;
		y = QUATERNION.y;
		z = QUATERNION.z;
		w = QUATERNION.w;
	}
	
	/**
	 * Creates a quaternion that's a normalized linear interpolation between two quaternions.
	 */
	public Quaternion (final Quaternion START, final Quaternion END, final float TIME)
	{
		// START is copied first so that nlerp blends from START toward END; START itself is not
		// changed.
		set (START);
		nlerp (END, TIME);
	}
	
	/**
	 * Returns the dot product between this quaternion and a second quaternion.
	 */
	public float dot (final Quaternion QUATERNION)
	{
		return(w * QUATERNION.w + x * QUATERNION.x + y * QUATERNION.y + z * QUATERNION.z);
	}
	
	/**
	 * Sets this quaternion to a rotation around a given axis.
	 */
	public Quaternion fromAngleNormalAxis (final float ANGLE, final float X, final float Y, final float Z)
	{
		// A zero axis gives the identity instead of a zero quaternion. The axis is expected to
		// have unit length and is not normalized here.
		if (X == 0 && Y == 0 && Z == 0)
			loadIdentity();
		else
		{
			// The half angle is used, e.g. ANGLE = PI around (0,0,1) gives w = cos(PI/2) = 0 and z
			// = 1.
			final float s = (float) Math.sin (ANGLE * 0.5F);
			w = (float) Math.cos (ANGLE * 0.5F);
			x = X * s;
			y = Y * s;
			z = Z * s;
		}
		
		return(this);
	}
	
	/**
	 * Sets this quaternion from euler angles.
	 */
	public Quaternion fromAngles (final float PITCH, final float YAW, final float ROLL)
	{
		// fSinPitch and fCosPitch hold the ROLL half angle, and fSinRoll and fCosRoll hold the
		// PITCH half angle. The formulas below depend on this pairing.
		final float fSinPitch = (float) Math.sin (ROLL * 0.5F);
		final float fCosPitch = (float) Math.cos (ROLL * 0.5F);
		final float fSinYaw = (float) Math.sin (YAW * 0.5F);
		final float fCosYaw = (float) Math.cos (YAW * 0.5F);
		final float fSinRoll = (float) Math.sin (PITCH * 0.5F);
		final float fCosRoll = (float) Math.cos (PITCH * 0.5F);
		final float fCosPitchCosYaw = fCosPitch * fCosYaw;
		final float fSinPitchSinYaw = fSinPitch * fSinYaw;
		final float fCosPitchSinYaw = fCosPitch * fSinYaw;
		final float fSinPitchCosYaw = fSinPitch * fCosYaw;
		x = fCosPitchCosYaw * fSinRoll - fSinPitchSinYaw * fCosRoll;
		y = fCosPitchSinYaw * fCosRoll + fSinPitchCosYaw * fSinRoll;
		z = fSinPitchCosYaw * fCosRoll - fCosPitchSinYaw * fSinRoll;
		w = fCosPitchCosYaw * fCosRoll + fSinPitchSinYaw * fSinRoll;
		normalize();
		
		return(this);
	}
	
	/**
	 * Sets this quaternion and resets to the identity unit quaternion:
	 * (0,0,0,1). This is the same as (0,0,0) in euler angles.
	 */
	public void loadIdentity()
	{
		x = 0.0F;
		y = 0.0F;
		z = 0.0F;
		w = 1.0F;
	}
	
	/**
	 * Sets this quaternion to be a normalized linear interpolation between this quaternion and a second one.
	 */
	public void nlerp (final Quaternion VALUE, final float FACTOR)
	{
		// A negative dot product means the two are in opposite hemispheres. Since q and -q are the
		// same rotation, VALUE is subtracted so that the blend takes the shorter path.
		if (dot (VALUE) < 0)
		{
			final float fT2 = 1.0F - FACTOR;
			x = x * fT2 - VALUE.x * FACTOR;
			y = y * fT2 - VALUE.y * FACTOR;
			z = z * fT2 - VALUE.z * FACTOR;
			w = w * fT2 - VALUE.w * FACTOR;
		}
		else
		{
			final float fT2 = 1.0F - FACTOR;
			x = x * fT2 + VALUE.x * FACTOR;
			y = y * fT2 + VALUE.y * FACTOR;
			z = z * fT2 + VALUE.z * FACTOR;
			w = w * fT2 + VALUE.w * FACTOR;
		}
		// A linear blend is shorter than unit length, e.g. halfway between two orthogonal unit
		// quaternions gives a length of about 0.707.
		normalize();
	}
	
	/**
	 * Returns the quadratic norm of this quaternion.
	 */
	public float norm()
	{
		// This is the squared length; a unit quaternion gives 1.
		return (w * w + x * x + y * y + z * z);
	}
	
	/**
	 * Divides this quaternion by its length. This
	 * quaternion will be a unit quaternion with length of 1.
	 */
	public Quaternion normalize()
	{
		// Precondition: the norm must not be zero. A zero quaternion gives an infinite factor and
		// NaN components.
		float fMag = (float)(1.0 / Math.sqrt (norm()));
		x *= fMag;
		y *= fMag;
		z *= fMag;
		w *= fMag;
		
		return(this);
	}
	
	/**
	 * Sets this quaternion with explicit value for all fields. 
	 */
	public Quaternion set (final float X, final float Y, final float Z, final float W)
	{
		this.x = X;
		this.y = Y;
		this.z = Z;
		this.w = W;
		
		return(this);
	}
	
	/**
	 * Sets this quaternion with another quaternion, fields will be copied to this quaternion.
	 */
	public Quaternion set (final Quaternion QUATERNION)
	{	
		// fast copying of the four fields
		this.x = QUATERNION.x;
		this.y = QUATERNION.y;
		this.z = QUATERNION.z;
		this.w = QUATERNION.w;
		
		return(this);
	}
	
	/**
	 * Stores the rotation of this quaternion in the upper 3x3 part of the given matrix
	 * and returns the matrix.
	 */
	public Matrix4 toRotationMatrix (final Matrix4 MATRIX)
	{
		// Scaling by 2 / norm, so that a quaternion of any length yields a rotation
		final float norm = norm();
		// s = 2 / norm, so any nonzero length yields a pure rotation. A unit quaternion skips the
		// division, and a zero quaternion gives s = 0 and an identity 3x3.
		float s = 2.0F;
		if (norm != 1.0F)
		{
			if (norm > 0.0F)
				s = 2.0F / norm;
			else
				s = 0.0F;
		}
		
		final float xs = x * s;
		final float ys = y * s;
		final float zs = z * s;
		final float xx = x * xs;
		final float xy = x * ys;
		final float xz = x * zs;
		final float xw = xs * w;
		final float yy = y * ys;
		final float yz = y * zs;
		final float yw = ys * w;
		final float zz = z * zs;
		final float zw = w * zs;
		// Only the upper 3x3 is written; the translation and the fourth row and column of MATRIX
		// keep their values.
		MATRIX.m00 = 1.0F - (yy + zz);
		MATRIX.m01 = xy - zw;
		MATRIX.m02 = xz + yw;
		MATRIX.m10 = xy + zw;
		MATRIX.m11 = 1.0F - (zz + xx);
		MATRIX.m12 = yz - xw;
		MATRIX.m20 = xz - yw;
		MATRIX.m21 = yz + xw;
		MATRIX.m22 = 1.0F - (xx + yy);
		
		return(MATRIX);
	}
	
	/**
	 * Returns a string description of this object.
	 */
	public String toString()
	{
		final StringBuffer buffer = new StringBuffer("(");
		buffer.append (x).append (',');
		buffer.append (y).append (',');
		buffer.append (z).append (',');
		buffer.append (w).append (')');
		
		return(buffer.toString());
	}
}
