/*
 * Defines a multi-part game unit whose shared type table is read once from a binary stream and
 * whose instances are built, moved, drawn, damaged and removed from a level. loadTemplates fills
 * the static table of BulletTemplate entries, and init must run before any other instance method,
 * because it copies one entry into modules, parts, emitter timers and damage slots. Each frame,
 * onUpdate or onTick advances parts, modules, movement and spin, and passes the slot table to
 * spawnEffects. Hits come in through onInteract or takeDamage, and both reach applyDamage. That
 * method lowers part health, can switch on damage slots and calls die, which hands out player
 * rewards and unhooks the unit from the level's wave and formation lists.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A unit built from a template: a set of Actor parts that form a tree through parentIndex, Joint
 * modules tied to parts, and slot rows that can be switched on by damage.
 */
public class Bullet extends Actor2 {
    /**
     * Slot element values in column 4 that mark a damage slot. Such slots start switched off and
     * are switched on by applyDamage.
     */
    private static final int SLOT_ELEMENT_ALT1 = 4;
    private static final int SLOT_ELEMENT_ALT2 = 3;
    /**
     * Shared by all instances and filled once by loadTemplates. Indexed by the type index given to
     * init.
     */
    private static BulletTemplate[] templates;
    /**
     * Spawn position kept for reset. Only loadUnits sets it, so units from create keep the default
     * 0.
     */
    private int savedX;
    private int savedY;
    protected Joint[] modules;
    private int spawnEventId;
    protected boolean alive;
    /**
     * One bit per module index. activateModules only starts modules whose bit is set. The init
     * value Short.MAX_VALUE sets bits 0 to 14.
     */
    protected short moduleMask;
    protected byte team;
    /**
     * Spin angle in thousandths of a degree, kept in the range that % 360000 leaves. Heading holds
     * its whole-degree part on top of the base heading.
     */
    private int spinAccum;
    /**
     * Counts down by 30 per onUpdate and stops at 0. While it is nonzero the unit blinks, and
     * while it is positive, damaging hits are refused.
     */
    protected int cooldown;
    protected int savedHeading;
    /**
     * Screen-space position before the last update that actually moved the unit. applyDamage uses
     * the difference to it as a motion vector.
     */
    protected int lastX;
    protected BulletTemplate template;
    protected int lastY;
    protected Actor[] parts;

    // Modules are only triggered while facing straight, unless the unit spins.
    private void activateIfReady() {
        // A heading of exactly 180 is the value create sets. A unit that has turned away from it
        // only fires modules when its template spins.
        if (this.heading == 180 || this.template.spin != 0) {
            activateModules();
        }
    }

    /**
     * Every module is ticked each frame, whether or not it was started.
     */
    private void updateModules() {
        for (int i = 0; i < this.modules.length; i++) {
            this.modules[i].tick();
        }
    } 

    protected boolean isNotPlayer() {
    	// Identity check against the level's player unit. Only non-player units fire modules on
    	// their own.
    	return (this != GameController.owner);
    }

