/*
 * Drives the game's flow outside the play loop and supplies shared helpers for it. At startup
 * handleLifecycle(1) loads data on the calling thread and, through the lock monitor, waits for
 * handleEvent to record the language and sound answers and the end of the splash screens. Later
 * events swap menus, the level screen and the game view through DemoController, loading and
 * unloading GameResources groups behind a blank progress screen. Progress and per-level best
 * scores are kept in record stores. The static part holds whole-degree lookup tables, random
 * ranges, the in-game message box, enemy updates with the aim-lock decision, procedural tile-map
 * building and the painting of most in-game elements, all reading and writing GameWorld's static
 * state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameController {
    /**
     * Index of the chosen language in the list from GameResources.loadLanguageTags, stored as one
     * byte in the "lang" record; -1 means nothing has been chosen yet, which makes
     * buildLanguageMenu use a fixed title and preselect by device locale.
     */
    private static int selectedLanguage = -1;
    public static boolean initialized = false;
    /**
     * Loader milestone guarded by lock: 4 once object group 0 is loaded in handleLifecycle(1), 5
     * once sounds are handled and the loader is waiting for the splash to end. handleEvent reads
     * it to decide whether to notify and which menu follows the language step.
     */
    private static int loadState = 1;
    /**
     * Progress of the user-facing startup steps, also guarded by lock: 4 after the language is
     * applied, 5 after the sound question is answered (events 6/7), 6 while splash screens run and
     * 7 when they are done. handleLifecycle(1) blocks until it passes 4 and again until it reaches
     * 7.
     */
    private static int loadProgress = 1;
    /**
     * Monitor shared by the loading path in handleLifecycle(1) and the event path in handleEvent;
     * the changes one side waits for are made while holding it and followed by notify.
     */
    private static Object lock = new Object();
    /**
     * Splash position: -1 or 0 before the splash, then 1 (title screen) and 2 (second screen).
     * Events 6/7 start it at 0 when group 0 is already loaded, so the first event-8 pass shows the
     * title at once; otherwise at -1, so the first pass shows a plain progress screen until the
     * loader posts event 8.
     */
    private static int splashStep = -1;
    /**
     * Thirteen entries, one per level; in this class only its length is read, where the cheat
     * unlocks level 12 (length minus one).
     */
    public static short[] levelDataIds = {52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    /**
     * Tier of each of the 13 levels (0..2); loadLevelAssets loads group 1, 2 or 3 by tier and
     * playSound plays track 44 + tier. Its length also sizes scores and marks the last playable
     * level in event 24.
     */
    public static final byte[] levelTiers = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2};
    /**
     * Clock value in milliseconds, truncated to int, of the last backdrop scroll step;
     * paintBackdrop takes another step once more than 150 ms have passed.
     */
    private int lastFrameTime;
    /**
     * Horizontal offset of the upper scrolling strip in paintBackdrop; starts at half the screen
     * width, advances one pixel every second step and wraps to 0 past the width of frame 104.
     */
    private int scrollOffsetX;
    /**
     * Step counter that doubles as the offset of the lower strip, advancing one pixel every step
     * and wrapping past the width of frame 104, so that strip moves twice as fast as the upper
     * one.
     */
    private int scrollFrame;
    /**
     * Set when the app is paused while mode is 1 (a transition in progress); the code finishing
     * that transition sees it and posts event 13 to return to the main menu instead of showing the
     * level. resumeMenu clears it.
     */
    private boolean pendingExit = false;
    /**
     * False between a pause (lifecycle 2) and the next resume (lifecycle 3); while false, music
     * requests are only remembered in pendingCommand or skipped.
     */
    private boolean active = true;
    /**
     * Music track to start on resume, or -1; resumeMenu stores 43 here when it runs while paused.
     */
    private int pendingCommand = -1;
    /**
     * Display item that was current when the app paused outside gameplay; resumeMenu shows it
     * again once and clears it, falling back to menu 0 when it is null.
     */
    private DisplayItem savedScreen = null;
    /**
     * 1 while a screen change or load is in progress, 2 while a menu is shown, 3 while the level
     * screen or the game is shown; pause and resume handling branch on it.
     */
    public int mode = 1;
    /**
     * True when a started level can be continued: set by startLevel after a fresh start and by
     * loadSave on a readable save record, cleared whenever a level ends or progress is reset. With
     * it set, startLevel resumes instead of restarting and event handling skips
     * GameWorld.initLevel.
     */
    public boolean hasSave = false;
    private GameWorld game = null;
    /**
     * Created on the first visit in events 14/15 and then reused; events 16, 19, 25 and 26 read
     * it, so they rely on a level-list visit having happened first.
     */
    private static LevelSelectScreen levelScreen = null;
    /**
     * Set by the constructor; the static message-box helpers use it to refresh the in-game overlay
     * text.
     */
    public static GameController instance;
    /**
     * Seeded with the current time in the constructor; randomRange, map building and the random
     * effects all draw from it, so they need a GameController to exist first.
     */
    public static Random random;
    /**
     * Never reassigned in this class, so paintBackdrop always draws the sky gradient.
     */
    private static boolean showSky = true;
    /**
     * Best score for levels 1..12 at index level - 1 (length levelTiers.length - 1 = 12); -1 marks
     * a level never scored. Persisted as 12 big-endian ints in the score record.
     */
    private static int[] scores = new int[levelTiers.length - 1];
    /**
     * Set by fillMenu for menu 0 when it keeps entry 0 for a continuable level, so the next
     * rebuild without a save skips its one-step selection shift.
     */
    private boolean redrawPending;
    /**
     * How many keys of cheatCode have matched so far in the level list; reset on a mismatch or
     * once the full code is entered.
     */
    public byte cheatIndex;
    public static final byte[] cheatCode = {Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_NUM1}; // typed in the level list
    /**
     * Guards loadSounds so the sound group is decoded and handed to SoundPlayer only once per run.
     */
    private boolean soundsLoaded = false;
    /**
     * Highest level the player may pick, at least 1: the level list hides entries above it,
     * clearing a level equal to it raises it by one, and the cheat sets it to 12. Saved as byte 0
     * of the save record.
     */
    public byte currentLevel = 1;
    /**
     * Saved as byte 1 of the save record and shown as playerRank + 1 by paintScore.
     */
    public static byte playerRank = 0;
    /**
     * Saved in two bytes of the save record, so only its low 16 bits survive a save and reload.
     */
    public static int totalScore = 0;
    /**
     * Score gathered during the current level through addScore; cleared by startLevel on a fresh
     * start and compared with the stored best by saveScore.
     */
    public static int scoreAccumulator = 0;
    /**
     * sinTable[d] is about 360 * sin(d degrees) for d in 0..359, built by initSinTable; angles in
     * this class are whole degrees and directions come out scaled by 360.
     */
    public static short[] sinTable = new short[360];
    /**
     * Inverse lookup built from the first quarter of sinTable: index v, a sine scaled by 360,
     * gives the degree 0..90 whose table sine first reaches v.
     */
    public static byte[] atanTable = new byte[361];
    public static final int[] emptyIntArray = {};
    public static final int[] levelTable;
    public static final byte[] unitTypes;
    public static final byte[] unitFlags;
    public static final int[] unitAngles;
    public static final int[] unitSpeeds;
    public static final int[] unitHealth;
    public static final byte[] unitCosts;
    public static final byte[] unitRanges;
    public static final short[] weaponSprites;
    public static final short[] vehicleSprites;
    public static short[] pickupSprites;
    /**
     * Leg joint offsets for the type-29 boss in paintEnemies: each array holds three (x, y) pairs,
     * one per leg frame, read at index frame * 2 and frame * 2 + 1, with x mirrored per side.
     */
    public static byte[] shapeX;
    public static byte[] shapeY;
    public static byte[] shapeX2;
    public static byte[] shapeY2;
    public static byte[] shapeX3;
    public static byte[] shapeY3;
    public static byte[] shapeX4;
    public static byte[] shapeY4;
    /**
     * Number of squad members drawn per level, indexed by GameWorld.levelIndex in paintSquads.
     */
    public static final byte[] squadSizes;
    /**
     * Mode-0 rules for buildMap: the list at index tileIndexA of the tile two cells further on
     * gives the tileIndexB values allowed for the current cell.
     */
    public static final byte[][] tileRules;
    /**
     * Allowed tileIndexB values for the alternating cells in buildMap modes 1 and 2; the C, D and
     * E sets supply partner tiles when a pick sets tileFlipped.
     */
    public static final byte[] tileSetA;
    public static final byte[] tileSetB;
    public static final byte[] tileSetC;
    public static final byte[] tileSetD;
    public static final byte[] tileSetE;
    /**
     * Up to ten pending message pages, each an array of MenuItems; slot 0 is the page on screen
     * and messageCount counts queued pages.
     */
    public static MenuItem[][] messageQueue;
    public static int messageCount;
    /**
     * True while the message box is laid out and shown; set by layoutMessageBox, cleared when the
     * last page is dismissed or a level ends through event 24.
     */
    public static boolean messageOpen;
    /**
     * Layout of the current page, computed by layoutMessageBox and read by paintMessage: box size,
     * where the visible text window starts and how tall it is, and the scroll position with its
     * limit.
     */
    private static MenuItem[] messageItems;
    private static int messageBoxHeight;
    private static int messageBoxWidth;
    private static int messageTextY;
    private static int messageViewHeight;
    private static int messageScroll;
    private static int messageMaxScroll;
    /**
     * 1 places the message box near the top of the view, one sixteenth of its height down; any
     * other value centres it vertically.
     */
    public static byte textAlign;
    /**
     * Per item frame, the vertical shift of the content sprite while a box opens; read by
     * paintRow.
     */
    public static byte[] openingShifts;
    public static short[] bonusSprites;
    public static final short[] shipSprites;
    public static short mapSeed;
    public static short[] tileEnds;
    public static byte[] tileIndexA;
    public static byte[] tileIndexB;
    public static byte[] tileFlagsA;
    /**
     * Level map of tile ids filled by buildMap from the last cell backwards; a 0 cell is still to
     * be chosen, any other value is kept.
     */
    public static byte[] tileMap;
    /**
     * For each tile id, the tile's buffer values that writeTiles copies, four per row.
     */
    public static byte[][] tileRows;
    /**
     * Row that buildMap is filling, counting down from the last, and after buildMap the streaming
     * row; tileCounter counts the cells left in it.
     */
    public static byte tileRow;
    public static byte tileCounter;
    /**
     * Number of tileMap cells not yet copied into GameWorld.tileBuffer; writeTiles copies from
     * just below it and lowers it.
     */
    public static int tilesLeft;
    public static byte stageRows;
    /**
     * Per map row: cell count (each row spans twice this many tileMap cells), fill chance in
     * percent for random picks (rowWeights), tile bank (tileBank) and fill mode (tileModes), all
     * read by buildMap.
     */
    public static byte[] rowLengths;
    public static byte[] rowWeights;
    public static byte rowKinds;
    public static byte rowDensity;
    /**
     * Fixed tile sequences per bank copied by mode -1 rows; released at the end of buildMap.
     */
    public static short[][] tileSpecs;
    public static byte[] tileBank;
    public static byte[] tileModes;
    /**
     * Number of tiles already written to the buffer, which fixes where writeTiles places the next
     * one.
     */
    public static int tileOffset;
    /**
     * Scratch list of matching tile ids filled by pickTile; it must hold as many entries as any
     * bank range can match.
     */
    public static short[] tileCandidates;
    /**
     * Set by pickTile when the chosen tile has index 15 in tileIndexA or tileIndexB, telling
     * buildMap to place a partner tile in the neighbouring cell.
     */
    public static boolean tileFlipped;
    /**
     * Per enemy type: milliseconds between animation frames, with unitFrames giving the frame
     * count; both read by updateEntities.
     */
    public static short[] unitDelays;
    public static byte[] unitFrames;
    public static byte[] unitOffsets;
    /**
     * Points per unit for addScore, indexed by its first argument (33 entries).
     */
    public static final short[] scoreValues;

    static {
        levelTable = new int[]{};
        unitTypes = new byte[]{};
        unitFlags = new byte[]{};
        unitAngles = new int[]{};
        unitSpeeds = new int[]{};
        unitHealth = new int[]{};
        unitCosts = new byte[]{};
        unitRanges = new byte[]{};
        weaponSprites = new short[]{291, 292, 293, 294, 295};
        vehicleSprites = new short[]{297, 298, 299, 300, 301};
        shapeX = new byte[]{-14, -12, -12, -14, -15, -10};
        shapeY = new byte[]{-22, 6, -20, 4, -24, 8};
        shapeX2 = new byte[]{-24, 10, -23, 8, -26, 12};
        shapeY2 = new byte[]{-10, -14, -12, -12, -9, -15};
        shapeX3 = new byte[]{-18, -2, -20, 0, -17, -4};
        shapeY3 = new byte[]{-20, 2, -22, 4, -19, 0};
        shapeX4 = new byte[]{-8, 4, -10, 2, -7, 6};
        shapeY4 = new byte[]{-14, 14, -16, 12, -12, 16};
        squadSizes = new byte[]{3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 6};
        tileRules = new byte[][]{{0}, {0, 1}, {2}, {0, 3}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        tileSetA = new byte[]{1, 15};
        tileSetB = new byte[]{3};
        tileSetC = new byte[]{14};
        tileSetD = new byte[]{13};
        tileSetE = new byte[]{14};
        // Ten page slots; pushMessage never lets messageCount go past nine.
        messageQueue = new MenuItem[10][];
        messageOpen = false;
        bonusSprites = new short[]{346, 347, 348, 349};
        pickupSprites = new short[]{285, 286, 287, 288, 289, 290, 285, 286, 287, 288, 289, 290};
        openingShifts = new byte[]{0, 0, 0, 0, 1, 4, 10, 4, 1, 0, 0, 0};
        shipSprites = new short[]{134, 135, 136, 137};
        unitFrames = new byte[]{1, 1, 1, 4, 1, 4, 2, 3, 4, 3, 1, 1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 2};
        unitDelays = new short[]{120, 120, 120, 150, 120, 150, 200, 150, 150, 120, 120, 120, 150, 200, 120, 120,
                120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 150, 150, 100, 100};
        unitOffsets = new byte[]{};
        scoreValues = new short[]{10, 10, 20, 20, 20, 30, 30, 30, 40, 40, 50, 50, 20, 20, 30, 30, 30, 40, 40, 40, 50, 50, 60, 60, 70, 80, 90, 100, 1000, 1500, 2000, 2500, 50};
    }

    /**
     * Must run before any static helper that uses random or the trig tables; initSinTable has to
     * come before initAtanTable, which reads the sine values it produces.
     */
    public GameController() {
        instance = this;
        scrollOffsetX = DisplayItem.screenWidth >> 1;
        lastFrameTime = (int) System.currentTimeMillis();
        random = new Random(System.currentTimeMillis());
        initSinTable();
        initAtanTable();
    }

    /**
     * Builds the language list from tags made of a display name optionally followed by ';' and a
     * locale prefix. The parameter shadows the field: an index of 0 or more preselects that entry
     * and adds the back soft key and footer, while -1 (first run) shows the fixed title and
     * preselects the first tag whose suffix starts with the two-letter device locale. After a
     * match the local copy is set, so no later tag is selected as well.
     */
    private MenuList buildLanguageMenu(int selectedLanguage) {
        MenuList menu = new MenuList(selectedLanguage == -1 ? "Language" : GameResources.getString(9), -1);
        if (selectedLanguage >= 0) {
            menu.setFooter("", -1);
        }
        menu.setSoftKey(0, selectedLanguage == -1 ? "" : GameResources.getString(0), 4, -1);
        if (selectedLanguage >= 0) {
            menu.setSoftKey(1, GameResources.getString(2), 1, 1);
        }
        String[] tags = GameResources.loadLanguageTags();
        // microedition.locale may be null; only its first two characters, the language part, are
        // compared.
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.substring(0, 2);
        }
        for (int i = 0; i < tags.length; i++) {
            int separator = tags[i].indexOf(';');
            if (separator == -1) {
                // A tag with no ';' is shown whole and never matches the locale.
                separator = tags[i].length();
            }
            menu.insertItem(new MenuItem(tags[i].substring(0, separator), menu.itemWidth, 3), -1);
            if (i == selectedLanguage || separator < tags[i].length() && selectedLanguage == -1 && locale != null && tags[i].substring(separator + 1).startsWith(locale)) {
                menu.select(i);
                selectedLanguage = i;
            }
        }
        return menu;
    }

    /**
     * Dispatch for app lifecycle codes: 1 runs the whole startup load on the calling thread, 2
     * pauses, 3 resumes, 4 stops sound and saves.
     */
    public final void handleLifecycle(int lifecycle) {
        switch (lifecycle) {
            case 1:
                // Sound stays off until the player answers the sound question with event 6 or 7.
                SoundPlayer.setEnabled(false);
                try {
                    // The first byte of the "lang" record is the saved language; a missing or
                    // empty record throws and counts as not chosen.
                    selectedLanguage = DemoController.readRecord("lang")[0];
                } catch (Exception e) {
                    selectedLanguage = -1;
                }
                // Event 3 opens the language list; event 5 applies the saved language directly.
                DemoController.postMessage(selectedLanguage == -1 ? 3 : 5, this);
                GameResources.loadObjects(0);
                // Marks object group 0 as loaded. If the sound answer arrived before this point,
                // handleEvent started the splash at step -1 with a plain progress screen, so event
                // 8 is posted here to move it on.
                synchronized (lock) {
                    loadState = 4;
                    if (loadProgress >= 5) {
                        DemoController.postMessage(8, this);
                    }
                }
                GameResources.loadOne(5);
                MenuList.setListener(this);
                // Frames for the list's up and down arrows; paintMessage and layoutMessageBox use
                // the same two frames.
                MenuList.arrowUpFrame = 102;
                MenuList.arrowDownFrame = 103;
                // Progress, scores and the assets kept outside levels are read while the player is
                // still choosing language and sound.
                loadSave();
                loadScores();
                preloadAssets();
                // Waits until events 6/7 set loadProgress to 5, because whether sounds get loaded
                // depends on that answer; an interrupt is ignored and the wait goes on.
                synchronized (lock) {
                    while (loadProgress <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (SoundPlayer.isEnabled()) {
                    loadSounds();
                }
                // loadState 5 tells the event path the loader is now waiting, so the end of the
                // splash notifies it; the loader then waits for loadProgress 7.
                synchronized (lock) {
                    loadState = 5;
                    while (loadProgress < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Shows the main menu (music deferred if paused) and polls every 50 ms until a
                    // MenuList is actually current before releasing group 0's objects.
                    resumeMenu();
                    while (!(DemoController.getCurrentItem() instanceof MenuList)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    }
                    GameResources.unloadGroup(0);
                }
                return;
            case 2:
                // Pause.
                active = false;
                // During a transition nothing is torn down here; the flag makes the transition end
                // at the main menu.
                if (mode == 1) {
                    pendingExit = true;
                    return;
                }
                pendingExit = false;
                if (mode == 3) {
                    // A level already cleared (gameState 2) counts as done on pause: clearing the
                    // furthest unlocked level unlocks the next one and the continue state is
                    // dropped.
                    GameWorld.suspend();
                    if (GameWorld.levelCleared && GameWorld.gameState == 2) {
                        if (GameWorld.levelIndex == currentLevel) {
                            currentLevel++;
                        }
                        hasSave = false;
                    }
                    savedScreen = null;
                } else {
                    // Outside gameplay the current screen is kept so resumeMenu can show it again.
                    savedScreen = DemoController.getCurrentItem();
                }
                DemoController.setPendingItem(null);
                SoundPlayer.suspend();
                return;
            case 3:
                // Resume: music deferred while paused starts now.
                active = true;
                if (pendingCommand != -1) {
                    SoundPlayer.play(pendingCommand, -1);
                }
                // A transition interrupted by the pause notices pendingExit itself and goes to the
                // main menu.
                if (pendingExit) {
                    return;
                }
                // Game and transitional modes come back through event 13, the main menu with the
                // level unloaded; menus get their saved screen back.
                if (mode != 2) {
                    DemoController.postMessage(13, this);
                    return;
                }
                resumeMenu();
                return;
            case 4:
                // Exit: sound stops first, then the save record is written.
                SoundPlayer.stop();
                saveGame();
                break;
            default:
                break;
        }
    }

    /**
     * Central dispatcher for events posted by menus and screens; source is cast to MenuList when
     * it is one, so events 2 and 4 need a MenuList source. Cases that return do all their work
     * themselves; cases 4 and 5 leave the labelled block to apply the language, and cases 6, 7 and
     * 8 fall out of the switch into the splash sequence.
     */
    public final void handleEvent(int eventId, Object source) {
        MenuList screen = null;
        if (source instanceof MenuList) {
            screen = (MenuList) source;
        }
        languageChosen: {
            switch (eventId) {
                // Sound toggle in options, item value 1 meaning on. Sounds are loaded on first use
                // behind a progress screen, then the menu comes back with menu music 43.
                case 2:
                    boolean sound = screen.getItemValue(screen.selectedIndex) == 1;
                    SoundPlayer.setEnabled(sound);
                    if (SoundPlayer.isEnabled()) {
                        waitForOverlay();
                        loadSounds();
                        SoundPlayer.play(43, -1);
                        DemoController.setPendingItem(screen);
                    }
                    return;
                case 3:
                    // Shows the language list with the current choice preselected.
                    DemoController.setPendingItem(buildLanguageMenu(selectedLanguage));
                    return;
                case 4:
                    // Stores the choice as a one-byte "lang" record; a failed write is ignored and
                    // the choice still applies for this run.
                    selectedLanguage = screen.selectedIndex;
                    try {
                        DemoController.writeRecord(new byte[]{(byte) selectedLanguage}, "lang");
                        break languageChosen;
                    } catch (Exception e) {
                        break languageChosen;
                    }
                case 5:
                    break languageChosen;
                case 6:
                case 7:
                    // Sound answer at startup: 6 means on, 7 off. loadProgress 5 releases the
                    // loader's first wait; splashStep starts at 0 when group 0 is already loaded
                    // and at -1 otherwise.
                    synchronized (lock) {
                        SoundPlayer.setEnabled(eventId == 6);
                        loadProgress = 5;
                        lock.notify();
                        splashStep = loadState == 4 ? 0 : -1;
                        break;
                    }
                case 8:
                    break;
                case 9:
                    // Difficulty picked from menu 9; event 14 then opens the level list.
                    GameWorld.difficulty = 1;
                    DemoController.postMessage(14, this);
                    return;
                case 10:
                    GameWorld.difficulty = 2;
                    DemoController.postMessage(14, this);
                    return;
                case 11:
                    DemoController.requestExit();
                    return;
                case 13:
                    // Return to the main menu from gameplay or the level screen: everything
                    // level-related is released and the outside-level groups reloaded.
                    mode = 1;
                    waitForOverlay();
                    unloadLevel();
                    System.gc();
                    SoundPlayer.stop();
                    preloadAssets();
                    resumeMenu();
                    return;
                case 14:
                case 15:
                    // Opens the level list; with no difficulty chosen yet (0) difficulty menu 9
                    // comes first. Event 15 passes true to open, event 14 false.
                    mode = 1;
                    waitForOverlay();
                    if (GameWorld.difficulty == 0) {
                        DemoController.setPendingItem(MenuList.create(9));
                        return;
                    }
                    // Group 42 is released first when the previous result value was 2.
                    if (LevelSelectScreen.lastResult == 2) {
                        GameResources.unloadOne(42);
                    }
                    GameResources.loadOne(12);
                    if (levelScreen == null) {
                        levelScreen = new LevelSelectScreen();
                    }
                    levelScreen.open(eventId == 15);
                    DemoController.setPendingItem(levelScreen);
                    mode = 3;
                    return;
                case 16:
                    // Event 16 starts a level anew and falls through into the start code shared
                    // with 19 and 23.
                    hasSave = false;
                case 19:
                case 23:
                    mode = 1;
                    SoundPlayer.stop();
                    waitForOverlay();
                    GameResources.unloadOne(12);
                    if (eventId == 16) {
                        // For event 16 on a level other than 0 or 11, the level screen is shown
                        // first in world state 7 with that stage's assets and track 49
                        // (playSound(-1)); the level itself starts on a later event.
                        if (GameWorld.levelIndex != 0 && GameWorld.levelIndex != 11) {
                            loadStageAssets(GameWorld.levelIndex);
                            if (game == null) {
                                game = new GameWorld();
                            }
                            GameWorld.gameState = 7;
                            levelScreen.showLevel(GameWorld.levelIndex);
                            if (pendingExit) {
                                DemoController.postMessage(13, this);
                                return;
                            }
                            mode = 3;
                            DemoController.setPendingItem(levelScreen);
                            playSound(-1);
                            return;
                        }
                    } else if (eventId == 23) {
                        // Event 23 drops the stage assets; past the last named level the index is
                        // clamped and the level list opens instead.
                        unloadStage();
                        if (GameWorld.levelIndex >= LevelSelectScreen.levelNames.length) {
                            GameWorld.levelIndex = (byte) (LevelSelectScreen.levelNames.length - 1);
                            DemoController.postMessage(14, this);
                            return;
                        }
                    } else if (eventId == 19 && GameWorld.gameState == 7 && levelScreen != null) {
                        loadStageAssets(GameWorld.levelIndex);
                        levelScreen.animate = false;
                        mode = 3;
                        DemoController.setPendingItem(levelScreen);
                        playSound(-1);
                        return;
                    }
                    // Shared level start: outside-level groups are released, the world is created
                    // once, a new level is initialised unless continuing, then level assets load
                    // and startLevel shows the game.
                    unloadAssets();
                    if (game == null) {
                        game = new GameWorld();
                    }
                    if (!hasSave) {
                        GameWorld.initLevel(GameWorld.levelIndex);
                    }
                    loadLevelAssets(GameWorld.levelIndex);
                    startLevel(GameWorld.levelIndex);
                    return;
                case 18:
                    waitForOverlay();
                    // Resets all saved progress and writes it out at once, then reopens options
                    // menu 1.
                    currentLevel = 1;
                    GameWorld.savedProgress = 0;
                    GameWorld.levelIndex = -1;
                    GameWorld.difficulty = 0;
                    playerRank = 0;
                    totalScore = 0;
                    hasSave = false;
                    saveGame();
                    DemoController.setPendingItem(MenuList.create(1));
                    return;
                case 20:
                    mode = 1;
                    waitForOverlay();
                    // Group 18 is loaded for menu 5 and released again by event 22.
                    GameResources.loadOne(18);
                    DemoController.setPendingItem(MenuList.create(5));
                    mode = 2;
                    return;
                case 21:
                    mode = 1;
                    waitForOverlay();
                    DemoController.setPendingItem(MenuList.create(6));
                    mode = 2;
                    return;
                case 22:
                    mode = 1;
                    waitForOverlay();
                    GameResources.unloadOne(18);
                    DemoController.setPendingItem(MenuList.create(0));
                    mode = 2;
                    return;
                case 24:
                    mode = 1;
                    // Level finished: the continue state is cleared and saved, queued messages are
                    // dropped and the level unloaded. After the last level (index 12 or more) the
                    // index becomes 13 and event 16 runs with it; otherwise event 15 opens the
                    // level list with true.
                    hasSave = false;
                    SoundPlayer.stop();
                    waitForOverlay();
                    saveGame();
                    messageOpen = false;
                    messageCount = 0;
                    unloadLevel();
                    if (GameWorld.levelIndex >= levelTiers.length - 1) {
                        GameWorld.levelIndex = (byte) levelTiers.length;
                        DemoController.postMessage(16, this);
                        return;
                    }
                    DemoController.postMessage(15, this);
                    return;
                case 25:
                case 26:
                    // Result screen: event 25 shows the level screen with result false and event
                    // 26 with true, after reloading the outside-level groups and groups 42 and 29.
                    hasSave = false;
                    mode = 1;
                    waitForOverlay();
                    unloadLevel();
                    preloadAssets();
                    GameResources.loadOne(42);
                    GameResources.loadOne(29);
                    if (eventId == 26) {
                        levelScreen.showResult(true);
                    } else {
                        levelScreen.showResult(false);
                    }
                    DemoController.setPendingItem(levelScreen);
                    GameWorld.gameState = 7;
                    mode = 3;
                    return;
                case 27:
                    return;
                default:
                    return;
            }
            // Splash sequence: advances one intro screen per call
            if (splashStep < 2) {
                // loadProgress 6 marks the splash as running; each event 8 advances one step until
                // step 2.
                loadProgress = 6;
                splashStep++;
                // Icon, background colour and threshold per step, indexed by the step just
                // reached; step 1 uses a TitleScreen instead of an icon.
                int[] icons = {-1, 111, 110};
                int[] colors = {0xFFFFFF, 0xFFFFFF, 0x000000};
                int[] thresholds = {0, 3000, 3500};
                DisplayItem overlay;
                if (splashStep == 1) {
                    overlay = TitleScreen.create(0xFFFFFF);
                } else {
                    overlay = ProgressItem.forIconAndColor(icons[splashStep], colors[splashStep]);
                }
                if (splashStep > 0) {
                    // Steps 1 and 2 are tagged with event 8, the event this path handles, so
                    // finishing one screen moves to the next; step 0 gets no tag and waits for the
                    // loader's event 8.
                    if (overlay instanceof TitleScreen) {
                        ((TitleScreen) overlay).eventId = 8;
                        ((TitleScreen) overlay).skippable = true;
                        ((TitleScreen) overlay).setThreshold(thresholds[splashStep]);
                    } else {
                        ((ProgressItem) overlay).eventId = 8;
                        ((ProgressItem) overlay).setThreshold(thresholds[splashStep]);
                    }
                }
                DemoController.setPendingItem(overlay);
                return;
            }
            // After step 2 the next event 8 ends the splash; the current progress screen's event
            // is cleared so it does not fire again.
            if (DemoController.getCurrentItem() instanceof ProgressItem) {
                ((ProgressItem) DemoController.getCurrentItem()).eventId = -1;
            }
            // loadProgress 7 frees the loader's second wait; notify is needed only when the loader
            // is already waiting (loadState 5), otherwise it finds 7 when it gets there.
            synchronized (lock) {
                loadProgress = 7;
                if (loadState == 5) {
                    lock.notify();
                }
            }
            return;
        }
        // Applying a language: group 0 is unloaded and loaded again so its strings come from the
        // chosen variant.
        waitForOverlay();
        GameResources.setVariant(selectedLanguage);
        GameResources.unloadOne(0);
        GameResources.loadOne(0);
        initialized = true;
        // A later language change, with the loader already finished, goes straight back to options
        // menu 1; at startup the sound question, menu 2, follows and loadProgress 4 records this
        // step.
        if (loadState == 5) {
            DemoController.setPendingItem(MenuList.create(1));
            return;
        }
        synchronized (lock) {
            loadProgress = 4;
            DemoController.setPendingItem(MenuList.create(2));
        }
    }

    /**
     * Puts up an empty progress screen and blocks, polling every 10 ms, until the display has
     * actually switched to it, so the loading or unloading that follows happens with that screen
     * showing.
     */
    private static void waitForOverlay() {
        DemoController.setPendingItem(ProgressItem.forIcon(-1));
        while (!(DemoController.getCurrentItem() instanceof ProgressItem)) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Adjusts a menu while it is built, keyed by topic, the menu id: 0 is the menu resumeMenu
     * opens by default, 1 options, 10 the score list, 11 the level list.
     */
    public final void fillMenu(MenuList list, int topic) {
        list.setFooter("", -1);
        switch (topic) {
            case 0:
                // Without a continuable game, entry 0 is removed unless the world waits at its
                // level screen (state 7); the selection first moves one step unless the previous
                // build kept entry 0.
                if (!hasSave) {
                    if (list.selectedIndex != 0 && !redrawPending) {
                        list.select(list.selectedIndex + 1);
                    }
                    redrawPending = false;
                    if (GameWorld.gameState != 7) {
                        list.removeItem(0);
                        return;
                    }
                    break;
                }
                // With a save and a live world, entry 0 stays and redrawPending is set; a
                // selection of 1 is moved back to 0.
                if (game != null && GameWorld.levelIndex != -1) {
                    redrawPending = true;
                    if (list.selectedIndex == 1) {
                        list.select(0);
                        return;
                    }
                    break;
                }
                // A save record without a live world also drops entry 0, moving a selection of 1
                // or more one step first.
                if (list.selectedIndex >= 1) {
                    list.select(list.selectedIndex + 1);
                }
                list.removeItem(0);
                return;
            case 1:
                // Adds the language entry at position 3 and shows the current sound setting on
                // entry 1, 1 for on and 0 for off.
                list.insertItem(new MenuItem(GameResources.getString(9), list.itemWidth, 3), 3);
                list.setItemValue(1, SoundPlayer.isEnabled() ? 1 : 0);
                return;
            case 6:
                list.setItemText(0, GameResources.formatString(22, new String[]{""}));
                return;
            case 10:
                // Score list: one line per level, the name hidden as ???? and the score as - until
                // scored; the total adds recorded scores only. levelNames starts at index 1, so
                // scores[i] pairs with levelNames[i + 1].
                int grandTotal = 0;
                for (int i = 0; i < scores.length; i++) {
                    grandTotal += scores[i] == -1 ? 0 : scores[i];
                    String levelName = "????";
                    if (scores[i] > -1) {
                        levelName = GameResources.getString(LevelSelectScreen.levelNames[i + 1]);
                    }
                    list.addItem(new MenuItem(new StringBuffer().append(levelName).append(" : ")
                            .append(scores[i] == -1 ? "-" : String.valueOf(scores[i])).toString(), list.itemWidth, 2));
                }
                list.addItem(new MenuItem(new StringBuffer().append(GameResources.getString(57)).append(" : ").append(String.valueOf(grandTotal)).toString(),
                        list.itemWidth, 3));
                return;
            case 11:
                // Replaces each level above currentLevel with a ???? entry, working down from 12
                // and appending, so the entry count stays the same; with currentLevel 10, entries
                // 11 and 12 end up as ????.
                for (byte level = (byte) (levelTiers.length - 1); level > currentLevel; level--) {
                    list.removeItem(level);
                    list.addItem(new MenuItem("????", list.itemWidth, 2));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the menu backdrop: a sky gradient over the top quarter and, once the splash has ended
     * or the loader has finished, a framed header plus two strips of frame 104 tiled across the
     * middle that scroll at different speeds. Columns 2 to 5 of a frames row serve throughout this
     * class as width, height and x/y anchor offsets.
     */
    public final void paintBackdrop(Graphics g, int menuId) {
        if (showSky) {
            int red = 76;
            int green = 162;
            int blue = 218;
            // Rows run from a quarter of the screen height up to row 1: the lowest gets (76, 162,
            // 218) and each row above is one step darker; once red reaches 0 no channel changes,
            // so rows 76 or more above keep (0, 86, 142). Row 0 is not drawn.
            for (int y = DisplayItem.screenHeight >> 2; y > 0; y--) {
                g.setColor(red, green, blue);
                g.fillRect(0, y, DisplayItem.screenWidth, 1);
                if (red > 0) {
                    red--;
                    green--;
                    blue--;
                }
            }
        }
        if (loadProgress >= 7 || loadState >= 5) {
            GameResources.drawFrame(DisplayItem.screenWidth >> 1, 0, 119, g);
            // Repeats frame 106 from the left cap and frame 108 mirrored from the right edge until
            // the middle piece.
            for (short offset = GameResources.frames[105][2]; offset < (DisplayItem.screenWidth >> 1) - GameResources.frames[107][4]; offset += GameResources.frames[108][2]) {
                GameResources.drawFrame(offset, 0, 106, g);
                GameResources.drawFrame(DisplayItem.screenWidth - offset, 0, 108, g);
            }
            GameResources.drawFrame(0, 0, 105, g);
            GameResources.drawFrame(DisplayItem.screenWidth, 0, 109, g);
            GameResources.drawFrame(DisplayItem.screenWidth >> 1, 0, 107, g);
            // Scroll steps are paced by time (over 150 ms apart), not by paints, so the speed does
            // not depend on the repaint rate.
            if ((int) (System.currentTimeMillis() - lastFrameTime) > 150) {
                lastFrameTime = (int) System.currentTimeMillis();
                scrollOffsetX = scrollFrame % 2 == 0 ? scrollOffsetX + 1 : scrollOffsetX;
                scrollFrame++;
                if (scrollFrame > GameResources.frames[104][2]) {
                    scrollFrame = 0;
                }
                if (scrollOffsetX > GameResources.frames[104][2]) {
                    scrollOffsetX = 0;
                }
            }
            // Tiles start one frame width left of the screen and run one past the right, so the
            // shifting never exposes a gap.
            for (int x = -GameResources.frames[104][2]; x < DisplayItem.screenWidth + GameResources.frames[104][2]; x += GameResources.frames[104][2]) {
                GameResources.drawFrame(x + scrollOffsetX, (DisplayItem.screenHeight >> 1) + (GameResources.frames[104][5] >> 1), 104, g);
            }
            for (int x = -GameResources.frames[104][2]; x < DisplayItem.screenWidth + GameResources.frames[104][2]; x += GameResources.frames[104][2]) {
                GameResources.drawFrame(x + scrollFrame, (DisplayItem.screenHeight >> 1) + GameResources.frames[104][5], 104, g);
            }
        }
    }

    /**
     * Key filter for menu screens; only the level list (menu 11) matches keys against cheatCode.
     * Returns false to swallow a key that continues the code and true to let the menu handle it; a
     * wrong key restarts the match at 0 and is passed on. Typing 7, 3, 9, 1 unlocks up to level 12
     * and rebuilds the list.
     */
    public final boolean checkCheatCode(MenuList screen, int keyCode) {
        if (screen.menuId == 11) {
            if (cheatCode[cheatIndex] == keyCode) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    currentLevel = (byte) (levelDataIds.length - 1);
                    cheatIndex = 0;
                    DemoController.setPendingItem(MenuList.create(11));
                }
                return false;
            }
            cheatIndex = 0;
            return true;
        }
        return true;
    }

    /**
     * Loads sound group 1, hands each object to SoundPlayer under its own id, then frees the
     * group; soundsLoaded makes later calls from startup or the options toggle do nothing.
     */
    private void loadSounds() {
        if (soundsLoaded) {
            return;
        }
        soundsLoaded = true;
        GameResources.loadObjects(1);
        short[] ids = GameResources.getGroup(1);
        for (int i = 0; i < ids.length; i++) {
            SoundPlayer.load((byte[]) GameResources.getObject(ids[i]), ids[i]);
        }
        GameResources.unloadGroup(1);
    }

    /**
     * Adds scoreValues[level] points per unit to the running level score; index 28 with amount 2
     * adds 2000.
     */
    public static final void addScore(byte level, int amount) {
        scoreAccumulator += scoreValues[level] * amount;
    }

    /**
     * Fills scores with -1, then, if the score record store opens, reads one big-endian int per
     * level at byte offsets 0, 4, 8 and so on. An exception while reading leaves the slots not yet
     * read at -1.
     */
    private void loadScores() {
        RecordStore rs = null;
        for (int i = 0; i < scores.length; i++) {
            scores[i] = -1;
        }
        try {
            if ((rs = RecordStore.openRecordStore("", false)) != null) {
                byte[] data = DemoController.readRecord("");
                byte offset = 0;
                for (byte i = 0; i < scores.length; i++) {
                    scores[i] = readIntAt(data, offset);
                    offset += 4;
                }
            }
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Throwable th) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
            throw th;
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps the best score per level: when this level's running total beats the stored one, the
     * whole table is packed into 48 bytes (12 big-endian ints) and written, ignoring write
     * failures. level is 1-based and uses slot level - 1.
     */
    public static final void saveScore(byte level) {
        byte levelIndex = (byte) (level - 1);
        byte[] data = new byte[scores.length << 2];
        if (scores[levelIndex] < scoreAccumulator) {
            scores[levelIndex] = scoreAccumulator;
            // Empty body: each pass writes score i / 4 at byte i and the returned position, i + 4,
            // becomes the next i.
            for (int i = 0; i < scores.length << 2; i = writeIntAt(data, i, scores[i >> 2])) {
            }
            try {
                DemoController.writeRecord(data, "");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes value big-endian into four bytes from pos and returns pos + 4; 300 becomes 0, 0, 1,
     * 44.
     */
    public static final int writeIntAt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) ((value >> 24) & 255);
        buf[pos++] = (byte) ((value >> 16) & 255);
        buf[pos++] = (byte) ((value >> 8) & 255);
        buf[pos++] = (byte) (value & 255);
        return pos;
    }

    /**
     * Reads four bytes from pos as a big-endian int, the inverse of writeIntAt; unsigned keeps
     * each byte from sign-extending. pos is a byte, so offsets stay below 128.
     */
    private static int readIntAt(byte[] buf, byte pos) {
        return unsigned(buf[pos]) << 24 | unsigned(buf[pos + 1]) << 16 | unsigned(buf[pos + 2]) << 8 | unsigned(buf[pos + 3]);
    }

    /**
     * Reads the six-byte save record: level, rank, difficulty, score high and low bytes, saved
     * progress. A missing or short record throws and resets everything to defaults with no save;
     * otherwise the level is raised to at least 1 and the world state set to 0.
     */
    private void loadSave() {
        try {
            byte[] data = DemoController.readRecord("patronAngelSave");
            currentLevel = data[0];
            if (currentLevel < 1) {
                currentLevel = 1;
            }
            playerRank = data[1];
            GameWorld.difficulty = data[2];
            // The two bytes are joined and cast to short: 0x01, 0x2C gives 300, and values from
            // 0x8000 up come back negative.
            totalScore = (short) (((data[3] & 255) << 8) + (data[4] & 255));
            GameWorld.savedProgress = data[5];
            GameWorld.gameState = 0;
            hasSave = true;
        } catch (Exception ex) {
            currentLevel = 1;
            playerRank = 0;
            totalScore = 0;
            GameWorld.difficulty = 0;
            GameWorld.savedProgress = 0;
            hasSave = false;
        }
    }

    /**
     * Writes the same six-byte layout that loadSave reads; totalScore keeps only its low 16 bits,
     * so 70000 is stored as 4464. Failures are ignored.
     */
    public final void saveGame() {
        byte[] data = {currentLevel, playerRank, GameWorld.difficulty, (byte) ((totalScore >> 8) & 255), (byte) (totalScore & 255), GameWorld.savedProgress};
        try {
            DemoController.writeRecord(data, "patronAngelSave");
        } catch (Exception e) {
        }
    }

    /**
     * Shows the saved screen once, or menu 0, then sets menu mode and clears pendingExit. Menu
     * music 43 starts now when active; otherwise it waits in pendingCommand for lifecycle 3.
     */
    private void resumeMenu() {
        if (active) {
            pendingCommand = -1;
            SoundPlayer.play(43, -1);
        } else {
            pendingCommand = 43;
        }
        if (savedScreen == null) {
            DemoController.setPendingItem(MenuList.create(0));
        } else {
            DemoController.setPendingItem(savedScreen);
            savedScreen = null;
        }
        mode = 2;
        pendingExit = false;
    }

    /**
     * Final step of a level start. A pause during loading diverts to the main menu. A fresh start
     * resets the running score, starts the world and marks the game continuable; a continue only
     * resets the timers and resumes. Either way the overlay text and level music are set before
     * the game becomes the pending item.
     */
    private void startLevel(byte level) {
        if (pendingExit) {
            DemoController.postMessage(13, this);
            return;
        }
        mode = 3;
        if (!hasSave) {
            scoreAccumulator = 0;
            game.start(level);
            GameWorld.resetTimers();
            hasSave = true;
        } else {
            GameWorld.resetTimers();
            game.resume();
        }
        showOverlay();
        playSound(level);
        DemoController.setPendingItem(game);
    }

    /**
     * Groups 6, 7 and 11 stay loaded outside levels; unloadAssets releases them before a level
     * starts.
     */
    private void preloadAssets() {
        GameResources.loadOne(6);
        GameResources.loadOne(7);
        GameResources.loadOne(11);
    }

    private void unloadAssets() {
        GameResources.unloadOne(11);
        GameResources.unloadOne(6);
        GameResources.unloadOne(7);
    }

    /**
     * Loads the tier background group (1, 2 or 3 for tiers 0, 1, 2), the groups every level uses,
     * group 26 for levels whose kind is 2, and one extra group for levels 0, 3, 6, 9 and 12.
     */
    private void loadLevelAssets(byte level) {
        switch (levelTiers[level]) {
            case 0:
                GameResources.loadOne(1);
                break;
            case 1:
                GameResources.loadOne(2);
                break;
            case 2:
                GameResources.loadOne(3);
                break;
            default:
                break;
        }
        GameResources.loadOne(4);
        GameResources.loadOne(13);
        GameResources.loadOne(14);
        GameResources.loadOne(15);
        GameResources.loadOne(19);
        GameResources.loadOne(21);
        GameResources.loadOne(18);
        GameResources.loadOne(17);
        GameResources.loadOne(16);
        GameResources.loadOne(20);
        GameResources.loadOne(29);
        if (LevelSelectScreen.levelKinds[level] == 2) {
            GameResources.loadOne(26);
        }
        if (level == 0) {
            GameResources.loadOne(27);
        } else if (level == 3) {
            GameResources.loadOne(23);
        } else if (level == 6) {
            GameResources.loadOne(24);
        } else if (level == 9) {
            GameResources.loadOne(22);
        } else if (level == 12) {
            GameResources.loadOne(25);
        }
    }

    /**
     * Releases the world's level data and every group loadLevelAssets can load, whichever level
     * was played.
     */
    private void unloadLevel() {
        GameWorld.releaseLevel();
        GameResources.unloadOne(13);
        GameResources.unloadOne(14);
        GameResources.unloadOne(15);
        GameResources.unloadOne(19);
        GameResources.unloadOne(21);
        GameResources.unloadOne(18);
        GameResources.unloadOne(1);
        GameResources.unloadOne(2);
        GameResources.unloadOne(3);
        GameResources.unloadOne(4);
        GameResources.unloadOne(16);
        GameResources.unloadOne(17);
        GameResources.unloadOne(29);
        GameResources.unloadOne(23);
        GameResources.unloadOne(24);
        GameResources.unloadOne(22);
        GameResources.unloadOne(25);
        GameResources.unloadOne(26);
    }

    /**
     * Assets for the level screen: group 28 for every level but 7, group 29 always, plus one stage
     * group per level (two for level 5); levels 0, 2 and 11 get no stage group.
     */
    private void loadStageAssets(byte level) {
        if (level != 7) {
            GameResources.loadOne(28);
        }
        GameResources.loadOne(29);
        switch (level) {
            case 1:
                GameResources.loadOne(30);
                return;
            case 3:
                GameResources.loadOne(31);
                return;
            case 4:
                GameResources.loadOne(32);
                return;
            case 5:
                GameResources.loadOne(33);
                GameResources.loadOne(34);
                return;
            case 6:
                GameResources.loadOne(35);
                return;
            case 7:
                GameResources.loadOne(36);
                return;
            case 8:
                GameResources.loadOne(37);
                return;
            case 9:
                GameResources.loadOne(38);
                return;
            case 10:
                GameResources.loadOne(41);
                return;
            case 12:
                GameResources.loadOne(39);
                return;
            case 13:
                GameResources.loadOne(40);
                return;
            default:
                return;
        }
    }

    /**
     * Releases every group loadStageAssets can load, plus group 42, and asks for garbage
     * collection.
     */
    private void unloadStage() {
        GameResources.unloadOne(28);
        GameResources.unloadOne(30);
        GameResources.unloadOne(31);
        GameResources.unloadOne(32);
        GameResources.unloadOne(33);
        GameResources.unloadOne(34);
        GameResources.unloadOne(35);
        GameResources.unloadOne(36);
        GameResources.unloadOne(37);
        GameResources.unloadOne(38);
        GameResources.unloadOne(41);
        GameResources.unloadOne(39);
        GameResources.unloadOne(40);
        GameResources.unloadOne(42);
        System.gc();
    }

    /**
     * Clears both overlay text slots of the game view, then puts string 3 in slot 0 while messages
     * are queued.
     */
    public final void showOverlay() {
        game.setText(null, 0);
        game.setText(null, 1);
        if (messageCount > 0) {
            game.setText(GameResources.getString(3), 0);
        }
    }

    /**
     * Level music, only while active, after stopping any running track: -1 plays 49, levels of
     * kind 2 play 47, the rest 44 + tier, so 44, 45 or 46.
     */
    public final void playSound(int level) {
        if (active) {
            SoundPlayer.stop();
            if (level < 0) {
                SoundPlayer.play(49, -1);
                return;
            }
            if (LevelSelectScreen.levelKinds[level] == 2) {
                SoundPlayer.play(47, -1);
                return;
            }
            SoundPlayer.play(44 + levelTiers[level], -1);
        }
    }

    /**
     * Integer square root rounded down, found one bit at a time from bit 15: trial equals (res +
     * one)^2 - res^2, so subtracting it keeps n equal to the input minus res^2. For 10: bit 1
     * tries 4 and keeps it (res 2, n 6), bit 0 tries 5 and keeps it (res 3, n 1), giving 3.
     */
    public static final int isqrt(int n) {
        int res = 0;
        int one = 32768;
        int shift = 15;
        do {
            int trial = (res << 1) + one << shift--;
            if (n >= trial) {
                res += one;
                n -= trial;
            }
        } while ((one >>= 1) != 0);
        return res;
    }

    /**
     * Byte read as 0..255; -1 becomes 255.
     */
    public static final int unsigned(byte b) {
        return b & 255;
    }

    /**
     * Builds sinTable without floating point by stepping a harmonic oscillator about one degree
     * (1/57 radian) at a time: velocity starts at 20520 = 360 * 57, so displacement / 57 follows
     * roughly 360 * sin(i degrees). Values are approximate.
     */
    public static final void initSinTable() {
        int velocity = 20520;
        int i = 0;
        int displacement = 0;
        while (i < 360) {
            int value = displacement / 57;
            velocity -= value;
            displacement += velocity / 57;
            sinTable[i++] = (short) value;
        }
    }

    /**
     * For each degree 0..90, every index from one past the previous sine up to sinTable[i] gets i,
     * so each scaled sine maps to the smallest degree reaching it. Needs initSinTable to have run.
     */
    public static final void initAtanTable() {
        short last = 0;
        for (byte i = 0; i <= 90; i++) {
            short current = sinTable[i];
            for (short k = last; k <= current; k++) {
                atanTable[k] = i;
            }
            last = (short) (current + 1);
        }
    }

    /**
     * Cosine read from sinTable 90 degrees ahead; the single wrap expects angle in 0..359.
     */
    public static final short cosine(int angle) {
        return sinTable[angle + 90 >= 360 ? angle + 90 - 360 : angle + 90];
    }

    /**
     * Adding 720 before the modulus accepts angles down to -720; -30 reads sinTable[330].
     */
    public static final int sine(int angle) {
        return sinTable[(angle + 720) % 360];
    }

    /**
     * Direction in degrees from the target point toward the source point, in the convention used
     * with cosine for x and sinTable for y, so points with larger y lie in 0..180. The scaled sine
     * |dy| * 360 / distance becomes 0..90 through atanTable and is placed in its quadrant by the
     * signs. Target (0,0) toward (-10,0) gives 180; toward (10,5): distance isqrt(125) = 11, index
     * 163, about 27 degrees. Coincident points give 0.
     */
    public static final short angleBetween(int targetX, int targetY, int sourceX, int sourceY) {
        int distance = isqrt(distanceSquared(targetX, targetY, sourceX, sourceY));
        if (distance == 0) {
            return 0;
        }
        // Clamped because isqrt rounds down, which can push the ratio past 360.
        int index = Math.abs(((sourceY - targetY) * 360) / distance);
        if (index >= atanTable.length) {
            index = atanTable.length - 1;
        }
        short angle = atanTable[index];
        if (sourceX < targetX) {
            if (sourceY < targetY) {
                angle = (short) (180 + angle);
            } else {
                angle = (short) (180 - angle);
            }
        } else if (sourceY < targetY) {
            angle = (short) (359 - angle);
        }
        return angle;
    }

    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Integer in min..max inclusive: >>> 1 drops the sign bit before the modulus, so the result
     * never falls below min. When max is exactly min - 1 the range size would be 0, so max is
     * raised and min is returned; randomRange(0, -1) is 0.
     */
    public static final int randomRange(int min, int max) {
        if (max - min + 1 == 0) {
            max++;
        }
        return ((random.nextInt() >>> 1) % ((max - min) + 1)) + min;
    }

    /**
     * Dismisses the page on screen: later pages move down one slot and the rest are nulled. If
     * pages remain the next is laid out; otherwise the box closes, the world goes to state 2 when
     * the level is cleared or back to 0, with a 1000 ms state timer, and the overlay and HUD are
     * refreshed.
     */
    public static final void advanceMessage() {
        if (messageCount > 0) {
            int i;
            for (i = 0; i < messageCount - 1; i++) {
                messageQueue[i] = messageQueue[i + 1];
            }
            for (; i < messageQueue.length; i++) {
                messageQueue[i] = null;
            }
            messageCount--;
            if (messageCount > 0) {
                layoutMessageBox();
                return;
            }
            messageOpen = false;
            if (GameWorld.levelCleared) {
                GameWorld.gameState = 2;
            } else {
                GameWorld.gameState = 0;
            }
            GameWorld.stateTimer = 1000;
            instance.showOverlay();
            GameWorld.hudDirty = true;
        }
    }

    /**
     * Sizes the box for the page in slot 0 and switches the world to message state 1 with input
     * cleared. Height is the page's content capped to the view; on screens at least 128 tall it
     * also leaves room for two medium monospace lines plus 4 px. When the content is taller than
     * the box, arrow room is taken from the text window and scrolling is allowed by the overflow.
     */
    public static final void layoutMessageBox() {
        if (messageCount > 0) {
            int maxHeight = 0;
            for (int i = 0; i < messageQueue[0].length; i++) {
                maxHeight += messageQueue[0][i].height;
            }
            if (maxHeight > GameWorld.viewHeight) {
                maxHeight = GameWorld.viewHeight;
            }
            int maxWidth = 0;
            int totalHeight = 0;
            MenuItem[] items = messageQueue[0];
            for (int i = 0; i < items.length; i++) {
                if (maxWidth < items[i].width) {
                    maxWidth = items[i].width;
                }
                // Each item adds a 1 px gap and the last gap is taken off again; items of 40 and
                // 30 give 71, one more than the 70 used for the box height, so such a page
                // scrolls.
                totalHeight += items[i].height + 1;
            }
            totalHeight--;
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int lineHeight = font.getHeight() + 4;
            if (DisplayItem.screenHeight < 128) {
                maxHeight = GameWorld.viewHeight;
            } else if (maxHeight + 4 > GameWorld.viewHeight - lineHeight * 2) {
                maxHeight = GameWorld.viewHeight - lineHeight * 2 - 4;
            }
            messageItems = items;
            messageBoxHeight = maxHeight;
            messageBoxWidth = maxWidth;
            messageTextY = 0;
            messageViewHeight = maxHeight;
            // Arrow room is the height of frames 102 and 103 plus 1 px each.
            int topPad = GameResources.frames[102][3] + 1;
            int bottomPad = GameResources.frames[103][3] + 1;
            if (totalHeight > messageViewHeight) {
                messageTextY += topPad;
                messageViewHeight -= topPad + bottomPad;
                messageMaxScroll = totalHeight - messageViewHeight;
            } else {
                messageMaxScroll = 0;
            }
            messageScroll = 0;
            instance.showOverlay();
            GameWorld.hudDirty = true;
            messageOpen = true;
            GameWorld.gameState = 1;
            GameWorld.inputFlags = 0;
        }
    }

    /**
     * Scrolls 20 px per call, clamped to messageMaxScroll, which is 0 when the page fits.
     */
    public static final void scrollMessageDown() {
        messageScroll += 20;
        if (messageScroll > messageMaxScroll) {
            messageScroll = messageMaxScroll;
        }
    }

    /**
     * Scrolls back 20 px, never above the first line.
     */
    public static final void scrollMessageUp() {
        messageScroll -= 20;
        if (messageScroll < 0) {
            messageScroll = 0;
        }
    }

    /**
     * Queues a one-item page 211 px wide with flag 2, which paintMessage centres. Messages 76 and
     * 77 always get string 27 as their argument; 55 gets the running score and shows its own text,
     * a newline and string 56 filled with it. Once nine pages are queued, a further push writes
     * slot 9 and the count stays at 9.
     */
    public static final void pushMessage(int messageIndex, String[] args) {
        String body;
        int fallbackIndex = -1;
        if (messageIndex == 76 || messageIndex == 77) {
            fallbackIndex = 27;
        }
        if (messageIndex == 55) {
            args = new String[]{String.valueOf(scoreAccumulator)};
        }
        if (fallbackIndex > -1) {
            args = new String[]{GameResources.getString(fallbackIndex)};
        }
        if (args == null) {
            body = GameResources.getString(messageIndex);
        } else if (messageIndex == 55) {
            body = new StringBuffer().append(GameResources.getString(messageIndex)).append('\n').append(GameResources.formatString(56, args)).toString();
        } else {
            body = GameResources.formatString(messageIndex, args);
        }
        MenuItem[] page = new MenuItem[1];
        page[0] = new MenuItem(body, 211, 2);
        messageQueue[messageCount] = page;
        if (messageCount < messageQueue.length - 1) {
            messageCount++;
        }
    }

    /**
     * Draws the laid-out page: a black box with a frame border centred on the 240 px width, the
     * scroll arrows when the page scrolls, then each item clipped to the text window and shifted
     * up by messageScroll, with flag-2 items centred. The clip ends at the game view, not the
     * whole screen.
     */
    public static final void paintMessage(Graphics g) {
        // Box x is (240 - width) / 2 - 2, leaving 2 px padding each side; width 200 gives 18.
        int boxLeft = (240 - messageBoxWidth >> 1) - 2;
        int offsetY = 0;
        if (DisplayItem.screenHeight < 128) {
            // Screens shorter than 128 px push the box down by half the HUD height.
            offsetY = GameWorld.hudHeight >> 1;
        }
        int boxTop;
        if (textAlign == 1) {
            boxTop = offsetY + ((GameWorld.viewHeight >> 4) - 2);
        } else {
            boxTop = offsetY + ((GameWorld.viewHeight - messageBoxHeight >> 1) - 2);
        }
        int boxWidth = messageBoxWidth + 4;
        int boxHeight = messageBoxHeight + 4;
        g.setClip(boxLeft, boxTop, boxWidth, boxHeight);
        g.setColor(0);
        g.fillRect(boxLeft + 1, boxTop, boxWidth - 2, boxHeight);
        paintFrame(boxLeft + 1, boxTop, boxWidth - 3, boxHeight - 1, g);
        g.setColor(0xFFFFFF);
        int textX = boxLeft + 2;
        int textY = boxTop + 2;
        g.setClip(textX, textY, messageBoxWidth, messageBoxHeight);
        if (messageMaxScroll > 0) {
            // Up arrow only once scrolled down, down arrow only while more lies below.
            if (messageScroll > 0) {
                GameResources.drawFrame(textX + (messageBoxWidth >> 1) + GameResources.frames[102][4] - (GameResources.frames[102][2] >> 1), textY + GameResources.frames[102][5], 102, g);
            }
            if (messageScroll < messageMaxScroll) {
                GameResources.drawFrame(textX + (messageBoxWidth >> 1) + GameResources.frames[103][4] - (GameResources.frames[103][2] >> 1), textY + messageBoxHeight - GameResources.frames[103][5] - GameResources.frames[103][3],
                        103, g);
            }
        }
        g.setClip(textX, textY + messageTextY, messageBoxWidth, messageViewHeight);
        int yy = textY + messageTextY;
        for (int i = 0; i < messageItems.length; i++) {
            int arrangedX;
            if ((messageItems[i].flags & 2) != 0) {
                arrangedX = textX + (messageBoxWidth - messageItems[i].width >> 1);
            } else {
                arrangedX = textX;
            }
            messageItems[i].paint(g, arrangedX, yy - messageScroll);
            yy += messageItems[i].height + 1;
        }
        g.setClip(0, 0, 240, GameWorld.viewHeight);
    }

    /**
     * Border around a rectangle from tiles as wide as frame 457: top edge 457, bottom 458, left
     * 459 and right 460, each under a clip that keeps tiles from spilling past the corners, then
     * corners 453 to 456 drawn unclipped. The clip is left at the full screen.
     */
    public static final void paintFrame(int x, int y, int width, int height, Graphics g) {
        short unit = GameResources.frames[457][2];
        g.setClip(x - unit, y - unit, width + (unit >> 1), height + (unit >> 1));
        for (int k = 1; k < (width / unit) + 1; k++) {
            GameResources.drawFrame(x + (unit * k), y, 457, g);
        }
        g.setClip(x - unit, y - unit, width + (unit << 1), height + (unit >> 1));
        for (int k = 1; k < (height / unit) + 1; k++) {
            GameResources.drawFrame(x, y + (unit * k), 459, g);
            GameResources.drawFrame(x + width, y + (unit * k), 460, g);
        }
        g.setClip(x - unit, y - unit, width + (unit >> 1), height + (unit << 1));
        for (int k = 1; k < (width / unit) + 1; k++) {
            GameResources.drawFrame(x + (unit * k), y + height, 458, g);
        }
        g.setClip(0, 0, DisplayItem.screenWidth, DisplayItem.screenHeight);
        GameResources.drawFrame(x, y, 453, g);
        GameResources.drawFrame(x + width, y, 454, g);
        GameResources.drawFrame(x, y + height, 456, g);
        GameResources.drawFrame(x + width, y + height, 455, g);
    }

    /**
     * Sets up the boss for level-data kinds 28 to 31 in enemy slot 0 from bytes of data at offset;
     * most bytes are scaled by 100 into milliseconds and the last byte read is the hit point
     * count. The boss is centred on the map at (mapColumns / 2) * 30 + 15 in 16.16 fixed point, so
     * 8 columns give x 135, gets FLAG_BOSS and a type-5 item at its position; other kinds are
     * ignored.
     */
    public static final void applyLevelData(byte kind, int offset, byte[] data) {
        switch (kind) {
            case 28:
                GameWorld.bossParams[0] = (short) (data[offset++] * 100);
                GameWorld.bossParams[1] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[0] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[1] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[2] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[3] = (short) (data[offset++] * 100);
                GameWorld.hitPoints[0] = data[offset];
                GameWorld.maxHitPoints[0] = GameWorld.hitPoints[0];
                GameWorld.enemyX[0] = (GameWorld.mapColumns >> 1) * 30 + 15 << 16;
                GameWorld.enemyY[0] = 45 << 16;
                GameWorld.enemyVelX[0] = 0;
                GameWorld.enemyVelY[0] = 0;
                GameWorld.enemyPhase[0] = 2;
                GameWorld.enemyState[0] = 1;
                GameWorld.enemyPath[0] = -1;
                GameWorld.enemyWaypoint[0] = -1;
                GameWorld.enemyWeapon[0] = -1;
                GameWorld.enemyFrame[0] = 0;
                GameWorld.enemyFrameStep[0] = 0;
                GameWorld.enemyType[0] = kind;
                GameWorld.enemyTrigger[0] = -1;
                GameWorld.enemyFlags[0] |= GameWorld.FLAG_BOSS;
                // Kinds 28 and 29 clear every other enemy slot and its weapon, leaving only the
                // boss.
                for (int k = 1; k < GameWorld.enemyCount; k++) {
                    GameWorld.enemyState[k] = 0;
                    GameWorld.enemyWeapon[k] = -1;
                }
                GameWorld.spawnItem((byte) 5, GameWorld.enemyX[0], GameWorld.enemyY[0], 29, 28, new byte[]{}, 5, -1);
                return;
            case 29:
                GameWorld.bossTimings[0] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[1] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[2] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[3] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[4] = (short) (data[offset++] * 100);
                // Timing 4 of kind 29 is doubled after scaling, so a byte of 10 gives 2000 ms.
                GameWorld.bossTimings[4] <<= 1;
                GameWorld.bossTimings[5] = (short) (data[offset++] * 100);
                GameWorld.bossParams[0] = (short) (data[offset++] * 100);
                GameWorld.bossParams[1] = (short) (data[offset++] * 100);
                GameWorld.hitPoints[0] = data[offset];
                GameWorld.maxHitPoints[0] = GameWorld.hitPoints[0];
                GameWorld.enemyX[0] = (GameWorld.mapColumns >> 1) * 30 + 15 << 16;
                GameWorld.enemyY[0] = 30 << 16;
                GameWorld.enemyVelX[0] = 0;
                GameWorld.enemyVelY[0] = 0;
                GameWorld.enemyPhase[0] = 0;
                GameWorld.enemyState[0] = 1;
                GameWorld.enemySpeed[0] = 80;
                GameWorld.enemyBaseSpeed[0] = GameWorld.enemySpeed[0];
                GameWorld.enemyPath[0] = -1;
                GameWorld.enemyWaypoint[0] = -1;
                GameWorld.enemyWeapon[0] = -1;
                GameWorld.enemyFrame[0] = 0;
                GameWorld.enemyFrameStep[0] = 1;
                GameWorld.enemyType[0] = kind;
                GameWorld.enemyTrigger[0] = -1;
                GameWorld.enemyFlags[0] |= GameWorld.FLAG_BOSS;
                for (int k = 1; k < GameWorld.enemyCount; k++) {
                    GameWorld.enemyState[k] = 0;
                    GameWorld.enemyWeapon[k] = -1;
                }
                // bossItem records the slot spawnItem is about to use; updateEntities checks that
                // item later.
                GameWorld.bossItem = GameWorld.nextItem;
                GameWorld.spawnItem((byte) 5, GameWorld.enemyX[0], GameWorld.enemyY[0], 44, 20, new byte[]{}, 9, -1);
                return;
            case 30: {
                GameWorld.bossParams[0] = (short) (data[offset++] * 100);
                // Kind 30's second parameter is scaled by 10, not 100.
                GameWorld.bossParams[1] = (short) (data[offset++] * 10);
                // Timings 0 and 2 are replaced by data bytes right after; timings 1 and 3 keep
                // 1000.
                GameWorld.bossTimings[0] = 6000;
                GameWorld.bossTimings[1] = 1000;
                GameWorld.bossTimings[3] = GameWorld.bossTimings[1];
                GameWorld.bossTimings[2] = 6000;
                GameWorld.bossTimings[0] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[2] = (short) (data[offset++] * 100);
                GameWorld.hitPoints[0] = data[offset];
                GameWorld.maxHitPoints[0] = GameWorld.hitPoints[0];
                GameWorld.bossParams[2] = 0;
                GameWorld.enemyX[0] = (GameWorld.mapColumns >> 1) * 30 + 15 << 16;
                GameWorld.enemyY[0] = 15 << 16;
                GameWorld.enemyVelX[0] = 0;
                GameWorld.enemyVelY[0] = 0;
                GameWorld.enemyPhase[0] = 0;
                GameWorld.enemyState[0] = 1;
                GameWorld.enemyPath[0] = -1;
                GameWorld.enemyWaypoint[0] = -1;
                GameWorld.enemyFrame[0] = 0;
                GameWorld.enemyFrameStep[0] = 1;
                GameWorld.enemyType[0] = kind;
                GameWorld.enemyTrigger[0] = -1;
                GameWorld.enemyFlags[0] |= GameWorld.FLAG_BOSS;
                GameWorld.bossItem = GameWorld.nextItem;
                GameWorld.spawnItem((byte) 5, GameWorld.enemyX[0], GameWorld.enemyY[0], 15, 15, new byte[]{}, 9, -1);
                GameWorld.prepareSpawns(2);
                GameWorld.spawnCounter = 0;
                int y = GameWorld.enemyY[0] + (30 << 16);
                // x is 208 + 60 = 268 px in 16.16; the two props stand 46 px apart starting 30 px
                // below the boss.
                int x = (104 << 17) + (60 << 16);
                GameWorld.spawnProp((byte) 2, x, y, (byte) 1, 104, 46, (byte) 0, (byte) 0, 100, (byte) 4);
                GameWorld.spawnProp((byte) 2, x, y + (46 << 16), (byte) 0, 104, 46, (byte) 0, (byte) 0, 100, (byte) 4);
                return;
            }
            case 31:
                // Kind 31 uses parameter 0, times 10, as the boss speed; timings 1 and 4 are fixed
                // at 750 ms.
                GameWorld.bossParams[0] = (short) (data[offset++] * 10);
                GameWorld.bossParams[1] = (short) data[offset++];
                GameWorld.bossTimings[0] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[1] = 750;
                GameWorld.bossTimings[2] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[3] = (short) (data[offset++] * 100);
                GameWorld.bossTimings[4] = 750;
                GameWorld.bossTimings[5] = (short) (data[offset++] * 100);
                GameWorld.hitPoints[0] = data[offset];
                GameWorld.maxHitPoints[0] = GameWorld.hitPoints[0];
                GameWorld.enemySpeed[0] = GameWorld.bossParams[0];
                GameWorld.enemyBaseSpeed[0] = GameWorld.enemySpeed[0];
                GameWorld.enemyX[0] = (GameWorld.mapColumns >> 1) * 30 + 15 << 16;
                GameWorld.enemyY[0] = 105 << 16;
                GameWorld.enemyVelX[0] = 0;
                GameWorld.enemyVelY[0] = 0;
                GameWorld.enemyPhase[0] = 0;
                GameWorld.enemyState[0] = 1;
                GameWorld.enemyPath[0] = -1;
                GameWorld.enemyWaypoint[0] = -1;
                GameWorld.enemyFrame[0] = 0;
                GameWorld.enemyFrameStep[0] = 1;
                GameWorld.enemyType[0] = kind;
                GameWorld.enemyTrigger[0] = -1;
                GameWorld.enemyFlags[0] |= GameWorld.FLAG_BOSS;
                GameWorld.bossItem = GameWorld.nextItem;
                GameWorld.spawnItem((byte) 5, GameWorld.enemyX[0], GameWorld.enemyY[0], 25, 37, new byte[]{}, 9, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame enemy update for elapsed milliseconds, which also decides whether the aim locks
     * on. Bosses (type 28 and up) are handed to GameWorld; other enemies run effect timers, a
     * state machine, animation and movement. critical becomes true when inGunLine reports an
     * enemy, or failing that a qualifying type-7 prop; lockTime then climbs toward 500 and
     * targetLocked is set, otherwise lockTime decays and the lock drops once it goes negative.
     */
    public static final void updateEntities(int elapsed) {
        boolean critical = false;
        for (int i = 0; i < GameWorld.enemyCount; i++) {
            if (GameWorld.enemyType[i] >= 28) {
                GameWorld.updateBoss(elapsed, i);
                if (GameWorld.enemyWeapon[i] != -1) {
                    GameWorld.updateBullets(elapsed, i);
                }
                // A boss counts for the lock only in these combinations, and only when its row is
                // within 30 px of the screen: type 30 with weapon 1 outside phase 2 while its item
                // is not collected, type 29 with weapon 4 in phase 0, or type 31 with weapon 4.
                if (GameWorld.enemyType[i] == 30 && GameWorld.weapon == 1 && GameWorld.enemyPhase[i] != 2 && !GameWorld.itemCollected[GameWorld.bossItem]
                        || GameWorld.enemyType[i] == 29 && GameWorld.weapon == 4 && GameWorld.enemyPhase[i] == 0 || GameWorld.enemyType[i] == 31 && GameWorld.weapon == 4) {
                    int screenY = GameWorld.toScreen(GameWorld.enemyY[i] >> 16, true);
                    if (GameWorld.onScreen(0, screenY, 30) || GameWorld.onScreen(GameWorld.viewColumns * 30, screenY, 30)) {
                        critical = true;
                    }
                }
            } else {
                // Bullets of ordinary enemies move only once the enemy is out of states 0 and 1.
                if (GameWorld.enemyState[i] != 1 && GameWorld.enemyState[i] != 0 && GameWorld.enemyWeapon[i] != -1) {
                    GameWorld.updateBullets(elapsed, i);
                }
                // Blinking, shielded and slowed share one enemyCooldown per enemy; each set flag
                // subtracts elapsed, so with two flags set the countdown runs twice as fast.
                // Slowed restores the base speed when it ends.
                if (GameWorld.enemyFlags[i] != 0) {
                    if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_BLINKING) != 0) {
                        GameWorld.enemyCooldown[i] -= elapsed;
                        if (GameWorld.enemyCooldown[i] < 0) {
                            GameWorld.enemyCooldown[i] = 0;
                            GameWorld.enemyFlags[i] &= ~GameWorld.FLAG_BLINKING;
                        }
                    }
                    if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_SHIELDED) != 0) {
                        GameWorld.enemyCooldown[i] -= elapsed;
                        if (GameWorld.enemyCooldown[i] < 0) {
                            GameWorld.enemyCooldown[i] = 0;
                            GameWorld.enemyFlags[i] &= ~GameWorld.FLAG_SHIELDED;
                        }
                    }
                    if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_SLOWED) != 0) {
                        GameWorld.enemyCooldown[i] -= elapsed;
                        if (GameWorld.enemyCooldown[i] < 0) {
                            GameWorld.enemyCooldown[i] = 0;
                            GameWorld.enemyFlags[i] &= ~GameWorld.FLAG_SLOWED;
                            GameWorld.enemySpeed[i] = GameWorld.enemyBaseSpeed[i];
                        }
                    }
                }
                stateHandled: {
                    switch (GameWorld.enemyState[i]) {
                        // State 1, waiting: the trigger alert fires once when the enemy's row
                        // comes within 90 px of the screen, and within 30 px the enemy is
                        // activated; it does not move in this state.
                        case 1: {
                            int screenY = GameWorld.toScreen(GameWorld.enemyY[i] >> 16, true);
                            if (GameWorld.enemyTrigger[i] != -1 && !GameWorld.enemyAlerted[i]
                                    && (GameWorld.onScreen(0, screenY, 90) || GameWorld.onScreen(GameWorld.viewColumns * 30, screenY, 90))) {
                                GameWorld.enemyAlerted[i] = true;
                                GameWorld.alertEnemy(i);
                            }
                            if (!GameWorld.onScreen(0, screenY, 30) && !GameWorld.onScreen(GameWorld.viewColumns * 30, screenY, 30)) {
                                continue;
                            }
                            GameWorld.activateEnemy(i);
                            if (GameWorld.inGunLine(i)) {
                                critical = true;
                            }
                            continue;
                        }
                        // States 3, 6 and 7 skip the waypoint step and go straight to animation
                        // and movement.
                        case 3:
                        case 6:
                        case 7:
                            break stateHandled;
                        case 4:
                            // State 4, waypoint reached, leaves the switch into the waypoint code
                            // just below.
                            break;
                        case 5:
                            // State 5, dying: 42 frames at 120 ms each; the first run ends by
                            // setting FLAG_EXPLODED and state 2, a run with the flag already set
                            // ends in state 0.
                            GameWorld.enemyTimer[i] += elapsed;
                            if (GameWorld.enemyTimer[i] > 120) {
                                GameWorld.enemyTimer[i] = 0;
                                GameWorld.enemyFrame[i]++;
                                if (GameWorld.enemyFrame[i] >= 42) {
                                    GameWorld.enemyFrame[i] = 0;
                                    if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_EXPLODED) != 0) {
                                        GameWorld.enemyState[i] = 0;
                                        continue;
                                    }
                                    GameWorld.enemyFlags[i] |= GameWorld.FLAG_EXPLODED;
                                    GameWorld.enemyState[i] = 2;
                                }
                            }
                            continue;
                        case 8: {
                            // State 8, leaving: enemies on camera-relative paths keep going;
                            // others are removed once their y is more than half the view plus 60
                            // px from the camera, or their x leaves -30..(viewColumns + 1) * 30.
                            if (GameWorld.enemyPath[i] >= 0 && GameWorld.pathRelative[GameWorld.enemyPath[i]]) {
                                break;
                            }
                            if (Math.abs(GameWorld.camera[1] - (GameWorld.enemyY[i] >> 16)) > (GameWorld.viewHeight >> 1) + 60) {
                                GameWorld.removeEnemy(i, true, false);
                                continue;
                            }
                            if (GameWorld.enemyX[i] >> 16 >= -30 && GameWorld.enemyX[i] >> 16 <= (GameWorld.viewColumns + 1) * 30) {
                                break;
                            }
                            GameWorld.removeEnemy(i, true, false);
                            continue;
                        }
                        default:
                            continue;
                    }
                    // Waypoint reached: pick the next waypoint or finish the path
                    if (GameWorld.enemyState[i] == 4) {
                        if (GameWorld.inGunLine(i)) {
                            critical = true;
                        }
                        // A waypoint index of -2 means no path, and the enemy switches to free
                        // movement, state 7.
                        if (GameWorld.enemyWaypoint[i] > -2) {
                            GameWorld.enemyWaypoint[i]++;
                            // Past the last waypoint: an absolute path with one point parks the
                            // enemy there (state 6), a longer absolute path ends in state 8, and a
                            // camera-relative path loops back to point 0.
                            if (GameWorld.enemyWaypoint[i] >= GameWorld.waypointX[i].length) {
                                if (!GameWorld.pathRelative[GameWorld.enemyPath[i]]) {
                                    if (GameWorld.waypointX[i].length == 1) {
                                        GameWorld.enemyWaypoint[i] = 0;
                                        GameWorld.enemyState[i] = 6;
                                        continue;
                                    }
                                    GameWorld.enemyState[i] = 8;
                                    continue;
                                }
                                GameWorld.enemyWaypoint[i] = 0;
                            }
                            // Relative paths store y as a percentage of a 180 px band centred on
                            // the camera: 50 gives the camera's own y, 0 gives 90 px above it.
                            if (GameWorld.pathRelative[GameWorld.enemyPath[i]]) {
                                GameWorld.waypointY[i][GameWorld.enemyWaypoint[i]] = GameWorld.camera[1] - 90
                                        + ((GameWorld.pathOffsets[GameWorld.enemyPath[i]][GameWorld.enemyWaypoint[i]] << 16) / 100 * 180 >> 16);
                            }
                            // Heads for the new waypoint with velocities scaled so a full axis is
                            // 51200 (360 mapped to 51200); at waypoint 0 the velocity is set at
                            // once instead of easing toward it.
                            short pathAngle = angleBetween(GameWorld.enemyX[i] >> 16, GameWorld.enemyY[i] >> 16, GameWorld.waypointX[i][GameWorld.enemyWaypoint[i]], GameWorld.waypointY[i][GameWorld.enemyWaypoint[i]]);
                            GameWorld.targetVelX[i] = cosine(pathAngle) * 51200 / 360;
                            GameWorld.targetVelY[i] = sinTable[pathAngle] * 51200 / 360;
                            if (GameWorld.enemyWaypoint[i] == 0) {
                                GameWorld.enemyVelX[i] = GameWorld.targetVelX[i];
                                GameWorld.enemyVelY[i] = GameWorld.targetVelY[i];
                            }
                            GameWorld.enemyState[i] = 3;
                        } else {
                            GameWorld.enemyState[i] = 7;
                        }
                    }
                }
                if (GameWorld.inGunLine(i)) {
                    critical = true;
                }
                // FLAG_HALTED freezes the enemy, animation included, while it counts down the
                // shared cooldown.
                if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_HALTED) != 0) {
                    GameWorld.enemyCooldown[i] -= elapsed;
                    if (GameWorld.enemyCooldown[i] < 0) {
                        GameWorld.enemyCooldown[i] = 0;
                        GameWorld.enemyFlags[i] &= ~GameWorld.FLAG_HALTED;
                    }
                } else {
                    // Types other than 2, 4, 5 and 10 bob only while parked in state 6: enemyBob
                    // swings between 0 and 1000 by elapsed per update, turning at each end.
                    if (GameWorld.enemyType[i] != 2 && GameWorld.enemyType[i] != 4 && GameWorld.enemyType[i] != 5 && GameWorld.enemyType[i] != 10) {
                        if (GameWorld.enemyState[i] == 6) {
                            GameWorld.enemyBob[i] += GameWorld.enemyBobDir[i] * elapsed;
                            if (GameWorld.enemyBob[i] > 1000 || GameWorld.enemyBob[i] < 0) {
                                if (GameWorld.enemyBobDir[i] > 0) {
                                    GameWorld.enemyBobDir[i] = -1;
                                    GameWorld.enemyBob[i] = 999;
                                } else {
                                    GameWorld.enemyBobDir[i] = 1;
                                    GameWorld.enemyBob[i] = 1;
                                }
                            }
                        }
                    } else {
                        // Types 2, 4, 5 and 10 sweep enemyTurret every 180 ms through 0, 1, 2 and
                        // back.
                        GameWorld.enemyBob[i] += elapsed;
                        if (GameWorld.enemyBob[i] > 180) {
                            GameWorld.enemyBob[i] = 0;
                            GameWorld.enemyTurret[i] += GameWorld.enemyBobDir[i];
                            // Going up from 2 the value reaches 3, the direction flips and it
                            // becomes 2; going down from 0 it reaches -1 and becomes 1.
                            if (GameWorld.enemyTurret[i] >= 3 || GameWorld.enemyTurret[i] < 0) {
                                GameWorld.enemyBobDir[i] *= -1;
                                if (GameWorld.enemyTurret[i] < 0) {
                                    GameWorld.enemyTurret[i] = 1;
                                } else {
                                    GameWorld.enemyTurret[i] = 2;
                                }
                            }
                        }
                    }
                    GameWorld.enemyTimer[i] += elapsed;
                    // Frames advance by enemyFrameStep every unitDelays[type] ms and wrap at
                    // unitFrames[type].
                    if (GameWorld.enemyTimer[i] > (unitDelays != null ? unitDelays[GameWorld.enemyType[i]] : (short) 100)) {
                        GameWorld.enemyTimer[i] = 0;
                        GameWorld.enemyFrame[i] += GameWorld.enemyFrameStep[i];
                        if (GameWorld.enemyFrame[i] >= (unitFrames != null ? unitFrames[GameWorld.enemyType[i]] : (byte) 1) || GameWorld.enemyFrame[i] < 0) {
                            // At each animation wrap the vortex (shot kind 2 in slot 0) is
                            // checked. Chasing enemies gain 1 speed up to 200 and lose 7 hit
                            // points within 30 px of the point 37.5 px above the shot; others
                            // within 105 px turn toward it, gain half their speed, and their
                            // bullets in state 1 switch to state 4.
                            if (GameWorld.shotKind[0] == 2 && GameWorld.shotActive[0] == 1) {
                                if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_CHASING) != 0) {
                                    if (GameWorld.enemySpeed[i] < 200) {
                                        GameWorld.enemySpeed[i]++;
                                    }
                                    if (Math.abs(GameWorld.shotX[0] - GameWorld.enemyX[i]) >> 16 < 30
                                            && Math.abs(GameWorld.shotY[0] - (75 << 15) - GameWorld.enemyY[i]) >> 16 < 30) {
                                        GameWorld.hitPoints[i] -= 7;
                                        GameWorld.spawnDebris(GameWorld.enemyX[i] >> 16, GameWorld.enemyY[i] >> 16, (byte) 0, 1, (byte) 3);
                                        if (GameWorld.hitPoints[i] <= 0) {
                                            GameWorld.removeEnemy(i, false, true);
                                        }
                                    }
                                } else {
                                    int dist = Math.abs(GameWorld.shotX[0] - GameWorld.enemyX[i]) >> 16;
                                    int distY = Math.abs(GameWorld.shotY[0] - (75 << 15) - GameWorld.enemyY[i]) >> 16;
                                    if (dist < 105 && distY < 105) {
                                        short pathAngle = angleBetween(GameWorld.enemyX[i] >> 16, GameWorld.enemyY[i] >> 16, GameWorld.shotX[0] >> 16,
                                                (GameWorld.shotY[0] >> 16) - 37);
                                        GameWorld.targetVelX[i] = cosine(pathAngle) * 51200 / 360;
                                        GameWorld.targetVelY[i] = sinTable[pathAngle] * 51200 / 360;
                                        GameWorld.enemySpeed[i] += GameWorld.enemySpeed[i] >> 1;
                                        GameWorld.enemyFlags[i] |= GameWorld.FLAG_CHASING;
                                        if (GameWorld.enemyWeapon[i] != -1) {
                                            byte bulletCount = GameWorld.bulletCounts[GameWorld.enemyWeapon[i]];
                                            byte[] states = GameWorld.bulletStates[i];
                                            for (byte j = 0; j < bulletCount; j++) {
                                                if (states[j] == 1) {
                                                    states[j] = 4;
                                                }
                                            }
                                            GameWorld.bulletStates[i] = states;
                                        }
                                    }
                                }
                            } else if ((GameWorld.enemyFlags[i] & GameWorld.FLAG_CHASING) != 0) {
                                GameWorld.enemyFlags[i] &= ~GameWorld.FLAG_CHASING;
                                GameWorld.enemySpeed[i] = GameWorld.enemyBaseSpeed[i];
                                if (GameWorld.enemyWaypoint[i] > 0 && GameWorld.enemyPath[i] > -1 && GameWorld.enemyState[i] != 6) {
                                    GameWorld.enemyWaypoint[i]--;
                                    GameWorld.enemyState[i] = 4;
                                }
                            }
                            // Types 5 to 8 ping-pong: the step reverses and the frame becomes 1
                            // after running below 0, or unitFrames - 2 after running past the end;
                            // other types restart at frame 0.
                            if (GameWorld.enemyType[i] != 5 && GameWorld.enemyType[i] != 6 && GameWorld.enemyType[i] != 7 && GameWorld.enemyType[i] != 8) {
                                GameWorld.enemyFrame[i] = 0;
                            } else {
                                GameWorld.enemyFrameStep[i] *= -1;
                                if (GameWorld.enemyFrame[i] < 0) {
                                    GameWorld.enemyFrame[i] = 1;
                                } else {
                                    GameWorld.enemyFrame[i] = (byte) (unitFrames != null ? unitFrames[GameWorld.enemyType[i]] - 2 : 1);
                                }
                            }
                        }
                    }
                    // Moving states: state 3 eases each velocity axis toward its target by elapsed
                    // * 128 per update without overshooting; states 7 and 8 keep their velocity.
                    if (GameWorld.enemyState[i] == 3 || GameWorld.enemyState[i] == 7 || GameWorld.enemyState[i] == 8) {
                        if (GameWorld.enemyState[i] == 3) {
                            if (GameWorld.targetVelX[i] > GameWorld.enemyVelX[i]) {
                                GameWorld.enemyVelX[i] += elapsed << 7;
                                if (GameWorld.enemyVelX[i] > GameWorld.targetVelX[i]) {
                                    GameWorld.enemyVelX[i] = GameWorld.targetVelX[i];
                                }
                            } else if (GameWorld.targetVelX[i] < GameWorld.enemyVelX[i]) {
                                GameWorld.enemyVelX[i] -= elapsed << 7;
                                if (GameWorld.enemyVelX[i] < GameWorld.targetVelX[i]) {
                                    GameWorld.enemyVelX[i] = GameWorld.targetVelX[i];
                                }
                            }
                            if (GameWorld.targetVelY[i] > GameWorld.enemyVelY[i]) {
                                GameWorld.enemyVelY[i] += elapsed << 7;
                                if (GameWorld.enemyVelY[i] > GameWorld.targetVelY[i]) {
                                    GameWorld.enemyVelY[i] = GameWorld.targetVelY[i];
                                }
                            } else if (GameWorld.targetVelY[i] < GameWorld.enemyVelY[i]) {
                                GameWorld.enemyVelY[i] -= elapsed << 7;
                                if (GameWorld.enemyVelY[i] < GameWorld.targetVelY[i]) {
                                    GameWorld.enemyVelY[i] = GameWorld.targetVelY[i];
                                }
                            }
                        }
                        // Displacement in 16.16 pixels is velocity * elapsed * speed / 1024;
                        // velocity 51200, 20 ms and speed 100 give 100000, about 1.5 px.
                        int displacementX = GameWorld.enemyVelX[i] * elapsed * GameWorld.enemySpeed[i] >> 10;
                        int displacementY = GameWorld.enemyVelY[i] * elapsed * GameWorld.enemySpeed[i] >> 10;
                        // Cells are 30 px; a move is checked against the cell it enters.
                        int prevAreaX = GameWorld.enemyX[i] / 30 >> 16;
                        int prevAreaY = GameWorld.enemyY[i] / 30 >> 16;
                        int areaX = (GameWorld.enemyX[i] + displacementX) / 30 >> 16;
                        int areaY = (GameWorld.enemyY[i] + displacementY) / 30 >> 16;
                        boolean validArea = true;
                        // Outside helper state 4 a target cell off the map counts as invalid and
                        // the move is made without a block check; in helper state 4 every entered
                        // cell is checked.
                        if (GameWorld.helperState != 4) {
                            validArea = areaX >= 0 && areaY % GameWorld.mapRows >= 0 && areaX < GameWorld.mapColumns && areaY % GameWorld.mapRows < GameWorld.mapRows;
                        }
                        if (prevAreaX == areaX && prevAreaY == areaY || !validArea || !GameWorld.isBlocked(areaX, areaY, (byte) 1)) {
                            GameWorld.enemyX[i] += displacementX;
                            GameWorld.enemyY[i] += displacementY;
                        } else {
                            // A blocked move is refused; in helper state 4 the enemy also returns
                            // to state 4, and the velocity becomes a random heading away from the
                            // wall, the vertical test overriding the horizontal one.
                            if (GameWorld.helperState == 4) {
                                GameWorld.enemyState[i] = 4;
                            }
                            int calcAngle = -1;
                            if (areaX < prevAreaX) {
                                calcAngle = randomRange(0, 1) == 0 ? randomRange(0, 90) : randomRange(270, 359);
                            } else if (areaX > prevAreaX) {
                                calcAngle = randomRange(90, 270);
                            }
                            if (areaY < prevAreaY) {
                                calcAngle = randomRange(0, 180);
                            } else if (areaY > prevAreaY) {
                                calcAngle = randomRange(180, 359);
                            }
                            if (calcAngle != -1) {
                                GameWorld.enemyVelX[i] = cosine(calcAngle) * 51200 / 360;
                                GameWorld.enemyVelY[i] = sinTable[calcAngle] * 51200 / 360;
                            }
                        }
                        // A path follower counts a waypoint as reached within 30 px on both axes,
                        // a 61 px box, and goes to state 4.
                        if (GameWorld.enemyState[i] == 3 && (GameWorld.enemyFlags[i] & GameWorld.FLAG_CHASING) == 0 && withinBox(GameWorld.enemyX[i] >> 16, GameWorld.enemyY[i] >> 16,
                                GameWorld.waypointX[i][GameWorld.enemyWaypoint[i]], GameWorld.waypointY[i][GameWorld.enemyWaypoint[i]], 30, 30)) {
                            GameWorld.enemyState[i] = 4;
                        }
                    }
                }
            }
        }
        // Without a critical enemy, a visible type-7 prop above the player and within
        // frames[133][4] px of it horizontally also triggers the lock.
        if (!critical) {
            for (int i = 0; i < GameWorld.propCount; i++) {
                if (GameWorld.propHidden[i] == 0 && GameWorld.propType[i] == 7
                        && GameWorld.onScreen(GameWorld.toScreen(GameWorld.propX[i] >> 16, false), GameWorld.toScreen(GameWorld.propY[i] >> 16, true), 30)
                        && GameWorld.propX[i] >= GameWorld.playerX - (GameResources.frames[133][4] << 16) && GameWorld.propX[i] <= GameWorld.playerX + (GameResources.frames[133][4] << 16)
                        && GameWorld.playerY > GameWorld.propY[i]) {
                    critical = true;
                }
            }
        }
        // The lock needs the player alive, out of cutscenes and not respawning; lockTime can pass
        // 500 by one update's elapsed.
        if (critical && !GameWorld.dying && !GameWorld.inCutscene && GameWorld.respawnTimer == 0) {
            if (GameWorld.lockTime < 500) {
                GameWorld.lockTime += elapsed;
            }
            GameWorld.targetLocked = true;
            return;
        }
        if (GameWorld.lockTime >= 0) {
            GameWorld.lockTime -= elapsed;
        }
        if (GameWorld.lockTime < 0) {
            GameWorld.targetLocked = false;
        }
    }

    /**
     * Bresenham walk from (x1, y1) to (x2, y2) in cell units, asking GameWorld.isBlocked for each
     * cell stepped onto; the start cell is not tested, the end cell is, and the first blocked cell
     * returns false. From (0,0) to (3,1) it tests (1,0), (2,1) and (3,1).
     */
    public static final boolean lineClear(int x1, int y1, int x2, int y2, byte pathClass) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int d1 = dy << 1;
        int d2 = dx << 1;
        if (d2 > d1) {
            int fraction = d1 - (d2 >> 1);
            while (x1 != x2) {
                if (fraction >= 0) {
                    y1 += stepY;
                    fraction -= d2;
                }
                x1 += stepX;
                fraction += d1;
                if (GameWorld.isBlocked(x1, y1, pathClass)) {
                    return false;
                }
            }
            return true;
        }
        int fraction = d2 - (d1 >> 1);
        while (y1 != y2) {
            if (fraction >= 0) {
                x1 += stepX;
                fraction -= d1;
            }
            y1 += stepY;
            fraction += d2;
            if (GameWorld.isBlocked(x1, y1, pathClass)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the bottom HUD. The status bar (end caps, tiled edges, vehicle and weapon icons, a
     * 10-step energy bar, a 5-step special bar and one icon per life) is redrawn only while
     * hudDirty is set, which it then clears; the footer strip is drawn on every call.
     */
    public static final void paintHud(Graphics g) {
        int screenBottom = GameWorld.viewHeight;
        if (GameWorld.hudDirty) {
            int energyHighlight = 0x4998EA;
            int energyBack = 0x02096B;
            int specialHighlight = 0xFF9494;
            int specialFill = 0xFF0000;
            int specialEdge = 0x780000;
            int specialBack = 0x380209;
            g.setClip(0, screenBottom, 240, GameWorld.hudHeight);
            int statusY = screenBottom + GameResources.frames[244][5];
            int leftX = GameResources.frames[244][4];
            // Both bars are barLength wide: the energy bar starts at leftX and the special bar at
            // rightX, right of the centre icons.
            int rightX = 120 + (GameResources.frames[250][2] + GameResources.frames[251][2]);
            int barLength = 240 - (leftX + rightX);
            int borderY = statusY - 1;
            GameResources.drawFrame(leftX, statusY, 244, g);
            GameResources.drawFrame(240, statusY, 253, g);
            short x = GameResources.frames[244][2];
            int leftTile = 247;
            int rightTile = 252;
            // Tiles 247 and 252 alternate and are mirrored from both edges toward the centre.
            while (x < 120 - GameResources.frames[250][4]) {
                GameResources.drawFrame(x, statusY, leftTile, g);
                GameResources.drawFrame(240 - x, statusY, rightTile, g);
                x += GameResources.frames[247][2];
                if (leftTile == 247) {
                    leftTile = 252;
                    rightTile = 247;
                    continue;
                }
                leftTile = 247;
                rightTile = 252;
            }
            GameResources.drawFrame(120 - GameResources.frames[249][2], statusY, 248, g);
            GameResources.drawFrame(120 + GameResources.frames[250][2], statusY, 251, g);
            GameResources.drawFrame(120 - GameResources.frames[249][4], statusY, 249, g);
            GameResources.drawFrame(120 + GameResources.frames[250][4], statusY, 250, g);
            GameResources.drawFrame(120 - GameResources.frames[249][4], statusY - 1 + GameResources.frames[vehicleSprites[GameWorld.vehicle]][5], vehicleSprites[GameWorld.vehicle], g);
            GameResources.drawFrame(120 + GameResources.frames[250][4], statusY - 1 + GameResources.frames[weaponSprites[GameWorld.weapon]][5], weaponSprites[GameWorld.weapon], g);
            // Energy fill spreads the remainder of barLength / 10 over the first units: with
            // barLength 67 each unit is 6 px with remainder 7, so energy 3 fills 18 + 3 = 21 px.
            int filled = barLength / 10 * GameWorld.energy;
            byte remainder = (byte) (barLength % 10);
            byte added = 0;
            for (byte j = 0; j < GameWorld.energy; j++) {
                if (added < remainder) {
                    filled++;
                    added++;
                }
            }
            g.setColor(energyBack);
            g.fillRect(leftX, borderY + 1, barLength, 4);
            g.setColor(0x000AC3);
            g.fillRect(leftX, borderY, barLength, 1);
            g.setColor(energyHighlight);
            g.fillRect(leftX, borderY, filled, 1);
            g.setColor(0x0045FF);
            g.fillRect(leftX, borderY + 1, filled, 3);
            g.setColor(0x000AC3);
            g.fillRect(leftX, borderY + 4, filled, 1);
            g.setColor(0);
            g.drawRect(leftX, borderY, barLength, 5);
            byte odd = remainder;
            byte markerIndex = 0;
            // Ten tick marks; the first remainder ticks after 0 move 1 px right to match the fill,
            // and the tick at index energy is drawn at the end of the fill instead.
            for (int pos = 0; pos < barLength; pos += barLength / 10) {
                if (odd > 0 && pos > 0) {
                    pos++;
                    odd--;
                }
                if (markerIndex == GameWorld.energy) {
                    g.drawLine(leftX + filled, borderY, leftX + filled, borderY + 4);
                } else {
                    g.drawLine(leftX + pos, borderY, leftX + pos, borderY + 4);
                }
                markerIndex++;
            }
            int segment = barLength / 5;
            // Special has five segments; at 5 the whole bar fills, so the rounding of barLength /
            // 5 leaves no gap.
            int specialFilled = GameWorld.special == 5 ? barLength : segment * GameWorld.special;
            g.setColor(specialBack);
            g.fillRect(rightX, borderY + 1, barLength, 4);
            g.setColor(specialEdge);
            g.fillRect(rightX, borderY, barLength, 1);
            g.setColor(specialHighlight);
            g.fillRect(rightX, borderY, specialFilled, 1);
            g.setColor(specialFill);
            g.fillRect(rightX, borderY + 1, specialFilled, 3);
            g.setColor(specialEdge);
            g.fillRect(rightX, borderY + 4, specialFilled, 1);
            g.setColor(0);
            g.drawRect(rightX, borderY, barLength - 1, 5);
            for (int j = 1; j < 5; j++) {
                if (j != GameWorld.special) {
                    g.drawLine(rightX + j * segment, borderY, rightX + j * segment, borderY + 4);
                } else {
                    g.drawLine(rightX + specialFilled, borderY, rightX + specialFilled, borderY + 4);
                }
            }
            for (int life = 0; life < GameWorld.lives; life++) {
                GameResources.drawFrame(rightX + life * GameResources.frames[266][2], borderY + 6, 266, g);
            }
            GameWorld.hudDirty = false;
        }
        int footerY = GameWorld.viewHeight;
        // The footer clip reaches frame 245's height above the view so the strip can overlap the
        // game area.
        g.setClip(0, footerY - GameResources.frames[245][3], 240, GameWorld.hudHeight + GameResources.frames[245][3]);
        for (short x = GameResources.frames[245][2]; x < 240 - (GameResources.frames[246][2] >> 1); x += GameResources.frames[254][2]) {
            GameResources.drawFrame(x, footerY, 254, g);
        }
        GameResources.drawFrame(0, footerY, 245, g);
        GameResources.drawFrame(240, footerY, 246, g);
    }

    /**
     * True when the point lies within boxW horizontally and boxH vertically of (boxX, boxY), edges
     * included; boxW and boxH are half-sizes.
     */
    public static final boolean withinBox(int testX, int testY, int boxX, int boxY, int boxW, int boxH) {
        if (testX < boxX - boxW || testX > boxX + boxW || testY < boxY - boxH || testY > boxY + boxH) {
            return false;
        }
        return true;
    }

    /**
     * Generates the level map into tileMap from the last cell to the first, row by row from the
     * last row, each row covering twice its rowLengths entry in cells and filling only 0 cells by
     * the row's mode: -1 copies the bank's fixed sequence, 0 follows tileRules from the tile two
     * cells later, 1 and 2 alternate tile sets by cell parity with partner tiles. It then resets
     * the streaming state, writes the first mapRows tiles into GameWorld.tileBuffer and releases
     * tileSpecs.
     */
    public static final void buildMap() {
        tileRow = (byte) (rowLengths.length - 1);
        tileCounter = (byte) (rowLengths[tileRow] << 1);
        boolean pairPending = false;
        for (int i = tileMap.length - 1; i > -1; i--) {
            byte bank = tileBank[tileRow];
            byte chance = rowWeights[tileRow];
            // Chance is capped at 99, so randomRange(0, 100) >= chance still takes the first or
            // fixed choice about 2 times in 101.
            if (chance > 99) {
                chance = 99;
            }
            if (tileMap[i] == 0) {
                switch (tileModes[tileRow]) {
                    case -1:
                        // Mode -1 writes the whole sequence backward into consecutive cells ending
                        // here, moving i along with it; tileCounter 1 makes the row end after this
                        // cell.
                        for (int k = tileSpecs[bank].length - 1; k > -1; k--) {
                            tileMap[i] = (byte) tileSpecs[bank][k];
                            if (k > 0) {
                                i--;
                            }
                        }
                        tileCounter = 1;
                        break;
                    case 0:
                        // The last two cells have no tile two further on, so they take a random id
                        // from the bank's range, or the range's first id when the roll fails.
                        if (i > tileMap.length - 3) {
                            short min = 0;
                            if (bank > 0) {
                                min = (short) (tileEnds[bank - 1] + 1);
                            }
                            if (randomRange(0, 100) >= chance) {
                                tileMap[i] = (byte) min;
                                break;
                            }
                            tileMap[i] = (byte) randomRange(min, tileEnds[bank]);
                            break;
                        }
                        // Elsewhere the tile two cells later selects the allowed set through
                        // tileRules.
                        tileMap[i] = (byte) pickTile(tileRules[tileIndexA[tileMap[i + 2]]], randomRange(0, 100) >= chance, (byte) -1);
                        break;
                    case 1: {
                        // Mode 1: even cells use set A and odd cells set B; a pick that sets
                        // tileFlipped gets a set-C partner in the other cell of its pair.
                        short tile = pickTile(i % 2 == 0 ? tileSetA : tileSetB, randomRange(0, 100) >= chance, (byte) -1);
                        tileMap[i] = (byte) tile;
                        if (tileFlipped) {
                            short partner = pickTile(tileSetC, randomRange(0, 100) >= chance, (byte) -1);
                            if (i % 2 != 0) {
                                if (i - 1 < 0) {
                                    break;
                                }
                                i--;
                                tileMap[i] = (byte) partner;
                                break;
                            }
                            if (i + 1 > tileMap.length - 1) {
                                break;
                            }
                            tileMap[i + 1] = (byte) partner;
                        }
                        break;
                    }
                    case 2: {
                        // Mode 2: odd cells are side 1 and even cells side 2. pairPending, set
                        // after a side-1 pair, decides when tile index 15 is tried first, with the
                        // row's chance as odds.
                        int side = i % 2 != 0 ? 1 : 2;
                        short tile;
                        if ((side == 1 && !pairPending || side == 2 && pairPending) && randomRange(0, 100) <= chance) {
                            tile = pickTile(new byte[]{15}, false, (byte) side);
                        } else {
                            tile = pickTile(side == 1 ? tileSetB : tileSetA, randomRange(0, 100) < chance, (byte) side);
                        }
                        tileMap[i] = (byte) tile;
                        if (tileFlipped) {
                            if (side == 1) {
                                if (i > 0) {
                                    i--;
                                }
                                pairPending = true;
                                short partner = pickTile(tileSetD, false, side == 1 ? (byte) 2 : (byte) 1);
                                tileMap[i] = (byte) partner;
                                break;
                            }
                            if (i + 1 > tileMap.length - 1) {
                                break;
                            }
                            pairPending = false;
                            short partner = pickTile(tileSetE, false, side == 1 ? (byte) 2 : (byte) 1);
                            tileMap[i + 1] = (byte) partner;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            tileCounter--;
            // Moves to the previous row once this one's cells are used up; at cell 0 the row is
            // left as is.
            if (tileCounter == 0 && i > 0) {
                tileRow--;
                tileCounter = (byte) (rowLengths[tileRow] << 1);
            }
        }
        // Resets the streaming cursor to the stage's last row with all cells still unwritten.
        tileRow = (byte) (stageRows - 1);
        tileCounter = (byte) (rowLengths[tileRow] - 1);
        tilesLeft = tileMap.length;
        tileOffset = 0;
        // The initial scroll row is minus half the view height in 30 px rows; a 240 px view gives
        // -4.
        GameWorld.scrollRow = -((GameWorld.viewHeight >> 1) + 30 - 30) / 30;
        // The first mapRows tiles counted from the end are written now, so tileOffset starts at
        // mapRows.
        writeTiles(GameWorld.mapRows);
        tileOffset = GameWorld.mapRows;
        tileSpecs = null;
    }

    /**
     * Chooses a tile id from the current row's bank range, from just after the previous bank's end
     * up to this bank's end, whose tileIndexB is in the given set. side 1 accepts only tiles with
     * non-zero tileFlagsA, side 2 only tiles whose tileFlagsA is not 1, side 0 or below any. With
     * first set the earliest match returns at once; otherwise a random match is picked.
     * tileFlipped tells the caller whether the chosen tile has index 15 in either table.
     */
    private static short pickTile(byte[] bank, boolean first, byte side) {
        boolean wantTop = false;
        if (side > 0) {
            wantTop = side == 1;
        }
        short bankIndex = tileBank[tileRow];
        short start = 0;
        if (bankIndex > 0) {
            start = (short) (tileEnds[bankIndex - 1] + 1);
        }
        short end = tileEnds[bankIndex];
        tileFlipped = false;
        byte found = 0;
        for (short t = start; t <= end; t++) {
            for (byte j = 0; j < bank.length; j++) {
                if (tileIndexB[t] == bank[j]) {
                    boolean fits = false;
                    if (side > 0) {
                        if (wantTop) {
                            if (tileFlagsA[t] != 0) {
                                fits = true;
                            }
                        } else if (tileFlagsA[t] != 1) {
                            fits = true;
                        }
                    } else {
                        fits = true;
                    }
                    if (fits) {
                        if (first) {
                            tileFlipped = tileIndexB[t] == 15 || tileIndexA[t] == 15;
                            tileCandidates[found] = t;
                            return t;
                        }
                        tileCandidates[found] = t;
                        found++;
                    }
                }
            }
        }
        // With nothing matched, found is 0 and randomRange(0, -1) returns 0, so slot 0 of
        // tileCandidates is used.
        int pick = randomRange(0, found - 1);
        tileFlipped = tileIndexB[tileCandidates[pick]] == 15 || tileIndexA[tileCandidates[pick]] == 15;
        return tileCandidates[pick];
    }

    /**
     * Copies the offset tiles just below tilesLeft into GameWorld.tileBuffer, then lowers
     * tilesLeft by offset. Tiles are laid out in pairs sharing 16-slot blocks: an even count
     * starts at the block and an odd one 4 slots in, and after every 4 values a tile skips the 4
     * slots of its partner. Count 3 starts at slot 20.
     */
    public static final void writeTiles(int offset) {
        int count = tileOffset;
        for (int i = tilesLeft - offset; i < tilesLeft; i++) {
            int z = count / 2 * 8 * 2 + count % 2 * 4;
            byte tile = tileMap[i];
            for (int k = 0; k < tileRows[tile].length; k++) {
                if (k % 4 == 0 && k > 0) {
                    z += 4;
                }
                int v = tileRows[tile][k];
                // Values 95 to 101 are shared by every theme; the others move up by 29 for theme 1
                // and 66 for theme 2.
                if (v < 95 || v > 101) {
                    switch (GameWorld.tileTheme) {
                        case 1:
                            v += 29;
                            break;
                        case 2:
                            v += 66;
                            break;
                        default:
                            break;
                    }
                }
                GameWorld.tileBuffer[z] = v;
                z++;
            }
            count++;
        }
        tilesLeft -= offset;
    }

    /**
     * Draws the player ship unless cutscene mode 1 hides it. With outline false it picks the frame
     * from playerAnim and draws any rings and the orbiting orb; with outline true it draws only
     * frame -1, and only when the cell below the player is not blocked. Blinking hides the ship on
     * even blinkCounter values.
     */
    public static final void paintPlayer(Graphics g, boolean outline) {
        if (GameWorld.cutsceneMode == 1) {
            return;
        }
        short shipFrame = 0;
        int xx = GameWorld.toScreen(GameWorld.playerX >> 16, false);
        int yy = GameWorld.toScreen(GameWorld.playerY >> 16, true);
        // No input resets the animation to the idle case.
        if (GameWorld.inputFlags == 0) {
            GameWorld.playerAnim = 0;
        }
        if (!outline) {
            switch (GameWorld.playerAnim) {
                case 0:
                    if (GameWorld.inputFlags != 0) {
                        shipFrame = shipSprites[GameWorld.playerFrame];
                        break;
                    }
                    if (GameWorld.playerPose != 2) {
                        shipFrame = shipSprites[GameWorld.playerFrame];
                        break;
                    }
                    shipFrame = 133;
                    break;
                case 2:
                    shipFrame = GameWorld.playerFrame == 0 ? (short) 129 : (short) 130;
                    break;
                case 4:
                    shipFrame = 138;
                    break;
                case 6:
                    shipFrame = GameWorld.playerFrame == 0 ? (short) 131 : (short) 132;
                    break;
                default:
                    break;
            }
            if (GameWorld.playerRing > 0) {
                if (GameWorld.playerRingColor == 0) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xAAAAFF);
                }
                // Rings are concentric circles from 40 px across, growing 2 px each, one per two
                // units of playerRing.
                for (byte r = 0; r < GameWorld.playerRing; r += 2) {
                    g.drawArc(xx - (r >> 1) - 20, yy - (r >> 1) - 20, 40 + r, 40 + r, 0, 360);
                }
            }
        }
        if (GameWorld.playerBlinking && GameWorld.blinkCounter % 2 == 0) {
            return;
        }
        if (!outline) {
            GameResources.drawFrame(xx, yy, shipFrame, g);
            if (GameWorld.orbTimer > 0) {
                // The orb turns 280 degrees per 750 ms of orbTimer from a start at 280; 375 gives
                // 1125 * 280 / 750 = 420, so 60 degrees. Offsets of sine / 32 keep it about 11 px
                // from the ship.
                int angle = ((750 + GameWorld.orbTimer << 16) / 750 * 280 >> 16) % 360;
                int orbX = xx + (sine(angle) >> 5);
                int orbY = yy + (cosine(angle) >> 5);
                // Orb size is angle / 100, 0 to 3 px, one more for the non-gold orb.
                int size = angle / 100;
                if (GameWorld.orbGold) {
                    g.setColor(0xFFD700);
                } else {
                    size++;
                    g.setColor(0x33CCFF);
                }
                g.fillArc(orbX, orbY, size, size, 0, 360);
                return;
            }
        } else if (!GameWorld.isBlocked(GameWorld.playerTileX, GameWorld.playerTileY + 1, (byte) 1)) {
            GameResources.drawFrame(xx, yy, -1, g);
        }
    }

    /**
     * Draws the helper unless it is in state 9 or more than 10 px off screen: rings, a frame
     * chosen by state and direction, three spinning sprites while helperSpin runs, then its power
     * bar unless helperEnergy is negative or the blink hides it.
     */
    public static final void paintHelper(Graphics g) {
        if (GameWorld.helperState == 9) {
            return;
        }
        int xx = GameWorld.toScreen(GameWorld.helperX, false);
        int yy = GameWorld.toScreen(GameWorld.helperY, true);
        if (!GameWorld.onScreen(xx, yy, 10)) {
            return;
        }
        if (GameWorld.helperRing > 0) {
            if (GameWorld.helperRingColor == 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xAAAAFF);
            }
            for (byte r = 0; r < GameWorld.helperRing; r += 2) {
                // Rings from 30 px across, centred 5 px above the helper, growing 2 px per two
                // units of helperRing.
                g.drawArc(xx - (r >> 1) - 15, yy - 5 - (r >> 1) - 15, 30 + r, 30 + r, 0, 360);
            }
        }
        // State 6 cycles frames 147 to 149; states 1 to 3 use a run per direction (0, 2, 6); other
        // states the single frame 146.
        if (GameWorld.helperState == 6) {
            GameResources.drawFrame(xx, yy, 147 + GameWorld.helperFrame % 3, g);
        } else if (GameWorld.helperState != 1 && GameWorld.helperState != 3 && GameWorld.helperState != 2) {
            GameResources.drawFrame(xx, yy, 146, g);
        } else {
            switch (GameWorld.helperDirection) {
                case 0:
                    GameResources.drawFrame(xx, yy, 142 + GameWorld.helperFrame, g);
                    break;
                case 2:
                    GameResources.drawFrame(xx, yy, 153 + GameWorld.helperFrame, g);
                    break;
                case 6:
                    GameResources.drawFrame(xx, yy, 157 + GameWorld.helperFrame, g);
                    break;
                default:
                    break;
            }
        }
        if (GameWorld.helperSpin > 0) {
            // Three sprites 120 degrees apart orbit on an ellipse about 11 px wide and 5 px tall
            // each side, one turn per 750 ms of helperSpin.
            int p = ((GameWorld.helperSpin << 16) / 750 * 360 >> 16) % 360;
            GameResources.drawFrame(xx + (sine(p) >> 5), yy + (cosine(p) >> 6) - GameResources.frames[146][5], 354, g);
            GameResources.drawFrame(xx + (sine(p + 120) >> 5), yy + (cosine(p + 120) >> 6) - GameResources.frames[146][5], 355, g);
            GameResources.drawFrame(xx + (sine(p + 240) >> 5), yy + (cosine(p + 240) >> 6) - GameResources.frames[146][5], 356, g);
        }
        if (GameWorld.helperEnergy < 0) {
            return;
        }
        // While helperBlink is 0 or more, the bar is hidden for the first 100 ms of every 1000 ms.
        if (GameWorld.helperBlink > -1 && (GameWorld.helperBlink / 100) % 10 == 0) {
            return;
        }
        // The bar is (powerLevel + 4) * 2 px wide with powerCharge * 2 px filled; power level 2
        // gives 12 px.
        int barWidth = GameWorld.powerLevel + 1 + 3 << 1;
        g.setColor(0x333333);
        g.fillRect(xx - (barWidth >> 1), yy + 10, barWidth + 1, 5);
        g.setColor(0xFFFF0A);
        g.fillRect(xx - (barWidth >> 1), yy + 10, GameWorld.powerCharge << 1, 5);
        g.setColor(0);
        g.drawRect(xx - (barWidth >> 1), yy + 10, barWidth, 5);
    }

    /**
     * Two passes over the enemy slots. The first draws dying enemies (state 5), flickering on even
     * frames after frame 32, and notes whether any armed enemy's bullets need drawing. The second
     * draws each other enemy by type, bosses with a 120 px culling margin, followed by a pip row
     * or health bar; bullets are drawn for off-screen and inactive shooters as well. With outline
     * true bosses 28 to 30 are skipped and other bodies draw only frame -1.
     */
    public static final void paintEnemies(Graphics g, boolean outline) {
        boolean drawBullets = false;
        for (int r = 0; r < GameWorld.enemyCount; r++) {
            if (GameWorld.enemyState[r] == 5) {
                int xx = GameWorld.toScreen(GameWorld.enemyX[r] >> 16, false);
                int yy = GameWorld.toScreen(GameWorld.enemyY[r] >> 16, true);
                if (!GameWorld.onScreen(xx, yy, 30)) {
                    continue;
                }
                if (GameWorld.enemyFrame[r] <= 32 || GameWorld.enemyFrame[r] % 2 != 0) {
                    // Frames 302 to 305 cycle while hitPoints is above 1; otherwise frame 296.
                    GameResources.drawFrame(xx, yy, !outline ? GameWorld.hitPoints[r] > 1 ? 302 + GameWorld.enemyFrame[r] % 4 : 296 : -1, g);
                }
            }
            if (!outline && GameWorld.enemyWeapon[r] != -1 && (GameWorld.enemyState[r] != 1 || GameWorld.enemyType[r] == 30 || GameWorld.enemyType[r] == 31)) {
                drawBullets = true;
            }
        }
        for (int r = 0; r < GameWorld.enemyCount; r++) {
            int margin = 30;
            if (GameWorld.enemyType[r] < 28) {
                // Ordinary enemies in states 0, 1, 2 and 5 get no body here; all but waiting ones
                // still draw their bullets.
                if (GameWorld.enemyState[r] == 0 || GameWorld.enemyState[r] == 2 || GameWorld.enemyState[r] == 1 || GameWorld.enemyState[r] == 5) {
                    if (GameWorld.enemyState[r] != 1) {
                        paintBullets(g, r);
                    }
                    continue;
                }
            } else {
                margin = 120;
            }
            int xx = GameWorld.toScreen(GameWorld.enemyX[r] >> 16, false);
            int yy = GameWorld.toScreen(GameWorld.enemyY[r] >> 16, true);
            if (!GameWorld.onScreen(xx, yy, margin)) {
                if (GameWorld.enemyState[r] != 1 || GameWorld.enemyType[r] == 30 || GameWorld.enemyType[r] == 31) {
                    paintBullets(g, r);
                }
            } else {
                boolean hasBar = false;
                switch (GameWorld.enemyType[r]) {
                    case 0:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 193, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 2:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 206 + GameWorld.enemyTurret[r], g);
                            GameResources.drawFrame(xx, yy, 210, g);
                        } else {
                            GameResources.drawFrame(xx, yy, -1, g);
                        }
                        hasBar = true;
                        // For types with a health bar, yy moves to where the bar goes, here above
                        // the body.
                        yy -= GameResources.frames[210][3];
                        break;
                    case 3:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 216 + GameWorld.enemyFrame[r], g);
                            GameResources.drawFrame(xx, yy, 206 + GameWorld.enemyTurret[r], g);
                            GameResources.drawFrame(xx, yy, 212 + GameWorld.enemyFrame[r], g);
                        } else {
                            GameResources.drawFrame(xx, yy, -1, g);
                        }
                        hasBar = true;
                        yy -= GameResources.frames[216][3];
                        break;
                    case 4:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 206 + GameWorld.enemyTurret[r], g);
                            GameResources.drawFrame(xx, yy, 209, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 5:
                    case 8:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 201 + GameWorld.enemyFrame[r], g);
                            if (GameWorld.enemyType[r] == 5) {
                                GameResources.drawFrame(xx, yy, 205 - (GameWorld.enemyFrame[r] == 3 ? 1 : 0), g);
                                hasBar = true;
                                yy -= GameResources.frames[205][3];
                            }
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 6:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 162, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 7:
                        if (!outline) {
                            // The bob is cosine of enemyBob mapped from 0..1000 onto 180..360
                            // degrees, divided by 256, so at most about 1 px.
                            GameResources.drawFrame(xx, yy - (cosine((1000 + GameWorld.enemyBob[r] << 16) / 1000 * 180 >> 16) >> 8), 220 + GameWorld.enemyFrame[r], g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 9:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 198 + GameWorld.enemyFrame[r], g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 10:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 206 + GameWorld.enemyTurret[r], g);
                            GameResources.drawFrame(xx, yy, 211, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 11:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 223, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 12:
                        if (!outline) {
                            int bob = cosine((1000 + GameWorld.enemyBob[r] << 16) / 1000 * 180 >> 16) >> 8;
                            GameResources.drawFrame(xx, yy - bob, 227, g);
                            GameResources.drawFrame(xx, yy - bob, 224 + GameWorld.enemyFrame[r], g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 13:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 228 + GameWorld.enemyFrame[r], g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 14:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 230, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 15:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 231, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 16:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 232, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 17:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 233, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 18:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 234, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 19:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 235, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 20:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 236, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 21:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 237, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 22:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 238, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 23:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 239, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 24:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 240, g);
                        } else {
                            GameResources.drawFrame(xx, yy, -1, g);
                        }
                        hasBar = true;
                        yy -= GameResources.frames[240][3];
                        break;
                    case 25:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 241, g);
                        } else {
                            GameResources.drawFrame(xx, yy, -1, g);
                        }
                        hasBar = true;
                        yy -= GameResources.frames[241][3];
                        break;
                    case 26:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 242, g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, -1, g);
                        break;
                    case 27:
                        if (!outline) {
                            GameResources.drawFrame(xx, yy, 243, g);
                        } else {
                            GameResources.drawFrame(xx, yy, -1, g);
                        }
                        hasBar = true;
                        yy -= GameResources.frames[243][3];
                        break;
                    case 28:
                        if (outline) {
                            continue;
                        }
                        GameResources.drawFrame(xx, yy, 409, g);
                        // In phase 3 or at frame 0 only base frame 409 shows.
                        if (GameWorld.enemyPhase[r] != 3 && GameWorld.enemyFrame[r] != 0) {
                            GameResources.drawFrame(xx, yy, 409 + GameWorld.enemyFrame[r], g);
                        }
                        yy += GameResources.frames[410][3];
                        break;
                    case 29: {
                        if (outline) {
                            continue;
                        }
                        g.setColor(0);
                        byte frame1 = GameWorld.enemyFrame[r];
                        byte frame2 = 0;
                        byte frame3 = GameWorld.enemyFrame[r];
                        // In phases 1 and 5 the legs hold frame 0 and enemyFrame drives body frame
                        // 421 + n instead.
                        if (GameWorld.enemyPhase[r] == 1 || GameWorld.enemyPhase[r] == 5) {
                            frame1 = 0;
                            frame3 = 2;
                            frame2 = GameWorld.enemyFrame[r];
                        }
                        if (GameWorld.enemyPhase[r] != 3) {
                            // Legs are drawn twice, shifted by one pixel, for a thicker outline
                            for (byte shift = -1; shift < 3; shift += 2) {
                                xx += shift;
                                yy += shift;
                                int legFrame = frame1;
                                // side -1 and +1 draw the two mirrored legs; the second runs one
                                // frame ahead, wrapping after 2, unless the legs are held.
                                for (byte side = -1; side < 2; side += 2) {
                                    if (GameWorld.enemyPhase[r] != 1 && GameWorld.enemyPhase[r] != 5) {
                                        if (side > 0) {
                                            if (++legFrame > 2) {
                                                legFrame = 0;
                                            }
                                        } else {
                                            legFrame = frame1;
                                        }
                                    }
                                    // Each leg has three joints: offsets from shapeX, shapeY and
                                    // shapeX2 at 15 px out, shapeY2, shapeX3 and shapeY3 at 16 px
                                    // out, shapeX4 and shapeY4 at 18 px out, each pair read at
                                    // legFrame * 2.
                                    int blockX1 = xx - side * 15;
                                    int blockY1 = yy - 13;
                                    int blockX2 = blockX1 + side * shapeX[legFrame << 1];
                                    int blockY2 = blockY1 + shapeX[1 + (legFrame << 1)];
                                    g.drawLine(blockX1, blockY1, blockX2, blockY2);
                                    int blockX3 = blockX1 + side * shapeY[legFrame << 1];
                                    int blockY3 = blockY1 + shapeY[1 + (legFrame << 1)];
                                    g.drawLine(blockX2, blockY2, blockX3, blockY3);
                                    g.drawLine(blockX3, blockY3, blockX1 + side * shapeX2[legFrame << 1], blockY1 + shapeX2[1 + (legFrame << 1)]);
                                    int midX1 = xx - side * 16;
                                    int midY1 = yy - 18;
                                    int midX2 = midX1 + side * shapeY2[legFrame << 1];
                                    int midY2 = midY1 + shapeY2[1 + (legFrame << 1)];
                                    g.drawLine(midX1, midY1, midX2, midY2);
                                    int midX3 = midX1 + side * shapeX3[legFrame << 1];
                                    int midY3 = midY1 + shapeX3[1 + (legFrame << 1)];
                                    g.drawLine(midX2, midY2, midX3, midY3);
                                    g.drawLine(midX3, midY3, midX1 + side * shapeY3[legFrame << 1], midY1 + shapeY3[1 + (legFrame << 1)]);
                                    int lowX1 = xx - side * 18;
                                    int lowY1 = yy - 11;
                                    int lowX2 = lowX1 + side * shapeX4[legFrame << 1];
                                    int lowY2 = lowY1 + shapeX4[1 + (legFrame << 1)];
                                    g.drawLine(lowX1, lowY1, lowX2, lowY2);
                                    int lowX3 = lowX1 + side * shapeY4[legFrame << 1];
                                    int lowY3 = lowY1 + shapeY4[1 + (legFrame << 1)];
                                    g.drawLine(lowX2, lowY2, lowX3, lowY3);
                                    // Feet are drawn only on the first pass, at the end of the
                                    // lowest joint.
                                    if (shift == -1) {
                                        if (side == -1) {
                                            GameResources.drawFrame(lowX3, lowY3, 432 + GameWorld.enemyFrame[r], g);
                                        } else {
                                            legFrame = GameWorld.enemyFrame[r];
                                            if (++legFrame > 2) {
                                                legFrame = 0;
                                            }
                                            GameResources.drawFrame(lowX3, lowY3, 429 + legFrame, g);
                                        }
                                    }
                                }
                            }
                        }
                        GameResources.drawFrame(xx, yy, 424, g);
                        GameResources.drawFrame(xx, yy, 425, g);
                        GameResources.drawFrame(xx, yy, 421 + frame2, g);
                        GameResources.drawFrame(xx, yy, 426 + frame3, g);
                        // yy moves below the body for the pip row.
                        yy += 25 + GameResources.frames[425][3];
                        break;
                    }
                    case 30: {
                        if (outline) {
                            continue;
                        }
                        GameResources.drawFrame(xx, yy, 412, g);
                        switch (GameWorld.enemyPhase[r]) {
                            case 0: {
                                // The eye follows the gun: within frame 415's width the centre
                                // frame, within frame 412's x anchor a near frame per side,
                                // farther a far frame per side.
                                int distance = GameWorld.toScreen(GameWorld.gunX, false) - xx;
                                int right = 1;
                                if (distance < 0) {
                                    right = 0;
                                    distance *= -1;
                                }
                                int eyeSprite;
                                if (distance < GameResources.frames[415][2]) {
                                    eyeSprite = 415;
                                } else if (distance < GameResources.frames[412][4]) {
                                    eyeSprite = right == 1 ? 416 : 420;
                                } else {
                                    eyeSprite = right == 1 ? 417 : 419;
                                }
                                GameResources.drawFrame(xx, yy, eyeSprite, g);
                                break;
                            }
                            case 1:
                            case 3: {
                                GameResources.drawFrame(xx, yy, 418, g);
                                short barIconSize = GameResources.frames[413][2];
                                short barIconHeight = GameResources.frames[413][3];
                                int opening;
                                // Phase 1's offset grows as the cooldown runs down and phase 3's
                                // shrinks with it: elapsed time divided by timing / width, so
                                // timing 1000 and width 20 move 1 px per 50 ms.
                                if (GameWorld.enemyPhase[r] == 1) {
                                    opening = (GameWorld.bossTimings[GameWorld.enemyPhase[r]] - GameWorld.enemyCooldown[r]) / (GameWorld.bossTimings[GameWorld.enemyPhase[r]] / barIconSize);
                                } else {
                                    opening = GameWorld.enemyCooldown[r] / (GameWorld.bossTimings[GameWorld.enemyPhase[r]] / barIconSize);
                                }
                                // Clipped to a window twice the half width so the sliding halves
                                // stay inside it.
                                g.setClip(xx - barIconSize + 1, yy - (barIconSize >> 2), (barIconSize << 1) - 1, barIconHeight);
                                GameResources.drawFrame(xx - barIconSize + opening, yy, 413, g);
                                GameResources.drawFrame(xx + barIconSize - opening, yy, 414, g);
                                g.setClip(0, 0, 240, GameWorld.viewHeight);
                                break;
                            }
                            case 2:
                                GameResources.drawFrame(xx, yy, 413, g);
                                GameResources.drawFrame(xx, yy, 414, g);
                                break;
                            default:
                                break;
                        }
                        yy += GameResources.frames[412][5] - 2;
                        break;
                    }
                    case 31:
                        if (GameWorld.enemyPhase[r] != 5) {
                            // A bob of about 5 px (cosine / 64); the outline moves half as far the
                            // other way.
                            int bob = cosine((1000 + GameWorld.enemyBob[r] << 16) / 1000 * 180 >> 16) >> 6;
                            yy += !outline ? bob : -bob >> 1;
                        }
                        if (!outline) {
                            int half = GameResources.frames[437][2] >> 1;
                            switch (GameWorld.enemyPhase[r]) {
                                case 0:
                                    GameResources.drawFrame(xx, yy, 435, g);
                                    GameResources.drawFrame(xx, yy, 436, g);
                                    break;
                                case 1: {
                                    // Phase 1 spreads the two halves from 0 to half of frame 437's
                                    // width over the phase timing; phase 4 brings them back as the
                                    // cooldown runs down.
                                    int spread = (half * (GameWorld.bossTimings[GameWorld.enemyPhase[r]] - GameWorld.enemyCooldown[r]) << 16) / GameWorld.bossTimings[GameWorld.enemyPhase[r]] >> 16;
                                    GameResources.drawFrame(xx, yy, 439, g);
                                    GameResources.drawFrame(xx - spread, yy, 435, g);
                                    GameResources.drawFrame(xx + spread, yy, 436, g);
                                    break;
                                }
                                case 2:
                                    GameResources.drawFrame(xx, yy, 437, g);
                                    GameResources.drawFrame(xx - half, yy, 435, g);
                                    GameResources.drawFrame(xx + half, yy, 436, g);
                                    GameResources.drawFrame(xx, yy, 440, g);
                                    // Eye colours swap between enemyFrame 0 and other values, and
                                    // the eyes grow with the frame.
                                    if (GameWorld.enemyFrame[r] == 0) {
                                        g.setColor(0xFF6200);
                                    } else {
                                        g.setColor(0xFF0000);
                                    }
                                    g.fillArc(xx + 10 + GameWorld.enemyFrame[r], yy - 8, 8 + GameWorld.enemyFrame[r], 8 + GameWorld.enemyFrame[r], 0, 360);
                                    if (GameWorld.enemyFrame[r] == 0) {
                                        g.setColor(0xFFFF00);
                                    } else {
                                        g.setColor(0xFFFFFF);
                                    }
                                    g.fillArc(xx + 12 + GameWorld.enemyFrame[r], yy - 6, 4, 4, 0, 360);
                                    if (GameWorld.enemyFrame[r] == 0) {
                                        g.setColor(0xFF0000);
                                    } else {
                                        g.setColor(0xFF6200);
                                    }
                                    g.fillArc(xx - 16 - GameWorld.enemyFrame[r], yy - 8, 8 + GameWorld.enemyFrame[r], 8 + GameWorld.enemyFrame[r], 0, 360);
                                    if (GameWorld.enemyFrame[r] == 0) {
                                        g.setColor(0xFFFFFF);
                                    } else {
                                        g.setColor(0xFFFF00);
                                    }
                                    g.fillArc(xx - 14 - GameWorld.enemyFrame[r], yy - 6, 4, 4, 0, 360);
                                    break;
                                case 3:
                                    GameResources.drawFrame(xx, yy, 437, g);
                                    GameResources.drawFrame(xx - half, yy, 435, g);
                                    GameResources.drawFrame(xx + half, yy, 436, g);
                                    GameResources.drawFrame(xx, yy, 438, g);
                                    break;
                                case 4: {
                                    int spread = (half * GameWorld.enemyCooldown[r] << 16) / GameWorld.bossTimings[GameWorld.enemyPhase[r]] >> 16;
                                    GameResources.drawFrame(xx, yy, 439, g);
                                    GameResources.drawFrame(xx - spread, yy, 435, g);
                                    GameResources.drawFrame(xx + spread, yy, 436, g);
                                    break;
                                }
                                case 5:
                                    GameResources.drawFrame(xx, yy, 435, g);
                                    GameResources.drawFrame(xx, yy, 436, g);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            GameResources.drawFrame(xx, yy, -1, g);
                        }
                        yy += GameResources.frames[438][3] - 2;
                        break;
                    default:
                        break;
                }
                if (!outline) {
                    if (GameWorld.enemyType[r] >= 28 || hasBar) {
                        if (!hasBar) {
                            short shieldIconSize = GameResources.frames[441][2];
                            // Pips are centred on the boss: the start moves left by maxHitPoints /
                            // 2 icon widths, less half an icon when that half count is odd.
                            int iconX = xx - ((GameWorld.maxHitPoints[r] >> 1) * shieldIconSize - ((GameWorld.maxHitPoints[r] >> 1) % 2 == 0 ? 0 : shieldIconSize >> 1));
                            GameResources.drawFrame(iconX, yy, 443, g);
                            for (int k = 0; k < GameWorld.maxHitPoints[r]; k++) {
                                if (k < GameWorld.hitPoints[r]) {
                                    GameResources.drawFrame(iconX, yy, 441, g);
                                } else {
                                    GameResources.drawFrame(iconX, yy, 442, g);
                                }
                                iconX += shieldIconSize;
                            }
                            GameResources.drawFrame(iconX, yy, 444, g);
                        } else {
                            g.setColor(0);
                            g.drawRect(xx - 11, yy, 23, 4);
                            if (GameWorld.hitPoints[r] > 0) {
                                // Bar colour: above 80 green, above 60 orange, otherwise red.
                                int healthPercent = 100 - ((GameWorld.maxHitPoints[r] << 16) / (GameWorld.hitPoints[r] << 16) * 10 >> 32);
                                g.setColor(healthPercent > 80 ? 0x33CC33 : healthPercent > 60 ? 0xFFA000 : 0xE83F00);
                                // Fill is hitPoints / maxHitPoints of 22 px; 3 of 4 gives 16 px.
                                g.fillRect(xx - 11 + 1, yy + 1, (GameWorld.hitPoints[r] << 16) / GameWorld.maxHitPoints[r] * 22 >> 16, 3);
                            }
                        }
                    }
                    if (drawBullets) {
                        paintBullets(g, r);
                    }
                }
            }
        }
    }

    /**
     * Draws one enemy's live bullets (state 1) with frame 309, skipping those more than 10 px off
     * screen; the count comes from the enemy's weapon, so an enemy with bulletStates set must have
     * one.
     */
    private static void paintBullets(Graphics g, int index) {
        if (GameWorld.bulletStates[index] == null) {
            return;
        }
        byte[] states = GameWorld.bulletStates[index];
        int[] xs = GameWorld.bulletX[index];
        int[] ys = GameWorld.bulletY[index];
        byte count = GameWorld.bulletCounts[GameWorld.enemyWeapon[index]];
        for (byte j = 0; j < count; j++) {
            if (states[j] == 1) {
                int xP = GameWorld.toScreen(xs[j] >> 16, false);
                int yP = GameWorld.toScreen(ys[j] >> 16, true);
                if (GameWorld.onScreen(xP, yP, 10)) {
                    GameResources.drawFrame(xP, yP, 309, g);
                }
            }
        }
    }

    /**
     * Black transition over the view and HUD. State 2 draws a grid of bars every 30 px, each
     * transitionRadius wide, so the screen closes as the radius grows; state 5 is solid black;
     * otherwise a circle of that radius at hole 0 plus half-radius circles at holes 1 to 39 whose
     * coordinates are not negative.
     */
    public static final void paintTransition(Graphics g) {
        g.setClip(0, 0, 240, GameWorld.viewHeight + GameWorld.hudHeight);
        g.setColor(0);
        if (GameWorld.gameState == 2) {
            for (short xx = -15; xx < 240; xx += 30) {
                g.fillRect(xx - (GameWorld.transitionRadius >> 1), 0, GameWorld.transitionRadius, DisplayItem.screenHeight);
            }
            for (short yy = -15; yy < DisplayItem.screenHeight; yy += 30) {
                g.fillRect(0, yy - (GameWorld.transitionRadius >> 1), 240, GameWorld.transitionRadius);
            }
            return;
        }
        if (GameWorld.gameState == 5) {
            g.fillRect(0, 0, 240, DisplayItem.screenHeight);
            return;
        }
        g.fillArc(GameWorld.holeX[0] - GameWorld.transitionRadius, GameWorld.holeY[0] - GameWorld.transitionRadius, GameWorld.transitionRadius << 1, GameWorld.transitionRadius << 1, 0, 360);
        for (int i = 1; i < 40; i++) {
            if (GameWorld.holeX[i] > -1 && GameWorld.holeY[i] > -1) {
                g.fillArc(GameWorld.holeX[i] - (GameWorld.transitionRadius >> 2), GameWorld.holeY[i] - (GameWorld.transitionRadius >> 2), GameWorld.transitionRadius >> 1, GameWorld.transitionRadius >> 1, 0, 360);
            }
        }
    }

    /**
     * Draws active visible items; items marked collected show only on odd frames, and collected
     * boxes not at all. Weapon (0) and vehicle (1) boxes cycle six box frames and show their
     * content, whole on frame 0 or sliced by paintRow on opening frames; in outline mode they draw
     * pickupSprites instead. Types 2 and 3 are plain sprites with no outline.
     */
    public static final void paintItems(Graphics g, boolean outline) {
        for (byte i = 0; i < GameWorld.itemCount; i++) {
            if (GameWorld.itemActive[i] && GameWorld.itemVisible[i] && (!GameWorld.itemCollected[i] || GameWorld.itemFrame[i] % 2 != 0)) {
                int xP = GameWorld.toScreen(GameWorld.itemX[i] >> 16, false);
                int yP = GameWorld.toScreen(GameWorld.itemY[i] >> 16, true);
                if (GameWorld.onScreen(xP, yP, 10)) {
                    switch (GameWorld.itemType[i]) {
                        case 0:
                        case 1:
                            if (GameWorld.itemCollected[i]) {
                                break;
                            }
                            if (!outline) {
                                int step = GameWorld.itemFrame[i] % 6;
                                int boxSprite;
                                short content;
                                if (GameWorld.itemType[i] == 1) {
                                    boxSprite = step + 279;
                                    content = vehicleSprites[GameWorld.itemContents[i][0]];
                                } else {
                                    boxSprite = step + 285;
                                    content = weaponSprites[GameWorld.itemContents[i][0]];
                                }
                                GameResources.drawFrame(xP, yP, boxSprite, g);
                                if (GameWorld.itemFrame[i] == 0) {
                                    GameResources.drawFrame(xP, yP, content, g);
                                } else if (GameWorld.itemFrame[i] > 0 && GameWorld.itemFrame[i] < 3 || GameWorld.itemFrame[i] == 10 || GameWorld.itemFrame[i] == 11) {
                                    paintRow(xP, yP, GameWorld.itemFrame[i], false, content, g);
                                } else if (GameWorld.itemFrame[i] > 3 && GameWorld.itemFrame[i] < 9) {
                                    paintRow(xP, yP, GameWorld.itemFrame[i], true, content, g);
                                }
                                g.setClip(0, 0, 240, GameWorld.viewHeight);
                                break;
                            }
                            GameResources.drawFrame(xP, yP, pickupSprites[GameWorld.itemFrame[i]], g);
                            break;
                        case 2:
                            if (!outline) {
                                GameResources.drawFrame(xP, yP, 306, g);
                            }
                            break;
                        case 3:
                            if (!outline) {
                                GameResources.drawFrame(xP, yP, 307, g);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws prop types 7 and 8 whose row is near the screen; the test uses the screen's middle
     * column, so only y matters. Type-8 props below the water line are left to paintProps unless
     * the helper is in state 6.
     */
    public static final void paintPickups(Graphics g) {
        for (int i = 0; i < GameWorld.propCount; i++) {
            if ((GameWorld.propType[i] == 8 || GameWorld.propType[i] == 7) && GameWorld.propHidden[i] != 1) {
                int xP = GameWorld.toScreen(GameWorld.propX[i] >> 16, false);
                int yP = GameWorld.toScreen(GameWorld.propY[i] >> 16, true);
                if (GameWorld.onScreen((GameWorld.viewColumns >> 1) * 30, yP, 60)) {
                    switch (GameWorld.propType[i]) {
                        case 7:
                            GameResources.drawFrame(xP, yP + 5, 395, g);
                            break;
                        case 8:
                            if (GameWorld.propY[i] > GameWorld.waterLevel - 5 && GameWorld.helperState != 6) {
                                break;
                            }
                            GameResources.drawFrame(xP, yP, 330 + GameWorld.propFrame[i], g);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws props within half the view plus 30 px of the camera row: type 0 a stretched shape of
     * edge, fill and cap frames 396 to 401 shaped by propFrame, propLength and propOffset; type 1
     * a frame sequence; type 2 a chain; type 4 a jittering trail; type 8 only below the water
     * line, the case paintPickups leaves out.
     */
    public static final void paintProps(Graphics g, boolean outline) {
        for (int i = 0; i < GameWorld.propCount; i++) {
            if (GameWorld.propHidden[i] != 1 && Math.abs((GameWorld.propY[i] >> 16) - GameWorld.camera[1]) <= (GameWorld.viewHeight >> 1) + 30) {
                int xP = GameWorld.toScreen(GameWorld.propX[i] >> 16, false);
                int yP = GameWorld.toScreen(GameWorld.propY[i] >> 16, true);
                switch (GameWorld.propType[i]) {
                    case 0: {
                        if (outline) {
                            break;
                        }
                        int more = 0;
                        int slant = 0;
                        short slopeWidth = GameResources.frames[397][2];
                        if (GameWorld.propFrame[i] > 0 && GameWorld.propFrame[i] < GameWorld.propLength[i] - 1) {
                            more = (GameWorld.propFrame[i] - 1) * slopeWidth;
                            slant = (GameWorld.propLength[i] << 16) / 1000 * GameWorld.propOffset[i] * slopeWidth / GameWorld.propLength[i] >> 16;
                        } else if (GameWorld.propFrame[i] == GameWorld.propLength[i] - 1) {
                            slant = -((GameWorld.propLength[i] - 1 << 16) / 1000 * GameWorld.propOffset[i]) * slopeWidth >> 16;
                            if (GameWorld.propOffset[i] < 0 || slant > -slopeWidth) {
                                slant = -slopeWidth;
                            }
                            more = slopeWidth * (GameWorld.propLength[i] - 1);
                        }
                        int slopeX1 = xP + more + slant;
                        int span = (GameWorld.propLength[i] - 1) * slopeWidth << 1;
                        int slopeEndX = xP + span;
                        if (GameWorld.propFrame[i] > 0 && GameWorld.propFrame[i] < GameWorld.propLength[i] - 1) {
                            span -= (GameWorld.propFrame[i] - 1) * slopeWidth;
                        } else if (GameWorld.propFrame[i] == GameWorld.propLength[i] - 1) {
                            span -= (GameWorld.propLength[i] - 1) * slopeWidth;
                        }
                        int slopeX2 = xP + span - slant;
                        int noseWidth = slopeX1 - xP;
                        int noseHeight = GameResources.frames[398][3];
                        if (yP + noseHeight >= GameWorld.viewHeight) {
                            noseHeight -= yP + noseHeight - GameWorld.viewHeight;
                        }
                        int fillWidth = noseWidth - GameResources.frames[397][4];
                        g.setClip(xP, yP, fillWidth, noseHeight);
                        for (int k = 0; k <= fillWidth; k += GameResources.frames[397][2]) {
                            GameResources.drawFrame(xP + k, yP, 397, g);
                        }
                        g.setClip(slopeX2, yP, fillWidth, noseHeight);
                        for (int k = 0; k <= fillWidth; k += GameResources.frames[400][2]) {
                            GameResources.drawFrame(slopeX2 + k, yP, 400, g);
                        }
                        g.setClip(0, 0, 240, GameWorld.viewHeight);
                        GameResources.drawFrame(xP, yP, 398, g);
                        GameResources.drawFrame(slopeEndX, yP, 401, g);
                        GameResources.drawFrame(slopeX1, yP, 396, g);
                        GameResources.drawFrame(slopeX2, yP, 399, g);
                        break;
                    }
                    case 1:
                        if (!outline) {
                            GameResources.drawFrame(xP, yP, 391 + GameWorld.propFrame[i], g);
                            break;
                        }
                        GameResources.drawFrame(xP, yP, -1, g);
                        break;
                    case 2: {
                        int frameA = 402;
                        int offsetX = 0;
                        for (byte h = 0; h < GameWorld.propLength[i]; h++) {
                            // Chain links: 402 first, 406 last, 403 to 405 in between, picked from
                            // the third link on by the prop's cell row modulo 3.
                            if (h > 0 && h == GameWorld.propLength[i] - 1) {
                                if (h == 1) {
                                    offsetX += GameResources.frames[402][2];
                                } else {
                                    offsetX += GameResources.frames[403][2];
                                }
                                frameA = 406;
                            } else if (h > 0) {
                                frameA = 403;
                                if ((GameWorld.propY[i] / 30 >> 16) % 3 == 0 && h > 1) {
                                    frameA++;
                                } else if ((GameWorld.propY[i] / 30 >> 16) % 3 == 1 && h > 1) {
                                    frameA += 2;
                                }
                                offsetX += GameResources.frames[403][2];
                            }
                            if (outline) {
                                GameResources.drawFrame(xP + offsetX, yP, -1, g);
                            } else {
                                GameResources.drawFrame(xP + offsetX, yP, frameA, g);
                            }
                        }
                        break;
                    }
                    case 4:
                        if (!outline) {
                            int bx = 0;
                            // The trail grows away from the nearer screen side: props left of
                            // centre start 15 px left and step right, others step left, by 8 + v
                            // px each; v also caps the frame at 314.
                            if (xP < 120) {
                                bx = -15;
                            }
                            for (int v = 1; v < GameWorld.propFrame[i] >> 1; v++) {
                                GameResources.drawFrame(xP + randomRange(-1, 1) + bx, yP + randomRange(-1, 1), 310 + (v > 4 ? 4 : v), g);
                                if (xP > 120) {
                                    bx -= 8 + v;
                                } else {
                                    bx += 8 + v;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (GameWorld.propY[i] > GameWorld.waterLevel - 5 && GameWorld.helperState != 6) {
                            if (outline) {
                                GameResources.drawFrame(xP, yP + 5, -1, g);
                                break;
                            }
                            GameResources.drawFrame(xP, yP, 330 + GameWorld.propFrame[i], g);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws a box's content frame sliced into one-pixel rows for the opening animation. It walks
     * 11 screen rows from the frame's top (y minus its y anchor); mode, the item frame, decides
     * which rows paint, dest counts dropped rows so later slices move up, and source shifts the
     * sprite one line per painted slice. side selects between two sets of modes, and the walk
     * stops at the first row off screen.
     */
    public static final void paintRow(int x, int y, int mode, boolean side, int contentFrame, Graphics g) {
        // openingShifts[mode] moves which sprite lines the slices sample on the side-true path.
        byte shift = openingShifts[mode];
        short k = GameResources.frames[contentFrame][5];
        int dest = 0;
        int source = 0;
        if (side) {
            for (int j = y - k; j <= y - k + 10; j++) {
                if (!GameWorld.onScreen(x, j - dest, 0)) {
                    return;
                }
                boolean paint = false;
                decided: {
                    switch (mode) {
                        case 4:
                            if (j != y - k + 2 && j != y - k + 3) {
                                break;
                            }
                            dest++;
                            break;
                        case 5:
                            if (j == y - k + 1) {
                                dest++;
                            }
                        // Mode 5 falls through into mode 7 after its extra drop on the second row.
                        case 7:
                            if (j != y - k + 9 && j != y - k + 6 && j != y - k + 7 && j != y - k + 4
                                    && j != y - k + 3) {
                                if (j != y - k + 8 && j != y - k + 5) {
                                    break decided;
                                }
                                dest++;
                                break decided;
                            }
                            paint = true;
                            break decided;
                        case 6:
                            paint = true;
                            if (j == y - k + 1) {
                                dest++;
                            }
                            break decided;
                        // Modes 4 and 8 leave the switch and paint rows 5 and 6 below.
                        case 8:
                            break;
                        default:
                            break decided;
                    }
                    if (j == y - k + 5 || j == y - k + 6) {
                        paint = true;
                    }
                }
                if (paint) {
                    g.setClip(0, j - dest, 240, 1);
                    GameResources.drawFrame(x, j - dest + source - shift + k, contentFrame, g);
                    source++;
                }
            }
            return;
        }
        for (int j = y - k; j <= y - k + 10; j++) {
            if (!GameWorld.onScreen(x, j, 0)) {
                return;
            }
            boolean paint = false;
            switch (mode) {
                case 1:
                case 11:
                    if (j != y - k + 3 && j != y - k + 4 && j != y - k + 6 && j != y - k + 7
                            && j != y - k + 9) {
                        if (j != y - k + 8 && j != y - k + 5) {
                            break;
                        }
                        dest++;
                        break;
                    }
                    paint = true;
                    break;
                case 10:
                    if (j == y - k + 1) {
                        dest++;
                    }
                // Mode 10 drops one row at the second row and then paints like mode 2, rows 5 and
                // 6.
                case 2:
                    if (j == y - k + 5 || j == y - k + 6) {
                        paint = true;
                    }
                    break;
                default:
                    break;
            }
            if (paint) {
                g.setClip(0, j - dest, 240, 1);
                GameResources.drawFrame(x, j - source, contentFrame, g);
                source++;
            }
        }
    }

    /**
     * lavaHeight is in 16.16 above the view bottom; the orange fill starts one frame-386 height
     * above the surface, and animated surface tiles 386 + lavaFrame run across the 240 px width.
     */
    public static final void paintLava(Graphics g) {
        if (GameWorld.lavaHeight > 0) {
            g.setColor(0xEF7C04);
            g.fillRect(0, GameWorld.viewHeight - (GameWorld.lavaHeight >> 16) - GameResources.frames[386][3], 240, GameWorld.viewHeight);
            for (int xx = 0; xx < 240; xx += GameResources.frames[386][2]) {
                GameResources.drawFrame(xx, GameWorld.viewHeight - (GameWorld.lavaHeight >> 16) - GameResources.frames[386][3], 386 + GameWorld.lavaFrame, g);
            }
        }
    }

    /**
     * Draws squads not in state 4: the leader unless in state 0, facing direction 2, 4 or 6 with a
     * body frame and a colour overlay six frames apart per squadColor, then each living member as
     * frame 308. A leader off screen in stage 3 sets squad 0's state to 0.
     */
    public static final void paintSquads(Graphics g) {
        for (int i = 0; i < GameWorld.squadCount; i++) {
            if (GameWorld.squadState[i] != 4) {
                if (GameWorld.squadState[i] != 0) {
                    int xx = GameWorld.toScreen(GameWorld.squadX[i], false);
                    int yy = GameWorld.toScreen(GameWorld.squadY[i], true);
                    if (GameWorld.onScreen(xx, yy, 30)) {
                        switch (GameWorld.squadDir[i]) {
                            case 2:
                                GameResources.drawFrame(xx, yy, 167 + GameWorld.squadFrame[i], g);
                                GameResources.drawFrame(xx, yy, 177 + GameWorld.squadFrame[i] % 2 + GameWorld.squadColor[i] * 6, g);
                                break;
                            case 4:
                                GameResources.drawFrame(xx, yy, 171 + GameWorld.squadFrame[i], g);
                                GameResources.drawFrame(xx, yy, 175 + GameWorld.squadFrame[i] % 2 + GameWorld.squadColor[i] * 6, g);
                                break;
                            case 6:
                                GameResources.drawFrame(xx, yy, 163 + GameWorld.squadFrame[i], g);
                                GameResources.drawFrame(xx, yy, 179 + GameWorld.squadFrame[i] % 2 + GameWorld.squadColor[i] * 6, g);
                                break;
                            default:
                                break;
                        }
                    } else if (GameWorld.stage == 3) {
                        GameWorld.squadState[0] = 0;
                    }
                }
                // The member count per squad comes from squadSizes for the current level.
                for (byte k = 0; k < squadSizes[GameWorld.levelIndex]; k++) {
                    if (GameWorld.squadAlive[i][k] != 0) {
                        int memberX = GameWorld.toScreen(GameWorld.squadMemberX[i][k] >> 16, false);
                        int memberY = GameWorld.toScreen(GameWorld.squadMemberY[i][k] >> 16, true);
                        if (GameWorld.onScreen(memberX, memberY, 10)) {
                            GameResources.drawFrame(memberX, memberY, 308, g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the 32 shot slots except the vortex, kind 2, which paintVortex draws.
     */
    public static final void paintShots(Graphics g) {
        boolean anchor = false;
        for (byte i = 0; i < 32; i++) {
            if (GameWorld.shotActive[i] == 1 && GameWorld.shotKind[i] != 2) {
                int xx = GameWorld.toScreen(GameWorld.shotX[i] >> 16, false);
                int yy = GameWorld.toScreen(GameWorld.shotY[i] >> 16, true);
                if (!GameWorld.onScreen(xx, yy, 30)) {
                    continue;
                }
                switch (GameWorld.shotKind[i]) {
                    case 0: {
                        // Kind 0 is a comet: dots of 5, 4, 3 and 2 px from the head back through
                        // the previous position, each trailing point 3 and then 2 px further
                        // behind.
                        int prevX = GameWorld.toScreen(GameWorld.shotPrevX[i] >> 16, false);
                        int prevY = GameWorld.toScreen(GameWorld.shotPrevY[i] >> 16, true);
                        int midX = prevX;
                        int midY = prevY;
                        if (xx > prevX) {
                            midX = prevX - 3;
                        } else if (xx < prevX) {
                            midX = prevX + 3;
                        }
                        if (yy > prevY) {
                            midY = prevY - 3;
                        } else if (yy < prevY) {
                            midY = prevY + 3;
                        }
                        int tailX = midX;
                        int tailY = midY;
                        if (prevX > tailX) {
                            tailX = prevX - 2;
                        } else if (prevX < tailX) {
                            tailX = prevX + 2;
                        }
                        if (prevY > tailY) {
                            tailY = prevY - 2;
                        } else if (prevY < tailY) {
                            tailY = prevY + 2;
                        }
                        g.setColor(0x646464);
                        g.fillArc(tailX, tailY, 2, 2, 0, 360);
                        g.setColor(0x969696);
                        g.fillArc(midX, midY, 3, 3, 0, 360);
                        g.setColor(0xC7C7C7);
                        g.fillArc(prevX, prevY, 4, 4, 0, 360);
                        g.setColor(0xFFFFFF);
                        g.fillArc(xx, yy, 5, 5, 0, 360);
                        break;
                    }
                    case 1:
                        GameResources.drawFrame(xx, yy, 330 + GameWorld.shotFrame[i], g);
                        break;
                    case 3:
                        // Kind 3 shots form a chain: a link frame while the next slot is also
                        // active, then one end frame, after which later kind-3 slots are not
                        // drawn.
                        if (anchor) {
                            break;
                        }
                        if (i < 31 && GameWorld.shotActive[i + 1] == 1) {
                            GameResources.drawFrame(xx, yy, 322 + GameWorld.shotFrame[i], g);
                            break;
                        }
                        GameResources.drawFrame(xx, yy, 319 + GameWorld.shotFrame[i], g);
                        anchor = true;
                        break;
                    case 4:
                        GameResources.drawFrame(xx, yy, 382 + GameWorld.shotFrame[i], g);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the vortex from shot slot 0: a black disc centred k / 2 above the shot, k growing from
     * 0 to 75 while shotGrow counts down from 500 (250 gives 37) and tied to shotLife after that;
     * on random frames eight short arcs around it; then every particle as a grey dot by
     * brightness, 1000 being white. Particle coordinates use 14 fractional bits, not 16.
     */
    public static final void paintVortex(Graphics g) {
        if (GameWorld.shotActive[0] == 1 && GameWorld.shotKind[0] == 2) {
            int xx = GameWorld.toScreen(GameWorld.shotX[0] >> 16, false);
            int yy = GameWorld.toScreen(GameWorld.shotY[0] >> 16, true);
            if (!GameWorld.onScreen(xx, yy, 75)) {
                return;
            }
            int k = 75;
            if (GameWorld.shotGrow[0] > 0) {
                k = (500 - GameWorld.shotGrow[0]) * 75 / 500;
            } else if (GameWorld.shotLife[0] > -500) {
                k = -GameWorld.shotLife[0] * 75 / 500;
            }
            g.setColor(0);
            g.fillArc(xx - (k >> 1), yy - k, k, k, 0, 360);
            if (randomRange(0, 1) == 1) {
                int arcStart = 90 + 360 * GameWorld.shotLife[0] / 3000;
                int ringGrow = 1 - GameWorld.shotLife[0] / 500;
                for (byte s = 1; s < 5; s++) {
                    arcStart += s * randomRange(35, 45);
                    g.drawArc(xx - (k >> 1) - (ringGrow >> 1), yy - k - (ringGrow >> 1), k + ringGrow, k + ringGrow, arcStart, 5);
                    g.drawArc(xx - (k >> 1) - (ringGrow >> 1), yy - k - (ringGrow >> 1), k + ringGrow, k + ringGrow, arcStart + 45, 5);
                }
            }
            for (int h = 0; h <= GameWorld.particles.lastIndex; h++) {
                int px = GameWorld.toScreen(GameWorld.particles.x[h] >> 14, false);
                int py = GameWorld.toScreen(GameWorld.particles.y[h] >> 14, true);
                int shade = 255 * GameWorld.particles.brightness[h] / 1000;
                g.setColor(shade, shade, shade);
                g.drawLine(px, py, px, py);
            }
        }
    }

    /**
     * Draws player bolts from slot 31 down to 0 unless a cutscene runs. A flash replaces all of
     * it: a white disc of radius flashSize / 256 around the player, plus the helper in stages 0
     * and 3. The weapon-3 muzzle, sized by powerLevel, shows on even beam frames while locked;
     * kind 1 draws one beam from the gun to the head bolt, wider with lockTime, with random
     * sparks; kind 3 draws random lightning lines.
     */
    public static final void paintBolts(Graphics g) {
        if (GameWorld.cutsceneMode != 0) {
            return;
        }
        if (GameWorld.flashing) {
            g.setColor(0xFFFFFF);
            g.fillArc(GameWorld.toScreen(GameWorld.playerX >> 16, false) - (GameWorld.flashSize >> 8), GameWorld.toScreen(GameWorld.playerY >> 16, true) - (GameWorld.flashSize >> 8), GameWorld.flashSize >> 8 << 1,
                    GameWorld.flashSize >> 8 << 1, 0, 360);
            if (GameWorld.stage == 0 || GameWorld.stage == 3) {
                paintHelper(g);
            }
            return;
        }
        boolean beamDrawn = false;
        for (byte r = 31; r > -1; r--) {
            int xx = GameWorld.toScreen(GameWorld.gunX, false);
            int yy = GameWorld.toScreen(GameWorld.gunY, true);
            if (r == 0 && GameWorld.beamFrames[0] % 2 == 0 && GameWorld.weapon == 3 && GameWorld.targetLocked) {
                if (GameWorld.powerLevel < 2) {
                    GameResources.drawFrame(xx, yy, 340, g);
                    GameResources.drawFrame(xx, yy, 343, g);
                } else if (GameWorld.powerLevel < 4) {
                    GameResources.drawFrame(xx, yy, 341, g);
                    GameResources.drawFrame(xx, yy, 344, g);
                } else {
                    GameResources.drawFrame(xx, yy, 342, g);
                    GameResources.drawFrame(xx, yy, 345, g);
                }
            }
            if (GameWorld.boltActive[r] == 1) {
                int screenX = GameWorld.toScreen(GameWorld.boltX[r] >> 16, false);
                int screenY = GameWorld.toScreen(GameWorld.boltY[r] >> 16, true);
                if (GameWorld.onScreen(screenX, screenY, 30)) {
                    switch (GameWorld.boltKind[r]) {
                        case 0: {
                            int prevX = GameWorld.toScreen(GameWorld.boltPrevX[r] >> 16, false);
                            int prevY = GameWorld.toScreen(GameWorld.boltPrevY[r] >> 16, true);
                            int tailX = prevX;
                            int tailY = prevY;
                            if (screenX > prevX) {
                                tailX = prevX - 3;
                            } else if (screenX < prevX) {
                                tailX = prevX + 3;
                            }
                            if (screenY > prevY) {
                                tailY = prevY - 3;
                            } else if (screenY < prevY) {
                                tailY = prevY + 3;
                            }
                            g.setColor(0xFFFFFF);
                            g.drawLine(prevX, prevY, tailX, tailY);
                            g.setColor(0xAA0000);
                            g.fillRect(prevX, prevY, 2, 2);
                            break;
                        }
                        case 1:
                            // Only bolts from slot 0 up to boltHead and not above the head belong
                            // to the current beam.
                            if (r <= GameWorld.boltHead && GameWorld.boltY[r] >= GameWorld.boltY[GameWorld.boltHead]) {
                                if (!beamDrawn) {
                                    // Width is 4 * (powerLevel + 1) scaled by lockTime / 500:
                                    // power 1 and lockTime 250 give (8 << 16) / 500 = 1048, times
                                    // 250 = 262000, >> 16 = 3 px.
                                    int beamWidth = (4 * (GameWorld.powerLevel + 1) << 16) / 500 * GameWorld.lockTime >> 16;
                                    int beamDistance = yy - GameWorld.toScreen(GameWorld.boltY[GameWorld.boltHead] >> 16, true) - 5;
                                    if (GameWorld.playerFrame % 4 == 0) {
                                        g.setColor(0xFFFFFF);
                                    } else {
                                        g.setColor(0x88CCFF);
                                    }
                                    g.fillRect(xx - (beamWidth >> 1), yy - beamDistance, beamWidth, beamDistance);
                                    g.fillArc(xx - beamWidth, yy - (beamWidth >> 1) + 2 - (GameResources.frames[133][3] >> 1), beamWidth << 1,
                                            beamWidth << 1, 0, 180);
                                    int glow = beamWidth + 4 + GameWorld.playerFrame % 3;
                                    int glowSize = glow + (glow % 2 == 0 ? 0 : 1);
                                    g.fillArc(xx - (glowSize >> 1), yy - beamDistance - (glowSize >> 1), glowSize, glowSize, 0, 360);
                                    int core = beamWidth >> 1;
                                    g.fillArc(xx - core, yy - beamDistance - (core >> 1), core << 1, core << 1, 0, 180);
                                    g.setColor(0xFFFFFF);
                                    g.fillRect(xx - (core >> 1), yy - beamDistance, core, beamDistance);
                                    g.fillArc(xx - core, yy - (GameResources.frames[133][3] >> 1) - (core >> 1) + 2, core << 1,
                                            core << 1, 0, 180);
                                    int coreGlow = core + 4 + GameWorld.playerFrame % 3;
                                    int coreGlowSize = coreGlow + (coreGlow % 2 == 0 ? 0 : 1);
                                    g.fillArc(xx - (coreGlowSize >> 1), yy - beamDistance - (coreGlowSize >> 1), coreGlowSize, coreGlowSize, 0, 360);
                                    beamDrawn = true;
                                }
                                // Every third slot above 0 adds a spark while power is above 0.
                                if (r > 0 && r % 3 == 0 && GameWorld.powerLevel > 0) {
                                    int sparkX = GameWorld.toScreen(GameWorld.gunX, false);
                                    int sparkY = GameWorld.toScreen(GameWorld.gunY, true);
                                    drawSpark(sparkX, sparkY, screenX, sparkY - randomRange(30, 120), randomRange(3, 7), randomRange(0, 1) == 0, randomRange(5, 15), g);
                                }
                            }
                            break;
                        case 2:
                            GameResources.drawFrame(screenX, screenY, bonusSprites[GameWorld.boltFrame[r]], g);
                            break;
                        case 3:
                            if (r <= GameWorld.boltHead && GameWorld.boltY[r] >= GameWorld.boltY[GameWorld.boltHead]) {
                                // Colour roll 0..6: 0 to 2 yellow, 3 to 5 amber, 6 black.
                                byte shade = (byte) randomRange(0, 6);
                                if (shade < 3) {
                                    g.setColor(0xFFF000);
                                } else if (shade < 6) {
                                    g.setColor(0xFFCC00);
                                } else {
                                    g.setColor(0);
                                }
                                if (randomRange(0, 1) == 0) {
                                    int sparkX = GameWorld.toScreen(GameWorld.gunX, false);
                                    int sparkY = GameWorld.toScreen(GameWorld.gunY, true);
                                    g.drawLine(sparkX, sparkY, screenX + randomRange(-15, 15), sparkY - randomRange(30, randomRange(0, 3) == 3 ? 240 : 120));
                                }
                            }
                            break;
                        case 4:
                            GameResources.drawFrame(screenX, screenY, 310 + GameWorld.beamFrames[r], g);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Zigzag polyline of count segments, each stepping up by half to all of segmentDistance and
     * left or right by the same range; when both dest coordinates are positive the last point
     * snaps to (destX, destY).
     */
    public static final void drawSpark(int fromX, int fromY, int destX, int destY, int count, boolean left, int segmentDistance, Graphics g) {
        int segment = 0;
        int xx = fromX;
        int yy = fromY;
        while (segment != count) {
            int prevX = xx;
            int prevY = yy;
            int stepX;
            int stepY;
            if (left) {
                stepX = -randomRange(segmentDistance >> 1, segmentDistance);
                stepY = -randomRange(segmentDistance >> 1, segmentDistance);
            } else {
                stepX = randomRange(segmentDistance >> 1, segmentDistance);
                stepY = -randomRange(segmentDistance >> 1, segmentDistance);
            }
            xx += stepX;
            yy += stepY;
            segment++;
            if (destX > 0 && destY > 0 && segment == count) {
                xx = destX;
                yy = destY;
            }
            g.drawLine(prevX, prevY, xx, yy);
        }
    }

    /**
     * Shows whole seconds left as repeated frame 265, centred at mid-view and capped at three
     * icons; countdown 1500 gives two, anything from 2000 up three.
     */
    public static final void paintTimer(Graphics g) {
        int s = GameWorld.countdown / 1000;
        if (s > 2) {
            s = 2;
        }
        short o = GameResources.frames[265][2];
        int numX = 120 - ((s * o) >> 1);
        for (int c = 0; c <= s; c++) {
            GameResources.drawFrame(numX + (c * o), GameWorld.viewHeight >> 1, 265, g);
        }
    }

    /**
     * Odometer score plus counters. Each scoreDigits entry is a digit times 1000 plus a roll of
     * 0..999; the digit slides down one px per 50 of roll, and from roll 500 the next digit (9
     * wraps to 0) slides in from above, so 3700 shows 4 at y -16 + 14 = -2. On the right come
     * playerRank + 1 inside frame 278, then goalCount, separator 277 and foundCount, each drawn
     * right to left.
     */
    public static final void paintScore(Graphics g) {
        for (int i = 0; i < GameWorld.scoreDigits.length; i++) {
            int digit = GameWorld.scoreDigits[i] / 1000;
            int roll = GameWorld.scoreDigits[i] % 1000;
            if (roll >= 500) {
                digit++;
            }
            if (digit > 9) {
                digit = 0;
            }
            int sprite = 255 + digit;
            if (roll < 500) {
                GameResources.drawFrame(-5 + 7 * GameWorld.scoreDigits.length - i * 7, 2 + roll / 50, sprite, g);
            } else {
                GameResources.drawFrame(-5 + 7 * GameWorld.scoreDigits.length - i * 7, -16 + roll / 50, sprite, g);
            }
        }
        short o = GameResources.frames[267][2];
        int numX = 240 - GameResources.frames[278][2] - 2;
        GameResources.drawFrame(numX, 2, 278, g);
        // The start x centres one digit in frame 278, nudged 1 px for two-digit ranks and by -2 or
        // -1 for single digits.
        int numX2 = numX + ((GameResources.frames[278][2] >> 1) + (playerRank + 1 > 9 ? 1 : playerRank > 0 ? -2 : -1));
        for (int c = playerRank + 1; c > 0; c /= 10) {
            GameResources.drawFrame(numX2, 2, 267 + c % 10, g);
            numX2 -= o;
        }
        int numX3 = numX2 - (GameResources.frames[278][2] >> 2);
        numX3 -= 5;
        // A goalCount of 0 draws no digits, while a foundCount of 0 draws a single 0.
        for (int c = GameWorld.goalCount; c > 0; c /= 10) {
            GameResources.drawFrame(numX3, 2, 267 + c % 10, g);
            numX3 -= o;
        }
        GameResources.drawFrame(numX3, 2, 277, g);
        int numX4 = numX3 - o;
        if (GameWorld.foundCount > 0) {
            for (int c = GameWorld.foundCount; c > 0; c /= 10) {
                GameResources.drawFrame(numX4, 2, 267 + c % 10, g);
                numX4 -= o;
            }
        } else {
            GameResources.drawFrame(numX4, 2, 267, g);
        }
    }

    /**
     * Points an arrow at the target of the current tutorial step: the gun, the helper, parts of
     * the HUD, enemy 2 or item 0. Steps aiming at the HUD set hudDirty so the HUD repaints along
     * with the arrow. Arrow 4 hangs above its point with frame 446 and arrow 0 sits below with
     * frame 445, each clipped to its frame.
     */
    public static final void paintTutorialArrow(Graphics g) {
        int x;
        int y;
        int arrow;
        switch (GameWorld.tutorialStep) {
            case 1:
                x = GameWorld.toScreen(GameWorld.gunX, false);
                y = GameWorld.toScreen(GameWorld.gunY - GameResources.frames[133][3], true);
                arrow = 4;
                break;
            case 2:
                x = GameWorld.toScreen(GameWorld.helperX, false);
                y = GameWorld.toScreen(GameWorld.helperY, true) - GameResources.frames[142][3];
                arrow = 4;
                break;
            case 4: {
                x = GameWorld.toScreen(GameWorld.helperX, false);
                int helperScreenY = GameWorld.toScreen(GameWorld.helperY, true);
                y = helperScreenY + 17;
                arrow = 0;
                break;
            }
            case 5:
                x = 120 + GameResources.frames[250][4];
                y = GameWorld.viewHeight;
                arrow = 4;
                GameWorld.hudDirty = true;
                break;
            case 7:
                x = 120 - GameResources.frames[249][4];
                y = GameWorld.viewHeight;
                arrow = 4;
                GameWorld.hudDirty = true;
                break;
            case 8:
                x = GameResources.frames[244][2];
                y = GameWorld.viewHeight;
                arrow = 4;
                GameWorld.hudDirty = true;
                break;
            case 9:
                x = GameWorld.toScreen(GameWorld.enemyX[2] >> 16, false);
                y = GameWorld.toScreen(GameWorld.enemyY[2] >> 16, true);
                arrow = 4;
                break;
            case 11:
                x = GameWorld.toScreen(GameWorld.itemX[0] >> 16, false);
                y = GameWorld.toScreen(GameWorld.itemY[0] >> 16, true);
                arrow = 4;
                break;
            case 13:
                x = 240 - GameResources.frames[253][2];
                y = GameWorld.viewHeight;
                arrow = 4;
                GameWorld.hudDirty = true;
                break;
            default:
                return;
        }
        // Bounce offset oscillating between 0 and 10
        int bounce = GameWorld.stateTimer / 50 % 20;
        if (bounce > 10) {
            bounce = 10 - (bounce - 10);
        }
        if (arrow == 4) {
            int arrowY = y - bounce;
            g.setClip(x - GameResources.frames[446][4], arrowY - GameResources.frames[446][5], GameResources.frames[446][2], GameResources.frames[446][3]);
            GameResources.drawFrame(x, arrowY, 446, g);
            return;
        }
        if (arrow == 0) {
            int arrowY = y + bounce;
            g.setClip(x - GameResources.frames[445][4], arrowY - GameResources.frames[445][5], GameResources.frames[445][2], GameResources.frames[445][3]);
            GameResources.drawFrame(x, arrowY, 445, g);
        }
    }
}
