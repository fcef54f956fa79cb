/*
 * Shows a vertical list of ClippedView items with one focused entry. Focus moves on key bits,
 * wrapping around and skipping hidden or unselectable items. Activating a selectable item notifies
 * the panel's listener and may set its target as the next screen. show stacks visible items with
 * equal gaps and centers them horizontally.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemPanel extends Screen {
    public Vector items;
    public int focusIndex = 0;

    private boolean disabled = false;

    public ItemPanel() {
        items = new Vector();
    }

    public final void addItem(ClippedView item) {
        items.addElement(item);
        item.panel = this;
    }

    public final ClippedView getFocusedItem() {
        return (ClippedView) items.elementAt(focusIndex);
    }

    /**
     * The wrap loops need at least one item, since with none they never finish. The search makes
     * at most 2 * size advances, so with no eligible item focus ends on whichever index it
     * reached.
     */
    public final void focusNext() {
        int remaining = items.size() << 1;

        while (true) {
            for (++focusIndex; focusIndex < 0; focusIndex += items.size() - 1 + 1) {
            }

            while (focusIndex > items.size() - 1) {
                focusIndex -= items.size() - 1 + 1;
            }

            ClippedView item;
            if (--remaining > 0 && (!(item = (ClippedView) items.elementAt(focusIndex)).selectable || item.hidden)) {
                continue;
            }

            return;
        }
    }

    /**
     * Stepping back first lets the search keep the current item if it is eligible; otherwise focus
     * moves forward to the next one. Items are updated before show, so show places them using
     * their bounds as updated.
     */
    public final void layout() {
        int remaining;
        --focusIndex;
        remaining = items.size() << 1;

        while (true) {
            for (++focusIndex; focusIndex < 0; focusIndex += items.size() - 1 + 1) {
            }

            while (focusIndex > items.size() - 1) {
                focusIndex -= items.size() - 1 + 1;
            }

            ClippedView item;
            if (--remaining > 0 && (!(item = (ClippedView) items.elementAt(focusIndex)).selectable || item.hidden)) {
                continue;
            }

            break;
        }

        for (int index = 0; index < items.size(); ++index) {
            ClippedView item;
            (item = (ClippedView) items.elementAt(index)).update();
        }

        this.show();
    }

    public final void hide() {
    }

    public final void show() {
        int count = items.size();
        int shown = 0;
        int total = 0;

        for (int index = 0; index < count; ++index) {
            ClippedView item = (ClippedView) items.elementAt(index);
            if (!item.hidden) {
                total += item.bounds.height;
                ++shown;
            }
        }

        // Example: height 100 with two visible items 20 tall gives gap 20 and tops at 20 and 60
        // below bounds.y. If the items are taller than the panel, the gap goes negative and they
        // overlap.
        int gap = (bounds.height - total) / (shown + 1);
        int offset = gap;

        for (int index = 0; index < count; ++index) {
            ClippedView item = (ClippedView) this.items.elementAt(index);
            if (!item.hidden) {
                Rect rect = item.bounds;
                rect.x = (short) (this.bounds.x + ((this.bounds.width - rect.width) / 2));
                rect.y = (short) (this.bounds.y + offset);
                offset += rect.height + gap;
            }
        }
    }

    public final void paint(Graphics graphics) {
        int count = items.size();

        for (int index = 0; index < count; ++index) {
            ClippedView item;
            if (!(item = (ClippedView) items.elementAt(index)).hidden) {
                item.paint(graphics);
            }
        }
    }

    public final boolean keyPressed(int keys, int keyCode) {
        // (keys ^ lastKeyMask) & keys keeps only bits set now but not in lastKeyMask, so each
        // press acts once. Bit 1 moves focus backward with the same wrap and limit as focusNext,
        // bit 8 moves it forward, and bit 16 or 512 activates.
        if (((keys ^ GameBase.lastKeyMask) & keys & 1) != 0) {
            int remaining = items.size() << 1;
            ClippedView item;
            do {
                --this.focusIndex;

                while (this.focusIndex < 0) {
                    this.focusIndex += this.items.size() - 1 + 1;
                }

                while (this.focusIndex > this.items.size() - 1) {
                    this.focusIndex -= this.items.size() - 1 + 1;
                }

                item = (ClippedView) this.items.elementAt(this.focusIndex);
            } while (--remaining > 0 && (!item.selectable || item.hidden));
        } else if (((keys ^ GameBase.lastKeyMask) & keys & 8) != 0) {
            this.focusNext();
        } else if (((keys ^ GameBase.lastKeyMask) & keys & 528) != 0) {
            ClippedView item;
            if ((item = (ClippedView) this.items.elementAt(this.focusIndex)).selectable) {
                item.panel.listener.transitionTo(item.panel, item);
                if (item.target != null) {
                    item.panel.listener.setNextScreen(item.target);
                }
            }
        }

        // Only bits 1, 8 and 16 report the key as handled; a new 512 press alone still activates
        // but returns false.
        if (((keys ^ GameBase.lastKeyMask) & keys & 25) != 0) {
            return true;
        }

        return false;
    }
}
