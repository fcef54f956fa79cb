/*
 * Provides 16.16 fixed-point routines, where 0x10000 means 1.0, that rescale velocity vectors and
 * update paired state values after contacts. solveContact and separationFor build on approachTo,
 * dampen, clampStep and reciprocalApprox. resolveBody splits a vector into parts along and across
 * a given direction and rebuilds it. integrateVelocity moves one vector's component toward a
 * target into another vector. Static scratch arrays hold intermediate vectors, so calls must not
 * overlap, for example from two threads.
 */
package app.game;

final class FixedMath {
    private static int SCALE = 0x19000;
    /**
     * 2^32 / 0x19000 = 41943, the 16.16 reciprocal of SCALE (0.64).
     */
    private static int INV_SCALE = (int)(0x100000000L / SCALE);
    public static int RATIO = 52428;
    public static int DAMPING = 26214;

    static int[] tmpPair = new int[2];
    private static int[] axis = new int[2];
    private static int[] delta = new int[2];
    private static int[] normal = new int[2];
    private static int[] tmpA = new int[3];
    private static int[] tmpB = new int[3];
    static int[] scratch = new int[2];

    // 16.16 fixed-point product; the sign is taken from bit 27 of x ^ y
    static int mulFP(int x, int y) {
        return ((x ^ y) & 0x8000000) != 0 ? -(int)((long)-x * y >> 16) : (int)((long)x * y >> 16);
    }

    /**
     * Truncates toward zero: -0x18000 (-1.5) gives -1 where a plain shift would give -2.
     */
    static int toPixel(int x) {
        return x < 0 ? -(-x >> 16) : x >> 16;
    }

    /**
     * Scales by RATIO/65536, about 0.8; DAMPING is about 0.4 in the same way.
     */
    public static int mulRatio(int v) {
        return (int)((long)v * RATIO >> 16);
    }

    /**
     * Returns 0 whenever the scaled value is below 3277, since reciprocalApprox then yields
     * exactly 3276; negative input also gives 0.
     */
    public static int invScaled(int v) {
        int scaled = mulFP(v, 11915);
        int rest = reciprocalApprox(scaled) - 3276;
        if (rest > 0) return rest;
        else return 0;
    }

    public static int approachTo(int current, int target) {
        int d = target - mulRatio(current);
        int dir = (d > 0 ? 1 : (d < 0 ? -1 : 0));
        if (dir == 0) return 0;
        // gap equals 1.25 times d up to rounding, and multiplying by dir below makes it
        // non-negative before reciprocalApprox.
        int gap = mulFP(0x14000, target) - current;
        int s5 = mulFP(gap, 0x4924);
        return reciprocalApprox(mulFP(s5, 1365 * dir));
    }

    /**
     * Negative input returns 0. Otherwise it computes the whole number (x*20 >> 16) + 1 times
     * 3276/65536. Example: x = 0x10000 gives 20 + 1 = 21 and returns 21 * 3276 = 68796.
     */
    private static int reciprocalApprox(int x) {
        if (x < 0) return 0;
        int hi = (int)((long)(x * 20) >> 16);
        hi += 1;
        int r = hi << 16;
        r = (int)((long)r * 3276 >> 16);
        return r;
    }

    /**
     * h plus or minus s0 are the two candidates; the smaller is kept unless it is negative, and
     * then the larger is used. The root adds 2 * dir * 48 * strength to velLen squared, since
     * 3145728 is 48.0.
     */
    public static int separationFor(int velLen, int manifoldRatio, int strength) {
        int target = mulRatio(velLen);
        int delta = manifoldRatio - target;
        int dir = (delta > 0 ? 1 : (delta < 0 ? -1 : 0));
        int inv = 1365 * dir;
        int h = -mulFP(velLen, inv);
        int s1 = (int)((long)velLen * velLen >> 16);
        int eq = (dir << 1) * (int)(3145728L * strength >> 16);
        int sum = s1 + eq;
        int root = FixedMath2.sqrt(sum);
        int s0 = mulFP(root, inv);
        int add = h + s0;
        int sub = h - s0;
        int pick = (add < sub ? add : sub);
        if (pick < 0) pick = (add > sub ? add : sub);
        return reciprocalApprox(pick);
    }

