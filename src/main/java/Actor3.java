import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor3 extends Actor2 {

	private static ActorDef[] templates = null;
	protected ActorDef template;
	private ChildActor[] actors;
	private Joint[] joints;
	protected byte tint;

	/**
	 * The leading short is read and dropped before the guard, so a second call still consumes it
	 * and leaves the rest of the stream unread.
	 */
	public static void loadTemplates(DataInputStream in) throws IOException {
		in.readShort(); // unused
		
		// Templates load once per process; later calls return after the first short and keep the
		// existing table.
		if (templates != null) {
			return;
		}
		
		int i, j;
		
		templates = new ActorDef[in.readShort()];
		
		for (i = 0; i < templates.length; i++) {
			
			templates[i] = new ActorDef();
			ActorDef t = templates[i];
			
			t.id = in.readShort();
			in.readByte(); // unused
			t.animId = in.readByte();
			t.layer = in.readByte();
			t.kind = in.readByte();
			t.range = in.readShort();
			t.cost = in.readByte();
			
			byte pc = in.readByte();
			
			t.parts = new PartDef[pc];
			
			for (j = 0; j < pc; j++) {
				t.parts[j] = new PartDef();
				// Pixel offsets are halved after conversion, e.g. a byte of 10 gives half of
				// fromPixels(10).
				t.parts[j].offsetX = Fixed.fromPixels(in.readByte()) * 50 / 100;
				t.parts[j].offsetY = Fixed.fromPixels(in.readByte()) * 50 / 100;
				t.parts[j].shapeId = in.readShort();
				in.readShort(); // unused
				t.parts[j].frameCount = in.readByte();
				in.readShort(); // unused
				t.parts[j].layer = in.readByte();
				t.parts[j].angle = in.readShort();
				t.parts[j].radius = in.readShort();
				t.parts[j].minX = in.readShort();
				t.parts[j].minY = in.readShort();
				t.parts[j].airborne = in.readBoolean();
				t.parts[j].group = in.readByte();
				t.parts[j].mode = in.readByte();
				t.parts[j].variant = in.readByte();
				t.parts[j].value = in.readInt();
				t.parts[j].rate = in.readByte();
				// Stored one lower than read, so a stored 0 becomes -1.
				t.parts[j].linkIndex = (byte)(in.readByte() - 1);
			}
			
			pc = in.readByte();
			
			t.children = new ActorTemplate[pc];
			
			for (j = 0; j < pc; j++) {
				t.children[j] = new ActorTemplate();
				t.children[j].load(t.children, in);
			}
			
			Box r;
			
			pc = in.readByte();
			
			t.airborne = pc > 0;
			
			for (j = 0; j < pc; j++) {
				
				int x1 = ((in.readByte() * 1000) * 50 / 100);
				int y1 = ((in.readByte() * 1000) * 50 / 100);
				// Width and height are halved twice, by the 50/100 scale and by the shift, so the
				// box stores half-extents centred at x1+w, y1+h. A short of 8 gives 8000*50/100 =
				// 4000, then 2000.
				int w = ((in.readShort() * 1000) * 50 / 100) >> 1;
				int h = ((in.readShort() * 1000) * 50 / 100) >> 1;

				r = new Box(x1 + w, y1 + h, w, h);
				
				byte shapeId = in.readByte();
				// The trailing byte indexes children, which were read just above, so it must be
				// below that count.
				t.children[shapeId].addBounds(r);
			}
			
			pc = in.readByte();
			
			// Each spawn row has six slots; only the first five are filled here, so slot 5 stays
			// 0.
			t.spawns = new int[pc][6];
			
			for (j = 0; j < pc; j++) {
				t.spawns[j][0] = Fixed.fromPixels(in.readByte()) * 50 / 100;
				t.spawns[j][1] = Fixed.fromPixels(in.readByte()) * 50 / 100;
				t.spawns[j][2] = in.readShort();
				t.spawns[j][3] = in.readByte();
				t.spawns[j][4] = in.readByte();
			}
		}
	}
	
	public static ActorDef getTemplate(int id) {
		return templates[id];
	}

	public static void loadSpawns(DataInputStream s, Level m, Vector v) throws IOException {
		Actor3 o;
		int x, y, i;
		
		// The leading short is the spawn count; zero or negative adds nothing.
		for (i = s.readShort(); i > 0; i--) {

			int type = s.readByte();
			int udp = s.readByte();
			// The row tile is read one lower than it is used.
			int hdg = s.readByte() + 1;
			int speed = s.readShort();
			x = s.readByte() * 50 / 100;
			y = s.readByte() * 50 / 100;
			boolean a = s.readByte() == 1;
			int flags = s.readByte();
			
			applyFlags(type, m.tier);
			
			boolean active = a;
			byte tint = (byte)m.tier;
			
			o = new Actor3();
			
			o.tint = tint;
			o.setTemplateId(type);
			// Position is tile plus halved pixel offset plus half a tile, which centres the actor
			// in its cell.
			o.originX = Fixed.fromTiles(udp) + Fixed.fromPixels(x) + (Fixed.fromTiles(1) >> 1);
			o.originY = Fixed.fromTiles(hdg) + Fixed.fromPixels(y) + (Fixed.fromTiles(1) >> 1);
			o.speed = speed;
			o.heading = speed;
			o.active = active;
			
			World.add(o);
			
			v.addElement(o);
		}
	}

	/**
	 * Must run after loadTemplates, as it indexes templates by id directly.
	 */
	protected final void setTemplateId(int id) {
		
		super.setTemplateId(id);
		
		template = templates[id];
		
		hitRadius = 4 * 20 + 10;
		
		switch (template.id) {
			case 104:
				hitRadius = 6 * 20 + 10;
				break;
			case 105:
				hitRadius = 5 * 20 + 10;
				break;
		}
		
		// The template cost becomes the delay in units of 100, converted by ticksToMs.
		setDelay(template.cost);

		active = true;

		int c, i;

		c = template.parts.length;
		
		joints = new Joint[c];
		
		for (i = 0; i < joints.length; i++) {
			joints[i] = new Joint(this, template.parts[i]);
		}
		
		c = template.children.length;
		
		actors = new ChildActor[c];
		
		for (i = 0; i < actors.length; i++) {
			actors[i] = new ChildActor(this, template.children[i]);
			actors[i].setTint(tint);
		}

		baseAnim = Anim.create(template.animId, tint);
	
		anim = baseAnim;

		cooldowns = new int[template.spawns.length];
		pickups = new Projectile[template.spawns.length];

		spriteDefined = Gfx.hasSprite(template.id);

		applyFlags(id, tint);
	}
	
	private static void applyFlags(int id, byte tint) {
		ActorDef t = templates[id];
		Gfx.markPalette(t.id, (1 << tint));
	}

	public final void tick() {

		if (!frozen) {

			if (state != delay) {
				applyState();
			}

			checkReset();
			
			refreshFrame();
		}

		updateSpawns(template.spawns);
	}

	/*
	 * Like tick(), but also steps every joint and opens or closes it
	 * depending on the actor's screen position.
	 */
	public final void update() {

		if (!frozen) {

			int i;

			Actor3 o;

			if (state != delay) {
				applyState();
			}

			o = this;

			for (i = 0; i < o.joints.length; i++) {
				
				Joint j = o.joints[i];
				
				j.step();

				// The offset grows with level time scaled by the joint actor's angle and radius.
				int pos = Fixed.toPixels((o.joints[i].getActor().angle + o.joints[i].getActor().radius) * Actor2.ticksToMs(World.level.getTime()) / 30);
				// The threshold is the smaller of two thirds of the screen and the space left
				// below pos minus 32 pixels.
				int safe = Math.min((Gfx.screenHeight << 1) / 3, Gfx.screenHeight - pos - 32);
				
				// Joints open only while the actor is on screen below that threshold; anywhere
				// else they close.
				if (o.canChangeTo(o.template.id) && o.screenY > 0 && o.screenY > safe && o.screenY < Gfx.screenHeight) {

					if (j.canMove()) {
						j.open();
					}

				} else {

					j.close();
				}
			}

			checkReset();
			
			refreshFrame();
		}

		updateSpawns(template.spawns);
	}

	public final void paint(Graphics g) {

		updateOffset();

		if (template.kind == 0) {
			return;
		}

		if (!canChangeTo(template.id)) {
			return;
		}

		int i;

		Actor3 a;
		int n;

		drawParts(g, true);

		if (anim != null) {
			// High word of the entry is the sprite, low word the frame; the next entry holds the x/y offset
			Anim current = anim;
			short sprite;
			// A negative sprite word marks an empty frame, which is then skipped.
			if ((sprite = Fixed.highWord(Anim.frames[current.sequence][current.frame])) >= 0) {
				short frame = Fixed.lowWord(Anim.frames[current.sequence][current.frame]);
				Gfx.drawSprite(g, screenX + Fixed.lowWord(Anim.frames[current.sequence][current.frame + 1]), screenY + Fixed.highWord(Anim.frames[current.sequence][current.frame + 1]), sprite, current.mode, frame);
			}
		} else {
			
			Gfx.drawSprite(g, screenX, screenY, template.id, tint, (Gfx.frameOf(0, Fixed.directionFrame(heading, template.id))));
		}

		a = this;
		n = a.joints.length;
		
		for (i = 0; i < n; i++) {
			a.joints[i].paint(g);
		}

		drawParts(g, false);
		
		World.drawCount++;
	}

	private void drawParts(Graphics g, boolean below) {

		int i;
		int a;
		
		for (i = 0; i < actors.length; i++) {
			// Each child is drawn at speed plus the offset of the first joint whose part group
			// matches the child's index.
			a = speed;
			for (int j = 0; j < joints.length; j++) {
				if (template.parts[j].group == i) {
					a += joints[j].offset;
					break;
				}
			}
			actors[i].paint(g, a, below);
		}
	}

	public final int getY() {
		// Wraps the position vertically by the level height
		int s = Fixed.fromPixels(64);
		// The result lies in [s, s + level height), with s being 64 pixels, and half the level
		// height plus the level phase is added before wrapping.
		return ((super.getY() + World.level.phase + Fixed.fromTiles(World.level.rows) / 2 - s) % Fixed.fromTiles(World.level.rows)) + s;
	}

	protected final void updateOffset() {
		screenX = Fixed.toPixels((getX() - World.cameraX()));
		screenY = Fixed.toPixels((getY() - World.cameraY()));
	}

	private void checkReset() {
		if (super.shouldReset(state)) {
			elapsed = 0;
			target = null;
			setDelay(0);
			Events.send(104, this);
		}
	}

	public final int getTemplateId() {
		return template.id;
	}
	
	public final boolean isAirborne() {
		return template.airborne;
	}

	public final ActorTemplate[] getShapes() {
		return template.children;
	}
	
	public final void onMessage(int damage, Actor2 child) {

		if (template.kind == 4 && child instanceof Player) {
			explodeIfEmpty();
			Events.post(8, this, 0, 0, 0, 0, false);
		}
		
		if (template.kind == 2 || template.kind == 5) {
			applyDamage(0, child.getRange());
		}
	}

	/*
	 * Damage is stored per child; losing energy re-arms spawn points
	 * of type 3 or 4.
	 */
	public final void applyDamage(int part, int damage) {

		int total = 0;
		int active = 0;
		int i;

		for (i = 0; i < actors.length; i++) {
			total += actors[i].template.capacity;
			active += actors[i].effectPending;
		}

		actors[part].setState(damage);
		
		// total is the summed child capacity; if every child has capacity 0, this divides by zero.
		int energyFull = active * 100 / total;
		int energyLeft = (active - damage) * 100 / total;

		// Explodes only on the hit that takes energy from above zero to zero or below.
		if (energyFull > 0 && energyLeft <= 0) {
			explodeIfEmpty();
			return;
		}
		
		int spawn = 0;

		for (i = 0; i < template.spawns.length; i++) {
			if (template.spawns[i][4] == 3 || template.spawns[i][4] == 4) {
				spawn++;
			}
		}

		if (spawn > 0 && energyLeft <= 75) {

			int pass = total * 75 / total;
			int count = 100 / spawn;
			// Each spawn point of type 3 or 4 claims an equal share of energy lost below 75%. With
			// 2 such points, count is 50, and moving from 100% to 40% gives flOld 0 and flNew 1,
			// which re-arms one point.
			int flOld = (100 - (energyFull * pass / 100)) / count;
			int flNew = (100 - (energyLeft * pass / 100)) / count;
			
			int delta = flNew - flOld;
			
			while (delta > 0) {
			
				for (i = 0; i < template.spawns.length; i++) {
					
					// Integer.MAX_VALUE in cooldowns marks a disarmed spawn point; 0 re-arms it.
					if ((template.spawns[i][4] == 3 || template.spawns[i][4] == 4) && cooldowns[i] == Integer.MAX_VALUE) {
						cooldowns[i] = 0;
						if (--delta == 0) {
							break;
						}
					}
				}
			}
		}
	}

	public final void setDelay(int cool) {
		delay = ticksToMs(cool * 100);
	}

	public final int getRange() {
		return template.range;
	}
	
	public final void explodeIfEmpty() {

		if (template.kind == 5) {
			Events.post(14, this, getScreenId(), 0, 0, 0, false);
			Projectile.spawn(getX(), getY(), getLayer() + 1, 5, 0, 0);
		}
		
		active = false;
	}
		
	public final boolean canHit(Actor2 child) {
		
		int side = child.getTeam();
		int team = getTeam();
		
		// Any kind except 0 only accepts hits from its own team.
		if (template.kind != 0 && side != team) {
			return false;
		}

		if (!active) {
			return false;
		}

		if (child instanceof Projectile && child.getOwner() == this) {
			return false;
		}

		return true;
	}
}
