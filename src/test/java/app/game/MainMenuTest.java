/*
 * Drives the main menu's side screens with key presses; before each test the game is brought back
 * to the idle main menu, and each test returns there with BACK. Midlet.open picks a menu item by
 * index and waits for the screen behind it, so the indexes below must match the menus' item order.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** OPTIONS, HELP, ABOUT, RECORDS and pause, played with keys from the main menu. */
public class MainMenuTest {

    @Before
    public void atTheMainMenu() {
        Midlet.toMainMenu();
    }

    @Test
    public void optionsStepTheVolumeByTenAndSwitchTheSound() {
        Screen options = Midlet.open(2);
        Midlet.press(Midlet.DOWN);
        // The focused line is now the volume, which starts at 100.
        assertEquals(100, SoundManager.requestVolume[0]);
        Midlet.press(Midlet.LEFT);
        // LEFT steps down by 10; two RIGHTs from 90 reach only 100, the top.
        Midlet.waitFor("volume 90", () -> SoundManager.requestVolume[0] == 90);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        Midlet.waitFor("volume 100", () -> SoundManager.requestVolume[0] == 100);

        Midlet.press(Midlet.UP);
        boolean on = SoundManager.enabled;
        Midlet.press(Midlet.FIRE);
        // FIRE on the sound line flips SoundManager.enabled and PoolStarGame.soundOn together and
        // leaves the volume as it was.
        Midlet.waitFor("the sound switched", () -> SoundManager.enabled == !on && PoolStarGame.soundOn == !on);
        assertEquals(100, SoundManager.requestVolume[0]);
        assertSame(options, ScreenManager.currentScreen);
        Midlet.back();
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
    }

    @Test
    public void helpScreensOpenScrollAndCloseBackToHelp() {
        Screen help = Midlet.open(3);
        String[] titles = {"CONTROLS", "HOW TO PLAY", "GAME RULES"};
        for (int i = 1; i <= 3; i++) {
            // Help items 1 to 3 are scroll pages; holding DOWN for 600 ms must move their scrollY.
            ScrollScreen page = (ScrollScreen) Midlet.open(i);
            assertTrue(Midlet.text(page), Midlet.text(page).startsWith(titles[i - 1]));
            Midlet.hold(Midlet.DOWN, 600);
            assertNotEquals(0, page.menu.scrollY);
            Midlet.back();
            assertSame(help, ScreenManager.currentScreen);
        }
        assertSame(PoolStarGame.creditsScreen, Midlet.open(4));
        assertTrue(Midlet.text(PoolStarGame.creditsScreen).contains("CREDITS CODING"));
        // The credits scroll by themselves, with no key held.
        Midlet.waitFor("the credits to roll", () -> PoolStarGame.creditsScreen.scrollY != 0);
        Midlet.back();
        assertSame(help, ScreenManager.currentScreen);
        Midlet.back();
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
    }

    @Test
    public void aboutShowsTheVersionOfTheSuite() {
        Screen about = Midlet.open(4);
        assertTrue(Midlet.text(about), Midlet.text(about).contains("POOL STAR V1.0.0"));
        Midlet.back();
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
        assertEquals("a line of the menu is as tall as its letters (12)", 12,
                ((TextWidget) PoolStarGame.mainMenu.getFocusedItem().child).bounds.height);
    }

    @Test
    public void hiscoresShowBothTablesWithTheDefaultsOnAFirstStart() {
        // Item 1 of the main menu, then item 1 again, reach the mode list whose items 1 and 2 each
        // open a hiscore table.
        Midlet.open(1);
        Screen modes = Midlet.open(1);
        // The defaults are 240 and 160 times 25, 16, 9, 4 and 1, the same tables
        // HighScoreTableTest starts from.
        String[] scores = {"$6,000 $3,840 $2,160 $960 $240", "$4,000 $2,560 $1,440 $640 $160"};
        for (int i = 1; i <= 2; i++) {
            Midlet.open(i);
            Midlet.waitFor("a hiscore table", () -> ScreenManager.currentScreen instanceof WeightedPanel && ScreenManager.state == 1);
            String table = Midlet.text(ScreenManager.currentScreen);
            assertTrue(table, table.contains(scores[i - 1] + " CHAMPION HUSTLER COMPETENT AMATEUR BEGINNER"));
            Midlet.back();
            assertSame(modes, ScreenManager.currentScreen);
        }
        Midlet.back();
        Midlet.back();
        assertSame(PoolStarGame.mainMenu, ScreenManager.currentScreen);
    }

    @Test
    public void aHiddenCanvasPausesTheGameUntilFiveIsPressed() {
        // Hiding and showing the canvas pauses the game; while paused DOWN leaves the focus alone,
        // and '5', sent as KEY_NUM5, resumes.
        GameBase.canvas.hideNotify();
        GameBase.canvas.showNotify();
        Midlet.waitFor("the pause", () -> GameBase.paused);
        int focus = PoolStarGame.mainMenu.focusIndex;
        Midlet.press(Midlet.DOWN);
        assertEquals(focus, PoolStarGame.mainMenu.focusIndex);
        Midlet.press('5');
        Midlet.waitFor("the game to go on", () -> !GameBase.paused);
        Midlet.press(Midlet.DOWN);
        // The main menu has six items, so the focus wraps past the last.
        assertEquals((focus + 1) % 6, PoolStarGame.mainMenu.focusIndex);
    }
}
