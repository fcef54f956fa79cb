/*
 * Caches, for 16 ball slots, which of 6 pockets each slot has a clear straight path to, along with
 * an aiming angle window per pocket. update() stores positions and then either drops the whole
 * cache or drops only the slots that a moved ball had blocked. The getters compute a slot lazily,
 * and computeSlot records the blockers in blockedSlots to make that selective drop possible. The
 * static scratch arrays are shared by every instance and overwritten by hitTest, computeSlot and
 * findNearest.
 */
package app.game;

final class SlotMap {
    /**
     * Default window per pocket, in units where 256.0 is a full turn, used within 5.0 of the aim
     * point.
     */
    private static int[][] thresholds = { { 2097152, 10485760 }, { 6291456, 14680064 }, { 14680064, 14680064 }, { 6291456, 18874368 }, { 14680064, 6291456 }, { 14680064, 14680064 } };
    private static int[] scratchVec = new int[2];
    private static int[] scratchPos = new int[2];
    public int[][] positions = new int[16][2];
    public int mask;
    /**
     * Index pocket*16+slot. The start is packed in the high 16 bits and the end in the low 16,
     * each with 8 integer and 8 fractional bits.
     */
    private int[] cells = new int[96];
    /**
     * Slots with at least one open pocket.
     */
    int occupiedMask = 0;
    /**
     * Bit p is set when pocket p is open for the slot.
     */
    private byte[] flags = new byte[16];
    int validMask;
    /**
     * For each ball, the slots whose path to a pocket it blocked.
     */
    private int[] blockedSlots = new int[16];

    public final void update(final int[][] balls, final int updateMask, final int newMask) {
        int i = -1;
        while ((i = FixedMath2.nextSetBit(updateMask, i)) != -1) {
            this.positions[i][0] = balls[i][0];
            this.positions[i][1] = balls[i][1];
        }
        this.mask = newMask;
        // Ball 0 is copied but ignored by both checks. Any other updated ball still present in
        // newMask drops everything; otherwise each updated ball's blocked slots lose their valid
        // and occupied bits.
        if (FixedMath2.bitCount((updateMask & newMask) & 0xFFFFFFFE) > 0) {
            this.occupiedMask = (this.validMask = 0);
        } else {
            int ball = 0;
            while ((ball = FixedMath2.nextSetBit(updateMask, ball)) != -1) {
                int blocked;
                if ((blocked = this.blockedSlots[ball]) > 0) {
                    for (int j = -1; (j = FixedMath2.nextSetBit(blocked, j)) != -1; this.occupiedMask &= ~(1 << j)) {
                        this.validMask &= ~(1 << j);
                    }
                }
            }
            return;
        }
    }

    // Checks whether angle lies in [start, end], wrapping around when start > end
    public static boolean inRange(final int angle, final int start, final int end) {
        // Shifting by 256.0 - start moves start to 0, and the mask drops the fraction and wraps.
        // Example: start 240.0 and end 16.0 make 250.0 become 10.0, which passes against 32.0.
        if (start > end) {
            final int shift = 16777216 - start;
            final int shifted;
            if ((shifted = angle + shift & 0xFF0000) >= 0 && shifted <= end + shift) {
                return true;
            }
        } else if (angle >= start && angle <= end) {
            return true;
        }
        return false;
    }

    public final int getFlags(final int slot) {
        if ((this.validMask & 1 << slot) == 0x0) {
            this.computeSlot(slot);
        }
        return this.flags[slot];
    }

    public final int getHigh(final int slot, final int pocket) {
        if ((this.validMask & 1 << slot) == 0x0) {
            this.computeSlot(slot);
        }
        // The shift puts the 8 stored fractional bits back in place.
        return ((this.cells[(pocket << 4) + slot] >> 16) & 0xFFFF) << 8;
    }

    public final int getLow(final int slot, final int pocket) {
        if ((this.validMask & 1 << slot) == 0x0) {
            this.computeSlot(slot);
        }
        return (this.cells[(pocket << 4) + slot] & 0xFFFF) << 8;
    }

    public final boolean hitTest(final int[] point, final int slot, final int pocket) {
        // Angle from a point 2.5 beyond the slot, on the side away from the pocket, to the given
        // point.
        this.computeOffset(SlotMap.scratchPos, slot, pocket, 1);
        SlotMap.scratchVec[0] = point[0] - SlotMap.scratchPos[0];
        SlotMap.scratchVec[1] = point[1] - SlotMap.scratchPos[1];
        return inRange(TrackMath.angleOf(SlotMap.scratchVec), this.getHigh(slot, pocket), this.getLow(slot, pocket));
    }

