/*
 * Plays day one of the career through the headless emulator with key presses only, and holds the
 * steps the other career tests reuse: enterDayOne goes from the title into day one's hall, talkTo
 * walks Vinny up to a character and opens the talk, answer reads a conversation to its end and
 * picks a reply, concede gives up a table match, and select presses FIRE on a settled menu. The
 * steps poll game statics between presses, mostly through Midlet.waitFor, which fails once its 20
 * seconds run out.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class CareerDayTest {

    @Test
    public void dayOneIsPlayedThroughAndUnlocksDayTwo() {
        enterDayOne();
        assertTrue("Freddie has something new", (VenueScreen.bubbleMask & 1 << 2) != 0);
        talkTo(4);
        answer("ARE YOU FAST FREDDIE?");
        answer("WATCH ME");
        // GameApp.state 2 is the table (3 is the hall); turnMode 4 is the same number
        // CareerScriptTest reads as day one's challengeMode.
        Midlet.waitFor("the table", () -> GameApp.state == 2);
        assertEquals(4, PoolGame.turnMode);
        // Freddie shows the shot, then Vinny plays it the same way with FIRE
        for (int i = 0; i < 300 && GameApp.state == 2; i++) {
            // Controller state 6 is only waited through, as in concede; other states get FIRE,
            // until the table is left or 300 passes of 100 ms end.
            if (CameraData.controller.state != 6) {
                Midlet.press(Midlet.FIRE);
            }
            Midlet.sleep(100);
        }
        // Conversation 3 is the win follow-up; characterStates[0] == 3 is Vinny in a conversation,
        // which answer also waits for.
        Midlet.waitFor("the win follow-up", () -> VenueScreen.activeConversationId == 3 && VenueScreen.characterStates[0] == 3);
        answer("SEE YOU TOMORROW");
        Midlet.waitFor("Vinny to walk out", () -> ScreenManager.currentScreen == PoolStarGame.gameplay);
        assertTrue(VenueScreen.leavingVenue);
        // unlockedLevels[1] holds d + 1 after day d, so 1 after day one.
        assertEquals(1, PoolStarGame.unlockedLevels[1]);
        select();
        Midlet.waitFor("the days", () -> ScreenManager.currentScreen == PoolStarGame.careerLevels);
        // Item 2, day two, read LOCKED on the way in.
        assertEquals("IMPOSSIBLE DOUBLE", label(PoolStarGame.careerLevels, 2));
        assertTrue(GameApp.hasSave(PoolStarGame.GAME_CAREER));

        // day 2 in the same run: its hall sets up its tables as the first hall of a run does
        while (PoolStarGame.careerLevels.focusIndex != 2) {
            Midlet.press(Midlet.DOWN);
        }
        select();
        Midlet.waitFor("day 2's intro", () -> ScreenManager.currentScreen == PoolStarGame.dayIntroScreen);
        select();
        Midlet.waitFor("day 2's hall", () -> GameApp.state == 3 && GameBase.current == GameApp.pubScene);
        // No table of the new hall may be left in state 0.
        for (int i = 0; i < VenueScreen.nodeCount; i++) {
            assertTrue("table " + i + " racked or given its replay", VenueScreen.nodeState[i] != 0);
        }
    }

    /** From the title: START, GAME MODE, CAREER, day 1, its intro, into the hall; answers Bob's greeting. */
    static void enterDayOne() {
        Midlet.toMainMenu();
        select();
        Midlet.waitFor("the game modes", () -> ScreenManager.state == 1);
        Midlet.press(Midlet.DOWN);
        select();
        Midlet.waitFor("the days", () -> ScreenManager.currentScreen == PoolStarGame.careerLevels);
        assertEquals("LOCKED", label(PoolStarGame.careerLevels, 2));
        select();
        Midlet.waitFor("the intro", () -> ScreenManager.currentScreen == PoolStarGame.dayIntroScreen);
        select();
        Midlet.waitFor("the hall", () -> GameApp.state == 3);
        Midlet.waitFor("Bob's greeting", () -> VenueScreen.activeSpeaker == 1);
        answer("THANKS BOB");
    }

    /**
     * The item must be a ClippedView whose child is a TextWidget.
     */
    static String label(ItemPanel panel, int item) {
        return ((TextWidget) ((ClippedView) panel.items.elementAt(item)).child).text;
    }

    /** Waits for the menu to settle, then presses FIRE. */
    static void select() {
        // State 1 is the idle state that Midlet.back and toMainMenu also wait for.
        Midlet.waitFor("the menu to settle", () -> ScreenManager.state == 1);
        Midlet.sleep(100);
        Midlet.press(Midlet.FIRE);
    }

    /** Opens the table's game menu with the right soft key and picks CONCEDE. */
    static void concede() {
        for (int i = 0; i < 300; i++) {
            int state = CameraData.controller.state;
            if (state == 6) {
                Midlet.sleep(100);
                continue;
            }
            // The game menu is opened only in states 1, 4, 8 and 10; in the others FIRE moves the
            // table on.
            if (state != 1 && state != 4 && state != 8 && state != 10) {
                Midlet.press(Midlet.FIRE);
                continue;
            }
            Midlet.press(Midlet.SOFT_RIGHT);
            // Up to five DOWNs seek CONCEDE; if it is not focused, a later pass opens the menu
            // again.
            for (int j = 0; j < 5 && !"CONCEDE".equals(((TextWidget) CameraData.mainMenu.getFocusedItem().child).text); j++) {
                Midlet.press(Midlet.DOWN);
            }
            if (CameraData.dialogOpen && "CONCEDE".equals(((TextWidget) CameraData.mainMenu.getFocusedItem().child).text)) {
                Midlet.press(Midlet.FIRE);
                return;
            }
        }
        throw new AssertionError("could not concede");
    }

    /** Reads the lines with FIRE, then picks the answer with UP/DOWN and FIRE. */
    static void answer(String response) {
        Midlet.waitFor("a conversation in the hall", () -> VenueScreen.activeConversation != null
                && VenueScreen.characterStates[0] == 3 && GameBase.current == GameApp.pubScene);
        LevelData conv = VenueScreen.activeConversation;
        // FIRE steps through the lines up to the last, levelCount - 1, where the answers are
        // picked.
        while (VenueScreen.activeLine < conv.levelCount - 1) {
            Midlet.press(Midlet.FIRE);
        }
        // At most groupCount DOWNs seek the wanted answer; the assertion below fails if it is not
        // found.
        for (int i = 0; i < conv.groupCount && !response.equals(conv.groupNames[VenueScreen.activePrompt]); i++) {
            Midlet.press(Midlet.DOWN);
        }
        assertEquals(response, conv.groupNames[VenueScreen.activePrompt]);
        Midlet.press(Midlet.FIRE);
    }

    /** Walks Vinny next to a character with the arrow keys, faces him and presses FIRE. */
    static void talkTo(int id) {
        int index = VenueScreen.indexOfCharacter(id);
        // Each row is a spot beside the character, as an offset from him, and the key that faces
        // him from there: 16 above faces DOWN, 16 below UP, 16 left RIGHT, 16 right LEFT.
        int[][] sides = {{0, -16, Midlet.DOWN}, {0, 16, Midlet.UP}, {-16, 0, Midlet.RIGHT}, {16, 0, Midlet.LEFT}};
        int side = 0;
        int stuck = 0;
        for (int tries = 0; tries < 300; tries++) {
            int[] me = VenueScreen.positions[0];
            int[] him = VenueScreen.positions[index];
            // With him at (100, 80) and side 0 the spot is (100, 64); from (90, 70) that gives dx
            // = 10 and dy = -6.
            int dx = him[0] + sides[side][0] - me[0];
            int dy = him[1] + sides[side][1] - me[1];
            // Within 3 on both axes Vinny has arrived; he then waits while the character is still
            // walking.
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
                if ((VenueScreen.walkingMask & 1 << index) != 0) {
                    Midlet.sleep(100);
                    continue;
                }
                Midlet.hold(sides[side][2], 30);
                Midlet.press(Midlet.FIRE);
                if (VenueScreen.characterStates[0] == 3) {
                    return;
                }
                continue;
            }
            int x = me[0];
            int y = me[1];
            // Even stuck counts move along x while |dx| > 3, else along y; odd counts move along x
            // only once y is done. For dx = 10, dy = -6: stuck 0 holds RIGHT, stuck 1 holds UP.
            boolean horizontal = stuck % 2 == 0 ? Math.abs(dx) > 3 : Math.abs(dy) <= 3;
            int d = horizontal ? dx : dy;
            // Stuck counts 3, 7, 11 and so on sidestep 48 on the other axis, the sign set by the
            // parity of tries.
            if (stuck % 4 == 3) {
                horizontal = !horizontal;
                d = tries % 2 == 0 ? 48 : -48;
            }
            // The key is held 30 ms per unit, at most 400 ms: 10 units give 300 ms.
            Midlet.hold(horizontal ? (d < 0 ? Midlet.LEFT : Midlet.RIGHT) : (d < 0 ? Midlet.UP : Midlet.DOWN),
                    Math.min(400, Math.abs(d) * 30));
            // stuck grows only when Vinny did not move; at 7, 15, 23 and so on the next of the
            // four spots is tried.
            if (me[0] == x && me[1] == y && ++stuck % 8 == 7) {
                side = (side + 1) % 4;
            }
        }
        throw new AssertionError("could not reach character " + id);
    }
}
