import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The running level: its map, camera, player, actors and HUD state, and the update that moves
 * them on every frame.
 */
public class GameWorld extends DisplayItem {

    // ---- Session / game state
    public static byte levelIndex; // current level: -1 = none (event 18), 0..12 = playable levels (0 = tutorial, no score slot), 13 = end
    public static byte gameState; // 0 playing, 1 message box open, 2 leaving a won level, 4 ship lost (a black hole grows), 5 leaving a lost level, 7 level screen
    public static boolean levelCleared; // the level's objective is done: closing the last message leaves the level
    public static byte difficulty; // 0 = not chosen yet, 1 or 2 (2 starts with one life less)
    public static byte savedProgress; // progress byte kept in the save record (0 on a new game)
    public static int stateTimer; // ms: counts down while a level is left (gameState 2 and 4), up otherwise
    public static boolean hudDirty; // the HUD must be redrawn; paintHud clears it
    public static int inputFlags; // keys held: 1 up, 2 down, 4 left, 8 right, 16 fire
    public static byte stage; // sub-stage of the level: at 3 a squad that leaves the view loses its leader
    public static byte tutorialStep; // tutorial arrow target: 1 gun, 2 helper, 4 below the helper, 5/7/8/13 HUD icons, 9 enemy 2, 11 item 0
    public static int countdown; // ms left of the get-ready count before play starts
    public static byte cutsceneMode; // 1 = paintPlayer draws no player; != 0 = paintBolts draws nothing (no bolts/flash)
    public static boolean inCutscene; // suppresses the target-lock flag (`targetLocked`) in updateEntities
    public static boolean dying; // player dying: suppresses the target lock
    public static int respawnTimer; // respawn delay in ms: the target lock works only when it is 0
    public static boolean targetLocked; // target lock: something shootable is in the gun's line
    public static int lockTime; // 0..500 ms lock ramp; the beam widens with it
    public static boolean flashing; // player flash effect active: paintBolts draws a white disc instead of bolts
    public static int flashSize; // radius of the flash disc in 8-bit fixed point (`flashSize>>8` px)

    // ---- Geometry, camera, tile map
    public static int viewHeight; // height in px of the playfield; the HUD starts at y = viewHeight
    public static int hudHeight; // height in px of the HUD strip below the view
    public static int mapColumns; // map width in 30-px tiles
    public static int mapRows; // rows in the tileBuffer ring
    public static int viewColumns; // view width in 30-px tiles
    public static int scrollRow; // camera start offset in tile rows (minus half a view)
    public static int[] camera; // camera[1] = world y (px) of the vertical centre of the view
    public static int[] tileBuffer; // ring buffer of background cells, 8 per row (tile frame id plus theme offset)
    public static byte tileTheme; // graphics theme: 1 adds 29, 2 adds 66 to cells outside 95..101

    // ---- Effects / transitions
    public static int transitionRadius; // transition size in px: bar width of the closing grid (gameState 2) or black-hole radius (gameState 4)
    public static int[] holeX; // screen x of black circle i of paintTransition ([0] has radius transitionRadius)
    public static int[] holeY; // SCREEN y of black circle i (as holeX)
    public static int lavaHeight; // height of the rising lava above the view bottom, 16.16 fixed point (0 = none)
    public static byte lavaFrame; // lava surface animation frame (sprite 386+lavaFrame)
    public static int waterLevel; // world y of the water surface, 16.16 fixed point (Integer.MAX_VALUE = no water)
    public static Particles particles; // vortex particle system; must be non-null whenever shot 0 is an active kind-2 shot

    // ---- Player and HUD
    public static int playerX; // player world x, 16.16 fixed point
    public static int playerY; // player world y, 16.16 fixed point
    public static int playerTileX; // player tile column (for isBlocked: shadow drawn only if the tile below is free)
    public static int playerTileY; // player tile row (isBlocked(playerTileX, playerTileY+1, 1))
    public static byte playerAnim; // movement animation in keypad directions: 0 none, 2 up, 4 left, 6 right
    public static byte playerFrame; // player animation frame (index into shipSprites)
    public static byte playerPose; // 2 = idle pose (sprite 133 when no key is held)
    public static byte playerRing; // radius growth of the ring effect around the ship (circles 40+r, r += 2)
    public static byte playerRingColor; // 0 = white ring, otherwise light blue
    public static boolean playerBlinking; // invulnerability blink: the ship is skipped on even blinkCounter
    public static int blinkCounter; // blink phase counter (blinkCounter % 2)
    public static int orbTimer; // > 0: an orb circles the ship with a 750 ms period; angle = ((750+orbTimer)<<16)/750*280>>16 % 360
    public static boolean orbGold; // orb colour: gold (true) or blue, blue being 1 px bigger
    public static int gunX; // gun/muzzle world x in plain px: origin of beams, sparks and lightning
    public static int gunY; // gun/muzzle world y in plain px
    public static byte energy; // energy bar segments (bar = barLength/10*energy)
    public static byte special; // special-weapon meter segments (5 = full bar)
    public static byte lives; // number of life icons (frame 266)
    public static byte vehicle; // current vehicle id: index into vehicleSprites (HUD left icon)
    public static byte weapon; // current weapon id: index into weaponSprites (HUD right icon)
    public static byte powerLevel; // weapon power level 0..5: beam width, muzzle sprite and the helper's power bar
    public static byte powerCharge; // charge shown under the helper: fill width = powerCharge*2 px
    public static int[] scoreDigits; // rolling score display, one entry per digit ([0] = rightmost): digit*1000 + roll 0..999
    public static int goalCount; // target count shown at the top right ("found / goal")
    public static int foundCount; // achieved count shown left of goalCount (0 is drawn as "0")

    // ---- Helper (companion)
    public static byte helperState; // 0 idle, 1 moving, 6 under water, 9 no helper
    public static int helperX; // helper world x in PLAIN px (no >>16)
    public static int helperY; // helper world y in plain px
    public static byte helperDirection; // keypad direction: 0 -> frames 142+, 2 -> 153+, 6 -> 157+
    public static byte helperFrame; // helper animation frame
    public static byte helperRing; // ring effect size around the helper
    public static byte helperRingColor; // 0 = white ring, otherwise light blue
    public static int helperSpin; // > 0: three sprites (354-356) orbit the helper; phase = helperSpin/750*360
    public static int helperEnergy; // < 0: no power bar under the helper
    public static int helperBlink; // > -1: the power bar blinks (hidden when (helperBlink/100)%10 == 0), ms

    // ---- Enemies, bosses, enemy bullets
    public static int enemyCount; // number of used enemy slots (loop bound for every enemy array)
    public static byte[] enemyType; // 0..27 regular enemies, 28..31 bosses
    public static byte[] enemyState; // 0 gone, 1 dormant until in view, 2 wreck (its bullets live on), 3 steering to a waypoint, 4 waypoint reached, 5 exploding, 6 hovering, 7 path ended, 8 bulletsFlying on
    public static byte[] enemyFlags; // bitmask of FLAG_* values
    public static int[] enemyX; // world x, 16.16 fixed point (`>>16` gives px; /30>>16 gives the tile column)
    public static int[] enemyY; // world y, 16.16 fixed point
    public static int[] enemyVelX; // velocity x as unit vector * 51200 (cosine*51200/360); displacement = vel*elapsed*speed>>10
    public static int[] enemyVelY; // velocity y (same scale)
    public static int[] targetVelX; // steering target velocity x; vel approaches it by elapsed<<7 per update in state 3
    public static int[] targetVelY; // steering target velocity y
    public static short[] enemySpeed; // speed factor (boss 29: 80; boss 31: bossParams[0]; raised by vortex suction, max 200)
    public static short[] enemyBaseSpeed; // normal speed, restored when SLOWED/CHASING end
    public static byte[] enemyPhase; // boss phase; index into bossTimings (boss 28 starts at 2, others at 0); selects the boss sprites
    public static byte[] enemyPath; // path id, index into pathRelative/pathOffsets; -1 = none
    public static byte[] enemyWaypoint; // current waypoint index into waypointX/Y[i]; -1 = before the first; <= -2 = no path (state 4 -> 7)
    public static byte[] enemyWeapon; // enemy weapon type: index into bulletCounts; -1 = unarmed (no updateBullets/bullet drawing)
    public static byte[] enemyFrame; // animation frame (explosion: 0..41)
    public static byte[] enemyFrameStep; // frame increment per animation tick (0, 1 or -1; ping-pong types flip it)
    public static byte[] enemyTrigger; // message trigger or -1: shown once as the enemy nears the view
    public static boolean[] enemyAlerted; // true once alertEnemy(i) has been called
    public static int[] enemyCooldown; // ms timer shared by the timed flags and the boss phases (compared with bossTimings[enemyPhase])
    public static int[] enemyTimer; // ms accumulator for frame animation (tick = unitDelays[type] or 100 ms; 120 ms while exploding)
    public static int[] enemyBob; // hover oscillator 0..1000 ms, or turret sweep timer
    public static byte[] enemyBobDir; // +1/-1 direction of the bob or turret sweep
    public static byte[] enemyTurret; // turret frame 0..2 (sprite 206+turret)
    public static short[] hitPoints; // hit points; a boss shows them as shield icons, the others as a bar
    public static short[] maxHitPoints; // initial hit points (for the bar/icons); set from hitPoints[0] for bosses
    public static int[][] waypointX; // per-enemy waypoint x in PLAIN world px (compared with enemyX>>16)
    public static int[][] waypointY; // per-enemy waypoint y in plain px; for relative paths it is rewritten as camera[1]-90+pathOffsets*180
    public static boolean[] pathRelative; // per path: waypoints are relative to the camera (the path loops and y is recomputed)
    public static byte[][] pathOffsets; // per path and waypoint vertical position in percent (0..100) of a 180-px band around camera[1]
    public static short[] bossTimings; // boss phase durations in ms (level data *100, or constants 6000/1000/750)
    public static short[] bossParams; // boss parameters from level data (speeds/intervals: *100, *10 or raw)
    public static byte bossItem; // item slot of the boss's hit box (collected when the boss is beaten)
    public static byte nextItem; // next free item slot
    public static int spawnCounter; // next of the prop slots that prepareSpawns reserved
    public static byte[] bulletCounts; // bullet slots per enemy weapon type
    public static byte[][] bulletStates; // per-enemy bullet states: 0 free, 1 bulletsFlying (sprite 309), 4 drawn into the vortex; null when unarmed
    public static int[][] bulletX; // per-enemy bullet x, 16.16 fixed point
    public static int[][] bulletY; // per-enemy bullet y, 16.16

    // ---- Special shots (32 slots)
    public static byte[] shotActive; // 1 = shot slot active
    public static byte[] shotKind; // 0 comet dot with trail, 1 sprite 330+frame, 2 vortex (slot 0 only), 3 chain (its last link drawn as the head), 4 sprite 382+frame
    public static int[] shotX; // shot world x, 16.16 (the vortex centre is 37.5 px above shotY[0])
    public static int[] shotY; // shot world y, 16.16
    public static int[] shotPrevX; // previous x (kind-0 trail), 16.16
    public static int[] shotPrevY; // previous y, 16.16
    public static byte[] shotFrame; // shot animation frame
    public static int[] shotGrow; // vortex: while > 0, disc size = (500-shotGrow)*75/500 px
    public static int[] shotLife; // vortex life in ms: counts up from -3500; the vortex ends at 0 and shrinks over the last 500 ms

