package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraData
  extends GameBase
  implements ScreenListener
{
  public static PoolGame controller;
  public static boolean commentaryEnabled = false;
  public static boolean gameStarted = false;
  public static int ruleSet = 0;
  public static int pendingSelection = -1;
  public static int[] scores = new int[2];
  public static int currentPlayer2 = 1;
  public static int aimSpeed = 64;
  public static int menuIndex = 0;
  public static int zoom = 32768;
  public static MediaAsset firstMedia;
  public static MediaAsset secondMedia;
  public static MediaAsset thirdMedia;
  public static Image backgroundImage;
  public static Image logoImage;
  private static Sprite[] ballSprites = new Sprite[9];
  private static Sprite[] ballShadows;
  private static Sprite ballShadow;
  private static Sprite aimSprite;
  private static Sprite ballSpin;
  public static BitmapFont font;
  public static BitmapFont largeFont = null;
  private static String[] ballColourLabels = {"WHITE", "YELLOW", "BLUE", "RED", "PURPLE", "ORANGE", "GREEN", "WINE", "BLACK"};
  public static String[] statLabels = {"SHOTS TAKEN", "POTS MADE", "GAMES PLAYED", "GAMES WON", "LONGEST RUN", "BEST BREAK"};
  public static int[][] breakStats = new int[3][6];
  private static int[][] cueTips = new int[2][3];
  public static int difficulty = 1;
  public static boolean soundOn = false;
  public static int[] cornerOffsets = new int[4];
  public static Animator mainAnimator = new Animator();
  public static boolean dialogOpen = false;
  public static InfoPanel foulPanel;
  public static Animator overlayAnimator = new Animator();
  public static boolean highlighted = false;
  public static int aimMode = 0;
  public static boolean firstRun = true;
  private static int arrowMode = 0;
  public static int breakCount = 0;
  public static int lastPocket = -1;
  public static int lastBall = -1;
  public static String statusText;
  private static int overlayTop;
  private static int overlayHeight;
  public static int gameState = -1;
  public static int cameraMode = 1;
  public static int frameTick = 0;
  public static int aimTimer = 0;
  public static int offsetX;
  public static int scrollMax;
  public static int centerOffset;
  private static int[][][] matrices;
  private static int[] viewFlags;
  private static int[] aimPoint;
  private static int[] aimDelta;
  private int markerSize = scaleXValue(10);
  private static String hintText;
  private static int hintY;
  private static int animTime;
  private int bottomRowY;
  private static int nextWidth;
  private static int holdTime;
  private static int powerLevel;
  private static int lastTargetBall;
  public static String[] playerLabels;
  private static String scoreText;
  public static int[] labelIds;
  private static int scoreTextWidth;
  private static Rect textRect;
  public static int[] cueStart;
  public static int[] cueEnd;
  public static int[] cueTarget;
  public static int[] ballAimStart;
  public static int[] ballAimEnd;
  public static int[] ballAimTarget;
  public static int hitIndex;
  public static boolean dirty2;
  public static int[] ballOrder;
  private static int[] camVector;
  private static int[] projectedOffset;
  private static int[][] projectedPoints;
  private static int[][] shapeA;
  private static final short[] faceIndexA;
  private static final short[] faceIndexB;
  private static final short[] faceIndexC;
  private static int[][] shapeB;
  private static final short[] faceIndexE;
  private static final short[] faceIndexD;
  private static final int[] tiltAngles;
  private static int[] tmpPoint;
  private static int[] tmpVector;
  private static final int[][] tableLines;
  private static int[][] cushionShapes;
  private static int[][] cueTransformed;
  private static int[][] ballPositions;
  private static int[] drawOrder;
  private static int visibleMask;
  private static int[] ballAnimFrames;
  private static int[] stripeTransforms;
  public static boolean needsRedraw;
  private static int[] aimBounds;
  private static String lastTitle;
  private static String bottomText;
  private static int leftSoftKeyCode;
  private static int bottomTextColor;
  private static boolean leftChanged;
  private static boolean bottomTextFading;
  private static int textAlpha;

  private void renderFrame(Graphics g) {
    applyCamera(aimMode);
    if(!dialogOpen && aimMode == 0) {
      try {
        if(PoolGame.turnMode == 1)
          updateCamera(PoolGame.ballPos[breakCount]);
        else if(controller.state == 13) {
          updateCamera(PoolGame.ballPos[PoolGame.targetBall]);
        } else if(controller.state == 14) {
          updateCamera(TrackMath.pitPoints[PoolGame.targetPocket]);
        } else if(controller.state < 4) {
          if(dirty2) {
            computeDirection(aimPoint, aimDelta);

            if(hitIndex > 0) {
              aimPoint[1] = aimPoint[1] < PoolGame.ballPos[hitIndex][1] - 1687384 ? PoolGame.ballPos[hitIndex][1] - 1687384 : (aimPoint[1] > PoolGame.ballPos[hitIndex][1] + 1687384 ? PoolGame.ballPos[hitIndex][1] + 1687384 : aimPoint[1]);
            }

            updateCamera(aimPoint);
          }
        } else if(controller.state != 8) {
          int target = controller.pickTarget();
          updateCamera(PoolGame.ballPos[target]);
        }
      } catch(Exception e) {
        offsetX = 0;
        needsRedraw = true;
        e.printStackTrace();
      }
    }

    if(Sprite.clipReset) {
      g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
      Sprite.clipReset = false;
    }

    int mirror;
    if(aimMode != 0) {
      mirror = viewFlags[aimMode] == 1 ? 2 : 0;
      if(backgroundImage != null) {
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), mirror, 0, 0, 20);
      } else {
        ColorUtil.setColor(g, 0x0);
        g.fillRect(0, 0, screenWidth, screenHeight - overlayHeight);
      }

      if(logoImage != null) {
        try {
          g.drawRegion(logoImage, 0, 0, screenWidth, overlayHeight, mirror, 0, overlayTop, 20);
        } catch(Exception e) {}
      }
    } else if(logoImage != null) {
      mirror = -scrollMax + offsetX + centerOffset;
      g.drawImage(logoImage, 0, mirror, 20);

      if(mirror + overlayHeight < screenHeight) {
        ColorUtil.setColor(g, 0x0);
        g.fillRect(0, mirror + overlayHeight, screenWidth, screenHeight);
      }
    }

    drawCushions(g, tableLines, 0, tableLines.length);
    if(PoolGame.isSolidsMode())
      drawCushions(g, cushionShapes, 0, cushionShapes.length);

    tmpVector[0] = 0;
    tmpVector[1] = 1585471;
    tmpVector[2] = 0;
    Renderer3D.projectVertex(cueTransformed[0], tmpVector);
    int cueX = (cueTransformed[0][0] < 0 ? -(-cueTransformed[0][0] >> 16) : cueTransformed[0][0] >> 16);
    int cueY = (cueTransformed[0][1] < 0 ? -(-cueTransformed[0][1] >> 16) : cueTransformed[0][1] >> 16);

    ColorUtil.setColor(g, 0x9D90D6);
    g.drawLine(cueX - 1, cueY, cueX + 1, cueY);
    g.drawLine(cueX, cueY - 1, cueX, cueY + 1);

    ColorUtil.setColor(g, 0xE3F4D8);
    g.drawLine(cueX, cueY, cueX, cueY);

    if(PoolGame.turnMode == 4
        && PoolGame.pocketRadius > 0
        && (controller.state == 5 || controller.state == 12)) {
      int dist = FixedMath2.sqrt((int) ((long) (PoolGame.savedPos[0] - PoolGame.ballPos[0][0]) * (PoolGame.savedPos[0] - PoolGame.ballPos[0][0]) >> 16) + (int) ((long) (PoolGame.savedPos[1] - PoolGame.ballPos[0][1]) * (PoolGame.savedPos[1] - PoolGame.ballPos[0][1]) >> 16));
      int col = dist < PoolGame.pocketRadius ? 65280 : 16711680;
      drawCircle(g, PoolGame.savedPos[0], PoolGame.savedPos[1], 81920, PoolGame.pocketRadius, col);
    }

    if(needsRedraw)
      visibleMask = 0;

    int visibleCount = 0;
    for(int i = 0; i < PoolGame.ballCount; i++) {
      if(needsRedraw)
        drawOrder[i] = i;

      if((PoolGame.activeMask & 1 << i) != 0) {
        if(needsRedraw || (PoolGame.pendingMask & 1 << i) != 0) {
          ballPositions[i][2] = 16777216;
          visibleMask &= ~(1 << i);
          Renderer3D.projectVertex(ballPositions[i], PoolGame.ballPos[i]);
          visibleMask |= 1 << i;
          visibleCount++;
          if(aimMode == 0) {
            ballPositions[i][2] = 50462;
          } else if(PoolGame.ballPos[i][2] < 0) {
            int dx = PoolGame.ballPos[i][0] - matrices[aimMode][3][0];
            dx = dx < 0 ? -dx : dx;
            int dy = PoolGame.ballPos[i][1] - matrices[aimMode][3][1];
            dy = dy < 0 ? -dy : dy;

            int maxDist = dx > dy ? dx : dy;

            if(maxDist > 2359296) {
              visibleMask &= ~(1 << i);
              visibleCount--;
            }
          }
        }
      } else {
        ballPositions[i][2] = 16777216;
        visibleMask &= ~(1 << i);
      }
    }

    if(aimMode == 0) {
      tmpPoint[0] = TrackMath.cornerPoints[0][0];
      tmpPoint[1] = TrackMath.cornerPoints[0][1];
      tmpPoint[2] = 81920;
      Renderer3D.projectVertex(cueTransformed[0], tmpPoint);
      tmpPoint[0] = TrackMath.cornerPoints[1][0];
      tmpPoint[1] = TrackMath.cornerPoints[1][1];
      tmpPoint[2] = 81920;
      Renderer3D.projectVertex(cueTransformed[1], tmpPoint);
      aimBounds[0] = (cueTransformed[0][0] < 0 ? -(-cueTransformed[0][0] >> 16) : cueTransformed[0][0] >> 16) - 2;
      aimBounds[1] = (cueTransformed[1][1] < 0 ? -(-cueTransformed[1][1] >> 16) : cueTransformed[1][1] >> 16) - 2;
      aimBounds[2] = (cueTransformed[1][0] - cueTransformed[0][0] < 0 ? -(-(cueTransformed[1][0] - cueTransformed[0][0]) >> 16) : cueTransformed[1][0] - cueTransformed[0][0] >> 16) + 4;
      aimBounds[3] = (cueTransformed[0][1] - cueTransformed[1][1] < 0 ? -(-(cueTransformed[0][1] - cueTransformed[1][1]) >> 16) : cueTransformed[0][1] - cueTransformed[1][1] >> 16) + 4;
    } else if(needsRedraw || visibleCount > 0) {
      // depth-sort the balls so the farthest ones are drawn first
      int[] order = drawOrder;
      int[][] depth = ballPositions;
      int low = 0;
      int high = PoolGame.ballCount - 1;

      while(low < high) {
        int end = high;
        int start = low;
        low = order.length;

        for(int i = start; i < end; i++) {
          if(depth[order[i]][2] < depth[order[i + 1]][2]) {
            int tmp = order[i];
            order[i] = order[i + 1];
            order[i + 1] = tmp;

            if(i < low) {
              if((low = i - 1) < 0)
                low = 0;
            } else if(i > high) {
              high = i + 1;
            }
          }
        }
      }

      needsRedraw = false;
    }

    if(ballShadow != null) {
      for(int i = 0; i < PoolGame.ballCount; i++) {
        int k;
        if(aimMode == 0) k = i;
        else k = drawOrder[i];

        if((visibleMask & 1 << k) != 0) {
          int cx = ballPositions[k][0] < 0 ? -(-ballPositions[k][0] >> 16) : ballPositions[k][0] >> 16;
          int cy = ballPositions[k][1] < 0 ? -(-ballPositions[k][1] >> 16) : ballPositions[k][1] >> 16;

          int frameVal2;
          int frame2;

          if(aimMode != 0) {
            if(PoolGame.ballPos[k][2] == 81920) {
              frameVal2 = ballPositions[k][2] * ballShadow.frameCount;
              frame2 = frameVal2 < 0 ? -(-frameVal2 >> 16) : frameVal2 >> 16;

              if(frame2 < 0)
                frame2 = 0;
              else if(frame2 > ballShadow.frameCount - 1)
                frame2 = ballShadow.frameCount - 1;
              frame2 = ballShadow.frameCount - 1 - frame2;

              int x2 = cx - (ballShadow.getWidth2(frame2) >> 1);
              int y2 = cy + (ballSprites[0].getHeight2(frame2) - ballShadow.getHeight2(frame2) >> 1);

              ballShadow.drawFrame(g, frame2, x2, y2);
            }
          } else {
            int offsetX = (PoolGame.ballPos[k][0] < 0 ? -(-PoolGame.ballPos[k][0] >> 16) : PoolGame.ballPos[k][0] >> 16) / 12;
            int offsetY = (PoolGame.ballPos[k][1] < 0 ? -(-PoolGame.ballPos[k][1] >> 16) : PoolGame.ballPos[k][1] >> 16) / 18;
            offsetY = -offsetY;

            aimSprite.drawFrameClipped(g, 0, cx + (offsetX - (aimSprite.getWidth2(0) >> 1)), cy + (offsetY - (aimSprite.getHeight2(0) >> 1)), aimBounds);
          }
        }
      }
    }

    for(int i = 0; i < PoolGame.ballCount; i++) {
      int k;
      if(aimMode == 0) k = i;
      else k = drawOrder[i];

      if((visibleMask & 1 << k) != 0) {
        int j = PoolGame.ballGroup(k, ruleSet);
        int cx = ballPositions[k][0] < 0 ? -(-ballPositions[k][0] >> 16) : ballPositions[k][0] >> 16;
        int cy = ballPositions[k][1] < 0 ? -(-ballPositions[k][1] >> 16) : ballPositions[k][1] >> 16;

        int frameVal = ballPositions[k][2] * ballSprites[j].frameCount;
        int frame = frameVal < 0 ? -(-frameVal >> 16) : frameVal >> 16;

        if(frame < 0) frame = 0;
        else if(frame > ballSprites[j].frameCount - 1) frame = ballSprites[j].frameCount - 1;

        frame = ballSprites[j].frameCount - 1 - frame;

        try {
          short width = ballSprites[j].getWidth2(frame);
          short height = ballSprites[j].getHeight2(frame);

          ballSprites[j].drawFrame(g, frame, cx - (width >> 1), cy - (height >> 1));

          if(PoolGame.isStripeBall(k)) {
            if((PoolGame.pendingMask & 1 << k) != 0)
              updateBallState(k);

            int stripeFrame = ballAnimFrames[k];
            if(stripeFrame < 0)
              stripeFrame = 0;
            else if(stripeFrame > ballShadows[frame].frameCount - 1)
              stripeFrame = ballShadows[frame].frameCount - 1;

            Sprite stripe = ballShadows[frame];
            int sx = cx - (ballShadows[frame].getWidth2(stripeFrame) >> 1);
            int sy = cy - (ballShadows[frame].getHeight2(stripeFrame) >> 1);
            int transform = stripeTransforms[k];

            // stripe overlay drawn with its own rotation, only when on screen
            try {
              if(stripe.getImage(stripeFrame) != null
                  && (sx + stripe.getWidth2(stripeFrame) > viewRect.x && sx - viewRect.x < screenWidth
                  && sy + stripe.getHeight2(stripeFrame) > viewRect.y && sy - viewRect.y < screenHeight)) {
                if(Sprite.clipReset) {
                  g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                  Sprite.clipReset = false;
                }

                int regionWidth = (stripe.getFrameX(stripeFrame) + stripe.getWidth2(stripeFrame) < stripe.getImage(stripeFrame).getWidth() ? stripe.getFrameX(stripeFrame) + stripe.getWidth2(stripeFrame) : stripe.getImage(stripeFrame).getWidth()) - stripe.getFrameX(stripeFrame);
                int regionHeight = (stripe.getFrameY(stripeFrame) + stripe.getHeight2(stripeFrame) < stripe.getImage(stripeFrame).getHeight() ? stripe.getFrameY(stripeFrame) + stripe.getHeight2(stripeFrame) : stripe.getImage(stripeFrame).getHeight()) - stripe.getFrameY(stripeFrame);
                g.drawRegion(stripe.getImage(stripeFrame), stripe.getFrameX(stripeFrame), stripe.getFrameY(stripeFrame), regionWidth, regionHeight, transform, sx, sy, 20);
              }
            } catch(Exception e) {}
          }
        } catch(Exception e) {}
      }
    }

    if(controller.state <= 6 && controller.state != 5) {
      camVector[0] = -ballOrder[0];
      camVector[1] = -ballOrder[1];
      camVector[2] = 0;

      // 16.16 fixed-point products below keep the sign apart from the multiplication
      projectedOffset[0] = ((((camVector[1] ^ matrices[aimMode][2][2]) & 0x8000000) != 0 ? -(int) ((long) -camVector[1] * matrices[aimMode][2][2] >> 16) : (int) ((long) camVector[1] * matrices[aimMode][2][2] >> 16)))
          - ((((camVector[2] ^ matrices[aimMode][2][1]) & 0x8000000) != 0 ? -(int) ((long) -camVector[2] * matrices[aimMode][2][1] >> 16) : (int) ((long) camVector[2] * matrices[aimMode][2][1] >> 16)));
      projectedOffset[1] = ((((camVector[2] ^ matrices[aimMode][2][0]) & 0x8000000) != 0 ? -(int) ((long) -camVector[2] * matrices[aimMode][2][0] >> 16) : (int) ((long) camVector[2] * matrices[aimMode][2][0] >> 16)))
          - ((((camVector[0] ^ matrices[aimMode][2][2]) & 0x8000000) != 0 ? -(int) ((long) -camVector[0] * matrices[aimMode][2][2] >> 16) : (int) ((long) camVector[0] * matrices[aimMode][2][2] >> 16)));
      projectedOffset[2] = ((((camVector[0] ^ matrices[aimMode][2][1]) & 0x8000000) != 0 ? -(int) ((long) -camVector[0] * matrices[aimMode][2][1] >> 16) : (int) ((long) camVector[0] * matrices[aimMode][2][1] >> 16)))
          - ((((camVector[1] ^ matrices[aimMode][2][0]) & 0x8000000) != 0 ? -(int) ((long) -camVector[1] * matrices[aimMode][2][0] >> 16) : (int) ((long) camVector[1] * matrices[aimMode][2][0] >> 16)));

      int zScale = 786432 + zoom * 12 + 81920;

      boolean allowMovement = true;

      // cue pull-back and strike animation
      if(controller.state == 4 || controller.state == 6) {
        if(controller.stateTicks < PoolGame.maxSpeed) {
          int ticks = controller.stateTicks < 0 ? 0 : (controller.stateTicks > PoolGame.maxSpeed ? PoolGame.maxSpeed : controller.stateTicks);
          int val = (int) (((long) ticks << 16) / PoolGame.maxSpeed);
          int angle = ((val ^ 0x800000) & 0x8000000) != 0 ? -(int) (-val * 8388608L >> 16) : (int) (val * 8388608L >> 16);
          int mult = 65536 - FixedMath2.cosLookup(angle);

          if(angle > 4194304) {
            mult <<= 1;
          }

          int adjust = 65536 - mult;
          zScale += ((adjust ^ zScale) & 0x8000000) != 0 ? -(int) ((long) -adjust * zScale >> 16) : (int) ((long) adjust * zScale >> 16);
        } else if(controller.stateTicks < PoolGame.maxSpeed << 1) {
          zScale -= zScale;
        } else if(controller.stateTicks < PoolGame.maxSpeed * 3) {
          int d = PoolGame.maxSpeed << 1;

          int c = controller.stateTicks - d < 0 ? 0 : (controller.stateTicks - d > PoolGame.maxSpeed ? PoolGame.maxSpeed : controller.stateTicks - d);
          c = (int) (((long) c << 16) / PoolGame.maxSpeed);
          int cosVal = FixedMath2.cosLookup(((c ^ 0x400000) & 0x8000000) != 0 ? -(int) (-c * 4194304L >> 16) : (int) (c * 4194304L >> 16));

          zScale += (((cosVal ^ 0x600000) & 0x8000000) != 0 ? -(int) (-cosVal * 6291456L >> 16) : (int) (cosVal * 6291456L >> 16)) - zScale;
        } else {
          allowMovement = false;
        }
      }

      if(allowMovement) {
        cueTips[0][0] = PoolGame.tableOrigin[0] + (((camVector[0] ^ zScale) & 0x8000000) != 0 ? -(int) ((long) -camVector[0] * zScale >> 16) : (int) ((long) camVector[0] * zScale >> 16));
        cueTips[0][1] = PoolGame.tableOrigin[1] + (((camVector[1] ^ zScale) & 0x8000000) != 0 ? -(int) ((long) -camVector[1] * zScale >> 16) : (int) ((long) camVector[1] * zScale >> 16));
        cueTips[0][2] = PoolGame.tableOrigin[2] + (((camVector[2] ^ zScale) & 0x8000000) != 0 ? -(int) ((long) -camVector[2] * zScale >> 16) : (int) ((long) camVector[2] * zScale >> 16));
        cueTips[1][0] = PoolGame.tableOrigin[0] + (((camVector[0] ^ (zScale + 3932160)) & 0x8000000) != 0 ? -(int) ((long) -camVector[0] * (zScale + 3932160) >> 16) : (int) ((long) camVector[0] * (zScale + 3932160) >> 16));
        cueTips[1][1] = PoolGame.tableOrigin[1] + (((camVector[1] ^ (zScale + 3932160)) & 0x8000000) != 0 ? -(int) ((long) -camVector[1] * (zScale + 3932160) >> 16) : (int) ((long) camVector[1] * (zScale + 3932160) >> 16));
        cueTips[1][2] = PoolGame.tableOrigin[2] + (((camVector[2] ^ (zScale + 3932160)) & 0x8000000) != 0 ? -(int) ((long) -camVector[2] * (zScale + 3932160) >> 16) : (int) ((long) camVector[2] * (zScale + 3932160) >> 16));
        projectedPoints[0][0] = cueTips[0][0];
        projectedPoints[0][1] = cueTips[0][1];
        projectedPoints[0][2] = cueTips[0][2];
        projectedPoints[3][0] = cueTips[1][0];
        projectedPoints[3][1] = cueTips[1][1];
        projectedPoints[3][2] = cueTips[1][2];
        projectedPoints[1][0] = PoolGame.tableOrigin[0] + (((camVector[0] ^ (zScale + 2752512)) & 0x8000000) != 0 ? -(int) ((long) -camVector[0] * (zScale + 2752512) >> 16) : (int) ((long) camVector[0] * (zScale + 2752512) >> 16));
        projectedPoints[1][1] = PoolGame.tableOrigin[1] + (((camVector[1] ^ (zScale + 2752512)) & 0x8000000) != 0 ? -(int) ((long) -camVector[1] * (zScale + 2752512) >> 16) : (int) ((long) camVector[1] * (zScale + 2752512) >> 16));
        projectedPoints[1][2] = PoolGame.tableOrigin[2] + (((camVector[2] ^ (zScale + 2752512)) & 0x8000000) != 0 ? -(int) ((long) -camVector[2] * (zScale + 2752512) >> 16) : (int) ((long) camVector[2] * (zScale + 2752512) >> 16));
        projectedPoints[2][0] = PoolGame.tableOrigin[0] + (((camVector[0] ^ (zScale + 3866624)) & 0x8000000) != 0 ? -(int) ((long) -camVector[0] * (zScale + 3866624) >> 16) : (int) ((long) camVector[0] * (zScale + 3866624) >> 16));
        projectedPoints[2][1] = PoolGame.tableOrigin[1] + (((camVector[1] ^ (zScale + 3866624)) & 0x8000000) != 0 ? -(int) ((long) -camVector[1] * (zScale + 3866624) >> 16) : (int) ((long) camVector[1] * (zScale + 3866624) >> 16));
        projectedPoints[2][2] = PoolGame.tableOrigin[2] + (((camVector[2] ^ (zScale + 3866624)) & 0x8000000) != 0 ? -(int) ((long) -camVector[2] * (zScale + 3866624) >> 16) : (int) ((long) camVector[2] * (zScale + 3866624) >> 16));
        shapeA[0][0] = projectedPoints[0][0] + (((projectedOffset[0] ^ tiltAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * tiltAngles[0] >> 16) : (int) ((long) projectedOffset[0] * tiltAngles[0] >> 16));
        shapeA[0][1] = projectedPoints[0][1] + (((projectedOffset[1] ^ tiltAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * tiltAngles[0] >> 16) : (int) ((long) projectedOffset[1] * tiltAngles[0] >> 16));
        shapeA[0][2] = projectedPoints[0][2] + (((projectedOffset[2] ^ tiltAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * tiltAngles[0] >> 16) : (int) ((long) projectedOffset[2] * tiltAngles[0] >> 16));
        shapeA[1][0] = projectedPoints[0][0] + (((projectedOffset[0] ^ -tiltAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * -tiltAngles[0] >> 16) : (int) ((long) projectedOffset[0] * -tiltAngles[0] >> 16));
        shapeA[1][1] = projectedPoints[0][1] + (((projectedOffset[1] ^ -tiltAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * -tiltAngles[0] >> 16) : (int) ((long) projectedOffset[1] * -tiltAngles[0] >> 16));
        shapeA[1][2] = projectedPoints[0][2] + (((projectedOffset[2] ^ -tiltAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * -tiltAngles[0] >> 16) : (int) ((long) projectedOffset[2] * -tiltAngles[0] >> 16));
        shapeA[2][0] = projectedPoints[1][0] + (((projectedOffset[0] ^ -tiltAngles[1]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * -tiltAngles[1] >> 16) : (int) ((long) projectedOffset[0] * -tiltAngles[1] >> 16));
        shapeA[2][1] = projectedPoints[1][1] + (((projectedOffset[1] ^ -tiltAngles[1]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * -tiltAngles[1] >> 16) : (int) ((long) projectedOffset[1] * -tiltAngles[1] >> 16));
        shapeA[2][2] = projectedPoints[1][2] + (((projectedOffset[2] ^ -tiltAngles[1]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * -tiltAngles[1] >> 16) : (int) ((long) projectedOffset[2] * -tiltAngles[1] >> 16));
        shapeA[3][0] = projectedPoints[1][0] + (((projectedOffset[0] ^ tiltAngles[1]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * tiltAngles[1] >> 16) : (int) ((long) projectedOffset[0] * tiltAngles[1] >> 16));
        shapeA[3][1] = projectedPoints[1][1] + (((projectedOffset[1] ^ tiltAngles[1]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * tiltAngles[1] >> 16) : (int) ((long) projectedOffset[1] * tiltAngles[1] >> 16));
        shapeA[3][2] = projectedPoints[1][2] + (((projectedOffset[2] ^ tiltAngles[1]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * tiltAngles[1] >> 16) : (int) ((long) projectedOffset[2] * tiltAngles[1] >> 16));
        shapeA[4][0] = projectedPoints[2][0];
        shapeA[4][1] = projectedPoints[2][1];
        shapeA[4][2] = projectedPoints[2][2];
        shapeB[0][0] = projectedPoints[3][0] + (((projectedOffset[0] ^ tiltAngles[3]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * tiltAngles[3] >> 16) : (int) ((long) projectedOffset[0] * tiltAngles[3] >> 16));
        shapeB[0][1] = projectedPoints[3][1] + (((projectedOffset[1] ^ tiltAngles[3]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * tiltAngles[3] >> 16) : (int) ((long) projectedOffset[1] * tiltAngles[3] >> 16));
        shapeB[0][2] = projectedPoints[3][2] + (((projectedOffset[2] ^ tiltAngles[3]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * tiltAngles[3] >> 16) : (int) ((long) projectedOffset[2] * tiltAngles[3] >> 16));
        shapeB[1][0] = projectedPoints[3][0] + (((projectedOffset[0] ^ -tiltAngles[3]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * -tiltAngles[3] >> 16) : (int) ((long) projectedOffset[0] * -tiltAngles[3] >> 16));
        shapeB[1][1] = projectedPoints[3][1] + (((projectedOffset[1] ^ -tiltAngles[3]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * -tiltAngles[3] >> 16) : (int) ((long) projectedOffset[1] * -tiltAngles[3] >> 16));
        shapeB[1][2] = projectedPoints[3][2] + (((projectedOffset[2] ^ -tiltAngles[3]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * -tiltAngles[3] >> 16) : (int) ((long) projectedOffset[2] * -tiltAngles[3] >> 16));
        shapeB[2][0] = projectedPoints[2][0] + (((projectedOffset[0] ^ -tiltAngles[2]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * -tiltAngles[2] >> 16) : (int) ((long) projectedOffset[0] * -tiltAngles[2] >> 16));
        shapeB[2][1] = projectedPoints[2][1] + (((projectedOffset[1] ^ -tiltAngles[2]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * -tiltAngles[2] >> 16) : (int) ((long) projectedOffset[1] * -tiltAngles[2] >> 16));
        shapeB[2][2] = projectedPoints[2][2] + (((projectedOffset[2] ^ -tiltAngles[2]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * -tiltAngles[2] >> 16) : (int) ((long) projectedOffset[2] * -tiltAngles[2] >> 16));
        shapeB[3][0] = projectedPoints[2][0] + (((projectedOffset[0] ^ tiltAngles[2]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[0] * tiltAngles[2] >> 16) : (int) ((long) projectedOffset[0] * tiltAngles[2] >> 16));
        shapeB[3][1] = projectedPoints[2][1] + (((projectedOffset[1] ^ tiltAngles[2]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[1] * tiltAngles[2] >> 16) : (int) ((long) projectedOffset[1] * tiltAngles[2] >> 16));
        shapeB[3][2] = projectedPoints[2][2] + (((projectedOffset[2] ^ tiltAngles[2]) & 0x8000000) != 0 ? -(int) ((long) -projectedOffset[2] * tiltAngles[2] >> 16) : (int) ((long) projectedOffset[2] * tiltAngles[2] >> 16));
        shapeB[4][0] = shapeA[4][0];
        shapeB[4][1] = shapeA[4][1];
        shapeB[4][2] = shapeA[4][2];
        shapeB[5][0] = shapeA[2][0];
        shapeB[5][1] = shapeA[2][1];
        shapeB[5][2] = shapeA[2][2];
        shapeB[6][0] = shapeA[3][0];
        shapeB[6][1] = shapeA[3][1];
        shapeB[6][2] = shapeA[3][2];

        if(Sprite.clipReset) {
          g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
          Sprite.clipReset = false;
        }

        if(controller.state >= 1 && controller.state < 4) {
          drawSegment(g, PoolGame.ballPos[0], cueStart, 65280);
          drawCircle(g, cueStart[0], cueStart[1], 81920, 81920, 255);

          if(cueTarget[0] == cueEnd[0] && cueTarget[1] == cueEnd[1]) {
            drawSegment(g, cueStart, cueEnd, 16777215);
          } else {
            drawSegment(g, cueStart, cueEnd, 65280);
            drawCircle(g, cueEnd[0], cueEnd[1], 81920, 81920, 255);
            drawSegment(g, cueEnd, cueTarget, 16777215);
          }

          if(hitIndex > 0) {
            drawSegment(g, ballAimStart, ballAimEnd, 16711680);
            if(ballAimTarget[0] != ballAimEnd[0] || ballAimTarget[1] != ballAimEnd[1]) {
              drawCircle(g, ballAimEnd[0], ballAimEnd[1], 81920, 81920, 16777215);
              drawSegment(g, ballAimEnd, ballAimTarget, 16711680);
            }
          }
        }

        ColorUtil.setColor(g, 0x9D90D6);
        Renderer3D.drawWireframe(g, shapeA, faceIndexB);

        ColorUtil.setColor(g, 0x3F00);
        Renderer3D.drawWireframe(g, shapeB, faceIndexD);

        ColorUtil.setColor(g, 0xE3F4D8);
        Renderer3D.drawTriangles(g, shapeA, faceIndexA);

        ColorUtil.setColor(g, 0x2F2F2F);
        Renderer3D.drawWireframe(g, shapeA, faceIndexC);

        ColorUtil.setColor(g, 0x0);
        Renderer3D.drawTriangles(g, shapeB, faceIndexE);
      }
    }

    int textRowY = screenHeight - Hud.leftIcons.getHeight2(0);
    PoolStarGame.menuBar.drawFrame(g, 0, 0, PoolStarGame.menuY);

    if(dialogOpen) {
      textAlpha = 0;
      Hud.drawTextRow(g, 1, bottomText, textRowY, 0, bottomTextColor);
    } else {
      textAlpha = 65536 - aimTimer;
      if(controller.stateTicks > 196608) {
        textAlpha = controller.stateTicks - 196608;
        textAlpha = textAlpha < 0 ? 0 : (textAlpha > 65536 ? 65536 : textAlpha);

        if(textAlpha == 65536) {
          leftChanged = false;
          bottomTextFading = false;
        }
      }

      if(lastTitle != null) {
        Hud.drawTextRow(g, 0, lastTitle, textRowY, leftChanged ? textAlpha : 65536, leftSoftKeyCode);
      }

      if(bottomText != null) {
        Hud.drawTextRow(g, 1, bottomText, textRowY, bottomTextFading ? textAlpha : 65536, bottomTextColor);
      }
    }

    if(PoolGame.turnMode != 1) {
      int rowY = screenHeight - Hud.leftIcons.getHeight2(0) + (Hud.leftIcons.getHeight2(0) - Hud.bodyFont.getHeight()) / 2;
      int x = screenWidth - textRect.width >> 1;

      short labelHeight = Hud.smallFont.getHeight();

      textRect.width = (short) scoreTextWidth;
      textRect.height = labelHeight;
      textRect.x = (short) x;
      textRect.y = (short) rowY;

      int rightX = x + textRect.width;
      Hud.smallFont.drawString(g, scoreText, textRect.x, textRect.y, textRect);

      int fade = leftChanged ? textAlpha : 65536;
      textRect.width = (short) (fade * labelIds[0] < 0 ? -(-(fade * labelIds[0]) >> 16) : (fade * labelIds[0] >> 16));
      textRect.height = labelHeight;
      textRect.x = (short) (x - textRect.width - scaleXValue(2));
      textRect.y = (short) rowY;
      Hud.smallFont.drawString(g, playerLabels[0], textRect.x, textRect.y, textRect);

      fade = bottomTextFading ? textAlpha : 65536;
      textRect.width = (short) labelIds[1];
      textRect.height = labelHeight;
      textRect.x = (short) (rightX + scaleXValue(2));
      textRect.y = (short) rowY;
      Hud.smallFont.drawString(g, playerLabels[1], textRect.x - ((65536 - fade) * textRect.width < 0 ? -(-((65536 - fade) * textRect.width) >> 16) : ((65536 - fade) * textRect.width >> 16)), textRect.y, textRect);
    }

    int top = screenHeight / 8;
    short rowHeight = font.getHeight();
    bottomRowY = screenHeight - top - rowHeight;

    switch(controller.state) {
      case 0: {
        if(!PoolGame.allowedOnly)
          drawCentered(g, font, "YOUR SHOT", top);

        int pvIndex = 0;

        if(PoolGame.playMode == 1)
          pvIndex = PoolGame.currentPlayer == 0 ? 0 : 1;

        int iconX = screenWidth - CharacterData.characterIcons.getWidth2(0) >> 1;
        int g1 = top + rowHeight * 3;

        BorderedItem.drawBorderedItem(g, CharacterData.characterIcons, pvIndex, iconX, g1, null);

        if(PoolGame.playMode == 1) {
          drawCentered(g, Hud.bodyFont, CharacterData.characterNames[(pvIndex == 1 ? PoolGame.levelIndex : 0)], g1 + CharacterData.characterIcons.getHeight2(0) + 4);
        } else {
          drawCentered(g, Hud.bodyFont, "PLAYER " + (PoolGame.currentPlayer + 1), g1 + CharacterData.characterIcons.getHeight2(0) + 4);
        }

        if(PoolGame.placeCueBall) {
          drawCentered(g, Hud.bodyFont, "PLACE CUE BALL", top + (rowHeight << 3));
        } else if(PoolGame.scratched) {
          drawCentered(g, Hud.bodyFont, "FREE BALL", top + (rowHeight << 3));
        }

        if(frameTick > 8192 || cameraMode == 0 || cameraMode == 2) {
          if(PoolGame.allowedOnly) {
            drawCentered(g, Hud.bodyFont, "THINKING...", bottomRowY);
          } else {
            if(cameraMode == 0)
              drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
          }
        }
        break;
      }

      case 1:
        drawPowerMeter(g);
        break;

      case 2:
        drawSteeringGrid(g);
        break;

      case 3:
        drawSteeringGrid(g);
        drawBarGraph(g);
        break;

      case 5: {
        int rowOffset = 2;

        if(PoolStarGame.gameMode == 4) {
          if(cameraMode == 0)
            drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
        } else if(PoolGame.turnMode == 0) {
          if(PoolGame.tableFoul != 0) {
            showFoulMessage(g, top, rowHeight, 2);
            rowOffset = 5;
          }

          String name;
          if(PoolGame.playMode == 0) {
            int pl = ruleSet == 4 ? PoolGame.nextPlayer() : 1 - PoolGame.currentPlayer;
            name = "PLAYER " + (pl + 1);
          } else {
            name = (PoolGame.currentPlayer == 0) ? CharacterData.characterNames[PoolGame.levelIndex] : CharacterData.characterNames[0];
          }

          String s1 = "", s2 = "", s3 = "";

          switch(PoolGame.lastTick) {
            case -6:
              if(PoolGame.playerScore[PoolGame.currentPlayer] > 0) {
                s1 = "LIFE LOST";
              } else {
                s1 = "PLAYER " + (PoolGame.currentPlayer + 1);
                s2 = "IS ELIMINATED";
              }
              break;

            case -5:
            case -4:
              s1 = "GAME OVER";
              break;

            case -3:
              s1 = "TURN OVER";
              break;

            case -2:
              s1 = name + " " + "HAS";
              s2 = "TWO SHOTS";
              break;

            case -1:
              s1 = name + " " + "HAS";
              s2 = "BALL IN HAND";
              break;

            case 0:
              if(PoolGame.shotPoints == 0) {
                s1 = "NOTHING";
                s2 = "POTTED";
              } else if(PoolGame.shotPoints == 1) {
                s1 = "1 BALL";
                s2 = "POTTED";
              } else {
                s1 = PoolGame.shotPoints + " " + "BALLS";
                s2 = "POTTED";
              }
              s3 = "TURN OVER";
              break;

            case 2:
              s1 = "BALL";
              s2 = "POTTED";
              s3 = "TURN OVER";
              break;

            default:
              break;
          }

          if(cameraMode == 2 || controller.stateTicks > 32768)
            drawCentered(g, font, s1, top + rowHeight * (rowOffset + 1));

          if(cameraMode == 2 || controller.stateTicks > 65536)
            drawCentered(g, font, s2, top + rowHeight * (rowOffset + 2));

          if(cameraMode == 2 || controller.stateTicks > 98304)
            drawCentered(g, font, s3, top + rowHeight * (rowOffset + 4));

          if(cameraMode == 0 && controller.stateTicks > 81920) {
            if(PoolGame.turnMode == 0 && PoolGame.allowedOnly && !PoolGame.firstShot && !PoolGame.turnOver && PoolStarGame.gameMode != 4)
              drawCentered(g, Hud.bodyFont, "THINKING...", bottomRowY);
            else
              drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
          }
        }

        if(PoolGame.turnMode != 3 && (PoolGame.turnMode != 4 || PoolGame.firstShot))
          break;

        if(controller.stateTicks > 32768) {
          if(PoolGame.lastWasPocket == 0) {
            drawCentered(g, font, "NOW YOU TRY", top + (rowHeight << 1));
            drawCentered(g, Hud.bodyFont, "YOU HAVE", top + (rowHeight << 2));
            drawCentered(g, Hud.bodyFont, "" + PoolGame.turnWait, top + rowHeight * 5);
            drawCentered(g, Hud.bodyFont, "ATTEMPTS LEFT", top + rowHeight * 6);
          } else {
            drawCentered(g, font, "BAD LUCK", top + (rowHeight << 1));
            drawCentered(g, Hud.bodyFont, "YOU HAVE", top + (rowHeight << 2));
            drawCentered(g, Hud.bodyFont, "" + PoolGame.turnWait, top + rowHeight * 5);
            if(PoolGame.turnWait == 1) {
              drawCentered(g, Hud.bodyFont, "ATTEMPT LEFT", top + rowHeight * 6);
            } else {
              drawCentered(g, Hud.bodyFont, "ATTEMPTS LEFT", top + rowHeight * 6);
            }

            if(!PoolGame.samePocketTurn) {
              drawCentered(g, Hud.bodyFont, "POT CORRECT", top + rowHeight * 7);
              drawCentered(g, Hud.bodyFont, "BALLS!", top + (rowHeight << 3));
            } else if(!PoolGame.sameTurnKeep) {
              drawCentered(g, Hud.bodyFont, "HIT RIGHT", top + rowHeight * 7);
              drawCentered(g, Hud.bodyFont, "BALL!", top + (rowHeight << 3));
            }
          }
        }

        if(controller.stateTicks > 65536)
          drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
        break;
      }

      case 8: {
        int col = highlighted ? 16776960 : 12566272;
        if(arrowMode == 0 || arrowMode == 1) {
          int y = lerp(aimTimer, screenHeight, PoolStarGame.menuY - markerSize);
          drawTriangle(g, screenWidth / 2 - markerSize / 2, y, screenWidth / 2 + markerSize / 2, y, screenWidth / 2, y + markerSize, col);
        }

        if(arrowMode == 1 || arrowMode == 2) {
          int y = lerp(aimTimer, -markerSize, 0);
          drawTriangle(g, screenWidth / 2 - markerSize / 2, y + markerSize, screenWidth / 2 + markerSize / 2, y + markerSize, screenWidth / 2, y, col);
        }

        if(arrowMode == 1 || arrowMode == 2) {
          int x1 = lerp(aimTimer, -markerSize, 0);
          int x2 = lerp(aimTimer, screenWidth + markerSize, screenWidth);
          drawTriangle(g, x1 + markerSize, screenHeight / 2 - markerSize / 2, x1 + markerSize, screenHeight / 2 + markerSize / 2, x1, screenHeight / 2, col);
          drawTriangle(g, x2 - markerSize, screenHeight / 2 - markerSize / 2, x2 - markerSize, screenHeight / 2 + markerSize / 2, x2, screenHeight / 2, col);
        }
        break;
      }

      case 9:
        drawCircle(g, PoolGame.ballPos[breakCount][0], PoolGame.ballPos[breakCount][1], 81920, 163840, 65280);
        break;

      case 10:
        drawCircle(g, PoolGame.ballPos[breakCount][0], PoolGame.ballPos[breakCount][1], 81920, 122880, 65280);
        break;

      case 11:
        if(cameraMode == 2 || controller.stateTicks > 32768) {
          foulPanel.paint(g);

          if(controller.stateTicks > 65536)
            drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
        }
        break;

      case 12: {
        if(PoolGame.turnMode == 0) {
          if(ruleSet != 4) {
            boolean twoPlayers = (PoolGame.playMode == 0);
            String text1;

            switch(PoolGame.lastFaultSlot) {
              case 0:
                text1 = twoPlayers ? "PLAYER 1 WINS" : "YOU WIN";
                break;

              case 1:
                text1 = twoPlayers ? "PLAYER 2 WINS" : "YOU LOSE";
                break;

              case 4:
                text1 = twoPlayers ? "PLAYER 1" : "YOU";
                break;

              case 5:
                text1 = twoPlayers ? "PLAYER 2" : CharacterData.characterNames[PoolGame.levelIndex];
                break;

              default:
                text1 = "ERROR!";
                break;
            }

            if(cameraMode == 2 || controller.stateTicks > 32768)
              drawCentered(g, font, text1, top + rowHeight);
          } else if(cameraMode == 2 || controller.stateTicks > 32768) {
            int winner = PoolGame.soleActivePlayer();
            drawCentered(g, font, "PLAYER " + (winner + 1), top + rowHeight);
            drawCentered(g, font, "WINS", top + (rowHeight << 1));
          }

          if(PoolGame.tableFoul != 0) {
            showFoulMessage(g, top, rowHeight, 6);
          }
        }

        if(PoolGame.turnMode == 0 && ruleSet != 4 && (cameraMode == 2 || controller.stateTicks > 32768)) {
          int frames = ruleSet == 3 ? PoolGame.foulThreshold : currentPlayer2;
          int score1 = ruleSet == 3 ? PoolGame.playerScore[0] : scores[0];
          int score2 = ruleSet == 3 ? PoolGame.playerScore[1] : scores[1];

          drawCentered(g, font, "" + score1 + " (" + frames + ") " + score2, top + rowHeight * 3);

          int g1 = CharacterData.characterIcons.getWidth2(0) >> 1;
          int g2 = CharacterData.characterIcons.getHeight2(0) >> 1;
          int g3 = screenWidth >> 3;

          BorderedItem.drawBorderedItem(g, CharacterData.characterIcons, 0, g3 - g1, top + (rowHeight << 2) - g2, null);
          BorderedItem.drawBorderedItem(g, CharacterData.characterIcons, (PoolGame.playMode == 1 ? 1 : 0), g3 * 7 - g1, top + (rowHeight << 2) - g2, null);
        }

        if(PoolGame.turnMode == 2) {
          if(cameraMode == 2 || controller.stateTicks > 16384)
            drawCentered(g, font, "TIME CHALLENGE", top + rowHeight);

          if(cameraMode == 2 || controller.stateTicks > 32768) {
            if(PoolGame.activeMask == 1) {
              drawCentered(g, font, "YOU WON", top + rowHeight * 3);

              if(cameraMode == 2 || controller.stateTicks > 65536)
                drawCentered(g, Hud.bodyFont, "" + (PoolGame.ballLimit / 1000) + " SECS SPARE!", top + rowHeight * 5);
            } else {
              drawCentered(g, font, "OUT OF TIME", top + (rowHeight << 2));
            }
          }
        }

        if(PoolGame.turnMode == 3) {
          if(PoolGame.lastWasPocket == 2) {
            if(cameraMode == 2 || controller.stateTicks > 16384)
              drawCentered(g, font, "WELL DONE", top + (rowHeight << 1));

            if(cameraMode == 2 || controller.stateTicks > 32768)
              drawCentered(g, font, "TRICK COMPLETE", top + (rowHeight << 2));
          } else {
            if(cameraMode == 2 || controller.stateTicks > 16384)
              drawCentered(g, font, "UNLUCKY", top + (rowHeight << 1));

            if(cameraMode == 2 || controller.stateTicks > 32768)
              drawCentered(g, font, "", top + (rowHeight << 2));
          }
        }

        if(PoolGame.turnMode == 4) {
          if(PoolGame.lastWasPocket == 2) {
            if(cameraMode == 2 || controller.stateTicks > 16384)
              drawCentered(g, font, "$game.matchsummary.talent.won.line0$", top + (rowHeight << 1));

            if(cameraMode == 2 || controller.stateTicks > 32768)
              drawCentered(g, font, "$game.matchsummary.talent.won.line1$", top + (rowHeight << 2));
          } else {
            if(cameraMode == 2 || controller.stateTicks > 16384)
              drawCentered(g, font, "$game.matchsummary.talent.lost.line0$", top + (rowHeight << 1));

            if(cameraMode == 2 || controller.stateTicks > 32768)
              drawCentered(g, font, "$game.matchsummary.talent.lost.line1$", top + (rowHeight << 2));
          }
        }

        if(commentaryEnabled && (cameraMode == 2 || (controller.stateTicks > 65536 && statusText.length() > 0)))
          drawCentered(g, Hud.bodyFont, statusText, top + (rowHeight << 3));

        if(controller.stateTicks > 65536)
          drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
        break;
      }

      case 13: {
        if((animTime += GameMidlet.counter) > 65536) animTime = 0;

        int a = (int) (((long) animTime << 16) / 65536L);
        int radius = 81920 + (((0x14000 ^ a) & 0x8000000) != 0 ? -(int) (-81920L * a >> 16) : (int) (81920L * a >> 16));

        if(PoolGame.targetBall != -1) {
          drawCircle(g, PoolGame.ballPos[PoolGame.targetBall][0], PoolGame.ballPos[PoolGame.targetBall][1], 81920, radius, 65280);
        }
        break;
      }

      case 14: {
        if((animTime += GameMidlet.counter) > 65536) animTime = 0;

        int b = (int) (((long) animTime << 16) / 65536L);
        int outer = 81920 + (((0x14000 ^ b) & 0x8000000) != 0 ? -(int) (-81920L * b >> 16) : (int) (81920L * b >> 16));
        int inner = ((0x14000 ^ b) & 0x8000000) != 0 ? -(int) (-81920L * b >> 16) : (int) (81920L * b >> 16);

        if(PoolGame.targetPocket != -1) {
          drawCircle(g, TrackMath.pitPoints[PoolGame.targetPocket][0], TrackMath.pitPoints[PoolGame.targetPocket][1], 81920, outer, 65280);
          drawCircle(g, TrackMath.pitPoints[PoolGame.targetPocket][0], TrackMath.pitPoints[PoolGame.targetPocket][1], 81920, inner, 65280);
        }
        break;
      }

      case 15:
        if(hasMessage())
          drawBubbles(g);

        if(controller.stateTicks > 327680) {
          clearMessage();
          setTargetBall(lastBall);
        }
        break;

      case 16: {
        int rowNumber = 1;
        for(int i = 0; i < 6; i++) {
          if(i == 2) continue;
          if(i == 3) continue;

          int statValue = breakStats[1][i];
          boolean percent = false;

          if(i == 1) {
            statValue = (statValue > 0 ? (statValue * 100) / breakStats[1][0] : 0);
            percent = true;
          }

          if(controller.stateTicks > i * 10922) {
            drawCentered(g, font, statLabels[i], top + (rowHeight * rowNumber++));
            drawCentered(g, font, "" + statValue + (percent ? "%" : ""), top + (rowHeight * rowNumber++));
          }
        }

        if(controller.stateTicks > 65536)
          drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
        break;
      }

      case 17: {
        drawCentered(g, font, "SELECT NUMBER", top + rowHeight * 3);
        drawCentered(g, font, "OF PLAYERS", top + (rowHeight << 2));
        drawCentered(g, font, "" + PoolGame.playerCount, top + rowHeight * 5);

        short b = font.measureWidth("" + PoolGame.playerCount);
        int c1 = scaleXValue(8);
        int c2 = (screenWidth / 2) - b;
        int c3 = (screenWidth / 2) + b;
        int a = top + rowHeight * 5 + c1 + rowHeight / 4;

        drawTriangle(g, c2 - c1 / 2, a, c2 + c1 / 2, a, c2, a - c1, 16776960);
        a = top + rowHeight * 5 + rowHeight / 4;
        drawTriangle(g, c3 - c1 / 2, a, c3 + c1 / 2, a, c3, a + c1, 16776960);
        break;
      }

      case 18: {
        int a = 1;
        for(int i = 0; i < PoolGame.playerCount; i++) {
          if(controller.stateTicks > i * 10922 && PoolGame.playerScore[i] > 0) {
            drawCentered(g, font, "PLAYER " + (i + 1) + ": " + PoolGame.playerScore[i], top + (rowHeight * (a++)));
          }
        }

        if(controller.stateTicks > 98304)
          drawCentered(g, Hud.bodyFont, "PRESS 5 OR FIRE", bottomRowY);
        break;
      }

      default:
        break;
    }

    if(hintText != null) {
      short b = font.getHeight();
      int t = aimTimer;

      if(controller.state >= 1 && controller.state <= 3) {
        int d = 65536;
        if(controller.stateTicks > 196608)
          d = 65536 - (controller.stateTicks - 196608);

        d = d < 0 ? 0 : (d > 65536 ? 65536 : d);
        t = d < aimTimer ? d : aimTimer;
      }

      hintY = lerp(t, -b, b >> 1);
      drawCentered(g, font, hintText, hintY);
    }

    if(PoolGame.turnMode == 0 || PoolGame.turnMode == 2) {
      if((controller.state < 5 || controller.state == 10) && gameState != 5) {
        int allowedMask = PoolGame.allowedMaskFor(PoolGame.activeMask);
        boolean foul = controller.state >= 1 && controller.state <= 3 && hitIndex != -1 && (allowedMask & 1 << hitIndex) == 0;

        int nextBall = FixedMath2.nextSetBit(allowedMask, -1);

        if(!foul) lastPocket = hitIndex;

        if(PoolGame.turnMode == 0 && ruleSet != 3 && ruleSet != 4) {
          int frame = (ballSprites[0].frameCount << 2) / 7;

          short labelWidth = Hud.smallFont.measureWidth("NEXT: ");

          if(ruleSet == 2) {
            nextWidth = labelWidth + ballSprites[0].getWidth2(frame) * 22 / 10;
          } else {
            nextWidth = labelWidth + ballSprites[0].getWidth2(frame);
          }

          String nextText = "";
          if(PoolGame.scratched) {
            nextText = "FREE BALL";
          } else if(nextBall != -1) {
            if(ruleSet == 0 || ruleSet == 1) {
              if(PoolGame.ballInHand) {
                nextText = "OPEN";
              } else {
                if(ruleSet == 0)
                  nextText = ballColourLabels[PoolGame.ballGroup(nextBall, ruleSet)] + "S";
                else {
                  if(PoolGame.isStripeBall(nextBall)) {
                    nextText = "STRIPES";
                  } else {
                    nextText = "SPOTS";
                  }
                }
              }
            } else {
              if(ruleSet == 2)
                nextText = nextBall + " " + "BALL";
              else
                nextText = "OPEN";
            }
          }

          short nextBallWidth = Hud.smallFont.measureWidth(nextText);
          if(nextBallWidth > nextWidth)
            nextWidth = nextBallWidth;

          // the "next ball" panel slides out after the target has stayed the same for a while
          if(cameraMode == 0) {
            if(nextBall != lastTargetBall || foul) {
              holdTime = 0;
              lastTargetBall = nextBall;
            }

            holdTime += GameMidlet.counter;
            if(holdTime > 131072 && powerLevel < nextWidth << 16)
              powerLevel += (nextWidth * GameMidlet.counter << 1);
            if(holdTime < 131072 && powerLevel > 0)
              powerLevel -= (nextWidth * GameMidlet.counter << 1);

            powerLevel = powerLevel < 0 ? 0 : (powerLevel > nextWidth << 16 ? nextWidth << 16 : powerLevel);
          }

          int slide = powerLevel < 0 ? -(-powerLevel >> 16) : powerLevel >> 16;

          int secondBall = -1;
          if(ruleSet == 2)
            secondBall = FixedMath2.nextSetBit(PoolGame.activeMask, nextBall);

          short textY = font.getHeight();

          int firstX = screenWidth - ballSprites[0].getWidth2(frame);
          if(secondBall != -1) {
            firstX = screenWidth - ballSprites[0].getWidth2(frame) * 22 / 10;
          }
          int secondX = screenWidth - ballSprites[0].getWidth2(frame);

          if(nextBall != -1) {
            int group = PoolGame.ballGroup(nextBall, ruleSet);
            ballSprites[group].drawFrame(g, frame, slide + firstX, 0);

            if(PoolGame.isStripeBall(nextBall)) {
              ballShadows[frame].drawFrame(g, 0, slide + firstX, 0);
            }

            if(secondBall != -1) {
              group = PoolGame.ballGroup(secondBall, ruleSet);
              ballSprites[group].drawFrame(g, frame, slide + secondX, 0);

              if(PoolGame.isStripeBall(secondBall)) {
                ballShadows[frame].drawFrame(g, 0, slide + secondX, 0);
              }
            }
          }

          Hud.smallFont.drawString(g, "NEXT:", slide + firstX - labelWidth, 0, viewRect);
          nextBallWidth = Hud.smallFont.measureWidth(nextText);

          Hud.smallFont.drawString(g, nextText, slide + screenWidth - nextBallWidth, textY, viewRect);

          if(highlighted) {
            if(nextBall == -1) {
              short markWidth = Hud.smallFont.measureWidth("?");
              Hud.smallFont.drawString(g, "?", slide + firstX + (ballSprites[0].getWidth2(frame) >> 1) - (markWidth >> 1), 0, viewRect);
            } else if(foul) {
              short markWidth = font.measureWidth("!");
              font.drawString(g, "!", slide + firstX + (ballSprites[0].getWidth2(frame) >> 1) - (markWidth >> 1), 0, viewRect);
            }
          }
        }
      }
    }

    if(PoolGame.turnMode == 2 && controller.state < 11) {
      int seconds = PoolGame.ballLimit / 1000 % 60;
      int minutes = PoolGame.ballLimit / 60000;
      String s3 = "" + minutes + ":" + GameMidlet.formatInt(seconds, 2, '0');

      font.drawString(g, s3, ballSpin.getWidth2(0), 0, viewRect);
    }

    if(PoolStarGame.musicOn && isAimingPhase() && cameraMode == 0 && controller.stateTicks < 327680 && foulPanel != null) {
      foulPanel.paint(g);
    }
  }
}
