/*
 * Abstract widget base that adds a listener field and requires layout, show and hide hooks,
 * painting, and a key handler that returns whether the key was used.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Widget {
    public ScreenListener listener;

    public abstract void layout();

    public abstract void hide();

    public abstract void show();

    public abstract void paint(Graphics g);

    public abstract boolean keyPressed(int gameKeys, int keyCode);
}
