package app.game;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.dorbeno.j2me.game.GameApp;

/** Runs GameApp in MicroEmulator (headless, in this JVM) and plays it with key presses. */
final class Midlet {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    /** Starts the MIDlet once and waits for its title screen. */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "com.dorbeno.j2me.game.GameApp"});
        }
        waitFor("the title screen", () -> GameMidlet.started && PoolStarGame.instance2.splashImage != null
                && GameApp.state == 0 && GameBase.current != null && GameBase.current.dirty && !GameMidlet.flushing);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Presses and releases a key, as a player would, and lets a few frames pass. */
    static void press(int keyCode) {
        GameBase.canvas.keyPressed(keyCode);
        sleep(80);
        GameBase.canvas.keyReleased(keyCode);
        sleep(120);
    }

    static void press(char key) {
        press((int) key == '5' ? Canvas.KEY_NUM5 : (int) key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Holds a key down for a while (walking in the pool hall), then releases it. */
    static void hold(int keyCode, long ms) {
        GameBase.canvas.keyPressed(keyCode);
        sleep(ms);
        GameBase.canvas.keyReleased(keyCode);
        sleep(60);
    }
}
