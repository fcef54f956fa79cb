package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.game.Animation;
import app.game.Display2;
import app.game.GameMidlet;
import app.game.Resources;
import app.game.SoundManager;

/**
 * Full-screen game canvas. Paints the current screen with the pause and
 * loading overlays on top and queues key events for later handling.
 */
public final class GameCanvasScreen extends GameCanvas {
    GameCanvasScreen() {
        super(false);
        setFullScreenMode(true);
        Display2.screenWidth  = 240;
        Display2.screenHeight = 320;
    }

    public final void paint(Graphics g) {
        Display2 cur = Display2.current;
        if (!cur.dirty) return;
        while (Display2.clipDepth > 0) Display2.popClip();
        try { cur.paint(g); } catch (Exception e) { e.printStackTrace(); }

        if (Display2.paused) {
            if (Animation.clipReset) { g.setClip(0, 0, Display2.screenWidth << 1, Display2.screenHeight << 1); Animation.clipReset = false; }
            g.setColor(0x000000);
            for (int y = 0; y < Display2.screenHeight; y += 2) g.drawLine(0, y, Display2.screenWidth, y);
            if (Resources.font != null) {
                String pmsg = "PAUSED: PRESS 5"; String umsg = "TO CONTINUE";
                short pw = Resources.font.stringWidth(pmsg); short uw = Resources.font.stringWidth(umsg);
                int maxW = pw > uw ? pw : uw; int boxH = Resources.font.height() << 1; int rw = maxW + 16;
                int rx = (Display2.screenWidth - rw) / 2; int ry = (Display2.screenHeight / 2) - Resources.font.height();
                g.setColor(0xC67000); g.fillRect(rx, ry - 4, rw, boxH + 8);
                g.setColor(0xFF0000); g.drawRect(rx, ry - 4, rw, boxH + 8); g.drawRect(rx - 1, ry - 5, rw + 2, boxH + 10);
                Resources.font.drawTextRow(g, pmsg, (Display2.screenWidth - pw) / 2, ry,                                          Display2.anchor);
                Resources.font.drawTextRow(g, umsg, (Display2.screenWidth - uw) / 2, (Display2.screenHeight / 2),                Display2.anchor);
            }
        }

        // LOADING... OVERLAY
        if (GameMidlet.flushing) {
            if (Animation.clipReset) { g.setClip(0, 0, Display2.screenWidth << 1, Display2.screenHeight << 1); Animation.clipReset = false; }
            if (Resources.font != null) {
                String lmsg = "LOADING..."; short lw    = Resources.font.stringWidth(lmsg);
                int boxH = Resources.font.height() + 2; int boxY = Display2.screenHeight - boxH;
                g.setColor(0xFFFFFF); g.fillRect(0, boxY - 4, Display2.screenWidth, boxH + 8);
                g.setColor(0x000000); g.fillRect(0, boxY - 4, Display2.screenWidth, 2);
                Resources.font.drawTextRow(g, lmsg, (Display2.screenWidth - lw) / 2, boxY + (boxH - Resources.font.height()) / 2, Display2.anchor);
            }
            GameMidlet.frozen = true;
        } else GameMidlet.frozen = false;
        Display2.unusedKeyState++;
    }

    // key events are queued in shared arrays (at most 10 pending)
    public final void keyPressed(int keyCode) {
        if (Display2.eventCount < 10) {
            Display2.eventCodes[Display2.eventCount] = keyCode;
            Display2.eventTypes[Display2.eventCount] = 1;
            Display2.nextEventSlot();
        }
    }

    public final void keyReleased(int keyCode) {
        if (Display2.eventCount < 10) {
            Display2.eventCodes[Display2.eventCount] = keyCode;
            Display2.eventTypes[Display2.eventCount] = 2;
            Display2.nextEventSlot();
        }
    }

    protected final void hideNotify() {
        if (Display2.current != null) {
            Display2.canvasPadding--;
            if (GameMidlet.instance != null) GameMidlet.instance.onPause();
            Display2.resetKeys();
        } else Display2.canvasPadding--;
        super.hideNotify();
    }

    protected final void showNotify() {
        super.showNotify();
        if (Display2.current != null) {
            if (Display2.paused) SoundManager.requestIndex[0] = -1;
            Display2.canvasPadding++;
            Display2.resetKeys();
        } else Display2.canvasPadding++;
    }
}
