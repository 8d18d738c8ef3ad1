/*
 * Boots the game once for the class, answers the opening question No, and then plays levels
 * through the menus with Harness keys and taps. All tests share the one running game, so each must
 * end at the main menu. The @After method brings that about and checks it, and tests also call it
 * between their own steps.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game flow as a user plays it: levels chosen from the menus, the loading screen, the level
 * view, the game menu over it and the way back to the main menu.
 */
public class GameTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.boot();
		Harness.choose("No");
	}

	/** Hides the canvas over a running level, which opens the main menu. */
	@After
	public void backToMainMenu() throws Exception {
		// Showing a Form and then the canvas again makes the host call hideNotify, which opens the
		// main menu over a running level; the sleep gives the swap time to reach the canvas.
		if (!AppHost.menuActive) {
			Display display = Display.getDisplay(NET_Lizard.app);
			display.setCurrent(new Form(""));
			Thread.sleep(200);
			display.setCurrent(NET_Lizard.game);
			Harness.settle();
		}
		assertEquals(1, AppHost.menuState);
	}

	private static void newGame(String difficulty) throws Exception {
		Harness.choose("New game");
		assertEquals("Difficulty", NET_Lizard.game.strings[ListMenu.menuId]);
		Harness.choose(difficulty);
		Harness.waitForLevel();
	}

	@Test
	public void newGameOfEitherDifficultyLoadsTheFirstLevel() throws Exception {
		newGame("Easy");
		assertEquals(0, AppHost.gameMode);
		// 100 is the last step of the loading screen, so the whole load ran.
		assertEquals(100, NET_Lizard.game.loadProgress);
		assertFalse(AppHost.menuActive);
		assertEquals(1, AppHost.currentLevel);
		// Byte 10 of the save is the stored level and byte 8 the levels opened; both are 1 after
		// the first level starts.
		assertEquals(1, ResourceLoader.buffer[10]);
		assertEquals(1, ResourceLoader.buffer[8]);
		assertNotNull(AppHost.backgroundLayer);
		assertNotNull(AppHost.foregroundLayer);
		assertEquals(3, AppHost.models[1].points.length);
		// The loop adds one to the frame on each 40 ms pass while the level plays, so 200 ms must
		// move it on.
		int frame = AppHost.backgroundFrame;
		Thread.sleep(200);
		assertTrue(AppHost.backgroundFrame > frame);
		backToMainMenu();
		assertTrue(Arrays.asList(ListMenu.labels).contains("Resume"));

		newGame("Hard");
		assertEquals(1, AppHost.gameMode);
		assertTrue(AppHost.gameInProgress);
	}

	@Test
	public void levelSelectAfterTheCheatLoadsTheLevelChosen() throws Exception {
		Harness.choose("About");
		Harness.keys("#25");
		Harness.choose("Select level");
		Harness.choose("Level 3");
		Harness.waitForLevel();
		assertEquals(3, AppHost.currentLevel);
		assertEquals(3, ResourceLoader.buffer[10]);
		assertEquals(5, AppHost.models[1].points.length);
	}

	@Test
	public void gameMenuOverTheLevel() throws Exception {
		newGame("Easy");
		// Over the level, any key opens game menu 2 and pauses the level instead of acting as
		// fire.
		Harness.press(Harness.FIRE);
		assertEquals(2, AppHost.menuState);
		assertTrue(NET_Lizard.game.paused);
		assertEquals(Arrays.asList("Continue", "Restart level", "Volume", "Reload level", "Exit"), Arrays.asList(ListMenu.labels));
		Harness.choose("Continue");
		Harness.waitForLevel();
		// The loop unpauses on its next pass after the menu closes, so the test waits for it.
		Harness.waitFor(() -> !NET_Lizard.game.paused);

		// the restart chosen by keys, then by a tap on its row
		for (boolean tap : new boolean[] {false, true}) {
			Harness.press(Harness.FIRE);
			// A score set by hand, which the restart must clear.
			NET_Lizard.game.levelScore = 5;
			if (tap) {
				Harness.tapRow("Restart level");
			} else {
				Harness.choose("Restart level");
			}
			Harness.waitForLevel();
			assertFalse(NET_Lizard.game.restartRequested);
			assertEquals(0, NET_Lizard.game.levelScore);
		}

		Harness.press(Harness.FIRE);
		Harness.moveTo("Volume");
		Harness.press(Harness.RIGHT);
		assertEquals(10, MusicPlayer.volumeLevel);
		Harness.press(Harness.LEFT);
		assertEquals(0, MusicPlayer.volumeLevel);

		Harness.choose("Reload level");
		assertEquals("Are you sure?", NET_Lizard.game.strings[ListMenu.menuId]);
		Harness.choose("No");
		// No goes back to the game menu without reloading.
		assertEquals(2, AppHost.menuState);
		Harness.choose("Reload level");
		Harness.choose("Yes");
		Harness.waitForLevel();

		Harness.press(Harness.FIRE);
		Harness.choose("Exit");
		Harness.choose("No");
		assertEquals(2, AppHost.menuState);
		// Exit answered No keeps the game running, and back then closes the game menu over the
		// level.
		Harness.press(Harness.BACK);
		Harness.waitForLevel();
		assertTrue(AppHost.running);
	}

	@Test
	public void hiddenLevelResumesFromTheMainMenu() throws Exception {
		newGame("Easy");
		backToMainMenu();
		assertTrue(NET_Lizard.game.paused);
		Harness.choose("Resume");
		Harness.waitForLevel();
		Harness.waitFor(() -> !NET_Lizard.game.paused);
	}

	@Test
	public void resetForgetsTheGameAndTheSavedGame() throws Exception {
		newGame("Easy");
		backToMainMenu();
		// A saved game name set by hand, so that the reset has one to clear.
		NET_Lizard.game.savedGameName = "Level 1";
		Harness.choose("Settings");
		Harness.choose("Reset progress");
		Harness.choose("Yes");
		assertFalse(AppHost.gameInProgress);
		assertNull(NET_Lizard.game.savedGameName);
		assertEquals(1, AppHost.currentLevel);
		// The first back leaves the reset's result screen and the second leaves Settings.
		Harness.choose("Back");
		Harness.choose("Back");
		for (String gone : new String[] {"Resume", "Load", "Continue"}) {
			assertFalse(gone, Arrays.asList(ListMenu.labels).contains(gone));
		}
	}
}
