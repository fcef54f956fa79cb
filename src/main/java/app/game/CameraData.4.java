package app.game;

import javax.microedition.lcdui.Graphics;

// Camera matrix setup, aim and segment lookup helpers, and drawing of the power meter,
// bar graph and spin grid.
public final class CameraData extends GameBase implements ScreenListener {
    public static PoolGame controller;
    public static boolean active = false;
    public static int frameCounter = 0;
    public static int inningsCount = 0;
    public static int zoom = 32768;
    private static SpriteGroup ballSpin;
    private static SpriteGroup[] barSprites = new SpriteGroup[2];
    public static BitmapFont font;
    public static int currentTurn = 1;
    public static int gameState = -1;
    public static int cameraMode = 1;
    public static int aimTimer = 0;
    public static int[] dirStepsA = new int[2];
    public static int[] dirStepsB = new int[2];
    private static int[][] modelView;
    private static int[][] matrix;
    private static int[][] projection;
    private static int[] nearDepth;
    private static int[] farDepth;
    public static int offsetX;
    private static int[][][] matrices;
    private static int[] indices;
    private static int[] cameraScales;
    public static int activeBall;
    private static int[] tmpVec;
    private static int[] candidate;
    private final int laneHeight = GameBase.scaleYValue(4);
    private final Rect meterRect = new Rect(GameBase.scaleXValue(6), GameBase.scaleYValue(60), GameBase.scaleXValue(12), laneHeight * 28 + 1);
    public static int[] cueStart;
    public static int[] ballAimStart;
    public static int[] ballAimEnd;
    public static int hitIndex;
    public static int[] ballOrder;

