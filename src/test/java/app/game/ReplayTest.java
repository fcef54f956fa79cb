/*
 * Checks replays end to end. It covers a shot or break watched again from the table's REPLAY menu,
 * replays saved into slots of the "replay" store and played from RECORDS after a restart, best
 * runs, empty slots, and a save that fails for lack of room. A replay is judged by balls(), the
 * ball mask and positions, which must read the same after the replay as after the play itself.
 * Every test comes back to the table, restarts the level and zeroes the shot counters, because
 * static state carries over between tests.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.dorbeno.j2me.game.GameApp;

/** Replays: the table's REPLAY menu after a shot, and SAVED REPLAYS / BEST RUNS under RECORDS, kept in the "replay" store. */
public class ReplayTest {

    @BeforeClass
    public static void toTheTable() {
        RulesTest.toTheTable();
    }

    @Before
    public void backAtTheTable() {
        PoolStarGame.gameMode = 0;
        // Some tests end in the menus; only then is the table shown again.
        if (GameApp.state != 2) {
            GameApp.showState(2);
        }
        RulesTest.nextVisit();
        GameApp.tableScene.startLevel(CameraData.selectedIndex);
        // The counters start at zero so saved names, such as 'JULIAN : 0' after a miss or 'JULIAN
        // : 2' after two pots and a miss, come out the same in every test.
        PoolGame.shotCount = 0;
        PoolGame.shotPoints = 0;
    }

    /** Player 1's shot that pots nothing: the turn passes (the outcome, state 5). */
    static void miss() {
        shot(0, 0, -20, 1, 5, 20, 2, -10, 30);
        RulesTest.shoot(0.2, 1, 0.6);
        RulesTest.settle();
        assertEquals(5, CameraData.controller.state);
    }

    /** Player 1 pots the ball at the right side pocket and stays at the table. */
    static void pot(int ball, int flags) {
        int shots = PoolGame.shotCount;
        // The count is kept across the rebuilt table so consecutive pots add up to one break,
        // which LAST BREAK plays back.
        RulesTest.table(RulesTest.US, 0, flags, 0, 17, 0, ball, 21.5, 0, 9, -10, 30);
        PoolGame.shotCount = shots;
        RulesTest.shoot(1, 0, 0.15);
        RulesTest.settle();
        // An outcome in state 15 waits for FIRE before play goes on.
        if (CameraData.controller.state == 15) {
            Midlet.tap(Midlet.FIRE);
            RulesTest.settle();
        }
    }

    static void shot(double... balls) {
        int shots = PoolGame.shotCount;
        RulesTest.table(RulesTest.US, 0, RulesTest.OPEN, balls);
        PoolGame.shotCount = shots;
    }

    /** REPLAY (right soft key at the outcome), then an item: 1 LAST SHOT, 2 LAST BREAK, 3 SAVE REPLAY. */
    static void replayMenu(int item) {
        Midlet.tap(Midlet.SOFT_RIGHT);
        assertTrue(CameraData.dialogOpen);
        while (CameraData.replayMenu.focusIndex != item) {
            Midlet.tap(Midlet.DOWN);
        }
        Midlet.tap(Midlet.FIRE);
    }

    /** Moves the focus of the menu on screen to the item and selects it. */
    static void choose(int item) {
        ItemPanel menu = (ItemPanel) ScreenManager.currentScreen;
        while (menu.focusIndex != item) {
            Midlet.tap(Midlet.DOWN);
        }
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
    }

    static void watch() {
        // State 6 is the replay playing; it ends once the state changes and the camera is at rest.
        Midlet.tickUntil("the replay's end", () -> CameraData.controller.state != 6 && CameraData.cameraMode == 0);
    }

    static String balls() {
        StringBuilder s = new StringBuilder(Integer.toHexString(PoolGame.activeMask));
        for (int i = 0; i < PoolGame.ballCount; i++) {
            s.append(' ').append(PoolGame.ballPos[i][0]).append(',').append(PoolGame.ballPos[i][1]);
        }
        return s.toString();
    }

