/*
 * Walks all seven days without key presses: day loads a day and frees Vinny, talk reuses
 * CareerRulesTest.talk, result ends a match the way the challenge table does and answers the
 * follow-up, and ends checks that the day closed with its unlock. Coins carry from day to day, so
 * each money check depends on the days before it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

/** Each day's script, read from its dialog file, leads from the day start through its challenges to the end of the day. */
public class CareerScriptTest {

    static void day(int d) {
        GameState.levelIndex = d;
        VenueScreen.resetLevel();
        GameApp.pubScene.loadLevel(d);
        // Vinny is set free and no character counts as walking, so a conversation can start at
        // once.
        VenueScreen.characterStates[0] = 0;
        VenueScreen.walkingMask = 0;
    }

    static void talk(int id, String prompt, String answer) {
        CareerRulesTest.talk(id, prompt, answer);
    }

    /** The match at the challenge table ends (as the table ends it), then Vinny answers the follow-up. */
    static void result(int winner, int games, String answer) {
        // Scores are cleared so that each call counts its games from nothing.
        CameraData.scores[0] = 0;
        CameraData.scores[1] = 0;
        for (int g = 0; g < games; g++) {
            CameraData.commentaryEnabled = true;
            // Before every game the table statics are filled from the hall's challenge fields, as
            // a match at the challenge node holds them, and the controller is put in state 1
            // before endGame.
            CameraData.matchFrames = VenueScreen.matchMode;
            PoolGame.turnMode = VenueScreen.challengeMode;
            PoolGame.levelIndex = VenueScreen.challengeOpponent;
            VenueScreen.matchNode = VenueScreen.challengeNode;
            CameraData.controller.setState(1);
            // Winner 0 is Vinny; day two's first result(1, ...) is a loss.
            CameraData.endGame(winner);
        }
        LevelData conv = VenueScreen.activeConversation;
        int i = 0;
        while (!answer.equals(conv.groupNames[i])) {
            i++;
        }
        GameApp.pubScene.chooseResponse(conv, i);
    }

    static void ends(int day) {
        assertTrue("day " + (day + 1) + " ends", VenueScreen.leavingVenue);
        assertEquals(day + 1, PoolStarGame.unlockedLevels[1]);
    }

    @Test
    public void everyDayPlaysThroughToItsEnd() {
        CareerRulesTest.startCareer();
        PoolStarGame.gameMode = 1;
        GameState.resetProgress();
        PoolStarGame.unlockedLevels[1] = 0;
        day(0);
        talk(1, "HELLO", "THANKS BOB");
        talk(4, "ARE YOU FAST FREDDIE?", "WATCH ME");
        assertEquals(4, VenueScreen.challengeMode);
        result(0, 1, "SEE YOU TOMORROW");
        ends(0);

        day(1);
        talk(4, "WHAT'S THE PLAN?", "GOT IT");
        talk(9, "FANCY A CHEAP GAME?", "YOU'RE ON");
        result(1, 1, "WATCH THIS");
        // The loss leaves 90 coins, and the win that follows adds 100, to 190.
        assertEquals(90, GameState.coins);
        assertEquals(3, VenueScreen.challengeMode);
        result(0, 1, "LET'S GO");
        assertEquals(190, GameState.coins);
        ends(1);

        day(2);
        talk(1, "I'LL BUY THAT CUE", "DEAL");
        talk(7, "TRY MY NEW CUE?", "YOU'RE ON");
        assertEquals(2, VenueScreen.challengeMode);
        result(0, 1, "SEE YOU");
        ends(2);

        day(3);
        talk(6, "I HEAR YOU'RE LOOKING FOR ME", "LET'S PLAY");
        assertEquals("straight pool", 3, VenueScreen.matchLevel);
        assertEquals("to 15", 15, PoolGame.targetScore);
        result(0, 1, "GOOD NIGHT");
        ends(3);

        day(4);
        talk(11, "FANCY A GAME?", "YOU'RE ON");
        // A wager of -1 leaves the stake to the player.
        assertEquals("the player names the stake", -1, VenueScreen.wager);
        result(0, 1, "WHAT A DAY");
        ends(4);

        day(5);
        talk(10, "DO YOU PLAY?", "YOU'RE ON");
        assertEquals(300, VenueScreen.wager);
        result(0, 1, "FINE BY ME");
        ends(5);

        day(6);
        int coins = GameState.coins;
        talk(1, "HERE'S MY ENTRY FEE", "THANKS");
        // The entry fee is 500, and winning the final pays 5000.
        assertEquals(coins - 500, GameState.coins);
        talk(6, "FIRST ROUND", "RACK 'EM");
        result(0, 1, "BRING IT ON");
        talk(11, "THE FINAL", "LET'S PLAY");
        assertEquals("best of three", 2, VenueScreen.matchMode);
        // Two wins take the best of three.
        result(0, 2, "I DID IT!");
        assertEquals(coins - 500 + 5000, GameState.coins);
        ends(6);
    }
}
