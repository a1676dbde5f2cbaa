/*
 * Boots to the main menu once, starts chapter 0 and sets infiniteLives on the ship, so every test
 * shares that one running level and its ship. Each test builds or changes game objects inside
 * Emu.onGameThread, then lets the game advance with Emu.frames or waits on an Emu.Condition, and
 * only after that checks positions, headings, health, lists or states from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, each through the game's own code during a level: movement
 * directions, held and once-per-press keys, text wrapping, the in-game list's viewport, the
 * scripts' event handlers and the contact test.
 */
public class RulesTest {

	/**
	 * Runs once before all tests of the class, so no test starts its own level.
	 */
	@BeforeClass
	public static void play() {
		Emu.bootToMainMenu(false);
		Emu.startChapter(0);
		GameController.owner.infiniteLives = true;
	}

	@Test
	public void shotsFlyAlongTheirHeadingAndUnitsFaceWhereTheyGo() {
		final int x = GameController.owner.getX();
		// Six tiles past the camera's y, in the fixed-point units that tilesToFixed returns, so
		// both shots start at the same point.
		final int y = GameController.getCameraY() + MathUtil.tilesToFixed(6);
		// Enemy shot type 1 fired at 180 flies straight down, at 90 to the right.
		Pickup down = (Pickup) Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				return Pickup.create(x, y, 1, 1, 180, 0);
			}
		});
		Pickup right = (Pickup) Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				return Pickup.create(x, y, 1, 1, 90, 0);
			}
		});
		// Only the direction of change on the moving axis is checked, plus exact equality on the
		// other axis, so the shots' speed does not matter.
		Emu.frames(4);
		assertTrue(down.getY() > y);
		assertEquals(x, down.getX());
		assertTrue(right.getX() > x);
		assertEquals(y, right.getY());

		// A unit heading for a point below and to the left turns its nose that way.
		final Bullet unit = (Bullet) Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				Bullet b = Bullet.create(1, 5, MathUtil.toTile(y), 180, true);
				b.setTarget(b.getX() - MathUtil.tilesToFixed(3), b.getY() + MathUtil.tilesToFixed(3));
				b.setSpeed(10);
				return b;
			}
		});
		Emu.frames(6);
		// The target lies 3 tiles left and 3 tiles down, equal offsets, so the heading falls
		// halfway between down (180, as the shots show) and left (270): 180 + 45 = 225.
		assertEquals(225, unit.heading);
		// Removes the unit so it does not stay in the shared level for the later tests.
		unit.die(false);
	}

	@Test
	public void movementKeysActWhileHeldAndTheColourKeyOncePerPress() {
		final Owner ship = GameController.owner;
		// The ship's fly-in is over once moveMode reads 0, and the key presses start only after
		// that.
		Emu.waitFor("the ship to fly in", new Emu.Condition() {
			public boolean holds() {
				return ship.moveMode == 0;
			}
		});
		// Colours 1 and 2, as from level 3 on.
		ship.unlockMask = 6;
		int colour = ship.selectedIndex;
		int x = ship.getX();
		Emu.key(Emu.FIRE, true);
		Emu.key(Emu.RIGHT, true);
		Emu.frames(12);
		Emu.key(Emu.RIGHT, false);
		Emu.key(Emu.FIRE, false);
		// More than 10 pixels after 12 frames with RIGHT held shows the move repeats on every held
		// frame.
		assertTrue(ship.getX() > x + MathUtil.pixelsToFixed(10));
		assertTrue(ship.selectedIndex != colour);
		int once = ship.selectedIndex;
		// With FIRE released, the colour chosen during the hold stays the same for three more
		// frames.
		Emu.frames(3);
		assertEquals(once, ship.selectedIndex);
	}

	@Test
	public void textsWrapAtLineBreaksAndTheInGameListFitsItsViewport() {
		Emu.onGameThread(new Runnable() {
			public void run() {
				GameController.showListMenu(108);
				GameController.addListItem(FontUtil.getText(MathUtil.pack(1, 1)), 0);
				GameController.updateListView();
			}
		});
		// The level title of bank 1 holds a line break and is wrapped at it.
		Vector lines = (Vector) GameController.listView.state[1];
		assertEquals(3, lines.size());
		assertEquals("Sector 1", lines.elementAt(1));
		// Worked example: a 320-pixel screen, sprite 103 40 pixels high and font 1 14 pixels high
		// give 320 - 40 - 16 - 14 = 250; a 150-pixel viewport is centred in it at 20 + 8 + 50 =
		// 78.
		int fullHeight = SpriteCache.screenHeight - SpriteCache.getSpriteHeight(103) - 16 - FontUtil.getFontHeight(1);
		assertEquals(SpriteCache.screenWidth - 20, ((int[]) GameController.listView.state[0])[2]);
		assertEquals(GameController.listView.getHeight(), GameController.viewport.height);
		assertEquals(SpriteCache.getSpriteHeight(103) / 2 + 8 + (fullHeight - GameController.viewport.height) / 2,
				GameController.viewport.y);
		Emu.press(Emu.LEFT_SOFT);
	}

	@Test
	public void aHeavyEnemyShotDownInViewLeavesAPowerUpByItsScriptHandler() {
		// Counted before the kill, so exactly one new effect is expected.
		final int effects = GameController.effects.size();
		Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				Bullet heavy = Bullet.create(2, 5, MathUtil.toTile(GameController.getCameraY()) + 4, 180, true);
				heavy.die(true);
				return heavy;
			}
		});
		Emu.frames(3);
		assertEquals(effects + 1, GameController.effects.size());
		Pickup drop = (Pickup) GameController.effects.lastElement();
		assertTrue(drop.getUnitType() >= 9 && drop.getUnitType() <= 14);
	}

	@Test
	public void aFormationLeftWithoutMembersFallsBackFromTheLeaderAttackToItsDefaultState() {
		Object formation = Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				Level level = GameController.level;
				FormationController keep = level.currentSequence;
				// Restoring currentSequence and removing the new sequence from the list keeps the
				// level as it was, leaving a formation with no members.
				FormationController empty = level.newSequence();
				level.currentSequence = keep;
				level.sequences.removeElement(empty);
				try {
					empty.setState(1);
					empty.setState(16);
				} catch (RuntimeException ex) {
					return ex;
				}
				return empty;
			}
		});
		assertTrue(String.valueOf(formation), formation instanceof FormationController);
		// After the request for state 16, a formation with no members still reads state 1.
		assertEquals(new Integer(1), Emu.field(FormationController.class, formation, "state"));
	}

	@Test
	public void shotsHitOnlyWhenTheyTouchAPart() {
		final Bullet target = (Bullet) Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				return Bullet.create(2, 5, MathUtil.toTile(GameController.getCameraY()) + 5, 180, true);
			}
		});
		Emu.frames(2);
		final int hull = target.parts[0].health;
		// A player shot two sprite widths to the side passes; one on the unit hits it.
		Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				// Twice the sprite's pixel width, in fixed point: a 16-pixel sprite puts the shot
				// 32 pixels to the side.
				int side = MathUtil.pixelsToFixed(2 * SpriteCache.getSpriteWidth(target.getSpriteId()));
				return Pickup.create(target.getX() + side, target.getY(), target.getHeight(), 0, 0, 0, GameController.owner);
			}
		});
		Emu.frames(3);
		assertEquals(hull, target.parts[0].health);
		Emu.onGameThread(new Emu.Builder() {
			public Object build() {
				return Pickup.create(target.getX(), target.getY(), target.getHeight(), 0, 0, 0, GameController.owner);
			}
		});
		// Waits instead of counting frames, since the hit needs an unknown number of frames.
		Emu.waitFor("the hit", new Emu.Condition() {
			public boolean holds() {
				return target.parts[0].health < hull;
			}
		});
	}
}
