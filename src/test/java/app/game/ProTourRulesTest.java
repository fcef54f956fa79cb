/*
 * Plays the pro tour's rules through the menus and the table, moving the game only by key taps and
 * clock ticks through the helpers of ProTourTest and RulesTest. All game state is static and
 * shared between tests. The class therefore reaches the main menu once with the clock stopped, and
 * each test first returns to the menu, deletes any pro tour save and sets the unlock value to 7.
 * TournamentScreen.round is zero-based, and a round's prize in 9 BALL MANILA is its base plus 500
 * per round number.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** The pro tour: its locks, a lost round (RETRY or the end), the last tournament, and a tournament left at the table and continued. */
public class ProTourRulesTest {

    @BeforeClass
    public static void start() {
        ProTourTest.toMainMenu(7);
    }

    @Before
    public void toTheMainMenu() {
        // Whatever screen the last test left, entering the menu and ticking lets the change
        // finish. Without deleting the save, PRO TOUR would offer CONTINUE instead of the
        // tournament list.
        GameApp.enterMenu();
        Midlet.ticks(20);
        GameApp.deleteSave(PoolStarGame.GAME_PRO_TOUR);
        // At 7 the pro tour opens with only 9 BALL MANILA unlocked.
        PoolStarGame.unlockedLevels[1] = 7;
    }

    /** The computer, to shoot, pots the nine alone on the table. */
    static void loseNineBallFrame() {
        RulesTest.settle();
        // Same table as ProTourTest.winNineBallFrame except for the second argument, 1 rather than
        // 0, which gives the shot to the computer.
        RulesTest.table(RulesTest.NINE_BALL, 1, 0, 0, 17, 0, 9, 21.5, 0);
        // Setting state 0 starts the computer's turn with no key pressed, and the wait ends at
        // state 12, the match summary, which endOfFrame then leaves.
        CameraData.controller.setState(0);
        Midlet.tickUntil("the computer's win", () -> CameraData.controller.state == 12);
        ProTourTest.endOfFrame();
    }

    /** The player, at the race's last point, pots the called ball in the side pocket. */
    static void winStraightPoolFrame() {
        RulesTest.settle();
        // One point short of the race: with a target of 15 the score starts at 14, and the single
        // potted ball makes it 15 and ends the frame.
        PoolGame.playerScore[0] = PoolGame.targetScore - 1;
        RulesTest.table(RulesTest.STRAIGHT, 0, 0, 0, 17, 0, 5, 21.5, 0, 6, 0, 30, 7, -10, 30);
        RulesTest.shoot(1, 0, 0.15);
        ProTourTest.endOfFrame();
    }

