import java.util.Random;

/**
 * Shared helpers: fixed-point units, integer trigonometry, random numbers, packing, and the
 * game's session and save bookkeeping.
 *
 * Units: 1 px = 64 fixed units, 1 tile = 16 px = 1024 units. Angles are whole degrees taken mod
 * 360, as compass bearings on the screen: 0 up (the art as drawn), 90 right, 180 down. cos gives
 * the x part and sin the upward part of a bearing, scaled by 255, so a move of r along angle a is
 * x += cos(a) * r / 255, y -= sin(a) * r / 255.
 */
public final class MathUtil {

	/** 255 * sin(d) for d = 0..90. */
	private static final short[] SINES = {
			0, 4, 9, 13, 18, 22, 27, 31, 35, 40, 44, 49, 53, 57, 62, 66, 70, 75, 79, 83, 87, 91, 96, 100, 104,
			108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 153, 157, 160, 164, 167, 171, 174, 177,
			180, 183, 186, 190, 192, 195, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 223, 225, 227, 229,
			231, 233, 235, 236, 238, 240, 241, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 253, 254,
			254, 254, 255, 255, 255, 255 };

	private static Random generator = new Random();

	/** Scratch vectors for Actor2.moveBy; every call that uses them overwrites them. */
	public static int[] vecA = new int[2];
	public static int[] vecB = new int[2];
	public static int[] vecTmp = new int[2];

	// ---- fixed point ---------------------------------------------------------------------

	/** Pixels to fixed units. */
	public static int pixelsToFixed(int px) {
		// 3 px become 192 units.
		return px << 6;
	}

	/** Tiles to fixed units. */
	public static int tilesToFixed(int tiles) {
		return tiles << 10;
	}

	/** Fixed units to pixels. */
	public static int fixedToPixels(int fixed) {
		// The arithmetic shift rounds toward negative infinity: 100 units give 1 px, and -1 unit
		// gives -1 px.
		return fixed >> 6;
	}

	/** World pixels to screen pixels. */
	public static int toScreenX(int px) {
		// The camera position is kept in fixed units, so it is brought to pixels before the
		// subtraction.
		return px - fixedToPixels(GameController.getCameraX());
	}

	/** Fixed units to whole tiles, rounding down. */
	public static int toTile(int fixed) {
		// This also rounds down for negatives: -1 unit lies in tile -1, and 2047 units lie in tile
		// 1.
		return fixed >> 10;
	}

	// ---- angles and geometry -------------------------------------------------------------

	/** Upward part of a bearing: 255 at 0, 0 at 90, -255 at 180. */
	public static int sin(int deg) {
		// The upward part of a bearing is the rightward part a quarter turn later: sin(0) =
		// cos(90) = 255.
		return cos(deg + 90);
	}

	/** Rightward part of a bearing: 0 at 0, 255 at 90, -255 at 270. */
	public static int cos(int deg) {
		// Any bearing is folded by quadrant into the 0..90 table: cos(135) = SINES[45], and
		// cos(300) = -SINES[60].
		deg = normalize(deg);
		if (deg <= 90) {
			return SINES[deg];
		} else if (deg <= 180) {
			return SINES[180 - deg];
		} else if (deg <= 270) {
			return -SINES[deg - 180];
		}
		return -SINES[360 - deg];
	}

	private static int normalize(int deg) {
		// Java's % keeps the sign of the dividend, so -30 stays -30 here and becomes 330 after the
		// correction.
		deg %= 360;
		return deg < 0 ? deg + 360 : deg;
	}

	public static int addAngle(int a, int b) {
		return normalize(a + b);
	}

