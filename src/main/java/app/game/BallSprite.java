/*
 * Draws one frame of a SpriteGroup at the widget's position, clipped to GameBase.clipRect; the
 * constructor sizes the widget to that frame's width and height.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class BallSprite extends Widget {
    public int index = 0;
    public SpriteGroup source;
    /**
     * One array shared by every instance, refilled from GameBase.clipRect on each paint just
     * before the draw call.
     */
    protected static int[] clipRect = new int[4];

    public BallSprite(SpriteGroup source, int index) {
        this.source = source;
        this.index = index;
        this.bounds.width = this.source.getFrameWidth(this.index);
        this.bounds.height = this.source.getFrameHeight(this.index);
    }

    public void paint(Graphics g) {
        clipRect[0] = GameBase.clipRect.x;
        clipRect[1] = GameBase.clipRect.y;
        clipRect[2] = GameBase.clipRect.width;
        clipRect[3] = GameBase.clipRect.height;
        this.source.drawFrameClipped(g, index, this.bounds.x, this.bounds.y, clipRect);
    }
}
