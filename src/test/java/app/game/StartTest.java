package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
    }
}
