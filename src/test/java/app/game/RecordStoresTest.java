/*
 * Checks the record stores. Options saved by saveAll are read back by loadState. Stores missing at
 * startApp leave the default high scores marked to be written and produce an empty set of replay
 * records.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class RecordStoresTest {

    @Test
    public void everyOptionSavedByTheGameMenuIsReadBack() throws Exception {
        Midlet.start();
        // Values away from the defaults are saved and then overwritten in memory, so each assert
        // shows that loadState brought the saved value back.
        PoolStarGame.unlockedLevels[0] = 4;
        PoolStarGame.unlockedLevels[1] = 6;
        PoolStarGame.musicOn = false;
        SoundManager.setVolume(0, 30);
        GameApp.saveAll();

        PoolStarGame.unlockedLevels[0] = 1;
        PoolStarGame.unlockedLevels[1] = 0;
        PoolStarGame.musicOn = true;
        SoundManager.setVolume(0, 100);
        RecordStore options = RecordStore.openRecordStore("options", false);
        PoolStarGame.loadState(new DataInputStream(new ByteArrayInputStream(options.getRecord(1))));
        options.closeRecordStore();
        assertEquals(4, PoolStarGame.unlockedLevels[0]);
        assertEquals(6, PoolStarGame.unlockedLevels[1]);
        assertFalse(PoolStarGame.musicOn);
        assertEquals(30, SoundManager.requestVolume[0]);
    }

    @Test
    public void storesThatDoNotExistYetLeaveTheDefaultsToBeWrittenAndMakeEmptyReplays() throws Exception {
        Midlet.start();
        // Each store may already be gone; a missing one is ignored.
        for (String name : new String[] {"hiscore", "replay", "replay_names"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            }
        }
        GameApp.hiScores.resetDefaults();
        GameMidlet.instance.startApp();
        assertEquals(6000, GameApp.hiScores.getScore(0, 0));
        assertEquals("BEGINNER", GameApp.hiScores.getName(1, 4));
        // dirty marks the defaults to be written, since there was no store to read.
        assertTrue(HighScoreTable.dirty);
        RecordStore names = RecordStore.openRecordStore("replay_names", false);
        RecordStore replays = RecordStore.openRecordStore("replay", false);
        // Five slot names, each reading EMPTY at first, and twelve replay records.
        assertEquals(5, names.getNumRecords());
        assertEquals(12, replays.getNumRecords());
        assertEquals("EMPTY", new String(names.getRecord(1)));
        names.closeRecordStore();
        replays.closeRecordStore();
    }
}
