import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 16: the More games entry under Play, its pages, Visit and Back. */
public class MoreGamesTest {

	private static String link() {
		// linkUrl is private, so it is read by reflection from the live More games screen.
		return (String) Emu.field(MoreGamesScreen.class, HG.moreGames, "linkUrl");
	}

	@Test
	public void moreGamesTurnsPagesGoesBackAndVisitOpensTheLinkOfTheJad() {
		Emu.bootToMainMenu(false);
		assertTrue(HG.moreGames.visible);
		// Main menu items: background, Play, More games, ...
		Emu.choose(2);
		Emu.waitForState(11);
		// Each page's link comes from the descriptor's MoreGames-GameN-URL property.
		assertEquals(HG.instance.getAppProperty("MoreGames-Game1-URL"), link());
		Emu.press(Emu.RIGHT);
		assertEquals(HG.instance.getAppProperty("MoreGames-Game2-URL"), link());
		Emu.press(Emu.RIGHT);
		// A right then a left comes back to the same page.
		Emu.press(Emu.LEFT);
		assertEquals(HG.instance.getAppProperty("MoreGames-Game2-URL"), link());

		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitForMenu(0);
		// Back returns to the main menu, whose state is 7.
		assertEquals(7, HG.screenId);

		Emu.choose(2);
		Emu.waitForState(11);
		Emu.press(Emu.RIGHT);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The emulator prints the address a Visit request opens. Autoflush makes it appear at
		// once, and finally restores stdout even if the press fails.
		System.setOut(new PrintStream(printed, true));
		try {
			Emu.press(Emu.FIRE);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().indexOf("http://localhost:8080/moregames/game2") >= 0);
		// The emulator handles the request while the game runs, and the descriptor has no force
		// quit, so the page stays.
		Emu.frames(5);
		assertTrue(org.microemu.MIDletBridge.getMIDletContext(HG.instance) != null);
		assertEquals(11, HG.screenId);
	}
}
