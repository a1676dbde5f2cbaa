/*
 * Loads one level from a binary stream: map text, tile layers that are raw or run-length coded, a
 * grid of 3x3-tile cells, units, wave scripts, scroll and script settings, music and objective
 * triggers. The level then drives a small state machine that update and paint both read. The
 * states are a black screen, a fade that shows the map name, normal play, and timed hand-offs that
 * post EventBus events. The constructor must run first, then buildLayers, before paint reaches a
 * playing state, because layerManagers stays null until then. Objective triggers collect counts
 * from onEvent and setEntityCount. finish closes the ones still open, then starts the win or lose
 * script or moves to the next level.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * GameController.level holds the instance that isBlocked reads.
 */
public final class Level {
    /**
     * One TiledLayer per map layer; a slot stays null when that layer's image was not loaded.
     */
    private TiledLayer[] layers;
    /**
     * Slot 0 holds layer 0 only when layer0Percent is not 100, so it can be offset on its own;
     * slot 1 holds every other layer. Either slot may be null.
     */
    private LayerManager[] layerManagers;
    /**
     * Width and height are in 16-pixel tiles.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * setEntityCount compares this in milliseconds against a trigger's time limit given in
     * seconds.
     */
    public int timer;
    private int layerCount;
    int bonusLimit;
    int winScript;
    int loseScript;
    // Intro script ids: the first visit, and once the level's objectives are completed (-1 none).
    int introScript;
    int replayIntroScript;
    private int limit;
    /**
     * Each entry packs two values, each read as a short minus one.
     */
    private int[] checkpoints;
    private String mapName;
    private int mapId;
    /**
     * One array per layer, indexed x + y * mapWidth; -1 marks an empty cell.
     */
    private int[][] cellData;
    /**
     * Sprite id per layer, the first index into SpriteCache.spriteImages.
     */
    private int[] layerIds;
    /**
     * Second index into SpriteCache.spriteImages; a stored -1 is read as 0.
     */
    byte tilesetIndex;
    public int musicTrack;
    public int dropChance;
    /**
     * Units filled by Actor3.loadSpawns and then Bullet.loadUnits into the same vector.
     */
    public Vector sprites;
    byte[][] scripts;
    /**
     * Starts at -1, so the first advanceScript runs script 0.
     */
    byte scriptIndex;
    EventBus scriptRunner;
    Vector waveUnits;
    // Countdown (ms) from the field being cleared to the next wave; a wave script may set it.
    int spawnTimer;
    int[] timers;
    /**
     * Starts with bit 0 set; setFlag only ever adds bits.
     */
    int flagBits;
    // trigger status in [4]: 1 open, 2 failed, 3 completed, 99 already completed earlier
    int[][] triggers;
    int delay;
    /**
     * Text id listed after the objectives in showStatus when it is 0 or more; loadLevel sets it to
     * -1.
     */
    private int pendingText;
    /**
     * 0 playing, 1 black screen, 2 fade, 3 one-frame hand-off to play, 4 counts stateTimer up to
     * 0, 5 counts it down to 0.
     */
    private int state;
    /**
     * Grey level 0..255 of the map name during the fade; fadeStep is +5 while rising and -5 while
     * falling.
     */
    private int fadeAlpha;
    private int fadeStep;
    /**
     * Milliseconds left to hold full brightness; paint takes 30 off per call.
     */
    int fadeHold;
    int stateTimer;
    /**
     * True while the fade holds at full brightness; finish also sets it to the outcome.
     */
    boolean won;
    /**
     * Text box for the map name; it exists only when the map name was read.
     */
    private ScrollableText dialog;
    public boolean paused;
    /**
     * One cell per 3x3 tiles, rounded down, so a 20-tile width gives 6 columns.
     */
    public Cell[][] grid;
    /**
     * Random angle picked at load, 0 to 360.
     */
    public int startAngle;
    public boolean hudShown = false;
    // True while the level's objectives are not yet completed; the pause screen then lists them.
    boolean hintShown;
    /**
     * Static, so it is shared by every Level and reset only by loadLevel.
     */
    private static boolean finished;
    boolean active = true;
    Vector sequences;
    FormationController currentSequence;
    /**
     * Fixed-point vertical scroll position, set to the map height at load and raised each update
     * by the current speed.
     */
    int scrollPos = 0;
    int scrollSpeed = 20;
    // Scroll speed that scrollSpeed eases toward (GameController, screen 21).
    int targetSpeed = 0;
    /**
     * Percent of camera movement that layer 0 follows; at 100 it scrolls with the other layers.
     */
    private short layer0Percent;

