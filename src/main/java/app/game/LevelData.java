/*
 * Holds one level set read from a data stream: an optional label, named levels with a short time
 * each, named groups of int items, and a list of unlock ids.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Vector;

public final class LevelData {

    public boolean valid = false;

    public String[] levelNames;
    public short[] levelTimes;

    public int levelCount = 0;

    public String label = null;

    public String[] groupNames;
    public int[][] groupItems;

    public int groupCount = 0;

    public int[] unlockIds;

    public int unlockCount = 0;

    static {
        String[] modeNames = {
                "RegularGame",
                "Practice",
                "TimeChallenge",
                "TrickShot",
                "Talent",
                "Replay"
        };

        new Vector();
    }

    LevelData() {

    }

    /**
     * Stream order: label ("EMPTY" means none), level count then a name and short per level, group
     * count then a name, item count and items per group, and last the unlock count and ids. Any
     * exception ends reading silently, leaving fields filled only up to that point.
     */
    public final void read(DataInputStream stream) {

        try {

            label = stream.readUTF();

            if (label.equals("EMPTY")) {
                label = null;
            }

            levelCount = stream.readInt();

            levelNames = new String[levelCount];
            levelTimes = new short[levelCount];

            for (int i = 0; i < levelCount; i++) {

                levelNames[i] = stream.readUTF();
                levelTimes[i] = stream.readShort();

            }

            groupCount = stream.readInt();

            groupNames = new String[groupCount];
            groupItems = new int[groupCount][];

            for (int i = 0; i < groupCount; i++) {

                groupNames[i] = stream.readUTF();

                int listEntryCount;

                // A group whose item count is zero or negative keeps a null item array.
                if ((listEntryCount = stream.readInt()) > 0) {

                    groupItems[i] = new int[listEntryCount];

                    for (int j = 0; j < listEntryCount; j++) {
                        groupItems[i][j] = stream.readInt();
                    }

                }

            }

            unlockCount = stream.readInt();
            unlockIds = new int[unlockCount];

            for (int i = 0; i < unlockCount; i++) {

                unlockIds[i] = stream.readInt();

            }

        } catch (Exception e) {
        }

    }

}
