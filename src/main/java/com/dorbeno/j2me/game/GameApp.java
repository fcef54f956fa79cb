/*
 * Runs the pool game's top level: it builds the menu, table and venue scenes, loads math tables
 * and sounds, switches among four display states while freeing one state's images and loading the
 * next, and advances whichever state is active on each update. In the table state, update steps a
 * shot-input state machine, picks camera views, and simulates the shot to draw an aiming guide. In
 * the venue state, it moves the player, animates the other characters and scrolls the map. The
 * shared static fields tie the scenes and helpers together, and showState must finish loading a
 * state before update drives it. Options, saves, high scores and replays live in record stores:
 * rewriting a store deletes and recreates it, so its single record gets ID 1, which is the ID the
 * readers ask for.
 */
package com.dorbeno.j2me.game;

import app.game.CameraData;
import app.game.FixedMath2;
import app.game.GameBase;
import app.game.GameMidlet;
import app.game.GameState;
import app.game.HighScoreTable;
import app.game.PlayerSelectScreen;
import app.game.PoolGame;
import app.game.PoolStarGame;
import app.game.Renderer3D;
import app.game.Screen;
import app.game.ScreenManager;
import app.game.SoundManager;
import app.game.TrackMath;
import app.game.TournamentScreen;
import app.game.VectorMath;
import app.game.VenueScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps nearly all of its state in static fields, so the static helpers below and the update loop
 * work on the same scenes. The constructor starts a thread on this instance, and init then loads
 * everything else.
 */
public class GameApp extends GameMidlet {

  /**
   * These are record store names indexed by game type. deleteSave, loadSave, writeSave and saveAll
   * skip -1. hasSave(-1) indexes the array with -1, catches the resulting exception and returns
   * false.
   */
  public static final String[] modeNames = {
    "pro",
    "career",
    "quick",
    "multi",
    "survival"
  };

  /**
   * The table scene used by state 2. It is created in init, and if construction fails it stays
   * null.
   */
  public static CameraData tableScene = null;
  /**
   * The venue scene used by state 3. init creates it after the table scene.
   */
  public static VenueScreen pubScene = null;
  /**
   * This screen is shown in states 0 and 1. It is created first in the constructor so something
   * can be drawn while init loads the rest.
   */
  private static PoolStarGame menuScreen = null;
  /**
   * Set in init before loadHiScores reads into it; saveAll and destroyApp write it out when
   * HighScoreTable.dirty is set.
   */
  public static HighScoreTable hiScores = null;

  /**
   * The current display state: 0 and 1 show menuScreen, 2 shows tableScene, 3 shows pubScene.
   * showState changes it only after releasing the old state's images.
   */
  public static int state = 0;
  /**
   * The channel-0 music index captured by onPause, or -1 when none is pending. onDestroy replays
   * it and clears it.
   */
  private static int pausedTrack = -1;

  /**
   * Loaded as sound channel 0 in init and onResume. Menu state turns this channel on.
   */
  private static String[] musicFiles = {
    "/menu.mid",
    "/versus.mid",
    "/bar.mid"
  };
  /**
   * Loaded as sound channel 1. Menu state turns this channel off while channel 0 plays.
   */
  private static String[] soundFiles = {
    "/ball-hit.amr",
    "/cue-ball.amr",
    "/ball-pocket.amr",
    "/cue-ball-soft.amr",
    "/chalk.amr",
    "/break.amr",
    "/ball-pocket-loud.amr",
    "/ball-hit-hard.amr",
    "/rack.amr"
  };

  /**
   * Opens the named store and creates it if it is missing. Any RecordStoreException becomes null,
   * so every caller checks for null before use.
   */
  public static synchronized RecordStore openStore(String name) {
    try {
      return RecordStore.openRecordStore(name, true);
    } catch (RecordStoreException ex) {
      return null;
    }
  }

