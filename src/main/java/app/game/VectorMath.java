/*
 * Normalizes 3D and 2D vectors and measures 2D length in 16.16 fixed point, where 65536 is 1.0.
 * Each method sums the squared components as fixed-point products in a long, then picks a range. A
 * sum near zero returns 0. Small sums are scaled up by 32 per component and large ones down by
 * 256, so the square root runs on a value that fits an int, and the scale is shifted back out of
 * the returned length. Normalizing multiplies each component by a fixed-point reciprocal of that
 * length.
 */
package app.game;

/**
 * Fixed-point (16.16) vector helpers.
 */
public final class VectorMath {
    public static final int normalize(int[] out, int[] vector) {
        // Each product is shifted right 16 to stay in 16.16, and the long keeps it from
        // overflowing before the shift.
        long squaredLength = ((long) vector[0] * vector[0] >> 16) + ((long) vector[1] * vector[1] >> 16)
                + ((long) vector[2] * vector[2] >> 16);
        // At or below 16 raw units the length counts as zero, so output is zeroed instead of
        // dividing by a near-zero length.
        if (squaredLength <= 16L) {
            out[2] = 0;
            out[1] = 0;
            out[0] = 0;
            return 0;
        }
        // 2097152 is 32.0. Scaling each component by 32 multiplies the sum by 1024, which keeps it
        // below 32768.0, or 2^31 raw, so the int cast holds. For example, (3.0, 4.0, 0) sums to
        // 25.0, scales to 25600.0, roots to 160.0 and returns 160.0>>5 = 5.0.
        if (squaredLength < 2097152L) {
            // Small vector: scale up for precision
            int[] scaled = new int[]{vector[0] < 0 ? -(-vector[0] << 5) : vector[0] << 5,
                    vector[1] < 0 ? -(-vector[1] << 5) : vector[1] << 5,
                    vector[2] < 0 ? -(-vector[2] << 5) : vector[2] << 5};
            int length = FixedMath2.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
                    + ((long) scaled[1] * scaled[1] >> 16) + ((long) scaled[2] * scaled[2] >> 16)));
            // 2^32 / length is 1/length in 16.16, so component * inverse >> 16 divides by the
            // length. Scaled components divided by a scaled length give the same unit vector.
            int inverse = (int) (4294967296L / length);
            out[0] = ((scaled[0] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[0] * inverse >> 16)
                    : (int) ((long) scaled[0] * inverse >> 16);
            out[1] = ((scaled[1] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[1] * inverse >> 16)
                    : (int) ((long) scaled[1] * inverse >> 16);
            out[2] = ((scaled[2] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[2] * inverse >> 16)
                    : (int) ((long) scaled[2] * inverse >> 16);
            // Undoes the factor of 32 so the length is in the input's units.
            return length >> 5;
        }
        // Here the raw sum no longer fits an int for the root. Dividing each component by 256
        // divides the sum by 65536, and negating around the shift truncates toward zero, so both
        // signs scale alike.
        if (squaredLength > 2147483647L) {
            // Large vector: scale down to avoid overflow
            int[] scaled = new int[]{vector[0] < 0 ? -(-vector[0] >> 8) : vector[0] >> 8,
                    vector[1] < 0 ? -(-vector[1] >> 8) : vector[1] >> 8,
                    vector[2] < 0 ? -(-vector[2] >> 8) : vector[2] >> 8};
            int length = FixedMath2.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
                    + ((long) scaled[1] * scaled[1] >> 16) + ((long) scaled[2] * scaled[2] >> 16)));
            int inverse = (int) (4294967296L / length);
            out[0] = ((scaled[0] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[0] * inverse >> 16)
                    : (int) ((long) scaled[0] * inverse >> 16);
            out[1] = ((scaled[1] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[1] * inverse >> 16)
                    : (int) ((long) scaled[1] * inverse >> 16);
            out[2] = ((scaled[2] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[2] * inverse >> 16)
                    : (int) ((long) scaled[2] * inverse >> 16);
            // Multiplies back by 256; detail below 1/256 of each component is lost.
            return length << 8;
        }
        // Middle range: the sum already fits an int, so no scaling is needed.
        int length = FixedMath2.sqrt((int) squaredLength);
        int inverse = (int) (4294967296L / length);
        // out may be the same array as vector, since inverse is computed first and each slot is
        // written only after its own component is read.
        out[0] = ((vector[0] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * inverse >> 16)
                : (int) ((long) vector[0] * inverse >> 16);
        out[1] = ((vector[1] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -vector[1] * inverse >> 16)
                : (int) ((long) vector[1] * inverse >> 16);
        out[2] = ((vector[2] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -vector[2] * inverse >> 16)
                : (int) ((long) vector[2] * inverse >> 16);
        return length;
    }

    /**
     * Length of the x and y components only, using the same three ranges as normalize without
     * producing a direction.
     */
    public static final int magnitude(int[] vector) {
        long squaredLength = ((long) vector[0] * vector[0] >> 16) + ((long) vector[1] * vector[1] >> 16);
        if (squaredLength <= 16L) {
            return 0;
        }
        if (squaredLength < 2097152L) {
            // Small vector: scale up for precision
            int[] scaled = new int[]{vector[0] < 0 ? -(-vector[0] << 5) : vector[0] << 5,
                    vector[1] < 0 ? -(-vector[1] << 5) : vector[1] << 5};
            return FixedMath2.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
                    + ((long) scaled[1] * scaled[1] >> 16))) >> 5;
        }
        if (squaredLength > 2147483647L) {
            // Large vector: scale down to avoid overflow
            int[] scaled = new int[]{vector[0] < 0 ? -(-vector[0] >> 8) : vector[0] >> 8,
                    vector[1] < 0 ? -(-vector[1] >> 8) : vector[1] >> 8};
            return FixedMath2.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
                    + ((long) scaled[1] * scaled[1] >> 16))) << 8;
        }
        return FixedMath2.sqrt((int) squaredLength);
    }

    /**
     * Two-component form of normalize, with the same zero cutoff, scaling ranges and returned
     * length. Only out[0] and out[1] are written.
     */
    public static final int normalize2D(int[] out, int[] vector) {
        long squaredLength = ((long) vector[0] * vector[0] >> 16) + ((long) vector[1] * vector[1] >> 16);
        if (squaredLength <= 16L) {
            out[1] = 0;
            out[0] = 0;
            return 0;
        }
        if (squaredLength < 2097152L) {
            // Small vector: scale up for precision
            int[] scaled = new int[]{vector[0] < 0 ? -(-vector[0] << 5) : vector[0] << 5,
                    vector[1] < 0 ? -(-vector[1] << 5) : vector[1] << 5};
            int length = FixedMath2.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
                    + ((long) scaled[1] * scaled[1] >> 16)));
            int inverse = (int) (4294967296L / length);
            out[0] = ((scaled[0] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[0] * inverse >> 16)
                    : (int) ((long) scaled[0] * inverse >> 16);
            out[1] = ((scaled[1] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[1] * inverse >> 16)
                    : (int) ((long) scaled[1] * inverse >> 16);
            return length >> 5;
        }
        if (squaredLength > 2147483647L) {
            // Large vector: scale down to avoid overflow
            int[] scaled = new int[]{vector[0] < 0 ? -(-vector[0] >> 8) : vector[0] >> 8,
                    vector[1] < 0 ? -(-vector[1] >> 8) : vector[1] >> 8};
            int length = FixedMath2.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
                    + ((long) scaled[1] * scaled[1] >> 16)));
            int inverse = (int) (4294967296L / length);
            out[0] = ((scaled[0] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[0] * inverse >> 16)
                    : (int) ((long) scaled[0] * inverse >> 16);
            out[1] = ((scaled[1] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -scaled[1] * inverse >> 16)
                    : (int) ((long) scaled[1] * inverse >> 16);
            return length << 8;
        }
        int length = FixedMath2.sqrt((int) squaredLength);
        int inverse = (int) (4294967296L / length);
        out[0] = ((vector[0] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * inverse >> 16)
                : (int) ((long) vector[0] * inverse >> 16);
        out[1] = ((vector[1] ^ inverse) & 0x8000000) != 0 ? -(int) ((long) -vector[1] * inverse >> 16)
                : (int) ((long) vector[1] * inverse >> 16);
        return length;
    }
}
