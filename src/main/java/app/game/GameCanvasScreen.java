/*
 * Runs the full-screen 240x320 canvas. paint draws the current GameBase screen, then a paused
 * overlay and a loading strip, and mirrors GameMidlet.flushing into GameMidlet.frozen. Key and
 * pointer callbacks do no handling here and only append entries to GameBase's shared event arrays,
 * to be handled later. Show and hide notifications adjust GameBase.shownCount and reset key state,
 * and hiding also pauses the midlet.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas. Paints the current screen with the pause and
 * loading overlays on top and queues key events for later handling.
 */
public final class GameCanvasScreen extends GameCanvas {
    GameCanvasScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for getKeyStates polling.
        super(false);
        setFullScreenMode(true);
        GameBase.screenWidth  = 240;
        GameBase.screenHeight = 320;
    }

    public final void paint(Graphics g) {
        GameBase cur = GameBase.current;
        if (cur == null || !cur.ready) return;
        while (GameBase.clipDepth > 0) GameBase.popClip();
        // Exceptions from the screen's paint are caught, so the overlays and paintCount still run.
        try { cur.paint(g); } catch (Exception e) { e.printStackTrace(); }

        if (GameBase.paused) {
            // When SpriteGroup flags it, the clip is widened once to twice the screen size, so the
            // overlay is not cut off by the last sprite clip.
            if (SpriteGroup.clipReset) { g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1); SpriteGroup.clipReset = false; }
            g.setColor(0x000000);
            // Every second row is drawn black, dimming the game with scanlines.
            for (int y = 0; y < GameBase.screenHeight; y += 2) g.drawLine(0, y, GameBase.screenWidth, y);
            if (ScreenManager.bodyFont != null) {
                String pmsg = "PAUSED: PRESS 5"; String umsg = "TO CONTINUE";
                short pw = ScreenManager.bodyFont.measureWidth(pmsg); short uw = ScreenManager.bodyFont.measureWidth(umsg);
                // The box fits the wider line plus 16 px and is two text lines high. For example,
                // widths 100 and 70 give rw = 116 and rx = (240 - 116) / 2 = 62.
                int maxW = pw > uw ? pw : uw; int boxH = ScreenManager.bodyFont.getHeight() << 1; int rw = maxW + 16;
                int rx = (GameBase.screenWidth - rw) / 2; int ry = (GameBase.screenHeight / 2) - ScreenManager.bodyFont.getHeight();
                g.setColor(0xC67000); g.fillRect(rx, ry - 4, rw, boxH + 8);
                // Two nested red rectangles form a 2 px border.
                g.setColor(0xFF0000); g.drawRect(rx, ry - 4, rw, boxH + 8); g.drawRect(rx - 1, ry - 5, rw + 2, boxH + 10);
                ScreenManager.bodyFont.drawString(g, pmsg, (GameBase.screenWidth - pw) / 2, ry,                                          GameBase.clipRect);
                ScreenManager.bodyFont.drawString(g, umsg, (GameBase.screenWidth - uw) / 2, (GameBase.screenHeight / 2),                GameBase.clipRect);
            }
        }

        // LOADING... OVERLAY
        if (GameMidlet.flushing) {
            if (SpriteGroup.clipReset) { g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1); SpriteGroup.clipReset = false; }
            if (ScreenManager.bodyFont != null) {
                String lmsg = "LOADING..."; short lw    = ScreenManager.bodyFont.measureWidth(lmsg);
                // The strip sits at the bottom edge, one text line plus 2 px tall, with 4 px of
                // padding above and below.
                int boxH = ScreenManager.bodyFont.getHeight() + 2; int boxY = GameBase.screenHeight - boxH;
                g.setColor(0xFFFFFF); g.fillRect(0, boxY - 4, GameBase.screenWidth, boxH + 8);
                g.setColor(0x000000); g.fillRect(0, boxY - 4, GameBase.screenWidth, 2);
                ScreenManager.bodyFont.drawString(g, lmsg, (GameBase.screenWidth - lw) / 2, boxY + (boxH - ScreenManager.bodyFont.getHeight()) / 2, GameBase.clipRect);
            }
            // frozen is recomputed on every paint of a ready screen, following flushing.
            GameMidlet.frozen = true;
        } else GameMidlet.frozen = false;
        // Counts only the paints of a ready screen, because the early return skips this.
        GameBase.paintCount++;
    }

    // key and pointer events are queued in shared arrays (at most 10 pending)
    public final void keyPressed(int keyCode) {
        queueEvent(1, keyCode);
    }

    public final void keyReleased(int keyCode) {
        queueEvent(2, keyCode);
    }

    public final void pointerPressed(int x, int y) {
        // Packs x into the high 16 bits and y into the low bits, so (10, 20) becomes 655380.
        queueEvent(3, x << 16 | y);
    }

    public final void pointerReleased(int x, int y) {
        queueEvent(4, x << 16 | y);
    }

    public final void pointerDragged(int x, int y) {
        queueEvent(5, x << 16 | y);
    }

    private static void queueEvent(int type, int code) {
        // Once 10 events are pending, further events are dropped.
        if (GameBase.eventCount < 10) {
            GameBase.eventCodes[GameBase.eventCount] = code;
            GameBase.eventTypes[GameBase.eventCount] = type;
            GameBase.nextEventSlot();
        }
    }

    protected final void hideNotify() {
        if (GameBase.current != null) {
            GameBase.shownCount--;
            if (GameMidlet.instance != null) GameMidlet.instance.onPause();
            // Resets key state so keys held while hidden do not stay pressed.
            GameBase.resetKeys();
        } else GameBase.shownCount--;
        super.hideNotify();
    }

    protected final void showNotify() {
        super.showNotify();
        if (GameBase.current != null) {
            // When the screen returns while paused, the first sound request slot is set to -1.
            if (GameBase.paused) SoundManager.requestIndex[0] = -1;
            GameBase.shownCount++;
            GameBase.resetKeys();
        } else GameBase.shownCount++;
    }
}
