import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator without a window, in this JVM, and plays it through the
 * host's display: keys and taps as a user gives them.
 */
final class Harness {
	static final int UP = AppHost.KEY_UP;
	static final int DOWN = AppHost.KEY_DOWN;
	static final int LEFT = AppHost.KEY_LEFT;
	static final int RIGHT = AppHost.KEY_RIGHT;
	static final int FIRE = AppHost.KEY_FIRE;
	static final int BACK = AppHost.KEY_SOFT_RIGHT;

	private Harness() {
	}

	/** Starts the MIDlet on a 240x320 screen with the given host options and waits for its first menu. */
	static void boot(String... options) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Three size arguments, the options, then the two last. With options {"--rms", "file"}:
		// --resizableDevice 240 320 --rms file --usesystemclassloader NET_Lizard.
		String[] args = Arrays.copyOf(new String[] {"--resizableDevice", "240", "320"}, options.length + 5);
		System.arraycopy(options, 0, args, 3, options.length);
		args[options.length + 3] = "--usesystemclassloader";
		args[options.length + 4] = "NET_Lizard";
		Headless.main(args);
		// The labels are set once the first menu is built.
		waitFor(() -> NET_Lizard.game != null && ListMenu.labels != null);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key pressed and released, then the menu left to settle. */
	static void press(int key) throws Exception {
		display().keyPressed(key);
		display().keyReleased(key);
		settle();
	}

	static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	/** Taps the middle of the menu row showing the given label. */
	static void tapRow(String label) throws Exception {
		int state = AppHost.menuState * 17;
		int rowStep = ListMenu.layout[23];
		// The visible rows are centred in the box height, then a row's height is centred in its
		// step.
		int listTop = ListMenu.positions[state + 1]
				+ (ListMenu.positions[state + 3] - rowStep * ListMenu.visibleRows >> 1)
				+ (rowStep - ListMenu.rowHeight >> 1);
		// Counted from the first row shown; a label not present gives indexOf -1 and a row above
		// the list.
		int row = Arrays.asList(ListMenu.labels).indexOf(label) - ListMenu.scrollTop;
		// 5 pixels in from the left edge, at the middle of the row.
		tap(ListMenu.positions[state] + 5, listTop + row * rowStep + (ListMenu.rowHeight >> 1));
	}

	/** Presses keys: U D L R F (fire) B (back), or a digit or '#'. */
	static void keys(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			press(code(keys.charAt(i)));
		}
	}

	static int code(char key) {
		switch (key) {
			case 'U': return UP;
			case 'D': return DOWN;
			case 'L': return LEFT;
			case 'R': return RIGHT;
			case 'F': return FIRE;
			case 'B': return BACK;
			// A digit or '#' is its own key code, as Canvas's KEY_NUM and KEY_POUND values are.
			default: return key;
		}
	}

	/**
	 * Waits for the host's event thread to finish the input, then for the transitions to end and
	 * the loop to build the menu and draw it.
	 */
	static void settle() throws Exception {
		// Gives the event thread time to pick the input up before its idleness is checked.
		Thread.sleep(50);
		// A menu that exits the game can leave the transition unfinished, so a stopped loop also
		// ends the wait.
		waitFor(() -> eventThreadIdle() && (ListMenu.transition == 0 || !AppHost.running));
		Thread.sleep(100);
	}

	private static boolean eventThreadIdle() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A RUNNABLE event thread is still handling input.
			if (thread.getName().equals("event-thread") && thread.getState() == Thread.State.RUNNABLE) {
				return false;
			}
		}
		return true;
	}

	/** Moves down to the menu row showing the given label and selects it. */
	static void choose(String label) throws Exception {
		moveTo(label);
		press(FIRE);
	}

	static void moveTo(String label) throws Exception {
		// Only moves down, relying on the wrap; more than itemCount presses means the label is not
		// there.
		for (int i = 0; !label.equals(ListMenu.labels[ListMenu.selectedIndex]); i++) {
			if (i > ListMenu.itemCount) {
				throw new AssertionError(label + " not in " + Arrays.toString(ListMenu.labels));
			}
			press(DOWN);
		}
	}

	/** Waits for the level view: a game in progress with the menu closed. */
	static void waitForLevel() throws Exception {
		waitFor(() -> AppHost.gameInProgress && !AppHost.menuShown);
		Thread.sleep(100);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A start of the game in a JVM of its own, as a second start of the program: boots with the
	 * options before "--", takes the steps after it (a label to choose, keys, "wait-level" or
	 * "print"), then prints the menu's labels, the stored level and the current level.
	 */
	public static void main(String[] args) throws Exception {
		// args must contain "--"; without it split is -1 and copyOf throws.
		int split = Arrays.asList(args).indexOf("--");
		boot(Arrays.copyOf(args, split));
		for (int i = split + 1; i < args.length; i++) {
			if (args[i].equals("wait-level")) {
				waitForLevel();
			} else if (args[i].equals("print")) {
				System.out.println("labels=" + Arrays.toString(ListMenu.labels));
			} else if (args[i].length() > 1) {
				choose(args[i]);
			} else {
				keys(args[i]);
			}
		}
		System.out.println("labels=" + Arrays.toString(ListMenu.labels));
		System.out.println("stored=" + ResourceLoader.buffer[10] + " level=" + AppHost.currentLevel
				+ " running=" + AppHost.running + " inGame=" + AppHost.gameInProgress);
		// Exits with status 0, which ProgressTest checks, whatever threads still run.
		System.exit(0);
	}
}
