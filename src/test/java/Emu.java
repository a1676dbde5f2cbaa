import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Runs the MIDlet headless in MicroEmulator inside the test's JVM (the system class loader, so
 * the test reads the game's statics) and presses its keys through the game's canvas.
 */
final class Emu {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	/** Starts the game; each test class runs in a JVM of its own. */
	static void start() {
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
						"target/hg.jad", "HG" });
			}
		}).start();
		waitFor("the MIDlet to start", new Condition() {
			public boolean holds() {
				return HG.instance != null && HG.frameCount > 0;
			}
		});
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (HG state " + HG.screenId + ", menu "
						+ ScreenManager.getCurrentScreen() + ")");
			}
			sleep(20);
		}
	}

	static void waitForState(final int screenId) {
		waitFor("HG state " + screenId, new Condition() {
			public boolean holds() {
				return HG.screenId == screenId;
			}
		});
	}

	static void waitForMenu(final int menu) {
		waitFor("menu screen " + menu, new Condition() {
			public boolean holds() {
				return ScreenManager.isRedrawNeeded() && ScreenManager.getCurrentScreen() == menu;
			}
		});
	}

	/** Lets the game loop run the given number of frames. */
	static void frames(int n) {
		final int target = HG.frameCount + n;
		waitFor(n + " frames", new Condition() {
			public boolean holds() {
				return HG.frameCount >= target;
			}
		});
	}

	/** Presses and releases a key on the event thread, then lets two frames pass. */
	static void press(int keyCode) {
		key(keyCode, true);
		key(keyCode, false);
		frames(2);
	}

	static void key(final int keyCode, final boolean down) {
		final e canvas = (e) Display.getDisplay(HG.instance).getCurrent();
		final boolean[] done = new boolean[1];
		Display.getDisplay(HG.instance).callSerially(new Runnable() {
			public void run() {
				if (down) {
					canvas.keyPressed(keyCode);
				} else {
					canvas.keyReleased(keyCode);
				}
				done[0] = true;
			}
		});
		waitFor("the key event", new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	/** Boots to the main menu, answering the sound question with the given choice. */
	static void bootToMainMenu(boolean sound) {
		start();
		waitForMenu(5);
		if (!sound) {
			press(DOWN);
		}
		press(FIRE);
		waitForMenu(0);
	}

	/** The menu page on top of ScreenManager's stack. */
	static PageList topPage() {
		try {
			java.lang.reflect.Field field = ScreenManager.class.getDeclaredField("screens");
			field.setAccessible(true);
			return (PageList) ((java.util.Vector) field.get(null)).lastElement();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** The body text the top menu page shows, its lines joined by spaces. */
	static String pageText() {
		StringBuffer text = new StringBuffer();
		java.util.Vector lines = (java.util.Vector) topPage().handler.state[1];
		for (int i = 0; i < lines.size(); i++) {
			if (lines.elementAt(i) instanceof String) {
				text.append(lines.elementAt(i)).append(' ');
			}
		}
		return text.toString();
	}

	/** Moves the selection to the page's item at the given index and chooses it. */
	static void choose(int index) {
		for (int i = 0; i < 30 && topPage().currentIndex() != index; i++) {
			press(DOWN);
		}
		if (topPage().currentIndex() != index) {
			throw new AssertionError("no item " + index + " on menu " + ScreenManager.getCurrentScreen());
		}
		press(FIRE);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	static final int KEY_NUM5 = Canvas.KEY_NUM5;
}
