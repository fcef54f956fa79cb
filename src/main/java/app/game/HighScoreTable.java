/*
 * Keeps three score tables of five entries each, fills them with fixed default scores, and reads
 * and writes them in a fixed order through data streams. Each entry's index field holds its score
 * and label holds its name. The static dirty flag is set when defaults are filled in and cleared
 * after a complete load.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HighScoreTable {

    public static boolean dirty = false;

    Vector[] tables = new Vector[3];

    private static final String[] rankNames = {
            "CHAMPION",
            "HUSTLER",
            "COMPETENT",
            "AMATEUR",
            "BEGINNER"
    };

    /**
     * Shell sort with gaps halving from size/2 down to 1, ordering entries by index from highest
     * to lowest. An entry moves back while the one before it is not greater, so equal entries are
     * swapped too. For five entries the gaps are 2, then 1.
     */
    public static void sortByScore(Vector current) {

        for (int h = current.size() / 2; h > 0; h /= 2) {

            for (int i = 0; i < h; i++) {

                for (int j = i + h; j < current.size(); j += h) {

                    for (int k = j; k >= h; k -= h) {

                        ItemEntry thisItem = (ItemEntry) current.elementAt(k);
                        ItemEntry earlierItem = (ItemEntry) current.elementAt(k - h);

                        if (earlierItem.index - thisItem.index > 0) {
                            break;
                        }

                        Object o = current.elementAt(k);
                        current.setElementAt(current.elementAt(k - h), k);
                        current.setElementAt(o, k - h);

                    }

                }

            }

        }

    }

    public HighScoreTable() {

        resetDefaults();

    }

    /**
     * Rank i in table 0 scores (5 - i)² × 240 (6000, 3840, 2160, 960, 240), table 1 uses 160 (4000
     * down to 160), and table 2 is all zero. Ranks take the five rank names in order, and any
     * existing tables are replaced.
     */
    public final void resetDefaults() {

        for (int j = 0; j < 3; j++) {

            tables[j] = new Vector();

            for (int i = 0; i < 5; i++) {

                int value = 0;

                if (j == 2) {
                    value = 0;
                } else if (j == 0) {
                    value = (5 - i) * (5 - i) * 240;
                } else if (j == 1) {
                    value = (5 - i) * (5 - i) * 160;
                }

                ItemEntry thisItem = new ItemEntry(this, value);

                if (i < rankNames.length) {

                    thisItem.label = rankNames[i];

                }

                tables[j].addElement(thisItem);

            }

        }

        dirty = true;

    }

    public final int getScore(int type, int rank) {

        ItemEntry thisItem = (ItemEntry) tables[type].elementAt(rank);

        return thisItem.index;

    }

    public final String getName(int type, int rank) {

        ItemEntry thisItem = (ItemEntry) tables[type].elementAt(rank);

        return thisItem.label;

    }

    public final int getMinScore(int type) {

        int score = 999999999;

        for (int i = 0; i < 5; i++) {

            if (score > getScore(type, i)) {

                score = getScore(type, i);

            }

        }

        return score;

    }

    /**
     * Returns the first rank with the lowest score, since a later equal score doesn't replace it;
     * returns -1 only if every score is at least 999999999.
     */
    public final int getMinIndex(int type) {

        int score = 999999999;
        int rank = -1;

        for (int i = 0; i < 5; i++) {

            if (score > getScore(type, i)) {

                score = getScore(type, i);
                rank = i;

            }

        }

        return rank;
    }

    /**
     * Writes fifteen int and UTF pairs, table by table and rank by rank; a failure is printed and
     * ignored, so the stream may end partway.
     */
    public final void save(DataOutputStream stream) {

        try {

            for (int i = 0; i < 3; i++) {

                for (int j = 0; j < 5; j++) {

                    ItemEntry thisItem = (ItemEntry) tables[i].elementAt(j);

                    stream.writeInt(thisItem.index);
                    stream.writeUTF(thisItem.label);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the layout save writes into the existing entries. On any failure, including a short
     * stream, all tables revert to defaults and no exception reaches the caller.
     */
    public final void load(DataInputStream stream)
            throws IOException {

        try {

            for (int i = 0; i < 3; i++) {

                for (int j = 0; j < 5; j++) {

                    ItemEntry thisItem = (ItemEntry) tables[i].elementAt(j);

                    thisItem.index = stream.readInt();
                    thisItem.label = stream.readUTF();
                }
            }

            dirty = false;

        } catch (Exception e) {
            resetDefaults();

            e.printStackTrace();
        }

    }

}
