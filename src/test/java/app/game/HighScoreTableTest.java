/*
 * Checks the high-score tables: sorting by score, finding the lowest entry to replace, and a save
 * and load round trip in which an unreadable record brings back the defaults and sets dirty.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

public class HighScoreTableTest {

    @Test
    public void sortPutsTheHighestScoreFirst() {
        HighScoreTable table = new HighScoreTable();
        Vector v = table.tables[0];
        ItemEntry entry = new ItemEntry(table, 7000);
        entry.label = "NEW";
        // The new entry replaces the fifth, lowest, default.
        v.setElementAt(entry, 4);
        HighScoreTable.sortByScore(v);
        assertEquals("NEW", table.getName(0, 0));
        assertEquals(7000, table.getScore(0, 0));
        for (int i = 1; i < 5; i++) {
            // Table 0's defaults are 240 times 25, 16, 9, 4 and 1; with 7000 on top, place i holds
            // (6 - i)² × 240, such as 6000 at 1 and 960 at 4.
            assertEquals((6 - i) * (6 - i) * 240, table.getScore(0, i));
        }
    }

    @Test
    public void theLowestBestRunIsTheOneToReplace() {
        HighScoreTable table = new HighScoreTable();
        for (int i = 0; i < 5; i++) {
            ((ItemEntry) table.tables[2].elementAt(i)).index = 10 - i * i;
        }
        assertEquals(4, table.getMinIndex(2));
        assertEquals(-6, table.getMinScore(2));
        ((ItemEntry) table.tables[0].elementAt(1)).index = 7;
        assertEquals("a table of scores is read by its own type", 1, table.getMinIndex(0));
        assertEquals(7, table.getMinScore(0));
    }

    @Test
    public void savedTablesReadBackAndABrokenRecordResetsThem() throws Exception {
        HighScoreTable table = new HighScoreTable();
        ((ItemEntry) table.tables[1].elementAt(2)).index = 777;
        ((ItemEntry) table.tables[1].elementAt(2)).label = "VINNY";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        table.save(new DataOutputStream(bytes));

        HighScoreTable read = new HighScoreTable();
        read.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(777, read.getScore(1, 2));
        assertEquals("VINNY", read.getName(1, 2));
        assertEquals(false, HighScoreTable.dirty);

        // Six zero bytes do not load, so the defaults return: table 1's third place is 9 × 160,
        // COMPETENT.
        read.load(new DataInputStream(new ByteArrayInputStream(new byte[6])));
        assertEquals(9 * 160, read.getScore(1, 2));
        assertEquals("COMPETENT", read.getName(1, 2));
        assertEquals(true, HighScoreTable.dirty);
    }
}
