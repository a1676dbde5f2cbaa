/*
 * Loads a shared table of templates from a stream and spawns short-lived sprites from it: debris
 * and shots when a bullet dies, wreckage from a unit's parts, and item drops chosen from what the
 * player's ship lacks. init copies a template's speed, lifetime and mode into an instance.
 * onUpdate then counts the lifetime down by 30 per tick, steps the sprite frame, moves and runs
 * emitters. It ends when the lifetime runs out, the sprite leaves view or an enemy touches it;
 * explode then spawns follow-up pickups or bullets by mode and clears active. load must run before
 * any typed init, since that indexes templates directly.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Actor2 {
    /**
     * Set by init when a negative lifetime is -2 or when the sprite has several frames, so the
     * animation wraps instead of holding its last frame.
     */
    private boolean looping;
    private TileTemplate template;
    /**
     * Chooses what explode spawns: 2, 3, 4, 5 and 6 each have a branch, and -1 or any other value
     * spawns nothing.
     */
    private int mode;
    /**
     * Shared by every instance and filled once by load; null until then.
     */
    private static TileTemplate[] templates = null;
    private int lifeTime;
    private int frame;
    private int frameTimer;
    private Actor2 owner;
    /**
     * Palette index used for drawing when non-zero, and passed on to children and bullets as their
     * team.
     */
    private byte element;
    private int delay;
    /**
     * Bit 4 keeps a non-looping animation from ending the lifetime once it reaches its last frame.
     */
    private int flags;

    /**
     * The leading short is read and dropped on every call, but the table itself is read only while
     * templates is null, so later calls consume just that short.
     */
    public static void load(DataInputStream dis) throws IOException {
        dis.readShort();
        if (templates == null) {
            short n = dis.readShort();
            templates = new TileTemplate[n];
            for (int i = 0; i < n; i++) {
                templates[i] = new TileTemplate();
                templates[i].spriteId = dis.readShort();
                templates[i].palette = dis.readByte();
                templates[i].damage = dis.readShort();
                templates[i].lifeTime = dis.readShort();
                templates[i].frameDelay = dis.readShort();
                templates[i].speed = dis.readShort();
                templates[i].mode = dis.readByte();
                byte boxCount = dis.readByte();
                // Templates with at least one collision box count as airborne.
                templates[i].airborne = boxCount > 0;
                if (boxCount > 0) {
                    TileTemplate p = templates[i];
                    p.shapes = new ActorTemplate[1];
                    p.shapes[0] = new ActorTemplate();
                    // All boxes go into one ActorTemplate; bytes scale by 500 and sizes by 250,
                    // and x then y are moved to the centre for the Rect, then to the far corner
                    // for the radius. For example, bytes 4 and 0 with sizes 8 and 0 give x 2000, w
                    // 2000 and centre 4000. The corner is 6000, so the radius is at least
                    // sqrt(6*6+0) = 6 pixels.
                    for (int j = 0; j < boxCount; j++) {
                        // collision boxes in fixed point, scaled to half size
                        int x = (dis.readByte() * 1000) * 50 / 100;
                        int y = (dis.readByte() * 1000) * 50 / 100;
                        int w = ((dis.readShort() * 1000) * 50 / 100) >> 1;
                        int h = ((dis.readShort() * 1000) * 50 / 100) >> 1;
                        x += w;
                        y += h;
                        p.shapes[0].addRect(new Rect(x, y, w, h));
                        x += w;
                        y += h;
                        p.collisionRadius = Math.max(p.collisionRadius, MathUtil.sqrt((x = x / 1000) * x + (y = y / 1000) * y));
                    }
                }
                // Each emitter row has six slots; the stream fills slots 0 to 4, with offsets at
                // half scale, and slot 5 stays 0.
                templates[i].emitters = new int[dis.readByte()][6];
                for (int j = 0; j < templates[i].emitters.length; j++) {
                    templates[i].emitters[j][0] = MathUtil.pixelsToFixed(dis.readByte()) * 50 / 100;
                    templates[i].emitters[j][1] = MathUtil.pixelsToFixed(dis.readByte()) * 50 / 100;
                    templates[i].emitters[j][2] = dis.readShort();
                    templates[i].emitters[j][3] = dis.readByte();
                    templates[i].emitters[j][4] = dis.readByte();
                }
            }
        }
    }

    public static TileTemplate getTemplate(int n) {
        return templates[n];
    }

    /**
     * The reserved argument is ignored, and the pickup has no owner, so getSide falls back to 1.
     */
    public static Pickup create(int x, int y, int z, int type, int angle, int reserved) {
        return Pickup.create(x, y, z, type, angle, 0, null);
    }

    public static Pickup create(int x, int y, int z, int type, int angle, int reserved, Actor2 owner) {
        Pickup s = new Pickup();
        s.init(x, y, z, type, angle, owner);
        GameController.addSprite(s);
        return s;
    }

    /**
     * Picks a hit sound from the bullet's unit type, then spawns debris. Types 7 and 8 give
     * template 6, type 9 gives template 5, and both use element 5. Others give template 5 with the
     * bullet's team, or with two or more parts, template 7 or 8 plus wreckage from each visible
     * part.
     */
    public static void spawn(Bullet bullet) {
        switch (bullet.getUnitType()) {
            case 7:
            case 8: {
                HG.playSound(22);
                break;
            }
            case 9: {
                HG.playSound(22);
                break;
            }
            // Type 24 only differs here: in the spawning switch below it takes the default branch.
            case 24: {
                if (HG.findSlot(25) != -1) {
                    HG.playSound(25);
                    break;
                }
                HG.playSound(23);
                break;
            }
            default: {
                // Sound 24 is chosen at random only when HG reports a slot for it; otherwise sound
                // 23 plays.
                if (HG.findSlot(24) != -1) {
                    switch (MathUtil.random(2)) {
                        case 0: {
                            HG.playSound(23);
                            break;
                        }
                        case 1: {
                            HG.playSound(24);
                        }
                    }
                    break;
                }
                HG.playSound(23);
            }
        }
        Pickup p;
        switch (bullet.getUnitType()) {
            case 7:
            case 8: {
                p = Pickup.create(bullet.getX(), bullet.getY(), bullet.getHeight(), 6, 0, 0);
                p.element = 5;
                break;
            }
            case 9: {
                p = Pickup.create(bullet.getX(), bullet.getY(), bullet.getHeight(), 5, 0, 0);
                p.element = 5;
                break;
            }
            default: {
                if (bullet.parts == null || bullet.parts.length < 2) {
                    p = Pickup.create(bullet.getX(), bullet.getY(), bullet.getHeight(), 5, 0, 0);
                    p.element = bullet.team;
                    break;
                }
                // Movement since the last tick, handed to spawnFromUnit so wreckage carries on in
                // the bullet's direction.
                int dx = bullet.getX() - bullet.lastX;
                int dy = bullet.getY() - bullet.lastY;
                switch (MathUtil.random(2)) {
                    case 0: {
                        // Placed one layer below the bullet.
                        p = Pickup.create(bullet.getX(), bullet.getY(), bullet.getHeight() - 1, 7, 0, 0);
                        p.element = bullet.team;
                        break;
                    }
                    case 1: {
                        p = Pickup.create(bullet.getX(), bullet.getY(), bullet.getHeight() - 1, 8, 0, 0);
                        p.element = bullet.team;
                    }
                }
                int m = bullet.parts.length;
                while (--m >= 0) {
                    if (!bullet.parts[m].isVisible()) continue;
                    Pickup.spawnFromUnit(bullet.parts[m], dx, dy);
                }
            }
        }
    }

    /**
     * Returns null at once while GameController.effects holds anything, so a new drop appears only
     * after that list is emptied. Candidates are built for each missing item: template 11 for a
     * module slot still free, 14, 12 and 13 for a mine, turret or bomb not ready. Templates 9 and
     * 10 cover each inactive part of type 3 or 4 with health left. One candidate is chosen at
     * random and the rest are dropped.
     */
    public static Pickup spawnDrop(int x, int y, Actor2 owner) {
        if (!(GameController.effects.size() <= 0)) {
            return null;
        }
        Vector v = new Vector();
        if (GameController.owner.powerLevel < GameController.owner.modules.length) {
            Pickup p;
            (p = new Pickup()).init(0, 0, 0, 11, 180, null);
            v.addElement(p);
        }
        if (!GameController.owner.mineReady) {
            Pickup p;
            (p = new Pickup()).init(0, 0, 0, 14, 180, null);
            v.addElement(p);
        }
        if (!GameController.owner.turretReady) {
            Pickup p;
            (p = new Pickup()).init(0, 0, 0, 12, 180, null);
            v.addElement(p);
        }
        if (!GameController.owner.bombReady) {
            Pickup p;
            (p = new Pickup()).init(0, 0, 0, 13, 180, null);
            v.addElement(p);
        }
        int m = GameController.owner.parts.length;
        while (--m >= 0) {
            // Parts that are active or have no health in their template offer nothing.
            if (GameController.owner.parts[m].active || GameController.owner.parts[m].template.health <= 0) continue;
            switch (GameController.owner.parts[m].template.type) {
                case 3: {
                    Pickup p;
                    (p = new Pickup()).init(0, 0, 0, 9, 180, null);
                    v.addElement(p);
                    break;
                }
                case 4: {
                    Pickup p;
                    (p = new Pickup()).init(0, 0, 0, 10, 180, null);
                    v.addElement(p);
                }
            }
        }
        if (!v.isEmpty()) {
            // Every candidate was built at the origin, so position, height, heading and speed are
            // set only on the chosen one.
            Pickup pickup = (Pickup) v.elementAt(MathUtil.random(v.size()));
            pickup.posX = x;
            pickup.posY = y;
            // Drawn one layer below the player so it stays visible above the scene.
            pickup.height = GameController.owner.getHeight() - 1;
            pickup.setAngle(180);
            // Moves slightly faster than the level scrolls; a scroll speed of 10 gives
            // setDelay(11).
            pickup.setDelay(GameController.level.getScrollSpeed() * 11 / 10);
            pickup.owner = owner;
            GameController.addSprite(pickup);
            // Kept in effects so spawnDrop refuses new drops while it is there.
            GameController.effects.addElement(pickup);
            return pickup;
        }
        return null;
    }

    /**
     * Spawns one wreck of a unit at the unit's position, rotated by its owner's heading. It flies
     * along that offset plus four times the given motion. For example, an offset of (0,0) with
     * motion (2,1) gives the direction (8,4). Its speed is random from 40 to 60 and its lifetime
     * from 200 to 500.
     */
    public static Pickup spawnFromUnit(Actor unit, int offsetX, int offsetY) {
        int factor = 4;
        Actor2 unitOwner = unit.owner;
        int unitX = MathUtil.pixelsToFixed(unit.posX);
        int unitY = MathUtil.pixelsToFixed(unit.posY);
        int[] rotated = MathUtil.rotate(unitX, unitY, unitOwner.heading);
        int dirX = offsetX * factor + rotated[0];
        int dirY = offsetY * factor + rotated[1];
        byte animId = unit.template.animId;
        // A death animation, when the template has one, replaces the normal animation.
        if (unit.template.deathAnimId >= 0) {
            animId = unit.template.deathAnimId;
        }
        Pickup p = new Pickup();
        // Uses the inherited one-argument init, so no entry of the shared table is applied; the
        // template is built below from the animation's tile instead.
        p.init(-1);
        p.setDelay(MathUtil.randomRange(40, 60));
        p.element = unit.tint;
        p.posX = unitOwner.getX() + rotated[0];
        p.posY = unitOwner.getY() + rotated[1];
        p.height = unitOwner.getHeight();
        p.angle = Actor2.calcAngle(dirX, dirY);
        p.heading = unitOwner.heading;
        p.lifeTime = MathUtil.randomRange(200, 500);
        p.animA = Animation.create(animId, unit.tint);
        p.frameTimer = p.animA.getDelay();
        p.template = new TileTemplate(p.animA.getTileId());
        // With a death animation the lifetime becomes the value at dataOffset+2 times half the
        // length of the animation's frame-tile array, so the wreck lasts as long as that
        // animation.
        if (animId == unit.template.deathAnimId && animId != -1) {
            p.lifeTime = Animation.frameData[p.animA.dataOffset + 2] * (Animation.frameTiles[p.animA.index].length >> 1);
            p.template.frameDelay = (short) p.animA.getDelay();
        } else if (SpriteCache.getSpriteWidth(p.template.spriteId) < (SpriteCache
                .getSpriteWidth(60) << 1) / 3
                && SpriteCache.getSpriteHeight(p.template.spriteId) < (SpriteCache
                        .getSpriteHeight(60) << 1) / 3) {
            // Sprites under two thirds of sprite 60 in both width and height become a single
            // template-6 piece when they explode.
            p.mode = 5;
        } else {
            // large sprites break apart into debris emitters spread over the sprite area
            int spriteW = SpriteCache.getSpriteWidth(p.template.spriteId);
            // Example: with sprite 60 at 16 by 16 and this sprite at 32 by 32, count is
            // 32*4*32/16/16 = 16 emitters.
            int spriteH = SpriteCache.getSpriteHeight(p.template.spriteId);
            int tileW = SpriteCache.getSpriteWidth(60);
            int tileH = SpriteCache.getSpriteHeight(60);
            int count = spriteW * 4 * spriteH / tileW / tileH;
            int[][] rows;
            p.template.emitters = (rows = new int[count][6]);
            p.segments = new Pickup[count];
            p.emitterTimers = new int[count];
            int m = rows.length;
            while (--m >= 0) {
                // Rows get a random offset within half the sprite at half scale, kind 5 one time
                // in four and 6 otherwise, and slot 2 at Integer.MAX_VALUE. Their timers are
                // spread evenly over the lifetime, so the debris appears in stages.
                rows[m][4] = 1;
                rows[m][0] = MathUtil.pixelsToFixed(MathUtil.randomRange(-spriteW / 2, spriteW / 2)) * 50
                        / 100;
                rows[m][1] = MathUtil.pixelsToFixed(MathUtil.randomRange(-spriteH / 2, spriteH / 2)) * 50
                        / 100;
                rows[m][3] = MathUtil.random(4) == 0 ? 5 : 6;
                rows[m][2] = Integer.MAX_VALUE;
                rows[m][5] = unit.tint;
                p.emitterTimers[m] = p.lifeTime * m / count;
            }
        }
        // Units of type 10 override any earlier mode and explode into a column of bullets.
        switch (unit.template.type) {
            case 10: {
                p.mode = 6;
                break;
            }
        }
        // Keeps a finished animation from ending the lifetime early.
        p.flags |= 4;
        GameController.addSprite(p);
        return p;
    }

    /**
     * The template is taken directly from the shared table, so type must be a valid index after
     * load has run.
     */
    protected final void init(int x, int y, int z, int type, int angle,
            Actor2 owner) {
        super.init(type);
        this.template = templates[type];
        this.owner = owner;
        this.posX = x;
        this.posY = y;
        this.height = z;
        this.setDelay(this.template.speed);
        this.lifeTime = this.template.lifeTime;
        // Any negative lifetime means unlimited: -2 also loops the animation, and -3 also sets
        // flag bit 4.
        if (this.lifeTime < 0) {
            if (this.lifeTime == -2) {
                this.looping = true;
            }
            if (this.lifeTime == -3) {
                this.flags |= 4;
            }
            this.lifeTime = Integer.MAX_VALUE;
        } else if (SpriteCache.getSpriteField(this.template.spriteId, 1) > 1) {
            this.looping = true;
        }
        // Pickups fired by an Owner take its selected index as their element.
        if (owner instanceof Owner) {
            this.element = ((Owner) owner).selectedIndex;
        }
        this.heading = this.angle = MathUtil.clamp(angle, 0, 360);
        this.moveMode = 0;
        this.frameTimer = this.template.frameDelay;
        this.frame = 0;
        this.delay = 0;
        this.mode = this.template.mode;
        // One timer and segment slot for each emitter of the template.
        this.emitterTimers = new int[this.template.emitters.length];
        this.segments = new Pickup[this.template.emitters.length];
    }

    /**
     * For each template, ORs its palette bit and the low eight bits into the sprite's current
     * field 15, then writes the result back as the sprite's flags.
     */
    public static void refreshTable() {
        int i = templates.length;
        while (--i >= 0) {
            TileTemplate p = templates[i];
            int flags = SpriteCache.getSpriteField(p.spriteId, 15);
            flags |= 1 << p.palette;
            flags |= 0xFF;
            SpriteCache.setSpriteFlags(p.spriteId, flags);
        }
    }

    public final void onTick() {
        this.onUpdate();
    }

    /**
     * Each call stands for 30 units of time for the delay, frame timer and lifetime. A lifetime of
     * 300 runs out after 10 updates.
     */
    public final void onUpdate() {
        if (this.delay > 0) {
            this.delay -= 30;
            return;
        }
        if (this.template.spriteId == -1
                || SpriteCache.getSpriteField(this.template.spriteId, 0) == -1) {
            this.explode();
        } else {
            // explode only clears active, so the rest of this update still runs for a sprite that
            // left view.
            if (!this.isInView(this.template.spriteId)) {
                this.explode();
            }
            if (SpriteCache.getSpriteField(this.template.spriteId, 1) > 1) {
                this.frameTimer -= 30;
                if (this.frameTimer <= 0) {
                    ++this.frame;
                    this.frameTimer = this.template.frameDelay;
                    if (this.frame >= SpriteCache.getSpriteField(
                            this.template.spriteId, 1)) {
                        if (this.looping) {
                            this.frame = 0;
                        } else {
                            --this.frame;
                        }
                        // A non-looping animation without flag bit 4 ends the lifetime on its last
                        // frame, so it explodes in this same update.
                        if ((this.flags & 4) != 4 && !this.looping) {
                            this.lifeTime = 0;
                        }
                    }
                }
            }
            // Disabled pickups neither age nor move, but still run their emitters.
            if (!this.disabled) {
                this.lifeTime -= 30;
            }
            if (this.lifeTime <= 0) {
                this.explode();
            } else {
                Pickup pickup;
                if (!this.disabled
                        && super.moveBy((pickup = this).speed)) {
                    pickup.moveMode = 0;
                    pickup.follow = null;
                    pickup.speed = 0;
                    EventBus.post(104, pickup);
                }
                this.spawnEffects(this.template.emitters);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn until the delay has run out, matching onUpdate and canBeHitBy.
        if (this.delay <= 0) {
            this.updateScreenPos();
            if (SpriteCache.getSpriteField(this.template.spriteId, 0) == -1) {
                return;
            }
            if (this.isOnScreen(this.template.spriteId)) {
                SpriteCache.drawSpriteRegion(graphics, this.screenX, this.screenY,
                        this.template.spriteId,
                        this.element != 0 ? this.element
                                : this.template.palette >= 0 ? this.template.palette
                                        : 0, SpriteCache.packFrame(
                                this.frame,
                                MathUtil.frameFor(this.heading, this.template.spriteId)));
                // Counts each pickup drawn this frame.
                ++GameController.tickCount;
            }
        }
    }

    /**
     * Spawns the follow-up for the current mode and then clears active, including when the mode
     * spawns nothing.
     */
    public final void explode() {
        switch (this.mode) {
            case 2: {
                // Five template-20 shots 72 degrees apart, all turned by the same random offset.
                // An offset of 10 gives 10, 82, 154, 226 and 298.
                int dAngle = MathUtil.random(72);
                for (int i = 0; i < 360; i += 72) {
                    Pickup p;
                    (p = new Pickup()).init(0, 0, 0, 20,
                            (i + dAngle) % 360, this.owner);
                    p.posX = this.posX;
                    p.posY = this.posY;
                    p.height = this.height;
                    p.element = this.element;
                    GameController.addSprite(p);
                }
                break;
            }
            case 3: {
                int posX = this.getX();
                int posY = this.getY();
                int steps = 5;
                // Template 24 is created at height 5*20+10 = 110.
                Pickup p = Pickup.create(posX, posY, steps * 20 + 10, 24,
                        0, 0);
                p.element = this.element;
                p.owner = this.owner;
                HG.playSound(23);
                break;
            }
            case 4: {
                Pickup p;
                (p = Pickup.create(this.getX(), this.getY(), this.getHeight(), 5, 0,
                        0)).angle = this.angle;
                p.speed = this.speed;
                p.element = this.element;
                break;
            }
            case 5: {
                Pickup p;
                (p = Pickup.create(this.getX(), this.getY(), this.getHeight(), 6, 0,
                        0)).angle = this.angle;
                p.speed = this.speed;
                p.element = this.element;
                break;
            }
            case 6: {
                int posX = this.getX();
                int posY = this.getY();
                // Seven type-15 bullets are stacked along y, 2 pixels apart, into a new wave
                // sequence. The sequence is then detached from the level and given state 14.
                FormationController formation = GameController.level.newSequence();
                int m = 7;
                while (--m >= 0) {
                    Bullet bullet;
                    (bullet = Bullet.create(15, 0, 0, 180, true)).setPosition(posX, posY
                            + MathUtil.pixelsToFixed(m << 1));
                    bullet.setTeam(this.element);
                    bullet.cooldown = 500;
                    GameController.level.addWaveUnit(bullet);
                }
                GameController.level.currentSequence = null;
                formation.setState(14);
            }
        }
        this.active = false;
    }

    public final ActorTemplate[] getParts() {
        return this.template.shapes;
    }

    public final Actor2 getOwner() {
        return this.owner;
    }

    public final Actor2 getParentObject() {
        return this.owner;
    }

    public final int getDamage() {
        return this.template.damage;
    }

    public final int getElement() {
        return this.element;
    }

    /**
     * Hits from the same side are ignored; if the other actor is the owner, mode becomes -1 so the
     * explosion spawns nothing.
     */
    public final void onInteract(int n, Actor2 other) {
        if (other.getSide() == this.getSide()) {
            return;
        }
        if (this.owner != null) {
            if (this.owner == other) {
                this.mode = -1;
            }
        }
        this.explode();
    }

    public final int getSpriteId() {
        return this.template.spriteId;
    }

    public final int getCollisionRadius() {
        return this.template.collisionRadius;
    }

    public final boolean isFlying() {
        return this.template.airborne;
    }

    /**
     * Without an owner a pickup is on side 1.
     */
    public final int getSide() {
        return this.owner != null ? this.owner.getSide() : 1;
    }

    /**
     * Cannot be hit while invisible, while its delay is still running, or by its own owner.
     */
    public final boolean canBeHitBy(Actor2 other) {
        if (!this.visible) {
            return false;
        }
        if (this.delay > 0) {
            return false;
        }
        if (other == this.owner) {
            return false;
        }
        return true;
    }

    public final void setElement(byte b) {
        this.element = b;
    }

    public final void setDelay(int n) {
        // The value goes through toSpeed and is stored times 100 as the movement speed.
        this.speed = toSpeed(n) * 100;
    }

    /**
     * The argument is ignored; mode 2 makes explode split into five shots.
     */
    public final void setSpread(int n) {
        this.mode = 2;
    }
}
