/*
 * Drives screen navigation on top of GameBase. Screens sit on a stack whose top is current,
 * painted and sent keys, and popping the last one falls back to the main menu. Moves are staged
 * through nextScreen and a small state machine stepped by action code 1, so a push or pop can wait
 * for the right moment. A shared message overlay offers default and cancel choices, and countdown
 * timers fire actions each frame. Subclasses supply the main menu and the per-screen entry hook.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager extends GameBase implements ScreenListener {

    public static ScreenManager instance;

    private Vector screenStack;
    public static Screen currentScreen;

    public static Screen nextScreen;

    public static boolean exiting = false;

    public Image splashImage = null;
    public int backgroundColor = -1;

    /**
     * Per-screen input options, cleared on each push before enterScreen: bit 0 lets key -7 or -11
     * request a pop, bit 1 sends key -6 straight to the screen, and any of the low three bits
     * reduces keyMask to the 0x200, 0x400 and 0x10 bits.
     */
    public int inputFlags = 0;
    public int buttonHeight = 16;

    public static FlowLayout messageOverlay = new FlowLayout();
    /**
     * Actions run when the message overlay is confirmed or cancelled; a cancelAction of -1 turns
     * cancelling off.
     */
    private static int defaultAction = 1;
    public static int cancelAction = 2;

    public static BitmapFont titleFont;
    public static BitmapFont bodyFont;
    public static BitmapFont smallFont;

    public static SpriteGroup buttons;
    public static SpriteGroup buttonIcons;

    /**
     * Navigation state: action 1 moves 0 to 1; in 1 it does nothing until setNextScreen makes it 2
     * or a key makes it 3; in 2 or 3 action 1 pushes or pops and returns to 0.
     */
    public static int state = 0;
    public static Vector pendingEvents = new Vector();
    private static Vector timers = new Vector();
    private static Rect textRect = new Rect(0,0,0,0);

    public ScreenManager() {

        instance = this;
        screenStack = new Vector();
    }

    public abstract void showMainMenu();

    public abstract void enterScreen(Screen screen);

    public abstract void transitionTo(Screen screen, ClippedView view);

    /**
     * Marks the game ready, so keys are accepted, even when the image is null; a repaint is
     * requested only when there is an image and a canvas.
     */
    public final void loadSplash(String imageName) {

        splashImage = ImageSetLoader.loadImage(imageName);

        ready = true;

        if ((splashImage != null) && (canvas != null)) {

            canvas.repaint();
        }

    }

    /**
     * Replaces the whole stack with this screen: the stack is emptied, pending events and timers
     * with actions below 2 are dropped, and the state goes back to 0.
     */
    public final void changeScreen(Screen screen) {

        screenStack.setSize(0);

        pendingEvents.removeAllElements();
        pruneTimers();

        nextScreen = screen;

        screen.show();

        pushScreen();

        setState(0);

    }

    /**
     * Returns true if a screen is current afterwards, which after the stack empties depends on
     * what showMainMenu sets. keyMask is cleared first so keys held on the removed screen don't
     * reach the next one.
     */
    public boolean popScreen() {

        keyMask = 0;

        if (currentScreen != null) {

            currentScreen.hide();
            currentScreen.listener = null;

            screenStack.removeElement(currentScreen);

            if (screenStack.size() > 0) {

                // The screen below is re-entered and laid out again, since pushScreen hid it when
                // it was covered.
                currentScreen = (Screen) screenStack.elementAt(screenStack.size() - 1);
                enterScreen(currentScreen);
                currentScreen.layout();

            } else {

                currentScreen = null;

            }

        }

        if (currentScreen == null) {

            showMainMenu();

        }

        if (currentScreen != null) {

            return true;

        }

        return false;
    }

    public final void setNextScreen(Screen screen) {

        nextScreen = screen;

        if (state == 1) {

            setState(2);

        }

    }

    /**
     * Needs nextScreen set. The covered screen stays on the stack so popScreen can return to it,
     * and inputFlags is cleared before enterScreen so the hook can set fresh flags for the new
     * screen.
     */
    public final void pushScreen() {

        if (currentScreen != null) {

            currentScreen.hide();

        }

        currentScreen = nextScreen;
        currentScreen.listener = this;

        inputFlags = 0;
        enterScreen(nextScreen);

        keyMask = 0;

        currentScreen.layout();

        screenStack.addElement(nextScreen);

    }

    public final void startMessage(String titleText, int defaultAction, int cancelAction, boolean pushImmediately) {

        // The parameters shadow the static fields, hence the class-qualified names.
        ScreenManager.defaultAction = defaultAction;
        ScreenManager.cancelAction = cancelAction;

        messageOverlay.clear();

        messageOverlay.layoutFlags = 3;
        messageOverlay.bounds.height = (short) screenHeight;

        messageOverlay.setText(bodyFont, titleText);

        // Without pushImmediately the overlay only becomes nextScreen, and it appears once the
        // state reaches 2 and action 1 arrives.
        if (pushImmediately) {

            nextScreen = messageOverlay;
            pushScreen();

        } else {
            setNextScreen(messageOverlay);
        }
    }

    /**
     * Only action code 1 is handled here, and it steps the navigation state.
     */
    public void handleAction(int actionCode) {

        switch (actionCode) {
            case 1:

                switch (state) {
                    case 0:
                        setState(1);
                        break;
                    case 1:
                        break;
                    case 2:
                        instance.pushScreen();
                        setState(0);
                        break;
                    case 3:
                        instance.popScreen();
                        setState(0);
                        break;
                }

                break;
        }

    }

    /**
     * Draws button frame 0 at the left edge (align 0) or the right edge, with the text beside it
     * and icon iconIndex centred in the button, all centred vertically on the button frame. scale
     * is a 16.16 fraction of the text width used as a horizontal offset: at align 0 the text
     * starts at iconWidth - offset, so 65536 puts its right end at the button edge and 0 puts it
     * just past the button; on the right the offset moves the text toward the button.
     */
    public static void drawTextRow(Graphics g, int align, String text, int yOffset, int scale, int iconIndex) {

        int textY = ((buttons.getFrameHeight(0) - smallFont.getHeight()) / 2) + yOffset;
        int iconY = (yOffset + ((buttons.getFrameHeight(0) - buttonIcons.getFrameHeight(iconIndex)) / 2));

        short iconWidth = buttons.getFrameWidth(0);

        textRect.width = smallFont.measureWidth(text);
        textRect.height = smallFont.getHeight();
        textRect.y = (short) textY;

        if (align == 0) {

            buttons.drawFrame(g, 0, 0, yOffset);

            // 16.16 fixed-point product, rounded toward zero
            int offset = textRect.width * scale < 0 ? -(-(textRect.width * scale) >> 16) : textRect.width * scale >> 16;
            textRect.x = (short) iconWidth;
            smallFont.drawString(g, text, iconWidth - offset, textY, textRect);

            short frameWidth = buttonIcons.getFrameWidth(iconIndex);
            buttonIcons.drawFrame(g, iconIndex, (iconWidth - frameWidth) / 2, iconY);

        } else {

            buttons.drawFrame(g, 0, screenWidth - iconWidth, yOffset);

            textRect.x = (short) (screenWidth - textRect.width - iconWidth);

            int offset = textRect.width * scale < 0 ? -(-(textRect.width * scale) >> 16) : textRect.width * scale >> 16;

            smallFont.drawString(g, text, (screenWidth - textRect.width - iconWidth) + offset, textY, textRect);

            short frameWidth = buttonIcons.getFrameWidth(iconIndex);
            buttonIcons.drawFrame(g, iconIndex, screenWidth - iconWidth +
                    (iconWidth - frameWidth) / 2, iconY);
        }

    }

    public void paint(Graphics g) {

        // With no screen the area is filled with backgroundColor; the default -1 gives white
        // because setColor ignores the top byte.
        if (currentScreen == null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);

        }

        if (currentScreen != null) {

            currentScreen.paint(g);

        } else {

            if (splashImage != null) {

                g.drawImage(splashImage,
                        (screenWidth - splashImage.getWidth()) / 2,
                        (screenHeight - splashImage.getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);

            }

        }

    }

    public void updateTimers() {

        // Each timer loses GameMidlet.frameDelay per call and fires its action through
        // handleAction once at or below zero; i steps back after a removal so the next timer isn't
        // skipped.
        for (int i = 0; i < timers.size(); i++) {

            int[] thisTimer = (int[]) timers.elementAt(i);
            thisTimer[1] -= GameMidlet.frameDelay;

            if (thisTimer[1] <= 0) {

                instance.handleAction(thisTimer[0]);

                timers.removeElementAt(i--);

            }

        }
        for (int i = 0; i < pendingEvents.size(); i++) {

            Spacer thisEvent = (Spacer) pendingEvents.elementAt(i);

            int now;

            // the widget written to here is null, so a pending event raises an exception
            if ((now = (int) System.currentTimeMillis()) > 0) {

                pendingEvents.removeElement(thisEvent);

                ((Widget) null).bounds.x = 0;
                ((Widget) null).bounds.y = 0;

            } else if (now > 0) {
                ((Widget) null).bounds.x = (short) (0 + 0 / 0);
                ((Widget) null).bounds.y = (short) (0 + 0 / 0);
            }

        }

    }

    /**
     * Leaving state 0 for 2 or 3 drops pending events and timers with actions below 2.
     */
    public void setState(int newState) {

        if ((state == 0)
                && ((newState == 2) || (newState == 3))) {

            pendingEvents.removeAllElements();
            pruneTimers();

        }

        state = newState;

    }

    public static final void addTimer(int action, int delay) {

        // timer entries hold {action, remaining time}
        int[] thisTimer = {
                action, delay
        };
        timers.addElement(thisTimer);

    }

    /**
     * Removes timers whose action is below 2, such as action 1, which steps the navigation state;
     * others, like the default cancel action 2, stay.
     */
    private static void pruneTimers() {

        for (int i = 0; i < timers.size(); i++) {

            int[] thisTimer = (int[]) timers.elementAt(i);

            if (thisTimer[0] < 2) {

                timers.removeElementAt(i--);
            }

        }

    }

    /**
     * While paused only the base mask update runs and nothing reaches the screen.
     */
    public void keyPressed(int key) {

        if (!paused) {

            // In state 1 on any screen but the overlay, the inputFlags shortcuts take the key and
            // stop here.
            if ((currentScreen != messageOverlay) &&
                    (state == 1)) {

                if (((inputFlags & 1) != 0) &&
                        ((key == -7) || (key == -11))) {

                    setState(3);

                    return;

                }

                if (((inputFlags & 2) != 0) &&
                        (key == -6)) {

                    if (currentScreen != null) {

                        // The screen receives only bit 0x200 and digit 0, and the base mask update
                        // is skipped.
                        GameBase.keyMask = 512;
                        currentScreen.keyPressed(keyMask, 0);
                    }

                    return;
                }

            }

            int thisKey = -9999;

            try {
                thisKey = GameBase.toGameAction(key);
            } catch (Exception e) {
            }

            // keyMask is rebuilt from this key alone, so bits of other held keys are dropped.
            if ((inputFlags & 7) != 0) {

                GameBase.keyMask = 0;

                if (key == -6) {

                    GameBase.keyMask |= 0x200;

                } else if ((key == -7) || (key == -11)) {

                    GameBase.keyMask |= 0x400;

                } else {

                    if ((key == Canvas.KEY_NUM5) || (thisKey == Canvas.FIRE)) {
                        GameBase.keyMask |= 0x10;
                    }
                }

            }

            // On the overlay, bit 0x200 or 0x10 confirms and bit 0x400 cancels, and the overlay is
            // popped before its action runs.
            if (currentScreen == messageOverlay) {

                if ((GameBase.keyMask & 0x210) != 0) {

                    popScreen();

                    handleAction(defaultAction);

                    return;

                }

                if (((GameBase.keyMask & 0x400) != 0) &&
                        (cancelAction != -1)) {

                    popScreen();

                    handleAction(cancelAction);

                    return;

                }

            }

        }

        // The base update then adds this key's usual bits before the mask and digit go to the
        // current screen.
        super.keyPressed(key);

        if ((currentScreen != null) && (!paused)) {

            currentScreen.keyPressed(GameBase.keyMask, GameBase.lastDigit);
        }

    }

}
