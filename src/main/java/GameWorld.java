import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Compile-verified member skeleton: exactly the members GameController uses.
 * Types are the recommended ones (see gameworld.md for alternatives).
 */
public class GameWorld extends DisplayItem {

    // ---- Session / game state
    public static byte levelIndex; // current level: -1 = none (event 18), 0..12 = playable levels (0 = tutorial, no score slot), 13 = end
    public static byte gameState; // game state machine. GameController uses 0 = playing, 1 = message box open (layoutMessageBox), 2 = le
    public static boolean levelCleared; // level objective done: read by advanceMessage (next gameState = 2 instead of 0) and by the pause hand
    public static byte difficulty; // 0 = not chosen yet (events 14/15 then open the difficulty menu 9), 1 or 2 = chosen via event 9 or 10
    public static byte savedProgress; // byte saved as byte 5 of "the save record". It is 0 on a new game or reset and loaded from the save a
    public static int stateTimer; // general state timer in ms: set to 1000 by advanceMessage (timing of the exit transition or resume); 
    public static boolean hudDirty; // request to redraw the HUD bars: paintHud draws them only when it is true, then clears it; layoutMess
    public static int inputFlags; // bitmask of held keys: 0 = nothing held (paintUnits then sets playerAnim = 0); layoutMessageBox clear
    public static byte stage; // sub-stage of the current level: 3 = squad off-screen resets squadState[0] (paintBoss); 0 or 3 = the 
    public static byte tutorialStep; // tutorial arrow target (paintCursorSprite): 1 gun, 2 helper, 4 below helper (up arrow 445), 5 weapon 
    public static int countdown; // countdown in ms: paintTimer draws min(countdown/1000, 2)+1 copies of frame 265 at mid-view (a get-re
    public static byte cutsceneMode; // 1 = paintUnits draws no player; != 0 = paintCursor draws nothing (no bolts/flash)
    public static boolean inCutscene; // suppresses the target-lock flag (`warning`) in updateEntities
    public static boolean dying; // player dying: suppresses the target lock
    public static int respawnTimer; // respawn delay in ms: the target lock works only when it is 0
    public static boolean warning; // target-lock flag, computed by updateEntities: something shootable (hitsPlayer() true, a vulnerable b
    public static int warningTime; // 0..500 ms lock ramp: += elapsed while locked (capped near 500), -= elapsed otherwise; beam width = 4
    public static boolean flashing; // player flash effect active: paintCursor draws a white disc instead of bolts
    public static int flashSize; // radius of the flash disc in 8-bit fixed point (`flashSize>>8` px)

    // ---- Geometry, camera, tile map
    public static int viewHeight; // height in px of the playfield (the world view); the HUD starts at y = viewHeight. Used as the clip (
    public static int hudHeight; // height in px of the HUD strip below the view; viewHeight+hudHeight = full game screen (paintSky clip
    public static int mapColumns; // map width in 30-px tiles (8 = 240/30 is implied by tileBuffer's 8-column layout); bosses start at x 
    public static int mapRows; // rows in the tileBuffer ring: written first by buildMap via writeTiles(mapRows); enemy tile-Y is take
    public static int viewColumns; // view width in tiles (viewColumns*30 = the 240-px right edge): onScreen(0|viewColumns*30, y, m) tests
    public static int scrollRow; // written only by buildMap: `-((viewHeight>>1)+30-30)/30` = minus half a view in tile rows; initial ti
    public static int[] camera; // camera[1] = world y (px) of the vertical centre of the view (|camera[1]-y| <= viewHeight/2+margin cu
    public static int[] tileBuffer; // 8-column ring buffer of background cell values (tile frame ids plus a theme offset), filled by write
    public static byte tileTheme; // graphics theme offset selector for writeTiles: 1 adds 29 and 2 adds 66 to cell values outside 95..10

