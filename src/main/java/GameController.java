/*
 * Drives the game's screens as a static state machine. changeState does the one-off entry work for
 * a screen id, while update, handleInput and render run each frame and switch on HG.screenId to
 * advance splash slides, loading and play. During play, update moves queued actors into a
 * depth-sorted list and per-kind lists, ticks them, tests collisions against the owner's ship,
 * steps level timers and waves, then moves the camera. loadState builds session assets in stage 0
 * and a level in stage 1; the play screens read the level, owner and sprite lists it creates. The
 * dialog, list and message overlays are shared static state, and popState clears it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameController {

	public static int tickCount = 0;
	public static boolean invulnerable = false;
	public static int loadMode = 0;
	static LoadingProgress progressBar;
	/**
	 * Countdown in ms used by handleInput on screens 17, 18, 19 and 22. changeState sets it to
	 * 2500 or 500, and each input tick subtracts 30 before any key is acted on.
	 */
	private static int timer = 0;
	public static long startTime = 0L;
	/**
	 * While positive, the pause screen counts it down once per render and redraws the quit label
	 * in a second colour on odd values.
	 */
	public static int blinkTicks = 0;
	public static int backgroundColor = 0;
	public static int timeout = 0;
	public static int chapterMask = 0;
	public static int bonusLives = 0;
	public static int bonusCredits = 0;
	public static int unlockedMask = 0;
	/** The high score, shown on the records screen. */
	public static int highScore = 0;
	/**
	 * True while the list dialog is open. render then draws the panel, and handleInput sends keys
	 * to handleMenuNav.
	 */
	static boolean inDialog = false;
	public static int scrollVelocity = 0;
	public static int scrollOffset = 0;
	public static ScrollableText listView = null;
	public static Rect viewport = null;
	public static boolean savedInDialog = false;
	public static Rect savedViewport = null;
	public static ScrollableText savedListView = null;
	public static int savedScrollVelocity = 0;
	public static int savedScrollOffset = 0;
	public static boolean savedHudShown = false;
	/**
	 * All live actors in draw order, by ascending getHeight. ships, units and bullets are subsets
	 * holding flying Actor3, Bullet and Pickup actors respectively.
	 */
	public static Vector sprites = null;
	private static Vector ships;
	public static Vector units;
	private static Vector bullets;
	public static Vector effects;
	/**
	 * Actors queued by addSprite. They join sprites only at the next flushPendingSprites, so an
	 * actor added during a tick's loop is not iterated until then.
	 */
	public static Vector pendingAdds = new Vector(10, 5);
	/**
	 * Kept between frames because the TextLabel objects are rebuilt on every render. Each draw
	 * reads the offset and writes it back.
	 */
	public static int labelScroll = 0;
	public static int quitLabelScroll = 0;
	public static int heldKeys = 0;
	public static int pressedKeys = 0;
	private static Actor2 cameraTarget;
	/**
	 * Camera centre in fixed-point world units. getCameraX and getCameraY subtract half the screen
	 * to give the view's top-left corner.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * Offset added by the last shake. updateCamera removes it first, so shake offsets never
	 * accumulate.
	 */
	private static int shakeX;
	private static int shakeY;
	private static int shakeAmount;
	private static int shakeTime;
	/**
	 * Set in loadState stage 1 so the view centre stays half a screen inside the map edges.
	 */
	private static int minCameraX;
	private static int maxCameraX;
	private static int minCameraY;
	private static int maxCameraY;
	private static int targetCameraX;
	private static int targetCameraY;
	/**
	 * Set once the camera reaches its target. After that, updateCamera copies the target directly
	 * instead of easing.
	 */
	private static boolean cameraSnapped;
	public static Level level = null;

	public static Owner owner = null;
	private static int messageType = 0;
	/**
	 * Milliseconds left for the current message. A value of 0 or less, such as -1, keeps the
	 * message up until hideMessage.
	 */
	private static int messageTimer = -1;
	private static TextLabel messageBox = null;
	private static int messageColor = 0;
	/**
	 * 0 draws the message steadily and 1 makes drawMessage blink. The value is also passed to
	 * TextLabel.draw.
	 */
	private static byte messageState = 0;

	/**
	 * Entry work for a newly chosen screen id; ids without a case do nothing. Slide screens reset
	 * splashTimer to 3000 and load an image, going straight to the next screen when loadImage
	 * returns false.
	 */
	public static void changeState(int newState) {
		switch (newState) {
		case 1:
			ScreenManager.init();
			HG.setScreen(2);
			break;

		case 2:
			HG.imageIndex = 0;
			HG.imageOffset = 0;
			HG.splashTimer = 3000;
			if (!HG.loadImage("/P")) {
				HG.setScreen(3);
			}
			break;

		case 3:
			HG.imageIndex = 0;
			HG.splashTimer = 3000;
			HG.loadImage("/L");
			// render and update for screen 3 follow progressBar and LoadingProgress.progress, and
			// update moves to screen 4 once progressBar is null.
			new LoadingProgress(0);
			break;

		case 4:
			HG.imageIndex = 0;
			HG.splashTimer = 3000;
			if (!HG.loadImage("/A")) {
				HG.setScreen(5);
			}
			break;

		case 5:
			HG.splashTimer = 0;
			ScreenManager.pushScreen(5);
			ScreenManager.requestRedraw();
			break;

		case 6:
			HG.imageIndex = 0;
			HG.splashTimer = 3000;
			if (!HG.loadImage("/G")) {
				HG.setScreen(7);
				ScreenManager.pushScreen(0);
				ScreenManager.requestRedraw();
			}
			break;

		case 7:
			HG.splashTimer = 0;
			break;

		case 8:
			HG.imageIndex = 0;
			HG.splashTimer = 3000;
			if (!HG.loadImage("/E")) {
				HG.setScreen(9);
			}
			break;

		case 9:
			HG.instance.destroyApp(false);
			break;

		case 13:
			// Releases resources and collects garbage before choosing the owner. A resumed save is
			// read with loadGame(2); otherwise a new Owner is created. loadState stage 1 later
			// passes this owner to Owner.prepare.
			HG.releaseAll();
			System.gc();
			HG.paused = false;

			if (HG.resumeSavedGame) {
				MathUtil.loadGame(2);
				HG.resumeSavedGame = false;
			} else {
				owner = Owner.create();
			}
			HG.setScreen(14);
			break;

		case 14:
			new LoadingProgress(1);
			break;

		case 17:
			// Sets the 2500 ms wait that handleInput counts down before leaving this screen.
			// Message text 16 is shown for the same time.
			timer = 2500;

			showMessageById(16, 1, 2500);
			// Must follow showMessageById, because showMessage resets messageState to 0.
			messageState = 1;

			HG.releaseAll();
			HG.playSound(10);
			break;

		case 18:
			// When the owner's level bit is set in unlockedMask, the replay intro script
			// (replayIntroScript) is used and the hint stays off. Otherwise the first intro
			// (introScript) is used and the hint is flagged.
			Level lvl = level;
			int introScript = lvl.introScript;

			// Example: owner.level 2 tests bit value 4, that is 1 << 2.
			boolean unlocked = (unlockedMask & (1 << owner.level)) != 0;
			if (unlocked) {
				introScript = lvl.replayIntroScript;
				lvl.hintShown = false;
			} else {
				lvl.hintShown = true;
			}

			// A negative script id means there is no intro, so play starts at once.
			if (introScript >= 0) {
				EventBus.post(introScript, -1, null, false);
			} else {
				lvl.setState(0);
				lvl.checkRestart();
			}

			// Half a second passes before handleInput for screen 18 responds to keys.
			timer = 500;
			HG.playSound(8);
			break;

		case 19:
			HG.releaseAll();
			HG.playSound(9);
			break;

		case 20:
			Hud.setMode(1);
			break;

		case 21:
			break;

		}
	}

	/**
	 * Clears to black, then draws by priority: the pause overlay first, then any pending
	 * ScreenManager redraw, then the view for HG.screenId. Ids without a case show only the black
	 * fill.
	 */
	public static void render(Graphics g) {
		// Clear background
		g.setColor(0);
		g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
		g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

		if (HG.paused) {
			SpriteCache.resetClip(g);

			// Draw common background
			drawBackground(g);

			String quitText = FontUtil.getText(151) + " " + FontUtil.getText(28);

			// Top and bottom text labels
			int w = SpriteCache.screenWidth - 20;
			int pausedY = 8;
			int quitY = SpriteCache.screenHeight - 10 - FontUtil.getFontHeight(1);

			TextLabel hlPaused = new TextLabel(FontUtil.getText(150), w, FontUtil.getFontHeight(1), 1, 28, 28);
			// The label is rebuilt each frame, so its scroll offset is restored before drawing and
			// saved afterwards to keep the text moving.
			hlPaused.scrollOffset = labelScroll;
			hlPaused.draw(g, 10, pausedY, SpriteCache.getTableValue(9), SpriteCache.getTableValue(9), false);
			labelScroll = hlPaused.scrollOffset;

			if (level != null) {
				// The hint list appears only on play screen 21, in an unfinished level whose
				// hintShown is set. In that same case the cursor below is not drawn.
				if (HG.screenId == 21 && !Level.isFinished()) {
					if (level.hintShown) {
						drawList(g, SpriteCache.screenWidth >> 1, FontUtil.getFontHeight(1) + 16);
					}
				}
			}

			TextLabel hlQuit = new TextLabel(quitText, w, FontUtil.getFontHeight(1), 1, 28, 28);
			hlQuit.scrollOffset = quitLabelScroll;
			hlQuit.draw(g, 10, quitY, SpriteCache.getTableValue(9), SpriteCache.getTableValue(9), false);

			if (level == null || HG.screenId != 21 || Level.isFinished()) {
				drawCursor(g);
			} else {
				if (!level.hintShown) {
					drawCursor(g);
				}
			}

			if (blinkTicks > 0) {
				blinkTicks--;
				// Odd counts redraw the quit label in the highlight colour, so it flashes every
				// other frame. Starting from 6, it redraws at 5, 3 and 1.
				if ((blinkTicks % 2) == 1) {
					hlQuit.scrollOffset = quitLabelScroll;
					hlQuit.draw(g, 10, quitY, SpriteCache.getTableValue(9), SpriteCache.getTableValue(13), false);
				}
			}

			// Saved after the possible second draw, so the next frame continues from whichever
			// draw ran last.
			quitLabelScroll = hlQuit.scrollOffset;
			return;
		}

		// A pending ScreenManager redraw takes the whole frame in place of the game view.
		if (ScreenManager.isRedrawNeeded()) {
			ScreenManager.paint(g);
			return;
		}

		int cx, cy;

		switch (HG.screenId) {
		case 17:
		case 18:
		case 19:
		case 20:
		case 22:
			level.paint(g);
			Hud.render(g);
			if (inDialog) {
				drawPanel(g);
			}
			drawMessage(g);
			return;

		case 14:
		case 12:
			if (progressBar != null) {
				int pct = LoadingProgress.progress;
				if (pct > 100)
					pct = 100;

				switch (progressBar.stage) {
				case 1:
					// Fill backgrounds
					g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
					g.setColor(SpriteCache.getTableValue(25));
					g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

					drawBackground(g);

					int barW = SpriteCache.getSpriteWidth(88);
					int barH = SpriteCache.getSpriteHeight(88);
					cx = SpriteCache.screenWidth >> 1;
					cy = (SpriteCache.screenHeight >> 1) + 16;
					// Example: a 100-pixel bar at 40% gives fillW 40.
					int fillW = (barW * pct) / 100;

					drawCursor(g);

					// Filled part of the bar, then the empty rest
					g.setClip(cx - (barW >> 1), cy - barH, fillW, barH);
					SpriteCache.drawSprite(g, cx, cy, 89);
					g.setClip(cx + fillW - (barW >> 1), cy - barH, barW - fillW, barH);
					SpriteCache.drawSprite(g, cx, cy, 88);

					drawLabel(g, 3, cy);
					return;
				// Stage 0 leaves only the black fill.
				case 0:
					return;
				}
			}
			return;

		case 11:
			if (HG.moreGames != null) {
				HG.moreGames.paint(g);
				return;
			}
			break;

		case 3:
			g.setColor(HG.splashColor);
			g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

			try {
				cx = SpriteCache.screenWidth >> 1;
				cy = SpriteCache.screenHeight >> 1;

				int prog = LoadingProgress.progress;
				if (prog > 100) {
					prog = 100;
				}

				// Stars appear only from 70% progress onward.
				if (prog >= 70) {
					StarfieldPage.drawStars(g, 0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
				}

				if (HG.image != null) {
					g.drawImage(HG.image, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				}

				// Progress bar near the bottom
				int barX = SpriteCache.screenWidth >> 1;
				int barY = SpriteCache.screenHeight - 32;
				// The fill is up to 45 pixels wide inside a 48 by 8 outline. For example, 60%
				// gives a 27-pixel fill.
				int width = prog * 45 / 100;
				g.setColor(SpriteCache.getTableValue(21));
				g.fillRect(barX + 2 - 24, barY + 2, 45, 5);
				g.setColor(SpriteCache.getTableValue(20));
				g.fillRect(barX + 2 - 24, barY + 2, width, 5);
				g.drawRect(barX - 24, barY, 48, 8);

				drawLabel(g, 1, barY + 8);
			} catch (Exception e) {
			}
			break;

		case 2:
		case 4:
		case 6:
		case 8:
			g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
			g.setColor(HG.splashColor);
			g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
			StarfieldPage.drawStars(g, 0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

			if (HG.image != null) {
				g.drawImage(HG.image, SpriteCache.screenWidth >> 1, SpriteCache.screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			return;

		case 21:
			level.paint(g);
			Hud.render(g);
			if (inDialog) {
				drawPanel(g);
			}
			drawMessage(g);
			return;

		}
	}

	/**
	 * Per-frame logic, skipped while paused or before HG.drawReady. Each tick counts as 30 ms:
	 * splash screens subtract 30 from splashTimer, and the play timers add or subtract 30.
	 */
	public static void update() {
		if (HG.paused || !HG.drawReady) {
			return;
		}

		switch (HG.screenId) {

		case 2:
			// Each slide lasts 3000 ms, about 100 ticks. loadImage is then called again with the
			// same path, and a false return ends the sequence at screen 3.
			HG.splashTimer -= 30;
			if (HG.splashTimer <= 0) {
				HG.splashTimer = 3000;
				boolean ok = HG.loadImage("/P");
				if (!ok) {
					HG.setScreen(3);
					return;
				}
			}
			break;
		case 14:
			// Screen 14 waits for the level load to finish; once progressBar is null, play begins
			// at screen 18.
			if (progressBar == null) {
				HG.setScreen(18);
			}
			return;

		case 11:
			if (HG.moreGames != null) {
				HG.moreGames.update();
				return;
			}
			break;

		case 4:
			HG.splashTimer -= 30;
			if (HG.splashTimer <= 0) {
				HG.splashTimer = 3000;
				boolean ok = HG.loadImage("/A");
				if (!ok) {
					HG.setScreen(5);
				}
			}
			break;

		case 3:
			if (progressBar == null)
				HG.setScreen(4);
			break;

		case 9:
			HG.instance.destroyApp(false);
			break;

		case 6:
			HG.splashTimer -= 30;
			if (HG.splashTimer <= 0) {
				HG.splashTimer = 3000;
				boolean ok = HG.loadImage("/G");
				if (!ok) {
					HG.setScreen(7);
					ScreenManager.pushScreen(0);
					ScreenManager.requestRedraw();
					return;
				}
			}
			break;

		case 17:
		case 18:
		case 19:
		case 22:
			// Shared tick for these play screens: queued events, level, sprites, HUD and camera,
			// with no collisions or wave logic. Without an owner, nothing after the event flush
			// runs.
			if (ScreenManager.isRedrawNeeded()) {
				return;
			}
			EventBus.flush();
			if (owner == null) {
				return;
			}

			level.update();

			refreshSprites();
			Hud.update();

			updateCamera();
			return;

		// Runs one such tick, switches to screen 21, then calls activate on every actor in the
		// level's own sprite list.
		case 20:
			if (ScreenManager.isRedrawNeeded()) {
				return;
			}
			EventBus.flush();

			level.update();
			refreshSprites();
			Hud.update();
			updateCamera();
			HG.setScreen(21);

			// Start every actor of the level
			Level current = level;
			int actorCount = current.sprites.size();
			for (int i = 0; i < actorCount; i++) {
				((Actor2) current.sprites.elementAt(i)).activate();
			}
			return;

		case 21:
			// Main play tick, in this order: events, objective checks, spawns and sequences,
			// timers, scroll speed, level state, sprite updates, collisions, then wave end and
			// camera.
			if (ScreenManager.isRedrawNeeded()) {
				return;
			}

			EventBus.flush();
			if (level != null) {
				Level lvl = level;

				// delay counts down 30 per tick; when it drops below zero the block below runs
				// and then reloads it to 1000, so the objective check runs about once per second.
				lvl.delay -= 30;

				if (lvl.delay < 0) {
					EventBus.post(13, null, 0, 0, 0, 0, true);
					// Open timed objectives (type 2) fail once their time is up.
					for (int i = lvl.triggers.length - 1; i >= 0; i--) {
						int[] entry = lvl.triggers[i];
						// Only entries whose entry[4] is 1 are checked. entry[6] receives the
						// elapsed whole seconds; for example, timer 7350 stores 7.
						if (entry[4] == 1) {
							switch (entry[0]) {
							case 2:
								entry[6] = lvl.timer / 1000;
								// entry[3] is compared in seconds against timer in milliseconds;
								// an entry with entry[3] == 5 fails once timer passes 5000.
								if (lvl.timer > entry[3] * 1000) {
									lvl.failObjective(i);
								}
								break;
							}
						}
					}

					// Reset time for next check
					lvl.delay = 1000;
				}
				lvl.spawnEnemies();
				lvl.updateSequences();

				// Advance the running timers and report each full second
				for (int i = 0; i < lvl.timers.length; i++) {
					// Only timers whose bit is set in flagBits advance; each runs 30 ms per tick,
					// the frame step used throughout this file.
					if ((lvl.flagBits & 1 << i) > 0) {
						lvl.timers[i] += 30;
						// True only on the tick that crosses a whole second. Going from 990 to
						// 1020 compares 0 with 1, so event 15 is posted with the timer's index and
						// value.
						if (lvl.timers[i] / 1000 != (lvl.timers[i] - 30) / 1000) {
							EventBus.post(15, null, i, lvl.timers[i], 0, 0, false);
						}
					}
				}

				lvl.timer += 30;

				if (lvl.scrollSpeed != lvl.targetSpeed) {
					// The scroll speed closes 5% of the remaining gap per tick, with a minimum
					// step of 1 so it always arrives. A gap of 200 moves 10; a gap of 15 gives 0
					// from the division, so the step becomes 1.
					int animSpeed = Math.abs(lvl.targetSpeed - lvl.scrollSpeed);
					animSpeed = Math.max(1, animSpeed * 5 / 100);
					if (lvl.targetSpeed < lvl.scrollSpeed) {
						lvl.scrollSpeed -= animSpeed;
					} else {
						lvl.scrollSpeed += animSpeed;
					}
				}

				lvl.updateState();

				sprites.size();
				{
					// Queued actors join before the pass, so their first onUpdate runs in this
					// same tick.
					flushPendingSprites();
					int size = sprites.size();
					for (int i = 0; i < size; i++) {
						Actor2 spr = (Actor2) sprites.elementAt(i);
						if (!spr.active) {
							// A dead actor leaves every list. i steps back so the element that
							// shifted into its slot is not skipped, and size is re-read because
							// the vector shrank.
							sprites.removeElement(spr);
							ships.removeElement(spr);
							units.removeElement(spr);
							bullets.removeElement(spr);
							effects.removeElement(spr);
							size = sprites.size();
							i--;
							continue;
						}
						// Invisible actors stay listed but are not updated.
						if (spr.visible) {
							spr.onUpdate();
						}
					}
				}

				// Counts are read once, after the update pass, for the collision loops below.
				int shipCount = ships.size();
				int unitCount = units.size();
				int bulletCount = bullets.size();

				// Bullet-Actor collisions
				for (int i = 0; i < unitCount; i++) {
					// Each visible Bullet is tested against the ship, against every visible Bullet
					// whose unit type equals its template's typeId, and against every Pickup it
					// does not own.
					Bullet bullet = (Bullet) units.elementAt(i);
					if (bullet.visible) {
						// Skips the pair where this Bullet is the ship itself.
						if (bullet != owner) {
							MathUtil.collide(bullet, owner, true);
						}

						// Targeted collision
						if (bullet.getTemplate().typeId != -1) {
							int targetType = bullet.getTemplate().typeId;
							for (int j = 0; j < unitCount; j++) {
								Bullet other = (Bullet) units.elementAt(j);
								if (other.visible && other.getUnitType() == targetType) {
									MathUtil.collide(bullet, other, true);
								}
							}
						}

						// Pickup collision
						for (int j = 0; j < bulletCount; j++) {
							Pickup pickup = (Pickup) bullets.elementAt(j);
							if (pickup.getOwner() != bullet) {
								MathUtil.collide(bullet, pickup, true);
							}
						}
					}
				}

				for (int i = 0; i < shipCount; i++) {
					Actor2 ac = (Actor2) ships.elementAt(i);
					// The cast holds because flushPendingSprites puts only Actor3 instances in
					// ships.
					byte kind = ((Actor3) ac).template.kind;
					// Only ships of template kind 5 or 0 are tested against the ship.
					if (ac.visible && (kind == 5 || kind == 0)) {
						MathUtil.collide(ac, owner, true);
					}
				}

				// Level check
				Level currentLevel = level;

				// The spawn countdown only runs once the field holds no enemies. When it expires,
				// the last wave finishes the level and any other wave starts the next one.
				if (currentLevel.waveUnits.isEmpty() && !Level.isFinished()) {
					currentLevel.spawnTimer -= 30;
					if (currentLevel.spawnTimer < 0) {
						// scriptIndex + 1 at or past the end of scripts marks the last wave.
						if (currentLevel.scriptIndex + 1 >= currentLevel.scripts.length) {
							currentLevel.finish(true);
						} else {
							currentLevel.advanceScript();
						}
					}
				}

				Hud.update();
				updateCamera();
				return;
			}

			break;

		case 8:
			HG.splashTimer -= 30;
			if (HG.splashTimer <= 0) {
				HG.splashTimer = 3000;
				boolean ok = HG.loadImage("/E");
				if (!ok) {
					HG.setScreen(9);
				}
			}
			break;
		}
	}

	/**
	 * Moves queued actors into sprites, keeping ascending getHeight order so later entries paint
	 * on top, and files flying actors into their kind lists. A new actor goes after the last
	 * element whose height is at most its own, so equal heights keep arrival order. Example: with
	 * heights [1,3,3,5] and a new 3, the scan passes 5, stops at the second 3 and inserts at index
	 * 3.
	 */
	private static void flushPendingSprites() {
		int pendCount = pendingAdds.size();
		for (int i = 0; i < pendCount; i++) {
			// Index of the current last element, taken before this actor is placed. It is -1 for
			// an empty list, which the branch below handles.
			int size = sprites.size() - 1;
			Actor2 newActor = (Actor2) pendingAdds.elementAt(i);
			newActor.updateScreenPos();

			Actor2 actor = newActor;
			// Only flying actors enter the kind lists used for collisions. Others are only drawn
			// and ticked.
			if (actor.isFlying()) {
				if (actor instanceof Bullet) {
					units.addElement(actor);
				} else if (actor instanceof Pickup) {
					bullets.addElement(actor);
				} else if (actor instanceof Actor3) {
					ships.addElement(actor);
				}
			}

			if (sprites.size() == 0) {
				sprites.addElement(newActor);
				continue;
			}

			// Insert sorted by depth
			int depth = newActor.getHeight();
			for (int j = size; j >= 0; j--) {
				Actor2 old = (Actor2) sprites.elementAt(j);
				if (old.getHeight() <= depth) {
					if (j < size) {
						sprites.insertElementAt(newActor, j + 1);
					} else {
						// j equal to size means no element is higher, so the actor goes at the
						// end.
						sprites.addElement(newActor);
					}
					break;
				}
				// No element was low enough, so the actor goes first.
				if (j == 0) {
					sprites.insertElementAt(newActor, 0);
					break;
				}
			}
		}
		// Every queued actor has been placed, so the queue is emptied in one step.
		pendingAdds.removeAllElements();
	}

	/**
	 * The actor appears in sprites and the kind lists at the next flush, in update or
	 * refreshSprites.
	 */
	public static void addSprite(Actor2 sprite) {
		pendingAdds.addElement(sprite);
	}

	/**
	 * Removes a sprite from all internal collections.
	 */
	public static void removeSprite(Actor2 sprite) {
		sprites.removeElement(sprite);
		ships.removeElement(sprite);
		units.removeElement(sprite);
		bullets.removeElement(sprite);
		effects.removeElement(sprite);
		// Dropping it from the queue as well stops a removed actor from being added back at the
		// next flush.
		pendingAdds.removeElement(sprite);
	}

	/**
	 * As in the screen-21 pass, dead sprites are dropped from every list.
	 */
	private static void refreshSprites() {
		flushPendingSprites();
		for (int i = 0; i < sprites.size(); i++) {
			Actor2 spr = (Actor2) sprites.elementAt(i);

			// Remove if not alive
			if (!spr.active) {
				removeSprite(spr);
				// removeSprite shifted later elements down, so the index steps back. The loop
				// re-reads size on each pass.
				i--;
				continue;
			}

			if (spr.visible) {
				// These screens call onTick, while screen 21 calls onUpdate.
				spr.onTick();
			}
		}
	}

	/**
	 * Paints visible actors in list order, so the depth order kept by flushPendingSprites decides
	 * overlap.
	 */
	public static void renderSprites(Graphics g) {
		int size = sprites.size();
		for (int i = 0; i < size; i++) {
			Actor2 spr = (Actor2) sprites.elementAt(i);
			if (spr.visible) {
				spr.paint(g);
			}
		}
	}

	private static void drawCursor(Graphics g) {
		// Draw blinking cursor line
		g.setColor(SpriteCache.getTableValue(32));
		g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
		// The two-pixel line shows during alternate 500 ms periods of the system clock.
		if ((System.currentTimeMillis() / 500 & 1) != 0) {
			g.drawLine(20, 38, 25, 38);
			g.drawLine(20, 39, 25, 39);
		}
	}

	/**
	 * Draws a nine-slice frame from sprite 103, inset from the screen edges by that sprite's size.
	 */
	private static void drawBackground(Graphics g) {
		int border = SpriteCache.getSpriteWidth(103);
		SpriteCache.drawNineSlice(g, border, SpriteCache.getSpriteHeight(103), SpriteCache.screenWidth - (border * 2),
				SpriteCache.screenHeight - (border * 2), 103);
	}

	/**
	 * Starts a shake of 500 ms at up to 3 pixels each way. updateCamera applies it as random
	 * offsets, 17 ticks in all, until shakeTime reaches 0.
	 */
	public static void startShake(int x, int y) {
		shakeTime = 500;
		shakeAmount = 3;
	}

	/**
	 * Undoes the last shake, then snaps or eases the centre toward the target, applies a new shake
	 * while shakeTime lasts, and clamps to the bounds.
	 */
	private static void updateCamera() {
		cameraX -= shakeX;
		cameraY -= shakeY;

		if (cameraTarget != null) {
			updateCameraTarget();
			if (cameraSnapped) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
			} else {
				int dx = targetCameraX - cameraX;
				int dy = targetCameraY - cameraY;

				// 5% lerp
				int stepX = dx * 5 / 100;
				int stepY = dy * 5 / 100;

				if (Math.abs(stepX) <= MathUtil.pixelsToFixed(1))
					cameraX = targetCameraX;
				else
					cameraX += stepX;

				if (Math.abs(stepY) <= MathUtil.pixelsToFixed(1))
					cameraY = targetCameraY;
				else
					cameraY += stepY;

				// Event 5 is posted once on arrival, since cameraSnapped then makes later ticks
				// copy the target directly.
				if (cameraX == targetCameraX && cameraY == targetCameraY) {
					cameraSnapped = true;
					EventBus.post(5, null);
				}
			}
		}

		shakeX = 0;
		shakeY = 0;

		if (shakeTime != 0) {
			shakeTime -= 30;
			if (shakeTime < 0)
				shakeTime = 0;

			// A fresh random offset each tick of up to shakeAmount pixels per axis. It is kept in
			// shakeX and shakeY so the next call can undo it.
			shakeX = MathUtil.pixelsToFixed(MathUtil.randomRange(-shakeAmount, shakeAmount));
			shakeY = MathUtil.pixelsToFixed(MathUtil.randomRange(-shakeAmount, shakeAmount));
			cameraX += shakeX;
			cameraY += shakeY;
		}

		cameraX = MathUtil.clamp(cameraX, minCameraX, maxCameraX);
		cameraY = MathUtil.clamp(cameraY, minCameraY, maxCameraY);

		// The vertical centre is then set from mapHeight shifted left by 4, less half the screen
		// height, in pixels. Example: mapHeight 20 on a 320-pixel screen gives 320 - 160 = 160
		// pixels.
		cameraY = MathUtil.pixelsToFixed((level.mapHeight << 4) - (SpriteCache.screenHeight / 2));
	}

	/**
	 * With snap, the camera jumps to the clamped target now. Otherwise updateCamera eases toward
	 * it from the current position.
	 */
	public static void setCameraTarget(Actor2 target, boolean snap) {
		cameraTarget = target;
		cameraSnapped = false;

		if (snap) {
			updateCameraTarget();
			cameraX = targetCameraX;
			cameraY = targetCameraY;
			cameraSnapped = true;
		}
	}

	/**
	 * Subtracts half the screen width in fixed point, turning the centre into the view's left
	 * edge.
	 */
	public static int getCameraX() {
		return cameraX - MathUtil.pixelsToFixed(SpriteCache.screenWidth >> 1);
	}

	public static int getCameraY() {
		return cameraY - MathUtil.pixelsToFixed(SpriteCache.screenHeight >> 1);
	}

	/**
	 * The target is the followed actor's position clamped to the camera bounds, or the current
	 * centre when nothing is followed.
	 */
	private static void updateCameraTarget() {
		if (cameraTarget != null) {
			targetCameraX = MathUtil.clamp(cameraTarget.getX(), minCameraX, maxCameraX);
			targetCameraY = MathUtil.clamp(cameraTarget.getY(), minCameraY, maxCameraY);
		} else {
			targetCameraX = cameraX;
			targetCameraY = cameraY;
		}
	}

	/** Reads the level block with the given index from the stream, skipping the others. */
	private static void loadLevel(DataInputStream da, int levelIndex) throws IOException {
		da.readShort();
		short blockCount = da.readShort();

		for (int i = 0; i < blockCount; i++) {
			// Each block starts with its byte length, which lets skipBytes pass over unwanted
			// blocks. The loop continues past the wanted block, so Level must consume exactly that
			// block's bytes for the later lengths to line up.
			short size = da.readShort();
			if (i == levelIndex) {
				level = new Level(da, levelIndex);
			} else {
				// Skip the rest of this block
				da.skipBytes(size);
			}
		}
	}

	/**
	 * Per-frame key handling for the play screens. Key 16 on screens 21, 18, 19 and 22 replaces
	 * the screen stack with screen 4.
	 */
	public static void handleInput() {
		switch (HG.screenId) {
		case 21:
			if (Keys.isPressed(16)) {
				ScreenManager.clearScreens();
				ScreenManager.pushScreen(4);
				ScreenManager.requestRedraw();
				return;
			}

			if (inDialog) {
				handleMenuNav();
			} else if (!owner.alive) {
				return;
			}
			break;

		case 18:
		case 19:
			if (Keys.isPressed(16)) {
				ScreenManager.clearScreens();
				ScreenManager.pushScreen(4);
				ScreenManager.requestRedraw();
				return;
			}

			// Keys are ignored until timer, set by changeState, runs out.
			timer -= 30;
			if (timer <= 0) {
				Level lvl = level;
				if (lvl != null && lvl.won) {
					if (Keys.isPressed(17) || Keys.isPressed(15)) {
						if (lvl.fadeHold > 0) {
							// Either key cuts the title card's hold short.
							lvl.fadeHold = 0;
						}
					}
				}

				// Inside a dialog, key 17 closes it at once. Other input goes to handleMenuNav,
				// which also closes the dialog on 17 or 22.
				if (inDialog) {
					if (Keys.isPressed(17)) {
						exitDialog();
					} else {
						handleMenuNav();
					}
					break;
				}
			}
			break;

		case 17:
			timer -= 30;
			if (timer <= 0) {
				// After the wait, the save may be dropped first. Screen 9 follows when a credit
				// remains or coins are infinite, otherwise screen 10. Because timer stays at or
				// below zero, this runs on every tick while screen 17 remains.
				MathUtil.dropSaveIfOutOfCredits();

				// The continue screen needs a credit to offer.
				if (owner.credits > 0 || owner.infiniteCoins) {
					ScreenManager.clearScreens();
					ScreenManager.pushScreen(9);
					ScreenManager.requestRedraw();
				} else {
					ScreenManager.clearScreens();
					ScreenManager.pushScreen(10);
					ScreenManager.requestRedraw();
				}
			}
			break;

		case 22:
			if (Keys.isPressed(16)) {
				ScreenManager.clearScreens();
				ScreenManager.pushScreen(4);
				ScreenManager.requestRedraw();
				return;
			}
			timer -= 30;
			if (timer <= 0) {
				if (inDialog) {
					if (Keys.isPressed(17)) {
						exitDialog();
					} else {
						handleMenuNav();
					}
				}
			}
			break;
		}
	}

	/**
	 * Opens the dialog. The viewport sits 10 pixels in from each side, starts half of sprite 103's
	 * height plus 8 down, and leaves room below for the frame and one line of font 1. A new empty
	 * list fills it, and scrolling restarts at the top.
	 */
	public static void initGameView() {
		int cHeight = SpriteCache.getSpriteHeight(103);
		inDialog = true;

		viewport = new Rect(10, cHeight / 2 + 8, SpriteCache.screenWidth - 20,
				SpriteCache.screenHeight - cHeight - 16 - FontUtil.getFontHeight(1));

		listView = new ScrollableText(viewport.width, viewport.height, 0, 90);
		scrollVelocity = 0;
		scrollOffset = 0;
	}

	/**
	 * Works on the items already added. It caps conf[3] at conf[9] in the list's first state
	 * entry, then shrinks the viewport to the list's height and moves it down by half the
	 * difference. A 200-high viewport with a 120-high list moves y down by 40.
	 */
	public static void updateListView() {
		int[] conf = (int[]) listView.state[0];
		if (conf[3] > conf[9])
			conf[3] = conf[9];

		// Shrink the viewport to the list and center it
		int listHeight = listView.getHeight();
		int h = viewport.height;
		if (listHeight < h) {
			viewport.height = listHeight;
			viewport.y += h - listHeight >> 1;
		}
	}

	/**
	 * Replaces any open dialog with a new list holding text menuId in preset 0.
	 */
	public static void showListMenu(int menuId) {
		initGameView();
		listView.addItem(FontUtil.getText(menuId), ScrollableText.getPreset(0));
	}

	/**
	 * Does nothing until initGameView has created a list.
	 */
	public static void addListItem(Object item, int preset) {
		if (listView != null) {
			listView.addItem(item, ScrollableText.getPreset(preset));
		}
	}

	/**
	 * Closes the dialog, unpauses the level and posts event 7. Key state is cleared so the closing
	 * press is not seen again by play.
	 */
	private static void exitDialog() {
		inDialog = false;
		level.paused = false;
		EventBus.post(7, null);
		Keys.clearPressed();
		Keys.resetState();
	}

	/**
	 * Draws the list centred on x with its top at y. Outside pause, frame 2 of sprite 90 is also
	 * drawn at the screen bottom, half the sprite's width in from the left.
	 */
	private static void drawList(Graphics g, int x, int y) {
		g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
		listView.paint(g, x, y, Graphics.HCENTER | Graphics.TOP);
		if (!HG.paused) {
			SpriteCache.drawSpriteFrame(g, SpriteCache.getSpriteWidth(90) >> 1, SpriteCache.screenHeight, 90, 2);
		}
	}

	/**
	 * Frames the list in nine-slice 103, with a height that follows the list and is limited to fit
	 * the screen. With lowY at twice sprite 103's height, the frame starts at three quarters of
	 * lowY and the list at a quarter of lowY plus 16.
	 */
	private static void drawPanel(Graphics g) {
		int offset = SpriteCache.getSpriteWidth(103) << 1;

		int lowY = SpriteCache.getSpriteHeight(103) << 1;
		int frameHeight = listView.getHeight() - SpriteCache.getSpriteHeight(103) + 8;

		if (frameHeight > (SpriteCache.screenHeight - (lowY * 3 / 2)) - SpriteCache.getSpriteHeight(103)) {
			frameHeight = SpriteCache.screenHeight - (lowY * 3 / 2);
		}

		// Draw Quad (Frame)
		SpriteCache.drawNineSlice(g, offset / 2, lowY * 3 / 4, SpriteCache.screenWidth - offset, frameHeight, 103);

		drawList(g, SpriteCache.screenWidth >> 1, (lowY / 4) + 16);
	}

	/**
	 * Needs listView set. Keys 22 or 17 close the dialog, but the scroll handling below still runs
	 * this tick. Key 12 raises and key 11 lowers scrollVelocity by one per tick, capped at ±10.
	 * With neither key pressed it decays toward zero, so after velocity 4 the list coasts 3, 2 and
	 * 1 more, 6 units in all, within 0 and getMaxScroll.
	 */
	public static void handleMenuNav() {
		// Handle Dialog exit
		if (Keys.isPressed(22) || Keys.isPressed(17)) {
			exitDialog();
		}

		boolean scrolling = false;
		if (Keys.isPressed(12)) {
			scrollVelocity++;
			scrolling = true;
		}
		if (Keys.isPressed(11)) {
			scrollVelocity--;
			scrolling = true;
		}

		if (!scrolling) {
			if (scrollVelocity > 0)
				scrollVelocity--;
			else if (scrollVelocity < 0)
				scrollVelocity++;
		} else {
			scrollVelocity = MathUtil.clamp(scrollVelocity, -10, 10);
		}

		if (scrollVelocity != 0) {
			scrollOffset += scrollVelocity;
			scrollOffset = MathUtil.clamp(scrollOffset, 0, listView.getMaxScroll());
			listView.setOffset(0, scrollOffset);
		}
	}

	public static void setMessageState(byte s) {
		// Turns on blinking for the current message.
		messageState = 1;
	}

	static void showMessageById(int id, int type, int time) {
		// Id -1 shows nothing and leaves the current message as it is.
		if (id != -1) {
			showMessage(FontUtil.getText(id), type, time);
		}
	}

	/**
	 * Replaces the current message. Type 0 sits in the upper quarter with table colour 16; any
	 * other type is centred with colour 17. time is in ms, and 0 or less keeps the message up.
	 * State returns to steady, so a caller wanting blink sets it afterwards.
	 */
	static void showMessage(String s, int type, int time) {
		messageType = type;
		messageTimer = time;
		messageColor = SpriteCache.getTableValue(messageType == 0 ? 16 : 17);
		messageState = 0;
		messageBox = new TextLabel(s, SpriteCache.screenWidth - 14, -1, 3, 164, 164);
	}

	static void hideMessage() {
		messageBox = null;
	}

	static void setMessageColor(int color, int darkColor) {
		// darkColor is ignored.
		messageColor = color;
	}

	/**
	 * The timer drops 30 ms per drawn frame, so a 2500 ms message needs 84 drawn frames. Frames
	 * hidden by blinking return early and do not count.
	 */
	private static void drawMessage(Graphics g) {
		if (messageBox == null)
			return;

		int by = messageBox.height;
		if (messageType == 0) {
			// Upper quarter of the screen
			by = (SpriteCache.screenHeight >> 2) - (by >> 1);
		} else {
			// Centered in the middle of the screen
			by = (SpriteCache.screenHeight - by) >> 1;
		}

		// Keeps the box at least 7 pixels from the top when its placement would start above that.
		if (by < 7)
			by = 7;

		switch (messageState) {
		case 1: // Blinking
			// Hidden during alternate 100 ms periods of the clock.
			if ((System.currentTimeMillis() / 100 & 1) == 0)
				return;
			break;
		default:
			break;
		}

		messageBox.draw(g, 7, by, messageColor, messageState, false);

		if (messageTimer > 0 && (messageTimer -= 30) <= 0) {
			messageBox = null;
		}
	}

	/**
	 * Draws text 88 centred with 10-pixel margins, 6 pixels below y. It shares labelScroll with
	 * the pause title, so both continue the same scroll position.
	 */
	private static void drawLabel(Graphics g, int fontIndex, int y) {
		g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
		g.setFont(FontUtil.fonts[fontIndex]);

		int color = SpriteCache.getTableValue(20);
		int width = SpriteCache.screenWidth - 20;
		int lh = FontUtil.getFontHeight(1);

		int x = (SpriteCache.screenWidth - width) >> 1;
		int textY = y + 6;

		TextLabel tl = new TextLabel(FontUtil.getText(88), width, lh, 1, 28, 28);
		tl.scrollOffset = labelScroll;
		tl.draw(g, x, textY, color, color, false);
		labelScroll = tl.scrollOffset;
	}

	/**
	 * Leaving a game for the main menu: drops the level's sprites, the camera target, the dialog,
	 * list and message, and the copy of them HG.pauseApp keeps.
	 */
	public static void popState() {
		sprites = null;
		ships = null;
		units = null;
		bullets = null;
		effects = null;
		// Emptied rather than set to null, because addSprite and flushPendingSprites use it
		// without a null check.
		pendingAdds.removeAllElements();
		cameraTarget = null;
		inDialog = false;
		listView = null;
		viewport = null;
		messageBox = null;
		messageTimer = -1;
		savedInDialog = false;
		savedViewport = null;
		savedListView = null;
		savedScrollVelocity = 0;
		savedScrollOffset = 0;
		savedHudShown = false;
	}

	/**
	 * True only when ScreenManager's current screen is 5 or 0.
	 */
	public static boolean isInMenu() {
		if (ScreenManager.getCurrentScreen() != 5 && ScreenManager.getCurrentScreen() != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Command 8 plays the level's music track. Commands 9 and 10 are accepted with no action, and
	 * any other id returns false.
	 */
	public static boolean onCommand(int id) {
		switch (id) {
		case 8:
			HG.playSound(level.musicTrack);
			return true;
		case 9:
			return true;
		case 10:
			return true;
		}
		return false;
	}

	/**
	 * Puts the ship at the start of the level (Level.checkRestart): the level's own units return
	 * to their spawn places, and the ship comes in from below the map at its centre, as after a
	 * respawn. snap makes the camera jump to the ship instead of gliding there. The camera is
	 * placed at once, so the first wave's script sees the view where play has it.
	 */
	static void placeShip(Owner ship, boolean snap) {
		Vector levelUnits = level.sprites;
		for (int i = levelUnits.size() - 1; i >= 0; i--) {
			if (levelUnits.elementAt(i) instanceof Bullet) {
				((Bullet) levelUnits.elementAt(i)).reset();
			}
		}

		ship.posX = MathUtil.tilesToFixed(level.mapWidth) / 2;
		ship.respawn();
		// Stops the ship being queued twice when it is already listed or waiting in pendingAdds.
		if (!sprites.contains(ship) && !pendingAdds.contains(ship)) {
			addSprite(ship);
		}
		setCameraTarget(ship, snap);
		updateCamera();
	}

	/**
	 * Blocking loader run in two stages that reports progress through LoadingProgress. Any
	 * exception is printed and ends the stage at that point.
	 */
	public static void loadState(int stage) {
		try {
			HG.pauseRequested = false;
			labelScroll = 0;

			switch (stage) {

			case 0:
				HG.sessionTime = System.currentTimeMillis();

				FontUtil.loadTexts(0, true);
				FontUtil.initFont();
				LoadingProgress.setProgress(5);

				HG.moreGames = new MoreGamesScreen(HG.instance);
				LoadingProgress.setProgress(10);
				HG.initSounds();

				SpriteCache.loadSpriteData();
				SpriteCache.loadPalettes();

				// Image loading follows group flags. After all flags are cleared, groups 7, 9, 10
				// and 6 are marked before loadSpriteImages runs.
				SpriteCache.clearAllFlags();
				SpriteCache.setFlagsByGroup(7, 1);
				SpriteCache.setFlagsByGroup(9, 1);
				SpriteCache.setFlagsByGroup(10, 1);
				SpriteCache.setFlagsByGroup(6, 1);

				LoadingProgress.setProgress(45);
				SpriteCache.loadSpriteImages(75);
				LoadingProgress.setProgress(100);

				// After the assets load, the splash stays up for at least 3000 ms from
				// sessionTime. If loading already took longer, splashTimer is zeroed instead.
				try {
					Thread.sleep(500);
				} catch (Exception e) {

				}
				// Minimum delay for splash screen visibility
				long targetTime = HG.sessionTime + 3000;
				long currentTime = System.currentTimeMillis();
				long diff = targetTime - currentTime;
				if (diff > 0) {
					try {
						Thread.sleep(diff);
					} catch (Exception e) {
					}
				} else {
					HG.splashTimer = 0;
				}
				break;

			case 1:
				// Group 5 is marked and groups 1, 2, 4, 6 and 8 are unmarked. Group 6 is marked
				// again below, before the level images load.
				SpriteCache.setFlagsByGroup(5, 1);
				SpriteCache.setFlagsByGroup(1, 0);
				SpriteCache.setFlagsByGroup(2, 0);
				SpriteCache.setFlagsByGroup(6, 0);
				SpriteCache.setFlagsByGroup(8, 0);
				SpriteCache.setFlagsByGroup(2, 0);
				SpriteCache.setFlagsByGroup(4, 0);

				// New lists for this level, so any actors from an earlier session are dropped.
				sprites = new Vector(100, 20);
				pendingAdds = new Vector(50, 5);
				ships = new Vector(20, 20);
				units = new Vector(20, 20);
				bullets = new Vector(60, 20);
				effects = new Vector(2, 1);
				messageBox = null;
				inDialog = false;

				int loadLevel = HG.startLevel;
				// startLevel chooses the level unless a saved owner exists and loadMode is not 2.
				if (owner != null && loadMode != 2) {
					loadLevel = owner.level;
				}

				DataInputStream ds = null;
				try {
					// Bullet, Actor3 and Pickup data come from one resource in this order, each
					// reader consuming its own part of the stream.
					ds = new DataInputStream(HG.instance.getClass().getResourceAsStream("do"));
					Bullet.loadTemplates(ds);
					Actor3.loadTemplates(ds);
					Pickup.load(ds);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						ds.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					ds = new DataInputStream(HG.instance.getClass().getResourceAsStream("dd"));
					Animation.load(ds);
					ds.close();

					ds = new DataInputStream(HG.instance.getClass().getResourceAsStream("dm"));
					// The stream is read past the blocks before the wanted level; see loadLevel.
					loadLevel(ds, loadLevel);
					LoadingProgress.setProgress(20);
					LoadingProgress.setProgress(25);
					LoadingProgress.setProgress(35);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						ds.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				LoadingProgress.setProgress(35);

				owner = Owner.prepare(owner);

				SpriteCache.setFlagsByGroup(6, 1);
				SpriteCache.clearUnusedImages();
				SpriteCache.loadSpriteImages(70);

				// The camera bounds keep the centre half a screen inside the map. A 320-pixel-wide
				// map on a 240-pixel screen allows centres from 120 to 200 pixels, in fixed point.
				int levelWidth = MathUtil.tilesToFixed(level.mapWidth);
				int levelHeight = MathUtil.tilesToFixed(level.mapHeight);

				cameraX = levelWidth >> 1;
				cameraY = MathUtil.tilesToFixed(level.mapHeight) >> 1;
				cameraTarget = null;
				shakeTime = 0;
				shakeAmount = 0;
				shakeX = 0;
				shakeY = 0;
				minCameraX = MathUtil.pixelsToFixed(SpriteCache.screenWidth >> 1);
				maxCameraX = levelWidth - MathUtil.pixelsToFixed(SpriteCache.screenWidth >> 1);
				minCameraY = MathUtil.pixelsToFixed(SpriteCache.screenHeight >> 1);
				maxCameraY = levelHeight - MathUtil.pixelsToFixed(SpriteCache.screenHeight >> 1);

				level.buildLayers();
				owner.reset();
				// Saves with the same argument 2 that changeState(13) passes to loadGame when
				// resuming.
				MathUtil.saveGame(2);

				LoadingProgress.setProgress(85);
				Hud.init();
				Keys.clearPressed();
				Keys.resetState();

				LoadingProgress.setProgress(100);
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

				HG.releaseAll();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
