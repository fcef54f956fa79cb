/*
 * Checks conversation rules without key presses, by calling the hall's methods directly once
 * startCareer has brought the game to the career's day list. hub lists the prompts a character's
 * hub conversation offers after refreshConversations, and talk picks a prompt and then an answer
 * through chooseResponse. Each test sets the career statics it needs itself, since statics keep
 * what earlier tests left in them.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

public class CareerRulesTest {

    /**
     * Character ids; indexOfCharacter turns them into the indexes the hall's arrays use.
     */
    static final int BOB = 1, FREDDIE = 4, GORDON = 7, SARAH = 8;

    @BeforeClass
    public static void startCareer() {
        Midlet.toMainMenu();
        CareerDayTest.select();
        Midlet.waitFor("the game modes", () -> ScreenManager.state == 1);
        Midlet.press(Midlet.DOWN);
        CareerDayTest.select();
        Midlet.waitFor("the days", () -> ScreenManager.currentScreen == PoolStarGame.careerLevels);
    }

    /** The hub menu a character offers when Vinny talks to him: the prompts of the conversations open to him. */
    static Vector hub(int id) {
        // Refreshed first so that the hub follows the present coins and cue level, which the
        // checks after each coin change rely on.
        GameApp.pubScene.refreshConversations();
        LevelData hub = GameApp.pubScene.characterHubs[VenueScreen.indexOfCharacter(id)];
        Vector labels = new Vector();
        for (int i = 0; i < hub.groupCount; i++) {
            labels.addElement(hub.groupNames[i]);
        }
        return labels;
    }

    /**
     * Vectors compare element by element under assertEquals, so hub results are checked against
     * these.
     */
    static Vector list(String... labels) {
        Vector v = new Vector();
        for (String s : labels) {
            v.addElement(s);
        }
        return v;
    }

    /** Talks to a character and picks the first prompt whose conversation is named, then that answer. */
    static void talk(int id, String prompt, String answer) {
        VenueScreen venue = GameApp.pubScene;
        venue.refreshConversations();
        venue.talkTo(VenueScreen.indexOfCharacter(id));
        LevelData hub = VenueScreen.activeConversation;
        int i = 0;
        // The prompt must be among the hub's groupNames; the search has no other stop.
        while (!prompt.equals(hub.groupNames[i])) {
            i++;
        }
        // Choosing a hub prompt makes its conversation the active one, read on the next line.
        venue.chooseResponse(hub, i);
        LevelData conv = VenueScreen.activeConversation;
        i = 0;
        while (!answer.equals(conv.groupNames[i])) {
            i++;
        }
        venue.chooseResponse(conv, i);
    }

    @Test
    public void moneyAndCueConditionsOpenTheCueShopAndItsActionsPayAndUnlockGordon() {
        // gameMode 1 with levelIndex 2 loads the third day, whose start raises the money to 200.
        PoolStarGame.gameMode = 1;
        GameState.resetProgress();
        GameState.levelIndex = 2;
        GameApp.pubScene.loadLevel(2);
        assertEquals("the day tops the money up", 200, GameState.coins);
        assertEquals(list("HELLO", "I'LL BUY THAT CUE"), hub(BOB));
        assertEquals(list(), hub(GORDON));
        GameState.coins = 100;
        // At 100 coins the cue offer turns into the refusal prompt.
        assertEquals(list("HELLO", "I CAN'T AFFORD THE CUE"), hub(BOB));
        GameState.coins = 200;

        talk(BOB, "I'LL BUY THAT CUE", "DEAL");
        // The cue costs 150, so 200 leaves 50, and cue level 1 is what opens Gordon's prompt and
        // his marker.
        assertEquals(50, GameState.coins);
        assertEquals("cue level", 1, GameState.cueLevel);
        assertFalse("the conversation is over", VenueScreen.characterStates[0] == 3);
        assertEquals(list("HELLO"), hub(BOB));
        assertEquals(list("TRY MY NEW CUE?"), hub(GORDON));
        assertTrue("a ring marks Gordon", (VenueScreen.bubbleMask & 1 << VenueScreen.indexOfCharacter(GORDON)) != 0);

        talk(GORDON, "TRY MY NEW CUE?", "YOU'RE ON");
        // The challenge is set up, not played: mode 2, Gordon as opponent, a wager of 100, match
        // level 0 and Vinny in state 7, with the challenge node linking Vinny (index 0) to Gordon.
        assertEquals(2, VenueScreen.challengeMode);
        assertEquals(GORDON, VenueScreen.challengeOpponent);
        assertEquals(100, VenueScreen.wager);
        assertEquals("time challenge level", 0, VenueScreen.matchLevel);
        assertEquals(7, VenueScreen.characterStates[0]);
        int node = VenueScreen.challengeNode;
        assertEquals(0, VenueScreen.nodeLinks[node][0]);
        assertEquals(VenueScreen.indexOfCharacter(GORDON), VenueScreen.nodeLinks[node][1]);
    }

    @Test
    public void theEndOfTheDayUnlocksTheNextDayOnceAndWalkingOutWithoutItOffersRetry() {
        PoolStarGame.gameMode = 1;
        PoolStarGame.gameType = PoolStarGame.GAME_CAREER;
        GameState.resetProgress();
        // Zero days unlocked, so ending day one counts as a new unlock.
        PoolStarGame.unlockedLevels[1] = 0;
        VenueScreen.resetLevel();
        GameApp.pubScene.loadLevel(0);
        // Conversation 3 with Freddie is entered directly, and answer 0 ends the day.
        VenueScreen.startConversation(3, FREDDIE, false);
        GameApp.pubScene.chooseResponse(VenueScreen.activeConversation, 0);
        assertTrue(TournamentScreen.nextUnlocked);
        assertTrue(VenueScreen.leavingVenue);
        assertEquals(1, PoolStarGame.unlockedLevels[1]);
        assertEquals("Vinny walks to the door", 1, VenueScreen.characterStates[0]);
        // Vinny walks to spawnPos, the point he entered at.
        assertEquals(VenueScreen.spawnPos[0], VenueScreen.walkTargets[0][0]);
        assertEquals(VenueScreen.spawnPos[1], VenueScreen.walkTargets[0][1]);

        VenueScreen.resetLevel();
        GameApp.pubScene.loadLevel(0);
        assertFalse(VenueScreen.leavingVenue);
        VenueScreen.startConversation(3, FREDDIE, false);
        GameApp.pubScene.chooseResponse(VenueScreen.activeConversation, 0);
        // With unlockedLevels[1] already 1, the same ending sets no new unlock.
        assertFalse("already unlocked", TournamentScreen.nextUnlocked);

        VenueScreen.resetLevel();
        GameApp.pubScene.loadLevel(0);
        // Conversation 4, answer 1, leaves the day unfinished, so Vinny stays and the gameplay
        // screen asks YES / NO.
        VenueScreen.startConversation(4, FREDDIE, false);
        GameApp.pubScene.chooseResponse(VenueScreen.activeConversation, 1);
        assertFalse(VenueScreen.leavingVenue);
        TournamentScreen.level = 0;
        PoolStarGame.gameplay.layout();
        assertEquals("YES / NO", 4, PoolStarGame.instance2.inputFlags);
        GameState.coins = 0;
        // This key event answers the question: the day restarts at 0 and the money goes back to
        // 100 from the 0 set just before.
        PoolStarGame.gameplay.keyPressed(0x10, -1);
        assertEquals("the day starts again", 0, VenueScreen.currentDay);
        assertEquals(100, GameState.coins);
        assertFalse(VenueScreen.leavingVenue);
    }
}
