import javax.microedition.lcdui.Canvas;

/**
 * Key ids as the game reads them. The canvas adds the ids of each pressed key to
 * GameController.heldKeys and pressedKeys; poll takes one snapshot per frame and hands the frame's
 * input to whoever owns it.
 *
 * Ids: 0-3 up, down, left, right (held); 4 fire (held); 5 fire (once per press); 6/7 text scroll
 * up/down; 11/12 dialog scroll up/down; 15 fire; 16 right soft key; 17 left soft key (all held);
 * 18-21 up, down, left, right, 22 fire, 23 right soft, 24 left soft (once per press).
 */
public final class Keys {

	/**
	 * Ids in HELD stay set while the key is down. All the others are set only in the frame of the
	 * press.
	 */
	private static final int HELD = 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 6 | 1 << 7 | 1 << 11 | 1 << 12
			| 1 << 15 | 1 << 16 | 1 << 17;
	/**
	 * One key sets its held, text scroll, dialog scroll and once-per-press ids together.
	 */
	private static final int UP = 1 << 0 | 1 << 6 | 1 << 11 | 1 << 18;
	private static final int DOWN = 1 << 1 | 1 << 7 | 1 << 12 | 1 << 19;
	private static final int LEFT = 1 << 2 | 1 << 20;
	private static final int RIGHT = 1 << 3 | 1 << 21;
	private static final int FIRE = 1 << 4 | 1 << 5 | 1 << 15 | 1 << 22;
	private static final int RIGHT_SOFT = 1 << 16 | 1 << 23;
	private static final int LEFT_SOFT = 1 << 17 | 1 << 24;

	private static int state = 0;

	/** The ids of a device key: soft keys and digits by code, the rest by game action. */
	static int bitsFor(int keyCode, int gameAction) {
		// Soft keys and digits are matched by key code before game actions, so digits 2, 4, 5, 6,
		// 8 work whatever getGameAction maps them to.
		switch (keyCode) {
		case -6:
			return LEFT_SOFT;
		case -7:
			return RIGHT_SOFT;
		case Canvas.KEY_NUM2:
			return UP;
		case Canvas.KEY_NUM8:
			return DOWN;
		case Canvas.KEY_NUM4:
			return LEFT;
		case Canvas.KEY_NUM6:
			return RIGHT;
		case Canvas.KEY_NUM5:
			return FIRE;
		}
		switch (gameAction) {
		case Canvas.UP:
			return UP;
		case Canvas.DOWN:
			return DOWN;
		case Canvas.LEFT:
			return LEFT;
		case Canvas.RIGHT:
			return RIGHT;
		case Canvas.FIRE:
			return FIRE;
		}
		// Any other key sets no ids and is ignored.
		return 0;
	}

	public static boolean isPressed(int id) {
		// id must be 0..31.
		return (state & 1 << id) != 0;
	}

	/**
	 * Once per frame: a key pressed and released within the frame still counts as held. A press
	 * resumes a paused game; otherwise the keys go to the menu on screen, the More games page or
	 * the game.
	 */
	public static void poll() {
		int pressed = GameController.pressedKeys;
		// Cleared as soon as it is read, so each press is handled in one frame only.
		GameController.pressedKeys = 0;
		// A fire tap between two frames is missing from heldKeys but present in pressed, so ids 4,
		// 15 (held) and 5, 22 are all set.
		state = (GameController.heldKeys | pressed) & HELD | pressed & ~HELD;

		if (HG.paused) {
			// While paused a press only resumes the game and is not passed on.
			if (pressed != 0) {
				HG.resumeFromPause();
			}
		} else if (ScreenManager.isRedrawNeeded()) {
			ScreenManager.processKeys();
		} else if (HG.screenId == 11) {
			HG.moreGames.handleInput();
		} else {
			GameController.handleInput();
		}
	}

	/** Drops the presses of this frame. */
	public static void clearPressed() {
		GameController.pressedKeys = 0;
		// Held keys stay held.
		state &= HELD;
	}

	/** Forgets held keys, so a key must be released and pressed again. */
	public static void resetState() {
		GameController.heldKeys = 0;
		// This frame's presses are kept.
		state &= ~HELD;
	}

	public static void reset() {
		clearPressed();
		resetState();
	}
}