    public final void computeSlot(final int slot) {
        if ((this.validMask & 1 << slot) == 0x0) {
            this.flags[slot] = 0;
            final int[] pos = this.positions[slot];
            for (int pocket = 0; pocket < 6; ++pocket) {
                final int[] pocketPos = TrackMath.pocketAimPoints[pocket];
                final int dist;
                // Pockets beyond 84.0 (for pockets 2 and 3) or 96.0 (for the others) are skipped,
                // and their cells are left unchanged.
                if ((dist = FixedMath2.sqrt((int) ((long) (pos[0] - pocketPos[0]) * (pos[0] - pocketPos[0]) >> 16)
                        + (int) ((long) (pos[1] - pocketPos[1]) * (pos[1] - pocketPos[1]) >> 16)))
                        > ((pocket == 2 || pocket == 3) ? 5505024 : 6291456)) {
                    continue;
                }
                SlotMap.scratchVec[0] = pos[0] - pocketPos[0];
                SlotMap.scratchVec[1] = pos[1] - pocketPos[1];
                final int angleOf = TrackMath.angleOf(SlotMap.scratchVec);
                // Pockets 2 and 3 also need the direction within 21.0..107.0 and 149.0..235.0
                // respectively.
                if (pocket == 2 && (angleOf < 1376256 || angleOf > 7012352)) {
                    continue;
                }
                if (pocket == 3 && (angleOf > 15400960 || angleOf < 9764864)) {
                    continue;
                }
                int from = SlotMap.thresholds[pocket][0];
                int to = SlotMap.thresholds[pocket][1];
                // Beyond 5.0 the window centres on that direction with half-width 42.0 plus 22.0
                // times a weight that falls from 1.0 at 5.0 to 0 at 60.0. Example: at 32.5 the
                // weight is 0.5, so the half-width is 53.0. Both ends lose their fraction and
                // wrap.
                if (dist > 327680) {
                    int weight = 0;
                    if (dist <= 3932160) {
                        weight = (int) (((long) (3604480 - (dist - 327680)) << 16) / 3604480L);
                    }
                    final int spread = 2752512 + (((weight ^ 1441792) & 0x8000000) != 0x0 ? -(int) (-weight * 1441792L >> 16) : (int) (weight * 1441792L >> 16));
                    from = (16777216 + angleOf - spread & 0xFF0000);
                    to = (angleOf + spread & 0xFF0000);
                }
                this.cells[(pocket << 4) + slot] = ((((from & 0xFFFF00) >> 8) << 16) | ((to & 0xFFFF00) >> 8));
                this.computeOffset(SlotMap.scratchPos, slot, pocket, 1);
                final int nearest;
                // When a ball is in the way, the blocker remembers this slot so that update() can
                // drop it when that ball moves.
                if ((nearest = this.findNearest(pos, pocketPos, 0)) == -1) {
                    this.flags[slot] |= (byte) (1 << pocket);
                    this.occupiedMask |= 1 << slot;
                } else {
                    this.blockedSlots[nearest] |= 1 << slot;
                }
            }
            // Marked computed even when no pocket was in reach.
            this.validMask |= 1 << slot;
        }
    }

    // Returns the closest ball blocking the path from "from" towards "to", or -1
    public final int findNearest(final int[] from, final int[] to, final int exclude) {
        // Only balls 1 to PoolGame.ballCount-1 that are in mask count. Those not ahead of from, or
        // that PoolGame.rayHitsBall rejects, are skipped, and the nearest under 256.0 wins, with
        // its hit point going to scratchPos.
        SlotMap.scratchVec[0] = to[0] - from[0];
        SlotMap.scratchVec[1] = to[1] - from[1];
        VectorMath.normalize2D(SlotMap.scratchVec, SlotMap.scratchVec);
        final int[][] positions = this.positions;
        final int[] dir = SlotMap.scratchVec;
        final int[] hit = SlotMap.scratchPos;
        final int mask = this.mask;
        int best = -1;
        int bestDist = 16777216;
        for (int i = 1; i < PoolGame.ballCount; ++i) {
            if ((mask & 1 << i) != 0x0) {
                final int[] ballPos = positions[i];
                PoolGame.scratchVec1[0] = ballPos[0] - from[0];
                PoolGame.scratchVec1[1] = ballPos[1] - from[1];
                VectorMath.normalize2D(PoolGame.scratchVec1, PoolGame.scratchVec1);
                int dot;
                if ((dot = (((PoolGame.scratchVec1[0] ^ dir[0]) & 0x8000000) != 0x0 ? -(int) ((long) -PoolGame.scratchVec1[0] * dir[0] >> 16) : (int) ((long) PoolGame.scratchVec1[0] * dir[0] >> 16))
                        + (((PoolGame.scratchVec1[1] ^ dir[1]) & 0x8000000) != 0x0 ? -(int) ((long) -PoolGame.scratchVec1[1] * dir[1] >> 16) : (int) ((long) PoolGame.scratchVec1[1] * dir[1] >> 16))) <= 0
                        || !PoolGame.rayHitsBall(PoolGame.scratchVec2, from, dir, ballPos)) {
                    continue;
                }
                final int dist;
                if ((dist = FixedMath2.sqrt((int) ((long) (from[0] - ballPos[0]) * (from[0] - ballPos[0]) >> 16)
                        + (int) ((long) (from[1] - ballPos[1]) * (from[1] - ballPos[1]) >> 16))) >= bestDist) {
                    continue;
                }
                bestDist = dist;
                best = i;
                hit[0] = PoolGame.scratchVec2[0];
                hit[1] = PoolGame.scratchVec2[1];
            }
        }
        return (best == exclude || best == -1) ? -1 : best;
    }

    public final void computeOffset(final int[] out, final int slot, final int pocket, final int scale) {
        // Example: slot (10.0, 0), aim point (0, 0) and scale 1 give (12.5, 0).
        out[0] = this.positions[slot][0] - TrackMath.pocketAimPoints[pocket][0];
        out[1] = this.positions[slot][1] - TrackMath.pocketAimPoints[pocket][1];
        VectorMath.normalize2D(out, out);
        out[0] = this.positions[slot][0] + (((out[0] ^ 163840 * scale) & 0x8000000) != 0x0 ? -(int) ((long) -out[0] * (163840 * scale) >> 16) : (int) ((long) out[0] * (163840 * scale) >> 16));
        out[1] = this.positions[slot][1] + (((out[1] ^ 163840 * scale) & 0x8000000) != 0x0 ? -(int) ((long) -out[1] * (163840 * scale) >> 16) : (int) ((long) out[1] * (163840 * scale) >> 16));
    }
}
