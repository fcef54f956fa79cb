/*
 * Base for drawable screen elements; bounds start as the full screen and update does nothing.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public Rect bounds = new Rect(0, 0, GameBase.screenWidth, GameBase.screenHeight);

    public abstract void paint(Graphics graphics);

    public void update() {
    }
}
