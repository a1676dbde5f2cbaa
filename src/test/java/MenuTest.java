import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 to 5: the Sound, Help, About and Records screens of the main menu. Main menu items: 0
 * the background, then Play, More games, High score, Sound, Help, About, Exit.
 */
public class MenuTest {

	@BeforeClass
	public static void boot() {
		Emu.bootToMainMenu(true);
	}

	@After
	public void backToMainMenu() {
		// Right soft backs out one screen at a time, so every test starts from the main menu
		// (screen 0) however deep it ended.
		while (ScreenManager.getCurrentScreen() != 0) {
			Emu.press(Emu.RIGHT_SOFT);
		}
	}

	private static byte[] storedSettings() throws Exception {
		// With false the store must already exist; MIDP throws RecordStoreNotFoundException
		// otherwise. Record 1 holds the sound settings.
		RecordStore store = RecordStore.openRecordStore("RECSTR1", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private static void storeSettings(byte[] settings) throws Exception {
		RecordStore store = RecordStore.openRecordStore("RECSTR1", false);
		try {
			// Replaces record 1 whole, so an empty array leaves a record with no data.
			store.setRecord(1, settings, 0, settings.length);
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void soundSettingsSaveOnOkAndRevertOnCancel() throws Exception {
		Emu.choose(4);
		Emu.waitForMenu(2);
		// Items: background, title, music, effects, vibration. Music is on after "yes" at the
		// start; switching effects on switches music off.
		Emu.choose(3);
		assertTrue(HG.isMusicOn(1));
		assertFalse(HG.isMusicOn(0));
		Emu.choose(4);
		assertFalse(HG.isMusicOn(2));
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitForMenu(0);
		// One byte per option, in item order: music, effects, vibration. Only effects is on.
		assertEquals("[0, 1, 0]", java.util.Arrays.toString(storedSettings()));

		// Cancel puts back what is stored.
		Emu.choose(4);
		Emu.waitForMenu(2);
		Emu.choose(2);
		assertTrue(HG.isMusicOn(0));
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(0);
		assertFalse(HG.isMusicOn(0));
		assertTrue(HG.isMusicOn(1));

		// What a restart reads back.
		HG.setMusicOption(0, 1);
		HG.loadMusicSettings();
		assertEquals("[0, 1, 0]", java.util.Arrays.toString(storedSettings()));
		assertFalse(HG.isMusicOn(0));

		// A settings record with no data reads back as none: every option is off.
		byte[] saved = storedSettings();
		storeSettings(new byte[0]);
		HG.loadMusicSettings();
		assertFalse(HG.isMusicOn(0) || HG.isMusicOn(1) || HG.isMusicOn(2));
		// Put back and reload, so memory and record agree again for the tests that follow.
		storeSettings(saved);
		HG.loadMusicSettings();
	}

	@Test
	public void screenOneOpensOverTheMainMenu() {
		// Screen commands run on the game thread so they do not race the frame loop.
		Emu.onGameThread(new Runnable() {
			public void run() {
				ScreenManager.handleCommand(23);
			}
		});
		Emu.waitForMenu(1);
	}

	@Test
	public void helpShowsEachTopicAndControlsScroll() {
		Emu.choose(5);
		Emu.waitForMenu(19);
		int[] topics = { 20, 21, 23, 24, 25 };
		for (int i = 0; i < topics.length; i++) {
			// Items: background, title, then the topics.
			Emu.choose(2 + i);
			Emu.waitForMenu(topics[i]);
			assertTrue("topic " + topics[i] + " has text", Emu.pageText().trim().length() > 0);
			if (topics[i] == 21) {
				assertTrue(Emu.pageText(), Emu.pageText().indexOf(FontUtil.getText(62 - 2)) >= 0);
				assertTrue(Emu.pageText(), Emu.pageText().indexOf(FontUtil.getText(40)) >= 0);
				PageList page = Emu.topPage();
				// Scrolling moves while the key is held, so DOWN is held for 10 frames rather than
				// pressed once.
				Emu.key(Emu.DOWN, true);
				Emu.frames(10);
				Emu.key(Emu.DOWN, false);
				assertTrue("the controls text scrolls", page.textScroll > 0);
			}
			Emu.press(Emu.RIGHT_SOFT);
			Emu.waitForMenu(19);
		}
	}

	@Test
	public void aboutShowsTheVersionOfTheDescriptor() {
		Emu.choose(6);
		Emu.waitForMenu(3);
		assertTrue(Emu.pageText(), Emu.pageText().indexOf("1.0.0") >= 0);
	}

	@Test
	public void recordsShowTheBestScoreAndResetToZero() {
		// Only memory is set; the Records screen shows this value.
		GameController.highScore = 4321;
		Emu.choose(3);
		Emu.waitForMenu(8);
		assertTrue(Emu.pageText(), Emu.pageText().indexOf("4321") >= 0);
		// The first left soft opens screen 12, and the second confirms the reset back on screen 8.
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitForMenu(12);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitForMenu(8);
		assertTrue(Emu.pageText(), Emu.pageText().trim().endsWith(" 0"));

		// A restart reads the progress record again.
		GameController.highScore = 99;
		// Rereads the stored progress: the reset wrote 0 there, which replaces the 99 in memory.
		MathUtil.loadProgress(3);
		assertEquals(0, GameController.highScore);
	}
}
