/*
 * Drives the front-end menus of a pool game. It builds every menu panel, text screen and button
 * widget once in loadResources, handles menu selections in transitionTo and confirmed messages in
 * handleAction, and refreshes a screen's contents each time enterScreen runs for it. Selections
 * set shared static fields such as gameMode, gameType, PoolGame.turnMode, PoolGame.playMode and
 * CameraData.currentLevel, and startGame and setDifficulty later read these to pick a venue and an
 * AI level before switching the app to its play state. keyPressed, updateTimers and paint run per
 * key event or frame and rely on the fonts, sprite groups and widgets that loadResources creates.
 * Unlock progress and sound options are written by saveState and read back by loadState in one
 * fixed order.
 */
package app.game;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so the menu tree built once survives every screen change; the
 * constructor only records the single instance in instance2.
 */
public final class PoolStarGame extends ScreenManager
{
	/**
	 * Rows shown in a hiscore table; it matches the five rank labels "1" to "5" written in
	 * loadHiscoreTable.
	 */
	private static final int hiScoreRows = 5;
	/**
	 * Career level buttons; these also take the first seven entries of levelNames, so a pro tour
	 * button i maps to level index levelButtonsPerTable + i.
	 */
	private static final int levelButtonsPerTable = 7;
	private static final int proLevelButtonsPerTable = 4;
	/**
	 * Replay file slots; best-run replays are loaded from slot i + replayFileCount, so they sit in
	 * the range after these.
	 */
	private static final int replayFileCount = 5;
	private static final int replayDetailCount = 5;
	/**
	 * Number of hiscore categories, each named by modeName.
	 */
	private static final int modes = 2;
	/**
	 * Created in loadResources and not read elsewhere in this class.
	 */
	public static GameState progress = null;

	public static PoolStarGame instance2;
	/**
	 * Declared here but not read or written elsewhere in this class.
	 */
	public static int menuState = 0;
	//game modes that define how to setup a match
	public static int gameMode = 0;
	public static final int MODE_QUICK_MATCH = 0;
	public static final int MODE_CAREER = 1;
	public static final int MODE_SURVIVAL = 2;
	public static final int GAME_NONE = -1;
	/**
	 * Set by the game mode menu and used to pick the save to check, the continue label and the
	 * submenu after a restart; enterScreen resets it to GAME_NONE whenever the main menu is shown.
	 */
	public static int gameType = GAME_NONE;
	public static final int GAME_PRO_TOUR = 0;
	public static final int GAME_CAREER = 1;
	public static final int GAME_QUICK_MATCH = 2;
	public static final int GAME_MATCH = 3;
	public static final int GAME_SURVIVAL = 4;
	//options
	public static boolean soundOn = false;
	/**
	 * Persisted by saveState and restored by loadState, but not otherwise read here.
	 */
	private static boolean vibrationOn = true;
	public static boolean musicOn = true;
	public static PlayerSelectScreen versusScreen;
	public static TournamentScreen gameplay;
	public static ItemPanel mainMenu = new ItemPanel();
	private static ItemPanel recordsMenu = new ItemPanel();
	private static ItemPanel optionsMenu = new ItemPanel();
	private static ItemPanel helpMenu = new ItemPanel();
	private static ItemPanel continueMenu = new ItemPanel();
	private static ItemPanel gameModeMenu = new ItemPanel();
	private static ItemPanel gameSelectMenu = new ItemPanel();
	public static ItemPanel survivalMenu = new ItemPanel();
	public static ItemPanel replayMenu = new ItemPanel();
	private static ItemPanel replayDetailMenu = new ItemPanel();
	private static ItemPanel hiscoreMenu = new ItemPanel();
	/**
	 * Two rows split by weight: a title band four font lines tall and the table row below it.
	 */
	private static WeightedPanel scorePanel = new WeightedPanel(2);
	/**
	 * Holds the rank, score and name columns side by side; loadHiscoreTable resets their weights
	 * to the width of sample strings.
	 */
	private static WeightedPanel buttonRow = new WeightedPanel(1);
	private static WeightedPanel statsRow = new WeightedPanel(1);
	private static FlowLayout hiScoreText = new FlowLayout();
	private static FlowLayout rankText = new FlowLayout();
	private static FlowLayout nameText = new FlowLayout();
	private static FlowLayout scoreText = new FlowLayout();
	private static ScrollScreen controlsScreen = new ScrollScreen();
	private static ScrollScreen helpScreen = new ScrollScreen();
	private static ScrollScreen rulesScreen = new ScrollScreen();
	private static ScrollScreen aboutInfoScreen = new ScrollScreen();
	public static ScrollScreen dayIntroScreen = new ScrollScreen();
	public static FlowLayout creditsScreen = new FlowLayout();
	public static SpriteGroup menuBar;
	private static SpriteGroup stickImage;
	public static SpriteGroup menuTitle;
	public static SpriteGroup leftTriangle;
	public static SpriteGroup rightTriangle;
	//main menu items
	static
	{
		//constructed but never used
		new ClippedView(false);
	}
	/**
	 * Items built with true are selectable entries and those built with false act as unselectable
	 * headers; drawItemPanel and enterScreen's focus handling depend on this split.
	 */
	private static ClippedView startItem = new ClippedView(true);
	/**
	 * Items built around a screen open that screen when chosen, so transitionTo has no branch of
	 * its own for options, help, records and the like.
	 */
	private static ClippedView optionsItem = new ClippedView(optionsMenu);
	private static ClippedView helpItem = new ClippedView(helpMenu);
	private static ClippedView quitItem = new ClippedView(true);
	//game mode menu items
	private static ClippedView gameModeItem = new ClippedView(false);
	private static ClippedView quickMatchItem = new ClippedView(true);
	private static ClippedView careerItem = new ClippedView(true);
	private static ClippedView proTourItem = new ClippedView(true);
	private static ClippedView survivalItem = new ClippedView(true);
	private static ClippedView multiplayerItem = new ClippedView(true);
	//game select menu items
	private static ClippedView gameSelectItem = new ClippedView(false);
	private static ClippedView ukEightBallItem = new ClippedView(true);
	private static ClippedView usEightBallItem = new ClippedView(true);
	private static ClippedView nineBallItem = new ClippedView(true);
	private static ClippedView straightPoolItem = new ClippedView(true);
	private static ClippedView killerPoolItem = new ClippedView(true);
	static
	{
		//constructed but never used
		new ClippedView(true);
		new ClippedView(true);
	}
	//survival menu items
	private static ClippedView survivalHeader = new ClippedView(false);
	private static ClippedView timeChallengeItem = new ClippedView(true);
	private static ClippedView trickShotItem = new ClippedView(true);
	//career and pro tour level menus
	public static ItemPanel careerLevels = new ItemPanel();
	private static ClippedView careerHeader = new ClippedView(false);
	/**
	 * Filled in loadResources and relabelled by updateCareerButtons each time the career list is
	 * entered.
	 */
	private static ClippedView[] singleLevelItems = new ClippedView[7];
	public static ItemPanel proTourLevels = new ItemPanel();
	private static ClippedView proTourHeader = new ClippedView(false);
	private static ClippedView[] proLevelItems = new ClippedView[4];
	//continue menu items
	private static ClippedView continueItem = new ClippedView(false);
	private static ClippedView continueFromMenuItem = new ClippedView(true);
	private static ClippedView restartItem = new ClippedView(true);
	//records menu items
	private static ClippedView recordsItem = new ClippedView(recordsMenu);
	private static ClippedView recordsHeader = new ClippedView(false);
	private static ClippedView hiscoreItem = new ClippedView(hiscoreMenu);
	private static ClippedView savedReplaysItem = new ClippedView(replayMenu);
	private static ClippedView bestRunsItem = new ClippedView(replayDetailMenu);
	private static ClippedView replaysItem = new ClippedView(false);
	private static ClippedView bestRunsHeader = new ClippedView(false);
	/**
	 * Labels are rewritten from the saved replay names on each visit to the replay menu.
	 */
	private static ClippedView[] replaySlots = new ClippedView[5];
	/**
	 * Labels come from hiscore table 2 on each visit, one per best-run replay.
	 */
	private static ClippedView[] replayDetailSlots = new ClippedView[5];
	static
	{
		//constructed but never used
		new ClippedView(true);
	}
	//hiscores menu
	private static ClippedView hiscoreHeader = new ClippedView(false);
	private static ClippedView[] hiscoreModeItems = new ClippedView[2];
	//options menu items
	private static ClippedView optionsHeader = new ClippedView(false);
	private static ClippedView volumeRow = new ClippedView(true);
	private static ClippedView soundRow = new ClippedView(true);
	/**
	 * Kept so the sound row's label and icon can be laid out and its icon frame switched when
	 * sound is toggled.
	 */
	private static TextWidget soundLabel;
	private static BallSprite soundIcon;
	//help menu items
	private static ClippedView helpHeader = new ClippedView(false);
	private static ClippedView controlsItem = new ClippedView(controlsScreen);
	private static ClippedView howToPlayItem = new ClippedView(helpScreen);
	private static ClippedView gameRulesItem = new ClippedView(rulesScreen);
	private static ClippedView creditsItem = new ClippedView(creditsScreen);
	private static ClippedView aboutItem = new ClippedView(aboutInfoScreen);
	private static BallSprite leftArrow;
	private static BallSprite rightArrow;
	/**
	 * Also read outside this class through this public field.
	 */
	public static ImageSetLoader menuImages;
	private static ImageSetLoader menuBarsLoader;
	/**
	 * Vertical position of the bottom soft-key bar, worked out in loadResources so the bar sits
	 * centred in the strip one button tall at the foot of the screen.
	 */
	public static short menuY;
	private static short menuTop;
	private static short menuHeight;
	/**
	 * Story text for each career day, shown on the day intro screen and picked by
	 * GameState.levelIndex, so entry order must follow the level order.
	 */
	private static String[] introTexts = new String[] {
		"\nWELCOME TO THE CAREER MODE.\n\n" +
		"YOU ARE VINCENT DAURIA, A YOUNG POOL SHARK WITH LOTS OF PROMISE. " +
		"YOU'VE OUTGROWN YOUR LOCAL POOL HALL AND HAVE DECIDED TO TRY YOUR " +
		"LUCK HUSTLING IN ATLANTIC CITY. \n\n THIS IS DAY 1, GET TO KNOW " +
		"YOUR WAY AROUND THE POOL HALL AND DO YOUR BEST TO IMPRESS RENOWNED" +
		" TALENT SCOUT FAST FREDDIE\n",
		"\nTHINGS ARE GOING WELL. WITH FREDDIE'S GUIDANCE YOU ARE ON YOUR WAY TO " +
		"STARDOM FOR SURE. \n\n IT'S DAY 2 AND TIME TO MAKE SOME MONEY. PLAY " +
		"A CLEVER HUSTLE WITH FREDDIE AND WIN LOTS OF MONEY. BE CAREFUL TO FOLLOW" +
		" HIS INSTRUCTIONS!",
		"\nWOW! YOU'VE NEVER BEEN SO RICH, NOR DID YOU THINK HUSTLING WAS SO " +
		"EASY!\n\n IT'S DAY 3 AND THINGS ARE GOING WELL BUT IT'S TIME FOR A " +
		"LITTLE INVESTMENT IN YOUR CAREER. YOU NEED TO PROVE TO FREDDIE THAT " +
		"IT WAS A GOOD ONE. \n",
		"\nFREDDIE IS VERY IMPRESSED WITH YOUR PROGRESS. YOU MAKE A GOOD TEAM. " +
		"\n\n IT'S DAY 4 AND ALASKA SLIM IS IN TOWN. PROVE TO ALL THAT YOU ARE " +
		"THE BEST BY BEATING HIM. HAVE YOU THE STAMINA TO SLUG IT OUT IN A " +
		"STRAIGHT POOL MARATHON?\n",
		"\nAFTER BEATING SLIM THERE CAN BE NO DOUBT ABOUT YOUR ABILITY, " +
		"BUT DON'T GET TOO COCKY JUST YET! \n\n IT'S DAY 5 AND THERE'S A NEW GIRL " +
		"IN TOWN SPLASHING ALOT OF CASH AROUND. COULD THIS BE YOUR LUCKY DAY?\n",
		"\nYOU ALMOST HAVE THE ENTRY FEE FOR THE COMPETITION, JUST ONE MORE " +
		"SUCKER IS ALL YOU NEED \n\n IT'S DAY 6 AND THERE'S A RICH ENGLISHMAN " +
		"IN THE POOL HALL. SEE IF YOU CAN MILK THE HIM FOR ALL HE'S WORTH.\n",
		"\nYOUR BUST UP WITH FREDDIE HAS LEFT YOU WITHOUT YOUR MENTOR BUT EVEN " +
		"STILL THE BOOKIES ARE MAKING YOU FAVOURITE TO WIN THE " +
		"TOURNAMENT. \n\n YOU'LL NEED ALL YOUR TALENT AND SKILL TO PROVE THEM " +
		"RIGHT. \n"
	};

