/*
 * Checks MusicPlayer's choice of track, its priorities and its vibration on a booted game. The
 * worker thread is turned off so that each request plays on the calling thread and can be checked
 * at once. The @After method stops all players so that no track carries into the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MusicPlayer's rules, played without its worker thread so that each request plays at once.
 */
public class MusicPlayerTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.boot();
		MusicPlayer.threaded = false;
	}

	@After
	public void stop() {
		MusicPlayer.stopAll();
	}

	@Test
	public void midiTrackWrapsIntoTheFilesThereThenStops() {
		// Track 5 comes back as file mm0, wrapped into the files there.
		assertEquals("/mm0.mid", MusicPlayer.playMidiTrack(5));
		Player player = MusicPlayer.players[AppHost.musicIndex];
		assertEquals(Player.STARTED, player.getState());
		MusicPlayer.stopAll();
		assertTrue(player.getState() != Player.STARTED);
	}

	@Test
	public void variantWrapsIntoTheVariantsThere() {
		for (int i = 0; i < 20; i++) {
			// pendingIndex is set again before each of the 20 requests, so that many variant picks
			// are checked, each of which must be /3v0 to /3v2.
			MusicPlayer.pendingIndex = 3;
			String name = MusicPlayer.requestTrack(3);
			assertTrue(name, name.matches("/3v[012]\\.mid"));
		}
	}

	@Test
	public void lowerTrackDoesNotInterruptUnlessExempt() {
		MusicPlayer.requestTrack(2);
		assertEquals(Player.STARTED, MusicPlayer.players[2].getState());
		MusicPlayer.requestTrack(1);
		assertEquals(2, MusicPlayer.currentIndex);
		assertEquals(Player.STARTED, MusicPlayer.players[2].getState());

		// Listing 2 as exempt lets the lower track 1 take over; the list is cleared at once so
		// later tests are not affected.
		MusicPlayer.exemptIndices = new int[] {2};
		MusicPlayer.requestTrack(1);
		MusicPlayer.exemptIndices = null;
		assertEquals(1, MusicPlayer.currentIndex);
		assertEquals(Player.STARTED, MusicPlayer.players[1].getState());
	}

	@Test
	public void workerPlaysTheRequestAndResumesThePausedTrackAfterIt() throws Exception {
		MusicPlayer.threaded = true;
		MusicPlayer.start();
		try {
			MusicPlayer.pausedIndex = 1;
			MusicPlayer.requestTrack(2);
			Harness.waitFor(() -> MusicPlayer.currentIndex == 2 && MusicPlayer.players[2] != null
					&& MusicPlayer.players[2].getState() == Player.STARTED);
			MusicPlayer.stopAll();
			Harness.waitFor(() -> MusicPlayer.currentIndex == 1);
			assertEquals(Player.STARTED, MusicPlayer.players[1].getState());
		} finally {
			// Restored even when the test fails, because the other tests expect no worker and no
			// paused track.
			MusicPlayer.pausedIndex = -1;
			MusicPlayer.threaded = false;
		}
	}

	@Test
	public void vibrationIsIgnoredWhileABuzzLasts() {
		MusicPlayer.vibrateShort();
		long until = MusicPlayer.vibrateUntil;
		assertTrue(until >= System.currentTimeMillis() + 100);
		MusicPlayer.vibrateShort();
		assertEquals(until, MusicPlayer.vibrateUntil);
	}
}
