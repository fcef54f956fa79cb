package app.game;

import javax.microedition.lcdui.Graphics;

public final class ClippedView extends Widget {

    public Screen content;
    public Widget child;

    public boolean clipped = false;
    public boolean visible = false;
    public boolean focused = false;

    public Screen owner = null;

    private Rect savedRect;
    private Rect clipRect = new Rect(0, 0, 0, 0);

    public ClippedView(boolean visible) {

        this.visible = visible;

    }

    public ClippedView(Screen owner) {

        this.owner = owner;

        visible = true;

    }

    public final void update() {

        child.update();

        bounds.width = child.bounds.width;
        bounds.height = child.bounds.height;

    }

    public final void paint(Graphics g) {

        savedRect = child.bounds;
        {

            clipRect.x = (short) (bounds.x + child.bounds.x);
            clipRect.y = (short) (bounds.y + child.bounds.y);

            int x2 = (clipRect.x + child.bounds.width < bounds.x + bounds.width ? clipRect.x + child.bounds.width : bounds.x + bounds.width);
            clipRect.width = (short) (x2 - clipRect.x);

            int y2 = (clipRect.y + child.bounds.height < bounds.y + bounds.height ? clipRect.y + child.bounds.height : bounds.y + bounds.height);
            clipRect.height = (short) (y2 - clipRect.y);

            child.bounds = clipRect;
        }

        child.paint(g);
        child.bounds = savedRect;

    }

}