    private void setSegment(int segment) {
        if (activeBall != segment) {
            activeBall = segment;
            this.setBackground(segment);
            matrix = matrices[segment];
            int cameraIndex = indices[segment];
            // view matrix from the camera's basis vectors and position
            int[][] view = modelView;
            int[] position = matrix[3];
            int[] axisX = matrix[0];
            int[] axisY = matrix[1];
            int[] axisZ = matrix[2];
            view[0][0] = axisX[0];
            view[1][0] = axisX[1];
            view[2][0] = axisX[2];
            view[0][1] = axisY[0];
            view[1][1] = axisY[1];
            view[2][1] = axisY[2];
            view[0][2] = axisZ[0];
            view[1][2] = axisZ[1];
            view[2][2] = axisZ[2];
            view[3][0] = -((((axisX[0] ^ position[0]) & 0x8000000) != 0 ? -(int) ((long) -axisX[0] * position[0] >> 16)
                    : (int) ((long) axisX[0] * position[0] >> 16)) + (((axisX[1] ^ position[1]) & 0x8000000) != 0
                    ? -(int) ((long) -axisX[1] * position[1] >> 16) : (int) ((long) axisX[1] * position[1] >> 16)) + (((axisX[2]
                    ^ position[2]) & 0x8000000) != 0 ? -(int) ((long) -axisX[2] * position[2] >> 16)
                    : (int) ((long) axisX[2] * position[2] >> 16)));
            view[3][1] = -((((axisY[0] ^ position[0]) & 0x8000000) != 0 ? -(int) ((long) -axisY[0] * position[0] >> 16)
                    : (int) ((long) axisY[0] * position[0] >> 16)) + (((axisY[1] ^ position[1]) & 0x8000000) != 0
                    ? -(int) ((long) -axisY[1] * position[1] >> 16) : (int) ((long) axisY[1] * position[1] >> 16)) + (((axisY[2]
                    ^ position[2]) & 0x8000000) != 0 ? -(int) ((long) -axisY[2] * position[2] >> 16)
                    : (int) ((long) axisY[2] * position[2] >> 16)));
            view[3][2] = -((((axisZ[0] ^ position[0]) & 0x8000000) != 0 ? -(int) ((long) -axisZ[0] * position[0] >> 16)
                    : (int) ((long) axisZ[0] * position[0] >> 16)) + (((axisZ[1] ^ position[1]) & 0x8000000) != 0
                    ? -(int) ((long) -axisZ[1] * position[1] >> 16) : (int) ((long) axisZ[1] * position[1] >> 16)) + (((axisZ[2]
                    ^ position[2]) & 0x8000000) != 0 ? -(int) ((long) -axisZ[2] * position[2] >> 16)
                    : (int) ((long) axisZ[2] * position[2] >> 16)));
            view[0][3] = 0;
            view[1][3] = 0;
            view[2][3] = 0;
            view[3][3] = 65536;
            // perspective projection from the camera's field of view and depth range
            int[][] proj = projection;
            int near = nearDepth[cameraIndex];
            int far = farDepth[cameraIndex];
            int fov = cameraScales[cameraIndex];
            int aspect = 49152;
            int focalY;
            int focalX = (int) (((long) (focalY = (int) (((long) FixedMath2.cosLookup((int) ((long) fov << 15 >> 16) + 4194304) << 16)
                    / FixedMath2.cosLookup((int) ((long) fov << 15 >> 16)))) << 16) / aspect);
            int depthScale = (int) (((long) far << 16) / (far - near));
            proj[0][0] = focalX;
            proj[0][1] = 0;
            proj[0][2] = 0;
            proj[0][3] = 0;
            proj[1][0] = 0;
            proj[1][1] = focalY;
            proj[1][2] = 0;
            proj[1][3] = 0;
            proj[2][0] = 0;
            proj[2][1] = 0;
            proj[2][2] = depthScale;
            proj[2][3] = 65536;
            proj[3][0] = 0;
            proj[3][1] = 0;
            proj[3][2] = -(((depthScale ^ near) & 0x8000000) != 0 ? -(int) ((long) -depthScale * near >> 16)
                    : (int) ((long) depthScale * near >> 16));
            proj[3][3] = 0;
            // world matrix = view * projection
            int[][] viewSource = modelView;
            int[][] projSource = projection;
            int[] eye = matrix[3];
            int[][] world = Renderer3D.worldMatrix;
            for (int row = 0; row < 4; row++) {
                world[row][0] = (((viewSource[row][0] ^ projSource[0][0]) & 0x8000000) != 0
                        ? -(int) ((long) -viewSource[row][0] * projSource[0][0] >> 16)
                        : (int) ((long) viewSource[row][0] * projSource[0][0] >> 16)) + (((viewSource[row][1] ^ projSource[1][0]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][1] * projSource[1][0] >> 16)
                        : (int) ((long) viewSource[row][1] * projSource[1][0] >> 16)) + (((viewSource[row][2] ^ projSource[2][0]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][2] * projSource[2][0] >> 16)
                        : (int) ((long) viewSource[row][2] * projSource[2][0] >> 16)) + (((viewSource[row][3] ^ projSource[3][0]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][3] * projSource[3][0] >> 16)
                        : (int) ((long) viewSource[row][3] * projSource[3][0] >> 16));
                world[row][1] = (((viewSource[row][0] ^ projSource[0][1]) & 0x8000000) != 0
                        ? -(int) ((long) -viewSource[row][0] * projSource[0][1] >> 16)
                        : (int) ((long) viewSource[row][0] * projSource[0][1] >> 16)) + (((viewSource[row][1] ^ projSource[1][1]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][1] * projSource[1][1] >> 16)
                        : (int) ((long) viewSource[row][1] * projSource[1][1] >> 16)) + (((viewSource[row][2] ^ projSource[2][1]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][2] * projSource[2][1] >> 16)
                        : (int) ((long) viewSource[row][2] * projSource[2][1] >> 16)) + (((viewSource[row][3] ^ projSource[3][1]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][3] * projSource[3][1] >> 16)
                        : (int) ((long) viewSource[row][3] * projSource[3][1] >> 16));
                world[row][2] = (((viewSource[row][0] ^ projSource[0][2]) & 0x8000000) != 0
                        ? -(int) ((long) -viewSource[row][0] * projSource[0][2] >> 16)
                        : (int) ((long) viewSource[row][0] * projSource[0][2] >> 16)) + (((viewSource[row][1] ^ projSource[1][2]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][1] * projSource[1][2] >> 16)
                        : (int) ((long) viewSource[row][1] * projSource[1][2] >> 16)) + (((viewSource[row][2] ^ projSource[2][2]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][2] * projSource[2][2] >> 16)
                        : (int) ((long) viewSource[row][2] * projSource[2][2] >> 16)) + (((viewSource[row][3] ^ projSource[3][2]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][3] * projSource[3][2] >> 16)
                        : (int) ((long) viewSource[row][3] * projSource[3][2] >> 16));
                world[row][3] = (((viewSource[row][0] ^ projSource[0][3]) & 0x8000000) != 0
                        ? -(int) ((long) -viewSource[row][0] * projSource[0][3] >> 16)
                        : (int) ((long) viewSource[row][0] * projSource[0][3] >> 16)) + (((viewSource[row][1] ^ projSource[1][3]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][1] * projSource[1][3] >> 16)
                        : (int) ((long) viewSource[row][1] * projSource[1][3] >> 16)) + (((viewSource[row][2] ^ projSource[2][3]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][2] * projSource[2][3] >> 16)
                        : (int) ((long) viewSource[row][2] * projSource[2][3] >> 16)) + (((viewSource[row][3] ^ projSource[3][3]) & 0x8000000)
                        != 0 ? -(int) ((long) -viewSource[row][3] * projSource[3][3] >> 16)
                        : (int) ((long) viewSource[row][3] * projSource[3][3] >> 16));
            }
            Renderer3D.tempB[0] = viewSource[0][2];
            Renderer3D.tempB[1] = viewSource[1][2];
            Renderer3D.tempB[2] = viewSource[2][2];
            Renderer3D.tempA[0] = eye[0];
            Renderer3D.tempA[1] = eye[1];
            Renderer3D.tempA[2] = eye[2];
            // plane through the eye, facing along the view axis
            Plane plane = Renderer3D.auxCalc;
            int[] eyePoint = Renderer3D.tempA;
            int[] viewAxis = Renderer3D.tempB;
            plane.coeffs = viewAxis;
            plane.offset = (((eyePoint[0] ^ viewAxis[0]) & 0x8000000) != 0 ? -(int) ((long) -eyePoint[0] * viewAxis[0] >> 16)
                    : (int) ((long) eyePoint[0] * viewAxis[0] >> 16)) + (((eyePoint[1] ^ viewAxis[1]) & 0x8000000) != 0
                    ? -(int) ((long) -eyePoint[1] * viewAxis[1] >> 16) : (int) ((long) eyePoint[1] * viewAxis[1] >> 16)) + (((eyePoint[2]
                    ^ viewAxis[2]) & 0x8000000) != 0 ? -(int) ((long) -eyePoint[2] * viewAxis[2] >> 16)
                    : (int) ((long) eyePoint[2] * viewAxis[2] >> 16));
            int[][] cameraOut = Renderer3D.cameraMatrix;
            int[][] worldIn = Renderer3D.worldMatrix;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    cameraOut[row][col] = worldIn[row][col];
                }
            }
            Renderer3D.depthCalc.coeffs = Renderer3D.auxCalc.coeffs;
            Renderer3D.depthCalc.offset = Renderer3D.auxCalc.offset;
            int[] flat = Renderer3D.matrix;
            int[][] cameraIn = Renderer3D.cameraMatrix;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    flat[(row << 2) + col] = cameraIn[row][col];
                }
            }
            if (segment == 0) {
                VectorMath.normalize2D(dirStepsA, matrix[1]);
                Renderer3D.setViewport(0, offsetX, GameBase.screenWidth, GameBase.screenHeight);
            } else {
                VectorMath.normalize2D(dirStepsA, matrix[2]);
                Renderer3D.setViewport(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            }
            VectorMath.normalize2D(dirStepsB, matrices[segment][0]);
            for (int ball = 0; ball < PoolGame.ballCount; ball++) {
                if ((PoolGame.activeMask & 1 << ball) != 0 && PoolGame.isStripeBall(ball)) {
                    this.updateBallState(ball);
                }
            }
        }
    }

    private static int findNearestNode(int from, int[] direction, boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        int best = from;
        for (int i = 0; i < PoolGame.ballCount; i++) {
            if ((PoolGame.activeMask & 1 << i) != 0 && i != from) {
                tmpVec[0] = PoolGame.ballPos[i][0] - PoolGame.ballPos[from][0];
                tmpVec[1] = PoolGame.ballPos[i][1] - PoolGame.ballPos[from][1];
                int distance = VectorMath.normalize2D(tmpVec, tmpVec);
                int alignment = (((tmpVec[0] ^ direction[0]) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[0] * direction[0] >> 16)
                        : (int) ((long) tmpVec[0] * direction[0] >> 16)) + (((tmpVec[1] ^ direction[1]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[1] * direction[1] >> 16) : (int) ((long) tmpVec[1] * direction[1] >> 16));
                if (reverse) {
                    alignment = -alignment;
                }
                // only nodes within about 45 degrees of the direction
                if (alignment >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        return best;
    }

    private static void computeDirection(int[] out, int[] direction) {
        direction[0] = ballAimEnd[0] - ballAimStart[0];
        direction[1] = ballAimEnd[1] - ballAimStart[1];
        VectorMath.normalize2D(direction, direction);
        int alignment = (((direction[0] ^ ballOrder[0]) & 0x8000000) != 0 ? -(int) ((long) -direction[0] * ballOrder[0] >> 16)
                : (int) ((long) direction[0] * ballOrder[0] >> 16)) + (((direction[1] ^ ballOrder[1]) & 0x8000000) != 0
                ? -(int) ((long) -direction[1] * ballOrder[1] >> 16) : (int) ((long) direction[1] * ballOrder[1] >> 16));
        if (hitIndex != -1 && alignment > 16384) {
            int[] origin = ballAimStart;
            int nearest = 16777216;
            // nearest crossing of the aim line with the four table edges
            for (int edge = 0; edge < 4; edge++) {
                int distance;
                if ((distance = TrackMath.lineParam(TrackMath.cornerPoints[edge], TrackMath.normals[edge], origin, direction)) > 0 && distance < nearest) {
                    nearest = distance;
                    out[0] = origin[0] + (((direction[0] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -direction[0] * distance >> 16)
                            : (int) ((long) direction[0] * distance >> 16));
                    out[1] = origin[1] + (((direction[1] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -direction[1] * distance >> 16)
                            : (int) ((long) direction[1] * distance >> 16));
                }
            }
            return;
        }
        direction[0] = cueStart[0] - PoolGame.ballPos[0][0];
        direction[1] = cueStart[1] - PoolGame.ballPos[0][1];
        VectorMath.normalize2D(direction, direction);
        out[0] = cueStart[0];
        out[1] = cueStart[1];
    }

    private static int findClosestSegment(int[] point, int ignored1, int ignored2) {
        int bestDistance = Integer.MAX_VALUE;
        int best = 0;
        for (int segment = 1; segment < 14; segment++) {
            VectorMath.normalize2D(candidate, matrices[segment][2]);
            // segments 1 and 8 look from further ahead
            if (segment != 1 && segment != 8) {
                tmpVec[0] = matrices[segment][3][0] + (((candidate[0] ^ 0x19bf58) & 0x8000000) != 0 ? -(int) (-candidate[0] * 1687384L >> 16)
                        : (int) (candidate[0] * 1687384L >> 16));
                tmpVec[1] = matrices[segment][3][1] + (((candidate[1] ^ 0x19bf58) & 0x8000000) != 0 ? -(int) (-candidate[1] * 1687384L >> 16)
                        : (int) (candidate[1] * 1687384L >> 16));
            } else {
                tmpVec[0] = matrices[segment][3][0] + (((candidate[0] ^ 0x269f04) & 0x8000000) != 0 ? -(int) (-candidate[0] * 2531076L >> 16)
                        : (int) (candidate[0] * 2531076L >> 16));
                tmpVec[1] = matrices[segment][3][1] + (((candidate[1] ^ 0x269f04) & 0x8000000) != 0 ? -(int) (-candidate[1] * 2531076L >> 16)
                        : (int) (candidate[1] * 2531076L >> 16));
            }
            tmpVec[0] = point[0] - tmpVec[0];
            tmpVec[1] = point[1] - tmpVec[1];
            int distance;
            if ((distance = VectorMath.normalize(tmpVec, tmpVec)) < bestDistance) {
                bestDistance = distance;
                best = segment;
            }
        }
        return best;
    }

    private static void drawMeter(Graphics graphics, Rect rect) {
        if (SpriteGroup.clipDirty) {
            graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipDirty = false;
        }
        ColorUtil.setColor(graphics, 0);
        graphics.fillRect(rect.x - 3, rect.y, 3, rect.height);
        graphics.fillRect(rect.x + rect.width, rect.y, 3, rect.height);
        ColorUtil.setColor(graphics, 8618883);
        graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
        graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);
        barSprites[0].drawFrame(graphics, (GameBase.keyMask & 1) != 0 ? 1 : 0, rect.x - 3, rect.y - barSprites[0].getHeight2(0));
        barSprites[1].drawFrame(graphics, (GameBase.keyMask & 8) != 0 ? 1 : 0, rect.x - 3, rect.y + rect.height);
    }

    private void drawBarGraph(Graphics graphics) {
        this.meterRect.x = (short) lerp(aimTimer, -this.meterRect.width, GameBase.scaleXValue(4));
        this.meterRect.width = (short) (barSprites[0].getWidth2(0) - 6);
        drawMeter(graphics, this.meterRect);
        if (SpriteGroup.clipDirty) {
            graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipDirty = false;
        }
        int ratio = divideFixed(zoom, 28);
        int scaled = ratio * 28 + 64;
        int rounded = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        int level = rounded < 0 ? 0 : rounded > 28 ? 28 : rounded;
        for (int i = 0; i < 28; i++) {
            // position along the bar, 0..1 in 16.16 fixed point
            int position = (int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16) / 1769472L);
            int fillColor;
            int edgeColor;
            if (i < level) {
                if (position < 21845) {
                    fillColor = ColorUtil.blendColor(position * 3, 65280, 16776960);
                    edgeColor = ColorUtil.blendColor(position * 3, 32512, 8355584);
                } else {
                    fillColor = ColorUtil.blendColor((position - 21845) * 3 / 2, 16776960, 16711680);
                    edgeColor = ColorUtil.blendColor((position - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                fillColor = 4144959;
                edgeColor = 2039583;
            }
            ColorUtil.setColor(graphics, edgeColor);
            graphics.drawRect(this.meterRect.x, this.meterRect.y + (28 - i - 1) * this.laneHeight, this.meterRect.width - 1, this.laneHeight);
            ColorUtil.setColor(graphics, fillColor);
            graphics.fillRect(this.meterRect.x + 1, this.meterRect.y + (28 - i - 1) * this.laneHeight + 1, this.meterRect.width - 2, this.laneHeight - 1);
        }
    }

    private void drawSteeringGrid(Graphics graphics) {
        int cell = ballSpin.getWidth2(0) / 7;
        int originX = ballSpin.getWidth2(0) - cell >> 1;
        int originY = ballSpin.getHeight2(0) - cell >> 1;
        int slide = 0;
        if (controller.previousState == 8 && cameraMode == 1 || gameState != 2 && gameState != 3 && cameraMode == 2
                || controller.previousState == 1 && controller.state == 2 && cameraMode == 1
                || controller.state == 3 && gameState != 2 && cameraMode == 2) {
            slide = lerp(aimTimer, -ballSpin.getWidth2(0), 0);
        }
        ballSpin.drawFrame(graphics, 0, slide, 0);
        if (SpriteGroup.clipDirty) {
            graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipDirty = false;
        }
        int spinX = divideFixed(frameCounter, 3) << 2 < 0 ? -(-(divideFixed(frameCounter, 3) << 2) >> 16) : divideFixed(frameCounter, 3) << 2 >> 16;
        int spinY = -divideFixed(inningsCount, 3) << 2 < 0 ? -(-(-divideFixed(inningsCount, 3) << 2) >> 16) : -divideFixed(inningsCount, 3) << 2 >> 16;
        int markX = spinX < -3 ? -3 : spinX > 3 ? 3 : spinX;
        int markY = spinY < -3 ? -3 : spinY > 3 ? 3 : spinY;
        // diamond-shaped grid of cells, the selected one highlighted
        for (int row = -3; row < 4; row++) {
            for (int col = 0; col < 7 - ((row < 0 ? -row : row) << 1); col++) {
                int x = originX + col * cell - cell * (3 - (row < 0 ? -row : row)) + slide;
                int y = originY + row * cell;
                ColorUtil.setColor(graphics, markX == col - (3 - (row < 0 ? -row : row)) && markY == row ? 65280 : 6250335);
                graphics.fillRect(x, y, cell, cell);
                ColorUtil.setColor(graphics, 0);
                graphics.drawRect(x, y, cell, cell);
            }
        }
    }

    private static int lerp(int t, int from, int to) {
        int clamped = t < 0 ? 0 : t > 65536 ? 65536 : t;
        int range;
        return ((((range = to - from) ^ clamped) & 0x8000000) != 0 ? -(int) ((long) -range * clamped >> 16) : (int) ((long) range * clamped >> 16))
                + from;
    }
}