	/** Bearing of (x, y) on screen, where y grows down: 0 up, 90 right. */
	private static int direction(int x, int y) {
		// Longs keep the products below from overflowing and give Integer.MIN_VALUE an absolute
		// value.
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		// Angle from the vertical: the smallest d whose tangent reaches ax / ay.
		int lo = 0;
		int hi = 90;
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			// SINES[mid] / SINES[90 - mid] is the tangent, compared by cross-multiplying. A
			// vertical vector gives 0, a horizontal one only passes at 90, and (0, 0) gives 0. (1,
			// -1) gives 45.
			if (SINES[mid] * ay >= SINES[90 - mid] * ax) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		int d = lo;
		// The search covers the upper right quarter only. A downward y reflects it and a negative
		// x mirrors it: (0, 1) gives 180, and (-1, 0) gives 270.
		if (y > 0) {
			d = 180 - d;
		}
		return x < 0 ? normalize(-d) : d;
	}

	/** Angle in degrees 0..359 that turns vector a onto vector b, clockwise on screen. */
	public static int angleTo(int ax, int ay, int bx, int by) {
		return normalize(direction(bx, by) - direction(ax, ay));
	}

	/** Rotates (x, y) clockwise on screen by deg, as a heading turns; works in any unit. */
	public static int[] rotate(int x, int y, int deg) {
		// s is the sine of the turn and c its cosine, following the class's naming. At 90, (1000,
		// 0) becomes (0, 1000), so right turns to down. The division truncates toward zero.
		int s = cos(deg);
		int c = sin(deg);
		return new int[] { (x * c - y * s) / 255, (x * s + y * c) / 255 };
	}

	/**
	 * Index of the sprite frame that shows the given heading. A sprite's rotation set is its run of
	 * consecutive ids (field 12) when it has one, otherwise its grid rows (field 2); a sprite with
	 * a single direction gives 0.
	 */
	public static int frameFor(int deg, int spriteId) {
		int count = directionCount(spriteId);
		if (count <= 1) {
			return 0;
		}
		// This rounds to the nearest frame and wraps. With 8 frames, 20 gives frame 0, 23 gives 1,
		// and 350 wraps to 0.
		return (normalize(deg) * count + 180) / 360 % count;
	}

	private static int directionCount(int spriteId) {
		// A negative id counts as having no directions, so frameFor gives 0 and turnToward keeps
		// the angle.
		if (spriteId < 0) {
			return 0;
		}
		int count = SpriteCache.getSpriteField(spriteId, 12);
		return count > 1 ? count : SpriteCache.getSpriteField(spriteId, 2);
	}

	/** Snaps a movement angle to the nearest heading the sprite can show; -1 keeps the angle. */
	public static int turnToward(int angle, int spriteId) {
		int count = directionCount(spriteId);
		if (count <= 1) {
			return normalize(angle);
		}
		// With 8 directions, 100 snaps to frame 2, which is 90.
		return frameFor(angle, spriteId) * 360 / count;
	}

	public static int sqrt(int v) {
		return (int) isqrt((long) v);
	}

