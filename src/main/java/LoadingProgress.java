/**
 * Runs one loading stage of GameController.loadState on its own thread while the loading screen
 * draws the progress.
 */
public final class LoadingProgress extends Thread {

	static int progress = 0;
	/** The last progress set, from which SpriteCache ramps while it loads images. */
	static int base = 0;
	int stage;
	/** 1 while the stage runs. */
	int value;

	LoadingProgress(int stage) {
		this.stage = stage;
		// Cleared before the thread starts, so the screen does not show the previous stage's
		// progress.
		progress = 0;
		base = 0;
		// Set before start(): if set after, a stage that ended first would leave value stuck at 1.
		// progressBar is set early for the same reason.
		value = 1;
		GameController.progressBar = this;
		start();
	}

	public final void run() {
		try {
			GameController.loadState(stage);
		} finally {
			value = 0;
			GameController.progressBar = null;
		}
	}

	static void setProgress(int p) {
		progress = p;
		base = p;
	}
}
