import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 17: music and jingles play through HG's sound code as the Sound settings say, pause
 * silences them and resume starts them again. MIDI plays on the test machine's silent sound card;
 * the emulator cannot create the AMR effects, so for those only the request is seen.
 */
public class SoundTest {

	private static int slot(int soundId) {
		return HG.findSlot(soundId);
	}

	static boolean playing(int soundId) {
		int slot = slot(soundId);
		// Column 2 of a slot is an index into players; a negative value means no player.
		int index = ((int[][]) Emu.field(HG.class, null, "playerSlots"))[slot][2];
		Player player = index < 0 ? null : (Player) ((Object[]) Emu.field(HG.class, null, "players"))[index];
		// Only a player in STARTED counts as playing; a prefetched or paused one does not.
		return player != null && player.getState() == Player.STARTED;
	}

	private static int requestState(int soundId) {
		// A request state is kept per slot, even when no player can be created.
		return ((byte[]) Emu.field(HG.class, null, "slotStates"))[slot(soundId)];
	}

	private static void waitPlaying(final int soundId, final boolean on) {
		Emu.waitFor("sound " + soundId + (on ? " to play" : " to stop"), new Emu.Condition() {
			public boolean holds() {
				return playing(soundId) == on;
			}
		});
	}

	@Test
	public void musicJinglesAndEffectsFollowTheSettingsAndPause() {
		// true answers yes to the sound question, which turns music on.
		Emu.bootToMainMenu(true);
		// The start jingle, then the menu music.
		waitPlaying(1, true);

		// Sound settings: effects on, which turns music off.
		Emu.choose(4);
		Emu.waitForMenu(2);
		Emu.choose(3);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitForMenu(0);
		waitPlaying(1, false);

		// In a level, the intro jingle plays, the level music does not, effects are requested.
		Emu.startChapter(0);
		int music = GameController.level.musicTrack;
		// Effects turned music off, so the level music must stay stopped.
		assertFalse(playing(music));
		Emu.press(Emu.KEY_NUM5);
		// The effect cannot play here, so only its request state, 4, is checked.
		assertEquals("the weapon-switch effect is requested", 4, requestState(11));

		// Music on from the pause menu: the level music plays.
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(4);
		Emu.choose(3);
		Emu.waitForMenu(2);
		// Item 2 is music (background and title come first). It switches music on and effects off.
		Emu.choose(2);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitForMenu(4);
		waitPlaying(music, true);
		// Resumes the level.
		Emu.choose(1);

		// An interruption silences it; a key brings it back.
		Emu.onGameThread(new Runnable() {
			public void run() {
				((e) javax.microedition.lcdui.Display.getDisplay(HG.instance).getCurrent()).hideNotify();
			}
		});
		waitPlaying(music, false);
		// Any key resumes after an interruption.
		Emu.press(Emu.FIRE);
		waitPlaying(music, true);
		assertTrue(HG.isMusicOn(0));
	}
}
