/*
 * Wraps one child widget, takes its size from the child on update, and paints the child through a
 * rectangle offset by this view's position and cut off at this view's right and bottom edges.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class ClippedView extends Widget {

    public Screen panel;
    public Widget child;

    public boolean hidden = false;
    public boolean selectable = false;
    public boolean locked = false;

    public Screen target = null;

    private Rect savedRect;
    private Rect clipRect = new Rect(0, 0, 0, 0);

    public ClippedView(boolean selectable) {

        this.selectable = selectable;

    }

    public ClippedView(Screen target) {

        this.target = target;

        selectable = true;

    }

    public final void update() {

        child.update();

        bounds.width = child.bounds.width;
        bounds.height = child.bounds.height;

    }

    /**
     * The shared clipRect stands in for the child's bounds only during the paint, and the saved
     * rect is put back afterwards. Example: bounds x 10 width 50 and child x 5 width 100 give clip
     * x 15, right edge min(115, 60) = 60, so clip width 45.
     */
    public final void paint(Graphics g) {

        savedRect = child.bounds;

        clipRect.x = (short) (bounds.x + child.bounds.x);
        clipRect.y = (short) (bounds.y + child.bounds.y);

        int x2 = (clipRect.x + child.bounds.width < bounds.x + bounds.width ? clipRect.x + child.bounds.width : bounds.x + bounds.width);
        clipRect.width = (short) (x2 - clipRect.x);

        int y2 = (clipRect.y + child.bounds.height < bounds.y + bounds.height ? clipRect.y + child.bounds.height : bounds.y + bounds.height);
        clipRect.height = (short) (y2 - clipRect.y);

        child.bounds = clipRect;

        child.paint(g);
        child.bounds = savedRect;

    }

}
