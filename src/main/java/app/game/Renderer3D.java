/*
 * Projects 16.16 fixed-point 3D vertices to the screen and draws them on an LCDUI Graphics as line
 * strips or filled triangles, clipping against a near plane first. drawWireframe and drawTriangles
 * measure each vertex with depthCalc.dot against nearPlane. Pieces below that threshold are cut by
 * sliding points along the edge directions, and the results go through projectVertex into 16.16
 * screen coordinates. These are truncated to pixels, and a shape is drawn only if one of its
 * corners lies inside the viewport. All state is static and the scratch arrays are shared, so
 * matrix, setViewport and depthCalc must be set up before drawing, and draw calls must not
 * overlap.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the scratch arrays below are shared by every caller in the process.
 */
public final class Renderer3D {
    /**
     * Depth threshold in 16.16 (65536 is 1.0). A vertex whose depthCalc.dot value is below it
     * counts as cut off.
     */
    public static int nearPlane = 65536;
    public static int[][] worldMatrix = new int[4][4];
    public static int[][] cameraMatrix = new int[4][4];
    /**
     * Flat projection matrix read by projectVertex: element 4*r + c multiplies input component r
     * (x, y, z) into output component c, and elements 12 to 15 are added as translation.
     */
    public static int[] matrix = new int[16];
    /**
     * Viewport origin in 16.16, added after scaling in projectVertex and set by setViewport.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Pixel size of the view, used as the exclusive upper bounds in the visibility tests of
     * drawLine and drawClippedTriangle.
     */
    private static int viewWidth = 240;
    private static int viewHeight = 320;
    /**
     * Integer half sizes that scale the normalized coordinates; the default 240x320 view gives 120
     * and 160.
     */
    private static int halfWidth = 120;
    private static int halfHeight = 160;
    /**
     * Scratch direction vectors; drawTriangles later overwrites them with the clipped points
     * themselves.
     */
    private static int[] edgeA = new int[3];
    private static int[] edgeB = new int[3];
    /**
     * Plane whose dot and intersect results decide, for every vertex, whether it is cut off and
     * where an edge crosses the threshold.
     */
    public static Plane depthCalc = new Plane();
    public static Plane auxCalc = new Plane();
    public static int[] tempA = new int[3];
    public static int[] tempB = new int[3];
    public static int[][] spareVerts = new int[3][3];
    public static int[] tempC = new int[3];
    /**
     * Per-vertex depthCalc.dot results for the edge or triangle being clipped.
     */
    private static int[] vertexDepths = new int[3];
    /**
     * Working copies of the input vertices, so clipping moves these copies and never the caller's
     * vertex arrays.
     */
    private static int[][] clipVerts = new int[3][3];
    /**
     * Projected 16.16 screen vertices; the fourth entry is only filled when a clipped triangle
     * becomes a quad.
     */
    private static int[][] screenVerts = new int[4][4];

    /**
     * Copies only columns 0 to 2 of all four rows, so column 3 of dst keeps its old values.
     */
    public static void copyMatrix(int[][] dst, int[][] src) {
        for (int i1 = 0; i1 < 4; i1++) {
            for (int i2 = 0; i2 < 3; i2++)
                dst[i1][i2] = src[i1][i2];

        }

    }

