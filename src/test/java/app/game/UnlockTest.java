/*
 * Drives the game through its menus to the player-select screen, wins a match against the last
 * unlocked opponent with one scripted shot, then steps through the summary and statistics screens
 * and checks that the unlock message appears and the next opponent is selected. It then shuts the
 * app down, resets the in-memory unlock level and reloads the saved "options" record, so the
 * unlock is shown to be persisted.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class UnlockTest {

    /**
     * Presses fire, then waits 20 ticks so the next screen can appear before the caller checks it.
     */
    private static void select() {
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
    }

    @Test
    public void beatingTheLastUnlockedOpponentUnlocksTheNextOneForGood() throws Exception {
        Midlet.toMainMenu();
        Midlet.stopClock();
        Midlet.ticks(20);
        select();
        select();
        select();
        assertSame(PoolStarGame.versusScreen, ScreenManager.currentScreen);
        Midlet.tap(Midlet.RIGHT);
        assertEquals("JULIAN, the last one unlocked", 9, PlayerSelectScreen.selectedPlayer);
        select();
        assertEquals(2, GameApp.state);

        RulesTest.table(RulesTest.US, 0, RulesTest.GROUP_A, 0, 17, 0, 8, 21.5, 0);
        RulesTest.shoot(1, 0, 0.15);
        assertEquals(0, PoolGame.gameWinner);
        RulesTest.settle();
        // Waits until the state's tick counter passes 65536 before pressing fire to leave the
        // summary.
        Midlet.tickUntil("the summary can be left", () -> CameraData.controller.stateTicks > 65536);
        Midlet.tap(Midlet.FIRE);
        RulesTest.settle();
        assertEquals("statistics", 16, CameraData.controller.state);
        Midlet.tickUntil("the statistics can be left", () -> CameraData.controller.stateTicks > 65536);
        select();
        assertEquals(1, GameApp.state);
        assertSame("YOU HAVE UNLOCKED...", ScreenManager.messageOverlay, ScreenManager.currentScreen);
        assertEquals(2, PoolStarGame.unlockedLevels[0]);
        select();
        assertSame(PoolStarGame.versusScreen, ScreenManager.currentScreen);
        assertEquals("BART GORDON", 7, PlayerSelectScreen.selectedPlayer);

        GameMidlet.instance.destroyApp(true);
        // Clearing the in-memory value first means the last assertion can pass only if loadState
        // restores it from record 1 of the store.
        PoolStarGame.unlockedLevels[0] = 1;
        RecordStore store = GameApp.openStore("options");
        PoolStarGame.loadState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        assertEquals(2, PoolStarGame.unlockedLevels[0]);
    }
}
