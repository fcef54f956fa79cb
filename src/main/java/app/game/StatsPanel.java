/*
 * Draws a centred box listing the player's coins, cue name and six break statistics from
 * CameraData. It closes itself through VenueScreen.closeMenu when one key bit is set. layout must
 * run first, because paint takes every position from the bounds it sets; show and hide do nothing.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

final class StatsPanel extends Screen {
    private final VenueScreen game;

    StatsPanel(VenueScreen game) {
        this.game = game;
    }

    public final void layout() {
        // The box is twelve body-font lines tall, centred vertically, with 10 pixels of margin on
        // each side.
        short lineHeight = ScreenManager.bodyFont.getHeight();
        this.bounds.x = 10;
        this.bounds.y = (short)((GameBase.screenHeight - 12 * lineHeight) / 2);
        this.bounds.width = (short)(GameBase.screenWidth - 20);
        this.bounds.height = (short)(12 * lineHeight);
    }

    public final void hide() {
    }

    public final void show() {
    }

    public final void paint(Graphics g) {
        short lineHeight = ScreenManager.bodyFont.getHeight();
        if(SpriteGroup.clipReset) {
            g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipReset = false;
        }

        g.setColor(3293555);
        // The fill is drawn after the outline in the same colour, then a white outline goes one
        // pixel outside it.
        g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.setColor(16777215);
        g.drawRect(this.bounds.x - 1, this.bounds.y - 1, this.bounds.width + 2, this.bounds.height + 2);
        String title = "PLAYER STATS";
        // The title is centred on the screen width rather than the box, and is clipped to
        // GameBase.clipRect instead of the box.
        CameraData.font.drawString(g, title, (GameBase.screenWidth >> 1) - (CameraData.font.measureWidth(title) >> 1), this.bounds.y + lineHeight / 2, GameBase.clipRect);
        String value = null;
        int labelX = this.bounds.x + 4;
        int valueX = this.bounds.x + this.bounds.width / 2;
        // Rows start below the title font's height plus 4 pixels; values go in a column at half
        // the box width.
        int top = this.bounds.y + CameraData.font.getHeight() + 4;

        // Row 0 shows the coins after a dollar sign, and row 1 shows the cue name indexed by
        // GameState.cueLevel.
        for(int row = 0; row < 2; ++row) {
            ScreenManager.smallFont.drawString(g, VenueScreen.PRIZE_TYPES[row], labelX, top + lineHeight * row, this.bounds);
            switch(row) {
                case 0:
                    value = "$" + GameState.coins;
                    break;
                case 1:
                    value = VenueScreen.CUE_NAMES[GameState.cueLevel];
                    break;
                default:
                    break;
            }

            ScreenManager.smallFont.drawString(g, value, valueX, top + lineHeight * row, this.bounds);
        }

        // One blank line separates the prize rows from the statistics, whose numbers sit at four
        // fifths of the box width.
        int statsTop = top + lineHeight * 3;
        int numberX = this.bounds.x + (this.bounds.width / 5 << 2);

        for(int stat = 0; stat < 6; ++stat) {
            // Only row 2 of breakStats is read.
            int amount = CameraData.breakStats[2][stat];
            boolean percent = false;
            // stats 1 and 3 are shown as a percentage of stats 0 and 2
            if(stat == 3 || stat == 1) {
                // Example: stat 0 = 20 and stat 1 = 5 show as 25%; integer division drops any
                // fraction, and a zero or negative total shows 0%.
                int totalIndex = stat == 3?2:0;
                int total;
                if((total = CameraData.breakStats[2][totalIndex]) > 0) {
                    amount = amount * 100 / total;
                } else {
                    amount = 0;
                }

                percent = true;
            }

            ScreenManager.smallFont.drawString(g, CameraData.statLabels[stat], labelX, statsTop + lineHeight * stat, this.bounds);
            ScreenManager.smallFont.drawString(g, "" + amount + (percent?"%":""), numberX, statsTop + lineHeight * stat, this.bounds);
        }

    }

    public final boolean keyPressed(int gameKeys, int keyCode) {
        // Only bit 16 of gameKeys is handled here; any other key returns false.
        if((gameKeys & 16) != 0) {
            this.game.closeMenu();
            return true;
        } else {
            return false;
        }
    }
}