    // ---- Player projectiles (32 slots)
    public static byte[] boltActive; // 1 = player projectile slot active
    public static byte[] boltKind; // the weapon that fired it: 0 bullet (line + red dot), 1 beam segment, 2 sprite bonusSprites[boltFrame], 3 lightning, 4 flame
    public static int[] boltX; // bolt world x, 16.16
    public static int[] boltY; // bolt world y, 16.16 (beam drawn from the gun to boltY[boltHead])
    public static int[] boltPrevX; // previous x (bullet trail)
    public static int[] boltPrevY; // previous y
    public static byte[] boltFrame; // sprite index into bonusSprites for kind 2
    public static byte boltHead; // index of the leading (topmost) beam/lightning bolt
    public static byte[] beamFrames; // per-bolt animation frame; beamFrames[0]%2 makes the weapon-3 muzzle glow blink

    // ---- Items
    public static byte itemCount; // number of item slots
    public static boolean[] itemActive; // item exists
    public static boolean[] itemVisible; // item shown
    public static boolean[] itemCollected; // collected: blinks (odd itemFrame) then disappears; [bossItem] gates boss-30 lock
    public static byte[] itemFrame; // item animation: 0 = content icon, then the box opens (paintRow) and the item blinks out
    public static int[] itemX; // item world x, 16.16
    public static int[] itemY; // item world y, 16.16
    public static byte[] itemType; // 0 weapon box, 1 vehicle box, 2 power-up, 3 goal item, 5 boss hit box
    public static byte[][] itemContents; // per-item payload: [0] = weapon or vehicle id

    // ---- Props
    public static int propCount; // number of level props
    public static byte[] propHidden; // 0 = visible, 1 = hidden
    public static byte[] propType; // 0 ramp, 1 wheel, 2 moving platform, 4 flame jet, 7 shootable target, 8 floating thing
    public static int[] propX; // prop world x, 16.16
    public static int[] propY; // prop world y, 16.16
    public static byte[] propFrame; // prop animation frame/state (slope progress, flame count, sprite offset)
    public static byte[] propLength; // number of segments (types 0 and 2)
    public static int[] propOffset; // slope slant parameter (per-mille style, may be negative)

    // ---- Squads
    public static int squadCount; // number of squads (walking groups with members)
    public static byte[] squadState; // 0 leader gone, 4 waiting to come into view, other = walking
    public static int[] squadX; // squad leader world x in PLAIN px
    public static int[] squadY; // squad leader world y in plain px
    public static byte[] squadDir; // keypad direction 2 up (167+), 4 left (171+), 6 right (163+)
    public static byte[] squadFrame; // walk frame (body = base+frame, overlay = base+frame%2)
    public static byte[] squadColor; // overlay colour variant (+6 sprites per colour)
    public static byte[][] squadAlive; // member alive flag (!= 0 = drawn with sprite 308)
    public static int[][] squadMemberX; // member world x, 16.16
    public static int[][] squadMemberY; // member world y, 16.16

    // ---- enemyFlags bits
    public static final byte FLAG_BOSS = 1; // the boss's slot
    public static final byte FLAG_BLINKING = 2; // timed hit flash, cleared when enemyCooldown runs out
    public static final byte FLAG_SHIELDED = 4; // timed shield flag: same countdown-then-clear logic on enemyCooldown
    public static final byte FLAG_SLOWED = 8; // timed slow-down flag: on expiry `enemySpeed[i] = enemyBaseSpeed[i]`
    public static final byte FLAG_EXPLODED = 16; // explosion shown once: the first leaves a wreck (state 2), the second removes it
    public static final byte FLAG_HALTED = 32; // timed stun/freeze: while set, the enemy does not animate, steer or move
    public static final byte FLAG_CHASING = 64; // drawn into the vortex: speeds up to 200, loses 7 hit points per animation cycle near its centre

    // ---- The level's frame: map, camera, player, screen, messages, flow
    private static int mapLength; // rows of the level map (= tileMap.length); world row 0 is the top, the level starts at the bottom
    private static int scrollSpeed; // px per second the view moves up
    private static int cameraFine; // camera[1] in 1/1000 px
    private static int[] triggers; // messages of the level: world row, string id, tutorial step; bottom first
    /**
     * Index of the next trigger not yet shown; always a multiple of 3.
     */
    private static int nextTrigger;
    private static int held; // inputFlags bits of the keys held
    private static int tapped; // bits pressed since the last frame; 32 = left soft key
    /**
     * Set by suspend and resetTimers: the next frame counts as 0 ms, so the time spent away moves
     * nothing.
     */
    private static boolean skipFrame;
    /**
     * ms left of the invulnerability blink.
     */
    private static int blinkTime;
    /**
     * Set when the last life is gone; the next play frame starts the black hole.
     */
    private static boolean lost;
    /**
     * Keeps case 2 of onAdvance from posting message 24 more than once per level.
     */
    private static boolean exitPosted;
    /**
     * Packed HUD values last seen by onAdvance; a difference marks the HUD dirty.
     */
    private static int hudShown;

    /** The host pauses: keys are let go, and a frame that still runs moves nothing. */
    public static void suspend() {
        skipFrame = true;
        held = 0;
        // Unlike resetTimers, a pause also drops taps not yet read and the keys fed to movement.
        tapped = 0;
        inputFlags = 0;
    }

    public static void resetTimers() {
        // Taps not yet read survive here, so a key pressed just before still acts once.
        skipFrame = true;
        held = 0;
    }

    /** After a level that is over (24, 25, 26) the map goes; after 13 it stays for Continue. */
    public static void releaseLevel() {
        // With a save the map tables stay, so Continue can go on in the same level.
        if (!GameController.instance.hasSave) {
            tileBuffer = null;
            triggers = null;
            GameController.tileMap = null;
            GameController.tileRows = null;
        }
    }

