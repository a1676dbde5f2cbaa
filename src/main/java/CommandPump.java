/*
 * Runs a loop that wakes every 30 ms and drains the queued integer commands into HG.execute,
 * unless HG.soundLocked is set, in which case it calls HG.handleBlocked and leaves the queue
 * untouched.
 */
import java.util.Vector;

/**
 * Queues commands and executes them from a background thread.
 */
public final class CommandPump extends Thread {

	private static Vector queue;
	static boolean ready = false;
	private static boolean pending = false;
	private static boolean idle = false;
	private static int cycles = 0;

	public static void enqueue(int msg) {
		if (queue == null) {
			queue = new Vector(1, 1);
		}
		if (idle) {
			pending = false;
		}
		queue.addElement(new Integer(msg));
	}

	public static void dispatch(int soundId) {
		if (soundId >= 0) {
			HG.stopSound(soundId);
		}
	}

	@Override
	public final void run() {
		int size;
		for (;;) {
			try {
				cycles++;
				idle = false;
				// ready goes true on the first cycle and is set again on every cycle.
				ready = true;
				size = 0;
				if (queue != null) {
					size = queue.size();
				}
				if (size > 0 && !HG.soundLocked) {
					// size is taken before draining, so commands queued during the loop wait for
					// the next cycle.
					for (int i = 0; i < size; i++) {
						Integer command = (Integer)queue.elementAt(0);
						queue.removeElementAt(0);
						HG.execute(command);
					}
				}
				if (HG.soundLocked) {
					HG.handleBlocked();
				}
				idle = true;
				sleep(30);
			} catch (Exception e) { continue; }
		}
	}
}
