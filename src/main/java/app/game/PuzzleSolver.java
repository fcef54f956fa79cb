/*
 * Searches for computer shots on a pool table by replaying candidate moves in the shared physics
 * engine and keeping those whose simulated outcome passes each method's test. Candidates enter the
 * moves vector only through addMove, which rates difficulty and score before appending them. Moves
 * come from makeMoveAt via addMovesAt, addNeighborMoves, planPath and applyMoves. orderMoves sorts
 * the vector into orderedMoves, and planPath and applyMoves expand that array into follow-up moves
 * by searching shot power. Each trial writes PoolGame.ballPos and static scratch arrays, then
 * restores the balls and resets physics, so trials must run one at a time. Distances and weights
 * are 16.16 fixed point, with 65536 meaning 1.0.
 */
package app.game;

import java.util.Vector;

public final class PuzzleSolver {
    /**
     * Null until orderMoves runs. planPath and applyMoves iterate this array, so it holds the
     * moves vector as of the last orderMoves call, and moves added after that call are not in it.
     */
    private SpriteState[] orderedMoves = null;
    public static final int[][] initialPositions = {{0, -1585471}, {0, -2371903}, {1455819, -1585471}, {-1455819, -1585471}, {727909, -1585471}, {-727909, -1585471}};
    public static final int[][] alternatePositions = {{0, -1585471}, {512579, -1585471}, {-512579, -1585471}, {0, -2098050}};
    static int[] cellBuf = new int[2];
    static int[] tmpTriple = new int[3];
    static int[] tmpPair = new int[2];
    static final int[][] gridOffsets = {{0, 491520}, {327680, 327680}, {491520, 0}, {491520, -327680}, {0, -491520}, {-327680, -327680}, {-491520, 0}, {-327680, -327680}};
    static int[] pivotPoint = new int[2];
    static int[] scratchPoint = new int[2];
    private static int[] edgeTmp = new int[2];
    static int[][] cornerPoints = new int[2][2];
    static int[] cornerIdx = new int[2];
    private static int[] probePos = new int[3];
    private int[] workVec = new int[2];
    /**
     * Each trial copies the cue ball's three coordinates here before startCueShot and writes them
     * back on every exit path. Being static, it is shared by all solver instances.
     */
    private static int[] savedCuePos = new int[3];
    /**
     * Holds the object ball's coordinates from just after the cue's first contact, so the trial
     * can put that ball back before the next power is tried.
     */
    private static int[] savedBallPos = new int[3];
    /**
     * Start and end of the cue's latest step. Their distance is summed into cueTravel, and the
     * segment between them is tested against the target cell or probe lines.
     */
    private static int[] lastPos = new int[3];
    private static int[] pathPos = new int[3];
    /**
     * Passed first to TrackMath.intersectSegments in applyMoves, then checked with isInsideBounds
     * and measured against tmpRow to decide whether the cue path counts as crossing.
     */
    private static int[] pathEnd = new int[3];
    /**
     * Filled by grid.computeOffset for the next ball and next pocket in applyMoves. It is the
     * centre point for both the path-crossing test and the final resting-distance test.
     */
    private static int[] tmpRow = new int[2];
    /**
     * Holds grid.getHigh and getLow for the next ball and pocket. Each entry is fed to sineLookup
     * to build a probe direction, and both together bound the angle passed to SlotMap.inRange.
     */
    private static int[] anchor = new int[2];
    /**
     * Rectangle of the cell last passed to setCellBounds. planPath's segment test reads it, so
     * setCellBounds must run for the chosen cell before the trials.
     */
    private static int[] cellMin = new int[2];
    private static int[] cellMax = new int[2];
    /**
     * Set only by setCellCenter. planPath reads it both when costing each cell and when measuring
     * how far the cue came to rest from the chosen cell.
     */
    private static int[] cellCenter = new int[2];
    /**
     * Plain integer unit directions, not 16.16, used as edge directions for TrackMath.lineParam.
     * cellMin is paired with north and east and cellMax with south and west, so the four calls
     * cover the cell's four sides.
     */
    private static int[] dirNorth = {0, 1};
    private static int[] dirSouth = {0, -1};
    private static int[] dirWest = {-1, 0};
    private static int[] dirEast = {1, 0};
    // cost of each of the 3x6 table cells
    private static int[] cellCosts = new int[18];
    /**
     * Lowest cellCosts value found at a cue rest spot outside the target cell during the current
     * move's power search. Integer.MAX_VALUE means no trial has ended that way yet.
     */
    private static int bestCost;
    /**
     * Power of the trial that produced bestCost. planPath falls back to it when the search ends
     * without any trial resting in the target cell.
     */
    private static int bestPower;
    /**
     * Candidate list filled only by addMove. The Vector starts with capacity 3 and grows by 3.
     */
    Vector moves = new Vector(3, 3);
    /**
     * Copy of grid rebuilt for each ordered move in applyMoves, with that move's object ball
     * cleared from mask before findNearest is called on it.
     */
    private SlotMap scratchMap = new SlotMap();
    /**
     * Ball index that earns a flat 10.0 score bonus in addMove when it is the move's objectBall.
     * The value -1 disables the bonus.
     */
    int plannedBall = -1;
    /**
     * Must be assigned before any search, since every cost, aim and blocking test reads positions
     * and masks from it. Nothing in this class assigns it.
     */
    SlotMap grid;
    /**
     * Must be assigned before any search, because every trial resets it, starts a cue shot on it
     * and steps balls through it.
     */
    PoolGame physics;
    /**
     * leaveCost is clamped to maxCost minus 10.0. With the default of 100.0 the cap is 90.0, which
     * is 5898240 raw.
     */
    public static int maxCost = 6553600;
    public static int minCostStep = 655360;
    /**
     * Step, in power units of 1/28, by which the searches move a bound after a failed trial. With
     * 2, validateMove tries 4, 6 and so on below its top power.
     */
    public static int depthStep = 2;
    /**
     * How many balls with at least one pocket slot applyMoves expands per ordered move. At 1, only
     * the first such ball gets follow-ups.
     */
    public static int searchBudget = 1;
    public static boolean randomPick = false;

    /**
     * Selection-sorts moves by descending score into orderedMoves, marking taken indices in one
     * int bitmask, so indices must stay within 0 to 31. Because the comparison is strictly
     * greater-than, the earlier of two equal scores is placed first.
     */
    void orderMoves() {
        this.orderedMoves = new SpriteState[this.moves.size()];
        int used = 0;
        for (int n = 0; n < this.moves.size(); n++) {
            int bestScore = -2147483647;
            int bestIdx = -1;
            for (int j = 0; j < this.moves.size(); j++) {
                SpriteState cand;
                if ((used & (1 << j)) == 0 && (cand = (SpriteState) this.moves.elementAt(j)).score > bestScore) {
                    bestIdx = j;
                    bestScore = cand.score;
                }
            }
            used |= 1 << bestIdx;
            this.orderedMoves[n] = (SpriteState) this.moves.elementAt(bestIdx);
        }
    }

