/*
 * Checks that leaving a match through the game menu's MAIN MENU saves it, and that CONTINUE
 * restores it. Each test starts a match with FIRE and UP taps from the main menu, then lays out a
 * table and strikes with RulesTest's helpers. It opens the game menu with SOFT_RIGHT while the
 * shot is in state 4 and picks MAIN MENU once the outcome has passed. @Before returns to the main
 * menu when a test left the game at the table (GameApp.state 2).
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** The game menu's MAIN MENU saves the match; CONTINUE in the same mode takes it up again. */
public class SaveTest {

    @BeforeClass
    public static void start() {
        Midlet.toMainMenu();
        Midlet.stopClock();
    }

    @Before
    public void toTheMainMenu() {
        if (GameApp.state == 2) {
            GameApp.enterMenu();
        }
        Midlet.ticks(20);
    }

    /**
     * Each menu choice gets 20 ticks to take effect before the next key.
     */
    private static void select() {
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
    }

    /** Opens the game menu during the shot, lets the shot end under it, and leaves by MAIN MENU. */
    private static void mainMenuDuringTheShot() {
        pickDuringTheShot("MAIN MENU");
        assertEquals(1, GameApp.state);
    }

    /** Opens the game menu during the shot, lets the shot end under it, and picks the item with the label. */
    static void pickDuringTheShot(String label) {
        // The menu is opened while the shot is still in state 4, so the outcome is reached
        // underneath the open dialog.
        Midlet.tickUntil("the shot", () -> CameraData.controller.state == 4 && CameraData.cameraMode == 0);
        Midlet.tap(Midlet.SOFT_RIGHT);
        assertTrue(CameraData.dialogOpen);
        Midlet.tickUntil("the shot's outcome under the menu", () -> CameraData.controller.state != 4 && CameraData.cameraMode == 0);
        // The table scene is painted once into a screen-sized offscreen image before the focused
        // item is read.
        GameApp.tableScene.paint(Image.createImage(GameBase.screenWidth, GameBase.screenHeight).getGraphics());
        // The label must be one of the menu's items, since the loop stops only when the focused
        // item's TextWidget shows it.
        while (!label.equals(((TextWidget) CameraData.mainMenu.getFocusedItem().child).text)) {
            Midlet.tap(Midlet.DOWN);
        }
        select();
    }

    @Test
    public void aQuickMatchLeftWithAMessageShowingGoesOnAfterContinue() {
        select();
        select();
        select();
        select();
        assertEquals(2, GameApp.state);
        // Balls 0, 3, 8 and 10 give activeMask 0x509. The +x strike pots ball 3 at (21.5, 0),
        // leaving 0x501, which must come back after CONTINUE.
        RulesTest.table(RulesTest.US, 0, RulesTest.OPEN, 0, 17, 0, 3, 21.5, 0, 10, 0, 30, 8, 0, 20);
        RulesTest.strike(3 * 65536 / 4, 0.15);
        mainMenuDuringTheShot();
        assertEquals(15, CameraData.controller.state);
        // The cue's final position is kept for comparison after the reload.
        int[] cue = {PoolGame.ballPos[0][0], PoolGame.ballPos[0][1]};
        assertTrue(GameApp.hasSave(PoolStarGame.GAME_QUICK_MATCH));

        // Three FIRE presses from the main menu continue the saved quick match.
        select();
        select();
        select();
        assertEquals(2, GameApp.state);
        assertEquals(RulesTest.US, CameraData.currentLevel);
        assertEquals(0x501, PoolGame.activeMask);
        assertEquals(cue[0], PoolGame.ballPos[0][0]);
        assertEquals(cue[1], PoolGame.ballPos[0][1]);
        assertFalse(PoolGame.tableOpen);
        assertEquals(0, PoolGame.currentPlayer);
        RulesTest.settle();
        assertEquals(1, CameraData.controller.state);
        Midlet.tap(Midlet.FIRE);
        RulesTest.settle();
        assertEquals("the continued visit goes from aim to spin", 2, CameraData.controller.state);
    }

    @Test(timeout = 30000)
    public void aKillerMatchLeftAfterALostLifeContinuesWithTheNextPlayer() {
        // FIRE, UP, FIRE, UP, FIRE from the main menu start a killer match, which first asks for
        // the number of players.
        select();
        Midlet.tap(Midlet.UP);
        select();
        Midlet.tap(Midlet.UP);
        select();
        assertEquals(2, GameApp.state);
        RulesTest.settle();
        assertEquals("how many players", 17, CameraData.controller.state);
        Midlet.tap(Midlet.FIRE);
        RulesTest.settle();
        // The same killer miss as in RulesTest: the cue at (0, -20), sent along +x, hits nothing.
        RulesTest.table(RulesTest.KILLER, 0, 0, 0, 0, -20, 1, 0, 20, 2, 10, 20);
        RulesTest.strike(3 * 65536 / 4, 0.3);
        mainMenuDuringTheShot();
        assertTrue(PoolGame.turnOver);
        assertTrue(GameApp.hasSave(PoolStarGame.GAME_MATCH));

        // FIRE, UP, FIRE, FIRE continue the saved killer match. Player 0's miss shows as 2 lives
        // against 3, with the turn at player 1.
        select();
        Midlet.tap(Midlet.UP);
        select();
        select();
        assertEquals(2, GameApp.state);
        assertEquals(RulesTest.KILLER, CameraData.currentLevel);
        assertEquals(1, PoolGame.currentPlayer);
        assertEquals(2, PoolGame.playerScore[0]);
        assertEquals(3, PoolGame.playerScore[1]);
    }
}
