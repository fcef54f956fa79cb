/*
 * Plays survival runs from the main menu through TournamentScreen's rounds to its board and the
 * high-score table. Menus are walked with focus() and select(). Each round starts with nextRound()
 * and is played from the title panel, either on a table laid out by RulesTest.table() or by
 * repeating the demo's shot with strikeTheDemonstratedShot(). It ends with result(), which returns
 * the board text that the tests search. @Before returns to the main menu, deletes the saved
 * survival run and resets the high scores, so every test starts with no run and the default table.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** SURVIVAL: TIME CHALLENGE and TRICK SHOT runs on TournamentScreen, from the menu to the high-score table. */
public class SurvivalTest {

    /**
     * Item indices in the survival menu when no run is saved. With a run saved, index 1 is
     * CONTINUE, as continueTheRun() checks.
     */
    static final int TIME_CHALLENGE = 1, TRICK_SHOT = 2;

    @BeforeClass
    public static void start() {
        Midlet.toMainMenu();
        Midlet.stopClock();
    }

    @Before
    public void atTheMainMenuWithNoRunSaved() {
        GameApp.enterMenu();
        Midlet.ticks(20);
        GameApp.deleteSave(PoolStarGame.GAME_SURVIVAL);
        GameApp.hiScores.resetDefaults();
    }

    static void select() {
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
    }

    static void focus(int item) {
        // The current screen must be an ItemPanel and the item reachable by DOWN, since the loop
        // ends only on it.
        ItemPanel menu = (ItemPanel) ScreenManager.currentScreen;
        while (menu.focusIndex != item) {
            Midlet.tap(Midlet.DOWN);
        }
    }

    /** START, GAME MODE: SURVIVAL, then TIME CHALLENGE or TRICK SHOT; returns on the welcome of the run. */
    static void survival(int mode) {
        select();
        // Item 4 of the start menu is GAME MODE: SURVIVAL.
        focus(4);
        select();
        focus(mode);
        select();
        assertSame(PoolStarGame.gameplay, ScreenManager.currentScreen);
    }

    /** From the board between rounds: OK to the round's card, OK to the table and its title panel. */
    static void nextRound() {
        // The two selects pass the board and the round's card. settle() then waits for the table
        // to reach the title panel, state 11.
        select();
        select();
        assertEquals(2, GameApp.state);
        RulesTest.settle();
        assertEquals(11, CameraData.controller.state);
    }

    /** From the match summary, on through the statistics of a time challenge, to the board of the result. */
    static String result() {
        Midlet.tickUntil("the match summary", () -> CameraData.controller.state == 12 && CameraData.cameraMode == 0
                && CameraData.controller.stateTicks > 65536);
        Midlet.tap(Midlet.FIRE);
        // turnMode 2, the time challenge, adds a statistics state 16 after the summary, which
        // takes its own FIRE. A trick shot run (turnMode 3) goes from the summary straight to the
        // board.
        if (PoolGame.turnMode == 2) {
            Midlet.tickUntil("the statistics", () -> CameraData.controller.state == 16 && CameraData.controller.stateTicks > 65536);
            Midlet.tap(Midlet.FIRE);
        }
        Midlet.ticks(20);
        assertSame(PoolStarGame.gameplay, ScreenManager.currentScreen);
        return Midlet.text(TournamentScreen.board);
    }

    /** Pots the last ball of the time challenge: one ball by the right middle pocket, laid out. */
    private static void potTheLastBall() {
        // The layout replaces the round's balls with the cue and ball 3, which the +x shot pots in
        // the right middle pocket. Only the cue is left (activeMask 1), and the round counts as
        // completed.
        RulesTest.table(RulesTest.US, 0, 0, 0, 17, 0, 3, 21.5, 0);
        RulesTest.shoot(1, 0, 0.15);
        assertEquals(1, PoolGame.activeMask);
    }

    /** From the start of a visit: aims along the angle (1/65536 turns), sets the spin and strikes with the power (16.16). */
    static void strike(int angle, int spinX, int spinY, int power) {
        // Accepts a visit in state 0 or already in state 1. Unlike RulesTest.strike(), it also
        // sets the spin and waits for state 4.
        RulesTest.settle();
        if (CameraData.controller.state == 0) {
            Midlet.tap(Midlet.FIRE);
            RulesTest.settle();
        }
        assertEquals(1, CameraData.controller.state);
        CameraData.aimAngle = angle;
        Midlet.tap(Midlet.FIRE);
        RulesTest.settle();
        CameraData.shotSpinX = spinX;
        CameraData.shotSpinY = spinY;
        Midlet.tap(Midlet.FIRE);
        RulesTest.settle();
        assertEquals(3, CameraData.controller.state);
        // power is already 16.16: in integer division, 65536 * 4 / 28 is 9362 and 65536 / 28 is
        // 2340.
        CameraData.shotPower = power;
        Midlet.tap(Midlet.FIRE);
        RulesTest.settle();
        assertEquals(4, CameraData.controller.state);
    }

