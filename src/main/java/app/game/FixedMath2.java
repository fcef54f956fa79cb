package app.game;

// All values are fixed-point with 16 fractional bits (1.0 = 0x10000)

public final class FixedMath2 {

    public static int[] sineTable = null;
    public static int[] asinTable = null;

    public static final int sineLookup(int angle) {
        int iAngle = ((int) angle >> 16) & 255;
        int interp = angle & 0xffff;
        return (((sineTable[iAngle] ^ 0x10000 - interp) & 0x8000000) != 0
                ? -(int) ((long) -sineTable[iAngle] * (0x10000 - interp) >> 16)
                : (int) ((long) sineTable[iAngle] * (0x10000 - interp) >> 16))
                + (((sineTable[iAngle + 1] ^ interp) & 0x8000000) != 0
                ? -(int) ((long) -sineTable[iAngle + 1] * interp >> 16)
                : (int) ((long) sineTable[iAngle + 1] * interp >> 16));
    }

    public static final int asinLookup(int angle) {
        boolean tqFlip = false;
        int lsin = 0;
        { // If angle negative, remember to reverse result
            if (angle < 0) {
                angle = -angle;
                tqFlip = true;
            }
        }
        int a, b;
        if (angle < 0xc000) {
            a = (int) (angle * 5592405L >> 16);
            b = 0;
        } else {
            a = (angle - 0xc000) * 768;
            b = 65;
        }
        if (a >= 0xc00000) {
            lsin = 0x400000;
        } else {
            int interp = a < 0 ? -(((-a) >> 16)) : (int) (a >> 16);
            int iAngle = a & 0xffff;
            lsin = (((asinTable[b + interp] ^ 0x10000 - iAngle) & 0x8000000) != 0
                    ? -(int) ((long) -asinTable[b + interp] * (0x10000 - iAngle) >> 16)
                    : (int) ((long) asinTable[b + interp] * (0x10000 - iAngle) >> 16))
                    + (((asinTable[b + interp + 1] ^ iAngle) & 0x8000000) != 0
                    ? -(int) ((long) -asinTable[b + interp + 1] * iAngle >> 16)
                    : (int) ((long) asinTable[b + interp + 1] * iAngle >> 16));
        }
        // Flip result if angle negative
        if (tqFlip) return -lsin;
        else return lsin;
    }

    public static final int acosLookup(int angle) {
        return 0x400000 - asinLookup(angle);
    }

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
        if (pal > 1) return (int) (((long) (int) lval << 16) / pal);
        else if ((int) lval < 0) return -((int) -(int) lval << 16);
        else return (int) lval << 16;
    }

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
        i = i - ((i >> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
        return (((i + (i >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24;
    }

}