    // ---- Effects / transitions
    public static int transitionRadius; // transition size in px used by paintSky: bar width of the closing grid (gameState 2, fully closed at 
    public static int[] holeX; // SCREEN x (px, no toScreen) of black circle i in paintSky; [0] is always drawn with radius transition
    public static int[] holeY; // SCREEN y of black circle i (as holeX)
    public static int lavaHeight; // height of the rising lava above the view bottom, 16.16 fixed point (>>16 px); > 0 enables paintComba
    public static byte lavaFrame; // lava surface animation frame (sprite 386+lavaFrame)
    public static int waterLevel; // water surface, compared directly with the 16.16 propY (`propY > waterLevel-5`), so it must be 16.16 
    public static Particles particles; // vortex particle system (see section 2); must be non-null whenever shot 0 is an active kind-2 shot

    // ---- Player and HUD
    public static int playerX; // player world x, 16.16 fixed point
    public static int playerY; // player world y, 16.16 fixed point
    public static int playerTileX; // player tile column (for isBlocked: shadow drawn only if the tile below is free)
    public static int playerTileY; // player tile row (isBlocked(playerTileX, playerTileY+1, 1))
    public static byte playerAnim; // movement animation in keypad-direction convention: 0 none -> scrollSprites[playerFrame] or 133, 2 up
    public static byte playerFrame; // player animation frame: index into scrollSprites, 0/1 choice for banking sprites; %4 and %3 make the
    public static byte playerPose; // 2 = idle pose (sprite 133 when no key is held)
    public static byte playerRing; // radius growth of the ring effect around the ship (circles 40+r, r += 2)
    public static byte playerRingColor; // 0 = white ring, otherwise light blue
    public static boolean playerBlinking; // invulnerability blink: the ship is skipped on even blinkCounter
    public static int blinkCounter; // blink phase counter (blinkCounter % 2)
    public static int orbTimer; // > 0: an orb circles the ship with a 750 ms period; angle = ((750+orbTimer)<<16)/750*280>>16 % 360
    public static boolean orbGold; // orb colour: gold (true) or blue, blue being 1 px bigger
    public static int gunX; // gun/muzzle world x in PLAIN px (toScreen(gunX,false), no >>16): origin of beams, sparks and lightnin
    public static int gunY; // gun/muzzle world y in plain px
    public static byte energy; // energy bar segments (bar = barLength/10*energy)
    public static byte special; // special-weapon meter segments (5 = full bar)
    public static byte lives; // number of life icons (frame 266)
    public static byte vehicle; // current vehicle id: index into vehicleSprites (HUD left icon)
    public static byte weapon; // current weapon id: index into weaponSprites (HUD right icon). 1 and 4 make particular bosses lockabl
    public static byte powerLevel; // weapon power level: beam width factor (powerLevel+1), muzzle sprite tier (<2, <4, else), helper bar 
    public static byte powerCharge; // charge shown under the helper: fill width = powerCharge*2 px
    public static int[] scorePopups; // rolling score odometer, one entry per digit ([0] = rightmost): value = digit*1000 + roll phase 0..99
    public static int goalCount; // target count shown at the top right ("found / goal")
    public static int foundCount; // achieved count shown left of goalCount (0 is drawn as "0")