    static String bestRuns() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Table 2 holds the best runs, and its five scores are compared before and after to
            // see whether a run was added.
            s.append(GameApp.hiScores.getScore(2, i)).append(' ');
        }
        return s.toString();
    }

    static byte[] record(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("replay", false);
        // Record ids start at 1, so slot 0 is record 1.
        byte[] bytes = store.getRecord(slot + 1);
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void theLastShotIsWatchedAgainToTheSameOutcome() {
        miss();
        String after = balls();
        replayMenu(1);
        // The state is 6 while the shot is replayed and back at 5, the outcome, at its end.
        assertEquals(6, CameraData.controller.state);
        watch();
        assertEquals(5, CameraData.controller.state);
        assertEquals(after, balls());
    }

    @Test
    public void aReplayedKillerShotLeavesEveryPlayersLivesAsTheyWere() {
        // Killer with three players, undone in finally so later tests find the US rules and two
        // players again.
        PoolGame.resetTurn(RulesTest.KILLER, 2);
        PoolGame.playerCount = 3;
        try {
            RulesTest.table(RulesTest.KILLER, 2, 0, 0, 0, -20, 1, 0, 20, 2, 10, 20);
            RulesTest.shoot(1, 0, 0.3);
            assertEquals("player 3 loses a life", -6, PoolGame.shotResult);
            RulesTest.settle();
            String lives = java.util.Arrays.toString(PoolGame.playerScore);
            replayMenu(1);
            watch();
            assertEquals(-6, PoolGame.shotResult);
            // Watching the shot again must not take a second life.
            assertEquals(lives, java.util.Arrays.toString(PoolGame.playerScore));
        } finally {
            PoolGame.currentPlayer = 0;
            PoolGame.resetTurn(RulesTest.US, 2);
        }
    }

    @Test
    public void aSavedReplayIsPlayedFromRecordsAfterARestart() throws Exception {
        miss();
        String after = balls();
        replayMenu(3);
        Midlet.ticks(20);
        assertSame(PoolStarGame.replayMenu, ScreenManager.currentScreen);
        choose(1);
        assertEquals("SAVE REPLAY REPLAY 'JULIAN : 0' SAVED SUCCESSFULLY. ", Midlet.text(ScreenManager.messageOverlay));
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
        assertEquals(2, GameApp.state);
        assertEquals(5, CameraData.controller.state);

        // The replay in memory is cleared between destroyApp and startApp, so the playback can
        // only come from the store.
        GameMidlet.instance.destroyApp(true);
        CameraData.currentReplay.removeAllElements();
        GameMidlet.instance.startApp();
        GameApp.enterMenu();
        Midlet.ticks(20);
        // RECORDS, then SAVED REPLAYS.
        choose(1);
        choose(3);
        assertTrue(Midlet.text(PoolStarGame.replayMenu).startsWith("REPLAYS JULIAN : 0 "));
        choose(1);
        assertEquals(2, GameApp.state);
        assertEquals(6, CameraData.controller.state);
        watch();
        assertEquals(after, balls());
        // FIRE after the replay goes back to the replay list, not to the table.
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
        assertSame(PoolStarGame.replayMenu, ScreenManager.currentScreen);
    }

    @Test
    public void aUsedSlotIsReplacedOnlyAfterYesAndCancelReturnsToTheTable() throws Exception {
        miss();
        replayMenu(3);
        Midlet.ticks(20);
        // The right soft key on the slot list cancels back to the table's outcome.
        Midlet.tap(Midlet.SOFT_RIGHT);
        Midlet.ticks(20);
        assertEquals("CANCEL", 2, GameApp.state);
        assertEquals(5, CameraData.controller.state);
        replayMenu(3);
        Midlet.ticks(20);
        choose(2);
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
        // Slot 2's record begins with 1 after the single miss, and with 3 once the three-shot
        // break replaces it.
        assertEquals(1, record(1)[0]);

        RulesTest.nextVisit();
        PoolGame.shotCount = 0;
        PoolGame.shotPoints = 0;
        pot(1, RulesTest.OPEN);
        pot(3, RulesTest.GROUP_A);
        miss();
        replayMenu(3);
        Midlet.ticks(20);
        choose(2);
        assertTrue(Midlet.text(ScreenManager.messageOverlay).contains("REPLACE THE EXISTING REPLAY 'JULIAN : 0'"));
        // NO to replacing keeps the old record and returns to the list.
        Midlet.tap(Midlet.SOFT_RIGHT);
        Midlet.ticks(20);
        assertSame("NO", PoolStarGame.replayMenu, ScreenManager.currentScreen);
        assertEquals(1, record(1)[0]);
        choose(2);
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
        assertTrue(Midlet.text(ScreenManager.messageOverlay).contains("'JULIAN : 2' SAVED"));
        assertEquals(3, record(1)[0]);
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);

        String after = balls();
        replayMenu(2);
        // LAST BREAK rewinds to the break's first shot, whose table had ball 9 and no ball 2.
        assertEquals("from the first shot (ball 9, no ball 2)", 1 << 9, PoolGame.activeMask & (1 << 9 | 1 << 2));
        watch();
        assertEquals("the break of three shots", after, balls());
        replayMenu(3);
        Midlet.ticks(20);
        choose(2);
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
        assertTrue("the same replay keeps its name", Midlet.text(ScreenManager.messageOverlay).contains("'JULIAN : 2' SAVED"));
    }

    /** Player 1 pots ball 1, then the 8 ball on an open table for the frame (a break of 2) against the computer. */
    static void winWithABreakOfTwo() {
        // playMode 1 puts the computer on the other side; finally resets it for the other tests.
        PoolGame.playMode = 1;
        try {
            pot(1, RulesTest.OPEN);
            pot(8, RulesTest.GROUP_A);
        } finally {
            PoolGame.playMode = 0;
        }
    }

    @Test
    public void aBestRunOfTheFrameIsListedUnderBestRunsAndPlayed() {
        winWithABreakOfTwo();
        // State 12: the frame is over, at the match summary.
        assertEquals(12, CameraData.controller.state);
        String after = balls();
        GameApp.enterMenu();
        Midlet.ticks(20);
        choose(1);
        choose(2);
        String runs = Midlet.text(ScreenManager.currentScreen);
        // Splitting before each VS or EMPTY gives one piece per entry after the leading text, so a
        // piece's index is also its focus index for choose.
        int rank = java.util.Arrays.asList(runs.split(" (?=VS|EMPTY)")).indexOf("VS " + PlayerSelectScreen.playerNames[PoolGame.levelIndex] + " : 2");
        assertTrue(rank > 0);
        choose(rank);
        assertEquals(6, CameraData.controller.state);
        watch();
        assertEquals(after, balls());
    }

    @Test
    public void anEmptySlotPlaysNothing() {
        GameApp.enterMenu();
        Midlet.ticks(20);
        choose(1);
        choose(3);
        Screen list = ScreenManager.currentScreen;
        // Slot 5 is empty here, so selecting it leaves the same list on screen and the game in
        // state 1.
        choose(5);
        assertEquals(1, GameApp.state);
        assertSame(list, ScreenManager.currentScreen);
        // Back to RECORDS, then BEST RUNS.
        Midlet.tap(Midlet.SOFT_RIGHT);
        Midlet.ticks(20);
        choose(2);
        list = ScreenManager.currentScreen;
        choose(5);
        assertEquals("BEST RUNS", 1, GameApp.state);
        assertSame(list, ScreenManager.currentScreen);
    }

    @Test
    public void aReplayThatDoesNotFitItsRecordIsNotSavedNorListed() throws Exception {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // Every store reports 100 bytes free, too few for a replay record; finally restores the
        // old manager.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 100;
            }
        });
        try {
            GameMidlet.instance.startApp();
            miss();
            replayMenu(3);
            Midlet.ticks(20);
            choose(1);
            assertEquals("SAVE REPLAY FAILED TO SAVE REPLAY! ", Midlet.text(ScreenManager.messageOverlay));
            Midlet.tap(Midlet.FIRE);
            Midlet.ticks(20);
            assertEquals(2, GameApp.state);
            // The failed save leaves slot 1 reading EMPTY.
            assertEquals("EMPTY", new String(record(0)));

            RulesTest.nextVisit();
            PoolGame.shotCount = 0;
            PoolGame.shotPoints = 0;
            String runs = bestRuns();
            winWithABreakOfTwo();
            assertEquals(12, CameraData.controller.state);
            assertEquals("no best run without its replay", runs, bestRuns());
        } finally {
            emulator.setRecordStoreManager(stores);
        }
    }
}
