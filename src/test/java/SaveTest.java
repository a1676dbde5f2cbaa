import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 13, 14 and 15: clearing levels, chapters, Continue and New game over saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	@BeforeClass
	public static void boot() {
		Emu.bootToMainMenu(false);
	}

	/** Destroys every wave of the level being played until the next level loads or the game ends. */
	private static void clearLevel() {
		final int level = GameController.owner.level;
		// Sixty seconds at most per level.
		long end = System.currentTimeMillis() + 60000;
		// States 19, 20 and 21 all belong to a level in progress. Enemies are only destroyed in
		// 21.
		while (HG.screenId == 21 || HG.screenId == 19 || HG.screenId == 20) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("level " + level + " did not end");
			}
			if (HG.screenId == 21) {
				Emu.destroyEnemies();
			}
			Emu.frames(3);
		}
	}

	@Test
	public void a_clearingEachLevelLoadsTheNextUnlocksChaptersAndTheLastCompletesTheGame() {
		Emu.startChapter(0);
		for (int level = 0; level < 15; level++) {
			assertEquals(level, GameController.owner.level);
			clearLevel();
			// One bit per level, set once its objectives are counted.
			assertTrue("objectives counted on level " + level, (GameController.unlockedMask & 1 << level) != 0);
			if (level == 0) {
				// Its objective's reward, a ship, is kept for later games too.
				assertEquals(1, GameController.bonusLives);
			}
			// Level 14 is the last of 15, so no next level starts and the game ends at the main
			// menu.
			if (level < 14) {
				Emu.enterPlay();
			}
			// Beating levels 2, 5, 8 and 11 opens chapters 2 to 5.
			int chapters = level >= 11 ? 30 : level >= 8 ? 14 : level >= 5 ? 6 : level >= 2 ? 2 : 0;
			assertEquals(chapters, GameController.chapterMask);
		}
		Emu.waitForMenu(0);
		assertEquals(7, HG.screenId);
		assertFalse("the finished game cannot be continued", MathUtil.hasSavedGame(2));

		// Progress holds after a restart.
		GameController.chapterMask = 0;
		GameController.unlockedMask = 0;
		MathUtil.loadProgress(3);
		assertEquals(30, GameController.chapterMask);
		// All 15 level bits set.
		assertEquals(0x7FFF, GameController.unlockedMask);
	}

	@Test
	public void b_unlockedChaptersStartAtLevelsThreeSixNineAndTwelve() {
		int[] first = { 0, 3, 6, 9, 12 };
		for (int chapter = 1; chapter < 5; chapter++) {
			Emu.startChapter(chapter);
			assertEquals(first[chapter], GameController.owner.level);
			Emu.quitToMainMenu();
		}
	}

	@Test
	public void c_continueResumesTheSavedGameAtItsLevelWithItsShipsCreditsAndScore() {
		// Chapter 5 saved by the last test: level 12 at its start.
		Emu.startChapter(0);
		clearLevel();
		Emu.enterPlay();
		final Owner ship = GameController.owner;
		// Taken at the start of level 1, which is what the save holds.
		int level = ship.level, lives = ship.lives, credits = ship.credits, score = ship.score;
		assertEquals(1, level);
		Emu.quitToMainMenu();

		Emu.choose(1);
		Emu.waitForMenu(26);
		// Items: background, title, Continue.
		Emu.choose(2);
		Emu.enterPlay();
		// A new ship is built from the save, not the one left in memory.
		assertTrue(GameController.owner != ship);
		assertEquals(level, GameController.owner.level);
		assertEquals(lives, GameController.owner.lives);
		assertEquals(credits, GameController.owner.credits);
		assertEquals(score, GameController.owner.score);
		Emu.quitToMainMenu();
	}

	@Test
	public void d_newGameOverwritesTheSavedGameOrWipesAllProgress() {
		// A chapter while a game is saved: confirm the overwrite.
		assertTrue(MathUtil.hasSavedGame(2));
		Emu.choose(1);
		Emu.waitForMenu(26);
		// The first chapter entry. With a game saved it asks first on screen 14.
		Emu.choose(3);
		Emu.waitForMenu(14);
		Emu.press(Emu.LEFT_SOFT);
		Emu.enterPlay();
		assertEquals(0, GameController.owner.level);
		assertEquals(0, GameController.owner.score);
		Emu.quitToMainMenu();

		// New game, the last entry of the Play menu: confirm, and progress and unlocks are gone.
		Emu.choose(1);
		Emu.waitForMenu(26);
		// Items: background, title, Continue, five chapters, New game.
		Emu.choose(8);
		Emu.waitForMenu(13);
		Emu.press(Emu.LEFT_SOFT);
		Emu.enterPlay();
		assertEquals(0, GameController.owner.level);
		assertEquals(0, GameController.chapterMask);
		assertEquals(0, GameController.unlockedMask);
		assertEquals(4, GameController.owner.lives);
		// Memory is set to 30 but the record says 0, so the wipe was stored as well.
		GameController.chapterMask = 30;
		MathUtil.loadProgress(3);
		assertEquals(0, GameController.chapterMask);
	}
}
