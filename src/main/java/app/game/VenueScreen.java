/*
 * Runs the pool hall screen between matches: it reads the venue tile map and the current day's
 * dialogue script, places that day's characters, walks them around with tile collision, plays
 * recorded shots on the small tables and paints the scene with name tags, money, dialogue bubbles
 * and soft keys. loadLevel reads the map and calls buildScreen, which scans the collision layer
 * for tables, the entrance and character markers; it then calls refreshConversations, which
 * filters each character's conversations against GameState and may auto-start one. chooseResponse
 * decodes the packed action integers of a picked response and changes seating, walking, money and
 * match settings. Nearly all state is static: parallel per-character arrays indexed by position in
 * characterIds and per-table arrays indexed by node number, which loadLevel must allocate before
 * any other method runs. save and load write and read the same fields in the same order.
 */
package app.game;

import com.dorbeno.j2me.game.GameApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ScreenListener so that gameMenu and statsPanel report chosen items back through
 * transitionTo.
 */
public final class VenueScreen extends GameBase
        implements ScreenListener
{
    /**
     * Per-character state numbers. walkTo sets 1, openConversation sets 3, advanceReplays sets 4
     * while a host walks to its table, refreshConversations sets 5 while a character walks to the
     * player with a pending conversation, a challenge sets 7, following sets 9 and finishing a
     * talk leaves 0 or 6. Index 0 is the player.
     */
    public static int[] characterStates;
    /**
     * Set once characters have been placed; while true, loadLevel skips placement and the start
     * conversations.
     */
    public static boolean levelLoaded = false;
    public static boolean menuOpen = false;
    /**
     * -1 means no day is loaded, so the next loadLevel treats any day as new and reloads its
     * dialogue.
     */
    public static int currentDay = -1;
    /**
     * Set by response action 18 and cleared by every loadLevel.
     */
    public static boolean leavingVenue = false;
    /**
     * Panel that takes key presses and is painted while menuOpen is set; it is gameMenu or
     * statsPanel.
     */
    private static Screen activePanel;
    private static Screen statsPanel;
    public static ItemPanel gameMenu = new ItemPanel();
    private static ClippedView menuTitle = new ClippedView(false);
    private static ClippedView menuContinue = new ClippedView(true);
    private static ClippedView menuStats = new ClippedView(true);
    private static ClippedView menuMainMenu = new ClippedView(true);
    public static final String[] PRIZE_TYPES = {"MONEY", "CUE"};
    public static final String[] CUE_NAMES = {"STANDARD", "2 PIECE", "BOSS N7", "BATABUSHKA"};

    // Characters known from the start of each day (bit per character id)
    private static int[] dayKnownCharacters = {3, 263056, 1, 131104, 655424, 2048, 1024};

    // Character ids present in the venue on each day
    private static int[][] dayCharacters = {{0, 1, 4, 9, 8, 7, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 19, 18, 17},
            {0, 1, 4, 9, 8, 7, 5, 3, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 6, 19, 18, 17},
            {0, 1, 4, 9, 8, 7, 5, 11, 3, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 10, 19, 18, 17},
            {0, 1, 4, 9, 8, 7, 5, 10, 11, 6, 19, 18, 17}};
    /**
     * Indexes 0 to 3 match the facing codes used by step and walk (0 up, 1 right, 2 down, 3 left).
     * animIndex holds a facing for walking or 4 for standing, and step only moves a character
     * while animIndex is below 4.
     */
    private static String[] animNames = {"walk-up", "walk-right", "walk-down", "walk-left", "stand", "shoot"};
    public static ImageSetLoader characterAnims;
    public static ImageSetLoader portraitAnims;
    public static ImageSetLoader smallBallAnims;
    /**
     * Holds a single set, and paint draws every character from set 0.
     */
    private static SpriteGroup[][] characterAnimations = new SpriteGroup[1][VenueScreen.animNames.length];
    public static SpriteGroup portrait;
    private static SpriteGroup ballAnim;
    public static SpriteGroup bubbleAnim;

    /**
     * Offset added to map coordinates to get screen coordinates. paint and the on-screen test in
     * advanceReplays both use it, so a negative scrollX shows map columns further right.
     */
    public int scrollX = 0;
    public int scrollY = 0;

    /**
     * One entry per map cell, holding a tileset index plus one. Zero or negative entries are
     * painted as a flat colour.
     */
    private static short[] backgroundTiles;
    /**
     * One entry per map cell. Bits 4 to 7 give the tile type and bits 0 to 3 a variant. Type 1
     * marks a table whose variant is its node number, type 2 marks a character start whose variant
     * is the character index, and types 0 and 3 mark floor shapes that collisionAt treats as
     * walls.
     */
    public static short[] collisionTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int pixelWidth;
    public static int pixelHeight;
    public static int tilesetWidth;
    public static int tilesetHeight;
    public static String levelName;
    public static Image tilesetImage;
    public static int characterCount = 1;
    /**
     * Map pixel position for each character index. Sprites are drawn centred on it, and
     * placeCharacters treats a position within 16 pixels of the origin as having no map marker.
     */
    public static int[][] positions;
    /**
     * Spot a character returns to. It is the bar position for characters placed by rule and the
     * start position for characters placed by a map marker.
     */
    public static int[][] homePositions;
    public static int[] animIndex;
    public static int[] animFrame;
    public static int[] timers;
    /**
     * Maps character index to character id. It points at the shared dayCharacters row for the day,
     * whose first two entries are always ids 0 and 1.
     */
    public static int[] characterIds;
    /**
     * Conversation id a character will start when it reaches the player. refreshConversations sets
     * it when it sends a character walking.
     */
    public static int[] pendingConversation;
    static int speakerId = -1;
    /**
     * Number of tables, equal to the highest table variant found in the collision layer plus one.
     */
    public static int nodeCount = 0;
    /**
     * Table whose replay advanceReplays is stepping. -1 makes the next scan start at table 0.
     */
    public static int currentNode = 0;
    /**
     * Top-left map tile (column, row) of each table.
     */
    public static int[][] nodePos;
    /**
     * Bit per table, set when the table is two tiles wide and three tall. Clear means three wide
     * and two tall.
     */
    public static int nodeSideMask = 0;
    /**
     * Inset in map pixels between a table's tile footprint and its playing surface, used by the
     * spot helpers and the ball mapping.
     */
    public static int cellW = 24;
    public static int cellH = 24;
    /**
     * Per-table state: 0 is not drawn, 1 is racked or idle, 2 is a replay playing and 3 is a
     * replay waiting for its host to arrive.
     */
    public static int[] nodeState;
    /**
     * Sixteen slots per table, indexed by (node << 4) + ball, holding ball positions already
     * mapped onto the venue map.
     */
    private static int[][] tableBallPos;
    static int[] nodeAnim;
    static int[] nodeParam;
    /**
     * Snapshot of PoolGame.activeMask taken when a table's balls were mapped, so paint draws only
     * the balls that were on that table.
     */
    public static int[] nodeMasks;
    private static Vector[] nodeReplays;
    private static byte[][] nodeData;
    /**
     * Current frame within each table's replay, wrapped by the replay length.
     */
    private static int[] nodeReplayFrame;
    /**
     * Replay resource name for each table. save writes it, and load reloads the replay when it is
     * not empty and re-racks the table when it is.
     */
    public static String[] nodeLabels;
    /**
     * Map spot where a table's host stands. It starts at getPlayerSpot and updateCueTarget moves
     * it behind the cue ball of the current replay frame.
     */
    private static int[][] cellOrigins;
    /**
     * Two seats per table: [0] is the host character index and [1] the guest, -1 for an empty
     * seat.
     */
    public static int[][] nodeLinks;
    /**
     * Column span of the bar found by buildScreen from variant-9 floor tiles in the last four
     * rows, then narrowed by one column on each side. getBarPosition spaces characters along it.
     */
    public static int minCol = 0;
    public static int maxCol = 0;
    /**
     * The challenge fields are filled by response action 4 when the player is seated against an
     * opponent.
     */
    public static int challengeOpponent;
    public static int challengeStake;
    public static int challengeMode;
    public static int challengeNode;
    public static int challengeResult;
    public static int venueFlag;
    public static int talkDelay = 1000;
    public static int matchLevel = 2;
    public static int matchMode = 1;
    public static int replayTimer;
    /**
     * LevelData per conversation id, or null when it has not been parsed yet or has been released.
     * getConversation parses a missing entry on demand.
     */
    private static Vector conversations;
    /**
     * Bit per conversation id that is used up or hidden. refreshConversations skips and releases
     * those ids; actions 10 and 11 clear and set bits, and an auto-started conversation is marked
     * here before it starts.
     */
    BitSet doneConversations = null;
    /**
     * Bit per conversation id that counts as available even though it has no conditions.
     */
    private BitSet listedConversations = null;
    /**
     * Bit per conversation id that starts by itself instead of being listed as a choice.
     */
    private BitSet autoStartConversations = null;
    /**
     * Per character index, a generated LevelData whose responses list the titles of that
     * character's open conversations; talkTo opens it.
     */
    public LevelData[] characterHubs = null;
    /**
     * Per character index, the conversation ids that currently give the character a ring in paint.
     */
    static BitSet[] availableConversations;
    /**
     * Conversation ids run by loadLevel, -1 for none. The day start runs only on a new day; the
     * load start runs whenever characters are placed.
     */
    private static int dayStartConversation;
    private static int loadStartConversation;
    private static int conversationDataSize;
    /**
     * Byte offset of each conversation record inside conversationData. The offsets are read as
     * signed shorts, so records must start within the first 32767 bytes.
     */
    private static short[] conversationOffsets;
    private static byte[] conversationData;
    /**
     * Per conversation id, a bit per character id that may offer it. A zero mask makes the
     * conversation unavailable to everyone and frees it.
     */
    private static int[] characterMasks;
    public static boolean playerFree;
    /**
     * Bit per character index that draws a pulsing ring in paint.
     */
    public static int bubbleMask;
    /**
     * Bit per character index that is currently walking toward walkTargets.
     */
    public static int walkingMask;
    public static int[][] walkTargets;
    public static int[] characterParams;
    /**
     * Direction that blocked a character earlier and is retried first on the next walk, -1 for
     * none.
     */
    static int[] detourDirs;
    /**
     * Entrance point derived from the floor tile with variant 1. New arrivals start here and
     * action 17 sends characters back here.
     */
    public static int[] spawnPos;
    public static int[] followTargets;
    /**
     * Pulse amount that paint clamps to 0..65536 and uses as a 16.16 fraction between the ring's
     * smallest and largest radius.
     */
    public static int bubblePulse;
    public int blinkTimer = 0;
    public int blinkPeriod = 500;
    public boolean blinkOn = false;
    /**
     * Percentage set by response action 16; every chooseResponse resets it to 100.
     */
    public static int payoutPercent;
    /**
     * Replay resource names from the dialogue file. Action 14 picks one by index, with index 0
     * meaning a random built-in replay.
     */
    private static Vector replayNames;
    /**
     * View zoom in 16.16 fixed point, where 65536 is 1.0, used by scaleToView and scaleFromView.
     */
    public static int fixedOne;
    /**
     * Size of a drawn tile in view pixels. paint and mapNodeBalls divide or multiply by these, so
     * they must be nonzero before painting.
     */
    public static int scaledW;
    public static int scaledH;
    public static boolean pathsDirty;
    /**
     * -999999999 means no pending event; loadLevel restores it on each new day.
     */
    public static int pendingEvent;
    private static BitSet scratchSet;
    /**
     * These arrays are reused across calls so the per-frame code allocates nothing.
     */
    private static int[] tmpPoint;
    private static int[] mappedPoint;
    private static int[] cueHit;
    private static int[] rayDir = new int[2];
    public static int defaultTimer;
    public static int matchNode;
    public static LevelData activeConversation;
    public static int activeConversationId;
    public static int activePrompt;
    public static int activeSpeaker;
    public static int activeLine;
    /**
     * -1 means no wager was offered by the current response.
     */
    public static int wager;
    public static int wagerKind;
    public static int minWager;
    public static int maxWager;
    public static int winConversation;
    public static int lossConversation;
    public static String statusText;
    public static boolean firstVisit;
    /**
     * Facing per character index: 0 up, 1 right, 2 down, 3 left, as step moves them.
     */
    public int[] characterFacing = null;
    /**
     * Two probe points (x0, y0, x1, y1) that canStep fills and tests against collisionAt.
     */
    private int[] probe = new int[4];
    public int[] stepPos = new int[2];
    public int[] lastStep = new int[2];
    /**
     * Milliseconds per walk animation frame.
     */
    private int stepInterval = 200;
    private int[] stepTimers = null;
    public int walkPhase = 0;
    /**
     * Pixels moved by each call to step.
     */
    public int walkSpeed = 1;
    /**
     * Shared result array of getNodeScreenPos; each call overwrites it.
     */
    private static int[] ballScreenPos;
    private static int softkeyFade;
    private static String leftLabel;
    private static String rightLabel;
    private static int leftPos;
    private static int rightPos;
    private static boolean leftChanged;
    private static boolean rightChanged;

    static {
        String[] keywords = {"StartConversation", "Opening", "Response", "Event", "Actor", "Condition",
                "EndConversation", "Prompt", "StartsLocked", "AutoStart"};
        conversations = new Vector<>();
        availableConversations = null;
        playerFree = true;
        bubbleMask = 0;
        walkingMask = 0;
        walkTargets = null;
        characterParams = null;
        detourDirs = null;
        spawnPos = new int[2];
        bubblePulse = 0;
        payoutPercent = 100;
        replayNames = new Vector<>();
        fixedOne = 65536;
        scaledW = 0;
        scaledH = 0;
        pathsDirty = false;
        // Sentinel for no pending event, matching the value loadLevel restores on a new day.
        pendingEvent = -999999999;
        scratchSet = null;
        tmpPoint = new int[2];
        mappedPoint = new int[2];
        cueHit = new int[2];
        defaultTimer = 1000;
        matchNode = -1;
        activeConversation = null;
        activeConversationId = -1;
        activePrompt = 0;
        activeSpeaker = -1;
        activeLine = 0;
        wager = -1;
        wagerKind = 0;
        minWager = 0;
        maxWager = 0;
        winConversation = -1;
        lossConversation = -1;
        firstVisit = true;
        ballScreenPos = new int[2];
        softkeyFade = 65536;
        leftChanged = true;
        rightChanged = true;
    }

    /**
     * Linear search from character id to index, returning -1 when the id is not present that day.
     * Several callers use the result directly as an array index, so the id must be in the current
     * day's list.
     */
    public static int indexOfCharacter(int characterId) {
        for (int i = 0; i < characterIds.length; i++) {
            if (characterIds[i] == characterId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes map to id 18; for example index 20 on a day with 11 characters returns
     * 18.
     */
    public static int characterIdAt(int index) {
        if (index >= 0 && index < characterIds.length) {
            return characterIds[index];
        }
        return 18;
    }

    /**
     * Loads the character, portrait and small-ball image sets, then builds the pause menu. The
     * menu is four menu-bar rows tall and centred vertically; for example a 320-pixel screen with
     * 30-pixel rows gives height 120 and y 100.
     */
    public VenueScreen() {
        characterAnims = new ImageSetLoader("/character.is.anim", false, false);
        for (int set = 0; set < 1; set++) {
            for (int anim = 0; anim < animNames.length; anim++) {
                // Every animation is taken from the same group prefix, so all characters share one
                // set of sprites.
                characterAnimations[0][anim] = characterAnims.getGroup(new StringBuffer().append("ronnie-")
                        .append(animNames[anim]).toString());
            }
        }
        portrait = (portraitAnims = new ImageSetLoader("/portraits.is.anim", false, false)).getGroup("portrait");
        ballAnim = (smallBallAnims = new ImageSetLoader("/smallballs.is.anim", false, false)).getGroup("ball");
        bubbleAnim = smallBallAnims.getGroup("bubble");
        // buildMenu must run first so the items have their text widgets before layout measures
        // them.
        buildMenu();
        gameMenu.bounds.width = (short) GameBase.screenWidth;
        gameMenu.bounds.x = 0;
        gameMenu.bounds.height = (short) (4 * PoolStarGame.menuBar.getFrameHeight(0));
        gameMenu.bounds.y = (short) ((GameBase.screenHeight - gameMenu.bounds.height) / 2);
        gameMenu.addItem(menuTitle);
        gameMenu.addItem(menuContinue);
        gameMenu.addItem(menuStats);
        gameMenu.addItem(menuMainMenu);
        gameMenu.listener = this;
        gameMenu.layout();
        updateSoftkeys();
        (statsPanel = new StatsPanel(this)).listener = this;
        statsPanel.layout();
        ready = true;
    }

    /**
     * Turns music channel 0 on and channel 1 off. In career mode it resets channel 0's current
     * index so the request below starts the track again, and it requests the track only while the
     * menu is closed.
     */
    public static void restoreMusic() {
        SoundManager.setChannelEnabled(0, true);
        SoundManager.setChannelEnabled(1, false);
        if (PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
            SoundManager.currentIndex[0] = -1;
        }
        if (!menuOpen && PoolStarGame.gameMode == PoolStarGame.MODE_CAREER) {
            SoundManager.request(0, 2, true, 0);
        }
    }

    /**
     * Gives each menu row its text; the title uses a different font from the three selectable
     * rows.
     */
    public static void buildMenu() {
        menuTitle.child = new TextWidget(CameraData.font, "GAME MENU");
        menuContinue.child = new TextWidget(ScreenManager.bodyFont, "CONTINUE");
        menuStats.child = new TextWidget(ScreenManager.bodyFont, "PLAYER STATS");
        menuMainMenu.child = new TextWidget(ScreenManager.bodyFont, "MAIN MENU");
        gameMenu.show();
    }

    public final void setNextScreen(Screen panel) {
        VenueScreen.activePanel = panel;
    }

    public final void closeMenu() {
        menuOpen = false;
        activePanel = null;
        restoreMusic();
        updateSoftkeys();
    }

    /**
     * Handles picks from the pause menu. CONTINUE closes it, PLAYER STATS swaps in the stats panel
     * while the menu stays open, and MAIN MENU saves everything before leaving to the main menu
     * and then closes the pause menu.
     */
    public final void transitionTo(Screen panel, ClippedView item) {
        if (panel == gameMenu) {
            if (item == menuContinue) {
                closeMenu();
            }
            if (item == menuStats) {
                activePanel = statsPanel;
            }
            if (item == menuMainMenu) {
                GameApp.saveAll();
                GameState.running = true;
                GameApp.enterMenu();
                closeMenu();
            }
        }
    }

    // Map coordinate to view coordinate using the current zoom (16.16 fixed point)
    public static int scaleToView(int value) {
        // Converts value to 16.16, multiplies by fixedOne and drops the fraction. Negative results
        // are shifted by their magnitude so they round toward zero. With fixedOne at 65536 the
        // value comes back unchanged; at 32768, 5 becomes 2 (2.5 truncated).
        int scaled;
        if ((scaled = ((fixedOne ^ (value < 0 ? -(-value << 16) : value << 16)) & 0x8000000) != 0
                ? -(int) ((long) -fixedOne * (value < 0 ? -(-value << 16) : value << 16) >> 16)
                : (int) ((long) fixedOne * (value < 0 ? -(-value << 16) : value << 16) >> 16)) < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    /**
     * Inverse of scaleToView: divides by fixedOne in 16.16 with a 64-bit intermediate. At fixedOne
     * 32768, 2 becomes 4.
     */
    private static int scaleFromView(int value) {
        int scaled;
        if ((scaled = (int) (((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / fixedOne)) < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    /**
     * Forces the next loadLevel to reload the dialogue and place the characters again.
     */
    public static void resetLevel() {
        levelLoaded = false;
        currentDay = -1;
    }

    /**
     * Loads the venue for a day index. Dialogue state is rebuilt only when the day changes, so
     * reloading the same day keeps used and unlocked conversations. The map is read from one
     * resource for every day; the day only chooses which characters appear.
     */
    public final void loadLevel(int day) {
        int newDay = day != currentDay ? 1 : 0;
        leavingVenue = false;
        if (newDay != 0) {
            doneConversations = new BitSet(32);
            doneConversations.clear();
            listedConversations = new BitSet(32);
            listedConversations.clear();
            autoStartConversations = new BitSet(32);
            autoStartConversations.clear();
            replayNames.removeAllElements();
            conversations.removeAllElements();
            // Both a language-tagged dialogue file and a plain one are tried. loadBinaryDialogue
            // returns quietly for a path with no resource, so either may be absent.
            String dialogPath = new StringBuffer().append("/day").append(day + 1).append(".dialog").toString();
            loadBinaryDialogue(new StringBuffer().append("/day").append(day + 1).append("_").append("en")
                    .append(".dialog").toString());
            loadBinaryDialogue(dialogPath);
            pendingEvent = -999999999;
            characterHubs = null;
            // Scratch set used by refreshConversations to intersect bit sets without allocating.
            scratchSet = new BitSet(32);
        }
        InputStream resourceAsStream = GameMidlet.instance.getClass().getResourceAsStream("/all_levels2_1.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        currentDay = day;
        System.out.println("VenueScreen.loadLevel: Reading Map...");
        GameMidlet.logMemory();
        try {
            // The map header is a UTF name followed by four ints: width and height in tiles, then
            // tile width and height in pixels.
            levelName = stream.readUTF();
            mapWidth = stream.readInt();
            mapHeight = stream.readInt();
            tileWidth = stream.readInt();
            tileHeight = stream.readInt();
            pixelWidth = mapWidth * tileWidth;
            pixelHeight = mapHeight * tileHeight;
            // Tile layers are run-length encoded: -275 marks a (count, value) run
            backgroundTiles = new short[mapHeight * mapWidth];
            // A cell value of -275 is followed by a count and a value that fill count cells from
            // the current one. The column then jumps past the run; for example -275, 4, 7 at
            // column 3 fills columns 3 to 6 with 7 and the next read lands at column 7.
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    backgroundTiles[row * mapWidth + col] = stream.readShort();
                    if (backgroundTiles[row * mapWidth + col] == -275) {
                        short runLength = stream.readShort();
                        short runValue = stream.readShort();
                        for (int i = 0; i < runLength; i++) {
                            backgroundTiles[row * mapWidth + col + i] = runValue;
                        }
                        col += runLength - 1;
                    }
                }
            }
            // The collision layer follows the background layer in the same run-length format.
            collisionTiles = new short[mapHeight * mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    collisionTiles[row * mapWidth + col] = stream.readShort();
                    if (collisionTiles[row * mapWidth + col] == -275) {
                        short runLength = stream.readShort();
                        short runValue = stream.readShort();
                        for (int i = 0; i < runLength; i++) {
                            collisionTiles[row * mapWidth + col + i] = runValue;
                        }
                        col += runLength - 1;
                    }
                }
            }
            stream.close();
            System.out.println("VenueScreen.loadLevel: Processing...");
            GameMidlet.logMemory();
            // buildScreen runs only after both layers are read. An IOException skips it silently
            // and leaves the previous day's tables and character arrays in place.
            buildScreen(day);
        } catch (IOException e1) {}
        System.out.println("VenueScreen.loadLevel: Finishing...");
        GameMidlet.logMemory();
        int length = characterIds.length;
        // Hub and availability arrays are rebuilt on every load, sized to the day's character
        // count, before refreshConversations fills them.
        characterHubs = new LevelData[length];
        availableConversations = new BitSet[length];
        refreshConversations();
        bubbleMask = 0;
        // Placement and start conversations happen once per level. A save being restored calls
        // this first and then overwrites the positions and states.
        if (!levelLoaded) {
            placeCharacters(currentDay);
            int dayStart = dayStartConversation;
            if (newDay != 0 && dayStart != -1) {
                // readConversation marks the start conversations as valid, so chooseResponse runs
                // their actions without ending a talk or changing any character's state.
                chooseResponse(getConversation(dayStart), 0);
            }
            int loadStart;
            if ((loadStart = loadStartConversation) != -1) {
                chooseResponse(getConversation(loadStart), 0);
            }
            levelLoaded = true;
        }
    }

    /**
     * Rebuilds, for every non-player character that is not walking, the list of conversations it
     * can offer, sets the ring bit for characters with something available, and starts at most one
     * auto-start conversation per character. Index 0 is skipped because the player offers no
     * conversations.
     */
    public void refreshConversations() {
        // Grows the scratch set so it can hold a bit for every conversation id loaded so far.
        if (conversations.size() > scratchSet.size) {
            scratchSet.setSize(conversations.size());
            scratchSet.clear();
        }
        int length = characterIds.length;
        for (int index = 1; index < length; index++) {
            int characterId = characterIdAt(index);
            // Walking characters keep their existing list until they stop.
            if ((walkingMask & 1 << index) == 0) {
                if (characterHubs[index] == null) {
                    LevelData hub;
                    (hub = new LevelData()).unlockIds = new int[3];
                    hub.groupItems = new int[5][1];
                    hub.levelNames = new String[6];
                    hub.levelTimes = new short[6];
                    hub.groupNames = new String[5];
                    characterHubs[index] = hub;
                    availableConversations[index] = new BitSet(conversations.size());
                } else {
                    scratchSet.setSize(availableConversations[index].size);
                }
                LevelData hub = characterHubs[index];
                hub.unlockCount = 0;
                hub.groupCount = 0;
                hub.levelCount = 0;
                availableConversations[index].clear();
                for (int id = 0; id < conversations.size(); id++) {
                    // A conversation whose mask names no character is freed. One whose mask
                    // includes this character's id is checked, and any other is left alone.
                    if (characterMasks[id] == 0) {
                        releaseConversation(id);
                    } else if ((characterMasks[id] & 1 << characterId) != 0) {
                        if (!doneConversations.testBit(id)) {
                            LevelData conv = getConversation(id);
                            int unlocked = GameState.storyFlags;
                            int money = GameState.coins;
                            // First condition that is not met, or -1 when all pass
                            int failedCondition = -1;
                            for (int c = 0; c < conv.unlockCount && failedCondition == -1; c++) {
                                int condition = conv.unlockIds[c];
                                // Conditions are packed with the type in the top byte, a flag or
                                // level in bits 16 to 23 and an amount in the low 16 bits. For
                                // example 0x07000064 is type 7 with amount 100 and passes when the
                                // player has at least 100 coins.
                                int flag = (condition & 0xff0000) >> 16;
                                int amount = condition & 0xffff;
                                // Type 6 needs a story flag bit set, 7 needs coins of at least the
                                // amount, 8 needs fewer coins, 9 needs cue level of at least the
                                // flag and 15 needs a lower cue level. Other types always pass.
                                switch ((condition & ~0xffffff) >> 24) {
                                    case 6:
                                        if ((unlocked & 1 << flag) == 0) {
                                            failedCondition = 6;
                                        }
                                        break;
                                    case 7:
                                        if (money < amount) {
                                            failedCondition = 7;
                                        }
                                        break;
                                    case 8:
                                        if (money >= amount) {
                                            failedCondition = 8;
                                        }
                                        break;
                                    case 9:
                                        if (GameState.cueLevel < flag) {
                                            failedCondition = 9;
                                        }
                                        break;
                                    case 15:
                                        if (GameState.cueLevel >= flag) {
                                            failedCondition = 15;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (failedCondition == -1) {
                                if (!autoStartConversations.testBit(id)) {
                                    // A passing conversation that does not start by itself becomes
                                    // a choice in the hub. Its response is packed as action type 3
                                    // with the conversation id in bits 16 to 23, so picking it
                                    // through chooseResponse starts that conversation; id 12 gives
                                    // 0x030C0000.
                                    hub.groupNames[hub.groupCount] = new String(conv.label);
                                    hub.groupItems[hub.groupCount][0] &= 0xffffff;
                                    hub.groupItems[hub.groupCount][0] |= 0x3000000;
                                    hub.groupItems[hub.groupCount][0] &= ~0xff0000;
                                    hub.groupItems[hub.groupCount][0] |= id << 16;
                                    hub.groupCount++;
                                }
                                // Conversations without conditions count toward the ring only when
                                // the listed bit marks them; those with conditions always count
                                // once they pass.
                                if (conv.unlockCount <= 0 && !listedConversations.testBit(id)) {
                                    continue;
                                }
                                availableConversations[index].setBit(id);
                            }
                            continue;
                        }
                        // Reached for conversations already marked done, whose parsed data is
                        // freed.
                        releaseConversation(id);
                    }
                }
                // Copies the character's availability bits into the scratch set and intersects
                // them with themselves, so any() reports whether at least one conversation is
                // available.
                scratchSet.setWords(availableConversations[index].bits);
                scratchSet.andWith(availableConversations[index]);
                if (scratchSet.any()) {
                    bubbleMask |= 1 << index;
                }
                // Auto-starts are skipped while the player is in state 2 or 3.
                if (characterStates[0] != 3 && characterStates[0] != 2) {
                    scratchSet.setSize(availableConversations[index].size);
                    scratchSet.andWith(autoStartConversations);
                    if (scratchSet.any()) {
                        int conversationId = scratchSet.firstSetBit(0);
                        // Marked done first so the same auto-start conversation cannot fire again
                        // on a later refresh.
                        doneConversations.setBit(conversationId);
                        // Character index 1 starts talking wherever it stands. Any other character
                        // farther than isNear allows leaves its table and walks to the player's
                        // current spot, and startConversation runs later from pendingConversation.
                        if (index != 1) {
                            if (!isNear(0, index)) {
                                leaveTable(index);
                                pendingConversation[index] = conversationId;
                                walkTo(index, positions[0]);
                                characterStates[index] = 5;
                                continue;
                            }
                        }
                        // Starts only while the player is idle or walking.
                        if (characterStates[0] == 0 || characterStates[0] == 1) {
                            startConversation(conversationId, characterIdAt(index), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when both the horizontal and vertical gaps are at most one tile width; tileWidth bounds
     * the vertical gap as well. With 48-pixel tiles, gaps of 40 and 50 give false.
     */
    public static boolean isNear(int first, int second) {
        int dx = positions[first][0] - positions[second][0] < 0 ? -(positions[first][0] - positions[second][0])
                : positions[first][0] - positions[second][0];
        int dy = positions[first][1] - positions[second][1] < 0 ? -(positions[first][1] - positions[second][1])
                : positions[first][1] - positions[second][1];
        if (dx <= tileWidth && dy <= tileWidth) {
            return true;
        }
        return false;
    }

    /**
     * Reads a binary dialogue file. It holds a record count, the three bit sets, the two start
     * conversation ids, replay names, one character mask per record, the size of the record block,
     * one offset per record and then the block itself. Records not already done and offered to
     * some character are parsed at once; the others are stored as null and parsed on demand.
     */
    private void loadBinaryDialogue(String path) {
        System.out.println(new StringBuffer().append("loadBinaryDialogue ").append(path).toString());
        GameMidlet.logMemory();
        InputStream resourceAsStream;
        if ((resourceAsStream = getClass().getResourceAsStream(path)) == null) {
            return;
        }
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int count = stream.readInt();
            doneConversations.readFrom(stream);
            listedConversations.readFrom(stream);
            autoStartConversations.readFrom(stream);
            dayStartConversation = stream.readInt();
            loadStartConversation = stream.readInt();
            int replayCount = stream.readInt();
            for (int i = 0; i < replayCount; i++) {
                replayNames.addElement(stream.readUTF());
            }
            System.out.println(new StringBuffer().append("read ").append(replayCount).append(" replay file names")
                    .toString());
            characterMasks = new int[count];
            for (int i = 0; i < count; i++) {
                characterMasks[i] = stream.readInt();
            }
            System.out.println(new StringBuffer().append("read ").append(count).append(" characterMasks").toString());
            conversationDataSize = stream.readInt();
            conversationOffsets = new short[count];
            for (int i = 0; i < count; i++) {
                conversationOffsets[i] = stream.readShort();
            }
            System.out.println(new StringBuffer().append("read ").append(count).append(" conversation offsets")
                    .toString());
            conversationData = new byte[conversationDataSize];
            stream.readFully(conversationData);
            System.out.println(new StringBuffer().append("read ").append(conversationDataSize)
                    .append(" bytes conversation data").toString());
            stream.close();
            conversations.size();
            for (int i = 0; i < count; i++) {
                LevelData conv = null;
                if (!doneConversations.testBit(i) && characterMasks[i] != 0) {
                    conv = readConversation(i);
                }
                conversations.addElement(conv);
            }
        } catch (IOException e1) {}
        GameMidlet.logMemory();
    }

    public static LevelData getConversation(int id) {
        LevelData conv;
        if ((conv = (LevelData) conversations.elementAt(id)) == null) {
            conv = readConversation(id);
            conversations.setElementAt(conv, id);
        }
        return conv;
    }

    /**
     * Parses one record starting at its offset. The stream runs to the end of the block, so
     * LevelData.read decides where the record ends.
     */
    private static LevelData readConversation(int id) {
        LevelData conv = new LevelData();
        ByteArrayInputStream stream = new ByteArrayInputStream(conversationData, conversationOffsets[id],
                conversationDataSize - conversationOffsets[id]);
        conv.read(new DataInputStream(stream));
        // The valid flag marks the two start conversations, which chooseResponse treats as
        // auto-start.
        if (id == dayStartConversation || id == loadStartConversation) {
            conv.valid = true;
        }
        return conv;
    }

    /**
     * Drops a parsed conversation's arrays and its slot so getConversation re-parses it later. The
     * conversation currently being shown is kept.
     */
    private static void releaseConversation(int id) {
        LevelData conv;
        if ((conv = (LevelData) conversations.elementAt(id)) != null && conv != activeConversation) {
            conv.valid = false;
            conv.unlockIds = null;
            conv.groupItems = null;
            conv.levelNames = null;
            conv.levelTimes = null;
            conv.groupNames = null;
            conversations.setElementAt(null, id);
        }
    }

    /**
     * Spot where a table's host stands when no replay has set one. It is 12 pixels above the
     * middle of the top edge for tall tables and 12 pixels left of the vertical middle for wide
     * ones. With 48-pixel tiles and 24-pixel insets, a wide table at tile (2, 3) gives left 120,
     * top 168 and height 48, so the spot is (108, 192).
     */
    public static void getPlayerSpot(int[] out, int node) {
        int left = nodePos[node][0] * tileWidth + cellW;
        int top = nodePos[node][1] * tileHeight + cellH;
        int width = (nodeSideMask & 1 << node) != 0 ? 2 * tileWidth - 2 * cellW : 3 * tileWidth - 2 * cellH;
        int height = (nodeSideMask & 1 << node) != 0 ? 3 * tileHeight - 2 * cellH : 2 * tileHeight - 2 * cellW;
        out[0] = (nodeSideMask & 1 << node) != 0 ? left + width / 2 : left - 12;
        out[1] = (nodeSideMask & 1 << node) != 0 ? top - 12 : top + height / 2;
    }

    /**
     * Spot for the guest: 24 pixels right of a tall table at its vertical middle, or centred 24
     * pixels above a wide one. For the wide table at tile (2, 3) with 48-pixel tiles that is (168,
     * 144).
     */
    public static void getOpponentSpot(int[] out, int node) {
        int left = nodePos[node][0] * tileWidth + cellW;
        int top = nodePos[node][1] * tileHeight + cellH;
        int width = (nodeSideMask & 1 << node) != 0 ? 2 * tileWidth - 2 * cellW : 3 * tileWidth - 2 * cellH;
        int height = (nodeSideMask & 1 << node) != 0 ? 3 * tileHeight - 2 * cellH : 2 * tileHeight - 2 * cellW;
        out[0] = (nodeSideMask & 1 << node) != 0 ? left + width + 24 : left + width / 2;
        out[1] = (nodeSideMask & 1 << node) != 0 ? top + height / 2 : top - 24;
    }

    /**
     * Spot 12 pixels up and left of the table's inset corner, for example (108, 156) for a table
     * whose inset corner is (120, 168).
     */
    public static void getWatchSpot(int[] out, int node) {
        int left = nodePos[node][0] * tileWidth + cellW;
        int top = nodePos[node][1] * tileHeight + cellH;
        out[0] = left - 12;
        out[1] = top - 12;
    }

    /**
     * Builds the per-day data from the collision layer. The first scan counts tables; for example
     * variants 0 and 2 give three tables, and table 1 stays at tile (0, 0). The second scan fills
     * the table corners, the entrance, the bar span and character start positions.
     */
    private void buildScreen(int day) {
        nodeCount = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int tileType = (collisionTiles[row * mapWidth + col] & 0xf0) >> 4;
                if (tileType == 1) {
                    nodeCount = nodeCount > (collisionTiles[row * mapWidth + col] & 0xf) + 1 ? nodeCount
                            : (collisionTiles[row * mapWidth + col] & 0xf) + 1;
                }
            }
        }
        nodePos = new int[nodeCount][2];
        cellOrigins = new int[nodeCount][2];
        characterIds = dayCharacters[day];
        characterCount = characterIds.length;
        positions = new int[characterCount][2];
        homePositions = new int[characterCount][2];
        animIndex = new int[characterCount];
        animFrame = new int[characterCount];
        characterStates = new int[characterCount];
        timers = new int[characterCount];
        pendingConversation = new int[characterCount];
        followTargets = new int[characterCount];
        for (int i = 0; i < characterCount; i++) {
            // Each character gets a random timer between 20000 and 60000 and no follow target.
            timers[i] = PoolGame.randomInt(20000, 60000);
            followTargets[i] = -1;
        }
        // Bit per table already located, so only the first tile of each table in row-major order
        // sets its corner.
        int scanPass = 0;
        minCol = mapWidth;
        maxCol = 0;
        nodeSideMask = 0;
        bubbleMask = 0;
        walkingMask = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int tileType = (collisionTiles[row * mapWidth + col] & 0xf0) >> 4;
                int tileVariant = collisionTiles[row * mapWidth + col] & 0xf;
                switch (tileType) {
                    case 0:
                        // The entrance is at the tile's horizontal centre and two tiles below its
                        // top; with 48-pixel tiles, column 5 and row 10 give (264, 576).
                        if (tileVariant == 1) {
                            spawnPos[0] = col * tileWidth;
                            spawnPos[1] = row * tileHeight;
                            spawnPos[0] += tileWidth / 2;
                            spawnPos[1] += tileHeight << 1;
                        }
                        // Variant-9 tiles in the last four rows mark the bar; their column range
                        // is recorded.
                        if (tileVariant == 9 && row > mapHeight - 5) {
                            if (col < minCol) {
                                minCol = col;
                            }
                            if (col > maxCol) {
                                maxCol = col;
                            }
                        }
                        break;
                    case 1:
                        // Table tile; the first tile found is the top-left corner
                        if ((scanPass & 1 << tileVariant) == 0) {
                            nodePos[tileVariant][0] = col;
                            nodePos[tileVariant][1] = row;
                            // Two columns to the right, a three-wide table still shows the same
                            // tile value, while a two-wide table shows something else, which marks
                            // it tall.
                            if (collisionTiles[row * mapWidth + col + 2] != collisionTiles[row * mapWidth + col]) {
                                nodeSideMask |= 1 << tileVariant;
                            }
                            scanPass |= 1 << tileVariant;
                        }
                        break;
                    case 2:
                        // Characters with a start marker are placed at the tile's horizontal
                        // centre and its bottom edge; tileWidth is used for both axes. Characters
                        // without a marker stay at (0, 0) for placeCharacters to handle.
                        positions[tileVariant][0] = col * tileWidth + tileWidth / 2;
                        positions[tileVariant][1] = (row + 1) * tileWidth;
                        break;
                    default:
                        break;
                }
            }
        }
        minCol++;
        maxCol--;
        walkTargets = new int[characterCount][2];
        stepTimers = new int[characterCount];
        characterFacing = new int[characterCount];
        detourDirs = new int[characterCount];
        characterParams = new int[characterCount];
        for (int i = 0; i < characterCount; i++) {
            detourDirs[i] = -1;
        }
        for (int i = 0; i < nodeCount; i++) {
            // Hosts initially stand at the default player spot until a replay frame moves it.
            getPlayerSpot(cellOrigins[i], i);
        }
        nodeState = new int[nodeCount];
        tableBallPos = new int[nodeCount << 4][2];
        nodeAnim = new int[nodeCount];
        nodeParam = new int[nodeCount];
        nodeMasks = new int[nodeCount];
        nodeLabels = new String[nodeCount];
        nodeReplays = new Vector[nodeCount];
        nodeData = new byte[nodeCount][];
        nodeReplayFrame = new int[nodeCount];
        nodeLinks = new int[nodeCount][2];
        // Every table starts with both seats empty.
        for (int i = 0; i < nodeCount; i++) {
            nodeLinks[i][0] = -1;
            nodeLinks[i][1] = -1;
        }
        pathsDirty = true;
        // Known characters accumulate over all days up to the loaded one.
        for (int d = 0; d <= day; d++) {
            GameState.knownCharacters |= dayKnownCharacters[d];
        }
    }

    /**
     * Places characters that have no map marker. Id 0, and id 4 except on days 0 and 6, enter at
     * the entrance (id 4 one tile lower) and walk two tiles up, id 4 also one tile left. Every
     * other id stands at its bar spot. Characters placed by rule take their bar spot as home;
     * marker-placed characters take their start position as home.
     */
    private void placeCharacters(int day) {
        for (int index = 0; index < characterCount; index++) {
            int characterId = characterIdAt(index);
            if (positions[index][0] > -16 && positions[index][0] < 16 && positions[index][1] > -16
                    && positions[index][1] < 16) {
                if (characterId != 0 && (characterId != 4 || day == 0 || day == 6)) {
                    if (characterId == 1) {
                        getBarPosition(index, positions[index]);
                        // Id 1 is at index 1 on every day, so writing slot 1 here is the same as
                        // using index.
                        animIndex[1] = 4;
                        animFrame[1] = 0;
                    } else {
                        getBarPosition(index, positions[index]);
                        animIndex[index] = 4;
                        animFrame[index] = 2;
                    }
                } else {
                    positions[index][0] = spawnPos[0];
                    positions[index][1] = spawnPos[1] + (characterId == 4 ? tileHeight : 0);
                    tmpPoint[0] = spawnPos[0] - (characterId == 4 ? tileWidth : 0);
                    tmpPoint[1] = spawnPos[1] - 2 * tileHeight;
                    walkTo(index, tmpPoint);
                }
                getBarPosition(index, homePositions[index]);
            } else {
                homePositions[index][0] = positions[index][0];
                homePositions[index][1] = positions[index][1];
            }
        }
    }

    /**
     * Id 1 stands at the middle of the bar span near the bottom row. Others are spaced half a tile
     * apart by index, starting three columns left of minCol; with minCol 4 and 48-pixel tiles,
     * index 5 gets x 144.
     */
    private static void getBarPosition(int index, int[] out) {
        int characterId;
        if ((characterId = characterIdAt(index)) == 1) {
            out[0] = (minCol + maxCol) * tileWidth / 2;
            out[1] = (mapHeight - 1) * tileHeight + 16;
            return;
        }
        out[0] = (minCol - 3 + index) * tileWidth / 2;
        out[1] = (mapHeight - 2) * tileHeight - tileHeight / 2;
    }

    /**
     * Table where the character holds either seat, or -1.
     */
    public static int nodeOf(int index) {
        for (int node = 0; node < nodeCount; node++) {
            if (nodeLinks[node][0] == index || nodeLinks[node][1] == index) {
                return node;
            }
        }
        return -1;
    }

    /**
     * Table where the character is the host, or -1.
     */
    private static int nodeHostedBy(int index) {
        for (int node = 0; node < nodeCount; node++) {
            if (nodeLinks[node][0] == index) {
                return node;
            }
        }
        return -1;
    }

    /**
     * A host leaving frees the whole table, sending the guest back to idle as well. A guest
     * leaving frees only its own seat. Only the first table that matches is changed.
     */
    private static void leaveTable(int index) {
        for (int node = 0; node < nodeCount; node++) {
            if (nodeLinks[node][0] == index) {
                clearNode(node);
                return;
            }
            if (nodeLinks[node][1] == index) {
                nodeLinks[node][1] = -1;
                characterStates[index] = 0;
                timers[index] = 0;
                return;
            }
        }
    }

    /**
     * Returns the other seat's index at the first table the character sits at, which may itself be
     * -1; -1 also means not seated.
     */
    public static int partnerOf(int index) {
        for (int node = 0; node < nodeCount; node++) {
            if (nodeLinks[node][0] == index) {
                return nodeLinks[node][1];
            }
            if (nodeLinks[node][1] == index) {
                return nodeLinks[node][0];
            }
        }
        return -1;
    }

    public static boolean isAtTable(int index) {
        for (int node = 0; node < nodeCount; node++) {
            if (nodeLinks[node][0] == index || nodeLinks[node][1] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends both seated characters back to idle with expired timers, empties both seats and marks
     * the table idle so paint still draws its balls.
     */
    public static void clearNode(int node) {
        if (nodeLinks[node][0] != -1) {
            int host = nodeLinks[node][0];
            characterStates[host] = 0;
            timers[nodeLinks[node][0]] = 0;
        }
        if (nodeLinks[node][1] != -1) {
            int guest = nodeLinks[node][1];
            characterStates[guest] = 0;
            timers[nodeLinks[node][1]] = 0;
        }
        nodeLinks[node][0] = -1;
        nodeLinks[node][1] = -1;
        nodeState[node] = 1;
    }

    /**
     * Only records the seats; callers set the characters' states and walking.
     */
    public static void seatPlayers(int node, int host, int guest) {
        nodeLinks[node][0] = host;
        nodeLinks[node][1] = guest;
    }

    /**
     * Swaps in an empty replay vector so loading the file fills it, keeps that vector for the
     * table, loads its first frame into the controller to get the starting balls and restores the
     * previous replay afterwards. When loading fails the table's label and state stay as they
     * were.
     */
    public static void loadReplay(int node, String name) {
        Vector savedFrames = CameraData.currentReplay;
        CameraData.currentReplay = new Vector<>();
        if (GameApp.loadResourceFile(name)) {
            nodeLabels[node] = new String(name);
            nodeState[node] = 2;
            nodeReplays[node] = CameraData.currentReplay;
            CameraData.controller.loadState((byte[]) nodeReplays[node].elementAt(0));
            nodeData[node] = CameraData.controller.saveState();
            mapNodeBalls(node);
            nodeParam[node] = CameraData.currentLevel;
        }
        // Resetting to -1 makes the next advanceReplays scan start at table 0.
        currentNode = -1;
        CameraData.currentReplay = savedFrames;
    }

    public static void rackNode(int node) {
        nodeState[node] = 1;
        // The random value picks the rack and is kept so paint draws the matching ball frames.
        nodeParam[node] = PoolGame.randomInt(1, 2);
        CameraData.controller.rack(nodeParam[node]);
        mapNodeBalls(node);
        currentNode = -1;
    }

    // Map the pool table's ball positions onto the small table in the venue
    public static void mapNodeBalls(int node) {
        // Each ball coordinate is shifted into 16.16, divided by a per-axis constant and offset by
        // 32768, giving a fraction that is multiplied by the table's span and added to its corner.
        // Tall tables mirror the x fraction and keep the axes; wide tables swap them, so the pool
        // table's y runs along the map's x. A fraction of 32768 with a span of 96 lands 48 pixels
        // from the corner.
        int originX = scaleToView(nodePos[node][0] * tileWidth + cellW);
        int originY = scaleToView(nodePos[node][1] * tileHeight + cellH);
        int vertical;
        int spanX = (vertical = (nodeSideMask & 1 << node) != 0 ? 1 : 0) != 0
                ? 2 * scaledW - scaleToView(2 * cellW) : 3 * scaledW - scaleToView(2 * cellH);
        int spanY = vertical != 0 ? 3 * scaledH - scaleToView(2 * cellH) : 2 * scaledH - scaleToView(2 * cellW);
        for (int ball = 0; ball < PoolGame.ballCount; ball++) {
            if ((PoolGame.activeMask & 1 << ball) != 0) {
                mappedPoint[0] = (int) (((long) PoolGame.ballPos[ball][0] << 16) / 3374769L);
                if (vertical != 0) {
                    mappedPoint[0] = -mappedPoint[0] + 32768;
                } else {
                    mappedPoint[0] = mappedPoint[0] + 32768;
                }
                mappedPoint[1] = (int) (((long) PoolGame.ballPos[ball][1] << 16) / 6341884L) + 32768;
                int axis = (nodeSideMask & 1 << node) != 0 ? 0 : 1;
                mappedPoint[axis] *= spanX;
                mappedPoint[axis] = (mappedPoint[axis] < 0 ? -(-mappedPoint[axis] >> 16) : mappedPoint[axis] >> 16)
                        + originX;
                mappedPoint[1 - axis] *= spanY;
                mappedPoint[1 - axis] = (mappedPoint[1 - axis] < 0 ? -(-mappedPoint[1 - axis] >> 16)
                        : mappedPoint[1 - axis] >> 16) + originY;
                tableBallPos[(node << 4) + ball][0] = mappedPoint[axis];
                tableBallPos[(node << 4) + ball][1] = mappedPoint[1 - axis];
            }
        }
        // Kept per table because PoolGame's mask changes when another table or the match uses it.
        nodeMasks[node] = PoolGame.activeMask;
    }

    // Play the current replay frame and find where the shooter stands behind the cue ball
    private void updateCueTarget() {
        // Loads this table's replay into the shared replay and plays it up to the stored frame,
        // which sets the ball positions and the shot direction.
        PoolGame.turnMode = 5;
        CameraData.copyVector(nodeReplays[currentNode], CameraData.currentReplay);
        CameraData.playReplayAt(nodeReplayFrame[currentNode]);
        int[] cueBall = PoolGame.ballPos[0];
        int[] shot = CameraData.shotDirection;
        // Upper bound on the ray parameter; any cushion hit closer than this replaces it.
        int nearest = 16777216;
        rayDir[0] = -shot[0];
        rayDir[1] = -shot[1];
        // Casts a ray backwards from the cue ball against the four cushions and keeps the nearest
        // positive hit, the point behind the cue ball where the shooter stands.
        for (int edge = 0; edge < 4; edge++) {
            int hit;
            if ((hit = TrackMath.lineParam(TrackMath.cornerPoints[edge], TrackMath.cushionDirs[edge], cueBall,
                    rayDir)) > 0 && hit < nearest) {
                nearest = hit;
                cueHit[0] = cueBall[0] + (((rayDir[0] ^ hit) & 0x8000000) != 0
                        ? -(int) ((long) -rayDir[0] * hit >> 16)
                        : (int) ((long) rayDir[0] * hit >> 16));
                cueHit[1] = cueBall[1] + (((rayDir[1] ^ hit) & 0x8000000) != 0
                        ? -(int) ((long) -rayDir[1] * hit >> 16)
                        : (int) ((long) rayDir[1] * hit >> 16));
            }
        }
        // Maps the hit point onto the venue map the same way mapNodeBalls maps balls, but with
        // tile sizes in map pixels, and stores it as the host's standing spot.
        int node = currentNode;
        int originX = nodePos[node][0] * tileWidth + cellW;
        int originY = nodePos[node][1] * tileHeight + cellH;
        int vertical;
        int spanX = (vertical = (nodeSideMask & 1 << node) != 0 ? 1 : 0) != 0
                ? 2 * tileWidth - scaleToView(2 * cellW) : 3 * tileWidth - scaleToView(2 * cellH);
        int spanY = vertical != 0 ? 3 * tileHeight - scaleToView(2 * cellH) : 2 * tileHeight - scaleToView(2 * cellW);
        mappedPoint[0] = (int) (((long) VenueScreen.cueHit[0] << 16) / 3374769L);
        if (vertical != 0) {
            mappedPoint[0] = -mappedPoint[0] + 32768;
        } else {
            mappedPoint[0] = mappedPoint[0] + 32768;
        }
        mappedPoint[1] = (int) (((long) VenueScreen.cueHit[1] << 16) / 6341884L) + 32768;
        int axis = (nodeSideMask & 1 << node) != 0 ? 0 : 1;
        mappedPoint[axis] *= spanX;
        mappedPoint[axis] = (mappedPoint[axis] < 0 ? -(-mappedPoint[axis] >> 16) : mappedPoint[axis] >> 16) + originX;
        mappedPoint[1 - axis] *= spanY;
        mappedPoint[1 - axis] = (mappedPoint[1 - axis] < 0 ? -(-mappedPoint[1 - axis] >> 16)
                : mappedPoint[1 - axis] >> 16) + originY;
        cellOrigins[node][0] = mappedPoint[axis];
        cellOrigins[node][1] = mappedPoint[1 - axis];
    }

    /**
     * Picks the next table round-robin after currentNode that has a replay and overlaps the
     * screen, then either advances its replay one frame or, when its host is not yet in place,
     * sends the host walking and tries the next table. If nothing qualifies, currentNode keeps its
     * old value; only -1 stops.
     */
    public final void advanceReplays(int depth) {
        // Pick the next table with a replay that is on screen
        for (int step = 1; step <= nodeCount; step++) {
            int node = (step + currentNode) % nodeCount;
            if (nodeState[node] == 2 || nodeState[node] == 3) {
                int left = nodePos[node][0] * tileWidth;
                int top = nodePos[node][1] * tileHeight;
                int right = left + ((nodeSideMask & 1 << node) != 0 ? 2 * tileWidth : 3 * tileWidth);
                int bottom = top + ((nodeSideMask & 1 << node) != 0 ? 3 * tileHeight : 2 * tileHeight);
                if (right + scrollX > 0 && left + scrollX < GameBase.screenWidth && bottom + scrollY > 0
                        && top + scrollY < GameBase.screenHeight) {
                    currentNode = node;
                    break;
                }
            }
        }
        if (currentNode == -1) {
            return;
        }
        if (nodeState[currentNode] == 2) {
            updateCueTarget();
        }
        int host = nodeLinks[currentNode][0];
        int guest = nodeLinks[currentNode][1];
        int ready;
        // The replay is ready when the host is within 1 pixel of its spot on both axes; a table
        // with no host is always ready.
        if (host != -1) {
            int node = currentNode;
            int dx = positions[host][0] - cellOrigins[node][0] < 0 ? -(positions[host][0] - cellOrigins[node][0])
                    : positions[host][0] - cellOrigins[node][0];
            int dy = positions[host][1] - cellOrigins[node][1] < 0 ? -(positions[host][1] - cellOrigins[node][1])
                    : positions[host][1] - cellOrigins[node][1];
            if ((dx > dy ? dx : dy) <= 1) {
                ready = 1;
            } else {
                ready = 0;
            }
        } else {
            ready = 1;
        }
        int playing = ready;
        // A table where the player sits never plays its replay.
        if (host == 0 || guest == 0) {
            playing = 0;
        }
        if (playing == 0) {
            nodeState[currentNode] = 3;
            // The host walks over unless it is already walking or is the player.
            if ((walkingMask & 1 << host) == 0 && host != 0) {
                walkTo(host, cellOrigins[currentNode]);
                characterStates[host] = 4;
            }
            // The depth limit lets one call try each table once before giving up.
            if (depth < nodeCount) {
                advanceReplays(depth + 1);
                return;
            }
        } else {
            if (nodeState[currentNode] != 2) {
                nodeState[currentNode] = 2;
                updateCueTarget();
            }
            // Wraps at the replay length; for example frame 39 of 40 returns to 0.
            nodeReplayFrame[currentNode] = (nodeReplayFrame[currentNode] + 1) % nodeReplays[currentNode].size();
        }
    }

    /**
     * Opens the generated hub, so the player first sees the titles refreshConversations listed for
     * this character.
     */
    public final void talkTo(int index) {
        openConversation(characterHubs[index], characterIdAt(index));
    }

    /**
     * The id is stored even when out of range, but only an existing id is opened.
     */
    public static void startConversation(int id, int speaker, boolean unused) {
        VenueScreen.activeConversationId = id;
        if (id >= 0 && id < conversations.size()) {
            openConversation(getConversation(id), speaker);
        }
    }

    /**
     * Does nothing for a conversation without responses, so characters with an empty hub cannot be
     * talked to. Otherwise the speaker leaves any table and enters state 3, unless already heading
     * to a table, and the player enters state 3. The conversation opens on its first line, or on
     * its first prompt when it has no lines.
     */
    private static void openConversation(LevelData conv, int speaker) {
        if (conv.groupCount <= 0) {
            return;
        }
        CameraData.initPanel(conv, portrait, bubbleAnim, speaker, speaker, 0, 0);
        VenueScreen.activeConversation = conv;
        VenueScreen.activeSpeaker = speaker;
        int index = indexOfCharacter(speaker);
        // indexOfCharacter returns -1 for an absent speaker, so the speaker must be present that
        // day.
        if (characterStates[index] != 4) {
            int node;
            if ((node = nodeOf(index)) != -1) {
                leaveTable(index);
            }
            characterStates[index] = 3;
        }
        characterStates[0] = 3;
        wager = -1;
        wagerKind = 0;
        if (VenueScreen.activeConversation.levelCount > 0) {
            showLine(VenueScreen.activeConversation, 0);
            return;
        }
        resolveSpeaker(VenueScreen.activeConversation, 0);
        if (VenueScreen.activeConversation.groupCount > 0) {
            showPrompt(VenueScreen.activeConversation, 0);
        }
    }

    public static void showPrompt(LevelData conv, int prompt) {
        VenueScreen.activePrompt = prompt;
        String text = conv.groupNames[prompt];
        CameraData.lowerBubble.clear();
        // Prompts are shown in upper case in the lower bubble.
        CameraData.lowerBubble.setText(CameraData.altFont, text.toUpperCase());
        CameraData.lowerBubble.layout();
        CameraData.lowerBubbleShown = true;
        CameraData.lowerPortrait = 0;
    }

    private static void resolveSpeaker(LevelData conv, int line) {
        // levelTimes holds a speaker id per line; -1 there, or a conversation with no lines, falls
        // back to the active speaker.
        if ((speakerId = conv.levelCount > 0 ? (int) conv.levelTimes[line] : -1) == -1) {
            speakerId = activeSpeaker;
        }
    }

    public static void showLine(LevelData conv, int line) {
        VenueScreen.activeLine = line;
        resolveSpeaker(conv, line);
        CameraData.showBubble(conv.levelNames[VenueScreen.activeLine], speakerId, speakerId);
        String upper = conv.levelNames[VenueScreen.activeLine].toUpperCase();
        int length = characterIds.length;
        // Characters named in the line become known
        for (int index = 0; index < length; index++) {
            int characterId = characterIdAt(index);
            if (upper.indexOf(PlayerSelectScreen.shortNames[characterId]) != -1) {
                GameState.knownCharacters |= 1 << characterId;
            }
        }
        // The last line also shows the first prompt, so the reply choice appears together with it.
        if (VenueScreen.activeLine == conv.levelCount - 1) {
            showPrompt(activeConversation, 0);
        }
    }

    // Run the actions attached to a chosen response
    public final void chooseResponse(LevelData conv, int response) {
        // Match and payout settings go back to their defaults before the actions run, so each
        // response starts from the same base.
        wager = -1;
        wagerKind = 0;
        payoutPercent = 100;
        PoolGame.turnWait = 5;
        PoolGame.checkFirstHit = true;
        PoolGame.targetScore = 20;
        matchLevel = 2;
        matchMode = 1;
        int chained = 0;
        // Start conversations are marked valid, and this skips the end-of-talk cleanup below for
        // them.
        boolean autoStart = conv.valid;
        if (conv.groupItems[response] != null) {
            for (int i = 0; i < conv.groupItems[response].length; i++) {
                int action;
                int type;
                // Actions are packed with the type in the top byte and arguments in bits 16 to 23,
                // bits 8 to 15 and bits 0 to 7, or in the low 16 bits for amounts.
                switch (type = ((action = conv.groupItems[response][i]) & ~0xffffff) >> 24) {
                    case 1:
                    case 2:
                        // Types 1 and 2 add or remove the low 16 bits in coins; 0x010001F4 adds
                        // 500.
                        GameState.addCoins(type == 1 ? action & 0xffff : -(action & 0xffff));
                        break;
                    case 3:
                        // Type 3 opens another conversation with the same speaker, and the chained
                        // flag keeps this talk's cleanup from running.
                        startConversation((action & 0xff0000) >> 16, activeSpeaker, false);
                        chained = 1;
                        break;
                    // Type 4 seats the player against the character id in the low byte. It uses
                    // the player's table, else the opponent's, else the nearest free one. Bits 16
                    // to 23 give the mode and bits 8 to 15 the stake. Nothing happens when no
                    // table is found.
                    case 4:
                        {
                            int characterId;
                            int opponent = indexOfCharacter(characterId = action & 0xff);
                            int node;
                            if ((node = nodeOf(0)) == -1) {
                                node = nodeOf(opponent);
                            }
                            if (node == -1) {
                                node = nearestNode(0, opponent);
                            }
                            if (node != -1) {
                                int mode = (action & 0xff0000) >> 16;
                                int stake = (action & 0xff00) >> 8;
                                clearNode(node);
                                seatPlayers(node, 0, opponent);
                                challengeOpponent = characterId;
                                challengeStake = stake;
                                challengeMode = mode;
                                challengeNode = node;
                                characterStates[0] = 7;
                                characterStates[opponent] = 7;
                            }
                            break;
                        }
                    case 10:
                        {
                            // Type 10 reopens up to three conversations. A zero second or third
                            // byte means no id, so id 0 can only be given first.
                            doneConversations.clearBit((action & 0xff0000) >> 16);
                            int second;
                            if ((second = (action & 0xff00) >> 8) > 0) {
                                doneConversations.clearBit(second);
                            }
                            int third;
                            if ((third = action & 0xff) > 0) {
                                doneConversations.clearBit(third);
                            }
                            break;
                        }
                    case 11:
                        {
                            // Type 11 marks up to three conversations done, with the same zero
                            // rule as type 10.
                            doneConversations.setBit((action & 0xff0000) >> 16);
                            int second;
                            if ((second = (action & 0xff00) >> 8) > 0) {
                                doneConversations.setBit(second);
                            }
                            int third;
                            if ((third = action & 0xff) > 0) {
                                doneConversations.setBit(third);
                            }
                            break;
                        }
                    case 12:
                        {
                            winConversation = (action & 0xff0000) >> 16;
                            lossConversation = (action & 0xff00) >> 8;
                            int level;
                            // The level byte is stored plus one, so 0 keeps the default and 3 sets
                            // matchLevel 2.
                            if ((level = action & 0xff) > 0) {
                                level--;
                                matchLevel = level;
                                matchMode = 1;
                            }
                            break;
                        }
                    case 13:
                        wager = action & 0xffff;
                        wagerKind = (action & 0xff0000) >> 16;
                        break;
                    case 14:
                        {
                            // Type 14 starts a replay between two characters. Name index 0 picks
                            // one of the resources /1.replay to /3.replay at random. Character ids
                            // are stored plus one, with 0 for no second player.
                            int nameIndex = (action & 0xff0000) >> 16;
                            String path;
                            if (nameIndex != 0) {
                                path = new String(new StringBuffer().append("/")
                                        .append((String) replayNames.elementAt(nameIndex)).append(".replay")
                                        .toString());
                            } else {
                                int pick = PoolGame.randomInt(1, 3);
                                path = new String(new StringBuffer().append("/").append(pick).append(".replay")
                                        .toString());
                            }
                            int first = indexOfCharacter(((action & 0xff00) >> 8) - 1);
                            int secondId = action & 0xff;
                            int second = -1;
                            if (secondId > 0) {
                                second = indexOfCharacter(secondId - 1);
                            }
                            int node;
                            // A table hosted by either character is reused and anyone else seated
                            // there is sent back to idle. Otherwise the nearest free table is
                            // taken.
                            if ((node = nodeHostedBy(first)) == -1 && second != -1) {
                                node = nodeHostedBy(second);
                            }
                            if (node != -1) {
                                int host;
                                if ((host = nodeLinks[node][0]) != -1 && host != first && host != second) {
                                    characterStates[host] = 0;
                                    timers[host] = 0;
                                }
                                int guest;
                                if ((guest = nodeLinks[node][1]) != -1 && guest != first && guest != second) {
                                    characterStates[guest] = 0;
                                    timers[guest] = 0;
                                }
                            } else {
                                node = nearestNode(first, second);
                            }
                            if (node != -1) {
                                seatPlayers(node, first, second);
                                loadReplay(node, path);
                                // The first character walks to the watch spot and the second to
                                // the opponent spot of the chosen table.
                                getWatchSpot(walkTargets[first], node);
                                walkTo(first, walkTargets[first]);
                                if (second != -1) {
                                    getOpponentSpot(walkTargets[second], node);
                                    walkTo(second, walkTargets[second]);
                                }
                            }
                            break;
                        }
                    case 16:
                        payoutPercent = (action & 0xff0000) >> 16;
                        break;
                    case 17:
                        {
                            int index;
                            // Type 17 sends a character out through the entrance.
                            leaveTable(index = indexOfCharacter((action & 0xff0000) >> 16));
                            walkTo(index, spawnPos);
                            break;
                        }
                    case 18:
                        // Type 18 records progress for the next day and flags that the venue is
                        // being left.
                        TournamentScreen.nextUnlocked = PoolStarGame.updateRecord(PoolStarGame.GAME_CAREER, currentDay + 1);
                        leavingVenue = true;
                        break;
                    case 19:
                        {
                            int index = indexOfCharacter(activeSpeaker);
                            int who;
                            // Type 19 walks a character to an offset point. The low byte picks the
                            // character as id plus one, defaulting to the speaker. Other
                            // characters start from the entrance, while indexes 0 and 1 start from
                            // their own position. Offsets carry a bias of 128, so a byte of 148
                            // moves 20 pixels.
                            if ((who = action & 0xff) > 0) {
                                index = indexOfCharacter(who - 1);
                            }
                            int[] target;
                            (target = new int[2])[0] = index != 0 && index != 1 ? spawnPos[0] : positions[index][0];
                            target[1] = index != 0 && index != 1 ? spawnPos[1] : positions[index][1];
                            target[0] += ((action & 0xff0000) >> 16) - 128;
                            target[1] += ((action & 0xff00) >> 8) - 128;
                            walkTo(index, target);
                            break;
                        }
                    case 20:
                        // Type 20 only ever raises the cue level.
                        GameState.cueLevel = (action & 0xff0000) >> 16 > GameState.cueLevel ? (action & 0xff0000) >> 16
                                : GameState.cueLevel;
                        break;
                    case 21:
                        {
                            int value = (action & 0xff0000) >> 16;
                            int index = indexOfCharacter((action & 0xff00) >> 8);
                            characterParams[index] = value;
                            break;
                        }
                    case 22:
                        {
                            // Type 22 tops coins up to a minimum; 30 coins with a minimum of 100
                            // adds 70.
                            int minimum = action & 0xffff;
                            if (GameState.coins < minimum) {
                                GameState.addCoins(minimum - GameState.coins);
                            }
                            break;
                        }
                    case 23:
                        matchLevel = (action & 0xff0000) >> 16;
                        // A nonzero byte in bits 8 to 15 selects match mode 2, otherwise mode 1.
                        if ((action & 0xff00) >> 8 > 0) {
                            matchMode = 2;
                            break;
                        }
                        matchMode = 1;
                        break;
                    case 24:
                        venueFlag = (action & 0xff0000) >> 16;
                        break;
                    case 25:
                        PoolGame.turnWait = (action & 0xff0000) >> 16;
                        PoolGame.checkFirstHit = (action & 0xff00) >> 8 > 0;
                        break;
                    case 26:
                        {
                            // Type 26 makes one character follow another. Type 27 stops a
                            // character and clears its follow target.
                            int follower = indexOfCharacter((action & 0xff0000) >> 16);
                            int leader = indexOfCharacter((action & 0xff00) >> 8);
                            characterStates[follower] = 9;
                            followTargets[follower] = leader;
                            break;
                        }
                    case 27:
                        {
                            int index;
                            stopWalking(index = indexOfCharacter((action & 0xff0000) >> 16));
                            characterStates[index] = 0;
                            followTargets[index] = -1;
                            break;
                        }
                    case 28:
                        PoolGame.targetScore = (action & 0xff0000) >> 16;
                        break;
                    default:
                        break;
                }
            }
        }
        // Ends the talk unless it chained or was a start conversation. Unless a challenge was just
        // set up, the speaker returns to 6 when seated, 0 otherwise or 1 while walking, keeping a
        // follow state, and the player returns to 0 or 1. The speaker's ring goes out and its
        // timer restarts at 1000.
        if (chained == 0 && !autoStart) {
            int nextState = 0;
            int index = indexOfCharacter(activeSpeaker);
            if (characterStates[0] != 7) {
                if (isAtTable(index)) {
                    nextState = 6;
                }
                if (characterStates[index] != 9) {
                    characterStates[index] = (walkingMask & 1 << index) != 0 ? 1 : nextState;
                }
                characterStates[0] = (walkingMask & 1) != 0 ? 1 : 0;
                playerFree = true;
            }
            bubbleMask &= ~(1 << index);
            timers[index] = 1000;
            activeSpeaker = -1;
            activeConversation = null;
        }
    }

    /**
     * Finds the closest table in state 0 or 1 whose host seat is empty or already held by either
     * character, measured as the larger axis gap from the host's position to the table's top-left
     * pixel. Returns -1 when none qualifies; host must be a valid index.
     */
    public static int nearestNode(int host, int guest) {
        int best = -1;
        int bestDistance = 9999999;
        for (int node = 0; node < nodeCount; node++) {
            if ((nodeLinks[node][0] == -1 || nodeLinks[node][0] == host || nodeLinks[node][0] == guest)
                    && (nodeState[node] == 1 || nodeState[node] == 0)) {
                int dx = positions[host][0] - nodePos[node][0] * tileWidth < 0
                        ? -(positions[host][0] - nodePos[node][0] * tileWidth)
                        : positions[host][0] - nodePos[node][0] * tileWidth;
                int dy = positions[host][1] - nodePos[node][1] * tileHeight < 0
                        ? -(positions[host][1] - nodePos[node][1] * tileHeight)
                        : positions[host][1] - nodePos[node][1] * tileHeight;
                int distance;
                if ((distance = dx > dy ? dx : dy) < bestDistance) {
                    bestDistance = distance;
                    best = node;
                }
            }
        }
        return best;
    }

    // Returns the blocking tile at a map position, or -1 when free
    private static int collisionAt(int x, int y) {
        // Positions outside the map are clamped to its edge cells.
        int px = x < 0 ? 0 : x > pixelWidth - 1 ? pixelWidth - 1 : x;
        int py = y < 0 ? 0 : y > pixelHeight - 1 ? pixelHeight - 1 : y;
        int col = px / tileWidth;
        int row = py / tileHeight;
        int offsetX = px % tileWidth;
        int offsetY = py % tileHeight;
        short tile = collisionTiles[row * mapWidth + col];
        int tileType = (collisionTiles[row * mapWidth + col] & 0xf0) >> 4;
        int tileVariant = collisionTiles[row * mapWidth + col] & 0xf;
        switch (tileType) {
            case 0:
                switch (tileVariant) {
                    // Variant 8 walls off a 14-pixel band along the map border, with extra walls
                    // on day index 2 at columns 2 and 9 for rows 1 to 6, above row 7 and below row
                    // 6.
                    case 8:
                        {
                            int leftWall = col != 0 && (currentDay != 2 || row >= 7 || row <= 0 || col != 2) ? 0 : 1;
                            int rightWall = col != mapWidth - 1 && (currentDay != 2 || row >= 7 || row <= 0 || col != 9)
                                    ? 0 : 1;
                            if (leftWall != 0 && offsetX < 14) {
                                return tile;
                            }
                            int topWall;
                            if ((topWall = row != 0 && (currentDay != 2 || row != 7) ? 0 : 1) != 0 && offsetY < 14) {
                                return tile;
                            }
                            if (rightWall != 0 && offsetX > tileWidth - 14) {
                                return tile;
                            }
                            int bottomWall;
                            if ((bottomWall = row != mapHeight - 1 && (currentDay != 2 || row != 6) ? 0 : 1) != 0
                                    && offsetY > tileHeight - 14) {
                                return tile;
                            }
                            break;
                        }
                    case 9:
                        // The topmost of a column of raw value 9 tiles blocks only its lowest 32
                        // pixels; tiles beneath another 9 block completely.
                        if (collisionTiles[(row - 1) * mapWidth + col] != 9) {
                            if (offsetY > tileHeight - 32) {
                                return tile;
                            }
                            break;
                        }
                        return tile;
                    case 10:
                        {
                            int leftWall = col != 0 && (currentDay != 2 || row >= 7 || row <= 0 || col != 2) ? 0 : 1;
                            int rightWall = col != mapWidth - 1 && (currentDay != 2 || row >= 7 || row <= 0 || col != 9)
                                    ? 0 : 1;
                            if (leftWall != 0 && offsetX < 38) {
                                return tile;
                            }
                            if (row == 0 && offsetY < 38) {
                                return tile;
                            }
                            if (rightWall != 0 && offsetX > tileWidth - 38) {
                                return tile;
                            }
                            int bottomWall;
                            if ((bottomWall = row != mapHeight - 1 && (currentDay != 2 || row != 6) ? 0 : 1) != 0
                                    && offsetY > tileHeight - 38) {
                                return tile;
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1:
                {
                    int node = tileVariant;
                    // Tables block only their inner area, inset 20 pixels on every side, with the
                    // edges themselves left passable.
                    int left = nodePos[node][0] * tileWidth + 20;
                    int top = nodePos[node][1] * tileHeight + 20;
                    int width = (nodeSideMask & 1 << node) != 0 ? 2 * tileWidth - 40 : 3 * tileWidth - 40;
                    int height = (nodeSideMask & 1 << node) != 0 ? 3 * tileHeight - 40 : 2 * tileHeight - 40;
                    if (px > left && px < left + width && py > top && py < top + height) {
                        return tile;
                    }
                    break;
                }
            case 3:
                switch (tileVariant) {
                    // Type 3 variants 1 and 3 block the lowest 32 pixels of the tile; variant 2
                    // blocks the top 20.
                    case 1:
                        if (tileHeight - offsetY < 32) {
                            return tile;
                        }
                        break;
                    case 2:
                        if (offsetY < 20) {
                            return tile;
                        }
                        break;
                    case 3:
                        if (tileHeight - offsetY < 32) {
                            return tile;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Only the player is tested against collision; other characters always pass. The two probe
     * points sit 12 pixels ahead and 6 to either side; at (100, 200) facing up they are (94, 188)
     * and (106, 188).
     */
    private boolean canStep(int index, int direction) {
        if (index != 0) {
            return true;
        }
        int[] pos = positions[index];
        switch (direction) {
            case 0:
                probe[0] = pos[0] - 6;
                probe[1] = pos[1] - 12;
                probe[2] = pos[0] + 6;
                probe[3] = pos[1] - 12;
                break;
            case 1:
                probe[0] = pos[0] + 12;
                probe[1] = pos[1] - 6;
                probe[2] = pos[0] + 12;
                probe[3] = pos[1] + 6;
                break;
            case 2:
                probe[0] = pos[0] - 6;
                probe[1] = pos[1] + 12;
                probe[2] = pos[0] + 6;
                probe[3] = pos[1] + 12;
                break;
            case 3:
                probe[0] = pos[0] - 12;
                probe[1] = pos[1] - 6;
                probe[2] = pos[0] - 12;
                probe[3] = pos[1] + 6;
                break;
            default:
                break;
        }
        if (collisionAt(this.probe[0], this.probe[1]) == -1 && collisionAt(this.probe[2], this.probe[3]) == -1) {
            return true;
        }
        return false;
    }

    public void step(int index) {
        int advanced = 0;
        // Any number of elapsed intervals advance the animation only one frame; with a
        // 250-millisecond frame and a 200-millisecond interval the timer goes from 0 to 150 and
        // the frame moves by one.
        stepTimers[index] -= GameMidlet.frameDelay;
        while (stepTimers[index] < 0) {
            stepTimers[index] += stepInterval;
            advanced = 1;
        }
        stepPos[0] = positions[index][0];
        stepPos[1] = positions[index][1];
        if (advanced != 0) {
            animFrame[index] = (animFrame[index] + 1) % 4;
        }
        switch (characterFacing[index]) {
            case 0:
                stepPos[1] -= walkSpeed;
                break;
            case 1:
                stepPos[0] += walkSpeed;
                break;
            case 2:
                stepPos[1] += walkSpeed;
                break;
            case 3:
                stepPos[0] -= walkSpeed;
                break;
            default:
                break;
        }
        // Movement happens only while a walking animation is shown. Non-player characters move
        // without a collision test.
        if (animIndex[index] < 4) {
            if (index != 0) {
                positions[index][0] = stepPos[0];
                positions[index][1] = stepPos[1];
                return;
            }
            if (canStep(index, characterFacing[index])) {
                positions[index][0] = stepPos[0];
                positions[index][1] = stepPos[1];
            }
        }
    }

    /**
     * Moves one character a step toward its walk target. When the straight way is blocked it steps
     * sideways and remembers the blocked direction to retry, and it stops when it arrives or finds
     * no way round.
     */
    public final void walk(int index) {
        int[] target = walkTargets[index];
        int[] pos = positions[index];
        int dx = target[0] - pos[0];
        int dy = target[1] - pos[1];
        // Bit per direction: 1 up, 2 right, 4 down, 8 left
        int wanted = 0;
        // A gap of 1 pixel or less on an axis counts as arrived on that axis.
        if (dx > 1) {
            wanted = 2;
        } else if (dx < -1) {
            wanted = 8;
        }
        if (dy > 1) {
            wanted |= 4;
        } else if (dy < -1) {
            wanted |= 1;
        }
        if (wanted == 0) {
            stopWalking(index);
        } else {
            // A remembered detour direction is retried first; until it clears, the character keeps
            // its current facing.
            if (detourDirs[index] != -1) {
                if (canStep(index, detourDirs[index])) {
                    wanted = 0 | 1 << detourDirs[index];
                    detourDirs[index] = -1;
                } else {
                    wanted = 0 | 1 << characterFacing[index];
                }
            }
            int dir = -1;
            int open = 0;
            while ((dir = FixedMath2.nextSetBit(wanted, dir)) != -1) {
                if (canStep(index, dir)) {
                    open |= 1 << dir;
                }
            }
            int facing;
            if (open == 0) {
                // Blocked: try to step sideways around the obstacle
                int detour = -1;
                int side = -1;
                boolean forward = PoolGame.randomInt(0, 100) < 50;
                // Tries each wanted direction, in a random order, looking for an open sideways
                // direction. Mask 10 is left and right for a vertical move and 5 is up and down
                // for a horizontal one.
                while ((detour = pickBit(wanted, detour, forward)) != -1) {
                    int sides = 0;
                    switch (detour) {
                        case 0:
                        case 2:
                            sides = 10;
                            break;
                        case 1:
                        case 3:
                            sides = 5;
                            break;
                        default:
                            break;
                    }
                    side = -1;
                    while ((side = FixedMath2.nextSetBit(sides, side)) != -1 && !canStep(index, side)) {}
                    if (side != -1) {
                        break;
                    }
                }
                if (detour == -1 || side == -1) {
                    // With no way round the walk ends, but the animation and state are left
                    // unchanged.
                    walkingMask &= ~(1 << index);
                } else {
                    detourDirs[index] = detour;
                    facing = side;
                    animIndex[index] = facing;
                    characterFacing[index] = facing;
                }
            } else {
                // Keeping the current facing when it is open stops the character switching
                // direction every frame on a diagonal.
                if ((open & 1 << characterFacing[index]) != 0) {
                    facing = characterFacing[index];
                } else {
                    facing = pickBit(open, -1, PoolGame.randomInt(0, 100) < 50);
                }
                animIndex[index] = facing;
                characterFacing[index] = facing;
            }
        }
        step(index);
    }

    /**
     * Starts a walk; walk chooses the facing on its next call.
     */
    public static void walkTo(int index, int[] target) {
        walkingMask |= 1 << index;
        walkTargets[index][0] = target[0];
        walkTargets[index][1] = target[1];
        animFrame[index] = 0;
        characterStates[index] = 1;
    }

    /**
     * Returns the facing that points from to back toward from, with the vertical axis winning
     * ties. From (0, 0) to (10, 2) it gives 3, left.
     */
    public static int directionBetween(int[] from, int[] to) {
        int[] delta;
        (delta = new int[2])[0] = to[0] - from[0];
        delta[1] = to[1] - from[1];
        if ((delta[0] < 0 ? -delta[0] : delta[0]) > (delta[1] < 0 ? -delta[1] : delta[1])) {
            if (delta[0] > 0) {
                return 3;
            }
            return 1;
        }
        if (delta[1] > 0) {
            return 0;
        }
        return 2;
    }

    /**
     * Shows the standing pose but leaves the character's state as it was.
     */
    private static void stopWalking(int index) {
        walkingMask &= ~(1 << index);
        animIndex[index] = 4;
        animFrame[index] = 0;
    }

    private static int pickBit(int mask, int previous, boolean forward) {
        if (forward) {
            return FixedMath2.nextSetBit(mask, previous);
        }
        return FixedMath2.previousSetBit(mask, previous);
    }

    /**
     * Returns the cue ball slot of a table converted back through scaleFromView, in the shared
     * ballScreenPos array.
     */
    public static int[] getNodeScreenPos(int node) {
        ballScreenPos[0] = scaleFromView(tableBallPos[node << 4][0]);
        ballScreenPos[1] = scaleFromView(tableBallPos[node << 4][1]);
        return ballScreenPos;
    }

    public final void paint(Graphics graphics) {
        // Rows start at the first visible row and end at the map's bottom. Columns start one to
        // the left of the screen and wrap around the map width. With scrollX -100 and 48-pixel
        // tiles, the first column is 1, drawn at x -52.
        int firstRow = scrollY < 0 ? -scrollY / scaledH : 0;
        int rowY = scrollY + firstRow * scaledH;
        int lastRow;
        int endRow = (lastRow = firstRow + GameBase.screenHeight / scaledH + 2) <= mapHeight ? lastRow : mapHeight;
        int firstCol = -scrollX / scaledW;
        firstCol--;
        int colX = scrollX + firstCol * scaledW;
        for (; firstCol < 0; firstCol += mapWidth) {}
        int endCol = firstCol + GameBase.screenWidth / scaledW + 3;
        int tilesPerRow = tilesetWidth / scaledW;
        int tileRows = tilesetHeight / scaledH;
        int drawX = colX;
        int drawY = rowY;
        int tileCount = tilesPerRow * tileRows;
        int row = firstRow;
        while (row < endRow) {
            int col = firstCol;
            while (col < endCol) {
                int wrapped;
                for (wrapped = col; wrapped < 0; wrapped += mapWidth - 1 + 1) {}
                for (; wrapped > mapWidth - 1; wrapped -= mapWidth - 1 + 1) {}
                int tile;
                // Tile values are one-based; an index past the tileset is skipped and zero or
                // below is filled with a flat colour.
                if ((tile = backgroundTiles[row * mapWidth + wrapped]) > 0) {
                    if (--tile < tileCount) {
                        int tileRow = tile / tilesPerRow;
                        int tileCol = tile % tilesPerRow;
                        try {
                            graphics.drawRegion(tilesetImage, tileCol * scaledW, tileRow * scaledH, scaledW, scaledH,
                                    0, drawX, drawY, 0);
                        } catch (Exception e1) {}
                    }
                } else {
                    // A sprite draw may leave a narrower clip behind, so the clip is widened
                    // before drawing primitives.
                    if (SpriteGroup.clipReset) {
                        graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
                        SpriteGroup.clipReset = false;
                    }
                    graphics.setColor(9010802);
                    graphics.fillRect(drawX, drawY, scaledW, scaledH);
                }
                col++;
                drawX += scaledW;
            }
            row++;
            drawY += scaledH;
            drawX = colX;
        }
        if (SpriteGroup.clipReset) {
            graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
            SpriteGroup.clipReset = false;
        }
        // Ball positions were already scaled into view units by mapNodeBalls, so only the scroll
        // is added here.
        for (int node = 0; node < nodeCount; node++) {
            if (nodeState[node] != 0) {
                for (int ball = 0; ball < 16; ball++) {
                    if ((nodeMasks[node] & 1 << ball) != 0) {
                        int frame = PoolGame.ballGroup(ball, nodeParam[node]);
                        ballAnim.drawFrame(graphics, frame, tableBallPos[(node << 4) + ball][0] + scrollX,
                                tableBallPos[(node << 4) + ball][1] + scrollY);
                    }
                }
            }
        }
        for (int index = 0; index < characterCount; index++) {
            try {
                // The ring's radius runs from scaleXValue(4) to scaleXValue(12) as bubblePulse
                // goes from 0 to 65536; when those come out as 4 and 12, a pulse of 32768 gives 8.
                // It is drawn as ten line segments through eleven points computed with sineLookup.
                if ((bubbleMask & 1 << index) != 0) {
                    // Pulsing ring around a character who has something to say
                    int centerX = scaleToView(positions[index][0]) + scrollX;
                    int centerY = scaleToView(positions[index][1]) + scrollY;
                    if (SpriteGroup.clipReset) {
                        graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
                        SpriteGroup.clipReset = false;
                    }
                    graphics.setColor(65280);
                    int pulse = VenueScreen.bubblePulse;
                    int minRadius = GameBase.scaleXValue(4);
                    int maxRadius = GameBase.scaleXValue(12);
                    int amount = pulse < 0 ? 0 : pulse > 65536 ? 65536 : pulse;
                    int range;
                    int radius = ((((range = maxRadius - minRadius) ^ amount) & 0x8000000) != 0
                            ? -(int) ((long) -range * amount >> 16)
                            : (int) ((long) range * amount >> 16)) + minRadius;
                    int lastX = 0;
                    int lastY = 0;
                    int radiusFixed = radius < 0 ? -(-radius << 16) : radius << 16;
                    int angleStep = (int) (1099511627776L / (10 << 16));
                    for (int segment = 0; segment <= 10; segment++) {
                        int segmentFixed;
                        int unitX = FixedMath2.sineLookup((((segmentFixed = segment < 0 ? -(-segment << 16) : segment << 16)
                                ^ angleStep) & 0x8000000) != 0
                                ? -(int) ((long) -segmentFixed * angleStep >> 16)
                                : (int) ((long) segmentFixed * angleStep >> 16));
                        int unitY = FixedMath2.sineLookup((((segmentFixed ^ angleStep) & 0x8000000) != 0
                                ? -(int) ((long) -segmentFixed * angleStep >> 16)
                                : (int) ((long) segmentFixed * angleStep >> 16)) + 4194304);
                        int offsetX = ((unitX ^ radiusFixed) & 0x8000000) != 0
                                ? -(int) ((long) -unitX * radiusFixed >> 16)
                                : (int) ((long) unitX * radiusFixed >> 16);
                        int pointX = centerX + (offsetX < 0 ? -(-offsetX >> 16) : offsetX >> 16);
                        int offsetY = ((unitY ^ radiusFixed) & 0x8000000) != 0
                                ? -(int) ((long) -unitY * radiusFixed >> 16)
                                : (int) ((long) unitY * radiusFixed >> 16);
                        int pointY = centerY + (offsetY < 0 ? -(-offsetY >> 16) : offsetY >> 16);
                        if (segment > 0) {
                            graphics.drawLine(lastX, lastY, pointX, pointY);
                        }
                        lastX = pointX;
                        lastY = pointY;
                    }
                }
                // Each sprite is centred on its character's position.
                short width = characterAnimations[0][animIndex[index]].getFrameWidth(animFrame[index]);
                short height = characterAnimations[0][animIndex[index]].getFrameHeight(animFrame[index]);
                characterAnimations[0][animIndex[index]].drawFrame(graphics, animFrame[index],
                        scaleToView(positions[index][0]) + scrollX - width / 2,
                        scaleToView(positions[index][1]) + scrollY - height / 2);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Known characters get their short name drawn just above the sprite.
        for (int index = 0; index < characterCount; index++) {
            int characterId = characterIdAt(index);
            if ((GameState.knownCharacters & 1 << characterId) != 0) {
                short spriteHeight = characterAnimations[0][animIndex[index]].getFrameHeight(animFrame[index]);
                short textWidth = ScreenManager.smallFont.measureWidth(PlayerSelectScreen.shortNames[characterId]);
                short textHeight = ScreenManager.smallFont.getHeight();
                ScreenManager.smallFont.drawString(graphics, PlayerSelectScreen.shortNames[characterId],
                        scaleToView(positions[index][0]) + scrollX - textWidth / 2,
                        scaleToView(positions[index][1]) + scrollY - textHeight - spriteHeight / 2, GameBase.clipRect);
            }
        }
        String moneyText = new StringBuffer().append("$").append(GameState.coins).toString();
        short moneyWidth = ScreenManager.bodyFont.measureWidth(moneyText);
        ScreenManager.bodyFont.drawString(graphics, moneyText, GameBase.screenWidth - moneyWidth, 0, GameBase.clipRect);
        // In state 2 the player's portrait sits at the left and the upper bubble at the right,
        // around the screen's vertical middle.
        if (characterStates[0] == 2) {
            int middleY = GameBase.screenHeight >> 1;
            int iconX = GameBase.scaleXValue(4);
            int panelX = GameBase.screenWidth - CameraData.upperBubble.bounds.width - GameBase.scaleXValue(4);
            int panelY = middleY - CameraData.portraitSprites.getFrameHeight(0) * 3 / 2;
            BorderedItem.drawBorderedItem(graphics, CameraData.portraitSprites, 0, iconX, panelY, null);
            CameraData.upperBubble.bounds.x = (short) panelX;
            CameraData.upperBubble.bounds.y = (short) panelY;
            CameraData.drawBubble(graphics, CameraData.upperBubble, 5596375, false);
        }
        if (characterStates[0] == 3) {
            CameraData.drawBubbles(graphics);
        }
        if (VenueScreen.menuOpen) {
            // The pause menu's frame is drawn before the panel; the stats panel is drawn on its
            // own.
            if (activePanel == VenueScreen.gameMenu) {
                PoolStarGame.drawItemPanel(graphics, VenueScreen.gameMenu);
            }
            activePanel.paint(graphics);
        }
        int softkeyY = GameBase.screenHeight - ScreenManager.buttons.getFrameHeight(0);
        PoolStarGame.menuBar.drawFrame(graphics, 0, 0, PoolStarGame.menuY);
        softkeyFade = 0;
        if (leftLabel != null) {
            ScreenManager.drawTextRow(graphics, 0, leftLabel, softkeyY, leftChanged ? softkeyFade : 65536, 0);
        }
        if (rightLabel != null) {
            ScreenManager.drawTextRow(graphics, 1, rightLabel, softkeyY, rightChanged ? softkeyFade : 65536, rightPos);
        }
    }

    /**
     * With the menu open there is only a CLOSE label on the right; otherwise INTERACT on the left
     * and MENU on the right. A changed flag is set whenever a label's text differs from what was
     * shown.
     */
    private static void updateSoftkeys() {
        String left = null;
        String right;
        if (menuOpen) {
            leftPos = 0;
            right = "CLOSE";
            rightPos = 1;
        } else {
            left = "INTERACT";
            leftPos = 0;
            right = "MENU";
            rightPos = 4;
        }
        if (left != null && !left.equals(leftLabel)) {
            leftChanged = true;
        }
        if (!right.equals(rightLabel)) {
            rightChanged = true;
        }
        leftLabel = left;
        rightLabel = right;
    }

    public final void keyPressed(int key) {
        super.keyPressed(key);
        // While the menu is open, keys go to the active panel and key -7 also closes the menu.
        if (menuOpen) {
            activePanel.keyPressed(GameBase.keyMask, -1);
            GameBase.keyMask = 0;
            if (key == -7) {
                closeMenu();
            }
            return;
        }
        // Key -7 opens the pause menu; key -6 sets bit 0x10 in the shared key mask.
        if (key == -7) {
            menuOpen = true;
            updateSoftkeys();
            restoreMusic();
            activePanel = VenueScreen.gameMenu;
        }
        if (key == -6) {
            GameBase.keyMask |= 0x10;
        }
    }

    /**
     * Restores a save written by save, reading fields in exactly the same order. loadLevel runs
     * first to allocate the arrays for the saved day before they are overwritten.
     */
    public final void load(DataInputStream stream) {
        try {
            loadLevel(stream.readInt());
            for (int i = 0; i < characterCount; i++) {
                characterStates[i] = stream.readInt();
                positions[i][0] = stream.readInt();
                positions[i][1] = stream.readInt();
                homePositions[i][0] = stream.readInt();
                homePositions[i][1] = stream.readInt();
                animIndex[i] = stream.readInt();
                animFrame[i] = stream.readInt();
                timers[i] = stream.readInt();
                pendingConversation[i] = stream.readInt();
                walkTargets[i][0] = stream.readInt();
                walkTargets[i][1] = stream.readInt();
                characterParams[i] = stream.readInt();
                detourDirs[i] = stream.readInt();
                followTargets[i] = stream.readInt();
            }
            for (int i = 1; i < characterIds.length; i++) {
                availableConversations[i].readFrom(stream);
            }
            doneConversations.readFrom(stream);
            playerFree = stream.readBoolean();
            firstVisit = stream.readBoolean();
            bubbleMask = stream.readInt();
            walkingMask = stream.readInt();
            speakerId = stream.readInt();
            currentNode = stream.readInt();
            challengeOpponent = stream.readInt();
            challengeStake = stream.readInt();
            challengeMode = stream.readInt();
            challengeNode = stream.readInt();
            challengeResult = stream.readInt();
            venueFlag = stream.readInt();
            pendingEvent = stream.readInt();
            matchNode = stream.readInt();
            payoutPercent = stream.readInt();
            for (int node = 0; node < nodeCount; node++) {
                int nameLength;
                // Names are stored as a length followed by that many chars.
                char[] chars = new char[nameLength = stream.readInt()];
                for (int c = 0; c < nameLength; c++) {
                    chars[c] = stream.readChar();
                }
                String name = new String(chars);
                nodeLabels[node] = name;
                nodeState[node] = stream.readInt();
                nodeAnim[node] = stream.readInt();
                nodeParam[node] = stream.readInt();
                nodeLinks[node][0] = stream.readInt();
                nodeLinks[node][1] = stream.readInt();
                // A saved replay name reloads the replay; an empty name re-racks the table with a
                // new random rack.
                if (name.length() > 0) {
                    loadReplay(node, name);
                } else {
                    rackNode(node);
                }
            }
            activeConversationId = stream.readInt();
            activePrompt = stream.readInt();
            activeSpeaker = stream.readInt();
            activeLine = stream.readInt();
            wager = stream.readInt();
            wagerKind = stream.readInt();
            winConversation = stream.readInt();
            lossConversation = stream.readInt();
            boolean speechVisible = stream.readBoolean();
            boolean promptVisible = stream.readBoolean();
            // In state 4 the dialogue is not restored. In state 2 the player is returned to idle.
            // Otherwise an open conversation is rebuilt and its line or prompt shown again as
            // saved.
            if (characterStates[0] == 4) {
                return;
            }
            if (characterStates[0] != 2) {
                if (activeConversationId != -1 && activeSpeaker != -1) {
                    CameraData.initPanel(activeConversation = getConversation(activeConversationId), portrait,
                            bubbleAnim, activeSpeaker, activeSpeaker, 0, 0);
                    if (speechVisible) {
                        showLine(activeConversation, activeLine);
                    }
                    if (promptVisible) {
                        showPrompt(activeConversation, activePrompt);
                        return;
                    }
                }
                return;
            }
            characterStates[0] = 0;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes the day, each character's fields, the conversation bits, the shared flags, each table
     * and the open conversation, with the bubble visibility last. load must read them in the same
     * order. Errors are printed and leave the stream partly written.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(currentDay);
            for (int i = 0; i < characterCount; i++) {
                stream.writeInt(characterStates[i]);
                stream.writeInt(positions[i][0]);
                stream.writeInt(positions[i][1]);
                stream.writeInt(homePositions[i][0]);
                stream.writeInt(homePositions[i][1]);
                stream.writeInt(animIndex[i]);
                stream.writeInt(animFrame[i]);
                stream.writeInt(timers[i]);
                stream.writeInt(pendingConversation[i]);
                stream.writeInt(walkTargets[i][0]);
                stream.writeInt(walkTargets[i][1]);
                stream.writeInt(characterParams[i]);
                stream.writeInt(detourDirs[i]);
                stream.writeInt(followTargets[i]);
            }
            for (int i = 1; i < characterIds.length; i++) {
                availableConversations[i].writeTo(stream);
            }
            doneConversations.writeTo(stream);
            stream.writeBoolean(playerFree);
            stream.writeBoolean(firstVisit);
            stream.writeInt(bubbleMask);
            stream.writeInt(walkingMask);
            stream.writeInt(speakerId);
            stream.writeInt(currentNode);
            stream.writeInt(challengeOpponent);
            stream.writeInt(challengeStake);
            stream.writeInt(challengeMode);
            stream.writeInt(challengeNode);
            stream.writeInt(challengeResult);
            stream.writeInt(venueFlag);
            stream.writeInt(pendingEvent);
            stream.writeInt(matchNode);
            stream.writeInt(payoutPercent);
            for (int node = 0; node < nodeCount; node++) {
                if (nodeLabels[node] != null) {
                    stream.writeInt(nodeLabels[node].length());
                    stream.writeChars(nodeLabels[node]);
                } else {
                    stream.writeInt(0);
                }
                stream.writeInt(nodeState[node]);
                stream.writeInt(nodeAnim[node]);
                stream.writeInt(nodeParam[node]);
                stream.writeInt(nodeLinks[node][0]);
                stream.writeInt(nodeLinks[node][1]);
            }
            stream.writeInt(activeConversationId);
            stream.writeInt(activePrompt);
            stream.writeInt(activeSpeaker);
            stream.writeInt(activeLine);
            stream.writeInt(wager);
            stream.writeInt(wagerKind);
            stream.writeInt(winConversation);
            stream.writeInt(lossConversation);
            stream.writeBoolean(CameraData.upperBubbleShown);
            stream.writeBoolean(CameraData.lowerBubbleShown);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