    // Multiplies a 16.16 fixed-point vector by the 3x3 part of a matrix.
    public static void transformVector(int[] out, int[] vec, int[][] mat) {
        // Each term is a 16.16 product computed in long and shifted by 16, giving out[c] = sum of
        // vec[r]*mat[r][c] for r from 0 to 2, with row 3 ignored. out must not be the same array
        // as vec, because out[0] is written before vec[0] is read again for out[1].
        out[0] = (((vec[0] ^ mat[0][0]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[0][0] >> 16) : (int)(((long)vec[0] * (long)mat[0][0]) >> 16)) + (((vec[1] ^ mat[1][0]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[1][0] >> 16) : (int)(((long)vec[1] * (long)mat[1][0]) >> 16)) + (((vec[2] ^ mat[2][0]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[2][0] >> 16) : (int)(((long)vec[2] * (long)mat[2][0]) >> 16));
        out[1] = (((vec[0] ^ mat[0][1]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[0][1] >> 16) : (int)(((long)vec[0] * (long)mat[0][1]) >> 16)) + (((vec[1] ^ mat[1][1]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[1][1] >> 16) : (int)(((long)vec[1] * (long)mat[1][1]) >> 16)) + (((vec[2] ^ mat[2][1]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[2][1] >> 16) : (int)(((long)vec[2] * (long)mat[2][1]) >> 16));
        out[2] = (((vec[0] ^ mat[0][2]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[0][2] >> 16) : (int)(((long)vec[0] * (long)mat[0][2]) >> 16)) + (((vec[1] ^ mat[1][2]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[1][2] >> 16) : (int)(((long)vec[1] * (long)mat[1][2]) >> 16)) + (((vec[2] ^ mat[2][2]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[2][2] >> 16) : (int)(((long)vec[2] * (long)mat[2][2]) >> 16));
    }

    /**
     * Sizes are in pixels and the halves are truncated by the shift; setViewport(10, 20, 176, 208)
     * gives halfWidth 88, halfHeight 104 and offsetX 655360 (10.0).
     */
    public static void setViewport(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        offsetX = x < 0 ? -(-x << 16) : x << 16;
        offsetY = y < 0 ? -(-y << 16) : y << 16;
    }

    // Transforms a vertex by the 4x4 matrix and maps it to screen space; returns whether its depth is non-negative.
    public static boolean projectVertex(int[] out, int[] vec) {
        // out receives four 16.16 components, x, y, z and w, each a dot product with one column of
        // matrix plus its translation entry.
        int[] mat = matrix;
        out[0] = (((vec[0] ^ mat[0]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[0] >> 16) : (int)(((long)vec[0] * (long)mat[0]) >> 16)) + (((vec[1] ^ mat[4]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[4] >> 16) : (int)(((long)vec[1] * (long)mat[4]) >> 16)) + (((vec[2] ^ mat[8]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[8] >> 16) : (int)(((long)vec[2] * (long)mat[8]) >> 16)) + mat[12];
        out[1] = (((vec[0] ^ mat[1]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[1] >> 16) : (int)(((long)vec[0] * (long)mat[1]) >> 16)) + (((vec[1] ^ mat[5]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[5] >> 16) : (int)(((long)vec[1] * (long)mat[5]) >> 16)) + (((vec[2] ^ mat[9]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[9] >> 16) : (int)(((long)vec[2] * (long)mat[9]) >> 16)) + mat[13];
        out[2] = (((vec[0] ^ mat[2]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[2] >> 16) : (int)(((long)vec[0] * (long)mat[2]) >> 16)) + (((vec[1] ^ mat[6]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[6] >> 16) : (int)(((long)vec[1] * (long)mat[6]) >> 16)) + (((vec[2] ^ mat[10]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[10] >> 16) : (int)(((long)vec[2] * (long)mat[10]) >> 16)) + mat[14];
        out[3] = (((vec[0] ^ mat[3]) & 0x8000000) != 0 ? -(int)((long)(-vec[0]) * (long)mat[3] >> 16) : (int)(((long)vec[0] * (long)mat[3]) >> 16)) + (((vec[1] ^ mat[7]) & 0x8000000) != 0 ? -(int)((long)(-vec[1]) * (long)mat[7] >> 16) : (int)(((long)vec[1] * (long)mat[7]) >> 16)) + (((vec[2] ^ mat[11]) & 0x8000000) != 0 ? -(int)((long)(-vec[2]) * (long)mat[11] >> 16) : (int)(((long)vec[2] * (long)mat[11]) >> 16)) + mat[15];
        // w is the 16.16 reciprocal of out[3]: for out[3] = 131072 (2.0), w = 2^32 / 131072 =
        // 32768 (0.5). An out[3] of zero makes the long division throw ArithmeticException.
        int w = (int)(0x100000000L / (long)out[3]);
        // x is multiplied by -w and shifted by 1.0, then scaled to pixels. With x = 65536 and w =
        // 0.5 this gives -0.5 + 1.0 = 0.5, and 0.5 * 120 = 60.0 px before the offset. The int
        // product with halfWidth wraps once the normalized value exceeds about 2^31 / (65536 *
        // halfWidth).
        out[0] = (((out[0] ^ -w) & 0x8000000) != 0 ? -(int)((long)(-out[0]) * (long)(-w) >> 16) : (int)(((long)out[0] * (long)(-w)) >> 16)) + 65536;
        out[0] = out[0] * halfWidth + offsetX;
        out[1] = (((out[1] ^ -w) & 0x8000000) != 0 ? -(int)((long)(-out[1]) * (long)(-w) >> 16) : (int)(((long)out[1] * (long)(-w)) >> 16)) + 65536;
        out[1] = out[1] * halfHeight + offsetY;
        // The stored depth is z times the reciprocal, and w is kept in out[3]; the return value
        // only reports whether that depth is non-negative, and the callers shown ignore it.
        out[2] = ((out[2] ^ w) & 0x8000000) != 0 ? -(int)((long)(-out[2]) * (long)w >> 16) : (int)(((long)out[2] * (long)w) >> 16);
        out[3] = w;
        return out[2] >= 0;
    }

    // Clips an edge against the near plane and projects it; returns 2 if something is left to draw, else 0.
    public static int clipEdge(int[][] out, int[] v1, int[] v2) {
        // Both endpoints are measured against the plane before the switch, and count ends up
        // between 0 and 2, so the default return is never reached.
        vertexDepths[0] = depthCalc.dot(v1);
        vertexDepths[1] = depthCalc.dot(v2);
        int count = 0;
        for (int idx = 0; idx < 2; idx++)
            if (vertexDepths[idx] < nearPlane)
                count++;

        switch (count) {
            case 0:
                projectVertex(out[0], v1);
                projectVertex(out[1], v2);
                return 2;

            case 1:
                // The endpoints are copied so that moving the clipped one leaves v1 and v2
                // untouched.
                for (int idx = 0; idx < 3; idx++) {
                    clipVerts[0][idx] = v1[idx];
                    clipVerts[1][idx] = v2[idx];
                }

                for (int idx = 0; idx < 2; idx++)
                    if (vertexDepths[idx] >= nearPlane) {
                        // from is the endpoint at or beyond nearPlane and to is the one being
                        // moved. When v2 is the kept endpoint, out[0] holds v2 and out[1] holds
                        // the clipped v1, so the endpoint order in out swaps.
                        int from = idx;
                        int to = 1 - from;
                        edgeA[0] = clipVerts[to][0] - clipVerts[from][0];
                        edgeA[1] = clipVerts[to][1] - clipVerts[from][1];
                        edgeA[2] = clipVerts[to][2] - clipVerts[from][2];
                        VectorMath.normalize(edgeA, edgeA);
                        // The intersect result minus 1.0 gives how far along the direction from
                        // the kept vertex the replacement point is placed; the result is then
                        // scaled per component.
                        int overshoot = depthCalc.intersect(clipVerts[from], edgeA) - 65536;
                        clipVerts[to][0] = clipVerts[from][0] + (((edgeA[0] ^ overshoot) & 0x8000000) != 0 ? -(int)((long)(-edgeA[0]) * (long)overshoot >> 16) : (int)(((long)edgeA[0] * (long)overshoot) >> 16));
                        clipVerts[to][1] = clipVerts[from][1] + (((edgeA[1] ^ overshoot) & 0x8000000) != 0 ? -(int)((long)(-edgeA[1]) * (long)overshoot >> 16) : (int)(((long)edgeA[1] * (long)overshoot) >> 16));
                        clipVerts[to][2] = clipVerts[from][2] + (((edgeA[2] ^ overshoot) & 0x8000000) != 0 ? -(int)((long)(-edgeA[2]) * (long)overshoot >> 16) : (int)(((long)edgeA[2] * (long)overshoot) >> 16));
                        projectVertex(out[0], clipVerts[from]);
                        projectVertex(out[1], clipVerts[to]);
                    }

                return 2;

            // Both endpoints are cut off, so out is left as it was and 0 tells drawWireframe to
            // skip the edge.
            case 2:
                return 0;
        }
        return 0;
    }

    /**
     * The line is drawn only if at least one endpoint lies in [0, viewWidth) x [0, viewHeight); a
     * line with both ends outside is skipped even if it crosses the view.
     */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (x1 >= 0 && x1 < viewWidth && y1 >= 0 && y1 < viewHeight || x2 >= 0 && x2 < viewWidth && y2 >= 0 && y2 < viewHeight)
            g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Same single-corner visibility test as drawLine, applied to three corners before filling
     * through ColorUtil.drawTriangle.
     */
    private static void drawClippedTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (x1 >= 0 && x1 < viewWidth && y1 >= 0 && y1 < viewHeight || x2 >= 0 && x2 < viewWidth && y2 >= 0 && y2 < viewHeight || x3 >= 0 && x3 < viewWidth && y3 >= 0 && y3 < viewHeight)
            ColorUtil.drawTriangle(g, x1, y1, x2, y2, x3, y3);
    }

    /**
     * indices form a strip: each consecutive pair is one edge, so n indices give n-1 edges and
     * fewer than two draw nothing. Indices are not clamped here, so an out-of-range one throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void drawWireframe(Graphics g, int[][] verts, short[] indices) {
        for (int i = 1; i < indices.length; i++)
            if (clipEdge(screenVerts, verts[indices[i - 1]], verts[indices[i]]) == 2) {
                // The conditional shift turns 16.16 into pixels, truncating toward zero: -98304
                // (-1.5) becomes -1, where a plain >> 16 would give -2.
                drawLine(g, screenVerts[0][0] < 0 ? -(-screenVerts[0][0] >> 16) : screenVerts[0][0] >> 16, screenVerts[0][1] < 0 ? -(-screenVerts[0][1] >> 16) : screenVerts[0][1] >> 16, screenVerts[1][0] < 0 ? -(-screenVerts[1][0] >> 16) : screenVerts[1][0] >> 16, screenVerts[1][1] < 0 ? -(-screenVerts[1][1] >> 16) : screenVerts[1][1] >> 16);
                // A second copy one pixel to the left makes each edge two pixels wide.
                drawLine(g, (screenVerts[0][0] < 0 ? -(-screenVerts[0][0] >> 16) : screenVerts[0][0] >> 16) - 1, screenVerts[0][1] < 0 ? -(-screenVerts[0][1] >> 16) : screenVerts[0][1] >> 16, (screenVerts[1][0] < 0 ? -(-screenVerts[1][0] >> 16) : screenVerts[1][0] >> 16) - 1, screenVerts[1][1] < 0 ? -(-screenVerts[1][1] >> 16) : screenVerts[1][1] >> 16);
            }

    }

    /**
     * indices are read in groups of three, so a length that is not a multiple of 3 makes the last
     * group throw ArrayIndexOutOfBoundsException.
     */
    public static void drawTriangles(Graphics g, int[][] verts, short[] indices) {
        for (int base = 0; base < indices.length; base += 3) {
            // Each index is clamped into [0, verts.length-1]; with 10 vertices, 12 becomes 9 and
            // -3 becomes 0.
            int ia = indices[base] < 0 ? 0 : indices[base] > verts.length - 1 ? verts.length - 1 : indices[base];
            int ib = indices[base + 1] < 0 ? 0 : indices[base + 1] > verts.length - 1 ? verts.length - 1 : indices[base + 1];
            int ic = indices[base + 2] < 0 ? 0 : indices[base + 2] > verts.length - 1 ? verts.length - 1 : indices[base + 2];
            int[] va = verts[ia];
            int[] vb = verts[ib];
            int[] vc = verts[ic];
            vertexDepths[0] = depthCalc.dot(va);
            vertexDepths[1] = depthCalc.dot(vb);
            vertexDepths[2] = depthCalc.dot(vc);
            int cutOff = 0;
            for (int v = 0; v < 3; v++)
                if (vertexDepths[v] < nearPlane)
                    cutOff++;

            // count: number of projected screen vertices (3 = one triangle, 4 = quad split into two, 0 = nothing)
            int count;
            // The label lets the break inside the search loops leave the whole switch rather than
            // only the loop.
            clip:
            switch (cutOff) {
                case 0:
                    projectVertex(screenVerts[0], va);
                    projectVertex(screenVerts[1], vb);
                    projectVertex(screenVerts[2], vc);
                    count = 3;
                    break;

                // Exactly one vertex is below nearPlane here, so the search below always finds it
                // and breaks out before falling into case 2.
                case 1:
                    for (int j = 0; j < 3; j++) {
                        clipVerts[0][j] = va[j];
                        clipVerts[1][j] = vb[j];
                        clipVerts[2][j] = vc[j];
                    }

                    // One vertex is cut off: the rest forms a quad.
                    for (int j = 0; j < 3; j++)
                        if (vertexDepths[j] < nearPlane) {
                            int pivot = j;
                            // next and prev are the other two vertices in cyclic order: a pivot of
                            // 2 gives next 0 and prev 1, which keeps the winding of the input
                            // triangle.
                            int next = (j + 1) % 3;
                            int prev = (pivot + 2) % 3;
                            edgeA[0] = clipVerts[next][0] - clipVerts[pivot][0];
                            edgeA[1] = clipVerts[next][1] - clipVerts[pivot][1];
                            edgeA[2] = clipVerts[next][2] - clipVerts[pivot][2];
                            edgeB[0] = clipVerts[prev][0] - clipVerts[pivot][0];
                            edgeB[1] = clipVerts[prev][1] - clipVerts[pivot][1];
                            edgeB[2] = clipVerts[prev][2] - clipVerts[pivot][2];
                            VectorMath.normalize(edgeA, edgeA);
                            VectorMath.normalize(edgeB, edgeB);
                            // Here the intersect result has 1.0 added, whereas the edge clipper
                            // and case 2 subtract it; that value is the distance from the pivot
                            // along each normalized edge.
                            int dq = depthCalc.intersect(clipVerts[pivot], edgeA) + 65536;
                            int dr = depthCalc.intersect(clipVerts[pivot], edgeB) + 65536;
                            // edgeA and edgeB are overwritten with the two new points on the edges
                            // pivot-to-next and pivot-to-prev, replacing the cut-off pivot.
                            edgeA[0] = clipVerts[pivot][0] + (((edgeA[0] ^ dq) & 0x8000000) != 0 ? -(int)((long)(-edgeA[0]) * (long)dq >> 16) : (int)(((long)edgeA[0] * (long)dq) >> 16));
                            edgeA[1] = clipVerts[pivot][1] + (((edgeA[1] ^ dq) & 0x8000000) != 0 ? -(int)((long)(-edgeA[1]) * (long)dq >> 16) : (int)(((long)edgeA[1] * (long)dq) >> 16));
                            edgeA[2] = clipVerts[pivot][2] + (((edgeA[2] ^ dq) & 0x8000000) != 0 ? -(int)((long)(-edgeA[2]) * (long)dq >> 16) : (int)(((long)edgeA[2] * (long)dq) >> 16));
                            edgeB[0] = clipVerts[pivot][0] + (((edgeB[0] ^ dr) & 0x8000000) != 0 ? -(int)((long)(-edgeB[0]) * (long)dr >> 16) : (int)(((long)edgeB[0] * (long)dr) >> 16));
                            edgeB[1] = clipVerts[pivot][1] + (((edgeB[1] ^ dr) & 0x8000000) != 0 ? -(int)((long)(-edgeB[1]) * (long)dr >> 16) : (int)(((long)edgeB[1] * (long)dr) >> 16));
                            edgeB[2] = clipVerts[pivot][2] + (((edgeB[2] ^ dr) & 0x8000000) != 0 ? -(int)((long)(-edgeB[2]) * (long)dr >> 16) : (int)(((long)edgeB[2] * (long)dr) >> 16));
                            // Quad order: new point on the next edge, next, prev, new point on the
                            // prev edge. The drawing step fans it into triangles 0-1-2 and 0-2-3.
                            projectVertex(screenVerts[0], edgeA);
                            projectVertex(screenVerts[1], clipVerts[next]);
                            projectVertex(screenVerts[2], clipVerts[prev]);
                            projectVertex(screenVerts[3], edgeB);
                            count = 4;
                            break clip;
                        }

                // Only reached when cutOff is 2, because case 1 always breaks out of the switch.
                // The search finds the single vertex still at or beyond nearPlane.
                case 2:
                    for (int j = 0; j < 3; j++) {
                        clipVerts[0][j] = va[j];
                        clipVerts[1][j] = vb[j];
                        clipVerts[2][j] = vc[j];
                    }

                    // Two vertices are cut off: pull them onto the near plane.
                    for (int j = 0; j < 3; j++)
                        if (vertexDepths[j] >= nearPlane) {
                            int pivot = j;
                            int next = (j + 1) % 3;
                            int prev = (pivot + 2) % 3;
                            edgeA[0] = clipVerts[next][0] - clipVerts[pivot][0];
                            edgeA[1] = clipVerts[next][1] - clipVerts[pivot][1];
                            edgeA[2] = clipVerts[next][2] - clipVerts[pivot][2];
                            edgeB[0] = clipVerts[prev][0] - clipVerts[pivot][0];
                            edgeB[1] = clipVerts[prev][1] - clipVerts[pivot][1];
                            edgeB[2] = clipVerts[prev][2] - clipVerts[pivot][2];
                            VectorMath.normalize(edgeA, edgeA);
                            VectorMath.normalize(edgeB, edgeB);
                            // Both cut-off vertices are pulled toward the kept pivot to the
                            // intersect distance minus 1.0, so the triangle shrinks but keeps
                            // three corners.
                            int dq = depthCalc.intersect(clipVerts[pivot], edgeA) - 65536;
                            int dr = depthCalc.intersect(clipVerts[pivot], edgeB) - 65536;
                            clipVerts[next][0] = clipVerts[pivot][0] + (((edgeA[0] ^ dq) & 0x8000000) != 0 ? -(int)((long)(-edgeA[0]) * (long)dq >> 16) : (int)(((long)edgeA[0] * (long)dq) >> 16));
                            clipVerts[next][1] = clipVerts[pivot][1] + (((edgeA[1] ^ dq) & 0x8000000) != 0 ? -(int)((long)(-edgeA[1]) * (long)dq >> 16) : (int)(((long)edgeA[1] * (long)dq) >> 16));
                            clipVerts[next][2] = clipVerts[pivot][2] + (((edgeA[2] ^ dq) & 0x8000000) != 0 ? -(int)((long)(-edgeA[2]) * (long)dq >> 16) : (int)(((long)edgeA[2] * (long)dq) >> 16));
                            clipVerts[prev][0] = clipVerts[pivot][0] + (((edgeB[0] ^ dr) & 0x8000000) != 0 ? -(int)((long)(-edgeB[0]) * (long)dr >> 16) : (int)(((long)edgeB[0] * (long)dr) >> 16));
                            clipVerts[prev][1] = clipVerts[pivot][1] + (((edgeB[1] ^ dr) & 0x8000000) != 0 ? -(int)((long)(-edgeB[1]) * (long)dr >> 16) : (int)(((long)edgeB[1] * (long)dr) >> 16));
                            clipVerts[prev][2] = clipVerts[pivot][2] + (((edgeB[2] ^ dr) & 0x8000000) != 0 ? -(int)((long)(-edgeB[2]) * (long)dr >> 16) : (int)(((long)edgeB[2] * (long)dr) >> 16));
                            // Projected in pivot, next, prev order, which keeps the input winding.
                            projectVertex(screenVerts[0], clipVerts[pivot]);
                            projectVertex(screenVerts[1], clipVerts[next]);
                            projectVertex(screenVerts[2], clipVerts[prev]);
                            count = 3;
                            break clip;
                        }

                // All three vertices are cut off; count 0 skips drawing.
                case 3:
                default:
                    count = 0;
                    break;
            }
            // Every triangle that survives clipping draws 0-1-2, and the quad from case 1 adds
            // 0-2-3 from the fourth screen vertex.
            if (count >= 3) {
                drawClippedTriangle(g, screenVerts[0][0] < 0 ? -(-screenVerts[0][0] >> 16) : screenVerts[0][0] >> 16, screenVerts[0][1] < 0 ? -(-screenVerts[0][1] >> 16) : screenVerts[0][1] >> 16, screenVerts[1][0] < 0 ? -(-screenVerts[1][0] >> 16) : screenVerts[1][0] >> 16, screenVerts[1][1] < 0 ? -(-screenVerts[1][1] >> 16) : screenVerts[1][1] >> 16, screenVerts[2][0] < 0 ? -(-screenVerts[2][0] >> 16) : screenVerts[2][0] >> 16, screenVerts[2][1] < 0 ? -(-screenVerts[2][1] >> 16) : screenVerts[2][1] >> 16);
                if (count == 4)
                    drawClippedTriangle(g, screenVerts[0][0] < 0 ? -(-screenVerts[0][0] >> 16) : screenVerts[0][0] >> 16, screenVerts[0][1] < 0 ? -(-screenVerts[0][1] >> 16) : screenVerts[0][1] >> 16, screenVerts[2][0] < 0 ? -(-screenVerts[2][0] >> 16) : screenVerts[2][0] >> 16, screenVerts[2][1] < 0 ? -(-screenVerts[2][1] >> 16) : screenVerts[2][1] >> 16, screenVerts[3][0] < 0 ? -(-screenVerts[3][0] >> 16) : screenVerts[3][0] >> 16, screenVerts[3][1] < 0 ? -(-screenVerts[3][1] >> 16) : screenVerts[3][1] >> 16);
            }
        }

    }
}
