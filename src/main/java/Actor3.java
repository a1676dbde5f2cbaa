/*
 * Loads a shared table of object templates from a binary stream, then builds tinted, positioned
 * actors from spawn records. Each actor gets joints made from its template's parts and child
 * actors made from its child templates. loadTemplates must run before loadSpawns, init or
 * getTemplate, since all of them index the static table. Each tick moves speed toward the target
 * speed, moves the actor, advances its animation and runs spawn effects; onUpdate also ticks the
 * joints and starts or resets them by screen position. Damage is tracked per child, and falling
 * total energy re-arms disarmed spawn points.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor3 extends Actor2 {

	private static ObjectTemplate[] templates = null;
	protected ObjectTemplate template;
	private Actor[] actors;
	private Joint[] joints;
	protected byte tint;

	public static void loadTemplates(DataInputStream in) throws IOException {
		// The leading short is read before the guard, so later calls consume only that short and
		// skip all template records.
		in.readShort(); // unused
		
		if (templates != null) {
			return;
		}
		
		int i, j;
		
		templates = new ObjectTemplate[in.readShort()];
		
		for (i = 0; i < templates.length; i++) {
			
			templates[i] = new ObjectTemplate();
			ObjectTemplate t = templates[i];
			
			t.id = in.readShort();
			in.readByte(); // unused
			t.animId = in.readByte();
			t.layer = in.readByte();
			t.kind = in.readByte();
			t.damage = in.readShort();
			t.speed = in.readByte();
			
			byte count = in.readByte();
			
			t.parts = new ActorDef[count];
			
			for (j = 0; j < count; j++) {
				t.parts[j] = new ActorDef();
				// Pixel offsets are halved after conversion, e.g. a byte of 10 gives half of
				// pixelsToFixed(10).
				t.parts[j].offsetX = MathUtil.pixelsToFixed(in.readByte()) * 50 / 100;
				t.parts[j].offsetY = MathUtil.pixelsToFixed(in.readByte()) * 50 / 100;
				t.parts[j].startAngle = in.readShort();
				in.readShort(); // unused
				t.parts[j].tilt = in.readByte();
				in.readShort(); // unused
				t.parts[j].yOffset = in.readByte();
				t.parts[j].baseTime = in.readShort();
				t.parts[j].jitter = in.readShort();
				t.parts[j].delay = in.readShort();
				t.parts[j].duration = in.readShort();
				t.parts[j].enabled = in.readBoolean();
				t.parts[j].parentIndex = in.readByte();
				t.parts[j].mode = in.readByte();
				t.parts[j].kind = in.readByte();
				t.parts[j].color = in.readInt();
				t.parts[j].soundId = in.readByte();
				// The stored slot is one less than the byte read, so a byte of 0 gives -1.
				t.parts[j].slot = (byte)(in.readByte() - 1);
			}
			
			count = in.readByte();
			
			t.children = new ActorTemplate[count];
			
			for (j = 0; j < count; j++) {
				t.children[j] = new ActorTemplate();
				// Each child template reads its own record from the stream and is given the whole
				// children array.
				t.children[j].load(t.children, in);
			}
			
			Rect r;
			
			count = in.readByte();
			
			// A template counts as airborne exactly when it has at least one rectangle record.
			t.airborne = count > 0;
			
			for (j = 0; j < count; j++) {
				
				// Each byte is scaled by 500, so 4 gives 2000; the width and height are scaled by
				// 500 and then halved, so 8 gives 2000, and x1 + w is the middle of a span of
				// width 2w starting at x1.
				int x1 = ((in.readByte() * 1000) * 50 / 100);
				int y1 = ((in.readByte() * 1000) * 50 / 100);
				int w = ((in.readShort() * 1000) * 50 / 100) >> 1;
				int h = ((in.readShort() * 1000) * 50 / 100) >> 1;

				r = new Rect(x1 + w, y1 + h, w, h);
				
				byte shapeId = in.readByte();
				// The rectangle goes to the child template picked by the shape byte, which must be
				// a valid index into children.
				t.children[shapeId].addRect(r);
			}
			
			count = in.readByte();
			
			// Rows have six ints, but only the first five are filled from the stream, so index 5
			// stays 0.
			t.spawns = new int[count][6];
			
			for (j = 0; j < count; j++) {
				t.spawns[j][0] = MathUtil.pixelsToFixed(in.readByte()) * 50 / 100;
				t.spawns[j][1] = MathUtil.pixelsToFixed(in.readByte()) * 50 / 100;
				t.spawns[j][2] = in.readShort();
				t.spawns[j][3] = in.readByte();
				t.spawns[j][4] = in.readByte();
			}
		}
	}
	
	public static ObjectTemplate getTemplate(int id) {
		// There is no bounds check; id must index a loaded template.
		return templates[id];
	}

	public static void loadSpawns(DataInputStream in, Level level, Vector units) throws IOException {
		Actor3 o;
		int x, y, i;
		
		for (i = in.readShort(); i > 0; i--) {

			int type = in.readByte();
			int col = in.readByte();
			int row = in.readByte() + 1;
			int heading = in.readShort();
			// Pixel offsets are halved, so a byte of 10 becomes 5 pixels.
			x = in.readByte() * 50 / 100;
			y = in.readByte() * 50 / 100;
			boolean active = in.readByte() == 1;
			int flags = in.readByte();
			
			applyFlags(type, level.tilesetIndex);
			
			byte tint = level.tilesetIndex;
			
			o = new Actor3();
			
			// tint must be set before init, because init passes it to the children and to
			// Animation.create.
			o.tint = tint;
			o.init(type);
			// Position is the tile origin plus the pixel offset plus half a tile, which puts the
			// actor at the middle of its cell.
			o.posX = MathUtil.tilesToFixed(col) + MathUtil.pixelsToFixed(x) + (MathUtil.tilesToFixed(1) >> 1);
			o.posY = MathUtil.tilesToFixed(row) + MathUtil.pixelsToFixed(y) + (MathUtil.tilesToFixed(1) >> 1);
			o.angle = heading;
			o.heading = heading;
			o.visible = active;
			
			GameController.addSprite(o);
			
			units.addElement(o);
		}
	}

	protected final void init(int id) {
		
		super.init(id);
		
		template = templates[id];
		
		// The default height is 90; templates with id 104 and 105 get 130 and 110.
		height = 4 * 20 + 10;
		
		switch (template.id) {
			case 104:
				height = 6 * 20 + 10;
				break;
			case 105:
				height = 5 * 20 + 10;
				break;
		}
		
		// The template speed becomes the target speed in units of 100, converted by toSpeed.
		setDelay(template.speed);

		visible = true;

		int c, i;

		c = template.parts.length;
		
		joints = new Joint[c];
		
		for (i = 0; i < joints.length; i++) {
			joints[i] = new Joint(this, template.parts[i]);
		}
		
		c = template.children.length;
		
		actors = new Actor[c];
		
		for (i = 0; i < actors.length; i++) {
			actors[i] = new Actor(this, template.children[i]);
			actors[i].setTint(tint);
		}

		animB = Animation.create(template.animId, tint);
	
		animA = animB;

		// emitterTimers and segments hold one slot per spawn row of the template.
		emitterTimers = new int[template.spawns.length];
		segments = new Pickup[template.spawns.length];

		applyFlags(id, tint);
	}
	
	private static void applyFlags(int id, byte tint) {
		ObjectTemplate t = templates[id];
		// Sets the bit for this tint in sprite field 15, so tint 2 ORs in 4.
		SpriteCache.setSpriteFlags(t.id, SpriteCache.getSpriteField(t.id, 15) | (1 << tint));
	}

	public final void onTick() {

		if (!disabled) {

			if (speed != targetSpeed) {
				adjustSpeed();
			}

			stepMovement();
			
			advanceAnim();
		}

		// Spawn effects run even while the actor is disabled.
		spawnEffects(template.spawns);
	}

	/*
	 * Like onTick(), but also steps every joint and starts or reloads it
	 * depending on the actor's screen position.
	 */
	public final void onUpdate() {

		if (!disabled) {

			int i;

			Actor3 o;

			if (speed != targetSpeed) {
				adjustSpeed();
			}

			o = this;

			for (i = 0; i < o.joints.length; i++) {
				
				Joint j = o.joints[i];
				
				j.tick();

				// The distance the level scrolls during the joint's longest reload.
				int pos = MathUtil.fixedToPixels((o.joints[i].getDef().baseTime + o.joints[i].getDef().jitter) * Actor2.toSpeed(GameController.level.getScrollSpeed()) / 30);
				// For example, a screen height of 320 and pos 40 give min(213, 248) = 213.
				int safe = Math.min((SpriteCache.screenHeight << 1) / 3, SpriteCache.screenHeight - pos - 32);
				
				// Joints start only while the actor is on screen below that threshold; anywhere
				// else they keep reloading.
				if (o.isOnScreen(o.template.id) && o.screenY > 0 && o.screenY > safe && o.screenY < SpriteCache.screenHeight) {

					if (j.isFinished()) {
						j.start();
					}

				} else {

					j.resetTimer();
				}
			}

			stepMovement();
			
			advanceAnim();
		}

		spawnEffects(template.spawns);
	}

	public final void paint(Graphics g) {

		updateOffset();

		// updateOffset runs before this check, so kind 0 actors keep current screen coordinates
		// even though they are never drawn.
		if (template.kind == 0) {
			return;
		}

		if (!isOnScreen(template.id)) {
			return;
		}

		int i;

		Actor3 a;
		int n;

		drawParts(g, true);

		if (animA != null) {
			// High word of the entry is the sprite, low word the frame; the next entry holds the x/y offset
			Animation current = animA;
			short sprite;
			// A negative high half marks a frame entry with no sprite.
			if ((sprite = MathUtil.highHalf(Animation.frameTiles[current.index][current.tileIndex])) >= 0) {
				short frame = MathUtil.lowHalf(Animation.frameTiles[current.index][current.tileIndex]);
				SpriteCache.drawSpriteRegion(g, screenX + MathUtil.lowHalf(Animation.frameTiles[current.index][current.tileIndex + 1]), screenY + MathUtil.highHalf(Animation.frameTiles[current.index][current.tileIndex + 1]), sprite, current.mode, frame);
			}
		} else {
			
			// Without an animation, the frame is chosen from the heading.
			SpriteCache.drawSpriteRegion(g, screenX, screenY, template.id, tint, (SpriteCache.packFrame(0, MathUtil.frameFor(heading, template.id))));
		}

		a = this;
		n = a.joints.length;
		
		for (i = 0; i < n; i++) {
			a.joints[i].draw(g);
		}

		drawParts(g, false);
		
		// Counts once for each actor that is actually drawn.
		GameController.tickCount++;
	}

	private void drawParts(Graphics g, boolean below) {

		int i;
		int childAngle;
		
		for (i = 0; i < actors.length; i++) {
			// Each child is drawn at angle plus the base angle of the first joint whose part
			// matches the child's index.
			childAngle = angle;
			for (int j = 0; j < joints.length; j++) {
				if (template.parts[j].parentIndex == i) {
					childAngle += joints[j].baseAngle;
					break;
				}
			}
			actors[i].paint(g, childAngle, below);
		}
	}

	public final int getY() {
		// Wraps the position vertically by the level height
		int s = MathUtil.pixelsToFixed(64);
		// Java's % keeps the sign of its left operand, so a negative sum yields a value below s.
		return ((super.getY() + GameController.level.scrollPos + MathUtil.tilesToFixed(GameController.level.mapHeight) / 2 - s) % MathUtil.tilesToFixed(GameController.level.mapHeight)) + s;
	}

	protected final void updateOffset() {
		screenX = MathUtil.fixedToPixels((getX() - GameController.getCameraX()));
		screenY = MathUtil.fixedToPixels((getY() - GameController.getCameraY()));
	}

	private void stepMovement() {
		// When moveBy returns true, the actor stops: its move mode and follow target are cleared,
		// its target speed is set to zero and event 104 is posted.
		if (super.moveBy(speed)) {
			moveMode = 0;
			follow = null;
			setDelay(0);
			EventBus.post(104, this);
		}
	}

	public final int getSpriteId() {
		return template.id;
	}
	
	public final boolean isFlying() {
		return template.airborne;
	}

	public final ActorTemplate[] getParts() {
		return template.children;
	}
	
	public final void onInteract(int part, Actor2 child) {

		// Kind 4 explodes only when touched by an Owner; kinds 2 and 5 apply the child's damage to
		// part 0.
		if (template.kind == 4 && child instanceof Owner) {
			explode();
			EventBus.post(8, this, 0, 0, 0, 0, false);
		}
		
		if (template.kind == 2 || template.kind == 5) {
			applyDamage(0, child.getDamage());
		}
	}

	/*
	 * Damage is stored per child; losing energy re-arms spawn points
	 * of type 3 or 4.
	 */
	public final void applyDamage(int part, int damage) {

		// Totals are summed before the hit, so remaining is the energy before this damage.
		int total = 0;
		int remaining = 0;
		int i;

		for (i = 0; i < actors.length; i++) {
			total += actors[i].template.health;
			remaining += actors[i].health;
		}

		actors[part].hit(damage);
		
		// For example, total 200, remaining 100 and damage 60 give energyFull 50 and energyLeft
		// 20.
		int energyFull = remaining * 100 / total;
		int energyLeft = (remaining - damage) * 100 / total;

		// The actor explodes only when energy crosses from positive to zero or below, not on later
		// hits.
		if (energyFull > 0 && energyLeft <= 0) {
			explode();
			return;
		}
		
		int spawn = 0;

		for (i = 0; i < template.spawns.length; i++) {
			if (template.spawns[i][4] == 3 || template.spawns[i][4] == 4) {
				spawn++;
			}
		}

		if (spawn > 0 && energyLeft <= 75) {

			// pass always works out to 75; with 2 armable points, count is 50, so going from 80 to
			// 40 energy gives flOld (100-60)/50 = 0, flNew (100-30)/50 = 1 and delta 1.
			int pass = total * 75 / total;
			int count = 100 / spawn;
			int flOld = (100 - (energyFull * pass / 100)) / count;
			int flNew = (100 - (energyLeft * pass / 100)) / count;
			
			int delta = flNew - flOld;
			
			// One pass re-arms up to delta disarmed points; fewer may be left.
			if (delta > 0) {
			
				for (i = 0; i < template.spawns.length; i++) {
					
					// Integer.MAX_VALUE in emitterTimers marks a disarmed spawn point; 0 re-arms it.
					if ((template.spawns[i][4] == 3 || template.spawns[i][4] == 4) && emitterTimers[i] == Integer.MAX_VALUE) {
						emitterTimers[i] = 0;
						if (--delta == 0) {
							break;
						}
					}
				}
			}
		}
	}

	public final void setDelay(int speed) {
		// Passing 0 sets the target speed for a stop, as stepMovement does.
		targetSpeed = toSpeed(speed * 100);
	}

	public final int getDamage() {
		return template.damage;
	}
	
	public final void explode() {

		if (template.kind == 5) {
			// Kind 5 posts event 14 with its unit type and drops a Pickup at its position, one
			// level above its height.
			EventBus.post(14, this, getUnitType(), 0, 0, 0, false);
			Pickup.create(getX(), getY(), getHeight() + 1, 5, 0, 0);
		}
		
		visible = false;
	}
		
	/**
	 * Actors of nonzero kind reject hits from other sides, invisible actors reject all hits, and
	 * Pickups this actor spawned never hit it.
	 */
	public final boolean canBeHitBy(Actor2 child) {
		
		int side = child.getSide();
		int team = getSide();
		
		if (template.kind != 0 && side != team) {
			return false;
		}

		if (!visible) {
			return false;
		}

		if (child instanceof Pickup && child.getParentObject() == this) {
			return false;
		}

		return true;
	}
}
