/*
 * Runs a level-based climbing game: it generates each level as per-row spawn descriptors, turns
 * rows into live sprites as the camera climbs, updates and paints them, and steps a numbered state
 * machine through intro, aiming countdown and launch, the end-of-level tally, game over and a
 * level-select screen. setupLevel fills spawnSpecs and rowCounts while an occupancy grid keeps
 * placements apart; that grid is dropped once generation ends. buildRows feeds descriptors to
 * spawnFromSpec, which appends sprites to a doubly linked list that update, paint and removeEntity
 * all walk. setState and setSubState stamp the current elapsedTime, so every timed phase measures
 * from its own start. A high score opens a name form handled by commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The constructor stores this instance in Sprite.world, so Sprite code has one world object to
 * refer to; the CommandListener role serves only the high-score name form built in update.
 */
public final class GameScreen extends Game implements CommandListener {

    /**
     * Upward scroll per frame in the 10-bit fixed-point units of scrollY (raw value divided by
     * 1024 gives pixels); startLevel negates it into scrollSpeed.
     */
    public static final int maxScrollY = GameCanvas.scalePercent(768);
    public static final int padding = GameCanvas.scalePercent(10);
    /**
     * Height of the ground strip painted along the map bottom in paintWorld; scatterDecorations
     * also lifts the main background image above it.
     */
    public static final int hudHeight = GameCanvas.scalePercent(15);

    /**
     * Point values looked up by index: here index 0 pays per candy in the bonus tally, index 6
     * scales the launch bonus from energy and index 7 pays per balloon kept at level end.
     */
    public static final short[] scoreValues = new short[] {
            50, 3000, 100, 1000, 3000, 1500, 3000, 2000
    };

    /**
     * Screen x of the map's left edge; paint subtracts cameraX from it to get the drawing offset.
     */
    public int mapOffsetX;
    public int originY;
    public int mapWidth;
    public int mapHeight;
    /**
     * Camera position in map pixels; cameraX includes mapOffsetX, so mapOffsetX - cameraX is the
     * screen offset used when painting.
     */
    public int cameraX;
    public int cameraY;
    public int screenWidth;
    public int screenHeight;
    /**
     * Scroll position with 10 fractional bits, so scrollY >> 10 is pixels. It starts at the map
     * bottom and moves by scrollSpeed each frame until updateScroll stops it.
     */
    public int scrollY;
    public int scrollSpeed;

    /**
     * Difficulty tables, each indexed by GameCanvas.selectedLevel with three entries. The base
     * values are percent widths that setupLevel adjusts by level and fillObstacles stacks into
     * cumulative bands tested against one roll per cell.
     */
    public static final short[] spikeBase = new short[] {
            29, 33, 37
    };
    public static final short[] fanBase = new short[] {
            6, 7, 8
    };
    public static final short[] springBase = new short[] {
            30, 30, 25
    };
    public static final short[] gargoyleBase = new short[] {
            15, 20, 25
    };
    /**
     * Width of the block-row band; setupLevel subtracts levelOffset from it, so deeper levels get
     * fewer block rows.
     */
    public static final short[] blockRowBase = new short[] {
            20, 10, 5
    };
    /**
     * Percent chance that a generated block row runs horizontally (direction 2) instead of
     * vertically (direction 4).
     */
    public static final short[] horizontalRowChance = new short[] {
            60, 70, 70
    };
    /**
     * Percent chance for each block of a row to be breakable (type 19) instead of plain (type 16).
     */
    public static final short[] breakableChance = new short[] {
            60, 50, 40
    };
    /**
     * Percent chance that a spike becomes a moving spike on a rail; horizontalSpikeChance then
     * picks its axis.
     */
    public static final short[] movingSpikeChance = new short[] {
            20, 30, 50
    };
    public static final short[] horizontalSpikeChance = new short[] {
            75, 80, 85
    };
    /**
     * Base number of rows per level before the per-level growth and the empty margins are added in
     * setupLevel.
     */
    public static final int[] rowBase = new int[] {
            35, 40, 45
    };

    public static final int defaultTileWidth = GameCanvas.scalePercent(30);
    public static final int defaultTileHeight = GameCanvas.scalePercent(35);

    /**
     * First row index that may hold generated obstacles; rows with smaller indices, toward the map
     * top, stay clear. Static, but recomputed in setupLevel for each level.
     */
    public static int firstRow;
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public int wallWidth;

    // Level generation work buffers.
    public byte[][] occupancy;
    /**
     * Parallax decorations as {kind, x, y}: kind 0 is the shared background image, 1 uses bgFar
     * and 2 uses bgNear. Built by scatterDecorations and kept for the whole level, unlike
     * occupancy.
     */
    public short[][] drawList;

    /**
     * Seed applied to GameCanvas.random before each attempt at a level, so a retry replays the
     * same random sequence; startLevel draws a new one only when the level number changes.
     */
    public long seed;

    public int level;
    public int roundLevel;
    /**
     * Level whose layout currently sits in spawnSpecs; -1 forces the next startLevel to generate.
     */
    public int cachedLevel = -1;

    /**
     * Level-driven difficulty, level / 2 capped at 10 by setupLevel; it is added to the spike and
     * gargoyle widths and taken from the spring and block-row widths.
     */
    public int levelOffset;
    public int blockRowThreshold;
    public int spikeThreshold;
    public int springThreshold;
    public int gargoyleThreshold;
    public int fanThreshold;

    public String levelName;

    /**
     * Level thresholds; index 1 (level 4) is where type 9 hazards and "h" combos start appearing
     * in generation.
     */
    public static final short[] comboLevels = new short[] {
            0, 4, 12
    };
    /**
     * Number of bonus rounds set up since resetGame.
     */
    public int cycles;
    /**
     * elapsedTime when the current state began; setState stamps it and update's state timers
     * subtract it.
     */
    public long timerStart;
    public int subState;
    /**
     * elapsedTime when the current subState began; setSubState stamps it.
     */
    public long subStateStart;

    /**
     * Millisecond lengths of the tally subStates of state 7, indexed by subState; non-positive
     * entries never time out and advance only through code in update.
     */
    public static final short[] phaseDurations = new short[] {
            2000, 500, 500, 1000, -1, 2500, -1, 2000
    };
    /**
     * Millisecond lengths of the level-select subStates of state 8; non-positive entries are
     * advanced by code in update, and the last entry never advances on its own.
     */
    public static final short[] idleDurations = new short[] {
            1000, -1, -1, 2000, -1, 3000
    };

    // Sprite sheets for each entity and effect type.
    public SpriteImage bgFar;
    public SpriteImage bgNear;
    public SpriteImage[] macSprites;
    public SpriteImage[] throwSprites;
    public SpriteImage[] candySprites;
    public SpriteImage[] candy2Sprites;
    public SpriteImage[] candyPickupSprites;
    public SpriteImage[] powerupSprites;
    public SpriteImage[] spike01Sprites;
    public SpriteImage[] spike02Sprites;
    public SpriteImage[] spike03Sprites;
    public SpriteImage[] gargoyleSprites;
    public SpriteImage[] fireballSprites;
    public SpriteImage[] eggSprites;
    public SpriteImage[] fanSprites;
    public SpriteImage[] characterSprites;
    public SpriteImage cageSprite;
    public SpriteImage[] smokeSprites;
    public SpriteImage[] numberSprites;
    public SpriteImage[] railSprites;
    public SpriteImage balloonPopSprite;
    public SpriteImage[] springSprites;
    public SpriteImage blockSprite;
    public SpriteImage breakableBlockSprite;
    public SpriteImage[] debrisSprites;
    public SpriteImage[] buttonSprites;
    public SpriteImage handSprite;
    public SpriteImage[] wiltSprites;
    public SpriteImage[] readySprites;
    public SpriteImage gameOverSprite;
    public SpriteImage wallsSprite;
    public SpriteImage wallsTiled;
    public SpriteImage[] bouncerSprites;
    public SpriteImage cloudSprite;

    /**
     * The player sprite; update and paintLayer handle it separately from the entity list.
     */
    public Player2 player;
    /**
     * Sprite of type 17 placed beside the player at level start; its frameIndex switches to 1 at
     * launch.
     */
    public Sprite startEntity;
    /**
     * Camera target: updateScroll follows the player while this is set and follows scrollY when it
     * is null.
     */
    public Sprite playerRef;

    // Spawn descriptors per row: [row][slot] -> {type, x, y, ...}.
    public short[][][] spawnSpecs;
    /**
     * Number of used slots in each row of spawnSpecs; the next descriptor for a row goes to
     * rowCounts[row], so generators must write that slot before incrementing the count.
     */
    public byte[] rowCounts;

    /**
     * Ends of the doubly linked entity list, where next points forward and linkedSprite points
     * backward.
     */
    public Sprite entityHead;
    public Sprite entityTail;

    /**
     * Frame sets indexed by entity type, filled in loadSprites; loadCombos uses each type's first
     * frame size to center combo objects.
     */
    public SpriteImage[][] spriteTable;

    public int score;

    // HUD and overlay placement values.
    public byte[] digits;
    public int hudStartX;
    public int hudY;
    public int boardX;
    public int boardY;
    public int boardWidth;
    public int boardHeight;
    public int innerX;
    public int innerY;
    public int innerWidth;
    public int innerHeight;
    /**
     * Sum of GameCanvas.frameDelay over all updates since construction; every phase timer compares
     * against it.
     */
    public long elapsedTime;
    /**
     * True on every fifth level (level % 5 == 4); bonus rounds use four columns, launch without
     * the aiming countdown and get only type 15 hazards from generation.
     */
    public boolean bonusRound;
    public int hudLeftX;
    public int statusY;
    public int iconCountX;
    public int iconCountY;
    /**
     * Lowest row index already spawned; buildRows spawns the rows above it as the camera climbs.
     */
    public int lastBuiltRow;
    /**
     * paint draws layers 0 through layerCount inclusive.
     */
    public int layerCount = 5;
    /**
     * Set when the map is narrower than the screen: the map is centered, cameraX stays 0 and
     * paintWorld fills both side margins.
     */
    public boolean wrapWalls;
    /**
     * Seconds left in the aiming phase, also the digit drawn on the clock by paintHud.
     */
    public int countdown;
    /**
     * Fixed-point y limit derived from launch energy in update.
     */
    public int deathY;
    /**
     * Aiming panel geometry, placed next to the player in startLevel.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * Gauge height in pixels, recomputed from player.energy every aiming frame.
     */
    public int gaugeFill;
    /**
     * Hand sprite position and its vertical speed; the hand bounces over the button during aiming.
     */
    public int handX;
    public int handY;
    public int handDir;
    public int buttonX;
    public int buttonY;
    public int buttonFrame;
    /**
     * Center of the countdown clock, 60 pixels above the player.
     */
    public int clockX;
    public int clockY;
    /**
     * Idle bob of the player during aiming; the offset alternates between -1 and 0.
     */
    public int bobOffset;
    public int bobDir;
    /**
     * Toggled every seventh frame on the level-select screen to flash the prompt.
     */
    private boolean blink;

    /**
     * Per-letter vertical offsets of the five ready sprites, and the values each one is moving
     * toward.
     */
    public int[] waveOffsets;
    public int[] waveTargets;

    /**
     * Combo tokens, an index followed by a kind such as "3e"; builtCombos holds the current
     * level's picks, recentCombos spans levels until it reaches 10 characters.
     */
    private StringBuffer builtCombos = new StringBuffer();
    private StringBuffer recentCombos = new StringBuffer();

    /**
     * Maps a combo file's object type number to the entity type used in spawn descriptors.
     */
    public final byte[] tileTypeMap = new byte[] {
            3, 24, 25, 4, 6, 8, 9, 15, 16, 19
    };

    /**
     * Index of the loaded background pair; -1 makes the first setBackground call load.
     */
    public int background;
    /**
     * Two friend slots: spawnFromSpec skips slots whose slotFree entry is false and records each
     * placed friend in friends.
     */
    public boolean[] slotFree;
    public Sprite[] friends;
    /**
     * Friends to place on the top block row, the block offset used to space them and the next slot
     * to fill.
     */
    public int friendCount;
    public int friendSlotOffset;
    public int nextFriendSlot;
    /**
     * Points still to transfer into score during the tally, and the bonus value; bonusCounter
     * counts candies up during the bonus tally.
     */
    public int pendingScore;
    public int pendingBonus;
    public int bonusCounter;

    /**
     * Text with fixed prefixes (" = ", " x " and the bonus text plus " = "); setLabelValue
     * rewrites only the number after the prefix.
     */
    public StringBuffer scoreLabel;
    public StringBuffer bonusLabel;
    public StringBuffer multiplierLabel;

    /**
     * Pixel width of the tally line, measured with the final values so the line stays centered
     * while its numbers count.
     */
    public int textWidth;
    /**
     * Level-select geometry: rows a third of the screen high between two wall strips.
     */
    public int scrollStartX;
    public int menuScrollY;
    public int menuTargetY;
    public int menuRowHeight;
    public int menuInnerWidth;
    public int menuMarginX;
    public int menuRightX;

    /**
     * High-score entry form; okCommand and deleteCommand are its commands.
     */
    private Form nameForm;
    private Command okCommand = new Command(TextResources.getText(9), Command.OK, 1);
    private Command deleteCommand = new Command(TextResources.getText(10), Command.BACK, 1);
    public TextField nameField;
    /**
     * Table position for the new score, found before the form is shown.
     */
    private int rank;
    private String typedName;

