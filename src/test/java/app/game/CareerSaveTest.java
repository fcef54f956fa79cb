/*
 * Saves day one from the hall's own menu and continues it from the main menu, checking that coins,
 * Vinny's position, the day and the done conversations come back and that Bob does not greet him
 * again.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class CareerSaveTest {

    @Test
    public void theHallMenuSavesTheDayAndContinueReturnsToIt() {
        CareerDayTest.enterDayOne();
        // Moves Vinny away from where he entered, so the restored position is a changed one.
        Midlet.hold(Midlet.UP, 600);
        int[] saved = {VenueScreen.positions[0][0], VenueScreen.positions[0][1]};
        GameState.coins = 130;

        Midlet.press(Midlet.SOFT_RIGHT);
        assertTrue(VenueScreen.menuOpen);
        // The third entry of the hall menu saves and goes to the main menu.
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the main menu", () -> GameApp.state == 1 && ScreenManager.currentScreen == PoolStarGame.mainMenu);
        assertTrue(GameApp.hasSave(PoolStarGame.GAME_CAREER));

        CareerDayTest.select();
        Midlet.waitFor("the game modes", () -> ScreenManager.state == 1);
        Midlet.press(Midlet.DOWN);
        CareerDayTest.select();
        Midlet.waitFor("CONTINUE / RESTART", () -> ScreenManager.state == 1);
        CareerDayTest.select();
        Midlet.waitFor("the hall", () -> GameApp.state == 3);
        assertEquals(130, GameState.coins);
        assertEquals(saved[0], VenueScreen.positions[0][0]);
        assertEquals(saved[1], VenueScreen.positions[0][1]);
        assertEquals(0, VenueScreen.currentDay);
        assertTrue("Bob's greeting stays done", GameApp.pubScene.doneConversations.testBit(1));
        assertFalse("Freddie's talk stays open", GameApp.pubScene.doneConversations.testBit(2));
        Midlet.sleep(1000);
        // After a second in the hall Vinny is still free (state 0), which a fresh greeting would
        // change.
        assertEquals("no second greeting", 0, VenueScreen.characterStates[0]);
    }
}
