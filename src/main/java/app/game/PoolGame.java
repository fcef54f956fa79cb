/*
 * Simulates a pool table in 16.16 fixed point (65536 is 1.0, and products are shifted right by
 * 16), and applies the match rules and the computer opponent around it. A shot starts in shootCue,
 * called by the player or by placeBallAi's planner; startCueShot then sets ball 0's velocity and
 * spin and resets the per-shot bookkeeping. tick advances all balls in 3276-unit sub-steps while
 * the state is 4 or 6. Once nothing moves, tick calls resetPhysics and then updateShot, which
 * scores the shot, picks a result code and asks CameraData for the next screen; setState(0) then
 * sets up the next shot or hands the turn over. Ball data lives in static arrays and in int
 * bitmasks where bit i stands for ball i and ball 0 is the cue ball, so every instance shares one
 * table. saveState and loadState write and read balls, rules and cue settings in that fixed order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Pool game rules, ball physics and the computer opponent.
public final class PoolGame {
    /**
     * Shared generator behind randomInt. It is static but is replaced and reseeded from the clock
     * by every constructor call, so the last instance built decides the sequence.
     */
    private static IsaacRandom rng;

    /**
     * Slot grid the planner reads. It is refreshed from ballPos after a rack, after each judged
     * shot in turnMode 0 and after readBalls; each refresh passes a mask of the balls whose slots
     * must be recomputed, 65535 meaning all of them.
     */
    private SlotMap layout;

    /**
     * Shot planner for the computer player. The constructor points its grid at layout and its
     * physics at this instance, so placeBallAi can query allowed balls and shot checks through it.
     */
    private static PuzzleSolver planner;

    /**
     * State number driven by setState. Only states 4 and 6 run physics in tick, and only state 0
     * does turn setup; every other state just reaches CameraData.onStateChanged.
     */
    public int state = -1;
    /**
     * The state that was current before the last setState call. This includes state 1 when
     * setState(0) skips straight on to 8.
     */
    public int previousState = -1;
    /**
     * Frame time accumulated since the last setState. The physics in tick waits until this passes
     * shotDelay.
     */
    public int stateTicks;

    // Ball positions (x, y, z).
    public static int[][] ballPos = new int[16][3];

    // Ball velocities (x, y, z).
    public static int[][] ballVel = new int[16][3];

    // Ball spin (side spin, roll).
    public static int[][] ballSpin = new int[16][2];

    // Unit travel direction per ball.
    private static int[][] travelDir = new int[16][2];

    // Balls each ball has recently collided with.
    private static int[] collisionMask = new int[16];

    // Balls touching each ball when the shot starts.
    private static int[] contactMask = new int[16];

    // Number of ball slots.
    public static int ballCount = 16;

    // Bitmask of balls still on the table.
    public static int activeMask = 0;

    // Balls that are sliding rather than rolling.
    private static int spinMask = 0;

    // Bitmask of balls still moving.
    public static int pendingMask = 0;

    // Balls that moved since the layout was last updated.
    private static int pendingFlag = 0;

    // Balls that jumped or touched a cushion after the first contact.
    private static int foulMask = 0;

    /**
     * Which shots the computer plays in turnMode 0: 2 means every shot and 1 means player 1's
     * shots (see updateRules). When it is 0, startTurn keeps player 0 shooting first.
     */
    public static int playMode = 1;

    /**
     * Selects the rules branch. 0 is a scored match with turns, 2 a timed clearance, and 3 and 4
     * are attempts compared with a recorded shot. 5 only shows state 5 after each shot, and 1
     * starts the game in state 9.
     */
    public static int turnMode = 0;

    // Level index for difficulty tuning.
    public static int levelIndex = 1;

    /**
     * Index into playerScore of the shooter. It flips between 0 and 1, or on level 4 cycles
     * through playerCount, skipping players whose score has reached 0.
     */
    public static int currentPlayer = 0;

    /**
     * Ball the computer nominated for its shot, or -1. updateShot compares it with the pocket that
     * ball actually fell into.
     */
    public static int targetBall = -1;

    /**
     * Pocket nominated together with targetBall. A mismatch with targetSlot gives foul 8, and on
     * level 3 it decides whether points count.
     */
    public static int targetPocket = -1;

    // Pocket the target ball fell into.
    private static int targetSlot = -1;

    // Delay before a struck shot starts moving.
    public static int shotDelay = 65536;

    /**
     * Wrap-around bound for nextPlayer and for the level-4 rotation in setState; resetTurn puts it
     * back to 2.
     */
    public static int playerCount = 2;

    /**
     * Written only by updateRules. When true, the shooter is exempt from the first-shot check in
     * updateShot.
     */
    public static boolean computerTurn = false;

    /**
     * Starts true and is cleared by startTurn. While it is true, updateShot does no scoring and
     * only requests state 12, unless state 12 or 16 is already current.
     */
    public static boolean gameOver = true;

    /**
     * Winner index set by updateShot when the result is -5 or -4; startTurn resets it to -1.
     */
    public static int gameWinner = -1;

    // Per-player score totals.
    public static int[] playerScore = new int[8];

    /**
     * Shots judged in the current visit. updateShot increments it, canPlayerShoot reads it, and
     * setState(0) zeroes it on each turn change or rerack.
     */
    public static int shotCount = 0;

    /**
     * Balls scored during the whole turn. Commentary and best-run records read it, and setState(0)
     * clears it only when the turn passes.
     */
    public static int shotPoints = 0;

    // Balls pocketed during the current shot.
    private static int pocketedMask = 0;

    /**
     * allowedMaskFor(activeMask), captured in startCueShot before anything drops. This way the
     * first-ball-hit test in updateShot sees the choice the shooter actually had at the strike.
     */
    private static int allowedMaskCache = 0;

    /**
     * getAllowedMask(), captured at shot start. Pocketed balls inside this mask score and count as
     * legal pots.
     */
    private static int allowedMaskBalls = 0;

    /**
     * Balls whose pocketing sets shotResult to 1, so the turn continues. startCueShot chooses them
     * per level and limits them to balls then on the table.
     */
    private static int cueAllowedMask = 0;

    /**
     * Ball with a special role for the current level, set in startCueShot: 8 on levels 0 and 1, 9
     * on level 2, and 0 otherwise. A value of 0 makes every "cueBallIndex > 0" test false.
     */
    public static int cueBallIndex = 0;

    /**
     * Points a player needs on level 3. Reaching it in a foul-free shot ends the game with result
     * -5.
     */
    public static int targetScore = 20;

    /**
     * Outcome code from updateShot: 0 means nothing counted, 1 a legal pot, 2 a level-4 success,
     * and -1 to -7 fouls and game ends. Each code maps to turn handling in updateShot's switch;
     * setState(0) reads the code and then clears it.
     */
    public static int shotResult = 0;

    /**
     * Foul reason from updateShot, 0 for none. The checks run in a fixed priority, so only the
     * first matching reason is kept, except 7, which overrides any other.
     */
    public static int foulType = 0;

    // First ball the cue ball hit.
    private static int firstBallHit = 0;

    // Pocket of the first ball potted.
    private static int firstPottedPocket = -1;

    /**
     * Last ball in the chain of contacts that started with the cue ball's first hit. Each time
     * that ball hits another, the chain moves on to the new ball; pickCameraBall gives it a bonus.
     */
    private static int firstContact = 0;

    /**
     * Group flag, read together with currentPlayer. Player 0 with true, or player 1 with false, is
     * on balls 1 to 7 (mask 0xFE); the other two combinations are on balls 9 to 15 (0xFE00).
     */
    private static boolean ballOnLegal = false;

    // Set while colours are not yet assigned to the players.
    public static boolean tableOpen = false;

    /**
     * Set by advanceTurn. setState(0) passes play to the next player and clears it.
     */
    public static boolean turnOver = false;

    /**
     * Set by setState(0) after a -2 result. While it is set, updateShot skips the no-hit,
     * wrong-first-ball and first wrong-pot checks. It is cleared at the end of each updateShot, so
     * it covers one shot.
     */
    public static boolean scratched = false;

    public static boolean cueHit = false;

    /**
     * Lets the shooter place the cue ball. placeBallAi searches for a placement spot when this is
     * set (except on level 0), and shootCue clears it.
     */
    public static boolean ballInHand = false;

    /**
     * Visits the shooter still has. advanceTurn ends the turn when it drops to 0, and a -2 foul
     * leaves it at 2 for the incoming player.
     */
    public static int visitsLeft = 0;

    /**
     * When false, an attempt matches on the remaining balls alone, ignoring the first ball hit and
     * the first pocket.
     */
    public static boolean checkFirstHit = true;

    private static int shotTime = 0;

    /**
     * Attempt progress. 0 records the reference shot; 1 is set by setState(0) so the next
     * updateShot judges an attempt. 3 marks a judged attempt and 2 a matching one.
     */
    public static int challengeStage = 0;

    /**
     * activeMask left by the reference shot. A value of 0 means no reference has been recorded
     * yet.
     */
    public static int savedActiveMask = 0;

    /**
     * First ball the cue ball hit in the reference shot.
     */
    public static int savedFirstBall = 0;

    /**
     * Pocket the first ball fell into during the reference shot, or -1.
     */
    private static int savedFirstPocket = -1;

    /**
     * Attempts remaining. updateShot decrements it for each judged attempt and calls endGame(1)
     * when it reaches 0 without a match.
     */
    public static int turnWait = 0;

    /**
     * Cue-ball x and y after the reference shot in turnMode 4, compared with where the attempt
     * leaves the cue ball.
     */
    public static int[] savedPos = new int[2];

    /**
     * Largest distance of the cue ball from savedPos still accepted in turnMode 4. A value of 0 or
     * less skips the position test.
     */
    public static int positionTolerance = 0;

    /**
     * Countdown for turnMode 2. tick decreases it by GameMidlet.frameDelay and floors it at 0;
     * updateShot treats a non-zero value as time left.
     */
    public static int shotTimer = 0;

    /**
     * Rack patterns indexed by level. Each inner array is one row, apex first, listing ball
     * numbers from left to right. Layout 2 uses balls 1 to 9 in rows of 1, 2, 3, 2 and 1, which is
     * why rack drops ballCount to 10 for it; layouts 3 and 4 hold the same 15 balls.
     */
    private static int[][][] rackLayouts = {{{1}, {2, 10}, {9, 8, 4}, {5, 14, 3, 11}, {15, 7, 12, 13, 6}},
            {{1}, {2, 11}, {12, 8, 3}, {7, 10, 4, 13}, {15, 14, 5, 9, 6}}, {{1}, {3, 2}, {5, 9, 4}, {7, 6}, {8}},
            {{1}, {2, 9}, {10, 8, 3}, {5, 12, 4, 11}, {15, 14, 7, 13, 6}},
            {{1}, {2, 9}, {10, 8, 3}, {5, 12, 4, 11}, {15, 14, 7, 13, 6}}};

    /**
     * Cue-ball position stored by startCueShot at the moment of the strike.
     */
    public static int[] cueSnapPos = new int[3];

    /**
     * Sound index for the strike: 1 for power above 32768, 3 otherwise. tick plays it once the
     * shot delay runs out and sets it back to -1.
     */
    public static int cueSound = -1;

    /**
     * startTurn makes player 1 - startingPlayer shoot first. advanceTurn stores the shooter whose
     * turn ended while canShoot was still set.
     */
    public int startingPlayer = 1;

    /**
     * Set by startTurn and by the rerack in setState; cleared when the first turn after that ends.
     * Together with shotCount 0, it makes canPlayerShoot true.
     */
    public static boolean canShoot = true;

    /**
     * Whether the attempt left the same balls on the table as the reference shot.
     */
    public static boolean samePocketTurn = false;

    /**
     * Whether the attempt's first hit and first pocket matched the reference, or true when
     * checkFirstHit is off.
     */
    public static boolean sameTurnKeep = false;

    /**
     * Unit aim direction that placeBallAi hands to shootCue.
     */
    private static int[] aimDelta = new int[2];

    /**
     * Planned aim point before the miss jitter is added.
     */
    private static int[] aimPos = new int[2];

    static int[] scratchVec1 = new int[2];

    static int[] scratchVec2 = new int[2];

    /**
     * Where the ray's line meets the perpendicular through a ball centre, filled by rayHitsBall.
     */
    private static int[] projPoint = new int[2];

    /**
     * Ray direction turned a quarter, used by rayHitsBall to drop a perpendicular from the centre.
     */
    private static int[] perpDir = new int[2];

    /**
     * Running total that stepBall adds the time of each step to; resetPhysics zeroes it.
     */
    private int travelled = 0;

    /**
     * Ball that the last stepBall call moved, so repeated calls on the same ball can be checked
     * for stalling.
     */
    private static int trackedBall = -1;

    /**
     * Position of trackedBall at the start of the previous stepBall call.
     */
    private static int[] trackedPos = new int[2];

    /**
     * Consecutive stepBall calls in which trackedBall moved no more than 1.0. Once this goes above
     * 20, the step gives up with -2.
     */
    private static int stuckCount = 0;

    /**
     * End point of the current stepBall move. findBallNearPos may pull it back to a contact point,
     * and the cushion code may push it outward.
     */
    private static int[] stepTarget = new int[2];

    /**
     * Point beyond the cushion stored by stepBall. A ball that ends out of play is put back there.
     */
    private static int[] cushionHit = new int[2];

    /**
     * Unit direction of the ball in stepBall; it is replaced by newDir when the path curves.
     */
    private static int[] moveDir = new int[2];

    /**
     * Unit direction after a curving step's push in stepBall.
     */
    private static int[] newDir = new int[2];

    /**
     * Public scratch vector. tick uses it for the unit separation between two balls.
     */
    public static int[] tmpVec = new int[2];

    /**
     * Position before the current move. It is passed to resolveCollision as the start of the swept
     * path.
     */
    private static int[] moveTmp = new int[2];

    /**
     * Output of resolveCollision, passed on to FixedMath.resolveBody to change side spin at a
     * cushion.
     */
    private static int[] snapTmp = new int[2];

    /**
     * Offset from a ball to a pocket circle centre. It is normalised in place and its length
     * returned, so it carries both direction and distance.
     */
    private static int[] diffTmp = new int[2];

    /**
     * Sub-steps counted by tick; it only ever grows.
     */
    private static int stepCount = 0;

    /**
     * Unit direction of the swept segment in findBallNearPos, computed only once a candidate ball
     * is found.
     */
    private static int[] segmentDir = new int[2];

    /**
     * Contact point between the travel path and a ball, from rayHitsBall.
     */
    private static int[] contactPoint = new int[2];

    /**
     * Unit direction from the struck ball to a neighbour that touches it.
     */
    private static int[] neighborDir = new int[2];

    /**
     * Struck ball's velocity scaled by the reciprocal of the summed neighbour dot products.
     */
    private static int[] shareVel = new int[3];

    /**
     * Copy of shareVel that integrateVelocity changes while passing momentum to one neighbour.
     */
    private static int[] pushVel = new int[3];

    /**
     * Change integrateVelocity made to pushVel; it is added back to the struck ball.
     */
    private static int[] velDelta = new int[2];

    /**
     * Unit direction of the struck ball after the first impulse.
     */
    private static int[] hitDir = new int[2];

    // Billiard-ball physics accumulator in fixed-point ticks.
    private static int physicsAccum = 0;

    /**
     * Four table edges, each given as a point and a unit direction. Top and bottom lie at y =
     * ±3170942 and run along x; left and right lie at x = ±1687384 and run along y. These match
     * the outer box used by isOutOfPlay, and predictPocket intersects a ball's path with them.
     */
    private static int[][][] railSegments = {{{-1687384, 3170942, 0}, {65536, 0, 0}},
            {{-1687384, -3170942, 0}, {65536, 0, 0}}, {{-1687384, -3170942, 0}, {0, 65536, 0}},
            {{1687384, -3170942, 0}, {0, 65536, 0}}};

    /**
     * Velocity copy that predictPocket normalises into a direction.
     */
    private static int[] probeVel = new int[3];

    /**
     * Look-ahead position computed by predictPocket.
     */
    private static int[] probePos = new int[3];

    /**
     * Nearest edge crossing found by predictPocket.
     */
    private static int[] railHit = new int[3];

    /**
     * Crossing with the edge currently being tested in predictPocket.
     */
    private static int[] railCandidate = new int[3];

    /**
     * Builds a fresh generator, grid and planner. Because rng and planner are static, each new
     * instance replaces them for all code in the class.
     */
    public PoolGame() {
        rng = new IsaacRandom();
        layout = new SlotMap();
        planner = new PuzzleSolver();
        // The seed is the low 32 bits of the millisecond clock.
        int seed = (int) System.currentTimeMillis();
        rng.seed(seed);
        // Wires the planner to this instance's layout and rules. Since the planner is static, the
        // most recent PoolGame supplies the physics placeBallAi uses.
        planner.grid = layout;
        planner.physics = this;
    }

    /**
     * True only for the first shot after a rack in a scored match: canShoot stays set until the
     * first turn ends, and shotCount is still 0. In state 6 a count of 1 is also accepted.
     */
    public final boolean canPlayerShoot() {
        if (turnMode == 0 && canShoot && shotCount == 0)
            return true;
        if (turnMode == 0 && canShoot && state == 6 && shotCount == 1)
            return true;
        return false;
    }

    /**
     * Reads one row of PlayerSelectScreen.playerStats for the level. Column 2 becomes the
     * planner's maxCost; column 1 sets both the search step and the budget. A rating of 55 gives
     * depthStep 4 and searchBudget 5; below 30 the step is 6, and from 70 up it is 2. minCostStep
     * is always 15.0.
     */
    public static void setLevel(int level) {
        levelIndex = level;
        int aggression = PlayerSelectScreen.playerStats[levelIndex][2];
        int positionRating = PlayerSelectScreen.playerStats[levelIndex][1];
        int stepSize = 2;
        if (positionRating < 30)
            stepSize = 6;
        else if (positionRating < 70)
            stepSize = 4;
        int depth = positionRating / 10;
        PuzzleSolver.maxCost = aggression << 16;
        PuzzleSolver.minCostStep = 15 << 16;
        PuzzleSolver.depthStep = stepSize;
        PuzzleSolver.searchBudget = depth;
    }

    /**
     * Draws from the generator's cached results from the top down. When remaining was 0 before the
     * decrement, a new batch is generated and reading restarts at index 255. The result is the
     * absolute value mod (high - low + 1), plus low, so both ends are included: randomInt(0, 2)
     * yields 0, 1 or 2. low must not exceed high.
     */
    public static final int randomInt(int low, int high) {
        IsaacRandom generator = rng;
        if (0 == generator.remaining--) {
            generator.generate();
            generator.remaining = 0xFF;
        }
        return Math.abs(generator.results[generator.remaining]) % (high - low + 1) + low;
    }

    /**
     * Returns the part of mask the shooter may hit first; outside turnModes 0 and 1, no limit
     * applies. On levels 0 and 1, an open table allows every object ball except 8 (0xFEFE). Once
     * groups are set, the shooter's group is allowed, and ball 8 only when no ball of that group
     * is left in mask. Level 2 allows just the lowest-numbered object ball present, levels 3 and 4
     * every object ball, and any other level nothing.
     */
    public static int allowedMaskFor(int mask) {
        if (turnMode != 0 && turnMode != 1)
            return mask;
        int allowed = 0;
        switch (CameraData.currentLevel) {
            case 0, 1 : {
                // Example: player 0 with ballOnLegal and mask 0x0101 (cue ball and 8 left).
                // isYellowTurn is 1 and mask & 0xFE is 0, so the result is 0x100 and only ball 8
                // may be hit.
                int isYellowTurn = currentPlayer == 0 && ballOnLegal || currentPlayer == 1 && !ballOnLegal ? 1 : 0;
                if (tableOpen) {
                    allowed = 65278;
                    break;
                }
                if (isYellowTurn != 0) {
                    if ((mask & 0xfe) == 0) {
                        allowed = 256;
                        break;
                    } else {
                        allowed = 254;
                        break;
                    }
                } else if ((mask & 0xfe00) == 0) {
                    allowed = 256;
                    break;
                } else {
                    allowed = 65024;
                    break;
                }
            }
            case 2 : {
                int bit;
                // nextSetBit starting from index 0 returns the first set bit above 0 (loops
                // elsewhere start from -1 to include bit 0), so the cue ball is never chosen.
                if ((bit = FixedMath2.nextSetBit(mask, 0)) != -1)
                    allowed = 1 << bit;
                break;
            }
            case 3, 4 : {
                allowed = 65534;
                break;
            }
        }
        return allowed & mask;
    }

    /**
     * Balls that score when pocketed this shot. Levels 0 and 1 follow the same group rules as
     * allowedMaskFor; level 2 takes any object ball, even though only the lowest may be hit first;
     * levels 3 and 4 take any object ball. The result is always limited to activeMask.
     */
    public final int getAllowedMask() {
        int allowed = 0;
        switch (CameraData.currentLevel) {
            case 0, 1 : {
                allowed = allowedMaskFor(activeMask);
                break;
            }
            case 2 : {
                allowed = 65534;
                break;
            }
            case 3, 4 : {
                allowed = 65534;
                break;
            }
        }
        return allowed & activeMask;
    }

    /**
     * True on levels 0 and 1, the levels where updateShot splits the balls into two groups after
     * the first legal pot.
     */
    private static boolean isSolidsOrOpen() {
        if (CameraData.currentLevel != 0 && CameraData.currentLevel != 1)
            return false;
        return true;
    }

    /**
     * Tells placeBallAi whether to announce the chosen ball and pocket. This holds only in
     * turnMode 0: for ball 8 on level 0, for -1 on level 0 while ball 8 is currently allowed, and
     * for any ball on level 3.
     */
    public final boolean isLegalPocket(int ball) {
        if (turnMode != 0)
            return false;
        if (CameraData.currentLevel == 0 && ball == 8)
            return true;
        if (CameraData.currentLevel == 0 && ball == -1) {
            int mask;
            if (((mask = getAllowedMask()) & 0x100) != 0)
                return true;
            return false;
        }
        if (CameraData.currentLevel == 3)
            return true;
        return false;
    }

    /**
     * False on level 0; on other levels, balls above 8 count.
     */
    public static boolean isStripeBall(int ball) {
        if (CameraData.currentLevel == 0)
            return false;
        if (ball > 8)
            return true;
        return false;
    }

    /**
     * Level 0 only. placeBallAi uses it to choose between two spot tables and to skip the
     * ball-in-hand placement search.
     */
    public static boolean isSolidsMode() {
        if (CameraData.currentLevel == 0)
            return true;
        return false;
    }

    /**
     * Maps a ball to a group number. In mode 0 the cue ball gives 0, ball 8 gives 8, balls 1 to 7
     * give 1 and higher balls give 3. Any other mode folds high numbers onto low ones, so ball 12
     * gives 4 and ball 8 stays 8.
     */
    public static int ballGroup(int ball, int mode) {
        if (ball == 0)
            return 0;
        if (mode == 0) {
            if (ball == 8)
                return 8;
            if (ball < 8)
                return 1;
            return 3;
        }
        if (ball <= 8)
            return ball;
        return ball - 8;
    }

    /**
     * Steps forward from currentPlayer, wrapping at playerCount, to the first player with a
     * positive score. If nobody else has one, the loop comes back round and returns currentPlayer.
     * With three players, current player 0 and scores 2, 0 and 1, it returns 2.
     */
    public static int nextPlayer() {
        int next = currentPlayer;
        while ((next = (next + 1) % playerCount) != currentPlayer && playerScore[next] <= 0) {
            continue;
        }
        return next;
    }

    /**
     * Returns the only player with a positive score, or -1 when no player or more than one player
     * has one. The early return stops the scan at the second match.
     */
    public static int soleActivePlayer() {
        int count = 0;
        int found = -1;
        for (int p = 0; p < playerCount; p++) {
            if (playerScore[p] > 0) {
                found = p;
                if (++count > 1)
                    return -1;
            }
        }
        return found;
    }

    /**
     * Puts the cue ball back at (0, -1585471), opposite the y where rack's third row sits, at
     * resting height 81920. Its velocity is left as it was.
     */
    private static void spotCueBall() {
        activeMask |= 1;
        ballPos[0][0] = 0;
        ballPos[0][1] = -1585471;
        ballPos[0][2] = 81920;
    }

    /**
     * Resets all eight score slots: to 3 when mode is 4, where updateShot spends them one per
     * failure, and to 0 otherwise. Then it refreshes the score text.
     */
    public static void resetTurn(int mode, int unused) {
        playerCount = 2;
        int tick = 0;
        if (mode == 4)
            tick = 3;
        for (int p = 0; p < 8; p++) {
            playerScore[p] = tick;
        }
        CameraData.updateScoreText();
    }

    public final void rack(int layoutIndex) {
        activeMask = 0;
        spotCueBall();
        // The row gap is 0.886 times the 163840 gap between balls in one row, about 145162, so
        // rows pack tighter than neighbours within a row.
        int spacing = ((0x28000 ^ FixedMath2.parseFixed("0.886")) & 0x8000000) != 0
                ? -(int) (-163840L * FixedMath2.parseFixed("0.886") >> 16)
                : (int) (163840L * FixedMath2.parseFixed("0.886") >> 16);
        ballCount = 16;
        if (layoutIndex == 2)
            ballCount = 10;
        else
            ballCount = 16;
        // startY is two row gaps below 1585471, which puts the third row (index 2) exactly at y =
        // 1585471, opposite the cue spot at -1585471.
        int startY = 1585471 - (spacing << 1);
        int[][] rows = rackLayouts[layoutIndex];
        for (int r = 0; r < rows.length; r++) {
            int[] row = rows[r];
            int y = startY + spacing * r;
            int[] slots = row;
            for (int c = 0; c < slots.length; c++) {
                int ball = slots[c];
                // Centres each row on x = 0: a row of three gets -163840, 0 and 163840, and a row
                // of two gets -81920 and 81920. Every ball gets resting height 81920 and joins
                // activeMask.
                ballPos[ball][0] = -163840 * (slots.length - 1) / 2 + 163840 * c;
                ballPos[ball][1] = y;
                ballPos[ball][2] = 81920;
                activeMask |= 1 << ball;
            }
        }
        // Stops every ball slot up to ballCount, so nothing carries motion into the new rack.
        for (int b = 0; b < ballCount; b++) {
            int[] vel = ballVel[b];
            int[] vel2 = ballVel[b];
            ballVel[b][2] = 0;
            vel2[1] = 0;
            vel[0] = 0;
            int[] acc = ballSpin[b];
            ballSpin[b][1] = 0;
            acc[0] = 0;
        }
        shotCount = 0;
        // Only the scored match keeps the planner grid; 65535 marks every slot for recomputation.
        if (turnMode == 0) {
            layout.update(ballPos, 65535, activeMask);
        }
    }

    /**
     * Tests whether a ball lies in the box covering all five rack rows: x within three row gaps of
     * the centre line, and y from the first row to four row gaps beyond it.
     */
    private static boolean isInRackArea(int ball) {
        int spacing = ((0x28000 ^ FixedMath2.parseFixed("0.886")) & 0x8000000) != 0
                ? -(int) (-163840L * FixedMath2.parseFixed("0.886") >> 16)
                : (int) (163840L * FixedMath2.parseFixed("0.886") >> 16);
        int top;
        int bottom = (top = 1585471 - (spacing << 1)) + 4 * spacing;
        if (ballPos[ball][0] >= -spacing * 3 && ballPos[ball][0] <= spacing * 3 && ballPos[ball][1] >= top
                && ballPos[ball][1] <= bottom)
            return true;
        return false;
    }

    /**
     * Entry point for every strike. It stores the shot parameters for replays, clears the replay
     * list on the first shot of a visit, saves the table as it stood just before the strike, and
     * then launches the cue ball. dir is used as a unit vector; power runs from 0 to 65536.
     */
    public final void shootCue(int[] pos, int power, int spin, int aimX) {
        cueSound = power > 32768 ? 1 : 3;
        CameraData.shotDirection[0] = pos[0];
        CameraData.shotDirection[1] = pos[1];
        CameraData.shotPower = power;
        CameraData.shotSpinX = spin;
        CameraData.shotSpinY = aimX;
        if (shotCount == 0) {
            CameraData.currentReplay.removeAllElements();
        }
        // The snapshot is taken before startCueShot moves anything, so the stored table matches
        // the moment of the strike.
        CameraData.tableImageData = CameraData.controller.saveState();
        CameraData.currentReplay.addElement(CameraData.tableImageData);
        ballInHand = false;
        startCueShot(pos, power, spin, aimX);
    }

    /**
     * Starts a new game. It resets the first two scores and the per-turn flags, works out who
     * shoots and whether the computer plays, racks unless turnMode is 2, 3 or 4, and enters state
     * 9 in turnMode 1 or state 0 otherwise. updateRules must run after currentPlayer is chosen.
     */
    public final void startTurn() {
        playerScore[0] = 0;
        playerScore[1] = 0;
        shotPoints = 0;
        shotCount = 0;
        currentPlayer = 1 - startingPlayer;
        if (playMode == 0)
            currentPlayer = 0;
        updateRules();
        ballOnLegal = false;
        // Levels 0 and 1 begin with groups unassigned; other levels never open the table.
        tableOpen = isSolidsOrOpen();
        targetBall = -1;
        targetPocket = -1;
        shotResult = 0;
        foulType = 0;
        canShoot = true;
        gameOver = false;
        scratched = false;
        turnOver = false;
        gameWinner = -1;
        if (turnMode == 0)
            ballInHand = true;
        else
            ballInHand = false;
        if (turnMode != 3 && turnMode != 4 && turnMode != 2) {
            rack(CameraData.currentLevel);
        }
        if (turnMode == 1) {
            setState(9);
        } else {
            setState(0);
        }
        CameraData.clearStats(0);
        // Plays sound 8 only when the first shot after a rack is about to be taken.
        if (SoundManager.enabled && canPlayerShoot()) {
            SoundManager.request(1, 8, false, 3);
        }
    }

    /**
     * Ends the turn when forced, or when the last visit is used up. The first time a turn ends
     * after a rack, the shooter is stored as startingPlayer and canShoot is cleared. visitsLeft
     * always returns to 1 here; case -2 in updateShot raises it to 2 afterwards.
     */
    private void advanceTurn(boolean forced) {
        if (forced || --visitsLeft <= 0) {
            turnOver = true;
            if (canShoot) {
                startingPlayer = currentPlayer;
                canShoot = false;
            }
            visitsLeft = 1;
        }
    }

    /**
     * Judges a finished shot. It picks a foul reason, adds points, and maps both to shotResult.
     * Then, per turnMode, it decides whether the turn continues, passes, or the game ends, and
     * asks CameraData for the next state. It reads the masks filled by tick and captured by
     * startCueShot, so it must run once after the balls stop and before the next startCueShot.
     */
    private void updateShot() {
        if (turnMode == 5) {
            setState(5);
            return;
        }
        if (gameOver) {
            if (state != 12 && state != 16)
                CameraData.requestState(12);
            return;
        }
        // Default next state; later branches may request another.
        CameraData.requestState(5);
        foulType = 0;
        // hitMask holds pocketed balls that were allowed to score; pocketMask holds every other
        // pocketed object ball. With allowed 0xFE, pocketing 3 and 11 gives hitMask 0x8 and
        // pocketMask 0x800.
        int hitMask = pocketedMask & allowedMaskBalls;
        int pocketMask = pocketedMask & ~hitMask & 0xfffe;
        // On level 1, pocketing a wrong ball is no foul unless ball 8 also dropped.
        if (CameraData.currentLevel == 1 && (pocketedMask & 0x100) == 0)
            pocketMask = 0;
        decide: {
            // On the first shot after a rack, a shot with computerTurn false must pot an allowed
            // ball or send enough balls into cushions or pockets; otherwise it is foul 5 and the
            // other checks are skipped. countB counts object balls in foulMask. Levels 0 to 2 need
            // four such balls. Level 3 keeps the shot when nothing legal dropped, the cue ball is
            // in foulMask or off the table and countB is at least 2, or when the nominated pocket
            // matched. Level 4 always keeps it.
            if (turnMode == 0 && canPlayerShoot()) {
                int legalHits = hitMask;
                int keep;
                if (computerTurn)
                    keep = 1;
                else {
                    int countA = FixedMath2.bitCount(foulMask);
                    int countB = (foulMask & 1) != 0 ? countA - 1 : countA;
                    int parityB = (activeMask & 1) == 0 ? 1 : 0;
                    switch (CameraData.currentLevel) {
                        case 0, 1, 2 : {
                            keep = legalHits <= 0 && countB < 4 ? 0 : 1;
                            break;
                        }
                        case 3 : {
                            if (legalHits == 0 && ((foulMask & 1) != 0 || parityB != 0) && countB >= 2) {
                                keep = 1;
                                break;
                            } else if (targetPocket != -1 && targetPocket == targetSlot)
                                keep = 1;
                            else
                                keep = 0;
                            break;
                        }
                        case 4 : {
                            keep = 1;
                            break;
                        }
                        default :
                            keep = 0;
                    }
                }
                if (keep == 0) {
                    foulType = 5;
                    break decide;
                }
            }
            // Foul checks, in priority order: 2 for a pocketed cue ball; 1 for hitting nothing
            // (scored match); 4 when the first ball hit was not allowed at shot start; 3 for any
            // disallowed object ball pocketed. Then 3 again when the special ball went down out of
            // turn, even after a scratch; 8 for a legal pot where the nominated ball missed its
            // pocket; 6 on levels other than 0 and 4 in a scored match, when no ball reached a
            // cushion or pocket after contact.
            if ((pocketedMask & 1) != 0)
                foulType = 2;
            else if (turnMode == 0 && !scratched && firstBallHit == 0)
                foulType = 1;
            else if (!scratched && (allowedMaskCache & 1 << firstBallHit) == 0)
                foulType = 4;
            else if (!scratched && pocketMask > 0)
                foulType = 3;
            else if ((pocketMask & 1 << cueBallIndex) != 0)
                foulType = 3;
            else if (hitMask > 0 && targetBall != -1 && targetPocket != targetSlot)
                foulType = 8;
            else {
                if ((turnMode == 0 && CameraData.currentLevel != 0 && CameraData.currentLevel != 4
                        ? 1
                        : 0) != 0 && foulMask == 0)
                    foulType = 6;
            }
        }
        // A foul that also pockets the special ball becomes foul 7, which updateShot turns into
        // result -4.
        if (foulType != 0 && cueBallIndex > 0 && (pocketedMask & 1 << cueBallIndex) != 0)
            foulType = 7;
        // One point per allowed ball pocketed, none on a foul. Level 3 counts them only when
        // targetSlot equals targetPocket, which also holds when nothing was nominated (both -1).
        // Level 4 adds nothing here, because its scores are lives.
        int pointsHit = pocketedMask & allowedMaskBalls;
        int points = foulType == 0 ? FixedMath2.bitCount(pointsHit) : 0;
        switch (CameraData.currentLevel) {
            case 3 : {
                if (targetSlot == targetPocket) {
                    playerScore[currentPlayer] += points;
                    shotPoints += points;
                }
                break;
            }
            case 4 :
                break;
            default : {
                playerScore[currentPlayer] += points;
                shotPoints += points;
                break;
            }
        }
        shotResult = 0;
        if (foulType == 0) {
            int pointsCopy = pocketedMask & allowedMaskBalls;
            // The pot statistics count only player 0, and only outside replay state 6.
            if (state != 6 && currentPlayer == 0 && pointsCopy > 0) {
                CameraData.incrementStat(0, 1, 1);
                if (canPlayerShoot())
                    CameraData.updateBest(0, 5, FixedMath2.bitCount(pocketedMask));
            }
            // Pocketing the special ball without a foul gives -5. Otherwise any ball from
            // cueAllowedMask gives 1 and keeps the turn. On level 3, reaching targetScore also
            // gives -5.
            if (cueBallIndex > 0 && (pocketedMask & 1 << cueBallIndex) != 0)
                shotResult = -5;
            else if ((pocketedMask & cueAllowedMask) != 0)
                shotResult = 1;
            if (CameraData.currentLevel == 3 && playerScore[currentPlayer] >= targetScore)
                shotResult = -5;
        } else {
            int result;
            // Foul reasons map to results. Fouls 1, 2, 3, 4 and 6 give -2 on level 0 of a scored
            // match (the next player gets two visits) and -1 elsewhere (ball in hand via
            // setState). Foul 5 gives -7 (a rerack in setState), 7 gives -4, and 8 or any other
            // reason gives -3 (the turn passes).
            switch (foulType) {
                case 1, 2, 3, 4, 6 : {
                    result = (turnMode == 0 && CameraData.currentLevel == 0 ? 1 : 0) != 0 ? -2 : -1;
                    break;
                }
                case 5 : {
                    result = -7;
                    break;
                }
                case 7 : {
                    result = -4;
                    break;
                }
                case 8 : {
                    result = -3;
                    break;
                }
                default :
                    result = -3;
            }
            shotResult = result;
        }
        // Level 4: a foul-free shot that kept the turn becomes 2, which still passes the turn.
        // Otherwise the shooter loses a life; the result is then -5 if exactly one player has
        // lives left, or -6 if play goes on.
        if (CameraData.currentLevel == 4) {
            if (foulType == 0 && shotResult != 0)
                shotResult = 2;
            else {
                if (state != 6 || currentPlayer < 2) // a replay's snapshot puts back only players 1 and 2's lives
                    playerScore[currentPlayer]--;
                int emptySlot;
                if ((emptySlot = soleActivePlayer()) != -1)
                    shotResult = -5;
                else
                    shotResult = -6;
            }
        }
        CameraData.updateScoreText();
        shotCount++;
        // Shot statistics are counted for player 0 only, outside replay state 6.
        if (state != 6 && currentPlayer == 0)
            CameraData.incrementStat(0, 0, 1);
        // Refresh only the slots of balls that moved this shot (pendingFlag), then clear that
        // record for the next shot.
        if (turnMode == 0) {
            layout.update(ballPos, pendingFlag, activeMask);
        }
        pendingFlag = 0;
        if (turnMode == 0) {
            // Result handling. -6, 2, -3 and -1 end the turn. -5 makes the shooter the winner and
            // -4 the opponent, stored as index 1 or 0. -2 ends the turn and grants two visits, 0
            // uses up one visit, and 1 keeps the turn and may assign groups.
            switch (shotResult) {
                case -6, 2 :
                    advanceTurn(true);
                    break;
                case -5 :
                    CameraData.endGame(gameWinner = currentPlayer == 1 ? 1 : 0);
                    break;
                case -4 :
                    CameraData.endGame(gameWinner = currentPlayer == 0 ? 1 : 0);
                    break;
                case -3 :
                    advanceTurn(true);
                    break;
                case -2 :
                    advanceTurn(true);
                    // This is set after advanceTurn has reset visitsLeft to 1, so the incoming
                    // player gets two visits: a miss (result 0) on the first visit only brings it
                    // down to 1 and keeps the turn.
                    visitsLeft = 2;
                    break;
                case -1 :
                    advanceTurn(true);
                    break;
                case 0 :
                    advanceTurn(false);
                    break;
                case 1 :
                    // The first legal pot on an open table assigns groups. The shooter takes the
                    // group with more balls pocketed this shot, and ties go to balls 1 to 7.
                    // Potting 3, 5 and 12 gives 2 against 1, so the shooter takes balls 1 to 7:
                    // ballOnLegal becomes true for player 0 or false for player 1.
                    if (tableOpen && isSolidsOrOpen()) {
                        tableOpen = false;
                        int solidsWin = FixedMath2.bitCount(0xfe & pocketedMask) >= FixedMath2.bitCount(0xfe00
                                & pocketedMask) ? 1 : 0;
                        if (currentPlayer == 0 && solidsWin != 0)
                            ballOnLegal = true;
                        else if (currentPlayer == 1 && solidsWin == 0)
                            ballOnLegal = true;
                        else
                            ballOnLegal = false;
                        // Announces the assignment unless a message is already queued. The low
                        // group is named YELLOWS on level 0 and SPOTS otherwise; the high group is
                        // REDS or STRIPES.
                        if (!CameraData.hasMessage()) {
                            CameraData.messagePending = true;
                            if (currentPlayer == 0)
                                CameraData.message = "YOU'RE ON ";
                            else
                                CameraData.message = "I'M ON ";
                            if (currentPlayer == 0 && ballOnLegal || currentPlayer == 1 && !ballOnLegal) {
                                CameraData.message = CameraData.message + (CameraData.currentLevel == 0
                                        ? "YELLOWS"
                                        : "SPOTS");
                            }
                            if (currentPlayer == 0 && !ballOnLegal || currentPlayer == 1 && ballOnLegal) {
                                CameraData.message = CameraData.message + (CameraData.currentLevel == 0
                                        ? "REDS"
                                        : "STRIPES");
                            }
                        }
                    }
                    break;
            }
            // Turn continues. Commentary may be queued when the special ball is now the shooter's
            // target, or one time in three after more than one ball in the turn. Then state 15 is
            // shown for a message, or state 0 for the next shot; when PoolStarGame.gameMode is 4,
            // neither is requested.
            if (!turnOver && !gameOver) {
                if (!CameraData.hasMessage()) {
                    int mask = allowedMaskFor(activeMask);
                    if (cueBallIndex > 0 && (mask & 1 << cueBallIndex) != 0)
                        CameraData.chooseCommentary(currentPlayer == 0 ? 5 : 4);
                    else if (shotPoints > 1 && randomInt(0, 2) == 0)
                        CameraData.chooseCommentary(currentPlayer == 0 ? 1 : 0);
                }
                if (PoolStarGame.gameMode != 4) {
                    if (CameraData.hasMessage()) {
                        CameraData.lastBall = 0;
                        CameraData.requestState(15);
                    } else
                        CameraData.requestState(0);
                }
            }
            // Turn passed. Commentary is chosen if the special ball is now allowed for the player
            // who just shot; then state 15 with lastBall 5 for a message, or state 5 otherwise.
            if (turnOver && !gameOver) {
                int mask = allowedMaskFor(activeMask);
                if (cueBallIndex > 0 && (mask & 1 << cueBallIndex) != 0) {
                    CameraData.chooseCommentary(currentPlayer == 0 ? 3 : 2);
                }
                if (CameraData.hasMessage()) {
                    CameraData.lastBall = 5;
                    CameraData.requestState(15);
                } else
                    CameraData.requestState(5);
            }
            // A -7 result always goes to state 5, overriding any state chosen above.
            if (shotResult == -7) {
                CameraData.requestState(5);
            }
            // When player 0's turn ends outside replay, their run (shotPoints) is offered to the
            // best-score records.
            if (turnOver && !gameOver && currentPlayer == 0 && state != 6) {
                CameraData.updateBest(0, 4, shotPoints);
                CameraData.recordBest(shotPoints);
            }
        } else if (turnMode == 2) {
            if (activeMask != 1 && shotTimer != 0)
                CameraData.requestState(0);
            else if (activeMask == 1)
                CameraData.endGame(0);
            else
                CameraData.endGame(1);
        } else if (turnMode == 3 || turnMode == 4) {
            if (challengeStage == 0) {
                if (savedActiveMask == 0) {
                    savedActiveMask = activeMask;
                    savedFirstBall = firstBallHit;
                    savedFirstPocket = firstPottedPocket;
                    if (turnMode == 4) {
                        savedPos[0] = ballPos[0][0];
                        savedPos[1] = ballPos[0][1];
                    }
                    shotCount = 0;
                }
            } else if (state != 6) {
                challengeStage = 3;
                turnWait--;
                samePocketTurn = savedActiveMask == activeMask;
                sameTurnKeep = !checkFirstHit || savedFirstBall == firstBallHit && savedFirstPocket == firstPottedPocket;
                int cmp;
                // The mode-4 distance is sqrt(dx*dx + dy*dy) in fixed point. An offset of (3.0,
                // 4.0) gives 5.0 (327680), which is accepted only if positionTolerance is above
                // 327680.
                if ((samePocketTurn && sameTurnKeep && foulType != 2
                        ? (turnMode == 4 && positionTolerance > 0
                                ? (cmp = FixedMath2.sqrt((int) ((long) (savedPos[0] - ballPos[0][0])
                                        * (savedPos[0] - ballPos[0][0]) >> 16) + (int) ((long) (savedPos[1] - ballPos[0][1])
                                                * (savedPos[1] - ballPos[0][1]) >> 16))) < positionTolerance ? 1 : 0
                                : 1)
                        : 0) != 0) {
                    challengeStage = 2;
                    CameraData.endGame(0);
                } else if (turnWait == 0)
                    CameraData.endGame(1);
                advanceTurn(true);
            }
        }
        // A player who keeps the table while holding the two-visit allowance drops the unused
        // visit, so the extra visit only covers a miss.
        if (!turnOver && visitsLeft == 2)
            visitsLeft = 1;
        // The scratch allowance from a -2 penalty lasts for this one shot only.
        scratched = false;
        CameraData.updateScoreText();
    }

    /**
     * Only the scored match has a computer opponent. The flag must be recomputed whenever
     * currentPlayer or playMode changes.
     */
    public static void updateRules() {
        if (turnMode == 0) {
            computerTurn = playMode == 2 || playMode == 1 && currentPlayer == 1;
            return;
        }
        computerTurn = false;
    }

    /**
     * Switches state and runs the entry work, which exists only for state 0. Entering 0 respots a
     * pocketed cue ball, reracks or refills the table where the level needs it, and resets the
     * first-hit records. It also passes the turn when turnOver is set, and grants ball in hand
     * after the right results. A chained state is entered recursively after CameraData has been
     * told about newState.
     */
    public final void setState(int newState) {
        // Every change drops bit 0x10 from the shared key mask first, so the new state starts with
        // that bit clear.
        GameBase.keyMask &= ~0x10;
        this.previousState = this.state;
        this.state = newState;
        stateTicks = 0;
        int nextState = -1;
        switch (this.state) {
            case 0 : {
                int rebuilt = 0;
                // A cue ball that went down comes back on its spot; rebuilt later grants ball in
                // hand.
                if ((activeMask & 1) == 0) {
                    spotCueBall();
                    rebuilt = 1;
                }
                int activeCount = FixedMath2.bitCount(activeMask);
                int rerack;
                // Reracks in a scored match when level 4 has only the cue ball left, or after a -7
                // result. Both cases restore the first-shot conditions: canShoot set, shotCount 0
                // and ball in hand.
                if ((rerack = turnMode == 0
                        && (CameraData.currentLevel == 4 && activeCount <= 1 || shotResult == -7) ? 1 : 0) != 0) {
                    rack(CameraData.currentLevel);
                    canShoot = true;
                    shotCount = 0;
                    ballInHand = true;
                } else if (CameraData.currentLevel == 3 && activeCount <= 2) {
                    int bIdx = FixedMath2.nextSetBit(activeMask, 0);
                    int placed = 0;
                    if (isInRackArea(0)) {
                        spotCueBall();
                        placed = 1;
                    }
                    if (isInRackArea(bIdx)) {
                        if (placed != 0) {
                            int[] pos = ballPos[bIdx];
                            ballPos[bIdx][1] = 0;
                            pos[0] = 0;
                        } else {
                            ballPos[bIdx][0] = 0;
                            ballPos[bIdx][1] = -1585471;
                        }
                    }
                    int spacing = ((0x28000 ^ FixedMath2.parseFixed("0.886")) & 0x8000000) != 0
                            ? -(int) (-163840L * FixedMath2.parseFixed("0.886") >> 16)
                            : (int) (163840L * FixedMath2.parseFixed("0.886") >> 16);
                    int startY = 1585471 - (spacing << 1);
                    int[][] rows = rackLayouts[3];
                    // Starts at row 1, leaving the apex empty. Rows 1 to 4 of layout 3 hold
                    // 2+3+4+5 = 14 places, exactly the number of missing balls when one object
                    // ball remains.
                    for (int r = 1; r < rows.length; r++) {
                        int[] row = rows[r];
                        int y = startY + spacing * r;
                        int[] slots = row;
                        for (int c = 0; c < slots.length; c++) {
                            int lowMask = ~activeMask & 0xfffe;
                            // Each place takes a ball from the missing set (~activeMask over bits
                            // 1 to 15). A coin flip chooses between nextSetBit and previousSetBit
                            // of that mask, and the pick then joins activeMask so it is not chosen
                            // again.
                            int ball = randomInt(0, 100) < 50 ? FixedMath2.nextSetBit(lowMask, -1)
                                    : FixedMath2.previousSetBit(lowMask, -1);
                            ballPos[ball][0] = -163840 * (slots.length - 1) / 2 + 163840 * c;
                            ballPos[ball][1] = y;
                            ballPos[ball][2] = 81920;
                            activeMask |= 1 << ball;
                        }
                    }
                    // Stops every ball slot, so the rebuilt pack starts at rest.
                    for (int b = 0; b < ballCount; b++) {
                        int[] vel = ballVel[b];
                        int[] vel2 = ballVel[b];
                        ballVel[b][2] = 0;
                        vel2[1] = 0;
                        vel[0] = 0;
                        int[] acc = ballSpin[b];
                        ballSpin[b][1] = 0;
                        acc[0] = 0;
                    }
                    if (turnMode == 0)
                        layout.update(ballPos, 65535, activeMask);
                }
                // The next shot records its own first hit, first pocket and contact chain.
                firstBallHit = 0;
                firstPottedPocket = -1;
                firstContact = 0;
                // Passing the turn. Two-player levels flip between 0 and 1 and recompute the
                // computer flag; level 4 steps to the next player whose score is above 0. Any
                // turnMode other than 0 returns to player 0. The per-turn counters restart.
                if (turnOver) {
                    if (turnMode == 0) {
                        if (CameraData.currentLevel != 4) {
                            currentPlayer = 1 - currentPlayer;
                            updateRules();
                        } else {
                            do {
                                currentPlayer = (currentPlayer + 1) % playerCount;
                            } while (playerScore[currentPlayer] <= 0);
                        }
                    } else
                        currentPlayer = 0;
                    turnOver = false;
                    shotCount = 0;
                    shotPoints = 0;
                } else {
                    // The same shooter continues. A shooter with computerTurn false and no ball in
                    // hand goes straight on to state 1. When CameraData is disabled, the field is
                    // set to 1 without a notification and the chain continues into state 8.
                    updateRules();
                    if (!computerTurn && !ballInHand) {
                        if (CameraData.enabled)
                            nextState = 1;
                        else {
                            this.state = 1;
                            nextState = 8;
                        }
                    }
                }
                // A -1 foul or a respotted cue ball gives ball in hand, but only in turnModes 0
                // and 4.
                if ((shotResult == -1 || rebuilt != 0)
                        && (turnMode != 0 && turnMode != 4 ? 0 : 1) != 0) {
                    ballInHand = true;
                }
                // After a -2 foul the next shot is exempt from several foul checks in updateShot.
                if (shotResult == -2)
                    scratched = true;
                foulType = 0;
                shotResult = 0;
                // Marks the next updateShot as a judged attempt.
                if (turnMode != 3 && turnMode != 4)
                    break;
                challengeStage = 1;
                break;
            }
            default :
                break;
        }
        // Observers are told newState even when the field has already moved on to 1; any chained
        // state follows after.
        CameraData.onStateChanged(newState);
        if (nextState != -1)
            setState(nextState);
    }

    /**
     * Per-frame update. It runs the timed-mode clock, then, in states 4 and 6, waits out shotDelay
     * and plays the strike sound. It then advances the physics in fixed sub-steps of 3276 until
     * every ball rests, and judges the shot.
     */
    public final void tick() {
        int elapsed = GameMidlet.frameTimeFixed;
        stateTicks += elapsed;
        // The shotTimer decrement sits inside the && chain, so the clock only runs in timed mode
        // outside states 5, 6, 11 and 12 while object balls remain. Reaching 0 judges the game,
        // except while a shot is moving in state 4.
        if (turnMode == 2 && this.state != 5 && this.state != 6 && this.state != 11 && this.state != 12
                && activeMask != 1
                && (shotTimer = shotTimer - GameMidlet.frameDelay > 0 ? shotTimer
                        - GameMidlet.frameDelay : 0) == 0
                && this.state != 4) {
            updateShot();
        }
        switch (this.state) {
            case 0, 1, 2, 3 :
                return;
            case 4, 6 : {
                // shotDelay comes from startCueShot as 98304 - power. A full-power shot (65536)
                // starts after 32768 of frame time, and a zero-power shot after 98304.
                if (stateTicks > shotDelay) {
                    if (cueSound >= 0) {
                        SoundManager.request(1, cueSound, false, 3);
                        cueSound = -1;
                    }
                    if (pendingMask != 0) {
                        int frameStep = GameMidlet.frameTimeFixed;
                        // Each frame adds at most 6553, so a long frame runs at most two
                        // sub-steps: 6553 runs one and leaves 3277, which runs a second and leaves
                        // 1.
                        physicsAccum += frameStep < 6553 ? frameStep : 6553;
                        while (physicsAccum > 3276) {
                            shotTime += 3276;
                            // pendingMask is rebuilt each sub-step from the balls still moving;
                            // simulation stops once a whole sub-step leaves it empty.
                            pendingMask = 0;
                            int hitFlag = 0;
                            int cushionFlag = 0;
                            // Remembers whether the cue ball had hit anything before this
                            // sub-step, so the first-contact sound plays only once.
                            int playerHit = firstBallHit != 0 ? 1 : 0;
                            stepCount++;
                            for (int i = 0; i < ballCount; i++) {
                                if ((activeMask & 1 << i) != 0) {
                                    int[] pos = ballPos[i];
                                    int[] vel = ballVel[i];
                                    int[] acc = ballSpin[i];
                                    // A ball with every velocity component and its roll inside ±16
                                    // counts as stopped and loses its side spin and travel
                                    // direction.
                                    if (vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16
                                            && vel[2] < 16 && acc[1] > -16 && acc[1] < 16) {
                                        acc[0] = 0;
                                        travelDir[i][0] = 0;
                                        travelDir[i][1] = 0;
                                    } else {
                                        pendingMask |= 1 << i;
                                        // Friction applies only at resting height 81920, so
                                        // dropping balls skip it. speed is the length of vel,
                                        // FixedMath.scratch its unit direction, and friction is
                                        // the roll value that matches that speed.
                                        if (pos[2] == 81920) {
                                            int[] prev = travelDir[i];
                                            int spinBit = (spinMask & 1 << i) != 0 ? 1 : 0;
                                            int[] prevDir = prev;
                                            int[] accRef = acc;
                                            int[] velRef = vel;
                                            int stepSz = 3276;
                                            int speed = VectorMath.normalize2D(FixedMath.scratch, velRef);
                                            int oldRoll = accRef[1];
                                            int friction = (int) ((long) speed * FixedMath.RATIO >> 16);
                                            int lim;
                                            int moved;
                                            // A ball flagged in spinMask, or whose roll already
                                            // matches its speed within 16, just slows down. Each
                                            // sub-step takes 5.5 * 3276 = 18018 off its speed,
                                            // never going below 0, and its roll is reset to match.
                                            // A speed of 100000 becomes 81982.
                                            if (spinBit != 0
                                                    || accRef[1] - friction > -16 && accRef[1] - friction < 16) {
                                                int rem;
                                                if ((lim = (rem = speed - (int) (360448L * stepSz >> 16)) > 0 ? rem : 0) == 0)
                                                    moved = 0;
                                                else
                                                    moved = 1;
                                                velRef[0] = (((FixedMath.scratch[0] ^ lim) & 0x8000000) != 0
                                                        ? -(int) ((long) -FixedMath.scratch[0] * lim >> 16)
                                                        : (int) ((long) FixedMath.scratch[0] * lim >> 16));
                                                velRef[1] = (((FixedMath.scratch[1] ^ lim) & 0x8000000) != 0
                                                        ? -(int) ((long) -FixedMath.scratch[1] * lim >> 16)
                                                        : (int) ((long) FixedMath.scratch[1] * lim >> 16));
                                                accRef[1] = (int) ((long) lim * FixedMath.RATIO >> 16);
                                                prevDir[0] = FixedMath.scratch[0];
                                                prevDir[1] = FixedMath.scratch[1];
                                            } else {
                                                moved = 0;
                                                int halfStep = (int) (3145728L * stepSz >> 16);
                                                int damp;
                                                int dampScaled = (int) ((long) (damp = (int) (15728640L * stepSz >> 16))
                                                        * FixedMath.DAMPING >> 16);
                                                if (accRef[1] < friction) {
                                                    velRef[0] += (((prevDir[0] ^ -halfStep) & 0x8000000) != 0
                                                            ? -(int) ((long) -prevDir[0] * -halfStep >> 16)
                                                            : (int) ((long) prevDir[0] * -halfStep >> 16));
                                                    velRef[1] += (((prevDir[1] ^ -halfStep) & 0x8000000) != 0
                                                            ? -(int) ((long) -prevDir[1] * -halfStep >> 16)
                                                            : (int) ((long) prevDir[1] * -halfStep >> 16));
                                                    accRef[1] = accRef[1] + dampScaled < -6553600 ? -6553600
                                                            : accRef[1] + dampScaled > 6553600 ? 6553600
                                                                    : accRef[1] + dampScaled;
                                                } else {
                                                    velRef[0] += (((prevDir[0] ^ halfStep) & 0x8000000) != 0
                                                            ? -(int) ((long) -prevDir[0] * halfStep >> 16)
                                                            : (int) ((long) prevDir[0] * halfStep >> 16));
                                                    velRef[1] += (((prevDir[1] ^ halfStep) & 0x8000000) != 0
                                                            ? -(int) ((long) -prevDir[1] * halfStep >> 16)
                                                            : (int) ((long) prevDir[1] * halfStep >> 16));
                                                    accRef[1] -= dampScaled;
                                                    accRef[1] = accRef[1] > friction ? accRef[1] : friction;
                                                }
                                                lim = VectorMath.magnitude(velRef);
                                            }
                                            // If the gap between roll and the matching value
                                            // changed sign during this sub-step, the ball is
                                            // flagged and takes the plain slowing branch from the
                                            // next sub-step on.
                                            int rebound = (int) ((long) lim * FixedMath.RATIO >> 16);
                                            if ((friction - oldRoll > 0 ? 1 : friction - oldRoll < 0 ? -1 : 0) != (rebound
                                                    - accRef[1] > 0 ? 1
                                                            : rebound - accRef[1] < 0 ? -1 : 0) && lim > 0
                                                    && spinBit == 0)
                                                moved = 1;
                                            // Side spin fades toward 0 by 5 * 3276 = 16380 per
                                            // sub-step; a value smaller than that is zeroed rather
                                            // than flipped.
                                            if (accRef[0] <= -16 || accRef[0] >= 16) {
                                                int decay;
                                                if ((decay = (int) (327680L * stepSz >> 16)) > (accRef[0] < 0
                                                        ? -accRef[0]
                                                        : accRef[0]))
                                                    accRef[0] = 0;
                                                else
                                                    accRef[0] -= (accRef[0] > 0 ? 1 : accRef[0] < 0 ? -1
                                                            : 0) * decay;
                                            }
                                            if (moved != 0)
                                                spinMask |= 1 << i;
                                            else
                                                spinMask &= ~(1 << i);
                                        }
                                        // Keeps the start of the move for the sweep test and
                                        // cushion handling. The ball then moves by vel * 3276 >>
                                        // 16 on each axis, about one twentieth of vel per
                                        // sub-step.
                                        moveTmp[0] = pos[0];
                                        moveTmp[1] = pos[1];
                                        pos[0] += (((vel[0] ^ 0xccc) & 0x8000000) != 0
                                                ? -(int) ((long) -vel[0] * 3276 >> 16)
                                                : (int) ((long) vel[0] * 3276 >> 16));
                                        pos[1] += (((vel[1] ^ 0xccc) & 0x8000000) != 0
                                                ? -(int) ((long) -vel[1] * 3276 >> 16)
                                                : (int) ((long) vel[1] * 3276 >> 16));
                                        pos[2] += (((vel[2] ^ 0xccc) & 0x8000000) != 0
                                                ? -(int) ((long) -vel[2] * 3276 >> 16)
                                                : (int) ((long) vel[2] * 3276 >> 16));
                                        // Below -393216 the ball counts as pocketed: it leaves
                                        // activeMask and stops. Its pocket is recorded as
                                        // targetSlot if it was the nominated ball, and as
                                        // firstPottedPocket if it is the first ball to drop.
                                        if (pos[2] < -393216) {
                                            int potIdx = i;
                                            pocketedMask |= 1 << potIdx;
                                            int slot = TrackMath.sectorOf(ballPos[potIdx]);
                                            if (potIdx == targetBall)
                                                targetSlot = slot;
                                            if (firstPottedPocket == -1)
                                                firstPottedPocket = slot;
                                            activeMask &= ~(1 << potIdx);
                                            vel[2] = 0;
                                            vel[1] = 0;
                                            vel[0] = 0;
                                            pendingMask &= ~(1 << i);
                                        } else {
                                            int hitBall;
                                            // Only balls at resting height sweep for hits;
                                            // findBallNearPos pulls pos back to the contact point
                                            // before resolveContact runs. The cue ball's first hit
                                            // sets firstBallHit and marks the struck ball as
                                            // moving in the same sub-step; firstContact then
                                            // follows the chain.
                                            if (ballPos[i][2] == 81920
                                                    && (hitBall = findBallNearPos(moveTmp, pos, i)) != -1) {
                                                hitFlag = 1;
                                                resolveContact(i, hitBall);
                                                if (i == 0 && firstBallHit == 0) {
                                                    firstBallHit = hitBall;
                                                    firstContact = hitBall;
                                                    pendingMask |= 1 << firstBallHit;
                                                    CameraData.resetTimer();
                                                } else if (i == firstContact) {
                                                    firstContact = hitBall;
                                                    CameraData.resetTimer();
                                                }
                                            }
                                            // Past the inner cushion lines (|x| >= 1455819 or |y|
                                            // >= 2939377), resolveCollision is applied, with the
                                            // start of the move taken from moveTmp. When it
                                            // reports a hit, side spin is changed through snapTmp,
                                            // the ball is flagged in spinMask, and after the cue
                                            // ball's first contact the ball joins foulMask.
                                            if (((pos[0] < 0 ? -pos[0] : pos[0]) >= 1455819
                                                    || (pos[1] < 0 ? -pos[1] : pos[1]) >= 2939377)
                                                    && TrackMath.resolveCollision(pos, snapTmp, moveTmp, pos)) {
                                                if (firstBallHit > 0)
                                                    foulMask |= 1 << i;
                                                acc[0] = FixedMath.resolveBody(acc[0], vel, snapTmp);
                                                spinMask |= 1 << i;
                                                cushionFlag = 1;
                                            }
                                            // Still beyond the inner lines means the ball is in a
                                            // pocket mouth or outside the table. Inside the outer
                                            // box, each pocket circle containing the ball either
                                            // drops it (when it is deeper than 81920 inside the
                                            // rim) or adds 157248 of velocity toward that pocket's
                                            // centre. A ball already below resting height only
                                            // loses its horizontal speed.
                                            if ((pos[0] < 0 ? -pos[0] : pos[0]) >= 1455819
                                                    || (pos[1] < 0 ? -pos[1] : pos[1]) >= 2939377) {
                                                int wallLimit = 3276;
                                                int wallIdx = i;
                                                int[] bp = ballPos[wallIdx];
                                                int[] bv = ballVel[wallIdx];
                                                if ((bp[0] < 0 ? -bp[0] : bp[0]) <= 1687384 && (bp[1] < 0 ? -bp[1]
                                                        : bp[1]) <= 3170942) {
                                                    for (int w = 0; w < 6; w++) {
                                                        diffTmp[0] = TrackMath.pocketCircles[w][0] - bp[0];
                                                        diffTmp[1] = TrackMath.pocketCircles[w][1] - bp[1];
                                                        int wallR = TrackMath.pocketCircles[w][2];
                                                        int adx = diffTmp[0] < 0 ? -diffTmp[0] : diffTmp[0];
                                                        int ady = diffTmp[1] < 0 ? -diffTmp[1] : diffTmp[1];
                                                        int dist;
                                                        if (adx < wallR && ady < wallR
                                                                && (dist = VectorMath.normalize2D(diffTmp,
                                                                        diffTmp)) < wallR) {
                                                            if (ballPos[wallIdx][2] == 81920) {
                                                                if (dist < wallR - 81920) {
                                                                    dropBall(wallIdx);
                                                                } else {
                                                                    int push = ((0x300000 ^ wallLimit)
                                                                            & 0x8000000) != 0
                                                                                    ? -(int) (-3145728L
                                                                                            * wallLimit >> 16)
                                                                                    : (int) (3145728L
                                                                                            * wallLimit >> 16);
                                                                    bv[0] += (((diffTmp[0] ^ push)
                                                                            & 0x8000000) != 0
                                                                                    ? -(int) ((long) -diffTmp[0]
                                                                                            * push >> 16)
                                                                                    : (int) ((long) diffTmp[0] * push
                                                                                            >> 16));
                                                                    bv[1] += (((diffTmp[1] ^ push)
                                                                            & 0x8000000) != 0
                                                                                    ? -(int) ((long) -diffTmp[1]
                                                                                            * push >> 16)
                                                                                    : (int) ((long) diffTmp[1] * push
                                                                                            >> 16));
                                                                }
                                                            } else {
                                                                bv[0] = 0;
                                                                bv[1] = 0;
                                                            }
                                                        }
                                                    }
                                                } else if (bp[2] == 81920) {
                                                    // A ball at resting height beyond the outer box
                                                    // drops at once and is pulled back. It goes to the
                                                    // nearest pocket circle so that it sits 81920 inside
                                                    // the rim, or is clamped into the outer box when no
                                                    // circle centre is within 256.0. With radius 200000
                                                    // and distance 150000, it moves 31920 toward the
                                                    // centre and ends 118080 away.
                                                    dropBall(wallIdx);
                                                    int[] fixPos = ballPos[wallIdx];
                                                    int bestDist = 16777216;
                                                    int bestWall = -1;
                                                    for (int w = 0; w < 6; w++) {
                                                        diffTmp[0] = TrackMath.pocketCircles[w][0] - fixPos[0];
                                                        diffTmp[1] = TrackMath.pocketCircles[w][1] - fixPos[1];
                                                        int adx = diffTmp[0] < 0 ? -diffTmp[0] : diffTmp[0];
                                                        int ady = diffTmp[1] < 0 ? -diffTmp[1] : diffTmp[1];
                                                        int dist;
                                                        if (adx < bestDist && ady < bestDist
                                                                && (dist = VectorMath.normalize2D(diffTmp,
                                                                        diffTmp)) < bestDist) {
                                                            bestDist = dist;
                                                            bestWall = w;
                                                        }
                                                    }
                                                    if (bestWall == -1) {
                                                        fixPos[0] = fixPos[0] < -1687384 ? -1687384
                                                                : fixPos[0] > 1687384 ? 1687384 : fixPos[0];
                                                        fixPos[1] = fixPos[1] < -3170942 ? -3170942
                                                                : fixPos[1] > 3170942 ? 3170942 : fixPos[1];
                                                    } else {
                                                        int wr = TrackMath.pocketCircles[bestWall][2];
                                                        diffTmp[0] = TrackMath.pocketCircles[bestWall][0] - fixPos[0];
                                                        diffTmp[1] = TrackMath.pocketCircles[bestWall][1] - fixPos[1];
                                                        int dist;
                                                        if ((dist = VectorMath.normalize2D(diffTmp,
                                                                diffTmp)) > wr - 81920) {
                                                            int corr = dist - wr + 81920;
                                                            fixPos[0] += (((diffTmp[0] ^ corr) & 0x8000000) != 0
                                                                    ? -(int) ((long) -diffTmp[0] * corr >> 16)
                                                                    : (int) ((long) diffTmp[0] * corr >> 16));
                                                            fixPos[1] += (((diffTmp[1] ^ corr) & 0x8000000) != 0
                                                                    ? -(int) ((long) -diffTmp[1] * corr >> 16)
                                                                    : (int) ((long) diffTmp[1] * corr >> 16));
                                                        }
                                                    }
                                                } else {
                                                    ballVel[wallIdx][0] = 0;
                                                    ballVel[wallIdx][1] = 0;
                                                }
                                            }
                                        }
                                    }
                                    // collisionMask keeps a pair that just collided from being
                                    // detected again. A bit clears when the two centres are more
                                    // than 196608 apart, when both balls have stopped while close,
                                    // or when the other ball has left the table.
                                    if (collisionMask[i] != 0) {
                                        int owner = i;
                                        int settled = ballVel[owner][0] > -16 && ballVel[owner][0] < 16
                                                && ballVel[owner][1] > -16 && ballVel[owner][1] < 16 ? 1 : 0;
                                        int[] ownPos = ballPos[owner];
                                        for (int j = 0; j < ballCount; j++) {
                                            if ((collisionMask[owner] & 1 << j) != 0) {
                                                if ((activeMask & 1 << j) != 0 && owner != j) {
                                                    int[] otherPos = ballPos[j];
                                                    int dxo;
                                                    int adx = (dxo = ownPos[0] - otherPos[0]) < 0 ? -dxo : dxo;
                                                    int dyo;
                                                    int ady = (dyo = ownPos[1] - otherPos[1]) < 0 ? -dyo : dyo;
                                                    if (adx > 196608 || ady > 196608) {
                                                        tmpVec[0] = ownPos[0] - otherPos[0];
                                                        tmpVec[1] = ownPos[1] - otherPos[1];
                                                        int dd;
                                                        if ((dd = VectorMath.normalize2D(tmpVec,
                                                                tmpVec)) > 196608) {
                                                            collisionMask[owner] &= ~(1 << j);
                                                        }
                                                        continue;
                                                    }
                                                    if (settled == 0 || ballVel[j][0] <= -16
                                                            || ballVel[j][0] >= 16 || ballVel[j][1] <= -16
                                                            || ballVel[j][1] >= 16)
                                                        continue;
                                                }
                                                collisionMask[owner] &= ~(1 << j);
                                            }
                                        }
                                    }
                                }
                            }
                            // Accumulates every ball that moved during the shot, for the layout
                            // refresh in updateShot.
                            pendingFlag |= pendingMask;
                            // Pushes apart linked pairs that still overlap. When centres are
                            // closer than 161792, each ball moves half the gap along the line
                            // between them, ending 163840 apart. At 150000 apart the gap is
                            // -13840, so each moves 6920 outward; the reverse pair then measures
                            // 163840 and is left alone. Each moved ball then goes through
                            // resolveCollision from its previous position.
                            for (int i = 0; i < ballCount; i++) {
                                if ((activeMask & 1 << i) != 0) {
                                    int[] pos = ballPos[i];
                                    for (int j = 0; j < ballCount; j++) {
                                        if ((activeMask & 1 << j) != 0 && i != j
                                                && (collisionMask[i] & 1 << j) != 0
                                                && (collisionMask[j] & 1 << i) != 0) {
                                            int[] other = ballPos[j];
                                            int dx;
                                            int adx = (dx = pos[0] - other[0]) < 0 ? -dx : dx;
                                            int dy;
                                            int ady = (dy = pos[1] - other[1]) < 0 ? -dy : dy;
                                            if (adx < 161792 && ady < 161792) {
                                                tmpVec[0] = pos[0] - other[0];
                                                tmpVec[1] = pos[1] - other[1];
                                                int dist;
                                                if ((dist = VectorMath.normalize2D(tmpVec, tmpVec)) < 161792) {
                                                    int gap;
                                                    int overlap = (gap = dist - 163840) / 2;
                                                    moveTmp[0] = pos[0];
                                                    moveTmp[1] = pos[1];
                                                    pos[0] += (((tmpVec[0] ^ -overlap) & 0x8000000) != 0
                                                            ? -(int) ((long) -tmpVec[0] * -overlap >> 16)
                                                            : (int) ((long) tmpVec[0] * -overlap >> 16));
                                                    pos[1] += (((tmpVec[1] ^ -overlap) & 0x8000000) != 0
                                                            ? -(int) ((long) -tmpVec[1] * -overlap >> 16)
                                                            : (int) ((long) tmpVec[1] * -overlap >> 16));
                                                    TrackMath.resolveCollision(pos, snapTmp, moveTmp, pos);
                                                    moveTmp[0] = other[0];
                                                    moveTmp[1] = other[1];
                                                    other[0] += (((tmpVec[0] ^ overlap) & 0x8000000) != 0
                                                            ? -(int) ((long) -tmpVec[0] * overlap >> 16)
                                                            : (int) ((long) tmpVec[0] * overlap >> 16));
                                                    other[1] += (((tmpVec[1] ^ overlap) & 0x8000000) != 0
                                                            ? -(int) ((long) -tmpVec[1] * overlap >> 16)
                                                            : (int) ((long) tmpVec[1] * overlap >> 16));
                                                    TrackMath.resolveCollision(other, snapTmp, moveTmp, other);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Collision sound: sound 5 for the cue ball's first contact on the
                            // first shot after a rack, otherwise one of two sounds chosen at
                            // random.
                            if (hitFlag != 0) {
                                if (playerHit == 0 && firstBallHit != 0 && canPlayerShoot())
                                    SoundManager.request(1, 5, false, 3);
                                else if (randomInt(0, 1) == 0)
                                    SoundManager.request(1, 0, false, 2);
                                else
                                    SoundManager.request(1, 7, false, 2);
                            }
                            int moving = hitFlag == 0 && cushionFlag == 0 ? 0 : 1;
                            // Turns each moving ball's drawn orientation. Angles use 16777216 for
                            // a full turn, since the cosine is read as sineLookup(angle +
                            // 4194304). Side spin rotates ballCoords about the z axis by -(4 *
                            // spin * 3276 >> 16).
                            for (int i = 0; i < ballCount; i++) {
                                if ((pendingMask & 1 << i) != 0) {
                                    int[] spin;
                                    if ((spin = ballSpin[i])[0] <= -16 || spin[0] >= 16) {
                                        int scaledX;
                                        int wrapX;
                                        for (wrapX = -(((
                                                (scaledX = spin[0]
                                                        << 2) ^ 0xccc)
                                                & 0x8000000) != 0
                                                        ? -(int) ((long) -scaledX * 3276
                                                                >> 16)
                                                        : (int) ((long) scaledX * 3276
                                                                >> 16)); wrapX < 0; wrapX += 16777217) {
                                        }
                                        for (; wrapX > 16777216; wrapX -= 16777217) {
                                        }
                                        int[] ballAngle = CameraData.ballCoords[i];
                                        int angleVal = wrapX;
                                        int[] angleRef = ballAngle;
                                        int[][] rot = Renderer3D.spareVerts;
                                        int wrapped = angleVal;
                                        int[][] rotRef = rot;
                                        for (; wrapped < 0; wrapped += 16777216) {
                                        }
                                        int sinV = FixedMath2.sineLookup(wrapped);
                                        int cosV = FixedMath2.sineLookup(wrapped + 4194304);
                                        rotRef[0][0] = cosV;
                                        rotRef[0][1] = sinV;
                                        rotRef[0][2] = 0;
                                        rotRef[1][0] = -sinV;
                                        rotRef[1][1] = cosV;
                                        rotRef[1][2] = 0;
                                        rotRef[2][0] = 0;
                                        rotRef[2][1] = 0;
                                        rotRef[2][2] = 65536;
                                        Renderer3D.tempC[0] = angleRef[0];
                                        Renderer3D.tempC[1] = angleRef[1];
                                        Renderer3D.tempC[2] = angleRef[2];
                                        Renderer3D.transformVector(angleRef, Renderer3D.tempC, Renderer3D.spareVerts);
                                        // Renormalising stops repeated fixed-point rotations from
                                        // shrinking the stored vector.
                                        VectorMath.normalize(angleRef, angleRef);
                                    }
                                    // Roll rotates the ball about the cross product of its
                                    // normalised velocity and CameraData.upVector. The matrix has
                                    // the axis-angle form: (1 - cos) times the axis outer product,
                                    // plus cos on the diagonal, plus sin times the cross-product
                                    // terms. The angle is -(16 * roll * 3276 >> 16).
                                    if (spin[1] <= -16 || spin[1] >= 16) {
                                        int scaledY;
                                        int wrapY;
                                        for (wrapY = -(((
                                                (scaledY = spin[1]
                                                        << 4) ^ 0xccc)
                                                & 0x8000000) != 0
                                                        ? -(int) ((long) -scaledY * 3276
                                                                >> 16)
                                                        : (int) ((long) scaledY * 3276
                                                                >> 16)); wrapY < 0; wrapY += 16777217) {
                                        }
                                        for (; wrapY > 16777216; wrapY -= 16777217) {
                                        }
                                        VectorMath.normalize(CameraData.workVecA, ballVel[i]);
                                        CameraData.workVecB[0] = (((CameraData.workVecA[1]
                                                ^ CameraData.upVector[2]) & 0x8000000) != 0
                                                        ? -(int) ((long) -CameraData.workVecA[1]
                                                                * CameraData.upVector[2]
                                                                >> 16)
                                                        : (int) ((long) CameraData.workVecA[1]
                                                                * CameraData.upVector[2]
                                                                >> 16)) - (((CameraData.workVecA[2]
                                                                        ^ CameraData.upVector[1])
                                                                        & 0x8000000) != 0
                                                                                ? -(int) ((long) -CameraData.workVecA[2]
                                                                                        * CameraData.upVector[1]
                                                                                        >> 16)
                                                                                : (int) ((long) CameraData.workVecA[2]
                                                                                        * CameraData.upVector[1]
                                                                                        >> 16));
                                        CameraData.workVecB[1] = (((CameraData.workVecA[2]
                                                ^ CameraData.upVector[0]) & 0x8000000) != 0
                                                        ? -(int) ((long) -CameraData.workVecA[2]
                                                                * CameraData.upVector[0]
                                                                >> 16)
                                                        : (int) ((long) CameraData.workVecA[2]
                                                                * CameraData.upVector[0]
                                                                >> 16)) - (((CameraData.workVecA[0]
                                                                        ^ CameraData.upVector[2])
                                                                        & 0x8000000) != 0
                                                                                ? -(int) ((long) -CameraData.workVecA[0]
                                                                                        * CameraData.upVector[2]
                                                                                        >> 16)
                                                                                : (int) ((long) CameraData.workVecA[0]
                                                                                        * CameraData.upVector[2]
                                                                                        >> 16));
                                        CameraData.workVecB[2] = (((CameraData.workVecA[0]
                                                ^ CameraData.upVector[1]) & 0x8000000) != 0
                                                        ? -(int) ((long) -CameraData.workVecA[0]
                                                                * CameraData.upVector[1]
                                                                >> 16)
                                                        : (int) ((long) CameraData.workVecA[0]
                                                                * CameraData.upVector[1]
                                                                >> 16)) - (((CameraData.workVecA[1]
                                                                        ^ CameraData.upVector[0])
                                                                        & 0x8000000) != 0
                                                                                ? -(int) ((long) -CameraData.workVecA[1]
                                                                                        * CameraData.upVector[0]
                                                                                        >> 16)
                                                                                : (int) ((long) CameraData.workVecA[1]
                                                                                        * CameraData.upVector[0]
                                                                                        >> 16));
                                        int[] ballAngle = CameraData.ballCoords[i];
                                        int[] dist = CameraData.workVecB;
                                        int angleVal = wrapY;
                                        int[] distRef = dist;
                                        int[] angleRef = ballAngle;
                                        int[][] rot = Renderer3D.spareVerts;
                                        int wrapped = angleVal;
                                        int[][] rotRef = rot;
                                        for (; wrapped < 0; wrapped += 16777216) {
                                        }
                                        int sinV = FixedMath2.sineLookup(wrapped);
                                        int cosV = FixedMath2.sineLookup(wrapped + 4194304);
                                        int inv = 65536 - cosV;
                                        rotRef[0][0] = (((distRef[0] ^ distRef[0]) & 0x8000000) != 0
                                                ? -(int) ((long) -distRef[0] * distRef[0] >> 16)
                                                : (int) ((long) distRef[0] * distRef[0] >> 16));
                                        rotRef[0][0] = (((rotRef[0][0] ^ inv) & 0x8000000) != 0
                                                ? -(int) ((long) -rotRef[0][0] * inv >> 16)
                                                : (int) ((long) rotRef[0][0] * inv >> 16));
                                        rotRef[0][1] = (((distRef[0] ^ distRef[1]) & 0x8000000) != 0
                                                ? -(int) ((long) -distRef[0] * distRef[1] >> 16)
                                                : (int) ((long) distRef[0] * distRef[1] >> 16));
                                        rotRef[0][1] = (((rotRef[0][1] ^ inv) & 0x8000000) != 0
                                                ? -(int) ((long) -rotRef[0][1] * inv >> 16)
                                                : (int) ((long) rotRef[0][1] * inv >> 16));
                                        rotRef[0][2] = (((distRef[0] ^ distRef[2]) & 0x8000000) != 0
                                                ? -(int) ((long) -distRef[0] * distRef[2] >> 16)
                                                : (int) ((long) distRef[0] * distRef[2] >> 16));
                                        rotRef[0][2] = (((rotRef[0][2] ^ inv) & 0x8000000) != 0
                                                ? -(int) ((long) -rotRef[0][2] * inv >> 16)
                                                : (int) ((long) rotRef[0][2] * inv >> 16));
                                        rotRef[1][1] = (((distRef[1] ^ distRef[1]) & 0x8000000) != 0
                                                ? -(int) ((long) -distRef[1] * distRef[1] >> 16)
                                                : (int) ((long) distRef[1] * distRef[1] >> 16));
                                        rotRef[1][1] = (((rotRef[1][1] ^ inv) & 0x8000000) != 0
                                                ? -(int) ((long) -rotRef[1][1] * inv >> 16)
                                                : (int) ((long) rotRef[1][1] * inv >> 16));
                                        rotRef[1][2] = (((distRef[1] ^ distRef[2]) & 0x8000000) != 0
                                                ? -(int) ((long) -distRef[1] * distRef[2] >> 16)
                                                : (int) ((long) distRef[1] * distRef[2] >> 16));
                                        rotRef[1][2] = (((rotRef[1][2] ^ inv) & 0x8000000) != 0
                                                ? -(int) ((long) -rotRef[1][2] * inv >> 16)
                                                : (int) ((long) rotRef[1][2] * inv >> 16));
                                        rotRef[2][2] = (((distRef[2] ^ distRef[2]) & 0x8000000) != 0
                                                ? -(int) ((long) -distRef[2] * distRef[2] >> 16)
                                                : (int) ((long) distRef[2] * distRef[2] >> 16));
                                        rotRef[2][2] = (((rotRef[2][2] ^ inv) & 0x8000000) != 0
                                                ? -(int) ((long) -rotRef[2][2] * inv >> 16)
                                                : (int) ((long) rotRef[2][2] * inv >> 16));
                                        rotRef[1][0] = rotRef[0][1];
                                        rotRef[2][0] = rotRef[0][2];
                                        rotRef[2][1] = rotRef[1][2];
                                        rotRef[0][0] += cosV;
                                        rotRef[0][1] += (((sinV ^ distRef[2]) & 0x8000000) != 0
                                                ? -(int) ((long) -sinV * distRef[2] >> 16)
                                                : (int) ((long) sinV * distRef[2] >> 16));
                                        rotRef[0][2] -= (((sinV ^ distRef[1]) & 0x8000000) != 0
                                                ? -(int) ((long) -sinV * distRef[1] >> 16)
                                                : (int) ((long) sinV * distRef[1] >> 16));
                                        rotRef[1][0] -= (((sinV ^ distRef[2]) & 0x8000000) != 0
                                                ? -(int) ((long) -sinV * distRef[2] >> 16)
                                                : (int) ((long) sinV * distRef[2] >> 16));
                                        rotRef[1][1] += cosV;
                                        rotRef[1][2] += (((sinV ^ distRef[0]) & 0x8000000) != 0
                                                ? -(int) ((long) -sinV * distRef[0] >> 16)
                                                : (int) ((long) sinV * distRef[0] >> 16));
                                        rotRef[2][0] += (((sinV ^ distRef[1]) & 0x8000000) != 0
                                                ? -(int) ((long) -sinV * distRef[1] >> 16)
                                                : (int) ((long) sinV * distRef[1] >> 16));
                                        rotRef[2][1] -= (((sinV ^ distRef[0]) & 0x8000000) != 0
                                                ? -(int) ((long) -sinV * distRef[0] >> 16)
                                                : (int) ((long) sinV * distRef[0] >> 16));
                                        rotRef[2][2] += cosV;
                                        Renderer3D.tempC[0] = angleRef[0];
                                        Renderer3D.tempC[1] = angleRef[1];
                                        Renderer3D.tempC[2] = angleRef[2];
                                        Renderer3D.transformVector(angleRef, Renderer3D.tempC, Renderer3D.spareVerts);
                                        VectorMath.normalize(angleRef, angleRef);
                                    }
                                }
                            }
                            // One sub-step consumed; redraw is requested only when a ball or
                            // cushion was hit in it.
                            physicsAccum -= 3276;
                            if (moving != 0)
                                CameraData.needsRedraw = true;
                        }
                        // Once everything rests, motion is cleared and the shot judged. In replay
                        // state 6, the next stored shot may start instead (except in turnMode 5),
                        // and updateShot waits until the last one has run.
                        if (pendingMask == 0) {
                            resetPhysics();
                            if (state == 6) {
                                if (turnMode != 5 && CameraData.playNextReplay())
                                    break;
                                updateShot();
                                return;
                            }
                            updateShot();
                        }
                    }
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Random offset for aiming errors: a whole number from 10 to 30, with random sign, times
     * magnitude, divided by 100. With magnitude 40960 (0.625) and a draw of 20, (20 << 16) * 40960
     * >> 16 = 819200, and 819200 / 100 = 8192.
     */
    private static int randomVelocity(int magnitude) {
        int velocity = randomInt(10, 30) << 16;
        if (randomInt(0, 1) == 0)
            velocity = -velocity;
        int scaled;
        int product;
        return product = (int) (((long) (scaled = (((velocity ^ magnitude) & 0x8000000) != 0
                ? -(int) ((long) -velocity * magnitude >> 16)
                : (int) ((long) velocity * magnitude >> 16)) << 16) / 6553600L));
    }

    /**
     * Computer shot. The planner builds candidate moves in stages gated by the level's player
     * stats, then one move is picked. A hit chance comes from potting skill and shot difficulty,
     * and a failed roll adds aim and power errors. The shot is struck through shootCue, then state
     * 4 is requested. Moves may also place the cue ball when it is in hand.
     */
    public final void placeBallAi() {
        if (randomInt(0, 1) == 0)
            SoundManager.request(1, 4, false, 3);
        foulType = 0;
        shotResult = 0;
        // Table snapshot taken before the planner moves the cue ball around for trial placements.
        CameraData.ballImageData = saveState();
        PuzzleSolver planner1;
        (planner1 = planner).moves.removeAllElements();
        // Planned moves are ranked by score unless the last fallback below switches to a random
        // pick.
        PuzzleSolver.randomPick = false;
        int mask = allowedMaskFor(activeMask);
        SlotMap grid1 = planner1.grid;
        int allowedBalls = planner1.physics.getAllowedMask();
        // Allowed balls lacking a valid slot get one computed before any move is tried.
        if ((grid1.validMask & allowedBalls) != allowedBalls) {
            int bi = -1;
            while ((bi = FixedMath2.nextSetBit(allowedBalls, bi)) != -1)
                grid1.computeSlot(bi);
        }
        // Allowed balls that have an occupied slot in the grid; the ball-in-hand search and the
        // neighbour moves draw from this mask.
        int allowedFinal = grid1.occupiedMask & allowedBalls;
        // First shot after a rack. On level 3, the cue ball goes to a random spot from index 2 of
        // the spot table onward and the planner builds its own moves. Elsewhere the cue ball goes
        // to a random spot and aims straight at the allowed ball nearest the cue ball's layout
        // position before the move, at full power and with no pocket.
        if (planner1.physics.canPlayerShoot()) {
            if (CameraData.currentLevel == 3) {
                int[][] spots = isSolidsMode() ? PuzzleSolver.alternatePositions : PuzzleSolver.initialPositions;
                int[] spot = spots[randomInt(2, spots.length - 1)];
                ballPos[0][0] = spot[0];
                ballPos[0][1] = spot[1];
                planner1.grid.positions[0][0] = spot[0];
                planner1.grid.positions[0][1] = spot[1];
                ballPos[0][2] = 81920;
                planner1.addMovesAt(mask);
                planner1.planPath(mask);
            } else {
                int bitsLeft = mask;
                int[][] spots = isSolidsMode() ? PuzzleSolver.alternatePositions : PuzzleSolver.initialPositions;
                int[] spot = spots[randomInt(0, spots.length - 1)];
                int bestIdx = -1;
                int bestDist = Integer.MAX_VALUE;
                int ballI = -1;
                while ((ballI = FixedMath2.nextSetBit(bitsLeft, ballI)) != -1) {
                    int dist;
                    if ((dist = FixedMath2.sqrt((int) ((long) (planner1.grid.positions[ballI][0]
                            - planner1.grid.positions[0][0]) * (planner1.grid.positions[ballI][0]
                                    - planner1.grid.positions[0][0]) >> 16)
                            + (int) ((long) (planner1.grid.positions[ballI][1] - planner1.grid.positions[0][1])
                                    * (planner1.grid.positions[ballI][1] - planner1.grid.positions[0][1]) >> 16))) < bestDist) {
                        bestIdx = ballI;
                        bestDist = dist;
                    }
                }
                // Type 6 skips the miss-penalty scaling below; flag 2 marks a move that carries a
                // cue placement.
                SpriteState node;
                (node = new SpriteState()).shotType = 6;
                node.spinY = 0;
                node.power = 65536;
                node.aimPoint[0] = planner1.grid.positions[bestIdx][0];
                node.aimPoint[1] = planner1.grid.positions[bestIdx][1];
                node.cuePlacement[0] = spot[0];
                node.cuePlacement[1] = spot[1];
                node.setFlag(2);
                node.firstBall = (short) bestIdx;
                node.objectBall = (short) bestIdx;
                node.pocket = -1;
                node.nextBall = -1;
                node.spinKind = 0;
                planner1.addMove(node);
            }
        } else {
            // Column 3 of the player stats gates the stronger strategies: 70 for neighbour moves
            // on the special ball, 40 for general neighbour moves, 20 for cushion-first pots and
            // 60 for bank pots.
            int classRating = PlayerSelectScreen.playerStats[levelIndex][3];
            // With ball in hand (not on level 0), a lane replaces the best when its ball has fewer
            // set pocket flags than the best so far, or when the squared distance from ball to
            // that pocket's aim point is smaller. A lane only counts when the cue spot from
            // computeOffset mode 3 is inside the table and clear of other balls.
            if (ballInHand && !isSolidsMode()) {
                int bitsLeft = allowedFinal;
                int legalMask = mask;
                int ballCursor = -1;
                int bestBall = -1;
                int bestPocket = -1;
                int bestDistance = 6;
                int bestDistSq = Integer.MAX_VALUE;
                int[] bestPos = new int[2];
                // The cue position is saved so the trial placements below can be undone.
                PuzzleSolver.tmpTriple[0] = ballPos[0][0];
                PuzzleSolver.tmpTriple[1] = ballPos[0][1];
                PuzzleSolver.tmpTriple[2] = ballPos[0][2];
                while ((ballCursor = FixedMath2.nextSetBit(bitsLeft, ballCursor)) != -1) {
                    int flagsA;
                    int flagCount;
                    if ((legalMask & 1 << ballCursor) != 0
                            && (flagCount = FixedMath2
                                    .bitCount(flagsA = planner1.grid.getFlags(ballCursor))) <= bestDistance) {
                        int laneCursor = -1;
                        while ((laneCursor = FixedMath2.nextSetBit(flagsA, laneCursor)) != -1) {
                            int d2;
                            if ((d2 = (int) ((long) (TrackMath.pocketAimPoints[laneCursor][0]
                                    - planner1.grid.positions[ballCursor][0]) * (TrackMath.pocketAimPoints[laneCursor][0]
                                            - planner1.grid.positions[ballCursor][0]) >> 16)
                                    + (int) ((long) (TrackMath.pocketAimPoints[laneCursor][1]
                                            - planner1.grid.positions[ballCursor][1])
                                            * (TrackMath.pocketAimPoints[laneCursor][1]
                                                    - planner1.grid.positions[ballCursor][1]) >> 16)) >= bestDistSq
                                    && flagCount >= bestDistance)
                                continue;
                            planner1.grid.computeOffset(PuzzleSolver.tmpPair, ballCursor,
                                    laneCursor, 3);
                            int ok;
                            if (TrackMath.isInsideBounds(PuzzleSolver.tmpPair)
                                    && (ok = findBallNear(PuzzleSolver.tmpPair, planner1.grid.mask,
                                            1 << ballCursor)) == -1) {
                                bestDistance = flagCount;
                                bestBall = ballCursor;
                                bestPocket = laneCursor;
                                bestDistSq = d2;
                                bestPos[0] = PuzzleSolver.tmpPair[0];
                                bestPos[1] = PuzzleSolver.tmpPair[1];
                            }
                        }
                    }
                }
                if (bestBall != -1) {
                    // Tries three cue spots, each 7.5 (491520) from the ball along the
                    // pocket-to-ball direction, so the cue ball sits beyond the ball as seen from
                    // the pocket. The first attempt rotates that direction by angle 655360:
                    // sineLookup(4849664) is its cosine, because 4849664 = 4194304 + 655360. The
                    // second attempt uses the direction as it is, and the third uses another angle
                    // pair.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        SpriteState node;
                        (node = new SpriteState()).shotType = 0;
                        node.spinY = 0;
                        planner1.grid.computeOffset(node.aimPoint, bestBall, bestPocket, 1);
                        PuzzleSolver.cellBuf[0] = planner1.grid.positions[bestBall][0]
                                - TrackMath.flatPoints[bestPocket][0];
                        PuzzleSolver.cellBuf[1] = planner1.grid.positions[bestBall][1]
                                - TrackMath.flatPoints[bestPocket][1];
                        VectorMath.normalize2D(PuzzleSolver.cellBuf, PuzzleSolver.cellBuf);
                        if (attempt == 0) {
                            PuzzleSolver.pivotPoint[0] = ((
                                    (PuzzleSolver.cellBuf[0] ^ FixedMath2.sineLookup(4849664)) & 0x8000000) != 0
                                            ? -(int) ((long) -PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(4849664)
                                                    >> 16)
                                            : (int) ((long) PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(4849664)
                                                    >> 16)) - (((PuzzleSolver.cellBuf[1]
                                                            ^ FixedMath2.sineLookup(655360))
                                                            & 0x8000000) != 0
                                                                    ? -(int) ((long) -PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(655360)
                                                                            >> 16)
                                                                    : (int) ((long) PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(655360)
                                                                            >> 16));
                            PuzzleSolver.pivotPoint[1] = ((
                                    (PuzzleSolver.cellBuf[0] ^ FixedMath2.sineLookup(655360)) & 0x8000000) != 0
                                            ? -(int) ((long) -PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(655360)
                                                    >> 16)
                                            : (int) ((long) PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(655360)
                                                    >> 16)) + (((PuzzleSolver.cellBuf[1]
                                                            ^ FixedMath2.sineLookup(4849664))
                                                            & 0x8000000) != 0
                                                                    ? -(int) ((long) -PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(4849664)
                                                                            >> 16)
                                                                    : (int) ((long) PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(4849664)
                                                                            >> 16));
                        } else if (attempt == 1) {
                            PuzzleSolver.pivotPoint[0] = PuzzleSolver.cellBuf[0];
                            PuzzleSolver.pivotPoint[1] = PuzzleSolver.cellBuf[1];
                        } else if (attempt == 2) {
                            PuzzleSolver.pivotPoint[0] = ((
                                    (PuzzleSolver.cellBuf[0] ^ FixedMath2.sineLookup(20316160)) & 0x8000000) != 0
                                            ? -(int) ((long) -PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(20316160)
                                                    >> 16)
                                            : (int) ((long) PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(20316160)
                                                    >> 16)) - (((PuzzleSolver.cellBuf[1]
                                                            ^ FixedMath2.sineLookup(16121856))
                                                            & 0x8000000) != 0
                                                                    ? -(int) ((long) -PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(16121856)
                                                                            >> 16)
                                                                    : (int) ((long) PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(16121856)
                                                                            >> 16));
                            PuzzleSolver.pivotPoint[1] = ((
                                    (PuzzleSolver.cellBuf[0] ^ FixedMath2.sineLookup(16121856)) & 0x8000000) != 0
                                            ? -(int) ((long) -PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(16121856)
                                                    >> 16)
                                            : (int) ((long) PuzzleSolver.cellBuf[0] * FixedMath2.sineLookup(16121856)
                                                    >> 16)) + (((PuzzleSolver.cellBuf[1]
                                                            ^ FixedMath2.sineLookup(20316160))
                                                            & 0x8000000) != 0
                                                                    ? -(int) ((long) -PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(20316160)
                                                                            >> 16)
                                                                    : (int) ((long) PuzzleSolver.cellBuf[1]
                                                                            * FixedMath2.sineLookup(20316160)
                                                                            >> 16));
                        }
                        node.cuePlacement[0] = planner1.grid.positions[bestBall][0] + (((PuzzleSolver.pivotPoint[0]
                                ^ 0x78000) & 0x8000000) != 0
                                        ? -(int) (-PuzzleSolver.pivotPoint[0] * 491520L >> 16)
                                        : (int) (PuzzleSolver.pivotPoint[0] * 491520L >> 16));
                        node.cuePlacement[1] = planner1.grid.positions[bestBall][1] + (((PuzzleSolver.pivotPoint[1]
                                ^ 0x78000) & 0x8000000) != 0
                                        ? -(int) (-PuzzleSolver.pivotPoint[1] * 491520L >> 16)
                                        : (int) (PuzzleSolver.pivotPoint[1] * 491520L >> 16));
                        node.setFlag(2);
                        node.firstBall = (short) bestBall;
                        node.objectBall = (short) bestBall;
                        node.pocket = (short) bestPocket;
                        node.nextBall = -1;
                        node.spinKind = 0;
                        // The cue ball is moved to each trial spot, so that validateMove judges
                        // the shot from there.
                        ballPos[0][0] = node.cuePlacement[0];
                        ballPos[0][1] = node.cuePlacement[1];
                        planner1.grid.positions[0][0] = node.cuePlacement[0];
                        planner1.grid.positions[0][1] = node.cuePlacement[1];
                        ballPos[0][2] = 81920;
                        if (planner1.validateMove(node))
                            planner1.addMove(node);
                    }
                }
                // Restores the cue ball after the trials; a chosen move reapplies its own
                // placement later.
                ballPos[0][0] = PuzzleSolver.tmpTriple[0];
                ballPos[0][1] = PuzzleSolver.tmpTriple[1];
                ballPos[0][2] = PuzzleSolver.tmpTriple[2];
                planner1.grid.positions[0][0] = PuzzleSolver.tmpTriple[0];
                planner1.grid.positions[0][1] = PuzzleSolver.tmpTriple[1];
            } else if (classRating >= 70 && (allowedFinal & 1 << cueBallIndex) != 0) {
                // At rating 70 or more, with the special ball allowed and present in the grid,
                // moves built around it through addNeighborMoves are tried first.
                planner1.addNeighborMoves(mask, 1 << cueBallIndex);
                planner1.hasMoves();
            }
            // Direct pots: each allowed ball is tried with each of its pocket flags when hitTest
            // passes and findNearest finds no ball between the cue ball and the aim point from
            // computeOffset. The four spin kinds are tried in order, and the first one
            // validateMove accepts is kept.
            if (!planner1.hasMoves()) {
                int bi = mask;
                int ballIdx = -1;
                while ((ballIdx = FixedMath2.nextSetBit(bi, ballIdx)) != -1) {
                    int flags = planner1.grid.getFlags(ballIdx);
                    int pIdx = -1;
                    while ((pIdx = FixedMath2.nextSetBit(flags, pIdx)) != -1) {
                        int pocket = pIdx;
                        int ball = ballIdx;
                        int blocked;
                        if (!planner1.grid.hitTest(planner1.grid.positions[0], ball,
                                pocket)) {
                            blocked = 0;
                        } else {
                            planner1.grid.computeOffset(PuzzleSolver.tmpPair, ball, pocket,
                                    1);
                            blocked = planner1.grid.findNearest(planner1.grid.positions[0],
                                    PuzzleSolver.tmpPair, ball) != -1 ? 0 : 1;
                        }
                        if (blocked != 0) {
                            for (int dir = 0; dir < 4; dir++) {
                                SpriteState node;
                                (node = new SpriteState()).shotType = 0;
                                node.spinY = 0;
                                planner1.grid.computeOffset(node.aimPoint, ballIdx, pIdx, 1);
                                node.firstBall = (short) ballIdx;
                                node.objectBall = (short) ballIdx;
                                node.pocket = (short) pIdx;
                                node.nextBall = -1;
                                node.spinKind = (short) dir;
                                if (planner1.validateMove(node)) {
                                    planner1.addMove(node);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (classRating >= 40 && !planner1.hasMoves()) {
                planner1.addNeighborMoves(mask, allowedFinal);
            }
            // Cushion-first pots for balls within 24.0 (1572864) of an edge. Zone bit 0 marks the
            // low-x edge, bit 2 high x, bit 3 low y and bit 1 high y. A lane is used when the cue
            // ball lies farther from that edge than the ball, and findNearest finds nothing
            // between the ball and the pocket given by mirroredPits.
            if (classRating >= 20 && !planner1.hasMoves()) {
                int bi = mask;
                int ballIdx = -1;
                while ((ballIdx = FixedMath2.nextSetBit(bi, ballIdx)) != -1) {
                    int[] pos = planner1.grid.positions[ballIdx];
                    int edge = 1572864;
                    int[] posRef = pos;
                    int zone = 0;
                    if (posRef[0] < -1687384 + edge)
                        zone = 1;
                    else if (posRef[0] > 1687384 - edge)
                        zone = 4;
                    if (posRef[1] < -3170942 + edge)
                        zone |= 8;
                    else if (posRef[1] > 3170942 - edge)
                        zone |= 2;
                    int zoneMask = zone;
                    int sideIdx = -1;
                    while ((sideIdx = FixedMath2.nextSetBit(zoneMask, sideIdx)) != -1) {
                        int[] lanes = TrackMath.sidePits[sideIdx];
                        for (int l = 0; l < lanes.length; l++) {
                            int lane;
                            int laneCopy = lane = lanes[l];
                            int sideCopy = sideIdx;
                            int laneIdx = laneCopy;
                            int horizontal = sideCopy != 1 && sideCopy != 3 ? 1 : 0;
                            int pocketIdx = TrackMath.mirroredPits[horizontal][laneIdx];
                            SlotMap gridNow = planner1.grid;
                            int ballRef = ballIdx;
                            int sideRef = sideIdx;
                            int ahead;
                            switch (sideRef) {
                                case 0 :
                                    ahead = gridNow.positions[0][0] > gridNow.positions[ballRef][0] ? 1
                                            : 0;
                                    break;
                                case 1 :
                                    ahead = gridNow.positions[0][1] < gridNow.positions[ballRef][1] ? 1
                                            : 0;
                                    break;
                                case 2 :
                                    ahead = gridNow.positions[0][0] < gridNow.positions[ballRef][0] ? 1
                                            : 0;
                                    break;
                                case 3 :
                                    ahead = gridNow.positions[0][1] > gridNow.positions[ballRef][1] ? 1
                                            : 0;
                                    break;
                                default :
                                    ahead = 0;
                            }
                            if (ahead != 0
                                    && planner1.grid.findNearest(planner1.grid.positions[ballIdx],
                                            TrackMath.flatPoints[pocketIdx], 0) == -1) {
                                int[] target = PuzzleSolver.scratchPoint;
                                int sideCase = sideIdx;
                                int laneCase = lane;
                                int[] targetRef = target;
                                switch (sideCase) {
                                    case 0 :
                                        // The target is the lane's flat point shifted past that
                                        // side by 2911639 in x or 5878754 in y. Those are twice
                                        // the inner half-width and half-length (1455819, 2939377),
                                        // the first to within one unit.
                                        targetRef[0] = TrackMath.flatPoints[laneCase][0] - 2911639;
                                        targetRef[1] = TrackMath.flatPoints[laneCase][1];
                                        break;
                                    case 1 :
                                        targetRef[0] = TrackMath.flatPoints[laneCase][0];
                                        targetRef[1] = TrackMath.flatPoints[laneCase][1] + 5878754;
                                        break;
                                    case 2 :
                                        targetRef[0] = TrackMath.flatPoints[laneCase][0] + 2911639;
                                        targetRef[1] = TrackMath.flatPoints[laneCase][1];
                                        break;
                                    case 3 :
                                        targetRef[0] = TrackMath.flatPoints[laneCase][0];
                                        targetRef[1] = TrackMath.flatPoints[laneCase][1] - 5878754;
                                        break;
                                    default :
                                        break;
                                }
                                PuzzleSolver.tmpPair[0] = planner1.grid.positions[ballIdx][0]
                                        - PuzzleSolver.scratchPoint[0];
                                PuzzleSolver.tmpPair[1] = planner1.grid.positions[ballIdx][1]
                                        - PuzzleSolver.scratchPoint[1];
                                VectorMath.normalize2D(PuzzleSolver.tmpPair,
                                        PuzzleSolver.tmpPair);
                                // The aim point sits 2.5 (163840) from the ball, on the side away
                                // from the shifted target, so contact there sends the ball toward
                                // the target.
                                PuzzleSolver.tmpPair[0] = planner1.grid.positions[ballIdx][0]
                                        + (((PuzzleSolver.tmpPair[0] ^ 0x28000) & 0x8000000) != 0
                                                ? -(int) (-PuzzleSolver.tmpPair[0] * 163840L >> 16)
                                                : (int) (PuzzleSolver.tmpPair[0] * 163840L >> 16));
                                PuzzleSolver.tmpPair[1] = planner1.grid.positions[ballIdx][1]
                                        + (((PuzzleSolver.tmpPair[1] ^ 0x28000) & 0x8000000) != 0
                                                ? -(int) (-PuzzleSolver.tmpPair[1] * 163840L >> 16)
                                                : (int) (PuzzleSolver.tmpPair[1] * 163840L >> 16));
                                // The cue ball's path to the aim point must be free of other
                                // balls.
                                if (planner1.grid.findNearest(planner1.grid.positions[0],
                                        PuzzleSolver.tmpPair, ballIdx) == -1) {
                                    SpriteState node;
                                    (node = new SpriteState())
                                            .shotType = 1;
                                    node.spinY = 0;
                                    node.aimPoint[0] = PuzzleSolver.tmpPair[0];
                                    node.aimPoint[1] = PuzzleSolver.tmpPair[1];
                                    node.firstBall = (short) ballIdx;
                                    node.objectBall = (short) ballIdx;
                                    node.pocket = (short) pocketIdx;
                                    node.nextBall = -1;
                                    node.spinKind = 1;
                                    if (planner1.validateMove(node))
                                        planner1.addMove(node);
                                }
                            }
                        }
                    }
                }
            }
            // Bank pots: for each ball and pocket, the aim point from computeOffset is passed
            // through TrackMath.reflectEdge for each edge bit in that pocket's pitFlags and aimed
            // at directly.
            if (classRating >= 60 && !planner1.hasMoves()) {
                int bi = mask;
                int ballIdx = -1;
                while ((ballIdx = FixedMath2.nextSetBit(bi, ballIdx)) != -1) {
                    int flags = planner1.grid.getFlags(ballIdx);
                    int pIdx = -1;
                    while ((pIdx = FixedMath2.nextSetBit(flags, pIdx)) != -1) {
                        int lanes = TrackMath.pitFlags[pIdx];
                        int sIdx = -1;
                        while ((sIdx = FixedMath2.nextSetBit(lanes, sIdx)) != -1) {
                            planner1.grid.computeOffset(PuzzleSolver.tmpPair, ballIdx,
                                    pIdx, 1);
                            PuzzleSolver.scratchPoint[0] = PuzzleSolver.tmpPair[0];
                            PuzzleSolver.scratchPoint[1] = PuzzleSolver.tmpPair[1];
                            TrackMath.reflectEdge(PuzzleSolver.scratchPoint, sIdx);
                            SpriteState node;
                            (node = new SpriteState()).aimPoint[0] = PuzzleSolver.scratchPoint[0];
                            node.aimPoint[1] = PuzzleSolver.scratchPoint[1];
                            node.objectBall = (short) ballIdx;
                            node.firstBall = (short) ballIdx;
                            node.pocket = (short) pIdx;
                            node.nextBall = -1;
                            node.shotType = 7;
                            node.spinX = 0;
                            if (planner1.validateMove(node))
                                planner1.addMove(node);
                        }
                    }
                }
            }
            // Ranks the collected moves; on level 4 they are ranked but applyMoves is not called.
            if (planner1.hasMoves()) {
                planner1.orderMoves();
                if ((CameraData.currentLevel == 4 ? 1 : 0) == 0)
                    planner1.applyMoves();
            } else {
                // Flipping currentPlayer twice reads the opponent's allowed balls without changing
                // whose turn it is. The mask serves for planning and, after a scratch, as fallback
                // targets.
                currentPlayer = 1 - currentPlayer;
                int nextMask = allowedMaskFor(activeMask);
                currentPlayer = 1 - currentPlayer;
                int altMask = nextMask;
                // With ball in hand and still nothing found, cue spots at each gridOffsets
                // position around every allowed ball are tried, skipping spots off the table or
                // touching a ball. The offset loop for a ball stops once five moves exist, and the
                // cue ball is restored afterwards.
                if (ballInHand && !isSolidsMode()) {
                    int bi = mask;
                    int[] probe = new int[2];
                    int cursor = -1;
                    int[] savedPosArr;
                    (savedPosArr = new int[3])[0] = ballPos[0][0];
                    savedPosArr[1] = ballPos[0][1];
                    savedPosArr[2] = ballPos[0][2];
                    while ((cursor = FixedMath2.nextSetBit(bi, cursor)) != -1) {
                        for (int o = 0; o < PuzzleSolver.gridOffsets.length; o++) {
                            probe[0] = planner1.grid.positions[cursor][0]
                                    + PuzzleSolver.gridOffsets[o][0];
                            probe[1] = planner1.grid.positions[cursor][1]
                                    + PuzzleSolver.gridOffsets[o][1];
                            int hit;
                            if (TrackMath.isInsideBounds(probe)
                                    && (hit = findBallNear(probe, planner1.grid.mask, 1 << cursor)) == -1) {
                                ballPos[0][0] = probe[0];
                                ballPos[0][1] = probe[1];
                                ballPos[0][2] = 81920;
                                planner1.grid.positions[0][0] = probe[0];
                                planner1.grid.positions[0][1] = probe[1];
                                SpriteState node;
                                if ((node = planner1.makeMoveAt(cursor)) != null) {
                                    node.cuePlacement[0] = probe[0];
                                    node.cuePlacement[1] = probe[1];
                                    node.setFlag(2);
                                    planner1.addMove(node);
                                }
                                if (planner1.moves.size() >= 5)
                                    break;
                            }
                        }
                    }
                    ballPos[0][0] = savedPosArr[0];
                    ballPos[0][1] = savedPosArr[1];
                    ballPos[0][2] = savedPosArr[2];
                    planner1.grid.positions[0][0] = savedPosArr[0];
                    planner1.grid.positions[0][1] = savedPosArr[1];
                }
                if (!planner1.hasMoves()) {
                    planner1.addMovesAt(mask);
                    if (scratched && !planner1.hasMoves())
                        planner1.addMovesAt(altMask);
                }
                // Next fallback: the two corner points from computeEdgeCorners are each passed
                // through reflectEdge for all four edges, and a point is kept when probeMove
                // accepts it.
                if (!planner1.hasMoves()) {
                    int bi = mask;
                    int ballIdx = -1;
                    while ((ballIdx = FixedMath2.nextSetBit(bi, ballIdx)) != -1) {
                        planner1.computeEdgeCorners(planner1.grid.positions[0], ballIdx,
                                PuzzleSolver.cornerIdx, PuzzleSolver.cornerPoints);
                        for (int side = 0; side < 2; side++) {
                            for (int dirIdx = 0; dirIdx < 4; dirIdx++) {
                                PuzzleSolver.scratchPoint[0] = PuzzleSolver.cornerPoints[side][0];
                                PuzzleSolver.scratchPoint[1] = PuzzleSolver.cornerPoints[side][1];
                                TrackMath.reflectEdge(PuzzleSolver.scratchPoint, dirIdx);
                                SpriteState node;
                                (node = new SpriteState()).aimPoint[0] = PuzzleSolver.scratchPoint[0];
                                node.aimPoint[1] = PuzzleSolver.scratchPoint[1];
                                node.objectBall = (short) ballIdx;
                                node.firstBall = (short) ballIdx;
                                node.pocket = -1;
                                node.nextBall = -1;
                                node.shotType = 4;
                                node.spinX = 0;
                                if (planner1.probeMove(node))
                                    planner1.addMove(node);
                            }
                        }
                    }
                }
                // Last fallback, chosen at random among the results. Each allowed ball's position
                // is passed through reflectEdge for one edge from {0, 2} and one from {1, 3}. The
                // result is kept when its squared distance from its sector's flat point is above
                // 25 and the cue ball's path to it is clear. Power is fixed at 0.75 (49152).
                if (!planner1.hasMoves()) {
                    PuzzleSolver.randomPick = true;
                    int bi = mask;
                    int ballIdx = -1;
                    while ((ballIdx = FixedMath2.nextSetBit(bi, ballIdx)) != -1) {
                        for (int dirA = 0; dirA < 4; dirA++) {
                            for (int dirB = 0; dirB < 4; dirB++) {
                                if ((dirA == 0 || dirA == 2) && (dirB == 1 || dirB == 3)
                                        || (dirA == 1 || dirA == 3) && (dirB == 0 || dirB == 2)) {
                                    PuzzleSolver.scratchPoint[0] = planner1.grid
                                            .positions[ballIdx][0];
                                    PuzzleSolver.scratchPoint[1] = planner1.grid
                                            .positions[ballIdx][1];
                                    TrackMath.reflectEdge(PuzzleSolver.scratchPoint, dirA);
                                    TrackMath.reflectEdge(PuzzleSolver.scratchPoint, dirB);
                                    int sector = TrackMath.sectorOf(PuzzleSolver.scratchPoint);
                                    int dist2;
                                    if ((dist2 = (int) ((long) (PuzzleSolver.scratchPoint[0]
                                            - TrackMath.flatPoints[sector][0])
                                            * (PuzzleSolver.scratchPoint[0]
                                                    - TrackMath.flatPoints[sector][0])
                                            >> 16)
                                            + (int) ((long) (PuzzleSolver.scratchPoint[1]
                                                    - TrackMath.flatPoints[sector][1])
                                                    * (PuzzleSolver.scratchPoint[1]
                                                            - TrackMath.flatPoints[sector][1])
                                                    >> 16)) > 25
                                            && planner1.grid.findNearest(
                                                    planner1.grid.positions[0],
                                                    PuzzleSolver.scratchPoint, 0) == -1) {
                                        SpriteState node;
                                        (node = new SpriteState()).aimPoint[0] = PuzzleSolver.scratchPoint[0];
                                        node.aimPoint[1] = PuzzleSolver.scratchPoint[1];
                                        node.objectBall = (short) ballIdx;
                                        node.firstBall = (short) ballIdx;
                                        node.pocket = -1;
                                        node.nextBall = -1;
                                        node.power = 49152;
                                        node.shotType = 4;
                                        node.spinX = 0;
                                        planner1.addMove(node);
                                    }
                                }
                            }
                        }
                    }
                }
                // Ranked fallback moves are then planned with the opponent's mask.
                if (!PuzzleSolver.randomPick && planner1.hasMoves())
                    planner1.planPath(altMask);
            }
        }
        if (planner.hasMoves()) {
            PuzzleSolver solverJ = planner;
            SpriteState chosen;
            // The random fallback picks uniformly among the moves. Otherwise the highest score
            // wins, and a type-0 winner passes its follow-up ball to the planner.
            if (PuzzleSolver.randomPick) {
                if (solverJ.moves.isEmpty()) {
                    chosen = null;
                } else {
                    int pick = randomInt(0, solverJ.moves.size() - 1);
                    chosen = (SpriteState) solverJ.moves.elementAt(pick);
                }
            } else {
                SpriteState best = null;
                int bestScore = -2147483647;
                for (int m = 0; m < solverJ.moves.size(); m++) {
                    SpriteState candidate;
                    if ((candidate = (SpriteState) solverJ.moves.elementAt(m)).score > bestScore) {
                        bestScore = candidate.score;
                        best = candidate;
                    }
                }
                if (best != null && best.shotType == 0)
                    solverJ.plannedBall = best.nextBall;
                chosen = best;
            }
            // The ball and pocket become a nomination only when isLegalPocket allows it and the
            // shot is not type 3 or 4; otherwise any earlier nomination is cleared.
            if (isLegalPocket(chosen.objectBall) && (chosen.shotType != 3 && chosen.shotType != 4 ? 0 : 1) == 0) {
                targetBall = chosen.objectBall;
                targetPocket = chosen.pocket;
            } else {
                targetBall = -1;
                targetPocket = -1;
            }
            aimPos[0] = chosen.aimPoint[0];
            aimPos[1] = chosen.aimPoint[1];
            // Flag 2 moves carry a cue placement, which is applied to both the ball and the
            // layout.
            if (chosen.hasFlag(2)) {
                ballPos[0][0] = chosen.cuePlacement[0];
                ballPos[0][1] = chosen.cuePlacement[1];
                layout.positions[0][0] = chosen.cuePlacement[0];
                layout.positions[0][1] = chosen.cuePlacement[1];
            }
            // Potting skill comes from stats column 0 and is scaled down when payoutPercent is
            // under 100. Aiming at the special ball halves it unless a roll from 0 to 100 stays
            // under the nerve stat, so nerve 80 halves it 21 times in 101.
            int potting = PlayerSelectScreen.playerStats[levelIndex][0];
            if (VenueScreen.payoutPercent < 100) {
                potting = potting * VenueScreen.payoutPercent / 100;
            }
            if (chosen.objectBall == cueBallIndex) {
                int nerve = PlayerSelectScreen.playerStats[levelIndex][4];
                if (randomInt(0, 100) >= nerve)
                    potting >>= 1;
            }
            int spinX = 0;
            int spinY = 0;
            int jitterA = 0;
            int jitterB = 0;
            SlotMap layoutRef = layout;
            // missPenalty is the shot's difficulty times a geometry scale from 0 to 1. Type 0 uses
            // cue-to-ball distance capped at 3374769, divided by 8879793 (at most about 0.38).
            // Type 1 uses how far acosLookup of the cue-side and pocket-side dot product is from a
            // quarter turn, over a quarter turn. Type 5 uses first-to-object distance over 786432,
            // and type 7 ball-to-pocket distance over 5505024. Types 3, 4 and 6 get no penalty.
            if (chosen.shotType == 3 || chosen.shotType == 4 || chosen.shotType == 6) {
                chosen.missPenalty = 0;
            } else {
                int scale = 65536;
                switch (chosen.shotType) {
                    case 0 : {
                        int dist;
                        int slotVal = (dist = FixedMath2.sqrt(
                                (int) ((long) (layoutRef.positions[0][0] - layoutRef.positions[chosen.objectBall][0])
                                        * (layoutRef.positions[0][0]
                                                - layoutRef.positions[chosen.objectBall][0])
                                        >> 16)
                                        + (int) ((long) (layoutRef.positions[0][1]
                                                - layoutRef.positions[chosen.objectBall][1])
                                                * (layoutRef.positions[0][1]
                                                        - layoutRef.positions[chosen.objectBall][1])
                                                >> 16))) < 0
                                                        ? 0
                                                        : dist > 3374769 ? 3374769 : dist;
                        scale = (int) (((long) slotVal << 16) / 8879793L);
                        break;
                    }
                    case 1 : {
                        int[] from = layoutRef.positions[chosen.objectBall];
                        int[] to = TrackMath.flatPoints[chosen.pocket];
                        int[] origin = layoutRef.positions[0];
                        int[] toRef = to;
                        int[] fromRef = from;
                        TrackMath.tmpVecA[0] = toRef[0] - fromRef[0];
                        TrackMath.tmpVecA[1] = toRef[1] - fromRef[1];
                        VectorMath.normalize2D(TrackMath.tmpVecA, TrackMath.tmpVecA);
                        TrackMath.tmpVecB[0] = origin[0] - fromRef[0];
                        TrackMath.tmpVecB[1] = origin[1] - fromRef[1];
                        VectorMath.normalize2D(TrackMath.tmpVecB, TrackMath.tmpVecB);
                        int cosTerm = (((TrackMath.tmpVecA[0] ^ TrackMath.tmpVecB[0]) & 0x8000000) != 0
                                ? -(int) ((long) -TrackMath.tmpVecA[0] * TrackMath.tmpVecB[0] >> 16)
                                : (int) ((long) TrackMath.tmpVecA[0] * TrackMath.tmpVecB[0] >> 16))
                                + (((TrackMath.tmpVecA[1] ^ TrackMath.tmpVecB[1]) & 0x8000000) != 0
                                        ? -(int) ((long) -TrackMath.tmpVecA[1] * TrackMath.tmpVecB[1]
                                                >> 16)
                                        : (int) ((long) TrackMath.tmpVecA[1] * TrackMath.tmpVecB[1]
                                                >> 16));
                        int angleDelta = 4194304 - FixedMath2.acosLookup(cosTerm) < 0
                                ? -(4194304 - FixedMath2.acosLookup(cosTerm))
                                : 4194304 - FixedMath2.acosLookup(cosTerm);
                        int angleA = angleDelta;
                        int angleB = angleDelta;
                        int clamped;
                        scale = (int) (((long) (clamped = angleDelta < 0 ? 0
                                : angleB > 4194304 ? 4194304
                                        : angleB)
                                << 16)
                                / 4194304L);
                        break;
                    }
                    case 5 : {
                        int dist;
                        int slotVal;
                        scale = (int) (((long) (slotVal = (dist = FixedMath2.sqrt((int) ((long) (layoutRef.positions[chosen.firstBall][0]
                                - layoutRef.positions[chosen.objectBall][0])
                                * (layoutRef.positions[chosen.firstBall][0]
                                        - layoutRef.positions[chosen.objectBall][0])
                                >> 16)
                                + (int) ((long) (layoutRef.positions[chosen.firstBall][1]
                                        - layoutRef.positions[chosen.objectBall][1])
                                        * (layoutRef.positions[chosen.firstBall][1]
                                                - layoutRef.positions[chosen.objectBall][1])
                                        >> 16))) < 0 ? 0 : dist > 786432 ? 786432
                                                : dist) << 16)
                                / 786432L);
                        break;
                    }
                    case 7 : {
                        int dist;
                        int slotVal;
                        scale = (int) (((long) (slotVal = (dist = FixedMath2.sqrt((int) ((long) (layoutRef.positions[chosen.objectBall][0]
                                - TrackMath.flatPoints[chosen.pocket][0])
                                * (layoutRef.positions[chosen.objectBall][0]
                                        - TrackMath.flatPoints[chosen.pocket][0])
                                >> 16)
                                + (int) ((long) (layoutRef.positions[chosen.objectBall][1]
                                        - TrackMath.flatPoints[chosen.pocket][1])
                                        * (layoutRef.positions[chosen.objectBall][1]
                                                - TrackMath.flatPoints[chosen.pocket][1])
                                        >> 16))) < 0 ? 0 : dist > 5505024 ? 5505024
                                                : dist) << 16)
                                / 5505024L);
                        break;
                    }
                    default :
                        break;
                }
                chosen.missPenalty = 0;
                chosen.missPenalty = ((chosen.difficulty ^ scale) & 0x8000000) != 0
                        ? -(int) ((long) -chosen.difficulty * scale >> 16)
                        : (int) ((long) chosen.difficulty * scale >> 16);
                // The product is divided by 100 and used as a fraction of the shot type's span in
                // SpriteState.rangeTable, added to that row's base.
                int baseVal = SpriteState.rangeTable[chosen.shotType][0] << 16;
                int topVal;
                int span = (topVal = SpriteState.rangeTable[chosen.shotType][1] << 16) - baseVal;
                chosen.missPenalty = (int) (((long) chosen.missPenalty << 16) / 6553600L);
                chosen.missPenalty = baseVal + (((span ^ chosen.missPenalty) & 0x8000000) != 0
                        ? -(int) ((long) -span * chosen.missPenalty >> 16)
                        : (int) ((long) span * chosen.missPenalty >> 16));
            }
            int ctrl;
            // hitChance = potting - penalty + three quarters of potting, clamped to 10..99. With
            // potting 60 and penalty 20: 60 - 20 + 45 = 85.
            int hitChance = (ctrl = potting - (chosen.missPenalty < 0 ? -(-chosen.missPenalty >> 16) : chosen.missPenalty >> 16)
                    + potting * 3 / 4) < 10 ? 10 : ctrl > 99 ? 99 : ctrl;
            int roll;
            // A roll above hitChance, or any first shot after a rack except on level 3, adds
            // errors. Aim moves by 4096 to 12288 on each axis, power rises by 2184 to 6553, and
            // one signed amount in that same range is added to both spin values.
            if ((roll = randomInt(0, 100)) > hitChance
                    || canPlayerShoot() && CameraData.currentLevel != 3) {
                int jx = randomVelocity(40960);
                int jy = randomVelocity(40960);
                aimPos[0] += jx;
                aimPos[1] += jy;
                if ((jitterA = randomVelocity(21845)) < 0)
                    jitterA = -jitterA;
                jitterB = randomVelocity(21845);
            }
            // The aim becomes a unit direction from the cue ball, which is what shootCue expects.
            aimDelta[0] = aimPos[0] - ballPos[0][0];
            aimDelta[1] = aimPos[1] - ballPos[0][1];
            VectorMath.normalize2D(aimDelta, aimDelta);
            // Power is clamped to 0..65536 after the jitter.
            int powerClamped = chosen.power + jitterA < 0 ? 0
                    : chosen.power + jitterA > 65536 ? 65536 : chosen.power + jitterA;
            shootCue(aimDelta, powerClamped, chosen.spinX + jitterB, chosen.spinY + jitterB);
        } else {
            // With no move at all, the cue ball is struck at half power along (-sineLookup(0),
            // sineLookup(4194304)).
            int power = 32768;
            travelDir[0][0] = -FixedMath2.sineLookup(0);
            travelDir[0][1] = FixedMath2.sineLookup(0 + 4194304);
            shootCue(travelDir[0], power, 0, 0);
        }
        // State 4 is the state in which tick runs the shot's physics.
        CameraData.requestState(4);
    }

    /**
     * Converts a strike into the cue ball's motion and resets everything a shot collects. Speed is
     * power times 150, so full power 65536 gives 9830400. Side spin becomes -(spin * power >> 16)
     * * 100 and roll (aimOffset * power >> 16) * 100.
     */
    public final void startCueShot(int[] dir, int power, int spin, int aimOffset) {
        int speed = ((power ^ 0x960000) & 0x8000000) != 0 ? -(int) (-power * 9830400L >> 16)
                : (int) (power * 9830400L >> 16);
        int sx = ((spin ^ power) & 0x8000000) != 0 ? -(int) ((long) -spin * power >> 16)
                : (int) ((long) spin * power >> 16);
        int sy = ((aimOffset ^ power) & 0x8000000) != 0 ? -(int) ((long) -aimOffset * power >> 16)
                : (int) ((long) aimOffset * power >> 16);
        // travelDir starts on the aim line, so the friction step in tick has a direction before
        // the first update.
        travelDir[0][0] = ballVel[0][0] = dir[0];
        travelDir[0][1] = ballVel[0][1] = dir[1];
        ballVel[0][2] = 0;
        ballVel[0][0] = ((ballVel[0][0] ^ speed) & 0x8000000) != 0
                ? -(int) ((long) -ballVel[0][0] * speed >> 16)
                : (int) ((long) ballVel[0][0] * speed >> 16);
        ballVel[0][1] = ((ballVel[0][1] ^ speed) & 0x8000000) != 0
                ? -(int) ((long) -ballVel[0][1] * speed >> 16)
                : (int) ((long) ballVel[0][1] * speed >> 16);
        ballSpin[0][0] = ((-sx ^ 0x640000) & 0x8000000) != 0 ? -(int) (sx * 6553600L >> 16)
                : (int) (-sx * 6553600L >> 16);
        ballSpin[0][1] = ((sy ^ 0x640000) & 0x8000000) != 0 ? -(int) (-sy * 6553600L >> 16)
                : (int) (sy * 6553600L >> 16);
        cueSnapPos[0] = ballPos[0][0];
        cueSnapPos[1] = ballPos[0][1];
        firstBallHit = 0;
        firstPottedPocket = -1;
        firstContact = 0;
        physicsAccum = 0;
        shotResult = 0;
        foulType = 0;
        shotTime = 0;
        // Only the cue ball moves at first. pendingFlag starts with it, so its slot is refreshed
        // even if nothing else moves.
        pendingMask = 1;
        spinMask = 0;
        pendingFlag = 1;
        foulMask = 0;
        // Harder shots wait less before moving: power 65536 waits 32768 and power 32768 waits
        // 65536.
        shotDelay = 65536 - power + 32768;
        pocketedMask = 0;
        // Allowed masks are frozen before anything is pocketed, so updateShot judges against the
        // table as it stood at the strike.
        allowedMaskCache = allowedMaskFor(activeMask);
        allowedMaskBalls = getAllowedMask();
        targetSlot = -1;
        cueAllowedMask = 0;
        cueBallIndex = 0;
        // Per level: on levels 0 and 1, any allowed ball keeps the turn and ball 8 is special. On
        // level 2, any object ball keeps it and ball 9 is special. On levels 3 and 4, any object
        // ball keeps it and no ball is special.
        switch (CameraData.currentLevel) {
            case 0, 1 :
                cueAllowedMask = allowedMaskCache;
                cueBallIndex = 8;
                break;
            case 2 :
                cueAllowedMask = 65534;
                cueBallIndex = 9;
                break;
            case 3, 4 :
                cueAllowedMask = 65534;
                break;
            default :
                break;
        }
        cueAllowedMask &= activeMask;
        // Records which balls touch at the strike (centres within 172032); resolveContact uses
        // these links to pass an impulse through a cluster.
        for (int i = 0; i < ballCount; i++) {
            contactMask[i] = 0;
            if ((activeMask & 1 << i) != 0) {
                int[] posI = ballPos[i];
                for (int j = 0; j < ballCount; j++) {
                    if ((activeMask & 1 << j) != 0 && i != j && closeEnough(posI, ballPos[j]))
                        contactMask[i] |= 1 << j;
                }
            }
        }
    }

    // Tests whether a ball moving from origin along dir touches the ball at center.
    public static boolean rayHitsBall(int[] hit, int[] origin, int[] dir, int[] center) {
        // The perpendicular through center meets the ray's line at projPoint. A perpendicular
        // distance under 163840 (twice 81920) counts as contact, and reflectOff then places the
        // contact point in hit. A centre 100000 off the line is hit; one 170000 off is not.
        perpDir[0] = -dir[1];
        perpDir[1] = dir[0];
        TrackMath.intersectSegments(projPoint, origin, dir, center, perpDir);
        int dist;
        if ((dist = FixedMath2.sqrt((int) ((long) (center[0] - projPoint[0]) * (center[0] - projPoint[0]) >> 16)
                + (int) ((long) (center[1] - projPoint[1]) * (center[1] - projPoint[1]) >> 16))) < 163840) {
            TrackMath.reflectOff(hit, origin, projPoint, center, 81920, 81920);
            return true;
        }
        return false;
    }

    /**
     * Stops every ball slot, returns all sixteen to resting height 81920, and clears collision
     * links and the stall tracker. It runs after a shot ends and before positions are loaded.
     */
    public final void resetPhysics() {
        travelled = 0;
        trackedBall = -1;
        trackedPos[0] = 0;
        trackedPos[1] = 0;
        stuckCount = 0;
        for (int b = 0; b < 16; b++) {
            collisionMask[b] = 0;
            ballSpin[b][0] = 0;
            ballSpin[b][1] = 0;
            ballVel[b][0] = 0;
            ballVel[b][1] = 0;
            ballVel[b][2] = 0;
            travelDir[b][0] = 0;
            travelDir[b][1] = 0;
            ballPos[b][2] = 81920;
        }
    }

    // Advances one ball by a single step; returns the ball hit, -1 on a cushion, or -2/-3 otherwise.
    public final int stepBall(int ball, boolean dryRun) {
        // Returns -2 for a ball in a pocket mouth or off the table. It does the same once the same
        // ball has been stepped more than 20 times in a row without moving more than 1.0 (squared
        // distance at most 65536).
        if (isOutOfPlay(ball)) {
            return -2;
        }
        if (ball != trackedBall) {
            trackedBall = ball;
            stuckCount = 0;
        } else {
            int drift;
            if ((drift = (int) ((long) (trackedPos[0] - ballPos[ball][0]) * (trackedPos[0] - ballPos[ball][0]) >> 16)
                    + (int) ((long) (trackedPos[1] - ballPos[ball][1]) * (trackedPos[1] - ballPos[ball][1]) >> 16)) <= 65536) {
                if (++stuckCount > 20) {
                    return -2;
                }
            } else {
                stuckCount = 0;
            }
        }
        trackedPos[0] = ballPos[ball][0];
        trackedPos[1] = ballPos[ball][1];
        int[] pos = ballPos[ball];
        int[] spin = ballSpin[ball];
        int[] vel = ballVel[ball];
        // moveDir is vel's unit direction, and alignment is its dot product with travelDir. At
        // 64880 (about 0.99) or more the path counts as straight, and the velocity is scaled by
        // 62259 (about 0.95).
        int speed = VectorMath.normalize2D(moveDir, vel);
        int alignment;
        if (((alignment = (((travelDir[ball][0] ^ moveDir[0]) & 0x8000000) != 0 ? -(int) ((long) -travelDir[ball][0] * moveDir[0] >> 16)
                : (int) ((long) travelDir[ball][0] * moveDir[0] >> 16)) + (((travelDir[ball][1] ^ moveDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -travelDir[ball][1] * moveDir[1] >> 16) : (int) ((long) travelDir[ball][1] * moveDir[1] >> 16))) < 0 ? -alignment : alignment)
                >= 64880) {
            vel[0] = ((vel[0] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-vel[0] * 62259L >> 16)
                    : (int) (vel[0] * 62259L >> 16);
            vel[1] = ((vel[1] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-vel[1] * 62259L >> 16)
                    : (int) (vel[1] * 62259L >> 16);
        }
        // A stopped ball cannot be stepped.
        if (speed == 0) {
            return -2;
        }
        int rollSpin = spin[1];
        int speedIn = speed;
        int factor = FixedMath.approachTo(speed, rollSpin);
        int spinDiff;
        int endSpeed;
        int avgSpeed;
        // Straight step length: the average of start and end speed, times the time factor from
        // approachTo. The end speed is speed plus or minus 48 times that factor, depending on
        // whether roll is above or below the value matching speed. Half the distance from
        // invScaled at the end speed is added.
        int stepLen = (((avgSpeed = ((endSpeed = speedIn + (((0x300000 ^ factor) & 0x8000000) != 0 ? -(int) (-3145728L * factor >> 16)
                : (int) (3145728L * factor >> 16)) * ((spinDiff = rollSpin - FixedMath.mulRatio(speedIn)) > 0 ? 1 : spinDiff < 0 ? -1 : 0)) + speedIn) / 2) ^ factor)
                & 0x8000000) != 0 ? -(int) ((long) -avgSpeed * factor >> 16) : (int) ((long) avgSpeed * factor >> 16);
        int endSpeedPos = endSpeed > 0 ? endSpeed : 0;
        int endSpeedCopy = endSpeedPos;
        int endSpeedRef = endSpeedPos;
        int slide = FixedMath.invScaled(endSpeedPos);
        int slideHalf;
        int slideHalfCopy = slideHalf = (((endSpeedRef ^ slide) & 0x8000000) != 0 ? -(int) ((long) -endSpeedRef * slide >> 16) : (int) ((long) endSpeedRef * slide >> 16))
                / 2;
        int travel = stepLen + slideHalfCopy > 0 ? stepLen + slideHalfCopy : 0;
        int rollSpin2 = spin[1];
        int speed2 = speed;
        // spent is the time this step uses: the factor plus the invScaled time at the end speed,
        // not below 0. travelled accumulates it.
        int factor2 = FixedMath.approachTo(speed, rollSpin2);
        int spinDiff2;
        int endSpeed2;
        int endSpeedPos2;
        int slide2 = FixedMath.invScaled(endSpeedPos2 = (endSpeed2 = speed2 + (((0x300000 ^ factor2) & 0x8000000) != 0 ? -(int) (-3145728L * factor2 >> 16)
                : (int) (3145728L * factor2 >> 16)) * ((spinDiff2 = rollSpin2 - FixedMath.mulRatio(speed2)) > 0 ? 1 : spinDiff2 < 0 ? -1 : 0)) > 0 ? endSpeed2 : 0);
        int spent = factor2 + slide2 > 0 ? factor2 + slide2 : 0;
        int result = -2;
        // A curving path takes a shorter step. Its time is capped at 8192 (0.125), and velocity is
        // pushed along travelDir by 48 * spent in the direction of the roll gap. The distance is
        // limited to spent times the average of the old and new speeds, and the step returns -3 so
        // the caller steps again.
        if ((alignment < 0 ? -alignment : alignment) < 64880) {
            int curveFactor = FixedMath.approachTo(speed, spin[1]);
            spent = 8192 < curveFactor ? 8192 : curveFactor;
            result = -3;
            int kick = ((0x300000 ^ spent) & 0x8000000) != 0 ? -(int) (-3145728L * spent >> 16)
                    : (int) (3145728L * spent >> 16);
            int spinGap;
            int spinSign = (spinGap = spin[1] - FixedMath.mulRatio(speed)) > 0 ? 1 : spinGap < 0 ? -1 : 0;
            int push = kick * spinSign;
            vel[0] += ((travelDir[ball][0] ^ push) & 0x8000000) != 0 ? -(int) ((long) -travelDir[ball][0] * push >> 16)
                    : (int) ((long) travelDir[ball][0] * push >> 16);
            vel[1] += ((travelDir[ball][1] ^ push) & 0x8000000) != 0 ? -(int) ((long) -travelDir[ball][1] * push >> 16)
                    : (int) ((long) travelDir[ball][1] * push >> 16);
            int newSpeed = VectorMath.normalize2D(newDir, vel);
            travel = travel < (int) ((long) spent * ((speed + newSpeed) / 2) >> 16) ? travel : (int) ((long) spent * ((speed + newSpeed) / 2) >> 16);
            spin[1] = FixedMath.dampen(spin[1], speed, spent, 3145728);
            spin[0] = FixedMath.clampStep(spin[0], spent);
            int turnDot;
            // If the push reversed the direction, roll flips sign. If roll crossed the value
            // matching the new speed, roll snaps to that value and travelDir follows the velocity,
            // so alignment is then high and later steps are straight.
            if ((turnDot = (((moveDir[0] ^ newDir[0]) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * newDir[0] >> 16)
                    : (int) ((long) moveDir[0] * newDir[0] >> 16)) + (((moveDir[1] ^ newDir[1]) & 0x8000000) != 0
                    ? -(int) ((long) -moveDir[1] * newDir[1] >> 16) : (int) ((long) moveDir[1] * newDir[1] >> 16))) < 0) {
                spin[1] = -spin[1];
            } else {
                int natural = FixedMath.mulRatio(newSpeed);
                if (spinSign != (spin[1] - natural > 0 ? 1 : spin[1] - natural < 0 ? -1 : 0)) {
                    VectorMath.normalize2D(travelDir[ball], vel);
                    spin[1] = natural;
                }
            }
            moveDir[0] = newDir[0];
            moveDir[1] = newDir[1];
        }
        // Candidate end of the step; findBallNearPos shortens it to the first ball contact.
        stepTarget[0] = pos[0] + (((moveDir[0] ^ travel) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * travel >> 16)
                : (int) ((long) moveDir[0] * travel >> 16));
        stepTarget[1] = pos[1] + (((moveDir[1] ^ travel) & 0x8000000) != 0 ? -(int) ((long) -moveDir[1] * travel >> 16)
                : (int) ((long) moveDir[1] * travel >> 16));
        int hit;
        // A ball hit counts only when its contact is within travel and no cushion crossed on the
        // way is closer; a closer cushion turns the event into the cushion case below. On a ball
        // hit, the mover stops at the contact point. Unless dryRun, it also runs solveContact for
        // the distance covered, exchanges velocity through resolveContact, and sets the struck
        // ball's travelDir.
        if ((hit = findBallNearPos(pos, stepTarget, 0)) != -1) {
            int dx = pos[0] - stepTarget[0];
            int dy = pos[1] - stepTarget[1];
            if ((dx < 0 ? -dx : dx) < travel && (dy < 0 ? -dy : dy) < travel) {
                int dist = FixedMath2.sqrt((int) ((long) (pos[0] - stepTarget[0]) * (pos[0] - stepTarget[0]) >> 16)
                        + (int) ((long) (pos[1] - stepTarget[1]) * (pos[1] - stepTarget[1]) >> 16));
                int railIdx;
                int railDist;
                if ((stepTarget[0] < -1455755 || stepTarget[0] > 1455755 || stepTarget[1] < -2939313 || stepTarget[1] > 2939313)
                        && (railIdx = TrackMath.nearestSegment(cushionHit, pos, moveDir)) != -1
                        && (railDist = FixedMath2.sqrt((int) ((long) (pos[0] - cushionHit[0]) * (pos[0] - cushionHit[0])
                        >> 16) + (int) ((long) (pos[1] - cushionHit[1]) * (pos[1] - cushionHit[1]) >> 16))) < dist) {
                    hit = -1;
                }
                if (dist < travel && hit != -1) {
                    pos[0] = stepTarget[0];
                    pos[1] = stepTarget[1];
                    if (!dryRun) {
                        travelled += FixedMath.solveContact(vel, spin, travelDir[ball], dist);
                        resolveContact(ball, hit);
                        VectorMath.normalize2D(travelDir[hit], ballVel[hit]);
                    }
                    return hit;
                }
            }
        }
        // Cushion within reach. cushionHit is stored 299290 past the cushion distance, and the
        // ball is moved to 0.25 (16384) short of the cushion. resolveCollision then bounces it
        // toward the end point; unless dryRun, spin and direction follow. Without a bounce the
        // ball stops at the end point, and if that is out of play it is placed at cushionHit and
        // -2 returned. Otherwise -1 is returned.
        int cushion;
        if (hit == -1 && (cushion = TrackMath.nearestSegment(stepTarget, pos, moveDir)) != -1) {
            int dx = pos[0] - stepTarget[0];
            int dy = pos[1] - stepTarget[1];
            int dist;
            if ((dx < 0 ? -dx : dx) < travel && (dy < 0 ? -dy : dy) < travel && (dist = FixedMath2.sqrt((int) ((long) (pos[0] - stepTarget[0])
                    * (pos[0] - stepTarget[0]) >> 16) + (int) ((long) (pos[1] - stepTarget[1]) * (pos[1] - stepTarget[1]) >> 16))) < travel) {
                cushionHit[0] = pos[0] + (((moveDir[0] ^ dist + 299290) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * (dist + 299290) >> 16)
                        : (int) ((long) moveDir[0] * (dist + 299290) >> 16));
                cushionHit[1] = pos[1] + (((moveDir[1] ^ dist + 299290) & 0x8000000) != 0 ? -(int) ((long) -moveDir[1] * (dist + 299290) >> 16)
                        : (int) ((long) moveDir[1] * (dist + 299290) >> 16));
                stepTarget[0] = pos[0] + (((moveDir[0] ^ (dist + 16384 > travel ? dist + 16384 : travel)) & 0x8000000) != 0
                        ? -(int) ((long) -moveDir[0] * (dist + 16384 > travel ? dist + 16384 : travel) >> 16)
                        : (int) ((long) moveDir[0] * (dist + 16384 > travel ? dist + 16384 : travel) >> 16));
                stepTarget[1] = pos[1] + (((moveDir[1] ^ (dist + 16384 > travel ? dist + 16384 : travel)) & 0x8000000) != 0
                        ? -(int) ((long) -moveDir[1] * (dist + 16384 > travel ? dist + 16384 : travel) >> 16)
                        : (int) ((long) moveDir[1] * (dist + 16384 > travel ? dist + 16384 : travel) >> 16));
                pos[0] += ((moveDir[0] ^ dist - 16384) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * (dist - 16384) >> 16)
                        : (int) ((long) moveDir[0] * (dist - 16384) >> 16);
                pos[1] += ((moveDir[1] ^ dist - 16384) & 0x8000000) != 0 ? -(int) ((long) -moveDir[1] * (dist - 16384) >> 16)
                        : (int) ((long) moveDir[1] * (dist - 16384) >> 16);
                if (TrackMath.resolveCollision(pos, snapTmp, pos, stepTarget)) {
                    if (!dryRun) {
                        travelled += FixedMath.solveContact(vel, spin, travelDir[ball], dist);
                        spin[0] = FixedMath.resolveBody(spin[0], vel, snapTmp);
                        VectorMath.normalize2D(travelDir[ball], vel);
                    }
                } else {
                    pos[0] = stepTarget[0];
                    pos[1] = stepTarget[1];
                    vel[0] = 0;
                    vel[1] = 0;
                    if (isOutOfPlay(ball)) {
                        pos[0] = cushionHit[0];
                        pos[1] = cushionHit[1];
                        return -2;
                    }
                }
                return -1;
            }
        }
        // No event, so the full step is taken. A straight step then zeroes velocity and returns
        // -2; a curving step keeps velocity and returns -3.
        pos[0] += ((moveDir[0] ^ travel) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * travel >> 16)
                : (int) ((long) moveDir[0] * travel >> 16);
        pos[1] += ((moveDir[1] ^ travel) & 0x8000000) != 0 ? -(int) ((long) -moveDir[1] * travel >> 16)
                : (int) ((long) moveDir[1] * travel >> 16);
        if (result == -2) {
            vel[0] = 0;
            vel[1] = 0;
        }
        travelled += spent;
        return result;
    }

    // Starts a ball dropping into a pocket.
    private static void dropBall(int ball) {
        // Falling starts by clearing horizontal speed, setting a downward speed of 48.0 and
        // lowering z from 81920 to 77824. From then on, every test for resting height (friction,
        // ball sweeps) skips the ball. Object balls join foulMask, and tick removes the ball once
        // z passes -393216.
        ballVel[ball][0] = 0;
        ballVel[ball][1] = 0;
        ballVel[ball][2] = -3145728;
        ballPos[ball][2] = 77824;
        if (ball > 0) {
            foulMask |= 1 << ball;
        }
        if (randomInt(0, 1) == 0) {
            SoundManager.request(1, 2, false, 3);
            return;
        }
        SoundManager.request(1, 6, false, 3);
    }

    /**
     * Returns the lowest-numbered ball in mask and not in excluded whose centre is within 172032
     * of point, or -1. This is the first match, not the nearest; the box test avoids the square
     * root for distant balls.
     */
    public static int findBallNear(int[] point, int mask, int excluded) {
        for (int b = 0; b < ballCount; b++) {
            if ((mask & 1 << b) != 0 && (excluded & 1 << b) == 0) {
                int[] other = ballPos[b];
                int dx;
                int adx = (dx = point[0] - other[0]) < 0 ? -dx : dx;
                int dy;
                int ady = (dy = point[1] - other[1]) < 0 ? -dy : dy;
                if (adx < 172032 && ady < 172032 && FixedMath2.sqrt((int) ((long) (point[0] - other[0]) * (point[0] - other[0]) >> 16)
                        + (int) ((long) (point[1] - other[1]) * (point[1] - other[1]) >> 16)) < 172032) {
                    return b;
                }
            }
        }
        return -1;
    }

    /**
     * Same 172032 radius as findBallNear, applied to two positions.
     */
    private static boolean closeEnough(int[] a, int[] b) {
        int dx;
        int adx = (dx = a[0] - b[0]) < 0 ? -dx : dx;
        int dy;
        int ady = (dy = a[1] - b[1]) < 0 ? -dy : dy;
        if (adx < 172032 && ady < 172032 && FixedMath2.sqrt((int) ((long) (a[0] - b[0]) * (a[0] - b[0]) >> 16)
                + (int) ((long) (a[1] - b[1]) * (a[1] - b[1]) >> 16)) < 172032) {
            return true;
        }
        return false;
    }

    // True when the ball is off the table or inside a pocket mouth.
    public static boolean isOutOfPlay(int ball) {
        // Inside the inner cushion box a ball is always in play, and beyond the outer box it is
        // always out. In between it is out only inside one of the six pocket circles.
        int[] pos;
        if (((pos = ballPos[ball])[0] < 0 ? -pos[0] : pos[0]) > 1455819 || (pos[1] < 0 ? -pos[1] : pos[1]) > 2939377) {
            if ((pos[0] < 0 ? -pos[0] : pos[0]) > 1687384 || (pos[1] < 0 ? -pos[1] : pos[1]) > 3170942) {
                return true;
            }
            for (int w = 0; w < 6; w++) {
                diffTmp[0] = TrackMath.pocketCircles[w][0] - pos[0];
                diffTmp[1] = TrackMath.pocketCircles[w][1] - pos[1];
                int radius = TrackMath.pocketCircles[w][2];
                int dist;
                if ((dist = VectorMath.normalize2D(diffTmp, diffTmp)) < radius) {
                    return true;
                }
            }
        }
        return false;
    }

    // Finds the nearest ball hit on the way from 'from' to 'to'; 'to' is moved to the contact point.
    private static int findBallNearPos(int[] from, int[] to, int ignore) {
        // Searches a box around the segment, widened by 163840 on each side, so any ball that
        // could touch the path is a candidate.
        int hit = -1;
        int needDir = 1;
        int minX = (from[0] < to[0] ? from[0] : to[0]) - 163840;
        int minY = (from[1] < to[1] ? from[1] : to[1]) - 163840;
        int maxX = (from[0] > to[0] ? from[0] : to[0]) + 163840;
        int maxY = (from[1] > to[1] ? from[1] : to[1]) + 163840;
        int bestDist;
        // For boxes 128.0 (8388608) or wider, where the fixed-point squared length could exceed
        // the int range, the starting best is Integer.MAX_VALUE. Otherwise only contacts nearer
        // than the segment's end count.
        if (maxX - minX < 8388608 && maxY - minY < 8388608) {
            bestDist = (int) ((long) (from[0] - to[0]) * (from[0] - to[0]) >> 16)
                    + (int) ((long) (from[1] - to[1]) * (from[1] - to[1]) >> 16);
        } else {
            bestDist = Integer.MAX_VALUE;
        }
        for (int b = 0; b < ballCount; b++) {
            int[] other = ballPos[b];
            // Candidates must be on the table at resting height, must not be the ignored ball, and
            // must not be linked to it in collisionMask, so a pair that just collided is not hit
            // again.
            if (b != ignore && (activeMask & 1 << b) != 0 && other[2] == 81920 && (collisionMask[b] & 1 << ignore) == 0
                    && other[0] > minX && other[0] < maxX && other[1] > minY && other[1] < maxY) {
                if (needDir != 0) {
                    segmentDir[0] = to[0] - from[0];
                    segmentDir[1] = to[1] - from[1];
                    VectorMath.normalize2D(segmentDir, segmentDir);
                    needDir = 0;
                }
                int dist;
                // Each nearer contact replaces the best and moves 'to' there, so after the loop
                // 'to' holds the first contact along the path.
                if (rayHitsBall(contactPoint, from, segmentDir, other) && (dist = (int) ((long) (from[0] - contactPoint[0]) * (from[0] - contactPoint[0]) >> 16)
                        + (int) ((long) (from[1] - contactPoint[1]) * (from[1] - contactPoint[1]) >> 16)) < bestDist) {
                    bestDist = dist;
                    hit = b;
                    to[0] = contactPoint[0];
                    to[1] = contactPoint[1];
                }
            }
        }
        return hit;
    }

    /**
     * Collision response between a moving ball and the ball it hit. integrateVelocity exchanges
     * momentum, and the striker then keeps 62259/65536 (about 0.95) of its velocity.
     */
    private void resolveContact(int ball, int other) {
        FixedMath.integrateVelocity(ballVel[ball], ballVel[other], ballPos[ball], ballPos[other]);
        ballVel[ball][0] = ((ballVel[ball][0] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-ballVel[ball][0] * 62259L >> 16)
                : (int) (ballVel[ball][0] * 62259L >> 16);
        ballVel[ball][1] = ((ballVel[ball][1] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-ballVel[ball][1] * 62259L >> 16)
                : (int) (ballVel[ball][1] * 62259L >> 16);
        ballVel[ball][2] = ((ballVel[ball][2] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-ballVel[ball][2] * 62259L >> 16)
                : (int) (ballVel[ball][2] * 62259L >> 16);
        // If the struck ball was touching others at the strike, its new motion is passed on to
        // touching balls that lie ahead of it (a positive dot product with its direction). With
        // one such ball it is a direct exchange. With several, each neighbour works on a copy
        // scaled by 1/dotSum, and the struck ball takes the summed change. Links to balls no
        // longer touching are dropped.
        if (contactMask[other] != 0) {
            try {
                int struck = other;
                int striker = ball;
                contactMask[struck] &= ~(1 << striker);
                contactMask[striker] &= ~(1 << struck);
                int count = 0;
                int dotSum = 0;
                int touching = 0;
                VectorMath.normalize2D(hitDir, ballVel[struck]);
                for (int n = 0; n < ballCount; n++) {
                    if ((contactMask[struck] & 1 << n) != 0 && struck != striker) {
                        if (closeEnough(ballPos[n], ballPos[struck])) {
                            neighborDir[0] = ballPos[n][0] - ballPos[struck][0];
                            neighborDir[1] = ballPos[n][1] - ballPos[struck][1];
                            VectorMath.normalize2D(neighborDir, neighborDir);
                            int dot;
                            if ((dot = (((hitDir[0] ^ neighborDir[0]) & 0x8000000) != 0 ? -(int) ((long) -hitDir[0] * neighborDir[0] >> 16)
                                    : (int) ((long) hitDir[0] * neighborDir[0] >> 16)) + (((hitDir[1] ^ neighborDir[1]) & 0x8000000) != 0
                                    ? -(int) ((long) -hitDir[1] * neighborDir[1] >> 16) : (int) ((long) hitDir[1] * neighborDir[1] >> 16))) > 0) {
                                dotSum += dot;
                                count++;
                                touching |= 1 << n;
                            }
                        } else {
                            contactMask[struck] &= ~(1 << n);
                            contactMask[n] &= ~(1 << struck);
                        }
                    }
                }
                if (count > 0) {
                    if (count == 1) {
                        for (int n = 0; n < ballCount; n++) {
                            if ((touching & 1 << n) != 0) {
                                FixedMath.integrateVelocity(ballVel[struck], ballVel[n], ballPos[struck], ballPos[n]);
                                contactMask[struck] &= ~(1 << n);
                                contactMask[n] &= ~(1 << struck);
                            }
                        }
                    } else {
                        // 4294967296 / dotSum is the 16.16 reciprocal: two neighbours with dot 0.5
                        // each sum to 65536 and give share 65536, leaving the struck velocity
                        // unscaled.
                        int share = (int) (4294967296L / dotSum);
                        shareVel[0] = ((ballVel[struck][0] ^ share) & 0x8000000) != 0 ? -(int) ((long) -ballVel[struck][0] * share >> 16)
                                : (int) ((long) ballVel[struck][0] * share >> 16);
                        shareVel[1] = ((ballVel[struck][1] ^ share) & 0x8000000) != 0 ? -(int) ((long) -ballVel[struck][1] * share >> 16)
                                : (int) ((long) ballVel[struck][1] * share >> 16);
                        for (int n = 0; n < ballCount; n++) {
                            if ((touching & 1 << n) != 0) {
                                pushVel[0] = shareVel[0];
                                pushVel[1] = shareVel[1];
                                pushVel[2] = shareVel[2];
                                FixedMath.integrateVelocity(pushVel, ballVel[n], ballPos[struck], ballPos[n]);
                                velDelta[0] = pushVel[0] - shareVel[0];
                                velDelta[1] = pushVel[1] - shareVel[1];
                                ballVel[struck][0] = ballVel[struck][0] + velDelta[0];
                                ballVel[struck][1] = ballVel[struck][1] + velDelta[1];
                                contactMask[struck] &= ~(1 << n);
                                contactMask[n] &= ~(1 << struck);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in the cluster handling is printed, and the plain two-ball result
                // stands.
                e.printStackTrace();
            }
        }
        int[] spinA = ballSpin[ball];
        int[] spinB = ballSpin[other];
        int[] spinRef = spinA;
        // Spin transfer: 0.05 (3276) of the two balls' summed spin is taken from each ball.
        FixedMath.tmpPair[0] = spinRef[0] + spinB[0];
        FixedMath.tmpPair[1] = spinRef[1] + spinB[1];
        FixedMath.tmpPair[0] = ((FixedMath.tmpPair[0] ^ 0xccc) & 0x8000000) != 0 ? -(int) (-FixedMath.tmpPair[0] * 3276L >> 16)
                : (int) (FixedMath.tmpPair[0] * 3276L >> 16);
        FixedMath.tmpPair[1] = ((FixedMath.tmpPair[1] ^ 0xccc) & 0x8000000) != 0 ? -(int) (-FixedMath.tmpPair[1] * 3276L >> 16)
                : (int) (FixedMath.tmpPair[1] * 3276L >> 16);
        spinRef[0] -= FixedMath.tmpPair[0];
        spinRef[1] -= FixedMath.tmpPair[1];
        spinB[0] -= FixedMath.tmpPair[0];
        spinB[1] -= FixedMath.tmpPair[1];
        // Linking both ways stops findBallNearPos from reporting this pair again until tick clears
        // the link. Clearing spinMask sends both balls back through the roll coupling in tick.
        collisionMask[ball] |= 1 << other;
        collisionMask[other] |= 1 << ball;
        spinMask &= ~(1 << other | 1 << ball);
    }

    // Picks the moving ball most worth following: fast, last hit or heading for a pocket.
    public final int pickCameraBall() {
        // With nothing moving, ball 0 is returned.
        if (pendingMask == 0) {
            return 0;
        }
        int moving = pendingMask;
        int bestScore = -65536;
        int best = 0;
        int cursor = -1;
        while ((cursor = FixedMath2.nextSetBit(moving, cursor)) != -1) {
            int ball = cursor;
            int speed;
            // Score is three times the speed as a fraction of full-power speed 9830400, plus 5.0
            // for the ball at the end of the contact chain and 6.0 for a ball predicted to drop
            // within a look-ahead of 5.0. A half-speed ball heading for a pocket scores 1.5 + 6.0.
            // Every moving ball beats the starting -1.0.
            int ratio = (int) (((long) (speed = VectorMath.magnitude(ballVel[ball])) << 16) / 9830400L);
            int score = 0 + (((ratio ^ 0x30000) & 0x8000000) != 0 ? -(int) (-ratio * 196608L >> 16) : (int) (ratio * 196608L >> 16));
            if (ball == firstContact) {
                score += 327680;
            }
            int pocket;
            if ((pocket = predictPocket(ball, 327680)) != -1) {
                score += 393216;
            }
            if (score > bestScore) {
                bestScore = score;
                best = cursor;
            }
        }
        return best;
    }

    // Returns the pocket the ball is heading into within the look-ahead, or -1.
    public static int predictPocket(int ball, int lookAhead) {
        // Works from the ball's straight path: reach is speed times lookAhead, and only table
        // edges met within that reach count.
        probeVel[0] = ballVel[ball][0];
        probeVel[1] = ballVel[ball][1];
        probeVel[2] = 0;
        int[] pos = ballPos[ball];
        probePos[0] = pos[0] + (((probeVel[0] ^ lookAhead) & 0x8000000) != 0 ? -(int) ((long) -probeVel[0] * lookAhead >> 16)
                : (int) ((long) probeVel[0] * lookAhead >> 16));
        probePos[1] = pos[1] + (((probeVel[1] ^ lookAhead) & 0x8000000) != 0 ? -(int) ((long) -probeVel[1] * lookAhead >> 16)
                : (int) ((long) probeVel[1] * lookAhead >> 16));
        probePos[2] = pos[2] + (((probeVel[2] ^ lookAhead) & 0x8000000) != 0 ? -(int) ((long) -probeVel[2] * lookAhead >> 16)
                : (int) ((long) probeVel[2] * lookAhead >> 16));
        int len;
        int reach = (((len = VectorMath.normalize2D(probeVel, probeVel)) ^ lookAhead) & 0x8000000) != 0 ? -(int) ((long) -len * lookAhead >> 16)
                : (int) ((long) len * lookAhead >> 16);
        int found = 0;
        int nearest = reach;
        // Keeps the nearest edge crossing, measured by the larger of its x and y gaps from the
        // ball.
        for (int r = 0; r < 4; r++) {
            int gap;
            if (TrackMath.intersectSegments(railCandidate, pos, probeVel, railSegments[r][0], railSegments[r][1]) && (gap = (pos[0] - railCandidate[0] < 0 ? -(pos[0] - railCandidate[0]) : pos[0] - railCandidate[0])
                    > (pos[1] - railCandidate[1] < 0 ? -(pos[1] - railCandidate[1]) : pos[1] - railCandidate[1])
                    ? pos[0] - railCandidate[0] < 0 ? -(pos[0] - railCandidate[0]) : pos[0] - railCandidate[0]
                    : pos[1] - railCandidate[1] < 0 ? -(pos[1] - railCandidate[1]) : pos[1] - railCandidate[1]) < nearest) {
                nearest = gap;
                railHit[0] = railCandidate[0];
                railHit[1] = railCandidate[1];
                found = 1;
            }
        }
        // The crossing predicts a pot when it lies within 12.0 (786432) of the aim point of the
        // sector it falls in.
        if (found != 0) {
            int radius = 786432;
            int sector = TrackMath.sectorOf(railHit);
            int dist;
            if ((dist = FixedMath2.sqrt((int) ((long) (TrackMath.pocketAimPoints[sector][0] - railHit[0]) * (TrackMath.pocketAimPoints[sector][0] - railHit[0]) >> 16)
                    + (int) ((long) (TrackMath.pocketAimPoints[sector][1] - railHit[1]) * (TrackMath.pocketAimPoints[sector][1] - railHit[1]) >> 16))) < radius) {
                return sector;
            }
        }
        return -1;
    }

    /**
     * Serialises the table as ints: ballCount, activeMask, then x and y for each ball; then the
     * rules; then the cue settings. Heights and velocities are not stored, so a loaded table is at
     * rest.
     */
    public final byte[] saveState() {
        int words;
        ByteArrayOutputStream stream = new ByteArrayOutputStream((words = 2 + 2 * ballCount + 5 + 5) << 2);
        DataOutputStream out;
        writeBalls(out = new DataOutputStream(stream));
        writeRules(out);
        writeCue(out);
        return stream.toByteArray();
    }

    /**
     * Must read in the same order saveState wrote. A redraw is requested afterwards.
     */
    public final void loadState(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        readBalls(in);
        readRules(in);
        readCue(in);
        CameraData.needsRedraw = true;
    }

    public final void readBalls(DataInputStream stream) {
        try {
            // resetPhysics runs first, so a restored table has every ball stopped at resting
            // height and no collision links.
            resetPhysics();
            // ballCount comes from the data and bounds the loop, so it must not exceed 16, the
            // number of rows in ballPos.
            ballCount = stream.readInt();
            activeMask = stream.readInt();
            for (int b = 0; b < ballCount; b++) {
                ballPos[b][0] = stream.readInt();
                ballPos[b][1] = stream.readInt();
            }
            // The whole planner grid is rebuilt from the restored positions.
            layout.update(ballPos, 65535, activeMask);
            return;
        } catch (Exception e) {
            // A short or broken stream is printed, and whatever was read so far stays in place.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the fields writeRules wrote, in the same order; only the first two scores are
     * restored. Flag bits: 1 ballOnLegal, 2 tableOpen, 0x10 scratched, 0x20 ballInHand, 0x40
     * canShoot.
     */
    public static void readRules(DataInputStream stream) {
        try {
            currentPlayer = stream.readInt();
            playerScore[0] = stream.readInt();
            playerScore[1] = stream.readInt();
            targetBall = stream.readInt();
            // The level is restored too, which changes which masks, racks and rules apply from
            // then on.
            CameraData.currentLevel = stream.readInt();
            int flags;
            ballOnLegal = ((flags = stream.readInt()) & 1) != 0;
            tableOpen = (flags & 2) != 0;
            scratched = (flags & 0x10) != 0;
            ballInHand = (flags & 0x20) != 0;
            canShoot = (flags & 0x40) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        CameraData.updateScoreText();
    }

    /**
     * Writes the shooter, the first two scores, the nominated ball, the level and a flag word
     * packing five booleans.
     */
    public static void writeRules(DataOutputStream stream) {
        try {
            stream.writeInt(currentPlayer);
            stream.writeInt(playerScore[0]);
            stream.writeInt(playerScore[1]);
            stream.writeInt(targetBall);
            stream.writeInt(CameraData.currentLevel);
            int flags = 0;
            if (ballOnLegal) {
                flags = 1;
            }
            if (tableOpen) {
                flags |= 2;
            }
            if (scratched) {
                flags |= 0x10;
            }
            if (ballInHand) {
                flags |= 0x20;
            }
            if (canShoot) {
                flags |= 0x40;
            }
            stream.writeInt(flags);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Only x and y are written; on load the balls come back at resting height and at rest.
     */
    public static void writeBalls(DataOutputStream stream) {
        try {
            stream.writeInt(ballCount);
            stream.writeInt(activeMask);
            for (int b = 0; b < ballCount; b++) {
                stream.writeInt(ballPos[b][0]);
                stream.writeInt(ballPos[b][1]);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The order must match writeCue: direction x, direction y, spin x, spin y, power.
     */
    public static void readCue(DataInputStream stream) {
        try {
            CameraData.shotDirection[0] = stream.readInt();
            CameraData.shotDirection[1] = stream.readInt();
            CameraData.shotSpinX = stream.readInt();
            CameraData.shotSpinY = stream.readInt();
            CameraData.shotPower = stream.readInt();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes the shot parameters stored by shootCue, so a snapshot also carries the last strike's
     * settings.
     */
    public static void writeCue(DataOutputStream stream) {
        try {
            stream.writeInt(CameraData.shotDirection[0]);
            stream.writeInt(CameraData.shotDirection[1]);
            stream.writeInt(CameraData.shotSpinX);
            stream.writeInt(CameraData.shotSpinY);
            stream.writeInt(CameraData.shotPower);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