    /**
     * loadLevel catches its own exceptions and prints them, so the constructor does not throw on
     * bad data.
     */
    public Level(DataInputStream in, int levelIndex) {
        this.loadLevel(in, levelIndex);
    }

    /**
     * Layers are added from last to first. LayerManager draws its first-added layer in front, so
     * the highest map layer ends up in front and layer 0 at the back.
     */
    public final void buildLayers() {
        this.layers = new TiledLayer[this.layerCount];
        this.layerManagers = new LayerManager[2];
        // Asks for a garbage collection before the large layer objects are allocated.
        System.gc();

        for(int i = this.layerCount - 1; i >= 0; --i) {
            // A layer whose image is absent gets no TiledLayer and goes in neither manager.
            if (SpriteCache.spriteImages[this.layerIds[i]][this.tilesetIndex] != null) {
                this.layers[i] = new TiledLayer(this.mapWidth, this.mapHeight, SpriteCache.spriteImages[this.layerIds[i]][this.tilesetIndex], 16, 16);

                for(int x = 0; x < this.mapWidth; ++x) {
                    for(int y = 0; y < this.mapHeight; ++y) {
                        // TiledLayer treats 0 as an empty cell and numbers tiles from 1, so adding
                        // one maps a stored -1 to empty and a stored 0 to tile 1.
                        this.layers[i].setCell(x, y, this.cellData[i][x + y * this.mapWidth] + 1);
                    }
                }

                int managerIndex = 1;
                // Only layer 0 can go in its own manager, and only when it scrolls at a rate other
                // than 100 percent.
                if (i == 0 && this.layer0Percent != 100) {
                    managerIndex = 0;
                }

                if (this.layerManagers[managerIndex] == null) {
                    this.layerManagers[managerIndex] = new LayerManager();
                }

                this.layerManagers[managerIndex].append(this.layers[i]);
            }
        }

    }

    /**
     * Flags each layer's sprite with the bit for the tileset in use; tilesetIndex 2, for example,
     * sets flag 4. Pickup and bullet tables are refreshed, and levels 3 and 4 also flag two extra
     * sprites.
     */
    private void setupStage() {
        for(int i = 0; i < this.layerCount; ++i) {
            SpriteCache.setSpriteFlags(this.layerIds[i], 1 << this.tilesetIndex);
        }

        Bullet.requestStageSprites();
        Pickup.refreshTable();
        switch (GameController.owner.level) {
            case 3:
            case 4:
                SpriteCache.setSpriteFlags(104, 1);
                SpriteCache.setSpriteFlags(105, 1);
            default:
        }
    }

    /**
     * The first byte is the layer's sprite id and the second picks the encoding. An unknown
     * encoding throws IOException, which ends loadLevel.
     */
    private void readLayer(DataInputStream in, int layerIndex) throws IOException {
        this.layerIds[layerIndex] = in.readByte();
        switch (in.readByte()) {
            case 0:
                // Raw data is one signed byte per cell in row-major order, so each value is in
                // -128..127.
                for(int y = 0; y < this.mapHeight; ++y) {
                    for(int x = 0; x < this.mapWidth; ++x) {
                        byte value = in.readByte();
                        this.cellData[layerIndex][x + y * this.mapWidth] = value;
                    }
                }

                return;
            case 1:
                // run-length encoded: a negative count marks that many empty cells,
                // a positive count is followed by that many cell values
                int x = 0;
                int y = 0;

                // Runs may cross the end of a row; x wraps to 0 and y moves on. For the bytes -3,
                // 2, a, b, the negative count writes three -1 cells and the positive count copies
                // a and b.
                while(y < this.mapHeight) {
                    int dataLength;
                    if ((dataLength = in.readByte()) < 0) {
                        // Pre-incrementing from -3 gives -2, -1 and 0, which pass the test, then
                        // 1, which ends the loop: three empty cells in all.
                        while (++dataLength <= 0) {
                            this.cellData[layerIndex][x + y * this.mapWidth] = -1;
                            ++x;
                            if (x >= this.mapWidth) {
                                x = 0;
                                ++y;
                            }
                        }
                    } else {
                        // Pre-decrementing from 2 gives 1 and 0, which pass the test, so exactly
                        // two values are read.
                        while(--dataLength >= 0) {
                            byte value = in.readByte();
                            this.cellData[layerIndex][x + y * this.mapWidth] = value;
                            ++x;
                            if (x >= this.mapWidth) {
                                x = 0;
                                ++y;
                            }
                        }
                    }
                }

                return;
            default:
                throw new IOException();
        }
    }

