/*
 * Fixed-point helpers with no instance state. sineLookup and asinLookup interpolate linearly
 * between neighbouring entries of two static tables, which start null and must be assigned before
 * either lookup or acosLookup is called. sqrt finds a root bit by bit, and parseFixed converts
 * decimal text. The bit helpers scan or count the bits of a 32-bit mask, as SlotMap does when it
 * walks ball masks.
 */
package app.game;

// All values are fixed-point with 16 fractional bits (1.0 = 0x10000)

public final class FixedMath2 {

    public static int[] sineTable = null;
    public static int[] asinTable = null;

    /**
     * Only the integer part modulo 256 picks the entry, so 256.0 is a full turn, and index+1 is
     * read. Each product is taken as a long and shifted back 16 bits, on the negated factor when
     * the tested XOR bit is set, so the shift truncates toward zero. Example: angle 3.5 gives
     * index 3 and interp 0x8000, which is the mean of entries 3 and 4.
     */
    public static final int sineLookup(int angle) {
        int iAngle = (angle >> 16) & 255;
        int interp = angle & 0xffff;
        return (((sineTable[iAngle] ^ 0x10000 - interp) & 0x8000000) != 0
                ? -(int) ((long) -sineTable[iAngle] * (0x10000 - interp) >> 16)
                : (int) ((long) sineTable[iAngle] * (0x10000 - interp) >> 16))
                + (((sineTable[iAngle + 1] ^ interp) & 0x8000000) != 0
                ? -(int) ((long) -sineTable[iAngle + 1] * interp >> 16)
                : (int) ((long) sineTable[iAngle + 1] * interp >> 16));
    }

    public static final int asinLookup(int sine) {
        boolean negative = false;
        int angle = 0;
        // If sine negative, remember to reverse result
        if (sine < 0) {
            sine = -sine;
            negative = true;
        }
        int scaled, segmentBase;
        // Below 0.75 the input is stretched so that the integer part of scaled runs from 0 to 64;
        // for example, 0.375 gives 2097151, which is index 31 with fraction 0xFFFF. From 0.75 up,
        // the rest is stretched 768 times onto entries from 65, so 1.0 reaches 0xc00000 exactly.
        if (sine < 0xc000) {
            scaled = (int) (sine * 5592405L >> 16);
            segmentBase = 0;
        } else {
            scaled = (sine - 0xc000) * 768;
            segmentBase = 65;
        }
        // Saturates at 64.0, a quarter of the 256.0 turn.
        if (scaled >= 0xc00000) {
            angle = 0x400000;
        } else {
            int index = scaled < 0 ? -(((-scaled) >> 16)) : scaled >> 16;
            int fraction = scaled & 0xffff;
            angle = (((asinTable[segmentBase + index] ^ 0x10000 - fraction) & 0x8000000) != 0
                    ? -(int) ((long) -asinTable[segmentBase + index] * (0x10000 - fraction) >> 16)
                    : (int) ((long) asinTable[segmentBase + index] * (0x10000 - fraction) >> 16))
                    + (((asinTable[segmentBase + index + 1] ^ fraction) & 0x8000000) != 0
                    ? -(int) ((long) -asinTable[segmentBase + index + 1] * fraction >> 16)
                    : (int) ((long) asinTable[segmentBase + index + 1] * fraction >> 16));
        }
        // Flip result if sine negative
        if (negative) return -angle;
        else return angle;
    }

    public static final int acosLookup(int cosine) {
        return 0x400000 - asinLookup(cosine);
    }

    /**
     * Restoring root: t is (q+v)^2 - q^2, so v joins q when the larger square still fits in the
     * remainder r. v is halved until it reaches zero, starting from the input itself, or from 1.0
     * for smaller inputs.
     */
    public static final int sqrt(int i) {
        int v, q, r;
        v = (i > 0x10000) ? i : 0x10000;
        r = i;
        q = 0;
        do {
            long t;
            if ((t = (long) v * ((q << 1) + v) >> 16) <= r) {
                r -= t;
                q += v;
            }
            v >>= 1;
        } while (v != 0);
        return q;
    }

    /**
     * Every digit is accumulated and a '-' anywhere negates, while other characters are skipped.
     * After a '.', pal becomes 10 to the power of the number of following digits. Example: "1.25"
     * gives lval 125 and pal 100, and (125 << 16) / 100 = 81920.
     */
    public static final int parseFixed(String str) {
        long lval = 0;
        int pal = 0;
        boolean neg = false;
        // Collect the digits; after a '.' pal counts the fractional divisor
        for (int i = 0; i < str.length(); i++) {
            char vchar = str.charAt(i);
            if (vchar == '.') pal = 1;
            else if (vchar == '-') neg = true;
            else if (vchar >= '0' && vchar <= '9') {
                lval *= 10;
                pal *= 10;
                lval += vchar - 0x30;
            }
        }
        if (neg) lval = -lval;
        // pal is 0 with no point and 1 when no digit follows it, so both of those cases take the
        // integer branches.
        if (pal > 1) return (int) (((long) (int) lval << 16) / pal);
        else if ((int) lval < 0) return -(-(int) lval << 16);
        else return (int) lval << 16;
    }

    /**
     * Writes all 32 bits, highest first, with a space after every eight, including a trailing
     * space.
     */
    public static String toBinaryString(int n, int width) {
        String s = "";
        for (int i = 31; i >= 0; i--) {
            if ((n & 1 << i) != 0) s = s.concat("1");
            else s = s.concat("0");
            if ((i & 7) == 0)
                s = s.concat(" ");
        }
        return s;
    }

    // Find next set bit in i after bit bi
    public static int nextSetBit(int i, int bi) {
        // Returns the lowest set bit strictly above bi, or -1; bi -1 starts at bit 0. Empty
        // nibbles are skipped whole. Example: i 0xA0 with bi 5 starts at bit 6 and returns 7.
        if (i == 0 || bi == 31)
            return -1;
        bi++;
        int wi = bi >> 2;
        for (int tbi, j = wi; j < 8; j++) {
            if ((i & 0xf << (j << 2)) != 0) {
                for (tbi = ((wi == j) ? (bi & 3) : 0); tbi < 4; tbi++) {
                    if ((i & (1 << (tbi + (j << 2)))) != 0) {
                        return (tbi + (j << 2));
                    }
                }
            }
        }
        return -1;
    }

    // Find previous set bit in i
    public static int previousSetBit(int i, int bi) {
        // Mirrors nextSetBit downward, returning the highest set bit strictly below bi, while bi
        // -1 includes bit 31. Example: i 0xA0 with bi 7 returns 5.
        if (i == 0 || bi == 0) // degenerate cases
            return -1;
        if (bi == -1) // Start from topmost bit
            bi = 31;
        else
            bi--;
        int wi = bi >> 2;
        for (int tbi, j = wi; j >= 0; j--) {
            if ((i & 0xf << (j << 2)) != 0) {
                for (tbi = ((wi == j) ? (bi & 3) : 3); tbi >= 0; tbi--) {
                    if ((i & (1 << (tbi + (j << 2)))) != 0) {
                        return (tbi + (j << 2));
                    }
                }
            }
        }
        return -1;
    }

    // Number of set bits in i
    public static int bitCount(int i) {
        // Pairs and then nibbles hold partial counts, and the multiply sums the four byte counts
        // into the top byte.
        i = i - ((i >> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
        return (((i + (i >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24;
    }

}
