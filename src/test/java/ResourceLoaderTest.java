/*
 * Checks the resource loader the running game uses: decoding an image, reading text files in
 * several encodings, word-wrapping against a bitmap font, splitting lines into fields, and
 * reporting a missing resource. The game is booted once for the whole class, and every test shares
 * its loader.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ResourceLoader's own rules, through the loader the running game uses.
 */
public class ResourceLoaderTest {
	static ResourceLoader loader;

	/**
	 * Boots once before all tests, so the tests share one game state and one loader.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Harness.boot();
		loader = ResourceLoader.instance;
	}

	@Test
	public void loadsAPlainImage() {
		Image image = ResourceLoader.loadImage("image.png");
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
	}

	@Test
	public void decodesSingleByteCyrillicUtf16AndSkipsThePrefix() {
		assertEquals("Привет, мир", loader.decodeString("cyrillic.txt"));
		assertEquals("Привет", loader.decodeString("utf16.txt"));
		assertEquals("Hello", loader.decodeString("prefixed.txt"));
	}

	@Test
	public void wrapsWordsToTheWidth() {
		BitmapFont font = NET_Lizard.game.font;
		String text = "one two three four five six seven eight nine ten";
		// Uses the width of the first three words so that wrapping must break the sample text.
		int width = font.stringWidth("one two three");
		String[] lines = loader.wrapTextDefault(text, font, width, true);
		// Requiring more than two lines proves that the text really was wrapped.
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
			assertFalse(lines[i], lines[i].endsWith(" "));
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		// Joining with single spaces must give back the input, so wrapping breaks only at spaces
		// and drops just those spaces.
		assertEquals(text, joined.toString());
	}

	@Test
	public void splitsLinesIntoFields() {
		String[][] rows = loader.splitFieldsDefault("fields.txt");
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(rows[0]));
		assertEquals(Arrays.asList("d", "e"), Arrays.asList(rows[1]));
	}

	@Test
	public void missingResource() {
		// A missing file gives a length of -1 and a null string, not an exception.
		assertEquals(-1, loader.resourceLength("missing.txt"));
		assertNull(loader.decodeString("missing.txt"));
	}
}
