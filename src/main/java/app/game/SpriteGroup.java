/*
 * Describes a sprite sheet, where each frame is a rectangle inside one of several images, and
 * draws those frames with Graphics.drawRegion. Frame rectangles live in a flat regions array, and
 * imageIndex picks each frame's image. Images are either loaded by name (clearImages then
 * loadImages) or created blank by createBlank and filled with copyFrameFrom. drawFrame culls
 * against GameBase's clip rectangle and screen size, while drawFrameClipped cuts the frame to a
 * caller-given rectangle.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteGroup {

    private static boolean flag = false;
    public int frameCount;
    public int nextFrame;
    /**
     * Four shorts per frame, in the order x, y, width, height; frame 2 starts at index 8.
     */
    public short[] regions;
    public Vector names = new Vector();
    public Image[] images;
    public byte[] imageIndex;
    /**
     * Scratch rectangle {x, y, width, height} for drawFrameClipped, shared by every instance.
     */
    private static int[] clipBuf = new int[4];
    /**
     * When set, the next frame that gets drawn widens the Graphics clip to twice the screen size,
     * then clears the flag.
     */
    public static boolean clipReset = false;

    public final short getX(int frame) {
        return this.regions[frame << 2];
    }

    public final short getY(int frame) {
        return this.regions[(frame << 2) + 1];
    }

    public final short getFrameWidth(int frame) {
        return this.regions[(frame << 2) + 2];
    }

    public final short getFrameHeight(int frame) {
        return this.regions[(frame << 2) + 3];
    }

    public final void setRegion(int frame, int x, int y, int width, int height) {
        frame <<= 2;
        this.regions[frame] = (short)x;
        this.regions[frame + 1] = (short)y;
        this.regions[frame + 2] = (short)width;
        this.regions[frame + 3] = (short)height;
    }

    public final int indexOfName(String name) {
        for (int i = 0; i < this.names.size(); ++i) {
            if (((String)this.names.elementAt(i)).equals(name)) {
                return i;
            }
        }

        return -1;
    }

    public final Image getImage(int frame) {
        // Without an index table, every frame draws from images[0].
        return this.imageIndex == null ? this.images[0] : this.images[this.imageIndex[frame]];
    }

    /**
     * Makes room for three frames and creates a mutable image only in slot 0; imageIndex stays
     * null, so all three frames later draw into and from that one image.
     */
    public static SpriteGroup createBlank(int width, int height, int unusedArg) {
        try {
            SpriteGroup group;
            (group = new SpriteGroup()).images = new Image[3];
            group.regions = new short[12];

            group.frameCount = 3;
            group.images[0] = Image.createImage(width, height);
            return group;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void copyFrameFrom(SpriteGroup source, int sourceFrame, int slot) {
        try {
            // Lays the copied frames out in a row: with a 16-pixel-wide source frame, slot 2
            // starts at x 32, y 0.
            this.setRegion(slot, slot * source.getFrameWidth(sourceFrame), 0, source.getFrameWidth(sourceFrame), source.getFrameHeight(sourceFrame));
            if (source.getImage(sourceFrame) != null) {
                // getGraphics needs a mutable image, such as the one createBlank makes.
                source.drawFrame(this.getImage(slot).getGraphics(), sourceFrame, this.getX(slot), this.getY(slot));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearImages() {
        for (int i = 0; i < this.images.length; ++i)
            this.images[i] = null;

    }

    /**
     * Entry i of names gives the resource path for images[i], so names needs at least
     * images.length entries. Only null slots load, so clearImages first forces a full reload.
     */
    public final void loadImages() {
        for (int i = 0; i < this.images.length; ++i) {
            String name = (String) this.names.elementAt(i);
            if (this.images[i] == null)
                this.images[i] = ImageSetLoader.loadImage(new StringBuffer().append("/").append(name).toString());
        }
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y) {
        try {
            if (this.getImage(frame) == null)
                return;

            // skip frames outside the visible area
            if (x + this.getFrameWidth(frame) <= GameBase.clipRect.x || x - GameBase.clipRect.x >= GameBase.screenWidth)
                return;

            if (y + this.getFrameHeight(frame) <= GameBase.clipRect.y || y - GameBase.clipRect.y >= GameBase.screenHeight)
                return;

            if (clipReset) {
                graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
                clipReset = false;
            }

            // Clamps the source region to the image edge: x 40, width 32 and an image 64 wide give
            // right 64, so only 24 columns are drawn.
            int right = (this.getX(frame) + this.getFrameWidth(frame)) < this.getImage(frame).getWidth() ? (this.getX(frame) + this.getFrameWidth(frame)) : this.getImage(frame).getWidth();
            int bottom = (this.getY(frame) + this.getFrameHeight(frame)) < this.getImage(frame).getHeight() ? (this.getY(frame) + this.getFrameHeight(frame)) : this.getImage(frame).getHeight();
            graphics.drawRegion(this.getImage(frame), this.getX(frame), this.getY(frame), right - this.getX(frame), bottom - this.getY(frame), 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void drawFrameClipped(Graphics graphics, int frame, int x, int y, int[] clip) {
        try {
            if (this.getImage(frame) == null) {
                return;
            }
            // Intersects the destination rectangle with clip; clipBuf holds the visible part in
            // screen coordinates.
            clipBuf[0] = x > clip[0] ? x : clip[0];
            clipBuf[1] = y > clip[1] ? y : clip[1];

            int width = ((this.getX(frame) + this.getFrameWidth(frame)) < this.getImage(frame).getWidth() ? (this.getX(frame) + this.getFrameWidth(frame)) : this.getImage(frame).getWidth()) - this.getX(frame);
            int height = ((this.getY(frame) + this.getFrameHeight(frame)) < this.getImage(frame).getHeight() ? (this.getY(frame) + this.getFrameHeight(frame)) : this.getImage(frame).getHeight()) - this.getY(frame);
            clipBuf[2] = ((x + width) < (clip[0] + clip[2]) ? (x + width) : (clip[0] + clip[2])) - clipBuf[0];
            clipBuf[3] = ((y + height) < (clip[1] + clip[3]) ? (y + height) : (clip[1] + clip[3])) - clipBuf[1];
            // An empty intersection draws nothing.
            if (clipBuf[2] <= 0 || clipBuf[3] <= 0)
                return;

            if (clipReset) {
                graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
                clipReset = false;
            }

            // Moves the source start by as much as clipping moved the destination: with x 10 and
            // clip[0] 14, the source x moves right by 4.
            graphics.drawRegion(this.getImage(frame), this.getX(frame) + (clipBuf[0] - x), this.getY(frame) + (clipBuf[1] - y), clipBuf[2], clipBuf[3], 0, clipBuf[0], clipBuf[1], Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }
}