    // ---- Helper (companion)
    public static byte helperState; // helper/companion state: 9 hidden; 6 special animation (147+frame%3) that also reveals underwater typ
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
    public static byte[] enemyType; // enemy kind: 0..27 regular (sprite table in paintTargets; 2/4/5/10 turrets; 5-8 ping-pong animation; 
    public static byte[] enemyState; // 0 inactive/dead, 1 dormant until in view (then activateEnemy), 2 wreck (only its bullets live on), 3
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
    public static byte[] enemyWeapon; // enemy weapon type: index into bulletCounts; -1 = unarmed (no updateShots/bullet drawing)
    public static byte[] enemyFrame; // animation frame (also explosion frame 0..41); read into `byte` locals, so it must be byte[]
    public static byte[] enemyFrameStep; // frame increment per animation tick (0, 1 or -1; ping-pong types flip it)
    public static byte[] enemyTrigger; // trigger id or -1: when != -1, alertEnemy(i) is called once as the enemy nears the view (90 px margin
    public static boolean[] enemyAlerted; // true once alertEnemy(i) has been called
    public static int[] enemyCooldown; // ms timer shared by the timed flags and the boss phases (compared with bossTimings[enemyPhase])
    public static int[] enemyTimer; // ms accumulator for frame animation (tick = unitDelays[type] or 100 ms; 120 ms while exploding)
    public static int[] enemyBob; // hover oscillator 0..1000 ms (states 6 and types 7/12/31 draw a cosine offset) or turret sweep timer 
    public static byte[] enemyBobDir; // +1/-1 direction of the bob or turret sweep
    public static byte[] enemyTurret; // turret frame 0..2 (sprite 206+turret)
    public static short[] hitPoints; // hit points; bosses show maxHitPoints shield icons (441/442), others a bar; the vortex removes 7 per 
    public static short[] maxHitPoints; // initial hit points (for the bar/icons); set from hitPoints[0] for bosses
    public static int[][] waypointX; // per-enemy waypoint x in PLAIN world px (compared with enemyX>>16)
    public static int[][] waypointY; // per-enemy waypoint y in plain px; for relative paths it is rewritten as camera[1]-90+pathOffsets*180
    public static boolean[] pathRelative; // per path: waypoints are relative to the camera (the path loops and y is recomputed)
    public static byte[][] pathOffsets; // per path and waypoint vertical position in percent (0..100) of a 180-px band around camera[1]
    public static short[] bossTimings; // boss phase durations in ms (level data *100, or constants 6000/1000/750)
    public static short[] bossParams; // boss parameters from level data (speeds/intervals: *100, *10 or raw)
    public static byte bossItem; // item slot of the boss's attached item (= nextItem just before spawnSprite); tested as itemCollected[
    public static byte nextItem; // next free item slot; spawnSprite must create its item at this index
    public static int spawnCounter; // fill index reset to 0 after prepareSpawns(2), before the two spawnObject calls (boss 30)
    public static byte[] bulletCounts; // bullet slots per enemy weapon type; must be byte[] (read into a `byte` local)
    public static byte[][] bulletStates; // per-enemy bullet states: 1 = flying (sprite 309), 4 = absorbed by the vortex; a row may be null only
    public static int[][] bulletX; // per-enemy bullet x, 16.16 fixed point (must be int[][]: read into an `int[]` local)
    public static int[][] bulletY; // per-enemy bullet y, 16.16

    // ---- Special shots (32 slots)
    public static byte[] shotActive; // 1 = shot slot active
    public static byte[] shotKind; // 0 comet dot with trail, 1 sprite 330+frame, 2 vortex/black hole (slot 0 only; paintBossMarker), 3 ch
    public static int[] shotX; // shot world x, 16.16 (the vortex centre is 37.5 px above shotY[0])
    public static int[] shotY; // shot world y, 16.16
    public static int[] shotPrevX; // previous x (kind-0 trail), 16.16
    public static int[] shotPrevY; // previous y, 16.16
    public static byte[] shotFrame; // shot animation frame
    public static int[] shotGrow; // vortex: while > 0, disc size = (500-shotGrow)*75/500 px
    public static int[] shotLife; // vortex life in ms, apparently counting down through 0 to negative values: size = -shotLife*75/500 wh

    // ---- Player projectiles (32 slots)
    public static byte[] boltActive; // 1 = player projectile slot active
    public static byte[] boltKind; // 0 bullet (line + red dot), 1 beam segment, 2 sprite bonusSprites[boltFrame], 3 lightning, 4 flame 31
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
    public static byte[] itemFrame; // item animation/state: 0 = content icon, 1-2/10-11 and 4-8 = paintRow opening stages, %6 = box animat
    public static int[] itemX; // item world x, 16.16
    public static int[] itemY; // item world y, 16.16
    public static byte[] itemType; // 0 weapon box (285+step, content weaponSprites[c]), 1 vehicle box (279+step, vehicleSprites[c]), 2 sp
    public static byte[][] itemContents; // per-item payload byte[]; [0] = weapon/vehicle id (spawnSprite passes `new byte[]{}`)

