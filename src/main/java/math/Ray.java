package math;

import core.Matrix4;
import core.Vector3;
import core.Vector4;

/**
 * Ray with an origin and a direction that setFromViewport leaves at unit length. The static
 * scratch vectors and matrices are shared by every instance, so no two calls on any rays may run
 * at the same time on different threads.
 */
public final class Ray {

    public static Vector3[] tmpVectors3 = new Vector3[5];
    public static Vector4[] tmpVectors4 = new Vector4[2];
    public static Matrix4 tmpMatrixA, tmpMatrixB, tmpInverse;
    public static int[] viewport;
    public static float[] range;
    public Vector3 direction;
    public Vector3 origin;

    static {
        for (int i = 0; i < tmpVectors3.length; i++)
            tmpVectors3[i] = new Vector3();

        for (int i = 0; i < tmpVectors4.length; i++)
            tmpVectors4[i] = new Vector4();

        tmpMatrixA = new Matrix4();
        tmpMatrixB = new Matrix4();
        tmpInverse = new Matrix4();
        viewport = new int[4];
        range = new float[2];
    }

    /**
     * Instantiates a new ray.
     */
    public Ray() {
        direction = new Vector3(0, 0, 1);
        origin = new Vector3();
    }

    /**
     * 将一条射线的状况复制到自身.
     *
     * @param other
     *            射线
     */
    public void copyFrom(Ray other) {
        direction.set(other.direction);
        origin.set(other.origin);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        return buffer.append("Origin:").append(origin).append(",Direction:")
                .append(direction).toString();
    }

    /**
     * 设置射线信息.
     *
     * @param projectionMatrix
     *            the projection matrix
     * @param modelviewMatrix
     *            the modelview matrix
     * @param viewport
     *            the viewport
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void setFromViewport(Matrix4 projectionMatrix,
            Matrix4 modelviewMatrix, int viewport[], float x, float y) {
        // Projection times modelview, inverted, maps normalized device coordinates back into the
        // space the modelview matrix maps from.
        projectionMatrix.mul(modelviewMatrix, tmpInverse);
        tmpInverse.invert();

        // Window y grows downward and viewport y grows upward, so y is flipped against the
        // viewport height.
        float py = viewport[3] - y;

        // Maps the pixel into -1..1. With viewport {0,0,800,600}, x=400 gives 400*2/800-1 = 0 and
        // x=0 gives -1.
        tmpVectors4[0].x = (x - viewport[0]) * 2 / viewport[2] - 1;
        tmpVectors4[0].y = (py - viewport[1]) * 2 / viewport[3] - 1;
        // z=-1 and z=1 are the near and far planes in device coordinates. The two unprojected
        // points span the ray.
        tmpVectors4[0].z = -1;
        tmpVectors4[0].w = 1;

        tmpVectors4[1].x = tmpVectors4[0].x;
        tmpVectors4[1].y = tmpVectors4[0].y;
        tmpVectors4[1].z = 1;
        tmpVectors4[1].w = 1;

        tmpInverse.mul(tmpVectors4[0]);
        tmpVectors4[0].scalar();
        tmpInverse.mul(tmpVectors4[1]);
        tmpVectors4[1].scalar();

        // Far point minus near point gives the direction. The origin stays on the near plane.
        tmpVectors4[1].sub(tmpVectors4[0]);

        origin.set(tmpVectors4[0].x, tmpVectors4[0].y, tmpVectors4[0].z);
        direction.set(tmpVectors4[1].x, tmpVectors4[1].y, tmpVectors4[1].z);
        direction.normalize();
    }

    /**
     * 判定有无碰撞到对应的三角形.
     *
     * @param v0
     *            第一个点
     * @param v1
     *            第二个点
     * @param v2
     *            第三个点
     * @param intersection
     *            一般在碰撞的点
     * @return 是否碰撞
     */
    public boolean intersectsTriangle(Vector3 v0, Vector3 v1, Vector3 v2,
            Vector3 intersection) {
        // Moller-Trumbore test with edges taken from v0. u, v and t stay scaled by det until the
        // final division, which saves two divisions on misses.
        Vector3 edge1 = tmpVectors3[0].set(v1).sub(v0);
        Vector3 edge2 = tmpVectors3[1].set(v2).sub(v0);

        // Begin calculating determinant - also used to calculate U parameter
        Vector3 pvec = tmpVectors3[2].set(edge1).cross(edge2);

        Vector3 tvec = tmpVectors3[3].set(this.origin).sub(v0);

        // If determinant is near zero, ray lies in plane of triangle
        float det = this.direction.dot(pvec);

        float sign;

        // 1.1920929e-07f equals Math.ulp(1.0f). A determinant this close to zero means the ray is
        // parallel to the triangle's plane.
        if (det > 1.1920929e-07f)
        {
            sign = 1.0f;
        }
        else if (det < -1.1920929e-07f)
        {
            // Flipping det and carrying the sign keeps det positive, so the bound tests below work
            // for either winding.
            det = -det;
            sign = -1.0f;
        }
        else
            return false;

        // Calculate U parameter and test bound
        float u = this.direction.dot(tmpVectors3[4].set(tvec).cross(edge2))
                * sign;

        // The intersection lies outside of the triangle
        if (u < 0)
            return false;

        // Prepare to test V parameter
        Vector3 qvec = edge1.cross(tvec);

        // Calculate V parameter and test bound
        float v = this.direction.dot(qvec) * sign;

        // The intersection lies outside of the triangle
        if (v < 0)
            return false;

        // The intersection lies outside of the triangle
        if (u + v > det)
            return false;

        // t is still scaled by det. A negative value means the plane lies behind the origin.
        float t = -sign * tvec.dot(pvec);

        if (t >= 0)
        {
            // intersection may be null when only a yes/no answer is needed.
            if (intersection != null)
            {
                intersection.set(this.direction).mul(t / det).add(this.origin);
            }

            return true;
        }

        return false;
    }

