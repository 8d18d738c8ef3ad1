/*
 * Drives a start as a user would: answer the sound question, reach the main menu, cancel an exit,
 * then confirm one. Between steps it checks the menu state, the labels on offer, the music player
 * and the saved record.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A start as a user makes it: the sound question, yes, the main menu, then exit behind its
 * confirmation.
 */
public class StartTest {
	@Test
	public void soundQuestionYesMainMenuThenExit() throws Exception {
		Harness.boot();
		assertEquals(0, AppHost.menuState);
		assertEquals("Enable sound?", NET_Lizard.game.strings[ListMenu.menuId]);
		assertEquals(Arrays.asList("No", "Yes"), Arrays.asList(ListMenu.labels));

		Harness.choose("Yes");
		assertTrue(AppHost.soundOn);
		assertEquals(Player.STARTED, MusicPlayer.players[AppHost.musicIndex].getState());
		assertEquals(1, AppHost.menuState);
		assertEquals(Arrays.asList("New game", "Settings", "Help", "About", "Exit"), Arrays.asList(ListMenu.labels));

		Harness.choose("Exit");
		assertEquals(Arrays.asList("No", "Yes"), Arrays.asList(ListMenu.labels));
		// Answering No to the exit confirmation returns to menu state 1 and the game keeps
		// running.
		Harness.choose("No");
		assertEquals(1, AppHost.menuState);
		assertTrue(AppHost.running);

		// Marks byte 8 of the loader buffer so the record saved on exit can be recognised.
		ResourceLoader.buffer[8] = 2;
		Harness.choose("Exit");
		Harness.choose("Yes");
		// Polls until the app reference is cleared, so the shutdown checks below run only after
		// exit has finished.
		Harness.waitFor(() -> NET_Lizard.app == null);
		assertFalse(AppHost.running);
		assertNull(MusicPlayer.players);
		RecordStore store = RecordStore.openRecordStore(AppHost.saveStoreName, false);
		assertEquals(2, store.getRecord(1)[8]);
	}
}
