/*
 * Drives the running game through Emu and checks a new game, play, damage, pausing, the pause menu
 * and losing every ship. One game is booted for the whole class, and the tests run in name order
 * because each one starts from the state the previous one left behind. Test a starts chapter 0,
 * and b to e use that level until e quits to the main menu. Test f then starts a fresh game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 8, 10, 11 and 12: a new game, playing a level, losing ships, the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * The game boots once for the class, and the sound question is answered with no (DOWN before
	 * FIRE).
	 */
	@BeforeClass
	public static void boot() {
		Emu.bootToMainMenu(false);
	}

	@Test
	public void a_newGameLoadsTheLevelShowsItsIntroAndPlays() {
		// The watcher is started before Play is chosen, so it records every HG state from the menu
		// through the load. It also notes whether stage 1 of the loading bar showed while in state
		// 14.
		Emu.Watcher watcher = new Emu.Watcher(14, 1);
		Emu.startChapter(0);
		watcher.interrupt();
		assertTrue("level-load bar", watcher.barSeen);
		Vector states = watcher.states;
		// Compares first appearances: the load state 14 must come before the intro state 18, which
		// must come before play in state 21.
		assertTrue(states.toString(), states.indexOf(new Integer(14)) < states.indexOf(new Integer(18)));
		assertTrue(states.toString(), states.indexOf(new Integer(18)) < states.indexOf(new Integer(21)));
		assertEquals(0, GameController.owner.level);
		assertTrue("waves come in", GameController.level.waveUnits.size() > 0);
	}

	/**
	 * Sums the health of every part. destroyShip passes this sum as the damage amount.
	 */
	private static int hullPoints(Bullet unit) {
		int sum = 0;
		for (int i = 0; i < unit.parts.length; i++) {
			sum += unit.parts[i].health;
		}
		return sum;
	}

	private static Pickup shotOf(boolean player) {
		// Works on a clone, so the game loop can add or remove sprites while the list is scanned.
		// Returns the first shot whose owner is set and is, or is not, the player's ship, as
		// asked.
		Vector shots = (Vector) GameController.sprites.clone();
		for (int i = 0; i < shots.size(); i++) {
			if (shots.elementAt(i) instanceof Pickup) {
				Actor2 shooter = ((Pickup) shots.elementAt(i)).getOwner();
				if (shooter != null && (shooter == GameController.owner) == player) {
					return (Pickup) shots.elementAt(i);
				}
			}
		}
		return null;
	}

	@Test
	public void b_shipMovesWithinTheScreenAndFiresEnemiesComeInFormationShootAndDie() {
		final Owner ship = GameController.owner;
		// Keeps this ship from running out of lives while it flies and gets hit in tests b and c.
		ship.infiniteLives = true;
		Emu.waitFor("the ship to fly in", new Emu.Condition() {
			public boolean holds() {
				return ship.moveMode == 0;
			}
		});
		int x = ship.getX();
		Emu.key(Emu.RIGHT, true);
		Emu.frames(10);
		Emu.key(Emu.RIGHT, false);
		assertTrue("moves right", ship.getX() > x);
		Emu.key(Emu.LEFT, true);
		Emu.frames(120);
		Emu.key(Emu.LEFT, false);
		// Holding LEFT for 120 frames must leave the ship at the screen's left edge, not past it.
		assertTrue("stays on the screen: " + ship.screenX, ship.screenX >= 0 && ship.getX() >= 0);
		x = ship.getY();
		Emu.key(Emu.UP, true);
		Emu.frames(10);
		Emu.key(Emu.UP, false);
		assertTrue("moves up", ship.getY() < x);

		assertNotNull("the ship fires on its own", shotOf(true));
		Emu.waitFor("a wave", new Emu.Condition() {
			public boolean holds() {
				return !GameController.level.waveUnits.isEmpty();
			}
		});
		final Bullet enemy = (Bullet) GameController.level.waveUnits.elementAt(0);
		assertNotNull("in a formation", enemy.owner);
		// Folds x and y into one int, with y shifted 12 bits up, so a change in either coordinate
		// changes the value. For example, x 1000 and y 2 give 1000 ^ 8192 = 9192.
		final int place = enemy.getX() ^ enemy.getY() << 12;
		Emu.waitFor("the formation to move", new Emu.Condition() {
			public boolean holds() {
				return (enemy.getX() ^ enemy.getY() << 12) != place;
			}
		});
		Emu.waitFor("an enemy shot", new Emu.Condition() {
			public boolean holds() {
				return shotOf(false) != null;
			}
		});

		// Fly under the nearest enemy until the shots bring one down.
		long end = System.currentTimeMillis() + 20000;
		// Steers toward the first wave unit until the player's own shots score, or 20 seconds
		// pass.
		while (ship.score == 0 && System.currentTimeMillis() < end) {
			Vector enemies = GameController.level.waveUnits;
			if (enemies.isEmpty()) {
				Emu.frames(5);
				continue;
			}
			int target = ((Bullet) enemies.elementAt(0)).getX();
			int key = target < ship.getX() ? Emu.LEFT : Emu.RIGHT;
			Emu.key(key, true);
			// 512 fixed units is 8 px. When the ship is farther off than that, the key is held for
			// 3 frames instead of 1.
			Emu.frames(Math.abs(target - ship.getX()) > 512 ? 3 : 1);
			Emu.key(key, false);
			Emu.frames(2);
		}
		assertTrue("a kill scores", ship.score > 0);
	}

	@Test
	public void c_enemyShotsDamageTheShipAndPowerUpsCanBeCollected() {
		final Owner ship = GameController.owner;
		// The ship may still be recovering from test b, so the test waits until it can be hit
		// again.
		Emu.waitFor("the ship to be hittable", new Emu.Condition() {
			public boolean holds() {
				return ship.cooldown == 0 && ship.visible;
			}
		});
		final int hull = hullPoints(ship);
		final int lives = ship.lives;
		Emu.onGameThread(new Runnable() {
			public void run() {
				// Creates a shot at the ship's own position, owned by the first wave unit, so it
				// counts as enemy fire and hits at once.
				Pickup.create(ship.getX(), ship.getY(), ship.getHeight(), 1, 180, 0,
						(Bullet) GameController.level.waveUnits.elementAt(0));
			}
		});
		Emu.waitFor("the hit", new Emu.Condition() {
			public boolean holds() {
				// A hit either lowers the hull or costs a life, so either result ends the wait.
				return hullPoints(ship) < hull || ship.lives < lives;
			}
		});
		// The hit took a wing, which shakes the view (and vibrates where the phone can) and makes
		// the ship safe for a second.
		assertFalse(ship.parts[2].active);
		assertTrue(ship.cooldown > 0);

		// Power-ups offered: more fire power (while below the top level) or the mine. One drop
		// falls at a time.
		Emu.waitFor("the ship to fly in and no drop to fall", new Emu.Condition() {
			public boolean holds() {
				return ship.moveMode == 0 && GameController.effects.isEmpty();
			}
		});
		final int power = ship.powerLevel;
		final Pickup drop = (Pickup) Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				// These flags are set on the game thread before the drop is spawned, so the drop
				// sees them when its type is chosen. With mineReady false, the mine stays on
				// offer.
				ship.turretReady = ship.bombReady = true;
				ship.mineReady = false;
				return Pickup.spawnDrop(ship.getX(), ship.getY(), null);
			}
		});
		Emu.waitFor("the power-up to be collected", new Emu.Condition() {
			public boolean holds() {
				return !drop.active;
			}
		});
		// The drop may be either power-up, so the test accepts either result.
		assertTrue(ship.powerLevel > power || ship.mineReady);
	}

	@Test
	public void d_anInterruptionShowsThePausedOverlayAndAKeyResumes() {
		final ScrollableText dialogList = GameController.listView;
		Emu.onGameThread(new Runnable() {
			public void run() {
				((e) javax.microedition.lcdui.Display.getDisplay(HG.instance).getCurrent()).hideNotify();
			}
		});
		// hideNotify runs on the event thread, so the pause has already taken effect when
		// onGameThread returns.
		assertTrue(HG.paused);
		Emu.frames(5);
		// The overlay lists the level's objectives while they are open.
		assertTrue(GameController.level.hintShown);
		Vector lines = (Vector) GameController.listView.state[1];
		assertEquals(FontUtil.getText(108), lines.elementAt(0));
		int x = GameController.owner.getX();
		Emu.frames(5);
		// Five frames pass while paused, and the ship must not have moved.
		assertEquals("the game stands still", x, GameController.owner.getX());
		Emu.press(Emu.KEY_NUM5);
		assertFalse(HG.paused);
		assertEquals(21, HG.screenId);
		// Resuming keeps the same list view that was in use before the pause.
		assertTrue(GameController.listView == dialogList);
	}

	@Test
	public void e_pauseMenuResumesRestartsOffersSoundAndHelpAndQuits() {
		final Owner ship = GameController.owner;
		// Items: background, Resume, Restart level, Sound, Help, Main menu.
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(4);
		// Resume closes the menu at once and returns to play.
		Emu.choose(1);
		assertFalse(ScreenManager.isRedrawNeeded());
		assertEquals(21, HG.screenId);

		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(4);
		// Sound opens menu 2, and Help opens menu 19; RIGHT_SOFT goes back from each to the pause
		// menu.
		Emu.choose(3);
		Emu.waitForMenu(2);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(4);
		Emu.choose(4);
		Emu.waitForMenu(19);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(4);

		// Restart level, after its confirmation.
		Emu.choose(2);
		Emu.waitForMenu(16);
		// The first restart confirmation is cancelled. The second is accepted with LEFT_SOFT.
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(4);
		Emu.choose(2);
		Emu.waitForMenu(16);
		final Level before = GameController.level;
		Emu.press(Emu.LEFT_SOFT);
		Emu.enterPlay();
		// A restart builds a new Level object, and the player's level and phase go back to 0.
		assertTrue("the level is loaded again", GameController.level != before);
		assertEquals(0, GameController.owner.level);
		assertEquals(0, GameController.owner.phase);

		// Main menu, after its confirmation.
		Emu.quitToMainMenu();
		assertEquals(7, HG.screenId);
		// Quitting ends the session, which sets the owner to null.
		assertEquals(null, GameController.owner);
	}

	/** Hits the ship until it is lost: first its wings go, then its core. */
	private static void destroyShip() {
		final Owner ship = GameController.owner;
		final int lives = ship.lives;
		// Keeps dealing the ship's full hull as damage until a life is lost or the game reaches
		// state 17.
		while (ship.lives == lives && HG.screenId != 17) {
			Emu.onGameThread(new Runnable() {
				public void run() {
					ship.takeDamage(0, hullPoints(ship));
				}
			});
		}
	}

	private static void loseEveryShip() {
		while (HG.screenId != 17) {
			int lives = GameController.owner.lives;
			destroyShip();
			if (HG.screenId != 17) {
				assertEquals(lives - 1, GameController.owner.lives);
				// After each lost ship, the next one must be visible and still inside its safe
				// cooldown.
				assertTrue("the ship comes back", GameController.owner.visible && GameController.owner.cooldown > 0);
			}
		}
	}

	@Test
	public void f_losingEveryShipOffersAContinueForACreditThenGameOver() {
		// A fresh game, so the infinite lives set in test b no longer apply.
		Emu.startChapter(0);
		for (int credits = GameController.owner.credits; credits > 0; credits--) {
			loseEveryShip();
			Emu.waitForMenu(9);
			// Menu 9 offers a continue and shows the remaining credits as "N x".
			assertTrue(Emu.pageText(), Emu.pageText().indexOf(credits + " x") >= 0);
			Emu.press(Emu.LEFT_SOFT);
			Emu.enterPlay();
			assertEquals(credits - 1, GameController.owner.credits);
			// Continuing spends one credit and restores 4 lives plus the bonus lives.
			assertEquals(4 + GameController.bonusLives, GameController.owner.lives);
		}
		loseEveryShip();
		Emu.waitForMenu(10);
		// Running out of credits deletes the saved game (record 2), so Continue is no longer
		// offered.
		assertFalse("nothing left to continue", MathUtil.hasSavedGame(2));
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitForMenu(0);
		assertEquals(7, HG.screenId);
	}
}
