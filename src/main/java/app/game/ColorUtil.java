/*
 * Holds small drawing helpers. setColor forces full alpha before setting a colour. drawTriangle
 * forwards to fillTriangle. blendColor mixes two packed RGB colours channel by channel with a
 * 16.16 fixed-point factor.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class ColorUtil
{
    private static int color = 0xFFFFFFFF;

    public static void setColor(Graphics g, int rgb)
    {
    	// The top byte is forced on, so callers pass plain 0xRRGGBB values.
    	color = 0xFF000000 | rgb;
        g.setColor(color);
    }

    public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    // Interpolates each channel from "from" towards "to" by a 16.16 fixed-point factor.
    public static final int blendColor(int factor, int from, int to)
    {
    	int red = from >> 16 & 0xff;
    	int green = from >> 8 & 0xff;
    	int blue = from & 0xff;
    	int redDiff = (to >> 16 & 0xff) - red;
    	int greenDiff = (to >> 8 & 0xff) - green;
    	int blueDiff = (to & 0xff) - blue;
    	int step;

    	// Moves the channel difference into 16.16 form; the multiply below uses a long so the
    	// product cannot overflow.
    	step = redDiff < 0 ? -(-redDiff << 16) : redDiff << 16;
    	if (((step ^ factor) & 0x08000000) != 0)
    		step = -(int)((long) -step * factor >> 16);
    	else {
    		step = (int)((long) step * factor >> 16);
    	}

    	// Negative steps are negated before shifting, so rounding goes toward zero, e.g. 0x8000
    	// (one half) from red 0 to 200 gives a step of 100.
    	if (step < 0) {
    		step = -(-step >> 16);
    	}
    	else {
    		step >>= 16;
    	}

    	// Masking keeps each channel within one byte.
    	red = red + step & 0xff;

    	step = greenDiff < 0 ? -(-greenDiff << 16) : greenDiff << 16;
    	if (((step ^ factor) & 0x08000000) != 0)
    		step = -(int)((long) -step * factor >> 16);
    	else {
    		step = (int)((long) step * factor >> 16);
    	}

    	if (step < 0) {
    		step = -(-step >> 16);
    	}
    	else {
    		step >>= 16;
    	}

    	// red now holds the packed result, and each later channel is shifted in below it.
    	red = red << 8 | green + step & 0xff;

    	step = blueDiff < 0 ? -(-blueDiff << 16) : blueDiff << 16;
    	if (((step ^ factor) & 0x08000000) != 0)
    		step = -(int)((long) -step * factor >> 16);
    	else {
    		step = (int)((long) step * factor >> 16);
    	}

    	if (step < 0) {
    		step = -(-step >> 16);
    	}
    	else
    		step >>= 16;
    	return red << 8 | blue + step & 0xff;
    }
}
