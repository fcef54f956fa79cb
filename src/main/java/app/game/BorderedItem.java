/*
 * Draws a sprite frame inside a one-pixel white outline with a black drop shadow down and to the
 * right. paint copies the shared GameBase clip rectangle into the inherited clipRect array and
 * hands it to drawBorderedItem. The static method draws the shadow first, then the frame at (x+1,
 * y+1), then the border, so each layer covers the one before.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class BorderedItem
  extends BallSprite
{
  public final void paint(Graphics g)
  {
    clipRect[0] = GameBase.clipRect.x;
    clipRect[1] = GameBase.clipRect.y;
    clipRect[2] = GameBase.clipRect.width;
    clipRect[3] = GameBase.clipRect.height;
    drawBorderedItem(g, source, index, bounds.x, bounds.y, clipRect);
  }
  
  public BorderedItem(SpriteGroup source, int index)
  {
    super(source, index);
    // Bounds grow so the border and shadow, which reach past the frame's own size, fall inside the
    // item.
    bounds.width += 3;
    bounds.height += 3;
  }
  
  public static void drawBorderedItem(Graphics g, SpriteGroup group, int itemIdx, int x, int y, int[] clip)
  {
    if(clip == null){
    	// Without a clip, a full-screen clip is restored only if an earlier clipped draw set
    	// clipReset.
    	if (SpriteGroup.clipReset)
    	{
    		g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
    		SpriteGroup.clipReset = false;
    	} 
    	// black drop shadow behind the frame
    	g.setColor(0);
    	g.fillRect(x + 2, y + 2, group.getFrameWidth(itemIdx) + 2, group.getFrameHeight(itemIdx) + 2);
    	
    	group.drawFrame(g, itemIdx, x + 1, y + 1);
    	
    	
    	if (SpriteGroup.clipReset)
    	{
    		g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
    		SpriteGroup.clipReset = false;
    	}
    	// white border around the frame
    	g.setColor(0xFFFFFF);
    	g.drawRect(x, y, group.getFrameWidth(itemIdx) + 1, group.getFrameHeight(itemIdx) + 1);
    } else {

        g.setClip(clip[0], clip[1], clip[2], clip[3]);

        SpriteGroup.clipReset = true;
    	g.setColor(0);

    	g.fillRect(x + 2, y + 2, group.getFrameWidth(itemIdx) + 2, group.getFrameHeight(itemIdx) + 2);
    	group.drawFrameClipped(g, itemIdx, x + 1, y + 1, clip);
    	// Reapplied after drawing the frame so the border is cut to the same clip as the shadow.
    	g.setClip(clip[0], clip[1], clip[2], clip[3]);
        // Flags the narrowed clip so the next unclipped draw widens it again.
        SpriteGroup.clipReset = true;
    	g.setColor(0xFFFFFF);
    	g.drawRect(x, y, group.getFrameWidth(itemIdx) + 1, group.getFrameHeight(itemIdx) + 1);
       
    }
  }
}
