/*
 * Holds a plane as three 16.16 coefficients and an offset; a point p lies on it where coeffs · p
 * equals offset. dot gives a point's signed value against the plane, and intersect gives the
 * distance along a direction to reach it. Both compute 16.16 products in long arithmetic with a
 * shift by 16.
 */
package app.game;

public final class Plane {
    public int[] coeffs;
    public int offset;

    // signed distance of a 16.16 point from the plane
    public final int dot(int[] point) {
        // Each term multiplies in 64 bits and shifts right 16 to stay in 16.16; the other branch
        // multiplies by the negated coefficient and negates the result. The offset is subtracted
        // after the three products are summed.
        return (((this.coeffs[0] ^ point[0]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[0]) * point[0] >> 16)
                : (int)((long)this.coeffs[0] * point[0] >> 16))
                + (((this.coeffs[1] ^ point[1]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[1]) * point[1] >> 16)
                : (int)((long)this.coeffs[1] * point[1] >> 16))
                + (((this.coeffs[2] ^ point[2]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[2]) * point[2] >> 16)
                : (int)((long)this.coeffs[2] * point[2] >> 16))
                - this.offset;
    }

    // 16.16 distance along the direction to the plane, or 0 when the direction is nearly parallel
    public final int intersect(int[] origin, int[] direction) {
        // The plane's coefficients dotted with the direction, in the same 16.16 form as dot but
        // without the offset.
        int denominator = (((this.coeffs[0] ^ direction[0]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[0]) * direction[0] >> 16)
                : (int)((long)this.coeffs[0] * direction[0] >> 16))
                + (((this.coeffs[1] ^ direction[1]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[1]) * direction[1] >> 16)
                : (int)((long)this.coeffs[1] * direction[1] >> 16))
                + (((this.coeffs[2] ^ direction[2]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[2]) * direction[2] >> 16)
                : (int)((long)this.coeffs[2] * direction[2] >> 16));
        // 66 is about 0.001 in 16.16; below that the direction counts as parallel.
        if((denominator < 0 ? -denominator : denominator) < 66) {
            return 0;
        }

        // The origin's signed value, negated; this divided by the denominator is the t for which
        // origin + t * direction lies on the plane.
        int numerator = -((((this.coeffs[0] ^ origin[0]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[0]) * origin[0] >> 16)
                : (int)((long)this.coeffs[0] * origin[0] >> 16))
                + (((this.coeffs[1] ^ origin[1]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[1]) * origin[1] >> 16)
                : (int)((long)this.coeffs[1] * origin[1] >> 16))
                + (((this.coeffs[2] ^ origin[2]) & 0x8000000) != 0 ? -(int)((long)(-this.coeffs[2]) * origin[2] >> 16)
                : (int)((long)this.coeffs[2] * origin[2] >> 16))
                - this.offset);
        // Shifted up 16 before dividing so the quotient stays 16.16. Example: normal (0, 1, 0),
        // offset 0, origin y 2.0 (131072), direction y -1.0 (-65536) give numerator -131072,
        // denominator -65536 and result 131072, which is 2.0. An origin already on the plane also
        // returns 0.
        return (int)(((long)numerator << 16) / denominator);
    }
}
