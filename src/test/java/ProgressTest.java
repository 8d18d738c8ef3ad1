/*
 * Runs the program three times, each start in a separate JVM running Harness.main with the file
 * record store and one shared user.home. The save written when one start exits is what the next
 * start reads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts of the program one after another, each in a JVM of its own, sharing the record store
 * in files: the progress left by one is found by the next.
 */
public class ProgressTest {
	private final File home = Files.createTempDirectory("home").toFile();

	public ProgressTest() throws Exception {
	}

	private String start(String... steps) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				"Harness", "--rms", "file", "--"));
		command.addAll(Arrays.asList(steps));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] chunk = new byte[4096];
		// All output is read before waitFor, so a full pipe cannot block the child.
		for (int n; (n = in.read(chunk)) > 0;) {
			output.write(chunk, 0, n);
		}
		assertEquals(output.toString(), 0, process.waitFor());
		return output.toString();
	}

	@Test
	public void progressSavedAtExitIsContinuedAndLoadedOnTheNextStarts() throws Exception {
		// Fire opens the game menu, and Exit then Yes quits, which saves the stored level.
		String first = start("No", "New game", "Easy", "wait-level", "F", "Exit", "Yes");
		assertTrue(first, first.contains("stored=1 level=1 running=false"));

		String second = start("No", "print", "Load", "wait-level");
		// The saved level adds Load, Continue and Select level to the main menu.
		assertTrue(second, second.contains("labels=[New game, Load, Continue, Select level, Settings, Help, About, Exit]"));
		assertTrue(second, second.contains("stored=1 level=1 running=true inGame=true"));

		String third = start("No", "Continue", "wait-level");
		assertTrue(third, third.contains("stored=1 level=1 running=true inGame=true"));
	}
}