	private static long isqrt(long v) {
		// Zero and negative inputs give 0, so sqrt of a negative number never fails.
		if (v <= 0) {
			return 0;
		}
		long root = 0;
		// This is a digit-by-digit square root in base 4, starting from the highest power of 4 not
		// above v. The result is the floor: 10 gives 3.
		long bit = 1L << 62;
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= root + bit) {
				v -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	public static int abs(int v) {
		return Math.abs(v);
	}

	/** Limits v to [lo, hi]; when hi is below lo, lo wins. */
	public static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(v, hi));
	}

	public static void diff(int[] a, int[] b, int[] out) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	public static int length(int[] v) {
		// The squares are taken in long so that full-range components cannot overflow before the
		// root.
		return (int) isqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
	}

	/** out = v scaled to the given length; v must be longer than 0. */
	public static void scaleVec(int[] v, int len, int[] out) {
		int current = length(v);
		// (3, 4) scaled to 10 gives (6, 8). A zero vector has length 0, so the division throws
		// ArithmeticException.
		out[0] = (int) ((long) v[0] * len / current);
		out[1] = (int) ((long) v[1] * len / current);
	}

	// ---- random numbers ------------------------------------------------------------------

	public static void setSeed(long seed) {
		generator.setSeed(seed);
	}

	/** A number in [0, n); 0 when n is not positive. */
	public static int random(int n) {
		// Random.nextInt throws for a bound of 0 or less, so the guard is needed.
		return n > 0 ? generator.nextInt(n) : 0;
	}

	/** A number in [a, b], both ends included. */
	public static int randomRange(int a, int b) {
		// When b is not above a, the result is a. For (2, 4), 0..2 is added to 2.
		return b > a ? a + random(b - a + 1) : a;
	}

	// ---- packing -------------------------------------------------------------------------

	public static int pack(int lo, int hi) {
		// Masking lo stops a negative lo from filling the upper half with ones: pack(-1, 3) is
		// 0x0003FFFF, whose lowHalf is -1 and highHalf 3.
		return hi << 16 | lo & 0xFFFF;
	}

	public static short highHalf(int w) {
		return (short) (w >> 16);
	}

	public static short lowHalf(int w) {
		return (short) w;
	}

	// ---- session and saving --------------------------------------------------------------
	// Record store 2 holds the saved game, record store 3 the progress that spans games.

	/** True when the saved game of this record exists, so it can be continued. */
	public static boolean hasSavedGame(int recordId) {
		return HG.recordExists(recordId);
	}

	/** Saves the running game (the player's ship) to the record. */
	public static void saveGame(int recordId) {
		Owner ship = GameController.owner;
		if (ship == null) {
			return;
		}
		// The field order must match loadGame's reads. If a write throws, commitWrite is skipped.
		HG.beginWrite();
		try {
			HG.writer.writeInt(ship.level);
			HG.writer.writeInt(ship.lives);
			HG.writer.writeInt(ship.credits);
			HG.writer.writeInt(ship.score);
			HG.writer.writeInt(ship.phase);
			HG.writer.writeBoolean(ship.infiniteLives);
			HG.writer.writeBoolean(ship.infiniteCoins);
			HG.writer.writeByte(ship.selectedIndex);
			HG.commitWrite(recordId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Builds the player's ship from the saved game; a missing record leaves a new ship. */
	public static void loadGame(int recordId) {
		Owner ship = Owner.create();
		// A read that fails part way leaves the remaining fields as Owner.create() set them, and
		// the ship is installed either way.
		HG.beginRead(recordId);
		if (HG.reader != null) {
			try {
				ship.level = HG.reader.readInt();
				ship.lives = HG.reader.readInt();
				ship.credits = HG.reader.readInt();
				ship.score = HG.reader.readInt();
				ship.phase = HG.reader.readInt();
				ship.infiniteLives = HG.reader.readBoolean();
				ship.infiniteCoins = HG.reader.readBoolean();
				ship.selectedIndex = HG.reader.readByte();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GameController.owner = ship;
	}

	/** Discards the saved game, which hides Continue. */
	public static void deleteSavedGame() {
		HG.deleteRecord(2);
	}

	/** Stops the running level's scripts. */
	public static void resetGame() {
		EventBus.reset();
	}

	/** Ends the session: the score is recorded, the ship dropped and the progress stored. */
	public static void clearSession() {
		// The score is read from the ship, so it must be recorded before the ship is dropped.
		recordScore();
		GameController.owner = null;
		saveProgress();
	}

	/** Stores the unlocks, the extra lives and credits, and the high score. */
	public static void saveProgress() {
		HG.beginWrite();
		try {
			// The order must match loadProgress. This always writes record 3, whatever id
			// loadProgress was given.
			HG.writer.writeInt(GameController.chapterMask);
			HG.writer.writeInt(GameController.unlockedMask);
			HG.writer.writeInt(GameController.bonusLives);
			HG.writer.writeInt(GameController.bonusCredits);
			HG.writer.writeInt(GameController.highScore);
			HG.commitWrite(3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Loads the progress record at start-up. */
	public static void loadProgress(int recordId) {
		HG.beginRead(recordId);
		if (HG.reader != null) {
			try {
				// A read that fails part way keeps the earlier values of the fields not yet read.
				GameController.chapterMask = HG.reader.readInt();
				GameController.unlockedMask = HG.reader.readInt();
				GameController.bonusLives = HG.reader.readInt();
				GameController.bonusCredits = HG.reader.readInt();
				GameController.highScore = HG.reader.readInt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Resets the high score. */
	public static void resetHighScore() {
		GameController.highScore = 0;
		saveProgress();
	}

	private static void recordScore() {
		// This only raises the high score; with no ship, nothing changes.
		if (GameController.owner != null && GameController.owner.score > GameController.highScore) {
			GameController.highScore = GameController.owner.score;
		}
	}

	public static void finishLevel() {
		recordScore();
		saveProgress();
	}

	/** After the last level: the game is over, so nothing is left to continue. */
	public static void completeGame() {
		finishLevel();
		// The level is finished first, so the final score reaches the progress record before the
		// save goes.
		deleteSavedGame();
	}

	public static void onGameOver() {
		// The saved game is kept; dropSaveIfOutOfCredits removes it once no credit is left.
		finishLevel();
	}

	/** When the destroyed message ends without credits, the game is over and its save goes. */
	public static void dropSaveIfOutOfCredits() {
		Owner ship = GameController.owner;
		if (ship != null && ship.credits <= 0 && !ship.infiniteCoins) {
			deleteSavedGame();
		}
	}

	public static void setAudioMode(int mode) {
		HG.setMusicOption(0, mode);
	}

	/**
	 * No licence or purchase service exists here, so the game reports its trial state, as an
	 * unpaid build would.
	 */
	public static boolean isDemoMode() {
		return true;
	}

	// ---- contact tests -------------------------------------------------------------------
	// Collision rectangles are in px * 1000 (centre relative to their part, half size) and radii
	// in px; positions are in fixed units.

	/**
	 * One contact test and its response. The two radii are checked against the distance first,
	 * then the rectangles of each side's parts, turned by each side's heading. On the first pair
	 * that touches, each side is told its own part index and the other actor. f is unused.
	 */
	public static void collide(Actor2 a, Actor2 b, boolean f) {
		// All four checks must pass, so canBeHitBy failing on either side stops contact both ways.
		if (!a.isFlying() || !b.isFlying() || !a.canBeHitBy(b) || !b.canBeHitBy(a)) {
			return;
		}
		// The circle test in whole px comes before the costlier rectangle pairs.
		int dx = fixedToPixels(b.getX() - a.getX());
		int dy = fixedToPixels(b.getY() - a.getY());
		int reach = a.getCollisionRadius() + b.getCollisionRadius();
		if (dx * dx + dy * dy > reach * reach) {
			return;
		}
		ActorTemplate[] partsA = a.getParts();
		ActorTemplate[] partsB = b.getParts();
		if (partsA == null || partsB == null) {
			return;
		}
		// b's position relative to a, px * 1000.
		int offsetX = (b.getX() - a.getX()) * 125 / 8;
		int offsetY = (b.getY() - a.getY()) * 125 / 8;
		for (int i = 0; i < partsA.length; i++) {
			if (!isSolid(a, i)) {
				continue;
			}
			for (int k = 0; k < partsA[i].rects.size(); k++) {
				// a sits at the origin and b at the offset, so both boxes share one frame.
				int[] boxA = shapeBox(a, i, (Rect) partsA[i].rects.elementAt(k), 0, 0);
				for (int j = 0; j < partsB.length; j++) {
					if (!isSolid(b, j)) {
						continue;
					}
					for (int m = 0; m < partsB[j].rects.size(); m++) {
						int[] boxB = shapeBox(b, j, (Rect) partsB[j].rects.elementAt(m), offsetX, offsetY);
						// Touching edges count. Only the first touching pair is reported, once per
						// call.
						if (Math.abs(boxA[0] - boxB[0]) <= boxA[2] + boxB[2]
								&& Math.abs(boxA[1] - boxB[1]) <= boxA[3] + boxB[3]) {
							a.onInteract(i, b);
							b.onInteract(j, a);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Beam test: the segment (x1, y1)-(x2, y2) in fixed units against the unit's part rectangles,
	 * each taken as a circle of its larger half size. The first part crossed takes the hit,
	 * credited to the beam's owner; the owner itself is never hit.
	 */
	public static void collideBeam(Joint j, Actor2 unit, int x1, int y1, int x2, int y2) {
		Actor2 source = j.getOwner();
		if (unit == source || !unit.isFlying() || !unit.canBeHitBy(source)) {
			return;
		}
		ActorTemplate[] parts = unit.getParts();
		if (parts == null) {
			return;
		}
		// The segment relative to the unit, px.
		int ax = fixedToPixels(x1 - unit.getX());
		int ay = fixedToPixels(y1 - unit.getY());
		int bx = fixedToPixels(x2 - unit.getX());
		int by = fixedToPixels(y2 - unit.getY());
		for (int i = 0; i < parts.length; i++) {
			if (!isSolid(unit, i)) {
				continue;
			}
			for (int k = 0; k < parts[i].rects.size(); k++) {
				int[] box = shapeBox(unit, i, (Rect) parts[i].rects.elementAt(k), 0, 0);
				// The radius is at least 1 px, so a part less than 1 px across can still be hit.
				long r = Math.max(1, Math.max(box[2], box[3]) / 1000);
				if (segmentDistance(box[0] / 1000, box[1] / 1000, ax, ay, bx, by) <= r * r) {
					unit.onInteract(i, source);
					return;
				}
			}
		}
	}

	/** A destroyed part of a unit no longer collides. */
	private static boolean isSolid(Actor2 actor, int part) {
		// Only Bullet parts can be destroyed; every other actor's parts are always solid.
		return !(actor instanceof Bullet) || ((Bullet) actor).parts[part].isVisible();
	}

	/**
	 * A part's rectangle turned by the actor's heading, shifted by offsetX/offsetY: centre x, y and
	 * half width, half height of the box around it, px * 1000.
	 */
	private static int[] shapeBox(Actor2 actor, int part, Rect rect, int offsetX, int offsetY) {
		int[] centre = rotate(actor.getPartX(part) * 1000 + rect.x, actor.getPartY(part) * 1000 + rect.y, actor.heading);
		// The turn's cosine is the upward part of the heading, its sine the rightward part.
		int c = Math.abs(sin(actor.heading));
		int s = Math.abs(cos(actor.heading));
		// These are half sizes of the box around the turned rectangle, w|cos| + h|sin|. At heading
		// 90, width and height swap; at 45, each is (w + h) * 180 / 255.
		return new int[] { offsetX + centre[0], offsetY + centre[1], (rect.width * c + rect.height * s) / 255,
				(rect.width * s + rect.height * c) / 255 };
	}

	/** Squared distance from point p to the segment a-b. */
	private static long segmentDistance(int px, int py, int ax, int ay, int bx, int by) {
		long dx = bx - ax;
		long dy = by - ay;
		long ex = px - ax;
		long ey = py - ay;
		long length = dx * dx + dy * dy;
		long t = ex * dx + ey * dy;
		// A zero-length segment, or a projection before a, measures from a; past b, it measures
		// from b.
		if (length == 0 || t <= 0) {
			return ex * ex + ey * ey;
		}
		if (t >= length) {
			long fx = px - bx;
			long fy = py - by;
			return fx * fx + fy * fy;
		}
		// The squared distance minus t² / length gives the perpendicular part, truncated by
		// integer division.
		return ex * ex + ey * ey - t * t / length;
	}
}
