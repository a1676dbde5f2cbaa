import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Runs the MIDlet headless in MicroEmulator inside the test's JVM (the system class loader, so
 * the test reads the game's statics) and presses its keys through the game's canvas.
 */
final class Emu {

	/**
	 * These are raw key codes handed straight to the canvas, which maps them through Keys.bitsFor.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	/** Starts the game; each test class runs in a JVM of its own. */
	static void start() {
		// Headless runs on its own thread so the test thread can keep polling the game's statics.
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
		// Waits fail after 20 s, and the message names the HG state and menu.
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
		// The release follows at once; the pressed bit is what lets the game see the tap.
		key(keyCode, false);
		frames(2);
	}

	static void key(final int keyCode, final boolean down) {
		// The current displayable must be the game canvas, or the cast fails.
		final e canvas = (e) Display.getDisplay(HG.instance).getCurrent();
		final boolean[] done = new boolean[1];
		// Key events go through callSerially, as real ones would, so they do not overlap a paint.
		// The test thread polls done.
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
			// This reads the private stack by reflection; an empty stack gives null.
			return (PageList) ((java.util.Vector) field(ScreenManager.class, null, "screens")).lastElement();
		} catch (java.util.NoSuchElementException ex) {
			return null;
		}
	}

	/** The body text the top menu page shows, its lines joined by spaces. */
	static String pageText() {
		StringBuffer text = new StringBuffer();
		java.util.Vector lines = (java.util.Vector) topPage().textBox.state[1];
		for (int i = 0; i < lines.size(); i++) {
			// Only String entries count as lines; other elements are skipped.
			if (lines.elementAt(i) instanceof String) {
				text.append(lines.elementAt(i)).append(' ');
			}
		}
		return text.toString();
	}

	/** Moves the selection to the page's item at the given index and chooses it. */
	static void choose(int index) {
		// There are at most 30 presses, then the index is checked, so a missing item fails instead
		// of looping.
		for (int i = 0; i < 30 && topPage().currentIndex() != index; i++) {
			press(DOWN);
		}
		if (topPage().currentIndex() != index) {
			throw new AssertionError("no item " + index + " on menu " + ScreenManager.getCurrentScreen());
		}
		press(FIRE);
	}

	/** Runs the action on the event thread, between two frames of the game loop. */
	static void onGameThread(final Runnable action) {
		final boolean[] done = new boolean[1];
		Display.getDisplay(HG.instance).callSerially(new Runnable() {
			public void run() {
				action.run();
				done[0] = true;
			}
		});
		waitFor("the game thread", new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	interface Builder {
		Object build();
	}

	/** Builds something on the event thread and returns it. */
	static Object onGameThread(final Builder builder) {
		final Object[] result = new Object[1];
		onGameThread(new Runnable() {
			public void run() {
				result[0] = builder.build();
			}
		});
		return result[0];
	}

	/**
	 * From the main menu: Play, then the chapter (0 to 4), confirming the overwrite of a saved
	 * game; returns once the level plays.
	 */
	static void startChapter(int chapter) {
		choose(1);
		waitForMenu(26);
		// Items: background, title, Continue while a game is saved, the chapters, New game.
		choose((MathUtil.hasSavedGame(2) ? 3 : 2) + chapter);
		// Screen 14 asks to overwrite the save, and the left soft key confirms.
		if (ScreenManager.getCurrentScreen() == 14) {
			press(LEFT_SOFT);
		}
		enterPlay();
	}

	/** Waits through the level load and its intro, skipping the title and closing the briefing. */
	static void enterPlay() {
		long end = System.currentTimeMillis() + 30000;
		// The level counts as started only in state 21, with no dialog open and no menu redraw
		// pending. The wait gives up after 30 s.
		while (HG.screenId != 21 || GameController.inDialog || ScreenManager.isRedrawNeeded()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the level did not start (HG state " + HG.screenId + ")");
			}
			if (HG.screenId == 18 && GameController.inDialog) {
				press(LEFT_SOFT);
			} else if (HG.screenId == 18 && GameController.level.won) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
	}

	/** Pause menu, Main menu, confirmed. */
	static void quitToMainMenu() {
		press(RIGHT_SOFT);
		waitForMenu(4);
		// Items: background, Resume, Restart level, Sound, Help, Main menu.
		choose(5);
		waitForMenu(18);
		press(LEFT_SOFT);
		waitForMenu(0);
	}

	/** Destroys the enemies on the field, as the player's shots would. */
	static void destroyEnemies() {
		onGameThread(new Runnable() {
			public void run() {
				java.util.Vector enemies = GameController.level.waveUnits;
				// The loop runs backwards, so entries that die removes leave the remaining indices
				// valid.
				for (int i = enemies.size() - 1; i >= 0; i--) {
					((Bullet) enemies.elementAt(i)).die(true);
				}
			}
		});
	}

	/** A field of the game that it keeps to itself. */
	static Object field(Class type, Object owner, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Records the HG states the game passes through, and whether the loading bar of a stage
	 * showed in the given state.
	 */
	static final class Watcher extends Thread {
		final java.util.Vector states = new java.util.Vector();
		boolean barSeen;
		private final int barState;
		private final int stage;

		Watcher(int barState, int stage) {
			this.barState = barState;
			this.stage = stage;
			start();
		}

		public void run() {
			while (!isInterrupted()) {
				Integer id = new Integer(HG.screenId);
				// A state is added only when it differs from the last one, so each run of the same
				// state appears once.
				if (states.isEmpty() || !states.lastElement().equals(id)) {
					states.addElement(id);
				}
				LoadingProgress bar = GameController.progressBar;
				// barSeen stays true once set.
				barSeen |= HG.screenId == barState && bar != null && bar.stage == stage;
				try {
					Thread.sleep(2);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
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