    /** Reads the map part of level data 52+level (format in tools/data/levels/00-map.txt), builds the map, then the actors. */
    public static void initLevel(byte level) {
        int id = GameController.levelDataIds[level];
        GameResources.loadOne(id);
        byte[] data = (byte[]) GameResources.getObject(id);
        // The local reference keeps the bytes alive after the resource entry is dropped;
        // readActors holds them until it has read its part.
        GameResources.unloadOne(id);
        viewHeight = 300;
        hudHeight = 20;
        mapColumns = 8;
        viewColumns = 8;
        mapRows = 14;
        tileBuffer = new int[8 * mapRows];
        camera = new int[2];
        holeX = new int[40];
        holeY = new int[40];
        scoreDigits = new int[6];
        tileTheme = GameController.levelTiers[level];
        int p = 0;
        // In px per second: cameraFine drops by scrollSpeed per ms in 1/1000 px, so 20 gives 0.6
        // px in a 30-ms frame.
        scrollSpeed = data[p++];
        // Every count and value here is one signed byte, so counts must stay within 0..127; a
        // negative one throws when its array is made.
        int n = data[p++];
        GameController.stageRows = (byte) n;
        GameController.rowLengths = new byte[n];
        GameController.rowWeights = new byte[n];
        GameController.tileBank = new byte[n];
        GameController.tileModes = new byte[n];
        mapLength = 0;
        for (int i = 0; i < n; i++) {
            GameController.rowLengths[i] = data[p++];
            GameController.rowWeights[i] = data[p++];
            GameController.tileBank[i] = data[p++];
            GameController.tileModes[i] = data[p++];
            // Each stage row adds two map rows per unit of its length: lengths 5 and 7 make 24
            // rows.
            mapLength += GameController.rowLengths[i] << 1;
        }
        n = data[p++];
        GameController.tileEnds = new short[n];
        GameController.tileSpecs = new short[n][];
        for (int i = 0; i < n; i++) {
            GameController.tileEnds[i] = data[p++];
            GameController.tileSpecs[i] = new short[data[p++]];
            for (int k = 0; k < GameController.tileSpecs[i].length; k++) {
                GameController.tileSpecs[i][k] = data[p++];
            }
        }
        n = data[p++];
        GameController.tileRows = new byte[n][8];
        GameController.tileIndexA = new byte[n];
        GameController.tileIndexB = new byte[n];
        GameController.tileFlagsA = new byte[n];
        GameController.tileCandidates = new short[n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 8; k++) {
                GameController.tileRows[i][k] = data[p++];
            }
            GameController.tileIndexA[i] = data[p++];
            GameController.tileIndexB[i] = data[p++];
            GameController.tileFlagsA[i] = data[p++];
        }
        triggers = new int[data[p++] * 3];
        for (int i = 0; i < triggers.length; i += 3) {
            // Trigger rows are big-endian 16-bit: the high byte keeps its sign, the low one is
            // masked; 0x01, 0x2C gives 300.
            triggers[i] = data[p] << 8 | data[p + 1] & 255;
            triggers[i + 1] = data[p + 2];
            triggers[i + 2] = data[p + 3];
            p += 4;
        }
        nextTrigger = 0;
        // tileMap must exist before buildMap and before readActors, which takes the level height
        // from its length.
        GameController.tileMap = new byte[mapLength];
        GameController.buildMap();
        // The view centre starts mapLength+scrollRow rows down: mapLength 40 and scrollRow -5 give
        // y = 1050.
        camera[1] = (mapLength + scrollRow) * 30;
        cameraFine = camera[1] * 1000;
        for (int i = 0; i < 40; i++) {
            holeX[i] = -1;
            holeY[i] = -1;
        }
        transitionRadius = 0;
        levelCleared = false;
        lost = false;
        gameState = 0;
        stage = 0;
        tutorialStep = 0;
        playerX = 120 << 16;
        // The shift binds last, so this is (mapLength*30 - 40) px in 16.16: 40 px above the bottom
        // of the map.
        playerY = mapLength * 30 - 40 << 16;
        playerAnim = 0;
        playerPose = 2;
        playerRing = 0;
        playerBlinking = false;
        dying = false;
        respawnTimer = 0;
        energy = 10;
        special = 0;
        // Difficulty 0 and 1 both start with three lives.
        lives = (byte) (difficulty == 2 ? 2 : 3);
        weapon = 0;
        vehicle = 0;
        inputFlags = 0;
        // Last, since readActors reads the map height from tileMap and the squad size by
        // levelIndex, which must already be set.
        readActors(data, p);
    }

    /**
     * World y to screen y; with camera[1] = 1050 and a 300-px view, world y 1000 maps to 100.
     */
    public static int toScreen(int coord, boolean vertical) {
        // the map is as wide as the screen, so x needs no camera
        return vertical ? coord - camera[1] + (viewHeight >> 1) : coord;
    }

    public static boolean onScreen(int x, int y, int margin) {
        // The view is viewColumns*30 = 240 px wide; margin widens the box on every side.
        return x >= -margin && x <= viewColumns * 30 + margin && y >= -margin && y <= viewHeight + margin;
    }

    /** Cells 95..101 (rock, walls, water) block every class but 0; beside the map is blocked; rows not in the ring are free. */
    public static boolean isBlocked(int tileX, int tileY, byte pathClass) {
        if (tileX < 0 || tileX >= mapColumns) {
            return true;
        }
        // tilesLeft is the first world row held in the ring; rows above it are not written yet,
        // rows from tilesLeft+mapRows on are overwritten.
        if (tileY < GameController.tilesLeft || tileY >= GameController.tilesLeft + mapRows) {
            return false;
        }
        return pathClass != 0 && tileBuffer[ringRow(tileY) * 8 + tileX] >= 95;
    }

    /** The tileBuffer row that holds world row r: buildMap puts the map's last mapRows rows in rows 0..mapRows-1. */
    private static int ringRow(int r) {
        // Java's % keeps the sign of r - mapLength, hence the second + mapRows: with mapLength 40
        // and 14 ring rows, row 39 maps to 13 and row 26 to 0.
        return ((r - mapLength) % mapRows + mapRows) % mapRows;
    }

    // ---- instance API used by GameController
    public GameWorld() { }

    public void start(byte level) {
        gameState = 0;
        countdown = 3000;
        stateTimer = 0;
        // Lets the new level post its exit message again.
        exitPosted = false;
    }

    /** Continue after 13 or a pause: the "paused" message, then a new countdown. */
    public void resume() {
        // Only a running level gets a fresh 3-s count; an open message box or a transition is left
        // as it was.
        if (gameState == 0) {
            countdown = 3000;
            message(59);
        }
    }

    // ---- DisplayItem hooks
    public void onAdvance(int advanceMs) {
        // The frame after a pause or timer reset counts 0 ms, and only that one.
        int ms = skipFrame ? 0 : advanceMs;
        skipFrame = false;
        // Taps are read once and cleared, so a key pressed and released between two frames still
        // acts for one frame.
        int keys = tapped;
        tapped = 0;
        // Counts down while a level is left and up otherwise; movePlayer takes the ship's frame
        // from the upward count.
        stateTimer += gameState == 2 || gameState == 4 ? -ms : ms;
        switch (gameState) {
            case 0:
                play(ms, keys);
                break;
            case 1:
                // 48 is fire (16) or the left soft key (32).
                if ((keys & 48) != 0) {
                    GameController.advanceMessage();
                    // When advanceMessage leaves a cleared level (gameState 2), the score is
                    // settled here, once, as case 1 does not run again.
                    if (gameState == 2) {
                        finishLevel();
                    }
                    // The tutorial arrow goes with the message box.
                    if (gameState != 1) {
                        tutorialStep = 0;
                    }
                } else if ((keys & 1) != 0) {
                    GameController.scrollMessageUp();
                } else if ((keys & 2) != 0) {
                    GameController.scrollMessageDown();
                }
                break;
            case 2:
                // the grid of paintTransition closes (30 px = black), then the level is left once
                transitionRadius = stateTimer < 0 ? 30 : 30 - stateTimer * 30 / 1000;
                // stateTimer 500 draws 15-px bars; the exit is posted 300 ms after the grid has
                // closed fully, and exitPosted keeps it to one message.
                if (stateTimer < -300 && !exitPosted) {
                    exitPosted = true;
                    DemoController.postMessage(24, this);
                }
                break;
            case 4:
                // a black hole grows from the lost ship over the screen, then 26 on a boss level, else 25
                transitionRadius = (1000 - stateTimer) * 400 / 1000;
                // Counting down from 1000 ms, the hole has a 200-px radius after 500 ms and 400 px
                // at 0; gameState 5 has no branch, so 25 or 26 is posted once.
                if (stateTimer < 0) {
                    gameState = 5;
                    DemoController.postMessage(LevelSelectScreen.levelKinds[levelIndex] == 2 ? 26 : 25, this);
                }
                break;
            default:
                break;
        }
        // the HUD is redrawn when one of its values changed (onActivate redraws it when the screen returns)
        int hud = energy + (special << 4) + (lives << 8) + (weapon << 12) + (vehicle << 16);
        // Each value takes 4 bits, and a value above 15 would spill into the next field: energy
        // 10, special 5 and lives 3 pack to 858.
        if (hud != hudShown) {
            hudShown = hud;
            hudDirty = true;
        }
        try {
            // The 30-ms sleep holds the loop back between frames; an interrupt only shortens it.
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
    }

    private void play(int ms, int keys) {
        if (lost) {
            gameState = 4;
            stateTimer = 1000;
            // The hole is centred on where the ship was on screen; stateTimer 1000 gives case 4
            // one second of growth.
            holeX[0] = toScreen(playerX >> 16, false);
            holeY[0] = toScreen(playerY >> 16, true);
            return;
        }
        // Triggers are stored bottom first, so every trigger row at or below the view's top row
        // fires in this frame, in map order.
        int top = (camera[1] - (viewHeight >> 1)) / 30;
        boolean open = false;
        while (nextTrigger < triggers.length && triggers[nextTrigger] >= top) {
            GameController.pushMessage(triggers[nextTrigger + 1], null);
            tutorialStep = (byte) triggers[nextTrigger + 2];
            nextTrigger += 3;
            open = true;
        }
        // A frame that opens messages does nothing else.
        if (open) {
            GameController.layoutMessageBox();
            return;
        }
        // During the count the camera, the ship and the actors stand still; messages still appear.
        if (countdown > 0) {
            countdown -= ms;
            return;
        }
        playerPose = 0;
        // Bit 32 (left soft key) is masked off; a tap counts as held for this frame.
        inputFlags = held | keys & 31;
        int old = camera[1];
        cameraFine -= scrollSpeed * ms;
        // The camera stops half a view below world row 0; pose 2 there marks the end of the
        // scroll.
        if (cameraFine < (viewHeight >> 1) * 1000) {
            cameraFine = (viewHeight >> 1) * 1000;
            playerPose = 2;
        }
        camera[1] = cameraFine / 1000;
        // The ship rides with the camera: moving it up the pixels the view moved keeps its place
        // on screen. The shift binds after the subtraction.
        playerY -= old - camera[1] << 16;
        // one band more as soon as the row above the view is not in the ring
        top = (camera[1] - (viewHeight >> 1)) / 30;
        // Two rows go into the ring at a time while the row above the view is still unwritten;
        // writeTiles must lower tilesLeft, or this loop never ends.
        while (GameController.tilesLeft > 0 && GameController.tilesLeft >= top) {
            // Ring row of the first of the two rows that come in.
            GameController.tileOffset = ringRow(GameController.tilesLeft - 2);
            GameController.writeTiles(2);
        }
        movePlayer(ms);
        updateActors(ms);
        // A level without a boss is won when the scroll reaches the top; a boss level is won by
        // beating its boss.
        if (!levelCleared && playerPose == 2 && LevelSelectScreen.levelKinds[levelIndex] != 2) {
            clearLevel();
        }
    }

    private static void movePlayer(int ms) {
        if (dying) {
            respawnTimer -= ms;
            // The ring grows from 0 to 60 over the 1.5-s respawn delay: 750 ms left gives 30.
            playerRing = (byte) ((1500 - respawnTimer) / 25);
            if (respawnTimer <= 0) {
                respawnTimer = 0;
                dying = false;
                playerRing = 0;
                // damagePlayer already took the life, so 0 here means the last one is gone.
                if (lives == 0) {
                    lost = true;
                    GameController.pushMessage(60, null);
                } else {
                    energy = 10;
                    playerX = 120 << 16;
                    // Back in the middle, 40 px above the bottom of the view; playerBlinking is
                    // still true from the hit, so the new ship blinks for 2 s.
                    playerY = camera[1] + (viewHeight >> 1) - 40 << 16;
                    blinkTime = 2000;
                    GameController.pushMessage(76, null);
                    if (lives == 1) {
                        GameController.pushMessage(77, null);
                    }
                }
                GameController.layoutMessageBox();
            }
            return;
        }
        if (playerBlinking) {
            blinkTime -= ms;
            // The blink phase flips every 100 ms.
            blinkCounter = blinkTime / 100;
            playerBlinking = blinkTime > 0;
        }
        // (90 + 15*vehicle) px per second as 16.16 per ms: vehicle 0 gives 5898 per ms, about 2.7
        // px in a 30-ms frame.
        int step = (90 + 15 * vehicle << 16) / 1000 * ms;
        // The last held direction wins the animation; down has no frame of its own.
        playerAnim = 0;
        if ((inputFlags & 1) != 0) {
            playerY -= step;
            playerAnim = 2;
        }
        if ((inputFlags & 2) != 0) {
            playerY += step;
        }
        if ((inputFlags & 4) != 0) {
            playerX -= step;
            playerAnim = 4;
        }
        if ((inputFlags & 8) != 0) {
            playerX += step;
            playerAnim = 6;
        }
        int top = camera[1] - (viewHeight >> 1);
        // The ship stays 12 px from either side of the 240-px map,
        playerX = Math.max(12 << 16, Math.min(228 << 16, playerX));
        // and between 24 px below the top of the view and 16 px above its bottom.
        playerY = Math.max(top + 24 << 16, Math.min(top + viewHeight - 16 << 16, playerY));
        playerFrame = (byte) (stateTimer / 100 % 4);
        gunX = playerX >> 16;
        gunY = (playerY >> 16) - 12;
        // Dividing the 16.16 value by 30 before the shift gives the 30-px tile: x 95 px is column
        // 3.
        playerTileX = playerX / 30 >> 16;
        playerTileY = playerY / 30 >> 16;
    }

    /** Score of a cleared level: best score (levels 1..12), total and rank, and the next level opens. */
    private static void finishLevel() {
        // Level 0 is the tutorial and has no score slot.
        if (levelIndex > 0) {
            GameController.saveScore(levelIndex);
        }
        // The total is capped at the short maximum.
        GameController.totalScore = Math.min(32767, GameController.totalScore + GameController.scoreAccumulator);
        // One rank per 3000 points, at most 9: 14000 gives rank 4.
        GameController.playerRank = (byte) Math.min(9, GameController.totalScore / 3000);
        GameController game = GameController.instance;
        // Replaying an earlier level opens nothing; 12 is the last one.
        if (levelIndex == game.currentLevel && game.currentLevel < 12) {
            game.currentLevel++;
        }
    }

    public void paint(Graphics g) {
        int top = camera[1] - (viewHeight >> 1);
        g.setClip(0, 0, 240, viewHeight);
        // Rows start at the one cut by the view's top: with top 1000 the first row is 33, drawn
        // from y = -10.
        for (int r = top / 30; r * 30 < top + viewHeight; r++) {
            for (int c = 0; c < 8; c++) {
                GameResources.drawFrame(c * 30, r * 30 - top, tileBuffer[ringRow(r) * 8 + c], g);
            }
        }
        // Drawing order is stacking order: tiles at the back, then props, items, enemies, the ship
        // and its shots; score, HUD, message, arrow and transition on top.
        GameController.paintProps(g, false);
        GameController.paintPickups(g);
        GameController.paintItems(g, false);
        GameController.paintLava(g);
        GameController.paintSquads(g);
        GameController.paintEnemies(g, false);
        GameController.paintHelper(g);
        GameController.paintPlayer(g, false);
        GameController.paintShots(g);
        GameController.paintVortex(g);
        GameController.paintBolts(g);
        g.setClip(0, 0, 240, viewHeight);
        GameController.paintScore(g);
        if (countdown > 0 && gameState == 0) {
            GameController.paintTimer(g);
        }
        // The HUD strip is cleared only when its values changed; otherwise the strip drawn before
        // stays in the canvas buffer that is kept between paints.
        if (hudDirty) {
            g.setClip(0, viewHeight, 240, hudHeight);
            g.setColor(0);
            g.fillRect(0, viewHeight, 240, hudHeight);
        }
        GameController.paintHud(g);
        g.setClip(0, 0, 240, viewHeight);
        if (GameController.messageOpen) {
            GameController.paintMessage(g);
        }
        GameController.paintTutorialArrow(g);
        // State 5 keeps the transition drawn after the hole has covered the screen.
        if (transitionRadius > 0 || gameState == 5) {
            GameController.paintTransition(g);
        }
    }

    /** Arrows and 2/4/6/8 move, select and 5 fire; in a message, select, 5 or the left soft key go on, up and down scroll. */
    public void onKeyChar(int keycode, int eventType, char value) {
        int soft = GameCanvas.softKeyIndex(keycode);
        // Soft keys map to no action; the number keys are matched before the phone's own
        // game-action mapping.
        int action = soft >= 0 ? 0 : keycode == Canvas.KEY_NUM2 ? Canvas.UP : keycode == Canvas.KEY_NUM8 ? Canvas.DOWN : keycode == Canvas.KEY_NUM4 ? Canvas.LEFT
                : keycode == Canvas.KEY_NUM6 ? Canvas.RIGHT : keycode == Canvas.KEY_NUM5 ? Canvas.FIRE : DemoController.gameCanvas.getGameAction(keycode);
        // Only the left soft key has a bit (32); the right one and unmapped keys give 0 and change
        // nothing.
        int bit = soft == 0 ? 32 : action == Canvas.UP ? 1 : action == Canvas.DOWN ? 2 : action == Canvas.LEFT ? 4 : action == Canvas.RIGHT ? 8 : action == Canvas.FIRE ? 16 : 0;
        // Repeats are ignored: the key is already held.
        if (eventType == GameCanvas.KEY_PRESSED) {
            held |= bit;
            tapped |= bit;
        } else if (eventType == GameCanvas.KEY_RELEASED) {
            // A release clears the held bit only; a tap not yet read still counts in the next
            // frame.
            held &= ~bit;
        }
    }

    public void onActivate() {
        hudDirty = true;
    }

    // ---- A hit on the player, and the end of a cleared level
    /** A hit: energy down and a blink (no hit while blinking); at 0 energy a life is lost and the ship respawns. */
    public static void damagePlayer(int amount) {
        // No hit while dying, blinking, after the level is won, or outside play (message open,
        // transitions).
        if (dying || playerBlinking || levelCleared || gameState != 0) {
            return;
        }
        // energy is a byte and may go below 0 here; it is set to 0 below.
        energy -= amount;
        playerBlinking = true;
        if (energy > 0) {
            blinkTime = 1000;
            return;
        }
        // The life goes at once; movePlayer respawns the ship or ends the game 1.5 s later.
        energy = 0;
        lives--;
        dying = true;
        respawnTimer = 1500;
        blinkCounter = 0;
    }

    /** The level is won: the summary message, then (advanceMessage) the exit transition. */
    public static void clearLevel() {
        if (levelCleared) {
            return;
        }
        levelCleared = true;
        // A boss level gets message 58 before the summary 55.
        if (LevelSelectScreen.levelKinds[levelIndex] == 2) {
            GameController.pushMessage(58, null);
        }
        GameController.pushMessage(55, null);
        GameController.layoutMessageBox();
    }

    // ==== Actors: enemies, bosses, weapons, items, props, helper, squads ====
    // readActors runs from initLevel, updateActors on every play frame.
    // Score (GameController.addScore): a kill counts as its enemy type 0..31, anything else (pick-up, squad member, target) as 32.
    // Level positions are px above the level's start (the bottom of the map): world y = map height - y.

    // Hit points of enemy types 0..27 (the types drawn with a health bar are the armoured ones)
    private static final byte[] typeHits = {1, 1, 4, 4, 2, 4, 1, 2, 1, 1, 2, 1, 2, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2, 5, 5, 2, 6};
    /**
     * Regular enemies must use weapons 0..2; weapon 3 (the boss's 8-slot ring) has no entry here.
     */
    private static final short[] volleyDelay = {1600, 1400, 2000}; // ms between volleys, per enemy weapon 0..2

    private static byte[] actorData;
    private static int actorPos;
    private static int[] fireTimer;              // per enemy: ms until its next volley
    private static int[][] bulletVX, bulletVY;   // per enemy bullet velocity, 16.16 px per ms
    private static int[] boltVX, boltVY, boltLife;
    private static int[] shotVX, shotVY;
    private static int[] itemW, itemH, itemTimer;
    private static int[] propTimer, propSpeed, propMinX, propMaxX;
    private static int[] squadTimer;
    private static int spawnBase;
    private static boolean specialTold;
    private static int fireDelay, fireHeld, hitDelay, lavaRate, bossBlinkTimer, effectTimer;

    private static int nextShort() {
        // Big-endian signed 16-bit: the high byte keeps its sign, so 0xFF, 0xFE reads -2.
        int v = actorData[actorPos] << 8 | actorData[actorPos + 1] & 255;
        actorPos += 2;
        return v;
    }

    /** Reads the actors part of a level (format: tools/data/levels/00-actors.txt) and resets the actors. */
    public static void readActors(byte[] data, int offset) {
        actorData = data;
        actorPos = offset;
        // The header fields come in this fixed order.
        int regular = nextShort();
        int items = nextShort();
        int props = nextShort();
        squadCount = nextShort();
        int paths = nextShort();
        int helperStartX = nextShort();
        int helperStartY = nextShort();
        int water = nextShort();
        lavaRate = nextShort();
        byte kind = data[actorPos++];
        // A non-zero kind reserves slot 0 for the boss; the regular enemies take slots 1..n-1.
        int first = kind != 0 ? 1 : 0;
        int n = enemyCount = regular + first;
        enemyType = new byte[n];
        enemyState = new byte[n];
        enemyFlags = new byte[n];
        enemyX = new int[n];
        enemyY = new int[n];
        enemyVelX = new int[n];
        enemyVelY = new int[n];
        targetVelX = new int[n];
        targetVelY = new int[n];
        enemySpeed = new short[n];
        enemyBaseSpeed = new short[n];
        enemyPhase = new byte[n];
        enemyPath = new byte[n];
        enemyWaypoint = new byte[n];
        enemyWeapon = new byte[n];
        enemyFrame = new byte[n];
        enemyFrameStep = new byte[n];
        enemyTrigger = new byte[n];
        enemyAlerted = new boolean[n];
        enemyCooldown = new int[n];
        enemyTimer = new int[n];
        enemyBob = new int[n];
        enemyBobDir = new byte[n];
        enemyTurret = new byte[n];
        hitPoints = new short[n];
        maxHitPoints = new short[n];
        waypointX = new int[n][];
        waypointY = new int[n][];
        fireTimer = new int[n];
        // Bullet slots per weapon 0..3; index 3 is the boss's, whose volley of 8 makes a ring.
        bulletCounts = new byte[]{1, 2, 3, 8};
        bulletStates = new byte[n][];
        bulletX = new int[n][];
        bulletY = new int[n][];
        bulletVX = new int[n][];
        bulletVY = new int[n][];
        bossTimings = new short[6];
        bossParams = new short[3];
        // One slot beyond the level's items, for spawnItem (the boss's hit box); there is no room
        // for a second spawn.
        itemActive = new boolean[items + 1];
        itemVisible = new boolean[items + 1];
        itemCollected = new boolean[items + 1];
        itemFrame = new byte[items + 1];
        itemX = new int[items + 1];
        itemY = new int[items + 1];
        itemType = new byte[items + 1];
        itemContents = new byte[items + 1][];
        itemW = new int[items + 1];
        itemH = new int[items + 1];
        itemTimer = new int[items + 1];
        nextItem = (byte) items;
        bossItem = 0;
        // propCount 0 makes prepareSpawns start fresh arrays with nothing carried over from the
        // last level.
        propCount = 0;
        prepareSpawns(props);
        propCount = props;
        shotActive = new byte[32];
        shotKind = new byte[32];
        shotX = new int[32];
        shotY = new int[32];
        shotPrevX = new int[32];
        shotPrevY = new int[32];
        shotFrame = new byte[32];
        // Only slot 0 can be a vortex, so only it has grow and life timers.
        shotGrow = new int[1];
        shotLife = new int[1];
        shotVX = new int[32];
        shotVY = new int[32];
        boltActive = new byte[32];
        boltKind = new byte[32];
        boltX = new int[32];
        boltY = new int[32];
        boltPrevX = new int[32];
        boltPrevY = new int[32];
        boltFrame = new byte[32];
        beamFrames = new byte[32];
        boltVX = new int[32];
        boltVY = new int[32];
        boltLife = new int[32];
        boltHead = 0;
        particles = new Particles(48);
        goalCount = foundCount = 0;
        powerLevel = powerCharge = 0;
        flashing = inCutscene = targetLocked = false;
        flashSize = lockTime = 0;
        cutsceneMode = 0;
        specialTold = false;
        lavaHeight = 0;
        fireDelay = fireHeld = hitDelay = bossBlinkTimer = effectTimer = 0;
        int bottom = GameController.tileMap.length * 30;
        // Negative water means none; Integer.MAX_VALUE keeps the helper's under-water test false.
        // The shift binds after the subtraction.
        waterLevel = water < 0 ? Integer.MAX_VALUE : bottom - water << 16;
        if (first == 1) {
            // Set before arm(0), which sizes the boss's bullet slots from it: 8.
            enemyWeapon[0] = 3;
            GameController.applyLevelData(kind, actorPos, data);
            // applyLevelData reads from actorPos without moving it; the boss record is 9 bytes for
            // kind 29, 5 for 30, 7 otherwise.
            actorPos += kind == 29 ? 9 : kind == 30 ? 5 : 7;
            arm(0);
        }
        // Taken after applyLevelData so a hit box added through spawnItem counts too.
        itemCount = nextItem;
        pathRelative = new boolean[paths];
        pathOffsets = new byte[paths][];
        int[][] pathX = new int[paths][];
        int[][] pathY = new int[paths][];
        for (int p = 0; p < paths; p++) {
            pathRelative[p] = nextShort() == 1;
            int c = nextShort();
            pathX[p] = new int[c];
            pathY[p] = new int[c];
            pathOffsets[p] = new byte[c];
            for (int k = 0; k < c; k++) {
                pathX[p][k] = nextShort();
                pathY[p][k] = nextShort();
                // Only the low byte of y is kept, as the percent used by camera-relative paths.
                pathOffsets[p][k] = (byte) pathY[p][k];
            }
        }
        for (int i = first; i < n; i++) {
            byte type = enemyType[i] = (byte) nextShort();
            enemyX[i] = nextShort() << 16;
            enemyY[i] = bottom - nextShort() << 16;
            int p = nextShort();
            enemyPath[i] = (byte) p;
            enemyWeapon[i] = (byte) nextShort();
            enemyTrigger[i] = (byte) nextShort();
            enemyState[i] = 1;
            // -2: no waypoint yet; activateEnemy sets the real start.
            enemyWaypoint[i] = -2;
            hitPoints[i] = maxHitPoints[i] = typeHits[type];
            enemySpeed[i] = enemyBaseSpeed[i] = 100;
            enemyFrameStep[i] = 1;
            enemyBobDir[i] = 1;
            if (p >= 0) {
                // The x array is shared by every enemy on this path, so a change for one changes
                // them all; y gets its own copy below.
                waypointX[i] = pathX[p];
                waypointY[i] = new int[pathY[p].length];
                for (int k = 0; k < pathY[p].length; k++) {
                    // Path y is relative to the enemy's start: an enemy at y 500 with offset 60
                    // aims at 560.
                    waypointY[i][k] = (enemyY[i] >> 16) + pathY[p][k];
                }
            }
            arm(i);
        }
        for (int i = 0; i < items; i++) {
            itemType[i] = (byte) nextShort();
            itemX[i] = nextShort() << 16;
            itemY[i] = bottom - nextShort() << 16;
            // One content byte per item: the weapon or vehicle id.
            itemContents[i] = new byte[]{(byte) nextShort()};
            itemActive[i] = itemVisible[i] = true;
            if (itemType[i] == 3) {
                goalCount++;
            }
        }
        for (int i = 0; i < props; i++) {
            propType[i] = (byte) nextShort();
            propX[i] = nextShort() << 16;
            propY[i] = bottom - nextShort() << 16;
            propLength[i] = (byte) nextShort();
            propOffset[i] = nextShort();
        }
        squadState = new byte[squadCount];
        squadX = new int[squadCount];
        squadY = new int[squadCount];
        squadDir = new byte[squadCount];
        squadFrame = new byte[squadCount];
        squadColor = new byte[squadCount];
        squadTimer = new int[squadCount];
        // levelIndex must be a level 0..12 here; every squad gets the same number of members.
        int members = GameController.squadSizes[levelIndex];
        squadAlive = new byte[squadCount][members];
        squadMemberX = new int[squadCount][members];
        squadMemberY = new int[squadCount][members];
        for (int i = 0; i < squadCount; i++) {
            squadX[i] = nextShort();
            squadY[i] = bottom - nextShort();
            squadDir[i] = (byte) nextShort();
            squadColor[i] = (byte) nextShort();
            squadState[i] = 4;
            for (int k = 0; k < members; k++) {
                squadAlive[i][k] = 1;
                squadMemberX[i][k] = squadX[i] << 16;
                // Members start in file below the leader, 12 px apart: a leader at 800 gives 812,
                // 824 and so on.
                squadMemberY[i][k] = squadY[i] + 12 * (k + 1) << 16;
            }
        }
        // A negative start x means the level has no helper.
        helperState = (byte) (helperStartX < 0 ? 9 : 0);
        helperX = helperStartX;
        helperY = bottom - helperStartY;
        helperEnergy = 0;
        helperBlink = -1;
        helperSpin = helperRing = helperFrame = 0;
        // The level bytes are not held after reading.
        actorData = null;
    }

    /** Gives enemy i the bullet slots of its weapon (none when unarmed). */
    private static void arm(int i) {
        // Unarmed enemies have no bullet arrays; bulletsFlying and removeEnemy test for null.
        if (enemyWeapon[i] == -1) {
            bulletStates[i] = null;
            return;
        }
        int c = bulletCounts[enemyWeapon[i]];
        bulletStates[i] = new byte[c];
        bulletX[i] = new int[c];
        bulletY[i] = new int[c];
        bulletVX[i] = new int[c];
        bulletVY[i] = new int[c];
    }

    /** One play frame of everything that moves. */
    public static void updateActors(int elapsed) {
        updateWeapon(elapsed);
        GameController.updateEntities(elapsed);
        int px = playerX >> 16;
        int py = playerY >> 16;
        for (int i = 0; i < enemyCount; i++) {
            if (enemyType[i] >= 28) {
                // Touching a boss uses its hit-box half sizes, and only while it is active (state
                // 6).
                if (enemyState[i] == 6 && near(i, px, py, itemW[bossItem], itemH[bossItem])) {
                    hurt();
                }
            } else if (enemyState[i] == 2 && !bulletsFlying(i)) {
                enemyState[i] = 0;
            } else if (enemyState[i] > 2 && enemyState[i] != 5 && near(i, px, py, 14, 14)) {
                hurt();
                removeEnemy(i, false, false);
            }
        }
        updateShots(elapsed, px, py);
        updateItems(elapsed, px, py);
        updateProps(elapsed, px, py);
        effectTimer += elapsed;
        // One shared 150-ms tick for the lava and the helper animation.
        boolean tick = effectTimer > 150;
        if (tick) {
            effectTimer = 0;
            lavaFrame = (byte) ((lavaFrame + 1) % 5);
        }
        updateHelper(elapsed, px, py, tick);
        updateSquads(elapsed);
        if (flashing) {
            // flashSize is 8-bit fixed point: 40 per ms reaches the 40-px limit in 256 ms.
            flashSize += elapsed * 40;
            if (flashSize > 40 << 8) {
                flashing = false;
                flashSize = 0;
            }
        }
        if (lavaRate > 0) {
            if (lavaHeight < 40 << 16) {
                // 65 ≈ 65536/1000, so lavaRate is about px per second in 16.16: 10 over 30 ms adds
                // 19500, about 0.3 px. Growth stops once 40 px is passed.
                lavaHeight += lavaRate * elapsed * 65;
            }
            // Hurts on every frame the ship's screen y is below the lava's top.
            if (toScreen(py, true) > viewHeight - (lavaHeight >> 16)) {
                hurt();
            }
        }
        int score = GameController.scoreAccumulator;
        // scoreDigits[0] is the ones digit; only the lowest six digits of the score are shown.
        for (int i = 0; i < scoreDigits.length; i++, score /= 10) {
            int digit = scoreDigits[i] / 1000;
            int roll = scoreDigits[i] % 1000;
            // A digit rolls while it differs from the score or is mid-roll.
            if (digit != score % 10 || roll > 0) {
                // 4 per ms: each step takes 250 ms and digits only count upwards, 9 wrapping to 0,
                // so 5 to 7 takes 500 ms.
                roll += elapsed * 4;
                if (roll >= 1000) {
                    digit = (digit + 1) % 10;
                    roll = 0;
                }
                scoreDigits[i] = digit * 1000 + roll;
            }
        }
    }

    private static boolean near(int i, int x, int y, int w, int h) {
        // A box test in px with half sizes w and h.
        return Math.abs((enemyX[i] >> 16) - x) <= w && Math.abs((enemyY[i] >> 16) - y) <= h;
    }

    private static void hurt() {
        damagePlayer(1);
    }

    private static boolean bulletsFlying(int i) {
        if (bulletStates[i] != null) {
            for (int j = 0; j < bulletStates[i].length; j++) {
                if (bulletStates[i][j] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 16.16 px per ms for a speed in px/s along an angle: x when cos, y otherwise. */
    private static int velocity(int angle, int speed, boolean cos) {
        // With a 360-scaled cosine, 360*182 ≈ 65536, so 1000 px/s gives about one px per ms in
        // 16.16. y grows downward, so 270 is straight up.
        return (cos ? GameController.cosine(angle) : GameController.sine(angle)) * speed * 182 / 1000;
    }

    /** Fire (key bit 16) shoots the current weapon; with a full special meter, fire held 1 s lets the vortex go. */
    private static void updateWeapon(int elapsed) {
        // Counts down every frame, also while fire is not held, so the next shot is ready at once.
        fireDelay -= elapsed;
        boolean fire = (inputFlags & 16) != 0 && !dying && cutsceneMode == 0;
        // Fire must be held without a break; letting go resets it.
        fireHeld = fire ? fireHeld + elapsed : 0;
        // Needs more than 1 s of held fire, a full meter and slot 0 free; the meter is spent.
        if (fireHeld > 1000 && special >= 5 && shotActive[0] == 0) {
            special = 0;
            shotActive[0] = 1;
            shotKind[0] = 2;
            shotX[0] = playerX;
            // The vortex sits 80 px above the ship; its centre, where the particle ring is
            // centred, is 37 px higher still.
            shotY[0] = playerY - (80 << 16);
            shotGrow[0] = 500;
            shotLife[0] = -3500;
            particles.lastIndex = -1;
            for (int k = 0; k < 24; k++) {
                int a = k * 15;
                // cosine(a) >> 2 spreads the 24 particles, 15 degrees apart, on a ring around the
                // vortex centre.
                particles.add((playerX >> 16) + (GameController.cosine(a) >> 2), (playerY >> 16) - 117 + (GameController.sine(a) >> 2), shotX[0] >> 16, (shotY[0] >> 16) - 37);
            }
            flashing = true;
            flashSize = 0;
        }
        if (weapon == 1 || weapon == 3) {
            int top = camera[1] - (viewHeight >> 1);
            int y = gunY - 10;
            int count = 0;
            if (fire) {
                // Beam weapons scan upward in 10-px steps until something shootable (a damage-0
                // strike) or the view top.
                while (y > top && !strike(gunX, y, 6, 6, 0)) {
                    y -= 10;
                }
                // One 20-px segment per slot, at most 32: gun at 600 and target at 500 give 6.
                count = (gunY - y) / 20 + 1;
                if (count > 32) {
                    count = 32;
                }
                hitDelay -= elapsed;
                // y above the view top means a target was found; it takes damage every 150 ms
                // (weapon 1) or 300 ms (weapon 3).
                if (hitDelay <= 0 && y > top) {
                    hitDelay = weapon == 1 ? 150 : 300;
                    strike(gunX, y, 6, 6, 1 + (powerLevel >> 1));
                }
                beamFrames[0]++;
            }
            for (int r = 0; r < 32; r++) {
                boltActive[r] = (byte) (r < count ? 1 : 0);
                boltKind[r] = weapon;
                boltX[r] = gunX << 16;
                // Segments run up from the gun 20 px apart; the last one sits on the hit point.
                boltY[r] = (r < count - 1 ? gunY - 20 * r : y) << 16;
            }
            // Not firing leaves count 0: every slot off and the head at 0.
            boltHead = (byte) (count > 0 ? count - 1 : 0);
            return;
        }
        if (fire && fireDelay <= 0) {
            if (weapon == 0) {
                // 270 is straight up: single shots at 420 px/s that live 600 ms.
                addBolt(270, 420, 600);
                fireDelay = 140;
            } else if (weapon == 2) {
                // Three shots fanned 15 degrees apart.
                addBolt(255, 300, 900);
                addBolt(270, 300, 900);
                addBolt(285, 300, 900);
                fireDelay = 320;
            } else {
                // Any other weapon sprays within 8 degrees of vertical every 50 ms.
                addBolt(270 + GameController.randomRange(-8, 8), 240, 500);
                fireDelay = 50;
            }
        }
        for (int r = 0; r < 32; r++) {
            if (boltActive[r] == 1) {
                boltPrevX[r] = boltX[r];
                boltPrevY[r] = boltY[r];
                // Life runs down once per frame, not per sub-step.
                boltLife[r] -= elapsed;
                // in steps of at most 20 ms, so that a long frame does not carry a bolt past its target
                int t = elapsed;
                // Only whole 20-ms steps are tested here; the rest of the frame is tested by the
                // last check below. 50 ms gives two tested steps, then 10 ms.
                for (; t > 20 && boltActive[r] == 1; t -= 20) {
                    boltX[r] += boltVX[r] * 20;
                    boltY[r] += boltVY[r] * 20;
                    if (strike(boltX[r] >> 16, boltY[r] >> 16, 4, 6, 1 + (powerLevel >> 1))) {
                        boltActive[r] = 0;
                    }
                }
                boltX[r] += boltVX[r] * t;
                boltY[r] += boltVY[r] * t;
                if (boltKind[r] == 2) {
                    boltFrame[r] = (byte) ((boltFrame[r] + 1) % GameController.bonusSprites.length);
                } else if (boltKind[r] == 4) {
                    // The flame frame grows from 0 at 500 ms left to 4 at the end.
                    beamFrames[r] = (byte) (4 - boltLife[r] / 125);
                }
                // A bolt that hit, timed out or left the view by more than 30 px is freed; the
                // last strike test runs only when none of those hold.
                if (boltActive[r] == 0 || boltLife[r] <= 0 || !onScreen(toScreen(boltX[r] >> 16, false), toScreen(boltY[r] >> 16, true), 30)
                        || strike(boltX[r] >> 16, boltY[r] >> 16, 4, 6, 1 + (powerLevel >> 1))) {
                    boltActive[r] = 0;
                }
            }
        }
    }

    private static void addBolt(int angle, int speed, int life) {
        for (int r = 0; r < 32; r++) {
            // A slot holding another weapon's bolt counts as free; with all 32 busy the shot is
            // dropped.
            if (boltActive[r] == 0 || boltKind[r] != weapon) {
                boltActive[r] = 1;
                boltKind[r] = weapon;
                boltX[r] = boltPrevX[r] = gunX << 16;
                boltY[r] = boltPrevY[r] = gunY << 16;
                boltVX[r] = velocity(angle, speed, true);
                boltVY[r] = velocity(angle, speed, false);
                boltLife[r] = life;
                boltFrame[r] = beamFrames[r] = 0;
                return;
            }
        }
    }

    /** Damages (damage 0: only finds) the first shootable thing within w, h px of world point (x, y); true when there is one. */
    private static boolean strike(int x, int y, int w, int h, int damage) {
        // Enemies are tested first, then squads, then props; only the first match is hit.
        for (int i = 0; i < enemyCount; i++) {
            if (enemyType[i] >= 28) {
                // A boss is hit anywhere in its hit box grown by the shot's size.
                if (enemyState[i] == 6 && near(i, x, y, itemW[bossItem] + w, itemH[bossItem] + h)) {
                    // Each hit takes one boss point whatever the damage, and none during the
                    // 300-ms blink.
                    if (damage > 0 && (enemyFlags[i] & FLAG_BLINKING) == 0 && bossOpen(i)) {
                        enemyFlags[i] |= FLAG_BLINKING;
                        bossBlinkTimer = 300;
                        if (--hitPoints[i] <= 0) {
                            removeEnemy(i, false, true);
                        }
                    }
                    return true;
                }
            } else if (enemyState[i] > 2 && enemyState[i] != 5 && near(i, x, y, 12 + w, 12 + h)) {
                // A shielded enemy still stops the shot but takes nothing.
                if (damage > 0 && (enemyFlags[i] & FLAG_SHIELDED) == 0) {
                    hitPoints[i] -= damage;
                    enemyFlags[i] |= FLAG_BLINKING;
                    enemyCooldown[i] = 100;
                    // The weapon's effect replaces the flash's cooldown: weapon 3 halts for 400
                    // ms, weapon 4 halves speed for 500 ms, not again while slowed.
                    if (weapon == 3) {
                        enemyFlags[i] |= FLAG_HALTED;
                        enemyCooldown[i] = 400;
                    } else if (weapon == 4 && (enemyFlags[i] & FLAG_SLOWED) == 0) {
                        enemyFlags[i] |= FLAG_SLOWED;
                        enemySpeed[i] = (short) (enemyBaseSpeed[i] >> 1);
                        enemyCooldown[i] = 500;
                    }
                    // Enemies with more than 3 hit points get a shield after each hit until the
                    // flag times out.
                    if (maxHitPoints[i] > 3) {
                        enemyFlags[i] |= FLAG_SHIELDED;
                    }
                    if (hitPoints[i] <= 0) {
                        removeEnemy(i, false, true);
                    }
                }
                return true;
            }
        }
        for (int i = 0; i < squadCount; i++) {
            // A squad still waiting out of view cannot be hit.
            if (squadState[i] != 4) {
                // The leader box is 8 px, members 3 px; each kill scores as 32.
                if (squadState[i] != 0 && Math.abs(squadX[i] - x) <= 8 + w && Math.abs(squadY[i] - y) <= 8 + h) {
                    if (damage > 0) {
                        squadState[i] = 0;
                        GameController.addScore((byte) 32, 1);
                    }
                    return true;
                }
                for (int k = 0; k < squadAlive[i].length; k++) {
                    if (squadAlive[i][k] != 0 && Math.abs((squadMemberX[i][k] >> 16) - x) <= 3 + w && Math.abs((squadMemberY[i][k] >> 16) - y) <= 3 + h) {
                        if (damage > 0) {
                            squadAlive[i][k] = 0;
                            GameController.addScore((byte) 32, 1);
                        }
                        return true;
                    }
                }
            }
        }
        for (int i = 0; i < propCount; i++) {
            int dx = x - (propX[i] >> 16);
            int dy = y - (propY[i] >> 16);
            // Targets (7) can be shot; a platform (2) only stops the shot along its propLength*15
            // px.
            if (propHidden[i] == 0 && (propType[i] == 7 && Math.abs(dx) <= 15 + w && Math.abs(dy) <= 5 + h
                    || propType[i] == 2 && dx >= -w && dx <= propLength[i] * 15 + w && dy >= -h && dy <= 10 + h)) {
                if (damage > 0 && propType[i] == 7) {
                    propHidden[i] = 1;
                    GameController.addScore((byte) 32, 1);
                }
                return true;
            }
        }
        return false;
    }

    /** Whether the boss can be hurt now: 28 with its core open, 29 walking in phase 0, 30 not shut, 31 always. */
    private static boolean bossOpen(int i) {
        switch (enemyType[i]) {
            case 28:
                return enemyPhase[i] == 3;
            case 29:
                return enemyPhase[i] == 0;
            case 30:
                return enemyPhase[i] != 2;
            default:
                return true;
        }
    }

    /** Boss AI: wakes in view, cycles its phases on enemyCooldown (counting down from bossTimings), moves, attacks, falls. */
    public static void updateBoss(int elapsed, int index) {
        byte type = enemyType[index];
        int x = enemyX[index] >> 16;
        int y = enemyY[index] >> 16;
        int px = playerX >> 16;
        // The hit box follows the boss every frame, also before it wakes.
        itemX[bossItem] = enemyX[index];
        itemY[bossItem] = enemyY[index];
        if (enemyState[index] == 1) {
            // Wakes when its y comes into view; x 0 is always inside.
            if (onScreen(0, toScreen(y, true), 0)) {
                enemyState[index] = 6;
                enemyCooldown[index] = bossTimings[enemyPhase[index]];
                // Bosses 28..31 announce themselves with messages 92..95.
                message(92 + type - 28);
            }
            return;
        }
        if (enemyState[index] == 5) {
            // the boss's frames stay its own (its body is drawn with them); the blast lasts 2.5 s
            enemyCooldown[index] += elapsed;
            enemyFrame[index] = (byte) (enemyCooldown[index] / 100 % GameController.unitFrames[type]);
            if (enemyCooldown[index] > 2500) {
                enemyState[index] = 0;
                // Moved far above the map, out of reach of every view and distance test.
                enemyY[index] = -1000 << 16;
                cutsceneMode = 0;
                inCutscene = false;
                clearLevel();
            }
            return;
        }
        if (enemyState[index] != 6) {
            return;
        }
        bossBlinkTimer -= elapsed;
        if (bossBlinkTimer < 0) {
            bossBlinkTimer = 0;
            enemyFlags[index] &= ~FLAG_BLINKING;
        }
        enemyCooldown[index] -= elapsed;
        boolean changed = false;
        if (enemyCooldown[index] < 0) {
            // Bosses 28 and 30 cycle four phases, the others six; the attack timer restarts with
            // each phase.
            enemyPhase[index] = (byte) ((enemyPhase[index] + 1) % (type == 28 || type == 30 ? 4 : 6));
            enemyCooldown[index] = bossTimings[enemyPhase[index]];
            bossParams[2] = 0;
            changed = true;
        }
        enemyTimer[index] += elapsed;
        if (enemyTimer[index] > GameController.unitDelays[type]) {
            enemyTimer[index] = 0;
            enemyFrame[index] = (byte) ((enemyFrame[index] + 1) % GameController.unitFrames[type]);
        }
        byte phase = enemyPhase[index];
        // Boss 28 walks at bossParams[0], the others at enemySpeed.
        int speed = type == 28 ? bossParams[0] : enemySpeed[index];
        // 28 patrols in phases 0 and 1, turning at the edges; 29 in even phases and 31 in phase 0
        // follow the player's x with a 4-px dead zone.
        if (type == 28 && phase < 2 || type == 29 && phase % 2 == 0 || type == 31 && phase == 0) {
            int dir = type == 28 ? (enemyVelX[index] < 0 ? -1 : 1) : (px < x - 4 ? -1 : px > x + 4 ? 1 : 0);
            // speed*49 per ms in 16.16: speed 80 over 30 ms moves about 1.8 px.
            enemyX[index] += dir * speed * elapsed * 49;
            // Kept between 45 and 195 px; only boss 28 reads the reversed sign back.
            if (enemyX[index] >> 16 < 45 || enemyX[index] >> 16 > 195) {
                enemyX[index] = (enemyX[index] >> 16 < 45 ? 45 : 195) << 16;
                enemyVelX[index] = -dir;
            }
        }
        // Boss 31 bobs between 0 and 1000 in every phase but 5.
        if (type == 31 && phase != 5) {
            enemyBob[index] += enemyBobDir[index] * elapsed;
            if (enemyBob[index] > 1000 || enemyBob[index] < 0) {
                enemyBobDir[index] = (byte) -enemyBobDir[index];
                enemyBob[index] = enemyBob[index] < 0 ? 1 : 999;
            }
        }
        bossParams[2] += elapsed;
        int aim = GameController.angleBetween(x, y, px, playerY >> 16);
        switch (type) {
            case 28:
                if (phase == 1 && bossParams[2] > bossParams[1]) {
                    bossParams[2] = 0;
                    // Phase 1: one aimed shot every bossParams[1] ms.
                    addShot(0, x, y + 15, aim, 120);
                } else if (phase == 3 && changed) {
                    // At the start of phase 3: eight shots in a ring, 45 degrees apart.
                    for (int a = 0; a < 360; a += 45) {
                        addShot(1, x, y, a, 90);
                    }
                }
                break;
            case 29:
                if ((phase == 1 || phase == 5) && bossParams[2] > bossParams[0]) {
                    bossParams[2] = 0;
                    for (int a = -30; a <= 30; a += 15) {
                        // Five shots 15 degrees apart around the aim; +360 keeps the angle
                        // positive for addShot's %.
                        addShot(4, x, y + 10, aim + a + 360, bossParams[1] / 10);
                    }
                } else if (phase == 3 && changed) {
                    // Eight chain links on one line at 40 to 145 px/s, so they string out as they
                    // fly.
                    for (int k = 0; k < 8; k++) {
                        addShot(3, x, y + 10, aim, 40 + k * 15);
                    }
                }
                break;
            case 30:
                if (phase == 0 && bossParams[2] > bossParams[0]) {
                    bossParams[2] = 0;
                    // A three-bullet fan at bossParams[1] px/s.
                    volley(index, 3, aim, bossParams[1]);
                }
                break;
            default:
                // Phase 2: a volley of bossParams[1] bullets every 700 ms; phase 3: one aimed shot
                // every 300 ms.
                if (phase == 2 && bossParams[2] > 700) {
                    bossParams[2] = 0;
                    volley(index, bossParams[1], aim, 100);
                } else if (phase == 3 && bossParams[2] > 300) {
                    bossParams[2] = 0;
                    addShot(4, x, y + 10, aim, 140);
                }
                break;
        }
    }

    /** Starts a shot (kind 0, 1, 3 or 4) of a boss in a free slot 1..31. */
    private static void addShot(int kind, int x, int y, int angle, int speed) {
        // Slot 0 is the vortex's; with no free slot the shot is dropped.
        for (int s = 1; s < 32; s++) {
            if (shotActive[s] == 0) {
                shotActive[s] = 1;
                shotKind[s] = (byte) kind;
                shotX[s] = shotPrevX[s] = x << 16;
                shotY[s] = shotPrevY[s] = y << 16;
                // % keeps the sign, so callers pass angles of 0 or more.
                shotVX[s] = velocity(angle % 360, speed, true);
                shotVY[s] = velocity(angle % 360, speed, false);
                shotFrame[s] = 0;
                return;
            }
        }
    }

    /** Moves the boss shots and the vortex with its particles. */
    private static void updateShots(int elapsed, int px, int py) {
        for (int s = 1; s < 32; s++) {
            if (shotActive[s] == 1) {
                shotPrevX[s] = shotX[s];
                shotPrevY[s] = shotY[s];
                shotX[s] += shotVX[s] * elapsed;
                shotY[s] += shotVY[s] * elapsed;
                // Frames cycle through 10 for kind 1, 3 for kind 3, 4 otherwise.
                shotFrame[s] = (byte) ((shotFrame[s] + 1) % (shotKind[s] == 1 ? 10 : shotKind[s] == 3 ? 3 : 4));
                // A shot within 8 px costs one energy and is spent.
                if (Math.abs((shotX[s] >> 16) - px) < 8 && Math.abs((shotY[s] >> 16) - py) < 8) {
                    hurt();
                    shotActive[s] = 0;
                } else if (!onScreen(toScreen(shotX[s] >> 16, false), toScreen(shotY[s] >> 16, true), 30)) {
                    shotActive[s] = 0;
                }
            }
        }
        if (shotActive[0] == 1 && shotKind[0] == 2) {
            // The vortex grows for 500 ms, then lives while shotLife counts from -3500 up to 0.
            if (shotGrow[0] > 0) {
                shotGrow[0] -= elapsed;
            } else {
                shotLife[0] += elapsed;
            }
            // Particles spiral around the vortex centre, 37 px above shotY.
            particles.spin(shotX[0] >> 16, (shotY[0] >> 16) - 37, elapsed);
            if (shotLife[0] >= 0) {
                shotActive[0] = 0;
                particles.lastIndex = -1;
            }
        }
    }

    /** Moves enemy index's bullets (and, for a regular enemy in view, fires its volleys). */
    public static void updateBullets(int elapsed, int index) {
        byte[] states = bulletStates[index];
        int[] xs = bulletX[index];
        int[] ys = bulletY[index];
        int px = playerX >> 16;
        int py = playerY >> 16;
        for (int j = 0; j < states.length; j++) {
            // A bullet caught by the vortex turns toward its centre at 150 px/s every frame.
            if (states[j] == 4) {
                int a = GameController.angleBetween(xs[j] >> 16, ys[j] >> 16, shotX[0] >> 16, (shotY[0] >> 16) - 37);
                bulletVX[index][j] = velocity(a, 150, true);
                bulletVY[index][j] = velocity(a, 150, false);
                // 75 << 15 is 37.5 px in 16.16, so y is measured from the vortex centre; the
                // bullet goes within 8 px of it or when the vortex ends.
                if (shotActive[0] == 0 || Math.abs(xs[j] - shotX[0]) >> 16 < 8 && Math.abs(ys[j] - shotY[0] + (75 << 15)) >> 16 < 8) {
                    states[j] = 0;
                }
            }
            if (states[j] != 0) {
                xs[j] += bulletVX[index][j] * elapsed;
                ys[j] += bulletVY[index][j] * elapsed;
                // Only flying bullets (state 1) hurt; caught ones do not.
                if (states[j] == 1 && Math.abs((xs[j] >> 16) - px) < 8 && Math.abs((ys[j] >> 16) - py) < 8) {
                    states[j] = 0;
                    hurt();
                } else if (!onScreen(toScreen(xs[j] >> 16, false), toScreen(ys[j] >> 16, true), 10)) {
                    states[j] = 0;
                }
            }
        }
        // Bosses fire from updateBoss; a regular enemy fires only while alive and wholly in view.
        if (enemyType[index] < 28 && enemyState[index] > 2 && enemyState[index] != 5
                && onScreen(toScreen(enemyX[index] >> 16, false), toScreen(enemyY[index] >> 16, true), 0)) {
            fireTimer[index] -= elapsed;
            if (fireTimer[index] <= 0) {
                // Regular enemies must have weapon 0..2; volleyDelay has three entries.
                fireTimer[index] = volleyDelay[enemyWeapon[index]];
                int a = GameController.angleBetween(enemyX[index] >> 16, enemyY[index] >> 16, px, py);
                // A full volley at 110 px/s aimed at the ship.
                volley(index, bulletCounts[enemyWeapon[index]], a, 110);
            }
        }
    }

    /** Fires up to count free bullets of enemy i as a fan around angle (count 8: a ring), speed in px/s. */
    private static void volley(int i, int count, int angle, int speed) {
        byte[] states = bulletStates[i];
        for (int j = 0, k = 0; j < states.length && k < count; j++) {
            if (states[j] == 0) {
                // Fan offsets are 20 degrees apart around the aim: count 3 gives -20, 0, +20; 8 or
                // more gives a ring from 0 in 45-degree steps, aim ignored. Fewer go out while
                // slots are busy.
                int a = (count >= 8 ? k * 45 : angle + (k * 2 - count + 1) * 10 + 360) % 360;
                states[j] = 1;
                bulletX[i][j] = enemyX[i];
                bulletY[i][j] = enemyY[i];
                bulletVX[i][j] = velocity(a, speed, true);
                bulletVY[i][j] = velocity(a, speed, false);
                k++;
            }
        }
    }

    /** Trigger t of a waking enemy shows message 96+t. */
    public static void alertEnemy(int index) {
        message(96 + enemyTrigger[index]);
    }

    /** Path -1: stays (turrets and hovering types), -2: flies straight down, else follows its waypoints. */
    public static void activateEnemy(int index) {
        // The first volley comes about 600 to 1500 ms after waking.
        fireTimer[index] = 600 + GameController.randomRange(0, 900);
        if (enemyPath[index] >= 0) {
            enemyWaypoint[index] = -1;
            enemyState[index] = 4;
        } else if (enemyPath[index] == -2) {
            enemyVelX[index] = 0;
            // 51200 is a unit vector in this scale, pointing straight down.
            enemyVelY[index] = 51200;
            enemyState[index] = 8;
        } else {
            enemyState[index] = 6;
        }
    }

    /** The enemy is in the gun's line: alive, in view, above the player and within 20 px of its column. */
    public static boolean inGunLine(int index) {
        int x = enemyX[index] >> 16;
        int y = enemyY[index] >> 16;
        return enemyState[index] > 2 && enemyState[index] != 5 && Math.abs(x - (playerX >> 16)) < 20 && y < playerY >> 16
                && onScreen(toScreen(x, false), toScreen(y, true), 0);
    }

    /** Silent: the enemy just leaves (with its bullets); otherwise it explodes. Scored: the kill counts and fills the special meter. */
    public static void removeEnemy(int index, boolean silent, boolean scored) {
        if (silent) {
            enemyState[index] = 0;
            if (bulletStates[index] != null) {
                // A fresh array frees every bullet at once.
                bulletStates[index] = new byte[bulletStates[index].length];
            }
        } else {
            enemyState[index] = 5;
            enemyFrame[index] = 0;
            enemyTimer[index] = 0;
            // An exploding enemy is no longer drawn toward the vortex.
            enemyFlags[index] &= ~FLAG_CHASING;
        }
        if (scored) {
            byte type = enemyType[index];
            GameController.addScore(type, 1);
            if (type >= 28) {
                // The explosion time in updateBoss counts up from 0.
                enemyCooldown[index] = 0;
                itemCollected[bossItem] = true;
                // Stops the gun (updateWeapon) and the bolt drawing; every boss shot goes, the
                // vortex stays.
                cutsceneMode = 2;
                inCutscene = true;
                for (int s = 1; s < 32; s++) {
                    shotActive[s] = 0;
                }
            } else if (special < 5) {
                special++;
                if (special == 5 && !specialTold) {
                    specialTold = true;
                    message(91);
                }
            }
        }
    }

    /** Puts count vortex particles at world px (x, y); they spiral into the vortex. */
    public static void spawnDebris(int x, int y, byte kind, int count, byte size) {
        for (int k = 0; k < count; k++) {
            // Scattered within size px of (x, y) and pointed at the vortex centre.
            particles.add(x + GameController.randomRange(-size, size), y + GameController.randomRange(-size, size), shotX[0] >> 16, (shotY[0] >> 16) - 37);
        }
    }

    /** Creates an item in slot nextItem; type 5 is a boss's hit box (w, h half sizes in px). */
    public static void spawnItem(byte type, int x, int y, int w, int h, byte[] contents, int a, int b) {
        // Slots past the level's items; readActors leaves room for one.
        int i = nextItem++;
        itemType[i] = type;
        itemX[i] = x;
        itemY[i] = y;
        itemW[i] = w;
        itemH[i] = h;
        itemContents[i] = contents;
        itemActive[i] = itemVisible[i] = true;
        if (type == 5) {
            bossItem = (byte) i;
        }
    }

    /** A prop in slot spawnCounter of the reserved ones: a platform of parts that sweeps x from centreX-range to centreX+range px at speed px/s (leftFirst 1: leftwards first). */
    public static void spawnProp(byte type, int x, int y, byte leftFirst, int centreX, int range, byte frame, byte unused, int speed, byte parts) {
        int i = spawnBase + spawnCounter++;
        propType[i] = type;
        propX[i] = x;
        propY[i] = y;
        propFrame[i] = frame;
        propLength[i] = parts;
        propMinX[i] = centreX - range;
        propMaxX[i] = centreX + range;
        // A negative speed starts the sweep leftward.
        propSpeed[i] = leftFirst == 1 ? -speed : speed;
        // propCount grows to cover the new slot, so updates and strike tests reach it.
        if (i >= propCount) {
            propCount = i + 1;
        }
    }

    /** Makes room for n more props after the current ones. */
    public static void prepareSpawns(int n) {
        // New slots start after the current props; their zeroed entries count as visible.
        spawnBase = propCount;
        int size = propCount + n;
        propHidden = grow(propHidden, size);
        propType = grow(propType, size);
        propFrame = grow(propFrame, size);
        propLength = grow(propLength, size);
        propX = grow(propX, size);
        propY = grow(propY, size);
        propOffset = grow(propOffset, size);
        propTimer = grow(propTimer, size);
        propSpeed = grow(propSpeed, size);
        propMinX = grow(propMinX, size);
        propMaxX = grow(propMaxX, size);
    }

    private static byte[] grow(byte[] a, int size) {
        byte[] b = new byte[size];
        // Copies the first propCount entries and runs before propCount grows; with no props the
        // old array is not read and may be null.
        if (propCount > 0) {
            System.arraycopy(a, 0, b, 0, propCount);
        }
        return b;
    }

    private static int[] grow(int[] a, int size) {
        int[] b = new int[size];
        if (propCount > 0) {
            System.arraycopy(a, 0, b, 0, propCount);
        }
        return b;
    }

    /** Boxes open when touched and give their weapon or vehicle; type 2 charges the power bar, type 3 counts as found. */
    private static void updateItems(int elapsed, int px, int py) {
        for (int i = 0; i < itemCount; i++) {
            // Hit boxes (type 5) are not pick-ups.
            if (!itemActive[i] || itemType[i] > 3) {
                continue;
            }
            // The ship collects within 16 px each way.
            boolean touch = Math.abs((itemX[i] >> 16) - px) < 16 && Math.abs((itemY[i] >> 16) - py) < 16;
            itemTimer[i] += elapsed;
            if (itemCollected[i]) {
                // A collected item steps a frame every 100 ms and is gone after frame 8.
                if (itemTimer[i] > 100) {
                    itemTimer[i] = 0;
                    itemFrame[i]++;
                    if (itemFrame[i] > 8) {
                        itemActive[i] = false;
                    }
                }
            } else if (itemType[i] >= 2) {
                if (touch) {
                    itemCollected[i] = true;
                    itemFrame[i] = 1;
                    itemTimer[i] = 0;
                    GameController.addScore((byte) 32, 1);
                    if (itemType[i] == 3) {
                        foundCount++;
                        // Message 99 when the last goal item is found.
                        if (foundCount == goalCount) {
                            message(99);
                        }
                    } else if (++powerCharge > powerLevel + 3 && powerLevel < 5) {
                        powerLevel++;
                        powerCharge = 0;
                        helperBlink = 1000;
                        helperSpin = 1500;
                        helperRing = 1;
                        message(90);
                    }
                }
            } else if (itemFrame[i] == 0 ? touch : itemTimer[i] > 70) {
                itemTimer[i] = 0;
                if (++itemFrame[i] > 11) {
                    byte content = itemContents[i][0];
                    itemCollected[i] = true;
                    // Inactive at once, so a box skips the blink-out branch.
                    itemActive[i] = false;
                    GameController.addScore((byte) 32, 1);
                    if (itemType[i] == 0) {
                        weapon = content;
                        // Switching weapon frees every bolt of the old one.
                        for (int r = 0; r < 32; r++) {
                            boltActive[r] = 0;
                        }
                        message(80 + content);
                    } else {
                        vehicle = content;
                        message(85 + content);
                    }
                }
            }
        }
    }

    private static void message(int id) {
        GameController.pushMessage(id, null);
        GameController.layoutMessageBox();
    }

    /** Ramps unfold, wheels turn, platforms sweep, flame jets burn, floating things bob. */
    private static void updateProps(int elapsed, int px, int py) {
        for (int i = 0; i < propCount; i++) {
            if (propHidden[i] != 0) {
                continue;
            }
            propTimer[i] += elapsed;
            byte type = propType[i];
            // Ramps step every 250 ms, flame jets every 90, the rest every 150.
            boolean tick = propTimer[i] > (type == 0 ? 250 : type == 4 ? 90 : 150);
            if (tick) {
                propTimer[i] = 0;
            }
            // A ramp unfolds only while within half a view of the camera centre, up to its last
            // segment.
            if (type == 0 && tick && propFrame[i] < propLength[i] - 1 && Math.abs((propY[i] >> 16) - camera[1]) <= viewHeight >> 1) {
                propFrame[i]++;
            } else if (type == 1 && tick) {
                propFrame[i] = (byte) ((propFrame[i] + 1) % 4);
            } else if (type == 8 && tick) {
                propFrame[i] = (byte) ((propFrame[i] + 1) % 10);
            } else if (type == 2 && propSpeed[i] != 0) {
                // About speed px per second in 16.16 (65 ≈ 65536/1000).
                propX[i] += propSpeed[i] * elapsed * 65;
                // The sweep turns only when past a bound and still moving outward, so it cannot
                // flip back and forth.
                if (propX[i] >> 16 < propMinX[i] && propSpeed[i] < 0 || propX[i] >> 16 > propMaxX[i] && propSpeed[i] > 0) {
                    propSpeed[i] = -propSpeed[i];
                }
            } else if (type == 4) {
                if (tick) {
                    propFrame[i] = (byte) ((propFrame[i] + 1) % 24);
                }
                // Reach is 0 or less for frames 0..3 and 110 px at frame 23.
                int reach = ((propFrame[i] >> 1) - 1) * 11;
                // Jets left of the centre (x 120) blow right, the others left.
                int dx = (propX[i] >> 16) < 120 ? px - (propX[i] >> 16) : (propX[i] >> 16) - px;
                // Hurts within 10 px of the jet's y.
                if (reach > 0 && dx > -10 && dx < reach && Math.abs((propY[i] >> 16) - py) < 10) {
                    hurt();
                }
            }
        }
    }

    /** The helper follows the player (walking, with the direction frames), dives below the water line (state 6). */
    private static void updateHelper(int elapsed, int px, int py, boolean tick) {
        if (helperState == 9) {
            return;
        }
        // The helper's spot is 30 px left of and 20 px below the ship.
        int dx = px - 30 - helperX;
        int dy = py + 20 - helperY;
        // 90 px/s plus 1 px, so it moves even in a 0-ms frame; min() never lets it pass the spot.
        int step = elapsed * 90 / 1000 + 1;
        helperState = 0;
        // Within 4 px on both axes it stands (state 0).
        if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
            helperX += dx > 0 ? Math.min(step, dx) : -Math.min(step, -dx);
            helperY += dy > 0 ? Math.min(step, dy) : -Math.min(step, -dy);
            // Mostly horizontal moves pick 6 or 0; vertical ones up 2, down 0.
            helperDirection = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 6 : 0) : (dy < 0 ? 2 : 0));
            helperState = 1;
        }
        // World y grows downward: below the surface the helper swims.
        if (helperY << 16 > waterLevel) {
            helperState = 6;
        }
        if (tick) {
            helperFrame = (byte) ((helperFrame + 1) % 4);
            if (helperRing > 0) {
                // A started ring grows 2 per tick and stops after 20.
                helperRing = (byte) (helperRing < 20 ? helperRing + 2 : 0);
            }
        }
        // The spin ends at 0, the blink at -1 (off).
        helperSpin = helperSpin > elapsed ? helperSpin - elapsed : 0;
        helperBlink = helperBlink > elapsed ? helperBlink - elapsed : -1;
    }

    /** Squads wake in view; the leader walks (left and right turn at the edges), members follow in file. */
    private static void updateSquads(int elapsed) {
        for (int i = 0; i < squadCount; i++) {
            // A squad lives while its leader or any member does.
            boolean alive = squadState[i] != 0;
            for (int k = 0; k < squadAlive[i].length; k++) {
                alive |= squadAlive[i][k] != 0;
            }
            if (!alive) {
                squadState[i] = 4;
                // A timer of -1 keeps it waiting for good, since waking needs 0.
                squadTimer[i] = -1;
            }
            if (squadState[i] == 4) {
                // Wakes when its leader comes within 30 px of the view.
                if (squadTimer[i] == 0 && onScreen(0, toScreen(squadY[i], true), 30)) {
                    squadState[i] = 1;
                }
                continue;
            }
            squadTimer[i] += elapsed;
            if (squadTimer[i] > 150) {
                // Every 150 ms the walk frame steps and a living leader moves 5 px.
                squadTimer[i] = 1;
                squadFrame[i] = (byte) ((squadFrame[i] + 1) % 4);
                if (squadState[i] != 0) {
                    // Direction 2 moves up; 4 and 6 turn at x 20 and 220.
                    squadX[i] += squadDir[i] == 4 ? -5 : squadDir[i] == 6 ? 5 : 0;
                    squadY[i] -= squadDir[i] == 2 ? 5 : 0;
                    if (squadX[i] < 20 || squadX[i] > 220) {
                        squadDir[i] = (byte) (squadX[i] < 20 ? 6 : 4);
                    }
                }
            }
            // Each member follows the one in front, the first follows the leader's position even
            // when the leader is gone.
            int lx = squadX[i] << 16;
            int ly = squadY[i] << 16;
            for (int k = 0; k < squadAlive[i].length; k++) {
                int dx = lx - squadMemberX[i][k];
                int dy = ly - squadMemberY[i][k];
                // Members close in only while more than 12 px away (x plus y).
                if (Math.abs(dx) + Math.abs(dy) > 12 << 16) {
                    // 1/256 of the gap per ms: a 40-px gap over 30 ms closes about 4.7 px.
                    squadMemberX[i][k] += (dx >> 4) * elapsed / 16;
                    squadMemberY[i][k] += (dy >> 4) * elapsed / 16;
                }
                lx = squadMemberX[i][k];
                ly = squadMemberY[i][k];
            }
        }
    }
}
