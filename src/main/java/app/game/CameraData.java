package app.game;

import com.dorbeno.j2me.game.GameApp;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class CameraData extends GameBase implements ScreenListener {
    public static PoolGame controller;
    public static boolean commentaryEnabled = false;
    public static boolean active = false;
    public static int currentPlayer = 0;
    public static int selectedIndex = -1;
    public static int[] scores = new int[2];  // frames won by player one / player two
    public static int currentPlayer2 = 1;     // number of frames in the match
    public static int barHeight2 = 64;
    public static int frameCounter = 0;
    public static int inningsCount = 0;
    public static int zoom = 32768;

    // Animation files loaded by the constructor
    public static AnimationFile gameAnims;
    public static AnimationFile ballAnims;
    public static AnimationFile shadowAnims;
    public static AnimationFile stripeAnims;

    public static Image backgroundImage;
    public static Image zoneIconsImage;

    // Set from the frame count of the stripe sprites
    private static boolean smallStripes = false;
    private static boolean eightFrameStripes = false;

    // One sprite per ball colour, named after ballColourNames.
    private static SpriteGroup[] ballSprites = new SpriteGroup[9];
    private static SpriteGroup[] stripeSprites;
    private static SpriteGroup ballShadow;
    private static SpriteGroup topShadowSprite;
    private static SpriteGroup replaySprite;
    private static SpriteGroup ballSpin;
    private static SpriteGroup[] barSprites = new SpriteGroup[2];
    private static SpriteGroup bubbleSprite;
    private static SpriteGroup titleSprite;

    public static BitmapFont font;
    public static BitmapFont altFont = null;

    private static String[] ballColourNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    private static String[] ballColourLabels = {"WHITE", "YELLOW", "BLUE", "RED", "PURPLE", "ORANGE", "GREEN", "WINE", "BLACK"};
    private static String[] playerNames = {"P-ONE", "P-TWO", "P-THREE", "P-FOUR", "P-FIVE", "P-SIX", "P-SEVEN", "P-EIGHT"};
    private static String[] challengeNames = {"", "practice", "time", "trick", "talent", "venue"};

    public static final String[][] gameModeCodes = {{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"}, {""},
            {"0", "1", "2", "3", "4", "5", "6", "7"},
            {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield",
            "middle_pocket_9ball"}, {""}, {""}};

    private static int[] maxShots = {1, 1, 1, 1, 1, 1, 1, 1, 1};

    public static final String[][] gameModeLabels = {{"8 BALL (UK)", "8 BALL (USA)", "9 BALL", "STRAIGHT POOL", "KILLER POOL"}, {""},
            {"PYRAMID", "CUSHION COUNTDOWN", "BOX CLEVER", "DOT TO DOT", "SPOT OF BOTHER", "CORNERED", "WAGON WHEEL",
            "NINE BALL OR BUST"},
            {"THE IMPOSSIBLE DOUBLE", "ZIG ZAG", "BASIC SCREW", "BANANA PLANT", "LONG SCREW", "TIGHT ANGLE",
            "MINE FIELD", "MIDDLE POCKET NINE BALL"}, {""}, {""}};

    private static int[] gameTimes
            = new int[]{2 * 60 * 1000, 2 * 60 * 1000, 2 * 60 * 1000, 2 * 60 * 1000,
                1 * 60 * 1000 + 55 * 1000, 1 * 60 * 1000 + 40 * 1000, 2 * 60 * 1000 + 25 * 1000, 2 * 60 * 1000};

    private static int[] ballCounts = new int[0];

    // Stats table; the columns follow statLabels.
    public static String[] statLabels = {"SHOTS TAKEN", "POTS MADE", "GAMES PLAYED", "GAMES WON", "LONGEST RUN", "BEST BREAK"};
    public static int[][] breakStats = new int[3][6];

    private static String[][] gameDescriptions = {{"8 BALL (UK)", "8 BALL (USA)", "9 BALL", "STRAIGHT POOL", "KILLER POOL"}, {""},
            {"POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER",
            "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER",
            "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER"},
            {"DO THE IMPOSSIBLE. DOUBLE THE BLACK INTO THE OPPOSITE POCKET. ",
            "POT THE 9 BALL WITHOUT TOUCHING ANY OTHER BALL.\nTIP! STAY AS CLOSE TO THE BALL BARRIERS AS YOU CAN. HIT THE BALL AT MAX POWER WITH A TOUCH OF LEFT HAND SIDE.",
            "POT BOTH BALLS WITH ONE SHOT.\nTIP! USE LOTS OF BACKSPIN.",
            "POT THE 9 BALL IN THE BOTTOM LEFT POCKET WITH A PLANT.", "POT BOTH BALLS WITH ONE SHOT.",
            "POT THE NINE BALL WITHOUT TOUCHING ANY OTHER BALL.",
            "POT THE 9 BALL WITHOUT MOVING ANY OTHER BALL.\nTIP! AIM THE WHITE BETWEEN THE YELLOW AND PURPLE SPOTS USING FULL POWER.",
            "POT THE NINE BALL IN THE NEAR MIDDLE POCKET."}, {""}, {""}};

    private static int[][] resultTable = new int[2][3];

    public static String message = new String();
    public static int currentTurn = 1;
    public static int maxPlayers = 2;
    public static boolean messagePending = false;
    public static int[] pocketPos = new int[4];

    // In-game menu; the constructor fills the items and their labels.
    private static ItemPanel currentScreen = null;
    public static ItemPanel mainMenu = new ItemPanel();
    private static ClippedView gameMenuItem = new ClippedView(false);
    private static ClippedView controlsItem = new ClippedView(true);
    private static ClippedView concedeItem = new ClippedView(true);
    private static ClippedView mainMenuItem = new ClippedView(true);
    private static ClippedView demoItem = new ClippedView(true);
    public static boolean dialogOpen = false;
    private static boolean introShown = false;
    public static FlowLayout foulPanel;

    // Replay menu
    public static ItemPanel replayMenu = new ItemPanel();
    private static ClippedView replayMenuItem = new ClippedView(false);
    private static ClippedView lastShotItem = new ClippedView(true);
    private static ClippedView lastBreakItem = new ClippedView(true);
    private static ClippedView saveReplayItem = new ClippedView(true);

    public int stateVersion = 0;
    public int touchY = 500;
    public static boolean highlighted = false;
    public static int shotCount = 0;
    public static int aimMode = 0;
    public static boolean enabled = true;
    private static int savedWheelIndex = 1;
    private static int transitionPhase = 0;
    public static int breakCount = 0;
    public static int lastPocket = -1;
    public static int lastBall = -1;
    public static String statusText;
    private static boolean layoutDone = false;
    public int cueBallIndex = -1;
    private static String[] camPaths;
    private static String[] bgPaths;
    private static String[] bgcPaths;
    private static int overlayTop;
    private static int overlayHeight;
    public int loadedBackground = -1;
    public int loadedShadow = -1;
    private static byte[][] camBytes;
    private static byte[][] bgBytes;
    public static int gameState = -1;
    public static int cameraMode = 1;
    public static int frameTick = 0;
    public static int aimTimer = 0;
    private static boolean cameraReady = false;
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;
    private static int[] tmpPosition = new int[3];
    public static byte[] ballImageData;
    public static int bestProgress = 0;
    public static byte[] tableImageData;
    private static byte[] savedStateBytes;
    public static Vector currentReplay = new Vector();
    private static Vector replayCache = new Vector();
    public static final int[] powerLevels = {256, 2048, 16384};
    public static int powerIndex = 0;
    public int turnPhase = 0;
    public static boolean aiEnabled = false;
    public static int lastShotValue = 0;
    public static int[] dirStepsA = new int[2];
    public static int[] dirStepsB = new int[2];
    public static int[] lastDirSteps = new int[2];
    private static int[][] modelView;
    private static int[][] matrix;
    private static int[][] projection;
    public static final int[][] pocketPositions;
    private static int[] nearDepth;
    private static int[] farDepth;
    public static int offsetX;
    public static int scrollMax;
    private static int zoomOffset;
    public static int centerOffset;
    private static int[][][] matrices;
    private static int[] indices;
    private static int[] viewFlags;
    private static int[] scaleB;
    private static int[] scaleA;
    private static int[] scaleC;
    private static int[][][] cameraMatrices;
    private static int[] cameraScales;
    public static int activeBall;
    private static int[] aimPoint;
    private static int[] aimDelta;
    private static int[] projected;
    private static int[] tmpVec;
    private static int[] candidate;
    private final int laneHeight = scaleYValue(4);
    private final Rect meterRect = new Rect(scaleXValue(6), scaleYValue(60), scaleXValue(12), laneHeight * 28 + 1);
    private final int barHeight = scaleYValue(6);
    private final Rect meterRect2 = new Rect(scaleXValue(4), scaleYValue(95), scaleXValue(12), barHeight * 3 + 1);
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
    private static int scoreId;
    private static Rect textRect;
    public static int[] cueStart;
    public static int[] cueEnd;
    public static int[] cueTarget;
    public static int[] ballAimStart;
    public static int[] ballAimEnd;
    public static int[] ballAimTarget;
    public static int[] pocketHits;
    public static int[] ballPocketed;
    public static int hitIndex;
    public static boolean dirty2;
    public static final int[] speedTable;
    public static final int[] offsetTable;
    public static int[] ballOrder;
    private static int[] zoomTable;
    private static int[] orbitTmp;
    private static int[][] cushionPoints;
    private static int[][] cushionNormals;
    private static final short[] cushionIdxA;
    private static final short[] cushionIdxB;
    private static final short[] cushionIdxC;
    private static int[][] laneCorners;
    private static final short[] laneIdxA;
    private static final short[] laneIdxB;
    private static final int[] fadeSteps;
    private static int[] tmpA;
    private static int[] tmpB;
    private static int[] tmpC;
    private static int[] tmpD;
    private static final int[][] tableSegments;
    private static int[][] cushionFaces;
    private static int[][] cueBasis;
    private static int[] shadowLens;
    private static int[][] ballPositions;
    private static int[] drawOrder;
    private static int visibleMask;
    private static int[] ballAnimFrames;
    private static int[] ballAlpha;
    public static int[][] ballCoords;
    private static int[] tmpVec2;
    static int[] workVecA;
    static int[] workVecB;
    public static final int[] upVector;

    // Scratch vectors for the aiming geometry helpers.
    private int[] outVec = new int[3];
    private int[] crossVec = new int[3];
    private int[] relVec = new int[3];

    private static int[] axisA;
    private static int[] axisB;
    private static int[] axisD;
    public static boolean needsRedraw;
    private static int[] aimBounds;
    private static String lastTitle;
    private static String bottomText;
    private static int leftSoftKeyCode;
    private static int bottomTextColor;
    private static boolean leftChanged;
    private static boolean bottomTextFading;
    private static int textAlpha;
    public static FlowLayout infoBubble;
    public static FlowLayout playerTwoWidget;
    private static int bubbleTimer;
    public static int bubbleValue;
    public static boolean networkMode;
    public static boolean showPointer;
    private static LevelData tutorial;
    public static SpriteGroup cursorSprite;

    static {
        int[] unitZ = {0, 0, 65536};
        modelView = new int[4][4];
        matrix = null;
        projection = new int[4][4];
        pocketPositions = new int[][]{{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
        nearDepth = new int[]{15728640, 2097152, 1310720, 1310720, 1310720};
        farDepth = new int[]{26214400, 8519680, 8519680, 8519680, 8519680};
        offsetX = 0;
        scrollMax = 0;
        zoomOffset = 0;
        centerOffset = 0;
        matrices = new int[15][4][3];
        indices = new int[]{0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
        viewFlags = new int[]{0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
        scaleB = new int[]{-65536, 65536, 65536};
        scaleA = new int[]{65536, -65536, 65536};
        scaleC = new int[]{-65536, -65536, 65536};
        cameraMatrices = null;
        cameraScales = null;
        activeBall = -1;
        aimPoint = new int[2];
        aimDelta = new int[3];
        projected = new int[2];
        tmpVec = new int[3];
        candidate = new int[3];
        hintText = "VIEW";
        hintY = 0;
        animTime = 0;
        nextWidth = 2 * screenWidth / 5;
        holdTime = 0;
        // nextWidth in 16.16 fixed point
        powerLevel = nextWidth < 0 ? -(-nextWidth << 16) : nextWidth << 16;
        lastTargetBall = -1;
        playerLabels = new String[2];
        scoreText = "";
        labelIds = new int[2];
        textRect = new Rect(0, 0, 0, 0);
        cueStart = new int[2];
        cueEnd = new int[2];
        cueTarget = new int[2];
        ballAimStart = new int[2];
        ballAimEnd = new int[2];
        ballAimTarget = new int[2];
        pocketHits = new int[2];
        ballPocketed = new int[2];
        hitIndex = -1;
        dirty2 = false;
        speedTable = new int[]{786432, 1179648, 1572864, 2097152};
        offsetTable = new int[]{1572864, 1966080, 2359296, 2752512};
        ballOrder = new int[3];
        zoomTable = new int[3];
        orbitTmp = new int[3];
        cushionPoints = new int[4][3];
        cushionNormals = new int[5][3];
        cushionIdxA = new short[]{0, 1, 2, 0, 2, 3, 2, 4, 3};
        cushionIdxB = new short[]{3, 0, 1, 2};
        cushionIdxC = new short[]{2, 4, 3};
        laneCorners = new int[7][3];
        laneIdxA = new short[]{0, 1, 5, 0, 6, 1};
        laneIdxB = new short[]{6, 0, 1, 5};
        fadeSteps = new int[]{19660, 47185, 58326, 58982};
        tmpA = new int[3];
        tmpB = new int[3];
        tmpC = new int[3];
        tmpD = new int[3];
        tableSegments = new int[][]{{-1493877, -1585471, 0}, {1493877, -1585471, 0}};
        cushionFaces = new int[9][3];
        cueBasis = new int[2][4];
        shadowLens = new int[2];
        ballPositions = new int[16][4];
        drawOrder = new int[16];
        ballAnimFrames = new int[PoolGame.ballCount];
        ballAlpha = new int[PoolGame.ballCount];
        ballCoords = new int[PoolGame.ballCount][3];
        tmpVec2 = new int[4];
        workVecA = new int[3];
        workVecB = new int[3];
        upVector = new int[]{0, 0, 65536};
        int[] unitZCopy = {0, 0, 65536};
        axisA = new int[]{0, 65536};
        axisB = new int[]{46341, -46341};
        int[] unitX = {65536, 0};
        axisD = new int[3];
        needsRedraw = true;
        aimBounds = new int[4];
        leftChanged = true;
        bottomTextFading = true;
        textAlpha = 65536;
        networkMode = false;
        showPointer = false;
        tutorial = null;
        cursorSprite = null;
    }

    public CameraData() {
        System.out.println("Creating GameLogic");
        Util.collectGarbage();
        controller = new PoolGame();
        Util.collectGarbage();
        System.out.println("Created GameLogic");
        gameAnims = new AnimationFile("/game.is.anim", false, false);
        replaySprite = gameAnims.find("replay");
        ballSpin = gameAnims.find("ballspin");
        barSprites[0] = gameAnims.find("topbar");
        barSprites[1] = gameAnims.find("bottombar");
        topShadowSprite = gameAnims.find("topshadow");
        bubbleSprite = gameAnims.find("bubble");
        font = Resources.titleFont;
        altFont = Resources.menuFont;
        ballAnims = new AnimationFile("/balls.is.anim", false, false);
        for (int i = 0; i < ballColourNames.length; i++) {
            ballSprites[i] = ballAnims.find(new StringBuffer().append("ball-").append(ballColourNames[i]).toString());
        }
        shadowAnims = new AnimationFile("/shadow.is.anim", false, false);
        ballShadow = shadowAnims.find("ball-shadow");
        stripeAnims = new AnimationFile("/stripes.is.anim", false, false);
        int frameCount = ballSprites[0].frameCount;
        stripeSprites = new SpriteGroup[frameCount];
        // Find the first numbered stripe sprite present in the file
        int first = 0;
        SpriteGroup found = null;
        while (found == null) {
            String name = new StringBuffer().append("ball-stripe-").append(Util.padNumber(first + 1, 2, '0')).toString();
            if ((found = stripeAnims.find(name)) == null) {
                first++;
            }
        }
        for (int i = 0; i < frameCount; i++) {
            String name = new StringBuffer().append("ball-stripe-").append(Util.padNumber(first + i + 1, 2, '0')).toString();
            stripeSprites[i] = stripeAnims.find(name);
        }
        smallStripes = stripeSprites[0].frameCount < 16;
        eightFrameStripes = stripeSprites[0].frameCount == 8;
        initGraphics();
        setActiveBall(0);
        resetView();
        PoolGame.prepare(currentPlayer, 2);
        controller.loadTable(currentPlayer);
        Scene.init();
        buildGameMenu();
        mainMenu.bounds.width = (short) screenWidth;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.y = (short) ((screenHeight - mainMenu.bounds.height) / 2);
        mainMenu.add(gameMenuItem);
        mainMenu.add(controlsItem);
        mainMenu.add(concedeItem);
        mainMenu.add(demoItem);
        mainMenu.add(mainMenuItem);
        mainMenu.listener = this;
        updateMenuHeight();
        mainMenu.layout();
        buildReplayMenu();
        replayMenu.bounds.width = (short) screenWidth;
        replayMenu.bounds.x = 0;
        replayMenu.bounds.height = (short) (4 * AppState.itemFont.getLineHeight(0));
        replayMenu.bounds.y = (short) ((screenHeight - replayMenu.bounds.height) / 2);
        replayMenu.add(replayMenuItem);
        replayMenu.add(lastShotItem);
        replayMenu.add(lastBreakItem);
        replayMenu.add(saveReplayItem);
        replayMenu.listener = this;
        replayMenu.layout();
        foulPanel = new FlowLayout();
        foulPanel.alignment = 3;
        foulPanel.lineHeight = Resources.textFont.getHeight() - scaleXValue(1);
        foulPanel.bounds.x = (short) (screenWidth / 16);
        foulPanel.bounds.width = (short) (screenWidth * 7 / 8);
        foulPanel.bounds.height = (short) (screenHeight - Resources.softKeyFont.getLineHeight(0));
        infoBubble = new FlowLayout();
        infoBubble.alignment = 1;
        infoBubble.lineHeight = altFont.getHeight() - scaleXValue(1);
        infoBubble.bounds.width = (short) scaleXValue(130);
        infoBubble.bounds.height = (short) (screenHeight / 2);
        playerTwoWidget = new FlowLayout();
        playerTwoWidget.alignment = 1;
        playerTwoWidget.lineHeight = infoBubble.lineHeight;
        playerTwoWidget.bounds.width = infoBubble.bounds.width;
        playerTwoWidget.bounds.height = infoBubble.bounds.height;
        initialised = true;
    }

    public static void buildGameMenu() {
        gameMenuItem.label = new TextLabel(font, "GAME MENU");
        controlsItem.label = new TextLabel(Resources.menuFont, "SHOW CONTROLS");
        concedeItem.label = new TextLabel(Resources.menuFont, "CONCEDE");
        demoItem.label = new TextLabel(Resources.menuFont, "SHOW DEMO");
        mainMenuItem.label = new TextLabel(Resources.menuFont, "MAIN MENU");
        mainMenu.refresh();
    }

    public static void buildReplayMenu() {
        replayMenuItem.label = new TextLabel(font, "REPLAY MENU");
        lastShotItem.label = new TextLabel(Resources.menuFont, "LAST SHOT");
        lastBreakItem.label = new TextLabel(Resources.menuFont, "LAST BREAK");
        saveReplayItem.label = new TextLabel(Resources.menuFont, "SAVE REPLAY");
        replayMenu.refresh();
    }

    // Menu height is one line per visible item
    private static void updateMenuHeight() {
        mainMenu.bounds.height = 0;
        for (int i = 0; i < mainMenu.items.size(); i++) {
            ClippedView item = (ClippedView) mainMenu.items.elementAt(i);
            if (!item.hidden) {
                mainMenu.bounds.height += AppState.itemFont.getLineHeight(0);
            }
        }
    }

    public final void setScreen(MenuComponent screen) {
        currentScreen = (ItemPanel) screen;
    }

    private void openGameMenu() {
        setPointer(-1);
        if (PoolGame.mode != 1) {
            if (controlsAvailable()) {
                TextLabel label = (TextLabel) controlsItem.label;
                if (AppState.showControls) {
                    label.setText("HIDE CONTROLS");
                } else {
                    label.setText("SHOW CONTROLS");
                }
                controlsItem.hidden = false;
            } else {
                controlsItem.hidden = true;
            }
            if (AppState.playMode == 4) {
                concedeItem.hidden = true;
            } else {
                concedeItem.hidden = false;
            }
            demoItem.hidden = PoolGame.mode != 3 || !PoolGame.demoAvailable || controller.rules == 4;
            updateMenuHeight();
            mainMenu.layout();
            setScreen(mainMenu);
        }
        dialogOpen = true;
    }

    private void openReplayMenu() {
        dialogOpen = true;
        setPointer(-1);
        setScreen(replayMenu);
    }

    public static void endGame(int winner) {
        if (AppState.playMode != 4) {
            PoolGame.gameOver = true;
            PoolGame.winner = winner;
            if (PoolGame.turn == 0 && controller.rules != 6) {
                setStatMax(0, 4, PoolGame.currentRun);
                recordRun(PoolGame.currentRun);
            }
            if (controller.rules != 6) {
                updateStat(1, 0);
                addStat(1, 2, 1);
                if (winner == 0) {
                    scores[0]++;
                    addStat(1, 3, 1);
                } else {
                    scores[1]++;
                }
            }
            // Match decided: settle the stake and update the opponent's state
            if (commentaryEnabled && Tour.active && (scores[0] >= currentPlayer2 / 2 + 1 || scores[1] >= currentPlayer2 / 2 + 1)) {
                boolean unlocked = false;
                if (Tour.pendingEvent != -1) {
                    Tour.clearEvent(Tour.pendingEvent);
                    Tour.removeEvent(Tour.pendingEvent);
                }
                Tour.pendingEvent = -1;
                statusText = "";
                Tour.menuStates[0] = 4;
                Tour.menuSelections[0] = 0;
                Tour.currentOpponent = PoolGame.opponent;
                if (PoolGame.mode != 1 && Tour.currentOpponent != -1) {
                    int slot = Tour.indexOf(Tour.currentOpponent);
                    if (winner == 0) {
                        if (PoolGame.mode != 4) {
                            if (Tour.stake > 0 && Tour.betState == 0) {
                                Wallet.add(Tour.stake);
                                statusText = new StringBuffer().append("YOU WON $").append(Tour.stake).toString();
                            } else if (Tour.betState == 2) {
                                statusText = new StringBuffer().append("DOUBLED TO $").append(Tour.stake).toString();
                            }
                        }
                        if (Tour.winReward != -1 && Tour.currentOpponent != -1) {
                            Tour.opponentStates[slot] = 3;
                            Tour.unlock(Tour.winReward, Tour.currentOpponent, false);
                            unlocked = true;
                        }
                    } else if (winner == 1) {
                        if (PoolGame.mode != 4) {
                            if (Tour.stake > 0 && (Tour.betState == 0 || Tour.betState == 1)) {
                                Wallet.add(-Tour.stake);
                                statusText = new StringBuffer().append("YOU LOST $").append(Tour.stake).toString();
                            } else if (Tour.betState == 2) {
                                statusText = new StringBuffer().append("OPPONENT KEEPS $").append(Tour.stake).toString();
                            }
                        }
                        if (Tour.loseReward != -1 && Tour.currentOpponent != -1) {
                            Tour.opponentStates[slot] = 3;
                            Tour.unlock(Tour.loseReward, Tour.currentOpponent, false);
                            unlocked = true;
                        }
                    }
                }
                if (!unlocked) {
                    int slot = Tour.indexOf(Tour.currentOpponent);
                    Tour.opponentStates[slot] = (Tour.beatenMask & 1 << slot) != 0 ? 1 : 0;
                    Tour.opponentTimers[slot] = 1000;
                    Tour.currentOpponent = -1;
                    Tour.opponentStates[0] = (Tour.beatenMask & 1) != 0 ? 1 : 0;
                    Tour.dirty = true;
                }
                Tour.stake = -1;
                Tour.betState = 0;
                Tour.state = 1;
            }
            if (active) {
                Score.winner = winner;
                Score.finished = true;
                Score.points = 0;
                if (PoolGame.mode == 2) {
                    Score.points += PoolGame.timeLeft / 1000 * Score.timeBonus;
                    Score.points += PoolGame.ballsPotted[0] * Score.ballBonus;
                }
                if (PoolGame.mode == 3 && winner == 0) {
                    Score.points += (PoolGame.level + 1) * Score.trickBonus;
                }
                if (PoolGame.mode != 0) {
                    Score.previousTotal = Score.total;
                    Score.total += Score.points;
                }
                if (AppState.playMode == 1 && Score.round >= 7) {
                    Score.winner = scores[0] >= scores[1] ? 0 : 1;
                }
                if (bestProgress > Score.bestBreak) {
                    Score.bestBreak = bestProgress;
                }
            }
            // Offer a high score entry for the best break
            if (controller.rules != 6 && PoolGame.playerCount == 1 && PoolGame.mode == 0) {
                int rank = GameApp.highScores.insertPosition(2);
                int lowest = GameApp.highScores.lowestScore(2);
                if (bestProgress > lowest && bestProgress >= 2) {
                    Vector saved = new Vector();
                    copyVector(currentReplay, saved);
                    copyVector(replayCache, currentReplay);
                    if (GameApp.promptHighScore("BREAK", 5 + rank) != 1) {
                        ((HighScoreEntry) GameApp.highScores.tables[2].elementAt(rank)).score = bestProgress;
                        HighScoreTable.changed = true;
                        ((HighScoreEntry) GameApp.highScores.tables[2].elementAt(rank)).name = Characters.names[PoolGame.opponent];
                        HighScoreTable.changed = true;
                    }
                    copyVector(saved, currentReplay);
                }
            }
            setState(12);
        }
    }
}