	/**
	 * The first seven entries name career levels and the last four name pro tour levels; pro tour
	 * button i reads entry levelButtonsPerTable + i.
	 */
	public static final String[] levelNames = {
		"MEET YOUR MASTER",
		"IMPOSSIBLE DOUBLE",
		"CUE YOU",
		"24HR FACEOFF",
		"LADY OF THE CLOTH",
		"RICH ENGLISHMAN",
		"FINAL TOURNAMENT", 
		"9 BALL MANILA",
		"8 BALL NEW YORK",
		"8 BALL LONDON",
		"STRAIGHT CUP"
	};

	//array that records highest level reached for each game type 
	public static int[] unlockedLevels = new int[] {1,0};

	/**
	 * Slot picked in the replay menu when saving; saveReplay reads it, including after the
	 * overwrite confirmation is accepted.
	 */
	static private int savedReplaySlot = -1;

	/**
	 * Frame-time accumulator that wraps each 1000 units and drives the blinking of the splash
	 * prompt.
	 */
	public static int introTimer = 0;

	public PoolStarGame() 
	{
		instance2 = this;
	}

	/**
	 * Applies the chosen setup and enters play. Outside career mode it resets the game state and
	 * turns commentary off; in career mode the venue comes from GameState.levelIndex instead of
	 * venue 0. The tournament flag is cleared for every mode except career and survival.
	 * Difficulty is set before the venue loads, and CameraData.selectLevel is called with the
	 * table already chosen from gameSelectMenu, before GameApp.showState(2) switches the app over.
	 */
	public final void startGame()
	{
		int venue = 0;
		
		if( gameMode != MODE_CAREER )
		{
			GameState.resume();
			CameraData.commentaryEnabled = false;
		}
		else
			venue = GameState.levelIndex;
		
		if( gameMode != MODE_CAREER && gameMode != MODE_SURVIVAL )
			CameraData.tournamentActive = false;
			
		//initialise game difficulty
		setDifficulty();

		//load selected venue
		GameApp.tableScene.startLevel(venue);
		CameraData.selectLevel(CameraData.currentLevel);
		
		GameApp.showState(2);
	}

	/**
	 * Sets the target score and the AI cue level from the current mode. In a quick match against
	 * the computer the opponent's position in the player list sets the level: indexes 0-2 give 0,
	 * 3-6 give 1, 7-10 give 2 and 11 or more give 3, so an opponent at index 5 plays at level 1.
	 * Multiplayer fixes the level at 2, gameMode 3 forces table 1, and survival gives level 3 for
	 * turnMode 2 and level 0 otherwise.
	 */
	private final static void setDifficulty()
	{
		if( gameMode == MODE_QUICK_MATCH )
		{
			PoolGame.targetScore = 20;
			if( PoolGame.playMode == 0 )
			{
				//multiplayer
				GameState.cueLevel = 2;
			}
			else
			{
				//quick match: difficulty from the opponent's position in the player list
				int playerIndex = PlayerSelectScreen.indexOfPlayer(PoolGame.levelIndex);
				if( playerIndex < 3 )
					GameState.cueLevel = 0;
				else if( playerIndex < 7)
					GameState.cueLevel = 1;
				else if( playerIndex < 11)
					GameState.cueLevel = 2;
				else
					GameState.cueLevel = 3;
			}
		}

		// gameMode is set to 4 elsewhere in this class, not 3, so this branch is reached only if
		// other code sets 3.
		if( gameMode == 3 )
			CameraData.currentLevel = 1;

		if( gameMode == MODE_SURVIVAL )
		{
			// The early return leaves the level at 3 for this turn mode; any other survival mode
			// falls through to level 0.
			if( PoolGame.turnMode == 2 )
			{
				GameState.cueLevel = 3;
				return;
			}
			GameState.cueLevel = 0;
		}
	}
	
