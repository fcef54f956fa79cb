package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** PRO TOUR from the menu: 9 BALL MANILA's ladder of six rounds won at the table, up to the champion's screen. */
public class ProTourTest {

    /**
     * The 20 ticks let the screen change finish before the next key.
     */
    static void select() {
        Midlet.tap(Midlet.FIRE);
        Midlet.ticks(20);
    }

    /** The main menu with the clock stopped and the career complete (unlockedLevels[1], kept in the options store). */
    static void toMainMenu(int unlocked) {
        Midlet.toMainMenu();
        Midlet.stopClock();
        Midlet.ticks(20);
        PoolStarGame.unlockedLevels[1] = unlocked;
    }

    /** START, GAME MODE, PRO TOUR. */
    static void proTour() {
        select();
        Midlet.tap(Midlet.DOWN);
        Midlet.tap(Midlet.DOWN);
        select();
    }

    static String board() {
        return Midlet.text(TournamentScreen.board);
    }

    /** Leaves the match summary and the statistics at the end of a frame. */
    static void endOfFrame() {
        RulesTest.settle();
        // A frame ends in the match summary (12) and then the statistics (16). Each one takes FIRE
        // only after stateTicks passes 65536, and the loop stops once the table is left.
        while (GameApp.state == 2 && (CameraData.controller.state == 12 || CameraData.controller.state == 16)) {
            Midlet.tickUntil("the summary can be left", () -> CameraData.controller.stateTicks > 65536);
            select();
        }
    }

    /** The player pots the nine, alone on the table, into the side pocket. */
    static void winNineBallFrame() {
        RulesTest.settle();
        RulesTest.table(RulesTest.NINE_BALL, 0, 0, 0, 17, 0, 9, 21.5, 0);
        RulesTest.shoot(1, 0, 0.15);
        endOfFrame();
    }

    /** From the versus screen: plays the round's match, frame after frame, until the table is left. */
    static void winMatch() {
        assertSame(PoolStarGame.versusScreen, ScreenManager.currentScreen);
        select();
        assertEquals(2, GameApp.state);
        // Later rounds need more than one frame, so frames are won until GameApp leaves state 2.
        while (GameApp.state == 2) {
            winNineBallFrame();
        }
    }

    @Test
    public void aTournamentIsWonRoundByRoundUpTheLadder() throws Exception {
        toMainMenu(7);
        proTour();
        assertSame(PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        assertEquals("9 BALL MANILA LOCKED LOCKED LOCKED ", Midlet.text(PoolStarGame.proTourLevels).substring(9));
        select();
        assertSame(PoolStarGame.gameplay, ScreenManager.currentScreen);
        assertTrue(board(), board().startsWith("9 BALL MANILA 6 ROUND KNOCKOUT COMPETITION GAME: 9 BALL"));

        String[] rounds = {"ROUND 1", "ROUND 2", "ROUND 3", "QUARTER FINAL", "SEMI FINAL", "FINAL"};
        String[] names = {"RALPH SOUQUET", "EFREN REYES", "FRANCISCO BUSTAMANTE", "STEVE DAVIS", "JOHNNY ARCHER", "EARL STRICKLAND"};
        // The frames each round's match needs to be won.
        int[] frames = {1, 1, 1, 2, 3, 4};
        int cash = 0;
        for (int r = 0; r < 6; r++) {
            select();
            assertTrue(board(), board().startsWith(rounds[r] + " NEXT CHALLENGER " + names[r]));
            select();
            assertTrue(Midlet.text(PoolStarGame.versusScreen), Midlet.text(PoolStarGame.versusScreen).startsWith(rounds[r] + " "));
            if (r == 0) {
                // UP held on the versus screen steps no wager in the tour (its level index, 7, is past the wager steps)
                GameBase.canvas.keyPressed(Midlet.UP);
                Midlet.tick();
                for (int i = 0; i < 4; i++) {
                    // The screen is painted while UP is held, so any wager step would show in the
                    // text.
                    PoolStarGame.versusScreen.paint(Image.createImage(240, 320).getGraphics());
                }
                GameBase.canvas.keyReleased(Midlet.UP);
                Midlet.tick();
            }
            winMatch();
            assertSame(PoolStarGame.gameplay, ScreenManager.currentScreen);
            // Every frame goes to the player, so the score is frames[r] to 0.
            assertEquals(frames[r] + "-0", CameraData.scores[0] + "-" + CameraData.scores[1]);
            // Each round's purse plus 500 per round number. For example, ROUND 2 pays 10000 + 1000
            // = 11000. All six rounds pay 355000 + 10500 = 365500, shown as $365K.
            int prize = new int[] {5000, 10000, 20000, 40000, 80000, 200000}[r] + (r + 1) * 500;
            cash += prize;
            assertEquals(cash, TournamentScreen.cash);
            assertTrue(board(), board().startsWith(rounds[r] + " RESULT DEFEATED " + names[r]));
        }
        select();
        assertTrue(board(), board().startsWith("CHAMPION! TOTAL PRIZE $365K YOU UNLOCKED 8 BALL NEW YORK!"));
        assertEquals(8, PoolStarGame.unlockedLevels[1]);
        select();
        assertSame(PoolStarGame.proTourLevels, ScreenManager.currentScreen);
        assertEquals("9 BALL MANILA 8 BALL NEW YORK LOCKED LOCKED ", Midlet.text(PoolStarGame.proTourLevels).substring(9));

        // After a restart, with the value cleared in memory, record 1 of the options store must
        // still hold 8.
        GameMidlet.instance.destroyApp(true);
        PoolStarGame.unlockedLevels[1] = 0;
        RecordStore store = GameApp.openStore("options");
        PoolStarGame.loadState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        assertEquals(8, PoolStarGame.unlockedLevels[1]);
    }
}
