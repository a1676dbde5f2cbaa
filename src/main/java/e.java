import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas, loaded by name from HG.startApp. Each paint draws a frame and
 * schedules the next one; key events are recorded for Keys.
 */
public class e extends Canvas {

	public e() {
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		HG.drawScreen(g);
	}

	protected void keyPressed(int keyCode) {
		int bits = bits(keyCode);
		// keyReleased clears only heldKeys, so pressedKeys still shows a tap that ends before the
		// next frame.
		GameController.heldKeys |= bits;
		GameController.pressedKeys |= bits;
	}

	protected void keyReleased(int keyCode) {
		GameController.heldKeys &= ~bits(keyCode);
	}

	/** The phone hides the game, e.g. for a call: pause it. */
	protected void hideNotify() {
		HG.instance.pauseApp();
	}

	private int bits(int keyCode) {
		int action = 0;
		try {
			// getGameAction throws for a key code that is not valid; the action then stays 0.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		return Keys.bitsFor(keyCode, action);
	}
}