    /**
     * Intersects box returns the state:<br>
     * 0 : if the Ray misses the Box<br>
     * 1 : if the entry and exit distances of the Ray coincide<br>
     * 2 : otherwise, when the Ray intersects the Box<br>
     * On the last two cases, store will be filled with the point at the
     * nearest distance along the Ray inside the Box.
     *
     * @param center
     *            the center of the AABB
     * @param sizeX
     *            half the extent on X
     * @param sizeY
     *            half the extent on Y
     * @param sizeZ
     *            half the extent on Z
     * @param store
     *            Vector3
     * @return state id
     */
    public int intersectsBox(Vector3 center, float sizeX, float sizeY,
            float sizeZ, Vector3 store) {
        // Works in box-centred coordinates, clipping one slab plane pair per axis.
        Vector3 O = tmpVectors3[0].set(this.origin);

        O.sub(center);

        float fR1 = 0 - sizeX - O.x;
        float fR2 = 0 - sizeX + O.x;

        // The range starts at [0, +inf), so hits behind the origin are never reported.
        range[1] = Float.POSITIVE_INFINITY;
        range[0] = 0;

        if (!clipSlab(this.direction.x, fR1, range))
            return 0;

        if (!clipSlab(-this.direction.x, fR2, range))
            return 0;

        fR1 = 0 - sizeY - O.y;
        fR2 = 0 - sizeY + O.y;

        if (!clipSlab(this.direction.y, fR1, range))
            return 0;

        if (!clipSlab(-this.direction.y, fR2, range))
            return 0;

        fR1 = 0 - sizeZ - O.z;
        fR2 = 0 - sizeZ + O.z;

        if (!clipSlab(this.direction.z, fR1, range))
            return 0;

        if (!clipSlab(-this.direction.z, fR2, range))
            return 0;

        // An unchanged range means the direction had no component on any axis.
        if (range[0] == 0 && range[1] == Float.POSITIVE_INFINITY)
            return 0;

        store.set(this.direction).mul(range[0]).add(this.origin);
        // 1 when entry equals exit, as when grazing an edge or corner.
        return range[1] > range[0] ? 2 : 1;
    }

    public final boolean clipSlab(float dir, float dist, float distRange[]) {
        // When dir is 0, f is infinite or NaN but unused. The origin must then lie inside that
        // plane (dist <= 0).
        float f = dist / dir;

        // Positive dir makes the plane an entry and raises the near bound. Negative dir makes it
        // an exit and lowers the far bound. An empty interval is a miss.
        if (dir > 0)
        {
            if (f > distRange[1])
                return false;// clip plane

            if (f > distRange[0])
                distRange[0] = f;

            return true;
        }
        else if (dir < 0)
        {
            if (f < distRange[0])
                return false;

            if (f < distRange[1])
                distRange[1] = f;

            return true;
        }
        else
            return dist <= 0;
    }

    /**
     * Intersects sphere.
     *
     * @param center
     *            the center
     * @param radius
     *            the radius
     * @param intersection
     *            the intersection
     * @return the int
     */
    public int intersectsSphere(Vector3 center, float radius,
            Vector3 intersection) {
        Vector3 OC = tmpVectors3[0].set(this.origin);

        OC.sub(center);

        // The quadratic uses a leading coefficient of 1, so direction must be unit length.
        float fSqrRadius = radius * radius;
        float fSqrLen = OC.dot(OC);
        float fA, fB, fC;

        // An origin inside or on the sphere always has exactly one forward exit. fC >= fB*fB >= 0,
        // so the square root is real.
        if (fSqrLen <= fSqrRadius)
        {
            fB = this.direction.dot(OC);
            fC = fSqrRadius - fSqrLen + fB * fB;

            float fT = (float) Math.sqrt(fC) - fB;

            intersection.set(this.direction).mul(fT).add(this.origin);

            return +1;
        }

        fB = this.direction.dot(OC);

        // Outside the sphere and heading away from its centre, there is no hit.
        if (fB >= 0)
            return 0;

        fA = fSqrLen - fSqrRadius;
        fC = fB * fB - fA;

        if (fC < 0)
            return 0;
        else if (fC >= 0.0001f)
        {
            // nearer of the two roots; both are positive since fB < 0 and fA > 0
            float fT = -fB - (float) Math.sqrt(fC);

            intersection.set(this.direction).mul(fT).add(this.origin);

            return 2;
        }

        // A discriminant below 0.0001 is treated as tangent, giving the single point at -fB.
        intersection.set(this.direction).mul(-fB).add(this.origin);

        return 1;
    }
}
