import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {

	//instance
	static MusicPlayer instance;
	//worker thread
	static Thread worker;

	static boolean wavSupported = false;
	static boolean initialized = false;
	static String appliedPrefix = "";
	static int volumeLevel = 100;
	static boolean closeOnStop = true;
	static boolean threaded = true;
	static boolean running = true; 
	//a playing track is not interrupted by a lower-numbered one
	static boolean preemptive = true;	
	static boolean forceSwitch = false;
	//release memory after a sound has been shut off
	static boolean lowMemory = false;
	//appended to resource paths that have no extension
	static int[] extensionBytes = new int[] { 778922340 };
	//auto-defaults for midi slot
	static boolean applyDefaults = true;
	static int defaultBound = 6;
	//deallocate the last track once it has stopped
	static boolean deallocateIdle = false;
	//handlers for loading and playing things
	static Player[] players;
	static String[] loadedNames;

	static int currentIndex = -1;
	static int requestedIndex = -1;
	static int pendingIndex = -1;

	//playing tracks in this set may be interrupted by lower-numbered ones
	static int[] exemptIndices = null;
	//track played repeatLoopCount times
	static int loopIndex = -1;
	//track played singleLoopCount times, once
	static int singleLoopIndex = -1;
	//explicit resource paths per track
	static String[] pathOverrides = null;
	//variants
	static String variantSuffix = "v";
	static boolean useVariants = true;
	static int variantRange = 8;
	static int singleLoopCount = 1;
	static int endLoopCount = 3;
	static int repeatLoopCount = 100;
	static Random random = new Random();
	//track to resume when nothing is playing
	static int pausedIndex = -1;
	//no new vibration before this time
	static long vibrateUntil = 0;

	//path prefix variance
	static String pathPrefix = "";
	//variant counts per track, -1 if not yet counted
	static int[] variantCounts;
	static String midBasePath = "/mm";
	static int midCount = -1;

	private MusicPlayer(final AppHost caller) {
		if (applyDefaults)
			AppHost.musicIndex = defaultBound;
	}

	//zero arg constructor
	public MusicPlayer() {
		if (applyDefaults)
			AppHost.musicIndex = defaultBound;
	}

	private static boolean stringsEqual(String a, String b) {
		if ((a == null) || (b == null)) {
			if ((a == null) && (b == null))
				return true;
			else
				return false;
		}
		if (a.length() != b.length())
			return false;
		else {
			for (int i = 0; i < a.length(); i++)
				if (a.charAt(i) != b.charAt(i))
					return false;
		}
		return true;
	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	////    resource loading
	////////

	//loads a track, trying .mp3, .wav, .amr and finally .mid
	private static void loadTrack(String resource, int idx) {
		if (pathPrefix != null)
			if (idx != AppHost.musicIndex)
				resource = pathPrefix + resource;

		resource = normalizePath(resource);
		players[idx] = null;

		InputStream stream = null;

		try {
			// Every resource is first forced to ".mp3" by replacing its last four characters, so a
			// name whose extension is not four characters long loses part of its name here.
			resource = resource.substring(0, resource.length() - 4) + ".mp3";
		} catch (Exception e) {
		}

		try {

			{
				//MP3
				try {
					if (resourceLength(resource) > 0) {
						stream = instance.getClass().getResourceAsStream(resource);
					}
				} catch (Exception e) {
				}

				try {
					if (stream == null)
						if (!resource.endsWith(".mp3"))
							if (resourceLength(resource = resource.substring(0, resource.length() - 4) + ".mp3") > 0)
								stream = instance.getClass().getResourceAsStream(resource);
				} catch (Exception e) {
				}

				//WAV
				try {
					if (stream == null)
						if (!resource.endsWith(".wav"))
							if (resourceLength(resource = resource.substring(0, resource.length() - 4) + ".wav") > 0)
								stream = instance.getClass().getResourceAsStream(resource);
				} catch (Exception e) {
				}

				//AMR
				try {
					if (stream == null)
						if (!resource.endsWith(".amr"))
							if (resourceLength(resource = resource.substring(0, resource.length() - 4) + ".amr") > 0)
							{
								stream = instance.getClass().getResourceAsStream(resource);
							}

				} catch (Exception e) {
				}
			}
		} catch (OutOfMemoryError im) {
		}

		boolean tryLoading = true;
		int attempts = 0;

		// The MIDI attempt and player creation are retried up to four times; tryLoading is cleared
		// as soon as a ".mid" fallback is tried or a player is realized.
		do {
			attempts++;

			try {
				//MIDI
				try {
					if (stream == null)
						if (!resource.endsWith(".mid")) {
							tryLoading = false;
							if (resourceLength(resource = resource.substring(0, resource.length() - 4) + ".mid") > 0)
								stream = instance.getClass().getResourceAsStream(resource);
						}
				} catch (Exception e) {
				}

				try {
					String contentType = "audio/midi";
					if (resource.endsWith(".amr")) contentType = "audio/amr";

					if (resource.endsWith(".wav")) {
						if (wavSupported)
							contentType = ("audio/x-wav");
						else
							contentType = ("audio/wav");
					}
					if (resource.endsWith(".mp3")) contentType = "audio/mpeg";

					Player player = Manager.createPlayer(stream, contentType);

					// An existing player in this slot is closed only after the new one was
					// created, so a failed createPlayer leaves the slot empty rather than half
					// replaced.
					if (players[idx] != null)
						closePlayer(idx);

					//assign
					players[idx] = player;
					loadedNames[idx] = resource;

					players[idx].realize();
					// In low-memory mode players stay realized only; ensureReady prefetches them
					// just before playback.
					if (!lowMemory) players[idx].prefetch();
					tryLoading = false;
				} catch (Exception ex) {
					// A failed creation closes and drops the stream so the next pass falls back to the
					// ".mid" lookup.
					try {
						stream.close();
					} catch (Exception closeException) {
					}
					stream = null;
				}
			} catch (OutOfMemoryError im) {
			}
		} while (tryLoading && attempts <= 3);

	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	//// variant stuff

	//loads track; variant
	private static void prepareTrack(final int idx, final int variant) {

		if (!initialized)
			start();
		if (applyDefaults) AppHost.musicIndex = defaultBound;
		if (players == null) players = new Player[AppHost.musicIndex + 1];
		if (players[idx] != null)
			if (players[idx].getState() != Player.CLOSED) return;

		String path = new StringBuffer("/").append(idx).append(".mp3").toString();
		// The slot at AppHost.musicIndex is the MIDI slot and defaults to "/mm.mid" instead of a
		// numbered track.
		if (idx == AppHost.musicIndex) path = "/mm.mid";

		if (pathOverrides != null) if (idx < pathOverrides.length) path = pathOverrides[idx];

		if (useVariants) {
			int variantCount = countVariants(stripExtension(path) + variantSuffix, idx);

			if (variantCount > 0) {

				//wrap the variant into the available range
				int variantScan = variant;
				// Wraps an arbitrary variant number into 0..variantCount-1, e.g. variant 7 with 3
				// variants gives 1.
				while (variantScan >= variantCount)
					variantScan -= variantCount;
				path = stripExtension(path) + variantSuffix + variantScan;

				path = normalizePath(path);
			}
		}

		loadTrack(path, idx);
	}

	//loads track; random variant
	private static void prepareRandomVariant(final int idx) {
		// The remainder may be negative; Math.abs keeps the variant in 0..variantRange-1.
		prepareTrack(idx, Math.abs(random.nextInt() % variantRange));
	}

	private static void preloadAll() {
		if (players == null) players = new Player[AppHost.musicIndex + 1];
		if (loadedNames == null) loadedNames = new String[AppHost.musicIndex + 1];

		for (int i = 0; i < players.length; i++)
			if ((pathOverrides == null) || (i < pathOverrides.length) || (i >= (AppHost.musicIndex)))
				if (players[i] == null) prepareRandomVariant(i);

		appliedPrefix = pathPrefix;
	}

	//-1 = not yet counted
	private static int countVariants(String path, int idx) {
		path = stripExtension(path);
		if (variantCounts == null) {
			variantCounts = new int[AppHost.musicIndex + 1];
			for (int i = 0; i < variantCounts.length; i++)
				variantCounts[i] = -1;
		}

		// Counting runs only once per slot; a stored count of 0 or more is returned unchanged.
		variantCounts[idx] = countVariantFiles(path, variantCounts[idx]);
		return variantCounts[idx];
	}

	//normalises into "/"path
	private static String normalizePath(String path) {
		try {
			if (path.length() > 0) {
				if (path.charAt(0) != '/')
					path = '/' + path;
			} else path = '/' + path;

			//if there is no extension
			boolean periodCheck = true;

			for (int i = 0; i < path.length(); ++i)
				if (path.charAt(i) == '.') periodCheck = false;

			if (periodCheck) {
				// Paths without any period get the extension built from extensionBytes.
				path += (intsToString(extensionBytes));
			}
		} catch (Exception e) {
		}

		return path;
	}

	private static String stripExtension(String file) {
		try {
			boolean noPeriod = true;
			int lastPeriod = 0;
			for (int i = 0; i < file.length(); i++)
				if (file.charAt(i) == '.') {
					noPeriod = false;
					// Only the last period counts, so "a.b.mid" becomes "a.b".
					lastPeriod = i;	//record the last period
				}

			if (!noPeriod) file = file.substring(0, lastPeriod);
		} catch (Exception e) {
		}

		return file;
	}

	//size of a resource in bytes, -1 if missing
	private static int resourceLength(String path) {
		path = normalizePath(path);

		int i = 0;
		int len = -1;

		try {
			InputStream stream = null;
			if ((stream = instance.getClass().getResourceAsStream(path)) == null)
				return -1;

			// The length is found by reading the whole stream byte by byte; len starts at -1 so
			// the final -1 read is not counted, and an empty resource yields 0.
			while (i != -1) {
				i = stream.read();
				++len;
			}

			stream.close();
		} catch (Exception e) {
			len = -1;
		}

		return len;
	}

	////////////////////////////////////////////////////////
	////////
	//// transformation stuffs

	//unpacks four characters per int, high byte first, stops at a zero byte
	private static String intsToString(int[] values) {

		long current = 0;
		String text = new String();

		for (int i = 0; i < values.length; i++) {
			current = values[i];
			// An int read as negative is shifted into 0..2^32-1 so the top byte is taken unsigned,
			// e.g. -1 becomes 4294967295 and its top byte 255.
			if (current < 0) current = 4294967296L + current;
			// The first character of each int is always appended, even when its byte is zero; only
			// the later three bytes end the string on zero.
			text += (char) ((current & 0xFF000000) >> 24);

			byte add = (byte) ((current & 0xFF0000) >> 16);
			if (add == 0) break;
			text += (char) add;

			add = (byte) ((current & 0xFF00) >> 8);
			if (add == 0) break;
			text += (char) add;

			add = (byte) (current & 0xFF);
			if (add == 0) break;
			text += (char) add;
		}

		return text;
	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	////              music stuff

	private static final int countMidFiles() {
		midCount = countVariantFiles(midBasePath, midCount);
		return midCount;
	}

	//counts numbered files of any supported type; a negative count means not yet counted
	private static int countVariantFiles(String resourcePrefix, int count) {
		resourcePrefix = stripExtension(resourcePrefix);

		if (count < 0) {
			count = 0;	//reset
			// Counting stops at the first number with no file of any supported type, so a gap in
			// the numbering hides later files.
			for (; (ResourceLoader.instance.resourceLength(resourcePrefix + count + ".mid") > 0)
				|| (ResourceLoader.instance.resourceLength(resourcePrefix + count + ".amr") > 0)
				|| (ResourceLoader.instance.resourceLength(resourcePrefix + count + ".mp3") > 0)
				|| (ResourceLoader.instance.resourceLength(resourcePrefix + count + ".wav") > 0);
				++count);
		}

		return count;
	}

	static final String playMidiTrack(int track) {
		if (players == null) start();

		countMidFiles();

		if (track < 0) track = 0;
		stopAll();

		final int midiSlot = AppHost.musicIndex;

		//check if midis exist; then play it !
		if (midCount > 0) {
			// Wraps the requested track into the available MIDI files, e.g. track 5 with 3 files
			// plays 2.
			while (track >= midCount)
				track -= midCount;
			closePlayer(midiSlot);
			loadTrack((midBasePath + track + ".mid"), midiSlot);
			pendingIndex = midiSlot;
		}

		playNow(AppHost.musicIndex);

		return loadedNames[midiSlot];
	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	////        music thread

	public final void run() {
		if (players == null) preloadAll();
		int idx = -1;

		while (running) {
			//check if previously paused element continues
			if ((pausedIndex >= 0) && (idx >= 0))
				if ((idx != pausedIndex) && (!isPlaying())) {
					playTrack(pausedIndex, true);
					currentIndex = idx = pausedIndex;	//set it to current resource
				}

			if (lowMemory)
				if (deallocateIdle)
					//nothing is paused
					if (pausedIndex < 0)
						if (idx >= 0)
							if (!isPlaying())	//player is not still running
							{
								// With lowMemory and deallocateIdle, a finished track frees its
								// prefetched resources while nothing is paused.
								deallocatePlayer(idx);
								idx = -1;
							}

			try {
				Thread.sleep(3);
			} catch (Exception e) {
			}

			// Requests are handled once per cycle; a newer request before then overwrites an older
			// one. A request made while one plays is kept for the next cycle.
			int request;
			synchronized (MusicPlayer.class) {
				request = requestedIndex;
				requestedIndex = -1;
			}
			if (request >= 0) {
				playNow(request);
				idx = request;
			}

			try {
				Thread.sleep(17);
			} catch (Exception e) {
			}

		}
	}

	public static final void applyVolume() {
		if (isPlaying())	//check if current player is alive
			try {
			((VolumeControl) players[currentIndex].getControl("VolumeControl")).setLevel(volumeLevel);
		} catch (Exception e) {
		}
	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	////           static API ...

	//    	request (play) track in future
	public static final String requestTrack(int track) {

		if (!initialized)
			start();

		if (players == null) start();
		// Repeating the pending track replaces it with a fresh random variant and clears the
		// pending mark.
		if (track == pendingIndex) {
			closePlayer(track);
			prepareRandomVariant(track);
			pendingIndex = -1;
		}

		//if worker thread is active, index of track is put into queue to be handled on next cycle
		if (threaded) {
			synchronized (MusicPlayer.class) {
				requestedIndex = track;
			}
		} else {
			playNow(track);
		}

		// The name is that of the loaded player, which may differ from what will play if the
		// worker has not yet run.
		return loadedNames[track];
	}

	//play the given track instantly
	private static final void playNow(int track) {
		if (!initialized)
			start();
		if (players == null) start();
		playTrack(track, true);
	}

	//close player
	private static void closePlayer(int idx) {
		try {
			if (players[idx].getState() == Player.STARTED) players[idx].stop();

			players[idx].close();
		} catch (Exception e) {
		}

		//remove
		players[idx] = null;
	}

	public static void shutdown() {
		requestedIndex = -1;
		pausedIndex = -1;

		if (threaded) {    //end thread
			// The thread ends on its next loop check; the short sleep gives it time to leave
			// before players are closed.
			running = false;

			try {
				Thread.sleep(33);
			} catch (Exception e) {
			}
			worker = null;
		}

		if (players != null)
			try {
			//for all players
			for (int idx = 0; idx < (players.length); idx++)
				closePlayer(idx);
		} catch (Exception ex) {
		}

		players = null;
	}

	private static void deallocatePlayer(int resource) {
		try {
			if (players[resource] != null && players[resource].getState() == Player.PREFETCHED)
				players[resource].deallocate();
		} catch (Exception e) {
		}
	}

	private static void ensureReady(int resource) {
		try {
			if (players[resource] == null) prepareRandomVariant(resource);

			if (players[resource] != null) {
				if (players[resource].getState() == Player.CLOSED) prepareRandomVariant(resource);

				if (players[resource].getState() == Player.UNREALIZED) players[resource].realize();

				if (players[resource].getState() == Player.REALIZED) players[resource].prefetch();
			}
		} catch (Exception ex) {
		}

	}

	private static final void playTrack(int resource, boolean startPlayback) {
		if (!initialized) start();

		// if the path prefix has been changed, reset
		if (!stringsEqual(pathPrefix, appliedPrefix)) {
			try {
				// free all
				stopAll();
				// The MIDI slot is left out here, so it keeps its player across prefix changes.
				for (int idx = 0; idx < AppHost.musicIndex; idx++)
					closePlayer(idx);

				// then reload all
				preloadAll();
			} catch (Exception e) {
			}

			// update
			appliedPrefix = pathPrefix;
		}

		if (forceSwitch || closeOnStop) {
			// With forceSwitch or closeOnStop, requesting the already playing track is ignored
			// instead of restarting it.
			if ((isPlaying()) && (resource == currentIndex)) {
				// already playing this track
				return;
			}
		}

		//do not let a lower-numbered track interrupt the current one unless it is exempt
		if (preemptive) {
			if ((isPlaying()) && (resource < currentIndex)) {
				// A playing MIDI slot can always be interrupted; other tracks only when listed in
				// exemptIndices.
				if (currentIndex != AppHost.musicIndex) {

					boolean protectedTrack = true;
					if (exemptIndices != null) {
						for (int i = 0; i < exemptIndices.length; i++) {
							if (exemptIndices[i] == currentIndex) protectedTrack = false;
						}
					}

					if (protectedTrack) return;
				}

			}

		}
		stopAll();

		if (lowMemory)	//now, only current player instance exists
			if (resource != currentIndex) deallocatePlayer(currentIndex);

		ensureReady(resource);

		try {
			// A negative media time rewinds to the start on players that clamp it.
			players[resource].setMediaTime(-1);
		} catch (Exception e) {
		}

		if (startPlayback)
			try {
			int repeat = 1;
			if (resource == AppHost.musicIndex) repeat = endLoopCount;
			// loopIndex and the pending track override the MIDI slot's endLoopCount;
			// singleLoopIndex overrides both and applies once only.
			if ((resource == loopIndex) || (resource == pendingIndex)) repeat = repeatLoopCount;
			if (resource == singleLoopIndex) {
				repeat = singleLoopCount;
				singleLoopIndex = -1;
			}
			players[resource].setLoopCount(repeat);
		} catch (Exception e) {
		}

		//volume
		try {
			((VolumeControl) players[resource].getControl("VolumeControl")).setLevel(volumeLevel);
		} catch (Exception ex) {
		}

		try {
			// Without startPlayback the player is prepared and made current but not started.
			if (startPlayback) players[resource].start();
			currentIndex = resource;
		} catch (Exception e) {

		}
	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	////        static startup / runnable

	private static void initBounds() {
		if (applyDefaults)
			AppHost.musicIndex = defaultBound;
	}

	public static final void init(AppHost caller) {
		//re-instance
		instance = new MusicPlayer(caller);

		if (applyDefaults)
			AppHost.musicIndex = defaultBound;
	}

	/////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////
	////        static helperz
	private static boolean isPlaying() {
		try {
			if ((currentIndex >= 0) && (players[currentIndex] != null)) {
				if (players[currentIndex].getState() == Player.STARTED) {
					return true;
				}

			}
		} catch (Exception e) {
		}

		return false;
	}

	private static void stopPlayer(int idx) {
		if (idx < 0) return;

		if (players[idx] != null)
			try {
			if (players[idx].getState() == Player.STARTED) {
				players[idx].stop();

				// With closeOnStop a stopped player is closed, so ensureReady must load it again
				// before the next play.
				if (closeOnStop) players[idx].close();
			}

		} catch (Exception e) {
		}

	}

	//pull the brakes
	public static void stopAll() {
		if (players != null)
			try {
			for (int idx = 0; idx < (players.length); idx++)
				stopPlayer(idx);
		} catch (Exception exc) {
		}
	}

	private static void checkWavSupport() {
		//	check whether audio/x-wav is a supported content type
		try {
			String[] content = Manager.getSupportedContentTypes(null);
			wavSupported = false;

			for (int i = 0; i < content.length; i++) {
				if (content[i].equals("audio/x-wav")) {
					wavSupported = true;
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	////vibrate API
	public static void vibrate(int durMS) {
		long current = System.currentTimeMillis();

		//still vibrating
		if (current < vibrateUntil)
			return;

		try {
			Display.getDisplay(NET_Lizard.app).vibrate(durMS);
		} catch (Exception e) {
		}

		// Further vibration is ignored until the current one plus 7 ms has passed, e.g. 110 ms
		// from time 1000 blocks until 1117.
		vibrateUntil = current + durMS + 7;
	}

	public static void vibrateShort() {
		vibrate(110);
	}

	////////////////////////////////////////////////////

	public static void start() {
		//activate player
		initialized = true;

		if (instance == null)
			init(NET_Lizard.game);

		if (instance == null)
			initBounds();

		checkWavSupport();
		if ((players == null)) preloadAll();

		if (threaded) {	
			// activate player thread
			running = true;

			if (worker == null) {
				worker = new Thread(instance);
				worker.start();
			}

			// The worker runs at minimum priority so polling does not compete with the
			// application's own threads.
			if (worker.getPriority() != Thread.MIN_PRIORITY) worker.setPriority(Thread.MIN_PRIORITY);
		}

	}

}
