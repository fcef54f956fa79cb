/*
 * Pairs an integer index with a label that the constructor leaves null.
 */
package app.game;

final class ItemEntry {
    public int index;

    public String label;

    public ItemEntry(HighScoreTable table, int index) {
        this.index = index;
    }
}
