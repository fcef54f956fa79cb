/*
 * Builds and runs the opponent-selection screen shown before a match. The constructor loads
 * portrait frames, creates the row bars and text widgets, and stacks them vertically. layout()
 * resets the selection and requests music, and show() repositions the portraits and rewrites the
 * header. paint() advances a blink timer, repeats wager changes while up or down is held, and
 * draws the bars, children, portraits and blinking arrows. keyPressed() steps through playerOrder
 * within the unlocked range, adjusts the wager, and on confirm hands the chosen player to the game
 * through confirmSelection(). The current selection lives in static fields shared by all
 * instances.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelectScreen extends LayoutGroup
{
	private BallSprite portrait;
	private BallSprite opponentPortrait;

	/**
	 * Header text indexed by PoolGame.turnMode in show(), so turnMode must stay within 0..5 there.
	 */
	public static final String[] modeNames = {
		"QUICK MATCH",
		"PRACTICE",
		"TIME CHALLENGE",
		"TRICK SHOT",
		"TALENT",
		"REPLAY"};

	/**
	 * Order in which the left and right keys walk through players; each entry is a player number
	 * indexing playerNames, shortNames, playerStats and the portrait frames. Player 0 does not
	 * appear, so browsing never reaches it.
	 */
	public static final int[] playerOrder = {
		8, 9, 7,
		17, 18, 19,
		5, 6,
		10, 11,
		4, 14, 16,
		3, 13,
		2, 15,
		12, 1,
		};

	/**
	 * Full names by player number; entry 0 is the fixed label above the left portrait.
	 */
	public static final String[] playerNames = {
		"VINNY",			// 0
		"BOB BROWN",		// 1
		"STEVE DAVIS",	// 2
		"RONNIE O'SULLIVAN",	// 3
		"FAST FREDDIE",	// 4
		"JEAN BAZOOKA",	// 5
		"ALASKA SLIM",		// 6
		"BART GORDON",	// 7
		"SARAH BREAKHARD",	// 8
		"JULIAN",			// 9
		"ROGER TOSH",	// 10
		"LEANNE BLACK",	// 11
		"EARL STRICKLAND",	// 12
		"JOHNNY ARCHER",	// 13
		"RALPH SOUQUET",	// 14
		"FRANCISCO BUSTAMANTE",		// 15
		"EFREN REYES",	// 16
		"TRICKY",			// 17
		"CHRIS DAWSON",	// 18
		"MARK LYNCH",			// 19
		};
	/**
	 * Shorter names, parallel to playerNames by player number.
	 */
	public static final String[] shortNames = {
		"VINNY",			// 0
		"BOB",				// 1
		"STEVE",			// 2
		"RONNIE",			// 3
		"FREDDIE",		// 4
		"JEAN",			// 5
		"SLIM",			// 6
		"GORDON",	 		// 7
		"SARAH",			// 8
		"JULIAN",			// 9
		"TOSH",			// 10
		"LEANNE",	 		// 11
		"EARL",			// 12
		"JOHNNY",	 		// 13
		"RALPH",			// 14
		"FRANCISCO",		// 15
		"EFREN",			// 16
		"TRICKY",			// 17
		"CHRIS",			// 18
		"LYNCH",			// 19
		};
	/**
	 * Five ratings per player, one row per player number, parallel to playerNames.
	 */
	public static final int[][] playerStats = {
		{100,      100,     100,      100,   100}, 	// 0	vinny ;
		{100,      100,     100,      100,   100}, 	// 1	bob brown ;
		{80,        90,      80,       80,   100}, 	// 2	steve davis ;
		{90,        70,      80,       90,   100}, 	// 3	ronnie o'sullivan ;
		{70,        60,      80,       70,    70}, 	// 4	fast freddie ;
		{30,        40,      30,       20,    20}, 	// 5	jean bazooka
		{50,        55,      60,       40,    60}, 	// 6	alaska slim
		{30,        40,      50,       50,    80}, 	// 7	bart gordon
		{10,        20,      40,       10,    30}, 	// 8	sarah breakhard
		{20,        20,      50,       30,    40}, 	// 9	julian
		{50,        60,      60,       50,    80}, 	// 10	roger tosh
		{60,        80,      90,       60,    90}, 	// 11	leanne black
		{95,        95,      95,       90,    95}, 	// 12	earl strickland
		{80,        80,      80,       80,    80}, 	// 13	johnny archer
		{70,        70,      70,       70,    70}, 	// 14	ralph souquet
		{90,        90,      90,       90,    70}, 	// 15	francisco bustamante
		{75,        75,      75,       70,    75}, 	// 16	efren reyes
		{30,        40,      30,       20,    30}, 	// 17	tricky
		{35,        40,      30,       25,    35}, 	// 18	chris dawson
		{40,        40,      30,       30,    40}, 	// 19	mark lynch
	};

	private BallSprite[] menuItems;
	private TextWidget versusLabel;
	private TextWidget nameLabel;
	private TextWidget playerLabel;
	private TextWidget wagerLabel;
	private TextWidget gameNameLabel;
	private Widget attributePanel;
	/**
	 * When true, up and down change VenueScreen.wager, both by single presses and by holding, and
	 * arrows are drawn around the wager label; layout() clears it outside career mode.
	 */
	public static boolean wagerOn = false;
	private static SpriteGroup portraitSheet;
	
	/**
	 * Vertical positions in pixels, computed once in the constructor and reused by show() for the
	 * bars and portraits.
	 */
	private int rowHeight;
	private int versusY;
	private int nameY;
	private int playerY;
	private int afterVersusY;
	private int portraitY;
	private int portraitPad;
	private int portraitRowHeight;
	private int attributeY;
	private int wagerY;
	int labelHeight;
	
	/**
	 * Position within playerOrder, not a player number; selectedPlayer holds the player number at
	 * that position.
	 */
	public static int selectedIndex = 0;
	private static boolean active = false;
	private static ImageSetLoader portraitLoader;
	public static SpriteGroup portraitTiles;
	
	/**
	 * Set at class load to playerOrder[0], which is player 8; layout() and keyPressed() keep it in
	 * step with selectedIndex.
	 */
	public static int selectedPlayer = PlayerSelectScreen.playerOrder[selectedIndex];
	/**
	 * blinkPhase flips between 0 and 1 each time blinkTimer runs out 200 ms of frame time,
	 * choosing the arrow colour and triangle frame.
	 */
	private int blinkPhase = 0;
	private int blinkTimer = 200;
	private int timerMax = 99;
	private int timerMin = 50;
	/**
	 * Milliseconds the up or down key has been held; past 200 the wager changes again on every
	 * frame.
	 */
	private int holdUp = 0;
	private int holdDown = 0;

	public PlayerSelectScreen()
	{
		super(2);
		// Load portrait sprites
		portraitLoader = new ImageSetLoader("/portraits.is.anim", false, false);
		
		portraitSheet = portraitLoader.getGroup("portrait");
		
		
		// Compose a 3-frame sprite from portrait frames 0, the selected player and 4
		if (portraitSheet != null)
		{
			// A strip three portrait frames wide holding frame 0, the selected player's frame and
			// frame 4; redrawPortraits() refreshes its middle frame later.
			portraitTiles = SpriteGroup.createBlank(portraitSheet.getFrameWidth(0) * 3, portraitSheet.getFrameHeight(0), 3);
			portraitTiles.copyFrameFrom(portraitSheet, 0, 0);
			portraitTiles.copyFrameFrom(portraitSheet, selectedPlayer, 1);
			portraitTiles.copyFrameFrom(portraitSheet, 4, 2);
		}

		if (portraitSheet != null)
		{
			// The left portrait keeps frame 0, while the right one shows the selected player and
			// is re-indexed in show().
			portrait = new BorderedItem(portraitSheet, 0);
			opponentPortrait = new BorderedItem(portraitSheet, selectedPlayer);
		}

			menuItems = new BallSprite[3];
			menuItems[0] = new BallSprite(PoolStarGame.menuBar, 3);
			menuItems[1] = new BallSprite(PoolStarGame.menuBar, 0);
			menuItems[2] = new BallSprite(PoolStarGame.menuBar, 0);

		BitmapFont bodyFont = ScreenManager.bodyFont;


		versusLabel = new TextWidget(ScreenManager.titleFont, "VERSUS");
		nameLabel = new TextWidget(ScreenManager.bodyFont, playerNames[0]);
		playerLabel = new TextWidget(bodyFont, playerNames[selectedPlayer]);
		wagerLabel = new TextWidget(ScreenManager.bodyFont, "WAGER");
		gameNameLabel = new TextWidget(ScreenManager.bodyFont, "GAME NAME");

		// One bar frame's height serves as the height of every text row.
		rowHeight = PoolStarGame.menuBar.getFrameHeight(0);

		// Portrait row height (portrait height + padding above and below)
		portraitPad = 4;
		// Without a portrait sheet the portrait row has zero height, so the player row sits
		// directly under the name row.
		if (portraitSheet != null)
			portraitRowHeight = portraitSheet.getFrameHeight(0) + portraitPad * 2;
		else
			portraitRowHeight = 0;

		labelHeight = ScreenManager.bodyFont.getHeight();
		labelHeight+=2;
		labelHeight+=2;
		// Rows stack top-down. For example, rowHeight 20 and portraitRowHeight 48 give
		// afterVersusY 24, nameY 24+s, portraitY 44+s, playerY 92+s and attributeY 112+s, where s
		// is the scaled 2-pixel gap.
		versusY = 2;
		afterVersusY = 4 + rowHeight;
		nameY = afterVersusY + GameBase.scaleYValue(2);
		portraitY = nameY + rowHeight;
		playerY = portraitY + portraitRowHeight;
		attributeY = playerY + rowHeight;
		attributePanel = new AttributePanel(this);
		// The panel is updated before its height is read for wagerY and for its own child
		// position.
		attributePanel.update();
		// Places the wager label midway between the bottom of the attribute panel and
		// PoolStarGame.menuY.
		wagerY = (PoolStarGame.menuY + attributeY + attributePanel.bounds.height) / 2 ;

		// Each child is placed at its row's top plus half the row height, that is, at the row's
		// vertical centre.
		addChild(versusLabel, versusY + rowHeight / 2);
		addChild(nameLabel, nameY + rowHeight / 2);
		addChild(playerLabel, playerY + rowHeight / 2);
		addChild(attributePanel, attributeY + attributePanel.bounds.height / 2);
		addChild(wagerLabel, wagerY + ScreenManager.bodyFont.getHeight() / 2);
		addChild(gameNameLabel, wagerY + attributePanel.bounds.height + ScreenManager.bodyFont.getHeight() / 2);
		show();
	}

	public final void layout() {
		if(PoolStarGame.gameMode != PoolStarGame.MODE_CAREER){
			wagerOn = false;
			// Outside career mode the cursor starts at the furthest unlocked position, capped at
			// the last index of playerOrder; for example, unlockedLevels[0] = 25 gives index 18.
			selectedIndex = (PoolStarGame.unlockedLevels[0] < playerOrder.length - 1) ? PoolStarGame.unlockedLevels[0] : playerOrder.length - 1;
			selectedPlayer = PlayerSelectScreen.playerOrder[selectedIndex];
		}
		if (PoolStarGame.gameType == PoolStarGame.GAME_NONE && PoolStarGame.gameMode == PoolStarGame.MODE_QUICK_MATCH) {
			PoolStarGame.gameType = PoolStarGame.GAME_QUICK_MATCH;
		}
		

		// Only queues looping clip 1 on channel 0; SoundManager.update() starts it later.
		SoundManager.request(0, 1, true, 0);
		try
		{
			// Portrait images are loaded here and unloaded in hide(); failures are printed and the
			// screen carries on.
			portraitLoader.loadImages();
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		}

		// selectPlayer() runs after the base layout so that the labels, the wager text and a
		// second show() reflect the reset selection.
		show();
		super.layout();
		selectPlayer(selectedPlayer);
		
		// Set last so paint() draws nothing until the screen is fully laid out.
		active = true;
	}
	
	public final void hide()
	{
		// Cleared before the images are unloaded so paint() stops first.
		active = false;
		super.hide();
		try
		{
			portraitLoader.unloadImages();
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		}
	}

	public final void show()
	{
		super.show();
		// In career mode with turnMode 0, levels below 7 show a venue match. Otherwise the header
		// counts back from the last round: with 5 rounds, round 4 is FINAL, 3 SEMI FINAL, 2
		// QUARTER FINAL, and round 1 shows ROUND 2.
		if ((PoolGame.turnMode == 0) && (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER)) {
			if (GameState.levelIndex < 7) {
				versusLabel.setText("VENUE MATCH");
			} else {
				int roundCount = TournamentScreen.getRoundCount();
				if (TournamentScreen.round == roundCount - 1)
					versusLabel.setText("FINAL");
				else if (TournamentScreen.round == roundCount - 2)
					versusLabel.setText("SEMI FINAL");
				else if (TournamentScreen.round == roundCount - 3)
					versusLabel.setText("QUARTER FINAL");
				else {
					versusLabel.setText("ROUND " + (TournamentScreen.round + 1));
				}
			}
		} else {
			versusLabel.setText(modeNames[PoolGame.turnMode]);
		}

		playerLabel.setText(playerNames[selectedPlayer]);
		if (portraitSheet != null)
		{
			// The portraits are centred on one fifth and four fifths of the screen width, both
			// using the left portrait's size. For example, width 240 and portrait 40 give x 28 and
			// 172.
			portrait.bounds.x = (short)(GameBase.screenWidth / 5 - portrait.bounds.width / 2);
			portrait.bounds.y = (short)(portraitY + portraitRowHeight/2 - portrait.bounds.height / 2);
			
			opponentPortrait.bounds.x = (short)((GameBase.screenWidth<<2) / 5 - portrait.bounds.width / 2);
			opponentPortrait.bounds.y = (short)(portraitY + portraitRowHeight/2 - portrait.bounds.height / 2);
			// Clamped so a player number beyond the sheet shows its last frame.
			opponentPortrait.index = (selectedPlayer < portraitSheet.frameCount - 1) ? selectedPlayer : portraitSheet.frameCount - 1;
		}

		// The three bars sit at the left edge behind the VERSUS, name and player rows.
		menuItems[0].bounds.x = 0;
		menuItems[0].bounds.y = (short)versusY;
		
		menuItems[1].bounds.x = 0;
		menuItems[1].bounds.y = (short)nameY;
		
		menuItems[2].bounds.x = 0;
		menuItems[2].bounds.y = (short)playerY;

	}

	public final void paint(Graphics g) {
		if (!active) return;
		// Frame time drives the blink, so its rate does not depend on the frame rate.
		blinkTimer -= GameMidlet.frameDelay;
		if (blinkTimer < 0) {
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}

		// Bit 0x1 is up. Once it has been held past 200 ms, a step is added on every frame until
		// the key is released.
		if (wagerOn && (GameBase.keyMask & 0x1) != 0) {
			holdUp += GameMidlet.frameDelay;
			if (holdUp > 200) {
				setWager(VenueScreen.wager + PlayerSelectScreen.wagerSteps[GameState.levelIndex]);
			}
		}
		else {
			holdUp = 0;
		}
		// Bit 0x8 is down and mirrors the up handling, subtracting a step.
		if (wagerOn && (GameBase.keyMask & 0x8) != 0) {
			holdDown += GameMidlet.frameDelay;
			if (holdDown > 200) {
				setWager(VenueScreen.wager - PlayerSelectScreen.wagerSteps[GameState.levelIndex]);
			}
		}
		else {
			holdDown = 0;
		}

		// The bars are painted before the children so the text lands on top of them.
		menuItems[0].paint(g);
		menuItems[1].paint(g);
		menuItems[2].paint(g);

		super.paint(g);

		if (portraitSheet != null)
		{
			portrait.paint(g);
			opponentPortrait.paint(g);
		}
		// An upward triangle above and a downward one below the wager label, centred on it,
		// alternate between bright and dimmer yellow.
		if (wagerOn == true){
		int triangleSize = GameBase.scaleXValue(10);

		int triangleStartX = wagerLabel.bounds.x + wagerLabel.bounds.width / 2;
		int triangleStartY = wagerLabel.bounds.y -triangleSize/2;

		CameraData.drawTriangle(g, 
			      triangleStartX - triangleSize / 2, triangleStartY, 
			      triangleStartX + triangleSize / 2, triangleStartY, 
			      triangleStartX, triangleStartY - triangleSize, 
			      (blinkPhase == 1) ? 0xFFFF00 : 0xBFBF00);

		int triangleEndX = wagerLabel.bounds.x + wagerLabel.bounds.width / 2;
		int triangleEndY = wagerLabel.bounds.y + wagerLabel.bounds.height + triangleSize/2;

		CameraData.drawTriangle(g, 
			     triangleEndX - triangleSize / 2, triangleEndY, 
			     triangleEndX + triangleSize / 2, triangleEndY, 
			     triangleEndX, triangleEndY + triangleSize, 
			     (blinkPhase == 1) ? 0xFFFF00 : 0xBFBF00);
		}
		// Arrows beside the player name appear only in the two modes where keyPressed() lets left
		// and right browse players.
		if ((PoolStarGame.gameMode == PoolStarGame.MODE_QUICK_MATCH) || (PoolStarGame.gameMode == 3)) {
			PoolStarGame.leftTriangle.drawFrame(g, blinkPhase, 
					      playerLabel.bounds.x - PoolStarGame.leftTriangle.getFrameWidth(0) - 2, 
					      playerLabel.bounds.y + playerLabel.bounds.height / 2 - PoolStarGame.leftTriangle.getFrameHeight(0) / 2);
					PoolStarGame.rightTriangle.drawFrame(g, blinkPhase, 
					      playerLabel.bounds.x + playerLabel.bounds.width + 2, 
					      playerLabel.bounds.y + playerLabel.bounds.height / 2 - PoolStarGame.rightTriangle.getFrameHeight(0) / 2);
				}
	}

	/**
	 * Refreshes the strip's middle frame from PoolGame.levelIndex, loading the sheet's images only
	 * for the copy and clearing them afterwards.
	 */
	public static void redrawPortraits() {
		if (portraitTiles == null || portraitSheet == null) return;
		
			portraitSheet.loadImages();
		portraitTiles.copyFrameFrom(portraitSheet, 0, 0);
		portraitTiles.copyFrameFrom(portraitSheet, PoolGame.levelIndex, 1);
		portraitTiles.copyFrameFrom(portraitSheet, 4, 2);
			portraitSheet.clearImages();
	}

	public static void confirmSelection() {
		// Outside career mode, the score is reset to 0-0 and the match is set to a single frame
		// before the game starts.
		PoolGame.setLevel(PlayerSelectScreen.selectedPlayer);
		if (PoolStarGame.gameMode != PoolStarGame.MODE_CAREER) {
			CameraData.scores[0] = 0;
			CameraData.scores[1] = 0;
			CameraData.matchFrames = 1;
		}
		PlayerSelectScreen.redrawPortraits();
		PoolStarGame.instance2.startGame();
	}

	/**
	 * Re-applying the current wager re-rounds and clamps it to the step for the current level when
	 * wagering is on.
	 */
	public final void selectPlayer(int playerIndex) {
		selectedPlayer = playerIndex;
		playerLabel.setText(playerNames[selectedPlayer]);
		setWager(VenueScreen.wager);
		gameNameLabel.setText(CameraData.levelTitle(CameraData.currentLevel));
		show();
	}

	/**
	 * Wager increment per GameState.levelIndex; with seven entries, levelIndex must be 0..6
	 * whenever the wager changes.
	 */
	private static int[] wagerSteps = {5, 10, 25, 50, 100, 100, 100};
	/**
	 * Linear search. A player number that is not found returns 0, the same as a match at the first
	 * position.
	 */
	public static int indexOfPlayer(int player) {
		for (int i = 0; i < playerOrder.length; i++) {
			if (player == playerOrder[i])
				return i;
		}
		return 0;
	}

	private void setWager(int amount) {
		// The amount is rounded down to a multiple of the level's step, then clamped to [minWager,
		// maxWager]; for example, step 25 and amount 137 give 125 before clamping.
		if (wagerOn)
			VenueScreen.wager = amount - amount % wagerSteps[GameState.levelIndex] < VenueScreen.minWager ? VenueScreen.minWager : amount - amount % wagerSteps[GameState.levelIndex] > VenueScreen.maxWager ? VenueScreen.maxWager : amount - amount % wagerSteps[GameState.levelIndex];
		// The label shows the wager while wagering, or in career mode when the amount is positive;
		// otherwise it is blank.
		if ((wagerOn) || ((PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) && (amount > 0))) {
			wagerLabel.setText("WAGER $" + VenueScreen.wager);
		} else
			wagerLabel.setText("");
	}

	public final boolean keyPressed(int keyMask, int keyIndex)
	{
		if ((PoolStarGame.gameMode == PoolStarGame.MODE_QUICK_MATCH) || (PoolStarGame.gameMode == 3)) {
		if ((keyMask & 0x2) != 0) {
			// Bit 0x2 moves back one position, stopping at 0.
			selectedIndex = (selectedIndex - 1 > 0) ? selectedIndex - 1 : 0;
			selectPlayer(playerOrder[selectedIndex]);
		}

		if ((keyMask & 0x4) != 0) {
			// Bit 0x4 moves forward but no further than unlockedLevels[0], then no further than
			// the last index. For example, with 3 unlocked, index 3 stays at 3.
			selectedIndex = (selectedIndex + 1 < PoolStarGame.unlockedLevels[0]) ? selectedIndex + 1 : PoolStarGame.unlockedLevels[0];
			selectedIndex = (selectedIndex < playerOrder.length - 1) ? selectedIndex : playerOrder.length - 1;

			selectPlayer(playerOrder[selectedIndex]);
		}
		}

		if (wagerOn == true){
			if ((keyMask & 0x1) != 0) {
				setWager(VenueScreen.wager + PlayerSelectScreen.wagerSteps[GameState.levelIndex]);
			}
			if ((keyMask & 0x8) != 0) {
				setWager(VenueScreen.wager - PlayerSelectScreen.wagerSteps[GameState.levelIndex]);
			}
		}


		// Either key bit in 0x210 confirms the selection. The method returns true for every key.
		if ((keyMask & 0x210) != 0)
			confirmSelection();

		return true;
	}
}
