/*
 * Draws a bordered bar whose filled part is a window of length value starting at offset, on a
 * scale of 0..maximum. The bar is horizontal when orientation is 1 and vertical otherwise;
 * setOffset() keeps the window inside the scale.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget
{
	private int orientation;
	public int maximum = GameBase.screenHeight;
	private int offset = 0;
	public int value = GameBase.screenHeight;
	private int borderColor = -5263441;	// 0xAFAFAF
	private int trackColor = -5263441;
	private int barColor = -1;		// 0xFFFFFF
	private int borderWidth = 1;

	public ProgressBar(int orientation)
	{
		this.orientation = orientation;
	}

	public final void setOffset(int offset)
	{
		// With maximum 100 and value 30, for example, offset is clamped to 0..70.
		this.offset = ((offset < 0) ? 0 : (offset > this.maximum - this.value) ? this.maximum - this.value : offset);
	}

	public final void paint(Graphics g) {
		if (this.maximum < this.value) return;
		g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		SpriteGroup.clipReset = true;

		g.setColor(this.borderColor);
		for (int i = 0; i < this.borderWidth; i++) {
			g.drawRect(this.bounds.x + i, this.bounds.y + i, this.bounds.width - 1 - (i << 1), this.bounds.height - 1 - (i << 1));
		}

		g.setColor(this.trackColor);
		g.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - (this.borderWidth << 1), this.bounds.height - (this.borderWidth << 1));

		g.setColor(this.barColor);

		if (this.orientation == 1)
		{
			// Offset and value are scaled from 0..maximum to the inner width. For example, inner
			// width 98, maximum 100, offset 50 and value 20 draw a bar 49 px in and 19 px wide.
			g.fillRect(this.bounds.x + this.borderWidth + this.offset * (this.bounds.width - (this.borderWidth << 1)) / this.maximum, this.bounds.y + this.borderWidth, this.value * (this.bounds.width - (this.borderWidth << 1)) / this.maximum, this.bounds.height - (this.borderWidth << 1));
		} else {
			g.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth + this.offset * (this.bounds.height - (this.borderWidth << 1)) / this.maximum, this.bounds.width - (this.borderWidth << 1), this.value * (this.bounds.height - (this.borderWidth << 1)) / this.maximum);
		}
	}
}