  /**
   * A missing store and any other store error are both ignored. This lets callers delete before
   * recreating without checking first.
   */
  private static synchronized void deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (RecordStoreNotFoundException ex) {
    } catch (RecordStoreException ex) {
    }
  }

  /**
   * Opens the store with create set to false, so the check never makes an empty store. It closes
   * the store straight away and reports false on any exception.
   */
  private static synchronized boolean storeExists(String name) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      if (store == null) {
        return false;
      }
      store.closeRecordStore();
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Sets up what is needed before init: a white menu screen showing the logo, the sine and arcsine
   * tables, screen scale factors, and then the worker thread.
   */
  public GameApp() {
    menuScreen = new PoolStarGame();
    menuScreen.backgroundColor = 0xFFFFFF;
    GameBase.setCurrent(menuScreen);
    menuScreen.loadSplash("/plr1logo.png");
    // This seeds the frame timer so the first measured frame delay does not include the time spent
    // loading.
    lastFrameTime = System.currentTimeMillis();
    try {
      // The /math.bin layout is a short count followed by that many ints for the sine table, then
      // two short counts whose sum gives the number of arcsine ints. An IOException stops reading
      // and leaves the tables partly filled.
      DataInputStream din = new DataInputStream(instance.getClass().getResourceAsStream("/math.bin"));
      FixedMath2.sineTable = new int[din.readShort()];
      for (int i = 0; i < FixedMath2.sineTable.length; i++) {
        FixedMath2.sineTable[i] = din.readInt();
      }
      short asinLowCount = din.readShort();
      short asinHighCount = din.readShort();
      FixedMath2.asinTable = new int[asinLowCount + asinHighCount];
      for (int i = 0; i < asinLowCount + asinHighCount; i++) {
        FixedMath2.asinTable[i] = din.readInt();
      }
      din.close();
    } catch (IOException ex) {
    }
    // scale factors relative to a 176x220 layout, in 16.16 fixed point
    GameBase.scaleX = (int) (((long) (GameBase.screenWidth << 16) << 16) / (176 << 16));
    GameBase.scaleY = (int) (((long) (GameBase.screenHeight << 16) << 16) / (220 << 16));
    try {
      // Starts the thread with this object as its Runnable. If starting it throws an Error, such
      // as running out of memory, the app quits instead of running without a loop.
      new Thread(this).start();
    } catch (Error e) {
      quit();
    }
  }

  /**
   * Loads the rest of the app in stages: high scores, sounds, saved options, menu resources, the
   * title image, then the table and venue scenes and the stored high scores. Each stage has its
   * own try, so a failure in one stage does not stop the later stages.
   */
  public final void init() {
    try {
      hiScores = new HighScoreTable();
      hiScores.resetDefaults();
    } catch (Exception ex) {
      ex.printStackTrace();
      setColorMode(2);
    }
    try {
      SoundManager.load(0, musicFiles);
      SoundManager.load(1, soundFiles);
      logMemory();
    } catch (Exception ex) {
      ex.printStackTrace();
      setColorMode(2);
    }

    try {
      // Options live in record 1 of the options store. A missing record or a bad read leaves
      // PoolStarGame at its current settings.
      RecordStore store = openStore("options");
      if (store != null) {
        ByteArrayInputStream bufIn = null;
        DataInputStream in = null;
        try {
          byte[] bytes = store.getRecord(1);
          bufIn = new ByteArrayInputStream(bytes);
          in = new DataInputStream(bufIn);
          PoolStarGame.loadState(in);
        } catch (Exception ex) {
        } finally {
          // If getRecord throws before the streams exist, bufIn is null and the close throws; the
          // inner catch absorbs that.
          try {
            bufIn.close();
            in.close();
          } catch (Exception e) {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception ex2) {
    }

    try {
      menuScreen.loadResources();
    } catch (Exception ex) {
      ex.printStackTrace();
      setColorMode(1);
    }
    logMemory();
    PoolStarGame menu = menuScreen;
    // Waits for a frame and a redraw so the logo is drawn at least once. Then it drops the logo
    // and collects garbage before loading the title, so both images are never held at once.
    waitFrame();
    waitForRedraw();
    menu.splashImage = null;
    System.gc();
    menu.loadSplash("/title.png");
    menu.backgroundColor = -1;
    menu.inputFlags = 4;
    menu.ready = true;
    // The table scene must exist before showState(2) waits on its ready flag and before the update
    // code for state 2 runs.
    try {
      tableScene = new CameraData();
    } catch (Exception ex) {
      ex.printStackTrace();
      setColorMode(3);
    }
    try {
      pubScene = new VenueScreen();
    } catch (Exception ex) {
      ex.printStackTrace();
      setColorMode(3);
    }

    // Runs last because it reads into hiScores. If hiScores failed to build, load throws and the
    // catch inside loadHiScores swallows it.
    loadHiScores();
  }

  /**
   * Switches to menu state, loading menu images if needed, then shows the main menu.
   */
  public static void enterMenu() {
    showState(1);
    menuScreen.showMainMenu();
  }

  /**
   * Same as enterMenu, but shows the given panel instead of the main menu. The venue uses this to
   * return to the gameplay screen.
   */
  public static void showPanel(Screen panel) {
    showState(1);
    menuScreen.changeScreen(panel);
  }

  /**
   * Tears down the current state's images, runs garbage collection, and only then sets the new
   * state and loads its resources. This keeps the two states' images from being in memory
   * together.
   */
  public static void showState(int next) {
    // Waits for any pending redraw so the renderer does not draw with images that are about to be
    // freed.
    waitForRedraw();
    switch (state) {
      case 1: {
        PoolStarGame menu = menuScreen;
        // menu.ready marks whether menu images are loaded. Clearing it here makes the load branch
        // of state 1 reload them on the next entry.
        if (menu.ready) {
          menu.ready = false;
          logMemory();
          if (ScreenManager.currentScreen != null) {
            ScreenManager.currentScreen.hide();
          }
          PoolStarGame.menuImages.unloadImages();
          logMemory();
        }
        break;
      }
      case 2: {
        CameraData table = tableScene;
        // Setting the loaded segment, camera and background indices to -1 forces loadResources to
        // reload them when the table is shown again.
        try {
          table.loadedSegment = -1;
          table.loadedCamera = -1;
          table.loadedBackground = -1;
          CameraData.backgroundImage = null;
          CameraData.cameraImage = null;
          CameraData.releaseImages();
          System.gc();
          CameraData.gameAnims.unloadImages();
          CameraData.ballAnims.unloadImages();
          CameraData.shadowAnims.unloadImages();
          CameraData.stripeAnims.unloadImages();
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 3:
        VenueScreen.tilesetImage = null;
        VenueScreen.characterAnims.unloadImages();
        VenueScreen.portraitAnims.unloadImages();
        VenueScreen.smallBallAnims.unloadImages();
        break;
      default:
        break;
    }
    System.gc();
    // The state changes before the new state's loading is done, so anything that reads state
    // during setup sees the new value.
    state = next;
    switch (next) {
      case 0:
        GameBase.setCurrent(menuScreen);
        return;
      case 1: {
        GameBase.setCurrent(menuScreen);
        SoundManager.setEnabled(PoolStarGame.soundOn);
        SoundManager.setChannelEnabled(0, true);
        SoundManager.setChannelEnabled(1, false);
        PoolStarGame menu = menuScreen;
        // Menu images reload only when the teardown above marked them as unloaded. Re-entering
        // state 1 from state 1 skips the teardown, so ready stays true and nothing reloads.
        if (!menu.ready) {
          logMemory();
          if (menu.splashImage == null) {
            menu.loadSplash("/menu_bg.png");
          }
          PoolStarGame.menuImages.loadImages();
          if (PoolStarGame.menuBar != null) {
            PoolStarGame.menuBar.loadImages();
          }
          logMemory();
          menu.ready = true;
        }
        return;
      }
      case 2: {
        CameraData table = tableScene;
        // Busy-waits in 50 ms sleeps until the table scene reports ready. This call does not
        // return until that flag is set elsewhere.
        while (!table.ready) {
          try {
            Thread.sleep(50L);
          } catch (Exception e) {
          }
        }
        CameraData.mainMenu.focusIndex = 1;
        CameraData.cameraMode = 0;
        PlayerSelectScreen.redrawPortraits();
        CameraData.activeSegment = -1;
        // Resets the cached indices as the teardown does, so loadResources reloads everything for
        // a fresh table.
        table.loadedSegment = -1;
        table.loadedCamera = -1;
        table.loadedBackground = -1;
        try {
          table.loadResources();
          CameraData.gameAnims.loadImages();
          CameraData.ballAnims.loadImages();
          CameraData.shadowAnims.loadImages();
          CameraData.stripeAnims.loadImages();
        } catch (Exception e) {
          e.printStackTrace();
        }
        CameraData.buildReplayMenu();
        CameraData.buildGameMenu();
        GameBase.setCurrent(tableScene);
        CameraData.resetSelection();
        return;
      }
      case 3: {
        try {
          // Loads the venue tileset named by VenueScreen.levelName. An IOException here skips the
          // size and path setup, but the animations and menu below are still loaded.
          VenueScreen.tilesetImage = Image.createImage(VenueScreen.levelName);
          VenueScreen.tilesetWidth = VenueScreen.tilesetImage.getWidth();
          VenueScreen.tilesetHeight = VenueScreen.tilesetImage.getHeight();
          // The tileset is treated as five tiles across, so the drawn tile size is its width
          // divided by 5. For example, an 80-pixel-wide tileset gives 16.
          VenueScreen.scaledH = VenueScreen.scaledW = VenueScreen.tilesetWidth / 5;
          // fixedOne is the drawn tile width divided by the logical tile width, in 16.16. For
          // example, scaledW 16 and tileWidth 8 give 131072, which is 2.0.
          VenueScreen.fixedOne = (int) (((long) (VenueScreen.scaledW << 16) << 16) / (VenueScreen.tileWidth << 16));
          // When paths are dirty, each node loads the replay named by its label if the node has a
          // character in slot 0 and a non-empty label. Otherwise the node is racked. The flag is
          // then cleared so this runs once per change.
          if (VenueScreen.pathsDirty) {
            for (int i = 0; i < VenueScreen.nodeCount; i++) {
              new String("/" + i + ".replay");
              if (VenueScreen.nodeLinks[i][0] != -1 && VenueScreen.nodeLabels[i] != null
                  && VenueScreen.nodeLabels[i].length() > 0) {
                VenueScreen.loadReplay(i, VenueScreen.nodeLabels[i]);
              } else {
                VenueScreen.rackNode(i);
              }
            }
            VenueScreen.pathsDirty = false;
          }
        } catch (IOException ex) {
        }
        VenueScreen.characterAnims.loadImages();
        VenueScreen.portraitAnims.loadImages();
        VenueScreen.smallBallAnims.loadImages();
        VenueScreen.buildMenu();
        GameBase.setCurrent(pubScene);
        VenueScreen.restoreMusic();
        break;
      }
      default:
        break;
    }
  }

  /**
   * Advances the current state by one frame, then requests a repaint. The input bits read here
   * come from GameBase.keyMask, and timing comes from frameDelay (also used as milliseconds-like
   * counters) and frameTimeFixed.
   */
  public final void update() {
    switch (state) {
      case 0: {
        // State 0 holds until the splash image is cleared. Meanwhile introTimer cycles by
        // frameDelay below 1000: for example, 990 plus 30 becomes 20.
        PoolStarGame menu = menuScreen;
        if (menu.splashImage != null) {
          if ((PoolStarGame.introTimer += frameDelay) > 1000) {
            PoolStarGame.introTimer -= 1000;
          }
          break;
        }
        enterMenu();
        break;
      }
      case 1:
        menuScreen.updateTimers();
        break;
      case 2: {
        CameraData table = tableScene;
        // While flushing is set, the table freezes: no timers, input or physics run.
        if (flushing) {
          break;
        }
        // Each positive lastShotValue forces one update with zero elapsed time, then counts down.
        // A value of 3 freezes motion for the next three updates.
        if (CameraData.lastShotValue > 0) {
          frameDelay = 0;
          frameTimeFixed = 0;
          CameraData.lastShotValue--;
        }
        if (CameraData.cameraMode != 0) {
          // frameTick advances by frameTimeFixed and is clamped to 0..16384. aimTimer is frameTick
          // times 4: it rises from 0 to 65536 in camera mode 1 and falls from 65536 to 0 in other
          // nonzero modes. For example, frameTick 8192 gives aimTimer 32768.
          CameraData.frameTick = CameraData.frameTick + frameTimeFixed < 0 ? 0
              : (CameraData.frameTick + frameTimeFixed > 16384 ? 16384 : CameraData.frameTick + frameTimeFixed);
          if (CameraData.cameraMode == 1) {
            CameraData.aimTimer = ((CameraData.frameTick ^ 0x40000) & 0x8000000) != 0
                ? -(int) (-CameraData.frameTick * 262144L >> 16)
                : (int) (CameraData.frameTick * 262144L >> 16);
          } else {
            CameraData.aimTimer = 65536 - (((CameraData.frameTick ^ 0x40000) & 0x8000000) != 0
                ? -(int) (-CameraData.frameTick * 262144L >> 16)
                : (int) (CameraData.frameTick * 262144L >> 16));
          }
          // When the transition completes, frameTick restarts. Mode 2 hands the saved game state
          // back to the controller, and any other mode returns the camera to mode 0.
          if (CameraData.frameTick >= 16384) {
            CameraData.frameTick = 0;
            if (CameraData.cameraMode == 2) {
              CameraData.controller.setState(CameraData.gameState);
            } else {
              CameraData.cameraMode = 0;
            }
          }
        } else {
          CameraData.aimTimer = 65536;
        }
        // While a message is pending, the table skips blinking, input, physics and the guide for
        // the rest of this update.
        if (CameraData.messagePending) {
          break;
        }
        table.blinkTimer += frameDelay;
        if (table.blinkTimer > table.blinkPeriod) {
          CameraData.highlighted = !CameraData.highlighted;
          table.blinkTimer -= table.blinkPeriod;
        }
        // cameraTimer counts down by frameDelay. Controller states 4 and 6 wait for it to go below
        // zero before choosing a new camera view.
        CameraData.cameraTimer -= frameDelay;
        int delta = frameTimeFixed;

        // Player input and shot handling run only while the camera is not transitioning. The
        // switch follows controller.state, and requestState moves between states.
        if (CameraData.cameraMode == 0) {
          switch (CameraData.controller.state) {
            // State 0 starts a turn. The computer places once its stateTicks passes 65536. A human
            // presses the 0x10 bit to go to state 10 when holding ball in hand, or to state 1
            // otherwise.
            case 0: {
              PoolGame.updateRules();
              if (PoolGame.computerTurn && !PoolGame.gameOver) {
                if (CameraData.controller.stateTicks > 65536) {
                  CameraData.controller.placeBallAi();
                }
                break;
              }
              if ((GameBase.keyMask & 0x10) != 0) {
                if (PoolGame.ballInHand) {
                  CameraData.requestState(10);
                  break;
                }
                CameraData.requestState(1);
              }
              break;
            }
            // State 1 rotates the aim. Bits 2 and 4 turn it in opposite directions by delta times
            // the selected aim speed in 16.16, and each change marks the guide for recomputation.
            case 1: {
              if ((GameBase.keyMask & 2) != 0) {
                CameraData.aimAngle += ((delta ^ CameraData.aimSpeeds[CameraData.aimSpeedIndex]) & 0x8000000) != 0
                    ? -(int) ((long) -delta * CameraData.aimSpeeds[CameraData.aimSpeedIndex] >> 16)
                    : (int) ((long) delta * CameraData.aimSpeeds[CameraData.aimSpeedIndex] >> 16);
                CameraData.aimGuideReady = false;
              }
              if ((GameBase.keyMask & 4) != 0) {
                CameraData.aimAngle -= ((delta ^ CameraData.aimSpeeds[CameraData.aimSpeedIndex]) & 0x8000000) != 0
                    ? -(int) ((long) -delta * CameraData.aimSpeeds[CameraData.aimSpeedIndex] >> 16)
                    : (int) ((long) delta * CameraData.aimSpeeds[CameraData.aimSpeedIndex] >> 16);
                CameraData.aimGuideReady = false;
              }
              // Wraps the angle into 0..65536 inclusive by steps of 65537. For example, -100
              // becomes 65437.
              while (CameraData.aimAngle < 0) {
                CameraData.aimAngle += 65537;
              }
              while (CameraData.aimAngle > 65536) {
                CameraData.aimAngle -= 65537;
              }
              if ((GameBase.keyMask & 0x10) != 0) {
                CameraData.requestState(2);
              }
              break;
            }
            // State 2 sets spin. Bits 2 and 4 move shotSpinX and bits 1 and 8 move shotSpinY, each
            // by delta per update because the factor 0x10000 is 1.0.
            case 2: {
              if ((GameBase.keyMask & 2) != 0) {
                CameraData.shotSpinX -= ((delta ^ 0x10000) & 0x8000000) != 0
                    ? -(int) ((long) -delta << 16 >> 16) : (int) ((long) delta << 16 >> 16);
              }
              if ((GameBase.keyMask & 4) != 0) {
                CameraData.shotSpinX += ((delta ^ 0x10000) & 0x8000000) != 0
                    ? -(int) ((long) -delta << 16 >> 16) : (int) ((long) delta << 16 >> 16);
              }
              if ((GameBase.keyMask & 1) != 0) {
                CameraData.shotSpinY += ((delta ^ 0x10000) & 0x8000000) != 0
                    ? -(int) ((long) -delta << 16 >> 16) : (int) ((long) delta << 16 >> 16);
              }
              if ((GameBase.keyMask & 8) != 0) {
                CameraData.shotSpinY -= ((delta ^ 0x10000) & 0x8000000) != 0
                    ? -(int) ((long) -delta << 16 >> 16) : (int) ((long) delta << 16 >> 16);
              }
              CameraData.shotSpinX = CameraData.shotSpinX < -65536 ? -65536 : (CameraData.shotSpinX > 65536 ? 65536 : CameraData.shotSpinX);
              CameraData.shotSpinY = CameraData.shotSpinY < -65536 ? -65536 : (CameraData.shotSpinY > 65536 ? 65536 : CameraData.shotSpinY);
              int absX = CameraData.shotSpinX < 0 ? -CameraData.shotSpinX : CameraData.shotSpinX;
              int absY = CameraData.shotSpinY < 0 ? -CameraData.shotSpinY : CameraData.shotSpinY;
              // keep the spin point inside the diamond |x| + |y| <= 1
              if (absX + absY > 65536) {
                // For example, spin (50000, -30000) has a sum of 80000, which exceeds 65536. X is
                // the larger component, so Y becomes -(65536 - 50000) = -15536 and the point lands
                // on the diamond edge.
                if (absX > absY) {
                  CameraData.shotSpinY = (CameraData.shotSpinY > 0 ? 1 : (CameraData.shotSpinY < 0 ? -1 : 0)) * (65536 - absX);
                } else {
                  CameraData.shotSpinX = (CameraData.shotSpinX > 0 ? 1 : (CameraData.shotSpinX < 0 ? -1 : 0)) * (65536 - absY);
                }
              }
              if ((GameBase.keyMask & 0x10) != 0) {
                CameraData.requestState(3);
              }
              break;
            }
            // State 3 sets power and shoots on the 0x10 bit. It builds a unit direction from
            // aimAngle, rounds power and spin with roundToSteps, and passes everything to
            // shootCue.
            case 3: {
              if ((GameBase.keyMask & 0x10) != 0) {
                // aimAngle shifted left 8 spans 0..2^24. The second component reads the same table
                // 4194304 (a quarter of 2^24) further along.
                CameraData.shotDirection[0] = -FixedMath2.sineLookup(CameraData.aimAngle << 8);
                CameraData.shotDirection[1] = FixedMath2.sineLookup((CameraData.aimAngle << 8) + 4194304);
                CameraData.shotPower = CameraData.roundToSteps(CameraData.shotPower, 28);
                CameraData.shotSpinX = CameraData.roundToSteps(CameraData.shotSpinX, 3);
                CameraData.shotSpinY = CameraData.roundToSteps(CameraData.shotSpinY, 3);
                // When lastPocket is not a legal pocket, ball in hand ends and the controller
                // state is snapshotted into ballImageData. State 5 restores that snapshot for turn
                // modes 1, 3 and 4.
                if (!CameraData.controller.isLegalPocket(CameraData.lastPocket)) {
                  PoolGame.ballInHand = false;
                  CameraData.ballImageData = CameraData.controller.saveState();
                }
                CameraData.controller.shootCue(CameraData.shotDirection, CameraData.shotPower, CameraData.shotSpinX, CameraData.shotSpinY);
                // A legal lastPocket makes that ball (or ball 0 when lastPocket is -1) the target,
                // with its sector as the target pocket. The game goes to state 14 when level 0
                // targets ball 8, and to state 13 otherwise. Any other case clears both targets
                // and goes to state 4.
                if (CameraData.controller.isLegalPocket(CameraData.lastPocket)) {
                  PoolGame.targetBall = CameraData.lastPocket != -1 ? CameraData.lastPocket : 0;
                  PoolGame.targetPocket = TrackMath.sectorOf(PoolGame.ballPos[PoolGame.targetBall]);
                  CameraData.aimMode = 0;
                  if (CameraData.currentLevel == 0 && PoolGame.targetBall == 8) {
                    CameraData.requestState(14);
                    break;
                  }
                  CameraData.requestState(13);
                  break;
                }
                PoolGame.targetPocket = -1;
                PoolGame.targetBall = -1;
                CameraData.requestState(4);
                break;
              }
              // Bits 1 and 8 change power by delta times 21845 shifted right 16, about a third of
              // delta. For example, delta 65536 changes power by 21845. The result is clamped to
              // 0..65536.
              if ((GameBase.keyMask & 1) != 0) {
                CameraData.shotPower += ((delta ^ 0x5555) & 0x8000000) != 0 ? -(int) (-delta * 21845L >> 16)
                    : (int) (delta * 21845L >> 16);
              }
              if ((GameBase.keyMask & 8) != 0) {
                CameraData.shotPower -= ((delta ^ 0x5555) & 0x8000000) != 0 ? -(int) (-delta * 21845L >> 16)
                    : (int) (delta * 21845L >> 16);
              }
              CameraData.shotPower = CameraData.shotPower < 0 ? 0 : (CameraData.shotPower > 65536 ? 65536 : CameraData.shotPower);
              break;
            }
            // States 4 and 6 follow the moving balls with the camera. A new view is considered
            // only when cameraTimer has expired or a change is flagged.
            case 4:
            case 6: {
              if (CameraData.cameraTimer >= 0 && !CameraData.cameraChangeDue) {
                break;
              }
              // With five or more bits set in pendingMask, the camera falls back to view 0 and
              // holds it for 4000 timer units.
              if (FixedMath2.bitCount(PoolGame.pendingMask) >= 5) {
                CameraData.aimMode = 0;
                CameraData.cameraTimer = 4000;
                break;
              }
              int target = CameraData.controller.pickCameraBall();
              if (target != table.cameraBall) {
                table.cameraBall = target;
              }
              Renderer3D.projectVertex(CameraData.targetScreenPos, PoolGame.ballPos[target]);
              // Projected coordinates are in 16.16. Shifting the magnitude and then restoring the
              // sign truncates toward zero, so -98304 (-1.5) gives -1.
              int screenX = CameraData.targetScreenPos[0] < 0 ? -(-CameraData.targetScreenPos[0] >> 16) : CameraData.targetScreenPos[0] >> 16;
              int screenY = CameraData.targetScreenPos[1] < 0 ? -(-CameraData.targetScreenPos[1] >> 16) : CameraData.targetScreenPos[1] >> 16;
              // A 32-pixel margin at each side counts as off screen. If the ball stays inside the
              // bounds and no change is flagged, the current view is kept.
              boolean isOnScreen = screenX > 32 && screenX < GameBase.screenWidth - 32
                  && screenY > 0 && screenY < GameBase.screenHeight;
              if (!CameraData.cameraChangeDue && isOnScreen) {
                break;
              }
              CameraData.cameraChangeDue = false;
              int view;
              // When predictPocket names a pocket, the view chosen from that pocket's list is the
              // one showing more of {target ball, ball 0}. Ties keep the earlier view, and a view
              // count of zero everywhere gives view 0.
              int pocket = PoolGame.predictPocket(target, 327680);
              if (pocket != -1) {
                int[] views = CameraData.pocketViews[pocket];
                int bestCount = 0;
                int bestView = -1;
                for (int k = 0; k < views.length; k++) {
                  int pocketView = views[k];
                  int inViewCount = (CameraData.isInView(pocketView, target) ? 1 : 0)
                      + (CameraData.isInView(pocketView, 0) ? 1 : 0);
                  if (inViewCount > bestCount) {
                    bestView = pocketView;
                    bestCount = inViewCount;
                  }
                }
                view = bestView == -1 ? 0 : bestView;
              } else {
                // With no predicted pocket, the view comes from the dominant velocity axis. For
                // mostly-x motion, the sign of x and the y band (split at -3170942, 0 and 3170942)
                // pick the view: x < 0 with y = 1000000 gives 12. For mostly-y motion, the view is
                // 1 when y < 0 and 8 otherwise.
                int[] pos = PoolGame.ballPos[target];
                int[] vel = PoolGame.ballVel[target];
                if (Math.abs(vel[0]) > Math.abs(vel[1])) {
                  if (pos[0] < 0) {
                    view = pos[1] < -3170942 ? 14 : (pos[1] < 0 ? 11 : (pos[1] < 3170942 ? 12 : 10));
                  } else {
                    view = pos[1] < -3170942 ? 3 : (pos[1] < 0 ? 5 : (pos[1] < 3170942 ? 4 : 7));
                  }
                } else {
                  view = pos[1] < 0 ? 1 : 8;
                }
              }
              // Holds the chosen view for 1000 timer units before it is checked again.
              CameraData.aimMode = view;
              CameraData.cameraTimer = 1000;
              break;
            }
            // State 5 waits for the 0x10 bit after a shot resolves, then picks the next state from
            // the game mode, game over and turnMode.
            case 5: {
              if ((GameBase.keyMask & 0x10) != 0) {
                if (PoolStarGame.gameMode == 4) {
                  CameraData.onLevelFinished();
                } else if (PoolGame.gameOver) {
                  CameraData.requestState(12);
                } else {
                  switch (PoolGame.turnMode) {
                    case 0: {
                      if (CameraData.currentLevel == 4) {
                        // On level 4, this scans from the last player downward for the
                        // highest-index player with a positive score. For example, scores [0,3,0]
                        // make player 1 the leader. If the current player is the leader, the game
                        // goes to state 18; otherwise it goes to state 0.
                        int i = PoolGame.playerCount - 1;
                        int leader;
                        while (true) {
                          if (i < 0) {
                            leader = -1;
                            break;
                          }
                          if (PoolGame.playerScore[i] > 0) {
                            leader = i;
                            break;
                          }
                          i--;
                        }
                        if (PoolGame.currentPlayer == leader) {
                          CameraData.requestState(18);
                          break;
                        }
                        CameraData.requestState(0);
                        break;
                      }
                      if (CameraData.hasMessage()) {
                        CameraData.lastBall = 0;
                        CameraData.requestState(15);
                      } else {
                        CameraData.requestState(0);
                      }
                      CameraData.requestState(0);
                      break;
                    }
                    // Turn mode 1 restores the snapshot taken at the shot and returns to state 9.
                    case 1:
                      CameraData.controller.loadState(CameraData.ballImageData);
                      CameraData.requestState(9);
                      break;
                    case 3:
                    case 4: {
                      // Turn modes 3 and 4 restore the snapshot but keep the current level by
                      // saving it before loadState and writing it back afterwards.
                      int level = CameraData.currentLevel;
                      CameraData.controller.loadState(CameraData.ballImageData);
                      CameraData.currentLevel = level;
                      CameraData.requestState(0);
                      break;
                    }
                    default:
                      CameraData.requestState(0);
                      break;
                  }
                }
              }
              // Without key input, the computer places its ball once stateTicks passes 163840 in
              // turn mode 0, as long as the turn and game are still live and the game mode is not
              // 4.
              if (PoolGame.turnMode == 0 && CameraData.cameraMode == 0 && CameraData.controller.stateTicks > 163840
                  && PoolGame.computerTurn && !PoolGame.turnOver && !PoolGame.gameOver
                  && PoolStarGame.gameMode != 4) {
                CameraData.controller.placeBallAi();
              }
              break;
            }
            // State 8 scrolls view 0 horizontally by 8 per update. The offset is clamped to
            // scrollMax either side of -centerOffset before the viewport is applied.
            case 8: {
              if (CameraData.aimMode == 0) {
                if ((GameBase.keyMask & 2) != 0) {
                  CameraData.offsetX += 8;
                  CameraData.needsRedraw = true;
                }
                if ((GameBase.keyMask & 4) != 0) {
                  CameraData.offsetX -= 8;
                  CameraData.needsRedraw = true;
                }
                CameraData.offsetX = CameraData.offsetX < -CameraData.scrollMax - CameraData.centerOffset
                    ? -CameraData.scrollMax - CameraData.centerOffset
                    : (CameraData.offsetX > CameraData.scrollMax - CameraData.centerOffset
                        ? CameraData.scrollMax - CameraData.centerOffset : CameraData.offsetX);
                Renderer3D.setViewport(0, CameraData.offsetX, GameBase.screenWidth, GameBase.screenHeight);
              }
              break;
            }
            case 9: {
              if ((GameBase.keyMask & 0x10) != 0) {
                CameraData.requestState(10);
              }
              break;
            }
            // State 10 places the selected ball by hand. The ball is forced into activeMask and
            // its third coordinate is set to 81920.
            case 10: {
              int placed = CameraData.selectedBall;
              PoolGame.activeMask |= 1 << placed;
              PoolGame.ballPos[placed][2] = 81920;
              int moveX = 0;
              int moveY = 0;
              // Each held direction moves by ten times delta (655360 is 10.0 in 16.16). For
              // example, delta 6554 gives 65540. Holding opposite keys cancels, because the first
              // key assigns and the second subtracts.
              if ((GameBase.keyMask & 2) != 0) {
                moveX = 0 + (((delta ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-delta * 655360L >> 16)
                    : (int) (delta * 655360L >> 16));
                CameraData.needsRedraw = true;
              }
              if ((GameBase.keyMask & 4) != 0) {
                moveX -= ((delta ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-delta * 655360L >> 16)
                    : (int) (delta * 655360L >> 16);
                CameraData.needsRedraw = true;
              }
              if ((GameBase.keyMask & 1) != 0) {
                moveY = 0 + (((delta ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-delta * 655360L >> 16)
                    : (int) (delta * 655360L >> 16));
                CameraData.needsRedraw = true;
              }
              if ((GameBase.keyMask & 8) != 0) {
                moveY -= ((delta ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-delta * 655360L >> 16)
                    : (int) (delta * 655360L >> 16);
                CameraData.needsRedraw = true;
              }
              // moveY travels along dirStepsA and moveX along dirStepsB, each a 16.16 product
              // added to both coordinates.
              int[][] ballPos = PoolGame.ballPos;
              ballPos[placed][0] = ballPos[placed][0] + (((CameraData.dirStepsA[0] ^ moveY) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.dirStepsA[0] * moveY >> 16)
                  : (int) ((long) CameraData.dirStepsA[0] * moveY >> 16));
              ballPos[placed][1] = ballPos[placed][1] + (((CameraData.dirStepsA[1] ^ moveY) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.dirStepsA[1] * moveY >> 16)
                  : (int) ((long) CameraData.dirStepsA[1] * moveY >> 16));
              ballPos[placed][0] = ballPos[placed][0] + (((CameraData.dirStepsB[0] ^ moveX) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.dirStepsB[0] * moveX >> 16)
                  : (int) ((long) CameraData.dirStepsB[0] * moveX >> 16));
              ballPos[placed][1] = ballPos[placed][1] + (((CameraData.dirStepsB[1] ^ moveX) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.dirStepsB[1] * moveX >> 16)
                  : (int) ((long) CameraData.dirStepsB[1] * moveX >> 16));
              // Three placement regions apply. In solids mode outside turn mode 1, the ball is
              // boxed to x within ±512579 and y between -2098050 and -1585471, and then kept
              // within radius 512579 of TrackMath.centerPoint.
              if (PoolGame.turnMode != 1 && PoolGame.isSolidsMode()) {
                ballPos[placed][0] = ballPos[placed][0] < -512579 ? -512579
                    : (ballPos[placed][0] > 512579 ? 512579 : ballPos[placed][0]);
                ballPos[placed][1] = ballPos[placed][1] < -2098050 ? -2098050
                    : (ballPos[placed][1] > -1585471 ? -1585471 : ballPos[placed][1]);
                CameraData.lastDirSteps[0] = ballPos[placed][0] - TrackMath.centerPoint[0];
                CameraData.lastDirSteps[1] = ballPos[placed][1] - TrackMath.centerPoint[1];
                // normalize2D's return value is compared with the radius. If the ball lies beyond
                // the radius, the now-unit offset is scaled by 512579 and added back to
                // centerPoint, which pulls the ball onto the circle.
                if (VectorMath.normalize2D(CameraData.lastDirSteps, CameraData.lastDirSteps) > 512579) {
                  ballPos[placed][0] = TrackMath.centerPoint[0] + (((CameraData.lastDirSteps[0] ^ 0x7d243) & 0x8000000) != 0
                      ? -(int) (-CameraData.lastDirSteps[0] * 512579L >> 16)
                      : (int) (CameraData.lastDirSteps[0] * 512579L >> 16));
                  ballPos[placed][1] = TrackMath.centerPoint[1] + (((CameraData.lastDirSteps[1] ^ 0x7d243) & 0x8000000) != 0
                      ? -(int) (-CameraData.lastDirSteps[1] * 512579L >> 16)
                      : (int) (CameraData.lastDirSteps[1] * 512579L >> 16));
                }
              } else if (PoolGame.turnMode != 1 && (CameraData.controller.canPlayerShoot()
                  || CameraData.currentLevel == 0 || CameraData.currentLevel == 4)) {
                ballPos[placed][1] = ballPos[placed][1] < -2939377 ? -2939377
                    : (ballPos[placed][1] > -1585471 ? -1585471 : ballPos[placed][1]);
                ballPos[placed][0] = ballPos[placed][0] < -1455819 ? -1455819
                    : (ballPos[placed][0] > 1455819 ? 1455819 : ballPos[placed][0]);
              } else {
                ballPos[placed][0] = ballPos[placed][0] < -1455819 ? -1455819
                    : (ballPos[placed][0] > 1455819 ? 1455819 : ballPos[placed][0]);
                ballPos[placed][1] = ballPos[placed][1] < -2939377 ? -2939377
                    : (ballPos[placed][1] > 2939377 ? 2939377 : ballPos[placed][1]);
              }
              // push the placed ball out of any ball it overlaps, at most 100 passes
              int[] bpos = ballPos[placed];
              int passesLeft = 100;
              boolean moved;
              do {
                moved = false;
                for (int b = 0; b < PoolGame.ballCount; b++) {
                  if ((PoolGame.activeMask & 1 << b) != 0 && placed != b) {
                    PoolGame.tmpVec[0] = bpos[0] - ballPos[b][0];
                    PoolGame.tmpVec[1] = bpos[1] - ballPos[b][1];
                    // Nearly coincident balls (both offsets under 16) get a random direction
                    // instead, so the push below has a direction to follow.
                    if (PoolGame.tmpVec[0] > -16 && PoolGame.tmpVec[0] < 16 && PoolGame.tmpVec[1] > -16
                        && PoolGame.tmpVec[1] < 16) {
                      PoolGame.tmpVec[0] = PoolGame.randomInt(-65536, 65536);
                      PoolGame.tmpVec[1] = PoolGame.randomInt(-65536, 65536);
                    }
                    int dist;
                    // Only balls closer than 163840 are pushed. The placed ball moves along the
                    // unit offset by 196608 minus the distance: at distance 131072 it moves 65536
                    // and ends 196608 away.
                    if (Math.abs(PoolGame.tmpVec[0]) < 163840 && Math.abs(PoolGame.tmpVec[1]) < 163840
                        && (dist = VectorMath.normalize2D(PoolGame.tmpVec, PoolGame.tmpVec)) < 163840) {
                      int push = dist - 196608;
                      bpos[0] += ((PoolGame.tmpVec[0] ^ -push) & 0x8000000) != 0
                          ? -(int) ((long) -PoolGame.tmpVec[0] * -push >> 16)
                          : (int) ((long) PoolGame.tmpVec[0] * -push >> 16);
                      bpos[1] += ((PoolGame.tmpVec[1] ^ -push) & 0x8000000) != 0
                          ? -(int) ((long) -PoolGame.tmpVec[1] * -push >> 16)
                          : (int) ((long) PoolGame.tmpVec[1] * -push >> 16);
                      moved = true;
                    }
                  }
                }
              } while (moved && --passesLeft > 0);
              // The 0x10 bit confirms placement and goes to state 9 in turn mode 1, or to state 1
              // to start aiming otherwise.
              if ((GameBase.keyMask & 0x10) != 0) {
                if (PoolGame.turnMode == 1) {
                  CameraData.requestState(9);
                  break;
                }
                CameraData.requestState(1);
              }
              break;
            }
            // State 11 acts on the 0x10 bit. Turn modes 3 and 4 either replay from 0, keeping the
            // level, when checkFirstHit is set, or show commentary 6 first. Turn mode 2 goes
            // straight to aiming. The foul panel is shown in every case.
            case 11: {
              if ((GameBase.keyMask & 0x10) != 0) {
                if (PoolGame.turnMode == 3 || PoolGame.turnMode == 4) {
                  if (PoolGame.checkFirstHit) {
                    int level = CameraData.currentLevel;
                    CameraData.playReplayAt(0);
                    CameraData.currentLevel = level;
                  } else {
                    CameraData.chooseCommentary(6);
                    if (CameraData.hasMessage()) {
                      CameraData.lastBall = 1;
                      CameraData.requestState(15);
                    } else {
                      CameraData.requestState(1);
                    }
                  }
                }
                if (PoolGame.turnMode == 2) {
                  CameraData.requestState(1);
                }
                CameraData.foulPanel.show();
              }
              break;
            }
            // State 12 ends a frame once stateTicks passes 65536 and the 0x10 bit is pressed. It
            // starts the next frame while no one has won the match, and otherwise goes to state 16
            // or finishes the level.
            case 12: {
              if ((GameBase.keyMask & 0x10) != 0 && CameraData.controller.stateTicks > 65536) {
                if (PoolStarGame.gameMode == 1) {
                  // A match needs matchFrames/2 + 1 frames to win. For example, 7 frames need 4
                  // wins, so 3 to 2 still starts another frame.
                  if (CameraData.scores[0] < CameraData.matchFrames / 2 + 1
                      && CameraData.scores[1] < CameraData.matchFrames / 2 + 1) {
                    table.startLevel(CameraData.selectedIndex);
                    break;
                  }
                  if (PoolGame.turnMode != 0 && PoolGame.turnMode != 2) {
                    CameraData.onLevelFinished();
                    break;
                  }
                  CameraData.requestState(16);
                  break;
                }
                if (PoolStarGame.gameMode == 0) {
                  if (CameraData.scores[0] < CameraData.matchFrames / 2 + 1
                      && CameraData.scores[1] < CameraData.matchFrames / 2 + 1) {
                    table.startLevel(CameraData.selectedIndex);
                    break;
                  }
                  if (CameraData.currentLevel != 4) {
                    CameraData.requestState(16);
                    break;
                  }
                  CameraData.onLevelFinished();
                  break;
                }
                if (PoolStarGame.gameMode == 2 && PoolGame.turnMode == 2) {
                  CameraData.requestState(16);
                  break;
                }
                CameraData.onLevelFinished();
              }
              break;
            }
            // States 16, 17 and 18 accept the 0x10 bit only after their stateTicks threshold. The
            // threshold 13107 is a fifth of 65536.
            case 16:
              if ((GameBase.keyMask & 0x10) != 0 && CameraData.controller.stateTicks > 65536) {
                CameraData.onLevelFinished();
              }
              break;
            case 17:
              if ((GameBase.keyMask & 0x10) != 0 && CameraData.controller.stateTicks > 13107) {
                CameraData.requestState(0);
              }
              break;
            case 18:
              if ((GameBase.keyMask & 0x10) != 0 && CameraData.controller.stateTicks > 65536) {
                CameraData.requestState(0);
              }
              break;
            default:
              break;
          }
        }
        // Physics advances only outside camera transitions, which matches the input gating above.
        if (CameraData.cameraMode == 0) {
          CameraData.controller.tick();
        }
        // The guide is simulated only in camera modes 0 and 1, for a human player in controller
        // states 1 to 3, and only while aimGuideReady is false.
        if (CameraData.cameraMode != 0 && CameraData.cameraMode != 1 || CameraData.aimGuideReady || PoolGame.computerTurn
            || CameraData.controller.state < 1 || CameraData.controller.state > 3) {
          break;
        }
        // simulate the shot to draw the aiming guide
        CameraData.shotDirection[0] = -FixedMath2.sineLookup(CameraData.aimAngle << 8);
        CameraData.shotDirection[1] = FixedMath2.sineLookup((CameraData.aimAngle << 8) + 4194304);
        // The cue ball's real position and velocity are saved because the simulation below moves
        // it. They are written back at the end.
        CameraData.savedCuePos[0] = PoolGame.ballPos[0][0];
        CameraData.savedCuePos[1] = PoolGame.ballPos[0][1];
        CameraData.savedCueVel[0] = PoolGame.ballVel[0][0];
        CameraData.savedCueVel[1] = PoolGame.ballVel[0][1];
        CameraData.controller.resetPhysics();
        // While any of the low four key bits is held, only one step runs and the guide collapses
        // to its start points. Once the keys are released, the full path is simulated once and
        // aimGuideReady blocks reruns until something clears it, as rotating in state 1 does.
        boolean impact = (GameBase.keyMask & 0xf) != 0;
        if (!impact) {
          CameraData.aimGuideReady = true;
        }
        CameraData.controller.startCueShot(CameraData.shotDirection, CameraData.shotPower, CameraData.shotSpinX, CameraData.shotSpinY);
        // The first step's result is kept as the hit. The loops below keep stepping while stepBall
        // returns -3, and a result above 0 is used as a ball index.
        int hit = CameraData.controller.stepBall(0, impact);
        CameraData.cueStart[0] = PoolGame.ballPos[0][0];
        CameraData.cueStart[1] = PoolGame.ballPos[0][1];
        if (!impact) {
          int limit = GameState.cueLevel;
          if (limit == -1) {
            limit = 0;
          }
          // A cueLevel of -1 is treated as level 0 when indexing the guide length tables.
          int radius = CameraData.cueGuideLengths[limit];
          int result;
          while ((result = CameraData.controller.stepBall(0, false)) == -3) {
          }
          CameraData.cueEnd[0] = PoolGame.ballPos[0][0] - CameraData.cueStart[0];
          CameraData.cueEnd[1] = PoolGame.ballPos[0][1] - CameraData.cueStart[1];
          // If the cue ball travels farther than radius, its end point is clipped to radius along
          // the travel direction and the second leg collapses onto it. For example, with radius
          // 655360 and travel 1000000, the end lands 655360 from the start.
          if (VectorMath.magnitude(CameraData.cueEnd) > radius) {
            VectorMath.normalize2D(CameraData.cueEnd, CameraData.cueEnd);
            CameraData.cueEnd[0] = CameraData.cueStart[0] + (((CameraData.cueEnd[0] ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -CameraData.cueEnd[0] * radius >> 16)
                : (int) ((long) CameraData.cueEnd[0] * radius >> 16));
            CameraData.cueEnd[1] = CameraData.cueStart[1] + (((CameraData.cueEnd[1] ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -CameraData.cueEnd[1] * radius >> 16)
                : (int) ((long) CameraData.cueEnd[1] * radius >> 16));
            CameraData.cueTarget[0] = CameraData.cueEnd[0];
            CameraData.cueTarget[1] = CameraData.cueEnd[1];
          } else {
            // If the first step hit nothing but the run to rest reported something other than -1,
            // that later result becomes the hit.
            if (result != -1 && hit == -1) {
              hit = result;
            }
            CameraData.cueEnd[0] = PoolGame.ballPos[0][0];
            CameraData.cueEnd[1] = PoolGame.ballPos[0][1];
            // The second leg keeps stepping with the flag set. Its length is then capped at half
            // of radius, and a leg shorter than half of radius ends at the ball's final position.
            while (CameraData.controller.stepBall(0, true) == -3) {
            }
            CameraData.cueTarget[0] = PoolGame.ballPos[0][0] - CameraData.cueEnd[0];
            CameraData.cueTarget[1] = PoolGame.ballPos[0][1] - CameraData.cueEnd[1];
            int halfRadius = radius / 2;
            if (VectorMath.magnitude(CameraData.cueTarget) < halfRadius) {
              CameraData.cueTarget[0] = PoolGame.ballPos[0][0];
              CameraData.cueTarget[1] = PoolGame.ballPos[0][1];
            } else {
              VectorMath.normalize2D(CameraData.cueTarget, CameraData.cueTarget);
              CameraData.cueTarget[0] = CameraData.cueEnd[0] + (((CameraData.cueTarget[0] ^ halfRadius) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.cueTarget[0] * halfRadius >> 16)
                  : (int) ((long) CameraData.cueTarget[0] * halfRadius >> 16));
              CameraData.cueTarget[1] = CameraData.cueEnd[1] + (((CameraData.cueTarget[1] ^ halfRadius) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.cueTarget[1] * halfRadius >> 16)
                  : (int) ((long) CameraData.cueTarget[1] * halfRadius >> 16));
            }
          }
          // For a struck ball, the guide length is the level's ball guide length minus the
          // cue-to-ball distance, clamped to 393216..1966080. For example, 1310720 minus 1048576
          // gives 262144, which is raised to 393216.
          if (hit > 0) {
            CameraData.ballAimStart[0] = PoolGame.ballPos[hit][0];
            CameraData.ballAimStart[1] = PoolGame.ballPos[hit][1];
            // The distance is taken from 16.16 squares of each axis difference, summed and passed
            // to FixedMath2.sqrt.
            int dist = FixedMath2.sqrt(
                (int) ((long) (CameraData.savedCuePos[0] - CameraData.ballAimStart[0])
                    * (CameraData.savedCuePos[0] - CameraData.ballAimStart[0]) >> 16)
                + (int) ((long) (CameraData.savedCuePos[1] - CameraData.ballAimStart[1])
                    * (CameraData.savedCuePos[1] - CameraData.ballAimStart[1]) >> 16));
            int pinLimit = CameraData.ballGuideLengths[limit] - dist;
            pinLimit = pinLimit < 393216 ? 393216 : (pinLimit > 1966080 ? 1966080 : pinLimit);
            // The struck ball's path is built the same two-leg way as the cue ball's, with
            // pinLimit and pinLimit/2 as the caps.
            while (CameraData.controller.stepBall(hit, false) == -3) {
            }
            CameraData.ballAimEnd[0] = PoolGame.ballPos[hit][0] - CameraData.ballAimStart[0];
            CameraData.ballAimEnd[1] = PoolGame.ballPos[hit][1] - CameraData.ballAimStart[1];
            if (VectorMath.magnitude(CameraData.ballAimEnd) > pinLimit) {
              VectorMath.normalize2D(CameraData.ballAimEnd, CameraData.ballAimEnd);
              CameraData.ballAimEnd[0] = CameraData.ballAimStart[0] + (((CameraData.ballAimEnd[0] ^ pinLimit) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.ballAimEnd[0] * pinLimit >> 16)
                  : (int) ((long) CameraData.ballAimEnd[0] * pinLimit >> 16));
              CameraData.ballAimEnd[1] = CameraData.ballAimStart[1] + (((CameraData.ballAimEnd[1] ^ pinLimit) & 0x8000000) != 0
                  ? -(int) ((long) -CameraData.ballAimEnd[1] * pinLimit >> 16)
                  : (int) ((long) CameraData.ballAimEnd[1] * pinLimit >> 16));
              CameraData.ballAimTarget[0] = CameraData.ballAimEnd[0];
              CameraData.ballAimTarget[1] = CameraData.ballAimEnd[1];
            } else {
              CameraData.ballAimEnd[0] = PoolGame.ballPos[hit][0];
              CameraData.ballAimEnd[1] = PoolGame.ballPos[hit][1];
              while (CameraData.controller.stepBall(hit, true) == -3) {
              }
              CameraData.ballAimTarget[0] = PoolGame.ballPos[hit][0] - CameraData.ballAimEnd[0];
              CameraData.ballAimTarget[1] = PoolGame.ballPos[hit][1] - CameraData.ballAimEnd[1];
              int halfPin = pinLimit / 2;
              if (VectorMath.magnitude(CameraData.ballAimTarget) < halfPin) {
                CameraData.ballAimTarget[0] = PoolGame.ballPos[hit][0];
                CameraData.ballAimTarget[1] = PoolGame.ballPos[hit][1];
              } else {
                VectorMath.normalize2D(CameraData.ballAimTarget, CameraData.ballAimTarget);
                CameraData.ballAimTarget[0] = CameraData.ballAimEnd[0] + (((CameraData.ballAimTarget[0] ^ halfPin) & 0x8000000) != 0
                    ? -(int) ((long) -CameraData.ballAimTarget[0] * halfPin >> 16)
                    : (int) ((long) CameraData.ballAimTarget[0] * halfPin >> 16));
                CameraData.ballAimTarget[1] = CameraData.ballAimEnd[1] + (((CameraData.ballAimTarget[1] ^ halfPin) & 0x8000000) != 0
                    ? -(int) ((long) -CameraData.ballAimTarget[1] * halfPin >> 16)
                    : (int) ((long) CameraData.ballAimTarget[1] * halfPin >> 16));
              }
            }
            // Puts the struck ball back where it was, since the simulation moved it.
            PoolGame.ballPos[hit][0] = CameraData.ballAimStart[0];
            PoolGame.ballPos[hit][1] = CameraData.ballAimStart[1];
          }
        } else {
          // When keys are held, every guide point collapses onto its start, so the guide draws at
          // the current positions.
          if (hit > 0) {
            CameraData.ballAimStart[0] = PoolGame.ballPos[hit][0];
            CameraData.ballAimStart[1] = PoolGame.ballPos[hit][1];
            CameraData.ballAimEnd[0] = PoolGame.ballPos[hit][0];
            CameraData.ballAimEnd[1] = PoolGame.ballPos[hit][1];
            CameraData.ballAimTarget[0] = PoolGame.ballPos[hit][0];
            CameraData.ballAimTarget[1] = PoolGame.ballPos[hit][1];
          }
          CameraData.cueEnd[0] = CameraData.cueStart[0];
          CameraData.cueEnd[1] = CameraData.cueStart[1];
          CameraData.cueTarget[0] = CameraData.cueStart[0];
          CameraData.cueTarget[1] = CameraData.cueStart[1];
        }
        // Clears the simulated physics before restoring the cue ball, so the real shot starts from
        // the saved position and velocity.
        CameraData.controller.resetPhysics();
        PoolGame.ballPos[0][0] = CameraData.savedCuePos[0];
        PoolGame.ballPos[0][1] = CameraData.savedCuePos[1];
        PoolGame.ballVel[0][0] = CameraData.savedCueVel[0];
        PoolGame.ballVel[0][1] = CameraData.savedCueVel[1];
        CameraData.hitIndex = hit;
        break;
      }
      // State 3 is the venue walk-around. It handles blinking, walking speed and events, then runs
      // each character's state, then scrolls the view to the player.
      case 3: {
        VenueScreen venue = pubScene;
        if (VenueScreen.paused) {
          break;
        }
        // playerFree is set when a character reaches a destination. Conversations are refreshed
        // once, and any error is ignored.
        if (VenueScreen.playerFree) {
          try {
            venue.refreshConversations();
          } catch (Exception e) {
          }
          VenueScreen.playerFree = false;
        }
        venue.blinkTimer += frameDelay;
        if (venue.blinkTimer > venue.blinkPeriod) {
          venue.blinkOn = !venue.blinkOn;
          venue.blinkTimer -= venue.blinkPeriod;
        }
        venue.walkPhase += frameTimeFixed;
        // walkPhase carries a fractional remainder. Multiplying by 36 (2359296 is 36 in 16.16)
        // gives walkSpeed as whole units, and that many units' worth is subtracted back.
        int scaledMove = ((venue.walkPhase ^ 0x240000) & 0x8000000) != 0 ? -(int) (-venue.walkPhase * 2359296L >> 16)
            : (int) (venue.walkPhase * 2359296L >> 16);
        venue.walkSpeed = scaledMove < 0 ? -(-scaledMove >> 16) : scaledMove >> 16;
        // For example, walkPhase 3000 gives 3000*36 = 108000, which yields walkSpeed 1. Then
        // 65536/36 = 1820 is removed, leaving 1180 for the next update.
        venue.walkPhase -= (int) (((long) (venue.walkSpeed << 16) << 16) / 2359296L);
        VenueScreen.bubblePulse += frameTimeFixed;
        // Wraps bubblePulse into 0..65536 by steps of 65537, like aimAngle.
        while (VenueScreen.bubblePulse < 0) {
          VenueScreen.bubblePulse += 65537;
        }
        while (VenueScreen.bubblePulse > 65536) {
          VenueScreen.bubblePulse -= 65537;
        }
        // pendingEvent counts down and fires on the update it reaches zero. The conversation
        // number is bits 16 to 23 of the first group item of the character found by
        // indexOfCharacter(1): for example, 0x00030000 gives 3.
        if (VenueScreen.pendingEvent > 0 && (VenueScreen.pendingEvent -= frameDelay) <= 0) {
          int idx = VenueScreen.indexOfCharacter(1);
          int cellType = venue.characterHubs[idx].groupItems[0][0];
          VenueScreen.startConversation((cellType & 0xff0000) >> 16, 1, false);
        }
        // While the current node is live (state 2), its game ticks and replays advance. Once the
        // controller reaches state 6, the node's balls and activeMask are captured.
        if (VenueScreen.currentNode != -1 && VenueScreen.nodeState[VenueScreen.currentNode] == 2) {
          PoolGame.gameOver = false;
          CameraData.controller.tick();
          if (CameraData.controller.state != 6) {
            venue.advanceReplays(0);
          } else {
            VenueScreen.mapNodeBalls(VenueScreen.currentNode);
            VenueScreen.nodeMasks[VenueScreen.currentNode] = PoolGame.activeMask;
          }
        } else if ((VenueScreen.talkDelay -= frameDelay) < 0) {
          VenueScreen.talkDelay = 1000;
          venue.advanceReplays(0);
        }

        for (int i = 0; i < VenueScreen.characterCount; i++) {
          switch (VenueScreen.characterStates[i]) {
            case 0: {
              // Character 0 is the player. The key bits set the facing: 2 gives 3, 4 gives 1, 1
              // gives 0, and 8 gives 2. A later check overrides an earlier one when keys are
              // combined.
              if (i == 0) {
                boolean moving = true;
                if ((GameBase.keyMask & 2) != 0) {
                  VenueScreen.animIndex[0] = 3;
                  venue.characterFacing[0] = 3;
                }
                if ((GameBase.keyMask & 4) != 0) {
                  VenueScreen.animIndex[0] = 1;
                  venue.characterFacing[0] = 1;
                }
                if ((GameBase.keyMask & 1) != 0) {
                  VenueScreen.animIndex[0] = 0;
                  venue.characterFacing[0] = 0;
                }
                if ((GameBase.keyMask & 8) != 0) {
                  VenueScreen.animIndex[0] = 2;
                  venue.characterFacing[0] = 2;
                }
                // A pointer drag is normalised and classed by its larger direction. 46341 is about
                // 0.707 of 65536, so x wins first, then positive y, and everything else faces 0.
                if ((GameBase.keyMask & 0x800) != 0) {
                  venue.lastStep[0] = (GameBase.lastPointerX - GameBase.pointerDownX) << 16;
                  venue.lastStep[1] = (GameBase.lastPointerY - GameBase.pointerDownY) << 16;
                  VectorMath.normalize2D(venue.lastStep, venue.lastStep);
                  if (venue.lastStep[0] < -46341) {
                    VenueScreen.animIndex[0] = 3;
                    venue.characterFacing[0] = 3;
                  } else if (venue.lastStep[0] > 46341) {
                    VenueScreen.animIndex[0] = 1;
                    venue.characterFacing[0] = 1;
                  } else if (venue.lastStep[1] > 46341) {
                    VenueScreen.animIndex[0] = 2;
                    venue.characterFacing[0] = 2;
                  } else {
                    VenueScreen.animIndex[0] = 0;
                    venue.characterFacing[0] = 0;
                  }
                }
                // The 0x10 bit probes a point 16 units ahead in the facing direction. Facing 0
                // subtracts from y, 1 adds to x, 2 adds to y, and 3 subtracts from x.
                if ((GameBase.keyMask & 0x10) != 0) {
                  int[] tmpPos = venue.stepPos;
                  int[] srcPos = VenueScreen.positions[0];
                  tmpPos[0] = srcPos[0];
                  tmpPos[1] = srcPos[1];
                  switch (venue.characterFacing[0]) {
                    case 0:
                      tmpPos[1] -= 16;
                      break;
                    case 1:
                      tmpPos[0] += 16;
                      break;
                    case 2:
                      tmpPos[1] += 16;
                      break;
                    case 3:
                      tmpPos[0] -= 16;
                      break;
                    default:
                      break;
                  }
                  int tmpX = venue.stepPos[0];
                  int tmpY = venue.stepPos[1];
                  // Clamping the probe to the map's pixel range keeps the tile index below in
                  // bounds.
                  tmpX = tmpX < 0 ? 0 : (tmpX > VenueScreen.pixelWidth - 1 ? VenueScreen.pixelWidth - 1 : tmpX);
                  tmpY = tmpY < 0 ? 0 : (tmpY > VenueScreen.pixelHeight - 1 ? VenueScreen.pixelHeight - 1 : tmpY);
                  search: {
                    // Another character within 12 on both axes who is not walking takes priority,
                    // and talking to them skips the tile check.
                    for (int j = 1; j < VenueScreen.characterCount; j++) {
                      int adx = Math.abs(tmpX - VenueScreen.positions[j][0]);
                      int ady = Math.abs(tmpY - VenueScreen.positions[j][1]);
                      if (adx < 12 && ady < 12 && (VenueScreen.walkingMask & 1 << j) == 0) {
                        venue.talkTo(j);
                        break search;
                      }
                    }
                    int mapCol = tmpX / VenueScreen.tileWidth;
                    int mapRow = tmpY / VenueScreen.tileHeight;
                    // Each collision tile packs a type in the high nibble and a value in the low
                    // nibble. For example, 0x19 is type 1 with value 9, and 0x08 is type 0 with
                    // value 8, which shows the wall text.
                    int type = (VenueScreen.collisionTiles[mapRow * VenueScreen.mapWidth + mapCol] & 0xf0) >> 4;
                    int cellVal = VenueScreen.collisionTiles[mapRow * VenueScreen.mapWidth + mapCol] & 0xf;
                    VenueScreen.statusText = null;
                    switch (type) {
                      case 0:
                        switch (cellVal) {
                          case 8:
                            VenueScreen.statusText = "NICE WALL";
                            break;
                          case 9:
                            venue.talkTo(1);
                            break search;
                          case 10:
                            VenueScreen.statusText = "I'LL HAVE A NICE SIT DOWN";
                            break;
                          default:
                            break;
                        }
                        break;
                      case 1:
                        // Type-1 tiles name a node by their value, and the player talks to the
                        // character in that node's slot 0, if any.
                        if (VenueScreen.nodeLinks[cellVal][0] != -1) {
                          venue.talkTo(VenueScreen.nodeLinks[cellVal][0]);
                        }
                        break;
                      case 3:
                        switch (cellVal) {
                          case 1:
                            VenueScreen.statusText = "PLAY US A NICE TUNE";
                            break;
                          case 2:
                            VenueScreen.statusText = "I'VE ALREADY GOT A CUE";
                            break;
                          case 3:
                            VenueScreen.statusText = "I'LL JUST PUT A FEW COINS IN THE FRUITY";
                            break;
                          default:
                            break;
                        }
                        break;
                      default:
                        break;
                    }
                    // Any status text puts the player into state 2 with a speech bubble until the
                    // 0x10 bit dismisses it.
                    if (VenueScreen.statusText != null) {
                      VenueScreen.characterStates[0] = 2;
                      CameraData.initPanel(null, VenueScreen.portrait, VenueScreen.bubbleAnim, 0, 0, -1, -1);
                      CameraData.showBubble(VenueScreen.statusText, 0, 0);
                    }
                  }
                  // Clearing keyMask consumes the press so the later checks and states in this
                  // update do not act on it again.
                  GameBase.keyMask = 0;
                  moving = false;
                }
                // The player walks only while one of the bits in 0x81f is held, and an interaction
                // press also stops the step.
                if ((GameBase.keyMask & 0x81f) == 0) {
                  moving = false;
                }
                // The sentinel -999999999 in pendingEvent is armed as a 600-unit countdown the
                // next time the player is idle here.
                if (VenueScreen.pendingEvent == -999999999) {
                  VenueScreen.pendingEvent = 600;
                }
                if (moving) {
                  venue.step(0);
                }
                break;
              }
              // The other characters count down their own timers. On expiry they pick a new
              // errand; otherwise they only choose where to look.
              VenueScreen.timers[i] -= frameDelay;
              int[] targetPos = VenueScreen.homePositions[i];
              int[] currentPos = VenueScreen.positions[i];
              if (VenueScreen.timers[i] <= 0) {
                // Character 1 re-plans every 600 units by walking to the centre of a random column
                // between minCol and maxCol on its current row.
                if (i == 1) {
                  VenueScreen.timers[i] = 600;
                  int randomCol = PoolGame.randomInt(VenueScreen.minCol, VenueScreen.maxCol);
                  int[] dest = new int[2];
                  dest[0] = randomCol * VenueScreen.tileWidth + VenueScreen.tileWidth / 2;
                  dest[1] = VenueScreen.positions[i][1];
                  VenueScreen.walkTo(i, dest);
                  break;
                }
                VenueScreen.timers[i] = PoolGame.randomInt(20000, 60000);
                // A character within 2 of home on both axes claims the nearest node with slot 0
                // filled and slot 1 empty, by Chebyshev distance to the node's tile origin, and
                // walks to the opponent spot.
                if (Math.max(Math.abs(targetPos[0] - currentPos[0]), Math.abs(targetPos[1] - currentPos[1])) <= 2) {
                  int nearestFreeNode = -1;
                  int bestDist = 9999999;
                  for (int node = 0; node < VenueScreen.nodeCount; node++) {
                    if (VenueScreen.nodeLinks[node][0] != -1 && VenueScreen.nodeLinks[node][1] == -1) {
                      int dx = Math.abs(VenueScreen.positions[i][0] - VenueScreen.nodePos[node][0] * VenueScreen.tileWidth);
                      int dy = Math.abs(VenueScreen.positions[i][1] - VenueScreen.nodePos[node][1] * VenueScreen.tileHeight);
                      int candidate = dx > dy ? dx : dy;
                      if (candidate < bestDist) {
                        bestDist = candidate;
                        nearestFreeNode = node;
                      }
                    }
                  }
                  if (nearestFreeNode != -1) {
                    VenueScreen.nodeLinks[nearestFreeNode][1] = i;
                    VenueScreen.getOpponentSpot(VenueScreen.walkTargets[i], nearestFreeNode);
                    VenueScreen.walkTo(i, VenueScreen.walkTargets[i]);
                    break;
                  }
                  // If no node is free, the character seats itself at nearestNode, loads one of
                  // the numbered replay files chosen by randomInt(1, 4), and walks to the watch
                  // spot.
                  int idx = VenueScreen.nearestNode(i, i);
                  if (idx != -1) {
                    VenueScreen.seatPlayers(idx, i, -1);
                    int replay = PoolGame.randomInt(1, 4);
                    VenueScreen.loadReplay(idx, new String("/" + replay + ".replay"));
                    VenueScreen.getWatchSpot(VenueScreen.walkTargets[i], idx);
                    VenueScreen.walkTo(i, VenueScreen.walkTargets[i]);
                  }
                  break;
                }
                // A character away from home releases its node's slot 1 and walks home, so
                // characters alternate between home and tables.
                int linkedNode = VenueScreen.nodeOf(i);
                if (linkedNode != -1) {
                  VenueScreen.nodeLinks[linkedNode][1] = -1;
                }
                VenueScreen.walkTo(i, targetPos);
                break;
              }
              // Between errands, character 1 watches the player. A character at home looks at the
              // player within 50, else at the character from indexOfCharacter(8) within 50, else
              // at character 1. A character away looks at its node.
              boolean nearTarget = Math.max(Math.abs(targetPos[0] - currentPos[0]),
                  Math.abs(targetPos[1] - currentPos[1])) <= 2;
              int npcTarget = VenueScreen.indexOfCharacter(8);
              int[] lookAt = null;
              if (i == 1) {
                lookAt = VenueScreen.positions[0];
              } else if (nearTarget) {
                int[] playerPos = VenueScreen.positions[0];
                if (Math.max(Math.abs(playerPos[0] - currentPos[0]), Math.abs(playerPos[1] - currentPos[1])) < 50) {
                  lookAt = VenueScreen.positions[0];
                } else if (i != npcTarget && npcTarget != -1
                    && Math.max(Math.abs(VenueScreen.positions[npcTarget][0] - currentPos[0]),
                        Math.abs(VenueScreen.positions[npcTarget][1] - currentPos[1])) < 50) {
                  lookAt = VenueScreen.positions[npcTarget];
                } else {
                  lookAt = VenueScreen.positions[1];
                }
              } else {
                int linkedCell = VenueScreen.nodeOf(i);
                if (linkedCell != -1) {
                  lookAt = VenueScreen.getNodeScreenPos(linkedCell);
                }
              }
              if (lookAt != null) {
                VenueScreen.animFrame[i] = VenueScreen.directionBetween(currentPos, lookAt);
              }
              break;
            }
            case 1: {
              venue.walk(i);
              // On arrival, the character returns to state 0 and flags playerFree when its index
              // is below characterIds.length.
              if ((VenueScreen.walkingMask & 1 << i) == 0) {
                VenueScreen.characterStates[i] = 0;
                if (i < VenueScreen.characterIds.length) {
                  new StringBuffer().append(i).append(" reached their destination").toString();
                  VenueScreen.playerFree = true;
                }
                // Arriving within 2 of spawnPos means leaving. For the player, this closes the
                // venue, records the prize as coins gained since previousCash, shifts the cash
                // values, sets the round to the last one, and shows the gameplay panel.
                if (Math.max(Math.abs(VenueScreen.spawnPos[0] - VenueScreen.positions[i][0]),
                    Math.abs(VenueScreen.spawnPos[1] - VenueScreen.positions[i][1])) < 2) {
                  VenueScreen.characterStates[i] = 6;
                  if (i == 0) {
                    VenueScreen.levelLoaded = false;
                    TournamentScreen.prize = GameState.coins - TournamentScreen.previousCash;
                    TournamentScreen.previousCash = TournamentScreen.cash;
                    TournamentScreen.cash = GameState.coins;
                    TournamentScreen.round = TournamentScreen.getRoundCount() - 1;
                    showPanel(PoolStarGame.gameplay);
                  }
                }
                // A non-player character who arrives at a table waits in state 6 for its partner.
                if (i != 0 && VenueScreen.isAtTable(i)) {
                  VenueScreen.characterStates[i] = 6;
                }
              }
              break;
            }
            case 2:
              if ((GameBase.keyMask & 0x10) != 0) {
                VenueScreen.characterStates[0] = 0;
                GameBase.keyMask = 0;
              }
              break;
            // State 3 runs a conversation for the player. thereMoreLines is read before the key
            // press, so the last line's press chooses a response instead of advancing.
            case 3: {
              if (i == 0) {
                boolean thereMoreLines = VenueScreen.activeLine < VenueScreen.activeConversation.levelCount - 1;
                if ((GameBase.keyMask & 0x10) != 0) {
                  if (thereMoreLines) {
                    VenueScreen.showLine(VenueScreen.activeConversation, VenueScreen.activeLine + 1);
                  } else {
                    venue.chooseResponse(VenueScreen.activeConversation, VenueScreen.activePrompt);
                  }
                  GameBase.keyMask = 0;
                }
                if (VenueScreen.activeConversation != null && !thereMoreLines
                    && VenueScreen.activeConversation.groupCount > 1) {
                  // With several prompts, bits 1 and 8 cycle through them with wraparound. For
                  // example, with 3 prompts, stepping back from 0 gives (0+3-1)%3 = 2.
                  if ((GameBase.keyMask & 1) != 0) {
                    VenueScreen.activePrompt = (VenueScreen.activePrompt + VenueScreen.activeConversation.groupCount - 1)
                        % VenueScreen.activeConversation.groupCount;
                    VenueScreen.showPrompt(VenueScreen.activeConversation, VenueScreen.activePrompt);
                    GameBase.keyMask = 0;
                  }
                  if ((GameBase.keyMask & 8) != 0) {
                    VenueScreen.activePrompt = (VenueScreen.activePrompt + 1) % VenueScreen.activeConversation.groupCount;
                    VenueScreen.showPrompt(VenueScreen.activeConversation, VenueScreen.activePrompt);
                    GameBase.keyMask = 0;
                  }
                }
              }
              break;
            }
            // State 4 is at a table. A character still walking keeps walking, and one whose node
            // is gone returns to state 0.
            case 4: {
              if ((VenueScreen.walkingMask & 1 << i) != 0) {
                venue.walk(i);
                break;
              }
              if (VenueScreen.animIndex[i] != 5) {
                int linked = VenueScreen.nodeOf(i);
                if (linked == -1) {
                  VenueScreen.characterStates[i] = 0;
                  break;
                }
                // The slot-0 character turns toward the node, using an 8-way frame from the unit
                // vector with a ±16 dead zone. Negative y gives 7, 0 or 1 by x; positive y gives
                // 5, 4 or 3; level x gives 6 or 2.
                if (linked != -1 && VenueScreen.nodeLinks[linked][0] == i) {
                  int[] currentPos = VenueScreen.positions[i];
                  int[] targetPos = VenueScreen.getNodeScreenPos(linked);
                  int[] tmpPos = new int[2];
                  tmpPos[0] = (targetPos[0] - currentPos[0]) << 16;
                  tmpPos[1] = (targetPos[1] - currentPos[1]) << 16;
                  VectorMath.normalize2D(tmpPos, tmpPos);
                  int frame = 0;
                  if (tmpPos[1] < -16) {
                    if (tmpPos[0] < -16) {
                      frame = 7;
                    } else if (tmpPos[0] > 16) {
                      frame = 1;
                    } else {
                      frame = 0;
                    }
                  } else if (tmpPos[1] > 16) {
                    if (tmpPos[0] < -16) {
                      frame = 5;
                    } else if (tmpPos[0] > 16) {
                      frame = 3;
                    } else {
                      frame = 4;
                    }
                  } else if (tmpPos[0] < -16) {
                    frame = 6;
                  } else if (tmpPos[0] > 16) {
                    frame = 2;
                  }
                  VenueScreen.animIndex[i] = 5;
                  VenueScreen.animFrame[i] = frame;
                }
                // The slot-1 character only faces the node's screen position.
                if (linked != -1 && VenueScreen.nodeLinks[linked][1] == i) {
                  VenueScreen.animFrame[i] = VenueScreen.directionBetween(VenueScreen.positions[i],
                      VenueScreen.getNodeScreenPos(linked));
                }
              }
              break;
            }
            // State 5 follows the player. Once near, if the player is idle and a conversation is
            // pending, this character stops walking, starts the conversation and clears it.
            case 5: {
              if (VenueScreen.isNear(0, i)) {
                if (VenueScreen.characterStates[0] == 0 && VenueScreen.pendingConversation[i] != 0) {
                  VenueScreen.walkingMask &= ~(1 << i);
                  VenueScreen.startConversation(VenueScreen.pendingConversation[i], VenueScreen.characterIdAt(i), false);
                  VenueScreen.pendingConversation[i] = 0;
                }
                break;
              }
              VenueScreen.walkTargets[i][0] = VenueScreen.positions[0][0];
              VenueScreen.walkTargets[i][1] = VenueScreen.positions[0][1];
              venue.walk(i);
              break;
            }
            // State 6 waits at a table, first starting any pending conversation in
            // characterParams. When its partner is also in state 6, both move to state 4.
            case 6: {
              if (VenueScreen.characterParams[i] > 0 && VenueScreen.characterStates[0] == 0) {
                VenueScreen.startConversation(VenueScreen.characterParams[i], VenueScreen.characterIdAt(i), false);
                VenueScreen.characterParams[i] = 0;
              }
              int linkedCell = VenueScreen.partnerOf(i);
              if (linkedCell != -1 && VenueScreen.characterStates[linkedCell] == 6) {
                VenueScreen.characterStates[i] = 4;
                VenueScreen.characterStates[linkedCell] = 4;
              }
              break;
            }
            case 7: {
              int[] playerSpot = new int[2];
              int[] watchSpot = new int[2];
              VenueScreen.getPlayerSpot(playerSpot, VenueScreen.challengeNode);
              VenueScreen.getWatchSpot(watchSpot, VenueScreen.challengeNode);
              boolean seated = false;
              // Who sits in the player's spot depends on challengeMode. In mode 4, or mode 3 with
              // checkFirstHit, non-players sit. In mode 2 the player sits. Otherwise the side that
              // does not start sits, based on startingPlayer.
              if (VenueScreen.challengeMode == 3 && PoolGame.checkFirstHit || VenueScreen.challengeMode == 4) {
                if (i != 0) {
                  seated = true;
                }
              } else if (VenueScreen.challengeMode == 2) {
                if (i == 0) {
                  seated = true;
                }
              } else {
                if (i == 0 && CameraData.controller.startingPlayer == 1) {
                  seated = true;
                }
                if (i != 0 && CameraData.controller.startingPlayer == 0) {
                  seated = true;
                }
              }
              int[] spot = seated ? playerSpot : watchSpot;
              // A character who is not walking either starts walking to its spot or, once within
              // 1, prepares the table. Modes 2, 3 and 4 load the level's replay; other modes rack
              // the node. The character then enters state 8.
              if ((VenueScreen.walkingMask & 1 << i) == 0) {
                if (Math.max(Math.abs(spot[0] - VenueScreen.positions[i][0]),
                    Math.abs(spot[1] - VenueScreen.positions[i][1])) <= 1) {
                  if (VenueScreen.challengeMode != 3 && VenueScreen.challengeMode != 4 && VenueScreen.challengeMode != 2) {
                    VenueScreen.rackNode(VenueScreen.challengeNode);
                  } else {
                    VenueScreen.loadReplay(VenueScreen.challengeNode,
                        CameraData.replayPath(VenueScreen.challengeMode, VenueScreen.matchLevel));
                  }
                  VenueScreen.characterStates[i] = 8;
                  VenueScreen.replayTimer = VenueScreen.defaultTimer;
                  if (seated) {
                    // A seated character takes animation 5, with frame 4 when the node's bit in
                    // nodeSideMask is set and 2 otherwise. A watcher faces the player spot.
                    int frame = (VenueScreen.nodeSideMask & 1 << VenueScreen.challengeNode) != 0 ? 4 : 2;
                    VenueScreen.animIndex[i] = 5;
                    VenueScreen.animFrame[i] = frame;
                    break;
                  }
                  VenueScreen.animFrame[i] = VenueScreen.directionBetween(VenueScreen.positions[i], playerSpot);
                  break;
                }
                VenueScreen.walkTargets[i][0] = spot[0];
                VenueScreen.walkTargets[i][1] = spot[1];
                VenueScreen.walkingMask |= 1 << i;
                VenueScreen.animFrame[i] = 0;
                break;
              }
              venue.walk(i);
              break;
            }
            // State 8 waits until the paired character is also in state 8. The player pairs with
            // the challenge opponent, and anyone else pairs with index 0.
            case 8: {
              int cellIndex = i == 0 ? VenueScreen.indexOfCharacter(VenueScreen.challengeOpponent) : 0;
              // replayTimer is shared, so it drops by frameDelay for each waiting character that
              // reaches this check in an update.
              if (VenueScreen.characterStates[cellIndex] == 8 && (VenueScreen.replayTimer -= frameDelay) < 0) {
                int focus = VenueScreen.challengeNode;
                int type = VenueScreen.challengeOpponent;
                int mode = VenueScreen.challengeMode;
                int level = VenueScreen.matchLevel;
                int frames = VenueScreen.matchMode;
                VenueScreen.nodeState[focus] = 4;
                PoolGame.turnMode = mode;
                VenueScreen.matchNode = focus;
                if (mode == 4) {
                  PlayerSelectScreen.wagerOn = false;
                  VenueScreen.wager = 0;
                } else if (VenueScreen.wager == -1 && VenueScreen.wagerKind == 0) {
                  PlayerSelectScreen.wagerOn = true;
                  VenueScreen.minWager = 50;
                  VenueScreen.maxWager = 100;
                  VenueScreen.wager = (VenueScreen.minWager + VenueScreen.maxWager) / 2;
                  VenueScreen.wager -= VenueScreen.wager % 5;
                } else {
                  PlayerSelectScreen.wagerOn = false;
                }
                CameraData.commentaryEnabled = true;
                CameraData.tournamentActive = false;
                CameraData.currentLevel = level;
                PoolStarGame.versusScreen.selectPlayer(type);
                CameraData.scores[0] = 0;
                CameraData.scores[1] = 0;
                CameraData.matchFrames = frames;
                // Challenge modes 0, 2, 3 and 4 use playMode 1; modes 1 and 5, and any other
                // value, use playMode 0.
                switch (mode) {
                  case 0:
                    PoolGame.playMode = 1;
                    break;
                  case 1:
                    PoolGame.playMode = 0;
                    break;
                  case 2:
                  case 3:
                  case 4:
                    PoolGame.playMode = 1;
                    break;
                  case 5:
                    PoolGame.playMode = 0;
                    break;
                  default:
                    PoolGame.playMode = 0;
                    break;
                }
                VenueScreen.characterStates[0] = 4;
                int idx = VenueScreen.indexOfCharacter(type);
                VenueScreen.characterStates[idx] = 4;
                // The versus screen is shown unless the mode is 1 or 4 or it is day 1; those cases
                // confirm the selection directly.
                if (mode != 1 && mode != 4 && VenueScreen.currentDay != 1) {
                  showPanel(PoolStarGame.versusScreen);
                  break;
                }
                PlayerSelectScreen.confirmSelection();
              }
              break;
            }
            // State 9 follows another character. Once near, it faces that character's node centre,
            // or the character itself when it has no node.
            case 9: {
              int linked = VenueScreen.followTargets[i];
              if (VenueScreen.isNear(i, linked)) {
                int[] targetPos = new int[2];
                int linkedIndex = VenueScreen.nodeOf(linked);
                if (linkedIndex != -1) {
                  // The node centre is the node's tile origin plus cell offsets and half of a
                  // footprint whose size depends on the node's bit in nodeSideMask.
                  int left = VenueScreen.nodePos[linkedIndex][0] * VenueScreen.tileWidth + VenueScreen.cellW;
                  int top = VenueScreen.nodePos[linkedIndex][1] * VenueScreen.tileHeight + VenueScreen.cellH;
                  int offsetRight = (VenueScreen.nodeSideMask & 1 << linkedIndex) != 0
                      ? 2 * VenueScreen.tileWidth - 2 * VenueScreen.cellW : 3 * VenueScreen.tileWidth - 2 * VenueScreen.cellH;
                  int offsetDown = (VenueScreen.nodeSideMask & 1 << linkedIndex) != 0
                      ? 3 * VenueScreen.tileHeight - 2 * VenueScreen.cellH : 2 * VenueScreen.tileHeight - 2 * VenueScreen.cellW;
                  targetPos[0] = left + offsetRight / 2;
                  targetPos[1] = top + offsetDown / 2;
                } else {
                  targetPos[0] = VenueScreen.positions[linked][0];
                  targetPos[1] = VenueScreen.positions[linked][1];
                }
                VenueScreen.animFrame[i] = VenueScreen.directionBetween(VenueScreen.positions[i], targetPos);
                break;
              }
              VenueScreen.walkTargets[i][0] = VenueScreen.positions[linked][0];
              VenueScreen.walkTargets[i][1] = VenueScreen.positions[linked][1];
              venue.walk(i);
              break;
            }
            default:
              break;
          }
        }

        // The map scrolls to centre the player, clamped so it never shows past either edge. For
        // example, a map 320 wide on a 240 screen allows -80..0, and a player drawn at 40 wants
        // 80, which clamps to 0.
        int minScrollX = -VenueScreen.mapWidth * VenueScreen.scaledW + GameBase.screenWidth;
        int minScrollY = -VenueScreen.mapHeight * VenueScreen.scaledH + GameBase.screenHeight;
        int scrollX = -VenueScreen.scaleToView(VenueScreen.positions[0][0]) + (GameBase.screenWidth >> 1);
        int scrollY = -VenueScreen.scaleToView(VenueScreen.positions[0][1]) + (GameBase.screenHeight >> 1);
        venue.scrollX = scrollX < minScrollX ? minScrollX : (scrollX > 0 ? 0 : scrollX);
        venue.scrollY = scrollY < minScrollY ? minScrollY : (scrollY > 0 ? 0 : scrollY);
        break;
      }
      default:
        break;
    }
    GameBase.repaintNow();
  }

  /**
   * A restart after the first start reloads high scores, and a start after a pause also reloads
   * sounds.
   */
  public void startApp() throws MIDletStateChangeException {
    if (started) {
      loadHiScores();
    }
    if (suspended) {
      onResume();
    }
  }

  public void pauseApp() {
    onPause();
  }

  /**
   * Records channel 0's track and releases all sounds only on the first pause, so repeated pauses
   * keep the first recorded track.
   */
  public final void onPause() {
    if (!suspended) {
      try {
        pausedTrack = SoundManager.currentIndex[0];
        SoundManager.releaseAll();
      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
    }
    suspended = true;
  }

  /**
   * Reloads both sound channels and sets GameBase.paused, but only when a pause actually happened.
   */
  public final void onResume() {
    if (suspended) {
      suspended = false;
      GameBase.paused = true;
      SoundManager.load(0, musicFiles);
      SoundManager.load(1, soundFiles);
    }
  }

  /**
   * Restores sound for whatever screen is current. The table resets its selection, the venue
   * restores its music, and otherwise the paused track is replayed after toggling sound off and
   * on.
   */
  public final void onDestroy() {
    if (GameBase.current == tableScene) {
      CameraData.resetSelection();
    } else if (GameBase.current == pubScene) {
      VenueScreen.restoreMusic();
    } else if (pausedTrack != -1) {
      SoundManager.setEnabled(false);
      SoundManager.setEnabled(true);
      SoundManager.request(0, pausedTrack, true, 0);
    }
    pausedTrack = -1;
  }

  /**
   * On exit after startup, releases sounds and rewrites options and, if changed, high scores,
   * before handing off to the superclass. Exceptions are printed rather than thrown.
   */
  public void destroyApp(boolean unconditional) {
    try {
      if (started) {
        SoundManager.releaseAll();
        // Deleting first makes the recreated store's first record ID 1, which init reads back with
        // getRecord(1).
        deleteStore("options");
        try {
          RecordStore store = openStore("options");
          if (store != null) {
            ByteArrayOutputStream bufOut = null;
            DataOutputStream out = null;
            try {
              bufOut = new ByteArrayOutputStream();
              out = new DataOutputStream(bufOut);
              PoolStarGame.saveState(out);
              store.addRecord(bufOut.toByteArray(), 0, bufOut.size());
            } finally {
              try {
                bufOut.close();
                out.close();
              } catch (Exception e) {
              }
            }
            store.closeRecordStore();
          }
        } catch (Exception ex) {
        }

        if (HighScoreTable.dirty) {
          deleteStore("hiscore");
          try {
            RecordStore store = openStore("hiscore");
            if (store != null) {
              ByteArrayOutputStream bufOut = null;
              DataOutputStream out = null;
              try {
                bufOut = new ByteArrayOutputStream();
                out = new DataOutputStream(bufOut);
                hiScores.save(out);
                store.addRecord(bufOut.toByteArray(), 0, bufOut.size());
              } finally {
                try {
                  bufOut.close();
                  out.close();
                } catch (Exception e) {
                }
              }
              store.closeRecordStore();
            }
          } catch (Exception ex) {
          }
        }
      }
      super.destroyApp(unconditional);
      return;
    } catch (Exception ex5) {
      ex5.printStackTrace();
      return;
    }
  }

  /**
   * Writes a save as an int game mode, followed by a mode-specific body. Mode 1 writes career
   * fields, the venue and tournament flags with their data, and six break stats. Mode 2 writes
   * tournament state, and other modes write the table. loadSave reads fields in this same order.
   */
  private static void writeSaveData(DataOutputStream out) {
    try {
      out.writeInt(PoolStarGame.gameMode);
      if (PoolStarGame.gameMode == 1) {
        try {
          out.writeInt(GameState.levelIndex);
          out.writeInt(GameState.coins);
          out.writeInt(GameState.storyFlags);
          out.writeInt(GameState.cueLevel);
          out.writeInt(GameState.knownCharacters);
          out.writeBoolean(VenueScreen.levelLoaded);
          if (VenueScreen.levelLoaded) {
            pubScene.save(out);
          }
          out.writeBoolean(TournamentScreen.active);
          // Exactly six entries of breakStats[2] are written, and loadSave reads back the same
          // six.
          for (int i = 0; i < 6; i++) {
            out.writeInt(CameraData.breakStats[2][i]);
          }
          if (TournamentScreen.active) {
            TournamentScreen.saveState(out);
          }
        } catch (Exception ex2) {
          ex2.printStackTrace();
          return;
        }
      } else {
        if (PoolStarGame.gameMode == 2) {
          TournamentScreen.saveState(out);
          return;
        }
        tableScene.save(out);
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Opens without creating, so checking for a save never makes an empty store.
   */
  public static boolean hasSave(int gameType) {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(modeNames[gameType], false);
      if (store == null) {
        return false;
      }
      store.closeRecordStore();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static void deleteSave(int gameType) {
    if (gameType != -1) {
      deleteStore(modeNames[gameType]);
    }
  }

  /**
   * Reads record 1 of the mode's store in the order writeSaveData wrote it. Any read error is
   * printed or ignored, leaving the fields read so far applied.
   */
  public static void loadSave(int gameType) {
    if (gameType == -1) {
      return;
    }
    try {
      RecordStore store = openStore(modeNames[gameType]);
      if (store != null) {
        ByteArrayInputStream bufIn = null;
        DataInputStream in = null;
        try {
          byte[] bytes = store.getRecord(1);
          bufIn = new ByteArrayInputStream(bytes);
          in = new DataInputStream(bufIn);
          try {
            PoolStarGame.gameMode = in.readInt();
            if (PoolStarGame.gameMode == 1) {
              // Resets career progress before reading, so the fields the save carries overwrite a
              // clean state.
              GameState.resetProgress();
              try {
                GameState.levelIndex = in.readInt();
                GameState.coins = in.readInt();
                GameState.storyFlags = in.readInt();
                GameState.cueLevel = in.readInt();
                GameState.knownCharacters = in.readInt();
                // Stores the flag and uses it to decide whether venue data follows in the stream.
                if (VenueScreen.levelLoaded = in.readBoolean()) {
                  pubScene.load(in);
                }
                TournamentScreen.active = in.readBoolean();
                for (int i = 0; i < 6; i++) {
                  CameraData.breakStats[2][i] = in.readInt();
                }
                if (TournamentScreen.active) {
                  TournamentScreen.loadState(in);
                }
              } catch (Exception ex2) {
                ex2.printStackTrace();
              }
            } else if (PoolStarGame.gameMode == 2) {
              TournamentScreen.loadState(in);
            } else {
              tableScene.load(in);
            }
          } catch (Exception ex2) {
            ex2.printStackTrace();
          }
        } catch (Exception ex3) {
        } finally {
          try {
            bufIn.close();
            in.close();
          } catch (Exception ignore) {
          }
        }
        store.closeRecordStore();
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Replaces the mode's store with a single record from writeSaveData, so record 1 is the save.
   */
  public static void writeSave(int gameType) {
    if (gameType == -1) {
      return;
    }
    deleteStore(modeNames[gameType]);
    try {
      RecordStore store = openStore(modeNames[gameType]);
      if (store != null) {
        ByteArrayOutputStream bufOut = null;
        DataOutputStream out = null;
        try {
          bufOut = new ByteArrayOutputStream();
          out = new DataOutputStream(bufOut);
          writeSaveData(out);
          store.addRecord(bufOut.toByteArray(), 0, bufOut.size());
        } finally {
          try {
            bufOut.close();
            out.close();
          } catch (Exception ignore) {
          }
        }
        store.closeRecordStore();
      }
      return;
    } catch (Exception e2) {
      return;
    }
  }

  /**
   * Reads high scores from record 1 and then makes sure both replay stores exist, recreating them
   * if either is missing.
   */
  private static void loadHiScores() {
    try {
      RecordStore store = openStore("hiscore");
      if (store != null) {
        ByteArrayInputStream bufIn = null;
        DataInputStream in = null;
        try {
          byte[] bytes = store.getRecord(1);
          bufIn = new ByteArrayInputStream(bytes);
          in = new DataInputStream(bufIn);
          hiScores.load(in);
        } catch (Exception ex) {
        } finally {
          try {
            bufIn.close();
            in.close();
          } catch (Exception ignore) {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }

    if (!storeExists("replay") || !storeExists("replay_names")) {
      resetReplays();
    }
  }

  /**
   * Rebuilds the replay stores with five name records and twelve replay records, each holding
   * EMPTY. These fixed slots are what saveReplay overwrites with setRecord.
   */
  private static void resetReplays() {
    try {
      deleteStore("replay");
      deleteStore("replay_names");
    } catch (Exception ex1) {
    }
    try {
      RecordStore store = openStore("replay");
      RecordStore nameStore = openStore("replay_names");
      String name = "EMPTY";
      for (int i = 0; i < 5; i++) {
        nameStore.addRecord(name.getBytes(), 0, name.length());
      }
      for (int i = 0; i < 12; i++) {
        store.addRecord(name.getBytes(), 0, name.length());
      }
      store.closeRecordStore();
      nameStore.closeRecordStore();
      return;
    } catch (Exception ex2) {
      return;
    }
  }

  /**
   * Returns 0 on success, 1 when the store is full, 2 for other failures or unopened stores, and 3
   * when there is no current replay. Slots 0 to 11 map to record IDs 1 to 12, and only slots 0 to
   * 4 also store a name.
   */
  public static int saveReplay(String name, int slot) {
    if (CameraData.currentReplay != null) {
      RecordStore store = openStore("replay");
      RecordStore nameStore = openStore("replay_names");
      if (store != null && nameStore != null) {
        try {
          // The record layout is a count byte, then for each entry a length byte and its bytes.
          // For example, entries of 3 and 5 bytes make 4 + 6 + 1 = 11 bytes: [2, 3, a, a, a, 5, b,
          // b, b, b, b].
          int total = 0;
          for (int i = 0; i < CameraData.currentReplay.size(); i++) {
            total += ((byte[]) CameraData.currentReplay.elementAt(i)).length + 1;
          }
          // first byte contains entry count
          total++;
          byte[] b = new byte[total];
          b[0] = (byte) CameraData.currentReplay.size();
          int pos = 1;
          for (int i = 0; i < CameraData.currentReplay.size(); i++) {
            byte[] entry = (byte[]) CameraData.currentReplay.elementAt(i);
            // Lengths and the count are written as single bytes, so values above 127 read back
            // negative in signed Java bytes.
            b[pos] = (byte) entry.length;
            pos++;
            System.arraycopy(entry, 0, b, pos, entry.length);
            pos += entry.length;
          }
          store.setRecord(slot + 1, b, 0, b.length);
          if (slot < 5) {
            nameStore.setRecord(slot + 1, name.getBytes(), 0, name.length());
          }
          store.closeRecordStore();
          nameStore.closeRecordStore();
          return 0;
        } catch (RecordStoreFullException ex1) {
          try { store.closeRecordStore(); nameStore.closeRecordStore(); } catch (Exception closeError) { }
          return 1;
        } catch (Exception e) {
          try { store.closeRecordStore(); nameStore.closeRecordStore(); } catch (Exception closeError) { }
          return 2;
        }
      }
      return 2;
    }
    return 3;
  }

  /**
   * Reads the replay in record slot+1 and passes it to CameraData.readReplays.
   */
  public static boolean loadReplay(int slot) {
    RecordStore store = openStore("replay");
    try {
      ByteArrayInputStream bufIn = null;
      DataInputStream in = null;
      try {
        byte[] bytes = store.getRecord(slot + 1);
        bufIn = new ByteArrayInputStream(bytes);
        in = new DataInputStream(bufIn);
        CameraData.readReplays(in);
      } catch (Exception ex1) {
        store.closeRecordStore();
      } finally {
        try {
          bufIn.close();
          in.close();
        } catch (Exception ignore) {
        }
      }
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads replays from a bundled resource instead of a record store. It returns false when the
   * resource is missing or reading throws.
   */
  public static boolean loadResourceFile(String path) {
    InputStream in = instance.getClass().getResourceAsStream(path);
    if (in == null) {
      return false;
    }
    DataInputStream din = new DataInputStream(in);
    try {
      CameraData.readReplays(din);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Returns one name per record, reading IDs 1 to n, so it relies on the contiguous IDs that
   * resetReplays creates. It returns null when the store is empty or unreadable.
   */
  public static String[] loadReplayNames() {
    RecordStore store = openStore("replay_names");
    if (store != null) {
      try {
        if (store.getNumRecords() <= 0) {
          store.closeRecordStore();
          return null;
        }
        String[] names = new String[store.getNumRecords()];
        for (int i = 1; i <= store.getNumRecords(); i++) {
          names[i - 1] = new String(store.getRecord(i));
        }
        store.closeRecordStore();
        return names;
      } catch (Exception ex) {
        try { store.closeRecordStore(); } catch (Exception closeError) { }
        return null;
      }
    }
    return null;
  }

  /**
   * Saves everything on demand: the current game, high scores when dirty, and options, each by
   * deleting and recreating its store.
   */
  public static void saveAll() {
    // The game is saved only when a game type is selected and either CameraData.isPlaying() is
    // true or GameState.running is false.
    if (PoolStarGame.gameType != -1 && (CameraData.isPlaying() || !GameState.running)) {
      deleteStore(modeNames[PoolStarGame.gameType]);
      try {
        RecordStore store = openStore(modeNames[PoolStarGame.gameType]);
        if (store != null) {
          ByteArrayOutputStream bufOut = null;
          DataOutputStream out = null;
          try {
            bufOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bufOut);
            writeSaveData(out);
            store.addRecord(bufOut.toByteArray(), 0, bufOut.size());
          } finally {
            try {
              bufOut.close();
              out.close();
            } catch (Exception ignore) {
            }
          }
          store.closeRecordStore();
        }
      } catch (Exception e2) {
      }
    }

    if (HighScoreTable.dirty) {
      deleteStore("hiscore");
      try {
        RecordStore store = openStore("hiscore");
        if (store != null) {
          ByteArrayOutputStream bufOut = null;
          DataOutputStream out = null;
          try {
            bufOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bufOut);
            hiScores.save(out);
            store.addRecord(bufOut.toByteArray(), 0, bufOut.size());
          } finally {
            try {
              bufOut.close();
              out.close();
            } catch (Exception ignore) {
            }
          }
          store.closeRecordStore();
        }
      } catch (Exception e2) {
      }
    }

    // Options are rewritten on every call, unlike the game save and high scores above.
    deleteStore("options");
    try {
      RecordStore store = openStore("options");
      if (store != null) {
        ByteArrayOutputStream bufOut = null;
        DataOutputStream out = null;
        try {
          bufOut = new ByteArrayOutputStream();
          out = new DataOutputStream(bufOut);
          PoolStarGame.saveState(out);
          store.addRecord(bufOut.toByteArray(), 0, bufOut.size());
        } finally {
          try {
            bufOut.close();
            out.close();
          } catch (Exception ignore) {
          }
        }
        store.closeRecordStore();
      }
      return;
    } catch (Exception e2) {
      return;
    }
  }
}
