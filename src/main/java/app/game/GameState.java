/*
 * Holds static game-wide progress (level, coins, story flags, known characters, cue level) and
 * provides calls that reset it, resume play or open the next level's screen.
 */
package app.game;

import com.dorbeno.j2me.game.GameApp;

public final class GameState {
    public static int levelIndex = 0;
    public static boolean running = true;
    public static int coins = 0;
    public static int storyFlags = 0;
    public static int knownCharacters = 1;
    public static int cueLevel = 0;

    GameState() {
    }

    public static void addCoins(int n) {
        coins += n;
        VenueScreen.playerFree = true;
    }

    /**
     * A new game starts not running, with 100 coins, one known character and level 0; venue state
     * and camera stats are cleared too.
     */
    public static void resetProgress() {
        TournamentScreen.active = false;
        running = false;
        coins = 100;
        storyFlags = 0;
        knownCharacters = 1;
        levelIndex = 0;
        cueLevel = 0;
        VenueScreen.resetLevel();
        CameraData.clearStats(2);
    }

    public static void resume() {
        running = true;
        TournamentScreen.active = false;
        VenueScreen.levelLoaded = false;
    }

    public static void advanceLevel() {
        // Nothing happens when levelIndex is above unlockedLevels[1]. Levels below 7 reload the
        // pub scene and open the day intro; level 7 and later go straight to gameplay.
        if (levelIndex <= PoolStarGame.unlockedLevels[1]) {
            if (levelIndex < 7) {
                TournamentScreen.reset();
                VenueScreen.resetLevel();
                GameApp.pubScene.loadLevel(levelIndex);
                PoolStarGame.instance2.setNextScreen(PoolStarGame.dayIntroScreen);
            } else {
                TournamentScreen.reset();
                PoolStarGame.instance2.setNextScreen(PoolStarGame.gameplay);
            }
        }
    }
}
