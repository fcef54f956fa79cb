/*
 * Holds the game's shared input, screen-size and clipping state, all in statics, plus a base game
 * object that turns keys into a bit mask. Key and pointer events wait in the parallel eventTypes
 * and eventCodes arrays, and processEvents drains them in one pass, handing keys to the current
 * game and turning short taps into the 5 key. keyPressed and keyReleased set and clear keyMask
 * bits from both the game action and the raw key code, and resetKeys wipes them when the game
 * changes. The first GameBase built creates the one shared canvas.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameBase {

    public static GameBase current;

    /**
     * Current clipping rectangle; popClip restores it from clipStack, which has room for
     * maxClipDepth saved rectangles.
     */
    public static Rect clipRect = new Rect(0, 0, 240, 320);

    public static int screenWidth = 240;
    public static int screenHeight = 320;

    /**
     * A press at or below this y (296) never sets the pointer-down bit, so it can't become a fire
     * tap.
     */
    private static int softKeyY = 320 - 24;

    private static int maxClipDepth = 5;

    public static Rect[] clipStack = new Rect[maxClipDepth];
    public static int clipDepth = 0;

    // 16.16 fixed-point scale factors
    public static int scaleX = 65536;
    public static int scaleY = 65536;

    public static int shownCount = 0;

    public boolean ready = false;

    public static int paintCount = 0;
    /**
     * Bits of held keys: 1 up, 2 left, 4 right, 8 down, 16 fire, 32/64/128/256 keys 1/3/7/9, 0x800
     * pointer down above softKeyY, 4096 key 0, 8192 pound, 16384 star, 32768 key -6, 65536 key -7
     * or -11, 131072 any digit; ScreenManager also uses 0x200 and 0x400.
     */
    public static int keyMask = 0;

    public static int lastKeyMask = 0;
    public static int lastDigit = -1;

    /**
     * Room for ten pending events, one type and one code per slot; pointer codes pack x in the
     * high 16 bits and y in the low 16.
     */
    static int[] eventCodes = new int[10];
    static int[] eventTypes = new int[10];
    static int eventCount = 0;

    public static GameCanvasScreen canvas = null;

    public static int pointerDownX;
    public static int pointerDownY;
    public static int lastPointerX;
    public static int lastPointerY;

    public static boolean paused = false;

    /**
     * Does nothing on an empty stack; otherwise the top entry becomes clipRect and its slot is
     * cleared.
     */
    public static void popClip() {

        if (clipDepth > 0) {
            clipRect = clipStack[clipDepth - 1];
            clipStack[(--clipDepth)] = null;
        }
    }

    public static void processEvents() {

        // The mask from before this batch is kept, so comparing it with keyMask afterwards shows
        // which bits changed.
        lastKeyMask = keyMask;

        for (int i = 0; i < eventCount; i++) {

            // While paused, every event except a release of the 5 key is dropped.
            if (paused) {

                if ((eventTypes[i] == 2) && (eventCodes[i] == Canvas.KEY_NUM5)) {

                    paused = false;

                    GameMidlet.instance.onDestroy();
                }

            } else {

                switch (eventTypes[i]) {
                    case 1:
                        current.keyPressed(eventCodes[i]);
                        break;

                    case 2:
                        current.keyReleased(eventCodes[i]);
                        break;

                    case 3:
                        // Type 3 is a pointer press: code 0x006400C8 gives x 100 and y 200, and
                        // because 200 < 296 the pointer-down bit 0x800 is set.
                        int x;
                        int y;
                        pointerDownX = (lastPointerX = x = eventCodes[i] >> 16);
                        pointerDownY = (lastPointerY = y = eventCodes[i] & 0xFFFF);
                        if (y < softKeyY) keyMask |= 0x800;
                        break;

                    case 4:
                        // Type 4 is a pointer release; the fire key goes out only when the press
                        // set 0x800 and the pointer moved under 3 pixels on each axis.
                        int px = eventCodes[i] >> 16;
                        int py = eventCodes[i] & 0xFFFF;

                        // a short tap counts as the fire key
                        if ((Math.abs(pointerDownX - px) < 3) &&
                                (Math.abs(pointerDownY - py) < 3) &&
                                ((keyMask & 0x800) != 0)) {
                            current.keyPressed(Canvas.KEY_NUM5);
                        }

                        // The pointer-down bit is cleared on every release, tap or not.
                        keyMask &= 0xFFFFF7FF;

                        lastPointerX = px;
                        lastPointerY = py;
                        break;

                    case 5:
                        lastPointerX = eventCodes[i] >> 16;
                        lastPointerY = eventCodes[i] & 0xFFFF;
                        break;
                }

            }

        }
        // The whole queue counts as consumed, including events dropped while paused.
        eventCount = 0;
    }

    /**
     * Keys are reset unless both the old and the new game are null, so held bits never carry into
     * the next game.
     */
    public static void setCurrent(GameBase newGame) {

        if (newGame != null) {
            resetKeys();
        }
        if (current != null) {
            resetKeys();
        }

        current = newGame;

    }

    /**
     * Asks for a repaint and waits for it to complete; does nothing before the canvas exists.
     */
    public static void repaintNow() {

        if (canvas != null) {
            canvas.repaint();

            canvas.serviceRepaints();
        }

    }

    /**
     * Returns 0, which matches no Canvas game action, when the canvas is null or the key code is
     * rejected.
     */
    public static int toGameAction(int keyCode) {

        try {

            return canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Only the first instance creates the canvas and shows it; later games reuse it.
     */
    public GameBase() {

        if (canvas == null) {
            canvas = new GameCanvasScreen();

            GameMidlet.display.setCurrent(canvas);
        }

    }

    public abstract void paint(Graphics paramGraphics);

    /**
     * Multiplies value by the 16.16 factor scaleX and drops the fraction, rounding toward zero in
     * the last shift. Example: scaleX 32768 (0.5) and value 10 give 655360, then 327680 after the
     * product, then 5.
     */
    public static int scaleXValue(int value) {

        value = ((scaleX ^ (value << 16)) & 0x8000000) != 0 ?
                -(int) ((long) -scaleX * (value << 16) >> 16) : (int) ((long) scaleX * (value << 16) >> 16);

        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    /**
     * Same computation as scaleXValue, using scaleY.
     */
    public static int scaleYValue(int value) {

        value = ((scaleY ^ (value << 16)) & 0x8000000) != 0 ?
                -(int) ((long) -scaleY * (value << 16) >> 16) : (int) ((long) scaleY * (value << 16) >> 16);

        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    /**
     * Ignored until ready. A key can set bits both through its game action and through its raw
     * code, so the 2 key sets bit 1 even where it maps to no game action.
     */
    public void keyPressed(int key) {

        if (!ready) {
            return;
        }

        GameMidlet.suspended = false;

        lastDigit = -1;

        // A digit records lastDigit (0 to 9) and sets the any-digit bit; other keys leave
        // lastDigit at -1.
        if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {

            lastDigit = key - Canvas.KEY_NUM0;
            keyMask |= 131072;

        }

        if (key == -6) {

            keyMask |= 32768;

        }

        if ((key == -7) || (key == -11)) {

            keyMask |= 65536;

        }

        int thisKey = -9999;
        try {

            thisKey = toGameAction(key);
            switch (thisKey) {
                case Canvas.FIRE:
                    keyMask |= 16;
                    break;

                case Canvas.UP:
                    keyMask |= 1;
                    break;

                case Canvas.DOWN:
                    keyMask |= 8;
                    break;

                case Canvas.RIGHT:
                    keyMask |= 4;
                    break;

                case Canvas.LEFT:
                    keyMask |= 2;
                    break;
            }

            switch (key) {

                case Canvas.KEY_NUM5:
                    keyMask |= 16;
                    break;

                case Canvas.KEY_NUM2:
                    keyMask |= 1;
                    break;

                case Canvas.KEY_NUM0:
                    keyMask |= 4096;
                    break;

                case Canvas.KEY_NUM1:
                    keyMask |= 32;
                    break;

                case Canvas.KEY_NUM3:
                    keyMask |= 64;
                    break;

                case Canvas.KEY_NUM9:
                    keyMask |= 256;
                    break;

                case Canvas.KEY_NUM7:
                    keyMask |= 128;
                    break;

                case Canvas.KEY_NUM4:
                    keyMask |= 2;
                    break;

                case Canvas.KEY_NUM6:
                    keyMask |= 4;
                    break;

                case Canvas.KEY_NUM8:
                    keyMask |= 8;
                    break;

                case Canvas.KEY_POUND:
                    keyMask |= 8192;
                    break;

                case Canvas.KEY_STAR:
                    keyMask |= 16384;
                    break;

            }
        } catch (Exception e) {
        }
    }

    /**
     * Undoes what keyPressed set; releasing key -6 also clears 0x200, and key -7 or -11 also
     * clears 0x400, bits set by ScreenManager. Releasing any digit clears the any-digit bit even
     * while another digit is held.
     */
    public void keyReleased(int key) {

        if (!ready) {
            return;
        }

        if (key == -6) {

            keyMask &= 0xFFFF7DFF;

        }

        if ((key == -7) || (key == -11)) {

            keyMask &= 0xFFFEFBFF;

        }

        if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {

            keyMask &= 0xFFFDFFFF;

        }

        int thisKey = -9999;
        try {

            thisKey = toGameAction(key);
            switch (thisKey) {
                case Canvas.FIRE:
                    keyMask &= 0xFFFFFFEF;
                    break;

                case Canvas.UP:
                    keyMask &= 0xFFFFFFFE;
                    break;

                case Canvas.DOWN:
                    keyMask &= 0xFFFFFFF7;
                    break;

                case Canvas.RIGHT:
                    keyMask &= 0xFFFFFFFB;
                    break;

                case Canvas.LEFT:
                    keyMask &= 0xFFFFFFFD;
                    break;
            }

            switch (key) {

                case Canvas.KEY_NUM5:
                    keyMask &= 0xFFFFFFEF;
                    break;

                case Canvas.KEY_NUM2:
                    keyMask &= 0xFFFFFFFE;
                    break;

                case Canvas.KEY_NUM0:
                    keyMask &= 0xFFFFEFFF;
                    break;

                case Canvas.KEY_NUM1:
                    keyMask &= 0xFFFFFFDF;
                    break;

                case Canvas.KEY_NUM3:
                    keyMask &= 0xFFFFFFBF;
                    break;

                case Canvas.KEY_NUM9:
                    keyMask &= 0xFFFFFEFF;
                    break;

                case Canvas.KEY_NUM7:
                    keyMask &= 0xFFFFFF7F;
                    break;

                case Canvas.KEY_NUM4:
                    keyMask &= 0xFFFFFFFD;
                    break;

                case Canvas.KEY_NUM6:
                    keyMask &= 0xFFFFFFFB;
                    break;

                case Canvas.KEY_NUM8:
                    keyMask &= 0xFFFFFFF7;
                    break;

                case Canvas.KEY_POUND:
                    keyMask &= 0xFFFFDFFF;
                    break;

                case Canvas.KEY_STAR:
                    keyMask &= 0xFFFFBFFF;
                    break;

            }
        } catch (Exception e) {
        }
    }

    public static void resetKeys() {

        keyMask = 0;
        lastDigit = -1;

        lastKeyMask = 0;

    }

    /**
     * Increments eventCount and returns the new count, so the first call returns 1.
     */
    static int nextEventSlot() {
        return ++eventCount;
    }

}
