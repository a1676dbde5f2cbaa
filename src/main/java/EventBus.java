import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs the level scripts of "dm". An instance is one running script; the static part holds the
 * level's tables and the list of running scripts, which flush() steps once per frame.
 *
 * Tables, read by Level.loadLevel after the unit lists:
 *   readScripts:  byte n, then n x (short length, length bytes of code): the level's numbered
 *                 scripts. A script id indexes them (post/startById, Level.winScript, loseScript,
 *                 introScript, replayIntroScript, a unit's spawnEventId).
 *   readHandlers: byte n, then n x (byte event, short filter, byte script id): the script starts
 *                 each time the event is posted with a == filter (-1: any a), with the event's
 *                 source as its subject. Event 1 is both the title fade ending (a = 0) and a unit
 *                 destroyed (a = its unit type).
 * The wave scripts (Level.scripts) are started one by one by Level.advanceScript.
 *
 * Code: an opcode byte, then its operands (b = signed byte, s = big-endian short). A script runs
 * until WAIT or END. WAIT counts play time: 30 ms a frame, and nothing while a menu is shown.
 *    0 END
 *    1 WAIT s ms
 *    2 STATE b state        Level.setState (0 play, 2 title fade, ...)
 *    3 START                Level.checkRestart: leave the intro, place the ship, first wave
 *    4 FORMATION            Level.newSequence; the UNITs that follow join it
 *    5 UNIT b type, b col, b row    Bullet.create at tile col and at row tiles below the top
 *                           of the view (negative: above it), facing down; Level.addWaveUnit
 *    6 MOVE b state         the formation's setState; the first state set is its default
 *    7 RANGE s min, s max   the formation's setRange (speed)
 *    8 DODGE                formation.dodgeEnabled: members that leave the bottom come back on top
 *    9 PRESET s weight, b tiles, b state, s speed, s mask, s duration    adds an attack preset
 *   10 MASK s mask          the formation's setModuleMask: weapon modules that may fire (0: none)
 *   11 MESSAGE b bank, s id, b type, s ms   GameController.showMessageById
 *   12 BRIEF                Level.showStatus as a dialog; closing it posts event 7
 *   13 ADVANCE              Level.advanceLevel
 *   14 DELAY s ms           Level.spawnTimer: pause before the next wave once the field is clear
 *   15 SCROLL s speed       Level.targetSpeed, the scroll speed eased to
 *   16 TIMER b i            starts script timer i (event 15 each second, a = i, b = ms)
 *   17 STOPTIMER b i
 *   18 IFAT b arg, s value  ends the script unless event argument arg (0-3: a-d) >= value
 *   19 DROP                 Pickup.spawnDrop where the subject was when the event came
 *   20 SHAKE                GameController.startShake
 *   21 IFSEEN               ends the script unless the subject was in view when the event came
 *                           (a unit that dies by leaving the screen is not)
 */
public final class EventBus {
    /**
     * Empty until the tables are read, so startById and create find nothing and start nothing.
     */
    private static byte[][] scripts = new byte[0][];
    private static int[][] handlers = new int[0][];
    private static Vector running = new Vector();
    // Counts resets, so that a flush stops when a script it runs resets the bus.
    private static int generation = 0;

    private byte[] code;
    private int pc;
    private int wait;
    /**
     * Event arguments a-d, read by IFAT.
     */
    private Actor2 subject;
    /**
     * Place of the subject when the script started, read by DROP and IFSEEN.
     */
    private int subjectX;
    private int subjectY;
    private final int[] args = new int[4];

    /**
     * Drops the level's tables and every running script.
     */
    public static void reset() {
        scripts = new byte[0][];
        handlers = new int[0][];
        running.removeAllElements();
        ++generation;
    }

    public static void readScripts(DataInputStream in) throws IOException {
        // The count is a signed byte, so at most 127 scripts. Each script is at most 32767 bytes.
        scripts = new byte[in.readByte()][];
        for (int i = 0; i < scripts.length; ++i) {
            scripts[i] = new byte[in.readShort()];
            in.readFully(scripts[i]);
        }
    }

    public static void readHandlers(DataInputStream in) throws IOException {
        handlers = new int[in.readByte()][];
        for (int i = 0; i < handlers.length; ++i) {
            int event = in.readByte();
            int filter = in.readShort();
            // Entry: event, filter, script id. An id outside the script table is skipped when the
            // event is posted.
            handlers[i] = new int[]{event, filter, in.readByte()};
        }
    }

    /**
     * Starts code with argument arg and subject ctx. With single set, a run of the same code that
     * is still going on is returned instead of a new one.
     */
    public static EventBus start(byte[] code, int arg, Actor2 ctx, boolean single) {
        // Arguments b-d start at 0.
        return begin(code, ctx, single, arg, 0, 0, 0);
    }

    /**
     * Starts the level's script number scriptId; null if there is none.
     */
    public static EventBus startById(int scriptId, int arg, Actor2 ctx, boolean single) {
        // An id outside the table starts nothing and does not fail.
        if (scriptId < 0 || scriptId >= scripts.length) {
            return null;
        }
        return begin(scripts[scriptId], ctx, single, arg, 0, 0, 0);
    }

    public static void post(int scriptId, int arg, Actor2 ctx, boolean single) {
        startById(scriptId, arg, ctx, single);
    }

    /**
     * All arguments are 0, so only handlers with filter -1 or 0 match.
     */
    public static void post(int type, Actor2 src) {
        create(type, src, 0, 0, 0, 0, false);
    }

    public static void post(int type, Actor2 src, int a, int b, int c, int d, boolean single) {
        create(type, src, a, b, c, d, single);
    }

    /**
     * Raises an event: starts every handler of it whose filter matches a. Returns the last one
     * started, or null when none was.
     */
    public static EventBus create(int type, Actor2 src, int a, int b, int c, int d, boolean single) {
        EventBus last = null;
        for (int i = 0; i < handlers.length; ++i) {
            int[] handler = handlers[i];
            // Every matching handler starts its own run. A filter of -1 ignores a.
            if (handler[0] == type && (handler[1] == -1 || handler[1] == a) && handler[2] >= 0 && handler[2] < scripts.length) {
                last = begin(scripts[handler[2]], src, single, a, b, c, d);
            }
        }
        return last;
    }

    private static EventBus begin(byte[] code, Actor2 ctx, boolean single, int a, int b, int c, int d) {
        if (single) {
            // Searches the newest first. It matches the same array, not equal bytes, so only runs
            // of the same script number match. A run found this way keeps its old arguments and
            // subject.
            for (int i = running.size() - 1; i >= 0; --i) {
                EventBus bus = (EventBus) running.elementAt(i);
                if (bus.code == code) {
                    return bus;
                }
            }
        }
        EventBus bus = new EventBus();
        bus.code = code;
        bus.args[0] = a;
        bus.args[1] = b;
        bus.args[2] = c;
        bus.args[3] = d;
        // The place is copied now; DROP and IFSEEN use this copy, not the subject's current place.
        bus.attach(ctx);
        running.addElement(bus);
        return bus;
    }

    /**
     * Makes the actor the script's subject. Its place is taken now, since a destroyed unit
     * leaves its formation (and the formation's offset) right after.
     */
    public void attach(Actor2 actor) {
        this.subject = actor;
        if (actor != null) {
            this.subjectX = actor.getX();
            this.subjectY = actor.getY();
        }
    }

    /**
     * Once per frame: runs every script whose wait is over. Scripts started meanwhile run from
     * the next frame.
     */
    public static void flush() {
        int gen = generation;
        // A copy, so scripts started or ended during this flush do not disturb the loop. New ones
        // are only in running and first run on the next flush.
        Object[] list = new Object[running.size()];
        running.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            // reset() emptied running during a run; the rest of the copy belongs to the dropped
            // tables.
            if (gen != generation) {
                return;
            }
            EventBus bus = (EventBus) list[i];
            // Counted down before the test, so a new script (wait 0) runs on its first flush. WAIT
            // 100 goes 70, 40, 10, -20 and resumes on the fourth flush.
            bus.wait -= 30;
            // false means the script ended, by END, a failed test or the end of its code.
            if (bus.wait <= 0 && !bus.run()) {
                running.removeElement(bus);
            }
        }
    }

    private int readByte() {
        return this.code[this.pc++];
    }

    private int readShort() {
        // Big-endian signed. The low byte is masked so its sign does not spread: 0x01, 0x2C gives
        // 300 and 0xFF, 0xFE gives -2.
        int value = (short) (this.code[this.pc] << 8 | this.code[this.pc + 1] & 255);
        this.pc += 2;
        return value;
    }

    /**
     * Runs up to the next WAIT (true) or to the end (false).
     */
    private boolean run() {
        Level level = GameController.level;
        // Running past the last byte ends the script like END.
        while (this.pc < this.code.length) {
            switch (this.code[this.pc++]) {
                case 1:
                    this.wait = readShort();
                    return true;
                case 2:
                    level.setState(readByte());
                    break;
                case 3:
                    level.checkRestart();
                    break;
                case 4:
                    level.newSequence();
                    break;
                case 5: {
                    int type = readByte();
                    int col = readByte();
                    // The row operand is signed and counts tiles from the view's top tile.
                    int row = MathUtil.toTile(GameController.getCameraY()) + readByte();
                    // 180 is the facing for down.
                    level.addWaveUnit(Bullet.create(type, col, row, 180, true));
                    break;
                }
                case 6:
                    // Opcodes 6-10 act on level.currentSequence, so a FORMATION must come before
                    // them.
                    level.currentSequence.setState(readByte());
                    break;
                case 7: {
                    int min = readShort();
                    level.currentSequence.setRange(min, readShort());
                    break;
                }
                case 8:
                    level.currentSequence.dodgeEnabled = true;
                    break;
                case 9: {
                    FormationController formation = level.currentSequence;
                    // Array initialisers are evaluated left to right, so the reads follow the
                    // stream order: weight, tiles, state, speed, mask, duration.
                    int[] preset = {readShort(), readByte(), readByte(), readShort(), readShort(), readShort()};
                    int count = formation.presets == null ? 0 : formation.presets.length;
                    // Grown by one each time, keeping the earlier presets in order.
                    int[][] presets = new int[count + 1][];
                    if (count > 0) {
                        System.arraycopy(formation.presets, 0, presets, 0, count);
                    }
                    presets[count] = preset;
                    formation.presets = presets;
                    break;
                }
                case 10:
                    level.currentSequence.setModuleMask(readShort());
                    break;
                case 11: {
                    int bank = readByte();
                    int id = readShort();
                    int type = readByte();
                    // The operands are read in the order bank, id, type, ms.
                    GameController.showMessageById(MathUtil.pack(id, bank), type, readShort());
                    break;
                }
                case 12:
                    level.showStatus();
                    level.paused = true;
                    break;
                case 13:
                    Level.advanceLevel();
                    break;
                case 14:
                    level.spawnTimer = readShort();
                    break;
                case 15:
                    level.targetSpeed = readShort();
                    break;
                case 16: {
                    int timer = readByte();
                    // The timer table is grown so that index timer exists. The values it already
                    // holds are kept.
                    if (level.timers.length <= timer) {
                        int[] timers = new int[timer + 1];
                        System.arraycopy(level.timers, 0, timers, 0, level.timers.length);
                        level.timers = timers;
                    }
                    level.setFlag(timer, true);
                    break;
                }
                case 17:
                    // Only the flag bit is cleared; the timer table keeps its size. The shift uses
                    // the index mod 32.
                    level.flagBits &= ~(1 << readByte());
                    break;
                case 18: {
                    int arg = readByte();
                    // arg must be 0..3. Ending here drops the script without running the rest.
                    if (this.args[arg] < readShort()) {
                        return false;
                    }
                    break;
                }
                case 19:
                    Pickup.spawnDrop(this.subjectX, this.subjectY, this.subject);
                    break;
                case 20:
                    GameController.startShake(0, 0);
                    break;
                case 21:
                    if (this.subjectX < GameController.getCameraX() || this.subjectX > GameController.getCameraX() + MathUtil.pixelsToFixed(SpriteCache.screenWidth)
                            || this.subjectY < GameController.getCameraY() || this.subjectY > GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight)) {
                        return false;
                    }
                    break;
                // An unknown opcode ends the script.
                default:
                    return false;
            }
        }
        return false;
    }
}