    /**
     * Picks the cheapest of the 18 cells. Then, for each ordered move, it searches shot power for
     * a cue path that rests in or crosses that cell, and adds a copy with nextBall 0 for each
     * success. startMask selects the balls whose closeness raises a cell's cost.
     */
    void planPath(int startMask) {
        orderMoves();
        int mask = startMask;
        PuzzleSolver solver = this;
        int bestPos = -1;
        int bestValue = Integer.MAX_VALUE;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                int pos = col + (row * 3);
                int curMask = mask;
                int idx = -1;
                int total = 0;
                setCellCenter(col, row);
                while ((idx = FixedMath2.nextSetBit(curMask, idx)) != -1) {
                    int[] p;
                    // Nearness fraction in 16.16 is (6341884 - distance) / 6341884. A ball at the
                    // cell centre gives 1.0, one 6341884 away gives 0, and anything farther goes
                    // negative.
                    int dist = (int) (((long) (6341884 - FixedMath2.sqrt((int) ((long) ((p = solver.grid.positions[idx])[0] - cellCenter[0]) * (p[0] - cellCenter[0]) >> 16) + (int) ((long) (p[1] - cellCenter[1]) * (p[1] - cellCenter[1]) >> 16))) << 16) / 6341884L);
                    // Adds 5.0 times the nearness fraction. For example, a ball half of 6341884
                    // away gives fraction 0.5 and adds 2.5, which is 163840 raw.
                    total += ((327680 ^ dist) & 134217728) != 0 ? -(int) (-327680L * dist >> 16) : (int) (327680L * dist >> 16);
                    int slots = solver.grid.getFlags(idx);
                    int slot = -1;
                    while ((slot = FixedMath2.nextSetBit(slots, slot)) != -1) {
                        // For each pocket slot of the ball whose hitTest passes at the cell
                        // centre, up to 10.0 more is added, scaled by nearness over 6291456. A
                        // cell close to such a ball costs more.
                        if (solver.grid.hitTest(cellCenter, idx, slot)) {
                            int near = (int) (((long) (6291456 - FixedMath2.sqrt((int) ((long) (cellCenter[0] - p[0]) * (cellCenter[0] - p[0]) >> 16) + (int) ((long) (cellCenter[1] - p[1]) * (cellCenter[1] - p[1]) >> 16))) << 16) / 6291456L);
                            total += ((655360 ^ near) & 134217728) != 0 ? -(int) (-655360L * near >> 16) : (int) (655360L * near >> 16);
                        }
                    }
                }
                int finalCost = total;
                setCellBounds(pos);
                cellCosts[pos] = finalCost;
                // Columns form the outer loop and rows the inner, with pos = col + row * 3. The
                // strict less-than gives ties to the lowest column and then the lowest row.
                if (finalCost < bestValue) {
                    bestPos = pos;
                    bestValue = finalCost;
                }
            }
        }
        int startPos = bestPos;
        // Later reads of cellMin and cellMax must see the chosen cell, not the last cell costed in
        // the loop.
        setCellBounds(bestPos);
        for (int i = 0; i < this.orderedMoves.length; i++) {
            SpriteState move = this.orderedMoves[i];
            SpriteState copy = move.copy();
            PuzzleSolver solver2 = this;
            int pos = startPos;
            // Bounds and centre are set again for every move so each search targets the same
            // chosen cell.
            setCellBounds(pos);
            setCellCenter(pos % 3, pos / 3);
            // Reset per move, so a fallback leave found for one move never carries over to the
            // next.
            bestCost = Integer.MAX_VALUE;
            bestPower = -1;
            int hi = 22;
            // Converts the move's 16.16 power to integer units of 1/28 by multiplying by 28.0 and
            // dropping the fraction. Power 0.5 (32768) gives lo 14, and normalizeScale(14) returns
            // 32768 again. The search then runs between lo and hi 22.
            int lo = (((1835008 ^ copy.power) & 134217728) != 0 ? -(int) (-1835008L * copy.power >> 16) : (int) (1835008L * copy.power >> 16)) >> 16;
            copy.power = normalizeScale(lo);
            copy.spinY = 0;
            // The first trial uses the move's own power.
            int mid = lo;
            int prevMid = 0;
            int found;
            // binary search on the shot power
            while (true) {
                copy.power = normalizeScale(mid);
                solver2.physics.resetPhysics();
                // Aim direction runs from the cue ball's current position to aimPoint and is
                // normalised to unit length before startCueShot.
                solver2.workVec[0] = copy.aimPoint[0] - PoolGame.ballPos[0][0];
                solver2.workVec[1] = copy.aimPoint[1] - PoolGame.ballPos[0][1];
                VectorMath.normalize2D(solver2.workVec, solver2.workVec);
                savedCuePos[0] = PoolGame.ballPos[0][0];
                savedCuePos[1] = PoolGame.ballPos[0][1];
                savedCuePos[2] = PoolGame.ballPos[0][2];
                solver2.physics.startCueShot(solver2.workVec, copy.power, copy.spinX, copy.spinY);
                int firstHit;
                // Steps the cue until stepBall returns something other than -1 or -3. That value
                // is compared with objectBall as the first ball struck.
                for (firstHit = -1; firstHit == -1 || firstHit == -3; firstHit = solver2.physics.stepBall(0, false)) {
                }
                int result;
                trial: {
                    // Only a trial whose first contact is the move's objectBall is followed
                    // further. Any other result rewinds the cue and yields 3, which raises lo.
                    if (firstHit == copy.objectBall) {
                        savedBallPos[0] = PoolGame.ballPos[copy.objectBall][0];
                        savedBallPos[1] = PoolGame.ballPos[copy.objectBall][1];
                        savedBallPos[2] = PoolGame.ballPos[copy.objectBall][2];
                        lastPos[0] = PoolGame.ballPos[0][0];
                        lastPos[1] = PoolGame.ballPos[0][1];
                        lastPos[2] = PoolGame.ballPos[0][2];
                        int sumDist = 0;
                        int pocketMask = 0;
                        int stripState = 0;
                        int ballMove;
                        do {
                            ballMove = solver2.physics.stepBall(0, false);
                            pathPos[0] = PoolGame.ballPos[0][0];
                            pathPos[1] = PoolGame.ballPos[0][1];
                            pathPos[2] = PoolGame.ballPos[0][2];
                            // Cue out of play ends the trial as 4 after both balls are put back.
                            // Outcome 4 lowers hi, so later trials use less power.
                            if (PoolGame.isOutOfPlay(0)) {
                                PoolGame.ballPos[copy.objectBall][0] = savedBallPos[0];
                                PoolGame.ballPos[copy.objectBall][1] = savedBallPos[1];
                                PoolGame.ballPos[copy.objectBall][2] = savedBallPos[2];
                                PoolGame.ballPos[0][0] = savedCuePos[0];
                                PoolGame.ballPos[0][1] = savedCuePos[1];
                                PoolGame.ballPos[0][2] = savedCuePos[2];
                                solver2.physics.resetPhysics();
                                result = 4;
                                break trial;
                            }
                            // Sets flag 0 when the cue passes within 7.5 of its sector point on
                            // both axes. addMove charges 30.0 difficulty for that flag.
                            if (solver2.isNear(0, PoolGame.ballPos[0])) {
                                copy.setFlag(0);
                            }
                            // cueTravel adds up the length of each step, so it measures the path
                            // walked rather than the straight distance from start to rest.
                            sumDist += FixedMath2.sqrt((int) ((long) (pathPos[0] - lastPos[0]) * (pathPos[0] - lastPos[0]) >> 16) + (int) ((long) (pathPos[1] - lastPos[1]) * (pathPos[1] - lastPos[1]) >> 16));
                            // Positive stepBall results are recorded as bits in ballsHitMask.
                            // addMove adds 5.0 difficulty for any bit and 5.0 more when two or
                            // more are set.
                            if (ballMove > 0) {
                                pocketMask |= 1 << ballMove;
                            }
                            if (stripState == 0) {
                                int[] last = lastPos;
                                int[] cur = pathPos;
                                int[] other = last;
                                int hitFlag;
                                // Cheap bounding test first: the segment's x range and y range
                                // must both overlap the cell before the four edge intersections
                                // are tried.
                                if ((other[0] >= cellMin[0] || cur[0] >= cellMin[0]) && (other[0] < cellMax[0] || cur[0] < cellMax[0]) && (other[1] >= cellMin[1] || cur[1] >= cellMin[1]) && (other[1] < cellMax[1] || cur[1] < cellMax[1])) {
                                    solver2.workVec[0] = cur[0] - other[0];
                                    solver2.workVec[1] = cur[1] - other[1];
                                    VectorMath.normalize2D(solver2.workVec, solver2.workVec);
                                    int t1;
                                    // A result in [0, 1572864) from any of the four lineParam
                                    // calls, 1572864 being the cell side, marks the trial as 2 and
                                    // stops further edge checks for it.
                                    if ((t1 = TrackMath.lineParam(cellMin, dirNorth, other, solver2.workVec)) >= 0 && t1 < 1572864) {
                                        hitFlag = 1;
                                    } else {
                                        int t2;
                                        if ((t2 = TrackMath.lineParam(cellMin, dirEast, other, solver2.workVec)) >= 0 && t2 < 1572864) {
                                            hitFlag = 1;
                                        } else {
                                            int t3;
                                            if ((t3 = TrackMath.lineParam(cellMax, dirSouth, other, solver2.workVec)) >= 0 && t3 < 1572864) {
                                                hitFlag = 1;
                                            } else {
                                                int t4;
                                                if ((t4 = TrackMath.lineParam(cellMax, dirWest, other, solver2.workVec)) >= 0 && t4 < 1572864) {
                                                    hitFlag = 1;
                                                } else {
                                                    hitFlag = 0;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    hitFlag = 0;
                                }
                                if (hitFlag != 0) {
                                    stripState = 2;
                                }
                            }
                            // The current position becomes the start of the next step's segment.
                            lastPos[0] = pathPos[0];
                            lastPos[1] = pathPos[1];
                            lastPos[2] = pathPos[2];
                        } while (ballMove != -2);
                        copy.cueRestPos[0] = PoolGame.ballPos[0][0];
                        copy.cueRestPos[1] = PoolGame.ballPos[0][1];
                        copy.cueTravel = sumDist;
                        copy.ballsHitMask = pocketMask;
                        int cDist;
                        // A cue resting within 1572864 of the cell centre makes the trial 1,
                        // overriding an earlier crossing result of 2.
                        if ((cDist = FixedMath2.sqrt((int) ((long) (PoolGame.ballPos[0][0] - cellCenter[0]) * (PoolGame.ballPos[0][0] - cellCenter[0]) >> 16) + (int) ((long) (PoolGame.ballPos[0][1] - cellCenter[1]) * (PoolGame.ballPos[0][1] - cellCenter[1]) >> 16))) <= 1572864) {
                            stripState = 1;
                        } else {
                            int[] pp = PoolGame.ballPos[0];
                            // Otherwise the rest spot is mapped to its cell by inverting
                            // setCellBounds and clamping to the 3x6 range. For example, x = 0
                            // gives 1687384 * 65536 / 1572864 = 70307, and 70307 >> 16 is 1, so gx
                            // is 1. That cell's cost becomes the fallback leave if it beats
                            // bestCost.
                            int gx = (int) (((long) (1687384 + pp[0]) << 16) / 1572864L) >> 16;
                            int gy = (int) (((long) (3170942 + pp[1]) << 16) / 1572864L) >> 16;
                            if (gx < 0) {
                                gx = 0;
                            } else if (gx >= 3) {
                                gx = 2;
                            }
                            if (gy < 0) {
                                gy = 0;
                            } else if (gy >= 6) {
                                gy = 5;
                            }
                            int cellVal;
                            if ((cellVal = cellCosts[gx + (gy * 3)]) < bestCost) {
                                bestCost = cellVal;
                                bestPower = copy.power;
                            }
                        }
                        // Both balls are put back and physics is reset, so every trial starts from
                        // the same table.
                        PoolGame.ballPos[0][0] = savedCuePos[0];
                        PoolGame.ballPos[0][1] = savedCuePos[1];
                        PoolGame.ballPos[0][2] = savedCuePos[2];
                        PoolGame.ballPos[copy.objectBall][0] = savedBallPos[0];
                        PoolGame.ballPos[copy.objectBall][1] = savedBallPos[1];
                        PoolGame.ballPos[copy.objectBall][2] = savedBallPos[2];
                        solver2.physics.resetPhysics();
                        result = stripState;
                    } else {
                        PoolGame.ballPos[0][0] = savedCuePos[0];
                        PoolGame.ballPos[0][1] = savedCuePos[1];
                        PoolGame.ballPos[0][2] = savedCuePos[2];
                        solver2.physics.resetPhysics();
                        result = 3;
                    }
                }
                int outcome = result;
                // A rest in the target cell ends the search. leaveCost is taken from bestCost,
                // which stays Integer.MAX_VALUE if no earlier trial rested outside the cell, and
                // the clamp then gives 5898240.
                if (result == 1) {
                    copy.leaveCost = bestCost < 0 ? 0 : bestCost > maxCost - 655360 ? maxCost - 655360 : bestCost;
                    bestPower = copy.power;
                    found = 1;
                    break;
                }
                // Outcomes 0 (rested elsewhere without crossing) and 3 (wrong first ball) raise
                // lo, 4 lowers hi by depthStep, and 2 lowers hi by 1. Example with lo 14, hi 22
                // and depthStep 2: outcome 3 gives lo 16 and mid 19; outcome 2 there gives hi 18
                // and mid 17.
                if (outcome == 0) {
                    lo = mid + depthStep;
                } else if (outcome == 3) {
                    lo = mid + depthStep;
                } else if (outcome == 4) {
                    hi = mid - depthStep;
                } else {
                    hi = mid - 1;
                }
                mid = lo + ((hi - lo) / 2);
                // Result 1 already left the loop, so the search keeps going only while lo is below
                // hi.
                if (outcome != 1 && lo < hi) {
                    continue;
                }
                // With no rest inside the cell, the best fallback leave is kept and its power is
                // raised by 21845 raw units. With no fallback at all, the move gets no follow-up.
                if (bestCost < Integer.MAX_VALUE) {
                    copy.power = bestPower + 21845;
                    copy.leaveCost = bestCost < 0 ? 0 : bestCost > maxCost - 655360 ? maxCost - 655360 : bestCost;
                    found = 1;
                } else {
                    found = 0;
                }
                break;
            }
            if (found != 0) {
                // nextBall 0 makes addMove score the leave by the cue's rest distance to grid
                // position 0.
                copy.nextBall = 0;
                addMove(copy);
            }
        }
    }

    /**
     * For each ball in mask, picks its nearest pocket slot and builds type 5 moves where the cue
     * must first strike a ball from the from set. checkMove then requires that ball to reach the
     * mask ball, which must leave play. Both arguments are bit sets of ball indices, and each
     * candidate must pass validateMove before addMove.
     */
    void addNeighborMoves(int from, int mask) {
        int idx = -1;
        while (true) {
            if ((idx = FixedMath2.nextSetBit(mask, idx)) == -1) {
                break;
            }
            SlotMap gridRef = this.grid;
            int cur = idx;
            int best = -1;
            int bestD = Integer.MAX_VALUE;
            int k = -1;
            int flags = gridRef.getFlags(cur);
            while (true) {
                if ((k = FixedMath2.nextSetBit(flags, k)) == -1) {
                    break;
                }
                int d;
                // Compares squared distances, which picks the same slot as true distance without a
                // square root. Ties keep the lower slot index.
                if ((d = (int) ((long) (TrackMath.flatPoints[k][0] - gridRef.positions[cur][0]) * (TrackMath.flatPoints[k][0] - gridRef.positions[cur][0]) >> 16) + (int) ((long) (TrackMath.flatPoints[k][1] - gridRef.positions[cur][1]) * (TrackMath.flatPoints[k][1] - gridRef.positions[cur][1]) >> 16)) < bestD) {
                    bestD = d;
                    best = k;
                }
            }
            int target = best;
            // computeOffset fills scratchPoint for ball idx and slot target. It is recomputed
            // after each accepted pass because the block below overwrites it in place.
            this.grid.computeOffset(scratchPoint, idx, target, 1);
            int other = -1;
            while (true) {
                if ((other = FixedMath2.nextSetBit(from, other)) == -1) {
                    break;
                } else if (other != idx && this.grid.findNearest(this.grid.positions[other], scratchPoint, idx) == -1) {
                    SlotMap g2 = this.grid;
                    int[] sp = scratchPoint;
                    int oi = other;
                    int[] tmp = sp;
                    // Turns scratchPoint into a spot 2.5 beyond the other ball, on the side away
                    // from the offset point. The unit vector from the offset point to the other
                    // ball is scaled by 2.5 and added to that ball's position.
                    tmp[0] = g2.positions[oi][0] - tmp[0];
                    tmp[1] = g2.positions[oi][1] - tmp[1];
                    VectorMath.normalize2D(tmp, tmp);
                    tmp[0] = g2.positions[oi][0] + (((tmp[0] ^ 163840) & 134217728) != 0 ? -(int) (-tmp[0] * 163840L >> 16) : (int) (tmp[0] * 163840L >> 16));
                    tmp[1] = g2.positions[oi][1] + (((tmp[1] ^ 163840) & 134217728) != 0 ? -(int) (-tmp[1] * 163840L >> 16) : (int) (tmp[1] * 163840L >> 16));
                    // The cue must also reach that spot, with findNearest reporting -1.
                    if (this.grid.findNearest(this.grid.positions[0], scratchPoint, other) == -1) {
                        SpriteState nm = new SpriteState();
                        // shotType 5 counts toward difficulty in addMove, unlike 3, 4 and 6.
                        // spinKind 1 makes computeScore derive spinY from distance and power.
                        nm.shotType = 5;
                        nm.spinY = 0;
                        nm.aimPoint[0] = scratchPoint[0];
                        nm.aimPoint[1] = scratchPoint[1];
                        nm.firstBall = (short) other;
                        nm.objectBall = (short) idx;
                        nm.pocket = (short) target;
                        nm.nextBall = -1;
                        nm.spinKind = 1;
                        if (validateMove(nm)) {
                            addMove(nm);
                        }
                    }
                    this.grid.computeOffset(scratchPoint, idx, target, 1);
                }
            }
        }
    }

    /**
     * Expands each ordered move into follow-ups that also leave the cue placed for a next ball and
     * pocket slot. It tries every spinKind from the move's own value up to 3 and searches power
     * for each. Returns true when at least one follow-up was added. New moves go into moves but
     * not orderedMoves, so they are not expanded again in the same call.
     */
    final boolean applyMoves() {
        boolean changed = false;
        for (int i = 0; i < this.orderedMoves.length; i++) {
            SpriteState mv = this.orderedMoves[i];
            int baseMask = this.grid.mask;
            SlotMap g = this.scratchMap;
            int[][] src = this.grid.positions;
            int row = 0;
            // Refreshes scratchMap's positions from grid for this move and zeroes its validMask
            // and occupiedMask before its mask is set.
            while (row < src.length) {
                g.positions[row][0] = src[row][0];
                g.positions[row][1] = src[row][1];
                row++;
            }
            g.validMask = 0;
            g.occupiedMask = 0;
            int m1 = baseMask & (~(1 << mv.objectBall));
            SlotMap g3 = this.scratchMap;
            int m2 = m1;
            g3.mask = m2;
            // Candidate next balls come from PoolGame.allowedMaskFor applied to activeMask with
            // the object ball removed.
            int freeBalls = PoolGame.allowedMaskFor(PoolGame.activeMask & (~(1 << mv.objectBall)));
            int idx = -1;
            int reach = searchBudget;
            int budget = 3;
            while (true) {
                int prevIdx = idx;
                int curFree = freeBalls;
                int freeBalls2 = FixedMath2.nextSetBit(curFree, prevIdx);
                idx = freeBalls2;
                // reach and budget are checked only here, before each next ball. One ball's slot
                // and spin loops can therefore add more moves than the budget of 3 still allows.
                if (freeBalls2 == -1 || reach <= 0 || budget <= 0) {
                    break;
                }
                // reach drops only for balls with at least one slot, so slotless balls do not use
                // up searchBudget.
                int slotsHere = this.scratchMap.getFlags(idx);
                if (slotsHere != 0) {
                    reach--;
                }
                int slot = -1;
                while (true) {
                    slot = FixedMath2.nextSetBit(slotsHere, slot);
                    if (slot == -1) {
                        break;
                    }
                    int o = mv.spinKind;
                    while (o < 4) {
                        SpriteState mv2 = mv.copy();
                        mv2.nextBall = (short) idx;
                        mv2.nextPocket = (short) slot;
                        mv2.spinKind = (short) o;
                        PuzzleSolver solver = this;
                        // Range here is up to 28 units of 1/28, wider than planPath's 22. The
                        // search starts at the move's own power.
                        int hi = 28;
                        int lo = (((1835008 ^ mv2.power) & 134217728) != 0 ? -(int) (-1835008L * mv2.power >> 16) : (int) (1835008L * mv2.power >> 16)) >> 16;
                        mv2.power = normalizeScale(lo);
                        // spinY is computed once from the starting power and kept through every
                        // trial of this search.
                        mv2.spinY = solver.computeScore(mv2.aimPoint, mv2.power, mv2.spinKind);
                        int mid = lo;
                        int attempt = 0;
                        // anchor and tmpRow depend only on nextBall and nextPocket, so they are
                        // computed once before the trials.
                        anchor[0] = solver.grid.getHigh(mv2.nextBall, mv2.nextPocket);
                        anchor[1] = solver.grid.getLow(mv2.nextBall, mv2.nextPocket);
                        solver.grid.computeOffset(tmpRow, mv2.nextBall, mv2.nextPocket, 1);
                        int found;
                        // binary search on the shot power
                        while (true) {
                            mv2.power = normalizeScale(mid);
                            int[] cellA = tmpRow;
                            int[] cellB = anchor;
                            int[] cellC = cellA;
                            solver.physics.resetPhysics();
                            solver.workVec[0] = mv2.aimPoint[0] - PoolGame.ballPos[0][0];
                            solver.workVec[1] = mv2.aimPoint[1] - PoolGame.ballPos[0][1];
                            VectorMath.normalize2D(solver.workVec, solver.workVec);
                            savedCuePos[0] = PoolGame.ballPos[0][0];
                            savedCuePos[1] = PoolGame.ballPos[0][1];
                            savedCuePos[2] = PoolGame.ballPos[0][2];
                            solver.physics.startCueShot(solver.workVec, mv2.power, mv2.spinX, mv2.spinY);
                            int firstHit = -3;
                            // Unlike planPath, only -3 is skipped here, so a -1 from stepBall is
                            // taken as the first contact and fails the objectBall check.
                            while (firstHit == -3) {
                                firstHit = solver.physics.stepBall(0, false);
                            }
                            int res;
                            trial: {
                                if (firstHit != mv2.objectBall) {
                                    PoolGame.ballPos[0][0] = savedCuePos[0];
                                    PoolGame.ballPos[0][1] = savedCuePos[1];
                                    PoolGame.ballPos[0][2] = savedCuePos[2];
                                    solver.physics.resetPhysics();
                                    res = 3;
                                } else {
                                    savedBallPos[0] = PoolGame.ballPos[mv2.objectBall][0];
                                    savedBallPos[1] = PoolGame.ballPos[mv2.objectBall][1];
                                    savedBallPos[2] = PoolGame.ballPos[mv2.objectBall][2];
                                    // The object ball is stepped until -2 first. The cue is
                                    // followed only when that ball left play; otherwise the trial
                                    // is 4.
                                    int targetStep = solver.physics.stepBall(mv2.objectBall, false);
                                    while (targetStep != -2) {
                                        targetStep = solver.physics.stepBall(mv2.objectBall, false);
                                    }
                                    if (PoolGame.isOutOfPlay(mv2.objectBall)) {
                                        lastPos[0] = PoolGame.ballPos[0][0];
                                        lastPos[1] = PoolGame.ballPos[0][1];
                                        lastPos[2] = PoolGame.ballPos[0][2];
                                        int sumD = 0;
                                        int pMask = 0;
                                        int sState = 0;
                                        int ballMv;
                                        do {
                                            ballMv = solver.physics.stepBall(0, false);
                                            pathPos[0] = PoolGame.ballPos[0][0];
                                            pathPos[1] = PoolGame.ballPos[0][1];
                                            pathPos[2] = PoolGame.ballPos[0][2];
                                            if (PoolGame.isOutOfPlay(0)) {
                                                PoolGame.ballPos[mv2.objectBall][0] = savedBallPos[0];
                                                PoolGame.ballPos[mv2.objectBall][1] = savedBallPos[1];
                                                PoolGame.ballPos[mv2.objectBall][2] = savedBallPos[2];
                                                PoolGame.ballPos[0][0] = savedCuePos[0];
                                                PoolGame.ballPos[0][1] = savedCuePos[1];
                                                PoolGame.ballPos[0][2] = savedCuePos[2];
                                                solver.physics.resetPhysics();
                                                res = 4;
                                                break trial;
                                            }
                                            if (solver.isNear(0, PoolGame.ballPos[0])) {
                                                mv2.setFlag(0);
                                            }
                                            sumD += FixedMath2.sqrt((int) ((long) (pathPos[0] - lastPos[0]) * (pathPos[0] - lastPos[0]) >> 16) + (int) ((long) (pathPos[1] - lastPos[1]) * (pathPos[1] - lastPos[1]) >> 16));
                                            if (ballMv > 0) {
                                                pMask |= 1 << ballMv;
                                                // Touching nextBall during the cue run sets flag 1,
                                                // which costs 10.0 difficulty in addMove.
                                                if (ballMv == mv2.nextBall) {
                                                    mv2.setFlag(1);
                                                }
                                            }
                                            if (sState == 0) {
                                                int[] lastP = lastPos;
                                                int[] newP = pathPos;
                                                int[] cellX = pathEnd;
                                                int[] cellY = cellB;
                                                int[] cellZ = cellC;
                                                int[] curP = newP;
                                                int[] cellW = lastP;
                                                solver.workVec[0] = curP[0] - cellW[0];
                                                solver.workVec[1] = curP[1] - cellW[1];
                                                VectorMath.normalize2D(solver.workVec, solver.workVec);
                                                // Tries up to two probe directions, one per anchor
                                                // angle, each built from sineLookup at the angle and
                                                // at the angle plus 4194304. The first probe that
                                                // passes intersectSegments with pathEnd inside
                                                // bounds ends the scan.
                                                int side = 0;
                                                while (true) {
                                                    int hitSide;
                                                    if (side < 2) {
                                                        int ang = cellY[side];
                                                        int[] wv = solver.workVec;
                                                        int[] nb = cellX;
                                                        int[] wv2 = wv;
                                                        int[] pw = cellW;
                                                        int angle2 = ang;
                                                        int[] cc = cellZ;
                                                        probePos[0] = FixedMath2.sineLookup(angle2);
                                                        probePos[1] = FixedMath2.sineLookup(angle2 + 4194304);
                                                        probePos[2] = 0;
                                                        if (!(TrackMath.intersectSegments(nb, cc, probePos, pw, wv2) && TrackMath.isInsideBounds(nb))) {
                                                            side++;
                                                            continue;
                                                        }
                                                        hitSide = 1;
                                                    } else {
                                                        hitSide = 0;
                                                    }
                                                    int hitDist;
                                                    // A hit counts only when pathEnd lies more than
                                                    // 131072 and less than 3145728 from tmpRow. That
                                                    // marks the trial 2, the only outcome that lowers hi
                                                    // here.
                                                    if (hitSide != 0 && (hitDist = FixedMath2.sqrt((int) ((long) (pathEnd[0] - cellC[0]) * (pathEnd[0] - cellC[0]) >> 16) + (int) ((long) (pathEnd[1] - cellC[1]) * (pathEnd[1] - cellC[1]) >> 16))) < 3145728 && hitDist > 131072) {
                                                        sState = 2;
                                                    }
                                                    break;
                                                }
                                            }
                                            lastPos[0] = pathPos[0];
                                            lastPos[1] = pathPos[1];
                                            lastPos[2] = pathPos[2];
                                        } while (ballMv != -2);
                                        mv2.cueRestPos[0] = PoolGame.ballPos[0][0];
                                        mv2.cueRestPos[1] = PoolGame.ballPos[0][1];
                                        mv2.cueTravel = sumD;
                                        mv2.ballsHitMask = pMask;
                                        solver.workVec[0] = PoolGame.ballPos[0][0] - cellC[0];
                                        solver.workVec[1] = PoolGame.ballPos[0][1] - cellC[1];
                                        int len = VectorMath.normalize2D(solver.workVec, solver.workVec);
                                        int ang3 = TrackMath.angleOf(solver.workVec);
                                        // Outcome 1 needs three things: the cue rests within
                                        // 3145728 of tmpRow, the direction from tmpRow to the cue
                                        // lies within the anchor angles per SlotMap.inRange, and
                                        // scratchMap.findNearest reports -1. It overrides an
                                        // earlier 2.
                                        if (len < 3145728 && SlotMap.inRange(ang3, cellB[0], cellB[1]) && solver.scratchMap.findNearest(mv2.cueRestPos, cellC, mv2.nextBall) == -1) {
                                            sState = 1;
                                        }
                                        PoolGame.ballPos[0][0] = savedCuePos[0];
                                        PoolGame.ballPos[0][1] = savedCuePos[1];
                                        PoolGame.ballPos[0][2] = savedCuePos[2];
                                        PoolGame.ballPos[mv2.objectBall][0] = savedBallPos[0];
                                        PoolGame.ballPos[mv2.objectBall][1] = savedBallPos[1];
                                        PoolGame.ballPos[mv2.objectBall][2] = savedBallPos[2];
                                        solver.physics.resetPhysics();
                                        res = sState;
                                    } else {
                                        // Object ball stayed in play: both balls are rewound and
                                        // the trial reports 4.
                                        PoolGame.ballPos[mv2.objectBall][0] = savedBallPos[0];
                                        PoolGame.ballPos[mv2.objectBall][1] = savedBallPos[1];
                                        PoolGame.ballPos[mv2.objectBall][2] = savedBallPos[2];
                                        PoolGame.ballPos[0][0] = savedCuePos[0];
                                        PoolGame.ballPos[0][1] = savedCuePos[1];
                                        PoolGame.ballPos[0][2] = savedCuePos[2];
                                        solver.physics.resetPhysics();
                                        res = 4;
                                    }
                                }
                            }
                            int outcome = res;
                            if (res == 1) {
                                found = 1;
                                break;
                            }
                            // Here 0, 3 and 4 all raise lo by depthStep and only 2 lowers hi,
                            // unlike planPath where 4 lowers hi. Example with lo 14, hi 28:
                            // outcome 3 gives lo 16 and mid 22; outcome 2 there gives hi 20 and
                            // mid 18.
                            if (outcome == 0) {
                                lo = mid + depthStep;
                            } else if (outcome == 3) {
                                lo = mid + depthStep;
                            } else if (outcome == 4) {
                                lo = mid + depthStep;
                            } else {
                                hi = mid - depthStep;
                            }
                            mid = lo + ((hi - lo) / 2);
                            // outcome is never 1 at this point, so the search stops only when lo
                            // reaches hi, leaving found at 0.
                            if (outcome == 1 || lo >= hi) {
                                found = 0;
                                break;
                            }
                        }
                        if (found != 0) {
                            addMove(mv2);
                            // Each accepted follow-up uses one unit of budget and marks the call
                            // as having changed moves.
                            budget--;
                            changed = true;
                        }
                        o++;
                    }
                }
            }
        }
        return changed;
    }

    public final boolean hasMoves() {
        if (!this.moves.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Rates difficulty, then score, then appends, and always returns true. difficulty is computed
     * only for shot types other than 3, 4 and 6, and stays 0 for those.
     */
    public final boolean addMove(SpriteState mv) {
        mv.difficulty = 0;
        if (mv.shotType != 3 && mv.shotType != 4 && mv.shotType != 6) {
            // Difficulty is a sum of terms in 16.16: 10 times power, 10 times the absolute spinY,
            // 5.0 for any ball hit and 5.0 more for two or more, 50 times cueTravel over 12683768,
            // 30.0 for flag 0 and 10.0 for flag 1.
            mv.difficulty += ((655360 ^ mv.power) & 134217728) != 0 ? -(int) (-655360L * mv.power >> 16) : (int) (655360L * mv.power >> 16);
            mv.difficulty += ((655360 ^ (mv.spinY < 0 ? -mv.spinY : mv.spinY)) & 134217728) != 0 ? -(int) (-655360L * (mv.spinY < 0 ? -mv.spinY : mv.spinY) >> 16) : (int) (655360L * (mv.spinY < 0 ? -mv.spinY : mv.spinY) >> 16);
            if (mv.ballsHitMask != 0) {
                mv.difficulty += 327680;
                if (FixedMath2.bitCount(mv.ballsHitMask) > 1) {
                    mv.difficulty += 327680;
                }
            }
            int frac = (int) (((long) mv.cueTravel << 16) / 12683768L);
            mv.difficulty += ((frac ^ 3276800) & 134217728) != 0 ? -(int) (-frac * 3276800L >> 16) : (int) (frac * 3276800L >> 16);
            if (mv.hasFlag(0)) {
                mv.difficulty += 1966080;
            }
            if (mv.hasFlag(1)) {
                mv.difficulty += 655360;
            }
            // Divides the sum by 120.0 and multiplies by 100, making difficulty a percentage of
            // 120.0. For example, power 0.5 and nothing else gives 5.0, then 2730 raw, then
            // 273000, about 4.17.
            mv.difficulty = (int) (((long) mv.difficulty << 16) / 7864320L);
            mv.difficulty *= 100;
        }
        SlotMap gm = this.grid;
        int fixed = this.plannedBall;
        mv.score = 0;
        if (mv.nextBall != -1) {
            // With a next ball set, the cue rest's nearness to it over 3145728 adds up to 50.0. A
            // rest farther away than 3145728 makes this term negative.
            int frac2 = (int) (((long) (3145728 - FixedMath2.sqrt((int) ((long) (mv.cueRestPos[0] - gm.positions[mv.nextBall][0]) * (mv.cueRestPos[0] - gm.positions[mv.nextBall][0]) >> 16) + (int) ((long) (mv.cueRestPos[1] - gm.positions[mv.nextBall][1]) * (mv.cueRestPos[1] - gm.positions[mv.nextBall][1]) >> 16))) << 16) / 3145728L);
            mv.score += ((3276800 ^ frac2) & 134217728) != 0 ? -(int) (-3276800L * frac2 >> 16) : (int) (3276800L * frac2 >> 16);
        }
        if (fixed != -1 && mv.objectBall == fixed) {
            mv.score += 655360;
        }
        // Shot types 3 and 4 earn 100.0 minus leaveCost, with leaveCost floored at 0. All other
        // types earn a flat 30.0.
        if (mv.shotType == 3 || mv.shotType == 4) {
            mv.leaveCost = 0 > mv.leaveCost ? 0 : mv.leaveCost;
            mv.score += 6553600 - mv.leaveCost;
        } else {
            mv.score += 1966080;
        }
        // The score is finally scaled by (100.0 - difficulty) / 100.0. Continuing the example,
        // frac3 is 62806, so a type 5 move with no next ball scores 1966080 * 62806 >> 16 =
        // 1884180, about 28.75.
        int frac3 = (int) (((long) (6553600 - mv.difficulty) << 16) / 6553600L);
        mv.score = ((mv.score ^ frac3) & 134217728) != 0 ? -(int) ((long) -mv.score * frac3 >> 16) : (int) ((long) mv.score * frac3 >> 16);
        this.moves.addElement(mv);
        return true;
    }

    /**
     * Returns the spinY for a spin kind: -0.75 for kind 2, +0.75 for kind 3, and 0 for kind 0 and
     * any unlisted value. Kind 1 derives it from val and the distance from pt to grid position 0.
     */
    private int computeScore(int[] pt, int val, int kind) {
        int result = 0;
        switch (kind) {
            case 1: {
                int dd = FixedMath2.sqrt((int) ((long) (pt[0] - grid.positions[0][0]) * (pt[0] - grid.positions[0][0]) >> 16) + (int) ((long) (pt[1] - grid.positions[0][1]) * (pt[1] - grid.positions[0][1]) >> 16));
                int scaled = ((val ^ 9830400) & 134217728) != 0 ? -(int) (-val * 9830400L >> 16) : (int) (val * 9830400L >> 16);
                int sc2 = scaled;
                int dd2 = dd;
                int sc3 = scaled;
                int sep = FixedMath.separationFor(scaled, -6553600, dd2);
                int wq;
                int wr;
                int wp;
                // Kind 1 takes sep from FixedMath.separationFor(150 times val, -100.0, distance).
                // It multiplies sep by 240, then by FixedMath.DAMPING, divides by 100.0, negates,
                // and divides by val. A result below -1.0 becomes -0.75, and others pass through.
                // val must be nonzero, because long division by zero throws ArithmeticException.
                if ((result = (int) (((long) (wp = -(int) (((long) (wr = (((wq = ((15728640 ^ sep) & 134217728) != 0 ? -(int) (-15728640L * sep >> 16) : (int) (15728640L * sep >> 16)) ^ FixedMath.DAMPING) & 134217728) != 0 ? -(int) ((long) -wq * FixedMath.DAMPING >> 16) : (int) ((long) wq * FixedMath.DAMPING >> 16)) << 16) / 6553600L)) << 16) / val)) < -65536) {
                    result = -49152;
                }
                break;
            }
            case 2:
                result = -49152;
                break;
            case 3:
                result = 49152;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Places two aim points beside ball idx, each 2.25 from its centre along the two
     * perpendiculars to the line from pt to the ball. It tags them -1.0 and +1.0 in out. Which
     * slot gets the -1.0 point depends on where pt lies relative to the ball.
     */
    void computeEdgeCorners(int[] pt, int idx, int[] out, int[][] outPts) {
        workVec[0] = grid.positions[idx][0] - pt[0];
        workVec[1] = grid.positions[idx][1] - pt[1];
        VectorMath.normalize2D(workVec, workVec);
        workVec[0] = ((workVec[0] ^ 147456) & 134217728) != 0 ? -(int) (-workVec[0] * 147456L >> 16) : (int) (workVec[0] * 147456L >> 16);
        workVec[1] = ((workVec[1] ^ 147456) & 134217728) != 0 ? -(int) (-workVec[1] * 147456L >> 16) : (int) (workVec[1] * 147456L >> 16);
        int[] ref = grid.positions[idx];
        int[] a1 = pt;
        int[] a2 = ref;
        // side is 0 when pt has both a smaller y and a smaller x than the ball, or a y at least as
        // large and a greater x; otherwise it is 1. For example, pt (0,0) with the ball at (10,10)
        // gives side 0.
        int side = (a1[1] < a2[1] ? a1[0] < a2[0] ? 1 : 0 : a1[0] > a2[0] ? 1 : 0) != 0 ? 0 : 1;
        // (-y, x) is the scaled direction turned a quarter turn counterclockwise with x right and
        // y up; (y, -x) below is the opposite perpendicular.
        edgeTmp[0] = -workVec[1];
        edgeTmp[1] = workVec[0];
        edgeTmp[0] = edgeTmp[0] + grid.positions[idx][0];
        edgeTmp[1] = edgeTmp[1] + grid.positions[idx][1];
        outPts[side][0] = edgeTmp[0];
        outPts[side][1] = edgeTmp[1];
        out[side] = -65536;
        int other = 1 - side;
        edgeTmp[0] = workVec[1];
        edgeTmp[1] = -workVec[0];
        edgeTmp[0] = edgeTmp[0] + grid.positions[idx][0];
        edgeTmp[1] = edgeTmp[1] + grid.positions[idx][1];
        outPts[other][0] = edgeTmp[0];
        outPts[other][1] = edgeTmp[1];
        out[other] = 65536;
    }

    /**
     * Tries the two edge points of ball idx in slot order as aim points for a type 3 shot. It
     * returns the first point the cue reaches with findNearest reporting -1 that probeMove also
     * accepts, or null if neither does. The coordinates and tag are copied by value out of the
     * static cornerPoints and cornerIdx arrays.
     */
    SpriteState makeMoveAt(int idx) {
        computeEdgeCorners(grid.positions[0], idx, cornerIdx, cornerPoints);
        for (int k = 0; k < 2; k++) {
            if (grid.findNearest(grid.positions[0], cornerPoints[k], idx) == -1) {
                SpriteState nm;
                (nm = new SpriteState()).aimPoint[0] = cornerPoints[k][0];
                nm.aimPoint[1] = cornerPoints[k][1];
                nm.spinX = cornerIdx[k];
                nm.objectBall = (short) idx;
                nm.pocket = -1;
                nm.nextBall = -1;
                nm.shotType = 3;
                nm.spinKind = 0;
                if (probeMove(nm)) {
                    return nm;
                }
            }
        }
        return null;
    }

    /**
     * The argument is read as a bit set of ball indices, and each ball is tried with makeMoveAt.
     * Balls with no acceptable shot add nothing.
     */
    void addMovesAt(int idx) {
        int k = -1;
        while (true) {
            if ((k = FixedMath2.nextSetBit(idx, k)) == -1) {
                return;
            }
            SpriteState nm;
            if ((nm = makeMoveAt(k)) != null) {
                addMove(nm);
            }
        }
    }

    /**
     * Turns an integer in units of 1/28 into 16.16 as v * 65536 / 28. For example, 28 gives 65536
     * (1.0) and 16 gives 37449. The shift v << 16 happens in int before widening, so v must stay
     * below 32768.
     */
    private static int normalizeScale(int v) {
        return (int) (((long) (v << 16) << 16) / 1835008L);
    }

    /**
     * Simulates a type 3 probe and returns a code: 3 when the first stepping result is -2, and 7
     * when the first ball struck is not objectBall. It returns 10 when the cue and then the object
     * ball both step to -2 without a -1, 4 when simulatePush puts the cue out of play, and
     * otherwise 6. Each return restores the cue and, once struck, the object ball, then resets
     * physics.
     */
    private int evaluateMove(SpriteState mv) {
        boolean isCancel = false;
        this.physics.resetPhysics();
        this.workVec[0] = mv.aimPoint[0] - PoolGame.ballPos[0][0];
        this.workVec[1] = mv.aimPoint[1] - PoolGame.ballPos[0][1];
        VectorMath.normalize2D(this.workVec, this.workVec);
        savedCuePos[0] = PoolGame.ballPos[0][0];
        savedCuePos[1] = PoolGame.ballPos[0][1];
        savedCuePos[2] = PoolGame.ballPos[0][2];
        this.physics.startCueShot(this.workVec, mv.power, mv.spinX, mv.spinY);
        int first;
        for (first = -1; first == -1 || first == -3; first = this.physics.stepBall(0, false)) {
        }
        if (first == -2) {
            PoolGame.ballPos[0][0] = savedCuePos[0];
            PoolGame.ballPos[0][1] = savedCuePos[1];
            PoolGame.ballPos[0][2] = savedCuePos[2];
            this.physics.resetPhysics();
            return 3;
        } else if (first != mv.objectBall) {
            PoolGame.ballPos[0][0] = savedCuePos[0];
            PoolGame.ballPos[0][1] = savedCuePos[1];
            PoolGame.ballPos[0][2] = savedCuePos[2];
            this.physics.resetPhysics();
            return 7;
        } else {
            savedBallPos[0] = PoolGame.ballPos[mv.objectBall][0];
            savedBallPos[1] = PoolGame.ballPos[mv.objectBall][1];
            savedBallPos[2] = PoolGame.ballPos[mv.objectBall][2];
            // A -1 from either stepping loop sets isCancel and skips the rest; if the cue loop
            // sees -1, the object ball is never stepped. Only that cancelled case goes on to
            // simulatePush.
            while (first != -2 && !isCancel) {
                if ((first = this.physics.stepBall(0, false)) == -1) {
                    isCancel = true;
                }
            }
            int second = 0;
            while (second != -2 && !isCancel) {
                if ((second = this.physics.stepBall(mv.objectBall, false)) == -1) {
                    isCancel = true;
                }
            }
            PoolGame.ballPos[mv.objectBall][0] = savedBallPos[0];
            PoolGame.ballPos[mv.objectBall][1] = savedBallPos[1];
            PoolGame.ballPos[mv.objectBall][2] = savedBallPos[2];
            if (!isCancel) {
                PoolGame.ballPos[0][0] = savedCuePos[0];
                PoolGame.ballPos[0][1] = savedCuePos[1];
                PoolGame.ballPos[0][2] = savedCuePos[2];
                this.physics.resetPhysics();
                return 10;
            }
            // simulatePush continues from the cue's current state, which has not been rewound at
            // this point.
            int sim = simulatePush();
            if (sim == 4) {
                PoolGame.ballPos[0][0] = savedCuePos[0];
                PoolGame.ballPos[0][1] = savedCuePos[1];
                PoolGame.ballPos[0][2] = savedCuePos[2];
                this.physics.resetPhysics();
                return 4;
            }
            if (sim == 8) {
                mv.setFlag(0);
            }
            PoolGame.ballPos[0][0] = savedCuePos[0];
            PoolGame.ballPos[0][1] = savedCuePos[1];
            PoolGame.ballPos[0][2] = savedCuePos[2];
            this.physics.resetPhysics();
            return 6;
        }
    }

    /**
     * Simulates a combination shot and returns 5 when four things hold: the cue first strikes
     * firstBall, the cue stays in play through simulatePush, firstBall's next contact is
     * objectBall when the two differ, and objectBall then leaves play. It returns 3 for a wrong
     * first ball and 4 for the other failures. cueRestPos is written even when a later check
     * fails.
     */
    private int checkMove(SpriteState mv) {
        this.physics.resetPhysics();
        this.workVec[0] = mv.aimPoint[0] - PoolGame.ballPos[0][0];
        this.workVec[1] = mv.aimPoint[1] - PoolGame.ballPos[0][1];
        VectorMath.normalize2D(this.workVec, this.workVec);
        savedCuePos[0] = PoolGame.ballPos[0][0];
        savedCuePos[1] = PoolGame.ballPos[0][1];
        savedCuePos[2] = PoolGame.ballPos[0][2];
        this.physics.startCueShot(this.workVec, mv.power, mv.spinX, mv.spinY);
        int first;
        for (first = -1; first == -1 || first == -3; first = this.physics.stepBall(0, false)) {
        }
        if (first != mv.firstBall) {
            PoolGame.ballPos[0][0] = savedCuePos[0];
            PoolGame.ballPos[0][1] = savedCuePos[1];
            PoolGame.ballPos[0][2] = savedCuePos[2];
            this.physics.resetPhysics();
            return 3;
        }
        int sim = simulatePush();
        if (sim == 4) {
            PoolGame.ballPos[0][0] = savedCuePos[0];
            PoolGame.ballPos[0][1] = savedCuePos[1];
            PoolGame.ballPos[0][2] = savedCuePos[2];
            this.physics.resetPhysics();
            return 4;
        }
        if (sim == 8) {
            mv.setFlag(0);
        }
        // The cue is put back at its start before the other balls are stepped, but physics is not
        // reset between these stages.
        mv.cueRestPos[0] = PoolGame.ballPos[0][0];
        mv.cueRestPos[1] = PoolGame.ballPos[0][1];
        PoolGame.ballPos[0][0] = savedCuePos[0];
        PoolGame.ballPos[0][1] = savedCuePos[1];
        PoolGame.ballPos[0][2] = savedCuePos[2];
        if (mv.firstBall != mv.objectBall) {
            int[] sv;
            (sv = new int[3])[0] = PoolGame.ballPos[mv.firstBall][0];
            sv[1] = PoolGame.ballPos[mv.firstBall][1];
            sv[2] = PoolGame.ballPos[mv.firstBall][2];
            int second;
            // firstBall is stepped while -3 comes back, and the first other result must equal
            // objectBall. firstBall's position is restored either way.
            for (second = -3; second == -3; second = this.physics.stepBall(mv.firstBall, false)) {
            }
            PoolGame.ballPos[mv.firstBall][0] = sv[0];
            PoolGame.ballPos[mv.firstBall][1] = sv[1];
            PoolGame.ballPos[mv.firstBall][2] = sv[2];
            if (second != mv.objectBall) {
                this.physics.resetPhysics();
                return 4;
            }
        }
        savedBallPos[0] = PoolGame.ballPos[mv.objectBall][0];
        savedBallPos[1] = PoolGame.ballPos[mv.objectBall][1];
        savedBallPos[2] = PoolGame.ballPos[mv.objectBall][2];
        for (int second2 = 0; second2 != -2; second2 = this.physics.stepBall(mv.objectBall, false)) {
        }
        if (!PoolGame.isOutOfPlay(mv.objectBall)) {
            PoolGame.ballPos[mv.objectBall][0] = savedBallPos[0];
            PoolGame.ballPos[mv.objectBall][1] = savedBallPos[1];
            PoolGame.ballPos[mv.objectBall][2] = savedBallPos[2];
            this.physics.resetPhysics();
            return 4;
        }
        PoolGame.ballPos[mv.objectBall][0] = savedBallPos[0];
        PoolGame.ballPos[mv.objectBall][1] = savedBallPos[1];
        PoolGame.ballPos[mv.objectBall][2] = savedBallPos[2];
        this.physics.resetPhysics();
        return 5;
    }

    /**
     * Accepts a combination move when checkMove returns 5 at the top power and again at some lower
     * power. The top is 28/28, or 21/28 when the ball-to-pocket direction differs from
     * pocketAngles by 2097152 or more. Lower powers are tried from 4 upward in depthStep steps,
     * and the first success stays in mv.power. A move that succeeds only at the top power returns
     * false.
     */
    boolean validateMove(SpriteState mv) {
        this.workVec[0] = this.grid.positions[mv.objectBall][0] - TrackMath.flatPoints[mv.pocket][0];
        this.workVec[1] = this.grid.positions[mv.objectBall][1] - TrackMath.flatPoints[mv.pocket][1];
        VectorMath.normalize2D(this.workVec, this.workVec);
        int angle = TrackMath.angleOf(this.workVec);
        int dist = angle - TrackMath.pocketAngles[mv.pocket] < 0 ? -(angle - TrackMath.pocketAngles[mv.pocket]) : angle - TrackMath.pocketAngles[mv.pocket];
        int hi = 28;
        if (dist >= 2097152) {
            hi = 21;
        }
        int step = 4;
        mv.power = normalizeScale(hi);
        // spinY is derived once at the top power and reused for all lower trials.
        mv.spinY = computeScore(mv.aimPoint, mv.power, mv.spinKind);
        int res = checkMove(mv);
        if (res == 5) {
            int res2;
            // checkMove returns only 3, 4 or 5, so each failing trial raises step by depthStep.
            // With hi 28 and depthStep 2, the powers tried are 4, 6 and so on up to 26, twelve at
            // most.
            do {
                int cur = step;
                mv.power = normalizeScale(cur);
                if ((res2 = checkMove(mv)) == 5) {
                    return true;
                }
                if (res2 == 3) {
                    step = cur + depthStep;
                } else if (res2 == 4) {
                    step = cur + depthStep;
                } else if (res2 == 4) {
                    return false;
                }
            } while (res2 != 1 && step < hi);
        }
        return false;
    }

    /**
     * True when pt is within 7.5 of the sector point on both axes, which is a square test rather
     * than a circle. The sector is chosen from the cue's live position; every call here also
     * passes that position as pt.
     */
    private boolean isNear(int i, int[] pt) {
        int sector = TrackMath.sectorOf(PoolGame.ballPos[0]);
        int dx = pt[0] - TrackMath.flatPoints[sector][0] < 0 ? -(pt[0] - TrackMath.flatPoints[sector][0]) : pt[0] - TrackMath.flatPoints[sector][0];
        int dy = pt[1] - TrackMath.flatPoints[sector][1] < 0 ? -(pt[1] - TrackMath.flatPoints[sector][1]) : pt[1] - TrackMath.flatPoints[sector][1];
        return dx < 491520 && dy < 491520;
    }

    /**
     * Steps the cue at most 100 times, or until stepBall returns -2. Returns 4 as soon as the cue
     * is out of play, 8 if it came near a sector point at any step, and 9 otherwise.
     */
    private int simulatePush() {
        int res = 0;
        int out = 9;
        int budget = 100;
        while (true) {
            if (res == -2) {
                break;
            }
            int cur = budget;
            budget = cur - 1;
            if (cur <= 0) {
                break;
            }
            res = this.physics.stepBall(0, false);
            if (PoolGame.isOutOfPlay(0)) {
                return 4;
            }
            if (isNear(0, PoolGame.ballPos[0])) {
                out = 8;
            }
        }
        return out;
    }

    /**
     * Accepts a type 3 move only if evaluateMove returns 6 at power 16/28 and again at some lower
     * power, starting from 3/28 in depthStep steps. That lower power stays in mv.power. Results 7
     * or 4 end the scan with false, while 3 and 10 move on to the next power. With depthStep 2 it
     * tries 3, 5 and so on up to 15.
     */
    boolean probeMove(SpriteState mv) {
        int step = 3;
        mv.power = normalizeScale(16);
        mv.spinY = 0;
        int first = evaluateMove(mv);
        if (first == 6) {
            int res;
            do {
                int cur = step;
                mv.power = normalizeScale(cur);
                if ((res = evaluateMove(mv)) == 6) {
                    return true;
                }
                if (res == 7) {
                    return false;
                }
                if (res == 3) {
                    step = cur + depthStep;
                } else if (res == 10) {
                    step = cur + depthStep;
                } else if (res == 4) {
                    return false;
                }
            } while (res != 1 && step < 16);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Cell idx, from 0 to 17, is column idx % 3 and row idx / 3, each cell 1572864 wide starting
     * from origin (-1687384, -3170942). For example, idx 4 is column 1, row 1, with min (-114520,
     * -1598078) and max (1458344, -25214).
     */
    private static void setCellBounds(int idx) {
        int col = idx % 3;
        int row = idx / 3;
        cellMin[0] = col * 1572864 - 1687384;
        cellMin[1] = row * 1572864 - 3170942;
        cellMax[0] = cellMin[0] + 1572864;
        cellMax[1] = cellMin[1] + 1572864;
    }

    /**
     * The centre is the cell's minimum corner plus half a cell, 786432, on both axes. For example,
     * column 0, row 0 gives (-900952, -2384510).
     */
    private static void setCellCenter(int col, int row) {
        cellCenter[0] = col * 1572864 - 1687384 + 786432;
        cellCenter[1] = row * 1572864 - 3170942 + 786432;
    }
}