    private static int subtractScaled(int base, int coeff, int scalar) {
        int p = mulFP(scalar, coeff);
        return base - p;
    }

    public static int dampen(int manifold, int radius, int mass, int velocityComp) {
        int fixed = mulRatio(radius);
        int d = manifold - fixed;
        int dir = (d > 0 ? 1 : (d < 0 ? -1 : 0));
        int positive = 5 * dir;
        int force = mulFP(mass, velocityComp);
        int delta = positive * force;
        return manifold - mulFP(delta, DAMPING);
    }

    /**
     * Moves base toward zero by 5 * steps, returning 0 if that would overshoot. Example: base 3.0
     * and steps 0.5 give 0.5; steps 1.0 gives 5.0, which exceeds 3.0, so the result is 0.
     */
    public static int clampStep(int base, int steps) {
        int sign = (base > 0 ? 1 : (base < 0 ? -1 : 0));
        int s0 = sign * mulFP(0x50000, steps);
        if ((s0 < 0 ? -s0 : s0) > (base < 0 ? -base : base)) {
            s0 = 0;
        } else {
            s0 = base - s0;
        }
        return s0;
    }

    /**
     * velDir is normalized in place, and the value returned is used as speed. If result stays
     * under separation, the speed is cut by an extra term, both tile entries are rewritten, output
     * gets the normalized velocity and adj0 + extra is returned. Otherwise separationFor, dampen
     * and clampStep update tile and velDir, output is left unchanged and s is returned.
     */
    public static int solveContact(int[] velDir, int[] tile, int[] output, int separation) {
        int speed = VectorMath.normalize2D(velDir, velDir);
        int current = speed;
        int height = tile[1];
        int corr = approachTo(speed, height);
        int rise = height - mulRatio(speed);
        int sign = (rise > 0 ? 1 : (rise < 0 ? -1 : 0));
        int lifted = speed + mulFP(0x300000, corr) * sign;
        int spread = (lifted + speed) / 2;
        int fp = mulFP(spread, corr);
        // Negative products are floored at 0, so a zero result takes the branch below whenever
        // separation is positive.
        int result = (fp > 0 ? fp : 0);
        int adj0 = approachTo(current, tile[1]);
        int gap = tile[1] - mulRatio(current);
        int sign2 = (gap > 0 ? 1 : (gap < 0 ? -1 : 0));

        if (result < separation) {
            if (result > 0) {
                current = subtractScaled(current, adj0, -sign2 * 0x300000);
            }
            int remaining = separation - result;
            int base = mulFP(current, 11915);
            int sub = (int)((long)current * current >> 16) - 2 * mulFP(0x58000, remaining);
            int inner = mulFP(FixedMath2.sqrt(sub), 11915);
            int sum = base + inner;
            int diff = base - inner;
            int pick = (sum < diff ? sum : diff);
            if (pick < 0) pick = (sum > diff ? sum : diff);
            int extra = reciprocalApprox(pick);
            int scale = subtractScaled(current, extra, 0x58000);
            velDir[0] = mulFP(velDir[0], scale);
            velDir[1] = mulFP(velDir[1], scale);
            tile[1] = mulRatio(scale);
            tile[0] = clampStep(tile[0], adj0 + extra);
            VectorMath.normalize2D(output, velDir);
            return adj0 + extra;
        }

        int s = separationFor(current, tile[1], separation);
        tile[1] = dampen(tile[1], current, s, 0x300000);
        tile[0] = clampStep(tile[0], s);
        int scale = subtractScaled(current, s, -sign2 * 0x300000);
        velDir[0] = mulFP(velDir[0], scale);
        velDir[1] = mulFP(velDir[1], scale);
        return s;
    }

