/*
 * Abstract MIDlet base that keeps the running game's shared state in static fields and drives the
 * game from a Timer. The constructor records the instance and Display and logs memory; run calls
 * the subclass init, marks the game started and schedules a GameTickTask at once and then every 20
 * ms. quit goes through destroyApp, which cancels that timer, before notifying the platform and
 * clearing instance. Static helpers pace frames, set a one-time background color and format padded
 * numbers.
 */
package app.game;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet class. Uses Timer for game loop.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance = null;
    public static Display display = null;
    public static boolean started = false;
    public static boolean suspended = false;
    public static boolean flushing = false;
    public static boolean frozen = false;
    /**
     * Free heap when the class loads; logMemory reports usage as the drop from this figure.
     */
    private static long initialMemory = Runtime.getRuntime().freeMemory();
    private static int colorMode = 0;
    public static long lastFrameTime;
    public static long startTime = System.currentTimeMillis();
    public static int frameDelay = 20;
    public static int frameTimeFixed = 0;

    public abstract void init();
    public abstract void update();

    public abstract void startApp() throws MIDletStateChangeException;
    public abstract void pauseApp();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onDestroy();

    private Timer timer;

    public GameMidlet() {
        timer = new Timer();
        instance = this;
        display = Display.getDisplay(this);
        logMemory();
    }

    public static void logMemory() {
        System.gc();
        long free = Runtime.getRuntime().freeMemory();
        System.out.println("Memory Status: " + (initialMemory - free) + " / " + initialMemory + " [" + free + " free]");
    }

    /** Sleeps until at least 2.5 seconds have passed since the last call. */
    public static void waitFrame() {
        long remaining;
        // lastFrameTime starts at 0, so the first call never sleeps; the timestamp is taken after
        // any sleep, so the next wait counts from here.
        if ((remaining = 2500L - (System.currentTimeMillis() - lastFrameTime)) > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception ex) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public static void setColorMode(int mode) {
        // Only the first call with a nonzero mode takes effect. Calling with 0 leaves colorMode at
        // 0, so a later call can still choose. Modes other than 1 to 3 keep the default color.
        if (colorMode == 0) {
            colorMode = mode;
            int color = 16744319;
            switch (mode) {
            case 1:
                color = 16711680;
                break;
            case 2:
                color = 16711935;
                break;
            case 3:
                color = 16776960;
                break;
            default:
                break;
            }

            ScreenManager.instance.backgroundColor = color;
        }

    }

    public static void waitForRedraw() {
        // Does nothing while frozen; otherwise it raises flushing and sleeps 50 ms on each side of
        // a forced repaint, blocking the caller for about 100 ms.
        if (!frozen) {
            flushing = true;
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            GameBase.repaintNow();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
    }

    public final void run() {
        init();
        started = true;
        startTime = System.currentTimeMillis();
        timer.schedule(new GameTickTask(this), 0L, 20L);
    }

    public void destroyApp(boolean unconditional) {
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void quit() {
        try {
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance.notifyDestroyed();
        instance = null;
    }

    /** Left-pads the value with padChar to the given number of digits. */
    public static final String formatInt(int value, int digits, char padChar) {
        String prefix = "";
        int divisor = 1;
        // Adds one pad char for each of the digits-1 higher places the value does not reach. For
        // example, value 42 with digits 4: 42/1 gives no pad, 42/10=4 pads, 42/100=0 pads, giving
        // 0042 with '0'.
        for (int i = 1; i < digits; i++) {
            if (value / divisor < 10) {
                prefix = prefix + padChar;
            }
            divisor *= 10;
        }

        return value == 0 ? prefix + '0' : prefix + value;
    }

}
