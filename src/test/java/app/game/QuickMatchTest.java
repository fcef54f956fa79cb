/*
 * Plays quick matches of 8 BALL (USA) from the main menu. In the first, the computer takes every
 * shot for both players; the test counts each shot as the camera follows it, then goes through the
 * match summary and the statistics. In the second, the player concedes from the game menu during a
 * shot, and the statistics must count that shot once.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class QuickMatchTest {

    @Test
    public void theComputerPlaysAFrameOfAQuickMatchOnBothSidesAndAConcededMatchCountsItsShotsOnce() {
        Midlet.toMainMenu();
        Midlet.stopClock();
        Midlet.ticks(20);
        // Three FIRE taps from the main menu reach the versus screen.
        for (int i = 0; i < 3; i++) {
            Midlet.tap(Midlet.FIRE);
            Midlet.ticks(20);
        }
        assertSame("the versus screen", PoolStarGame.versusScreen, ScreenManager.currentScreen);
        Midlet.tap(Midlet.FIRE);
        assertEquals(2, GameApp.state);
        assertEquals("8 BALL (USA)", 1, CameraData.currentLevel);
        // All sixteen bits are set, so every ball is on the table.
        assertEquals(0xFFFF, PoolGame.activeMask);

        // playMode 2 hands both players' shots to the computer.
        PoolGame.playMode = 2;
        int shots = 0;
        for (int i = 0; !PoolGame.gameOver; i++) {
            assertTrue("the frame ends", i < 20000);
            Midlet.tick();
            // A shot is counted as it starts, and waiting until the camera is back at rest keeps
            // the ticks that follow from counting it again.
            if (CameraData.controller.state == 4 && CameraData.cameraMode == 2 && CameraData.gameState != 4) {
                shots++;
                Midlet.tickUntil("the shot's outcome", () -> CameraData.cameraMode == 0);
            }
            int state = CameraData.controller.state;
            // States 5 and 15 wait for FIRE once the camera is at rest.
            if ((state == 5 || state == 15) && CameraData.cameraMode == 0) {
                Midlet.tap(Midlet.FIRE);
            }
        }
        assertTrue(shots > 1);
        assertEquals("the eight ball ends the frame", 0, PoolGame.activeMask & 1 << 8);
        Midlet.tickUntil("the match summary", () -> CameraData.controller.state == 12 && CameraData.cameraMode == 0);
        assertEquals(1, CameraData.scores[PoolGame.gameWinner]);
        assertEquals(0, CameraData.scores[1 - PoolGame.gameWinner]);

        Midlet.tickUntil("the summary can be left", () -> CameraData.controller.stateTicks > 65536);
        Midlet.tap(Midlet.FIRE);
        Midlet.tickUntil("the statistics", () -> CameraData.controller.state == 16 && CameraData.controller.stateTicks > 65536);
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
        assertEquals(1, GameApp.state);

        // the next match, conceded through the game menu opened during the player's one shot, counts that shot once
        GameApp.enterMenu();
        // Five FIRE taps from the menu start the next quick match.
        for (int i = 0; i < 5; i++) {
            Midlet.ticks(20);
            Midlet.tap(Midlet.FIRE);
        }
        assertEquals(2, GameApp.state);
        PoolGame.playMode = 0;
        RulesTest.settle();
        RulesTest.table(RulesTest.US, 0, RulesTest.OPEN, 0, 0, -20, 1, 0, 20);
        RulesTest.strike(0, 0.5);
        SaveTest.pickDuringTheShot("CONCEDE");
        Midlet.tickUntil("the match summary", () -> CameraData.controller.state == 12 && CameraData.cameraMode == 0);
        assertEquals("SHOTS TAKEN", 1, CameraData.breakStats[1][0]);
    }
}
