/*
 * Moves a group of actors as one formation under a state machine. Members keep their own posX/posY
 * while the formation adds a shared offset (offsetX, offsetY) that moves them together, and
 * commitOffsets() folds that offset into the positions before any step that measures or resets
 * them. update() runs once per tick: it advances the current state, usually by calling
 * advanceMotion() for the current phase and, when that reports completion, starting the next phase
 * with beginPhase(). setState() runs the old state's exit actions, applies the shared speed and
 * module mask, then positions the members and starts the first phase of the new state. The first
 * state ever set becomes the default that timed presets, retreats and finished attacks return to,
 * and every timer here drops by 30 on each update call.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class FormationController {

    /**
     * Formation members in insertion order. Index 0 is the leader whose parts drive states 15, 16,
     * 18, 19 and 20 and which states 22 to 25 skip. Even and odd indices form two separate wings
     * in states 8, 9 and 11 and in advanceMotion phases 10 and 11.
     */
    Vector members = new Vector();
    /**
     * While this is non-null, update() returns immediately and the formation stops moving.
     * setState 11 and 21 put an actor here through queueDeferred.
     */
    Vector deferred = null;
    /**
     * Per-member int arrays built on entry to state 12 (distance and angle from the rotation
     * center) and state 14 (base point, goal, wave speed and two wave phases). Each entry replaces
     * the whole table, so a member added afterwards has no entry.
     */
    private Hashtable positions;
    /**
     * Random attack table scanned by update() while the formation sits in its default state; null
     * turns random attacks off.
     */
    int[][] presets = null;
    /**
     * -1 until the first setState call, which records that state here together with the speed in
     * savedSpeed.
     */
    private int defaultState = -1;
    /**
     * Speed captured with the default state. Re-entering the default restores it, so a preset's
     * speed override lasts only until the formation returns.
     */
    private int savedSpeed = -1;
    /**
     * Starts at -1, so the exit actions in setState, which only run for a positive state, are
     * skipped on the first call.
     */
    private int state = -1;
    /**
     * Follow-up state used by states 3, 11 and 13 when they finish or release a member; -1 makes
     * them use state 1.
     */
    int nextState = -1;
    /**
     * Remaining duration of a state chosen by a preset; -1 means the state has no time limit.
     */
    private int presetTimer = -1;
    /**
     * When not -1, applyOverride returns this in place of the probability the caller passes.
     */
    int overrideChance = -1;
    /**
     * Per-tick step in fixed-point units, -1 until setState first computes it. advanceMotion
     * divides distances by it, so it must be positive once a move phase runs.
     */
    private int speed = -1;
    /**
     * MIN_VALUE and MAX_VALUE mean no range; a random speed is drawn from it only when both ends
     * are set.
     */
    private int rangeMin = Integer.MIN_VALUE;
    private int rangeMax = Integer.MAX_VALUE;
    /**
     * Copied to each member as a short on every setState; the default Short.MAX_VALUE fits a short
     * unchanged.
     */
    private int moduleMask = Short.MAX_VALUE;
    /**
     * Sub-step inside the current state; setState resets it to 0 and advanceMotion switches on it.
     */
    private int phase;
    /**
     * Countdown for phases 10, 12, 13 and 16, reduced by 30 per tick.
     */
    private int timer;
    /**
     * Bounding box of the members' current getX/getY, valid only right after updateBounds.
     */
    private int minY;
    private int minX;
    private int maxX;
    private int maxY;
    /**
     * Shared by several phases: +1 or -1 for the even wing's vertical bounce in phase 11, the
     * pair's drift in phase 13 and the sideways patrol in phase 15, but 1 or 2 for the two halves
     * of state 16.
     */
    private int direction;
    /**
     * Vertical bounce sign for the odd-indexed wing in phase 11.
     */
    private int verticalDirection;
    /**
     * Shared displacement added to every member; move phases animate it toward targetX/targetY and
     * commitOffsets zeroes it.
     */
    int offsetX;
    int offsetY;
    /**
     * Goal values for offsetX/offsetY in move phases. They are absolute offsets, so right after
     * commitOffsets they equal the displacement still to travel.
     */
    private int targetX;
    private int targetY;
    /**
     * Center of the arc in state 3 or of the rotation in state 12.
     */
    private int centerX;
    private int centerY;
    /**
     * Arc limits: whole degrees when setState 3 writes them, hundredths of a degree once
     * beginPhase 3 rescales them.
     */
    private int startAngle;
    private int endAngle;
    /**
     * Hundredths of a degree along the arc in phase 3; in state 12 it grows by 750 per tick and is
     * read as thousandths of a degree.
     */
    private int angle;
    private int radius;
    /**
     * Hundredths of a degree the arc advances per tick, never below 1.
     */
    private int angleStep;
    /**
     * Chance out of 3333 per update that a front-row member breaks away; 0 disables it.
     */
    int jitterChance = 0;
    /**
     * Whether the current move also turns members to face along their path.
     */
    private boolean smooth;
    /**
     * Selects what retreat() does with a member that has left the map: true recycles it above the
     * screen, false kills it.
     */
    boolean dodgeEnabled;

    /**
     * Appends the actor and points its owner at this formation. The actor is not taken out of an
     * earlier formation's list, so callers that move it call removeMember on the old owner first,
     * as state 13 does.
     */
    public final void addMember(Actor2 member) {
        members.addElement(member);
        member.owner = this;
    }

    /**
     * Vector.removeElement does nothing for an absent actor, but owner is cleared either way.
     */
    public final void removeMember(Actor2 member) {
        members.removeElement(member);
        member.owner = null;
    }

    /**
     * Creates the list on first use, which is also the moment update() starts returning early.
     */
    private void queueDeferred(Object item) {
        if (deferred == null) {
            deferred = new Vector();
        }
        deferred.addElement(item);
    }

    private static boolean isOffscreen(Actor2 actor) {
        // True once the actor's tile row is more than two rows past the map height, for example
        // row 23 on a 20-row map.
        return MathUtil.toTile(actor.getY()) > GameController.level.mapHeight + 2;
    }

    private void updateBounds() {
        // Starts from the opposite extremes so the first member sets every bound. With no members
        // the bounds stay at MAX and MIN, and a midpoint such as (minX + maxX) / 2 comes out as
        // (-1) / 2 = 0.
        minY = Integer.MAX_VALUE;
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i = 0; i < members.size(); i++) {
            Actor2 member = (Actor2) members.elementAt(i);
            int x = member.getX();
            int y = member.getY();
            minY = Math.min(minY, y);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
    }

    // Bakes the shared formation offset into each member's position.
    private void commitOffsets() {
        // Skipped when both offsets are zero. getX()/getY() are read into posX/posY before the
        // offset is cleared, so each member keeps its current spot; clearing first would shift
        // every member back by the offset.
        if (offsetX != 0 || offsetY != 0) {
            int i = members.size();
            while (--i >= 0) {
                Bullet member = (Bullet) members.elementAt(i);
                member.posX = member.getX();
                member.posY = member.getY();
            }
            offsetX = 0;
            offsetY = 0;
        }
    }

    public static int rowToY(int row) {
        // Converts a tile row to a fixed-point Y at the row's vertical middle, measured from the
        // camera: row 3 gives three tiles plus half a tile below the camera's Y.
        return MathUtil.tilesToFixed(row) + MathUtil.tilesToFixed(1) / 2 + GameController.getCameraY();
    }

    public final void setModuleMask(int alpha) {
        // Stored so every later setState copies the same mask again; the loop here only covers the
        // current members.
        this.moduleMask = alpha;
        int i = members.size();
        while (--i >= 0) {
            ((Bullet) members.elementAt(i)).moduleMask = (short) alpha;
        }
    }

    public final void setRange(int rangeMin, int rangeMax) {
        // The speed changes at once only when both ends are given; a half-open range is stored but
        // leaves speed alone.
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        if (rangeMin != Integer.MIN_VALUE && rangeMax != Integer.MAX_VALUE) {
            speed = Actor2.toSpeed(MathUtil.randomRange(rangeMin, rangeMax));
        }
    }

    /**
     * Lets overrideChance replace a probability threshold, for example forcing a pair to link every
     * time.
     */
    private int applyOverride(int value) {
        // The override wins regardless of the value asked for, and it is compared in the caller's
        // own scale, so one override value gives different odds for the rolls out of 100 and those
        // out of 3333.
        if (overrideChance != -1) {
            return overrideChance;
        }
        return value;
    }

    /**
     * Places members on tile positions for layouts 1 to 5; any other layout leaves them where they
     * are. Rows count upward from the given row, so later members sit higher. Columns go through
     * tilesToFixed and rows through rowToY.
     */
    public final void arrange(int column, int row, int layout) {
        switch (layout) {
            case 1: {
                members.size();
                for (int i = 0; i < members.size(); i++) {
                    Actor2 member = (Actor2) members.elementAt(i);
                    // Single column, two rows apart: with row 10, members land on rows 10, 8, 6
                    // and so on.
                    member.setPosition(MathUtil.tilesToFixed(column), rowToY(row - (i << 1)));
                }
                return;
            }
            case 2: {
                members.size();
                // A horizontal line two tiles apart that grows toward the nearer side edge. On a
                // 12-wide map column 3 gives step -1 and columns 3, 1, -1; column 8 gives step 1
                // and columns 8, 10, 12.
                int step = column < GameController.level.mapWidth / 2 ? -1 : 1;
                for (int i = 0; i < members.size(); i++) {
                    Actor2 member = (Actor2) members.elementAt(i);
                    member.setPosition(MathUtil.tilesToFixed(column + (i << 1) * step), rowToY(row));
                }
                return;
            }
            case 3:
                for (int i = 0; i < members.size(); i++) {
                    Actor2 member = (Actor2) members.elementAt(i);
                    // Rows of four, two tiles apart, each new row one tile higher: the sixth
                    // member (i = 5) goes to column + 2 on row - 1.
                    member.setPosition(MathUtil.tilesToFixed(column + (i % 4 << 1)), rowToY(row - i / 4));
                }
                return;
            case 4: {
                int col = 0;
                int line = 0;
                for (int i = 0; i < members.size(); i++) {
                    Actor2 member = (Actor2) members.elementAt(i);
                    // Staggered rows: even lines place members at column + 0, 2, 4, 6 and odd
                    // lines at column + 1, 3, 5, since ((line & 1) << 1) / 2 is 1 on odd lines.
                    member.setPosition(MathUtil.tilesToFixed(column + (col << 1) + ((line & 1) << 1) / 2), rowToY(row - line));
                    col++;
                    // The limit 4 - (line & 1) is what makes odd lines one member shorter.
                    if (col >= 4 - (line & 1)) {
                        col = 0;
                        line++;
                    }
                }
                return;
            }
            case 5: {
                int col = 0;
                int line = 0;
                for (int i = 0; i < members.size(); i++) {
                    Actor2 member = (Actor2) members.elementAt(i);
                    member.setPosition(MathUtil.tilesToFixed(column - (line << 1) / 2 + (col << 1)), rowToY(row - line));
                    // Moves to the next line once col passes the line number.
                    if (++col > line) {
                        col = 0;
                        line++;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public final void update() {
        // Nothing runs while actors are queued in deferred, including the random dives, presets
        // and preset timer further down.
        if (deferred != null) {
            return;
        }
        switch (state) {
            case 1: {
                // State 1 drifts the whole formation down by speed per tick through the shared
                // offset; members that pass the map bottom go through retreat().
                offsetY += speed;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    if (isOffscreen(member)) {
                        // The loop walks from the end down, so if retreat() takes the current
                        // member out of the list, the members still to visit keep their indices.
                        retreat(member);
                    }
                }
                break;
            }
            case 2: {
                offsetY += speed;
                // State 2 adds a sideways sway to the same drift: the horizontal offset is
                // recomputed each tick from MathUtil.cos of the distance already fallen, shifted
                // left five bits (times 32), converted from pixels and divided by 255.
                offsetX = MathUtil.pixelsToFixed(MathUtil.cos(MathUtil.abs(offsetY)) << 4 << 1) / 255;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    if (isOffscreen(member)) {
                        retreat(member);
                    }
                }
                break;
            }
            case 3:
                // State 3 runs two steps: phase 19 eases the formation to a spot beside the map's
                // center column, then phase 3 swings it along a quarter circle. When the arc ends
                // the offset is committed and the formation hands off to nextState.
                if (advanceMotion()) {
                    switch (phase) {
                        case 2:
                        case 19:
                            // startAngle and endAngle still hold whole degrees from setState 3
                            // here; beginPhase 3 multiplies them by 100.
                            beginPhase(3, startAngle, endAngle, true);
                            break;
                        default:
                            commitOffsets();
                            setState(nextState != -1 ? nextState : 1);
                            break;
                    }
                }
                break;
            case 4:
            case 5:
                if (advanceMotion()) {
                    switch (phase) {
                        case 1:
                        case 17:
                            beginPhase(15, 0, 0, smooth);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                // State 6 sweeps row by row: after the entry descent it runs to one side wall,
                // steps down a tile, runs to the other wall, steps down again, and so on until the
                // lowest member comes near the screen bottom; then it recenters and drops out in
                // state 1.
                if (advanceMotion()) {
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        if (isOffscreen(member)) {
                            retreat(member);
                        }
                    }
                    switch (phase) {
                        case 1: {
                            updateBounds();
                            // Compares free tiles right of the formation with free tiles on its
                            // left and heads for the side with more room: on a 12-wide map with
                            // minX at tile 2 and maxX at tile 5, 12 - 5 = 7 > 2, so it moves right
                            // (phase 6).
                            if (GameController.level.mapWidth - MathUtil.toTile(maxX) > MathUtil.toTile(minX)) {
                                beginPhase(6, 0, 0, false);
                                break;
                            }
                            beginPhase(4, 0, 0, false);
                            break;
                        }
                        case 4:
                            beginPhase(5, 0, 0, smooth);
                            break;
                        case 5:
                            updateBounds();
                            // True when the lowest member is past the screen bottom minus three
                            // tiles; the formation then recenters (phase 18) instead of taking
                            // another row.
                            if (maxY > GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight) - MathUtil.tilesToFixed(3)) {
                                beginPhase(18, 0, 0, smooth);
                                break;
                            }
                            beginPhase(6, 0, 0, smooth);
                            break;
                        case 6:
                            beginPhase(7, 0, 0, smooth);
                            break;
                        case 7:
                            updateBounds();
                            if (maxY > GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight) - MathUtil.tilesToFixed(3)) {
                                beginPhase(18, 0, 0, smooth);
                                break;
                            }
                            beginPhase(4, 0, 0, smooth);
                            break;
                        case 18:
                            setState(1);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 7:
                // State 7 zig-zags: phases 8 and 9 each move to one side wall while dropping one
                // tile, alternating until the same near-bottom check sends it to phase 18 and then
                // state 1.
                if (advanceMotion()) {
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        if (isOffscreen(member)) {
                            retreat(member);
                        }
                    }
                    switch (phase) {
                        case 1: {
                            updateBounds();
                            if (GameController.level.mapWidth - MathUtil.toTile(maxX) > MathUtil.toTile(minX)) {
                                beginPhase(9, 0, 0, false);
                                break;
                            }
                            beginPhase(8, 0, 0, false);
                            break;
                        }
                        case 8:
                            updateBounds();
                            if (maxY > GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight) - MathUtil.tilesToFixed(3)) {
                                beginPhase(18, 0, 0, smooth);
                                break;
                            }
                            beginPhase(9, 0, 0, smooth);
                            break;
                        case 9:
                            updateBounds();
                            if (maxY > GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight) - MathUtil.tilesToFixed(3)) {
                                beginPhase(18, 0, 0, smooth);
                                break;
                            }
                            beginPhase(8, 0, 0, smooth);
                            break;
                        case 18:
                            setState(1);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
            case 9:
                // States 8 and 9 keep calling advanceMotion for their own phases (10 to 13, or
                // 14); those phases start their successors themselves or repeat, so the return
                // value is not needed.
                advanceMotion();
                break;
            case 10: {
                // State 10 only watches for members that have left the map; setState 10 already
                // aimed each member at the player and gave it a target speed.
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    if (isOffscreen(member)) {
                        retreat(member);
                    }
                }
                break;
            }
            case 11: {
                // State 11 waits until every member's template typeId is -1; one member with
                // another value keeps the formation here.
                boolean allReleased = true;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    if (member.getTemplate().typeId != -1) {
                        allReleased = false;
                        break;
                    }
                }
                // An empty formation counts as released and moves on at once.
                if (allReleased) {
                    if (nextState == -1) {
                        setState(1);
                        break;
                    }
                    setState(nextState);
                }
                break;
            }
            case 12: {
                offsetY += speed;
                // Each tick turns the ring 750 thousandths of a degree, 0.75 degrees, while
                // offsetY carries it down.
                angle += 750;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    // Entries come from setState 12; a member added later has no entry and polar
                    // would be null.
                    int[] polar = (int[]) positions.get(member);
                    int distance = polar[0];
                    int baseAngle = polar[1];
                    member.posX = centerX + MathUtil.cos(baseAngle + angle / 1000) * distance / 255;
                    member.posY = centerY - MathUtil.sin(baseAngle + angle / 1000) * distance / 255;
                    if (isOffscreen(member)) {
                        retreat(member);
                    }
                }
                break;
            }
            case 13:
                // With a chance of about 50 in 3333, roughly 1.5 percent per tick, the first
                // member is released; setState 13 took every member's sprite out, so they come
                // back one at a time.
                if (members.size() != 0 && MathUtil.random(3333) < applyOverride(50)) {
                    Bullet member = (Bullet) members.firstElement();
                    removeMember(member);
                    // The released member is placed at a random x across the screen width and five
                    // tiles above the camera, then starts its own single-member formation in
                    // nextState or state 1.
                    member.posX = GameController.getCameraX() + MathUtil.random(MathUtil.pixelsToFixed(SpriteCache.screenWidth));
                    member.posY = GameController.getCameraY() - MathUtil.tilesToFixed(5);
                    FormationController formation = GameController.level.newSequence();
                    formation.addMember(member);
                    formation.setState(nextState != -1 ? nextState : 1);
                    GameController.addSprite(member);
                    // The member and its new formation use the same range, so its speed is drawn
                    // from it rather than from the template.
                    if (rangeMin != Integer.MIN_VALUE && rangeMax != Integer.MAX_VALUE) {
                        member.setSpeed(MathUtil.randomRange(rangeMin, rangeMax));
                        formation.setRange(rangeMin, rangeMax);
                    }
                    GameController.level.currentSequence = null;
                }
                break;
            case 14: {
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    int[] motion = (int[]) positions.get(member);
                    int x = motion[0];
                    int y = motion[1];
                    int goalX = motion[2];
                    int goalY = motion[3];
                    int waveSpeed = motion[4];
                    // Both phases advance by waveSpeed * 30 / 1000 per tick, 135 for a waveSpeed
                    // of 4500, and are read as hundredths of a degree, so 1.35 degrees per tick.
                    int phaseX = motion[5] += waveSpeed * 30 / 1000;
                    int phaseY = motion[6] += waveSpeed * 30 / 1000;
                    int amplitudeX = MathUtil.pixelsToFixed((SpriteCache.screenWidth << 1) / 3);
                    int amplitudeY = MathUtil.pixelsToFixed(SpriteCache.screenHeight / 4);
                    if (goalX != x || goalY != y) {
                        int dx = goalX - x;
                        int dy = goalY - y;
                        // The base point eases toward its goal with the member's template speed:
                        // with dx 90, dy 30 and speed 40, steps is 2 and the base moves by 45 and
                        // 15. The template speed must be nonzero.
                        int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / member.getTemplate().speed);
                        x += dx / steps;
                        y += dy / steps;
                        motion[0] = x;
                        motion[1] = y;
                    }
                    // The drawn position is the base point plus swings of up to two thirds of a
                    // screen width sideways and a quarter of a screen height vertically.
                    member.posX = x + MathUtil.cos(phaseX / 100) * amplitudeX / 255;
                    member.posY = y + MathUtil.sin(phaseY / 100) * amplitudeY / 255;
                }
                break;
            }
            case 15:
                // State 15 first waits out phase 16 (1000, about 34 ticks) while setState 15 has
                // posed the leader's parts, then moves diagonally down from wall to wall in
                // alternating phases 8 and 9, with no bottom check.
                if (advanceMotion()) {
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        if (isOffscreen(member)) {
                            retreat(member);
                            // Members that retreat here also have every part reset.
                            int k = member.parts.length;
                            while (--k >= 0) {
                                member.parts[k].resetState();
                            }
                        }
                    }
                    switch (phase) {
                        case 1:
                        case 16: {
                            updateBounds();
                            if (GameController.level.mapWidth - MathUtil.toTile(maxX) > MathUtil.toTile(minX)) {
                                beginPhase(9, 0, 0, false);
                                break;
                            }
                            beginPhase(8, 0, 0, false);
                            break;
                        }
                        case 8:
                            beginPhase(9, 0, 0, smooth);
                            break;
                        case 9:
                            beginPhase(8, 0, 0, smooth);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 16:
                if (advanceMotion()) {
                    // direction records which half of the sequence is running. It is 1 while
                    // waiting and aiming, and 2 after the joints fired (set in setState 16 and in
                    // onPlayerKilled).
                    switch (direction) {
                        case 1:
                            switch (phase) {
                                case 2: {
                                    // firstElement throws on an empty list, so this relies on the
                                    // leader still being present; setState 16 only starts the
                                    // attack with a leader.
                                    Bullet leader = (Bullet) members.firstElement();
                                    int k = leader.modules.length;
                                    while (--k >= 0) {
                                        Joint joint = leader.modules[k];
                                        Actor actor = joint.getLinkedTarget();
                                        // Only mode-1 joints that have a slot and whose linked
                                        // target is absent or active and visible are started.
                                        if (joint.getDef().mode == 1 && joint.getDef().slot != -1 && (actor == null || actor.isActiveVisible())) {
                                            joint.start();
                                        }
                                    }
                                    // After firing, the formation holds for 4000 (about 134 ticks)
                                    // in the second half.
                                    beginPhase(16, 4000, 0, smooth);
                                    direction = 2;
                                    break;
                                }
                                case 16: {
                                    commitOffsets();
                                    updateBounds();
                                    int midX = (minX + maxX) / 2;
                                    int midY = (minY + maxY) / 2;
                                    // After the first hold the formation's middle moves over the
                                    // player's x and five tiles above the screen bottom before
                                    // firing.
                                    beginPhase(2, GameController.owner.getX() - midX, GameController.getCameraY() - midY + MathUtil.pixelsToFixed(SpriteCache.screenHeight) - MathUtil.tilesToFixed(5), smooth);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (phase) {
                                case 16:
                                    // Second half: after the hold, the leader's parts switch to
                                    // state 2 and the formation returns to the top line in phase
                                    // 17, then the default state takes over with the parts reset.
                                    commitOffsets();
                                    if (members.size() != 0) {
                                        Bullet leader = (Bullet) members.firstElement();
                                        int k = leader.parts.length;
                                        while (--k >= 0) {
                                            leader.parts[k].setState((byte) 2, 0, 0);
                                        }
                                    }
                                    beginPhase(17, 0, 0, smooth);
                                    break;
                                case 17:
                                    if (members.size() != 0) {
                                        Bullet leader = (Bullet) members.firstElement();
                                        int k = leader.parts.length;
                                        while (--k >= 0) {
                                            leader.parts[k].resetState();
                                        }
                                    }
                                    setState(defaultState);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 17:
                if (advanceMotion()) {
                    switch (phase) {
                        case 2:
                            // States 17 and 18 share one schedule: phase 2 to the screen middle, a
                            // 5000 hold (about 167 ticks) in phase 16, back to the top line in
                            // phase 17, then the default state.
                            beginPhase(16, 5000, 0, smooth);
                            break;
                        case 16:
                            beginPhase(17, 0, 0, smooth);
                            break;
                        case 17:
                            setState(defaultState);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 18:
                if (advanceMotion()) {
                    switch (phase) {
                        case 2:
                            beginPhase(16, 5000, 0, smooth);
                            break;
                        case 16:
                            beginPhase(17, 0, 0, smooth);
                            if (members.size() != 0) {
                                Bullet leader = (Bullet) members.firstElement();
                                Actor[] parts = leader.parts;
                                // Requires the leader to have at least three parts; parts 1 and 2
                                // switch to state 7 as the formation leaves.
                                parts[1].setState((byte) 7, 0, 0);
                                parts[2].setState((byte) 7, 0, 0);
                            }
                            break;
                        case 17:
                            setState(defaultState);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 19:
                // State 19 rises five tiles, then re-initialises each type-11 part of the leader
                // that is not active and visible, plays sound 14 and returns to the top line.
                if (advanceMotion()) {
                    switch (phase) {
                        case 2:
                            if (members.size() != 0) {
                                Bullet leader = (Bullet) members.firstElement();
                                int k = leader.parts.length;
                                while (--k >= 0) {
                                    Actor part = leader.parts[k];
                                    if (part.template.type == 11 && !part.isActiveVisible()) {
                                        part.init();
                                    }
                                }
                            }
                            HG.playSound(14);
                            beginPhase(17, 0, 0, smooth);
                            break;
                        case 17:
                            setState(defaultState);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 20:
                // State 20 only has work while phase is 1, which setState 20 sets directly; phase
                // 0 means the members have settled.
                switch (phase) {
                    case 1: {
                        boolean waiting = false;
                        int i = members.size();
                        while (--i >= 0) {
                            Bullet member = (Bullet) members.elementAt(i);
                            if (member.moveMode == 0) {
                                continue;
                            }
                            waiting = true;
                        }
                        if (!waiting) {
                            phase = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25: {
                int i = members.size();
                // The loop stops before index 0, so the first member's weapon mask is left alone
                // here.
                while (--i > 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    // A member gets the formation's mask only while moveMode is 0 and its sprite
                    // is on screen; otherwise its mask is 0.
                    if (member.moveMode == 0 && member.isOnScreen(member.getTemplate().spriteId)) {
                        member.moduleMask = (short) moduleMask;
                        continue;
                    }
                    member.moduleMask = 0;
                }
                break;
            }
            default:
                break;
        }
        // Occasionally sends a member from the front row diving at the target.
        if (jitterChance != 0 && members.size() != 0 && MathUtil.random(3333) < jitterChance) {
            // No dives happen in states 3, 8 and 9.
            switch (state) {
                case 3:
                case 8:
                case 9:
                    break;
                default: {
                    Vector candidates = new Vector();
                    updateBounds();
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        // Candidates are in the formation's lowest tile row, above the player's
                        // row, and have an angle strictly between 45 and 135.
                        if (MathUtil.toTile(member.getY()) == MathUtil.toTile(maxY)) {
                            if (MathUtil.toTile(member.getY()) < MathUtil.toTile(GameController.owner.getY()) && member.angle > 45 && member.angle < 135) {
                                candidates.addElement(member);
                            }
                        }
                    }
                    if (candidates.size() > 0) {
                        Bullet diver = (Bullet) candidates.elementAt(MathUtil.random(candidates.size()));
                        // The current position is baked into posX/posY before removeMember, so the
                        // diver leaves the shared offset without jumping.
                        diver.posX = diver.getX();
                        diver.posY = diver.getY();
                        removeMember(diver);
                        // Aimed at the player's position on this tick and given its template
                        // speed; from here it moves as a free actor.
                        diver.setAngle(Actor2.calcAngle(GameController.owner.getX() - diver.getX(), GameController.owner.getY() - diver.getY()));
                        diver.setSpeed(diver.getTemplate().speed);
                    }
                    break;
                }
            }
        }
        // Random attack choice. The roll is set against each preset's weight in turn, so the
        // weights act as cumulative bands out of 3333. Preset fields: {weight, max distance in
        // tiles, state, speed or -1, module mask, duration or -1}.
        if (presets != null && state == defaultState && phase != 1 && phase != 17) {
            updateBounds();
            int roll = MathUtil.random(3333);
            // Horizontal gap between the formation's middle and the player, less 8 pixels.
            int distance = Math.abs((minX + maxX) / 2 - GameController.owner.getX()) - MathUtil.pixelsToFixed(16) / 2;
            int k = presets.length;
            while (--k >= 0) {
                int[] preset = presets[k];
                // With presets of weight 500 at k = 1 and 1000 at k = 0, roll 0 to 499 picks
                // preset 1, 500 to 1499 picks preset 0, and 1500 or more picks none. If a band
                // hits but its distance test fails, roll still drops by the weight and goes
                // negative, so the next preset down wins whenever its distance test passes.
                if (roll < preset[0] && distance < MathUtil.tilesToFixed(preset[1])) {
                    commitOffsets();
                    if (preset[3] != -1) {
                        speed = Actor2.toSpeed(preset[3]);
                    }
                    setState(preset[2]);
                    // presetTimer and the mask below are set after setState, so the preset's mask
                    // replaces the one setState copied, and a duration of -1 leaves the state
                    // untimed.
                    presetTimer = preset[5];
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        member.moduleMask = (short) preset[4];
                        int j = member.modules.length;
                        while (--j >= 0) {
                            member.modules[j].reset();
                        }
                    }
                    // Both exits return, so the preset countdown below never runs in the same call
                    // as a roll.
                    return;
                }
                roll -= preset[0];
            }
            return;
        }
        // The subtraction sits inside the condition, so it only runs while a non-default state has
        // a timer; a duration of 3000 ends after 100 ticks.
        if (state != defaultState && presetTimer != -1 && (presetTimer -= 30) <= 0) {
            presetTimer = -1;
            setState(defaultState);
        }
    }

    private void retreat(Bullet member) {
        // With dodging on, the member is recycled: offsets are committed first so the clamp and
        // lift work on real positions, the member is stopped and its modules reset, it is kept
        // between tile 1 and tile mapWidth - 1 and lifted by 1.5 screen heights, and the whole
        // formation restarts its default state.
        if (dodgeEnabled) {
            commitOffsets();
            int leftX = MathUtil.tilesToFixed(1);
            int rightX = MathUtil.tilesToFixed(GameController.level.mapWidth - 1);
            member.moveMode = 0;
            member.setSpeed(0);
            int k = member.modules.length;
            while (--k >= 0) {
                member.modules[k].reset();
            }
            member.posX = Math.max(leftX, member.posX);
            member.posX = Math.min(rightX, member.posX);
            member.posY -= MathUtil.pixelsToFixed(SpriteCache.screenHeight) * 3 / 2;
            setState(defaultState);
            return;
        }
        // Otherwise the member is killed with die(false).
        member.die(false);
    }

    /**
     * During the wall-to-wall sweeps (states 6, 7 and 15) the formation returns to its default
     * state only when Level.isBlocked() is true and it is not already there. In state 16 an attack
     * still in its first half skips firing and jumps to the second half after a short 1000 hold.
     */
    public final void onPlayerKilled() {
        switch (state) {
            case 6:
            case 7:
            case 15:
                if (Level.isBlocked() && defaultState != state) {
                    setState(defaultState);
                    return;
                }
                break;
            case 16:
                if (direction == 1) {
                    beginPhase(16, 1000, 0, smooth);
                    direction = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs as a loop only so state 21 can switch to the default state in place; every other path
     * returns after one pass. Each pass runs the old state's exit actions, sets the new state with
     * phase 0, sets up speed, copies the mask and resets modules on every member, does the
     * default-state bookkeeping, then the new state's own setup.
     */
    public final void setState(int newState) {
        while (true) {
            if (state > 0) {
                switch (state) {
                    // Leaving states 2 and 12 bakes the offset in; leaving 15 resets every part of
                    // every member.
                    case 2:
                        commitOffsets();
                        break;
                    case 12:
                        commitOffsets();
                        break;
                    case 15: {
                        int i = members.size();
                        while (--i >= 0) {
                            Bullet member = (Bullet) members.elementAt(i);
                            int k = member.parts.length;
                            while (--k >= 0) {
                                member.parts[k].resetState();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            state = newState;
            phase = 0;
            // Computed only once: the slowest member's template speed, replaced by a random value
            // from the range when both ends are set, then passed through Actor2.toSpeed.
            if (speed == -1) {
                speed = Integer.MAX_VALUE;
                int i = members.size();
                while (--i >= 0) {
                    speed = Math.min(speed, ((Bullet) members.elementAt(i)).getTemplate().speed);
                }
                if (rangeMin != Integer.MIN_VALUE && rangeMax != Integer.MAX_VALUE) {
                    speed = Actor2.toSpeed(MathUtil.randomRange(rangeMin, rangeMax));
                }
                speed = Actor2.toSpeed(speed);
            }
            int count = members.size();
            while (--count >= 0) {
                Bullet member = (Bullet) members.elementAt(count);
                member.moduleMask = (short) moduleMask;
                int k = member.modules.length;
                while (--k >= 0) {
                    member.modules[k].reset();
                }
            }
            // For example, if setState(6) comes first, 6 becomes the default; a preset that
            // switches to state 10 with a faster speed gets savedSpeed back when its timer returns
            // the formation to 6.
            if (defaultState == -1) {
                defaultState = newState;
                savedSpeed = speed;
            } else if (state == defaultState) {
                speed = savedSpeed;
            }
            switch (state) {
                case 1:
                case 2:
                    for (int i = 0; i < members.size(); i++) {
                        Bullet member = (Bullet) members.elementAt(i);
                        // States 1 and 2 set every member's angle and heading to 180.
                        member.setAngle(180);
                        member.resetHeading(180);
                    }
                    return;
                case 3: {
                    updateBounds();
                    // Aims the formation's middle at a spot two tiles left of the map's center
                    // column when it is on the left half, or three tiles right of it otherwise; on
                    // a 12-wide map that is tile 4 or tile 9. The arc then uses a two-tile radius
                    // whose center is one radius below that spot.
                    int midX = (minX + maxX) / 2;
                    int midY = (minY + maxY) / 2;
                    int screenMid = MathUtil.tilesToFixed(GameController.level.mapWidth / 2);
                    int destY = midY;
                    boolean leftSide = midX < screenMid;
                    int destX;
                    if (leftSide) {
                        destX = screenMid - MathUtil.tilesToFixed(2);
                    } else {
                        destX = screenMid + MathUtil.tilesToFixed(3);
                    }
                    beginPhase(19, destX - midX, destY - midY, true);
                    radius = MathUtil.tilesToFixed(2);
                    centerX = targetX;
                    centerY = targetY + radius;
                    // Left-side formations sweep from 0 to 90 degrees, right-side ones from 360
                    // down to 270.
                    startAngle = leftSide ? 0 : 360;
                    endAngle = leftSide ? 90 : 270;
                    return;
                }
                case 4:
                case 5:
                    updateBounds();
                    // If the middle is already below the top line, phase 17 moves it back up to
                    // that line; otherwise phase 1 lowers it until every member reaches it.
                    if ((minY + maxY) / 2 > MathUtil.pixelsToFixed(16) + GameController.getCameraY()) {
                        beginPhase(17, 0, 0, false);
                        return;
                    }
                    beginPhase(1, 0, 0, false);
                    return;
                case 6:
                case 7:
                    beginPhase(1, 0, 0, false);
                    return;
                case 8: {
                    int i = members.size();
                    // Even members head for column -2 and odd ones for column mapWidth + 1, both
                    // on the player's row, just outside the side walls; phase 10 then slides them
                    // inward.
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        switch (i & 1) {
                            case 0:
                                member.moveToSlot(-2, MathUtil.toTile(GameController.owner.getY()));
                                continue;
                            case 1:
                                member.moveToSlot(GameController.level.mapWidth + 1, MathUtil.toTile(GameController.owner.getY()));
                                continue;
                            default:
                                continue;
                        }
                    }
                    beginPhase(10, 0, 0, false);
                    return;
                }
                case 9: {
                    // Tile row 16 pixels above the camera top, where both wings enter.
                    int row = MathUtil.toTile(MathUtil.pixelsToFixed(-16) + GameController.getCameraY());
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        switch (i & 1) {
                            case 0:
                                member.moveToSlot(0, row);
                                // Even members start at column 0 nudged right by a quarter of
                                // their sprite width with angle 90; odd ones start at the last
                                // column nudged left with angle 270.
                                member.posX += MathUtil.pixelsToFixed(SpriteCache.getSpriteWidth(member.getTemplate().spriteId)) / 4;
                                member.angle = 90;
                                continue;
                            case 1:
                                member.moveToSlot(GameController.level.mapWidth - 1, row);
                                member.posX -= MathUtil.pixelsToFixed(SpriteCache.getSpriteWidth(member.getTemplate().spriteId)) / 4;
                                member.angle = 270;
                                continue;
                            default:
                                continue;
                        }
                    }
                    beginPhase(14, 0, 0, false);
                    return;
                }
                case 10: {
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        // Positions are baked before aiming so each heading is computed from the
                        // member's current spot; targetSpeed is the formation speed times 100.
                        member.posX = member.getX();
                        member.posY = member.getY();
                        member.setAngle(Actor2.calcAngle(GameController.owner.getX() - member.getX(), GameController.owner.getY() - member.getY()));
                        member.targetSpeed = speed * 100;
                    }
                    return;
                }
                case 11: {
                    int fieldWidth = MathUtil.tilesToFixed(GameController.level.mapWidth);
                    int fieldHeight = MathUtil.tilesToFixed(GameController.level.mapHeight);
                    int pivotX = MathUtil.tilesToFixed(GameController.level.mapWidth) / 2;
                    int pivotY = MathUtil.tilesToFixed(GameController.level.mapHeight + 1) - MathUtil.pixelsToFixed(SpriteCache.screenHeight);
                    int leftAngle = Actor2.calcAngle(pivotX, pivotY - fieldHeight);
                    int rightAngle = Actor2.calcAngle(pivotX - fieldWidth, pivotY - fieldHeight);
                    int baseRadius = MathUtil.pixelsToFixed(SpriteCache.screenWidth + SpriteCache.screenHeight);
                    int spacing = MathUtil.tilesToFixed(4);
                    short group = -1;
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        // The loop runs from the end, so group ends up as the typeId of the
                        // lowest-indexed member that has one and follows nothing.
                        if (member.getTemplate().typeId != -1 && member.follow == null) {
                            group = member.getTemplate().typeId;
                        }
                        switch (i & 1) {
                            case 0:
                                // Even members line up along leftAngle and odd ones along
                                // rightAngle from the pivot, each pair four tiles further out: i =
                                // 0 and 1 at baseRadius, 2 and 3 at baseRadius plus 4 tiles, 4 and
                                // 5 at baseRadius plus 8 tiles.
                                member.posX = pivotX + MathUtil.cos(leftAngle) * (baseRadius + i / 2 * spacing) / 255;
                                member.posY = pivotY + MathUtil.sin(leftAngle) * (baseRadius + i / 2 * spacing) / 255;
                                member.moveMode = 0;
                                member.setAngle(360 - leftAngle);
                                member.angle = 180;
                                break;
                            case 1:
                                member.posX = pivotX + MathUtil.cos(rightAngle) * (baseRadius + i / 2 * spacing) / 255;
                                member.posY = pivotY + MathUtil.sin(rightAngle) * (baseRadius + i / 2 * spacing) / 255;
                                member.moveMode = 0;
                                member.setAngle(360 - rightAngle);
                                member.angle = 180;
                                break;
                            default:
                                break;
                        }
                        member.setSpeed(member.getTemplate().speed);
                    }
                    if (group != -1) {
                        // A leader of that type is spawned at the pivot, registered with the level
                        // and joined to this formation if it still has no owner after that. Its
                        // first type-5 part found from the end is activated, and queuing it in
                        // deferred halts this formation's update().
                        Bullet leader = Bullet.create(group, 0, 0, 180, true);
                        leader.posX = pivotX;
                        leader.posY = pivotY;
                        GameController.level.addWaveUnit(leader);
                        if (leader.owner == null) {
                            addMember(leader);
                        }
                        int k = leader.parts.length;
                        while (--k >= 0) {
                            if (leader.parts[k].template.type == 5) {
                                leader.parts[k].activate();
                                break;
                            }
                        }
                        queueDeferred(leader);
                        return;
                    }
                    // With no such member nothing is spawned and update() just waits for every
                    // typeId to become -1.
                    break;
                }
                case 12:
                    positions = new Hashtable();
                    updateBounds();
                    // Bounds come from getX/getY, which include the offset; subtracting it puts
                    // the center in the same terms as posX/posY. With minX 10, maxX 30 and offsetX
                    // 5, centerX is (40 - 10) / 2 = 15.
                    centerX = (maxX + minX - 2 * offsetX) / 2;
                    centerY = (maxY + minY - 2 * offsetY) / 2;
                    for (int i = 0; i < members.size(); i++) {
                        Bullet member = (Bullet) members.elementAt(i);
                        int dx = member.posX - centerX;
                        int dy = member.posY - centerY;
                        // Each member's distance and angle from that center are stored so update()
                        // can rebuild its position at any rotation.
                        int distance = MathUtil.sqrt(dx * dx + dy * dy);
                        int memberAngle = Actor2.calcAngle(dx, dy);
                        positions.put(member, new int[]{distance, memberAngle});
                        member.setAngle(180);
                        member.resetHeading(180);
                    }
                    return;
                case 13: {
                    // Entering state 13 takes every member's sprite out of the game; update() then
                    // releases them one at a time into new formations.
                    int i = members.size();
                    while (--i >= 0) {
                        GameController.removeSprite((Bullet) members.elementAt(i));
                    }
                    return;
                }
                case 14:
                    positions = new Hashtable();
                    for (int i = 0; i < members.size(); i++) {
                        Bullet member = (Bullet) members.elementAt(i);
                        int minBoundX = MathUtil.tilesToFixed(4);
                        int maxBoundX = MathUtil.tilesToFixed(GameController.level.mapWidth - 4);
                        int topY = GameController.getCameraY();
                        int bottomY = GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight) / 2;
                        int amplitudeY = MathUtil.pixelsToFixed(SpriteCache.screenHeight / 4);
                        // Members already below the camera top get any phase from 0 to 360 degrees
                        // (in hundredths); members above it get 90 to 270 degrees.
                        int wavePhase = member.posY > topY ? MathUtil.random(36000) : MathUtil.randomRange(9000, 27000);
                        int startX = member.posX;
                        // startY subtracts the initial vertical swing so the first update, which
                        // adds it back, leaves the member near its current height.
                        int startY = member.posY - MathUtil.sin(wavePhase / 100) * amplitudeY / 255;
                        int goalX = startX;
                        int goalY = startY;
                        int waveSpeed = MathUtil.randomRange(4500, 6000);
                        // Goals outside the band from four tiles to mapWidth - 4 tiles are redrawn
                        // in the half of that band on the same side; vertical goals are kept
                        // within the top half of the screen in the same way.
                        if (goalX < minBoundX) {
                            goalX = MathUtil.randomRange(minBoundX, (minBoundX + maxBoundX) / 2);
                        }
                        if (goalX > maxBoundX) {
                            goalX = MathUtil.randomRange((minBoundX + maxBoundX) / 2, maxBoundX);
                        }
                        if (goalY < topY) {
                            goalY = MathUtil.randomRange(topY, (topY + bottomY) / 2);
                        }
                        if (goalY > bottomY) {
                            goalY = MathUtil.randomRange((topY + bottomY) / 2, bottomY);
                        }
                        // phaseX starts at 0 or 180 degrees, chosen at random per member, so
                        // horizontal swings run in one of two opposite ways.
                        positions.put(member, new int[]{startX, startY, goalX, goalY, waveSpeed, 18000 * MathUtil.random(2), wavePhase});
                        member.setAngle(180);
                        member.resetHeading(180);
                    }
                    return;
                case 15: {
                    Bullet leader = (Bullet) members.firstElement();
                    // Assumes the leader has at least five parts; parts 1 to 4 get state 3 with
                    // arguments 15 or -15 before a 1000 hold.
                    leader.parts[1].setState((byte) 3, 15, 0);
                    leader.parts[2].setState((byte) 3, -15, 0);
                    leader.parts[3].setState((byte) 3, -15, 0);
                    leader.parts[4].setState((byte) 3, 15, 0);
                    beginPhase(16, 1000, 0, false);
                    return;
                }
                case 16: {
                    boolean ready = true;
                    Bullet leader = null;
                    // An empty formation has no leader and falls back to the default state.
                    if (!members.isEmpty()) {
                        leader = (Bullet) members.firstElement();
                        int k = leader.parts.length;
                        while (--k >= 0) {
                            Actor part = leader.parts[k];
                            // The attack needs every type-7 part of the leader to be active and
                            // visible; one missing part sends the formation back to its default
                            // state.
                            if (part.template.type == 7 && !part.isActiveVisible()) {
                                ready = false;
                                break;
                            }
                        }
                    }
                    if (ready && leader != null) {
                        leader.parts[1].setState((byte) 3, 15, 16);
                        leader.parts[2].setState((byte) 3, 5, 16);
                        leader.parts[3].setState((byte) 3, -15, 16);
                        leader.parts[4].setState((byte) 3, -5, 16);
                        direction = 1;
                        beginPhase(16, 1000, 0, false);
                        return;
                    }
                    setState(defaultState);
                    return;
                }
                case 18:
                    if (members.size() != 0) {
                        Bullet leader = (Bullet) members.firstElement();
                        int k = leader.parts.length;
                        while (--k >= 0) {
                            // State 18 first switches the leader's type-11 parts to state 6, then
                            // falls through to share state 17's move to the screen middle.
                            if (leader.parts[k].template.type == 11) {
                                leader.parts[k].setState((byte) 6, 0, 0);
                            }
                        }
                    }
                case 17: {
                    commitOffsets();
                    updateBounds();
                    int midX = (minX + maxX) / 2;
                    int midY = (minY + maxY) / 2;
                    // Moves the formation's middle to the map's center column and half a screen
                    // below the camera top.
                    beginPhase(2, MathUtil.tilesToFixed(GameController.level.mapWidth) / 2 - midX, MathUtil.pixelsToFixed(SpriteCache.screenHeight) / 2 + GameController.getCameraY() - midY, smooth);
                    return;
                }
                case 19: {
                    boolean ready = true;
                    if (members.size() != 0) {
                        Bullet leader = (Bullet) members.firstElement();
                        int k = leader.parts.length;
                        while (--k >= 0) {
                            Actor part = leader.parts[k];
                            // Any type-11 part of the leader that is still active and visible
                            // cancels the move and returns to the default state.
                            if (part.template.type == 11 && part.isActiveVisible()) {
                                ready = false;
                                break;
                            }
                        }
                    }
                    if (ready) {
                        commitOffsets();
                        beginPhase(2, 0, -MathUtil.tilesToFixed(5), smooth);
                        return;
                    }
                    setState(defaultState);
                    return;
                }
                case 20:
                    try {
                        // elementAt(0) throws on an empty formation; the catch prints it and
                        // returns with state 20 set and phase 0, so update() then does nothing for
                        // it.
                        Bullet leader = (Bullet) members.elementAt(0);
                        // baseY starts at the camera top and, from the last part to the first,
                        // adds half of each moving part's sprite height plus that part's posY,
                        // both converted from pixels; the leader later heads for that height.
                        int baseY = GameController.getCameraY();
                        int k = leader.parts.length;
                        while (--k >= 0) {
                            Actor part = leader.parts[k];
                            if (part.template.speed != 0) {
                                int partTop = baseY + MathUtil.pixelsToFixed(SpriteCache.getSpriteHeight(part.frame != null ? part.frame.getTileId() : -1) / 2);
                                baseY = partTop + MathUtil.pixelsToFixed(part.posY);
                            }
                        }
                        int i = members.size();
                        while (--i >= 0) {
                            Bullet member = (Bullet) members.elementAt(i);
                            boolean hasHiddenPart = false;
                            int j = member.parts.length;
                            while (--j >= 0) {
                                Actor part = member.parts[j];
                                if (part.template.type != 5 && !part.isVisible()) {
                                    hasHiddenPart = true;
                                    break;
                                }
                            }
                            // Members with a hidden part other than type 5 come down to one tile
                            // below the camera top if they are higher and switch those parts to
                            // state 2; complete members go three tiles above the camera top.
                            if (hasHiddenPart) {
                                if (member.getY() < GameController.getCameraY() + MathUtil.tilesToFixed(1)) {
                                    member.setTarget(member.posX, GameController.getCameraY() + MathUtil.tilesToFixed(1));
                                    member.setSpeed(member.getTemplate().speed);
                                }
                                int m = member.parts.length;
                                while (--m >= 0) {
                                    if (member.parts[m].template.type != 5) {
                                        member.parts[m].setState((byte) 2, 0, 0);
                                    }
                                }
                            } else {
                                member.setTarget(member.posX, GameController.getCameraY() - MathUtil.tilesToFixed(3));
                                member.setSpeed(member.getTemplate().speed);
                            }
                            // Members start with their weapons held. Phase 1 in update() ends once
                            // every member has arrived.
                            member.moduleMask = 0;
                        }
                        // The leader is also visited by the member loop; this later setTarget
                        // replaces the target set there.
                        leader.setTarget(leader.posX, baseY);
                        leader.setSpeed(leader.getTemplate().speed);
                        // phase is set directly rather than through beginPhase, which has no setup
                        // for phase 1.
                        phase = 1;
                        return;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        return;
                    }
                case 21: {
                    Vector candidates = null;
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        // Only unit type 25 members with at least one hidden part other than type
                        // 5 can be picked as the carrier.
                        switch (member.getUnitType()) {
                            case 25: {
                                int k = member.parts.length;
                                while (--k >= 0) {
                                    Actor part = member.parts[k];
                                    if (part.template.type != 5 && !part.isVisible()) {
                                        if (candidates == null) {
                                            candidates = new Vector();
                                        }
                                        candidates.addElement(member);
                                        break;
                                    }
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    if (candidates != null) {
                        Bullet carrier = (Bullet) candidates.elementAt(MathUtil.random(candidates.size()));
                        FormationController escort = GameController.level.newSequence();
                        int k = carrier.parts.length;
                        while (--k >= 0) {
                            Actor part = carrier.parts[k];
                            // The carrier's first type-5 part found from the end is activated, set
                            // to state 8 with 1000 and given tint 0.
                            if (part.template.type == 5) {
                                part.activate();
                                part.setState((byte) 8, 1000, 0);
                                part.setTint((byte) 0);
                                break;
                            }
                        }
                        int pivotX = MathUtil.tilesToFixed(GameController.level.mapWidth) / 2;
                        int pivotY = MathUtil.tilesToFixed(GameController.level.mapHeight + 1) - MathUtil.pixelsToFixed(SpriteCache.screenHeight);
                        // Six drones of type 17 follow the carrier in a new formation that is then
                        // set to state 11.
                        int remaining = 6;
                        while (--remaining >= 0) {
                            Bullet drone = Bullet.create(17, 0, 0, 180, true);
                            drone.follow(carrier, drone.getTemplate().speed);
                            escort.addMember(drone);
                        }
                        escort.setState(11);
                        // The escort's offset shifts its state-11 layout, which is built around
                        // the pivot, so the pivot lands on the carrier, half a tile higher.
                        escort.offsetX += carrier.getX() - pivotX;
                        escort.offsetY += carrier.getY() - pivotY - MathUtil.tilesToFixed(1) / 2;
                        // The carrier is queued in both formations, which stops both update()
                        // calls from doing anything.
                        escort.queueDeferred(carrier);
                        queueDeferred(carrier);
                    }
                    // Falls back to the default state on the next pass of the loop.
                    newState = defaultState;
                    continue;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                    try {
                        boolean shouldAct = false;
                        int i = members.size();
                        // As in update(), index 0 is left out, so indices 1 to 4 here are the
                        // members after the leader.
                        while (--i > 0) {
                            Bullet member = (Bullet) members.elementAt(i);
                            boolean required = false;
                            boolean hasHiddenPart = false;
                            int k = member.parts.length;
                            while (--k >= 0) {
                                Actor part = member.parts[k];
                                if (part.template.type != 5 && !part.isVisible()) {
                                    hasHiddenPart = true;
                                }
                            }
                            // Indices that must be free of hidden parts for the move to go ahead:
                            // 22 needs 3 or 4, 23 any of 1 to 4, 24 needs 1 or 2, 25 any of 1 to
                            // 4. If none of them qualifies, the formation returns to its default
                            // state.
                            switch (state) {
                                case 22:
                                    switch (i) {
                                        case 3:
                                        case 4:
                                            required = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 23:
                                    switch (i) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                            required = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 24:
                                    switch (i) {
                                        case 1:
                                        case 2:
                                            required = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 25:
                                    switch (i) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                            required = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (required && !hasHiddenPart) {
                                shouldAct = true;
                                break;
                            }
                        }
                        if (!shouldAct) {
                            setState(defaultState);
                            return;
                        }
                        int j = members.size();
                        while (--j > 0) {
                            Bullet member = (Bullet) members.elementAt(j);
                            boolean hasHiddenPart = false;
                            int slotIndex = 0;
                            int k = member.parts.length;
                            // Scanning from the last part, slotIndex becomes the first part with
                            // no parent, unless a hidden part other than type 5 comes first; then
                            // slotIndex stays 0 and the member counts as damaged.
                            while (--k >= 0) {
                                Actor part = member.parts[k];
                                if (part.template.parentIndex == -1) {
                                    slotIndex = k;
                                    break;
                                }
                                if (part.template.type != 5 && !part.isVisible()) {
                                    hasHiddenPart = true;
                                    break;
                                }
                            }
                            // Every member's mask is cleared here; update() restores it once each
                            // member has stopped on screen.
                            member.moduleMask = 0;
                            if (!hasHiddenPart) {
                                // Undamaged members at the listed indices move to one tile below
                                // the camera top with their slot part set to state 5 (states 22
                                // and 23), or to two tiles below it without a part change (24 and
                                // 25); other undamaged members are left alone.
                                switch (state) {
                                    case 22:
                                        switch (j) {
                                            case 3:
                                            case 4:
                                                member.setTarget(member.posX, GameController.getCameraY() + MathUtil.tilesToFixed(1));
                                                member.setSpeed(member.getTemplate().speed);
                                                member.parts[slotIndex].setState((byte) 5, 0, 0);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 23:
                                        switch (j) {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                                member.setTarget(member.posX, GameController.getCameraY() + MathUtil.tilesToFixed(1));
                                                member.setSpeed(member.getTemplate().speed);
                                                member.parts[slotIndex].setState((byte) 5, 0, 0);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 24:
                                        switch (j) {
                                            case 1:
                                            case 2:
                                                member.setTarget(member.posX, GameController.getCameraY() + MathUtil.tilesToFixed(2));
                                                member.setSpeed(member.getTemplate().speed);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 25:
                                        switch (j) {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                                member.setTarget(member.posX, GameController.getCameraY() + MathUtil.tilesToFixed(2));
                                                member.setSpeed(member.getTemplate().speed);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    default:
                                        continue;
                                }
                            }
                            // Damaged members are pulled down to one tile below the camera top if
                            // higher, and their slot part goes to state 0.
                            if (member.getY() < GameController.getCameraY() + MathUtil.tilesToFixed(1)) {
                                member.setTarget(member.posX, GameController.getCameraY() + MathUtil.tilesToFixed(1));
                                member.setSpeed(member.getTemplate().speed);
                            }
                            member.parts[slotIndex].setState((byte) 0, 0, 0);
                        }
                        return;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        return;
                    }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Sets up one movement step and stores it in phase for advanceMotion. arg1 and arg2 mean
     * different things per phase: target offsets for 2 and 19, a horizontal target and a vertical
     * adjustment for 17, arc angles in degrees for 3, a duration for 16. Phases not listed need no
     * setup.
     */
    private void beginPhase(int phase, int arg1, int arg2, boolean smooth) {
        this.smooth = smooth;
        this.phase = phase;
        switch (phase) {
            case 2:
            case 19:
                targetX = arg1;
                targetY = arg2;
                if (smooth) {
                    // When smooth, every member turns to face along the straight line from the
                    // current offset to the target.
                    int heading = Actor2.calcAngle(targetX - offsetX, targetY - offsetY);
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        member.heading = heading;
                        member.angle = heading;
                    }
                    return;
                }
                break;
            case 3: {
                startAngle = arg1 * 100;
                endAngle = arg2 * 100;
                angle = startAngle;
                // circumference approximates 2 pi r using 3.14, and angleStep turns the per-tick
                // speed into hundredths of a degree along it. With a radius of 2 tiles and a speed
                // of a tenth of a tile, 36000 * 0.1 / 12.56 gives about 286, near 2.9 degrees a
                // tick.
                int circumference = (radius << 1) * 314 / 100;
                angleStep = Math.max(1, 36000 * speed / circumference);
                return;
            }
            case 4:
                updateBounds();
                // Shifts the offset so the leftmost member ends one tile from the left edge: with
                // minX at 3 tiles and offsetX 0, targetX is -2 tiles.
                targetX = offsetX + MathUtil.tilesToFixed(1) - minX;
                targetY = offsetY;
                return;
            case 5:
            case 7:
                targetX = offsetX;
                // Phases 5 and 7 step one tile down without moving sideways.
                targetY = offsetY + MathUtil.tilesToFixed(1);
                return;
            case 6:
                updateBounds();
                // Shifts the offset so the rightmost member ends at tile mapWidth - 1.
                targetX = offsetX + MathUtil.tilesToFixed(GameController.level.mapWidth - 1) - maxX;
                targetY = offsetY;
                return;
            case 8:
                updateBounds();
                targetX = offsetX + MathUtil.tilesToFixed(1) - minX;
                // Phases 8 and 9 combine the left or right wall move with a one-tile drop.
                targetY = offsetY + MathUtil.tilesToFixed(1);
                return;
            case 9:
                updateBounds();
                targetX = offsetX + MathUtil.tilesToFixed(GameController.level.mapWidth - 1) - maxX;
                targetY = offsetY + MathUtil.tilesToFixed(1);
                return;
            case 10:
                // Phase 10 lasts 2500, about 84 ticks.
                timer = 2500;
                return;
            case 11: {
                // Each wing starts its vertical bounce in a random direction, and every member's
                // angle is set to 180.
                direction = MathUtil.random(2) == 0 ? -1 : 1;
                verticalDirection = MathUtil.random(2) == 0 ? -1 : 1;
                int i = members.size();
                while (--i >= 0) {
                    ((Bullet) members.elementAt(i)).angle = 180;
                }
                return;
            }
            case 12:
                // Pairing needs exactly two members; with any other count the formation falls back
                // to bouncing in phase 11.
                if (members.size() == 2) {
                    Bullet first = (Bullet) members.elementAt(0);
                    Bullet second = (Bullet) members.elementAt(1);
                    Joint firstJoint = null;
                    Joint secondJoint = null;
                    first.angle = 90;
                    second.angle = 270;
                    int k = first.modules.length;
                    while (--k >= 0) {
                        Joint joint = first.modules[k];
                        if (joint.def.mode == 1) {
                            joint.start();
                            // timer ends as the duration of the last mode-1 joint started, so the
                            // second member's joint sets it when both have one.
                            timer = joint.def.duration;
                            firstJoint = joint;
                        }
                    }
                    int m = second.modules.length;
                    while (--m >= 0) {
                        Joint joint = second.modules[m];
                        if (joint.def.mode == 1) {
                            joint.start();
                            timer = joint.def.duration;
                            secondJoint = joint;
                        }
                    }
                    if (firstJoint != null) {
                        // Each started joint points at the other through leader.
                        firstJoint.leader = secondJoint;
                    }
                    if (secondJoint != null) {
                        secondJoint.leader = firstJoint;
                    }
                    return;
                }
                beginPhase(11, 0, 0, this.smooth);
                return;
            case 13:
                if (members.size() == 2) {
                    Bullet first = (Bullet) members.elementAt(0);
                    members.elementAt(1);
                    // The pair drift down (1) if the first member is in the upper half of the
                    // screen, up otherwise. timer comes from def.kind of the first member's last
                    // mode-1 joint; without one the phase starts with the old timer.
                    direction = MathUtil.abs(first.getY() - GameController.getCameraY()) < MathUtil.pixelsToFixed(SpriteCache.screenHeight) / 2 ? 1 : -1;
                    int k = first.modules.length;
                    Joint joint;
                    do {
                        if (--k < 0) {
                            return;
                        }
                        joint = first.modules[k];
                    } while (joint.def.mode != 1);
                    timer = joint.def.kind;
                    break;
                }
                beginPhase(11, 0, 0, this.smooth);
                return;
            case 15:
                updateBounds();
                direction = (minX + maxX) / 2 < MathUtil.tilesToFixed(GameController.level.mapWidth) / 2 ? 1 : -1;
                return;
            case 16:
                // A plain hold; arg1 is the number of timer units, 1000 lasting about 34 ticks.
                timer = arg1;
                break;
            case 17:
                commitOffsets();
                updateBounds();
                targetX = arg1;
                // Commits first so offsetX is 0 and targetX is a pure displacement; targetY puts
                // the formation's vertical middle 16 pixels below the camera top, plus arg2.
                targetY = arg2 + MathUtil.pixelsToFixed(16) + GameController.getCameraY() - (minY + maxY) / 2;
                if (smooth) {
                    int heading = Actor2.calcAngle(targetX - offsetX, targetY - offsetY);
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        member.heading = heading;
                        member.angle = heading;
                    }
                    return;
                }
                break;
            case 18:
                updateBounds();
                // Recenters horizontally on the map; in state 7 it also drops half a tile.
                targetX = offsetX + MathUtil.tilesToFixed(GameController.level.mapWidth) / 2 - (minX + maxX) / 2;
                targetY = offsetY;
                if (state == 7) {
                    targetY += MathUtil.tilesToFixed(1) / 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Advances the current phase; returns true once the phase has finished.
    private boolean advanceMotion() {
        switch (phase) {
            case 1: {
                // Phase 1 lowers the formation until every member is at or below 16 pixels under
                // the camera top; an empty formation is done at once.
                int floorY = MathUtil.pixelsToFixed(16) + GameController.getCameraY();
                offsetY += speed;
                boolean done = true;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    if (member.getY() < floorY) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    commitOffsets();
                }
                return done;
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18: {
                int dx = targetX - offsetX;
                int dy = targetY - offsetY;
                // Each tick covers 1/steps of the remaining distance, where steps is the longer
                // axis divided by speed, at least 1. With dx 100, dy 40 and speed 30 the offset
                // moves 33 and 13, then 33 and 13, then the last 34 and 14 exactly, since steps
                // has reached 1.
                int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / speed);
                offsetX += dx / steps;
                offsetY += dy / steps;
                if (offsetX == targetX && offsetY == targetY) {
                    return true;
                }
                return false;
            }
            case 3:
                if (angle < endAngle) {
                    // The angle moves toward endAngle from either side and is clamped so it lands
                    // on it exactly.
                    angle = Math.min(endAngle, angle + angleStep);
                } else if (angle > endAngle) {
                    angle = Math.max(endAngle, angle - angleStep);
                }
                // The offset sits on the circle around the center, with the sine subtracted so Y
                // decreases while the sine is positive.
                offsetX = centerX + radius * MathUtil.cos(angle / 100) / 255;
                offsetY = centerY - radius * MathUtil.sin(angle / 100) / 255;
                if (smooth) {
                    // Heading is the tangent: angle + 90 when sweeping up the angles, angle - 90
                    // when sweeping down, kept within 0 to 359. Sweeping from 360 to 270, at 300
                    // degrees it gives (300 - 90 + 360) % 360 = 210.
                    int heading = (angle / 100 + (endAngle < startAngle ? -90 : 90) + 360) % 360;
                    int i = members.size();
                    while (--i >= 0) {
                        Bullet member = (Bullet) members.elementAt(i);
                        member.heading = heading;
                        member.angle = heading;
                    }
                }
                if (angle == endAngle) {
                    return true;
                }
                return false;
            case 10: {
                // spread starts at 48 pixels and shrinks linearly to 0 as timer runs out, so the
                // two wings slide in from beyond the walls to tile 1 and tile mapWidth - 1.
                int spread = MathUtil.pixelsToFixed(16) * 3 * timer / 2500;
                int leftX = MathUtil.tilesToFixed(1) - spread;
                int rightX = MathUtil.tilesToFixed(GameController.level.mapWidth - 1) + spread;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    member.posX = (i & 1) == 0 ? leftX : rightX;
                }
                // When the slide ends the wings start bouncing in phase 11.
                if ((timer -= 30) <= 0) {
                    beginPhase(11, 0, 0, smooth);
                }
                break;
            }
            case 11: {
                int cameraY = GameController.getCameraY();
                int topY = MathUtil.pixelsToFixed(16) + cameraY;
                int bottomY = MathUtil.pixelsToFixed(SpriteCache.screenHeight - 16) + cameraY;
                int evenBounce = 0;
                int oddBounce = 0;
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    switch (i & 1) {
                        case 0:
                            // Even members move by direction and odd members by verticalDirection;
                            // reaching the 16-pixel margin at the top or bottom records the sign
                            // that points back inside.
                            member.posY += speed * direction;
                            if (member.posY <= topY) {
                                evenBounce = 1;
                            }
                            if (member.posY >= bottomY) {
                                evenBounce = -1;
                            }
                            continue;
                        case 1:
                            member.posY += speed * verticalDirection;
                            if (member.posY <= topY) {
                                oddBounce = 1;
                            }
                            if (member.posY >= bottomY) {
                                oddBounce = -1;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                // A bounce sets the wing's direction; otherwise it flips at random with a chance
                // of one in 666 per tick.
                if (evenBounce != 0) {
                    direction = evenBounce;
                } else if (MathUtil.random(666) == 0) {
                    direction = -direction;
                }
                if (oddBounce != 0) {
                    verticalDirection = oddBounce;
                } else if (MathUtil.random(666) == 0) {
                    verticalDirection = -verticalDirection;
                }
                // Pairing is tried only with exactly two members on a tick with no bounce, when
                // both have a finished mode-1 joint, their Y values are within speed of each other
                // and a roll under 20 out of 100 (or the override) passes. The first member is
                // then snapped to the second's Y.
                if (members.size() == 2 && evenBounce == 0 && oddBounce == 0) {
                    Bullet first = (Bullet) members.elementAt(0);
                    Bullet second = (Bullet) members.elementAt(1);
                    boolean firstReady = false;
                    boolean secondReady = false;
                    int k = first.modules.length;
                    while (--k >= 0) {
                        Joint joint = first.modules[k];
                        if (joint.def.mode == 1 && joint.isFinished()) {
                            firstReady = true;
                        }
                    }
                    int m = second.modules.length;
                    while (--m >= 0) {
                        Joint joint = second.modules[m];
                        if (joint.def.mode == 1 && joint.isFinished()) {
                            secondReady = true;
                        }
                    }
                    if (firstReady && secondReady && first.getY() >= second.getY() - speed && first.getY() <= second.getY() + speed
                            && MathUtil.random(100) < applyOverride(20)) {
                        first.posY = second.posY;
                        beginPhase(12, 0, 0, smooth);
                    }
                }
                break;
            }
            case 12:
                if ((timer -= 30) <= 0) {
                    beginPhase(13, 0, 0, smooth);
                }
                break;
            case 13: {
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    member.posY += speed * direction / 2;
                }
                // Ends when timer runs out or the formation no longer has exactly two members; all
                // modules are reset before bouncing again.
                if ((timer -= 30) > 0 && members.size() == 2) {
                    break;
                }
                int j = members.size();
                while (--j >= 0) {
                    Bullet member = (Bullet) members.elementAt(j);
                    int k = member.modules.length;
                    while (--k >= 0) {
                        member.modules[k].reset();
                    }
                }
                beginPhase(11, 0, 0, smooth);
                break;
            }
            case 14: {
                // The pair fire whenever both mode-1 joints are finished and the roll under
                // applyOverride(100) passes; they are put on the same Y with angles 90 and 270 and
                // linked through leader.
                if (members.size() == 2) {
                    Bullet first = (Bullet) members.elementAt(0);
                    Bullet second = (Bullet) members.elementAt(1);
                    Joint firstJoint = null;
                    Joint secondJoint = null;
                    boolean firstReady = false;
                    boolean secondReady = false;
                    int k = first.modules.length;
                    while (--k >= 0) {
                        Joint joint = first.modules[k];
                        if (joint.def.mode == 1 && joint.isFinished()) {
                            firstJoint = joint;
                            firstReady = true;
                        }
                    }
                    int m = second.modules.length;
                    while (--m >= 0) {
                        Joint joint = second.modules[m];
                        if (joint.def.mode == 1 && joint.isFinished()) {
                            secondJoint = joint;
                            secondReady = true;
                        }
                    }
                    if (firstReady && secondReady && MathUtil.random(100) < applyOverride(100)) {
                        first.posY = second.posY;
                        first.angle = 90;
                        second.angle = 270;
                        firstJoint.start();
                        firstJoint.leader = secondJoint;
                        secondJoint.start();
                        secondJoint.leader = firstJoint;
                    }
                }
                int i = members.size();
                while (--i >= 0) {
                    Bullet member = (Bullet) members.elementAt(i);
                    // Phase 14 never finishes: members keep falling by speed until they leave the
                    // map and retreat.
                    member.posY += speed;
                    if (isOffscreen(member)) {
                        retreat(member);
                    }
                }
                break;
            }
            case 15:
                // Phase 15 patrols sideways, turning at the map's side edges and otherwise
                // reversing with a chance of 20 in 3333 per tick, or the override's value.
                offsetX += speed * direction;
                updateBounds();
                if (minX < 0) {
                    direction = 1;
                    break;
                }
                if (maxX > MathUtil.tilesToFixed(GameController.level.mapWidth)) {
                    direction = -1;
                    break;
                }
                if (MathUtil.random(3333) < applyOverride(20)) {
                    direction = -direction;
                }
                break;
            case 16:
                // Finishes on the tick timer reaches 0 or below.
                timer -= 30;
                if (timer <= 0) {
                    return true;
                }
                return false;
            case 19: {
                // slowRadius is twice the square of three tiles. Within about 4.2 tiles the step
                // is 2 * speed; farther out it grows with the squared distance, so at 6 tiles it
                // is speed + speed * 36 / 18 = 3 * speed.
                int slowRadius = 2 * MathUtil.tilesToFixed(3) * MathUtil.tilesToFixed(3);
                int dx = targetX - offsetX;
                int dy = targetY - offsetY;
                int step = speed + speed * Math.max(dx * dx + dy * dy, slowRadius) / slowRadius;
                // The step is then applied with the same fractional stepping as the straight
                // moves, so the offset lands exactly on the target.
                int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / step);
                offsetX += dx / steps;
                offsetY += dy / steps;
                if (offsetX == targetX && offsetY == targetY) {
                    return true;
                }
                return false;
            }
            default:
                break;
        }
        // Phases without their own completion test (10 to 15) and any unlisted phase report true
        // every tick; callers only react to the phases they list.
        return true;
    }
}