    @Test
    public void theProTourAndItsTournamentsStayLockedUntilWon() {
        // 6 is one short of 7, so PRO TOUR shows the career message instead of the list.
        PoolStarGame.unlockedLevels[1] = 6;
        ProTourTest.proTour();
        assertSame(ScreenManager.messageOverlay, ScreenManager.currentScreen);
        assertEquals("YOU MUST COMPLETE CAREER MODE TO UNLOCK THE PRO TOUR ", Midlet.text(ScreenManager.messageOverlay));
        ProTourTest.select();

        PoolStarGame.unlockedLevels[1] = 7;
        Midlet.tap(Midlet.DOWN);
        Midlet.tap(Midlet.DOWN);
        ProTourTest.select();
        assertSame(PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        // 8 BALL NEW YORK is unlocked only from the value 8, so at 7 selecting it stays on the
        // list and starts no tournament.
        Midlet.tap(Midlet.DOWN);
        ProTourTest.select();
        assertSame("8 BALL NEW YORK is locked", PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        assertFalse(TournamentScreen.active);
    }

    @Test
    public void aLostRoundIsRetriedAtTheCashBeforeItOrEndsTheTournament() {
        ProTourTest.proTour();
        // The tournament, its introduction board, then the next-challenger board, which leads to
        // the versus screen that winMatch expects.
        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.winMatch();
        // Round 1's prize is 5000 plus 1 × 500.
        assertEquals(5500, TournamentScreen.cash);
        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.select();
        // Round 2 is a single frame, so this one lost frame loses the round.
        loseNineBallFrame();
        assertSame(PoolStarGame.gameplay, ScreenManager.currentScreen);
        assertTrue(ProTourTest.board(), ProTourTest.board().startsWith("ROUND 2 RESULT LOST TO EFREN REYES"));
        ProTourTest.select();
        assertEquals("YOU LOST TO EFREN REYES RETRY? ", ProTourTest.board());
        assertEquals("YES/NO", 4, PoolStarGame.instance2.inputFlags);

        // These values are spoiled before YES. The asserts below then show that RETRY puts the
        // cash back to 5500, the sum before the round, instead of keeping 9999, and that the
        // longest run is counted afresh, reading 1 rather than 2.
        TournamentScreen.cash = 9999;
        TournamentScreen.longestRun = 2;
        ProTourTest.select();
        assertEquals("the same round again", 1, TournamentScreen.round);
        assertEquals("the cash before the round", 5500, TournamentScreen.cash);
        ProTourTest.winMatch();
        assertTrue(ProTourTest.board(), ProTourTest.board().startsWith("ROUND 2 RESULT DEFEATED EFREN REYES LONGEST RUN: 1 "));
        // 5500 plus round 2's 10000 and 2 × 500.
        assertEquals(16500, TournamentScreen.cash);

        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.select();
        loseNineBallFrame();
        ProTourTest.select();
        assertEquals("YOU LOST TO FRANCISCO BUSTAMANTE RETRY? ", ProTourTest.board());
        // The right soft key answers NO: the tournament ends, its save is removed and the unlock
        // value stays 7.
        Midlet.tap(Midlet.SOFT_RIGHT);
        Midlet.ticks(20);
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
        assertFalse(TournamentScreen.active);
        assertFalse(GameApp.hasSave(PoolStarGame.GAME_PRO_TOUR));
        assertEquals(7, PoolStarGame.unlockedLevels[1]);
    }

    @Test
    public void winningTheStraightCupCompletesTheGame() {
        // 10 unlocks all four tournaments, and substring(9) skips the list's nine-character
        // heading.
        PoolStarGame.unlockedLevels[1] = 10;
        ProTourTest.proTour();
        assertEquals("9 BALL MANILA 8 BALL NEW YORK 8 BALL LONDON STRAIGHT CUP ", Midlet.text(PoolStarGame.proTourLevels).substring(9));
        Midlet.tap(Midlet.UP);
        ProTourTest.select();
        assertTrue(ProTourTest.board(), ProTourTest.board().startsWith("STRAIGHT CUP 6 ROUND KNOCKOUT COMPETITION GAME: STRAIGHT POOL"));
        int[] targets = {15, 15, 15, 25, 35, 50};
        for (int r = 0; r < 6; r++) {
            // Each round takes three selects: the next-challenger board showing the target, then
            // the versus screen, then the table.
            ProTourTest.select();
            assertTrue(ProTourTest.board(), ProTourTest.board().contains("TARGET POINTS: " + targets[r] + " "));
            ProTourTest.select();
            ProTourTest.select();
            assertEquals(2, GameApp.state);
            assertEquals(RulesTest.STRAIGHT, CameraData.currentLevel);
            assertEquals(targets[r], PoolGame.targetScore);
            // Each round is one frame, won by the single pot from one under the target, so lost
            // stays 0.
            winStraightPoolFrame();
            assertEquals(0, TournamentScreen.lost);
        }
        ProTourTest.select();
        assertTrue(ProTourTest.board(), ProTourTest.board().startsWith("CHAMPION! TOTAL PRIZE"));
        // The last tournament unlocks nothing and the won tour keeps no save; the credits follow
        // instead.
        assertFalse(ProTourTest.board().contains("UNLOCKED"));
        assertFalse(GameApp.hasSave(PoolStarGame.GAME_PRO_TOUR));
        ProTourTest.select();
        assertSame(PoolStarGame.creditsScreen, ScreenManager.currentScreen);
        assertTrue(Midlet.text(PoolStarGame.creditsScreen).contains("YOU HAVE COMPLETED POOL STAR!"));
        Midlet.tickUntil("the end of the credits", () -> ScreenManager.currentScreen != PoolStarGame.creditsScreen && ScreenManager.state == 1);
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
        // Completing the game raises the unlock value from 10 to 11.
        assertEquals(11, PoolStarGame.unlockedLevels[1]);
    }

    @Test
    public void aTournamentLeftAtTheTableIsContinuedAfterARestart() {
        ProTourTest.proTour();
        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.winMatch();
        ProTourTest.select();
        ProTourTest.select();
        ProTourTest.select();
        RulesTest.settle();
        // The player is to shoot but has not yet shot, so leaving now tests a save made in the
        // middle of a frame.
        RulesTest.table(RulesTest.NINE_BALL, 0, 0, 0, 17, 0, 9, 0, 30);
        CameraData.controller.setState(0);
        RulesTest.settle();
        // The right soft key opens the table's game menu, which is painted once before its focus
        // is moved to the last item. That item leaves for the main menu and keeps the save.
        Midlet.tap(Midlet.SOFT_RIGHT);
        GameApp.tableScene.paint(Image.createImage(GameBase.screenWidth, GameBase.screenHeight).getGraphics());
        while (CameraData.mainMenu.focusIndex != CameraData.mainMenu.items.size() - 1) {
            Midlet.tap(Midlet.DOWN);
        }
        ProTourTest.select();
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
        assertTrue(GameApp.hasSave(PoolStarGame.GAME_PRO_TOUR));

        // After destroyApp the tournament's statics are zeroed, so every value asserted after
        // CONTINUE must come from the save.
        GameMidlet.instance.destroyApp(true);
        TournamentScreen.level = 0;
        TournamentScreen.round = -1;
        TournamentScreen.cash = 0;
        TournamentScreen.active = false;
        GameState.levelIndex = 0;
        PoolGame.activeMask = 0;
        ProTourTest.proTour();
        assertEquals("PRO TOUR CONTINUE RESTART ", Midlet.text(ScreenManager.currentScreen));
        ProTourTest.select();
        assertEquals(2, GameApp.state);
        // Level 7 is 9 BALL MANILA, round 1 is ROUND 2, and 5500 is the cash won in round 1.
        assertEquals(7, TournamentScreen.level);
        assertEquals(1, TournamentScreen.round);
        assertEquals(5500, TournamentScreen.cash);
        assertEquals("EFREN REYES", PlayerSelectScreen.playerNames[PoolGame.levelIndex]);
        // Bits 0 and 9 are the balls of the table left behind, restored from the save.
        assertEquals(1 | 1 << 9, PoolGame.activeMask);
        while (GameApp.state == 2) {
            ProTourTest.winNineBallFrame();
        }
        assertTrue(ProTourTest.board(), ProTourTest.board().startsWith("ROUND 2 RESULT DEFEATED EFREN REYES"));
        assertEquals(16500, TournamentScreen.cash);

        // For rounds 3 to 6, two selects from each result board reach the versus screen, and
        // winMatch's own select starts the table.
        for (int r = 2; r < 6; r++) {
            ProTourTest.select();
            ProTourTest.select();
            ProTourTest.winMatch();
        }
        ProTourTest.select();
        ProTourTest.select();
        assertSame(PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        // The champion's save is kept: reopening PRO TOUR and taking its first item goes to the
        // list, not to a table.
        GameApp.enterMenu();
        Midlet.ticks(20);
        ProTourTest.proTour();
        ProTourTest.select();
        assertSame("the champion's save goes on from the list", PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        GameApp.enterMenu();
        Midlet.ticks(20);
        ProTourTest.proTour();
        // The second item asks first; confirming it removes the save and opens the list.
        Midlet.tap(Midlet.DOWN);
        ProTourTest.select();
        assertSame(ScreenManager.messageOverlay, ScreenManager.currentScreen);
        ProTourTest.select();
        assertSame(PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        assertFalse(GameApp.hasSave(PoolStarGame.GAME_PRO_TOUR));
    }
}