    private static int halfSquare(int x) {
        int h = (int)((long)x * x >> 16);
        return h / 2;
    }

    /**
     * Splits output into a part along masses and a part across it. Half of -dist times the across
     * share is added to the along part, clamped to half the length, and output is rebuilt from
     * both parts. A zero-length output returns dist unchanged. At the end output is rescaled to
     * 0.75 of its original length.
     */
    public static int resolveBody(int dist, int[] output, int[] masses) {
        int len = VectorMath.normalize2D(axis, output);
        int negDist = -dist;
        if (len == 0) return dist;
        int along = mulFP(axis[0], masses[0]) + mulFP(axis[1], masses[1]);
        normal[0] = masses[1];
        normal[1] = -masses[0];
        int across = mulFP(axis[0], normal[0]) + mulFP(axis[1], normal[1]);
        if (across < 0) across = -across;
        int alongAbs = along < 0 ? -along : along;
        int parallel = mulFP(len, alongAbs);
        int perpendicular = mulFP(len, across);
        int push = mulFP(negDist, across);
        // parallel used the absolute value of along, so the sign is restored here and at delta
        // when along is negative.
        if (along < 0) push = -push;
        int halfPush = mulFP(push, 0x8000);
        int limit = len >> 1;
        int newParallel = parallel + (halfPush < -limit ? -limit : halfPush > limit ? limit : halfPush);

        delta[0] = mulFP(masses[0], newParallel);
        delta[1] = mulFP(masses[1], newParallel);
        if (along < 0) {
            delta[0] = -delta[0];
            delta[1] = -delta[1];
        }

        normal[0] = mulFP(normal[0], perpendicular);
        normal[1] = mulFP(normal[1], perpendicular);

        output[0] = normal[0] + delta[0];
        output[1] = normal[1] + delta[1];

        int newLen = FixedMath2.sqrt((int)((long)perpendicular * perpendicular >> 16)
                + (int)((long)newParallel * newParallel >> 16));
        int loss = halfSquare(len) - halfSquare(newLen);
        int vv = (int)((long)negDist * negDist >> 16)
                - (int)((long)(5 * (loss < 0 ? -loss : loss)) * INV_SCALE >> 16);
        boolean neg = negDist < 0;
        int sq = FixedMath2.sqrt(vv < 0 ? -vv : vv);
        int ret = neg ? -sq : sq;

        int vNet = (int)(((long)perpendicular << 16) / len);
        if (along < 0) vNet = -vNet;
        int spin = mulFP(parallel, vNet);
        int lift = mulFP(spin, 0x10000);

        int scale = mulFP(len, 49152);
        VectorMath.normalize2D(output, output);
        output[0] = mulFP(output[0], scale);
        output[1] = mulFP(output[1], scale);

        return -(ret + lift);
    }

    /**
     * tmpA becomes the unit direction from cur to target. If velOut points away from or across it
     * (dot <= 0), nothing changes. Otherwise the projection of velOut onto it is added to posOut
     * and removed from velOut.
     */
    public static void integrateVelocity(int[] velOut, int[] posOut, int[] cur, int[] target) {
        tmpA[0] = target[0] - cur[0];
        tmpA[1] = target[1] - cur[1];
        VectorMath.normalize2D(tmpA, tmpA);
        int mag = VectorMath.normalize(tmpB, velOut);
        int dot = mulFP(tmpB[0], tmpA[0]) + mulFP(tmpB[1], tmpA[1]) + mulFP(tmpB[2], tmpA[2]);
        if (dot <= 0) return;
        int scale = mulFP(dot, mag);
        tmpA[0] = mulFP(tmpA[0], scale);
        tmpA[1] = mulFP(tmpA[1], scale);
        posOut[0] += tmpA[0];
        posOut[1] += tmpA[1];
        velOut[0] -= tmpA[0];
        velOut[1] -= tmpA[1];
    }
}
