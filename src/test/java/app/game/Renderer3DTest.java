package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The table's triangles as Renderer3D clips them against the near plane and fills them. */
public class Renderer3DTest {

    @Test
    public void aTriangleWithOneCornerBehindTheNearPlaneIsFilledUpToTheClipEdge() {
        Midlet.start();
        Midlet.stopClock();
        // the camera looks along z: screen x = (1 - x/z) * 120, y = (1 - y/z) * 160; depth is z
        Renderer3D.setViewport(0, 0, 240, 320);
        Renderer3D.matrix = new int[16];
        // 65536 is 1.0 in 16.16 fixed point.
        Renderer3D.matrix[0] = Renderer3D.matrix[5] = Renderer3D.matrix[10] = Renderer3D.matrix[11] = 65536;
        Renderer3D.depthCalc.coeffs = new int[] {0, 0, 65536};
        Renderer3D.depthCalc.offset = 0;
        // a floor triangle whose near corner (z = 0.5) is cut off: the rest is a quad from y = -6 to y = 120
        int[][] corners = {{0, 65536, 32768}, {-65536, 65536, 4 << 16}, {65536, 65536, 4 << 16}};
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        Renderer3D.drawTriangles(g, corners, new short[] {0, 1, 2});
        int[] pixel = new int[1];
        // One pixel in the middle of the quad, a few rows inside its clipped top edge.
        image.getRGB(pixel, 0, 1, 120, 5, 1, 1);
        assertEquals("the middle of the quad next to the clip edge", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