    /**
     * Order matters: loadSprites must run before any geometry that reads sprite sizes, and player
     * must exist before resetGame sets its lives.
     */
    public GameScreen() {
        Sprite.world = this;
        screenWidth = Game.screenWidth;
        screenHeight = Game.screenHeight;
        loadSprites();
        background = -1;
        player = new Player2();
        hudLeftX = 1;
        statusY = 1;
        iconCountX = hudLeftX + Game.portraitImage.width - 4;
        iconCountY = 3;
        // Seven score digits right-aligned with a 2-pixel margin: with 8-pixel digits on a
        // 240-pixel screen they start at 240 - 2 - 56 = 182.
        hudStartX = Game.screenWidth - 2 - 7 * numberSprites[0].width;
        hudY = 3;
        // Progress board in the lower right corner, a thin bar a third of the screen high, inset 3
        // more pixels on screens wider than 150.
        panelWidth = Math.max(10, screenWidth / 15);
        boardHeight = screenHeight / 3;
        boardWidth = screenWidth / 25;
        boardX = screenWidth - boardWidth - 2;
        boardY = screenHeight - boardHeight - 2;
        if (Game.screenWidth > 150) {
            boardX -= 3;
            boardY -= 3;
        }
        // The marker spans the board width and is 5 pixels high; its y is set from climb progress
        // in update.
        innerX = boardX;
        innerWidth = boardWidth;
        innerHeight = 5;
        initWaves();
        resetGame();
    }

    /**
     * Appends to the tail in constant time, so newer sprites update and draw after older ones in
     * the same layer.
     */
    public final void addEntity(Sprite sprite) {
        if (entityHead == null) {
            entityHead = sprite;
            entityTail = sprite;
            sprite.next = null;
            sprite.linkedSprite = null;
            return;
        }
        entityTail.next = sprite;
        sprite.linkedSprite = entityTail;
        entityTail = sprite;
        sprite.next = null;
    }

    /**
     * Unlinks in constant time by patching the neighbours' forward and backward pointers; a null
     * argument is ignored. The sprite must currently be in this list.
     */
    public final void removeEntity(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        sprite.clearLinks();
        if (sprite == entityHead) {
            entityHead = sprite.next;
            if (entityHead != null) {
                entityHead.linkedSprite = null;
            } else {
                entityTail = null;
            }
            return;
        }
        if (sprite == entityTail) {
            entityTail = sprite.linkedSprite;
            entityTail.next = null;
            return;
        }
        sprite.linkedSprite.next = sprite.next;
        sprite.next.linkedSprite = sprite.linkedSprite;
    }

    /**
     * Drops the whole list at once; the sprites become unreachable, and System.gc asks the VM to
     * reclaim them before a level is rebuilt.
     */
    public final void clearEntities() {
        entityHead = null;
        entityTail = null;
        System.gc();
    }

    /**
     * Images are read from whichever pack was opened last, so each load must stay after the
     * openResource call for its pack. The game-over and ready images are loaded only for English;
     * paint draws text instead for other locales.
     */
    public final void loadSprites() {
        GameCanvas.openResource("/pak1");
        balloonPopSprite = new SpriteImage("balloon_pop.png");
        blockSprite = new SpriteImage("block.png");
        bouncerSprites = SpriteImage.loadFrames("bouncer", 2);
        breakableBlockSprite = new SpriteImage("breakable_block.png");
        buttonSprites = SpriteImage.loadFrames("button", 2);
        cageSprite = new SpriteImage("cage.png");
        candySprites = SpriteImage.loadFrames("candy01", 3);
        candy2Sprites = SpriteImage.loadFrames("candy02", 3);
        candyPickupSprites = SpriteImage.loadFrames("candy_pickup", 4);
        characterSprites = SpriteImage.loadFrames("characters", 4);
        cloudSprite = new SpriteImage("cloud.png");
        debrisSprites = SpriteImage.loadFrames("debris", 2);
        eggSprites = SpriteImage.loadFrames("egg", 3);
        fanSprites = SpriteImage.loadFrames("fan", 8);
        fireballSprites = SpriteImage.loadFrames("fireball", 3);

        if (GameCanvas.englishLocale) {
            gameOverSprite = new SpriteImage("gameover.png");
        }

        gargoyleSprites = SpriteImage.loadFrames("gargoyle", 6);
        GameCanvas.openResource("/pak2");
        handSprite = new SpriteImage("hand.png");
        macSprites = SpriteImage.loadFrames("mac", 4);
        numberSprites = SpriteImage.loadFrames("numbers", 10);
        powerupSprites = SpriteImage.loadFrames("powerups", 4);
        railSprites = SpriteImage.loadFrames("rail", 6);

        if (GameCanvas.englishLocale) {
            readySprites = SpriteImage.loadFrames("ready", 5);
        }

        smokeSprites = SpriteImage.loadFrames("smoke", 4);
        spike01Sprites = SpriteImage.loadFrames("spike01", 2);
        spike02Sprites = SpriteImage.loadFrames("spike02", 2);
        spike03Sprites = SpriteImage.loadFrames("spike03", 2);
        springSprites = SpriteImage.loadFrames("spring", 12);
        throwSprites = SpriteImage.loadFrames("throw", 2);
        // Provisional value, replaced by the loaded wall image's width two lines below.
        wallWidth = GameCanvas.scalePercent(16);
        wallsSprite = new SpriteImage("walls.png");
        wallWidth = wallsSprite.width;
        // Pre-render a wall strip one tile taller than the screen for vertical scrolling.
        Image wallTiled = Image.createImage(wallWidth, screenHeight + wallWidth);
        final Graphics wallGraphics = wallTiled.getGraphics();
        // Copies of the wall tile are stacked to fill the strip, so a single draw covers the
        // screen at any scroll offset modulo wallWidth.
        for (int wallTileY = 0; wallTileY < wallTiled.getHeight(); wallTileY += wallWidth) {
            wallsSprite.draw(wallGraphics, 0, wallTileY);
        }
        wallsTiled = new SpriteImage(wallTiled);
        // Only the pre-rendered strip is kept after this point.
        wallsSprite = null;
        wiltSprites = SpriteImage.loadFrames("wilt", 2);

        // Indexed by entity type.
        spriteTable = (new SpriteImage[][] {
                null,
                macSprites,
                Game.balloonFrames,
                spike02Sprites,
                fanSprites,
                null,
                eggSprites,
                powerupSprites,
                candySprites,
                gargoyleSprites,
                fireballSprites,
                characterSprites,
                smokeSprites,
                railSprites,
                {
                        balloonPopSprite
                },
                springSprites,
                {
                        blockSprite
                },
                wiltSprites,
                null,
                {
                        breakableBlockSprite
                },
                debrisSprites,
                null,
                {
                        cageSprite
                },
                bouncerSprites,
                spike01Sprites,
                spike03Sprites,
                candy2Sprites,
                {
                        cloudSprite
                }
        });
        // Closes the pack after the last image load.
        GameCanvas.closeResource(true);
    }

    /**
     * Reloads only when the index changes. Dropping both old images and calling System.gc before
     * loading keeps the old and new pair from being held at the same time.
     */
    public final void setBackground(final int index) {
        if (background == index) {
            return;
        }
        background = index;
        GameCanvas.openResource("/pak2");
        bgFar = null;
        bgNear = null;
        System.gc();
        bgFar = new SpriteImage("bg" + index + "_0.png");
        bgNear = new SpriteImage("bg" + index + "_1.png");
        GameCanvas.closeResource(true);
    }

    /**
     * Every fifth index (4, 9, ...) is a bonus round with its own title; the rest are numbered
     * without counting bonus rounds. Example: index 6 gives bonusCount 1 and the number 6 + 1 - 1
     * = 6; index 3 gives 4.
     */
    public final String getLevelName(final int index, final boolean menu) {
        final int bonusCount = index / 5;
        String name;
        if (index % 5 == 4) {
            name = TextResources.getText(42);
        } else {
            name = TextResources.getText(43) + " " + (index + 1 - bonusCount);
        }
        return name;
    }

    /**
     * Prepares and enters a level: seeding, optional generation, player and camera placement, the
     * first visible rows, the aiming props and the intro state. Hints for levels 0 and 4 are shown
     * at most once each, by switching to the menu screen.
     */
    public final void startLevel(final int level) {
        GameCanvas.suspendEngine();
        GameCanvas.showLoading(false);
        if (level != this.level) {
            seed = GameCanvas.random.nextLong();
            this.level = level;
        }
        // Reseeding even on a retry makes spawn-time randomness repeat along with the cached
        // layout.
        GameCanvas.random.setSeed(seed);
        clearEntities();
        // Rebuild the generated level only when the level changes; a retry reuses it.
        if (level != cachedLevel) {
            setupLevel();
            cachedLevel = level;
        }
        levelName = getLevelName(this.level, false);
        player.reset();
        player.playerState = 1;
        player.initPosition();
        player.frameIndex = 3;
        playerRef = player;
        player.balloonsActive = false;
        player.hittable = false;
        player.setPosX(mapWidth >> 1);
        // scrollY holds pixels shifted left by 10; the map bottom is at mapHeight pixels.
        scrollY = mapHeight << 10;
        // Centers the map horizontally; precedence makes this (mapWidth - screenWidth) >> 1.
        cameraX = mapOffsetX + (mapWidth - screenWidth >> 1);
        cameraY = mapHeight - screenHeight;
        innerY = boardY + boardHeight - innerHeight;
        // A negative speed scrolls upward toward row 0.
        scrollSpeed = -maxScrollY;
        player.setPosY(mapHeight + player.originY);
        if (!bonusRound) {
            // The aiming panel is a third taller than the player sprite and is placed from the
            // player's frame position, with the button and hand to its right.
            panelHeight = macSprites[0].height * 4 / 3;
            panelX = player.posX - player.originX + 5;
            panelY = player.posY - player.originY - panelHeight - 5;
            buttonX = panelX + panelWidth + 5;
            // Status panel and start button coordinates.
            buttonY = panelY + panelHeight - buttonSprites[buttonFrame].height;
            handX = panelX + panelWidth + 5;
            handY = buttonY - handSprite.height;
            handDir = 1;
            clockX = player.posX;
            clockY = player.posY - 60;
        }
        bobOffset = 0;
        bobDir = -1;
        // Building starts from rows - 2, so the bottom row is never spawned; generation leaves the
        // last three rows empty anyway.
        lastBuiltRow = rows - 1;
        // One row above the visible top is built in advance; later rows follow from update as
        // cameraY decreases.
        final int firstVisibleRow = cameraY / tileHeight - 1;
        buildRows(firstVisibleRow);
        lastBuiltRow = firstVisibleRow;
        startEntity = new Sprite(17, player.posX - 20, player.posY - player.originY - 3);
        addEntity(startEntity);
        elapsedTime = 0L;
        // Fresh friend bookkeeping for each attempt; spawnFromSpec fills friends while building
        // the top block row.
        slotFree = new boolean[2];
        friends = new Sprite[2];
        friendCount = 0;
        friendSlotOffset = 0;
        nextFriendSlot = 0;
        // Labels start at zero; setLabelValue depends on these exact prefixes.
        scoreLabel = new StringBuffer(" = 0");
        bonusLabel = new StringBuffer(TextResources.getText(42) + " = 0");
        multiplierLabel = new StringBuffer(" x 0");
        // State 2 is the intro, showing the level name and then the ready text, for 3500 ms in
        // all.
        setState(2);
        GameCanvas.playStateSound();
        if (this.level == 0) {
            if (GameCanvas.showLevelHint) {
                GameCanvas.menuScreen.showDialog(TextResources.getText(20), null, TextResources.formatText(21, new String[] {
                        MusicCanvas.getControlsText()
                }), 1);
                GameCanvas.menuScreen.pendingConfirm = true;
                GameCanvas.setGameScreen(GameCanvas.menuScreen);
                GameCanvas.showLevelHint = false;
            }
        } else if (this.level == 4 && GameCanvas.showBonusHint) {
            GameCanvas.menuScreen.showDialog(TextResources.getText(22), null, TextResources.getText(23), 1);
            GameCanvas.menuScreen.pendingConfirm = true;
            GameCanvas.setGameScreen(GameCanvas.menuScreen);
            GameCanvas.showBonusHint = false;
        }
        GameCanvas.menuScreen.clearCheatBuffer();
        GameCanvas.hideLoading();
    }

    /**
     * Starts a new game: level -1 guarantees a new seed and generation on the next startLevel, and
     * addScore(0) rebuilds the display digits as all zeros.
     */
    public final void resetGame() {
        level = -1;
        cachedLevel = -1;
        seed = GameCanvas.random.nextLong();
        player.lives = 3;
        cycles = 0;
        score = 0;
        addScore(0, null);
        setState(0);
    }

    /**
     * Enters the level-select screen (state 8). From level -1 or the same level it opens at
     * subState 5 with no animation; otherwise subState 0 begins the scroll from the current row to
     * roundLevel's row.
     */
    public final void startRound(final int roundLevel) {
        menuRowHeight = screenHeight / 3;
        menuInnerWidth = screenWidth - (wallWidth << 2);
        menuMarginX = wallWidth;
        menuRightX = screenWidth - (wallWidth << 1);
        scrollStartX = menuMarginX + (wallWidth >> 1) - (Game.portraitImage.width >> 1);
        // Row centers: row n's center lies n * menuRowHeight + menuRowHeight / 2 above the bottom;
        // level -1 uses row 0.
        menuScrollY = Math.max(0, level) * menuRowHeight + (menuRowHeight >> 1);
        if (level != -1 && level != roundLevel) {
            menuTargetY = roundLevel * menuRowHeight + (menuRowHeight >> 1);
            setSubState(0);
        } else {
            menuTargetY = menuScrollY;
            setSubState(5);
        }
        cameraY = menuScrollY + (screenHeight >> 1);
        clearEntities();
        // Up to three clouds spaced half a screen apart, each with a small random jitter; a cloud
        // is added only when its depth is at least half the screen.
        final int cloudSpacing = screenHeight / 2;
        for (int i = 0; i < 3; ++i) {
            final int depth = cameraY - screenHeight + (cloudSpacing >> 1) + i * cloudSpacing + GameCanvas.nextRandom(cloudSpacing >> 2);
            if (depth >= screenHeight >> 1) {
                // Menu sprites use negated depths as y; paintMenu draws them shifted down by
                // cameraY.
                final Sprite cloud = new Sprite(27, GameCanvas.randomPositive(screenWidth), -depth);
                cloud.velX = GameCanvas.scalePercent(256 + GameCanvas.randomPositive(1024));
                addEntity(cloud);
            }
        }
        this.roundLevel = roundLevel;
        // Clears held keys so the key that ended the tally doesn't start the next level at once,
        // since state 8 starts on any held key.
        GameCanvas.keyState = 0;
        setState(8);
        GameCanvas.playStateSound();
    }