    // ---- Props
    public static int propCount; // number of level props
    public static byte[] propHidden; // 0 = visible, 1 = hidden
    public static byte[] propType; // 0 slope/ramp (396-401), 1 animated 391+frame, 2 segmented platform (402-406, propLength parts), 4 fl
    public static int[] propX; // prop world x, 16.16
    public static int[] propY; // prop world y, 16.16
    public static byte[] propFrame; // prop animation frame/state (slope progress, flame count, sprite offset)
    public static byte[] propLength; // number of segments (types 0 and 2)
    public static int[] propOffset; // slope slant parameter (per-mille style, may be negative)

    // ---- Squads
    public static int squadCount; // number of squads (walking groups with members)
    public static byte[] squadState; // 0 = leader not drawn, 4 = squad skipped entirely, other = drawn; paintBoss sets squadState[0] = 0 on
    public static int[] squadX; // squad leader world x in PLAIN px
    public static int[] squadY; // squad leader world y in plain px
    public static byte[] squadDir; // keypad direction 2 up (167+), 4 left (171+), 6 right (163+)
    public static byte[] squadFrame; // walk frame (body = base+frame, overlay = base+frame%2)
    public static byte[] squadColor; // overlay colour variant (+6 sprites per colour)
    public static byte[][] squadAlive; // member alive flag (!= 0 = drawn with sprite 308)
    public static int[][] squadMemberX; // member world x, 16.16
    public static int[][] squadMemberY; // member world y, 16.16

    // ---- enemyFlags bits
    public static final byte FLAG_BOSS = 1; // set on boss slot 0 by applyLevelData (`enemyFlags[0] |= FLAG_BOSS`); never tested by GameC
    public static final byte FLAG_BLINKING = 2; // timed hit-flash flag: while set, `enemyCooldown[i] -= elapsed`; cleared when the cooldown 
    public static final byte FLAG_SHIELDED = 4; // timed shield flag: same countdown-then-clear logic on enemyCooldown
    public static final byte FLAG_SLOWED = 8; // timed slow-down flag: on expiry `enemySpeed[i] = enemyBaseSpeed[i]`
    public static final byte FLAG_EXPLODED = 16; // explosion already shown once: state-5 animation ends in state 2 the first time and state 0
    public static final byte FLAG_HALTED = 32; // timed stun/freeze: while set, the enemy does not animate, steer or move
    public static final byte FLAG_CHASING = 64; // being pulled into the vortex (shot slot 0, kind 2): speed grows up to 200, 7 damage per ti

    // ---- Part 1: the level's frame (map, camera, player, screen, messages, flow)
    private static int mapLength; // rows of the level map (= tileMap.length); world row 0 is the top, the level starts at the bottom
    private static int scrollSpeed; // px per second the view moves up
    private static int cameraFine; // camera[1] in 1/1000 px
    private static int[] triggers; // messages of the level: world row, string id, tutorial step; bottom first
    private static int nextTrigger;
    private static int held; // inputFlags bits of the keys held
    private static int tapped; // bits pressed since the last frame; 32 = left soft key
    private static boolean skipFrame;
    private static int blinkTime;
    private static boolean lost;
    private static boolean exitPosted;
    private static int hudShown;

    public static void suspend() {
        held = 0;
        tapped = 0;
        inputFlags = 0;
    }

    public static void resetTimers() {
        skipFrame = true;
        held = 0;
    }

