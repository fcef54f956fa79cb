/*
 * Lays out Widget items in rows inside the inherited bounds and paints the visible ones under a
 * clip. Items are added singly or as words that setText splits from text. show() wraps the items
 * into rows and records each row's width and item count, then uses those to apply the alignment
 * bits of layoutFlags before setting the viewport. paint() draws nothing until show() has
 * finished, and clear() empties the items and restores that state. scroll() moves the content
 * vertically within limits taken from the viewport.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FlowLayout extends Screen {
    private Vector items;
    /**
     * Item indices that must begin a new row, added by setText after each newline.
     */
    private Vector lineStarts = new Vector();
    public int layoutFlags = 0;
    /**
     * -1 makes each row as tall as its tallest item, while any other value is a fixed row pitch
     * that items are centred in.
     */
    public int rowHeight = -1;
    private boolean newLineNext = false;
    public Rect viewport = new Rect(0, 0, 0, 0);
    private int rowSpan = 0;
    /**
     * Integer part of scrollOffset, added to item y when painting.
     */
    public int scrollY = 0;
    private boolean laidOut = true;
    /**
     * Scroll position with 16 fractional bits, clamped in scroll().
     */
    private int scrollOffset = 0;
    private Rect savedBounds;
    /**
     * A single rect reused for every painted item, while savedBounds holds that item's own rect
     * during the swap.
     */
    private Rect clipBounds = new Rect(0, 0, 0, 0);

    public FlowLayout() {
        this.items = new Vector();
    }

    public final void addItem(Widget item) {
        this.items.addElement(item);
    }

    public final void clear() {
        // Reset here so that a trailing newline from earlier text does not split the next text.
        this.newLineNext = false;
        this.items.removeAllElements();
        this.lineStarts.removeAllElements();
        this.laidOut = false;
    }

    public final void layout() {
        this.show();
    }

    public final void hide() {
        this.clear();
    }

    private boolean isLineStart(int index) {
        for (int i = 0; i < this.lineStarts.size(); ++i) {
            final Integer n = (Integer) this.lineStarts.elementAt(i);
            if (n == index) {
                return true;
            }
        }
        return false;
    }

    public final void show() {
        // Set layout dirty
        this.laidOut = false;
        this.rowSpan = 0;
        this.scrollY = 0;
        this.scrollOffset = 0;
        final int size = this.items.size();
        // Update items
        for (int i = 0; i < size; ++i) {
            ((Widget) this.items.elementAt(i)).update();
        }
        // Calculate size
        int curWidth = 0;
        int maxHeightSum = 0;
        int itemsOnLine = 0;
        // Item count and width of each row
        final Vector lineItemCounts = new Vector();
        final Vector lineWidths = new Vector();

        int maxWidth = 0;
        // Wrap items so they can be rendered properly
        // Some items might stretch past the suggested width, but that can't be helped
        if ((this.layoutFlags & 128) != 0) {
            // Bit 128 wraps against the full screen width, then shrinks bounds.width to the widest
            // row once the rows are known.
            this.bounds.width = (short) GameBase.screenWidth;
        }
        short maxHeight = 0;
        for (int x1 = 0; x1 < size; ++x1) {
            final Widget item = (Widget) this.items.elementAt(x1);
            Rect bounds = item.bounds;
            // A row breaks when the next item would overflow, unless the row is still empty, so an
            // overwide item sits alone. A forced start always breaks, and if that row is empty it
            // records width 0 and count 0. Example: width 100 and items of 40, 40 and 40 give rows
            // of widths 80 and 40 with counts 2 and 1.
            if ((itemsOnLine > 0 && curWidth + bounds.width > this.bounds.width) || this.isLineStart(x1)) {
                maxHeightSum += ((this.rowHeight == -1) ? maxHeight : this.rowHeight);
                maxWidth = ((maxWidth > curWidth) ? maxWidth : curWidth);
                lineWidths.addElement(new Integer(curWidth));
                lineItemCounts.addElement(new Integer(itemsOnLine));
                curWidth = (itemsOnLine = 0);
                maxHeight = 0;
            }
            maxHeight = ((maxHeight > bounds.height) ? maxHeight : bounds.height);
            // Positions are relative to the layout; y is the summed height of the earlier rows.
            bounds.x = (short) curWidth;
            bounds.y = (short) maxHeightSum;
            curWidth += bounds.width;
            ++itemsOnLine;
        }
        // Closes the last row, so the vectors hold at least one entry even with no items.
        maxHeightSum += ((this.rowHeight == -1) ? maxHeight : this.rowHeight);
        maxWidth = ((maxWidth > curWidth) ? maxWidth : curWidth);
        lineWidths.addElement(new Integer(curWidth));
        lineItemCounts.addElement(new Integer(itemsOnLine));
        // Set bounding rect size
        if ((this.layoutFlags & 128) != 0)
            this.bounds.width = (short) maxWidth;
        // Size of this layout
        final int suggestedHeight = maxHeightSum;
        // Apply layout flags to each item
        // This happens after the fact because we now know the size of the entire layout
        if (this.layoutFlags != 0) {
            // Iterate through items
            int line = 0;
            int lineCount = lineWidths.size();
            int lineItemCount = (Integer) lineItemCounts.elementAt(0);
            int lineWidth = (Integer) lineWidths.elementAt(0);
            // Keep track of when a Y-row changes so we can center-align things
            int lastY = 0;
            int indexInLine = 0;
            short rowMaxHeight = 0;
            for (int i = 0; i < size; ++i) {
                final Widget item = (Widget) this.items.elementAt(i);
                final Rect bounds = item.bounds;
                if (lastY != bounds.y || this.isLineStart(i)) {
                    lastY = bounds.y;
                    indexInLine = 0;
                    line++;
                    lineItemCount = (Integer) lineItemCounts.elementAt(line);
                    lineWidth = (Integer) lineWidths.elementAt(line);
                    rowMaxHeight = 0;
                }
                rowMaxHeight = ((rowMaxHeight > bounds.height) ? rowMaxHeight : bounds.height);
                if ((this.layoutFlags & 1) != 0) {
                    // Bit 1 centres each row; for example, in width 100 a row 80 wide moves every
                    // item 10 to the right.
                    bounds.x += (this.bounds.width - lineWidth) / 2;
                } else if ((this.layoutFlags & 4) != 0) {
                    if ((this.layoutFlags & 16) != 0) {
                        // Bits 4 and 16 together keep the first item at the left edge and end the
                        // last at the right: three 20-wide items in width 100 move by 0, 20 and
                        // 40. A lone item is centred.
                        if (lineItemCount > 1) {
                            bounds.x += (this.bounds.width - lineWidth) * indexInLine / (lineItemCount - 1);
                        } else {
                            bounds.x += (this.bounds.width - lineWidth) / 2;
                        }
                    } else {
                        // Bit 4 alone moves the k-th item by leftover*(k+1)/(count+2), which
                        // leaves gaps at both ends.
                        bounds.x += (this.bounds.width - lineWidth) * (indexInLine + 1) / (lineItemCount + 2);
                    }
                }
                // Bit 2 centres the block only when it is shorter than the bounds. Bit 8 with 32
                // moves row n by leftover*n/(rows-1), and bit 8 alone shifts by half the leftover
                // even when that is negative.
                if ((this.layoutFlags & 2) != 0) {
                    final int offsetY = (this.bounds.height - suggestedHeight) / 2;
                    if (offsetY > 0) {
                        bounds.y += offsetY;
                    }
                } else if ((this.layoutFlags & 8) != 0) {
                    if ((this.layoutFlags & 32) != 0) {
                        if (lineCount > 1) {
                            bounds.y += (this.bounds.height - suggestedHeight) * line / (lineCount - 1);
                        }
                    } else {
                        bounds.y += (this.bounds.height - suggestedHeight) / 2;
                    }
                }
                // Align item vertically in each row
                if (this.rowHeight != -1 && this.rowHeight > bounds.height) {
                    bounds.y += this.rowHeight - bounds.height >> 1;
                }
                if (this.rowHeight == -1 && rowMaxHeight > bounds.height) {
                    bounds.y += rowMaxHeight - bounds.height >> 1;
                }
                ++indexInLine;
            }
        }
        // Set viewport
        this.viewport.x = 0;
        // Matches bit 2's vertical offset, clamped at 0; scroll() derives its limits from the
        // viewport.
        this.viewport.y = (short) (((this.layoutFlags & 0x2) != 0x0) ? ((this.bounds.height - suggestedHeight) / 2) : 0);
        this.viewport.y = ((0 > this.viewport.y) ? 0 : this.viewport.y);
        this.viewport.width = this.bounds.width;
        this.viewport.height = (short) suggestedHeight;
        // Finished with layout
        this.laidOut = true;
    }

    public final void setText(final BitmapFont font, final String str) {
        // The layout goes stale until show() runs again.
        this.laidOut = false;
        int k = 0;
        short cellWidth = 0;
        // If the max-even letter-width flag is set, find the widest glyph of the text
        if ((this.layoutFlags & 64) != 0x0) {
            for (int w = 0; w < str.length(); ++w) {
                final short index;
                if ((index = font.resolveChar(str.charAt(w))) != -1) {
                    final short cw = font.sheet.getFrameWidth(index);
                    cellWidth = ((cellWidth > cw) ? cellWidth : cw);
                }
            }
        }
        while (k < str.length()) {
            // A newline in the previous word, even one from an earlier call, makes this word's
            // index a row start. Example: "ab cd\nef" on an empty layout adds "ab ", "cd\n" and
            // "ef", with index 2 as a row start.
            if (this.newLineNext) {
                this.lineStarts.addElement(new Integer(this.items.size()));
                this.newLineNext = false;
            }
            // Get first word
            final int x;
            int i = (x = k);
            final int pos = str.indexOf(' ', i) + 1;
            final int nl = str.indexOf('\n', i) + 1;
            // The nearer of the next space and the next newline ends the word. The +1 makes 0 mean
            // not found and keeps the delimiter inside the word.
            if (pos > 0 && (pos < nl || nl == 0)) {
                i = pos;
            } else if (nl > 0) {
                i = nl;
                this.newLineNext = true;
            } else {
                i = str.length();
            }
            // Add word
            this.addItem(new TextWidget(font, str.substring(x, i), cellWidth));
            // Move on to next word
            k = i;
        }
    }

    public final void paint(final Graphics g) {
        if (!this.laidOut) {
            return;
        }
        // Push this layout's bounds as the clip
        GameBase.clipStack[GameBase.clipDepth++] = GameBase.clipRect;
        GameBase.clipRect = this.bounds;
        // Paint items that are in bounds
        for (int i = 0; i < this.items.size(); ++i) {
            final Widget item = (Widget) this.items.elementAt(i);
            // Item rects are relative to the layout, so the test is against 0..width and
            // 0..height, with scrollY added to y.
            if (item.bounds.x + item.bounds.width <= 0 || item.bounds.x >= 0 + this.bounds.width
                    || item.bounds.y + item.bounds.height + this.scrollY <= 0 || item.bounds.y + this.scrollY >= 0 + this.bounds.height) {
                // Not in view
            } else {
                // An item's paint can clear this layout and empty items; the loop stops then.
                if (!this.laidOut) break; // "this" got invalidated
                // The item paints with a screen-space rect cut at the layout's right and bottom
                // edges. Because clipBounds is shared, its own rect must be restored before the
                // next item.
                this.savedBounds = item.bounds;
                // Actually paint the widget
                this.clipBounds.x = (short) (this.bounds.x + item.bounds.x);
                this.clipBounds.y = (short) (this.bounds.y + item.bounds.y + this.scrollY);
                this.clipBounds.width = (short) (((this.clipBounds.x + item.bounds.width < this.bounds.x + this.bounds.width) ? (this.clipBounds.x + item.bounds.width) : (this.bounds.x + this.bounds.width)) - this.clipBounds.x);
                this.clipBounds.height = (short) (((this.clipBounds.y + item.bounds.height < this.bounds.y + this.bounds.height) ? (this.clipBounds.y + item.bounds.height) : (this.bounds.y + this.bounds.height)) - this.clipBounds.y);

                item.bounds = this.clipBounds;
                item.paint(g);
                item.bounds = this.savedBounds;
            }
        }
        GameBase.popClip();
    }

    public final boolean keyPressed(int keymask, final int keyCode) {
        // True only for a bit among 1 and 8 that is set in keymask but not in
        // GameBase.lastKeyMask.
        if ((((keymask ^ GameBase.lastKeyMask) & keymask & 9) != 0x0)) return true;
        return false;
    }

    /**
     * Adds y, which has 16 fractional bits, and clamps the result between minus the content's
     * overflow past bounds.height and minus viewport.y. Shifts act on magnitudes, so negatives
     * convert symmetrically. Example: content 300, bounds 100 and viewport.y 0 allow -200.0 to 0,
     * so scroll(-50 << 16) from 0 gives scrollY -50.
     */
    public final boolean scroll(final int y) {
        final int lastScrollOffset = this.scrollOffset;
        final int bottomScrollLimit = -this.viewport.y;
        final int topScrollLimit = -((0 > this.viewport.height - this.bounds.height) ? 0 : (this.viewport.height - this.bounds.height));
        this.scrollOffset = ((this.scrollOffset + y < ((topScrollLimit < 0) ? (-(-topScrollLimit << 16)) : (topScrollLimit << 16))) ? ((topScrollLimit < 0) ? (-(-topScrollLimit << 16)) : (topScrollLimit << 16)) : ((this.scrollOffset + y > ((bottomScrollLimit < 0) ? (-(-bottomScrollLimit << 16)) : (bottomScrollLimit << 16))) ? ((bottomScrollLimit < 0) ? (-(-bottomScrollLimit << 16)) : (bottomScrollLimit << 16)) : (this.scrollOffset + y)));
        this.scrollY = ((this.scrollOffset < 0) ? (-(-this.scrollOffset >> 16)) : (this.scrollOffset >> 16));
        return lastScrollOffset != this.scrollOffset || y == 0;
    }
}
