/*
 * Runs a knockout competition for career levels and for the time-challenge and trick-shot survival
 * modes, keeping all progress in static fields shared with the rest of the game. reset prepares a
 * new run at round -1. layout builds the intro, round-result or career venue summary text.
 * keyPressed walks a small state machine: state 0 advances to a round preview or a closing screen,
 * state 1 starts the round through startRound, and state 2 ends the competition or handles a
 * retry. Cash grows by prize money plus a longest-run bonus each round, and saveState and
 * loadState store the same fields in the same order.
 */
package app.game;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TournamentScreen extends LayoutGroup {
   /**
    * Zero-based index of the current round; reset sets -1 so the first key press in state 0
    * advances to round 0.
    */
   public static int round = 0;
   public static int cash = 0;
   public static int previousCash = 0;
   /**
    * Cash at the moment startRound last ran; a retry after losing on level 7 or above puts cash
    * back to this value, dropping any run bonus won in the failed round.
    */
   private static int savedCash = 0;
   public static int prize = 0;
   public static int level = 0;
   /**
    * High-score table used by checkHighScore: -1 in career mode, meaning no table, 1 for trick
    * shot (turnMode 3) and 0 for other survival play.
    */
   private static int scoreSlot = -1;
   /**
    * 1 when the round just played was lost and 0 when it was won; it selects the game-over and
    * retry paths in keyPressed.
    */
   public static int lost = 0;
   public static boolean roundCleared = false;
   public static int cashPerSecond = 0;
   public static int cashPerPot = 0;
   public static int cashPerAttempt = 0;
   public static boolean active = false;
   public static boolean nextUnlocked = false;
   /**
    * Prize for winning each round, indexed [level][round]; each row has as many entries as the
    * matching opponents row, e.g. level 1 pays 250, 300, 350 and 400 over its four rounds.
    */
   private static int[][] prizeTable = new int[][]{{100, 150, 200}, {250, 300, 350, 400}, {500, 550, 600}, {1000, 2000, 5000}, {2000, 3000, 10000}, {3000, 4000, 15000}, {4000, 5000, 20000}, {5000, 10000, 20000, 40000, 80000, 200000}, {5000, 10000, 20000, 40000, 80000, 200000}, {5000, 10000, 20000, 40000, 80000, 200000}, {5000, 10000, 20000, 40000, 80000, 200000}};
   /**
    * Longest-run bonus per point for each level, scaled by round number when a round is previewed:
    * level 3 round 1 pays (1 + 1) * 40 = 80 per point.
    */
   private static int[] bonusPerPoint = new int[]{10, 20, 30, 40, 50, 75, 100, 500, 500, 500, 500};
   /**
    * Per [level][round] match length: frames to play (shown as BEST OF when above 1) for game
    * types 0 to 2, or target points for game type 3.
    */
   private static int[][] roundTargets = new int[][]{{1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {10, 15, 30}, {1, 1, 3}, {1, 1, 3}, {1, 3, 5}, {1, 1, 1, 3, 5, 7}, {1, 1, 1, 3, 5, 7}, {1, 1, 1, 3, 5, 7}, {15, 15, 15, 25, 35, 50}};
   /**
    * Game type played on each level; it indexes CameraData.gameModeLabels[0] and becomes
    * CameraData.currentLevel in startRound.
    */
   private static int[] gameType = new int[]{2, 1, 2, 3, 1, 0, 2, 2, 1, 0, 3};
   /**
    * Opponent indices into PlayerSelectScreen.playerNames per [level][round]; the row length is
    * the number of rounds in a career level.
    */
   private static int[][] opponents = new int[][]{{8, 9, 17}, {9, 7, 18}, {7, 19, 5}, {5, 19, 6}, {18, 6, 11}, {17, 11, 10}, {19, 11, 4}, {14, 16, 15, 2, 13, 12}, {2, 13, 14, 16, 12, 15}, {3, 13, 2, 12, 14, 16}, {16, 2, 13, 3, 12, 15}};
   private static BallSprite statusBar;
   private static TextWidget titleLabel;
   public static ScrollScreen board;
   private static FlowLayout dialog;
   private static BitmapFont font;
   private static boolean shown = false;
   /**
    * 0 while an intro or round result is shown, 1 while a round preview waits to start, 2 on a
    * closing or game-over screen; keyPressed branches on it.
    */
   private static int state = 0;
   private static int topMargin;
   private static int boardTop;
   private static int bannerSize;
   private static int lineHeight;
   /**
    * Longest run in the round just played, paid at cashPerPot per point; cleared when a new round
    * is previewed and on retry.
    */
   static int longestRun = 0;

   public TournamentScreen() {
      super(2);
      font = ScreenManager.bodyFont;
      statusBar = new BallSprite(PoolStarGame.menuBar, 3);
      titleLabel = new TextWidget(font, "OH NO! GAME SEQUENCE");
      board = new ScrollScreen();
      lineHeight = font.getHeight() + 4;
      bannerSize = PoolStarGame.menuBar.getFrameHeight(0);
      topMargin = 2;
      // The board starts below a 2-pixel margin, one text line and another 2 pixels, and its
      // height fills the rest down to PoolStarGame.menuY.
      boardTop = 2 + lineHeight + 2;
      board.bounds.height = (short)(PoolStarGame.menuY - boardTop);
      // The board's menu is the dialog all text is written to, so it gets the board's height.
      dialog = board.menu;
      dialog.bounds.height = board.bounds.height;
      dialog.layoutFlags = 3;
      board.show();
      this.addChild(titleLabel, topMargin + bannerSize / 2);
      this.addChild(board, boardTop + dialog.bounds.height / 2);
      this.show();
   }

   /**
    * Rebuilds the dialog text for the current point of the competition and sets state and the
    * input flags to match. Career levels below 7 end through a venue summary in state 2; otherwise
    * an intro is shown before the first round or for an uncleared round, and a result with its
    * prize after a cleared round, both in state 0.
    */
   public final void layout() {
      String text;
      if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER && level < 7) {
         state = 2;
         active = false;
         dialog.clear();
         // When VenueScreen.leavingVenue is set, the level ends with a cash summary and unlock
         // news; otherwise it is reported as failed with a retry prompt, lost is set and the save
         // is deleted.
         if (VenueScreen.leavingVenue) {
            text = PoolStarGame.levelNames[level] + "\n\n";
            text = text + "CASH WON\n$" + cash;
            text = text + checkHighScore();
            if (level == 6 && nextUnlocked) {
               text = text + "\n\nYOU UNLOCKED\nTHE PRO TOUR!";
            } else if (level < 6 && nextUnlocked) {
               text = text + "\n\nYOU UNLOCKED\n" + PoolStarGame.levelNames[level + 1] + "!";
            }

            if (level == 6) {
               GameApp.deleteSave(PoolStarGame.gameType);
            } else if (level < 6) {
               GameApp.writeSave(PoolStarGame.gameType);
            }

            PoolStarGame.instance2.inputFlags = 2;
            dialog.setText(font, text);
         } else {
            GameApp.deleteSave(PoolStarGame.gameType);
            dialog.setText(ScreenManager.titleFont, "GAME OVER\n");
            dialog.setText(font, "\n\nYOU FAILED THE LEVEL!\n\n\nRETRY?");
            lost = 1;
            PoolStarGame.instance2.inputFlags = 4;
         }

         dialog.show();
         this.show();
      } else {
         state = 0;
         if (round == -1 || !roundCleared) {
            dialog.clear();
            text = "";
            if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
               text = text + PoolStarGame.levelNames[level] + "\n";
               text = text + this.getRoundCount() + " ROUND KNOCKOUT COMPETITION\n";
               int type = gameType[level];
               text = text + "\n\nGAME: " + CameraData.gameModeLabels[0][type];
               text = text + "\n\nCASH PRIZES FOR GAMES WON AND LONGEST RUN";
            }

            if (PoolStarGame.gameMode == PoolStarGame.MODE_SURVIVAL) {
               if (PoolGame.turnMode == 2) {
                  text = text + "WELCOME TO TIME CHALLENGE SURVIVAL MODE\n";
                  text = text + "\nTHIS IS A " + this.getRoundCount() + " ROUND KNOCKOUT COMPETITION\n";
                  text = text + "\nCASH PRIZES FOR POTTING BALLS AND TIME REMAINING\n\n";
               }

               if (PoolGame.turnMode == 3) {
                  text = text + "WELCOME TO TRICK SHOT SURVIVAL MODE\n";
                  text = text + "\nTHIS IS A " + this.getRoundCount() + " ROUND KNOCKOUT COMPETITION\n";
                  text = text + "\nCASH PRIZES FOR COMPLETING TRICKS IN MINIMUM AMOUNT OF ATTEMPTS\n\n";
               }
            }

            dialog.setText(font, text);
            dialog.show();
            this.show();
            PoolStarGame.instance2.inputFlags = 3;
         } else {
            // Prize is computed only in career play (turnMode 0): a won round pays its table entry
            // and a lost one nothing, and both add the run bonus. Example: level 0 round 0 won
            // with a run of 4 at 10 per point gives 100 + 40 = 140.
            if (PoolGame.turnMode == 0) {
               if (lost == 0) {
                  prize = prizeTable[level][round];
               } else {
                  prize = 0;
               }

               prize += longestRun * cashPerPot;
               previousCash = cash;
               cash += prize;
            }

            dialog.clear();
            // Levels 7 and up name the last three rounds: with 6 rounds, round 5 is the final, 4
            // the semi final, 3 the quarter final, and rounds 0 to 2 show their number.
            if (level >= 7) {
               int rounds = this.getRoundCount();
               if (round == rounds - 1) {
                  text = "FINAL RESULT\n\n";
               } else if (round == rounds - 2) {
                  text = "SEMI FINAL RESULT\n\n";
               } else if (round == rounds - 3) {
                  text = "QUARTER FINAL RESULT\n\n";
               } else {
                  text = "ROUND " + (round + 1) + " RESULT\n\n";
               }
            } else {
               text = "ROUND " + (round + 1) + " RESULT\n\n";
            }

            if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
               text = text + (lost == 0 ? "DEFEATED\n" : "LOST TO\n");
               text = text + PlayerSelectScreen.playerNames[opponents[level][round]] + "\n";
               if (PoolGame.turnMode == 0) {
                  text = text + "\nLONGEST RUN: " + longestRun;
               }
            }

            if (PoolStarGame.gameMode == PoolStarGame.MODE_SURVIVAL) {
               text = text + (lost == 0 ? "COMPLETED\n" : "FAILED\n");
               text = text + CameraData.levelTitle(round);
            }

            text = text + "\nPRIZE MONEY\n$" + PoolStarGame.formatScore(prize) + "\n";
            text = text + "\nNEW CASH TOTAL\n$" + PoolStarGame.formatScore(cash);
            dialog.setText(font, text);
            dialog.show();
            this.show();
            PoolStarGame.instance2.inputFlags = 2;
         }
      }

      if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
         titleLabel.setText(PoolStarGame.levelNames[level]);
      } else {
         titleLabel.setText(PlayerSelectScreen.modeNames[PoolGame.turnMode]);
      }

      // Requests music track 0 for career and 1 otherwise, and only when that track is not already
      // current, so repeated layouts do not restart it.
      if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
         if (SoundManager.currentIndex[0] != 0) {
            SoundManager.request(0, 0, true, 0);
         }
      } else if (SoundManager.currentIndex[0] != 1) {
         SoundManager.request(0, 1, true, 0);
      }

      dialog.bounds.x = 0;
      this.show();
      super.layout();
      shown = true;
   }

   public final void hide() {
      shown = false;
      dialog.clear();
      super.hide();
   }

   /**
    * Pins the status bar at the left edge and the top margin each time the screen is shown.
    */
   public final void show() {
      super.show();
      statusBar.bounds.x = 0;
      statusBar.bounds.y = (short)topMargin;
   }

   public final void paint(Graphics graphics) {
      // Nothing is drawn until layout sets shown, or after hide clears it.
      if (shown) {
         statusBar.paint(graphics);
         super.paint(graphics);
      }
   }

   /**
    * Keys matching mask 528 advance the competition according to state; keys matching 1024 act
    * only on the career retry prompt, deleting the save and returning to the menu. Always returns
    * true.
    */
   public final boolean keyPressed(int keys, int keyCode) {
      String text;
      if ((keys & 528) != 0) {
         if (state == 0) {
            if (lost == 0) {
               // With rounds left, the next round is previewed and state becomes 1, e.g. round -1
               // after reset becomes 0; after the last round the competition is won and a closing
               // summary is shown in state 2.
               if (round < this.getRoundCount() - 1) {
                  roundCleared = false;
                  ++round;
                  dialog.clear();
                  if (level >= 7) {
                     int rounds = this.getRoundCount();
                     if (round == rounds - 1) {
                        text = "FINAL\n\n";
                     } else if (round == rounds - 2) {
                        text = "SEMI FINAL\n\n";
                     } else if (round == rounds - 3) {
                        text = "QUARTER FINAL\n\n";
                     } else {
                        text = "ROUND " + (round + 1) + " \n\n";
                     }
                  } else {
                     text = "ROUND " + (round + 1) + " \n\n";
                  }

                  if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
                     text = text + "\nNEXT CHALLENGER\n" + PlayerSelectScreen.playerNames[opponents[level][round]] + "\n";
                  }

                  if (PoolStarGame.gameMode == PoolStarGame.MODE_SURVIVAL) {
                     text = text + "\n" + CameraData.levelTitle(round) + "\n";
                  }

                  // Survival payouts grow with the round: in round 2, time challenge pays 3 * 3 =
                  // 9 per second left and 30 per pot, and trick shot pays 50 + 20 = 70 per attempt
                  // left.
                  if (PoolGame.turnMode == 2) {
                     cashPerSecond = (round + 1) * (round + 1);
                     cashPerPot = (round + 1) * 10;
                     text = text + "\nCASH PER SECOND LEFT: $" + cashPerSecond;
                     text = text + "\nCASH PER POT: $" + cashPerPot;
                  }

                  if (PoolGame.turnMode == 3) {
                     cashPerAttempt = 50 + round * 10;
                     text = text + "\nCASH PER ATTEMPT LEFT: $" + cashPerAttempt;
                  }

                  // Career rounds set the run bonus and show the prize, plus either the target
                  // points for game type 3 or the frame count when it is above one.
                  if (PoolGame.turnMode == 0) {
                     cashPerPot = (round + 1) * bonusPerPoint[level];
                     text = text + "\nPRIZE MONEY: $" + PoolStarGame.formatScore(prizeTable[level][round]);
                     text = text + "\nLONGEST RUN BONUS\n$" + cashPerPot + " PER POINT";
                     int target = roundTargets[level][round];
                     switch(gameType[level]) {
                     default:
                        if (target > 1) {
                           text = text + "\n\nBEST OF: " + target;
                        }
                        break;
                     case 3:
                        text = text + "\n\nTARGET POINTS: " + target;
                     }
                  }

                  text = text + "\n\nYOUR CASH: $" + PoolStarGame.formatScore(cash) + "\n\n";
                  dialog.setText(font, text);
                  dialog.show();
                  this.show();
                  PoolStarGame.instance2.inputFlags = 2;
                  longestRun = 0;
                  state = 1;
               } else {
                  active = false;
                  dialog.clear();
                  text = "";
                  if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
                     String message;
                     // Each career finish records level + 1 through updateRecord, whose result
                     // decides the unlock message; level 6 deletes the save, higher levels write
                     // it, and level 10 then deletes it as well.
                     if (level == 6) {
                        message = "YOU COMPLETED CAREER MODE!\n\n";
                        nextUnlocked = PoolStarGame.updateRecord(PoolStarGame.GAME_CAREER, level + 1);
                        GameApp.deleteSave(PoolStarGame.gameType);
                     } else if (level >= 7) {
                        // Winning a level of 7 or above adds a portrait image to the dialog when
                        // the loaded resource has a portrait group.
                        SpriteGroup portrait = (new ImageSetLoader("/portraits.is.anim", true, false)).getGroup("portrait");
                        if (portrait != null) {
                           dialog.addItem(new BallSprite(portrait, 0));
                        }

                        message = "\nCHAMPION!\n";
                        nextUnlocked = PoolStarGame.updateRecord(PoolStarGame.GAME_CAREER, level + 1);
                        GameApp.writeSave(PoolStarGame.gameType);
                     } else {
                        message = PoolStarGame.levelNames[level] + " COMPLETED\n";
                        nextUnlocked = PoolStarGame.updateRecord(PoolStarGame.GAME_CAREER, level + 1);
                        GameApp.writeSave(PoolStarGame.gameType);
                     }

                     if (level == 10) {
                        GameApp.deleteSave(PoolStarGame.gameType);
                     }

                     message = message + "\n\nTOTAL PRIZE $" + PoolStarGame.formatScore(cash);
                     // checkHighScore adds nothing in career mode, because reset sets scoreSlot to
                     // -1 there.
                     message = message + checkHighScore();
                     if (level == 6 && nextUnlocked) {
                        message = message + "\nYOU UNLOCKED\nTHE PRO TOUR!";
                     } else if (level < 10 && nextUnlocked) {
                        message = message + "\nYOU UNLOCKED\n" + PoolStarGame.levelNames[level + 1] + "!";
                     }

                     text = message;
                  } else {
                     text = text + (PoolGame.turnMode == 3 ? "TRICK SHOT SURVIVAL\n" : "TIME CHALLENGE SURVIVAL\n");
                     text = text + "\nYOU SURVIVED ALL " + this.getRoundCount() + " ROUNDS!\n";
                     text = text + "\nTOTAL PRIZE $" + PoolStarGame.formatScore(cash) + "\n";
                     text = text + checkHighScore();
                     GameApp.deleteSave(PoolStarGame.gameType);
                  }

                  dialog.setText(font, text);
                  dialog.show();
                  this.show();
                  PoolStarGame.instance2.inputFlags = 2;
                  state = 2;
               }
            } else {
               // A lost round ends survival play with the round reached and the final cash; in
               // career it offers a retry against the same opponent.
               dialog.clear();
               String message;
               if (PoolStarGame.gameMode == PoolStarGame.MODE_SURVIVAL) {
                  message = "GAME OVER\n";
                  message = message + "\nFINAL ROUND\n" + (round + 1) + "\n";
                  message = message + "\nTOTAL CASH PRIZE\n$" + PoolStarGame.formatScore(cash);
                  message = message + checkHighScore();
                  text = message;
                  GameApp.deleteSave(PoolStarGame.gameType);
                  PoolStarGame.instance2.inputFlags = 2;
                  active = false;
               } else {
                  message = "YOU LOST TO \n" + PlayerSelectScreen.playerNames[opponents[level][round]];
                  message = message + "\n\nRETRY?";
                  text = message;
                  PoolStarGame.instance2.inputFlags = 4;
               }

               dialog.setText(font, text);
               dialog.show();
               this.show();
               state = 2;
            }
         } else if (state == 1) {
            // Leaving the preview starts the round that the previous key press advanced to.
            startRound();
         } else if (state == 2) {
            // On the closing screen, a won level 10 runs the credits. Other wins return to the
            // level list, or to the pro tour list from level 6 on, switching gameType. A lost
            // level below 7 restarts through GameState, and a lost higher level replays the same
            // round with cash restored to its value at round start.
            if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
               if (level == 10 && lost == 0) {
                  ScreenManager.exiting = true;
                  GameApp.showPanel(PoolStarGame.creditsScreen);
                  GameState.resume();
               } else if (lost == 0) {
                  if (level < 6) {
                     GameApp.showPanel(PoolStarGame.careerLevels);
                  } else {
                     PoolStarGame.gameType = PoolStarGame.GAME_PRO_TOUR;
                     GameApp.showPanel(PoolStarGame.proTourLevels);
                  }
               } else if (level < 7) {
                  GameState.levelIndex = level;
                  GameState.storyFlags = 0;
                  GameState.advanceLevel();
               } else {
                  cash = savedCash;
                  longestRun = 0;
                  startRound();
               }
            } else {
               GameApp.showPanel(PoolStarGame.survivalMenu);
            }
         }
      }

      if ((keys & 1024) != 0) {
         if (state == 2 && PoolStarGame.gameMode == PoolStarGame.MODE_CAREER && lost == 1) {
            GameApp.deleteSave(PoolStarGame.gameType);
            active = false;
            GameState.resume();
            GameApp.enterMenu();
         }
      }

      return true;
   }

   /**
    * Career levels use the opponent row length, e.g. 3 rounds for level 0 and 6 for level 7; time
    * challenge and trick shot use the length of their mode code lists, and any other case gives 0.
    */
   public static int getRoundCount() {
      return PoolGame.turnMode == 2 ? CameraData.gameModeCodes[2].length : (PoolGame.turnMode == 3 ? CameraData.gameModeCodes[3].length : (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER ? opponents[level].length : 0));
   }

   /**
    * Starts a new competition at round -1 with cash cleared. Career takes its level from
    * GameState.levelIndex and forces turnMode 0, and levels below 7 carry GameState.coins in
    * previousCash.
    */
   public static void reset() {
      round = -1;
      cash = 0;
      previousCash = 0;
      prize = 0;
      active = true;
      nextUnlocked = false;
      if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
         level = GameState.levelIndex;
         if (level < 7) {
            previousCash = GameState.coins;
         }

         scoreSlot = -1;
         PoolGame.turnMode = 0;
      } else {
         if (PoolGame.turnMode == 3) {
            scoreSlot = 1;
         } else {
            scoreSlot = 0;
         }
      }

      PoolGame.playMode = 1;
      lost = 0;
      state = 0;
   }

   /**
    * Sets up table, opponent and match rules for the current round and switches screens; it must
    * run after round has been advanced, and it records cash in savedCash so a retry can undo this
    * round's winnings.
    */
   private static void startRound() {
      CameraData.tournamentActive = true;
      // Commentary is on only for career levels below 7.
      CameraData.commentaryEnabled = PoolGame.turnMode == 0 && level < 7;
      GameApp.tableScene.startLevel(level);
      if (PoolGame.turnMode == 0) {
         PoolGame.setLevel(opponents[level][round]);
         CameraData.currentLevel = gameType[level];
         // Cue level rises with the level: 0 for levels 0 and 1, 1 for 2 and 3, 2 for 4 to 6, and
         // 3 from 7 up.
         if (level >= 7) {
            GameState.cueLevel = 3;
         } else if (level < 2) {
            GameState.cueLevel = 0;
         } else if (level < 4) {
            GameState.cueLevel = 1;
         } else {
            GameState.cueLevel = 2;
         }

         int target;
         // Game types 0 to 2 play roundTargets frames; type 3 plays one frame to a target score
         // from the same table, e.g. level 3 round 1 needs 15 points.
         switch(CameraData.currentLevel) {
         case 0:
         case 1:
         case 2:
            target = roundTargets[level][round];
            CameraData.scores[0] = 0;
            CameraData.scores[1] = 0;
            CameraData.matchFrames = target;
            break;
         case 3:
            target = 1;
            CameraData.scores[0] = 0;
            CameraData.scores[1] = 0;
            CameraData.matchFrames = target;
            PoolGame.targetScore = roundTargets[level][round];
         }

         PlayerSelectScreen.wagerOn = false;
         PoolStarGame.versusScreen.selectPlayer(opponents[level][round]);
         PoolStarGame.instance2.setNextScreen(PoolStarGame.versusScreen);
      } else {
         // Time challenge plays with cue level 3 and other survival modes with 0; the table setup
         // is chosen from the round index before GameApp.showState(2) is called.
         if (PoolGame.turnMode == 2) {
            GameState.cueLevel = 3;
         } else {
            GameState.cueLevel = 0;
         }

         if (PoolGame.turnMode == 0) {
            CameraData.selectLevel(gameType[level]);
         } else {
            CameraData.selectLevel(round);
         }

         GameApp.showState(2);
      }

      savedCash = cash;
   }

   /**
    * Returns a line for the result text and updates the table when the score qualifies. The cash
    * must beat entry 4, and the rank is the first entry it beats, so with 500, 400, 300, 200 and
    * 100 a total of 350 is #3. Returns an empty string when scoreSlot is -1.
    */
   private static String checkHighScore() {
      String text = "";
      if (scoreSlot != -1) {
         HighScoreTable scores = GameApp.hiScores;
         if (cash > scores.getScore(scoreSlot, 4)) {
            int rank = -1;
            for (int index = 0; index < 5; ++index) {
               if (cash > scores.getScore(scoreSlot, index)) {
                  rank = index;
                  break;
               }
            }

            text = "\nNEW HIGH SCORE!\n#" + (rank + 1);
            // the lowest of the five entries is overwritten with the new score
            ItemEntry entry = (ItemEntry)scores.tables[scoreSlot].elementAt(4);
            entry.index = cash;
            entry.label = "VINNY";
            // Sorting moves the overwritten entry to its rank.
            HighScoreTable.sortByScore(scores.tables[scoreSlot]);
            HighScoreTable.dirty = true;
            return text;
         }

         text = "\nNO HIGH SCORE THIS TIME";
      }

      return text;
   }

   /**
    * Restores the fields in exactly the order saveState writes them. reset runs first so fields
    * not stored, such as active and state, start fresh, and a trailing flag says whether table
    * state follows. Read errors are printed and keep whatever was read before them.
    */
   public static void loadState(DataInputStream stream) {
      reset();

      try {
         round = stream.readInt();
         cash = stream.readInt();
         previousCash = stream.readInt();
         savedCash = stream.readInt();
         prize = stream.readInt();
         level = stream.readInt();
         scoreSlot = stream.readInt();
         lost = stream.readInt();
         cashPerSecond = stream.readInt();
         cashPerPot = stream.readInt();
         cashPerAttempt = stream.readInt();
         roundCleared = stream.readBoolean();
         if (stream.readBoolean()) {
            GameApp.tableScene.load(stream);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   /**
    * Any change to the order or types of the fields written here must be mirrored in loadState.
    */
   public static void saveState(DataOutputStream stream) {
      try {
         // an uncleared round that has not been played yet is stored as the previous one
         if (roundCleared || !PoolGame.gameOver) {
            stream.writeInt(round);
         } else {
            stream.writeInt(round - 1);
         }

         stream.writeInt(cash);
         stream.writeInt(previousCash);
         stream.writeInt(savedCash);
         stream.writeInt(prize);
         stream.writeInt(level);
         stream.writeInt(scoreSlot);
         stream.writeInt(lost);
         stream.writeInt(cashPerSecond);
         stream.writeInt(cashPerPot);
         stream.writeInt(cashPerAttempt);
         stream.writeBoolean(roundCleared);
         // Table state is written only while a game is in progress and turnMode is not 5.
         if (!PoolGame.gameOver && PoolGame.turnMode != 5) {
            stream.writeBoolean(true);
            GameApp.tableScene.save(stream);
         } else {
            stream.writeBoolean(false);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }
}