    /**
     * Reads the whole template table. The leading short is read and dropped on every call. Once
     * templates is set, later calls read only that short and keep the existing table.
     */
    public static void loadTemplates(DataInputStream in) throws IOException {
        in.readShort();
        if (templates == null) {
            short len = in.readShort();
            templates = new BulletTemplate[len];
            for (int i = 0; i < len; i++) {
                templates[i] = new BulletTemplate();
                BulletTemplate entry = templates[i];
                entry.spriteId = in.readShort();
                entry.typeId = in.readShort();
                entry.damage = in.readShort();
                entry.points = in.readShort();
                // Speed and spin are signed bytes. A nonzero spin makes onUpdate rotate the
                // heading and lets modules fire at any heading.
                entry.speed = in.readByte();
                entry.spin = in.readByte();
                byte partCount = in.readByte();
                entry.actors = new ActorTemplate[partCount];
                for (int j = 0; j < partCount; j++) {
                    entry.actors[j] = new ActorTemplate();
                    // Each part is given the array being filled, so it can refer to parts already
                    // read, such as its parent.
                    entry.actors[j].load(entry.actors, in);
                }
                byte moduleCount = in.readByte();
                entry.defs = new ActorDef[moduleCount];
                for (int j = 0; j < moduleCount; j++) {
                    entry.defs[j] = new ActorDef();
                    ActorDef def = entry.defs[j];
                    // Raw offsets are halved with integer division, which truncates toward zero: 7
                    // gives 3 and -7 gives -3.
                    def.offsetX = in.readByte() * 50 / 100;
                    def.offsetY = in.readByte() * 50 / 100;
                    def.startAngle = in.readShort();
                    // The shorts and bytes read here without being stored only advance the stream,
                    // so the record layout stays aligned.
                    in.readShort();
                    def.tilt = in.readByte();
                    in.readShort();
                    def.yOffset = in.readByte();
                    def.baseTime = in.readShort();
                    def.jitter = in.readShort();
                    def.delay = in.readShort();
                    def.duration = in.readShort();
                    def.enabled = in.readBoolean();
                    def.parentIndex = in.readByte();
                    def.mode = in.readByte();
                    def.kind = in.readByte();
                    def.color = in.readInt();
                    def.soundId = in.readByte();
                    // Slot numbers are stored 1-based, so a stored 0 becomes -1.
                    def.slot = (byte) (in.readByte() - 1);
                    // Module offsets are stored relative to their parent part.
                    if (def.parentIndex >= 0) {
                        byte pOffX = entry.actors[def.parentIndex].x;
                        byte pOffY = entry.actors[def.parentIndex].y;
                        // The difference is taken in pixels before conversion. A module at 10 on a
                        // part at 4 ends up at pixelsToFixed(6).
                        def.offsetX = MathUtil.pixelsToFixed(def.offsetX - pOffX);
                        def.offsetY = MathUtil.pixelsToFixed(def.offsetY - pOffY);
                    } else {
                        def.offsetX = MathUtil.pixelsToFixed(def.offsetX);
                        def.offsetY = MathUtil.pixelsToFixed(def.offsetY);
                    }
                }
                byte maskCount = in.readByte();
                // Only templates that have at least one mask rectangle count as flying.
                entry.flying = maskCount > 0;
                for (int j = 0; j < maskCount; j++) {
                    // Mask values become thousandths and are halved: a byte of 10 gives 5000.
                    // Widths and heights are halved once more to half-extents: a width of 20 gives
                    // 5000, so the centre sits at 10000.
                    int fx = in.readByte() * 1000 * 50 / 100;
                    int fy = in.readByte() * 1000 * 50 / 100;
                    int fw = in.readShort() * 1000 * 50 / 100 / 2;
                    int fh = in.readShort() * 1000 * 50 / 100 / 2;
                    int centerX = fx + fw;
                    int centerY = fy + fh;
                    Rect area = new Rect(centerX, centerY, fw, fh);
                    byte idx = in.readByte();
                    // addRect gets the area in template coordinates. The same Rect is then shifted
                    // by the part position, so the order of these lines matters.
                    entry.actors[idx].addRect(area);
                    area.x -= entry.actors[idx].x * 1000;
                    area.y -= entry.actors[idx].y * 1000;
                    // This is the far corner in whole units. The collision radius is the largest
                    // corner distance over all masks: a corner at (15, 20) gives sqrt(625) = 25.
                    int maxX = (centerX + fw) / 1000;
                    int maxY = (centerY + fh) / 1000;
                    entry.collisionRadius = Math.max(entry.collisionRadius,
                            MathUtil.sqrt(maxX * maxX + maxY * maxY));
                }
                // The radius is enlarged by 15 percent with truncation: 25 becomes 28.
                entry.collisionRadius = entry.collisionRadius
                        * 115 / 100;
                byte slotCount = in.readByte();
                // Each slot row has six ints. Columns 0 and 1 hold the offset in fixed units and 4
                // holds the element. Column 5 is left at 0 here.
                entry.slots = new int[slotCount][6];
                for (int j = 0; j < slotCount; j++) {
                    entry.slots[j][0] = MathUtil.pixelsToFixed(in.readByte())
                            * 50 / 100;
                    entry.slots[j][1] = MathUtil.pixelsToFixed(in.readByte())
                            * 50 / 100;
                    entry.slots[j][2] = in.readShort();
                    entry.slots[j][3] = in.readByte();
                    entry.slots[j][4] = in.readByte();
                }
            }
        }
    }
    
    /**
     * Builds all per-instance state from the template. Modules are made before parts, and the
     * timer and segment arrays are sized by the slot count. Damage slots get Integer.MAX_VALUE as
     * their "switched off" marker, and applyDamage looks for exactly that value.
     */
    protected void init(int typeIdx) {
        super.init(typeIdx);
        this.template = templates[typeIdx];
        this.alive = true;
        this.spawnEventId = -1;
        this.visible = true;
        this.moduleMask = Short.MAX_VALUE;
        this.cooldown = 0;
        this.modules = new Joint[this.template.defs.length];
        for (int i = 0; i < this.modules.length; i++) {
            this.modules[i] = new Joint(this, this.template.defs[i]);
        }
        buildParts();
        this.emitterTimers = new int[this.template.slots.length];
        this.segments = new Pickup[this.template.slots.length];
        for (int i = 0; i < this.emitterTimers.length; i++) {
            if (this.template.slots[i][4] == SLOT_ELEMENT_ALT2 || this.template.slots[i][4] == SLOT_ELEMENT_ALT1) {
                this.emitterTimers[i] = Integer.MAX_VALUE;
            }
        }
        // Flags the sprites and tiles this type needs, so every new unit makes sure its graphics
        // are requested.
        requestSprites(typeIdx);
    }

