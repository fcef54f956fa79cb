/*
 * Ends two time challenge runs with chosen cash and checks where each lands in the mode's
 * high-score table. It then restarts the app with a new HighScoreTable to see that the table is
 * read back. runEndingWith() goes from the board before the first round onto the table, sets the
 * cash, cuts the clock to 100 so that the round runs out, and returns the result board text.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** The cash of a survival run takes its place in the mode's high-score table, which is kept in the "hiscore" store. */
public class SurvivalHiScoreTest {

    /** A time challenge run that has won the given cash and runs out of time in its first round. */
    private static String runEndingWith(int cash) {
        SurvivalTest.nextRound();
        // FIRE leaves the round's title panel, where the clock stands still, so the cut timer then
        // runs down.
        Midlet.tap(Midlet.FIRE);
        TournamentScreen.cash = cash;
        PoolGame.shotTimer = 100;
        SurvivalTest.result();
        SurvivalTest.select();
        String board = Midlet.text(TournamentScreen.board);
        SurvivalTest.select();
        return board;
    }

    @Test
    public void aScoreTakesItsPlaceInOrderALowerOneIsLeftOutAndTheTableIsReadBackAfterARestart() throws Exception {
        Midlet.toMainMenu();
        Midlet.stopClock();
        Midlet.ticks(20);

        SurvivalTest.survival(SurvivalTest.TIME_CHALLENGE);
        String board = runEndingWith(3000);
        // 3000 lies between the defaults 3840 and 2160, so it takes #3 (index 2) and the scores
        // below move down one. 900 is below the lowest kept score, 960, and is left out.
        assertTrue(board, board.contains("TOTAL CASH PRIZE $3,000 NEW HIGH SCORE! #3"));
        SurvivalTest.focus(SurvivalTest.TIME_CHALLENGE);
        SurvivalTest.select();
        board = runEndingWith(900);
        assertTrue(board, board.contains("TOTAL CASH PRIZE $900 NO HIGH SCORE THIS TIME"));

        GameApp.enterMenu();
        Midlet.ticks(20);
        SurvivalTest.focus(1);
        SurvivalTest.select();
        SurvivalTest.focus(1);
        SurvivalTest.select();
        SurvivalTest.focus(1);
        SurvivalTest.select();
        String table = Midlet.text(ScreenManager.currentScreen);
        assertTrue(table, table.contains("$6,000 $3,840 $3,000 $2,160 $960 CHAMPION HUSTLER VINNY COMPETENT AMATEUR"));

        // The app is destroyed and started again on the same instance with a new HighScoreTable,
        // so the values below have to come back from the "hiscore" store.
        GameApp app = (GameApp) GameMidlet.instance;
        app.destroyApp(true);
        GameApp.hiScores = new HighScoreTable();
        GameMidlet.suspended = false;
        app.startApp();
        assertEquals("VINNY", GameApp.hiScores.getName(0, 2));
        assertEquals(3000, GameApp.hiScores.getScore(0, 2));
        assertEquals(2160, GameApp.hiScores.getScore(0, 3));
        assertEquals(960, GameApp.hiScores.getScore(0, 4));
        assertFalse(HighScoreTable.dirty);
    }
}
