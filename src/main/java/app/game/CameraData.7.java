package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraData
extends GameBase implements ScreenListener {
    public static PoolGame controller;
    public static boolean active = false;
    public static int selectedIndex = -1;
    public static int[] scores = new int[2];
    public static int barHeight2 = 64;
    public static int frameCounter = 0;
    public static int inningsCount = 0;
    public static int zoom = 0x8000;
    public static ImageSetLoader fontMedium;
    public static Image logoImage;
    private static SpriteGroup hudFrame;
    private static SpriteGroup hudBadge;
    public static BitmapFont font;
    public static BitmapFont altFont = null;
    public static int[][] breakStats = new int[3][6];
    public static String message = new String();
    public static int currentTurn = 1;
    public static boolean messagePending = false;
    private static Screen currentScreen = null;
    public static boolean dialogOpen = false;
    public static boolean highlighted = false;
    public static int shotCount = 0;
    public static int aimMode = 0;
    private static int savedWheelIndex = 1;
    private static int transitionPhase = 0;
    public static int breakCount = 0;
    public static int lastBall = -1;
    public static int cameraMode = 1;
    public static int aimTimer = 0;
    private static int leftHoldTicks = 0;
    private static int rightHoldTicks = 0;
    public static byte[] ballImageData;
    private static byte[] savedData;
    public static int[] dirStepsA = new int[2];
    public static int[] dirStepsB = new int[2];
    private static int[][][] matrices;
    private static int[] aimPoint;
    private static int[] aimDelta;
    private static int[] projected;
    private static int[] candidate;
    public static int[] ballAimStart;
    public static boolean dirty2;
    private static String lastTitle;
    private static String bottomText;
    private static int leftSoftKeyCode;
    private static int bottomTextColor;
    private static boolean leftChanged;
    private static boolean bottomTextFading;
    public static FlowLayout infoBubble;
    public static FlowLayout playerTwoWidget;
    private static int bubbleTimer;
    public static int bubbleValue;
    public static boolean networkMode;
    public static boolean showPointer;
    private static LevelData tutorial;
    public static SpriteGroup bubbleIcon;

    private static void drawCentered(Graphics graphics, BitmapFont bitmapFont, String string, int n) {
        short s = bitmapFont.measureWidth(string);
        bitmapFont.drawString(graphics, string, screenWidth - s >> 1, n, textAnchor);
    }

    private static void updateSoftKeys(int n) {
        String string = null;
        String string2 = null;
        switch (n) {
            case -1: {
                string2 = "CLOSE";
                bottomTextColor = 1;
                break;
            }
            case 9: {
                string = "VIEW";
                leftSoftKeyCode = 5;
                string2 = "MENU";
                bottomTextColor = 4;
                break;
            }
            case 12: {
                string = "OK";
                leftSoftKeyCode = 0;
                string2 = "REPLAY";
                bottomTextColor = 3;
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                string = "VIEW";
                leftSoftKeyCode = 5;
                if (controller.state > 1 || PoolGame.resumeFlag) {
                    string2 = "BACK";
                    bottomTextColor = 2;
                    break;
                }
                string2 = "MENU";
                bottomTextColor = 4;
                break;
            }
            case 4: {
                string2 = "MENU";
                bottomTextColor = 4;
                break;
            }
            case 13: 
            case 14: {
                string = "SELECT";
                leftSoftKeyCode = 0;
                string2 = "BACK";
                bottomTextColor = 2;
                break;
            }
            case 5: {
                string = "OK";
                leftSoftKeyCode = 0;
                if (PoolStarGame.gameMode != 4) {
                    string2 = "REPLAY";
                    bottomTextColor = 3;
                }
                break;
            }
            case 8: {
                string = "SHOOT";
                leftSoftKeyCode = 0;
                string2 = "MENU";
                bottomTextColor = 4;
                break;
            }
            case 6: {
                if ((PoolGame.turnMode == 3 || PoolGame.turnMode == 4) && PoolGame.lastWasPocket == 0) {
                    string2 = "MENU";
                    bottomTextColor = 4;
                    break;
                }
                string = "SKIP";
                leftSoftKeyCode = 6;
                string2 = "MENU";
                bottomTextColor = 4;
                break;
            }
            case 10: {
                string = "VIEW";
                leftSoftKeyCode = 5;
                string2 = "MENU";
                bottomTextColor = 4;
                break;
            }
            case 15: {
                string = "SKIP";
                leftSoftKeyCode = 6;
            }
        }
        if (string != null && !string.equals(lastTitle)) {
            leftChanged = true;
        }
        if (string2 != null && !string2.equals(bottomText)) {
            bottomTextFading = true;
        }
        lastTitle = string;
        bottomText = string2;
    }

    public final void paint(Graphics graphics) {
        if (controller.state == 6 && !PoolGame.firstShot) {
            renderFrame(graphics);
            if (highlighted) {
                hudFrame.drawFrame(graphics, 0, GameBase.scaleXValue(4), GameBase.scaleXValue(4));
            }
        } else {
            renderFrame(graphics);
        }
        if (dialogOpen) {
            PoolStarGame.drawDialogBackdrop(graphics, currentScreen);
            currentScreen.paint(graphics);
        }
    }

    // Rounds the product to a whole fixed-point unit before dividing back.
    public static int divideFixed(int n, int n2) {
        n *= n2;
        if (n < 0x8000) {
            n -= 0x8000;
        } else {
            n += 0x8000;
        }
        return (n < 0 ? -(-n & 0xFFFF0000) : n & 0xFFFF0000) / n2;
    }

    public final void keyPressed(int n) {
        try {
            if (GameMidlet.paused) {
                return;
            }
            super.keyPressed(n);
            if (dialogOpen) {
                if (n == -7) {
                    dialogOpen = false;
                    CameraData.updateSoftKeys(controller.state);
                    return;
                }
                currentScreen.keyPressed(keyMask, -1);
                keyMask = 0;
                return;
            }
            switch (controller.state) {
                case 17: {
                    if ((keyMask & 1) != 0) {
                        PoolGame.numPlayers = PoolGame.numPlayers + 1 < 2 ? 2 : PoolGame.numPlayers + 1 > 8 ? 8 : PoolGame.numPlayers + 1;
                    }
                    if ((keyMask & 8) == 0) break;
                    PoolGame.numPlayers = PoolGame.numPlayers - 1 < 2 ? 2 : PoolGame.numPlayers - 1 > 8 ? 8 : PoolGame.numPlayers - 1;
                    break;
                }
                case 15: {
                    if ((keyMask & 0x10) != 0) {
                        clearMessage();
                        setTargetBall(lastBall);
                    }
                    break;
                }
                case 6: {
                    if (n == -6 && (PoolGame.turnMode != 3 && PoolGame.turnMode != 4 || PoolGame.lastWasPocket != 0)) {
                        if (savedData != null) {
                            if (PoolGame.firstShot) {
                                setTargetBall(12);
                            } else {
                                controller.setState(5);
                            }
                            controller.loadState(savedData);
                        }
                        if (PoolStarGame.gameMode == 4) {
                            resetLevel();
                        }
                    }
                    if (n != -7) break;
                    goBack();
                    break;
                }
                case 9: {
                    if ((keyMask & 2) != 0) {
                        breakCount = findNearestNode(breakCount, dirStepsB, false);
                        break;
                    }
                    if ((keyMask & 4) != 0) {
                        breakCount = findNearestNode(breakCount, dirStepsB, true);
                        break;
                    }
                    if ((keyMask & 1) != 0) {
                        breakCount = findNearestNode(breakCount, dirStepsA, false);
                        break;
                    }
                    if ((keyMask & 8) == 0) break;
                    breakCount = findNearestNode(breakCount, dirStepsA, true);
                    break;
                }
                case 13: {
                    if ((keyMask & 2) != 0) {
                        PoolGame.targetBall = findNearestNode(PoolGame.targetBall, dirStepsB, false);
                        break;
                    }
                    if ((keyMask & 4) != 0) {
                        PoolGame.targetBall = findNearestNode(PoolGame.targetBall, dirStepsB, true);
                        break;
                    }
                    if ((keyMask & 1) != 0) {
                        PoolGame.targetBall = findNearestNode(PoolGame.targetBall, dirStepsA, false);
                        break;
                    }
                    if ((keyMask & 8) != 0) {
                        PoolGame.targetBall = findNearestNode(PoolGame.targetBall, dirStepsA, true);
                        break;
                    }
                    if ((keyMask & 16) != 0) {
                        setTargetBall(14);
                        break;
                    }
                    if (n != -7) break;
                    setTargetBall(3);
                    break;
                }
                case 5: {
                    if (n == -6) {
                        keyMask |= 0x10;
                    }
                    if (PoolStarGame.gameMode == 4 || n != -7) break;
                    this.advanceLevel();
                    break;
                }
                case 12: {
                    if (n == -6) {
                        keyMask |= 0x10;
                        return;
                    }
                    if (n != -7) break;
                    this.advanceLevel();
                    break;
                }
                case 8: {
                    if (n == -6 || (keyMask & 0x10) != 0) {
                        setTargetBall(controller.previousState);
                        return;
                    }
                    if (n != -7) break;
                    goBack();
                    return;
                }
                case 4: {
                    if (n != -7) break;
                    goBack();
                    return;
                }
                case 14: {
                    if ((keyMask & 2) != 0 && PoolGame.targetPocket % 2 != 0) {
                        PoolGame.targetPocket = PoolGame.targetPocket - 1 < 0 ? 0 : PoolGame.targetPocket - 1 > 4 ? 4 : PoolGame.targetPocket - 1;
                    }
                    if ((keyMask & 4) != 0 && PoolGame.targetPocket % 2 == 0) {
                        PoolGame.targetPocket = PoolGame.targetPocket + 1 < 1 ? 1 : PoolGame.targetPocket + 1 > 5 ? 5 : PoolGame.targetPocket + 1;
                    }
                    if ((keyMask & 1) != 0 && PoolGame.targetPocket > 1) {
                        PoolGame.targetPocket = PoolGame.targetPocket - 2 < 0 ? 0 : PoolGame.targetPocket - 2 > 3 ? 3 : PoolGame.targetPocket - 2;
                    }
                    if ((keyMask & 8) != 0 && PoolGame.targetPocket < 4) {
                        PoolGame.targetPocket = PoolGame.targetPocket + 2 < 2 ? 2 : PoolGame.targetPocket + 2 > 5 ? 5 : PoolGame.targetPocket + 2;
                    }
                    if ((keyMask & 0x10) != 0) {
                        PoolGame.resumeFlag = false;
                        ballImageData = controller.saveState();
                        setTargetBall(4);
                        break;
                    }
                    if (n != -7) break;
                    setTargetBall(13);
                    break;
                }
                case 1: {
                    if ((keyMask & 2) != 0) {
                        ++leftHoldTicks;
                    }
                    if ((keyMask & 4) != 0) {
                        ++rightHoldTicks;
                    }
                    if ((keyMask & 9) != 0) {
                        leftHoldTicks = 0;
                        rightHoldTicks = 0;
                    }
                    if (leftHoldTicks > 3 && rightHoldTicks > 3) {
                        showHelp();
                        PoolStarGame.musicOn = true;
                        controller.stateTicks = 0;
                        rightHoldTicks = 0;
                        leftHoldTicks = 0;
                    }
                }
                case 2: 
                case 3: {
                    if (n == -6) {
                        setTargetBall(8);
                        return;
                    }
                    if (n != -7) break;
                    if (controller.state == 1) {
                        if (PoolGame.resumeFlag) {
                            setTargetBall(10);
                            return;
                        }
                        goBack();
                        return;
                    }
                    if (controller.state > 1 && controller.state < 4) {
                        setTargetBall(controller.state - 1);
                    }
                    return;
                }
                case 10: {
                    if (n == -6) {
                        setTargetBall(8);
                        return;
                    }
                    if (n != -7) break;
                    goBack();
                    return;
                }
            }
            if (controller.state == 8 && cameraMode == 0) {
                if ((keyMask & 2) != 0 && transitionPhase == 1) {
                    ++aimMode;
                    while (aimMode < 1) {
                        aimMode += 14;
                    }
                    while (aimMode > 14) {
                        aimMode -= 14;
                    }
                }
                if ((keyMask & 4) != 0 && transitionPhase == 1) {
                    --aimMode;
                    while (aimMode < 1) {
                        aimMode += 14;
                    }
                    while (aimMode > 14) {
                        aimMode -= 14;
                    }
                }
                if ((keyMask & 1) != 0 && transitionPhase == 1) {
                    transitionPhase = 0;
                    savedWheelIndex = aimMode;
                    aimMode = 0;
                    if (PoolStarGame.musicOn) {
                        controller.stateTicks = 0;
                        showHelp();
                    }
                }
                if ((keyMask & 8) != 0) {
                    if (transitionPhase == 0) {
                        ++transitionPhase;
                        aimMode = savedWheelIndex;
                        if (PoolStarGame.musicOn) {
                            controller.stateTicks = 0;
                            showHelp();
                        }
                    } else if (transitionPhase == 1) {
                        int n2 = 65536;
                        int n3 = 0;
                        computeDirection(aimPoint, aimDelta);
                        // Choose the in-range candidate with the smallest projection onto its direction.
                        for (int i = 1; i < 14; ++i) {
                            VectorMath.normalize2D(projected, matrices[i][2]);
                            if (i == 1 || i == 8) {
                                candidate[0] = matrices[i][3][0] + (((projected[0] ^ 0xCDFAC) & 0x8000000) != 0 ? -(int)(843692 * (long)(-projected[0]) >> 16) : (int)(843692 * (long)projected[0] >> 16));
                                candidate[1] = matrices[i][3][1] + (((projected[1] ^ 0xCDFAC) & 0x8000000) != 0 ? -(int)(843692 * (long)(-projected[1]) >> 16) : (int)(843692 * (long)projected[1] >> 16));
                                int n4 = aimPoint[0] - candidate[0];
                                if (n4 < 0) {
                                    n4 = -n4;
                                }
                                if (n4 > 786432) continue;
                            } else {
                                candidate[0] = matrices[i][3][0] + (((projected[0] ^ 0xCDFAC) & 0x8000000) != 0 ? -(int)(843692 * (long)(-projected[0]) >> 16) : (int)(843692 * (long)projected[0] >> 16));
                                candidate[1] = matrices[i][3][1] + (((projected[1] ^ 0xCDFAC) & 0x8000000) != 0 ? -(int)(843692 * (long)(-projected[1]) >> 16) : (int)(843692 * (long)projected[1] >> 16));
                            }
                            aimDelta[0] = candidate[0] - ballAimStart[0];
                            aimDelta[1] = candidate[1] - ballAimStart[1];
                            VectorMath.normalize2D(aimDelta, aimDelta);
                            int n5 = ((aimDelta[0] ^ projected[0]) & 0x8000000) != 0 ? -(int)(-aimDelta[0] * (long)projected[0] >> 16) : (int)(aimDelta[0] * (long)projected[0] >> 16);
                            n5 += ((aimDelta[1] ^ projected[1]) & 0x8000000) != 0 ? -(int)(-aimDelta[1] * (long)projected[1] >> 16) : (int)(aimDelta[1] * (long)projected[1] >> 16);
                            int n6 = aimPoint[0] - candidate[0] < 0 ? -(aimPoint[0] - candidate[0]) : aimPoint[0] - candidate[0];
                            int n7 = aimPoint[1] - candidate[1] < 0 ? -(aimPoint[1] - candidate[1]) : aimPoint[1] - candidate[1];
                            if (n6 >= 843692 || n7 >= 1585471 || n5 >= n2) continue;
                            n2 = n5;
                            n3 = i;
                        }
                        if (n3 != 0) {
                            aimMode = n3;
                        }
                    }
                }
            }
            if (cameraMode == 0) {
                if (controller.state == 1) {
                    if ((keyMask & 8) != 0 && shotCount > 0) {
                        --shotCount;
                    }
                    if ((keyMask & 1) != 0 && shotCount < 2) {
                        ++shotCount;
                    }
                }
                if (controller.state == 2) {
                    if ((keyMask & 8) != 0) {
                        inningsCount -= 11946;
                    }
                    if ((keyMask & 1) != 0) {
                        inningsCount += 11946;
                    }
                    if ((keyMask & 2) != 0) {
                        frameCounter -= 11946;
                    }
                    if ((keyMask & 4) != 0) {
                        frameCounter += 11946;
                    }
                }
                if (controller.state == 3) {
                    if ((keyMask & 8) != 0) {
                        zoom -= 512;
                    }
                    if ((keyMask & 1) != 0) {
                        zoom += 512;
                    }
                }
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void keyReleased(int n) {
        try {
            super.keyReleased(n);
            if (cameraMode != 0) {
                return;
            }
            if (controller.state == 2) {
                if (((keyMask ^ lastKeyMask) & lastKeyMask & 8) != 0) {
                    inningsCount = CameraData.divideFixed(inningsCount, 3);
                    dirty2 = false;
                }
                if (((keyMask ^ lastKeyMask) & lastKeyMask & 1) != 0) {
                    inningsCount = CameraData.divideFixed(inningsCount, 3);
                    dirty2 = false;
                }
                if (((keyMask ^ lastKeyMask) & lastKeyMask & 2) != 0) {
                    frameCounter = CameraData.divideFixed(frameCounter, 3);
                    dirty2 = false;
                }
                if (((keyMask ^ lastKeyMask) & lastKeyMask & 4) != 0) {
                    frameCounter = CameraData.divideFixed(frameCounter, 3);
                    dirty2 = false;
                }
            }
            if (controller.state == 3 && ((keyMask ^ lastKeyMask) & lastKeyMask & 9) != 0) {
                zoom = CameraData.divideFixed(zoom, 28);
                dirty2 = false;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static void initPanel(LevelData LevelData2, SpriteGroup SpriteGroup2, SpriteGroup SpriteGroup3, int n, int n2, int n3, int n4) {
        tutorial = LevelData2;
        bubbleIcon = SpriteGroup2;
        networkMode = false;
        showPointer = false;
        bubbleValue = n3;
        bubbleTimer = n;
        hudBadge = SpriteGroup3;
    }

    public static void showBubble(String string, int n, int n2) {
        infoBubble.clear();
        infoBubble.setText(altFont, string.toUpperCase());
        infoBubble.hide();
        networkMode = true;
        bubbleTimer = n;
    }

    public static void drawBubbles(Graphics graphics) {
        int n = screenHeight >> 1;
        int n2 = GameBase.scaleXValue(4);
        int n3 = screenWidth - bubbleIcon.getWidth2(0) - 3 - GameBase.scaleXValue(4);
        int n4 = GameBase.scaleXValue(4);
        int n5 = screenWidth - infoBubble.bounds.width - GameBase.scaleXValue(4);
        int n6 = n - bubbleIcon.getHeight2(0) * 3 / 2;
        int n7 = n + screenHeight / 6;
        if (networkMode) {
            BorderedItem.drawBorderedItem(graphics, bubbleIcon, bubbleTimer, n2, n6, null);
            infoBubble.bounds.x = (short)n5;
            infoBubble.bounds.y = (short)(n6 + (bubbleIcon.getHeight2(0) << 1) / 3 - infoBubble.viewport.height);
            infoBubble.bounds.y = infoBubble.bounds.y > 0 ? infoBubble.bounds.y : (short)0;
            CameraData.drawBubble(graphics, infoBubble, 5596375, false);
        }
        if (showPointer) {
            BorderedItem.drawBorderedItem(graphics, bubbleIcon, bubbleValue, n3, n7, null);
            playerTwoWidget.bounds.x = (short)n4;
            playerTwoWidget.bounds.y = (short)(n7 + (bubbleIcon.getHeight2(0) << 1) / 3 - playerTwoWidget.viewport.height);
            playerTwoWidget.bounds.y = (short)(playerTwoWidget.bounds.y > n ? (int)playerTwoWidget.bounds.y : n);
            CameraData.drawBubble(graphics, playerTwoWidget, 14121034, true);
            int n8 = GameBase.scaleXValue(8);
            if (tutorial != null && tutorial.groupCount > 1) {
                int n9 = playerTwoWidget.bounds.x + playerTwoWidget.viewport.x + playerTwoWidget.bounds.width / 2;
                int n10 = playerTwoWidget.bounds.y + playerTwoWidget.viewport.y - n8;
                CameraData.drawTriangle(graphics, n9 - n8 / 2, n10, n9 + n8 / 2, n10, n9, n10 - n8, highlighted ? 16776960 : 12566272);
                int n11 = playerTwoWidget.bounds.x + playerTwoWidget.viewport.x + playerTwoWidget.bounds.width / 2;
                int n12 = playerTwoWidget.bounds.y + playerTwoWidget.viewport.y + playerTwoWidget.viewport.height + n8;
                CameraData.drawTriangle(graphics, n11 - n8 / 2, n12, n11 + n8 / 2, n12, n11, n12 + n8, highlighted ? 16776960 : 12566272);
            }
        }
    }

    static void drawBubble(Graphics graphics, FlowLayout FlowLayout2, int n, boolean bl) {
        if (SpriteGroup.clipReset) {
            graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            SpriteGroup.clipReset = false;
        }
        graphics.setColor(n);
        graphics.fillRoundRect(FlowLayout2.bounds.x + FlowLayout2.viewport.x - 2, FlowLayout2.bounds.y + FlowLayout2.viewport.y - 2, FlowLayout2.viewport.width + 2, FlowLayout2.viewport.height + 6, 16, 16);
        graphics.setColor(0);
        graphics.drawRoundRect(FlowLayout2.bounds.x + FlowLayout2.viewport.x - 2, FlowLayout2.bounds.y + FlowLayout2.viewport.y - 2, FlowLayout2.viewport.width + 2, FlowLayout2.viewport.height + 6, 16, 16);
        int n2 = FlowLayout2.bounds.x + FlowLayout2.viewport.x + FlowLayout2.viewport.width;
        short n3 = FlowLayout2.bounds.x;
        int n4 = FlowLayout2.bounds.y + FlowLayout2.viewport.y + FlowLayout2.viewport.height + 5;
        if (hudBadge != null) {
            if (bl) {
                hudBadge.drawFrame(graphics, 0, n2 - (hudBadge.getWidth2(0) >> 1), n4 - hudBadge.getHeight2(0));
            } else {
                hudBadge.drawFrame(graphics, 1, n3 - (hudBadge.getWidth2(1) >> 1), n4 - hudBadge.getHeight2(1));
            }
        }
        FlowLayout2.paint(graphics);
    }

    private static void clearMessage() {
        message = "";
        messagePending = false;
    }

    public static boolean hasMessage() {
        if (message.length() > 0) {
            return true;
        }
        return false;
    }
}