    /** Strikes the shot the demo made: the cue of the set-up's frame holds its direction, spin and power. */
    static void strikeTheDemonstratedShot() {
        byte[] frame = CameraData.ballImageData;
        // The last 20 bytes of ballImageData are five big-endian ints, used below as cue dx, dy,
        // spinX, spinY and power.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, frame.length - 20, 20));
        int[] cue = new int[5];
        try {
            for (int i = 0; i < 5; i++) {
                cue[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The direction goes through the same atan2 conversion as RulesTest.shoot(), so a stored
        // (0, -1) becomes 32768.
        strike((int) Math.round(Math.atan2(-cue[0], cue[1]) / (2 * Math.PI) * 65536) & 0xFFFF, cue[2], cue[3], cue[4]);
    }

    /** From the title panel of a trick: the demonstration, then NOW YOU TRY and the set-up again. */
    static void watchTheDemo() {
        Midlet.tap(Midlet.FIRE);
        // State 6 is the demonstration. It is over when the state is 5 with cameraMode 0, and
        // challengeStage is 0 at that point.
        assertEquals(6, CameraData.controller.state);
        Midlet.tickUntil("the demonstration's outcome", () -> CameraData.controller.state == 5 && CameraData.cameraMode == 0);
        assertEquals(0, PoolGame.challengeStage);
        Midlet.tap(Midlet.FIRE);
    }

    @Test
    public void aTrickShotRunOfEightRoundsFromTheMenuToTheHighScoreTable() {
        survival(TRICK_SHOT);
        assertEquals(3, PoolGame.turnMode);
        String[] names = {"THE IMPOSSIBLE DOUBLE", "ZIG ZAG", "BASIC SCREW", "BANANA PLANT", "LONG SCREW", "TIGHT ANGLE",
            "MINE FIELD", "MIDDLE POCKET NINE BALL"};
        int cash = 0;
        for (int round = 0; round < 8; round++) {
            nextRound();
            assertEquals(round, TournamentScreen.round);
            // turnWait starts each trick at 5. In the failure test each failed attempt takes one
            // off it, down to 0 after the fifth.
            assertEquals(5, PoolGame.turnWait);
            watchTheDemo();
            strikeTheDemonstratedShot();
            Midlet.tickUntil("the outcome", () -> CameraData.cameraMode == 2);
            assertEquals(names[round], 2, PoolGame.challengeStage);
            // The expected prize of round r is 5 × (50 + 10r): 250 for the first round, 600 for
            // the eighth, and 3400 over all eight, which ranks #2 above 2560.
            cash += 5 * (50 + 10 * round);
            String board = result();
            assertTrue(board, board.contains("ROUND " + (round + 1) + " RESULT COMPLETED " + names[round]));
            assertEquals(cash, TournamentScreen.cash);
        }
        // After the eighth result, one more select shows the final board.
        select();
        String board = Midlet.text(TournamentScreen.board);
        assertTrue(board, board.contains("YOU SURVIVED ALL 8 ROUNDS!"));
        assertTrue(board, board.contains("NEW HIGH SCORE! #2"));
        assertEquals("VINNY", GameApp.hiScores.getName(1, 1));
        assertEquals(cash, GameApp.hiScores.getScore(1, 1));
        assertEquals(2560, GameApp.hiScores.getScore(1, 2));
        select();
        assertSame(PoolStarGame.survivalMenu, ScreenManager.currentScreen);
    }

    @Test
    public void aTimeChallengeRunFromTheMenuToTheHighScoreTable() {
        survival(TIME_CHALLENGE);
        assertEquals(2, PoolGame.turnMode);
        nextRound();
        assertEquals("the pyramid of /time_0.replay", 0x7F, PoolGame.activeMask);
        assertEquals(120000, PoolGame.shotTimer);
        Midlet.tap(Midlet.FIRE);
        potTheLastBall();
        // shotTimer / 1000 gives the whole units left. Round 1 pays left × 1 + 10, so 95 left
        // would give 105.
        int left = PoolGame.shotTimer / 1000;
        String board = result();
        assertTrue(board, board.contains("ROUND 1 RESULT COMPLETED PYRAMID"));
        assertEquals(left * 1 + 10, TournamentScreen.cash);

        nextRound();
        assertEquals(1, TournamentScreen.round);
        assertEquals("CUSHION COUNTDOWN", CameraData.levelTitle(TournamentScreen.round));
        int cash = TournamentScreen.cash;
        Midlet.tap(Midlet.FIRE);
        potTheLastBall();
        // Round 2 pays four per unit left, plus 20.
        cash += PoolGame.shotTimer / 1000 * 4 + 20;
        result();
        assertEquals(cash, TournamentScreen.cash);

        nextRound();
        Midlet.tap(Midlet.FIRE);
        // With 1000 left, the clock runs out before anything is potted, failing round 3 and ending
        // the run. The cash of rounds 1 and 2 ranks #5, below 960, which stays at index 3.
        PoolGame.shotTimer = 1000;
        board = result();
        assertTrue(board, board.contains("ROUND 3 RESULT FAILED BOX CLEVER"));
        select();
        board = Midlet.text(TournamentScreen.board);
        assertTrue(board, board.contains("GAME OVER FINAL ROUND 3"));
        assertTrue(board, board.contains("NEW HIGH SCORE! #5"));
        assertEquals("VINNY", GameApp.hiScores.getName(0, 4));
        assertEquals(cash, GameApp.hiScores.getScore(0, 4));
        assertEquals(960, GameApp.hiScores.getScore(0, 3));
        select();
        assertSame(PoolStarGame.survivalMenu, ScreenManager.currentScreen);
    }

    @Test
    public void theClockStandsOnTheTitleAndAShotStillRollingAtZeroPotsTheLastBallInTime() {
        survival(TIME_CHALLENGE);
        nextRound();
        // Thirty ticks on the title panel leave the timer at 120000. After FIRE, ten ticks lower
        // it.
        Midlet.ticks(30);
        assertEquals(120000, PoolGame.shotTimer);
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(10);
        assertTrue(PoolGame.shotTimer < 120000);
        RulesTest.table(RulesTest.US, 0, 0, 0, 12, 0, 3, 21.5, 0);
        strike(3 * 65536 / 4, 0, 0, 65536 * 4 / 28);
        // Struck at power 4/28 from x 12, the ball is still rolling when one tick takes the timer
        // from 100 to 0. The shot plays out, pots ball 3, and the round is completed with a prize
        // of 0 × 1 + 10 = $10.
        PoolGame.shotTimer = 100;
        Midlet.tick();
        assertEquals(0, PoolGame.shotTimer);
        assertEquals("the shot rolls on", 4, CameraData.controller.state);
        String board = result();
        assertEquals(1, PoolGame.activeMask);
        assertEquals(0, TournamentScreen.lost);
        assertTrue(board, board.contains("ROUND 1 RESULT COMPLETED PYRAMID PRIZE MONEY $10"));
    }

    @Test
    public void aTrickFailsOnOtherBallsOrAnotherPocketThanTheDemoAndTheFifthFailureEndsTheRun() {
        survival(TRICK_SHOT);
        nextRound();
        watchTheDemo();
        assertEquals("the black doubled into the left middle pocket", 1, PoolGame.savedActiveMask);
        // 32768 sends the cue along -y at power 1/28. The attempt fails (challengeStage 3), and
        // turnWait falls from 5 to 4.
        strike(32768, 0, 0, 65536 / 28);
        Midlet.tickUntil("the outcome", () -> CameraData.controller.state == 5 && CameraData.cameraMode == 0);
        assertEquals(3, PoolGame.challengeStage);
        assertEquals(false, PoolGame.samePocketTurn);
        assertEquals(4, PoolGame.turnWait);
        Midlet.tap(Midlet.FIRE);
        // 0x101 is the cue and the 8, the set-up back in place.
        assertEquals("the set-up again", 0x101, PoolGame.activeMask);

        // The black goes into the right middle pocket instead of the demo's left one.
        // samePocketTurn is true but sameTurnKeep is false, and the attempt still fails, leaving
        // 3.
        RulesTest.table(RulesTest.UK, 0, 0, 0, 17, 0, 8, 21.5, 0);
        strike(3 * 65536 / 4, 0, 0, 65536 * 4 / 28);
        Midlet.tickUntil("the outcome", () -> CameraData.controller.state == 5 && CameraData.cameraMode == 0);
        assertEquals("the black potted", 1, PoolGame.activeMask);
        assertEquals(true, PoolGame.samePocketTurn);
        assertEquals("but in the right middle pocket", false, PoolGame.sameTurnKeep);
        assertEquals(3, PoolGame.turnWait);
        // Attempts three to five repeat the failing -y shot, with settle() before each next FIRE.
        // The fifth leaves turnWait at 0 and loses the run.
        for (int attempt = 3; attempt <= 5; attempt++) {
            Midlet.tap(Midlet.FIRE);
            strike(32768, 0, 0, 65536 / 28);
            Midlet.tickUntil("the outcome", () -> CameraData.cameraMode == 2);
            RulesTest.settle();
        }
        assertEquals(0, PoolGame.turnWait);
        String board = result();
        assertEquals(1, TournamentScreen.lost);
        assertTrue(board, board.contains("ROUND 1 RESULT FAILED THE IMPOSSIBLE DOUBLE PRIZE MONEY $0"));
        select();
        board = Midlet.text(TournamentScreen.board);
        assertTrue(board, board.contains("GAME OVER FINAL ROUND 1 TOTAL CASH PRIZE $0 NO HIGH SCORE THIS TIME"));
        // 160 and BEGINNER at index 4 are the defaults left by @Before, untouched by a $0 run.
        assertEquals(160, GameApp.hiScores.getScore(1, 4));
        assertEquals("BEGINNER", GameApp.hiScores.getName(1, 4));
    }

    /** The game menu's last item, MAIN MENU, during a round. */
    private static void leaveByMainMenu() {
        RulesTest.settle();
        Midlet.tap(Midlet.SOFT_RIGHT);
        // MAIN MENU is found as the last of the game menu's items, whatever their number.
        while (CameraData.mainMenu.focusIndex != CameraData.mainMenu.items.size() - 1) {
            Midlet.tap(Midlet.DOWN);
        }
        select();
        assertEquals(1, GameApp.state);
        assertTrue(GameApp.hasSave(PoolStarGame.GAME_SURVIVAL));
    }

    /** START, GAME MODE: SURVIVAL with a run saved, then CONTINUE. */
    private static void continueTheRun() {
        select();
        focus(4);
        select();
        String menu = Midlet.text(ScreenManager.currentScreen);
        // With a run saved, the survival menu lists CONTINUE and RESTART first, so item 1 is
        // CONTINUE.
        assertTrue(menu, menu.startsWith("SURVIVAL CONTINUE RESTART"));
        focus(1);
        select();
        assertEquals(2, GameApp.state);
    }

    @Test
    public void aRunLeftByMainMenuIsSavedInTheSurvivalStoreAndContinuedFromTheMenu() {
        survival(TIME_CHALLENGE);
        nextRound();
        Midlet.tap(Midlet.FIRE);
        potTheLastBall();
        result();
        int cash = TournamentScreen.cash;
        nextRound();
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(10);
        int clock = PoolGame.shotTimer;
        leaveByMainMenu();
        // These fields are cleared after leaving, so the values checked after CONTINUE can only
        // come from the saved run.
        TournamentScreen.cash = 0;
        TournamentScreen.round = -1;
        PoolGame.shotTimer = 0;
        PoolGame.activeMask = 0;
        PoolGame.turnMode = 0;
        continueTheRun();
        assertEquals(1, TournamentScreen.round);
        assertEquals(cash, TournamentScreen.cash);
        assertEquals(2, PoolGame.turnMode);
        // The clock may lose up to 3000 while the run is saved and reloaded, but must not gain.
        assertTrue("the clock goes on from " + clock, PoolGame.shotTimer <= clock && PoolGame.shotTimer > clock - 3000);
        assertEquals(0x7F, PoolGame.activeMask);
        potTheLastBall();
        String board = result();
        assertTrue(board, board.contains("ROUND 2 RESULT COMPLETED CUSHION COUNTDOWN"));

        GameApp.enterMenu();
        Midlet.ticks(20);
        // The saved time challenge is deleted so that the trick shot run starts with no save.
        GameApp.deleteSave(PoolStarGame.GAME_SURVIVAL);
        survival(TRICK_SHOT);
        nextRound();
        watchTheDemo();
        leaveByMainMenu();
        // Only the fields the following checks read are cleared this time.
        PoolGame.turnMode = 0;
        TournamentScreen.round = -1;
        continueTheRun();
        assertEquals(0, TournamentScreen.round);
        assertEquals(3, PoolGame.turnMode);
        RulesTest.settle();
        assertEquals("the title panel of the trick", 11, CameraData.controller.state);
        assertEquals(0x101, PoolGame.activeMask);
        watchTheDemo();
        strikeTheDemonstratedShot();
        board = result();
        assertTrue(board, board.contains("ROUND 1 RESULT COMPLETED THE IMPOSSIBLE DOUBLE"));
    }
}
