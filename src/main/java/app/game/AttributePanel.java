/*
 * Draws a five-row table for the selected player, with a label column on the left and a 14-segment
 * bar in each row showing one rating from PlayerSelectScreen.playerStats. update must run before
 * paint, because it sets the panel height from the table's row height and measures the label
 * column. paint reads those values and the bounds width, which this class does not set. Each bar
 * turns a rating into a 16.16 fraction, and drawBar turns that fraction into a count of lit
 * segments.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

final class AttributePanel extends Widget {
    /**
     * Width of the widest label plus one pixel; the vertical divider is drawn at this offset and
     * the bars start from it.
     */
    private int labelColumnWidth;
    /**
     * Supplies labelHeight, the height of one row; five rows make up the panel.
     */
    private final PlayerSelectScreen table;

    AttributePanel(PlayerSelectScreen table) {
        this.table = table;
    }

    public final void update() {
        // One row per rating, so the height is five row heights.
        this.bounds.height = (short)(this.table.labelHeight * 5);
        // Reset before taking the maximum, so the column can shrink as well as grow when update
        // runs again.
        this.labelColumnWidth = 0;
        // Each of these lines keeps the larger of the running width and one label's width, leaving
        // the widest of the five labels.
        this.labelColumnWidth = this.labelColumnWidth > ScreenManager.bodyFont.measureWidth("POTTING")?this.labelColumnWidth:ScreenManager.bodyFont.measureWidth("POTTING");
        this.labelColumnWidth = this.labelColumnWidth > ScreenManager.bodyFont.measureWidth("POSITION")?this.labelColumnWidth:ScreenManager.bodyFont.measureWidth("POSITION");
        this.labelColumnWidth = this.labelColumnWidth > ScreenManager.bodyFont.measureWidth("AGGRESSION")?this.labelColumnWidth:ScreenManager.bodyFont.measureWidth("AGGRESSION");
        this.labelColumnWidth = this.labelColumnWidth > ScreenManager.bodyFont.measureWidth("CLASS")?this.labelColumnWidth:ScreenManager.bodyFont.measureWidth("CLASS");
        this.labelColumnWidth = this.labelColumnWidth > ScreenManager.bodyFont.measureWidth("NERVE")?this.labelColumnWidth:ScreenManager.bodyFont.measureWidth("NERVE");
        // One extra pixel so the divider line sits just right of the widest label.
        ++this.labelColumnWidth;
    }

    public final void paint(Graphics g) {
        // When the shared flag is set, the clip is widened to twice the screen size in each
        // direction and the flag is cleared, so the panel draws unclipped.
        if(SpriteGroup.clipReset) {
            g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipReset = false;
        }

        // Fill and outline, then a vertical divider after the label column and four horizontal
        // lines at one to four row heights, which split the box into five rows.
        g.setColor(3293555);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.setColor(1910790);
        g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.drawLine(this.bounds.x + this.labelColumnWidth, this.bounds.y, this.bounds.x + this.labelColumnWidth, this.bounds.y + this.bounds.height);
        g.drawLine(this.bounds.x, this.bounds.y + this.table.labelHeight, this.bounds.x + this.bounds.width, this.bounds.y + this.table.labelHeight);
        g.drawLine(this.bounds.x, this.bounds.y + 2 * this.table.labelHeight, this.bounds.x + this.bounds.width, this.bounds.y + 2 * this.table.labelHeight);
        g.drawLine(this.bounds.x, this.bounds.y + 3 * this.table.labelHeight, this.bounds.x + this.bounds.width, this.bounds.y + 3 * this.table.labelHeight);
        g.drawLine(this.bounds.x, this.bounds.y + 4 * this.table.labelHeight, this.bounds.x + this.bounds.width, this.bounds.y + 4 * this.table.labelHeight);
        // Label text starts a scaled 2 pixels below each row's top edge; row n adds n row heights.
        int labelY = this.bounds.y + GameBase.scaleYValue(2);
        ScreenManager.bodyFont.drawString(g, "POTTING", 0, labelY, this.bounds);
        ScreenManager.bodyFont.drawString(g, "POSITION", 0, labelY + this.table.labelHeight, this.bounds);
        ScreenManager.bodyFont.drawString(g, "AGGRESSION", 0, labelY + (this.table.labelHeight << 1), this.bounds);
        ScreenManager.bodyFont.drawString(g, "CLASS", 0, labelY + this.table.labelHeight * 3, this.bounds);
        ScreenManager.bodyFont.drawString(g, "NERVE", 0, labelY + (this.table.labelHeight << 2), this.bounds);
        // The flag is tested again here, between the labels and the bars, not only at the start.
        if(SpriteGroup.clipReset) {
            g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipReset = false;
        }

        // Bars start a scaled 4 pixels below each row top and are 8 scaled pixels shorter than the
        // row, leaving equal space above and below.
        int barHeight = this.table.labelHeight - GameBase.scaleYValue(8);
        int barY = this.bounds.y + GameBase.scaleYValue(4);
        // ratings are percentages, converted to 16.16 fractions
        this.drawBar(g, (PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][0] < 0?-(-PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][0] << 16):PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][0] << 16) / 100, barY, barHeight);
        this.drawBar(g, (PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][1] < 0?-(-PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][1] << 16):PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][1] << 16) / 100, barY + this.table.labelHeight, barHeight);
        this.drawBar(g, (PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][2] < 0?-(-PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][2] << 16):PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][2] << 16) / 100, barY + (this.table.labelHeight << 1), barHeight);
        this.drawBar(g, (PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][3] < 0?-(-PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][3] << 16):PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][3] << 16) / 100, barY + this.table.labelHeight * 3, barHeight);
        this.drawBar(g, (PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][4] < 0?-(-PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][4] << 16):PlayerSelectScreen.playerStats[PlayerSelectScreen.selectedPlayer][4] << 16) / 100, barY + (this.table.labelHeight << 2), barHeight);
    }

    /**
     * Draws one 14-segment bar at the given y: black shadows offset by one pixel, then lit
     * segments for the 16.16 fraction and unlit segments for the rest.
     */
    private void drawBar(Graphics g, int fraction, int y, int height) {
        int margin = GameBase.scaleYValue(4);
        // The space right of the label column, less a margin on each side, is split into 14 equal
        // steps; integer division drops any leftover pixels.
        int step = (this.bounds.width - this.labelColumnWidth - (margin << 1)) / 14;
        // Two pixels of each step are left as a gap between segments.
        int segmentWidth = step - 2;
        g.setColor(0);

        // shadows behind the 14 segments
        for(int segment = 0; segment < 14; ++segment) {
            g.fillRect(this.labelColumnWidth + margin + 1 + segment * step, y + 1, segmentWidth, height);
        }

        // number of lit segments: fraction * 15, clamped to 0..14
        int scaled = ((fraction ^ 983040) & 0x8000000) != 0?-((int)((long)(-fraction) * 983040L >> 16)):(int)((long)fraction * 983040L >> 16);
        int whole = scaled < 0?-(-scaled >> 16):scaled >> 16;
        // A full rating of 100 gives 15, which the clamp holds at 14 lit segments; a negative
        // rating lights none.
        int filled = whole < 0?0:(whole > 14?14:whole);

        for(int segment = 0; segment < 14; ++segment) {
            // segment position along the bar as a 16.16 fraction of 13
            int blend = (int)(((long)(segment < 0?-(-segment << 16):segment << 16) << 16) / 851968L);
            int color;
            // Only segments below the filled count take the blended colour; every other segment
            // uses one fixed colour.
            if(segment < filled) {
                color = ColorUtil.blendColor(blend, 16776960, 16727808);
            } else {
                color = 4144959;
            }

            g.setColor(color);
            g.fillRect(this.labelColumnWidth + margin + segment * step, y, segmentWidth, height);
        }

    }
}