    /**
     * Replaces every part with a fresh Actor made from its template, so any health, tint or child
     * links from before are dropped. The second pass is quadratic in the part count and leaves
     * children null on leaf parts.
     */
    protected void buildParts() {
        this.parts = new Actor[this.template.actors.length];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new Actor(this, this.template.actors[i]);
        }
        // Link every part to the parts that name it as parent.
        for (int i = 0; i < this.parts.length; i++) {
            Actor parent = this.parts[i];
            for (int j = 0; j < this.parts.length; j++) {
                if (this.parts[j].template.parentIndex == i) {
                    if (parent.children == null) {
                        parent.children = new Vector<Actor>();
                    }
                    parent.children.addElement(this.parts[j]);
                }
            }
        }
    }

    /**
     * Places a new unit on the centre of a tile facing 180 and adds it to the game's sprites. It
     * does not set the saved reset position and does not attach a spawn event.
     */
    public static Bullet create(int typeIdx, int spawnX, int spawnY, int facingAngle, boolean flipped) {
        Bullet entity = new Bullet();
        entity.init(typeIdx);
        entity.posX = MathUtil.tilesToFixed(spawnX) + 512;
        entity.posY = MathUtil.tilesToFixed(spawnY) + 512;
        // Heading and angle both start at 180, the value activateIfReady treats as facing
        // straight.
        entity.heading = 180;
        entity.angle = 180;
        // Subclass hook. It runs after the position and heading are set but before the screen
        // position is computed.
        entity.initExtra();
        entity.updateScreenPos();
        GameController.addSprite(entity);
        return entity;
    }

    /**
     * Places the unit on the centre of a tile, as create does.
     */
    public final void moveToSlot(int column, int row) {
        this.posX = MathUtil.tilesToFixed(column) + 512;
        this.posY = MathUtil.tilesToFixed(row) + 512;
    }

    /**
     * The spawn event is posted each time the unit is activated, not when it is created.
     */
    public void activate() {
        super.activate();
        onSpawn();
    }

    /**
     * Restores the state stored by loadUnits and rebuilds parts at full template health. Modules,
     * cooldown, team and spin are left as they are.
     */
    public void reset() {
        buildParts();
        this.visible = true;
        this.alive = true;
        this.posX = this.savedX;
        this.posY = this.savedY;
        this.heading = this.savedHeading;
        this.angle = this.savedHeading;
    }

    /**
     * Reads a byte count followed by one fixed-size record per unit. Each unit is added both to
     * the sprite list and to persistentUnits, and its spawn position and heading are stored for
     * reset.
     */
    public static void loadUnits(DataInputStream in, Vector<Bullet> persistentUnits) throws IOException {
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            byte typeIdx = in.readByte();
            byte spawnX = in.readByte();
            byte spawnY = in.readByte();
            short heading = in.readShort();
            // Pixel offsets are halved like template offsets and then added to the tile centre.
            int offsetX = in.readByte() * 50 / 100;
            int offsetY = in.readByte() * 50 / 100;
            // Three record bytes are skipped to keep the stream aligned.
            in.readByte();
            in.readByte();
            in.readByte();
            boolean visible = in.readByte() == 1;
            // The element becomes spawnEventId, which onSpawn posts when the unit activates. init
            // leaves -1, which posts nothing.
            byte element = in.readByte();

            Bullet entity = new Bullet();
            entity.init(typeIdx);
            entity.posX = MathUtil.tilesToFixed(spawnX) + MathUtil.pixelsToFixed(offsetX) + 512;
            entity.posY = MathUtil.tilesToFixed(spawnY) + MathUtil.pixelsToFixed(offsetY) + 512;
            entity.heading = heading;
            entity.angle = heading;
            entity.spawnEventId = element;
            entity.visible = visible;
            entity.initExtra();
            // The saved values are taken after initExtra, so any change it makes to the position
            // or heading becomes part of the reset state.
            entity.savedX = entity.posX;
            entity.savedY = entity.posY;
            entity.savedHeading = entity.heading;
            entity.updateScreenPos();
            GameController.addSprite(entity);
            persistentUnits.addElement(entity);
        }
    }

    protected void initExtra() {
    }

    /**
     * Requests sprites for the types the current stage uses, from the last template down to index
     * 0. Type 0 is always requested. The types in the cases below are requested only on their own
     * stage. Every other type is requested only on stages other than 2, 5, 8, 11 and 14, so stage
     * 8 requests only types 0, 15 and 21.
     */
    public static void requestStageSprites() {
        int stage = GameController.owner.level;

        for (int i = templates.length - 1; 0 <= i; i--) {
            switch (i) {
            case 0:
                requestSprites(i);
                break;
            case 15:
            case 21:
                if (stage == 8) {
                    requestSprites(i);
                }
                break;
            case 17:
            case 24:
            case 25:
                if (stage == 14) {
                    requestSprites(i);
                }
                break;
            case 19:
                if (stage == 2) {
                    requestSprites(i);
                }
                break;
            case 20:
                if (stage == 5) {
                    requestSprites(i);
                }
                break;
            case 22:
            case 23:
                if (stage == 11) {
                    requestSprites(i);
                }
                break;
            default:
                switch (stage) {
                case 2:
                case 5:
                case 8:
                case 11:
                case 14:
                    break;
                default:
                    requestSprites(i);
                    break;
                }
                break;
            }
        }
    }

    private static void requestSprites(int typeIdx) {
        BulletTemplate entry = templates[typeIdx];
        // Sprite field 12 gives the tile count. Tiles from spriteId up to spriteId + count -
        // 1 are flagged.
        int animTiles = SpriteCache.getSpriteField(entry.spriteId, 12);
        for (int i = 0; i < animTiles; i++) {
            SpriteCache.setSpriteFlags(entry.spriteId + i, 255);
        }
        for (int i = 0; i < entry.actors.length; i++) {
            // Both animation ids of each part are applied, so either one can be shown without
            // another request.
            Animation.applyTiles(entry.actors[i].animId, 0);
            Animation.applyTiles(entry.actors[i].altAnimId, 0);
            SpriteCache.setSpriteFlags(entry.actors[i].hitEffect, 1);
        }
    }
    
    /**
     * A team of -1 picks a random team. The tint goes to every part before the field is stored.
     */
    public final void setTeam(byte team) {
        if (team == -1) {
            team = (byte) MathUtil.randomRange(1, 4);
        }
        int i = this.parts.length;
        while (0 <= --i) {
            this.parts[i].setTint(team);
        }
        this.team = team;
    }

    /**
     * Structures, meaning unit types 19, 20, 21, 22 and 24, ignore bullet damage in onInteract,
     * vibrate when destroyed, and types 21 and 24 take other units with them in die.
     */
    public final boolean isStructure() {
        switch (this.unitType) {
        case 19:
        case 20:
        case 21:
        case 22:
        case 24:
            return true;
        default:
            return false;
        }
    }

    public final void onSpawn() {
        if (this.spawnEventId >= 0) {
            EventBus.post(this.spawnEventId, -1, null, false);
        }
    }

    /**
     * A lighter update than onUpdate. It does not check visibility, count down the cooldown,
     * record lastX and lastY, or kill the unit when it leaves the view. Effects are spawned even
     * when the unit is dead or disabled.
     */
    public void onTick() {
        if (!this.disabled && this.alive) {
            if (this.speed != this.targetSpeed) {
                adjustSpeed();
            }
            int i = 0;
            while (i < this.parts.length) {
                this.parts[i].update();
                i++;
            }
            updateModules();
            if (isNotPlayer()) {
                activateIfReady();
            }
            stepMovement();
            if (this.template.spin != 0) {
                // The old whole-degree spin is removed before the accumulator changes and the new
                // one is added after, so the base heading is kept. With spin 3 the accumulator
                // grows by 60 per tick, so the heading turns one degree about every 17 ticks.
                this.heading -= this.spinAccum / 1000;
                this.spinAccum += (this.template.spin * 30 * 10) / 15;
                this.spinAccum %= 360000;
                this.heading += this.spinAccum / 1000;
            }
        }
        spawnEffects(this.template.slots);
    }

    /**
     * Main per-frame update. The view test before and after the move lets a unit that was on
     * screen die as soon as it leaves, without credit to the player.
     */
    public void onUpdate() { 
        if (!(this.disabled || !this.alive || !this.visible)) {
            boolean wasOnScreen = isInView(this.template.spriteId);
            int startX = getX();
            int startY = getY();
            if (this.speed != this.targetSpeed) {
                adjustSpeed();
            }
            if (this.cooldown != 0) {
                this.cooldown -= 30;
                if (this.cooldown < 0) {
                    this.cooldown = 0;
                }
            }
            int i = 0;
            while (i < this.parts.length) {
                this.parts[i].update();i++;
            }
            updateModules();
            if (isNotPlayer()) {
                activateIfReady();
            }
            stepMovement();
            // lastX and lastY change only when the position changed, so they keep the last real
            // step even after the unit stops.
            if (!(startX == getX() && startY == getY())) {
                this.lastX = startX;
                this.lastY = startY;
            }
            if (this.template.spin != 0) {
                this.heading -= this.spinAccum / 1000;
                this.spinAccum += (this.template.spin * 30 * 10) / 15;
                this.spinAccum %= 360000;
                this.heading += this.spinAccum / 1000;
            }
            boolean isOnScreen = isInView(this.template.spriteId);
            // The death on leaving the view is skipped while the unit's owner has dodgeEnabled
            // set.
            if ((this.owner == null || !this.owner.dodgeEnabled) && wasOnScreen && !isOnScreen) {
                die(false);
            }
        }
        spawnEffects(this.template.slots);
    }

    protected final void paintModules(Graphics g) {
        for (int i = 0; i < this.modules.length; i++) {
            this.modules[i].draw(g);
        }
    }
    
    /**
     * Starts each module whose mask bit is set and which canActivate accepts without forcing, so
     * running, disabled or hidden-parent modules are skipped.
     */
    public final void activateModules() {
        for (int i = 0; i < this.modules.length; i++) {
            if ((1 << i & this.moduleMask) != 0 && canActivate(i, false)) {
                this.modules[i].start();
            }
        }
    }
    
    public void paint(Graphics g) {
        // Blink while the cooldown is running.
        if (this.cooldown != 0 && (System.currentTimeMillis() / 100 & 1) == 0) {
            return;
        }
        updateScreenPos();
        short tileIndex = this.template.spriteId;
        // The draw order puts base parts under the modules, then the plain sprite, and top parts
        // last. The plain sprite is drawn only when the unit has no parts, with its frame chosen
        // from the heading.
        if (isOnScreen(tileIndex)) {
            paintParts(g, true);
            paintModules(g);
            if (this.parts.length == 0) {
                int direction = MathUtil.frameFor(this.heading, tileIndex);
                SpriteCache.drawSpriteRegion(g, this.screenX, this.screenY, tileIndex, 0,
                        SpriteCache.packFrame(0, direction));
            }
            paintParts(g, false);
            GameController.tickCount++;
        }
    }

    /**
     * Each part is drawn at the unit heading plus the baseAngle of the first module whose
     * parentIndex names that part. The inner loop breaks at that match, so later modules on the
     * same part do not add to the angle.
     */
    private void paintParts(Graphics g, boolean isBase) {
        int i = 0;
        int j;
        int nodeAngle;
        while (i < this.parts.length) {
            nodeAngle = this.heading;
            j = 0;
            while (j < this.modules.length) {
                if (this.template.defs[j].parentIndex == i) {
                    nodeAngle += this.modules[j].baseAngle;
                    break;
                }
                j++;
            }
            this.parts[i].paint(g, nodeAngle, isBase);
            i++;
        }
    }
    
    /**
     * A positive cooldown makes the unit immune to damaging hits. Zero-damage contacts still go
     * through to the parent check.
     */
    public final boolean canBeHitBy(Actor2 other) {
        // While cooldown is positive, hits from sources with positive damage are refused.
        if (this.cooldown > 0 && other.getDamage() > 0) {
            return false;
        }
        return super.canBeHitBy(other);
    }

    public void onInteract(int partIdx, Actor2 other) {
        if (other instanceof Bullet) {
            Bullet otherUnit = (Bullet) other; 
            // This merge applies only to a kind 5 part hit by a unit whose typeId equals this
            // unitType. All of the other unit's part health goes into this part, an untinted
            // part takes this team, and the other unit dies with no player credit.
            if (otherUnit.template.typeId == this.unitType) {
                if (this.parts[partIdx].template.type == 5) {
                    int i = otherUnit.parts.length;
                    while (0 <= --i) {
                        this.parts[partIdx].addHealth(otherUnit.parts[i].health);
                    }
                    if (this.team == 0) {
                        setTeam(otherUnit.team);
                    }
                    if (this.parts[partIdx].tint == 0) {
                        this.parts[partIdx].setTint(this.team);
                    }
                    this.parts[partIdx].setState((byte) 8, 1000, 0);
                    otherUnit.die(false);
                    return;
                }
            }
            
            // Contact between bullets of equal side is ignored. getSide() here is 0 on both plain
            // Bullet instances. Structures take no damage from bullets.
            if (getSide() == otherUnit.getSide()) {
                return;
            }
            if (isStructure()) {
                return;
            }
            
        }
        // A Pickup on the same side does nothing. Any other contact deals the source's getDamage
        // through applyDamage with the source as attacker.
        if ((other instanceof Pickup) && other.getSide() == getSide()) {
            return;
        }
        applyDamage(partIdx, other.getDamage(), other);
    }

    /**
     * Damage with no attacker. It gives no player credit and switches on damage slots in table
     * order instead of by distance.
     */
    public void takeDamage(int partIdx, int amount) {
        applyDamage(partIdx, amount, null);
    }

    /**
     * Sums template and current health over all parts, then lowers one part. The totals before and
     * after the hit decide whether the unit dies, how many damage slots switch on, and whether the
     * player gets credit.
     */
    private void applyDamage(int partIdx, int amount, Actor2 attacker) {
        // Credit goes to the player if the attacker is the player unit or an object whose parent
        // is the player unit.
        boolean byPlayer = attacker != null && (attacker == GameController.owner || attacker.getParentObject() == GameController.owner);
        int totalWeight = 0;
        int totalHP = 0;
        int i = 0;
        while (i < this.parts.length) {
            Actor part = this.parts[i];
            totalWeight += part.template.health;
            totalHP += part.health;
            i++;
        }
        // Kind 5 parts never lose health. They only gain it through the merge in onInteract.
        if (this.parts[partIdx].template.type == 5) {
            return;
        }
        // A Pickup whose nonzero element matches the part's tint deals double damage: 7 becomes
        // 14.
        if ((attacker instanceof Pickup) && ((Pickup) attacker).getElement() == this.parts[partIdx].tint && ((Pickup) attacker).getElement() != 0) {
            amount <<= 1;
        }
        // The amount is clamped to the part's remaining health, so remainingHP is never lowered
        // past what the part held.
        if (amount > this.parts[partIdx].health) {
            amount = this.parts[partIdx].health;
        }
        boolean isDestroyed = this.parts[partIdx].hit(amount);
        int remainingHP = totalHP - amount;
        int oldPct = (totalHP * 100) / totalWeight;
        int newPct = (remainingHP * 100) / totalWeight;
        if (isDestroyed && this.parts.length > 1) {
            // The broken-off part gets the unit's last movement step as its motion.
            Pickup.spawnFromUnit(this.parts[partIdx], getX() - this.lastX, getY() - this.lastY);
            switch (MathUtil.random(2)) {
            case 0:
                HG.playSound(23);
                break;
            case 1:
                HG.playSound(24);
                break;
            }
            // The extra drop chance in percent is GameController.level.dropChance, and it applies
            // only if the unit survives.
            if (remainingHP > 0 && MathUtil.random(100) < GameController.level.dropChance) {
                Pickup.spawnDrop(getX() - MathUtil.pixelsToFixed(this.parts[partIdx].posX), getY() - MathUtil.pixelsToFixed(this.parts[partIdx].posY), this);
            }
        }
        if (isStructure() && (isDestroyed || remainingHP <= 0) && HG.isMusicOn(2)) {
            Display.getDisplay(HG.instance).vibrate(500);
        }
        // Goes on to die only when the unit had health before the hit and has none left. A unit
        // already at 0 returns at once, so die does not run twice.
        if (totalHP <= 0 || remainingHP > 0) {
            if (totalHP > 0) {
                int damageSlotCount = 0;
                int j = 0;
                while (j < this.template.slots.length) {
                    if (this.template.slots[j][4] == SLOT_ELEMENT_ALT2 || this.template.slots[j][4] == SLOT_ELEMENT_ALT1) {
                        damageSlotCount++;
                    }
                    j++;
                }
                if (damageSlotCount > 0) {
                    if (newPct > 75) {
                        return;
                    }
                    // limit works out to 75 for any nonzero totalWeight. The slot count to switch
                    // on comes from how far health is below that point. With 2 damage slots,
                    // chargePerSlot is 50. Going from 80 to 40 percent gives 0 slots before and
                    // (100 - 30) / 50 = 1 after, so one slot switches on. At 0 percent both slots
                    // are on.
                    int limit = (totalWeight * 75) / totalWeight;
                    int chargePerSlot = 100 / damageSlotCount;
                    int oldSlotsOn = (100 - ((oldPct * limit) / 100)) / chargePerSlot;
                    int newSlotsOn = (100 - ((newPct * limit) / 100)) / chargePerSlot;
                    int slotsToSwitch = newSlotsOn - oldSlotsOn;
                    int centerX = 0;
                    int centerY = 0;
                    int attackerX = 0;
                    int attackerY = 0;
                    if (attacker != null) {
                        attackerX = attacker.getX();
                        attackerY = attacker.getY();
                        centerX = getX();
                        centerY = getY();
                    }
                    // Switch on damage slots, nearest to the attacker first.
                    while (slotsToSwitch > 0) {
                        int bestDist = Integer.MAX_VALUE;
                        int found = 0;
                        int bestIdx = -1;
                        int slotIdx = 0;
                        while (slotIdx < this.template.slots.length) {
                            if ((this.template.slots[slotIdx][4] == SLOT_ELEMENT_ALT2 || this.template.slots[slotIdx][4] == SLOT_ELEMENT_ALT1) && this.emitterTimers[slotIdx] == Integer.MAX_VALUE) {
                                if (attacker != null) {
                                    // The slot offset is rotated by the heading and compared with
                                    // the attacker by Manhattan distance, so the slot facing the
                                    // hit side opens first.
                                    int[] rotated = MathUtil.rotate(this.template.slots[slotIdx][0], this.template.slots[slotIdx][1], this.heading);
                                    int dist = Math.abs(attackerX - (centerX + rotated[0])) + Math.abs(attackerY - (centerY + rotated[1]));
                                    if (dist < bestDist) {
                                        bestDist = dist;
                                        bestIdx = slotIdx;
                                    }
                                } else {
                                    this.emitterTimers[slotIdx] = 0;
                                    slotsToSwitch--;
                                    if (slotsToSwitch == 0) {
                                        break;
                                    }
                                }
                            }
                            slotIdx++;
                        }
                        if (attacker != null) {
                            if (bestIdx >= 0) {
                                this.emitterTimers[bestIdx] = 0;
                            }
                            // The count drops even when no free slot was found, so the loop always
                            // ends.
                            slotsToSwitch--;
                        } else {
                            // Without an attacker one pass has switched on every free slot.
                            break;
                        }
                    }
                }
            }
            return;
        }
        die(byPlayer);
        // Killing a tinted unit with a Pickup of the same element posts level event 4.
        if (this.team != 0 && (attacker instanceof Pickup) && ((Pickup) attacker).getElement() == this.team) {
            GameController.level.onEvent(4, 1, 0);
        }
    }

    /**
     * Moves by the current speed through the parent's moveBy.
     */
    protected final void stepMovement() { 
        // When moveBy returns true, movement and speed are reset and event 104 is posted.
        if (super.moveBy(this.speed)) {
            this.moveMode = 0;
            this.follow = null;
            this.targetSpeed = 0;
            this.speed = 0;
            EventBus.post(104, this);
        }
    }

    /**
     * The value argument is not read. The module starts whenever canActivate passes in forced
     * mode, which skips the idle and enabled checks.
     */
    public final void setFlag(int moduleIdx, boolean value) {
        if (canActivate(moduleIdx, true)) {
            this.modules[moduleIdx].start();
        }
    }

    /**
     * Marks the unit dead and hidden, gives rewards only when the player killed it, then unlinks
     * it from the level. Dead units keep running spawnEffects from onUpdate and onTick.
     */
    public void die(boolean byPlayer) {
        // The target speed goes to 0 before the unit is hidden.
        setSpeed(0);
        this.alive = false;
        this.visible = false;
        this.active = false;
        if (byPlayer) {
            Pickup.spawn(this);
            Pickup p;
            switch (this.unitType) {
            case 7:
            case 8:
            case 9:
                break;
            case 19:
                // Unit types 19, 20 and 21 drop pickups 25, 26 and 27. Each is sent to whichever
                // is higher on screen: two tiles above the player or the vertical middle of the
                // camera view.
                p = Pickup.create(getX(), getY(), GameController.owner.getHeight() - 1, 25, 0, 0);
                p.setDelay(15);
                p.moveTo(p.getX(), Math.min(GameController.owner.getY() - MathUtil.tilesToFixed(2), GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight / 2)));
                break;
            case 20:
                p = Pickup.create(getX(), getY(), GameController.owner.getHeight() - 1, 26, 0, 0);
                p.setDelay(15);
                p.moveTo(p.getX(), Math.min(GameController.owner.getY() - MathUtil.tilesToFixed(2), GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight / 2)));
                break;
            case 21:
                p = Pickup.create(getX(), getY(), GameController.owner.getHeight() - 1, 27, 0, 0);
                p.setDelay(15);
                p.moveTo(p.getX(), Math.min(GameController.owner.getY() - MathUtil.tilesToFixed(2), GameController.getCameraY() + MathUtil.pixelsToFixed(SpriteCache.screenHeight / 2)));
                break;
            default:
                if (MathUtil.random(100) < GameController.level.dropChance) {
                    Pickup.spawnDrop(getX(), getY(), this);
                }
                break;
            }
            switch (this.unitType) {
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
            case 25:
                break;
            // Type 16 posts event 6 and then falls through to the default events.
            case 16:
                GameController.level.onEvent(6, 1, 0);
            default:
                if (this.team != 0) {
                    GameController.level.onEvent(1, 1, this.team);
                }
                GameController.level.onEvent(0, 1, 0);
                GameController.level.onEvent(2, 1, 0);
                break;
            }
            // The template's points are added to the player's score on player kills only.
            GameController.owner.score += this.template.points;
        }
        // Type 21 kills every other pending unit except the player. The walk runs from the end, so
        // each victim removing itself from waveUnits does not shift the entries still to
        // visit.
        if (this.unitType == 21) {
            int i = GameController.level.waveUnits.size();
            while (0 <= --i) {
                Bullet unit = (Bullet) GameController.level.waveUnits.elementAt(i);
                if (unit != this && unit != GameController.owner) {
                    unit.die(byPlayer);
                }
            }
        } else if (this.unitType == 24) {
            // Type 24 relies on its owner being set and kills every other member of that owner.
            int i = this.owner.members.size();
            while (0 <= --i) {
                Bullet unit = (Bullet) this.owner.members.elementAt(i);
                if (unit != this) {
                    unit.die(byPlayer);
                }
            }
        }
        Bullet self = this;
        // create may return null. Only a non-null result is attached to this unit.
        EventBus bus = EventBus.create(1, self, self.unitType, 0, 0, 0, false);
        if (bus != null) {
            bus.attach(self);
        }
        Level currentLevel = GameController.level;
        currentLevel.waveUnits.removeElement(this);
        // Formations are walked backwards, and an empty formation is replaced by null rather than
        // removed, so the indices of the other sequences stay the same.
        for (int i = currentLevel.sequences.size() - 1; 0 <= i; i--) {
            FormationController formation = (FormationController) currentLevel.sequences.elementAt(i);
            if (formation != null) {
                formation.removeMember(this);
                if (formation.members.isEmpty()) {
                    currentLevel.sequences.setElementAt(null, i);
                }
            }
        }
    }

    public final void setSpeed(int speed) {
        // The given speed is scaled by 200 before toSpeed converts it into the target that
        // adjustSpeed moves toward.
        this.targetSpeed = toSpeed(speed * 200);
    }
    
    public final BulletTemplate getTemplate() {
        return this.template;
    }
    
    public final ActorTemplate[] getParts() {
        return this.template.actors;
    }

    public int getSide() {
        return 0;
    }
    
    public final int getPartX(int partIndex) {
        return this.parts[partIndex].posX;
    }
    
    public final int getPartY(int partIndex) {
        return this.parts[partIndex].posY;
    }
    
    public final int getSpriteId() {
        return this.template.spriteId;
    }
    
    public final int getCollisionRadius() {
        return this.template.collisionRadius;
    }
    
    /**
     * A unit with an owner is placed at its own position plus the owner's offset. getY below does
     * the same for the vertical axis.
     */
    public final int getX() {
        if (this.owner != null) {
            return super.getX() + this.owner.offsetX;
        }
        return super.getX();
    }
    
    public final int getY() {
        if (this.owner != null) {
            return super.getY() + this.owner.offsetY;
        }
        return super.getY();
    }
    
    /**
     * Property 6 is the percentage of total part health left: parts at 30 of 40 give 75. Property
     * 7 shares the cooldown with setProperty. Properties 9 and 10 always return 2 and 0.
     */
    public final int getProperty(int property) {
        switch (property) {
        case 6:
            int total = 0;
            int current = 0;
            int i = 0;
            while (i < this.parts.length) {
                total += this.parts[i].template.health;
                current += this.parts[i].health;
                i++;
            }
            return (current * 100) / total;
        case 7:
            return this.cooldown;
        case 9:
            return 2;
        case 10:
            return 0;
        default:
            return super.getProperty(property);
        }
    }
    
    public final boolean isFlying() {
        return this.template.flying;
    }
    
    public final int getDamage() {
        return this.template.damage;
    }
    
    public final int getUnitType() {
        return this.unitType;
    }

    public final void setProperty(int property, int value) {
        switch (property) {
        case 7:
            this.cooldown = value;
            return;
        default:
            super.setProperty(property, value);
            return;
        }
    }

    /**
     * Out-of-range indices and modules tied to an invisible part are always refused. Only the
     * unforced check also requires the module to be idle, meaning its timer is not positive and
     * its state is 0, and its definition to be enabled.
     */
    private boolean canActivate(int moduleIndex, boolean systemForceScan) {
        if (moduleIndex < 0 || moduleIndex >= this.template.defs.length) {
            return false;
        }
        ActorDef definition = this.template.defs[moduleIndex];
        if (definition.parentIndex >= 0 && !this.parts[definition.parentIndex].isVisible()) {
            return false;
        }
        if (!systemForceScan) {
            if (this.modules[moduleIndex].timer > 0 || this.modules[moduleIndex].state != 0) {
                return false;
            }
            if (!this.modules[moduleIndex].def.enabled) {
                return false;
            }
        }
        return true;
    }
}
