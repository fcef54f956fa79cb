/*
 * Plays single pool shots against fixed layouts and checks the rule outcome left in PoolGame's
 * static fields. table() writes a saved-state blob and loads it through CameraData.controller.
 * strike() walks the controller from state 0 with FIRE taps to state 3, where shotPower is set.
 * shoot() adds any nomination taps and waits until cameraMode is 2. All tests share the controller
 * and PoolGame statics, so each one lays out its own table first and puts back anything it changes
 * that others read, such as playMode.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** One shot at a time on a laid-out table, aimed and struck through the table's aim, spin and power states. */
public class RulesTest {

    /**
     * The rule-set values are what table() writes into the blob's rules slot, and what
     * CameraData.currentLevel holds for the same game.
     */
    static final int UK = 0, US = 1, NINE_BALL = 2, STRAIGHT = 3, KILLER = 4;
    /**
     * Bits for the blob's flags word, passed as table()'s flags argument.
     */
    static final int GROUP_A = 1, OPEN = 2, FREE_BALL = 0x10;

    @BeforeClass
    public static void toTheTable() {
        Midlet.toMainMenu();
        Midlet.stopClock();
        Midlet.ticks(20);
        // Four FIRE presses from the main menu, each followed by 20 ticks, bring GameApp to state
        // 2, as asserted below.
        for (int i = 0; i < 4; i++) {
            Midlet.tap(Midlet.FIRE);
            Midlet.ticks(20);
        }
        assertEquals(2, GameApp.state);
        // playMode 0 keeps the computer out of both players' visits. This runs once for the class,
        // so the computer test sets 1 and puts 0 back in its finally block.
        PoolGame.playMode = 0;
    }