    /**
     * Buffers are matched by identity and any other buffer is left unchanged. Example: scoreLabel
     * " = 0" is cut after its three prefix characters and becomes " = 450" for value 450.
     */
    public final void setLabelValue(final StringBuffer sb, final int value) {
        if (sb == multiplierLabel) {
            multiplierLabel.delete(" x ".length(), multiplierLabel.length());
            multiplierLabel.append(value);
            return;
        }
        if (sb == scoreLabel) {
            scoreLabel.delete(" = ".length(), scoreLabel.length());
            scoreLabel.append(value);
            return;
        }
        if (sb == bonusLabel) {
            bonusLabel.delete(TextResources.getText(42).length() + " = ".length(), bonusLabel.length());
            bonusLabel.append(value);
        }
    }

    /**
     * Generation order matters: fixed pieces (top block row, cages, combos) claim occupancy first,
     * fillObstacles fills the remaining free cells, then bouncers, eggs and pickups go into what
     * is left. occupancy is released at the end, so the placement helpers can only run inside this
     * method.
     */
    public final void setupLevel() {
        bonusRound = level % 5 == 4;
        if (bonusRound) {
            ++cycles;
        }
        setBackground(level % 3);
        tileWidth = defaultTileWidth;
        tileHeight = defaultTileHeight;
        // Enough empty rows for a screen plus two at the top; with a 320-pixel screen and 35-pixel
        // tiles that is 9 + 2 = 11.
        firstRow = screenHeight / tileHeight + 2;
        columns = bonusRound ? 4 : 6;
        // Example: difficulty 0, level 2 and firstRow 11 give 35 + 6 + 11 + 3 = 55 rows.
        rows = rowBase[GameCanvas.selectedLevel] + level * 3 + firstRow + 3;
        mapWidth = columns * tileWidth;
        mapHeight = rows * tileHeight;
        // A narrow map is centered between screen-wide walls; otherwise it starts one wall width
        // in and the camera scrolls sideways.
        if (mapWidth < Game.screenWidth) {
            mapOffsetX = Game.screenWidth - mapWidth >> 1;
            wrapWalls = true;
        } else {
            mapOffsetX = wallWidth;
            wrapWalls = false;
        }
        // Example: level 7 gives 3; from level 20 on it stays at 10.
        levelOffset = Math.min(10, level >> 1);
        blockRowThreshold = blockRowBase[GameCanvas.selectedLevel] - levelOffset;
        spikeThreshold = spikeBase[GameCanvas.selectedLevel] + levelOffset;
        springThreshold = springBase[GameCanvas.selectedLevel] - levelOffset;
        gargoyleThreshold = gargoyleBase[GameCanvas.selectedLevel] + levelOffset;
        fanThreshold = fanBase[GameCanvas.selectedLevel];
        // scatterDecorations replaces spawnSpecs and occupancy with its own larger grids; the next
        // lines discard them for fresh level-sized ones.
        scatterDecorations();
        // Fifteen descriptor slots per row.
        spawnSpecs = new short[rows][15][];
        rowCounts = new byte[rows];
        occupancy = new byte[rows][columns];
        if (!bonusRound) {
            placeBottomRow();
        }
        if (!bonusRound) {
            placeCageRows();
        }
        if (!bonusRound) {
            loadCombos();
        }
        // Bonus rounds still run fillObstacles; with bonusRound set, only type 15 hazards on the
        // edge columns can result.
        fillObstacles();
        if (!bonusRound && level >= 9) {
            spawnBouncers();
        }
        if (!bonusRound) {
            spawnEggs();
        }
        spawnPickups();
        // Releases the grid once generation is done.
        occupancy = null;
    }

    // Scatters the background decorations; the result goes to drawList.
    public final void scatterDecorations() {
        // The grid is half again as tall as the map so decorations also fill the space above the
        // top; the extra rows are taken off each y afterwards.
        final int extraRows = rows / 2;
        occupancy = new byte[rows + extraRows][columns];
        spawnSpecs = new short[rows + extraRows][columns][];
        int count = 0;
        // Starts above the rows covered by the main background image and scans upward.
        final int startRow = spawnSpecs.length - (Game.backgroundImage.height / tileHeight + 2) - 1;
        for (int row = startRow; row >= 0; --row) {
            for (int col = 0; col < columns; ++col) {
                // A cell qualifies only when its 3x3 neighbourhood is empty and then wins with
                // about 30% odds; each placement marks its neighbours, keeping decorations apart.
                if (isCellFree(row, col) && GameCanvas.randomPositive(101) < 30) {
                    // Alternates the two decoration kinds; kind 2 also reserves cells two steps
                    // away along each axis.
                    final int kind = 1 + count % 2;
                    spawnSpecs[row][col] = new short[] {
                            (short) kind, (short) (col * tileWidth + GameCanvas.randomPositive(tileWidth)), (short) (row * tileHeight + GameCanvas.randomPositive(tileHeight))
                    };
                    occupancy[row][col] = 1;
                    if (col > 0) {
                        occupancy[row][col - 1] = 1;
                        if (row > 0) {
                            occupancy[row - 1][col - 1] = 1;
                        }
                        if (row < rows - 1) {
                            occupancy[row + 1][col - 1] = 1;
                        }
                    }
                    if (col < columns - 1) {
                        occupancy[row][col + 1] = 1;
                        if (row > 0) {
                            occupancy[row - 1][col + 1] = 1;
                        }
                        if (row < rows - 1) {
                            occupancy[row + 1][col + 1] = 1;
                        }
                    }
                    if (row > 0) {
                        occupancy[row - 1][col] = 1;
                    }
                    if (row < columns - 1) {
                        occupancy[row + 1][col] = 1;
                    }
                    if (kind == 2) {
                        if (row > 1) {
                            occupancy[row - 2][col] = 1;
                        }
                        if (row < columns - 2) {
                            occupancy[row + 2][col] = 1;
                        }
                        if (col > 1) {
                            occupancy[row][col - 2] = 1;
                        }
                        if (col < columns - 2) {
                            occupancy[row][col + 2] = 1;
                        }
                    }
                    ++count;
                }
            }
        }
        // Slot 0 is the main background, centered on the map and resting on the ground strip.
        drawList = new short[count + 1][];
        drawList[0] = new short[] {
                0, (short) (mapWidth >> 1), (short) (mapHeight - (Game.backgroundImage.height >> 1) - hudHeight + 5)
        };
        int index = 1;
        for (int row = 0; row < rows + extraRows; ++row) {
            for (int col = 0; col < columns; ++col) {
                if (spawnSpecs[row][col] != null) {
                    // Shifts every decoration up by the extra rows, so those from the extra top
                    // band get negative y above the map.
                    spawnSpecs[row][col][2] -= extraRows * tileHeight;
                    drawList[index++] = spawnSpecs[row][col];
                }
            }
        }
    }

    /**
     * Lays a full-width row of plain blocks near the top of the map, one character height below
     * row 0. Example: a 180-pixel map and 30-pixel blocks give count 7 and startX = (180 - 210 >>
     * 1) + 15 = 0, so the row overhangs both walls equally.
     */
    public final void placeBottomRow() {
        final int row = characterSprites[0].height / tileHeight + 1;
        final byte slot = rowCounts[row];
        final int count = mapWidth / blockSprite.width + 1;
        final int startX = (mapWidth - count * blockSprite.width >> 1) + (blockSprite.width >> 1);
        final int y = row * tileHeight;
        // The extra trailing entry holds -1, which spawnFromSpec reads as the row where friends
        // from the friend slots are placed; there is no cage index.
        spawnSpecs[row][slot] = new short[5 + 4 * count + 1];
        spawnSpecs[row][slot][0] = 16;
        spawnSpecs[row][slot][1] = (short) startX;
        spawnSpecs[row][slot][2] = (short) y;
        spawnSpecs[row][slot][3] = 2;
        spawnSpecs[row][slot][4] = (short) count;
        for (int i = 0; i < count; ++i) {
            spawnSpecs[row][slot][5 + i] = 16;
            spawnSpecs[row][slot][5 + i + count] = 0;
            // No attachments (0, side -1), and edges 3 flags every block to link both left and
            // right.
            spawnSpecs[row][slot][5 + i + (count << 1)] = -1;
            spawnSpecs[row][slot][5 + i + 3 * count] = 3;
        }
        spawnSpecs[row][slot][5 + 4 * count] = -1;
        rowCounts[row]++;
    }

    /**
     * Places two cage rows, i = 0 and 1, each a horizontal block row with a cage on one block.
     * When no run fits, i is decremented so the same cage is tried again.
     */
    public final void placeCageRows() {
        for (int i = 0; i < 2; ++i) {
            int row;
            int col;
            do {
                // Rows start three below firstRow and stop short of the bottom margin; a candidate
                // is rejected while its neighbourhood is taken or another block row lies within 8
                // rows.
                row = firstRow + 3 + GameCanvas.randomPositive(rows - (firstRow + 3) - 3);
                col = GameCanvas.randomPositive(columns - 1);
            } while (!isCellFree(row, col) || hasNearby(row, 16, 8));
            final int x = col * tileWidth + tileWidth / 3 + GameCanvas.randomPositive(tileWidth / 3);
            final int y = row * tileHeight + tileHeight / 3 + GameCanvas.randomPositive(tileHeight / 3);
            final int maxLength = measureRun(row, col, x, y, 2);
            if (maxLength >= 1) {
                final int length = 1 + GameCanvas.randomPositive(maxLength);
                final int cageIndex = GameCanvas.randomPositive(length);
                final byte slot = rowCounts[row];
                spawnSpecs[row][slot] = new short[5 + 4 * length + 2];
                spawnSpecs[row][slot][0] = 16;
                spawnSpecs[row][slot][1] = (short) x;
                spawnSpecs[row][slot][2] = (short) y;
                spawnSpecs[row][slot][3] = 2;
                spawnSpecs[row][slot][4] = (short) length;
                // Tail entries: which cage this is, read later as the friend's frames and subType,
                // and which block carries it.
                spawnSpecs[row][slot][5 + 4 * length] = (short) i;
                spawnSpecs[row][slot][5 + 4 * length + 1] = (short) cageIndex;
                int index = 5;
                for (int j = 0; j < length; ++j) {
                    // The cage block is always plain; others become breakable with the
                    // difficulty's chance.
                    spawnSpecs[row][slot][index] = (short) ((GameCanvas.randomPositive(101) <= breakableChance[GameCanvas.selectedLevel] && j != cageIndex) ? 19 : 16);
                    // Edge flags only for rows of two or more: the first links right (2), the last
                    // left (1), middle blocks both (3); a single block links nothing.
                    if (length > 1) {
                        int edges;
                        if (j == 0) {
                            edges = 2;
                        } else if (j == length - 1) {
                            edges = 1;
                        } else {
                            edges = 3;
                        }
                        spawnSpecs[row][slot][5 + 3 * length + j] = (short) edges;
                    }
                    // Breakable blocks and the cage block get no attachment. placeSpec reads the
                    // descriptor at rowCounts[row], so the count is only incremented after the
                    // loop.
                    if (spawnSpecs[row][slot][index] != 19 && j != cageIndex) {
                        placeSpec(spawnSpecs, row, col, j);
                    }
                    ++index;
                }
                rowCounts[row]++;
                // Tiles the row covers from col: its offset in the first tile plus the row length.
                // Example: offset 12, three 30-pixel blocks and 30-pixel tiles give (12 + 90) / 30
                // + 1 = 4; those cells and the row above are marked 16.
                final int span = (x - col * tileWidth + length * blockSprite.width) / tileWidth + 1;
                for (int k = 0; k < span && col + k <= columns - 1; ++k) {
                    occupancy[row][col + k] = 16;
                    if (row > 0) {
                        occupancy[row - 1][col + k] = 16;
                    }
                }
            } else {
                --i;
            }
        }
    }

