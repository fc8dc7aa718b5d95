/*
 * Runs one level of a tile-based puzzle game on a canvas. The level's tile map is loaded and
 * scanned, and the objects, pressure plates, items, bonuses and hazards found in it are pulled
 * into parallel byte tables. Each tick then moves the player, a wandering helper and, on some
 * levels, a guard or patroller. Active objects project a field onto the floor: computeObjectMask
 * traces straight lines through a half-resolution collision grid with pathCost, and
 * recomputeHotspots sums those masks into the non-negative cells of tileMap. That field value
 * decides where the player takes damage (value 0), where the helper may appear and roam, and which
 * goal items count as placed. Key presses only set flags, which onTick turns into moves through
 * moveByInput and movePlayer; dialogs are rows of scriptTable shown one line per tick through
 * ScrollMenu screens, and paint layers the scrolled map, the sprites and the HUD.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    /**
     * Adds up delta on level 14 only and flips blink every 120 ms, which makes drawWaypoints flash
     * the waypoint the next dust burst will use.
     */
    private int animTimer;
    public boolean blink;
    /**
     * Counts up to 2000 ms on levels 12 and 14. Reaching 2000 queues the opening dialog and sets
     * phase 1, and the patroller does not move before then.
     */
    private int introTimer;
    public boolean initHandled;
    /**
     * Per-level progress step for checkLevelEvents. Most tests use <= so that a later step can
     * still fire when an earlier one was skipped.
     */
    private byte stage;
    /**
     * Counts how often the helper found no cell to step into; level 7 reacts only to the first
     * time.
     */
    private int pushCount;
    /**
     * The placedCount from before the last countPlaced, kept only so that a change can request a
     * HUD redraw.
     */
    private byte prevPlacedCount;
    /**
     * Asks paint to draw the HUD. drawHud clears it again unless the ready flag is the reason for
     * the draw.
     */
    public boolean needsDraw;
    private Font font;
    private int fontHeight;
    /**
     * Step of the scripted sequences. Value 1 is set by level 10's completion and by the intro
     * timer of levels 12 and 14. Value 2 waits for an outcome, 3 to 8 select ending dialogs on
     * level 14, 100 to 104 step through the closing dialogs, and 105 is final.
     */
    private byte phase;
    /**
     * Two lines of the small font plus 10 pixels. It is subtracted from the screen height to leave
     * the map viewport.
     */
    private int hudHeight;
    /**
     * Index into waypoints for the next level-14 dust burst. It counts down from the last waypoint
     * and wraps back to it after 0.
     */
    private byte houseIndex;
    /**
     * Height in pixels of the map viewport above the HUD. It is static, so the most recently built
     * GameScreen decides the value for all drawing code that reads it.
     */
    public static int height;
    /**
     * 0 means no sparks. spawnSparks sets it to 1, updateSparks adds delta, and it drops back to 0
     * once it passes 1500 ms.
     */
    private int sparkTimer;
    /**
     * Same scheme as sparkTimer for the dust particles. The lifetime is 4000 ms, or 1500 ms on
     * level 14.
     */
    private int dustTimer;
    /**
     * Milliseconds left before the patroller acts again. Only level 12 sets it, to 1000 after each
     * aimed dust burst.
     */
    private int cooldown;
    /**
     * The waypoint the patroller last headed for. While returnMode is set, routePatroller keeps
     * stepping the same way until it stands on this cell.
     */
    private byte lastWaypointCol;
    private byte lastWaypointRow;
    /**
     * Highest field value seen so far under the level-5 guard. Each new maximum throws sparks, and
     * a value of 4 or more ends the level.
     */
    private byte maxTileValue;
    /**
     * On level 12 this is the highest field value under the patroller, and 7 wins. On level 14 it
     * counts dust hits on the patroller, and 6 wins.
     */
    private byte hitCount;
    private boolean levelDone;
    /**
     * Set while the patroller is walking toward lastWaypointCol and lastWaypointRow rather than
     * choosing a new target.
     */
    private boolean returnMode;
    /**
     * String id drawn at the bottom right of the HUD; -666 means no message.
     */
    private int messageId;
    public byte mapCols;
    public byte mapRows;
    /**
     * Number of placed goal items recorded when the level result is shown.
     */
    public byte earnedCount = 0;
    // Key states: 0 left, 1 right, 2 up, 3 down
    public boolean[] keyHandled;
    /**
     * Makes the first patroller update choose a route before advancing any movement.
     */
    private boolean needsInit;
    /**
     * Nine waypoints on a 3 by 3 lattice six cells apart. Row 0 holds the column and row 1 holds
     * the row. They are built for levels 12 and 14 only.
     */
    private byte[][] waypoints;
    /**
     * Set by routePatroller for each waypoint within eight steps of the patroller.
     */
    private boolean[] visited;
    /**
     * When set, the next updateBoard recomputes the mask of every object, not only of those near a
     * changed cell.
     */
    public boolean needsCollisionRebuild;
    /**
     * Set after a wall or door cell changed. updateBoard then recomputes only the masks of objects
     * whose square covers one of the changed cells.
     */
    public boolean needsWorldRefresh;
    private boolean alive;
    /**
     * True from construction until the first HUD draw. It makes paint draw the HUD once even if
     * needsDraw was never set.
     */
    public boolean ready;
    // Key sequence that completes the level at once
    private byte[] cheatCode;
    /**
     * How many keys of cheatCode have been matched in a row.
     */
    private byte cheatIndex;
    /**
     * Period timer for the guard's aimed dust, which fires every 4500 ms.
     */
    private int guardTimer;
    /**
     * Period timer for the patroller's dust bursts: 4500 ms, or 2000 ms on level 14.
     */
    private int patrollerTimer;
    /**
     * 0 means no countdown. While the player stands on field 0 it counts milliseconds toward
     * hazardDelay, and it is not reset when the player leaves.
     */
    public int hazardTimer;
    /**
     * Random damage threshold, drawn from the spawn window each time a countdown starts.
     */
    public int hazardDelay;
    private boolean flashOn = false;
    /**
     * Level 14 only: milliseconds during which further dust hits on the patroller are ignored, 350
     * after each hit.
     */
    private int spawnCooldown;
    private int flashTimer = 0;
    /**
     * Door cell last opened or closed by updateSwitches. Both updateBoard and the dirty rectangle
     * include it while pushPending is set.
     */
    private byte lastPushRow;
    private byte lastPushCol;
    /**
     * Tells updateBoard and recomputeHotspots that lastPushRow and lastPushCol hold a changed door
     * cell.
     */
    private boolean pushPending;
    private byte maxHealth;
    private byte health;
    /**
     * One generator shared by all spawns and particles. It is static and reseeded from the clock
     * by every constructor.
     */
    private static Random rng;
    /**
     * Colour of all current sparks; each spawnSparks call replaces it for the whole burst.
     */
    private int sparkColor;
    /**
     * Scrolling renderer of the tile map. It is static and is replaced by each new GameScreen.
     */
    public static ScrollingMap mapView;
    /**
     * Set when movePlayer moved a block or opened a gate. pushFromRow and pushFromCol then hold
     * the vacated or opened cell, and pendingRow and pendingCol hold the block's new cell or the
     * player's cell.
     */
    private boolean pendingPush;
    public byte pendingRow;
    public byte pendingCol;
    /**
     * Number of leading entries of hotspots that are valid after the last recomputeHotspots.
     */
    public int hotspotCount;
    /**
     * Makes the level-12 and level-14 outcome branch in onTick run only once.
     */
    private boolean outcomeHandled;
    /**
     * 0 when idle. damage sets it to 1, updateHazards adds delta until it passes 350 ms, and the
     * death check runs then. drawStunIcon steps through three icons over that span.
     */
    public int stunTimer;
    /**
     * Sprite per field value. Its length minus one, that is 7, is also the cap applied to every
     * field value and mask entry.
     */
    public static int[] heatSprites;
    /**
     * Indexed by player.direction from 1 to 4 and then by animation frame from 0 to 2.
     */
    public static int[][] playerSprites;
    public static int[][] helperSprites;
    /**
     * Box sprites indexed by an object's facing from 1 to 4.
     */
    public static int[] boxSprites;
    /**
     * These three tables are indexed by facing. Only entries 1 and 3 are filled.
     */
    public static int[] switchBaseSprites;
    public static int[] switchTopSprites;
    public static int[] switchGlowSprites;
    /**
     * Sprites for kind-1 objects, indexed by facing from 1 to 4.
     */
    public static int[] targetSprites;
    /**
     * One column per object. Row 0 is the row, 1 the column, 2 the radius, 3 the facing (0 for
     * none, else 1 right, 2 down, 3 left, 4 up), 4 the active flag, and 5 the kind from 0 to 5.
     */
    public byte[][] objects;
    /**
     * One column per pressure plate. Row 0 and 1 hold the plate cell, 2 and 3 the door it
     * controls, and 4 whether the door is currently open.
     */
    public byte[][] portals;
    /**
     * One column per item. Row 0 is the row, 1 the column, 2 a triggered flag, and 3 the kind: 0
     * to 17 select a script, above 17 marks a goal item, and negative values are level-specific.
     */
    public byte[][] items;
    /**
     * One column per bonus. Row 0 is the row, 1 the column, 2 a used flag, and 3 a dialog index
     * for queueDialog.
     */
    public byte[][] bonuses;
    /**
     * One column per decorative hazard. Row 0 is the row, 1 the column, and 2 a sprite variant
     * from 0 to 4.
     */
    public byte[][] hazards;
    public byte objectCount;
    public byte itemCount;
    public byte bonusCount;
    public byte hazardCount;
    /**
     * Damage window in milliseconds when nothing is carried. updateHazards takes a remainder by
     * its width, so max must stay above min.
     */
    public int spawnBaseMin;
    public int spawnBaseMax;
    /**
     * Damage window while an object is carried. initLevel gives it the same values as the base
     * window.
     */
    public int spawnMin;
    public int spawnMax;
    /**
     * Per-tick spawn threshold for the helper, compared in spawnHelper. 0 disables spawning.
     */
    public int spawnChance;
    /**
     * Cell vacated by a pushed block, or the gate cell just opened.
     */
    private byte pushFromRow;
    private byte pushFromCol;
    private byte levelId;
    /**
     * Asks onTick to redraw the dirty rectangle of the map buffer.
     */
    public boolean dirtyMap;
    /**
     * Index in objects of the object the player holds, or -1 when nothing is held. The held object
     * moves with the player.
     */
    public byte carriedObject;
    /**
     * The tile map at twice the resolution, with each tile copied into a 2 by 2 block. pathCost
     * walks it in half-cell steps, so every tile change must be mirrored here.
     */
    public byte[][] collisionGrid;
    /**
     * Row and column pairs of field-1 cells next to field-0 cells. There is room for 20 per
     * object.
     */
    public int[][] hotspots;
    public NoteTrack player;
    public NoteTrack helper;
    public NoteTrack guard;
    public NoteTrack patroller;
    /**
     * While true, finishing a step does not make the helper take another one.
     */
    public boolean helperWaiting;
    /**
     * Scratch value used by recomputeHotspots to hold a cell's field before it is rebuilt.
     */
    public byte currentTile;
    /**
     * Number of keys the player holds; bumping a locked gate uses one.
     */
    private byte keyCount;
    private byte switchCount;
    /**
     * Entries 0 and 1 are the camera centre in map pixels. Entries 2 and 3 hold the centre from
     * before the last updateCamera.
     */
    public int[] camera;
    /**
     * Per-object square of side 2 times radius minus 1 holding that object's field contribution to
     * each covered tile.
     */
    public byte[][][] objectMasks;
    /**
     * Number of goal items on the level, counted by loadLevel.
     */
    private byte goalCount;
    /**
     * Number of goal items whose cell currently has a field value above 1.
     */
    private byte placedCount;
    /**
     * Set by showMessage; onTick hands dialogScroll to the engine at the end of the tick.
     */
    public boolean showDialogFlag;
    /**
     * Set when a level result is shown. onTick enqueues the save event once no message is pending.
     */
    public boolean saveRequested = false;
    /**
     * Row of scriptTable being played, or -1 for none. While it is not -1, onTick shows one line
     * per tick instead of running the game.
     */
    public byte scriptIndex;
    public byte lineIndex;
    public MenuItem[] dialogItems;
    public ScrollMenu dialogScroll;
    /**
     * The dirty rectangle in tile coordinates. A full recompute starts it empty, with top and left
     * at 99 and bottom and right at 0.
     */
    private byte dirtyTop;
    private byte dirtyLeft;
    private byte dirtyBottom;
    private byte dirtyRight;
    /**
     * Each row is a list of string ids shown in order as one dialog.
     */
    private int[][] scriptTable;
    /**
     * Seven rows for 15 particles. Rows 0 and 1 are the position in map pixels, 2 and 3 the
     * velocity in pixels per second, 4 and 5 the sub-pixel remainders in thousandths, and 6 the
     * remainder of gravity.
     */
    private int[][] sparks;
    /**
     * Ten rows for 10 particles. Rows 0 to 6 are laid out as in sparks. Row 7 is a sprite offset
     * from 0 to 2, row 8 a spent flag, and row 9 marks a particle that can hurt.
     */
    private int[][] dust2;
    /**
     * Indexed as [row][col]. Negative values are walls and special tiles, with -7 a pushable
     * block. Values of 0 and up are floor cells holding the current field value.
     */
    public byte[][] tileMap;

    /**
     * Resets every per-level field. It must run before loadLevelMap and loadLevel, because later
     * steps rely on the counters it clears, such as goalCount, and on the waypoints it builds.
     */
    private void initLevel(int level, byte maxHp) {
        // The damage window shrinks as the level number grows. For level 3 it runs from 1700 to
        // 2550 ms.
        spawnBaseMin = 2000 - level * 100;
        spawnBaseMax = 3000 - level * 150;
        spawnMin = spawnBaseMin;
        spawnMax = spawnBaseMax;

        // Levels beyond 14 fall to default and keep whatever spawnChance already held, which is 0
        // for a new screen.
        switch (level) {
            case 0:
                spawnChance = 0;
                break;
            case 1:
                spawnChance = 25;
                break;
            case 2:
                spawnChance = 25;
                break;
            case 3:
                spawnChance = 25;
                break;
            case 4:
                spawnChance = 25;
                break;
            case 5:
                spawnChance = 0;
                break;
            case 6:
                spawnChance = 25;
                break;
            case 7:
                spawnChance = 200;
                break;
            case 8:
                spawnChance = 50;
                break;
            case 9:
                spawnChance = 60;
                break;
            case 10:
                spawnChance = 70;
                break;
            case 11:
                spawnChance = 80;
                break;
            case 12:
                spawnChance = 0;
                break;
            case 13:
                spawnChance = 100;
                break;
            case 14:
                spawnChance = 0;
                break;
            default:
                break;
        }

        // With no helper spawns the window moves to 99999998 to 99999999 ms. A width of 1 makes
        // the random remainder 0, so the delay is 99999998 ms.
        if (spawnChance == 0) {
            spawnBaseMin = 99999998;
            spawnBaseMax = 99999999;
            spawnMin = spawnBaseMin;
            spawnMax = spawnBaseMax;
        }

        maxHealth = maxHp;
        health = maxHealth;
        levelId = (byte) level;
        // Four direction flags, indexed as noted at the field.
        keyHandled = new boolean[4];
        needsInit = true;
        needsCollisionRebuild = true;
        needsWorldRefresh = false;
        health = maxHealth;
        pendingPush = false;
        returnMode = false;
        outcomeHandled = false;
        hazardTimer = 0;
        hazardDelay = 0;
        hotspotCount = 0;
        introTimer = 0;
        pushCount = 0;
        goalCount = 0;
        cooldown = 0;
        placedCount = 0;
        stage = 0;
        prevPlacedCount = 0;
        maxTileValue = 0;
        hitCount = 0;
        stunTimer = 0;
        dirtyMap = false;
        showDialogFlag = false;
        ready = false;
        scriptIndex = -1;
        carriedObject = -1;
        helperWaiting = false;
        initHandled = false;
        pushPending = false;
        camera = new int[4];
        switchCount = 0;
        phase = 0;
        guardTimer = 0;
        patrollerTimer = 0;
        lineIndex = 0;
        // -666 is the value drawHud reads as no message.
        messageId = -666;
        keyCount = 0;
        spawnCooldown = 0;
        needsDraw = true;
        levelDone = false;
        alive = true;
        sparkTimer = 0;
        cheatIndex = 0;
        cheatCode = new byte[5];
        cheatCode[0] = 13;
        cheatCode[1] = 13;
        cheatCode[2] = 17;
        cheatCode[3] = 18;
        cheatCode[4] = 19;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // For example, a font 12 pixels tall gives a HUD of 34 pixels.
        hudHeight = fontHeight * 2 + 10;
        // Viewport height for the map. It is written to the static field shared by all drawing
        // code.
        height = screenHeight - hudHeight;

        sparks = new int[7][15];
        // Only the levels with a guard or patroller use dust particles.
        if (level == 5 || level == 12 || level == 14) {
            dust2 = new int[10][10];
        }

        // Levels 12 and 14 use the waypoint lattice. Their columns and rows are 2, 8 and 14.
        if (level == 12 || level == 14) {
            waypoints = new byte[2][9];
            visited = new boolean[9];
            visited[0] = false;
            visited[1] = false;
            visited[2] = false;
            visited[3] = false;
            visited[4] = false;
            visited[5] = false;
            visited[6] = false;
            visited[7] = false;
            visited[8] = false;
            waypoints[0][0] = 2; waypoints[1][0] = 2;
            waypoints[0][1] = 8; waypoints[1][1] = 2;
            waypoints[0][2] = 14; waypoints[1][2] = 2;
            waypoints[0][3] = 2; waypoints[1][3] = 8;
            waypoints[0][4] = 8; waypoints[1][4] = 8;
            waypoints[0][5] = 14; waypoints[1][5] = 8;
            waypoints[0][6] = 2; waypoints[1][6] = 14;
            waypoints[0][7] = 8; waypoints[1][7] = 14;
            waypoints[0][8] = 14; waypoints[1][8] = 14;
            // Starts at the last waypoint, index 8, so that the first level-14 burst lands there.
            houseIndex = (byte) (waypoints[0].length - 1);
        }
    }

    /**
     * The order of calls matters. loadLevelMap sets the map size that the ScrollingMap needs. The
     * player must exist before loadLevel writes its start cell. loadLevel builds the object tables
     * and the collision grid that updateBoard reads. updateCamera needs the player's pixel
     * position.
     */
    public GameScreen(int level, byte maxHp) {
        rng = new Random(System.currentTimeMillis());
        initLevel(level, maxHp);
        loadLevelMap(level);

        player = new NoteTrack((byte) 3, (byte) 0, 600, 100, 170, 400, true, this);
        helper = new NoteTrack((byte) 2, (byte) 2, 200, 150, 100, 400, false, this);

        int viewW = screenWidth;
        int viewH = height;
        // Viewport of the map with 12-pixel tiles, as used by every *12 in the drawing code.
        mapView = new ScrollingMap(viewW, viewH, 12, 12, mapCols, mapRows, 1, 1, this);

        loadLevel(level);
        needsCollisionRebuild = true;
        // A full recompute starts with the dirty rectangle empty and computes every object's mask,
        // because needsCollisionRebuild is set.
        updateBoard(true);
        updateCamera();
        mapView.drawCentered(camera[0], camera[1]);
        ready = true;
    }

    /**
     * Restarts all 15 spark particles at one point. Horizontal speed is speed plus a random -6 to
     * 6, since Java's % keeps the sign. Vertical speed is -30 to -49 px/s, so the sparks fly up
     * before gravity pulls them down.
     */
    private void spawnSparks(int x, int y, int speed, int color) {
        sparkTimer = 1;
        sparkColor = color;
        byte idx = 0;
        while (idx < 15) {
            sparks[0][idx] = x;
            sparks[1][idx] = y;
            sparks[4][idx] = 0;
            sparks[5][idx] = 0;
            sparks[6][idx] = 0;
            sparks[2][idx] = rng.nextInt() % 7 + speed;
            sparks[3][idx] = -Math.abs(rng.nextInt() % 20) - 30;
            idx++;
        }
    }

    /**
     * Restarts all 10 dust particles at one point. Mode 2 is a harmless burst at up to 39 px/s.
     * Mode 1 is harmful and aimed from target toward the player. Mode 0 is a harmful wide burst at
     * up to 79 px/s.
     */
    private void spawnDust(int x, int y, int mode, NoteTrack target) {
        dustTimer = 1;
        // Aim velocity is 10 px/s per cell of offset. With the player 3 columns right of and 1 row
        // above the target, the burst drifts at about 30 px/s right and 10 px/s up.
        int vx = (player.col - target.col) * 10;
        int vy = (player.row - target.row) * 10;
        byte idx = 0;
        while (idx < 10) {
            dust2[0][idx] = x;
            dust2[1][idx] = y;
            dust2[4][idx] = 0;
            dust2[5][idx] = 0;
            dust2[6][idx] = 0;
            // Picks one of three sprites, added by drawDust to the mode's base tile.
            dust2[7][idx] = Math.abs(rng.nextInt() % 3);
            dust2[8][idx] = 0;
            if (mode == 2) {
                dust2[9][idx] = 0;
                dust2[2][idx] = rng.nextInt() % 40;
                dust2[3][idx] = rng.nextInt() % 40;
            } else if (mode == 1) {
                dust2[9][idx] = 1;
                dust2[2][idx] = rng.nextInt() % 20 + vx;
                dust2[3][idx] = rng.nextInt() % 20 + vy;
            } else {
                dust2[9][idx] = 1;
                dust2[2][idx] = rng.nextInt() % 80;
                dust2[3][idx] = rng.nextInt() % 80;
            }
            idx++;
        }
    }

    /**
     * Fills tileMap, mapCols and mapRows for the requested level, then builds scriptTable. Any
     * exception during parsing is caught and dropped, and the map fields keep whatever had been
     * set by then.
     */
    private void loadLevelMap(int level) {
        int pos = 0;
        try {
            Object[] obj = (Object[]) AssetLoader.loadObject(12);
            byte[] data = (byte[]) obj[0];
            int i = 0;
            // Levels are stored one after another: cols, rows, then the tiles
            while (i < level + 1) {
                // Sizes are read as signed bytes, so a level must have at most 127 columns and
                // rows.
                int cols = data[pos]; pos++;
                int rows = data[pos]; pos++;
                if (i == level) {
                    mapCols = (byte) cols;
                    mapRows = (byte) rows;
                    tileMap = new byte[mapRows][mapCols];
                    break;
                }
                // Skips the tiles of an earlier level. For level 1, level 0's header is read, its
                // cols*rows tiles are skipped, and then level 1's header is read.
                pos += cols * rows;
                i++;
            }
            // pos now points at the first tile of the chosen level; tiles are stored row by row.
            byte r = 0;
            while (r < mapRows) {
                byte c = 0;
                while (c < mapCols) {
                    tileMap[r][c] = data[pos];
                    pos++;
                    c++;
                }
                r++;
            }
        } catch (Exception e) {
        }

        // Rows 0 to 17 are reached through item kinds, rows 18 to 24 through wall tiles -20 to
        // -26, and rows 25 to 51 through queueDialog, which adds 25 to its index.
        scriptTable = new int[52][];
        scriptTable[0] = new int[] {0};
        scriptTable[1] = new int[] {89, 90};
        scriptTable[2] = new int[] {0};
        scriptTable[3] = new int[] {91};
        scriptTable[4] = new int[] {92, 93, 94};
        scriptTable[5] = new int[] {0};
        scriptTable[6] = new int[] {0};
        scriptTable[7] = new int[] {95};
        scriptTable[8] = new int[] {96, 97, 98};
        scriptTable[9] = new int[] {99, 100};
        scriptTable[10] = new int[] {101, 102, 103};
        scriptTable[11] = new int[] {104, 105, 106, 107};
        scriptTable[12] = new int[] {108, 109, 110};
        scriptTable[13] = new int[] {111};
        scriptTable[14] = new int[] {112};
        scriptTable[15] = new int[] {113};
        scriptTable[16] = new int[] {114};
        scriptTable[17] = new int[] {115};
        scriptTable[18] = new int[] {192};
        scriptTable[19] = new int[] {193, 194};
        scriptTable[20] = new int[] {195};
        scriptTable[21] = new int[] {196, 197};
        scriptTable[22] = new int[] {198, 199, 200};
        scriptTable[23] = new int[] {201};
        scriptTable[24] = new int[] {202};
        scriptTable[25] = new int[] {131, 132, 133, 134, 135};
        scriptTable[26] = new int[] {0};
        scriptTable[27] = new int[] {136, 137, 138, 139, 140};
        scriptTable[28] = new int[] {141};
        scriptTable[29] = new int[] {142, 143, 144, 145};
        scriptTable[30] = new int[] {146, 147, 148};
        scriptTable[31] = new int[] {149};
        scriptTable[32] = new int[] {150, 151};
        scriptTable[33] = new int[] {152};
        scriptTable[34] = new int[] {153, 154};
        scriptTable[35] = new int[] {155, 156, 157, 158, 159, 160, 161};
        scriptTable[36] = new int[] {162};
        scriptTable[37] = new int[] {163};
        scriptTable[38] = new int[] {164};
        scriptTable[39] = new int[] {165};
        scriptTable[40] = new int[] {166, 167};
        scriptTable[41] = new int[] {0};
        scriptTable[42] = new int[] {168, 169};
        scriptTable[43] = new int[] {0};
        scriptTable[44] = new int[] {170, 171};
        scriptTable[45] = new int[] {0};
        scriptTable[46] = new int[] {172};
        scriptTable[47] = new int[] {173};
        scriptTable[48] = new int[] {174, 175, 176, 177};
        scriptTable[49] = new int[] {178, 179, 180, 181, 182, 183, 184, 185, 186, 187};
        scriptTable[50] = new int[] {188, 189, 190};
        scriptTable[51] = new int[] {191};
    }

    /**
     * Recomputes the field, schedules a map redraw, and recounts placed goal items. Every change
     * to objects or walls that affects the field goes through here.
     */
    private void refreshBoard(boolean full) {
        updateBoard(full);
        dirtyMap = true;
        countPlaced();
    }

    /**
     * Centres the camera on the player but clamps it so that the view stops at the map edges.
     * Returns true when the centre moved.
     */
    public final boolean updateCamera() {
        camera[2] = camera[0];
        camera[3] = camera[1];
        int halfW = screenWidth >> 1;
        int halfH = height >> 1;
        // With a 176-pixel wide screen, halfW is 88 and the camera stops at x 84. On a 30-column
        // map the right limit is 348 - 88 + 4 = 264.
        int minCamX = halfW - 6 + 2;
        int maxCamX = (mapCols - 1) * 12 - halfW + 6 - 2;
        if (player.x <= minCamX) {
            camera[0] = minCamX;
        } else if (player.x >= maxCamX) {
            camera[0] = maxCamX;
        } else {
            camera[0] = player.x;
        }
        // The vertical lower limit subtracts 12 where the horizontal one subtracts 6.
        int minCamY = halfH - 12 + 2;
        int maxCamY = (mapRows - 1) * 12 - halfH + 6 - 2;
        if (player.y <= minCamY) {
            camera[1] = minCamY;
        } else if (player.y >= maxCamY) {
            camera[1] = maxCamY;
        } else {
            camera[1] = player.y;
        }
        return (camera[0] != camera[2] || camera[1] != camera[3]);
    }

    /**
     * Activates every kind-2 object that sits on a nonzero cell of object index's mask. The
     * recursive call passes skip as true, so the chain goes only one level further from each
     * starting object.
     */
    private void chainPush(byte index, boolean skip) {
        byte i = 0;
        while (i < objectCount) {
            if (objects[5][i] == 2 && i != index) {
                // Top-left of index's mask in map cells. A radius-3 object at row 5 gives rows 3
                // to 7, the 2r-1 cells that the bounds test and the mask lookup below use.
                byte sx = (byte) (objects[0][index] - objects[2][index] + 1);
                byte sy = (byte) (objects[1][index] - objects[2][index] + 1);
                if (objects[0][i] >= sx && objects[0][i] <= sx + (objects[2][index] << 1) - 2
                        && objects[1][i] >= sy && objects[1][i] <= sy + (objects[2][index] << 1) - 2
                        && objectMasks[index][objects[0][i] - sx][objects[1][i] - sy] > 0) {
                    objects[4][i] = 1;
                    if (!skip) {
                        chainPush(i, true);
                    }
                }
            }
            i++;
        }
    }

    /**
     * Only kind-2 objects lose their active flag here, because chainPush re-derives it on every
     * updateBoard. Other kinds keep the flag they were given when picked up or bumped.
     */
    private void clearActiveFlags() {
        byte i = 0;
        while (i < objectCount) {
            if (objects[5][i] == 2) {
                objects[4][i] = 0;
            }
            i++;
        }
    }

    /**
     * Recomputes object masks and then the floor field. A collision rebuild redoes every mask. A
     * world refresh redoes only the masks of objects whose square covers a changed cell. Otherwise
     * only the carried object's mask is redone, so callers must leave a valid index in
     * carriedObject in that case.
     */
    public final void updateBoard(boolean full) {
        clearActiveFlags();
        byte i;
        if (needsCollisionRebuild) {
            needsCollisionRebuild = false;
            i = 0;
            while (i < objectCount) {
                activateObject(i);
                i++;
            }
        } else if (needsWorldRefresh) {
            needsWorldRefresh = false;
            i = 0;
            while (i < objectCount) {
                // Box test against the object's square. A radius-3 object at row 5 and column 5 is
                // recomputed when the changed cell lies in rows 2 to 8 and columns 2 to 8.
                if (pendingRow <= objects[0][i] + objects[2][i]
                        && pendingRow >= objects[0][i] - objects[2][i]
                        && pendingCol <= objects[1][i] + objects[2][i]
                        && pendingCol >= objects[1][i] - objects[2][i]
                        && pendingPush) {
                    activateObject(i);
                } else if (pushFromRow <= objects[0][i] + objects[2][i]
                        && pushFromRow >= objects[0][i] - objects[2][i]
                        && pushFromCol <= objects[1][i] + objects[2][i]
                        && pushFromCol >= objects[1][i] - objects[2][i]
                        && pendingPush) {
                    activateObject(i);
                } else if (lastPushRow <= objects[0][i] + objects[2][i]
                        && lastPushRow >= objects[0][i] - objects[2][i]
                        && lastPushCol <= objects[1][i] + objects[2][i]
                        && lastPushCol >= objects[1][i] - objects[2][i]
                        && pushPending) {
                    activateObject(i);
                }
                i++;
            }
        } else {
            activateObject(carriedObject);
        }

        // Chain activation runs after all masks are current, because it reads the masks of the
        // objects that are already active.
        i = 0;
        while (i < objectCount) {
            if (objects[4][i] == 1) {
                chainPush(i, false);
            }
            i++;
        }
        recomputeHotspots(full);
    }

    /**
     * Rebuilds every floor cell's field as the capped sum of the active objects' masks. It grows
     * the dirty rectangle around changed cells, then lists the hotspots where the helper may
     * appear.
     */
    private void recomputeHotspots(boolean full) {
        if (full) {
            dirtyTop = 99;
            dirtyLeft = 99;
            dirtyBottom = 0;
            dirtyRight = 0;
        }

        byte row = 0;
        while (row < mapRows) {
            byte col = 0;
            while (col < mapCols) {
                // Walls are skipped, so only floor cells carry a field value.
                if (tileMap[row][col] > -1) {
                    currentTile = tileMap[row][col];
                    tileMap[row][col] = 0;
                    byte i = 0;
                    while (i < objectCount) {
                        if (objects[4][i] == 1) {
                            // Offset of this cell in object i's mask. With radius 3 at row 5, row
                            // 4 gives 4 - 5 + 2 = 1, inside the range 0 to 4.
                            byte dx = (byte) (row - objects[0][i] + objects[2][i] - 1);
                            byte dy = (byte) (col - objects[1][i] + objects[2][i] - 1);
                            if (dx >= 0 && dx < (objects[2][i] << 1) - 1
                                    && dy >= 0 && dy < (objects[2][i] << 1) - 1) {
                                tileMap[row][col] += objectMasks[i][dx][dy];
                            }
                        }
                        i++;
                    }
                    // Sums above 7 are capped so that every value has a heatSprites entry.
                    if (tileMap[row][col] > heatSprites.length - 1) {
                        tileMap[row][col] = (byte) (heatSprites.length - 1);
                    }
                    if (currentTile != tileMap[row][col]) {
                        if (row < dirtyTop) {
                            dirtyTop = row;
                        } else if (row > dirtyBottom) {
                            dirtyBottom = row;
                        }
                        if (col < dirtyLeft) {
                            dirtyLeft = col;
                        } else if (col > dirtyRight) {
                            dirtyRight = col;
                        }
                    }
                }
                col++;
            }
            row++;
        }

        // A pushed block or opened gate also marks the vacated cell and the block's new cell as
        // dirty, even where the field did not change, so that the moved wall is redrawn.
        if (pendingPush) {
            if (pushFromRow < dirtyTop) {
                dirtyTop = pushFromRow;
            } else if (pushFromRow > dirtyBottom) {
                dirtyBottom = pushFromRow;
            }
            if (pushFromCol < dirtyLeft) {
                dirtyLeft = pushFromCol;
            } else if (pushFromCol > dirtyRight) {
                dirtyRight = pushFromCol;
            }
            if (pendingRow < dirtyTop) {
                dirtyTop = pendingRow;
            } else if (pendingRow > dirtyBottom) {
                dirtyBottom = pendingRow;
            }
            if (pendingCol < dirtyLeft) {
                dirtyLeft = pendingCol;
            } else if (pendingCol > dirtyRight) {
                dirtyRight = pendingCol;
            }
            // Cleared here, after updateBoard has already used it to pick which masks to redo.
            pendingPush = false;
            if (dirtyTop > pendingRow - 2) {
                dirtyTop--;
            }
            if (dirtyLeft == mapCols - 2) {
                dirtyLeft--;
            }
            if (dirtyBottom < dirtyTop + 2 && pendingRow < pushFromRow) {
                dirtyBottom = (byte) (dirtyTop + 2);
            }
        }

        // A door change marks the door cell and the row above it.
        if (pushPending) {
            pushPending = false;
            if (lastPushRow - 1 < dirtyTop) {
                dirtyTop = (byte) (lastPushRow - 1);
            } else if (lastPushRow > dirtyBottom) {
                dirtyBottom = lastPushRow;
            }
            if (lastPushCol < dirtyLeft) {
                dirtyLeft = lastPushCol;
            } else if (lastPushCol > dirtyRight) {
                dirtyRight = lastPushCol;
            }
        }

        // The rectangle is kept at least two cells wide and tall, matching what markDirty produces
        // for a single cell.
        if (dirtyBottom < dirtyTop + 1) {
            dirtyBottom = (byte) (dirtyTop + 1);
        }
        if (dirtyRight < dirtyLeft + 1) {
            dirtyRight = (byte) (dirtyLeft + 1);
        }

        // Cells at heat 1 that border a cold cell are where the helper may appear
        byte count = 0;
        // Neighbours are read without bounds checks, so a field-1 cell must not lie on the map's
        // outer edge. Scanning stops adding once hotspots is full.
        row = 0;
        while (row < mapRows) {
            byte col = 0;
            while (col < mapCols) {
                if (tileMap[row][col] == 1 && count != hotspots.length) {
                    if (tileMap[row + 1][col] == 0
                            || tileMap[row - 1][col] == 0
                            || tileMap[row][col + 1] == 0
                            || tileMap[row][col - 1] == 0) {
                        hotspots[count][0] = row;
                        hotspots[count][1] = col;
                        count++;
                    }
                }
                col++;
            }
            row++;
        }
        hotspotCount = count;
    }

    /**
     * Recomputes one object's mask. Its facing is passed as the mode, so a facing of 0 selects the
     * same-quadrant pairing of half-cells in computeObjectMask.
     */
    private void activateObject(byte index) {
        computeObjectMask(index, objects[3][index]);
    }

    /**
     * With some chance per tick, places the helper on a random hotspot and starts a step into it
     * from a neighbouring field-0 cell.
     */
    private void spawnHelper(int delta) {
        int d = delta;
        // A delta of 0 is raised to 1 so that the division below never divides by zero.
        if (d == 0) {
            d = 1;
        }
        // The chance scales with delta. At delta 50 and spawnChance 25, a random value in 0 to
        // 99999 must be below 1250, so each tick has about a 1.25% chance.
        if (hotspotCount > 0 && Math.abs(rng.nextInt() % 100000) / d < spawnChance) {
            int idx = Math.abs(rng.nextInt() % hotspotCount);
            helper.col = (byte) hotspots[idx][1];
            helper.row = (byte) hotspots[idx][0];
            int dir = Math.abs(rng.nextInt() % 4);
            // Tries five directions in turn from a random start. If no field-0 neighbour is found,
            // fromCol and fromRow keep their old values.
            byte tries = 0;
            while (tries < 5) {
                // Coming from the cell below means moving up, which is direction 4. The codes are
                // 1 right, 2 down, 3 left and 4 up.
                if (dir == 0 && tileMap[helper.row + 1][helper.col] == 0) {
                    helper.fromCol = helper.col;
                    helper.fromRow = (byte) (helper.row + 1);
                    helper.direction = 4;
                    break;
                }
                if (dir == 1 && tileMap[helper.row - 1][helper.col] == 0) {
                    helper.fromCol = helper.col;
                    helper.fromRow = (byte) (helper.row - 1);
                    helper.direction = 2;
                    break;
                }
                if (dir == 2 && tileMap[helper.row][helper.col + 1] == 0) {
                    helper.fromCol = (byte) (helper.col + 1);
                    helper.fromRow = helper.row;
                    helper.direction = 3;
                    break;
                }
                if (dir == 3 && tileMap[helper.row][helper.col - 1] == 0) {
                    helper.fromCol = (byte) (helper.col - 1);
                    helper.fromRow = helper.row;
                    helper.direction = 1;
                    break;
                }
                dir++;
                if (dir == 4) {
                    dir = 0;
                }
                tries++;
            }
            helper.moveTimer = 1;
            helperWaiting = false;
        }
    }

    /**
     * While the player stands on field 0, a random countdown runs and deals 1 damage each time it
     * expires. After a hit, the stun timer runs 350 ms before death is checked.
     */
    private void updateHazards(int delta) {
        if (tileMap[player.row][player.col] == 0) {
            if (hazardTimer == 0) {
                if (carriedObject != -1) {
                    // Java's % can be negative. For level 3, the width of 850 gives a delay
                    // anywhere from 851 to 2549 ms.
                    hazardDelay = spawnMin + rng.nextInt() % (spawnMax - spawnMin);
                } else {
                    hazardDelay = spawnBaseMin + rng.nextInt() % (spawnBaseMax - spawnBaseMin);
                }
                hazardTimer = 1;
            } else {
                hazardTimer += delta;
                if (hazardTimer > hazardDelay) {
                    hazardTimer = 0;
                    damage(1);
                }
            }
        }
        if (stunTimer > 0) {
            stunTimer += delta;
            if (stunTimer > 350) {
                stunTimer = 0;
                // Death is checked only when the stun ends, so the stun icon always plays fully
                // before the game-over event is enqueued.
                if (health <= 0) {
                    alive = false;
                    GameEngine.enqueue(45, null);
                }
            }
        }
    }

    /**
     * Hits landing while the player is stunned or dead are ignored, which gives 350 ms of
     * invulnerability after each hit.
     */
    private void damage(int amount) {
        if (stunTimer == 0 && alive) {
            stunTimer = 1;
            needsDraw = true;
            health -= amount;
        }
    }

    /**
     * Level-14 dust hit on the patroller. The 350 ms cooldown makes a single burst count once, and
     * the sixth hit adds a harmless burst.
     */
    private void spawnHazard() {
        if (spawnCooldown <= 0) {
            spawnCooldown = 350;
            spawnSparks(patroller.x, patroller.y, rng.nextInt() % 20, 11141120);
            hitCount++;
            if (hitCount == 6) {
                spawnDust(patroller.x, patroller.y, 2, patroller);
            }
        }
    }

    /**
     * Instant loss on touching the guard or patroller, which skips the stun delay that
     * updateHazards uses.
     */
    private void failLevel() {
        health = 0;
        needsDraw = true;
        GameEngine.enqueue(45, null);
        alive = false;
    }

    /**
     * Integer division: with a maximum of 5 this restores 1 point. The result is capped at the
     * maximum.
     */
    private void heal() {
        health += maxHealth / 3;
        if (health > maxHealth) {
            health = maxHealth;
        }
    }

    /**
     * When advance returns 1, the helper takes its next step unless it is waiting. When it returns
     * 0, a new spawn is attempted.
     */
    private void updateHelper(int delta) {
        int moving;
        if ((moving = helper.advance(delta)) == 1 && !helperWaiting) {
            moveHelper();
        } else if (moving == 0) {
            spawnHelper(delta);
        }
    }

    /**
     * Input is read only when the player's advance returns 0, so a held key does not start a new
     * move during the current one.
     */
    private void updatePlayer(int delta) {
        if (player.advance(delta) == 0) {
            moveByInput();
        }
    }

    /**
     * Shows the current line of the active script as a dialog screen. The portrait is chosen from
     * the speaker name at the start of the line. The next line is advanced to, and the script ends
     * after its last line.
     */
    private void showDialog() {
        byte lsize = (byte) scriptTable[scriptIndex].length;
        dialogItems = new MenuItem[1];
        int speaker = -1;
        String msg = AssetLoader.getString(scriptTable[scriptIndex][lineIndex]);
        // The speaker's name at the start of a line selects the portrait
        if (msg.startsWith("Thomas:") || msg.startsWith("Thomas :")) {
            speaker = 132;
        } else if (msg.startsWith("Nina:") || msg.startsWith("Nina :")) {
            speaker = 133;
        } else if (msg.startsWith("Susan:") || msg.startsWith("Susan :")) {
            speaker = 137;
        } else if (msg.startsWith("Helen:") || msg.startsWith("Helen :")) {
            speaker = 136;
        } else if (msg.startsWith(new StringBuffer().append(AssetLoader.getString(82)).append(":").toString())
                || msg.startsWith(new StringBuffer().append(AssetLoader.getString(82)).append(" :").toString())) {
            speaker = 135;
        } else if (msg.startsWith(AssetLoader.getString(79))) {
            speaker = 131;
        } else if (msg.startsWith(new StringBuffer().append(AssetLoader.getString(83)).append(":").toString())
                || msg.startsWith(new StringBuffer().append(AssetLoader.getString(83)).append(" :").toString())) {
            speaker = 134;
        } else if (msg.startsWith(new StringBuffer().append(AssetLoader.getString(81)).append(":").toString())
                || msg.startsWith(new StringBuffer().append(AssetLoader.getString(81)).append(" :").toString())) {
            speaker = 130;
        } else if (msg.startsWith(new StringBuffer().append(AssetLoader.getString(80)).append(":").toString())
                || msg.startsWith(new StringBuffer().append(AssetLoader.getString(80)).append(" :").toString())) {
            speaker = 129;
        }
        if (speaker == -1) {
            dialogItems[0] = new MenuItem(msg, 85 * screenWidth / 100, 0);
        } else {
            dialogItems[0] = new MenuItem(msg, 85 * screenWidth / 100, 0, speaker);
        }

        // Dialogs taller than the screen minus 10 pixels get a scrolling window of that height.
        if (dialogItems[0].height > screenHeight - 10) {
            dialogScroll = new ScrollMenu(dialogItems, screenHeight - 10, this, AssetLoader.getString(14));
        } else {
            dialogScroll = new ScrollMenu(dialogItems, dialogItems[0].height, this, AssetLoader.getString(14));
        }

        if (lineIndex == lsize - 1) {
            scriptIndex = -1;
        }
        lineIndex++;
        GameEngine.setPendingScreen(dialogScroll);
        needsDraw = true;
        // Direction flags are cleared so that a key held when the dialog opened does not keep
        // moving the player after it.
        keyHandled[3] = false;
        keyHandled[2] = false;
        keyHandled[1] = false;
        keyHandled[0] = false;
    }

    /**
     * Runs after each player move, and on level 2 also while a script plays. It advances the
     * level's stage to set HUD messages and levelDone. Because of the else-if chains, at most one
     * stage step fires per call on most levels.
     */
    private void checkLevelEvents() {
        switch (levelId) {
            case 0:
                // Level 0 can be finished at any time. Its stages only show hints as items get
                // triggered, in the fixed order 6, 5, 3, 2, 0, 4.
                levelDone = true;
                if (items[2][6] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 47;
                    needsDraw = true;
                } else if (items[2][5] == 1 && stage <= 1) {
                    stage = 2;
                    messageId = 48;
                    needsDraw = true;
                } else if (items[2][3] == 1 && stage <= 2) {
                    stage = 3;
                    messageId = 49;
                    needsDraw = true;
                } else if (items[2][2] == 1 && stage <= 3) {
                    stage = 4;
                    messageId = 50;
                    needsDraw = true;
                } else if (items[2][0] == 1 && stage <= 4) {
                    stage = 5;
                    messageId = 51;
                    needsDraw = true;
                } else if (items[2][4] == 1 && stage <= 5) {
                    stage = 6;
                    messageId = 52;
                    needsDraw = true;
                }
                break;
            case 1:
                levelDone = true;
                break;
            case 2:
                if (items[2][0] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 53;
                    needsDraw = true;
                } else if (items[2][2] == 1 && itemCount == 4 && scriptIndex == -1) {
                    itemCount = 3;
                    helper.moveTimer = 1;
                    helperWaiting = false;
                    helper.col = items[1][3];
                    helper.row = items[0][3];
                    helper.fromCol = items[1][3];
                    helper.fromRow = items[0][3];
                    levelDone = true;
                    messageId = 46;
                    needsDraw = true;
                }
                break;
            case 3:
                levelDone = true;
                break;
            case 4:
                if (items[2][0] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 54;
                    needsDraw = true;
                } else if (items[2][4] == 1 && stage <= 1) {
                    stage = 2;
                    levelDone = true;
                    messageId = 46;
                    needsDraw = true;
                }
                break;
            case 5:
                if (items[2][0] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 55;
                    needsDraw = true;
                }
                break;
            case 6:
                levelDone = true;
                break;
            case 7:
                if (items[2][0] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 56;
                    needsDraw = true;
                }
                // Bonus 0 on level 7 is the extra bonus added by loadLevel, so triggering it
                // completes the level.
                if (bonuses[2][0] == 1 && stage <= 2) {
                    stage = 3;
                    needsDraw = true;
                    levelDone = true;
                    messageId = 46;
                }
                break;
            case 8:
                levelDone = true;
                break;
            case 9:
                levelDone = true;
                break;
            case 10:
                if (items[2][3] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 58;
                    needsDraw = true;
                } else if (items[2][0] == 1 && stage <= 1) {
                    stage = 2;
                    needsDraw = true;
                    phase = 1;
                    messageId = 46;
                    levelDone = true;
                }
                break;
            case 11:
                if (items[2][3] == 1 && stage == 0) {
                    stage = 1;
                    messageId = 59;
                    needsDraw = true;
                }
                // Level 11 is done only while every goal item is placed. If one loses its field,
                // stage falls back to 1 and levelDone is cleared.
                if (placedCount == goalCount && stage <= 1) {
                    stage = 2;
                    levelDone = true;
                    messageId = 46;
                    needsDraw = true;
                } else if (placedCount != goalCount && stage == 2) {
                    stage = 1;
                    levelDone = false;
                    messageId = 59;
                    needsDraw = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves sparks with 40 px/s² of downward gravity, using thousandth remainders so that short
     * ticks still add up. After 1500 ms the timer resets to 0, which stops updates and drawing.
     */
    private void updateSparks(int delta) {
        sparkTimer += delta;
        if (sparkTimer > 1500) {
            sparkTimer = 0;
        } else {
            byte idx = 0;
            while (idx < 15) {
                // Example: with vy -35 and delta 50, vy becomes -33. y moves by -1650/1000, which
                // is -1 with a remainder of -650 that carries into the next tick.
                sparks[3][idx] += (40 * delta + sparks[6][idx]) / 1000;
                sparks[0][idx] += (sparks[2][idx] * delta + sparks[4][idx]) / 1000;
                sparks[1][idx] += (sparks[3][idx] * delta + sparks[5][idx]) / 1000;
                sparks[4][idx] = (sparks[2][idx] * delta + sparks[4][idx]) % 1000;
                sparks[5][idx] = (sparks[3][idx] * delta + sparks[5][idx]) % 1000;
                sparks[6][idx] = (40 * delta + sparks[6][idx]) % 1000;
                idx++;
            }
        }
    }

    /**
     * Moves live dust particles and resolves their hits. A harmful particle within 2 pixels of the
     * player damages them. A particle entering a wall or leaving the map is spent. On level 14, a
     * harmful particle near the patroller counts as a hit on it.
     */
    private void updateDust(int delta) {
        dustTimer += delta;
        int duration = 4000;
        if (levelId == 14) {
            duration = 1500;
        }
        if (dustTimer > duration) {
            dustTimer = 0;
        } else {
            byte idx = 0;
            while (idx < 10) {
                if (dust2[8][idx] == 0) {
                    dust2[0][idx] += (dust2[2][idx] * delta + dust2[4][idx]) / 1000;
                    dust2[1][idx] += (dust2[3][idx] * delta + dust2[5][idx]) / 1000;
                    dust2[4][idx] = (dust2[2][idx] * delta + dust2[4][idx]) % 1000;
                    dust2[5][idx] = (dust2[3][idx] * delta + dust2[5][idx]) % 1000;
                }
                // Level 14 hits cost 3, level 12 hits cost 2, and others cost 1. damage ignores
                // hits during the stun.
                if (dust2[8][idx] == 0 && dust2[9][idx] == 1
                        && dust2[0][idx] >= player.x - 2 && dust2[0][idx] <= player.x + 2
                        && dust2[1][idx] >= player.y - 2 && dust2[1][idx] <= player.y + 2) {
                    dust2[8][idx] = 1;
                    if (levelId == 14) {
                        damage(3);
                    } else if (levelId == 12) {
                        damage(2);
                    } else {
                        damage(1);
                    }
                } else {
                    // Adding 6 rounds the pixel position to the nearest 12-pixel tile. Column 0
                    // and row 0 count as outside and spend the particle.
                    int col = (dust2[0][idx] + 6) / 12;
                    int row = (dust2[1][idx] + 6) / 12;
                    if (col > 0 && col < mapCols && row > 0 && row < mapRows) {
                        if (tileMap[row][col] < 0) {
                            dust2[8][idx] = 1;
                        } else if (levelId == 14 && dust2[8][idx] == 0 && dust2[9][idx] == 1
                                && dust2[0][idx] >= patroller.x - 6
                                && dust2[0][idx] <= patroller.x + 6
                                && dust2[1][idx] >= patroller.y - 6
                                && dust2[1][idx] <= patroller.y + 6) {
                            dust2[8][idx] = 1;
                            spawnHazard();
                        }
                    } else {
                        dust2[8][idx] = 1;
                    }
                }
                idx++;
            }
        }
    }

    /**
     * Toggles flashOn every time more than 50 ms have accumulated.
     */
    private void updateFlash(int delta) {
        flashTimer += delta;
        if (flashTimer > 50) {
            flashOn = !flashOn;
            flashTimer = 0;
        }
    }

    /**
     * Level-5 guard. Standing on any of the 9 cells around it loses the level. A rising field
     * under it throws sparks and at 4 wins. Every 4500 ms it throws harmful dust toward the
     * player.
     */
    private void updateGuard(int delta) {
        if (player.col >= guard.col - 1 && player.col <= guard.col + 1
                && player.row >= guard.row - 1 && player.row <= guard.row + 1) {
            failLevel();
        }
        if (tileMap[guard.row][guard.col] > maxTileValue) {
            maxTileValue = tileMap[guard.row][guard.col];
            spawnSparks(guard.x, guard.y, rng.nextInt() % 20, 8947746);
            if (tileMap[guard.row][guard.col] >= 4) {
                spawnDust(guard.x, guard.y, 2, guard);
                levelDone = true;
                needsDraw = true;
                messageId = 46;
            }
        }
        guardTimer += delta;
        if (guardTimer > 4500) {
            spawnDust(guard.x, guard.y, 1, guard);
            guardTimer = 0;
        }
    }

    private void updatePatroller(int delta) {
        // On level 14, once the cooldown after the sixth hit runs out, the level is won.
        if (levelId == 14 && spawnCooldown > 0) {
            spawnCooldown -= delta;
            if (spawnCooldown <= 0 && hitCount >= 6) {
                levelDone = true;
                needsDraw = true;
            }
        }
        if (cooldown > 0) {
            cooldown -= delta;
        }
        if (cooldown <= 0) {
            if (needsInit) {
                needsInit = false;
                routePatroller();
            } else {
                if (patroller.advance(delta) == 1) {
                    routePatroller();
                }
                // Contact is tested against the cell the patroller is leaving, with one cell of
                // margin on each side.
                if (player.col >= patroller.fromCol - 1 && player.col <= patroller.fromCol + 1
                        && player.row >= patroller.fromRow - 1 && player.row <= patroller.fromRow + 1) {
                    failLevel();
                }
                // On level 12 the patroller is beaten by raising the field under it to 7.
                if (levelId == 12 && tileMap[patroller.row][patroller.col] > hitCount) {
                    hitCount = tileMap[patroller.row][patroller.col];
                    if (tileMap[patroller.row][patroller.col] >= 7) {
                        spawnDust(patroller.x, patroller.y, 2, patroller);
                        levelDone = true;
                        needsDraw = true;
                        messageId = 46;
                    }
                }
                patrollerTimer += delta;
                int limit = 4500;
                if (levelId == 14) {
                    limit = 2000;
                }
                if (patrollerTimer > limit) {
                    if (levelId == 12) {
                        spawnDust(patroller.x, patroller.y, 1, patroller);
                    } else {
                        // Level 14 throws a harmful wide burst at the current waypoint, then moves
                        // the index down one waypoint, wrapping from 0 back to 8.
                        spawnDust(waypoints[0][houseIndex] * 12, waypoints[1][houseIndex] * 12, 0, patroller);
                        houseIndex--;
                        if (houseIndex == -1) {
                            houseIndex = (byte) (waypoints[0].length - 1);
                        }
                    }
                    patrollerTimer = 0;
                    if (levelId == 12) {
                        cooldown = 1000;
                    }
                }
            }
        }
    }

    /**
     * Main per-frame update, synchronized with onKeyPress. It plays scripts, drives the level-12
     * and level-14 sequences, updates all actors and particles, and redraws the dirty part of the
     * map. While a script is active, only one dialog line per tick is shown.
     */
    public final synchronized void onTick(int delta) {
        if (levelId == 0 && !initHandled) {
            // Level 0 opens with dialog 0 on its first tick. paint shows a black screen until this
            // flag is set.
            queueDialog((byte) 0);
            initHandled = true;
        }
        // On level 13 any queued dialog sets levelDone, so the result is shown on the next tick
        // and the flag is cleared again.
        if (levelId == 13 && levelDone) {
            clearInputAndShowResult();
            levelDone = false;
        }

        if (scriptIndex == -1) {
            // A script has finished after phase was set to 1. Levels 10 and 12 enqueue engine
            // event 19 when their save flag is still 0.
            if (phase == 1) {
                phase = 2;
                if (EventHandler.saveData[32] == 0 && levelId == 10) {
                    GameEngine.enqueue(19, this);
                } else if (EventHandler.saveData[33] == 0 && levelId == 12) {
                    GameEngine.enqueue(19, this);
                }
            }

            if (levelId == 12 || levelId == 14) {
                if (levelId == 14) {
                    animTimer += delta;
                    if (animTimer >= 120) {
                        animTimer = 0;
                        blink = !blink;
                    }
                }
                if ((levelId == 12 || levelId == 14) && introTimer < 2000) {
                    introTimer += delta;
                    if (introTimer >= 2000) {
                        phase = 1;
                        if (levelId == 12) {
                            queueDialog((byte) 5);
                        } else {
                            queueDialog((byte) 10);
                        }
                    }
                }
                // Level 12 outcome, read from save flag 31 once phase 2 is reached. Flag 1 stops
                // the patroller by setting itemCount to 2, which also hides it in paint. Otherwise
                // itemCount drops to 0 and dialog 8 plays.
                if (levelId == 12 && !outcomeHandled && EventHandler.saveData[33] == 1 && phase == 2) {
                    outcomeHandled = true;
                    if (EventHandler.saveData[31] == 1) {
                        itemCount = 2;
                        spawnDust(patroller.x, patroller.y, 2, patroller);
                        needsDraw = true;
                        messageId = 61;
                    } else {
                        itemCount = 0;
                        needsDraw = true;
                        messageId = 55;
                        queueDialog((byte) 8);
                    }
                } else if (levelId == 14 && !outcomeHandled && phase == 2) {
                    outcomeHandled = true;
                    if (EventHandler.saveData[30] == 1 && EventHandler.saveData[31] == 1) {
                        queueDialog((byte) 12);
                        phase = 3;
                    } else if (EventHandler.saveData[30] == 1) {
                        queueDialog((byte) 12);
                        phase = 4;
                        levelDone = true;
                    } else if (EventHandler.saveData[31] == 1) {
                        queueDialog((byte) 13);
                        phase = 5;
                        levelDone = true;
                    }
                } else if (phase == 3) {
                    phase = 6;
                    queueDialog((byte) 22);
                    itemCount = 0;
                } else if (phase == 4) {
                    phase = 7;
                    queueDialog((byte) 13);
                    itemCount = 1;
                    // Moves item 1's data into slot 0, so that with itemCount at 1 only that item
                    // remains active.
                    items[0][0] = items[0][1];
                    items[1][0] = items[1][1];
                    items[2][0] = items[2][1];
                    items[3][0] = items[3][1];
                } else if (phase == 5) {
                    queueDialog((byte) 11);
                    phase = 8;
                } else if (phase == 6 && levelDone) {
                    phase = 100;
                    queueDialog((byte) 21);
                } else if (phase == 7) {
                    phase = 101;
                    queueDialog((byte) 21);
                } else if (phase == 8) {
                    phase = 102;
                    itemCount = 0;
                    queueDialog((byte) 14);
                } else if (phase >= 100 && phase <= 102) {
                    if (phase == 100) {
                        queueDialog((byte) 19);
                    } else if (phase == 101) {
                        queueDialog((byte) 15);
                    } else if (phase == 102) {
                        queueDialog((byte) 17);
                    }
                    // All three endings converge on phase 103, then 104 shows a message, and 105
                    // hands control to engine event 20.
                    phase = 103;
                } else if (phase == 103) {
                    showMessage(AssetLoader.getString(33), -1);
                    phase = 104;
                } else if (phase == 104) {
                    phase = 105;
                    GameEngine.enqueue(20, this);
                    alive = false;
                }
            }

            // The save event waits until no message is pending, so that it does not replace the
            // result message.
            if (saveRequested && !showDialogFlag) {
                saveRequested = false;
                GameEngine.enqueue(48, this);
            }

            if (sparkTimer > 0) {
                updateSparks(delta);
            }
            updateHazards(delta);
            updateHelper(delta);
            updatePlayer(delta);
            updateFlash(delta);

            if (levelId == 5) {
                if (!levelDone) {
                    updateGuard(delta);
                }
                if (dustTimer > 0) {
                    updateDust(delta);
                }
            }

            if (levelId == 12 || levelId == 14) {
                if (!levelDone && itemCount == 0 && introTimer >= 2000) {
                    updatePatroller(delta);
                }
                if (dustTimer > 0) {
                    updateDust(delta);
                }
            }

            // Converts the dirty tile rectangle to map pixels and clamps it to the visible area
            // before redrawing it. For example, dirtyLeft 3 and dirtyRight 4 give rx 24 and rw 54.
            if (dirtyMap) {
                int rightAdjust = 6;
                int bottomAdjust = 6;
                // A rectangle touching the last column or row pulls its far edge 7 pixels in,
                // instead of extending 6 past the cell.
                if (dirtyRight == mapCols - 1) {
                    rightAdjust = -7;
                }
                if (dirtyBottom == mapRows - 1) {
                    bottomAdjust = -7;
                }

                int rx = dirtyLeft * 12 - 6 - 6;
                int ry = dirtyTop * 12 - 6 - 6;
                int rw = dirtyRight * 12 + 6 + rightAdjust;
                int rh = dirtyBottom * 12 + 6 + bottomAdjust;

                // rw and rh are far-edge coordinates and are clamped like rx and ry to the
                // viewport around the camera.
                if (ry < camera[1] - (height >> 1)) {
                    ry = camera[1] - (height >> 1);
                }
                if (rh > camera[1] + (height >> 1) - 1) {
                    rh = camera[1] + (height >> 1) - 1;
                }
                if (rx < camera[0] - (screenWidth >> 1)) {
                    rx = camera[0] - (screenWidth >> 1);
                }
                if (rw > camera[0] + (screenWidth >> 1) - 1) {
                    rw = camera[0] + (screenWidth >> 1) - 1;
                }

                mapView.drawArea(ScrollingMap.bufferGraphics, rx, ry, rw, rh, true);
                dirtyMap = false;
            }
        } else {
            showDialog();
            if (levelId == 2) {
                checkLevelEvents();
            }
        }

        // Messages from showMessage are handed over here at the end of the tick, with the
        // direction flags cleared just as showDialog does.
        if (showDialogFlag) {
            GameEngine.setPendingScreen(dialogScroll);
            showDialogFlag = false;
            needsDraw = true;
            keyHandled[3] = false;
            keyHandled[2] = false;
            keyHandled[1] = false;
            keyHandled[0] = false;
        }
    }

    /**
     * Steps the helper into a neighbouring cell with field 0 or 1 that is not a wall or occupied.
     * After five failed attempts it becomes caught instead.
     */
    private void moveHelper() {
        helper.fromCol = helper.col;
        helper.fromRow = helper.row;
        int dir = Math.abs(rng.nextInt() % 4);
        byte tries = 0;
        while (tries < 5) {
            // Moving to row+1 is down, direction 2, matching the player's codes.
            if (dir == 0 && tileMap[helper.row + 1][helper.col] < 2 && tileMap[helper.row + 1][helper.col] > -1
                    && !isBlocked(helper.col, helper.row + 1)) {
                helper.row++;
                helper.direction = 2;
                break;
            }
            if (dir == 1 && tileMap[helper.row - 1][helper.col] < 2 && tileMap[helper.row - 1][helper.col] > -1
                    && !isBlocked(helper.col, helper.row - 1)) {
                helper.row--;
                helper.direction = 4;
                break;
            }
            if (dir == 2 && tileMap[helper.row][helper.col + 1] < 2 && tileMap[helper.row][helper.col + 1] > -1
                    && !isBlocked(helper.col + 1, helper.row)) {
                helper.col++;
                helper.direction = 1;
                break;
            }
            if (dir == 3 && tileMap[helper.row][helper.col - 1] < 2 && tileMap[helper.row][helper.col - 1] > -1
                    && !isBlocked(helper.col - 1, helper.row)) {
                helper.col--;
                helper.direction = 3;
                break;
            }
            dir++;
            if (dir == 4) {
                dir = 0;
            }
            // The check comes after the fifth attempt, so every direction is tried once and the
            // random start is tried twice before the helper is caught.
            if (tries == 4) {
                // Nowhere to go: the helper is caught
                helperWaiting = true;
                helper.moveTimer = 0;
                helper.caughtTimer = 1;
                spawnSparks(helper.x, helper.y, rng.nextInt() % 20, 11141120);
                pushCount++;
                // On level 7 the first capture grants a key and sets stage 2.
                if (pushCount == 1 && levelId == 7 && stage <= 1) {
                    showMessage(AssetLoader.getString(41), -1);
                    keyCount++;
                    messageId = 57;
                    stage = 2;
                    needsDraw = true;
                }
                return;
            }
            tries++;
        }
        // A helper that lands on field 0 stops taking new steps.
        if (tileMap[helper.row][helper.col] == 0) {
            helperWaiting = true;
        }
        helper.moveTimer = 2;
    }

    /**
     * Moves the patroller one cell. Between waypoints it keeps its direction. On a waypoint it
     * picks, among the waypoints 1 to 8 steps away, the one nearest the player and heads for it.
     */
    private void routePatroller() {
        patroller.fromCol = patroller.col;
        patroller.fromRow = patroller.row;
        // Direction codes are 2 down, 4 up and 1 right, with anything else moving left.
        if (returnMode) {
            if (patroller.direction == 2) {
                patroller.row++;
            } else if (patroller.direction == 4) {
                patroller.row--;
            } else if (patroller.direction == 1) {
                patroller.col++;
            } else {
                patroller.col--;
            }
            if (patroller.col == lastWaypointCol && patroller.row == lastWaypointRow) {
                returnMode = false;
            }
            patroller.moveTimer = 2;
            return;
        }

        // Head for the reachable waypoint nearest to the player
        byte bestDist = 99;
        // With waypoints six cells apart, only the orthogonal neighbours of the current waypoint
        // are within eight steps. If none qualify, index 0 is used.
        byte bestIndex = 0;
        byte i = 0;
        while (i < waypoints[0].length) {
            visited[i] = false;
            byte dist;
            // Example: from the centre (8,8) with the player at column 13 and row 9, waypoint 5 at
            // (14,8) is 2 away from the player and wins, so the patroller heads right.
            if ((dist = (byte) (Math.abs(patroller.col - waypoints[0][i]) + Math.abs(patroller.row - waypoints[1][i]))) <= 8 && dist != 0) {
                visited[i] = true;
                byte pdist;
                if ((pdist = (byte) (Math.abs(player.col - waypoints[0][i]) + Math.abs(player.row - waypoints[1][i]))) < bestDist) {
                    bestDist = pdist;
                    bestIndex = i;
                }
            }
            i++;
        }

        // Motion is along a straight line: vertical when the columns match, otherwise horizontal.
        // The final else covers moving left.
        if (patroller.col == waypoints[0][bestIndex] && patroller.row < waypoints[1][bestIndex]) {
            patroller.direction = 2;
            patroller.row++;
        } else if (patroller.col == waypoints[0][bestIndex] && patroller.row > waypoints[1][bestIndex]) {
            patroller.direction = 4;
            patroller.row--;
        } else if (patroller.row == waypoints[1][bestIndex] && patroller.col < waypoints[0][bestIndex]) {
            patroller.direction = 1;
            patroller.col++;
        } else {
            patroller.direction = 3;
            patroller.col--;
        }

        lastWaypointCol = waypoints[0][bestIndex];
        lastWaypointRow = waypoints[1][bestIndex];
        returnMode = true;
        patroller.moveTimer = 2;
    }

    /**
     * Only one direction is handled per step, with priority left, right, up, down. Each move is
     * followed by a level-event check.
     */
    public final void moveByInput() {
        if (keyHandled[0]) {
            movePlayer(-1, 0, 3);
            checkLevelEvents();
        } else if (keyHandled[1]) {
            movePlayer(1, 0, 1);
            checkLevelEvents();
        } else if (keyHandled[2]) {
            movePlayer(0, -1, 4);
            checkLevelEvents();
        } else if (keyHandled[3]) {
            movePlayer(0, 1, 2);
            checkLevelEvents();
        }
    }

    /**
     * Opens a plate's door while a block, the player or any object stands on the plate, and closes
     * it otherwise. Each change rewrites the door in tileMap and in its four collision cells and
     * queues a world refresh around it.
     */
    private void updateSwitches() {
        byte i = 0;
        while (i < switchCount) {
            boolean active = false;
            if (tileMap[portals[0][i]][portals[1][i]] == -7) {
                active = true;
            } else if (player.col == portals[1][i] && player.row == portals[0][i]) {
                active = true;
            } else {
                for (byte j = 0; j < objectCount; j++) {
                    if (portals[0][i] == objects[0][j] && portals[1][i] == objects[1][j]) {
                        active = true;
                        break;
                    }
                }
            }
            // The open flag makes each change happen once, instead of on every call while the
            // plate stays pressed.
            if (active && portals[4][i] == 0) {
                portals[4][i] = 1;
                tileMap[portals[2][i]][portals[3][i]] = 0;
                collisionGrid[portals[2][i] * 2][portals[3][i] * 2] = 0;
                collisionGrid[portals[2][i] * 2 + 1][portals[3][i] * 2] = 0;
                collisionGrid[portals[2][i] * 2 + 1][portals[3][i] * 2 + 1] = 0;
                collisionGrid[portals[2][i] * 2][portals[3][i] * 2 + 1] = 0;
                needsWorldRefresh = true;
                lastPushRow = portals[2][i];
                lastPushCol = portals[3][i];
                pushPending = true;
            } else if (!active && portals[4][i] == 1) {
                portals[4][i] = 0;
                int newTile;
                // A closed door becomes -16 when a wall other than a block sits left or right of
                // it, and -17 otherwise.
                if ((tileMap[portals[2][i]][portals[3][i] + 1] < 0 && tileMap[portals[2][i]][portals[3][i] + 1] != -7)
                        || (tileMap[portals[2][i]][portals[3][i] - 1] < 0 && tileMap[portals[2][i]][portals[3][i] - 1] != -7)) {
                    newTile = -16;
                } else {
                    newTile = -17;
                }
                tileMap[portals[2][i]][portals[3][i]] = (byte) newTile;
                collisionGrid[portals[2][i] * 2][portals[3][i] * 2] = (byte) newTile;
                collisionGrid[portals[2][i] * 2 + 1][portals[3][i] * 2] = (byte) newTile;
                collisionGrid[portals[2][i] * 2 + 1][portals[3][i] * 2 + 1] = (byte) newTile;
                collisionGrid[portals[2][i] * 2][portals[3][i] * 2 + 1] = (byte) newTile;
                needsWorldRefresh = true;
                lastPushRow = portals[2][i];
                lastPushCol = portals[3][i];
                pushPending = true;
            }
            i++;
        }
    }

    /**
     * On success it plays the jingle, stops the game, records the placed count and requests a
     * save, with a longer message when the count beats the stored value for this level. Otherwise
     * it shows the failure string.
     */
    private void showLevelResult() {
        if (levelDone) {
            if (MidiPlayer.isEnabled()) {
                MidiPlayer.playMidi(19, 1);
            }
            alive = false;
            earnedCount = placedCount;
            saveRequested = true;
            if (EventHandler.saveData[levelId] < earnedCount && earnedCount != 0) {
                showMessage(new StringBuffer().append(AssetLoader.getString(35)).append(" ").append(earnedCount).append("/").append(goalCount).append("\n")
                        .append(earnedCount).append(" ").append(AssetLoader.getString(36)).toString(), -1);
                return;
            }
            showMessage(new StringBuffer().append(AssetLoader.getString(35)).append(" ").append(earnedCount).append("/").append(goalCount).toString(), -1);
            return;
        }
        showMessage(AssetLoader.getString(37), -1);
    }

    /**
     * Clears the direction flags first, so that a held key does not move the player behind the
     * result message.
     */
    private void clearInputAndShowResult() {
        keyHandled[3] = false;
        keyHandled[2] = false;
        keyHandled[1] = false;
        keyHandled[0] = false;
        showLevelResult();
    }

    /**
     * Reports whether an item or a kind-5 object occupies a cell. Note that x is the column and y
     * is the row.
     */
    private boolean isBlocked(int x, int y) {
        byte i = 0;
        while (i < itemCount) {
            if (items[0][i] == y && items[1][i] == x) {
                return true;
            }
            i++;
        }
        i = 0;
        while (i < objectCount) {
            if (objects[5][i] == 5 && objects[0][i] == y && objects[1][i] == x) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Handles one step of the player. A held directional object first turns in place. Walls and
     * special tiles react to a bump. Items and kind-5 objects block and trigger. A block is
     * pushed, or pulled when it is stuck. Otherwise the player moves. Bonuses are checked in every
     * case that does not return early.
     */
    private void movePlayer(int dx, int dy, int direction) {
        int dirSign = 1;
        // pushCol and pushRow point at the cell beyond the target, where a pushed block lands.
        int pushCol = dx + dx;
        int pushRow = dy + dy;
        boolean bumped = false;
        // Pressing a new direction while holding a directional object only turns the player and
        // the object, without moving.
        if (carriedObject != -1 && objects[3][carriedObject] != 0 && direction != player.direction) {
            player.direction = (byte) direction;
            objects[3][carriedObject] = player.direction;
            player.turnTimer = 1;
            countPlaced();
            refreshBoard(true);
            return;
        }

        // Every negative tile except the block -7 is solid, so the player stays in place and the
        // tile may react.
        if (tileMap[player.row + dy][player.col + dx] <= -1 && tileMap[player.row + dy][player.col + dx] != -7) {
            bumped = true;
            if (direction != player.direction) {
                player.direction = (byte) direction;
                player.turnTimer = 1;
            }
            // -8 turns into -11, and -36 into -37, when bumped.
            if (tileMap[player.row + dy][player.col + dx] == -8) {
                tileMap[player.row + dy][player.col + dx] = -11;
                markDirty(player.col + dx, player.row + dy);
            } else if (tileMap[player.row + dy][player.col + dx] == -36) {
                tileMap[player.row + dy][player.col + dx] = -37;
                markDirty(player.col + dx, player.row + dy);
            } else if (tileMap[player.row + dy][player.col + dx] == -16 || tileMap[player.row + dy][player.col + dx] == -17) {
                showMessage(AssetLoader.getString(38), -1);
            } else if (tileMap[player.row + dy][player.col + dx] == -9) {
                heal();
                tileMap[player.row + dy][player.col + dx] = -11;
                markDirty(player.col + dx, player.row + dy);
                showMessage(AssetLoader.getString(40), -1);
            } else if (tileMap[player.row + dy][player.col + dx] == -10) {
                keyCount++;
                needsDraw = true;
                tileMap[player.row + dy][player.col + dx] = -11;
                markDirty(player.col + dx, player.row + dy);
                showMessage(AssetLoader.getString(41), -1);
            } else if (tileMap[player.row + dy][player.col + dx] == -19 || tileMap[player.row + dy][player.col + dx] == -38) {
                for (byte idx = 0; idx < objectCount; idx++) {
                    if (objects[0][idx] == player.row + dy + 1 && objects[1][idx] == player.col + dx
                            && objects[5][idx] != 0) {
                        showMessage(AssetLoader.getString(39), -1);
                        return;
                    }
                }
                byte j = 0;
                while (j < itemCount) {
                    if (items[0][j] == player.row + dy && items[1][j] == player.col + dx) {
                        if (tileMap[items[0][j] + 1][items[1][j]] == -7) {
                            showMessage(AssetLoader.getString(39), -1);
                            return;
                        }
                        items[0][j]++;
                        countPlaced();
                        break;
                    }
                    j++;
                }
                if (tileMap[player.row + dy][player.col + dx] == -19) {
                    tileMap[player.row + dy][player.col + dx] = -11;
                } else {
                    tileMap[player.row + dy][player.col + dx] = -37;
                }
                markDirty(player.col + dx, player.row + dy);
                if (tileMap[player.row + dy][player.col + dx] == -11) {
                    showMessage(AssetLoader.getString(44), -1);
                } else {
                    showMessage(AssetLoader.getString(45), -1);
                }
            } else if (tileMap[player.row + dy][player.col + dx] <= -12 && tileMap[player.row + dy][player.col + dx] >= -15) {
                if (tileMap[player.row + dy][player.col + dx] == -14 || tileMap[player.row + dy][player.col + dx] == -15) {
                    if (keyCount <= 0) {
                        showMessage(AssetLoader.getString(42), -1);
                        return;
                    }
                    keyCount--;
                    needsDraw = true;
                    showMessage(AssetLoader.getString(43), -1);
                }
                tileMap[player.row + dy][player.col + dx] = 0;
                collisionGrid[(player.row + dy) * 2][(player.col + dx) * 2] = 0;
                collisionGrid[(player.row + dy) * 2 + 1][(player.col + dx) * 2] = 0;
                collisionGrid[(player.row + dy) * 2 + 1][(player.col + dx) * 2 + 1] = 0;
                collisionGrid[(player.row + dy) * 2][(player.col + dx) * 2 + 1] = 0;
                needsWorldRefresh = true;
                pushFromRow = (byte) (player.row + dy);
                pushFromCol = (byte) (player.col + dx);
                pendingRow = player.row;
                pendingCol = player.col;
                pendingPush = true;
                refreshBoard(true);
            } else if (tileMap[player.row + dy][player.col + dx] <= -20 && tileMap[player.row + dy][player.col + dx] >= -26) {
                // Tiles -20 to -26 start scripts 18 to 24. For example, -22 gives 22 - 20 + 18 =
                // 20.
                setScript((byte) (-tileMap[player.row + dy][player.col + dx] - 20 + 18));
            } else if (tileMap[player.row + dy][player.col + dx] == -100
                    || tileMap[player.row + dy][player.col + dx] == -101
                    || tileMap[player.row + dy][player.col + dx] == -102) {
                clearInputAndShowResult();
            } else if (tileMap[player.row + dy][player.col + dx] == -103) {
                // Edge markers -103 and -104 switch on the kind-4 object that loadLevel placed on
                // the player's cell. carriedObject is swapped in so that updateBoard's
                // carried-object branch computes that mask, and is then restored.
                for (byte idx = 0; idx < objectCount; idx++) {
                    if (objects[5][idx] == 4 && objects[4][idx] == 0 && objects[0][idx] == player.row && objects[1][idx] == player.col) {
                        objects[4][idx] = 1;
                        tileMap[player.row + dy][player.col + dx] = -105;
                        markDirty(player.col + dx, player.row + dy);
                        byte held = carriedObject;
                        carriedObject = idx;
                        refreshBoard(false);
                        carriedObject = held;
                        break;
                    }
                }
            } else if (tileMap[player.row + dy][player.col + dx] == -104) {
                for (byte idx = 0; idx < objectCount; idx++) {
                    if (objects[5][idx] == 4 && objects[4][idx] == 0 && objects[0][idx] == player.row && objects[1][idx] == player.col) {
                        objects[4][idx] = 1;
                        tileMap[player.row + dy][player.col + dx] = -106;
                        markDirty(player.col + dx, player.row + dy);
                        byte held = carriedObject;
                        carriedObject = idx;
                        refreshBoard(false);
                        carriedObject = held;
                        break;
                    }
                }
            }
        } else {
            // A block that cannot be pushed further is pulled instead, if the cell behind is free
            if (tileMap[player.row + dy][player.col + dx] == -7
                    && (tileMap[player.row + dy + dy][player.col + dx + dx] < 0 || isBlocked(player.col + dx + dx, player.row + dy + dy))) {
                // Pulling needs a free cell behind the player. The block then moves into the
                // player's current cell while the player steps back, because pushCol and pushRow
                // are 0.
                if (tileMap[player.row - dy][player.col - dx] < 0 || isBlocked(player.col - dx, player.row - dy)) {
                    return;
                }
                dirSign = -1;
                pushCol = 0;
                pushRow = 0;
            }

            byte idx = 0;
            while (idx < itemCount) {
                if (items[0][idx] == player.row + dy && items[1][idx] == player.col + dx) {
                    // Items block the step. Script and level-specific kinds trigger once, goal
                    // items above 17 only turn the player.
                    if (items[2][idx] == 0 && items[3][idx] <= 17) {
                        if (items[3][idx] > -1) {
                            setScript(items[3][idx]);
                            items[2][idx] = 1;
                        } else if (levelId == 12) {
                            queueDialog((byte) 7);
                            items[2][0] = 1;
                            items[2][1] = 1;
                            messageId = 46;
                            levelDone = true;
                        } else if (levelId == 0) {
                            queueDialog((byte) 23);
                            items[2][idx] = 1;
                        } else if (levelId == 2) {
                            queueDialog((byte) 24);
                            items[2][idx] = 1;
                        } else if (levelId == 4 && items[3][idx] == -8) {
                            queueDialog((byte) 25);
                            items[2][idx] = 1;
                        } else if (levelId == 4 && items[3][idx] == -9) {
                            queueDialog((byte) 26);
                            items[2][idx] = 1;
                        } else if (levelId == 11) {
                            queueDialog((byte) 4);
                            items[2][idx] = 1;
                        }
                    }
                    if (direction != player.direction) {
                        player.direction = (byte) direction;
                        player.turnTimer = 1;
                    }
                    return;
                }
                idx++;
            }

            for (int i = 0; i < objectCount; i++) {
                if (objects[5][i] == 5 && objects[0][i] == player.row + dy && objects[1][i] == player.col + dx) {
                    // Kind-5 objects block the step. The first bump activates them for good,
                    // because clearActiveFlags never resets kind 5.
                    if (objects[4][i] == 0) {
                        objects[4][i] = 1;
                        byte held = carriedObject;
                        carriedObject = (byte) i;
                        refreshBoard(true);
                        carriedObject = held;
                    }
                    if (direction != player.direction) {
                        player.direction = (byte) direction;
                        player.turnTimer = 1;
                    }
                    return;
                }
            }

            if (tileMap[player.row + dy][player.col + dx] == -7) {
                int extraCol = 0;
                int extraRow = 0;
                byte i = 0;
                // A block does not rest on a door cell; it slides one cell further
                while (i < switchCount) {
                    // A block is not left on a door cell: it moves one more cell, and the push is
                    // cancelled if another block already sits there.
                    if (portals[2][i] == player.row + pushRow && portals[3][i] == player.col + pushCol) {
                        extraCol = dx;
                        extraRow = dy;
                        if (tileMap[player.row + pushRow + extraRow][player.col + pushCol + extraCol] == -7) {
                            return;
                        }
                        break;
                    }
                    i++;
                }
                // The block is moved in tileMap and in the collision grid so that pathCost sees it
                // at its new place.
                tileMap[player.row + dy][player.col + dx] = 0;
                tileMap[player.row + pushRow + extraRow][player.col + pushCol + extraCol] = -7;
                collisionGrid[(player.row + dy) * 2][(player.col + dx) * 2] = 0;
                collisionGrid[(player.row + dy) * 2 + 1][(player.col + dx) * 2] = 0;
                collisionGrid[(player.row + dy) * 2 + 1][(player.col + dx) * 2 + 1] = 0;
                collisionGrid[(player.row + dy) * 2][(player.col + dx) * 2 + 1] = 0;
                collisionGrid[(player.row + pushRow + extraRow) * 2][(player.col + pushCol + extraCol) * 2] = -7;
                collisionGrid[(player.row + pushRow + extraRow) * 2 + 1][(player.col + pushCol + extraCol) * 2] = -7;
                collisionGrid[(player.row + pushRow + extraRow) * 2 + 1][(player.col + pushCol + extraCol) * 2 + 1] = -7;
                collisionGrid[(player.row + pushRow + extraRow) * 2][(player.col + pushCol + extraCol) * 2 + 1] = -7;
                needsWorldRefresh = true;
                pushFromRow = (byte) (player.row + dy);
                pushFromCol = (byte) (player.col + dx);
                pendingRow = (byte) (player.row + pushRow + extraRow);
                pendingCol = (byte) (player.col + pushCol + extraCol);
                pendingPush = true;
            }
            player.fromCol = player.col;
            player.fromRow = player.row;
            // When pulling, dirSign reverses the step. The player always faces the way it actually
            // moves, so pulling while pressing right faces left.
            player.col += dx * dirSign;
            player.row += dy * dirSign;
            player.moveTimer = 1;
            if (dx == 1 && dirSign == 1) {
                player.direction = 1;
            } else if (dx == 1 && dirSign == -1) {
                player.direction = 3;
            } else if (dx == -1 && dirSign == 1) {
                player.direction = 3;
            } else if (dx == -1 && dirSign == -1) {
                player.direction = 1;
            } else if (dy == 1 && dirSign == 1) {
                player.direction = 2;
            } else if (dy == 1 && dirSign == -1) {
                player.direction = 4;
            } else if (dy == -1 && dirSign == 1) {
                player.direction = 4;
            } else if (dy == -1 && dirSign == -1) {
                player.direction = 2;
            }

            // The held object moves with the player and, if directional, turns to face the same
            // way.
            if (carriedObject != -1) {
                objects[0][carriedObject] = player.row;
                objects[1][carriedObject] = player.col;
                if (objects[3][carriedObject] != 0) {
                    objects[3][carriedObject] = player.direction;
                }
            }
            updateSwitches();
            // Both branches recompute the whole field after a move that carried an object or
            // changed a wall.
            if (carriedObject != -1 && !needsWorldRefresh) {
                refreshBoard(true);
            } else if (needsWorldRefresh) {
                refreshBoard(true);
            }
        }

        // A bonus fires once, when the player stands on it or bumps into a wall cell holding it.
        for (byte idx = 0; idx < bonusCount; idx++) {
            if (((bonuses[0][idx] == player.row && bonuses[1][idx] == player.col)
                    || (bonuses[0][idx] == player.row + dy && bonuses[1][idx] == player.col + dx && bumped))
                    && bonuses[2][idx] == 0) {
                queueDialog(bonuses[3][idx]);
                bonuses[2][idx] = 1;
            }
        }
    }

    /**
     * Builds a one-item message window at 85% of the screen width and flags it. onTick shows it at
     * the end of the tick.
     */
    private void showMessage(String text, int speaker) {
        showDialogFlag = true;
        dialogItems = new MenuItem[1];
        if (speaker == -1) {
            dialogItems[0] = new MenuItem(text, 85 * screenWidth / 100, 2);
        } else {
            dialogItems[0] = new MenuItem(text, 85 * screenWidth / 100, 2, speaker);
        }
        if (dialogItems[0].height > screenHeight - 10) {
            dialogScroll = new ScrollMenu(dialogItems, screenHeight - 10, this, AssetLoader.getString(14));
        } else {
            dialogScroll = new ScrollMenu(dialogItems, dialogItems[0].height, this, AssetLoader.getString(14));
        }
    }

    /**
     * Starts a script at its first line. onTick plays it on the following ticks.
     */
    private void setScript(byte scriptNum) {
        scriptIndex = scriptNum;
        lineIndex = 0;
    }

    /**
     * queueDialog indices map to scriptTable rows from 25 upward. On level 13 any dialog also
     * completes the level.
     */
    private void queueDialog(byte dialogIndex) {
        setScript((byte) (dialogIndex + 18 + 7));
        if (levelId == 13) {
            levelDone = true;
        }
    }

    /**
     * Counts goal items whose cell field is above 1, and asks for a HUD redraw when the count
     * changes.
     */
    private void countPlaced() {
        prevPlacedCount = placedCount;
        placedCount = 0;
        byte i = 0;
        while (i < itemCount) {
            if (items[3][i] > 17 && tileMap[items[0][i]][items[1][i]] > 1) {
                placedCount++;
            }
            i++;
        }
        if (placedCount != prevPlacedCount) {
            needsDraw = true;
        }
    }

    /**
     * Replaces the dirty rectangle with the 2 by 2 tile area starting at the given cell, rather
     * than adding to it.
     */
    private void markDirty(int x, int y) {
        dirtyTop = (byte) y;
        dirtyLeft = (byte) x;
        dirtyBottom = (byte) (dirtyTop + 1);
        dirtyRight = (byte) (dirtyLeft + 1);
        dirtyMap = true;
    }

    /**
     * Two key codes map to each direction and clear its flag. Other keys are ignored.
     */
    public final void onKeyRelease(int keyCode) {
        switch (keyCode) {
            case 1:
            case 12:
                keyHandled[2] = false;
                return;
            case 2:
            case 18:
                keyHandled[3] = false;
                break;
            case 3:
            case 14:
                keyHandled[0] = false;
                return;
            case 4:
            case 16:
                keyHandled[1] = false;
                return;
            default:
                break;
        }
    }

    /**
     * Matches the cheat sequence before normal key handling. A key that breaks the sequence resets
     * it to 0 without counting as a new start, so 13, 13, 13 leaves cheatIndex at 0.
     */
    public final synchronized void onKeyPress(int keyCode) {
        if (keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                // Level 14 ignores the sequence. Levels 10 and 12 divert to engine event 19 while
                // their save flag is 0. Otherwise every goal counts as placed and the result is
                // shown.
                if (levelId != 14) {
                    if (EventHandler.saveData[32] == 0 && levelId == 10) {
                        GameEngine.enqueue(19, this);
                    } else if (EventHandler.saveData[33] == 0 && levelId == 12) {
                        GameEngine.enqueue(19, this);
                    } else {
                        placedCount = goalCount;
                        levelDone = true;
                        showLevelResult();
                    }
                }
            }
        } else {
            cheatIndex = 0;
        }

        switch (keyCode) {
            case 1:
            case 12:
                keyHandled[2] = true;
                return;
            case 2:
            case 18:
                keyHandled[3] = true;
                return;
            case 3:
            case 14:
                keyHandled[0] = true;
                return;
            case 4:
            case 16:
                keyHandled[1] = true;
                return;
            // Key 5 enqueues engine event 46 while the player is alive.
            case 5:
                if (alive) {
                    GameEngine.enqueue(46, null);
                    return;
                }
                break;
            case 7:
            case 15:
                if (alive) {
                    actionButton();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks up the first object of kind 0 to 2 on the player's cell, activating kinds 0 and 1 and
     * turning directional ones to the player's facing. If something is already held, it is dropped
     * where it stands, still active and without a recompute.
     */
    public final void actionButton() {
        boolean changed = false;
        if (carriedObject == -1) {
            byte idx = 0;
            while (idx < objectCount) {
                if (objects[0][idx] == player.row && objects[1][idx] == player.col && objects[5][idx] < 3) {
                    carriedObject = idx;
                    if ((objects[5][carriedObject] == 0 || objects[5][carriedObject] == 1) && objects[4][carriedObject] == 0) {
                        objects[4][carriedObject] = 1;
                        changed = true;
                    }
                    if (objects[3][carriedObject] != player.direction && objects[5][carriedObject] != 0) {
                        objects[3][carriedObject] = player.direction;
                        changed = true;
                    }
                    break;
                }
                idx++;
            }
            if (changed) {
                refreshBoard(true);
            }
        } else {
            carriedObject = -1;
        }
    }

    private void drawHud(Graphics g) {
        // The first draw after construction uses up ready. Later draws clear needsDraw.
        if (ready) {
            ready = false;
        } else {
            needsDraw = false;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        int hudTop = height;
        byte i = 0;
        // Tiles of sprite 63 are stepped by its width, with one extra tile so that a partial last
        // tile reaches the right edge.
        while (i < screenWidth / AssetLoader.getIndexValue(63, 2) + 1) {
            AssetLoader.drawTile(i * AssetLoader.getIndexValue(63, 2), hudTop, 63, g);
            i++;
        }

        String healthText = new StringBuffer().append(health).append("/").append(maxHealth).toString();
        g.setColor(0);
        g.fillRect(0, hudTop + AssetLoader.getIndexValue(63, 3), screenWidth, hudHeight);
        g.setColor(13421772);
        AssetLoader.drawTile(10, screenHeight - fontHeight - 6, 78, g);
        AssetLoader.drawTile(screenWidth / 2 - 3, screenHeight - fontHeight - 7, 65, g);
        AssetLoader.drawTile(screenWidth - 13 - font.stringWidth(healthText), screenHeight - fontHeight - 6, 64, g);

        g.drawString(healthText, screenWidth - 4, screenHeight - fontHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(new StringBuffer().append("").append(keyCount).toString(), screenWidth / 2 + 8, screenHeight - fontHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(new StringBuffer().append(placedCount).append("/").append(goalCount).toString(), 20, screenHeight - fontHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
        // messageId -666 draws no message.
        if (messageId != -666) {
            g.drawString(AssetLoader.getString(messageId), screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
        AssetLoader.drawTile(7, screenHeight - 8, 84, g);
    }

    /**
     * Draws the plate sprite only where the plate's cell has a field above 0, clipped behind any
     * wall in the row below.
     */
    private void drawPortals(Graphics g) {
        byte i = 0;
        while (i < switchCount) {
            if (tileMap[portals[0][i]][portals[1][i]] > 0) {
                int screenX = portals[1][i] * 12 - camera[0] + (screenWidth >> 1);
                int screenY = portals[0][i] * 12 - camera[1] + (height >> 1);
                if (isOnScreen(screenX, screenY)) {
                    drawWallClip(portals[1][i], portals[0][i], g);
                    AssetLoader.drawTile(screenX, screenY, 38, g);
                    g.setClip(0, 0, screenWidth, height);
                }
            }
            i++;
        }
    }

    /**
     * Draws items only on cells with a field above 0. Goal kinds 18 and 19 show a different sprite
     * once their field exceeds 1, the same test countPlaced uses.
     */
    private void drawItems(Graphics g) {
        byte i = 0;
        while (i < itemCount) {
            if (tileMap[items[0][i]][items[1][i]] > 0) {
                int screenX = items[1][i] * 12 - camera[0] + (screenWidth >> 1);
                int screenY = items[0][i] * 12 - camera[1] + (height >> 1);
                if (isOnScreen(screenX, screenY)) {
                    drawWallClip(items[1][i], items[0][i], g);
                    if (items[3][i] == 18) {
                        if (tileMap[items[0][i]][items[1][i]] > 1) {
                            AssetLoader.drawTile(screenX, screenY, 50, g);
                        } else {
                            AssetLoader.drawTile(screenX, screenY, 49, g);
                        }
                    } else if (items[3][i] == 19) {
                        if (tileMap[items[0][i]][items[1][i]] > 1) {
                            AssetLoader.drawTile(screenX, screenY, 58, g);
                        } else {
                            AssetLoader.drawTile(screenX, screenY, 67, g);
                        }
                    } else {
                        AssetLoader.drawTile(screenX, screenY, spriteForTile(items[3][i]), g);
                    }
                    g.setClip(0, 0, screenWidth, height);
                }
            }
            i++;
        }
    }

    /**
     * Maps an item kind to a sprite. Kinds not listed fall through to sprite 55.
     */
    private int spriteForTile(byte tileType) {
        if (tileType == -7 || tileType == 10 || tileType == 11 || tileType == -2) {
            return 54;
        }
        if (tileType == 4 || tileType == 7 || tileType == 9) {
            return 57;
        }
        if (tileType == -8) {
            return 59;
        }
        if (tileType == -9) {
            return 68;
        }
        if (tileType == -4) {
            return 56;
        }
        if (tileType == -1 || tileType == 12 || tileType == -3 || tileType == -5) {
            return 58;
        }
        return 55;
    }

    /**
     * Draws each spark as one pixel in the current clip, which paint leaves set to the viewport.
     */
    private void drawSparks(Graphics g) {
        byte i = 0;
        while (i < 15) {
            g.setColor(sparkColor);
            g.fillRect(sparks[0][i] - camera[0] + (screenWidth >> 1), sparks[1][i] - camera[1] + (height >> 1), 1, 1);
            i++;
        }
    }

    /**
     * The mode only selects the sprite set. Spent particles are skipped.
     */
    private void drawDust(Graphics g, int mode) {
        g.setClip(0, 0, screenWidth, height);
        int baseTile;
        if (mode == 0) {
            baseTile = 112;
        } else if (mode == 1) {
            baseTile = 118;
        } else {
            baseTile = 125;
        }
        byte i = 0;
        while (i < 10) {
            if (dust2[8][i] == 0) {
                AssetLoader.drawTile(dust2[0][i] - camera[0] + (screenWidth >> 1), dust2[1][i] - camera[1] + (height >> 1),
                        baseTile + dust2[7][i], g);
            }
            i++;
        }
    }

    /**
     * Draws hazards only on cells with a field above 0. Variant 4 stacks the sprites of variants 2
     * and 3.
     */
    private void drawHazards(Graphics g) {
        byte i = 0;
        while (i < hazardCount) {
            if (tileMap[hazards[0][i]][hazards[1][i]] > 0) {
                int screenX = hazards[1][i] * 12 - camera[0] + (screenWidth >> 1);
                int screenY = hazards[0][i] * 12 - camera[1] + (height >> 1);
                if (isOnScreen(screenX, screenY)) {
                    drawWallClip(hazards[1][i], hazards[0][i], g);
                    if (hazards[2][i] == 0) {
                        AssetLoader.drawTile(screenX, screenY, 24, g);
                    } else if (hazards[2][i] == 1) {
                        AssetLoader.drawTile(screenX, screenY, 74, g);
                    } else if (hazards[2][i] == 2) {
                        AssetLoader.drawTile(screenX, screenY, 71, g);
                    } else if (hazards[2][i] == 3) {
                        AssetLoader.drawTile(screenX, screenY, 70, g);
                    } else if (hazards[2][i] == 4) {
                        AssetLoader.drawTile(screenX, screenY, 71, g);
                        AssetLoader.drawTile(screenX, screenY, 70, g);
                    }
                    g.setClip(0, 0, screenWidth, height);
                }
            }
            i++;
        }
    }

    private void drawGuard(Graphics g) {
        int screenX = guard.x - camera[0] + (screenWidth >> 1);
        int screenY = guard.y - camera[1] + (height >> 1);
        if (isOnScreen(screenX, screenY)) {
            AssetLoader.drawTile(screenX, screenY, 111, g);
        }
    }

    /**
     * The patroller is visible only while its cell has a field above 0. Level 14 uses another
     * sprite set.
     */
    private void drawPatroller(Graphics g) {
        if (tileMap[patroller.row][patroller.col] > 0) {
            int screenX = patroller.x - camera[0] + (screenWidth >> 1);
            int screenY = patroller.y - camera[1] + (height >> 1);
            if (isOnScreen(screenX, screenY)) {
                if (levelId == 14) {
                    AssetLoader.drawTile(screenX, screenY, 121 + patroller.frame, g);
                    return;
                }
                AssetLoader.drawTile(screenX, screenY, 115 + patroller.frame, g);
            }
        }
    }

    /**
     * Draws all nine waypoints, with the next burst target in its highlighted sprite when blink is
     * on.
     */
    private void drawWaypoints(Graphics g) {
        byte i = 0;
        while (i < 9) {
            int screenX = waypoints[0][i] * 12 - camera[0] + (screenWidth >> 1);
            int screenY = waypoints[1][i] * 12 - camera[1] + (height >> 1);
            if (isOnScreen(screenX, screenY)) {
                if (houseIndex == i && blink) {
                    AssetLoader.drawTile(screenX, screenY, 123, g);
                } else {
                    AssetLoader.drawTile(screenX, screenY, 124, g);
                }
            }
            i++;
        }
    }

    /**
     * Draws back to front: map, plates, hazards, objects, helper, items, enemies, dust, player,
     * stun icon, sparks. The HUD is redrawn only when needed.
     */
    public final void paint(Graphics g) {
        // A black screen covers the level-14 ending phases and level 0 before its first tick.
        if ((levelId == 14 && phase >= 100) || (!initHandled && levelId == 0)) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        drawMapView(g);
        drawPortals(g);
        drawHazards(g);
        drawObjects(g);
        drawHelper(g);
        drawItems(g);
        if (levelId == 5 && !levelDone) {
            drawGuard(g);
        }
        if (levelId == 5 && dustTimer > 0) {
            drawDust(g, 0);
        }
        if (levelId == 14) {
            drawWaypoints(g);
        }
        if (levelId == 12 || levelId == 14) {
            if (!levelDone && itemCount != 2) {
                drawPatroller(g);
            }
            if (levelId == 12 && dustTimer > 0) {
                drawDust(g, 1);
            } else if (levelId == 14 && dustTimer > 0) {
                drawDust(g, 2);
            }
        }
        drawPlayer(g);
        drawStunIcon(g);
        if (sparkTimer > 0) {
            drawSparks(g);
        }
        // The HUD is drawn only when this screen is current and needsDraw is set, or on the first
        // draw.
        if ((needsDraw && GameEngine.getCurrentScreen() instanceof GameScreen) || ready) {
            drawHud(g);
            return;
        }

        // While a message window is up, the icon drawn at the bottom left of the HUD is blanked.
        if (GameEngine.getCurrentScreen() instanceof ScrollMenu) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(7, screenHeight - 8, AssetLoader.getIndexValue(84, 2), AssetLoader.getIndexValue(84, 3));
            g.setClip(0, 0, screenWidth, height);
        }
    }

    /**
     * Tests only the top-left corner of a sprite, inclusive of the edges, so a sprite starting
     * just left of or above the view is skipped.
     */
    private boolean isOnScreen(int x, int y) {
        return x <= screenWidth && x >= 0 && y <= height && y >= 0;
    }

    /**
     * Draws objects that are not carried and are of kinds 0, 1, 2 or 5, where the cell has a field
     * above 0 or the object is active.
     */
    private void drawObjects(Graphics g) {
        int screenX;
        int screenY;
        byte i = 0;
        while (i < objectCount) {
            if (objects[5][i] != 3 && objects[5][i] != 4
                    && (tileMap[objects[0][i]][objects[1][i]] > 0 || objects[4][i] == 1)
                    && carriedObject != i) {
                screenX = objects[1][i] * 12 - camera[0] + (screenWidth >> 1);
                screenY = objects[0][i] * 12 - camera[1] + (height >> 1);
                if (objects[5][i] != 4) {
                    drawWallClip(objects[1][i], objects[0][i], g);
                }
                if (isOnScreen(screenX, screenY)) {
                    if (objects[5][i] == 0) {
                        if (objects[4][i] == 0) {
                            AssetLoader.drawTile(screenX, screenY, 85, g);
                        } else {
                            AssetLoader.drawTile(screenX, screenY, 12, g);
                        }
                    } else if (objects[5][i] == 1) {
                        if (objects[4][i] == 0) {
                            AssetLoader.drawTile(screenX, screenY, 86, g);
                        } else {
                            AssetLoader.drawTile(screenX, screenY, targetSprites[objects[3][i]], g);
                        }
                    } else if (objects[5][i] == 2) {
                        AssetLoader.drawTile(screenX, screenY, boxSprites[objects[3][i]], g);
                    } else if (objects[5][i] == 5) {
                        if (objects[4][i] == 1) {
                            AssetLoader.drawTile(screenX, screenY, switchBaseSprites[objects[3][i]], g);
                            AssetLoader.drawTile(screenX, screenY, switchTopSprites[objects[3][i]], g);
                            AssetLoader.drawTile(screenX, screenY, switchGlowSprites[objects[3][i]], g);
                        } else {
                            AssetLoader.drawTile(screenX, screenY, switchBaseSprites[objects[3][i]], g);
                        }
                    }
                }
                g.setClip(0, 0, screenWidth, height);
            }
            i++;
        }
    }

    /**
     * Redraws a wall tile over the player, clipped to end 6 pixels below the player's screen y.
     */
    private void drawWall(byte x, byte y, Graphics g) {
        if (tileMap[y][x] < 0) {
            g.setClip(0, 0, screenWidth, player.y - camera[1] + (height >> 1) + 6);
            AssetLoader.drawTile(x * 12 - camera[0] + (screenWidth >> 1),
                    y * 12 - camera[1] + (height >> 1),
                    ScrollingMap.mapTileType(tileMap[y][x]), g);
        }
    }

    /**
     * Clips drawing to end at the top of the wall sprite in the row below, so that whatever stands
     * behind that wall is hidden by it. The tile height comes from index 5 of the sprite's entry.
     */
    private void drawWallClip(byte x, byte y, Graphics g) {
        if (tileMap[y + 1][x] < 0) {
            int tileH = AssetLoader.getIndexValue(ScrollingMap.mapTileType(tileMap[y + 1][x]), 5);
            int clipY = (y + 1) * 12 - camera[1] + (height >> 1) - tileH;
            if (clipY > height) {
                g.setClip(0, 0, screenWidth, height);
            } else {
                g.setClip(0, 0, screenWidth, clipY);
            }
        } else {
            g.setClip(0, 0, screenWidth, height);
        }
    }

    /**
     * Draws the held object behind or in front of the player depending on facing, draws the
     * player, then redraws the walls in front of them.
     */
    private void drawPlayer(Graphics g) {
        boolean carriedDrawn = false;
        int psx = player.x - camera[0] + (screenWidth >> 1);
        int psy = player.y - camera[1] + (height >> 1);

        // Carried objects behind the player are drawn first or hidden
        if (carriedObject != -1 && player.direction == 4) {
            if (objects[5][carriedObject] == 0) {
                carriedDrawn = true;
            } else if (objects[5][carriedObject] == 1) {
                carriedDrawn = true;
            } else if (objects[5][carriedObject] == 2) {
                AssetLoader.drawTile(psx, psy - 4, boxSprites[objects[3][carriedObject]], g);
                carriedDrawn = true;
            }
        } else if (carriedObject != -1 && (player.direction == 1 || player.direction == 3) && objects[5][carriedObject] == 1) {
            if (player.direction == 1) {
                AssetLoader.drawTile(psx + 2, psy - 2, targetSprites[objects[3][carriedObject]], g);
            } else {
                AssetLoader.drawTile(psx - 4, psy - 4, targetSprites[objects[3][carriedObject]], g);
            }
            carriedDrawn = true;
        }

        // A player that is standing still shows frame 1.
        if (player.moveTimer == 0) {
            AssetLoader.drawTile(player.x - camera[0] + (screenWidth >> 1),
                    player.y - camera[1] + (height >> 1),
                    playerSprites[player.direction][1], g);
        } else {
            AssetLoader.drawTile(player.x - camera[0] + (screenWidth >> 1),
                    player.y - camera[1] + (height >> 1),
                    playerSprites[player.direction][player.frame], g);
        }

        // Offsets per facing and kind place the held object beside the player. When facing up,
        // kinds 0 and 1 are hidden and kind 2 was already drawn above.
        if (carriedObject != -1 && !carriedDrawn) {
            int offsetX = 0;
            int offsetY = 0;
            if (player.direction == 1) {
                if (objects[5][carriedObject] == 0) {
                    offsetX = 2;
                    offsetY = 0;
                } else if (objects[5][carriedObject] == 1) {
                    offsetX = 2;
                    offsetY = -2;
                } else if (objects[5][carriedObject] == 2) {
                    offsetX = 3;
                    offsetY = 0;
                }
            } else if (player.direction == 2) {
                if (objects[5][carriedObject] == 0) {
                    offsetX = -1;
                    offsetY = 0;
                } else if (objects[5][carriedObject] == 1) {
                    offsetX = -2;
                    offsetY = -2;
                } else if (objects[5][carriedObject] == 2) {
                    offsetX = -1;
                    offsetY = -2;
                }
            } else if (player.direction == 3) {
                if (objects[5][carriedObject] == 0) {
                    offsetX = -3;
                    offsetY = 0;
                } else if (objects[5][carriedObject] == 1) {
                    offsetX = -4;
                    offsetY = -4;
                } else if (objects[5][carriedObject] == 2) {
                    offsetX = -4;
                    offsetY = 0;
                }
            }

            if (objects[5][carriedObject] == 0) {
                AssetLoader.drawTile(psx + offsetX, psy + offsetY, 12, g);
            } else if (objects[5][carriedObject] == 1) {
                AssetLoader.drawTile(psx + offsetX, psy + offsetY, targetSprites[objects[3][carriedObject]], g);
            } else if (objects[5][carriedObject] == 2) {
                AssetLoader.drawTile(psx + offsetX, psy + offsetY, boxSprites[objects[3][carriedObject]], g);
            }
        }

        // Redraw walls in front of the player so they overlap the sprite
        drawWall(player.col, (byte) (player.row + 1), g);
        // The wall below the cell being left is redrawn too, so that it covers the player while
        // moving.
        drawWall(player.fromCol, (byte) (player.row + 1), g);
        if (carriedObject != -1 && (objects[5][carriedObject] == 0 || objects[5][carriedObject] == 1) && player.direction == 1) {
            drawWall((byte) (player.col + 1), (byte) (player.row + 1), g);
        } else if (carriedObject != -1 && objects[5][carriedObject] == 2 && (player.direction == 1 || player.direction == 2)) {
            drawWall((byte) (player.col + 1), (byte) (player.row + 1), g);
        }
        if (player.row + 2 < mapRows) {
            drawWall(player.col, (byte) (player.row + 2), g);
        }

        g.setClip(0, 0, screenWidth, height);
    }

    /**
     * The helper shows only while stepping or turning (timers above 1), or in its caught
     * animation. A helper that is standing still is not drawn.
     */
    private void drawHelper(Graphics g) {
        int screenX = helper.x - camera[0] + (screenWidth >> 1);
        int screenY = helper.y - camera[1] + (height >> 1);
        if (isOnScreen(screenX, screenY)) {
            drawWallClip(helper.col, helper.row, g);
            if (helper.moveTimer <= 1 && helper.turnTimer <= 1) {
                if (helper.caughtTimer > 0) {
                    AssetLoader.drawTile(screenX, screenY, 25 + helper.caughtFrame, g);
                }
            } else {
                AssetLoader.drawTile(screenX, screenY, helperSprites[helper.direction][helper.frame], g);
            }
            g.setClip(0, 0, screenWidth, height);
        }
    }

    /**
     * The three icons split the 350 ms stun at 116 and 233 ms.
     */
    private void drawStunIcon(Graphics g) {
        if (stunTimer > 0) {
            int icon;
            if (stunTimer < 116) {
                icon = 75;
            } else if (stunTimer < 233) {
                icon = 73;
            } else {
                icon = 72;
            }
            AssetLoader.drawTile(player.x - camera[0] + (screenWidth >> 1),
                    player.y - camera[1] + (height >> 1),
                    icon, g);
        }
    }

    private void drawMapView(Graphics g) {
        mapView.drawWrapped(g, camera[0], camera[1], 0);
    }

    /**
     * Extracts level content from tileMap in two passes, one to count and one to fill the sized
     * tables. It then sets sprite tables, loads sprite sets and actors, and builds the collision
     * grid last so that it mirrors the rewritten map.
     */
    private void loadLevel(int level) {
        byte objCount = 0;
        byte swCount = 0;
        byte itemCnt = 0;
        byte bonusCnt = 0;
        byte hazCount = 0;
        byte row = 0;
        while (row < mapRows) {
            byte col = 0;
            while (col < mapCols) {
                // Values 1 to 79 are objects, -99 is the player start, -18 a plate, -41 to -62
                // items, -63 to -74 bonuses and -75 to -79 hazards.
                if (tileMap[row][col] > 0 && tileMap[row][col] < 80) {
                    objCount++;
                } else if (tileMap[row][col] == -99) {
                    player.col = col;
                    player.row = row;
                    player.x = player.col * 12;
                    player.y = player.row * 12;
                    tileMap[row][col] = 0;
                } else if (tileMap[row][col] == -18) {
                    swCount++;
                } else if (tileMap[row][col] <= -41 && tileMap[row][col] >= -62) {
                    itemCnt++;
                } else if (tileMap[row][col] <= -63 && tileMap[row][col] >= -74) {
                    bonusCnt++;
                } else if (tileMap[row][col] <= -75 && tileMap[row][col] >= -79) {
                    hazCount++;
                }
                col++;
            }
            row++;
        }

        // Level 7 has one extra bonus, filled in after the scan at the -32 cell.
        if (level == 7) {
            bonusCnt++;
        }

        objectCount = objCount;
        switchCount = swCount;
        itemCount = itemCnt;
        bonusCount = bonusCnt;
        hazardCount = hazCount;

        objectMasks = new byte[objectCount][][];
        // Room for 20 hotspots per object. recomputeHotspots stops adding once it is full.
        hotspots = new int[objectCount * 20][2];
        objects = new byte[6][objectCount];
        portals = new byte[5][switchCount];
        items = new byte[4][itemCount];
        bonuses = new byte[4][bonusCount];
        hazards = new byte[3][hazardCount];

        byte mIndex = 0;
        byte pIndex = 0;
        byte sIndex = 0;
        byte bIndex = 0;
        byte hIndex = 0;
        byte cx = 0;
        byte cy = 0;

        row = 0;
        while (row < mapRows) {
            byte col = 0;
            while (col < mapCols) {
                if (tileMap[row][col] > 0 && tileMap[row][col] < 80) {
                    objects[0][mIndex] = row;
                    objects[1][mIndex] = col;
                    // Tiles 1 to 9 give kind 0 with that radius, and 10 to 19 give kind 1 facing
                    // right with the radius minus 10.
                    if (tileMap[row][col] < 10) {
                        objects[2][mIndex] = tileMap[row][col];
                        objects[3][mIndex] = 0;
                        objects[4][mIndex] = 0;
                        objects[5][mIndex] = 0;
                    } else if (tileMap[row][col] < 20) {
                        objects[2][mIndex] = (byte) (tileMap[row][col] - 10);
                        objects[3][mIndex] = 1;
                        objects[4][mIndex] = 0;
                        objects[5][mIndex] = 1;
                    } else if (tileMap[row][col] < 60) {
                        if (tileMap[row][col] < 30) {
                            objects[2][mIndex] = (byte) (tileMap[row][col] - 20);
                            objects[3][mIndex] = 1;
                        } else if (tileMap[row][col] < 40) {
                            objects[2][mIndex] = (byte) (tileMap[row][col] - 30);
                            objects[3][mIndex] = 2;
                        } else if (tileMap[row][col] < 50) {
                            objects[2][mIndex] = (byte) (tileMap[row][col] - 40);
                            objects[3][mIndex] = 3;
                        } else if (tileMap[row][col] < 60) {
                            objects[2][mIndex] = (byte) (tileMap[row][col] - 50);
                            objects[3][mIndex] = 4;
                        }
                        objects[4][mIndex] = 0;
                        objects[5][mIndex] = 2;
                    } else if (tileMap[row][col] < 70) {
                        // Tiles 60 to 69 give kind 3, active from the start.
                        objects[2][mIndex] = (byte) (tileMap[row][col] - 60);
                        objects[3][mIndex] = 0;
                        objects[4][mIndex] = 1;
                        objects[5][mIndex] = 3;
                    } else if (tileMap[row][col] < 80) {
                        // Tiles 70 to 79 on the map edge give kind 4, moved one cell inward, with
                        // the edge cell kept as marker -103 or -104. Inside the map they give kind
                        // 5 facing away from an adjacent wall. With no adjacent wall, facing and
                        // kind stay 0.
                        objects[2][mIndex] = (byte) (tileMap[row][col] - 70);
                        if (row == mapRows - 1) {
                            objects[3][mIndex] = 4;
                            objects[5][mIndex] = 4;
                            objects[0][mIndex]--;
                            tileMap[row][col] = -103;
                        } else if (row == 0) {
                            objects[3][mIndex] = 2;
                            objects[5][mIndex] = 4;
                            objects[0][mIndex]++;
                            tileMap[row][col] = -103;
                        } else if (col == mapCols - 1) {
                            objects[3][mIndex] = 3;
                            objects[5][mIndex] = 4;
                            objects[1][mIndex]--;
                            tileMap[row][col] = -104;
                        } else if (col == 0) {
                            objects[3][mIndex] = 1;
                            objects[5][mIndex] = 4;
                            objects[1][mIndex]++;
                            tileMap[row][col] = -104;
                        } else if (tileMap[row + 1][col] < 0) {
                            objects[3][mIndex] = 4;
                            objects[5][mIndex] = 5;
                        } else if (tileMap[row - 1][col] < 0) {
                            objects[3][mIndex] = 2;
                            objects[5][mIndex] = 5;
                        } else if (tileMap[row][col + 1] < 0) {
                            objects[3][mIndex] = 3;
                            objects[5][mIndex] = 5;
                        } else if (tileMap[row][col - 1] < 0) {
                            objects[3][mIndex] = 1;
                            objects[5][mIndex] = 5;
                        }
                        objects[4][mIndex] = 0;
                    }
                    // Object cells become floor, except that the edge marker of kind 4 stays in
                    // place.
                    if (objects[5][mIndex] != 4) {
                        tileMap[row][col] = 0;
                    }
                    // The mask side is 2 times the radius minus 1, so a radius of 3 gives 5 by 5,
                    // and the radius must be at least 1.
                    objectMasks[mIndex] = new byte[objects[2][mIndex] * 2 - 1][objects[2][mIndex] * 2 - 1];
                    mIndex++;
                } else if (tileMap[row][col] == -18) {
                    // A pressure plate opens the nearest door
                    byte minDist = 99;
                    // Picks the nearest door by Manhattan distance. On a tie, the first in
                    // row-major order is kept.
                    byte bestR = 0;
                    byte bestC = 0;
                    byte r2 = 0;
                    while (r2 < mapRows) {
                        byte c2 = 0;
                        while (c2 < mapCols) {
                            byte dist;
                            if ((tileMap[r2][c2] == -16 || tileMap[r2][c2] == -17)
                                    && (dist = (byte) (Math.abs(row - r2) + Math.abs(col - c2))) < minDist) {
                                minDist = dist;
                                bestR = r2;
                                bestC = c2;
                            }
                            c2++;
                        }
                        r2++;
                    }
                    portals[0][pIndex] = row;
                    portals[1][pIndex] = col;
                    portals[2][pIndex] = bestR;
                    portals[3][pIndex] = bestC;
                    portals[4][pIndex] = 0;
                    pIndex++;
                    tileMap[row][col] = 0;
                } else if (tileMap[row][col] <= -41 && tileMap[row][col] >= -62) {
                    // The item kind is -tile-41, so -59 gives 18. Kinds 20 and 21 fold into goal
                    // kinds 18 and 19, and some fixed cells get negative level-specific kinds.
                    items[0][sIndex] = row;
                    items[1][sIndex] = col;
                    items[2][sIndex] = 0;
                    if (level == 11 && row == 7 && col == 3) {
                        items[3][sIndex] = -1;
                    } else if (level == 12 && row == 7 && col == 9) {
                        items[3][sIndex] = -2;
                    } else if (level == 12 && row == 8 && col == 9) {
                        items[3][sIndex] = -3;
                    } else if (level == 14 && row == 7 && col == 9) {
                        items[3][sIndex] = -4;
                    } else if (level == 14 && row == 8 && col == 9) {
                        items[3][sIndex] = -5;
                    } else if (level == 0 && row == 7 && col == 3) {
                        items[3][sIndex] = -6;
                    } else if (level == 2 && row == 15 && col == 14) {
                        items[3][sIndex] = -7;
                    } else if (level == 4 && row == 3 && col == 23) {
                        items[3][sIndex] = -8;
                    } else if (level == 4 && row == 11 && col == 24) {
                        items[3][sIndex] = -9;
                    } else {
                        items[3][sIndex] = (byte) (-tileMap[row][col] - 41);
                    }
                    if (items[3][sIndex] > 17) {
                        if (items[3][sIndex] == 20) {
                            items[3][sIndex] = 18;
                        } else if (items[3][sIndex] == 21) {
                            items[3][sIndex] = 19;
                        }
                        goalCount++;
                    }
                    sIndex++;
                    // Items from -61 and -62 start inside a -19 or -38 cell, from which movePlayer
                    // releases them.
                    if (tileMap[row][col] == -61) {
                        tileMap[row][col] = -19;
                    } else if (tileMap[row][col] == -62) {
                        tileMap[row][col] = -38;
                    } else {
                        tileMap[row][col] = 0;
                    }
                } else if (tileMap[row][col] <= -63 && tileMap[row][col] >= -74) {
                    bonuses[0][bIndex] = row;
                    bonuses[1][bIndex] = col;
                    bonuses[2][bIndex] = 0;
                    // Bonus tiles -63 to -74 give dialog indices 0 to 11.
                    bonuses[3][bIndex] = (byte) (-tileMap[row][col] - 63);
                    bIndex++;
                    tileMap[row][col] = 0;
                } else if (tileMap[row][col] <= -75 && tileMap[row][col] >= -79) {
                    hazards[0][hIndex] = row;
                    hazards[1][hIndex] = col;
                    hazards[2][hIndex] = (byte) (-tileMap[row][col] - 75);
                    hIndex++;
                    tileMap[row][col] = 0;
                } else if (tileMap[row][col] == -32 && level == 7) {
                    cx = row;
                    cy = col;
                }
                col++;
            }
            row++;
        }

        // The extra level-7 bonus plays dialog 2 at the cell of the -32 tile.
        if (level == 7) {
            bonuses[0][bIndex] = cx;
            bonuses[1][bIndex] = cy;
            bonuses[2][bIndex] = 0;
            bonuses[3][bIndex] = 2;
        } else if (level == 12) {
            // Level 12 exposes only the first item to every loop.
            itemCount = 1;
        }

        switchBaseSprites = new int[4];
        switchBaseSprites[1] = 43;
        switchBaseSprites[3] = 48;

        switchTopSprites = new int[4];
        switchTopSprites[1] = 81;
        switchTopSprites[3] = 82;

        switchGlowSprites = new int[4];
        switchGlowSprites[1] = 80;
        switchGlowSprites[3] = 79;

        boxSprites = new int[5];
        boxSprites[1] = 21;
        boxSprites[2] = 23;
        boxSprites[3] = 22;
        boxSprites[4] = 20;

        targetSprites = new int[5];
        targetSprites[1] = 18;
        targetSprites[2] = 16;
        targetSprites[3] = 19;
        targetSprites[4] = 17;

        // Eight entries, so field values run from 0 to 7. The tile set is picked per level group.
        heatSprites = new int[8];
        heatSprites[0] = 0;

        AssetLoader.loadObject(2);
        if (level == 0 || level == 1 || level == 4 || level == 6 || level == 13) {
            AssetLoader.loadObject(3);
            heatSprites[1] = 95;
            heatSprites[2] = 94;
            heatSprites[3] = 93;
            heatSprites[4] = 96;
            heatSprites[5] = 92;
            heatSprites[6] = 91;
            heatSprites[7] = 90;
        } else if (level == 5 || level == 9 || level == 10 || level == 12) {
            AssetLoader.loadObject(4);
            heatSprites[1] = 102;
            heatSprites[2] = 101;
            heatSprites[3] = 100;
            heatSprites[4] = 103;
            heatSprites[5] = 99;
            heatSprites[6] = 98;
            heatSprites[7] = 97;
        } else {
            AssetLoader.loadObject(5);
            heatSprites[1] = 109;
            heatSprites[2] = 108;
            heatSprites[3] = 107;
            heatSprites[4] = 110;
            heatSprites[5] = 106;
            heatSprites[6] = 105;
            heatSprites[7] = 104;
        }

        if (level == 5) {
            AssetLoader.loadObject(6);
            guard = new NoteTrack((byte) 2, (byte) 3, 150, 150, 100, 400, false, this);
            guard.col = 7;
            guard.row = 11;
            guard.x = guard.col * 12;
            guard.y = guard.row * 12;
        } else if (level == 12) {
            AssetLoader.loadObject(7);
            patroller = new NoteTrack((byte) 3, (byte) 3, 900, 150, 100, 400, false, this);
            patroller.moveTimer = 1;
            // The patroller starts on the centre waypoint, which needs the waypoints built in
            // initLevel.
            patroller.col = waypoints[0][4];
            patroller.row = waypoints[1][4];
            patroller.x = patroller.col * 12;
            patroller.y = patroller.row * 12;
        } else if (level == 14) {
            AssetLoader.loadObject(8);
            patroller = new NoteTrack((byte) 2, (byte) 3, 900, 150, 100, 400, false, this);
            patroller.moveTimer = 1;
            patroller.col = waypoints[0][4];
            patroller.row = waypoints[1][4];
            patroller.x = patroller.col * 12;
            patroller.y = patroller.row * 12;
        }

        playerSprites = new int[5][3];
        playerSprites[1][0] = 7;
        playerSprites[1][1] = 8;
        playerSprites[1][2] = 53;
        playerSprites[2][0] = 5;
        playerSprites[2][1] = 52;
        playerSprites[2][2] = 6;
        playerSprites[3][0] = 2;
        playerSprites[3][1] = 11;
        playerSprites[3][2] = 37;
        playerSprites[4][0] = 3;
        playerSprites[4][1] = 4;
        playerSprites[4][2] = 51;

        helperSprites = new int[5][2];
        helperSprites[1][0] = 14;
        helperSprites[1][1] = 15;
        helperSprites[2][0] = 14;
        helperSprites[2][1] = 15;
        helperSprites[3][0] = 14;
        helperSprites[3][1] = 15;
        helperSprites[4][0] = 14;
        helperSprites[4][1] = 15;

        buildCollisionGrid();
    }

    private void buildCollisionGrid() {
        // Each map tile covers 2x2 cells of the collision grid
        collisionGrid = new byte[mapRows * 2][mapCols * 2];
        // Clears the grid before copying the tiles.
        int i = 0;
        while (i < mapRows * 2) {
            int j = 0;
            while (j < mapCols * 2) {
                collisionGrid[i][j] = 0;
                j++;
            }
            i++;
        }
        int row = 0;
        while (row < mapRows) {
            int col = 0;
            while (col < mapCols) {
                // Each nonzero tile fills its 2 by 2 block. Tile (3,5) fills grid rows 6 and 7 and
                // columns 10 and 11.
                if (tileMap[row][col] != 0) {
                    collisionGrid[2 * row][2 * col] = tileMap[row][col];
                    collisionGrid[2 * row + 1][2 * col] = tileMap[row][col];
                    collisionGrid[2 * row + 1][2 * col + 1] = tileMap[row][col];
                    collisionGrid[2 * row][2 * col + 1] = tileMap[row][col];
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Fills object index's mask for each floor tile in its square. Each of the tile's four
     * half-cells is traced from a half-cell of the object. Each one that is reached within twice
     * the radius adds radius minus half its cost, and the tile gets a quarter of the total, capped
     * at 7.
     */
    private void computeObjectMask(byte index, byte mode) {
        byte col = objects[1][index];
        byte row = objects[0][index];
        byte radius = objects[2][index];
        // The square runs from r-1 cells before the object through r-1 cells after it, since the
        // upper bounds are exclusive. It is clipped to the map.
        byte left = (byte) (col - radius + 1);
        byte right = (byte) (col + radius);
        byte top = (byte) (row - radius + 1);
        byte bottom = (byte) (row + radius);
        if (left < 0) {
            left = 0;
        }
        if (right > mapCols) {
            right = mapCols;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > mapRows) {
            bottom = mapRows;
        }

        byte i = 0;
        while (i < objectMasks[index].length) {
            byte j = 0;
            while (j < objectMasks[index][0].length) {
                objectMasks[index][i][j] = 0;
                j++;
            }
            i++;
        }

        byte r = top;
        while (r < bottom) {
            byte c = left;
            while (c < right) {
                // Walls keep a mask value of 0, which was cleared above.
                if (tileMap[r][c] > -1) {
                    // Sum the reach over the four half-cells of the tile
                    byte total = 0;
                    byte k = 0;
                    while (k < 4) {
                        byte v;
                        // Facing 0 traces each target half-cell from the same quadrant of the
                        // object. Directional objects trace from the opposite quadrant.
                        if (mode == 0) {
                            if (k == 0) {
                                v = pathCost((byte) (r << 1), (byte) (c << 1),
                                        (byte) (objects[0][index] << 1), (byte) (objects[1][index] << 1),
                                        objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                            } else if (k == 1) {
                                v = pathCost((byte) ((r << 1) + 1), (byte) (c << 1),
                                        (byte) ((objects[0][index] << 1) + 1), (byte) (objects[1][index] << 1),
                                        objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                            } else if (k == 2) {
                                v = pathCost((byte) ((r << 1) + 1), (byte) ((c << 1) + 1),
                                        (byte) ((objects[0][index] << 1) + 1), (byte) ((objects[1][index] << 1) + 1),
                                        objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                            } else {
                                v = pathCost((byte) (r << 1), (byte) ((c << 1) + 1),
                                        (byte) (objects[0][index] << 1), (byte) ((objects[1][index] << 1) + 1),
                                        objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                            }
                        } else if (k == 0) {
                            v = pathCost((byte) (r << 1), (byte) (c << 1),
                                    (byte) ((objects[0][index] << 1) + 1), (byte) ((objects[1][index] << 1) + 1),
                                    objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                        } else if (k == 1) {
                            v = pathCost((byte) ((r << 1) + 1), (byte) (c << 1),
                                    (byte) (objects[0][index] << 1), (byte) ((objects[1][index] << 1) + 1),
                                    objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                        } else if (k == 2) {
                            v = pathCost((byte) ((r << 1) + 1), (byte) ((c << 1) + 1),
                                    (byte) (objects[0][index] << 1), (byte) (objects[1][index] << 1),
                                    objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                        } else {
                            v = pathCost((byte) (r << 1), (byte) ((c << 1) + 1),
                                    (byte) ((objects[0][index] << 1) + 1), (byte) (objects[1][index] << 1),
                                    objects[3][index], (byte) (objects[2][index] << 1), objects[5][index], index);
                        }
                        // Example with radius 3: four half-cells of cost 2 each add 2 each, for a
                        // total of 8, and the tile gets 8 / 4 = 2. On the object's own tile with
                        // facing 0, each costs 0 and adds 3, giving 3.
                        if (v < objects[2][index] << 1) {
                            total += objects[2][index] - (v >> 1);
                        }
                        k++;
                    }

                    // Shift into the mask when the object sits near the map's top or left edge
                    byte offX = 0;
                    byte offY = 0;
                    // Near the top or left edge the square is clipped, so the mask index is
                    // shifted to stay aligned with the unclipped square. At column 1 with radius
                    // 3, map column 0 lands in mask column 1.
                    if (objects[1][index] < objects[2][index] - 1) {
                        offX = (byte) (objects[2][index] - 1 - objects[1][index]);
                    }
                    if (objects[0][index] < objects[2][index] - 1) {
                        offY = (byte) (objects[2][index] - 1 - objects[0][index]);
                    }
                    byte maskRow = (byte) (r - top + offY);
                    byte maskCol = (byte) (c - left + offX);
                    objectMasks[index][maskRow][maskCol] = (byte) (total >> 2);
                    if (objectMasks[index][maskRow][maskCol] > heatSprites.length - 1) {
                        objectMasks[index][maskRow][maskCol] = (byte) (heatSprites.length - 1);
                    }
                }
                c++;
            }
            r++;
        }
    }

    /**
     * True when half-cell (x, y) lies in tile (tx, ty): halving both coordinates gives the tile.
     */
    private boolean isInsideCell(int x, int y, byte tx, byte ty) {
        return (x >> 1) == tx && (y >> 1) == ty;
    }

    // Distance from the object to a half-cell along a straight line, or 100 when blocked or out of reach
    private byte pathCost(byte x, byte y, byte ox, byte oy, byte dir, byte range, byte objType, byte idx) {
        // Arguments are half-cell coordinates, row first. range is twice the radius, and a target
        // outside that square costs 100.
        byte dx = (byte) Math.abs(x - ox);
        byte dy = (byte) Math.abs(y - oy);
        if (dx > range || dy > range) {
            return 100;
        }
        // The cone width for directional objects: kind 2 allows one step across for every three
        // along, kinds 1, 4 and 5 one for every two. Kinds 0 and 3 have no cone limit, only the
        // half-plane test.
        int slopeDen = 0;
        if (objType == 1) {
            slopeDen = 2;
        } else if (objType == 2) {
            slopeDen = 3;
        } else if (objType == 4 || objType == 5) {
            slopeDen = 2;
        }
        int sx = 0;
        int sy = 0;
        if (x - ox > 0) {
            sx = 1;
        } else if (x - ox < 0) {
            sx = -1;
        }
        if (y - oy > 0) {
            sy = 1;
        } else if (y - oy < 0) {
            sy = -1;
        }
        // Facing 1 rejects targets to the left and right-facing cones run along columns; facing 2
        // rejects targets above, 3 targets to the right, and 4 targets below.
        if (dir != 0) {
            if (dir == 1) {
                if (sy == -1) {
                    return 100;
                }
                if (slopeDen * dx > dy) {
                    return 100;
                }
            } else if (dir == 2) {
                if (sx == -1) {
                    return 100;
                }
                if (slopeDen * dy > dx) {
                    return 100;
                }
            } else if (dir == 3) {
                if (sy == 1) {
                    return 100;
                }
                if (slopeDen * dx > dy) {
                    return 100;
                }
            } else {
                if (sx == 1) {
                    return 100;
                }
                if (slopeDen * dy > dx) {
                    return 100;
                }
            }
        }
        // Steps along the longer axis with a 6-bit fixed-point slope. For 4 rows and 2 columns the
        // slope is 32, so step 3 is 96 >> 6 = 1 column across.
        if (dx > dy) {
            byte step = 0;
            while (step < dx) {
                int nx = ox + step * sx;
                int ny = oy + (step * ((dy << 6) / dx) >> 6) * sy;
                // Floor and tiles -20 and below let the line pass. Tiles from -20 to -38 still
                // block when they lie within one half-cell of the target. The loop stops before
                // the target itself, so the target's own value is never tested.
                if ((collisionGrid[nx][ny] >= 0 || collisionGrid[nx][ny] <= -20)) {
                    if (collisionGrid[nx][ny] <= -20 && collisionGrid[nx][ny] >= -38
                            && Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1) {
                        return 100;
                    }
                } else if (collisionGrid[nx][ny] != -7 || objType != 3
                        || ((step != 0) && (step != 1 || !isInsideCell(nx, ny, objects[0][idx], objects[1][idx])))) {
                    return 100;
                }
                step++;
            }
            // The cost is the long axis plus 40% of the short axis, truncated. For 4 and 2 this
            // gives 4 + 0 = 4.
            return (byte) (dx + dy * 40 / 100);
        }
        if (dx < dy) {
            byte step = 0;
            while (step < dy) {
                int nx = ox + (step * ((dx << 6) / dy) >> 6) * sx;
                int ny = oy + step * sy;
                if ((collisionGrid[nx][ny] >= 0 || collisionGrid[nx][ny] <= -20)) {
                    if (collisionGrid[nx][ny] <= -20 && collisionGrid[nx][ny] >= -38
                            && Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1) {
                        return 100;
                    }
                } else if (collisionGrid[nx][ny] != -7 || objType != 3
                        || ((step != 0) && (step != 1 || !isInsideCell(nx, ny, objects[0][idx], objects[1][idx])))) {
                    return 100;
                }
                step++;
            }
            return (byte) (dy + dx * 40 / 100);
        }

        // Diagonal or zero offset. At zero the loop does not run and the cost is 0.
        byte step = 0;
        while (step < dy) {
            int nx = ox + step * sx;
            int ny = oy + step * sy;
            if ((collisionGrid[nx][ny] >= 0 || collisionGrid[nx][ny] <= -20)) {
                if (collisionGrid[nx][ny] <= -20 && collisionGrid[nx][ny] >= -38
                        && Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1) {
                    return 100;
                }
            } else if (collisionGrid[nx][ny] != -7 || objType != 3
                    || ((step != 0) && (step != 1 || !isInsideCell(nx, ny, objects[0][idx], objects[1][idx])))) {
                return 100;
            }
            step++;
        }
        return (byte) (dy + dx * 40 / 100);
    }
}