    /**
     * Stream fields are read in a fixed order, and each read must match the data layout, or every
     * later field shifts. It returns false after any exception, and fields read before that point
     * keep their values.
     */
    private boolean loadLevel(DataInputStream in, int levelIndex) {
        try {
            EventBus.reset();
            finished = false;
            this.state = 1;
            this.fadeAlpha = 0;
            this.fadeStep = 0;
            this.fadeHold = 0;
            this.stateTimer = 0;
            this.delay = 1000;
            this.pendingText = -1;
            this.startAngle = MathUtil.randomRange(0, 360);
            this.paused = false;
            this.scriptIndex = -1;
            this.sequences = new Vector();
            short textBank = in.readByte();
            // The first text reference is looked up, but its string is not kept.
            FontUtil.getText(MathUtil.pack(in.readShort(), textBank));
            short nameBank;
            // A negative bank byte means the level has no map name; then no id short follows and
            // no dialog is made.
            if ((nameBank = in.readByte()) < 0) {
                this.mapId = -1;
                this.mapName = null;
            } else {
                short nameId = in.readShort();
                // A failure while building the title dialog is ignored, and loading goes on with
                // whatever mapName and dialog were set.
                try {
                    this.mapId = MathUtil.pack(nameId, nameBank);
                    this.mapName = FontUtil.getText(this.mapId);
                    this.dialog = new ScrollableText(SpriteCache.screenWidth, SpriteCache.screenHeight, 10, -1);
                    this.dialog.setText(this.mapName, ScrollableText.getPreset(3));
                    this.dialog.resetPause(0, 50);
                    int[] lineStyle = (int[]) this.dialog.state[0];
                    lineStyle[6] = 0;
                    lineStyle[7] = 1;
                } catch (Exception ignored) {
                }
            }

            this.tilesetIndex = in.readByte();
            if (this.tilesetIndex == -1) {
                this.tilesetIndex = 0;
            }

            this.mapWidth = in.readShort();
            this.mapHeight = in.readShort();
            this.layerCount = in.readByte();
            // Sized only after width, height and layer count are known, because readLayer writes
            // into these arrays.
            this.cellData = new int[this.layerCount][this.mapWidth * this.mapHeight];
            this.layerIds = new int[this.layerCount];

            for(int i = 0; i < this.layerCount; ++i) {
                this.readLayer(in, i);
            }

            this.grid = new Cell[this.mapWidth / 3][this.mapHeight / 3];

            for(int i = 0; i < this.grid.length; ++i) {
                for(int j = 0; j < this.grid[0].length; ++j) {
                    this.grid[i][j] = new Cell(i, j);
                }
            }

            // Spawns and units share one vector and are read in stream order.
            Vector units = new Vector();
            Actor3.loadSpawns(in, this, units);
            Bullet.loadUnits(in, units);
            this.sprites = units;
            EventBus.readScripts(in);
            EventBus.readHandlers(in);
            // A byte gives the number of scripts; each script is a short length followed by that
            // many bytes, and readFully throws if the stream ends early.
            this.scripts = new byte[in.readByte()][];

            for(int i = 0; i < this.scripts.length; ++i) {
                short length = in.readShort();
                this.scripts[i] = new byte[length];
                in.readFully(this.scripts[i], 0, length);
            }

            this.targetSpeed = in.readShort();
            this.layer0Percent = in.readShort();
            this.scrollPos = MathUtil.tilesToFixed(this.mapHeight);
            this.dropChance = in.readByte();
            this.bonusLimit = in.readShort();
            this.winScript = in.readShort();
            this.loseScript = in.readShort();
            this.introScript = in.readShort();
            this.replayIntroScript = in.readShort();
            // This byte is read and discarded to keep the stream aligned.
            in.readByte();
            this.limit = in.readShort();
            this.musicTrack = in.readByte();
            // If the stored music track has no slot, the level falls back to 2. When slot 3 exists,
            // it alternates by level parity instead; for example, levelIndex 5 gives 3.
            if (HG.findSlot(this.musicTrack) == -1) {
                if (HG.findSlot(3) == -1) {
                    this.musicTrack = 2;
                } else {
                    this.musicTrack = 2 + levelIndex % 2;
                }
            }

            this.triggers = new int[in.readByte()][9];

            for(int i = 0; i < this.triggers.length; ++i) {
                this.triggers[i][0] = in.readByte();
                // Three unsigned bytes form a big-endian 24-bit id; 0x01, 0x02, 0x03 gives
                // 0x010203 (66051).
                this.triggers[i][1] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
                this.triggers[i][2] = in.readInt();
                this.triggers[i][3] = in.readInt();
                this.triggers[i][7] = in.readByte();
                this.triggers[i][8] = in.readByte();
                this.triggers[i][4] = 1;
                // If this level's unlock bit is already set, every trigger starts at 99. Such
                // triggers are hidden from the status list, and completeObjective and failObjective ignore them.
                if ((GameController.unlockedMask & 1 << levelIndex) != 0) {
                    this.triggers[i][4] = 99;
                }
            }

            byte checkpointCount = in.readByte();
            this.checkpoints = new int[checkpointCount];

            for(int i = 0; i < checkpointCount; ++i) {
                // Stored values are one-based; a stored pair of 1 and 1 is packed as 0 and 0.
                int first = in.readShort() - 1;
                int second = in.readShort() - 1;
                this.checkpoints[i] = MathUtil.pack(first, second);
            }

            // Must follow the layer reads, because it uses layerIds and tilesetIndex.
            this.setupStage();
            // The timers array starts empty.
            this.timers = new int[0];
            this.flagBits = 1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the formations and the spawn countdown, then starts the next wave script. Past the
     * last script, nothing new starts and scriptRunner keeps its old value.
     */
    public final void advanceScript() {
        this.currentSequence = null;
        this.sequences.removeAllElements();
        this.spawnTimer = 0;
        ++this.scriptIndex;
        if (this.scriptIndex < this.scripts.length) {
            // The vector is reused between waves rather than replaced.
            if (this.waveUnits == null) {
                this.waveUnits = new Vector();
            } else {
                this.waveUnits.removeAllElements();
            }

            this.scriptRunner = EventBus.start(this.scripts[this.scriptIndex], -1, null, true);
        }

    }

    /**
     * waveUnits is created only when advanceScript starts a script, so this needs a running
     * script.
     */
    public final void addWaveUnit(Actor2 actor) {
        this.waveUnits.addElement(actor);
        // The unit also joins the formation made by the most recent newSequence, if one exists.
        if (this.currentSequence != null) {
            this.currentSequence.addMember(actor);
        }

    }

    /**
     * The new sequence becomes current, and addWaveUnit feeds only the most recent one.
     */
    public final FormationController newSequence() {
        this.currentSequence = new FormationController();
        this.sequences.addElement(this.currentSequence);
        return this.currentSequence;
    }

    public final FormationController getSequence(int index) {
        // An index outside the vector makes elementAt throw.
        return (FormationController)this.sequences.elementAt(index);
    }

    public final void updateSequences() {
        int index = this.sequences.size();

        // Walks from last to first, skipping null entries.
        while(--index >= 0) {
            FormationController sequence;
            if ((sequence = (FormationController)this.sequences.elementAt(index)) != null) {
                sequence.update();
            }
        }

    }

    /**
     * Only the playing and transition states advance time. The black screen (1) and the fade (2)
     * return 0, which freezes scrollPos and spawn delays.
     */
    public final int getScrollSpeed() {
        switch (this.state) {
            case 0:
            case 3:
            case 4:
            case 5:
                return this.scrollSpeed;
            default:
                return 0;
        }
    }

    /**
     * State first, so a state change this frame sets the speed used by the spawns and formations
     * that follow.
     */
    public final void update() {
        this.updateState();
        this.spawnEnemies();
        this.updateSequences();
    }

    void updateState() {
        // The fixed-point position moves every call, but getScrollSpeed is 0 in states 1 and 2, so
        // it stays put there.
        this.scrollPos += Actor2.toSpeed(this.getScrollSpeed());
        switch (this.state) {
            case 4:
                // State 4 expects a negative stateTimer and counts it up; -30, for example,
                // returns to play after 30 updates and then posts event 3.
                ++this.stateTimer;
                if (this.stateTimer >= 0) {
                    this.setState(0);
                    EventBus.post(3, null);
                }

                return;
            case 5:
                // State 5 counts down from a positive value, then returns to play and posts event
                // 4.
                --this.stateTimer;
                if (this.stateTimer <= 0) {
                    this.setState(0);
                    EventBus.post(4, null);
                }

                return;
            default:
        }
    }

    /**
     * Only on levels 3 and 4: one chance per update, at random, to drop one of two pickup kinds at
     * a random x on the map and at the camera's y.
     */
    public final void spawnEnemies() {
        switch (GameController.owner.level) {
            case 3:
            case 4:
                // The factors cancel to mapWidth * 10; a 12-tile map gives a 1 in 120 chance per
                // update.
                int chance = this.mapWidth * 10 * 30 / 30;
                // The delay base is the current scroll speed, so it is 0 during the black screen
                // or the fade.
                int frameDelay = this.getScrollSpeed();
                if (MathUtil.random(chance) == 0) {
                    Pickup pickup = null;
                    int x = MathUtil.random(MathUtil.tilesToFixed(this.mapWidth));
                    int y = GameController.getCameraY();
                    switch (MathUtil.random(2)) {
                        case 0:
                            (pickup = Pickup.create(x, y, 6, 29, 180, 0)).setDelay(frameDelay + MathUtil.randomRange(15, 25));
                            pickup.height = 6 * 20 + 10;
                            break;
                        case 1:
                            (pickup = Pickup.create(x, y, 5, 28, 180, 0)).setDelay(frameDelay + MathUtil.randomRange(5, 15));
                            pickup.height = 5 * 20 + 10 - 1;
                            break;
                        default:
                            break;
                    }

                    if (pickup != null) {
                        // Subtracts half the template sprite's pixel height, in fixed point, from
                        // posY.
                        pickup.posY -= MathUtil.pixelsToFixed(SpriteCache.getSpriteHeight(Pickup.getTemplate(pickup.getUnitType()).spriteId) / 2);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the pause list: a heading, then one line per trigger not marked 99, styled by status
     * (0 open, 5 failed, 4 completed). Each line's text template is filled with placeholders that
     * depend on the trigger type.
     */
    public final void showStatus() {
        this.hudShown = true;
        int height = SpriteCache.screenHeight - 2 * (FontUtil.getFontHeight(1) + 4);
        new ScrollableText(SpriteCache.screenWidth, height, 0, 90);
        GameController.initGameView();
        GameController.addListItem(FontUtil.getText(108), 1);

        for(int i = 0; i < this.triggers.length; ++i) {
            int style = 0;
            // A status outside 1, 2, 3 and 99 keeps style 0.
            switch (this.triggers[i][4]) {
                case 1:
                    style = 0;
                    break;
                case 2:
                    style = 5;
                    break;
                case 3:
                    style = 4;
                    break;
                case 99:
                    continue;
            }

            int[] entry = this.triggers[i];
            String template = FontUtil.getText(entry[1]);
            Hashtable params = new Hashtable();
            switch (entry[0]) {
                case 0:
                case 4:
                case 6:
                    params.put("count", Integer.toString(entry[5]));
                    params.put("of", Integer.toString(entry[2]));
                    break;
                case 1:
                    String color = "";
                    // Codes 1 to 4 each select a colour name; any other code leaves the colour
                    // empty.
                    switch (entry[3]) {
                        case 1:
                            color = FontUtil.getText(133);
                            break;
                        case 2:
                            color = FontUtil.getText(132);
                            break;
                        case 3:
                            color = FontUtil.getText(131);
                            break;
                        case 4:
                            color = FontUtil.getText(130);
                    }

                    params.put("count", Integer.toString(entry[5]));
                    params.put("of", Integer.toString(entry[2]));
                    params.put("color", color);
                    break;
                case 2:
                    // Seconds become milliseconds and back; for limit 60 and 45 seconds elapsed,
                    // time shows 60 and remaining shows 15, and elapsed time past the limit shows
                    // 0.
                    int timeLimit = entry[3] * 1000;
                    int remaining = Math.max(0, timeLimit - entry[6] * 1000);
                    params.put("count", Integer.toString(entry[5]));
                    params.put("of", Integer.toString(entry[2]));
                    params.put("time", Integer.toString(timeLimit / 1000));
                    params.put("remaining", Integer.toString(remaining / 1000));
            }

            // Every listed trigger gets its reward counts, whatever its type.
            params.put("coins", Integer.toString(entry[8]));
            params.put("lifes", Integer.toString(entry[7]));
            GameController.addListItem(FontUtil.format(template, params), style);
        }

        if (this.pendingText >= 0) {
            // An Integer item of 10 comes before the pending text.
            GameController.addListItem(new Integer(10), 0);
            GameController.addListItem(FontUtil.getText(this.pendingText), 0);
        }

        GameController.updateListView();
    }

    /**
     * Needs buildLayers to have run for states 0, 3, 4 and 5. State 3 paints one playing frame,
     * posts event 2 and returns to state 0.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
            case 4:
            case 5:
                this.paintLayers(g);
                GameController.renderSprites(g);
                return;
            case 1:
                g.setColor(0);
                g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
                g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
                return;
            case 2:
                // Grey built from the alpha before this call's step, so the title lags the fade by
                // one paint.
                int color = this.fadeAlpha << 16 | this.fadeAlpha << 8 | this.fadeAlpha;
                // fadeHold is not reset by setState, so a value of 0 left from load still holds
                // for one paint. After reaching 255 (51 steps of 5), the hold of 5000 lasts 167
                // paints at 30 each before the fall starts.
                if (this.fadeHold >= 0) {
                    this.won = true;
                    this.fadeHold -= 30;
                } else {
                    this.fadeAlpha += this.fadeStep;
                    if (this.fadeAlpha >= 255) {
                        this.fadeAlpha = 255;
                        this.fadeStep = -5;
                        this.fadeHold = 5000;
                    } else if (this.fadeAlpha <= 0) {
                        EventBus.post(1, null);
                        this.won = false;
                        this.setState(1);
                    }
                }

                SpriteCache.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
                if (this.dialog != null) {
                    Vector lines;
                    int[] line;
                    if ((lines = (Vector) this.dialog.state[2]) == null || lines.size() <= 0) {
                        line = null;
                    } else {
                        line = (int[])lines.elementAt(0);
                    }

                    if (line != null) {
                        // Only the first text line takes the grey colour.
                        line[5] = color;
                    }
                    this.dialog.paint(g, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                return;
            case 3:
                this.paintLayers(g);
                GameController.renderSprites(g);
                EventBus.post(2, null);
                this.setState(0);
            default:
        }
    }

    /**
     * Layer 0's camera x and vertical offset are scaled by layer0Percent, which moves it at its
     * own rate.
     */
    private void paintLayers(Graphics g) {
        int mapPixelHeight = 16 * this.mapHeight;
        int count = this.layerManagers.length;

        for(int i = 0; i < count; ++i) {
            LayerManager manager;
            if ((manager = this.layerManagers[i]) != null) {
                short percent = i == 0 ? this.layer0Percent : 100;
                int viewX = MathUtil.fixedToPixels(GameController.getCameraX() * percent / 100);
                // With a 20-tile map (320 pixels), a scroll difference of 0 and 100 percent, the
                // offset is (0 + 16 + 160) % 320 + 320 = 496. The first window then starts at y
                // -176, and the second window starts at 144 with height 176.
                int offset = (MathUtil.fixedToPixels(this.scrollPos - GameController.getCameraY()) * percent / 100 + 16 + mapPixelHeight / 2) % mapPixelHeight + mapPixelHeight;
                int viewHeight;
                // The expression reduces to offset and is capped at the screen height.
                if ((viewHeight = mapPixelHeight - (mapPixelHeight - offset)) > SpriteCache.screenHeight) {
                    viewHeight = SpriteCache.screenHeight;
                }

                manager.setViewWindow(viewX, mapPixelHeight - offset, SpriteCache.screenWidth, viewHeight);
                manager.paint(g, 0, 0);
                // the map wraps vertically; paint the part that runs past its end
                if (offset > mapPixelHeight) {
                    int overflow = offset - mapPixelHeight;
                    manager.setViewWindow(viewX, mapPixelHeight - overflow, SpriteCache.screenWidth, overflow);
                    manager.paint(g, 0, 0);
                }
            }
        }

    }

    /**
     * Acts only on an open trigger. It adds the rewards to lives and credits unless the player has
     * infinite ones, and shows the completion message.
     */
    public final void completeObjective(int triggerId) {
        switch (this.triggers[triggerId][4]) {
            case 1:
                this.triggers[triggerId][4] = 3;
                int[] entry = this.triggers[triggerId];
                if (!GameController.owner.infiniteLives) {
                    GameController.owner.lives += entry[7];
                }

                if (!GameController.owner.infiniteCoins) {
                    GameController.owner.credits += entry[8];
                }

                GameController.showMessageById(126, 0, 1000);
                GameController.setMessageColor(65280, 32768);
                GameController.setMessageState((byte)1);
                HG.playSound(13);
                // Only the first completion in a level sets that level's unlock bit, adds the
                // bonus totals and saves. Later completions skip this because the bit is already
                // set.
                if ((GameController.unlockedMask & 1 << GameController.owner.level) == 0) {
                    GameController.unlockedMask |= 1 << GameController.owner.level;
                    if (!GameController.owner.infiniteLives) {
                        GameController.bonusLives += entry[7];
                    }

                    if (!GameController.owner.infiniteCoins) {
                        GameController.bonusCredits += entry[8];
                    }

                    MathUtil.saveProgress();
                }
            default:
        }
    }

    /**
     * Acts only on an open trigger; one that is completed, failed or marked 99 is left as it is.
     */
    public final void failObjective(int triggerId) {
        switch (this.triggers[triggerId][4]) {
            case 1:
                this.triggers[triggerId][4] = 2;
                GameController.showMessageById(125, 0, 1000);
                GameController.setMessageColor(16711680, 8388608);
                GameController.setMessageState((byte)1);
            default:
        }
    }

    public final int getEntityCount(int triggerId) {
        return this.triggers[triggerId][5];
    }

    /**
     * The count is stored even when the trigger is not open. For types 0, 1, 4 and 6, reaching the
     * target clamps and completes it; a target of 5 with a count of 6 stores 5.
     */
    public final void setEntityCount(int triggerId, int value) {
        this.triggers[triggerId][5] = value;
        int[] entry;
        if ((entry = this.triggers[triggerId])[4] == 1) {
            switch (entry[0]) {
                case 0:
                case 1:
                case 4:
                case 6:
                    if (entry[5] >= entry[2]) {
                        entry[5] = entry[2];
                        this.completeObjective(triggerId);
                    }
                    break;
                case 2:
                    // Type 2 completes only if timer, in milliseconds, is within the limit; a
                    // limit of 90 seconds allows up to 90000.
                    if (entry[5] >= entry[2] && this.timer <= entry[3] * 1000) {
                        entry[5] = entry[2];
                        this.completeObjective(triggerId);
                    }
            }
        }

    }

    private void addEntityCount(int triggerId, int delta) {
        this.setEntityCount(triggerId, this.triggers[triggerId][5] + delta);
    }

    /**
     * Every open trigger whose type equals the event type is counted, from last to first. Types 0,
     * 2, 4 and 6 add one per event; type 1 adds one only when value matches its parameter; subtype
     * is not read.
     */
    public final void onEvent(int type, int subtype, int value) {
        int index = this.triggers.length;

        while(true) {
            while(--index < 0) {
                return;
            }

            int[] entry;
            if ((entry = this.triggers[index])[0] == type && entry[4] == 1) {
                switch (type) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        this.addEntityCount(index, 1);
                        continue;
                    case 1:
                        if (value == entry[3]) {
                            this.addEntityCount(index, 1);
                        }
                }
            }
        }
    }

    /**
     * Fails every open trigger of the given type, from last to first.
     */
    public final void failObjectivesOfType(int type) {
        int index = this.triggers.length;

        while(true) {
            while(true) {
                int[] entry;
                do {
                    if (--index < 0) {
                        return;
                    }
                } while((entry = this.triggers[index])[0] != type);

                if (entry[4] == 1) {
                    this.failObjective(index);
                }
            }
        }
    }

    /**
     * On success, open triggers of type 3 or 5 complete and every other open trigger fails.
     * Clearing level 2, 5, 8 or 11 sets chapter bit 2, 4, 8 or 16, then progress is saved.
     */
    public final void finish(boolean success) {
        int screen = this.winScript;
        finished = true;
        this.won = success;
        if (success) {
            int index = this.triggers.length;

            while(--index >= 0) {
                int[] entry;
                if ((entry = this.triggers[index])[4] == 1) {
                    switch (entry[0]) {
                        case 3:
                        case 5:
                            this.completeObjective(index);
                            break;
                        default:
                            this.failObjective(index);
                    }
                }
            }

            switch (GameController.owner.level) {
                case 2:
                    GameController.chapterMask |= 2;
                    break;
                case 5:
                    GameController.chapterMask |= 4;
                    break;
                case 8:
                    GameController.chapterMask |= 8;
                    break;
                case 11:
                    GameController.chapterMask |= 16;
                    break;
                default:
            }

            MathUtil.saveProgress();
        } else if (this.loseScript != -1) {
            screen = this.loseScript;
        }

        // A script id of -1 means no script, so the level advances at once.
        if (screen != -1) {
            HG.setScreen(19);
            EventBus.startById(screen, -1, null, false);
        } else {
            advanceLevel();
        }

    }

    /**
     * Load mode 2 and level 14 both leave through command 4; level 14 first records completion of
     * the game. Otherwise the level number goes up, the game is saved and screen 14 is shown.
     */
    static void advanceLevel() {
        MathUtil.finishLevel();
        if (GameController.loadMode == 2) {
            ScreenManager.handleCommand(4);
        } else if (GameController.owner.level == 14) {
            MathUtil.completeGame();
            ScreenManager.handleCommand(4);
        } else {
            GameController.owner.level += 1;
            MathUtil.saveGame(2);
            ScreenManager.clearScreens();
            ScreenManager.clearRedraw();
            HG.setScreen(14);
        }

    }

    /**
     * Only on screen 18: places the ship again and restarts the wave scripts from the first one,
     * since scriptIndex -1 becomes 0.
     */
    void checkRestart() {
        if (HG.screenId == 18) {
            HG.setScreen(20);
            GameController.placeShip(GameController.owner, false);
            this.scriptIndex = -1;
            this.advanceScript();
        }

    }

    public final void setState(int newState) {
        this.state = newState;
        switch (this.state) {
            // Entering the fade resets its level and sets it rising; fadeHold keeps its value.
            case 2:
                this.fadeAlpha = 0;
                this.fadeStep = 5;
            default:
        }
    }

    /**
     * True once finish() has ended the level.
     */
    public static boolean isFinished() {
        return finished;
    }

    /**
     * True while play is interrupted, as in the frame after the player's ship is destroyed (state
     * 3), or during a fade or a timed state.
     */
    public static boolean isBlocked() {
        return GameController.level.state != 0;
    }

    /**
     * True on levels 2, 5, 8, 11 and 14, the same levels that set chapter bits in finish, plus 14.
     */
    public static boolean isCheckpointState() {
        switch (GameController.owner.level) {
            case 2:
            case 5:
            case 8:
            case 11:
            case 14:
                return true;
            default:
                return false;
        }
    }

    public final void setFlag(int flagIndex, boolean value) {
        // The bit is set whether value is true or false; true also zeroes that flag's timer entry.
        this.flagBits |= 1 << flagIndex;
        if (value) {
            this.timers[flagIndex] = 0;
        }

    }
}
