package app.game;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class CameraData extends GameBase implements ScreenListener {

   public static PoolGame controller;
   public static boolean commentaryEnabled = false;
   public static boolean active = false;
   public static int currentPlayer = 0;
   public static int selectedIndex = -1;
   public static int[] scores = new int[2];
   public static int currentPlayer2 = 1;
   public static int barHeight2 = 64;
   public static int frameCounter = 0;
   public static int inningsCount = 0;
   public static int zoom = 32768;
   public static SpriteSheet primarySheet;
   public static SpriteSheet secondarySheet;
   public static SpriteSheet tertiarySheet;
   public static Image backgroundImage;
   public static Image logoImage;
   private static Sprite bubbleSprite;
   public static GameFont font;
   private static String[] challengeNames = {"", "practice", "time", "trick", "talent", "venue"};
   private static int[] maxShots = {1, 1, 1, 1, 1, 1, 1, 1, 1};
   private static int[] gameTimes = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};
   private static int[] ballCounts = new int[0];
   public static int[][] resultTable = new int[3][6];
   public static String message = new String();
   public static int currentTurn = 1;
   public static boolean messagePending = false;
   public static MenuScreen mainMenu = new MenuScreen();
   private static ClippedView controlsItem = new ClippedView(true);
   private static ClippedView concedeItem = new ClippedView(true);
   private static ClippedView mainMenuItem = new ClippedView(true);
   private static ClippedView demoItem = new ClippedView(true);
   public static boolean dialogOpen = false;
   private static boolean pendingClose = false;
   public static TextPanel foulPanel;
   public static MenuScreen replayMenu = new MenuScreen();
   private static ClippedView replayPlayItem = new ClippedView(true);
   private static ClippedView replayFirstItem = new ClippedView(true);
   private static ClippedView replayExitItem = new ClippedView(true);
   public static int shotCount = 0;
   public static int aimMode = 0;
   public static boolean enabled = true;
   private static int savedWheelIndex = 1;
   private static int transitionPhase = 0;
   public static String statusText;
   private static boolean unlockedNow = false;
   public int cueBallIndex = -1;
   private static String[] imageNames;
   private static String[] sheetNamesLow;
   private static String[] sheetNamesHigh;
   private static int shadowHeight;
   private static int bgHeight;
   public int loadedBackground = -1;
   public int loadedShadow = -1;
   private static byte[][] imageBytes;
   private static byte[][] shadowBytes;
   public static int gameState = -1;
   public static int cameraMode = 1;
   public static int frameTick = 0;
   public static int aimTimer = 0;
   private static int leftHoldTicks = 0;
   private static int rightHoldTicks = 0;
   private static int[] diffVec = new int[3];
   public static byte[] ballImageData;
   public static int bestProgress = 0;
   private static byte[] activeReplay;
   public static Vector currentReplay = new Vector();
   private static Vector savedReplays = new Vector();
   public static int handicap = 0;
   public static boolean aiEnabled = false;
   public static int lastShotValue = 0;
   public static int offsetX;
   public static int scrollMax;
   private static int lineHeight;
   public static int centerOffset;
   private static int[][][] matrices;
   private static int[] indices;
   public static int activeBall;
   private static String hintText;
   private static int nextWidth;
   private static int holdTime;
   private static int powerLevel;
   private static int lastTargetBall;
   public static boolean dirty2;
   public static int[] ballOrder;
   private static int[] tmpVec;
   private static int[][] cueTransformed;
   public static int[][] ballCoords;
   public static boolean needsRedraw;

   public final void transitionTo(Screen screen, ClippedView item) {
      if (screen == mainMenu) {
         if (item == mainMenuItem) {
            if (PoolStarGame.gameType != -1) {
               GameApp.saveAll();
               PoolGame.firstShot = true;
            }

            GameApp.enterMenu();
         }

         if (item == concedeItem) {
            PoolGame.lastFaultSlot = 4;
            if (PoolGame.currentPlayer == 0) {
               updateBest(0, 4, PoolGame.shotPoints);
               recordBest(PoolGame.shotPoints);
            }

            mergeStats(1, 0);
            endShot(1);
            dialogOpen = false;
         }

         if (item == controlsItem) {
            PoolStarGame.musicOn = !PoolStarGame.musicOn;
            if (PoolStarGame.musicOn) {
               showHelp();
               controller.stateTicks = 0;
            }

            dialogOpen = false;
         }

         if (item == demoItem) {
            initMenuItems();
            dialogOpen = false;
         }
      }

      if (screen == replayMenu) {
         if (item == replayPlayItem) {
            activeReplay = PoolGame.turnMode == 3 ? ballImageData : controller.saveState();
            PoolGame.shotTicks = currentReplay.size() - 1;
            playNextReplay();
            dialogOpen = false;
         }

         if (item == replayFirstItem) {
            activeReplay = PoolGame.turnMode == 3 ? ballImageData : controller.saveState();
            PoolGame.shotTicks = 0;
            playNextReplay();
            dialogOpen = false;
         }

         if (item == replayExitItem) {
            ScreenManager.exiting = true;
            GameApp.setState(PoolStarGame.replayMenu);
            dialogOpen = false;
         }
      }

      if (!dialogOpen) {
         updateSoftKeys(controller.state);
      }

   }

   public static void initMenuItems() {
      foulPanel.clear();
      foulPanel.setText(CameraData.font, levelTitle(currentPlayer));
      foulPanel.setText(ScreenManager.smallFont, "\n\n" + levelDescription(currentPlayer));
      foulPanel.hide();
      int j = currentPlayer;
      GameApp.loadLevel(replayPath(PoolGame.turnMode, currentPlayer));
      ballImageData = (byte[])((byte[])currentReplay.elementAt(0));
      controller.loadState(ballImageData);
      currentPlayer = j;
      PoolGame.lastWasPocket = 0;
      controller.setState(11);
   }

   public static void onLevelFinished() {
      if (GameApp.state == 2) {
         if (PoolStarGame.gameMode == 4) {
            PoolGame.firstShot = true;
            GameApp.setState(1);
            PoolStarGame.instance2.showScreen(ScreenManager.currentScreen);
         } else {
            unlockedNow = false;
            if (scores[0] >= currentPlayer2 / 2 + 1) {
               int index = PlayerSelectScreen.indexOfPlayer(PoolGame.levelIndex);
               int next = -1;
               if (PoolStarGame.gameMode == 0 && index < PlayerSelectScreen.playerNames.length - 1) {
                  next = index + 1;
               } else if (PoolStarGame.gameMode == 1) {
                  int diff = index - PoolStarGame.unlockedLevels[0];
                  if (diff < 4) {
                     next = index;
                  }
               }

               if (next != -1 && PoolStarGame.updateRecord(0, next)) {
                  unlockedNow = true;
                  PlayerSelectScreen.selectedPlayer = PlayerSelectScreen.playerNames[next];
                  PlayerSelectScreen.selectedIndex = next;
               }
            }

            if (commentaryEnabled) {
               mergeStats(2, 1);
               GameApp.setState(3);
            } else if (active) {
               GameApp.setState(PoolStarGame.frameCounter2);
            } else {
               if (PoolStarGame.gameMode == 0 || PoolStarGame.gameMode == 2) {
                  GameApp.deleteSave(PoolStarGame.gameType);
                  switch (PoolGame.turnMode) {
                  case 0:
                     if (unlockedNow) {
                        GameApp.enterMenu();
                        PoolStarGame.instance2.showMessage("WELL DONE!\n\nYOU HAVE UNLOCKED\n" + PlayerSelectScreen.unlockNames[PlayerSelectScreen.selectedPlayer]
                           , 19, -1, true);
                     } else if (PoolGame.playMode == 0) {
                        GameApp.setState(PoolStarGame.mainMenu);
                     } else {
                        GameApp.setState(PoolStarGame.careerData);
                     }
                     break;
                  case 1:
                  default:
                     GameApp.enterMenu();
                     break;
                  case 2:
                  case 3:
                     GameApp.setState(PoolStarGame.survivalMenu);
                  }

               } else {
                  GameApp.enterMenu();
               }
            }
         }
      }
   }

   public final void loadResources() {
      try {
         releaseImages();
         String[] sheetNames = selectedIndex >= 7 ? sheetNamesHigh : sheetNamesLow;
         imageBytes = new byte[imageNames.length][];
         shadowBytes = new byte[sheetNames.length][];

         for(int i = 0; i < imageBytes.length; ++i) {
            imageBytes[i] = readResource(imageNames[i] + ".png");
         }

         for(int i = 1; i < shadowBytes.length; ++i) {
            shadowBytes[i] = readResource(sheetNames[i]);
         }

         setBackground(0);
         refreshMenuTimes();
         mainMenu.bounds.y = (short)((screenHeight - mainMenu.bounds.height) / 2);
         mainMenu.layout();
      } catch (Exception error) {
         error.printStackTrace();
      }

   }

   public static void releaseImages() {
      if (imageBytes != null) {
         for(int i = 0; i < imageBytes.length; ++i) {
            imageBytes[i] = null;
         }

         imageBytes = null;
      }

      if (shadowBytes != null) {
         for(int i = 0; i < shadowBytes.length; ++i) {
            shadowBytes[i] = null;
         }

         shadowBytes = null;
      }

   }

   private static byte[] readResource(String name) {
      InputStream input;
      if ((input = GameMidlet.instance.getClass().getResourceAsStream(name)) == null) {
         return null;
      } else {
         try {
            int available;
            if ((available = input.available()) <= 0) {
               return null;
            } else {
               DataInputStream stream = new DataInputStream(input);
               byte[] data = new byte[available];
               stream.readFully(data);
               return data;
            }
         } catch (Exception error) {
            return null;
         }
      }
   }

   private void setBackground(int index) {
      if (cueBallIndex != index && dirty) {
         needsRedraw = true;
         int shadowIndex;
         if (selectedIndex < 7) {
            shadowIndex = indices[index];
         } else {
            shadowIndex = indices[index];
         }

         if (loadedShadow != shadowIndex) {
            backgroundImage = null;
         }

         if (loadedBackground != indices[index]) {
            logoImage = null;
            int imageIndex = indices[index];
            logoImage = Image.createImage(imageBytes[imageIndex], 0, imageBytes[imageIndex].length);
            loadedBackground = indices[index];
         }

         if (loadedShadow != shadowIndex) {
            backgroundImage = shadowIndex > 0 ? Image.createImage(shadowBytes[shadowIndex], 0, shadowBytes[shadowIndex].length) : null;
            loadedShadow = shadowIndex;
         }

         if (logoImage != null) {
            bgHeight = logoImage.getHeight();
            shadowHeight = backgroundImage != null ? backgroundImage.getHeight() : 0;
            if (index == 0) {
               lineHeight = PoolStarGame.menuY;
               scrollMax = (bgHeight - lineHeight) / 2;
               centerOffset = (screenHeight - lineHeight) / 2;
            }
         } else {
            bgHeight = 0;
         }

         cueBallIndex = index;
         lastShotValue = 1;
      }
   }

   private static void resetCamera() {
      barHeight2 = PoolGame.cueAim(60, 68);
      frameCounter = 0;
      inningsCount = 0;
      zoom = 32768;
   }

   public final void startLevel(int index) {
      selectedIndex = index;
      dialogOpen = false;
      pendingClose = false;
      needsRedraw = true;
      currentReplay.removeAllElements();
      bestProgress = 0;
      resetCamera();
      activeBall = -1;
      aimMode = 0;
      savedWheelIndex = 1;
      transitionPhase = 0;
      controller.startTurn();

      for(int v = 0; v < PoolGame.ballCount; ++v) {
         ballCoords[v][0] = 65536 * PoolGame.cueAim(0, 10);
         ballCoords[v][1] = 65536 * PoolGame.cueAim(0, 10);
         ballCoords[v][2] = 65536 * PoolGame.cueAim(0, 10);
         VectorMath.normalize(ballCoords[v], ballCoords[v]);
      }

      setPlayerNames();
      System.gc();
   }

   public static void resetSelection() {
      SoundManager.requestIndex[0] = -1;
      SoundManager.setChannelEnabled(0, false);
      SoundManager.setChannelEnabled(1, true);
   }

   public static boolean isPlaying() {
      return !PoolGame.firstShot && selectedIndex != -1;
   }

   public static void setTargetBall(int ball) {
      if (cameraMode != 2 || gameState != ball) {
         if (cameraMode == 2 || controller.state != ball) {
            gameState = ball;
            cameraMode = 2;
         }
      }
   }

   public static void onStateChanged(int state) {
      if (GameApp.state == 2) {
         GameBase.keyMask &= -17;
      }

      frameTick = 0;
      cameraMode = 1;
      aimTimer = 0;
      switch(state) {
      case 0:
         holdTime = 0;
         powerLevel = nextWidth < 0 ? -(-nextWidth << 16) : nextWidth << 16;
         lastTargetBall = -1;
         frameCounter = 0;
         inningsCount = 0;
         zoom = 32768;
         shotCount = 2;
         dirty2 = false;
         leftHoldTicks = 0;
         rightHoldTicks = 0;
         updateScoreText();
         if (currentPlayer == 4) {
            setPlayerNames();
         }

         if (enabled && !PoolGame.allowedOnly) {
            aimMode = 0;
            transitionPhase = 0;
            break;
         }

         aimMode = findClosestSegment(PoolGame.ballPos[0], 1, 14);
         transitionPhase = 1;
         break;
      case 1:
         if (controller.previousState == 0) {
            if (enabled && !PoolGame.allowedOnly) {
               aimMode = 0;
            } else {
               aimMode = findClosestSegment(PoolGame.ballPos[0], 1, 14);
            }
         }

         dirty2 = false;
         break;
      case 4:
         if (!PoolGame.allowedOnly) {
            enabled = aimMode == 0;
         }

         PoolStarGame.musicOn = false;
         break;
      case 5:
         if (PoolGame.tableFoul == 5) {
            foulPanel.clear();
            String s = currentPlayer == 3 ? "YOU MUST POT THE NOMINATED BALL OR CAUSE 2 BALLS AND THE CUE BALL TO HIT A CUSHION" : "YOU MUST POT A BALL OR CAUSE 4 BALLS TO HIT A CUSHION";
            foulPanel.setText(ScreenManager.smallFont, "\n\n\n" + s);
            foulPanel.hide();
         }
         break;
      case 10:
         ballImageData = null;
         ballImageData = controller.saveState();
         break;
      case 15: {
         int playerIndex;
         if (!messagePending && currentTurn != 1) {
            String name = "FREDDIE";
            "FREDDIE".trim();
            playerIndex = 0;

            for(int key = 0; key < PlayerSelectScreen.playerKeys.length; ++key) {
               if (name.regionMatches(true, 0, PlayerSelectScreen.playerKeys[key], 0, PlayerSelectScreen.playerKeys[key].length())) {
                  playerIndex = key;
                  break;
               }
            }
         } else {
            playerIndex = PoolGame.levelIndex;
         }

         int turn = messagePending ? 1 : currentTurn;
         initPanel(null, PlayerSelectScreen.portraitTiles, bubbleSprite, turn, playerIndex, 0, 0);
         showBubble(message, turn, playerIndex);
         break;
      }
      default:
         break;
      }

      if (PoolStarGame.musicOn) {
         showHelp();
      }

      updateSoftKeys(state);
      switch(controller.state) {
      case 1:
         hintText = "AIM";
         break;
      case 2:
         hintText = "SPIN";
         break;
      case 3:
         hintText = "POWER";
         break;
      case 5:
         if (PoolStarGame.gameMode != 4) {
            hintText = "OUTCOME";
         }
         break;
      case 8:
         hintText = "VIEW";
         break;
      case 9:
         hintText = "SELECT BALL";
         break;
      case 10:
         hintText = "MOVE BALL";
         break;
      case 11:
         if (PoolGame.turnMode == 3) {
            hintText = "TRICK SHOT";
         }

         if (PoolGame.turnMode == 4) {
            hintText = "TALENT";
         }

         if (PoolGame.turnMode == 2) {
            hintText = "TIME CHALLENGE";
         }
         break;
      case 12:
         hintText = "MATCH SUMMARY";
         break;
      case 13:
         hintText = "NOMINATE BALL";
         break;
      case 14:
         hintText = "NOMINATE POCKET";
         break;
      case 16:
         hintText = "STATISTICS";
         break;
      case 17:
         hintText = "KILLER POOL";
         break;
      case 18:
         hintText = "LIVES LEFT";
         break;
      default:
         hintText = null;
         break;
      }

   }

   // compares the angle between the matrix's facing axis and the direction to the ball
   public static boolean isNearPocket(int pocket, int ball) {
      diffVec[0] = PoolGame.ballPos[ball][0] - matrices[pocket][3][0];
      diffVec[1] = PoolGame.ballPos[ball][1] - matrices[pocket][3][1];
      diffVec[2] = PoolGame.ballPos[ball][2] - matrices[pocket][3][2];
      VectorMath.normalize(diffVec, diffVec);
      int angle = 4194304 - FixedMath2.sinLookup((((diffVec[0] ^ matrices[pocket][2][0]) & 0x8000000) != 0
            ? -(int)((long) -diffVec[0] * matrices[pocket][2][0] >> 16)
            : (int)((long) diffVec[0] * matrices[pocket][2][0] >> 16))
            + (((diffVec[1] ^ matrices[pocket][2][1]) & 0x8000000) != 0
            ? -(int)((long) -diffVec[1] * matrices[pocket][2][1] >> 16)
            : (int)((long) diffVec[1] * matrices[pocket][2][1] >> 16))
            + (((diffVec[2] ^ matrices[pocket][2][2]) & 0x8000000) != 0
            ? -(int)((long) -diffVec[2] * matrices[pocket][2][2] >> 16)
            : (int)((long) diffVec[2] * matrices[pocket][2][2] >> 16)));
      return angle < 1572864;
   }

   public static void copyVector(Vector source, Vector target) {
      if (source != null && target != null) {
         target.removeAllElements();

         for(int i = 0; i < source.size(); ++i) {
            target.addElement(source.elementAt(i));
         }

      }
   }

   public static void recordBest(int progress) {
      if (progress > bestProgress) {
         bestProgress = progress;
         copyVector(currentReplay, savedReplays);
      }

   }

   public static void readReplays(DataInputStream stream) {
      currentReplay.removeAllElements();

      try {
         int count = stream.readByte() & 255;

         for(int i = 0; i < count; ++i) {
            byte[] data = new byte[stream.readByte() & 255];
            stream.readFully(data, 0, data.length);
            currentReplay.addElement(data);
         }

      } catch (Exception error) {
      }
   }

   public static boolean playNextReplay() {
      if (PoolGame.shotTicks < currentReplay.size()) {
         controller.loadState((byte[])((byte[])currentReplay.elementAt(PoolGame.shotTicks)));
         controller.setState(6);
         PoolGame.lastAimSlot = zoom > 32768 ? 1 : 3;
         if (PoolGame.shotTicks == 0 && PoolStarGame.gameMode == 4) {
            PoolGame.shotPoints = 0;
         }

         controller.startCueShot(ballOrder, zoom, frameCounter, inningsCount);
         ++PoolGame.shotTicks;
         return true;
      } else {
         return false;
      }
   }

   public static void playReplayAt(int shot) {
      dialogOpen = false;
      activeBall = -1;
      PoolGame.shotTicks = shot;
      playNextReplay();
   }

   public static String replayPath(int mode, int level) {
      return "/" + challengeNames[mode] + "_" + gameModeCodes[mode][level] + ".replay";
   }

   public static String levelTitle(int level) {
      if (level < 0) {
         level = 0;
      } else if (level > gameModeLabels[PoolGame.turnMode].length - 1) {
         level = gameModeLabels[PoolGame.turnMode].length - 1;
      }

      return gameModeLabels[PoolGame.turnMode][level].toUpperCase();
   }

   private static String levelDescription(int level) {
      if (level < 0) {
         level = 0;
      } else if (level > gameDescriptions[PoolGame.turnMode].length - 1) {
         level = gameDescriptions[PoolGame.turnMode].length - 1;
      }

      return gameDescriptions[PoolGame.turnMode][level].toUpperCase();
   }

   public static void selectLevel(int v) {
      statusText = "";
      currentPlayer = v;
      if (PoolGame.turnMode == 3 || PoolGame.turnMode == 4 || PoolGame.turnMode == 2) {
         GameApp.loadLevel(replayPath(PoolGame.turnMode, v));
      }

      if (PoolGame.turnMode == 0) {
         PoolGame.resetTurn(currentPlayer, 2);
         controller.rack(currentPlayer);
         if (currentPlayer == 4) {
            controller.setState(17);
         }
      }

      if (PoolGame.turnMode == 3 || PoolGame.turnMode == 4) {
         ballImageData = (byte[])((byte[])currentReplay.elementAt(0));
         controller.loadState(ballImageData);
         if (!PoolGame.allowBallInHand) {
            PoolGame.currentPlayer = 0;
            PoolGame.savedHash = maxShots[v];
            PoolGame.savedPlayer = 0;
         } else {
            PoolGame.currentPlayer = 1;
            PoolGame.savedHash = 0;
         }

         PoolGame.lastWasPocket = PoolGame.allowBallInHand ? 0 : 1;
         if (PoolGame.turnMode == 4 || PoolStarGame.gameMode != 1) {
            PoolGame.turnWait = 5;
         }

         if (PoolGame.turnMode == 4) {
            PoolGame.pocketRadius = ballCounts[v];
         }

         currentPlayer = v;
      }

      if (PoolGame.turnMode == 2) {
         controller.loadState((byte[])((byte[])currentReplay.elementAt(0)));
         PoolGame.currentPlayer = 0;
         PoolGame.ballLimit = gameTimes[v];
         resetCamera();
      }

      if (PoolGame.turnMode == 3 || PoolGame.turnMode == 4 || PoolGame.turnMode == 2) {
         foulPanel.clear();
         foulPanel.setText(font, levelTitle(v));
         foulPanel.setText(ScreenManager.smallFont, "\n\n" + levelDescription(v));
         foulPanel.hide();
         controller.setState(11);
      }

      clearStats(1);
   }

   private static boolean isAimingPhase() {
      return controller.state == 1 || controller.state == 2 || controller.state == 3 || controller.state == 8 || controller.state == 10;
   }

   private static void showHelp() {
      if (isAimingPhase()) {
         foulPanel.clear();
         switch(controller.state) {
         case 1:
            foulPanel.setText(ScreenManager.bodyFont, "UP,DOWN OR 2,8 TO CHANGE AIM SPEED\n\nLEFT,RIGHT OR 4,6 TO AIM");
            break;
         case 2:
            foulPanel.setText(ScreenManager.bodyFont, "JOYSTICK OR 2,4,6,8 TO CHANGE BALL SPIN");
            break;
         case 3:
            foulPanel.setText(ScreenManager.bodyFont, "UP,DOWN OR 2,8 TO CHANGE POWER");
            break;
         case 8:
            if (aimMode == 0) {
               foulPanel.setText(ScreenManager.bodyFont, "LEFT,RIGHT OR 4,6 TO SCROLL TABLE\n\nDOWN OR 8 FOR SIDE CAMERA");
            } else {
               foulPanel.setText(ScreenManager.bodyFont, "LEFT,RIGHT OR 4,6 TO CHANGE SIDE CAMERA\n\nUP OR 2 TO CHANGE TO TOPDOWN CAMERA\n\nDOWN OR 8 FOR POCKET YOU'RE AIMING AT");
            }
            break;
         case 10:
            foulPanel.setText(ScreenManager.bodyFont, "JOYSTICK OR 2,4,6,8 TO MOVE BALL\n\n5 OR FIRE TO PLACE BALL");
            break;
         default:
            break;
         }

         foulPanel.hide();
      }

   }

   static void resetTimer() {
      handicap = 2000;
      aiEnabled = true;
   }

   // eases the vertical viewport offset towards the projected point
   private static void updateCamera(int[] point) {
      tmpVec[0] = point[0];
      tmpVec[1] = point[1];
      tmpVec[2] = 81920;
      Renderer3D.setViewport(0, 0, screenWidth, screenHeight);
      Renderer3D.projectVertex(cueTransformed[0], tmpVec);

      int offset = (cueTransformed[0][1] < 0 ? -(-cueTransformed[0][1] >> 16) : cueTransformed[0][1] >> 16) - lineHeight / 2;
      offset = -4 * scrollMax * offset / lineHeight;
      int target;
      if (offset < -scrollMax) {
         target = -scrollMax - (screenHeight - lineHeight) / 2;
      } else if (offset > scrollMax) {
         target = scrollMax - (screenHeight - lineHeight) / 2;
      } else {
         target = offset - (screenHeight - lineHeight) / 2;
      }

      if (target != offsetX) {
         int distance = offsetX - target < 0 ? -(offsetX - target) : offsetX - target;
         int speed = distance * 3;
         speed = 75 > speed ? 75 : speed;
         int fixedSpeed = speed < 0 ? -(-speed << 16) : speed << 16;
         int scaled = ((fixedSpeed ^ GameMidlet.counter) & 0x8000000) != 0
               ? -(int)((long) -fixedSpeed * GameMidlet.counter >> 16)
               : (int)((long) fixedSpeed * GameMidlet.counter >> 16);
         int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;

         for(int i = 0; i < steps; ++i) {
            if (target < offsetX) {
               --offsetX;
            } else if (target > offsetX) {
               ++offsetX;
            }
         }
      }

      Renderer3D.setViewport(0, offsetX, screenWidth, screenHeight);
      needsRedraw = true;
   }
}
