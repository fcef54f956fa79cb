/*
 * Callbacks through which a screen asks its manager to change screens.
 */
package app.game;

public interface ScreenListener {

    public abstract void transitionTo(Screen screen, ClippedView clippedView);

    public abstract void setNextScreen(Screen screen);

}
