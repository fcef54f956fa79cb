/*
 * Checks that quitting from the main menu asks first. NO keeps the MIDlet running, and YES ends it
 * after saving the volume and the high scores, which startApp then reads back.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class QuitTest {

    @Test
    public void quitAsksFirstAndYesSavesOptionsAndScoresAndEndsTheMidlet() throws Exception {
        Midlet.toMainMenu();
        GameApp app = (GameApp) GameMidlet.instance;
        Midlet.open(2);
        Midlet.press(Midlet.DOWN);
        // Two LEFT presses lower the first volume until it reads 80.
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.LEFT);
        Midlet.waitFor("volume 80", () -> SoundManager.requestVolume[0] == 80);
        Midlet.back();
        ItemEntry won = (ItemEntry) GameApp.hiScores.tables[0].elementAt(4);
        // 7000 in the fifth entry sorts to the top and pushes 6000 to second place.
        won.index = 7000;
        won.label = "VINNY";
        HighScoreTable.sortByScore(GameApp.hiScores.tables[0]);

        Midlet.open(5);
        Midlet.waitFor("the question", () -> ScreenManager.currentScreen == ScreenManager.messageOverlay);
        // The right soft key answers NO.
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitFor("the main menu", () -> ScreenManager.currentScreen == PoolStarGame.mainMenu);
        assertSame(app, GameMidlet.instance);
        Midlet.open(5);
        Midlet.waitFor("the question", () -> ScreenManager.currentScreen == ScreenManager.messageOverlay);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the MIDlet to end", () -> GameMidlet.instance == null);

        // The values in memory are reset and the options loaded again before startApp, so the
        // asserts can only pass on what was saved.
        SoundManager.requestVolume[0] = 100;
        GameApp.hiScores = new HighScoreTable();
        GameMidlet.suspended = false;
        RecordStore options = RecordStore.openRecordStore("options", false);
        PoolStarGame.loadState(new DataInputStream(new ByteArrayInputStream(options.getRecord(1))));
        options.closeRecordStore();
        app.startApp();
        assertEquals(80, SoundManager.requestVolume[0]);
        assertEquals("VINNY", GameApp.hiScores.getName(0, 0));
        assertEquals(7000, GameApp.hiScores.getScore(0, 0));
        assertEquals(6000, GameApp.hiScores.getScore(0, 1));
        // Scores read back from their store leave dirty false.
        assertFalse(HighScoreTable.dirty);
    }
}