    /** After a level that is over (24, 25, 26) the map goes; after 13 it stays for Continue. */
    public static void releaseLevel() {
        if (!GameController.instance.hasSave) {
            tileBuffer = null;
            triggers = null;
            GameController.tileMap = null;
            GameController.tileRows = null;
        }
    }

    /** Reads the map part of level data 52+level (format in tools/data/levels/00-map.txt), builds the map, then the actors. */
    public static void initLevel(byte level) {
        int id = GameController.glyphIds[level];
        GameResources.loadOne(id);
        byte[] data = (byte[]) GameResources.getObject(id);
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
        scorePopups = new int[6];
        tileTheme = GameController.levelTiers[level];
        int p = 0;
        scrollSpeed = data[p++];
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
            triggers[i] = data[p] << 8 | data[p + 1] & 255;
            triggers[i + 1] = data[p + 2];
            triggers[i + 2] = data[p + 3];
            p += 4;
        }
        nextTrigger = 0;
        GameController.tileMap = new byte[mapLength];
        GameController.buildMap();
        camera[0] = 120;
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
        playerY = mapLength * 30 - 40 << 16;
        playerAnim = 0;
        playerPose = 2;
        playerRing = 0;
        playerBlinking = false;
        dying = false;
        respawnTimer = 0;
        energy = 10;
        special = 0;
        lives = (byte) (difficulty == 2 ? 2 : 3);
        weapon = 0;
        vehicle = 0;
        inputFlags = 0;
        readActors(data, p);
    }

    public static int toScreen(int coord, boolean vertical) {
        return vertical ? coord - camera[1] + (viewHeight >> 1) : coord - camera[0] + 120;
    }

    public static boolean onScreen(int x, int y, int margin) {
        return x >= -margin && x <= viewColumns * 30 + margin && y >= -margin && y <= viewHeight + margin;
    }

    /** Cells 95..101 (rock, walls, water) block every class but 0; beside the map is blocked; rows not in the ring are free. */
    public static boolean isBlocked(int tileX, int tileY, byte pathClass) {
        if (tileX < 0 || tileX >= mapColumns) {
            return true;
        }
        if (tileY < GameController.tilesLeft || tileY >= GameController.tilesLeft + mapRows) {
            return false;
        }
        return pathClass != 0 && tileBuffer[ringRow(tileY) * 8 + tileX] >= 95;
    }

    /** The tileBuffer row that holds world row r: buildMap puts the map's last mapRows rows in rows 0..mapRows-1. */
    private static int ringRow(int r) {
        return ((r - mapLength) % mapRows + mapRows) % mapRows;
    }

    // ---- instance API used by GameController
    public GameWorld() { }

    public void start(byte level) {
        gameState = 0;
        countdown = 3000;
        stateTimer = 0;
        exitPosted = false;
        hudDirty = true;
    }

    /** Continue after 13 or a pause: the "paused" message, then a new countdown. */
    public void resume() {
        hudDirty = true;
        if (gameState == 0) {
            countdown = 3000;
            GameController.pushMessage(59, null);
            GameController.layoutMessageBox();
        }
    }

    // ---- DisplayItem hooks
    public void onAdvance(int advanceMs) {
        int ms = skipFrame ? 0 : advanceMs;
        skipFrame = false;
        int keys = tapped;
        tapped = 0;
        stateTimer += gameState == 2 || gameState == 4 ? -ms : ms;
        switch (gameState) {
            case 0:
                play(ms, keys);
                break;
            case 1:
                if ((keys & 48) != 0) {
                    GameController.advanceMessage();
                    if (gameState == 2) {
                        finishLevel();
                    }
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
                // the grid of paintSky closes (30 px = black), then the level is left once
                transitionRadius = stateTimer < 0 ? 30 : 30 - stateTimer * 30 / 1000;
                if (stateTimer < -300 && !exitPosted) {
                    exitPosted = true;
                    DemoController.postMessage(24, this);
                }
                break;
            case 4:
                // a black hole grows from the lost ship over the screen
                transitionRadius = (1000 - stateTimer) * 400 / 1000;
                if (stateTimer < 0) {
                    gameState = 5;
                    DemoController.postMessage(LevelSelectScreen.levelKinds[levelIndex] == 2 ? 26 : 25, this);
                }
                break;
            default:
                break;
        }
        int hud = energy + (special << 4) + (lives << 8) + (weapon << 12) + (vehicle << 16);
        if (hud != hudShown) {
            hudShown = hud;
            hudDirty = true;
        }
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
    }

    private void play(int ms, int keys) {
        if (lost) {
            gameState = 4;
            stateTimer = 1000;
            holeX[0] = toScreen(playerX >> 16, false);
            holeY[0] = toScreen(playerY >> 16, true);
            return;
        }
        int top = (camera[1] - (viewHeight >> 1)) / 30;
        boolean open = false;
        while (nextTrigger < triggers.length && triggers[nextTrigger] >= top) {
            GameController.pushMessage(triggers[nextTrigger + 1], null);
            tutorialStep = (byte) triggers[nextTrigger + 2];
            nextTrigger += 3;
            open = true;
        }
        if (open) {
            GameController.layoutMessageBox();
            return;
        }
        if (countdown > 0) {
            countdown -= ms;
            return;
        }
        playerPose = 0;
        inputFlags = held | keys & 31;
        int old = camera[1];
        cameraFine -= scrollSpeed * ms;
        if (cameraFine < (viewHeight >> 1) * 1000) {
            cameraFine = (viewHeight >> 1) * 1000;
            playerPose = 2;
        }
        camera[1] = cameraFine / 1000;
        playerY -= old - camera[1] << 16;
        // one band more as soon as the row above the view is not in the ring
        while (GameController.tilesLeft > 0 && GameController.tilesLeft >= top) {
            GameController.tileOffset = ringRow(GameController.tilesLeft - 2);
            GameController.writeTiles(2);
        }
        movePlayer(ms);
        updateActors(ms);
        if (!levelCleared && playerPose == 2 && LevelSelectScreen.levelKinds[levelIndex] != 2) {
            clearLevel();
        }
    }

    private static void movePlayer(int ms) {
        if (dying) {
            respawnTimer -= ms;
            playerRing = (byte) ((1500 - respawnTimer) / 25);
            if (respawnTimer <= 0) {
                respawnTimer = 0;
                dying = false;
                playerRing = 0;
                if (lives == 0) {
                    lost = true;
                    GameController.pushMessage(60, null);
                } else {
                    energy = 10;
                    playerX = 120 << 16;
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
            blinkCounter = blinkTime / 100;
            playerBlinking = blinkTime > 0;
        }
        int step = (90 + 15 * vehicle << 16) / 1000 * ms;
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
        playerX = Math.max(12 << 16, Math.min(228 << 16, playerX));
        playerY = Math.max(top + 24 << 16, Math.min(top + viewHeight - 16 << 16, playerY));
        playerFrame = (byte) (stateTimer / 100 % 4);
        gunX = playerX >> 16;
        gunY = (playerY >> 16) - 12;
        playerTileX = playerX / 30 >> 16;
        playerTileY = playerY / 30 >> 16;
    }

    /** Score of a cleared level: best score (levels 1..12), total and rank, and the next level opens. */
    private static void finishLevel() {
        if (levelIndex > 0) {
            GameController.saveScore(levelIndex);
        }
        GameController.totalScore = Math.min(32767, GameController.totalScore + GameController.scoreAccumulator);
        GameController.playerRank = (byte) Math.min(9, GameController.totalScore / 3000);
        GameController game = GameController.instance;
        if (levelIndex == game.currentLevel && game.currentLevel < 12) {
            game.currentLevel++;
        }
    }

    public void paint(Graphics g) {
        int top = camera[1] - (viewHeight >> 1);
        g.setClip(0, 0, 240, viewHeight);
        for (int r = top / 30; r * 30 < top + viewHeight; r++) {
            for (int c = 0; c < 8; c++) {
                GameResources.drawFrame(c * 30, r * 30 - top, tileBuffer[ringRow(r) * 8 + c], g);
            }
        }
        GameController.paintWater(g, false);
        GameController.paintPickups(g);
        GameController.paintObjects(g, false);
        GameController.paintCombatFx(g);
        GameController.paintBoss(g);
        GameController.paintTargets(g, false);
        GameController.paintPlayerInfo(g);
        GameController.paintUnits(g, false);
        GameController.paintMarkers(g);
        GameController.paintBossMarker(g);
        GameController.paintCursor(g);
        g.setClip(0, 0, 240, viewHeight);
        GameController.paintScore(g);
        if (countdown > 0 && gameState == 0) {
            GameController.paintTimer(g);
        }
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
        GameController.paintCursorSprite(g);
        if (transitionRadius > 0 || gameState == 5) {
            GameController.paintSky(g);
        }
    }

    /** Arrows and 2/4/6/8 move, select and 5 fire; in a message, select, 5 or the left soft key go on, up and down scroll. */
    public void onKeyChar(int keycode, int eventType, char value) {
        int soft = GameCanvas.softKeyIndex(keycode);
        int action = soft >= 0 ? 0 : keycode == Canvas.KEY_NUM2 ? Canvas.UP : keycode == Canvas.KEY_NUM8 ? Canvas.DOWN : keycode == Canvas.KEY_NUM4 ? Canvas.LEFT
                : keycode == Canvas.KEY_NUM6 ? Canvas.RIGHT : keycode == Canvas.KEY_NUM5 ? Canvas.FIRE : DemoController.gameCanvas.getGameAction(keycode);
        int bit = soft == 0 ? 32 : action == Canvas.UP ? 1 : action == Canvas.DOWN ? 2 : action == Canvas.LEFT ? 4 : action == Canvas.RIGHT ? 8 : action == Canvas.FIRE ? 16 : 0;
        if (eventType == GameCanvas.KEY_PRESSED) {
            held |= bit;
            tapped |= bit;
        } else if (eventType == GameCanvas.KEY_RELEASED) {
            held &= ~bit;
        }
    }

    public void onActivate() {
        hudDirty = true;
    }

    // Part 1 services that part 2 calls: a hit on the player, and the end of a cleared level.
    /** A hit: energy down and a blink (no hit while blinking); at 0 energy a life is lost and the ship respawns. */
    public static void damagePlayer(int amount) {
        if (dying || playerBlinking || levelCleared || gameState != 0) {
            return;
        }
        energy -= amount;
        playerBlinking = true;
        if (energy > 0) {
            blinkTime = 1000;
            return;
        }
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
        if (LevelSelectScreen.levelKinds[levelIndex] == 2) {
            GameController.pushMessage(58, null);
        }
        GameController.pushMessage(55, null);
        GameController.layoutMessageBox();
    }

    // ==== Part 2: actors (enemies, bosses, weapons, items, props, helper, squads) ====
    // Hooks part 1 calls: readActors (from initLevel), updateActors (every play frame).
    public static void readActors(byte[] data, int offset) { }
    public static void updateActors(int elapsed) { }
    public static void updateBoss(int elapsed, int index) { }
    public static void updateShots(int elapsed, int index) { }
    public static void alertEnemy(int index) { }
    public static void activateEnemy(int index) { }
    public static boolean hitsPlayer(int index) { return false; }
    public static void removeEnemy(int index, boolean silent, boolean scored) { }
    public static void spawnDebris(int x, int y, byte kind, int count, byte size) { }
    public static void spawnSprite(byte type, int x, int y, int w, int h, byte[] contents, int a, int b) { }
    public static void spawnObject(byte type, int x, int y, byte a, int b, int c, byte d, byte e, int f, byte g) { }
    public static void prepareSpawns(int n) { }
    // ==== end of part 2 ====
}