	/**
	 * Loads fonts and sprite sheets, sizes every screen and builds each menu. Most steps depend on
	 * earlier ones: the menu area needs the title and button heights, the volume and sound rows
	 * need their widgets' widths, and the menu order needs every item's label already set, so
	 * steps should not be reordered.
	 */
	public final void loadResources()
	{
		ImageSetLoader fontSet;
		
		fontSet = new ImageSetLoader("/display-small.is.anim", true, true);
		bodyFont = new BitmapFont(fontSet, "display-small");
		
		ImageSetLoader titleSet;
		// If the sheet has no "gamefont" group the title font falls back to the body font, so both
		// names then refer to one object and later settings apply to both.
		if( (titleSet = new ImageSetLoader("/gamefont.is.anim", true, true)).getGroup("gamefont") != null )
		{
			titleFont = new BitmapFont(titleSet, "gamefont");
			titleFont.padLeft = 0;
			titleFont.padTop = 0;
		}
		else
		{
			titleFont = bodyFont;
		}

		titleFont.spacing = 0;
		bodyFont.spacing = 0;
		
		// The small font is copied from the body font so its tighter spacing does not change the
		// body font.
		smallFont = new BitmapFont(bodyFont);
		smallFont.spacing = -2;

		menuBarsLoader = new ImageSetLoader("/menubars.is.anim", true, false);
		menuBar = menuBarsLoader.getGroup("bar");

		menuImages = new ImageSetLoader("/menu.is.anim", true, false);
		menuTitle = menuImages.getGroup("menu-title");
		buttons = menuImages.getGroup("button");
		buttonIcons = menuImages.getGroup("button-icon");
		stickImage = menuImages.getGroup("stick");
		leftTriangle = menuImages.getGroup("left-tri");
		rightTriangle = menuImages.getGroup("right-tri");
		leftArrow = new BallSprite(leftTriangle, 0);
		rightArrow = new BallSprite(rightTriangle, 0);

		// Gives the display a frame between loading the sprite sheets and loading the splash
		// image.
		GameMidlet.waitFrame();

		loadSplash("/slglogo.png");

		buttonHeight = buttons.getFrameHeight(0);

		// The menu area starts 2 pixels under the title image and runs to 4 pixels past the top of
		// the bottom button strip; every later screen copies this top and height.
		mainMenu.bounds.y = (short)(menuTitle.getFrameHeight(0) + 2);
		mainMenu.bounds.height = (short)(GameBase.screenHeight - mainMenu.bounds.y - buttonHeight + 4);
		menuTop = mainMenu.bounds.y;
		menuHeight = mainMenu.bounds.height;

		rulesScreen.bounds.y = helpScreen.bounds.y = controlsScreen.bounds.y = aboutInfoScreen.bounds.y = optionsMenu.bounds.y = helpMenu.bounds.y = menuTop;
		rulesScreen.bounds.height = helpScreen.bounds.height = controlsScreen.bounds.height = aboutInfoScreen.bounds.height = optionsMenu.bounds.height = helpMenu.bounds.height = menuHeight;
		gameSelectMenu.bounds.y = gameModeMenu.bounds.y = continueMenu.bounds.y = menuTop;
		gameSelectMenu.bounds.height = gameModeMenu.bounds.height = continueMenu.bounds.height = menuHeight;
		recordsMenu.bounds.y = replayMenu.bounds.y = replayDetailMenu.bounds.y = menuTop;
		recordsMenu.bounds.height = replayMenu.bounds.height = replayDetailMenu.bounds.height = menuHeight;
		dayIntroScreen.bounds.y = menuTop;
		dayIntroScreen.bounds.height = menuHeight;
		scorePanel.bounds.y = hiscoreMenu.bounds.y = menuTop;
		scorePanel.bounds.height = hiscoreMenu.bounds.height = menuHeight;
		survivalMenu.bounds.y = menuTop;
		survivalMenu.bounds.height = menuHeight;
		careerLevels.bounds.y = menuTop;
		careerLevels.bounds.height = menuHeight;
		proTourLevels.bounds.y = menuTop;
		proTourLevels.bounds.height = menuHeight;
		creditsScreen.bounds.y = menuTop;
		creditsScreen.bounds.height = menuHeight;
		// Centres the menu bar inside the bottom strip: the strip starts at screenHeight minus the
		// button height and the bar is offset by half the height difference.
		menuY = (short)(GameBase.screenHeight - buttons.getFrameHeight(0) + (buttons.getFrameHeight(0) - menuBar.getFrameHeight(0)) / 2);

		progress = new GameState();
		versusScreen = new PlayerSelectScreen();

		// A failure to build the tournament screen is printed and skipped, leaving gameplay null.
		try
		{
			gameplay = new TournamentScreen();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Array slots must be filled here before the labels below are assigned to their child
		// widgets.
		for( int i=0; i < replayFileCount; i++ )
		{
			replaySlots[i] = new ClippedView(true);
			replayDetailSlots[i] = new ClippedView(true);
		}
		
		for( int i=0; i < modes; i++ )
			hiscoreModeItems[i] = new ClippedView(true);
			
		for( int i=0; i < levelButtonsPerTable; i++ )
			singleLevelItems[i] = new ClippedView(true);

		for( int i=0; i < proLevelButtonsPerTable; i++ )
			proLevelItems[i] = new ClippedView(true);

		//hiscore table layout
		hiScoreText.layoutFlags = 3;
		hiScoreText.rowHeight = titleFont.getHeight();
		// Placeholder text that gives the title its initial layout; loadHiscoreTable replaces it
		// before the table is shown.
		hiScoreText.setText(titleFont, "HISCORES\nDUMMY");
		hiScoreText.show();
		scorePanel.addChild(hiScoreText, titleFont.getHeight() << 2);
		scorePanel.addChild(buttonRow, GameBase.screenHeight - buttonHeight + 4 - (titleFont.getHeight() << 2));
		hiScoreText.layoutFlags = rankText.layoutFlags = nameText.layoutFlags = scoreText.layoutFlags = 3;
		// These starting weights are replaced by measured text widths each time loadHiscoreTable
		// runs.
		buttonRow.addChild(rankText, GameBase.screenWidth / 2);
		buttonRow.addChild(scoreText, GameBase.screenWidth / 4);
		buttonRow.addChild(nameText, GameBase.screenWidth / 4);

		continueItem.child = new TextWidget(bodyFont, "CONTINUE");
		continueFromMenuItem.child = new TextWidget(bodyFont, "CONTINUE");
		restartItem.child = new TextWidget(bodyFont, "RESTART");
		startItem.child = new TextWidget(bodyFont, "START");
		recordsItem.child = new TextWidget(bodyFont, "RECORDS");
		optionsItem.child = new TextWidget(bodyFont, "OPTIONS");
		helpItem.child = new TextWidget(bodyFont, "HELP");
		quitItem.child = new TextWidget(bodyFont, "QUIT");
		gameModeItem.child = new TextWidget(titleFont, "GAME MODE");
		quickMatchItem.child = new TextWidget(bodyFont, "QUICK MATCH");
		careerItem.child = new TextWidget(bodyFont, "CAREER");
		proTourItem.child = new TextWidget(bodyFont, "PRO TOUR");
		survivalItem.child = new TextWidget(bodyFont, "SURVIVAL");
		multiplayerItem.child = new TextWidget(bodyFont, "MULTIPLAYER");
		gameSelectItem.child = new TextWidget(titleFont, "GAME SELECT");
		ukEightBallItem.child = new TextWidget(bodyFont, "8 BALL (UK)");
		usEightBallItem.child = new TextWidget(bodyFont, "8 BALL (USA)");
		nineBallItem.child = new TextWidget(bodyFont, "9 BALL");
		straightPoolItem.child = new TextWidget(bodyFont, "STRAIGHT POOL");
		killerPoolItem.child = new TextWidget(bodyFont, "KILLER POOL");
		survivalHeader.child = new TextWidget(bodyFont, "SURVIVAL");
		timeChallengeItem.child = new TextWidget(bodyFont, "TIME CHALLENGE");
		trickShotItem.child = new TextWidget(bodyFont, "TRICK SHOT");
		careerHeader.child = new TextWidget(titleFont, "CAREER");
		proTourHeader.child = new TextWidget(titleFont, "PRO TOUR");
		BitmapFont font = bodyFont;
		hiscoreItem.child = new TextWidget(font, "HISCORES");
		recordsHeader.child = new TextWidget(titleFont, "RECORDS");
		savedReplaysItem.child = new TextWidget(font, "SAVED REPLAYS");
		bestRunsItem.child = new TextWidget(font, "BEST RUNS");
		replaysItem.child = new TextWidget(font, "REPLAYS");
		bestRunsHeader.child = new TextWidget(font, "BEST RUNS");
		for( int i=0; i < replayFileCount; i++ )
		{
			replaySlots[i].child = new TextWidget(font, "EMPTY");
			// Placeholder labels; updateReplayInfo rewrites them on each visit to the best runs
			// menu.
			replayDetailSlots[i].child = new TextWidget(font, "" + i + ".REPLAY");
		}
		hiscoreHeader.child = new TextWidget(titleFont, "HISCORES");
		for( int i=0; i < modes; i++ )
			hiscoreModeItems[i].child = new TextWidget(bodyFont, modeName(i));
		optionsHeader.child = new TextWidget(titleFont, "OPTIONS");

		//volume row: left arrow, label, right arrow
		Widget volumeLabel = new TextWidget(bodyFont, " VOLUME ");
		LayoutGroup volumePanel;
		(volumePanel = new LayoutGroup(1)).addChild(leftArrow, leftArrow.bounds.width / 2);
		volumePanel.addChild(volumeLabel, leftArrow.bounds.width + volumeLabel.bounds.width / 2);
		volumePanel.addChild(rightArrow, leftArrow.bounds.width + volumeLabel.bounds.width + rightArrow.bounds.width / 2);
		volumePanel.bounds.width = (short)(leftArrow.bounds.width + volumeLabel.bounds.width + rightArrow.bounds.width);
		volumePanel.bounds.height = volumeLabel.bounds.height;
		volumePanel.show();
		volumeRow.child = volumePanel;

		//sound row: label and on/off icon
		soundLabel = new TextWidget(bodyFont, "SOUND ");
		// Icon frame 0 means sound on and frame 1 means off, the same mapping used everywhere the
		// icon is updated.
		soundIcon = new BallSprite(buttonIcons, soundOn ? 0 : 1);
		LayoutGroup soundPanel;
		(soundPanel = new LayoutGroup(1)).addChild(soundLabel, soundLabel.bounds.width / 2);
		soundPanel.addChild(soundIcon, soundLabel.bounds.width + soundIcon.bounds.width / 2);
		soundPanel.bounds.width = (short)(soundLabel.bounds.width + soundIcon.bounds.width);
		// The row takes the taller of the label and icon so neither is clipped.
		soundPanel.bounds.height = soundLabel.bounds.height > soundIcon.bounds.height ? soundLabel.bounds.height : soundIcon.bounds.height;
		soundPanel.show();
		soundRow.child = soundPanel;

		helpHeader.child = new TextWidget(titleFont, "HELP");
		controlsItem.child = new TextWidget(bodyFont, "CONTROLS");
		aboutItem.child = new TextWidget(bodyFont, "ABOUT");
		controlsScreen.menu.layoutFlags = 1;
		dayIntroScreen.menu.layoutFlags = 1;
		helpScreen.menu.layoutFlags = 1;
		rulesScreen.menu.layoutFlags = 1;
		howToPlayItem.child = new TextWidget(bodyFont, "HOW TO PLAY");
		gameRulesItem.child = new TextWidget(bodyFont, "GAME RULES");
		creditsItem.child = new TextWidget(bodyFont, "CREDITS");
		creditsScreen.layoutFlags = 1;
		aboutInfoScreen.menu.layoutFlags = 1;

		// The order items are added is the order they are drawn and focused.
		mainMenu.addItem(startItem);
		mainMenu.addItem(recordsItem);
		mainMenu.addItem(optionsItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(aboutItem);
		mainMenu.addItem(quitItem);

		// A non-selectable header goes first in each submenu; drawItemPanel draws a header bar
		// only for an unselectable item at index 0.
		gameModeMenu.addItem(gameModeItem);
		gameModeMenu.addItem(quickMatchItem);
		gameModeMenu.addItem(careerItem);
		gameModeMenu.addItem(proTourItem);
		gameModeMenu.addItem(survivalItem);
		gameModeMenu.addItem(multiplayerItem);

		continueMenu.addItem(continueItem);
		continueMenu.addItem(continueFromMenuItem);
		continueMenu.addItem(restartItem);

		gameSelectMenu.addItem(gameSelectItem);
		// The display order here differs from the order of the table numbers set in transitionTo;
		// each item maps to its table by identity, not by position.
		gameSelectMenu.addItem(usEightBallItem);
		gameSelectMenu.addItem(nineBallItem);
		gameSelectMenu.addItem(ukEightBallItem);
		gameSelectMenu.addItem(straightPoolItem);
		gameSelectMenu.addItem(killerPoolItem);

		survivalMenu.addItem(survivalHeader);
		survivalMenu.addItem(timeChallengeItem);
		survivalMenu.addItem(trickShotItem);

		careerLevels.addItem(careerHeader);
		for( int i=0; i < levelButtonsPerTable; i++ )
			careerLevels.addItem(singleLevelItems[i]);

		proTourLevels.addItem(proTourHeader);
		for( int i=0; i < proLevelButtonsPerTable; i++ )
			proTourLevels.addItem(proLevelItems[i]);

		recordsMenu.addItem(recordsHeader);
		recordsMenu.addItem(hiscoreItem);
		recordsMenu.addItem(bestRunsItem);
		recordsMenu.addItem(savedReplaysItem);

		replayMenu.addItem(replaysItem);
		replayDetailMenu.addItem(bestRunsHeader);
		for( int i=0; i < replayFileCount; i++ )
		{
			replayMenu.addItem(replaySlots[i]);
			replayDetailMenu.addItem(replayDetailSlots[i]);
		}

		hiscoreMenu.addItem(hiscoreHeader);
		for( int i=0; i < modes; i++ )
			hiscoreMenu.addItem(hiscoreModeItems[i]);

		optionsMenu.addItem(optionsHeader);
		optionsMenu.addItem(soundRow);
		optionsMenu.addItem(volumeRow);

		helpMenu.addItem(helpHeader);
		helpMenu.addItem(controlsItem);
		helpMenu.addItem(howToPlayItem);
		helpMenu.addItem(gameRulesItem);
		helpMenu.addItem(creditsItem);
	}

	/**
	 * While saving a replay at the end of a game, backing out of the replay menu runs action 20,
	 * which clears the exiting flag and returns to play instead of popping the screen.
	 */
	public final boolean popScreen()
	{
		if( exiting && currentScreen == replayMenu )
		{
			handleAction(20);
			return true;
		}

		return super.popScreen();
	}

	/**
	 * Copies saved replay names into the slot labels in order and marks slots beyond the list
	 * "EMPTY"; if no name list comes back the labels keep their previous text. The header reads
	 * "SAVE REPLAY" while exiting after a game and "REPLAYS" otherwise.
	 */
	private static final void updateReplaySlots()
	{
		int slot, i;
		String[] fileNames = GameApp.loadReplayNames();
		TextWidget text;
		
		if( fileNames != null )
		{
			for( i=0, slot=0; i < replaySlots.length; i++, slot++ )
			{
				text = (TextWidget)replaySlots[i].child;
				if( slot < fileNames.length )
					text.setText(fileNames[slot]);
				else
					text.setText("EMPTY");
			}
		}
		
		text = (TextWidget)replaysItem.child;
		if( exiting )
			text.setText("SAVE REPLAY");
		else
			text.setText("REPLAYS");
	}

	/**
	 * Builds each best-run label as "VS name : score" from hiscore table 2; rows with a score of 0
	 * or less show "EMPTY", which transitionTo treats as nothing to play.
	 */
	private static final void updateReplayInfo()
	{
		TextWidget text;
		int score;
		
		for( int i=0; i < replayDetailCount; i++ )
		{
			text = (TextWidget)replayDetailSlots[i].child;
			if( (score = GameApp.hiScores.getScore(2, i)) > 0 )
			{
				text.setText(
					"VS " + 
					GameApp.hiScores.getName(2, i) + " : " +
					score);
			}
			else
				text.setText("EMPTY");
		}
	}

	/**
	 * Loads replay file slot into venue 0 and starts playback when the load succeeds. The opponent
	 * name is the label text before the first colon, with a leading "VS " dropped: "VS AB : 40"
	 * has its colon at index 6, so substring(3, 6) gives "AB " with its trailing space. A label
	 * with no colon, such as a "TIME" or "TRICK" name, is used whole.
	 */
	private static final void startReplay(int slot, String fileName)
	{
		boolean loaded;
		String oppoName;
		int i;

		// gameMode 4 is not one of the MODE_ constants; startGame and setDifficulty treat it like
		// a non-career mode.
		gameMode = 4;
		PoolGame.turnMode = 0;

		//load venue for this replay
		GameApp.tableScene.startLevel(0);
		CameraData.selectLevel(0);

		loaded = GameApp.loadReplay(slot);
		
		if( (i = fileName.indexOf(":")) == -1 )
			i = fileName.length();
		oppoName = fileName.substring(fileName.startsWith("VS") ? 3 : 0, i);

		//play selected replay
		CameraData.playerLabels[0] = "VINNY";
		// Label widths are measured once here with the small font so the play screen does not have
		// to measure them each frame.
		CameraData.labelWidths[0] = smallFont.measureWidth(CameraData.playerLabels[0]);
		CameraData.playerLabels[1] = oppoName;
		CameraData.labelWidths[1] = smallFont.measureWidth(CameraData.playerLabels[1]);
		
		//start replay playback
		if( loaded )
		{
			// The app switches state before playback begins at position 0; on a failed load
			// nothing past the labels changes.
			GameApp.showState(2);
			PoolGame.shotPoints = 0;
			CameraData.playReplayAt(0);
		}
	}

	/**
	 * Saves the current replay into the slot picked in the replay menu under a generated name and
	 * reports the outcome in a message. Match replays are named after the opponent and the shot
	 * points, and get a "VS " prefix when player 0 is current and the replay holds at least four
	 * entries; turnMode 3 gives "TRICK n" and other modes "TIME n", where n is the current table.
	 */
	private final void saveReplay()
	{
		int status;
		int replaySlot = savedReplaySlot;
		
		String autoName;
		if( PoolGame.turnMode == 0 )
		{
			autoName = PlayerSelectScreen.shortNames[PoolGame.levelIndex] + " : " + PoolGame.shotPoints;
			if( PoolGame.currentPlayer == 0 &&
				CameraData.currentReplay.size() >= 4 )
			{
				autoName = "VS " + autoName;
			}
		}
		else if( PoolGame.turnMode == 3 )
			autoName = "TRICK " + CameraData.currentLevel;
		else
			autoName = "TIME " + CameraData.currentLevel;
			
		// A status of 1 is reported as a failure; any other status is reported as success.
		if( (status = GameApp.saveReplay(autoName, replaySlot)) == 1 )
		{
			startMessage("SAVE REPLAY\n\nFAILED TO SAVE REPLAY!", 20, -1, true);
			return;
		}
		startMessage("SAVE REPLAY\n\nREPLAY '" + autoName + "' SAVED SUCCESSFULLY.", 20, -1, true);
	}
	
	/**
	 * Locks each career button whose index is above the highest unlocked level. Starting from
	 * unlockedLevels of {1, 0}, the career entry is 0, so only button 0 is open; reaching 3 opens
	 * buttons 0 to 3. New label widgets are created on each call so the text matches the lock
	 * state.
	 */
	private static final void updateCareerButtons()
	{
		for( int i=0; i < levelButtonsPerTable; i++ )
		{
			if( unlockedLevels[GAME_CAREER] < i )
			{
				singleLevelItems[i].locked = true;
				singleLevelItems[i].child = new TextWidget(bodyFont, "LOCKED");
			}
			else
			{
				singleLevelItems[i].locked = false;
				singleLevelItems[i].child = new TextWidget(bodyFont, levelNames[i]);
			}
		}
	}

	/**
	 * Pro tour button i opens once career progress reaches levelButtonsPerTable + i, so progress 7
	 * opens the first button and 10 opens all four.
	 */
	private static final void refreshProTourButtons()
	{
		for( int i=0; i < proLevelButtonsPerTable; i++ )
		{
			if( unlockedLevels[GAME_CAREER] < (levelButtonsPerTable + i) )
			{
				proLevelItems[i].locked = true;
				proLevelItems[i].child = new TextWidget(bodyFont, "LOCKED");
			}
			else
			{
				proLevelItems[i].locked = false;
				proLevelItems[i].child = new TextWidget(bodyFont, levelNames[levelButtonsPerTable + i]);
			}
		}
	}

	//handle action caused by gui element being selected
	public final void transitionTo(Screen screen, ClippedView item)
	{
		TextWidget text;
		int i;
		
		if( state != 1 && GameApp.state == 1 )
			return;

		if( screen == mainMenu )
		{
			if( item == startItem )
				setNextScreen(gameModeMenu);
			// The confirm and cancel codes 2 and 3 match cases in handleAction: 2 quits and 3 does
			// nothing.
			if( item == quitItem )
				startMessage("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
		}

		if( screen == gameModeMenu )
		{
			if( item == quickMatchItem )
			{
				PoolGame.playMode = 1;
				gameMode = MODE_QUICK_MATCH;
				gameType = GAME_QUICK_MATCH;
				
				// A stored game of the same type sends the player to the continue menu first;
				// otherwise setup moves straight on.
				if( GameApp.hasSave(GAME_QUICK_MATCH) )
					setNextScreen(continueMenu);
				else
					setNextScreen(gameSelectMenu);
			}
			
			if( item == multiplayerItem )
			{
				PoolGame.playMode = 0;
				gameMode = MODE_QUICK_MATCH;
				gameType = GAME_MATCH;

				// Multiplayer clears the opponent index so a name left over from a previous quick
				// match is not used.
				PoolGame.levelIndex = 0;
				
				if( GameApp.hasSave(gameType) )
					setNextScreen(continueMenu);
				else
					setNextScreen(gameSelectMenu);
			}
			if( item == careerItem )
			{
				gameMode = MODE_CAREER;
				gameType = GAME_CAREER;
				
				if( GameApp.hasSave(GAME_CAREER) )
					setNextScreen(continueMenu);
				else
				{
					// A new career or pro tour run clears earlier progress before the level list
					// is shown.
					GameState.resetProgress();
					setNextScreen(careerLevels);
				}
			}
			if( item == proTourItem )
			{
				// The pro tour opens only once career progress reaches 7, the number of career
				// buttons.
				if( unlockedLevels[GAME_CAREER] >= levelButtonsPerTable )
				{
					gameMode = MODE_CAREER;
					gameType = GAME_PRO_TOUR;
					
					if( GameApp.hasSave(GAME_PRO_TOUR) )
						setNextScreen(continueMenu);
					else
					{
						GameState.resetProgress();
						setNextScreen(proTourLevels);
					}
				}
				else
					startMessage("YOU MUST COMPLETE CAREER MODE TO UNLOCK THE PRO TOUR", -1, -1, false);
			}
			if( item == survivalItem )
			{
				gameMode = MODE_SURVIVAL;
				gameType = GAME_SURVIVAL;

				if( GameApp.hasSave(GAME_SURVIVAL) )
					setNextScreen(continueMenu);
				else
					setNextScreen(survivalMenu);
			}
		}

		if( screen == gameSelectMenu )
		{
			// Each game item sets turn mode 0 and a table number; choosing the header leaves the
			// previous table in place but still goes on below.
			if( item == ukEightBallItem )
			{
				PoolGame.turnMode = 0;
				CameraData.currentLevel = 0;
			}
			else if( item == usEightBallItem )
			{
				PoolGame.turnMode = 0;
				CameraData.currentLevel = 1;
			}
			else if( item == nineBallItem )
			{
				PoolGame.turnMode = 0;
				CameraData.currentLevel = 2;
			}
			else if( item == straightPoolItem )
			{
				PoolGame.turnMode = 0;
				CameraData.currentLevel = 3;
			}
			else if( item == killerPoolItem )
			{
				PoolGame.turnMode = 0;
				CameraData.currentLevel = 4;
			}
			
			// Against the computer the opponent picker comes next; multiplayer starts at once.
			if( PoolGame.playMode == 1 )
				setNextScreen(versusScreen);
			else
				startGame();
		}

		if( screen == survivalMenu )
		{
			if( item == timeChallengeItem )
			{
				PoolGame.playMode = 1;
				gameMode = MODE_SURVIVAL;
				PoolGame.turnMode = 2;
				CameraData.currentLevel = 1;
			}
			if( item == trickShotItem )
			{
				PoolGame.playMode = 1;
				gameMode = MODE_SURVIVAL;
				PoolGame.turnMode = 3;
				CameraData.currentLevel = 1;
			}
			// Survival always resets the tournament board and opens it, even if the header was
			// chosen and no mode was set.
			TournamentScreen.reset();
			setNextScreen(gameplay);
		}

		if( screen == continueMenu )
		{
			if( item == continueFromMenuItem )
			{
				// Career progress is cleared before the save is loaded so nothing from the earlier
				// run mixes in.
				if( gameMode == MODE_CAREER )
					GameState.resetProgress();

				GameApp.loadSave(gameType);
				
				if( gameMode == MODE_CAREER )
				{
					// Resumes where the save left off: inside a venue the character state decides
					// between the play state and the venue state; in an active tournament a
					// finished match returns to the board; otherwise the player goes back to the
					// matching level list.
					if( VenueScreen.levelLoaded )
					{
						if( VenueScreen.characterStates[0] == 4 )
							GameApp.showState(2);
						else
							GameApp.showState(3);
					}
					//return to a single-player tournament
					else if( TournamentScreen.active )
					{
						if( PoolGame.gameOver )
							setNextScreen(gameplay);
						else
							GameApp.showState(2);
					}
					//return to the level list
					else
					{
						if( gameType == GAME_PRO_TOUR )
							setNextScreen(proTourLevels);
						else
							setNextScreen(careerLevels);
					}
				}
				else if( CameraData.isPlaying() )
				{
					// For a saved non-career game still playing, a trick shot mode first shows its
					// demo, then difficulty is set again because it is not part of the save.
					if( PoolGame.turnMode == 3 )
						CameraData.showDemo();
					setDifficulty();
					
					GameApp.showState(2);
				}
			}
			else if( item == restartItem )
				startMessage("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", 4, 3, true);
		}

		if( screen == careerLevels )
		{
			for( i=0; i < levelButtonsPerTable; i++ )
			{
				// Locked buttons are ignored; an unlocked one stores its level index and asks
				// GameState to move on to that level.
				if( item == singleLevelItems[i] && !singleLevelItems[i].locked )
				{
					GameState.levelIndex = i;
					GameState.advanceLevel();
				}
			}
		}
		if( screen == proTourLevels )
		{
			for( i=0; i < proLevelButtonsPerTable; i++ )
			{
				if( item == proLevelItems[i] && !proLevelItems[i].locked )
				{
					// Pro tour levels come after the career levels, so button i plays level
					// levelButtonsPerTable + i.
					GameState.levelIndex = levelButtonsPerTable + i;
					GameState.advanceLevel();
				}
			}
		}

		if( screen == replayMenu )
		{
			for( i=0; i < replayFileCount; i++ )
			{
				if( item == replaySlots[i] )
				{
					boolean emptySlot;
					text = (TextWidget)replaySlots[i].child;
					String emptyText = "EMPTY";
					// Any label that begins with "EMPTY", in any letter case, counts as an empty
					// slot.
					emptySlot = text.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
					
					// After a game the replay menu saves into the chosen slot, asking before it
					// replaces an existing replay (action 21 saves); otherwise it plays the chosen
					// file.
					if( exiting )
					{
						savedReplaySlot = i;
						if( emptySlot )
							saveReplay();
						else
							startMessage("SAVE REPLAY\n\nARE YOU SURE YOU WANT TO REPLACE THE EXISTING REPLAY '" + text.text + "' ?", 21, 22, true);
					}
					else
					{
						if( !emptySlot )
							startReplay(i, text.text);
					}
				}
			}
		}
		
		if( screen == replayDetailMenu )
		{
			for( i=0; i < replayDetailCount; i++ )
			{
				if( item == replayDetailSlots[i] )
				{
					text = (TextWidget)replayDetailSlots[i].child;
					String emptyText = "EMPTY";
					// Best-run replays are stored after the regular file slots, so detail row i
					// loads slot i + replayFileCount.
					if( !text.text.regionMatches(true, 0, emptyText, 0, emptyText.length()) )
						startReplay(i + replayFileCount, text.text);
				}
			}
		}

		if( screen == hiscoreMenu )
		{
			for( i=0; i < modes; i++ )
			{
				if( item == hiscoreModeItems[i] )
				{
					loadHiscoreTable(i);
					setNextScreen(scorePanel);
				}
			}
		}

		if( screen == optionsMenu && item == soundRow )
		{
			// Toggling sound updates the icon frame, tells SoundManager, and requests track 0 on
			// channel 0.
			soundOn = !soundOn;

			soundIcon.index = soundOn ? 0 : 1;
			SoundManager.setEnabled(soundOn);
			SoundManager.request(0, 0, true, 0);
		}
	}

	/**
	 * Scrolls a text screen with key bits 1 and 8 and keeps its scroll bar in step; text that fits
	 * on screen is left alone. The step is scaled first by the screen's vertical scale and then by
	 * the frame time, so the speed in pixels per second stays the same across devices and frame
	 * rates.
	 */
	private static void scrollText(ScrollScreen screen)
	{
		//scroll only when the text is taller than the screen
		if( screen.menu.viewport.height > screen.bounds.height )
		{
			// 16.16 fixed-point multiplies: scroll speed scaled to the screen, then by frame time
			int speed = ((0x800000 ^ GameBase.scaleY) & 0x8000000) != 0 ? -(int)(-0x800000L * GameBase.scaleY >> 16) : (int)(0x800000L * GameBase.scaleY >> 16);
			int d = ((GameMidlet.frameTimeFixed ^ speed) & 0x8000000) != 0 ? -(int)((long)-GameMidlet.frameTimeFixed * speed >> 16) : (int)((long)GameMidlet.frameTimeFixed * speed >> 16);

			if( (GameBase.keyMask & 1) != 0 )
				screen.menu.scroll(d);
			else if( (GameBase.keyMask & 8) != 0 )
				screen.menu.scroll(-d);

			screen.scrollBar.setOffset(-screen.menu.scrollY);
		}
	}

	/**
	 * Fills the hiscore screen for one category: a two-line title, then rank, score and name
	 * columns of five rows. Row height is one and a half font heights, and the column widths are
	 * the measured widths of "88", "888888" and "ABCDEFGHIJK", so a rank, a six-character score
	 * and an eleven-character name each fit. Each score is shown with a leading "$" and
	 * formatScore's short form.
	 */
	private static void loadHiscoreTable(int type)
	{
		rankText.rowHeight = nameText.rowHeight = scoreText.rowHeight = bodyFont.getHeight() * 3/2;

		buttonRow.setWeight(0, bodyFont.measureWidth("88"));
		buttonRow.setWeight(1, bodyFont.measureWidth("888888"));
		buttonRow.setWeight(2, bodyFont.measureWidth("ABCDEFGHIJK"));

		// Every text block is cleared first; otherwise setText would add to the text from the
		// previous table.
		rankText.clear();
		nameText.clear();
		scoreText.clear();
		hiScoreText.clear();

		hiScoreText.setText(titleFont, "\n" + modeName(type) + "\nHISCORES");
		hiScoreText.show();
		
		statsRow.show();
		String names = "";
		String scores = "";

		for( int i=0; i < hiScoreRows; i++ )
		{
			names += GameApp.hiScores.getName(type, i) + "\n";
			scores += "$" + formatScore(GameApp.hiScores.getScore(type, i)) + "\n";
		}

		rankText.setText(bodyFont, "1\n2\n3\n4\n5");
		scoreText.setText(bodyFont, scores);
		nameText.setText(bodyFont, names);

		rankText.show();
		nameText.show();
		scoreText.show();
		
		scorePanel.show();
	}


	/**
	 * Any value other than 0 is named "TRICK SHOT".
	 */
	private static String modeName(int mode)
	{
		if( mode == 0 )
			return "TIME CHALLENGE";
		else 
			return "TRICK SHOT";
	}
	
	/**
	 * Clears the exiting flag before changing screen so enterScreen lays out the main menu for
	 * normal use rather than for an end-of-game visit.
	 */
	public final void showMainMenu()
	{
		ScreenManager.exiting = false;

		super.changeScreen(mainMenu);
		backgroundColor = 0xFF272841;

		//play intro song
		if( soundOn && SoundManager.currentIndex[0] != 0 )
			SoundManager.request(0, 0, true, 0);
	}

	/**
	 * Shortens a score: 1,234,567 gives units 1 and r 234, so "1.2M "; 250,000 gives r 250, so
	 * "250K ". Otherwise groups are joined with commas: 100,500 has r equal to 100, which is not
	 * above 100, so it becomes "100," plus the last group run through formatInt with width 3 and
	 * fill '0'. Scores under 1000 print plain.
	 */
	public static String formatScore(int s)
	{
		String text = "";
		int r;
		
		r = (s / 1000) % 1000;
		int units;
		if( (units = s / 1000000) > 0 )
		{
			text = units + (r > 99 ? "." + (r/100) : "") + "M ";
		}
		else if( r > 100 )
			text = r + "K ";
		else
		{
			r = s % 1000;
			units = (s / 1000) % 1000;
			int millions = s / 1000000;

			// When a higher group exists the lower group goes through formatInt with width 3 and
			// fill '0'; on its own it prints as it is.
			text += (units + millions > 0 ?
				GameMidlet.formatInt(r, 3, '0') :
				"" + r);
			if( units + millions > 0 )
				text = 
				(millions>0 ? GameMidlet.formatInt(units, 3, '0') : "" + units) +
				"," +
				text;

			if( millions > 0 )
				text = millions + "," + text;
		}

		return text;
	}

	/**
	 * Raises the stored progress for one index only when value is higher and reports whether it
	 * changed; an equal or lower value leaves the record alone.
	 */
	public static boolean updateRecord(int index, int value)
	{
		if( unlockedLevels[index] < value )
		{
			unlockedLevels[index] = value;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Prepares a screen each time it becomes current: refreshes labels and text blocks and sets
	 * inputFlags, whose bit 1 shows BACK and bit 2 shows OK or SELECT in paint. Later checks
	 * override earlier ones, so for the help text screens the last assignment decides the flags.
	 */
	public final void enterScreen(Screen screen)
	{
		TextWidget text;

		if( screen == continueMenu )
		{
			text = (TextWidget)continueItem.child;
			String str = "UNKNOWN";

			// A gameType with no match, such as GAME_NONE, leaves the label "UNKNOWN".
			if( gameType == GAME_PRO_TOUR )
				str =  "PRO TOUR";
			else if( gameType == GAME_CAREER )
				str = "CAREER";
			else if( gameType == GAME_QUICK_MATCH )
				str = "QUICK MATCH";
			else if( gameType == GAME_MATCH )
				str = "MULTIPLAYER";
			else if( gameType == GAME_SURVIVAL )
				str = "SURVIVAL";

			text.setText(str);
		}

		//reset highlighted items in menu screens
		if( screen instanceof ItemPanel )
		{
			ItemPanel panel = (ItemPanel)screen;
			// Setting the index to -1 before focusNext makes focus search forward from before the
			// first item each time a panel is entered, instead of staying on the last item chosen.
			panel.focusIndex = -1;
			panel.focusNext();

			if( panel == mainMenu )
				inputFlags = 2;
			else
				inputFlags = 3;
		}
		
		// When exiting, scroll and text screens show only an OK key with no BACK.
		if( screen instanceof ScrollScreen || screen instanceof FlowLayout )
			inputFlags = exiting ? 2 : 1;

		if( screen == aboutInfoScreen || screen == controlsScreen || screen == rulesScreen || screen == helpScreen )
			inputFlags = 1;
			
		if( screen == creditsScreen )
		{
			// The credits take no keys during the completion run and show BACK otherwise.
			inputFlags = exiting ? 0 : 1;

			//rebuild credits text
			creditsScreen.clear();
			creditsScreen.setText(titleFont, "\n\n\n\n\n\n\n\n\n\n\n");
			creditsScreen.setText(bodyFont, "***\n\n");
			creditsScreen.setText(titleFont, "POOL STAR");
			creditsScreen.setText(bodyFont, "\n\n***\n\n\n");
			creditsScreen.setText(bodyFont, "DEVELOPED BY\nNORTHWIND STUDIO");
			creditsScreen.setText(bodyFont, "\n\n\n***\n\n\n\n");
			if( exiting )
				creditsScreen.setText(bodyFont, "NICE WORK: YOU HAVE COMPLETED POOL STAR!\n\n\n\n\n");
			creditsScreen.setText(titleFont, "CREDITS\n\n\n\n");
			creditsScreen.setText(bodyFont, "CODING\n\n");
			creditsScreen.setText(titleFont, "TOM ASHFORD\nDAN CARVER\n\n\n\n");
			creditsScreen.setText(bodyFont, "ART\n\n");
			creditsScreen.setText(titleFont, "SAM PRESTON\n\n\n\n");
			creditsScreen.setText(bodyFont, "PRODUCER\n\n");
			creditsScreen.setText(titleFont, "RAJ MERCER\n\n\n\n");
			creditsScreen.setText(bodyFont, "SCRIPT\n\n");
			creditsScreen.setText(titleFont, "DAN CARVER\n\n\n\n");
			creditsScreen.setText(bodyFont, "QUALITY ASSURANCE\n\n");
			creditsScreen.setText(titleFont, "LEE FARRAND\nJIM 'JONESY' JONAS\n");
			creditsScreen.setText(bodyFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		}
		if( screen == aboutInfoScreen )
		{
			aboutInfoScreen.menu.clear();
			aboutInfoScreen.menu.setText(titleFont, "\nABOUT\n");
			// The version comes from the MIDlet-Version property in the application descriptor.
			String versionString = "\nPOOL STAR\nV" + GameMidlet.instance.getAppProperty("MIDlet-Version" ) + "\n\n\n"; 
			aboutInfoScreen.menu.setText(bodyFont, versionString);
			aboutInfoScreen.menu.setText(bodyFont, "PUBLISHED BY BLUEPEAK PUBLISHING LTD.\n\nCOPYRIGHT (C) 2007 BLUEPEAK PUBLISHING LTD.\n\nDEVELOPED BY NORTHWIND STUDIO LTD.\n\n\n");
			aboutInfoScreen.menu.setText(bodyFont, "WWW.NORTHWINDSTUDIO.EXAMPLE\n\nWWW.BLUEPEAKPUBLISHING.EXAMPLE\n\n");
		}

		if( screen == controlsScreen )
		{
			controlsScreen.menu.clear();
			controlsScreen.menu.setText(titleFont, "\nCONTROLS\n");
			controlsScreen.menu.setText(bodyFont, "\n\nSIDE VIEW MODE\n=========\n\n" +
				"NEXT CAMERA LEFT:\nLEFT OR 4\n\n" +
				"NEXT CAMERA RIGHT:\nRIGHT OR 6\n\n" +
				"TOP DOWN CAMERA:\nUP OR 2\n\n" +
				"BEST CAMERA:\nDOWN OR 8\n\n" +
				"SWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\n" +
				"GAME MENU:\nRIGHT SOFT KEY\n\n\n" +
				"TOP DOWN VIEW MODE\n===============\n\n" +
				"SCROLL TABLE UP:\nLEFT OR 4\n\n" +
				"SCROLL TABLE DOWN:\nRIGHT OR 6\n\n" +
				"SWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\n" +
				"SWITCH TO SIDE VIEW:\nDOWN OR 8\n\n" +
				"GAME MENU:\nRIGHT SOFT KEY\n \n\n");

			controlsScreen.menu.setText(bodyFont, "\n\nAIM/SPIN/POWER MODES\n================\n\n" +
				"SWITCH TO VIEW MODE:\nLEFT SOFT KEY\n\n" +
				"NEXT MODE:\nFIRE OR 5\n\n" +
				"PREVIOUS MODE:\nRIGHT SOFT KEY\n\n" +
				"AIM MODE\n======\n\n" +
				"AIM CUE RIGHT:\nRIGHT OR 6\n\n" +
				"AIM CUE LEFT:\nLEFT OR 4\n\n" +
				"INCREASE AIMING SPEED:\nUP OR 2\n\n" +
				"DECREASE AIMING SPEED:\nDOWN OR 8\n\n" +
				"SPIN MODE\n=======\n\n" +
				"CHANGE SPIN:\nNAVIGATION KEYS OR 2, 4, 6, AND 8\n\n" +
				"POWER MODE\n=========\n\n" +
				"INCREASE POWER:\nUP OR 2\n\n" +
				"DECREASE POWER:\nDOWN OR 8\n\n" +
				"TAKE SHOT:\nFIRE OR 5\n \n\n");

			controlsScreen.menu.setText(bodyFont, "\n\nVENUE CONTROLS\n==============\n\n" +
				"MOVE VINNY:\nJOYSTICK OR 2, 4, 6, 8\n\n" +
				"INTERACT WITH OBJECT OR PERSON:\nWALK UP TO OBJECT AND PRESS 5 OR FIRE\n\n" +
				"GAME MENU:\nRIGHT SOFT KEY\n\n \n\n");
		}
		if( screen == helpScreen )
		{
			helpScreen.menu.clear();
			helpScreen.menu.setText(titleFont, "\nHOW TO PLAY\n\n");
			helpScreen.menu.setText(bodyFont, "QUICK MATCH\n===========\n\nJUST GOT TIME FOR ONE QUICK GAME? " +
			"PLAY A QUICK MATCH AGAINST ANY PLAYER YOU'VE UNLOCKED. BEATING PLAYERS HERE OR IN THE CAREER MODE " +
			"UNLOCKS NEW OPPONENTS.\n\n");
			helpScreen.menu.setText(bodyFont, "CAREER MODE\n===========\n\nTAKE THE ROLE OF VINNY AND RELIVE HIS METEORIC RISE TO FAME. " +
			"WORK YOUR WAY THROUGH A SERIES OF TESTS, TAKING ON THE LOCALS AND GAINING RESPECT UNTIL YOU ARE " +
			"READY TO BECOME THE NEXT POOL STAR.\n\n");
			helpScreen.menu.setText(bodyFont, "SURVIVAL\n========\n\nSURVIVAL MODE WILL PUSH YOUR TIME CHALLENGE AND TRICK SHOT SKILLS TO THEIR LIMITS. " +
			"YOU MUST COMPLETE ALL THE CHALLENGES IN ORDER AND FAILURE AT ANY POINT IS GAME OVER.\n\n");
			helpScreen.menu.setText(bodyFont, "MULTIPLAYER\n===========\n\nTAKE ON YOUR FRIENDS (OR ENEMIES) IN A HEAD TO HEAD POOL MATCH. " +
			"SIMPLY PASS THE PHONE BETWEEN TURNS.\n\n");
		}
		if( screen == rulesScreen )
		{
			rulesScreen.menu.clear();
			rulesScreen.menu.setText(titleFont, "\nGAME RULES\n\n");
			rulesScreen.menu.setText(bodyFont, "COMMON RULES\n========\n\nIN ALL GAMES, EXCEPT UK 8 BALL AND KILLER, WITH EACH SHOT YOU MUST EITHER POT A BALL OR CAUSE A BALL TO HIT A CUSHION/RAIL AFTER THE CUE STRIKES AN OBJECT BALL. \n\n");
			rulesScreen.menu.setText(bodyFont, "9 BALL POOL\n========\n\nIN 9 BALL YOU MAY ONLY STRIKE THE LOWEST NUMBERED BALL ON THE TABLE, BUT YOU CAN POT ANY BALL YOU LIKE. IF YOU POT A BALL, YOUR GO CONTINUES. IF YOU POT THE 9 BALL, BE IT DIRECTLY OR THROUGH A PLANT, YOU WIN THE GAME!\nFOULS INCLUDE POTTING THE CUE BALL, STRIKING A BALL OUT OF SEQUENCE. FOULING AND POTTING THE 9 BALL RESULTS IN LOSS OF GAME.\nIF YOU FOUL YOUR OPPONENT RECEIVES BALL IN HAND\n\n");
			rulesScreen.menu.setText(bodyFont, "8 BALL POOL - US STYLE\n========\n\n8 BALL BEGINS WITH THE TABLE OPEN. WHOEVER POTS A BALL FIRST DECIDES WHICH PLAYER NEEDS TO POT ALL THE STRIPES OR SPOTS. ONCE ALL YOUR REGULAR BALLS HAVE BEEN POTTED YOU MAY POT THE 8 BALL (BLACK). \nFOULS INCLUDE STRIKING YOUR OPPONENTS BALLS AND POTTING THE CUE BALL. POTTING THE 8 BALL OUT OF SEQUENCE OR FOULING WHILST POTTING THE 8 BALL RESULT IN LOSS OF GAME.\nIF YOU FOUL YOUR OPPONENT RECEIVES BALL IN HAND\n\n");
			rulesScreen.menu.setText(bodyFont, "8 BALL POOL - UK STYLE\n========\n\n8 BALL BEGINS WITH THE TABLE OPEN. WHOEVER POTS A BALL FIRST DECIDES WHICH PLAYER NEEDS TO POT ALL THE REDS OR YELLOWS. ONCE ALL YOUR REGULAR BALLS HAVE BEEN POTTED YOU MAY POT THE 8 BALL (BLACK). \nFOULS INCLUDE STRIKING YOUR OPPONENTS BALLS AND POTTING THE CUE BALL OR POTTING YOUR OPPONENTS BALLS. POTTING THE 8 BALL OUT OF SEQUENCE OR FOULING WHILST POTTING THE 8 BALL RESULT IN LOSS OF GAME.\nIF YOU FOUL YOUR OPPONENT RECEIVES 2 SHOTS WHICH DO NOT CARRY\n\n");
			rulesScreen.menu.setText(bodyFont, "STRAIGHT POOL\n========\n\nIN STRAIGHT POOL THE OBJECTIVE IS SIMPLE, POT A CERTAIN NUMBER OF BALLS BEFORE YOUR OPPONENT. WITH EACH POT YOU MUST NOMINATE WHICH BALL WILL ENTER WHICH POCKET AND YOU SCORE A POINT FOR DOING IT CORRECTLY. IF YOU NOMINATE INCORRECTLY IT'S YOUR OPPONENT'S TURN.\nWHEN BREAKING YOU MUST NOMINATE A BALL AND POCKET OR ENSURE THAT AT LEAST 2 BALLS AND THE CUE BALL TOUCH A CUSHION/RAIL. IF SOMEONE MAKES A FOUL BREAK THEIR OPPONENT MAY CHOOSE TO ACCEPT THE BALLS AS THEY ARE OR ASK THEM TO RERACK. \n\n");
			rulesScreen.menu.setText(bodyFont, "KILLER POOL\n========\n\nIN KILLER POOL THE OBJECTIVE IS TO STAY ALIVE AND NOT LOSE ALL YOUR LIVES. EACH PLAYER STARTS WITH 3 LIVES AND ONLY LOSES ONE IF THEY DON'T SUCCEED IN POTTING A BALL. ONCE YOU POT A BALL THE PLAY PASSES TO THE NEXT PLAYER.\n\n\n \n\n");
		}


		if( screen == scorePanel )
		{
			inputFlags = 1;
		}

		if( screen == messageOverlay )
		{
			// A message always has OK; it also gets a cancel key when it has a cancel action.
			inputFlags = 2 | (cancelAction == -1 ? 0 : 1);
		}

		if( screen == gameplay )
		{
			inputFlags = 3;
		}
		
		if( screen == versusScreen )
			inputFlags = 2 | (gameMode != MODE_CAREER ? 1 : 0);
		
		if( screen == replayMenu )
			updateReplaySlots();

		if( screen == replayDetailMenu )
			updateReplayInfo();

		if( screen == dayIntroScreen )
		{
			dayIntroScreen.menu.clear();
			// Title and story both come from GameState.levelIndex; the story text is taken from
			// introTexts, which holds one entry per career day.
			dayIntroScreen.menu.setText(titleFont, "\n" + levelNames[GameState.levelIndex] + "\n");
			dayIntroScreen.menu.setText(bodyFont, "\n" + introTexts[GameState.levelIndex] + "\n");
			dayIntroScreen.menu.show();
			inputFlags = 2;
		}
		
		if( screen == careerLevels )
		{
			updateCareerButtons();
		}

		if( screen == proTourLevels )
		{
			refreshProTourButtons();
		}

		if( screen == gameSelectMenu )
		{
			//killer pool is only offered in multiplayer
			killerPoolItem.hidden = gameType != GAME_MATCH;
		}

		if( screen == mainMenu )
		{
			gameType = GAME_NONE;
		}

		//loop background music
		if( soundOn && SoundManager.currentIndex[0] != 0 )
			SoundManager.request(0, 0, true, 0);
	}

	/**
	 * Handles keys after the base class. On the splash screen any key loads the menu background,
	 * enters the menu and asks about sound (actions 17 and 18). In the menu, volume and sound rows
	 * react to left and right key bits, and the day intro closes on key bits 0x210. Exceptions are
	 * printed and swallowed so a bad key event cannot stop input.
	 */
	public final void keyPressed(int key)
	{
		try
		{
			if( !GameMidlet.started || !ready || GameMidlet.flushing )
				return;

			super.keyPressed(key);

			if( GameApp.state == 0 )
			{
				splashImage = null;
				loadSplash("/menu_bg.png");
				GameApp.enterMenu();
				GameApp.state = 1;
				
				startMessage("ENABLE MUSIC AND SOUNDS?", 17, 18, true);
				return;
			}

			if( GameApp.state == 1 )
			{
				// With flag bit 4 set, any key outside the gameplay screen moves the manager to
				// state 3.
				if( (inputFlags & 4) != 0 && currentScreen != gameplay && GameBase.keyMask != 0 )
					setState(3);

				if( currentScreen == dayIntroScreen && (GameBase.keyMask & 0x210) != 0 )
				{
					dayIntroScreen.menu.clear();
					GameApp.showState(3);
				}
				
				if( currentScreen == optionsMenu )
				{
					if( optionsMenu.getFocusedItem() == volumeRow )
					{
						if( (GameBase.keyMask & 2) != 0 )
						{
							// Volume moves in steps of 10 and is clamped to 0-100: 5 - 10 gives 0,
							// and 95 + 10 gives 100.
							int volume = SoundManager.requestVolume[0];
							volume = (volume - 10 < 0 ? 0 : (volume - 10 > 100 ? 100 : volume - 10));
							SoundManager.setVolume(0, volume);
						}
						if( (GameBase.keyMask & 4) != 0 )
						{
							int volume = SoundManager.requestVolume[0];
							volume = volume + 10 < 0 ? 0 : volume + 10 > 100 ? 100 : volume + 10;
							SoundManager.setVolume(0, volume);
						}
					}
					if( optionsMenu.getFocusedItem() == soundRow )
					{
						// Either left or right on the sound row toggles sound, the same way
						// selecting the row does.
						if( (GameBase.keyMask & 6) != 0 )
						{
							transitionTo(optionsMenu, soundRow);
						}
					}
				}
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs each frame after the base timers: advances the blink timer, scrolls text screens and
	 * the tournament board, and auto-scrolls the credits. When the credits can scroll no further,
	 * the manager moves to state 3 and the exiting flag is cleared.
	 */
	public final void updateTimers()
	{
		super.updateTimers();

		//blink timer for the press any key prompt
		if( (introTimer += GameMidlet.frameTimeFixed) > 1000 )
			introTimer -= 1000;
			
		if( currentScreen instanceof ScrollScreen )
			scrollText((ScrollScreen)ScreenManager.currentScreen);

		if( ScreenManager.currentScreen == gameplay )
			scrollText(TournamentScreen.board);

		//update credits scrolling
		if( currentScreen == creditsScreen )
		{
			FlowLayout screen = (FlowLayout)ScreenManager.currentScreen;
			// 16.16 fixed-point multiplies: scroll speed scaled to the screen, then by frame time
			int speed = ((0x200000 ^ GameBase.scaleY) & 0x8000000) != 0 ? -(int)(-0x200000L * GameBase.scaleY >> 16) : (int)(0x200000L * GameBase.scaleY >> 16);
			int step = ((GameMidlet.frameTimeFixed ^ speed) & 0x8000000) != 0 ? -(int)((long)-GameMidlet.frameTimeFixed * speed >> 16) : (int)((long)GameMidlet.frameTimeFixed * speed >> 16);
			if( screen.scroll(-step) == false )
			{
				setState(3);
				ScreenManager.exiting = false;
			}
		}
	}

	/**
	 * Runs a confirmed message's action after the base class has handled it. Codes come from
	 * startMessage calls in this class and elsewhere; codes with no case here do nothing.
	 */
	public final void handleAction(int action)
	{
		super.handleAction(action);

		switch( action )
		{
			case 2:
				//exit game
				GameMidlet.quit();
				break;
			case 3:
				break;
			case 4:
			{
				ItemPanel panel = null;
				switch( gameType )
				{
					case GAME_PRO_TOUR:
						panel = proTourLevels;
						break;
					case GAME_CAREER:
						panel = careerLevels;
						break;
					case GAME_QUICK_MATCH:
						panel = gameSelectMenu;
						break;
					case GAME_MATCH:
						panel = gameSelectMenu;
						break;
					case GAME_SURVIVAL:
						panel = survivalMenu;
						break;
				}

				//remove match
				CameraData.endGame(1);
				GameState.resume();
				GameState.resetProgress();

				GameApp.deleteSave(gameType);
	
				//pop messages and back to submenu
				popScreen();
				nextScreen = panel;	
				pushScreen();
				break;
			}
			case 5:
				showMainMenu();
				break;
			case 10:
				setState(3);
				break;
			case 11:
				startGame();
				break;
			case 12:
				GameApp.enterMenu();
				break;
			case 17:
				soundOn = true;
				// The wait for a redraw comes before sound starts; the icon, enabled flag, start
				// track and stored volume are then applied in turn.
				GameMidlet.waitForRedraw();

				soundIcon.index = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);
				SoundManager.request(0, 0, true, 0);
				SoundManager.setVolume(0, SoundManager.requestVolume[0]);

				showMainMenu();
				break;
			case 18:
				soundOn = false;
				soundIcon.index = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);

				showMainMenu();
				break;
			case 19:
				GameApp.showPanel(versusScreen);
				break;
			case 20:
				ScreenManager.exiting = false;
				GameApp.showState(2);
				break;
			case 21:
				saveReplay();
				break;
		}
	}

	/**
	 * After the base class changes state, schedules timer 1 for the transition. For item panels
	 * the delay grows with the item count: 6 items give 250 + 75 * 5 = 625. In state 2 the count
	 * is the larger of the focus index and the items after it, so focus 1 of 6 gives max(1, 5) = 5
	 * and again 625; other screens get a delay of 0.
	 */
	public final void setState(int state)
	{
		super.setState(state);

		Screen screen;
		ItemPanel panel;
		screen = ScreenManager.currentScreen;

		switch( state )
		{
			case 0:
				if( screen instanceof ItemPanel )
				{
					panel = (ItemPanel)screen;
					panel.show();
					int offset = 250;
					int interval = 75;

					int index;
					for( index=0; index < panel.items.size(); index++ )
						panel.items.elementAt(index);

					addTimer(1, offset + interval * (index - 1));
				}
				else if( screen == scorePanel )
				{
					addTimer(1, 0);
				}
				else
					addTimer(1, 0);
				break;
			case 1:
				break;
			case 2:
				if( screen instanceof ItemPanel )
				{
					panel = (ItemPanel)screen;
					panel.show();
					int offset = panel.focusIndex > panel.items.size() - panel.focusIndex ? 
						panel.focusIndex : panel.items.size() - panel.focusIndex;
					for( int index=0; index < panel.items.size(); index++ )
						panel.items.elementAt(index);
					addTimer(1, 250 + offset * 75);
				}
				else
					addTimer(1, 0);
					
				break;
			case 3:
				if( screen instanceof ItemPanel )
				{
					panel = (ItemPanel)screen;
					panel.show();
					int index;
					for( index=0; index < panel.items.size(); index++ )
					{
						panel.items.elementAt(index);
						panel.items.size();
					}
					addTimer(1, 250 + 75 * (index - 1));
				}
				else if( screen == scorePanel )
				{
					addTimer(1, 0);
				}
				else
					addTimer(1, 0);
				break;
		}
	}

	/**
	 * Draws the menu frame: splash image or background colour, the title, item highlights for
	 * panels, then the base content, then the bottom soft-key bar with labels and a centre stick
	 * icon. On the splash state it draws the base content and the blinking key prompt. Nothing is
	 * drawn until ready, and menu drawing waits until menuBar is loaded.
	 */
	public final void paint(Graphics g)
	{
		if( !ready || GameMidlet.flushing )
			return;

		if( GameApp.state == 1 && menuBar != null )
		{
			if( splashImage != null )
				g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			else
			{
				g.setColor(backgroundColor);
				g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			}

			if( currentScreen != null && currentScreen instanceof ItemPanel ||
				currentScreen == aboutInfoScreen || 
				currentScreen == controlsScreen || 
				currentScreen == scorePanel || currentScreen == dayIntroScreen || 
				currentScreen == helpScreen || currentScreen == rulesScreen || currentScreen == creditsScreen )
			{
				//menu title on top
				menuTitle.drawFrame(g, 0, 0, 2);
				
				//selection highlighted over background
				if( currentScreen instanceof ItemPanel )
					drawItemPanel(g, (ItemPanel)currentScreen);
			}

			super.paint(g);

			// Chooses the stick frame: 0 on the volume row, 2 on other panels and on the sound
			// row, 3 when a scroll screen or the board has text taller than its area; -1 draws no
			// stick.
			int arrow = -1;
			int ypos = GameBase.screenHeight - buttons.getFrameHeight(0);
			if( currentScreen != null && currentScreen instanceof ItemPanel )
			{
				ItemPanel panel2 = (ItemPanel)currentScreen;

				if( panel2 == optionsMenu )
				{
					if( panel2.getFocusedItem() == volumeRow )
						arrow = 0;
					if( panel2.getFocusedItem() == soundRow )
						arrow = 2;
				}
				else
					arrow = 2;
			}

			if( currentScreen != null && ( currentScreen instanceof ScrollScreen || currentScreen == gameplay) )
			{
				ScrollScreen screen;
				if( currentScreen == gameplay )
					screen = TournamentScreen.board;
				else
					screen = (ScrollScreen)currentScreen;

				if( screen.menu.viewport.height > screen.bounds.height )
					arrow = 3;
			}

			if( currentScreen == messageOverlay )
			{
				menuBar.drawFrame(g, 3, 0, menuY);
				if( cancelAction == -1 )
				{
					drawTextRow(g, 0, "OK", ypos, 0, 0);
				}
				else
				{
					drawTextRow(g, 0, "YES", ypos, 0, 0);
					drawTextRow(g, 1, "NO", ypos, 0, 1);
				}
			}
			else if( currentScreen == gameplay )
			{
				menuBar.drawFrame(g, 3, 0, menuY);
				// An inputFlags value of exactly 4 turns the board's keys into a YES/NO pair.
				if( inputFlags == 4 )
				{
					drawTextRow(g, 0, "YES", ypos, 0, 0);
					drawTextRow(g, 1, "NO", ypos, 0, 1);
				}
				else
				{
					if( (inputFlags & 2) != 0 )
						drawTextRow(g, 0, "OK", ypos, 0, 0);
					if( (inputFlags & 1) != 0 )
						drawTextRow(g, 1, "BACK", ypos, 0, 2);
				}
			}
			else if( currentScreen == dayIntroScreen )
			{
				menuBar.drawFrame(g, 3, 0, menuY);
				drawTextRow(g, 0, "OK", ypos, 0, 0);
			}
			else if( exiting && currentScreen == replayMenu )
			{
				menuBar.drawFrame(g, 3, 0, menuY);
				drawTextRow(g, 0, "OK", ypos, 0, 0);
				drawTextRow(g, 1, "CANCEL", ypos, 0, 2);
			}
			else
			{
				if( (inputFlags & 3) != 0 )
					menuBar.drawFrame(g, 3, 0, menuY);

				if( (inputFlags & 1) != 0 )
					drawTextRow(g, 1, "BACK", ypos, 0, 2);
				// SELECT or OK is left out while the stick shows frame 0 or 3, so the volume row
				// and scrollable text have no select label.
				if( (inputFlags & 2) != 0 && 
					(arrow == -1 || arrow == 2) )
				{
					if( exiting )
						drawTextRow(g, 0, "OK", ypos, 0, 0);
					else
						drawTextRow(g, 0, "SELECT", ypos, 0, 0);
				}
			}

			if( arrow != -1 && stickImage != null )
			{
				stickImage.drawFrame(g, arrow, (GameBase.screenWidth - stickImage.getFrameWidth(arrow)) / 2, menuY + (menuBar.getFrameHeight(0) - stickImage.getFrameHeight(arrow)) / 2);
			}
		}
		else if( GameApp.state == 0 )
		{
			super.paint(g);

			if( introTimer > 500 )
			{
				final short w = smallFont.measureWidth("PRESS ANY KEY");
				smallFont.drawString(g, "PRESS ANY KEY", (GameBase.screenWidth - w) / 2, GameBase.scaleYValue(200), GameBase.clipRect);
			}
		}
	}

	/**
	 * Draws the backing bars and dividers for a panel's items, then the focus bar. An unselectable
	 * first item gets the header bar, and items in the game and venue menus get bar frame 0. A
	 * divider is drawn only between two adjacent, visible, selectable items.
	 */
	public static void drawItemPanel(Graphics g, ItemPanel panel)
	{
		Widget item;
		ClippedView button;
		ClippedView next;
		final int span = GameBase.scaleXValue(16);

		Vector items = panel.items;

		for( int i=0; i < items.size(); i++ )
		{
			button = (ClippedView)items.elementAt(i);
			if( !button.hidden )
			{
				if( i == 0 && !button.selectable )
				{
					//header bar
					menuBar.drawFrame(g, 3, 0, button.bounds.y - (menuBar.getFrameHeight(0) - button.bounds.height) / 2);
				}
				else if( panel == CameraData.mainMenu || panel == CameraData.replayMenu )
				{
					//game menu
					menuBar.drawFrame(g, 0, 0, button.bounds.y - (menuBar.getFrameHeight(0) - button.bounds.height) / 2);
				}
				else if( panel == VenueScreen.gameMenu )
				{
					//in game menu
					menuBar.drawFrame(g, 0, 0, button.bounds.y - (menuBar.getFrameHeight(0) - button.bounds.height) / 2);
				}

				//draw divider between adjacent selectable items
				if( button.selectable && i < items.size() - 1 &&
					(next = (ClippedView)items.elementAt(i + 1)).selectable && !next.hidden )
				{
					// The shift binds after the additions, so this is the midpoint of the gap: a
					// button at y 40 with height 20 and the next at y 64 gives (40 + 20 + 64) >> 1
					// = 62, and the lines go at 63 and 64.
					int lineY = button.bounds.y + button.bounds.height + next.bounds.y >> 1;
					
					//restore the full clip region if a sprite clipped it
					if( SpriteGroup.clipReset )
					{
						// If a sprite left the clip narrowed, the clip is widened to twice the
						// screen size so the lines are not cut off.
						g.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
						SpriteGroup.clipReset = false;
					}

					// Each divider is 2 * span wide, centred under the button, with span being 16
					// scaled to the screen width.
					int left = button.bounds.x + (button.bounds.width >> 1) - span;
					int right = button.bounds.x + (button.bounds.width >> 1) + span;
					g.setColor(0xffffff);
					g.drawLine(left, lineY + 1, right, lineY + 1);
					g.setColor(0x000000);
					g.drawLine(left, lineY + 2, right, lineY + 2);
				}
			}
		}
		
		//highlighted item
		for( int i=0; i < items.size(); i++ )
		{
			// The focus bar uses frame 1 and is centred on the focused item the same way as the
			// other bars.
			item = (ClippedView)items.elementAt(panel.focusIndex);
			menuBar.drawFrame(g, 1, 0, item.bounds.y - (menuBar.getFrameHeight(0) - item.bounds.height) / 2);
		}
	}

	/**
	 * Writes progress then options: every unlockedLevels entry as an int, the music flag, the
	 * channel 0 volume, the vibration flag. loadState reads in this same order, so both methods
	 * must change together. Write errors are printed and not passed on.
	 */
	public static void saveState(DataOutputStream out)
	{
		try
		{
			for( int i=0; i < unlockedLevels.length; i++ )
				out.writeInt(unlockedLevels[i]);
			
			//save options
			out.writeBoolean(musicOn);
			out.writeInt(SoundManager.requestVolume[0]);
			out.writeBoolean(vibrationOn);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads back in saveState's order, setting each field as it goes, so a stream that ends early
	 * leaves the earlier fields loaded and the rest unchanged; the exception is printed. The sound
	 * icon is updated only once loadResources has created it, and the read volume goes to channel
	 * 0.
	 */
	public static void loadState(DataInputStream in) throws IOException
	{
		try
		{
			for( int i=0; i < unlockedLevels.length; i++ )
				unlockedLevels[i] = in.readInt();

			//load options
			musicOn = in.readBoolean();
			final int v = in.readInt();
			vibrationOn = in.readBoolean();

			//restore sound options
			if( soundIcon != null )
				soundIcon.index = soundOn ? 0 : 1;
			SoundManager.setVolume(0, v);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

}
