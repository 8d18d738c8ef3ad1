/*
 * Boots the game once, answers the sound question No, and then walks the menus with Harness
 * presses and taps, checking the selection, titles, labels and the settings that each step
 * changes. All tests share one running game and its save, so each must leave the main menu
 * showing, which the @After method asserts.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus as a user moves through them, from the main menu after the sound question was
 * answered no.
 */
public class MenuTest {
	/**
	 * Read right after the No, before any test changes the volume.
	 */
	static boolean soundAfterNo;
	static int volumeAfterNo;

	@BeforeClass
	public static void start() throws Exception {
		Harness.boot();
		Harness.choose("No");
		soundAfterNo = AppHost.soundOn;
		volumeAfterNo = MusicPlayer.volumeLevel;
	}

	@After
	public void backAtMainMenu() {
		assertEquals(1, AppHost.menuState);
	}

	@Test
	public void noTurnsSoundOff() {
		assertFalse(soundAfterNo);
		assertEquals(0, volumeAfterNo);
		assertEquals(Arrays.asList("New game", "Settings", "Help", "About", "Exit"), Arrays.asList(ListMenu.labels));
	}

	@Test
	public void movesWrapAndRepeat() throws Exception {
		ListMenu.selectedIndex = 0;
		// Up from the first row wraps to the last, and down from there wraps back to the first.
		Harness.press(Harness.UP);
		assertEquals(ListMenu.itemCount - 1, ListMenu.selectedIndex);
		Harness.press(Harness.DOWN);
		assertEquals(0, ListMenu.selectedIndex);

		Set<Integer> seen = new HashSet<Integer>();
		// The key is held with no release, so the loop scrolls down on every pass; the test
		// expects one second to visit every row.
		Harness.display().keyPressed(Harness.DOWN);
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			seen.add(ListMenu.selectedIndex);
			Thread.sleep(5);
		}
		// The repeat delay reads 10 while the key is held, and keyReleased sets it back to 0.
		assertEquals(10, AppHost.keyRepeatDelay);
		Harness.display().keyReleased(Harness.DOWN);
		Harness.settle();
		assertEquals(0, AppHost.keyRepeatDelay);
		assertEquals(ListMenu.itemCount, seen.size());
	}

	@Test
	public void selectAnimatesToTitledMenuAndBack() throws Exception {
		Harness.moveTo("Settings");
		// Fire is pressed without settle so that the transition counter can be sampled as it runs
		// down; a 2 ms poll can miss the first value, so either the full duration or 12 is
		// accepted.
		Harness.display().keyPressed(Harness.FIRE);
		Set<Integer> transitions = new HashSet<Integer>();
		while (AppHost.menuState != 3 || ListMenu.transition != 0) {
			transitions.add(ListMenu.transition);
			Thread.sleep(2);
		}
		Harness.settle();
		assertTrue(transitions.toString(), transitions.contains(ListMenu.TRANS_DURATION) || transitions.contains(12));
		assertEquals("Settings", NET_Lizard.game.strings[ListMenu.menuId]);
		assertEquals("Volume", ListMenu.labels[0]);

		Harness.press(Harness.BACK);
		assertEquals("Main menu", NET_Lizard.game.strings[ListMenu.menuId]);
	}

	@Test
	public void settingsChangeInPlace() throws Exception {
		Harness.choose("Settings");
		// Settings opens on Volume, so right and left change the volume; above 0 the sound is on
		// and the current track plays.
		Harness.press(Harness.RIGHT);
		assertEquals(10, MusicPlayer.volumeLevel);
		assertTrue(AppHost.soundOn);
		assertEquals(Player.STARTED, MusicPlayer.players[AppHost.musicIndex].getState());
		Harness.press(Harness.LEFT);
		assertEquals(0, MusicPlayer.volumeLevel);
		assertFalse(AppHost.soundOn);
		// Fire on Volume sets it back to 10 and stays in Settings.
		Harness.press(Harness.FIRE);
		assertEquals(10, MusicPlayer.volumeLevel);
		assertEquals(3, AppHost.menuState);

		Harness.choose("Controls");
		assertTrue(AppHost.invertControls);
		Harness.press(Harness.FIRE);
		assertFalse(AppHost.invertControls);

		long before = MusicPlayer.vibrateUntil;
		Harness.choose("Vibration");
		assertTrue(AppHost.vibrationOn);
		// Turning vibration on buzzes once, which moves vibrateUntil forward.
		assertTrue(MusicPlayer.vibrateUntil > before);

		Harness.choose("Speed");
		assertEquals(1, AppHost.speedSetting);
		// Two more selects leave the speed at 0.
		Harness.keys("FF");
		assertEquals(0, AppHost.speedSetting);
		assertEquals(3, AppHost.menuState);
		Harness.choose("Back");
	}

	@Test
	public void resetProgressBehindConfirmation() throws Exception {
		ResourceLoader.buffer[8] = 3;
		ResourceLoader.buffer[10] = 2;
		Harness.choose("Settings");
		Harness.choose("Reset progress");
		assertEquals("Reset all progress?", NET_Lizard.game.strings[ListMenu.menuId]);
		Harness.choose("No");
		assertEquals(3, AppHost.menuState);
		assertEquals(3, ResourceLoader.buffer[8]);

		Harness.choose("Reset progress");
		Harness.choose("Yes");
		assertEquals("Progress reset", NET_Lizard.game.strings[ListMenu.menuId]);
		assertEquals(0, ResourceLoader.buffer[8]);
		assertEquals(0, ResourceLoader.buffer[10]);
		// The reset reaches record 1 of the store, not only the buffer.
		assertEquals(0, RecordStore.openRecordStore(AppHost.saveStoreName, false).getRecord(1)[8]);
		Harness.choose("Back");
		// Once the progress is cleared, Settings no longer lists the reset.
		assertFalse(Arrays.asList(ListMenu.labels).contains("Reset progress"));
		Harness.press(Harness.BACK);
	}

	@Test
	public void helpWrapsAndScrolls() throws Exception {
		Harness.choose("Help");
		assertTrue(ListMenu.textOnly);
		for (String line : ListMenu.labels) {
			// Each wrapped line fits in 205 pixels of the menu font.
			assertTrue(line, NET_Lizard.game.font.stringWidth(line) <= 205);
		}
		assertTrue(ListMenu.itemCount > ListMenu.visibleRows);
		// On a text-only page, down scrolls the top line instead of moving a selection.
		Harness.press(Harness.DOWN);
		assertEquals(1, ListMenu.scrollTop);
		Harness.press(Harness.UP);
		assertEquals(0, ListMenu.scrollTop);
		Harness.press(Harness.BACK);
	}

	@Test
	public void cheatOnAboutOpensAllLevels() throws Exception {
		Harness.choose("About");
		assertEquals("|Game", ListMenu.labels[0]);
		// On About, each key's character is added to cheatInput, and this sequence opens all
		// levels.
		Harness.keys("#25");
		assertTrue(AppHost.allLevelsUnlocked);
		Harness.choose("Select level");
		assertEquals(10, ListMenu.itemCount);
		assertEquals("Level 10", ListMenu.labels[9]);
		Harness.press(Harness.BACK);
	}

	@Test
	public void tapSelectsRowAndScrollsAboveOrBelow() throws Exception {
		Harness.tapRow("Settings");
		assertEquals(3, AppHost.menuState);
		Harness.press(Harness.BACK);

		ListMenu.selectedIndex = 0;
		// A tap above the list moves the selection up, wrapping from the first row to the last; a
		// tap below it moves down.
		Harness.tap(120, 5);
		assertEquals(ListMenu.itemCount - 1, ListMenu.selectedIndex);
		Harness.tap(120, 315);
		assertEquals(0, ListMenu.selectedIndex);
	}

	@Test
	public void pauseAndResumeKeepOneLoop() throws Exception {
		// A resume of the MIDlet calls start again, which must not begin a second loop; the stack
		// count below must find exactly one run frame.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Harness.settle();
		assertSame(NET_Lizard.game, Harness.display().getCurrent());
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("AppHost") && frame.getMethodName().equals("run")) {
					loops++;
				}
			}
		}
		assertEquals(1, loops);
		ListMenu.selectedIndex = 0;
		Harness.press(Harness.DOWN);
		assertEquals(1, ListMenu.selectedIndex);
	}
}
