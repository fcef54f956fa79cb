/*
 * Starts the MIDlet from its title, answers the sound question with FIRE, checks that the main
 * menu is shown, then paints the canvas with no current screen set.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class StartTest {

    @Test
    public void aKeyOnTheTitleLeadsToTheMainMenu() {
        Midlet.start();
        Midlet.press('5');
        Midlet.waitFor("the sound question", () -> ScreenManager.currentScreen == ScreenManager.messageOverlay);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the main menu", () -> ScreenManager.currentScreen == PoolStarGame.mainMenu);
        assertEquals(1, GameApp.state);
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);

        // the canvas is painted before the game has set a screen, as at the start
        Midlet.stopClock();
        // GameBase.current is put back after the paint, so the main menu screen is in place again
        // for whatever runs next.
        GameBase shown = GameBase.current;
        GameBase.current = null;
        GameBase.canvas.paint(Image.createImage(240, 320).getGraphics());
        GameBase.current = shown;
    }
}