    /**
     * Copies prebuilt obstacle groups (combos) from the /comb pack into random bands of free rows;
     * count = min(10, 1 + (level + 1) / 4), so level 7 gets 3. After 20 rejected picks combo
     * generation stops, and when no band is found within 10 tries the remaining combos are
     * dropped.
     */
    public final void loadCombos() {
        GameCanvas.openResource("/comb");
        builtCombos.delete(0, builtCombos.length());
        final int count = Math.min(10, 1 + (level + 1) / 4);
        for (int i = 0; i < count; ++i) {
            int attempts = 20;
            String kind;
            int comboIndex;
            do {
                // The later half of the combos use kind "h" from level comboLevels[1] on; both
                // kinds draw their index from the same range.
                if ((kind = i >= count / 2 && level >= comboLevels[1] ? "h" : "e").startsWith("e")) {
                    comboIndex = 1 + GameCanvas.randomPositive(5);
                } else {
                    comboIndex = 1 + GameCanvas.randomPositive(5);
                }
                if (--attempts <= 0) {
                    GameCanvas.closeResource(true);
                    return;
                }
            } while (!isComboFree(kind, comboIndex));
            // Recorded before placement is tried, so a combo that finds no space still counts as
            // used.
            recordCombo(kind, comboIndex);
            // Any exception inside abandons this combo without notice; descriptors already written
            // stay, and the loop moves to the next combo.
            try {
                // File layout: one int that is skipped, the height in rows, the number of object
                // types with one field count each, then each object as a type byte followed by
                // that many shorts.
                final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(comboIndex + kind + ".dat")));
                stream.readInt();
                final int comboHeight = stream.readInt();
                int tries = 10;
                int startRow;
                do {
                    startRow = firstRow + GameCanvas.randomPositive(rows - firstRow - 3 - 10);
                } while (--tries > 0 && (!isRowClear(startRow, comboHeight) || hasNearby(startRow, -1, 8)));
                if (tries <= 0) {
                    break;
                }
                final int typeCount = stream.readInt();
                final int[] fieldCounts = new int[typeCount];
                for (int j = 0; j < typeCount; ++j) {
                    fieldCounts[j] = stream.readInt();
                }
                final int objectCount = stream.readInt();
                final short[][] objects = new short[objectCount][];
                for (int j = 0; j < objectCount; ++j) {
                    final byte objectType = stream.readByte();
                    objects[j] = new short[fieldCounts[objectType] + 1];
                    objects[j][0] = objectType;
                    for (int k = 1; k < objects[j].length; ++k) {
                        objects[j][k] = stream.readShort();
                    }
                }
                for (int j = 0; j < objectCount; ++j) {
                    // File positions are scaled with scaleShort; y is relative to the band's first
                    // row, and each object's row comes from its final y.
                    final short x = GameCanvas.scaleShort(objects[j][1]);
                    final int y = startRow * tileHeight + GameCanvas.scaleShort(objects[j][2]);
                    final int row = y / tileHeight;
                    // Types with no case below leave a null slot that buildRows skips, though
                    // rowCounts still advances.
                    final byte tileType = tileTypeMap[objects[j][0]];
                    switch (tileType) {
                        // These positions are corners in the file; adding half the frame size
                        // converts them to the centers that spawn descriptors use.
                        case 3:
                        case 24:
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    (short) tileType, (short) (x + (spriteTable[tileType][0].width >> 1)), (short) (y + (spriteTable[tileType][0].height >> 1))
                            };
                            break;
                        case 4:
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    4, (short) (x + (spriteTable[tileType][0].width >> 1)), (short) (y + (spriteTable[tileType][0].height >> 1)), objects[j][3]
                            };
                            break;
                        case 9:
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    9, x, (short) y, objects[j][3]
                            };
                            break;
                        case 15:
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    15, x, (short) y, objects[j][3]
                            };
                            break;
                        case 16:
                        case 19: {
                            final short attachment = objects[j][3];
                            // Stored as a one-block row: type at index 5, no attachment (0, side
                            // -1) and the object's third field in the edges slot, which sets the
                            // sides linkBlock probes.
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    16, (short) (x + (spriteTable[tileType][0].width >> 1)), (short) (y + (spriteTable[tileType][0].height >> 1)), 2, 1, (short) tileType, 0, -1, attachment
                            };
                            break;
                        }
                        case 25:
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    (short) tileType, (short) (x + (spriteTable[tileType][0].width >> 1)), (short) (y + (spriteTable[tileType][0].height >> 1)), objects[j][4], objects[j][3]
                            };
                            break;
                        default:
                            break;
                    }
                    rowCounts[row]++;
                }
                // The rows just outside the band become -2 and the band itself -1; spawnPickups
                // may use -2 cells, while hasNearby keeps later bands 8 rows from any -1 row.
                for (int col = 0; col < columns; ++col) {
                    occupancy[startRow - 1][col] = -2;
                    occupancy[startRow + comboHeight][col] = -2;
                }
                for (int row = startRow; row < startRow + comboHeight; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        occupancy[row][col] = -1;
                    }
                }
            } catch (Exception ex) {
            }
        }
        GameCanvas.closeResource(true);
    }

    /**
     * A token is free when neither list contains it. recentCombos is emptied once it reaches 10
     * characters (five two-character tokens), while loadCombos empties builtCombos for each level.
     */
    public final boolean isComboFree(final String kind, final int index) {
        if (recentCombos.length() >= 10) {
            recentCombos.delete(0, recentCombos.length());
        }
        return builtCombos.toString().indexOf(index + kind) == -1 && recentCombos.toString().indexOf(index + kind) == -1;
    }

    /**
     * Appends the same token to both lists.
     */
    public final void recordCombo(final String kind, final int index) {
        recentCombos.append(index + kind);
        builtCombos.append(index + kind);
    }

    /**
     * Walks rows from four above the bottom up to firstRow and gives each free cell one roll
     * against cumulative bands: spikes, fans, type 15 on edge columns, type 9 on edge columns,
     * then block rows. Example, difficulty 0 at level 4 (levelOffset 2): spike up to 31, fan below
     * 37, edge 15 up to 65, edge 9 up to 82, block row up to 100; an interior cell skips the edge
     * bands, so a roll of 40 there gives a block row.
     */
    public final void fillObstacles() {
        for (int row = rows - 3 - 1; row >= firstRow; --row) {
            for (int col = 0; col < columns; ++col) {
                if (isCellFree(row, col)) {
                    final int roll = GameCanvas.randomPositive(101);
                    // Object positions are jittered within the middle third of the cell.
                    int x = col * tileWidth + tileWidth / 3 + GameCanvas.randomPositive(tileWidth / 3);
                    final int y = row * tileHeight + tileHeight / 3 + GameCanvas.randomPositive(tileHeight / 3);
                    final int spikeLimit = spikeThreshold;
                    if (!bonusRound && roll <= spikeLimit) {
                        int length = 0;
                        int direction = 0;
                        // Moving spike: it claims a short run of free cells to the right or
                        // upward, and length counts the cells beyond the first; running into an
                        // occupied cell shortens it.
                        if (GameCanvas.randomPositive(101) <= movingSpikeChance[GameCanvas.selectedLevel]) {
                            final int maxLength = 3 + GameCanvas.randomPositive(2);
                            if ((direction = GameCanvas.randomPositive(101) < horizontalSpikeChance[GameCanvas.selectedLevel] ? 2 : 4) == 2) {
                                for (int c = col; c < col + maxLength && c < columns && occupancy[row][c] == 0; ++c) {
                                    occupancy[row][c] = 24;
                                    length = c - col;
                                }
                            } else if (direction == 4) {
                                for (int r = row; r >= row - maxLength && r >= firstRow && occupancy[r][col] == 0; --r) {
                                    occupancy[r][col] = 24;
                                    length = row - r;
                                }
                            }
                        } else {
                            occupancy[row][col] = 24;
                        }
                        // A run that claimed extra cells becomes a moving spike (25); otherwise
                        // one of the two static spike types is chosen at random.
                        final int type = length > 0 ? 25 : GameCanvas.randomPositive(2) == 0 ? 24 : 3;
                        spawnSpecs[row][rowCounts[row]] = new short[] {
                                (short) type, (short) x, (short) y, (short) length, (short) direction
                        };
                        rowCounts[row]++;
                    } else {
                        final int fanLimit = spikeLimit + fanThreshold;
                        // The fan's facing is 1, 2, 4 or 8, re-rolled while it is 1 in the left
                        // column or 2 in the right column.
                        if (!bonusRound && roll < fanLimit) {
                            int direction;
                            do {
                                switch (direction = GameCanvas.randomPositive(4)) {
                                    case 0:
                                        direction = 1;
                                        break;
                                    case 1:
                                        direction = 2;
                                        break;
                                    case 2:
                                        direction = 4;
                                        break;
                                    case 3:
                                        direction = 8;
                                        break;
                                    default:
                                        break;
                                }
                            } while (direction == 1 && col == 0 || direction == 2 && col == columns - 1);
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    4, (short) x, (short) y, (short) direction
                            };
                            rowCounts[row]++;
                            occupancy[row][col] = 4;
                            // Skips the remaining bands for this cell.
                            continue;
                        }
                        final int springLimit = fanLimit + springThreshold;
                        // Interior columns and edge rolls above the spring band go on to the later
                        // bands; edge cells within it get a type 15 hazard in the final else.
                        if (col != 0 && col != columns - 1 || roll > springLimit) {
                            final int gargoyleLimit = springLimit + gargoyleThreshold;
                            if (!bonusRound && level >= comboLevels[1] && (col == 0 || col == columns - 1) && roll <= gargoyleLimit) {
                                int side = 0;
                                // Snaps to the wall: the left wall at x 0 with side 2, the right
                                // wall at the map's right edge with side 1, vertically centered in
                                // the row.
                                if (col == 0) {
                                    side = 2;
                                    x = 0;
                                } else if (col == columns - 1) {
                                    side = 1;
                                    x = (col + 1) * tileWidth;
                                }
                                final int wallY = row * tileHeight + (tileHeight >> 1);
                                spawnSpecs[row][rowCounts[row]] = new short[] {
                                        9, (short) x, (short) wallY, (short) side
                                };
                                rowCounts[row]++;
                                occupancy[row][col] = 9;
                            } else {
                                final int blockRowLimit = gargoyleLimit + blockRowThreshold;
                                if (!bonusRound && roll <= blockRowLimit) {
                                    // Direction 2 lays blocks rightward, 4 upward; measureRun caps
                                    // the length at 5 and at the free space.
                                    final int direction = GameCanvas.randomPositive(101) < horizontalRowChance[GameCanvas.selectedLevel] ? 2 : 4;
                                    final int maxLength = measureRun(row, col, x, y, direction);
                                    if (maxLength >= 1) {
                                        final int length = 1 + GameCanvas.randomPositive(maxLength);
                                        final byte slot = rowCounts[row];
                                        spawnSpecs[row][slot] = new short[5 + 4 * length];
                                        spawnSpecs[row][slot][0] = 16;
                                        spawnSpecs[row][slot][1] = (short) x;
                                        spawnSpecs[row][slot][2] = (short) y;
                                        spawnSpecs[row][slot][3] = (short) direction;
                                        spawnSpecs[row][slot][4] = (short) length;
                                        int index = 5;
                                        for (int i = 0; i < length; ++i) {
                                            spawnSpecs[row][slot][index] = (short) (GameCanvas.randomPositive(101) < breakableChance[GameCanvas.selectedLevel] ? 19 : 16);
                                            if (length > 1) {
                                                // Edge flags per block: horizontal rows use 2 for
                                                // the first, 1 for the last and 3 between; vertical
                                                // rows use 4 for the bottom block, 8 for the top and
                                                // 12 between.
                                                int edges;
                                                if (i == 0) {
                                                    if (direction == 2) {
                                                        edges = 2;
                                                    } else {
                                                        edges = 4;
                                                    }
                                                } else if (i == length - 1) {
                                                    if (direction == 2) {
                                                        edges = 1;
                                                    } else {
                                                        edges = 8;
                                                    }
                                                } else if (direction == 2) {
                                                    edges = 3;
                                                } else {
                                                    edges = 12;
                                                }
                                                spawnSpecs[row][slot][index + 3 * length] = (short) edges;
                                            }
                                            // Only plain blocks can carry an attachment; placeSpec
                                            // must see the descriptor before rowCounts is
                                            // incremented.
                                            if (spawnSpecs[row][slot][index] != 19) {
                                                placeSpec(spawnSpecs, row, col, i);
                                            }
                                            ++index;
                                        }
                                        rowCounts[row]++;
                                        if (direction == 2) {
                                            // Horizontal rows mark the covered cells to the right,
                                            // clipped at the last column.
                                            final int span = (x - col * tileWidth + length * blockSprite.width) / tileWidth + 1;
                                            for (int k = 0; k < span && col + k <= columns - 1; ++k) {
                                                occupancy[row][col + k] = 16;
                                            }
                                        } else if (direction == 4) {
                                            // Vertical rows mark rows upward from the start row.
                                            // Example: y 15 pixels into a 35-pixel tile and three
                                            // 30-pixel blocks give (20 + 90) / 35 + 1 = 4 rows,
                                            // clipped at firstRow.
                                            final int span = ((row + 1) * tileHeight - y + length * blockSprite.height) / tileHeight + 1;
                                            for (int k = 0; k < span && row - k >= firstRow; ++k) {
                                                occupancy[row - k][col] = 16;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Edge cell inside the spring band: a type 15 hazard snapped to the
                            // wall in the same way as the type 9 branch.
                            int side = 0;
                            if (col == 0) {
                                side = 2;
                                x = 0;
                            } else if (col == columns - 1) {
                                side = 1;
                                x = (col + 1) * tileWidth;
                            }
                            final int wallY = row * tileHeight + (tileHeight >> 1);
                            spawnSpecs[row][rowCounts[row]] = new short[] {
                                    15, (short) x, (short) wallY, (short) side
                            };
                            rowCounts[row]++;
                            occupancy[row][col] = 15;
                        }
                    }
                }
            }
        }
    }

    /**
     * One bouncer (23) plus one per five levels, so level 9 gets 2. Rows within a screen plus
     * three rows of the bottom are excluded, and the retry loop runs until a free cell with no
     * other bouncer within 8 rows turns up.
     */
    public final void spawnBouncers() {
        final int count = 1 + level / 5;
        for (int i = 0; i < count; ++i) {
            int row;
            int col;
            do {
                row = firstRow + GameCanvas.randomPositive(rows - firstRow - 3 - (screenHeight / tileHeight + 3));
                col = GameCanvas.randomPositive(columns - 1);
            } while (occupancy[row][col] != 0 || hasNearby(row, 23, 8));
            final int x = col * tileWidth + tileWidth / 3 + GameCanvas.randomPositive(tileWidth / 3);
            final int y = row * tileHeight + tileHeight / 3 + GameCanvas.randomPositive(tileHeight / 3);
            spawnSpecs[row][rowCounts[row]] = new short[] {
                    23, (short) x, (short) y
            };
            rowCounts[row]++;
            occupancy[row][col] = 23;
            // Prints each bouncer's row to standard output.
            System.out.println("Bouncer on row " + row);
        }
    }

    /**
     * Eggs (6), one plus one per five levels, go on free cells with no other egg within 8 rows and
     * not directly below a spike, moving spike or fan in the row above.
     */
    public final void spawnEggs() {
        final int count = 1 + level / 5;
        for (int i = 0; i < count; ++i) {
            int row;
            int col;
            do {
                row = firstRow + GameCanvas.randomPositive(rows - firstRow - 3);
                col = GameCanvas.randomPositive(columns - 1);
            } while (occupancy[row][col] != 0 || hasNearby(row, 6, 8) || row > 0 && (occupancy[row - 1][col] == 24 || occupancy[row - 1][col] == 3 || occupancy[row - 1][col] == 25 || occupancy[row - 1][col] == 4));
            final int x = col * tileWidth + tileWidth / 3 + GameCanvas.randomPositive(tileWidth / 3);
            final int y = row * tileHeight + tileHeight / 3 + GameCanvas.randomPositive(tileHeight / 3);
            spawnSpecs[row][rowCounts[row]] = new short[] {
                    6, (short) x, (short) y
            };
            rowCounts[row]++;
            occupancy[row][col] = 6;
        }
    }

    /**
     * Candy pickups, type 8 or 26 at even odds, one per 50 map pixels or per 30 in bonus rounds: a
     * 1925-pixel map gives 38. Cells must be free or a combo border (-2) and not below a spike or
     * fan; each pick marks its cell 8.
     */
    public final void spawnPickups() {
        final int count = mapHeight / (bonusRound ? 30 : 50);
        for (int i = 0; i < count; ++i) {
            int row;
            int col;
            do {
                row = firstRow + GameCanvas.randomPositive(rows - firstRow - 3);
                col = GameCanvas.randomPositive(columns);
            } while (occupancy[row][col] != 0 && occupancy[row][col] != -2 || row > 0 && (occupancy[row - 1][col] == 24 || occupancy[row - 1][col] == 3 || occupancy[row - 1][col] == 25 || occupancy[row - 1][col] == 4));
            int x;
            int y;
            if (bonusRound) {
                // Bonus rounds jitter within the middle two thirds of the cell instead of the
                // middle third, spreading candies wider.
                x = col * tileWidth + tileWidth / 6 + GameCanvas.randomPositive(2 * tileWidth / 3);
                y = row * tileHeight + tileHeight / 6 + GameCanvas.randomPositive(2 * tileHeight / 3);
            } else {
                x = col * tileWidth + tileWidth / 3 + GameCanvas.randomPositive(tileWidth / 3);
                y = row * tileHeight + tileHeight / 3 + GameCanvas.randomPositive(tileHeight / 3);
            }
            final int type = GameCanvas.randomPositive(2) == 0 ? 8 : 26;
            spawnSpecs[row][rowCounts[row]] = new short[] {
                    (short) type, (short) x, (short) y
            };
            rowCounts[row]++;
            occupancy[row][col] = 8;
        }
    }

    // Number of blocks (at most 5) that fit from the given cell rightwards (2) or upwards (4).
    public final int measureRun(final int row, final int col, final int x, final int y, final int direction) {
        if (direction == 2) {
            int lastCol = col;
            // Scans right until a cell whose neighbourhood is taken or the grid edge; lastCol is
            // the last usable column.
            for (int c = col; c <= columns; ++c) {
                if (!isCellFree(row, c) || c == columns) {
                    lastCol = c - 1;
                    break;
                }
            }
            // Room from x to the right edge of lastCol, in whole blocks. Example: lastCol 3,
            // 30-pixel tiles, x 70 and 20-pixel blocks give (120 - 70) / 20 = 2.
            return Math.min(5, ((lastCol + 1) * tileWidth - x) / blockSprite.width);
        }
        if (direction == 4) {
            int topRow = row;
            for (int r = row; r >= firstRow; --r) {
                // Scans upward; topRow is one below the first blocked row, and reaching firstRow
                // also stops with topRow = firstRow + 1.
                if (!isCellFree(r, col) || r == firstRow) {
                    topRow = r + 1;
                    break;
                }
            }
            // Room from the top of topRow down to y, in whole blocks, capped at 5.
            return Math.min(5, (y - topRow * tileHeight) / blockSprite.height);
        }
        return 0;
    }

    /**
     * A cell is free when it and its eight neighbours are all empty; neighbours outside the grid
     * are ignored.
     */
    public final boolean isCellFree(final int row, final int col) {
        for (int r = row - 1; r < row + 2; ++r) {
            for (int c = col - 1; c < col + 2; ++c) {
                if (r >= 0 && r <= occupancy.length - 1 && c >= 0 && c <= occupancy[c].length - 1 && occupancy[r][c] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the band plus one row above and below across every column; the caller must keep row -
     * 1 and row + height inside the grid.
     */
    public final boolean isRowClear(final int row, final int height) {
        for (int r = row - 1; r < row + height + 1; ++r) {
            for (int c = 0; c < columns; ++c) {
                if (occupancy[r][c] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Searches whole rows within range of row, upward and downward, clipped to the grid, for the
     * given occupancy value; callers use it to keep like items that far apart.
     */
    public final boolean hasNearby(final int row, final int value, final int range) {
        for (int r = row; r > Math.max(0, row - range); --r) {
            for (int c = 0; c < columns; ++c) {
                if (occupancy[r][c] == value) {
                    return true;
                }
            }
        }
        for (int r = row; r < Math.min(rows, row + range); ++r) {
            for (int c = 0; c < columns; ++c) {
                if (occupancy[r][c] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances the fixed-point scroll, then positions the camera and clamps it to the map.
     */
    public final void updateScroll() {
        scrollY += scrollSpeed;
        // Scrolling stops once the view top would pass row 0; scrollY then holds one screen
        // height.
        if ((scrollY >> 10) - screenHeight < 0) {
            scrollY = screenHeight << 10;
            scrollSpeed = 0;
        }
        if (!wrapWalls) {
            // Follows the player horizontally, clamped between 0 and the right wall's outer edge.
            cameraX = mapOffsetX + player.posX - (screenWidth >> 1);
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX + screenWidth > mapOffsetX + mapWidth + wallWidth) {
                cameraX = mapOffsetX + mapWidth + wallWidth - screenWidth;
            }
        } else {
            cameraX = 0;
        }
        // Without playerRef the camera tracks scrollY; bonus rounds keep the player three quarters
        // down the screen, other levels keep it centered.
        if (playerRef == null) {
            cameraY = (scrollY >> 10) - screenHeight;
        } else if (bonusRound) {
            cameraY = player.posY - 3 * (screenHeight >> 2);
        } else {
            cameraY = player.posY - (screenHeight >> 1);
        }
        // Clamped at the map top; the return skips the bottom clamp.
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY + screenHeight > mapHeight) {
            cameraY = mapHeight - screenHeight;
        }
    }

    /**
     * Gives each letter a staggered start so the word ripples: if scalePercent returned its
     * argument, the offsets would be 0, 2, 4, 6, 4, the step reversing after passing 4.
     */
    public final void initWaves() {
        waveOffsets = new int[5];
        int offset = 0;
        int step = GameCanvas.scalePercent(2);
        for (int i = 0; i < waveOffsets.length; ++i) {
            waveOffsets[i] = offset;
            if ((offset += step) > GameCanvas.scalePercent(4)) {
                step = GameCanvas.scalePercent(-2);
            } else if (offset < GameCanvas.scalePercent(-4)) {
                step = GameCanvas.scalePercent(2);
            }
        }
        // Targets start at 0; updateWaves flips each one to +4 or -4 once it is reached.
        waveTargets = new int[5];
    }

    // Moves each letter offset toward its target, flipping the target once it is reached.
    public final void updateWaves() {
        for (int i = 0; i < waveOffsets.length; ++i) {
            // Offsets move by the same step as the targets, so they land on them exactly and the
            // flip branch is reached.
            if (waveOffsets[i] < waveTargets[i]) {
                waveOffsets[i] += GameCanvas.scalePercent(2);
            } else if (waveOffsets[i] > waveTargets[i]) {
                waveOffsets[i] -= GameCanvas.scalePercent(2);
            } else if (waveTargets[i] > 0) {
                waveTargets[i] = GameCanvas.scalePercent(-4);
            } else {
                waveTargets[i] = GameCanvas.scalePercent(4);
            }
        }
    }

    // Spawns smoke puffs flying diagonally (and optionally straight) away from a point.
    public final void addSmoke(int x, int y, boolean withCross) {
        // Four puffs toward the diagonal corners: odd i go right, i below 2 go up, each starting 3
        // pixels out from the point.
        for (int i = 0; i < 4; i++) {
            Sprite sprite = new Sprite(12, 0, 0);
            sprite.frameStart = 1;
            sprite.animPeriod = 3;
            if (i != 0 && i != 2) {
                sprite.setPosX(x + 3);
                sprite.velX = Sprite.BOOST_SPEED;
            } else {
                sprite.setPosX(x - 3);
                sprite.velX = -Sprite.BOOST_SPEED;
            }
            if (i < 2) {
                sprite.setPosY(y - 3);
                sprite.velY = -Sprite.BOOST_SPEED;
            } else {
                sprite.setPosY(y + 3);
                sprite.velY = Sprite.BOOST_SPEED;
            }
            addEntity(sprite);
        }
        // withCross adds four more along the axes, starting 10 pixels out.
        if (withCross) {
            for (int i = 0; i < 4; i++) {
                Sprite sprite = new Sprite(12, 0, 0);
                sprite.frameStart = 1;
                sprite.animPeriod = 3;
                sprite.setPosX(x);
                sprite.setPosY(y);
                if (i == 0) {
                    sprite.setPosX(x + 10);
                    sprite.velX = Sprite.BOOST_SPEED;
                } else if (i == 1) {
                    sprite.setPosX(x - 10);
                    sprite.velX = -Sprite.BOOST_SPEED;
                } else if (i == 2) {
                    sprite.setPosY(y + 10);
                    sprite.velY = Sprite.BOOST_SPEED;
                } else if (i == 3) {
                    sprite.setPosY(y - 10);
                    sprite.velY = -Sprite.BOOST_SPEED;
                }
                addEntity(sprite);
            }
        }
    }

    /**
     * Three debris sprites (type 20) thrown from the point with a random horizontal speed and an
     * upward or zero vertical speed, in 10-bit fixed-point velocity units.
     */
    public final void spawnParticles(final int x, final int y) {
        for (int i = 0; i < 3; ++i) {
            final Sprite particle = new Sprite(20, x, y);
            particle.velX = GameCanvas.scalePercent(GameCanvas.nextRandom(3) << 10);
            particle.velY = GameCanvas.scalePercent(-(GameCanvas.randomPositive(3) << 10));
            addEntity(particle);
        }
    }

    /**
     * One frame of the state machine kept in super.state: 2 intro, 3 aiming countdown, 4 after
     * launch, 6 before the tally, 7 tally, 5 game over prompt, 8 level select; states 1, 4 and 6
     * also build rows and scroll. Most branches return right after a state change, so the new
     * state's work starts next frame.
     */
    public final void update(final int keys) {
        super.frameCounter++;
        elapsedTime += GameCanvas.frameDelay;
        // Key flag 512 opens the menu from any state but level select.
        if (super.state != 8 && GameCanvas.hasFlag(keys, 512)) {
            GameCanvas.releaseKey(512);
            GameCanvas.menuScreen.showItems(GameCanvas.menuScreen.menuItems, 0, 1);
            GameCanvas.setGameScreen(GameCanvas.menuScreen);
        }
        if (super.state == 3) {
            // Aiming: fill the power gauge and animate the hand pressing the button.
            gaugeFill = Math.max(0, player.energy * 100 / 1000 * (panelHeight - 6) / 100);
            // The hand moves down by 1 at first, then by 3, bouncing between touching the button
            // and 5 pixels above it; the button shows pressed while the hand is within 2 pixels.
            if (handDir > 0 && handY + handSprite.height > buttonY - 1) {
                handDir = -3;
            } else if (handDir < 0 && handY < buttonY - handSprite.height - 5) {
                handDir = 3;
            } else {
                handY += handDir;
            }
            if (handY + handSprite.height > buttonY - 2) {
                buttonFrame = 1;
            } else {
                buttonFrame = 0;
            }
            // Every 20 frames the bob toggles between -1 and 0 and moves the player with it.
            if (super.frameCounter % 20 == 0) {
                bobOffset += bobDir;
                if (bobOffset < 0) {
                    bobDir = 1;
                } else if (bobOffset >= 0) {
                    bobDir = -1;
                }
                player.setPosY(mapHeight + player.originY + bobOffset);
            }
            // Whole seconds since aiming began: after 2300 ms this is 3, and at 5000 ms it reaches
            // 0 and the launch below runs.
            countdown = 5 - (int) (elapsedTime - timerStart) / 1000;
            if (countdown <= 0) {
                startEntity.frameIndex = 1;
                player.velY = Player2.LAUNCH_SPEED;
                player.frameIndex = 0;
                player.frames = throwSprites;
                player.animPeriod = 2;
                player.playerState = 2;
                // Launch bonus from energy, at least 100: energy 500 gives 100 * 500 / 1000 * 3000
                // / 100 = 1500, with a popup at the player.
                addScore(Math.max(100, 100 * player.energy / 1000 * scoreValues[6] / 100), player);
                gaugeFill = 0;
                bobOffset = 0;
                // The shift binds after the subtraction, so both terms are pixels << 10. Each 100
                // energy lifts the limit one tile, and it is never closer to the bottom than two
                // tiles. Example: energy 1000 and 35-pixel tiles on a 1925-pixel map give 1575
                // rather than 1855.
                deathY = Math.min(mapHeight - player.energy * (10 * tileHeight) / 1000 << 10, mapHeight - 2 * tileHeight << 10);
                setState(4);
                return;
            }
        }
        int visibleRow;
        // Spawns rows one above the view as the camera climbs, only in the scrolling states.
        if ((super.state == 1 || super.state == 4 || super.state == 6) && (visibleRow = cameraY / tileHeight - 1) < lastBuiltRow) {
            buildRows(visibleRow);
            lastBuiltRow = visibleRow;
        }
        if (super.state == 1 || super.state == 4 || super.state == 6) {
            updateScroll();
        }
        if (super.state != 8) {
            // The player gets keys only in states 1 and 3, state 6 of normal levels and state 4 of
            // bonus rounds; in state 6 of a bonus round a fixed mask picked by the player's side
            // of the map center replaces them, and other states pass 0.
            int inputMask = 0;
            if (super.state != 1 && super.state != 3) {
                if (super.state == 6) {
                    if (bonusRound) {
                        if (player.posX < mapWidth >> 1) {
                            inputMask = 4096;
                        } else if (player.posX > mapWidth >> 1) {
                            inputMask = 2048;
                        } else {
                            inputMask = 2;
                        }
                    } else {
                        inputMask = keys;
                    }
                } else if (super.state == 4 && bonusRound) {
                    inputMask = keys;
                }
            } else {
                inputMask = keys;
            }
            player.update(inputMask);
            // Inactive sprites are skipped for update but still culled below.
            for (Sprite sprite = entityHead; sprite != null; sprite = sprite.next) {
                if (sprite.active) {
                    sprite.update(0);
                }
                // Sprites whose fixed-point position plus origin falls below the view bottom are
                // removed for good, except types 1, 2 and 23.
                if (sprite.type != 1 && sprite.type != 2 && sprite.type != 23 && sprite.fixedY + (sprite.originY << 10) > cameraY + screenHeight << 10) {
                    removeEntity(sprite);
                }
            }
            // Climb progress in percent, mapped onto the board. Example: map 1925, screen 320 and
            // cameraY 802 give 100 * 803 / 1605 = 50, so the marker sits halfway up.
            final int progress = 100 * (mapHeight - (cameraY + screenHeight)) / (mapHeight - screenHeight);
            final int markerOffset = progress * (boardHeight - innerHeight) / 100;
            innerY = boardY + boardHeight - innerHeight - markerOffset;
        }
        if (super.state == 2) {
            // After 3500 ms of intro, bonus rounds launch at once without aiming; other levels
            // start the 5-second countdown.
            if (elapsedTime - timerStart > 3500L) {
                if (bonusRound) {
                    player.playerState = 2;
                    player.velY = Player2.LAUNCH_SPEED;
                    player.frameIndex = 0;
                    player.frames = throwSprites;
                    player.animPeriod = 2;
                    startEntity.frameIndex = 1;
                    bobOffset = 0;
                    setState(4);
                    return;
                }
                countdown = 5;
                setState(3);
                return;
            }
            if (GameCanvas.englishLocale) {
                updateWaves();
            }
        }
        if (super.state == 6) {
            if (bonusRound) {
                // After 3 s the tally line is measured with the final candy values, then both
                // labels reset to 0 so they can count up in state 7.
                if (elapsedTime - timerStart > 3000L) {
                    setLabelValue(multiplierLabel, player.candyCount);
                    setLabelValue(scoreLabel, player.candyCount * scoreValues[0]);
                    textWidth = candySprites[0].width + MusicCanvas.smallBoldFont.stringWidth(multiplierLabel.toString()) + MusicCanvas.smallBoldFont.stringWidth(scoreLabel.toString());
                    setLabelValue(multiplierLabel, 0);
                    setLabelValue(scoreLabel, 0);
                    GameCanvas.playSound(8, 1);
                    setSubState(0);
                    setState(7);
                }
            } else {
                // Ends when there are no friends, or after 10 s once no type 8 or 26 sprite is
                // left; the balloon payout is computed here.
                if (friendCount == 0 || elapsedTime - timerStart > 10000L && !hasBouncer()) {
                    final int balloonCount = player.countBalloons();
                    setLabelValue(multiplierLabel, balloonCount);
                    pendingScore = balloonCount * scoreValues[7];
                    setLabelValue(scoreLabel, pendingScore);
                    textWidth = Game.balloonFrames[0].width + MusicCanvas.smallBoldFont.stringWidth(multiplierLabel.toString()) + MusicCanvas.smallBoldFont.stringWidth(scoreLabel.toString());
                    GameCanvas.playSound(8, 1);
                    setSubState(0);
                    setState(7);
                    return;
                }
                for (int i = 0; i < friends.length; ++i) {
                    if (friends[i] != null) {
                        friends[i].update(0);
                    }
                }
            }
        }
        if (super.state == 7) {
            // Key 256 skips ahead: before subState 5 it jumps to the final numbers, in 5 or 6 it
            // banks everything at once, and after that it starts the next round.
            if (GameCanvas.hasFlag(keys, 256)) {
                GameCanvas.keyState = 0;
                if (subState <= 4) {
                    if (bonusRound) {
                        bonusCounter = player.candyCount;
                        // 1000 bonus per full ten candies: 27 candies give 2000 bonus and 27 * 50
                        // = 1350 points.
                        pendingBonus = player.candyCount / 10 * 1000;
                        pendingScore = player.candyCount * scoreValues[0];
                        setLabelValue(multiplierLabel, bonusCounter);
                    } else {
                        pendingBonus = 0;
                        pendingScore = player.countBalloons() * scoreValues[7];
                    }
                    setLabelValue(scoreLabel, pendingScore);
                    setLabelValue(bonusLabel, pendingBonus);
                    setSubState(5);
                    return;
                }
                if (subState <= 6) {
                    addScore(pendingScore + pendingBonus, null);
                    pendingScore = 0;
                    pendingBonus = 0;
                    setLabelValue(scoreLabel, pendingScore);
                    setLabelValue(bonusLabel, pendingBonus);
                    setSubState(7);
                    return;
                }
                startRound(level + 1);
                return;
            }
            if (bonusRound) {
                // In bonus rounds, subStates 1 and 3 zero the labels and subState 4 counts one
                // candy per frame until the total is reached.
                if (subState == 1) {
                    pendingBonus = 0;
                    setLabelValue(bonusLabel, pendingBonus);
                    setSubState(3);
                    return;
                }
                if (subState == 3) {
                    bonusCounter = 0;
                    setLabelValue(multiplierLabel, bonusCounter);
                    pendingScore = 0;
                    setLabelValue(scoreLabel, pendingScore);
                } else if (subState == 4) {
                    if (bonusCounter >= player.candyCount) {
                        setSubState(5);
                        return;
                    }
                    ++bonusCounter;
                    setLabelValue(multiplierLabel, bonusCounter);
                    pendingBonus = bonusCounter / 10 * 1000;
                    setLabelValue(bonusLabel, pendingBonus);
                    pendingScore = bonusCounter * scoreValues[0];
                    setLabelValue(scoreLabel, pendingScore);
                }
            }
            // Banks up to 100 points per frame from each pending value, so 1350 takes 14 frames;
            // subState 7 follows once both are empty.
            if (subState == 6) {
                if (pendingScore <= 0 && pendingBonus <= 0) {
                    setSubState(subState + 1);
                    return;
                }
                if (pendingScore > 0) {
                    final int step = Math.min(pendingScore, 100);
                    pendingScore -= step;
                    setLabelValue(scoreLabel, pendingScore);
                    addScore(step, null);
                }
                if (bonusRound && pendingBonus > 0) {
                    final int step = Math.min(pendingBonus, 100);
                    pendingBonus -= step;
                    setLabelValue(bonusLabel, pendingBonus);
                    addScore(step, null);
                }
            }
            // Timed subStates advance when their duration passes; normal levels skip from 3
            // straight to 6, and the last entry starts the next round.
            if (phaseDurations[subState] > 0 && elapsedTime - subStateStart > phaseDurations[subState]) {
                if (!bonusRound && subState == 3) {
                    setSubState(6);
                } else if (subState < phaseDurations.length - 1) {
                    setSubState(subState + 1);
                } else {
                    startRound(level + 1);
                }
            }
        }
        // Game over ends on key 256 or after 3 s: a qualifying score opens the name form,
        // otherwise the menu returns.
        if (super.state == 5 && (GameCanvas.hasFlag(keys, 256) || elapsedTime - timerStart > 3000L)) {
            GameCanvas.keyState = 0;
            setState(0);
            GameCanvas.menuScreen.scrollTop = 0;
            if (GameCanvas.isHighscore(GameCanvas.selectedLevel, score)) {
                nameForm = new Form(TextResources.getText(49));
                rank = GameCanvas.findRank(GameCanvas.selectedLevel, score);
                final String[] values = {
                        "" + (rank + 1),
                        "" + score
                };
                // Prefilled with the last entered name, up to 10 characters.
                nameField = new TextField(TextResources.formatText(50, values), GameCanvas.recordHeader, 10, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(okCommand);
                nameForm.setCommandListener(this);
                GameCanvas.showScreen(nameForm);
            } else {
                GameCanvas.menuScreen.showItems(GameCanvas.menuScreen.menuItems, 0, 1);
                GameCanvas.setGameScreen(GameCanvas.menuScreen);
            }
        }
        if (super.state == 8) {
            // Any held key starts the selected level.
            if (GameCanvas.isAnyKeyHeld()) {
                GameCanvas.keyState = 0;
                GameCanvas.suspendEngine();
                startLevel(roundLevel);
                return;
            }
            if (super.frameCounter % 7 == 0) {
                blink = !blink;
            }
            // Keeps the view anchored on the current row, never above one screen height.
            cameraY = menuScrollY + (screenHeight >> 1);
            if (cameraY < screenHeight) {
                cameraY = screenHeight;
            }
            // Timed idle subStates advance by idleDurations; the last one (5) never advances on
            // its own.
            if (idleDurations[subState] > 0 && elapsedTime - subStateStart > idleDurations[subState] && subState < idleDurations.length - 1) {
                setSubState(subState + 1);
            }
            // subState 1 releases five balloons, one per lane, each colour using a group of three
            // frames, with smoke bursts; subState 2 passes straight on to 3.
            if (subState == 1) {
                final int laneWidth = menuInnerWidth / 5;
                for (int j = 0; j < 5; ++j) {
                    final int x = menuMarginX + wallWidth + (laneWidth >> 1) + j * laneWidth + GameCanvas.randomPositive(laneWidth);
                    final int depth = menuScrollY + GameCanvas.nextRandom(menuRowHeight >> 1);
                    final Sprite balloon = new Sprite(2, x, -depth);
                    balloon.frameStart = j % 4 * 3;
                    balloon.frameEnd = balloon.frameStart + 2;
                    balloon.frameIndex = balloon.frameStart;
                    if (balloon.frameIndex == balloon.frameStart) {
                        balloon.alternateFrame = balloon.frameStart + 1 + GameCanvas.randomPositive(2);
                    }
                    balloon.velX = GameCanvas.scalePercent(GameCanvas.nextRandom(256));
                    balloon.velY = GameCanvas.scalePercent(-1024);
                    addEntity(balloon);
                    addSmoke(x, -depth, true);
                }
                setSubState(2);
            } else if (subState == 2) {
                setSubState(3);
            } else if (subState == 4) {
                if (menuScrollY < menuTargetY) {
                    ++menuScrollY;
                } else {
                    setSubState(subState + 1);
                }
            }
            for (Sprite sprite = entityHead; sprite != null; sprite = sprite.next) {
                sprite.update(0);
            }
        }
    }

    /**
     * True while any sprite of type 8 or 26, the pickup types spawnPickups creates, is still in
     * the list.
     */
    public final boolean hasBouncer() {
        for (Sprite sprite = entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 8 || sprite.type == 26) {
                return true;
            }
        }
        return false;
    }

    // Spawns the entities of every row from lastBuiltRow - 1 down to the given row.
    public final void buildRows(final int targetRow) {
        for (int row = lastBuiltRow - 1; row >= targetRow; --row) {
            // Rows outside the grid are skipped, so targets above row 0 do nothing.
            if (row >= 0 && row <= rows - 1) {
                // Entities already in the list are counted first so that only blocks added for
                // this row are linked; linking waits until the whole row exists so its neighbours
                // can be found.
                final int existing = countEntities();
                for (int j = 0; j < rowCounts[row]; ++j) {
                    if (spawnSpecs[row][j] != null) {
                        spawnFromSpec(spawnSpecs[row][j]);
                    }
                }
                int index = 0;
                Sprite sprite = entityHead;
                while (sprite != null) {
                    if (index >= existing && (sprite.type == 16 || sprite.type == 19)) {
                        linkBlock(sprite);
                    }
                    sprite = sprite.next;
                    ++index;
                }
            }
        }
    }

    // Links a new block to the neighbours it touches on its flagged sides.
    public final void linkBlock(final Sprite sprite) {
        final int posX = sprite.posX;
        final int posY = sprite.posY;
        // The block is nudged a tenth of its height toward each flagged side; whatever
        // resolveCollisions leaves in target becomes that side's neighbour, and the position is
        // restored at the end.
        final int probe = blockSprite.height / 10;
        // Flag 1 probes left into children[2], flag 2 right into children[1], flag 3 up into
        // children[4] and flag 4 down into children[3].
        if (sprite.actionFlags[1]) {
            sprite.setPosX(posX - probe);
            sprite.resolveCollisions();
            if (sprite.target != null) {
                sprite.children[2] = sprite.target;
                sprite.target = null;
            }
        }
        if (sprite.actionFlags[2]) {
            sprite.setPosX(posX + probe);
            sprite.resolveCollisions();
            if (sprite.target != null) {
                sprite.children[1] = sprite.target;
                sprite.target = null;
            }
        }
        if (sprite.actionFlags[3]) {
            sprite.setPosY(posY - probe);
            sprite.resolveCollisions();
            if (sprite.target != null) {
                sprite.children[4] = sprite.target;
                sprite.target = null;
            }
        }
        if (sprite.actionFlags[4]) {
            sprite.setPosY(posY + probe);
            sprite.resolveCollisions();
            if (sprite.target != null) {
                sprite.children[3] = sprite.target;
                sprite.target = null;
            }
        }
        sprite.setPosX(posX);
        sprite.setPosY(posY);
    }

    /**
     * Walks the list, so the cost grows with its length.
     */
    public final int countEntities() {
        int count = 0;
        for (Sprite sprite = entityHead; sprite != null; sprite = sprite.next) {
            ++count;
        }
        return count;
    }

    /**
     * Turns one descriptor into sprites on the list; block rows recurse for their attachments.
     */
    public final void spawnFromSpec(final short[] spec) {
        switch (spec[0]) {
            case 3:
            case 24:
            case 25: {
                new Sprite(spec[0], spec[1], spec[2]);
                Sprite hazard;
                // A run length makes a moving spike (type 25) that patrols from its start to
                // length tiles away, plus a rail sprite along that path.
                if (spec.length > 3 && spec[3] > 0) {
                    hazard = new Sprite(25, spec[1], spec[2]);
                    hazard.animPeriod = 2;
                    if (spec[4] == 2) {
                        hazard.minX = hazard.posX;
                        hazard.maxX = hazard.posX + spec[3] * tileWidth;
                        hazard.velX = Sprite.TURN_SPEED;
                    } else if (spec[4] == 4) {
                        hazard.maxY = hazard.posY;
                        hazard.minY = hazard.posY - spec[3] * tileHeight;
                        hazard.velY = -Sprite.TURN_SPEED;
                    }
                    final Sprite rail = new Sprite(13, spec[1], spec[2]);
                    rail.direction = spec[4];
                    if (spec[4] == 2) {
                        // The rail image is built for each rail from a start cap, repeated middle
                        // pieces and an end cap, so its length matches the patrol.
                        rail.frameWidth = spec[3] * tileWidth;
                        rail.frameHeight = railSprites[0].height;
                        rail.originY = -(rail.frameHeight >> 1);
                        final Image image = Image.createImage(rail.frameWidth, rail.frameHeight);
                        final Graphics graphics = image.getGraphics();
                        railSprites[0].draw(graphics, 0, 0);
                        for (int x = railSprites[0].width; x < image.getWidth(); x += railSprites[0].width) {
                            railSprites[1].draw(graphics, x, 0);
                        }
                        railSprites[2].draw(graphics, image.getWidth() - railSprites[2].width, 0);
                        rail.frames = new SpriteImage[] {
                                new SpriteImage(image)
                        };
                    } else if (spec[4] == 4) {
                        // Vertical rails extend upward from the spawn point, so the origin is the
                        // bottom edge; frames 3 to 5 are the vertical pieces.
                        rail.frameWidth = railSprites[0].width;
                        rail.frameHeight = spec[3] * tileHeight;
                        rail.originX = -(railSprites[0].width >> 1);
                        rail.originY = -rail.frameHeight;
                        final Image image = Image.createImage(rail.frameWidth, rail.frameHeight);
                        final Graphics graphics = image.getGraphics();
                        railSprites[3].draw(graphics, 0, 0);
                        for (int y = railSprites[3].height; y < image.getHeight(); y += railSprites[3].height) {
                            railSprites[4].draw(graphics, 0, y);
                        }
                        railSprites[5].draw(graphics, 0, rail.frameHeight - railSprites[0].height);
                        rail.frames = new SpriteImage[] {
                                new SpriteImage(image)
                        };
                    }
                    addEntity(rail);
                } else {
                    hazard = new Sprite(spec[0], spec[1], spec[2]);
                }
                addEntity(hazard);
                return;
            }
            case 4: {
                // Each fan adds a companion sprite of type 5, shifted by the fan's origin toward
                // its facing.
                final Sprite fan = new Sprite(4, spec[1], spec[2], spec[3]);
                addEntity(fan);
                int dx = 0;
                int dy = 0;
                switch (fan.direction) {
                    case 1:
                        dx = fan.originX;
                        break;
                    case 2:
                        dx = -fan.originX;
                        break;
                    case 4:
                        dy = fan.originY;
                        break;
                    case 8:
                        dy = -fan.originY;
                        break;
                    default:
                        break;
                }
                addEntity(new Sprite(5, fan.posX + dx, fan.posY + dy, fan.direction));
                return;
            }
            case 9:
                addEntity(new Sprite(9, spec[1], spec[2], spec[3]));
                return;
            case 15:
                addEntity(new Sprite(15, spec[1], spec[2], spec[3]));
                return;
            case 16: {
                // Block row: {16, x, y, layout, length, types..., attachments..., sides..., edges..., [cageFlag, cageIndex]}.
                final short layout = spec[3];
                final short length = spec[4];
                // Horizontal rows step right by frame width from spec[1]; vertical rows below step
                // up from spec[2].
                if (layout == 2) {
                    for (int i = 0; i < length; ++i) {
                        final short blockType = spec[5 + i];
                        final Sprite block = new Sprite(blockType, 0, spec[2]);
                        block.setPosX(spec[1] + i * block.frameWidth);
                        final short edges = spec[5 + 3 * length + i];
                        // Edge bits map to actionFlags: 2 to [2], 1 to [1], 4 to [3], 8 to [4];
                        // linkBlock reads them after the row is spawned.
                        if ((edges & 2) != 0) {
                            block.actionFlags[2] = true;
                        }
                        if ((edges & 1) != 0) {
                            block.actionFlags[1] = true;
                        }
                        if ((edges & 4) != 0) {
                            block.actionFlags[3] = true;
                        }
                        if ((edges & 8) != 0) {
                            block.actionFlags[4] = true;
                        }
                        final short attachment;
                        // A non-zero attachment spawns that type at the block's side, offset by
                        // the block origin, through a recursive call.
                        if ((attachment = spec[5 + length + i]) != 0) {
                            final short side = spec[5 + (length << 1) + i];
                            int dx = 0;
                            int dy = 0;
                            switch (side) {
                                case 1:
                                    dx = block.originX;
                                    break;
                                case 2:
                                    dx = -block.originX;
                                    break;
                                case 4:
                                    dy = block.originY;
                                    break;
                                case 8:
                                    dy = -block.originY;
                                    break;
                                default:
                                    break;
                            }
                            spawnFromSpec(new short[] {
                                    attachment, (short) (block.posX + dx), (short) (block.posY + dy), side
                            });
                        }
                        if (spec.length > 5 + 4 * length) {
                            // A cage row puts a friend (type 11) on its cage block, with frames
                            // chosen by the cage number, and a cage (22) owned by it; 4 + 4 *
                            // length + 2 is the cage index and 4 + 4 * length + 1 the cage number.
                            if (spec[5 + 4 * length] != -1 && spec[4 + 4 * length + 2] == i) {
                                final Sprite friend = new Sprite(11, block.posX, block.posY + block.originY);
                                friend.frameStart = spec[4 + 4 * length + 1] << 1;
                                friend.frameEnd = friend.frameStart + 1;
                                friend.frameIndex = friend.frameStart;
                                friend.subType = spec[4 + 4 * length + 1];
                                addEntity(friend);
                                final Sprite cage = new Sprite(22, friend.posX, friend.posY);
                                cage.owner = friend;
                                addEntity(cage);
                            } else if (spec[5 + 4 * length] == -1 && i == (length >> 1) - (friendCount - 1) + friendSlotOffset && nextFriendSlot < friendCount) {
                                while (!slotFree[nextFriendSlot]) {
                                    ++nextFriendSlot;
                                }
                                final Sprite friend = new Sprite(11, block.posX, block.posY + block.originY);
                                friend.frameStart = nextFriendSlot << 1;
                                friend.frameEnd = friend.frameStart + 1;
                                friend.frameIndex = friend.frameStart;
                                // Staggers the friends' attack timing: 25 for the first slot, 50
                                // for the second.
                                friend.nextAttackTick = (nextFriendSlot + 1) * 25;
                                addEntity(friend);
                                friends[nextFriendSlot] = friend;
                                friendSlotOffset += 2;
                                ++nextFriendSlot;
                            }
                        }
                        addEntity(block);
                    }
                    break;
                }
                if (layout == 4) {
                    for (int i = 0; i < length; ++i) {
                        final short blockType = spec[5 + i];
                        final Sprite block = new Sprite(blockType, spec[1], 0);
                        block.setPosY(spec[2] - i * block.frameWidth);
                        final short edges = spec[5 + 3 * length + i];
                        if ((edges & 2) != 0) {
                            block.actionFlags[2] = true;
                        }
                        if ((edges & 1) != 0) {
                            block.actionFlags[1] = true;
                        }
                        if ((edges & 4) != 0) {
                            block.actionFlags[3] = true;
                        }
                        if ((edges & 8) != 0) {
                            block.actionFlags[4] = true;
                        }
                        final short attachment;
                        if ((attachment = spec[5 + length + i]) != 0) {
                            final short side = spec[5 + (length << 1) + i];
                            int dx = 0;
                            int dy = 0;
                            switch (side) {
                                case 1:
                                    dx = block.originX;
                                    break;
                                case 2:
                                    dx = -block.originX;
                                    break;
                                case 4:
                                    dy = block.originY;
                                    break;
                                case 8:
                                    dy = -block.originY;
                                    break;
                                default:
                                    break;
                            }
                            spawnFromSpec(new short[] {
                                    attachment, (short) (block.posX + dx), (short) (block.posY + dy), side
                            });
                        }
                        // Vertical rows get no friend or cage handling.
                        addEntity(block);
                    }
                }
                break;
            }
            default:
                addEntity(new Sprite(spec[0], spec[1], spec[2]));
                break;
        }
    }

    // Randomly attaches a wall hazard (15) or launcher (9) to one block of the spec being built.
    public final void placeSpec(final short[][][] specs, final int row, final int col, final int blockIndex) {
        final int roll = GameCanvas.randomPositive(101);
        // Works on the descriptor at rowCounts[row], the one the caller is still filling.
        final byte slot = rowCounts[row];
        final short layout = specs[row][slot][3];
        final short length = specs[row][slot][4];
        // Cage rows never attach to the cage block or its two neighbours, and a row flagged -1
        // gets no attachments at all.
        if (specs[row][slot].length > 5 + 4 * length) {
            final short cageFlag = specs[row][slot][5 + 4 * length];
            final short cageIndex = specs[row][slot][5 + 4 * length + 1];
            if (cageFlag == -1) {
                return;
            }
            if (blockIndex == cageIndex) {
                return;
            }
            if (blockIndex == cageIndex - 1) {
                return;
            }
            if (blockIndex == cageIndex + 1) {
                return;
            }
        }
        int type = 0;
        // Below level comboLevels[1] every call picks 15. From there a roll up to springThreshold
        // gives 15, the next gargoyleThreshold points give 9, and higher rolls give nothing.
        if (roll > springThreshold && level >= comboLevels[1]) {
            if (roll <= springThreshold + gargoyleThreshold) {
                type = 9;
            }
        } else {
            type = 15;
        }
        if (type == 0) {
            return;
        }
        int side;
        // Side 1, 2, 4 or 8 at random; unsuitable picks return without attaching, so fewer blocks
        // get attachments than the type roll alone would give.
        switch (side = GameCanvas.randomPositive(4)) {
            case 0:
                side = 1;
                break;
            case 1:
                side = 2;
                break;
            case 2:
                side = 4;
                break;
            case 3:
                side = 8;
                break;
            default:
                break;
        }
        // Type 15 is never placed on side 4, nor type 9 on side 8; sides 1 and 2 stay out of the
        // two outer columns on their own side.
        if (type == 15 && side == 4) {
            return;
        }
        if (type == 9 && side == 8) {
            return;
        }
        if (side == 1 && col < 2) {
            return;
        }
        if (side == 2 && col > columns - 3) {
            return;
        }
        // In a horizontal row only the first block may use side 1 and only the last side 2; in a
        // vertical row only the first uses 8 and only the last 4.
        if (layout == 2) {
            if (side == 1 && blockIndex != 0) {
                return;
            }
            if (side == 2 && blockIndex != length - 1) {
                return;
            }
            if ((side == 1 || side == 2) && blockIndex > 0 && blockIndex < length - 1) {
                return;
            }
        } else if (layout == 4) {
            if (side == 8 && blockIndex != 0) {
                return;
            }
            if (side == 4 && blockIndex != length - 1) {
                return;
            }
            if ((side == 4 || side == 8) && blockIndex > 0 && blockIndex < length - 1) {
                return;
            }
        }
        // Writes the attachment type and side into this block's slots.
        specs[row][slot][5 + length + blockIndex] = (short) type;
        specs[row][slot][5 + (length << 1) + blockIndex] = (short) side;
    }

    /**
     * Adds the points and rebuilds the seven display digits in digits, most significant first; a
     * score above 9,999,999 shows only its lower seven digits. With a sprite, a rising popup shows
     * the points.
     */
    public final void addScore(int points, Sprite sprite) {
        score += points;
        digits = new byte[7];
        int divisor = 1;
        for (int i = 0; i < digits.length; i++) {
            digits[(digits.length - i) - 1] = (byte) ((score / divisor) % 10);
            divisor *= 10;
        }
        if (sprite != null) {
            addDigits(sprite, points);
        }
    }

    /**
     * Type 21 popup at the sprite, carrying the points as a digit sequence and moving upward.
     */
    public final void addDigits(Sprite sprite, int points) {
        Sprite popup = new Sprite(21, sprite.posX, sprite.posY + sprite.originY, (byte[]) null);
        popup.frameSequence = digitsOf(points);
        popup.velY = Sprite.NEGATIVE_SPEED;
        addEntity(popup);
    }

    /**
     * Decimal digit count of a positive value; zero and negatives give 0, so such a popup has no
     * digits.
     */
    public final int digitCount(int value) {
        int count = 0;
        while (value > 0) {
            value /= 10;
            count++;
        }
        return count;
    }

    /**
     * Example: 1500 gives {1, 5, 0, 0}.
     */
    public final byte[] digitsOf(int value) {
        byte[] result = new byte[digitCount(value)];
        int divisor = 1;
        for (int i = 0; i < result.length; i++) {
            result[(result.length - i) - 1] = (byte) ((value / divisor) % 10);
            divisor *= 10;
        }
        return result;
    }

    /**
     * Stamping timerStart makes every elapsed-time check in update measure from entry into the
     * state; GameCanvas.screenReady is cleared on each change.
     */
    public final void setState(int state) {
        super.state = state;
        timerStart = elapsedTime;
        GameCanvas.screenReady = false;
    }

    public final void setSubState(int state) {
        subState = state;
        subStateStart = elapsedTime;
    }

    /**
     * Level select paints alone; otherwise the world, sprite layers, intro text, status, aiming
     * HUD, progress board, tally, game over and soft-key icon are drawn in that order, later ones
     * over earlier ones.
     */
    @Override
    public final void paint(Graphics g) {
        if (super.state == 8) {
            paintMenu(g);
            return;
        }
        paintWorld(g, mapOffsetX - cameraX, originY - cameraY);
        for (int i = 0; i <= layerCount; i++) {
            paintLayer(g, mapOffsetX - cameraX, originY - cameraY, i);
        }
        if (super.state == 2) {
            if (elapsedTime - timerStart < 2000L) {
                int x = Game.screenWidth >> 1;
                // Precedence gives (screenHeight - baseline) >> 1, placing the text near the
                // vertical middle.
                int y = Game.screenHeight - MusicCanvas.smallBoldFont.getBaselinePosition() >> 1;
                GameCanvas.drawText(g, levelName, x, y, MusicCanvas.smallBoldFont, 16777215, true, Graphics.HCENTER | Graphics.TOP);
            } else if (elapsedTime - timerStart < 3500L) {
                if (GameCanvas.englishLocale) {
                    // Centers the row of letters; each letter rides its own wave offset.
                    int x = (Game.screenWidth >> 1) - (readySprites.length * readySprites[0].width >> 1);
                    int y = Game.screenHeight - readySprites[0].height >> 1;
                    for (int i = 0; i < readySprites.length; i++) {
                        readySprites[i].draw(g, x, y + waveOffsets[i]);
                        x += readySprites[0].width;
                    }
                } else {
                    GameCanvas.drawText(g, TextResources.getText(61), Game.screenWidth >> 1, Game.screenHeight - MusicCanvas.smallBoldFont.getBaselinePosition() >> 1, MusicCanvas.smallBoldFont, 16777215, true, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        paintStatus(g);
        if (super.state == 3) {
            paintHud(g, mapOffsetX - cameraX, originY - cameraY);
        }
        paintBoard(g);
        if (super.state == 7) {
            int startX;
            int x = startX = (Game.screenWidth >> 1) - (textWidth >> 1);
            int y = (Game.screenHeight >> 1) - MusicCanvas.smallBoldFont.getHeight();
            if (bonusRound) {
                y -= MusicCanvas.smallBoldFont.getHeight();
            }
            // Parts appear as subState grows: title and caption at 0, the icon at 1 (balloon) or 3
            // (candy), the multiplier at 2, the score and bonus lines at 3.
            if (subState >= 0) {
                GameCanvas.drawText(g, levelName, Game.screenWidth >> 1, y, MusicCanvas.smallBoldFont, 16777215, true, Graphics.HCENTER | Graphics.BASELINE);
                int nextY = y + MusicCanvas.smallBoldFont.getHeight();
                GameCanvas.drawText(g, TextResources.getText(46), Game.screenWidth >> 1, nextY, MusicCanvas.smallBoldFont, 16777215, true, Graphics.HCENTER | Graphics.BASELINE);
                y = nextY + (MusicCanvas.smallBoldFont.getHeight() + 5);
            }
            if (subState >= 1 && !bonusRound) {
                Game.balloonFrames[0].draw(g, x, y + 1 - Game.balloonFrames[0].height);
                x += Game.balloonFrames[0].width;
            }
            if (subState >= 3 && bonusRound) {
                candySprites[0].draw(g, x, y + 1 - candySprites[0].height);
                x += candySprites[0].width;
            }
            if (subState >= 2) {
                GameCanvas.drawText(g, multiplierLabel.toString(), x, y, MusicCanvas.smallBoldFont, 16777215, true, Graphics.LEFT | Graphics.BASELINE);
                x += MusicCanvas.smallBoldFont.stringWidth(multiplierLabel.toString());
            }
            if (subState >= 3) {
                GameCanvas.drawText(g, scoreLabel.toString(), x, y, MusicCanvas.smallBoldFont, 16777215, true, Graphics.LEFT | Graphics.BASELINE);
                if (bonusRound) {
                    int bonusX = startX;
                    int bonusY = y + (MusicCanvas.smallBoldFont.getHeight() + 5);
                    GameCanvas.drawText(g, bonusLabel.toString(), bonusX, bonusY, MusicCanvas.smallBoldFont, 16777215, true, Graphics.LEFT | Graphics.BASELINE);
                }
            }
        }
        if (super.state == 5) {
            if (GameCanvas.englishLocale) {
                gameOverSprite.draw(g, Game.screenWidth - gameOverSprite.width >> 1, Game.screenHeight - gameOverSprite.height >> 1);
            } else {
                GameCanvas.drawText(g, TextResources.getText(60), Game.screenWidth >> 1, Game.screenHeight - MusicCanvas.smallBoldFont.getBaselinePosition() >> 1, MusicCanvas.smallBoldFont, 16777215, true, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (GameCanvas.instance.screen == this) {
            // The menu icon goes to whichever bottom corner matches the soft-key layout.
            if (GameCanvas.softKeysSwapped) {
                Game.menuImage.draw(g, Game.screenWidth - Game.menuImage.width, Game.screenHeight - Game.menuImage.height);
                return;
            }
            Game.menuImage.draw(g, 0, Game.screenHeight - Game.menuImage.height);
        }
    }

    /**
     * Level rows are stacked upward from cameraY, five starting two below roundLevel; passed rows
     * are tinted, and the target row joins them once the scroll reaches it.
     */
    public final void paintMenu(Graphics g) {
        GameCanvas.setColor(g, 13296613);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // Walls scroll by cameraY modulo the tile size, which the extra tile in wallsTiled covers.
        wallsTiled.draw(g, menuMarginX, -wallWidth + cameraY % wallWidth);
        wallsTiled.draw(g, menuRightX, -wallWidth + cameraY % wallWidth);
        GameCanvas.setColor(g, 4194346);
        g.fillRect(menuMarginX + wallWidth, 0, menuInnerWidth, screenHeight);
        int first = Math.max(0, roundLevel - 2);
        int last = first + 4;
        for (int i = first; i <= last; i++) {
            GameCanvas.setColor(g, menuScrollY == menuTargetY && i <= roundLevel || menuScrollY != menuTargetY && i < roundLevel ? GameCanvas.tintColors[i % 3] : 5594742);
            g.fillRect(menuMarginX + wallWidth + 1, cameraY - (i + 1) * menuRowHeight + 1, menuInnerWidth - 2, menuRowHeight - 2);
            int textY = cameraY - (i + 1) * menuRowHeight + (menuRowHeight >> 1) + (MusicCanvas.smallFont.getBaselinePosition() >> 1);
            int color = i < roundLevel ? 16735175 : 16777215;
            GameCanvas.drawText(g, getLevelName(i, true), Game.screenWidth >> 1, textY, MusicCanvas.smallFont, color, false, Graphics.HCENTER | Graphics.BASELINE);
        }
        GameCanvas.setColor(g, 5343549);
        g.fillRect(0, cameraY - 3, Game.screenWidth, 3);
        if (GameCanvas.instance.screen == this) {
            // The portrait marks the current scroll position among the rows.
            Game.portraitImage.draw(g, scrollStartX, cameraY - menuScrollY - (Game.portraitImage.height >> 1));
            for (Sprite sprite = entityHead; sprite != null; sprite = sprite.next) {
                sprite.draw(g, 0, cameraY);
            }
        }
        if (blink) {
            GameCanvas.drawText(g, TextResources.getText(1), Game.screenWidth >> 1, 3, MusicCanvas.smallFont, 16777215, true, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Paints the background colour, parallax decorations, ground strip, side margins and walls.
     */
    public final void paintWorld(Graphics g, int offsetX, int offsetY) {
        GameCanvas.setColor(g, GameCanvas.tintColors[background]);
        g.fillRect(offsetX, 0, mapWidth, Game.screenHeight);
        // Background decorations scroll slower than the level for a parallax effect.
        int shiftX = (cameraX + (screenWidth >> 1) - (mapOffsetX + (mapWidth >> 1))) / 5;
        // shiftY is a tenth of the camera's distance from its start at the map bottom: 300 pixels
        // of climb gives -30, applied on top of the world offset.
        int shiftY = (cameraY - (mapHeight - screenHeight)) / 10;
        for (int i = 0; i < drawList.length; i++) {
            SpriteImage image;
            if (drawList[i][0] == 0) {
                image = Game.backgroundImage;
            } else if (drawList[i][0] == 1) {
                image = bgFar;
            } else {
                image = bgNear;
            }
            int x = drawList[i][1] - (image.width >> 1) + shiftX + offsetX;
            int y = drawList[i][2] - (image.height >> 1) - shiftY + offsetY;
            // Decorations fully off screen are skipped.
            if (y >= -image.height && y <= Game.screenHeight) {
                image.draw(g, x, y);
            }
        }
        if (scrollY >> 10 > hudHeight) {
            GameCanvas.setColor(g, 11513775);
            g.fillRect(offsetX, mapHeight - hudHeight + offsetY, mapWidth, hudHeight);
            GameCanvas.setColor(g, 14803425);
            g.drawLine(offsetX, mapHeight - hudHeight + offsetY, offsetX + mapWidth, mapHeight - hudHeight + offsetY);
            g.drawLine(offsetX, mapHeight - hudHeight + 4 + offsetY, offsetX + mapWidth, mapHeight - hudHeight + 4 + offsetY);
        }
        // Fills the side margins outside a centered map.
        if (wrapWalls) {
            GameCanvas.setColor(g, 13296613);
            g.fillRect(0, 0, offsetX, Game.screenHeight);
            g.fillRect(mapWidth + offsetX, 0, screenWidth - (mapWidth + offsetX), Game.screenHeight);
        }
        // Both walls hug the map's sides, scrolled by cameraY modulo the tile size.
        wallsTiled.draw(g, offsetX - wallWidth, -(cameraY % wallWidth));
        wallsTiled.draw(g, mapWidth + offsetX, -(cameraY % wallWidth));
    }

    /**
     * Draws one layer: the player if its priority matches, its five balloons on layer 5, then
     * every listed sprite of that priority; sprites with canCollide false are not drawn.
     */
    public final void paintLayer(Graphics g, int offsetX, int offsetY, int layer) {
        if (layer == player.priority && player.canCollide) {
            player.draw(g, offsetX, offsetY);
        }
        if (layer == 5 && player.canCollide) {
            for (int i = 0; i < 5; i++) {
                if (player.balloons[i] != null) {
                    player.balloons[i].draw(g, offsetX, offsetY);
                }
            }
        }
        for (Sprite sprite = entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.priority == layer && sprite.canCollide) {
                sprite.draw(g, offsetX, offsetY);
            }
        }
    }

    /**
     * Draws the aiming HUD only while this screen is shown: the panel, the gauge filled from the
     * bottom (hidden at energy 70 or less), the button and hand, and the clock with the countdown
     * digit.
     */
    public final void paintHud(Graphics graphics, int offsetX, int offsetY) {
        if (GameCanvas.instance.screen != this) {
            return;
        }
        GameCanvas.setColor(graphics, 4194346);
        graphics.fillRect(panelX + 1 + offsetX, panelY + offsetY, panelWidth - 2, panelHeight);
        graphics.drawLine(panelX + offsetX, panelY + 1 + offsetY, panelX + offsetX, panelY + panelHeight - 2 + offsetY);
        graphics.drawLine(panelX + panelWidth - 1 + offsetX, panelY + 1 + offsetY, panelX + panelWidth - 1 + offsetX, panelY + panelHeight - 2 + offsetY);
        GameCanvas.setColor(graphics, 16751052);
        graphics.fillRect(panelX + 2 + offsetX, panelY + 2 + offsetY, panelWidth - 4, panelHeight - 4);
        if (player != null && player.energy > 70) {
            GameCanvas.setColor(graphics, 9371748);
            graphics.fillRect(panelX + 3 + offsetX, panelY + 3 + (panelHeight - 6 - gaugeFill) + offsetY, panelWidth - 6, gaugeFill);
        }
        buttonSprites[buttonFrame].draw(graphics, buttonX + offsetX, buttonY + offsetY);
        handSprite.draw(graphics, handX + offsetX, handY + offsetY);
        GameCanvas.setColor(graphics, 16777215);
        graphics.fillArc(clockX - 10 + offsetX, clockY - 10 + offsetY, 20, 20, 0, 360);
        // The digit 1 is nudged one pixel left.
        int nudge = countdown == 1 ? -1 : 0;
        numberSprites[countdown].draw(graphics, clockX - (numberSprites[countdown].width >> 1) + offsetX + nudge, clockY - (numberSprites[countdown].height >> 1) + offsetY);
    }

    /**
     * A framed vertical bar with the marker at innerY showing climb progress.
     */
    public final void paintBoard(Graphics graphics) {
        GameCanvas.setColor(graphics, 4194346);
        graphics.fillRect(boardX - 2, boardY - 2, boardWidth + 4, boardHeight + 4);
        GameCanvas.setColor(graphics, 3394815);
        graphics.fillRect(boardX, boardY, boardWidth, boardHeight);
        GameCanvas.setColor(graphics, 4194346);
        graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
    }

    /**
     * Shows the score digits and the portrait with lives - 1, clamped at 0.
     */
    public final void paintStatus(final Graphics graphics) {
        if (GameCanvas.instance.screen != this) {
            return;
        }
        for (int i = 0; i < digits.length; ++i) {
            numberSprites[digits[i]].draw(graphics, hudStartX + i * numberSprites[0].width, hudY);
        }
        Game.portraitImage.draw(graphics, hudLeftX, statusY);
        numberSprites[Math.max(0, player.lives - 1)].draw(graphics, iconCountX, iconCountY);
    }

    /**
     * Delete removes the last typed character. OK stores a non-empty trimmed name as the next
     * default, inserts and saves the score, then returns to the menu with either a notice or the
     * table; an empty name leaves the form up. Save failures are swallowed so the return still
     * happens.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == deleteCommand) {
            final String string;
            if ((string = nameField.getString()).length() > 0) {
                nameField.setString(string.substring(0, string.length() - 1));
                return;
            }
        } else if (command == okCommand) {
            try {
                typedName = nameField.getString().trim();
                if (typedName.length() <= 0) {
                    return;
                }
                nameForm = null;
                nameField = null;
                GameCanvas.recordHeader = typedName;
                GameCanvas.insertHighscore(GameCanvas.selectedLevel, score, typedName, level);
                GameCanvas.saveHighscores();
            } catch (Exception ex) {
            }
            if (GameCanvas.highscoreUpload) {
                GameCanvas.menuScreen.showDialog(null, null, TextResources.getText(55), 1);
                GameCanvas.menuScreen.confirmed = true;
            } else {
                GameCanvas.menuScreen.selectedIndex = GameCanvas.selectedLevel;
                GameCanvas.menuScreen.showDialog(TextResources.getText(4), GameCanvas.levelTitles[GameCanvas.selectedLevel], GameCanvas.formatHighscores(GameCanvas.selectedLevel), 1);
                GameCanvas.menuScreen.pendingConfirm = true;
            }
            GameCanvas.setGameScreen(GameCanvas.menuScreen);
            GameCanvas.showScreen(GameCanvas.instance);
            return;
        }
    }
}