    /** Lays out a table through PoolGame's saved-state blob: rule set, player to shoot, flags, then number, x, y of each ball (inches). */
    static void table(int rules, int player, int flags, double... balls) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Nine-ball is laid out with 10 ball slots and every other rule set with 16. A ball
            // number at or above the count throws ArrayIndexOutOfBoundsException.
            int count = rules == NINE_BALL ? 10 : 16;
            int mask = 0;
            int[][] pos = new int[count][2];
            // balls is read in triples. For example, 8, 21.5, 0 sets bit 8 of mask and gives ball
            // 8 x = 1409024 (21.5 × 65536) and y = 0 in 16.16 fixed point. A ball listed twice
            // keeps its later position.
            for (int i = 0; i < balls.length; i += 3) {
                mask |= 1 << (int) balls[i];
                pos[(int) balls[i]][0] = (int) (balls[i + 1] * 65536);
                pos[(int) balls[i]][1] = (int) (balls[i + 2] * 65536);
            }
            out.writeInt(count);
            out.writeInt(mask);
            // Every slot up to count is written, with 0, 0 for balls left out of mask.
            for (int b = 0; b < count; b++) {
                out.writeInt(pos[b][0]);
                out.writeInt(pos[b][1]);
            }
            out.writeInt(player);
            // The current scores are copied into the blob, so a score set on PoolGame.playerScore
            // before table() survives the load. The straight pool test relies on this to start at
            // 18 and carry 19 into its second layout.
            out.writeInt(PoolGame.playerScore[0]);
            out.writeInt(PoolGame.playerScore[1]);
            out.writeInt(-1);
            out.writeInt(rules);
            out.writeInt(flags);
            for (int i = 0; i < 5; i++) {
                out.writeInt(0);
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw here, so this only turns the checked exception
            // into a test failure.
            throw new AssertionError(e);
        }
        CameraData.controller.loadState(bytes.toByteArray());
        // These fields are set after loadState, so whatever the blob held, each layout starts with
        // shotCount 1, one visit left, and the turn and game not over.
        PoolGame.shotCount = 1;
        PoolGame.turnOver = false;
        PoolGame.visitsLeft = 1;
        PoolGame.gameOver = false;
    }

    /** From the start of a visit: aims along (dx, dy) and strikes with the power (0..1), then waits for the outcome. */
    static void shoot(double dx, double dy, double power) {
        // The angle is atan2(-dx, dy) as a fraction of a turn in 1/65536 units, masked to
        // 0..65535. For (1, 0), atan2(-1, 0) = -π/2 gives -16384, masked to 49152, the 3 * 65536 /
        // 4 other tests pass to strike(). (0, 1) gives 0 and (0, -1) gives 32768.
        strike((int) Math.round(Math.atan2(-dx, dy) / (2 * Math.PI) * 65536) & 0xFFFF, power);
        // When lastPocket counts as a legal pocket, the strike leads into nomination. A ball
        // nomination (state 13) is accepted with FIRE if it appears, then the last FIRE accepts
        // the pocket, keeping whatever the controller offers.
        if (CameraData.controller.isLegalPocket(CameraData.lastPocket)) {
            settle();
            if (CameraData.controller.state == 13) {
                Midlet.tap(Midlet.FIRE);
                settle();
            }
            Midlet.tap(Midlet.FIRE);
        }
        settle();
        // Whichever path was taken, the controller must be in state 4, and the wait then ends only
        // when cameraMode reaches 2, where the tests read the outcome.
        assertEquals(4, CameraData.controller.state);
        Midlet.tickUntil("the shot's outcome", () -> CameraData.cameraMode == 2);
    }

    /** Strikes along the angle (in 1/65536 turns) from the start of a visit, through aim, spin and power. */
    static void strike(int angle, double power) {
        // aimAngle is written directly instead of being steered with keys. The two FIRE taps, each
        // after settle(), then move on from state 0 to state 3, leaving the spin as it was.
        CameraData.aimAngle = angle;
        CameraData.controller.setState(0);
        settle();
        Midlet.tap(Midlet.FIRE);
        settle();
        Midlet.tap(Midlet.FIRE);
        settle();
        assertEquals(3, CameraData.controller.state);
        // Power 0..1 becomes 16.16 fixed point, so 0.15 gives 9830. strike() returns right after
        // the FIRE, without waiting for the shot.
        CameraData.shotPower = (int) (power * 65536);
        Midlet.tap(Midlet.FIRE);
    }

    static void settle() {
        // Used before each FIRE and state check, so taps and assertions happen only while
        // cameraMode is 0.
        Midlet.tickUntil("the state to settle", () -> CameraData.cameraMode == 0);
    }

    /** After the outcome screen, the next visit's state 0. */
    static void nextVisit() {
        settle();
        // State 5 is the outcome screen and needs a FIRE to give way to the next visit's state 0.
        // If the controller is in any other state, nothing is tapped.
        if (CameraData.controller.state == 5) {
            Midlet.tap(Midlet.FIRE);
            settle();
        }
    }

    @Test
    public void eachFoulPassesTheTurnWithBallInHand() {
        // The cue at (0, -20) is sent along +x, passing ball 1 at (0, 20), so no ball is hit.
        table(US, 0, OPEN, 0, 0, -20, 1, 0, 20);
        shoot(1, 0, 0.5);
        assertEquals("no ball hit", 1, PoolGame.foulType);
        assertEquals(-1, PoolGame.shotResult);
        nextVisit();
        assertEquals(0, CameraData.controller.state);
        assertEquals(1, PoolGame.currentPlayer);
        assertTrue(PoolGame.ballInHand);

        // From x 18 the cue runs along +x into the right middle pocket with ball 1 out of its
        // path. Afterwards, bit 0 of activeMask shows the cue back on the table for the ball in
        // hand.
        table(US, 0, OPEN, 0, 18, 0, 1, 0, 20);
        shoot(1, 0, 0.5);
        assertEquals("cue ball potted", 2, PoolGame.foulType);
        nextVisit();
        assertEquals(1, PoolGame.activeMask & 1);
        assertTrue(PoolGame.ballInHand);

        // Ball 2 at (0, 10) lies on the cue's +y path while ball 1 sits aside at (10, 20), so the
        // lowest ball is not struck first.
        table(NINE_BALL, 0, 0, 0, 0, -10, 1, 10, 20, 2, 0, 10);
        shoot(0, 1, 0.5);
        assertEquals("wrong ball first", 4, PoolGame.foulType);

        // With ball 1 only 5 inches ahead and power 0.1, contact is made but neither ball reaches
        // a cushion.
        table(US, 0, OPEN, 0, 0, -10, 1, 0, -5);
        shoot(0, 1, 0.1);
        assertEquals("no cushion after the contact", 6, PoolGame.foulType);
        assertEquals(-1, PoolGame.shotResult);
    }

    @Test
    public void aFoulInUkEightBallGivesAFreeBallAndTwoVisits() {
        // Player 0 holds GROUP_A and the cue misses both object balls along +x. In UK rules this
        // gives shotResult -2, where the US foul above gave -1.
        table(UK, 0, GROUP_A, 0, 0, -20, 1, -10, 20, 9, 10, 20);
        shoot(1, 0, 0.5);
        assertEquals(1, PoolGame.foulType);
        assertEquals(-2, PoolGame.shotResult);
        nextVisit();
        assertEquals(1, PoolGame.currentPlayer);
        assertFalse("no ball in hand in UK rules", PoolGame.ballInHand);
        assertTrue(PoolGame.scratched);
        // Player 1 shoots from wherever the cue stopped, as there is no ball in hand, and may hit
        // the opponent's ball first under the free ball.
        shoot(-10, 40, 0.3);
        assertEquals("the free ball: the opponent's ball may be hit first", 0, PoolGame.foulType);
        nextVisit();
        assertEquals("the second visit", 1, PoolGame.currentPlayer);
    }

    @Test
    public void theEightBallWinsTheFrameWhenItIsOnAndLosesItBefore() {
        // scores holds frames won and is read first, since earlier tests may already have added to
        // it.
        int won = CameraData.scores[0];
        // Only the cue and the 8 remain, so the 8 is on for player 0. The +x shot at power 0.15
        // pots it in the right middle pocket.
        table(US, 0, GROUP_A, 0, 17, 0, 8, 21.5, 0);
        shoot(1, 0, 0.15);
        assertEquals(0, PoolGame.activeMask & 1 << 8);
        assertEquals(-5, PoolGame.shotResult);
        assertTrue(PoolGame.gameOver);
        assertEquals(0, PoolGame.gameWinner);
        assertEquals(won + 1, CameraData.scores[0]);

        // Ball 1 kept at (0, 30) means player 0 still has a group ball, so the same pot is foul 7
        // and hands the frame to player 1.
        table(UK, 0, GROUP_A, 0, 17, 0, 8, 21.5, 0, 1, 0, 30);
        shoot(1, 0, 0.15);
        assertEquals(7, PoolGame.foulType);
        assertEquals(-4, PoolGame.shotResult);
        assertEquals(1, PoolGame.gameWinner);
    }

    @Test
    public void theNineBallWinsWhenPottedLegallyAndLosesAfterAFoul() {
        // Player 1 shoots, so a legal 9 gives gameWinner 1. With ball 3 also on the table (the
        // next layout), the same shot is foul 7.
        table(NINE_BALL, 1, 0, 0, 17, 0, 9, 21.5, 0);
        shoot(1, 0, 0.15);
        assertEquals(-5, PoolGame.shotResult);
        assertEquals("player 2 wins", 1, PoolGame.gameWinner);

        table(NINE_BALL, 0, 0, 0, 17, 0, 9, 21.5, 0, 3, 0, 30);
        shoot(1, 0, 0.15);
        assertEquals(7, PoolGame.foulType);
        assertEquals(-4, PoolGame.shotResult);
    }

    @Test
    public void straightPoolScoresTheCalledBallInTheCalledPocketUpToTheRace() {
        // Race to 20 from 18: the first pot reaches 19, and the second layout, whose scores are
        // carried through table(), reaches 20 and ends the game.
        PoolGame.targetScore = 20;
        PoolGame.playerScore[0] = 18;
        table(STRAIGHT, 0, 0, 0, 17, 0, 5, 21.5, 0, 6, 0, 30, 7, -10, 30);
        shoot(1, 0, 0.15);
        // targetPocket 3 is the pocket shoot() confirmed by default, and ball 5 dropped there, so
        // one point is scored.
        assertEquals(3, PoolGame.targetPocket);
        assertEquals(1, PoolGame.shotResult);
        assertEquals(19, PoolGame.playerScore[0]);

        // Mirrored on the left side: cue at x -17, ball 6 at x -21.5, shot along -x.
        table(STRAIGHT, 0, 0, 0, -17, 0, 6, -21.5, 0, 7, -10, 30);
        shoot(-1, 0, 0.15);
        assertEquals(-5, PoolGame.shotResult);
        assertEquals(20, PoolGame.playerScore[0]);
        assertTrue(PoolGame.gameOver);

        // the last ball left on the fifth row of the rack is moved off it before the others are racked again
        PoolGame.playerScore[0] = 0;
        table(STRAIGHT, 0, 0, 0, 17, 0, 5, 21.5, 0, 6, 0, 28.5);
        shoot(1, 0, 0.15);
        assertEquals(1, PoolGame.shotResult);
        nextVisit();
        // 0xFFFF means all 16 ball bits are set again after the rerack.
        assertEquals(0xFFFF, PoolGame.activeMask);
        assertEquals("on the head spot", -1585471, PoolGame.ballPos[6][1]);
    }

    @Test
    public void aBallInAnotherPocketThanTheCalledOneScoresNothing() {
        PoolGame.playerScore[0] = 0;
        table(STRAIGHT, 0, 0, 0, 17, 0, 5, 21.5, 0, 6, 0, 30);
        // The same +x shot as shoot(1, 0, ...), but the nomination states are walked by hand so
        // that the pocket can be changed.
        strike(3 * 65536 / 4, 0.15);
        settle();
        assertEquals("nominate ball", 13, CameraData.controller.state);
        Midlet.tap(Midlet.FIRE);
        settle();
        assertEquals("nominate pocket", 14, CameraData.controller.state);
        // UP moves the nominated pocket to 1, away from the pocket ball 5 actually drops into.
        Midlet.tap(Midlet.UP);
        assertEquals(1, PoolGame.targetPocket);
        Midlet.tap(Midlet.FIRE);
        Midlet.tickUntil("the shot's outcome", () -> CameraData.controller.state == 4 && CameraData.cameraMode == 2);
        assertEquals(0, PoolGame.activeMask & 1 << 5);
        // Ball 5 is off the table, yet the shot is foul 8 with shotResult -3: no point is scored,
        // and the turn passes.
        assertEquals(8, PoolGame.foulType);
        assertEquals(-3, PoolGame.shotResult);
        assertEquals(0, PoolGame.playerScore[0]);
        nextVisit();
        assertEquals(1, PoolGame.currentPlayer);
    }

    @Test
    public void killerTakesALifeForEachMissAndEndsWithTheLastPlayerLeft() {
        // After resetTurn sets up a two-player killer game, player 1 is cut to a single life so
        // that one miss ends it.
        PoolGame.resetTurn(KILLER, 2);
        PoolGame.playerScore[1] = 1;
        table(KILLER, 0, 0, 0, 0, -20, 1, 0, 20, 2, 10, 20);
        // The +x shot from (0, -20) misses both balls, costing player 0 a life (shotResult -6).
        // Player 1 then misses from wherever the cue came to rest and loses the last life.
        shoot(1, 0, 0.3);
        assertEquals(-6, PoolGame.shotResult);
        assertEquals(2, PoolGame.playerScore[0]);
        nextVisit();
        assertEquals(1, PoolGame.currentPlayer);
        shoot(1, 0, 0.3);
        assertEquals(-5, PoolGame.shotResult);
        assertEquals(0, PoolGame.playerScore[1]);
        assertEquals(0, PoolGame.soleActivePlayer());
        assertTrue(PoolGame.gameOver);
    }

    @Test
    public void theComputerTakesItsTurnAgainstAClosedStraightPoolRack() {
        PoolGame.setLevel(12);
        CameraData.currentLevel = STRAIGHT;
        // rack() lays out the straight pool rack. The cue is then moved to (5, -20) inches in
        // 16.16 fixed point, and the layout is saved and loaded back, as table() loads its blobs.
        CameraData.controller.rack(STRAIGHT);
        PoolGame.ballPos[0][0] = 5 << 16;
        PoolGame.ballPos[0][1] = -20 << 16;
        CameraData.controller.loadState(CameraData.controller.saveState());
        PoolGame.shotCount = 1;
        PoolGame.currentPlayer = 1;
        PoolGame.gameOver = false;
        // playMode 1 makes player 1's visit the computer's, which setState(0) shows in
        // computerTurn. The finally block restores 0, which the other tests rely on after the
        // class setup set it once.
        PoolGame.playMode = 1;
        try {
            CameraData.controller.setState(0);
            assertTrue(PoolGame.computerTurn);
            Midlet.tickUntil("the computer's shot", () -> CameraData.controller.state == 4);
        } finally {
            PoolGame.playMode = 0;
        }
    }

    @Test
    public void aBallAtTheSidePocketsJawBouncesOffIt() {
        // The cue at (10, -2.5) runs along +x into the side pocket's jaw. It must stay on the
        // table, left of x 20 inches, so the only foul is hitting no ball.
        table(US, 0, OPEN, 0, 10, -2.5, 1, -10, 30);
        shoot(1, 0, 0.3);
        assertEquals("no ball hit, but not potted", 1, PoolGame.foulType);
        assertEquals(1, PoolGame.activeMask & 1);
        assertTrue(PoolGame.ballPos[0][0] < 20 << 16);
    }
}
