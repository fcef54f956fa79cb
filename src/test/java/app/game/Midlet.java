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

    /**
     * Guards against a second launch of the MIDlet in this JVM.
     */
    private static boolean started;

    /** Starts the MIDlet once and waits for its title screen. */
    static synchronized void start() {
        if (!started) {
            started = true;
            // With the system class loader, the MIDlet runs from the same classes whose static
            // fields the tests read.
            Headless.main(new String[] {"--appclassloader", "system", "com.dorbeno.j2me.game.GameApp",
                    "--propertiesjad", "pool-star.jad"});
        }
        // The title screen is ready once the splash image is loaded, state is 0, the current scene
        // is ready and no flush is running.
        waitFor("the title screen", () -> GameMidlet.started && PoolStarGame.instance2.splashImage != null
                && GameApp.state == 0 && GameBase.current != null && GameBase.current.ready && !GameMidlet.flushing);
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 20 ms for at most 20 s, then fails naming what it waited for.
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
        // 80 ms down and 120 ms after the release: each press takes 200 ms.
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
            // Restores the interrupt flag instead of dropping it; the caller goes on polling.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the MIDlet if needed and brings it to the idle main menu (answering NO to sound at the title). */
    static void toMainMenu() {
        if (!started) {
            start();
        }
        // State 0 is the title. 5, then the right soft key, answers NO to the sound question.
        if (GameApp.state == 0) {
            press('5');
            waitFor("the sound question", () -> ScreenManager.currentScreen == ScreenManager.messageOverlay);
            press(SOFT_RIGHT);
        }
        // BACK repeats, with no limit, until the main menu is current.
        while (ScreenManager.currentScreen != PoolStarGame.mainMenu) {
            back();
        }
        waitFor("the idle main menu", () -> ScreenManager.state == 1);
    }

    /** Moves the focus of the current menu to item i and selects it; returns the screen it opens. */
    static Screen open(int i) {
        // The current screen must be an ItemPanel. The target is read before FIRE, because FIRE
        // changes the current screen. A null target means the item acts in place, so nothing is
        // waited for.
        ItemPanel menu = (ItemPanel) ScreenManager.currentScreen;
        while (menu.focusIndex != i) {
            press(DOWN);
        }
        Screen next = menu.getFocusedItem().target;
        press(FIRE);
        if (next != null) {
            waitFor("the screen behind item " + i, () -> ScreenManager.currentScreen == next && ScreenManager.state == 1);
        }
        return next;
    }

    /** BACK (right soft key), then waits until the screen below is idle. */
    static void back() {
        // The screen is noted before the press, so the wait ends only on a different screen that
        // is idle.
        Screen from = ScreenManager.currentScreen;
        waitFor("an idle screen", () -> ScreenManager.state == 1);
        press(SOFT_RIGHT);
        waitFor("the screen before", () -> ScreenManager.currentScreen != from && ScreenManager.state == 1);
    }

    /** Holds a key down for the given time, as a player keeps a key pressed. */
    static void hold(int keyCode, long ms) {
        GameBase.canvas.keyPressed(keyCode);
        sleep(ms);
        GameBase.canvas.keyReleased(keyCode);
        sleep(120);
    }

    /** The words a screen shows: the texts of its TextWidgets, found through items, children and child. */
    static String text(Object widget) {
        // Each non-empty text ends in one space; empty texts add nothing.
        if (widget instanceof TextWidget) {
            String t = ((TextWidget) widget).text.trim();
            return t.isEmpty() ? "" : t + " ";
        }
        if (widget instanceof ClippedView) {
            return text(((ClippedView) widget).child);
        }
        StringBuilder s = new StringBuilder();
        // The class hierarchy is walked and private fields opened, since items or children may be
        // declared in a superclass.
        for (Class<?> c = widget == null ? null : widget.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getName().equals("items") || f.getName().equals("children")) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(widget);
                        if (v instanceof java.util.Vector) {
                            for (Object o : (java.util.Vector<?>) v) {
                                s.append(text(o));
                            }
                        } else if (v instanceof Widget) {
                            s.append(text(v));
                        }
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return s.toString();
    }

    /** Cancels the MIDlet's own timer (GameMidlet.timer), so that the test runs the game's ticks itself. */
    static void stopClock() {
        // After the Timer is cancelled, a tick already running still finishes; the 200 ms pause
        // lets it end before the test ticks.
        try {
            java.lang.reflect.Field timer = GameMidlet.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((java.util.Timer) timer.get(GameMidlet.instance)).cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        sleep(200);
    }

    /** One tick of the game loop as GameTickTask runs it, with the longest frame time it allows (100 ms). */
    static void tick() {
        // Each tick sets the frame fields to a 100 ms frame, so every tick advances the game by
        // the same time.
        GameMidlet.flushing = false;
        GameMidlet.frameDelay = 100;
        GameMidlet.frameTimeFixed = 100 * 66;
        GameBase.processEvents();
        GameMidlet.instance.update();
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Presses and releases a key, a tick after each (the clock stopped). */
    static void tap(int keyCode) {
        GameBase.canvas.keyPressed(keyCode);
        tick();
        GameBase.canvas.keyReleased(keyCode);
        tick();
    }

    static void tickUntil(String what, Condition condition) {
        for (int i = 0; !condition.holds(); i++) {
            // At most 20000 ticks, 2000 s of game time at 100 ms each.
            if (i > 20000) {
                throw new AssertionError("never reached " + what);
            }
            tick();
        }
    }
}
