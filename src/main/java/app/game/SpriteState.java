/*
 * Holds a record of aim, spin, placement, ball, pocket and score values plus numbered flag bits,
 * and can make an independent copy of itself.
 */
package app.game;

public final class SpriteState {

    /**
     * Eight rows of two ints; in every non-zero row the first value is below the second.
     */
    public static final int[][] rangeTable = {
            {
                    10, 50
            },
            {
                    20, 60
            },
            {
                    0, 0
            },
            {
                    0, 0
            },
            {
                    0, 0
            },
            {
                    60, 80
            },
            {
                    0, 0
            },
            {
                    70, 100
            }
    };

    int power;
    int spinY;

    int spinX;

    int[] aimPoint = new int[2];
    int[] cuePlacement = new int[2];
    int[] cueRestPos = new int[2];

    int cueTravel;

    int ballsHitMask;

    short objectBall;
    short firstBall;

    short pocket;

    short nextBall = -1;
    short nextPocket;

    short spinKind;

    /**
     * Flag bits are only set and tested in this class, never cleared.
     */
    private int flags = 0;

    int difficulty;

    int missPenalty;
    int shotType;

    int score;
    int leaveCost = 6553600;

    /**
     * Copies every field into a new object; the three two-element arrays are copied element by
     * element into the new object's own arrays, so the copy shares no array with the original.
     */
    protected final SpriteState copy() {

        SpriteState newState = new SpriteState();

        newState.power = this.power;
        newState.spinY = this.spinY;

        newState.aimPoint[0] = this.aimPoint[0];
        newState.aimPoint[1] = this.aimPoint[1];

        newState.cueRestPos[0] = this.cueRestPos[0];
        newState.cueRestPos[1] = this.cueRestPos[1];

        newState.cuePlacement[0] = this.cuePlacement[0];
        newState.cuePlacement[1] = this.cuePlacement[1];

        newState.objectBall = this.objectBall;
        newState.firstBall = this.firstBall;

        newState.nextBall = this.nextBall;
        newState.nextPocket = this.nextPocket;

        newState.score = this.score;
        newState.shotType = this.shotType;

        newState.difficulty = this.difficulty;
        newState.missPenalty = this.missPenalty;

        newState.spinX = this.spinX;

        newState.cueTravel = this.cueTravel;

        newState.ballsHitMask = this.ballsHitMask;

        newState.flags = this.flags;

        newState.spinKind = this.spinKind;

        newState.pocket = this.pocket;
        newState.leaveCost = this.leaveCost;

        return newState;

    }

    /**
     * flagBit picks bit 0 to 31, so bit 3 tests mask 8; Java masks the shift count, so 32 would
     * test bit 0 again.
     */
    final boolean hasFlag(int flagBit) {

        if ((flags & 1 << flagBit) != 0) {
            return true;
        }

        return false;
    }

    final void setFlag(int flagBit) {

        flags |= 1 << flagBit;

    }

}
