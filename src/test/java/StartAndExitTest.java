import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Jobs 1 and 6: the MIDlet starts through its loading screen and the sound question, and Exit ends it. */
public class StartAndExitTest {

	@Test
	public void startsThroughLoadingAndSoundQuestionToMainMenuAndExitDestroys() {
		// Started before the MIDlet so that no early state is missed.
		Emu.Watcher watcher = new Emu.Watcher(3, 0);
		Emu.start();
		Emu.waitForMenu(5);
		Emu.press(Emu.FIRE);
		Emu.waitForMenu(0);
		// Stopped before the checks so the state list no longer changes.
		watcher.interrupt();

		assertTrue("loading bar of stage 0 shown", watcher.barSeen);
		Vector states = watcher.states;
		// States 4 and 6 show splash images; none are packaged, so they pass at once.
		states.removeElement(new Integer(4));
		states.removeElement(new Integer(6));
		// Only states from 3 on are compared.
		assertEquals("[3, 5, 7]", states.subList(states.indexOf(new Integer(3)), states.size()).toString());
		assertTrue("sound on after yes", HG.isMusicOn(0));

		// Exit is the last entry of the main menu; its confirmation is screen 17.
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Emu.waitForMenu(17);
		Emu.key(Emu.LEFT_SOFT, true);
		Emu.waitFor("the MIDlet to be destroyed", new Emu.Condition() {
			public boolean holds() {
				return org.microemu.MIDletBridge.getMIDletContext(HG.instance) == null;
			}
		});
		// After destruction the state is 9.
		assertEquals(9, HG.screenId);
	}
}
