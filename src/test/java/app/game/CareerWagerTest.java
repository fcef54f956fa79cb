/*
 * Plays a wager challenge on day one: Sarah's offer opens the versus screen with a stake of 75, UP
 * raises it by 5 to 80, and conceding the nine-ball match takes those 80 from the 100 Vinny starts
 * with, leaving 20, before her follow-up is answered.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class CareerWagerTest {

    @Test
    public void theWagerRaisedOnTheVersusScreenIsLostWithTheMatch() {
        CareerDayTest.enterDayOne();

        CareerDayTest.talkTo(8);
        CareerDayTest.answer("FANCY A GAME?");
        CareerDayTest.answer("YOU'RE ON");
        Midlet.waitFor("the versus screen", () -> GameApp.state == 1 && ScreenManager.currentScreen == PoolStarGame.versusScreen);
        assertTrue(PlayerSelectScreen.wagerOn);
        assertEquals(75, VenueScreen.wager);
        Midlet.waitFor("the versus screen to settle", () -> ScreenManager.state == 1);
        Midlet.press(Midlet.UP);
        assertEquals(80, VenueScreen.wager);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the table", () -> GameApp.state == 2);
        assertEquals("nine ball", 2, CameraData.currentLevel);
        CareerDayTest.concede();
        // After conceding, FIRE is pressed only in controller states 12 and 16, until the table is
        // left or 200 passes of 100 ms run out.
        for (int i = 0; i < 200 && GameApp.state == 2; i++) {
            if (CameraData.controller.state == 12 || CameraData.controller.state == 16) {
                Midlet.press(Midlet.FIRE);
            }
            Midlet.sleep(100);
        }
        Midlet.waitFor("the lose follow-up", () -> VenueScreen.activeConversationId == 7 && VenueScreen.characterStates[0] == 3);
        assertEquals(20, GameState.coins);
        CareerDayTest.answer("OUCH");
        Midlet.waitFor("Vinny free", () -> VenueScreen.characterStates[0] == 0);
    }
}
