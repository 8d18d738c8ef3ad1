/*
 * Writes a contact list to a temporary file, one argument per line with fields as id=value joined
 * by ';', and checks the entries ContactLoader returns for the game that Harness boots once. Each
 * test writes its own file, so no list carries over between tests.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone's contacts read as "name: number" entries, for the running game.
 */
public class ContactsTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.boot();
	}

	private static String[] load(String... contacts) throws Exception {
		File book = File.createTempFile("contacts", ".txt");
		Files.write(book.toPath(), Arrays.asList(contacts), StandardCharsets.UTF_8);
		// The loader gets the file's path through the pim.contacts property; refusedListGivesNull
		// clears the property to see the result for a refused list.
		System.setProperty("pim.contacts", book.getPath());
		return new ContactLoader(NET_Lizard.game).loadContacts();
	}

	@Test
	public void readsEachNumberAsNameAndNumber() throws Exception {
		// Ann Lee has two 115 fields and gives two entries, Cy has none and gives none, and the
		// 106 value Lee,Ed comes out as Ed Lee.
		String[] entries = load("105=Ann Lee;115=555 0101;115=555 0102", "107=Bo;115=555 0200",
				"105=Cy Nonumber", "116=Boss;115=555 0300", "106=Lee,Ed;115=555 0600");
		assertEquals(Arrays.asList("Ann Lee: 555 0101", "Ann Lee: 555 0102", "Bo: 555 0200", "Boss: 555 0300",
				"Ed Lee: 555 0600"), Arrays.asList(entries).subList(0, 5));
	}

	@Test
	public void contactWithoutANameGetsTheFallbackAndOneWithoutANumberIsSkipped() throws Exception {
		String[] entries = load("105=Nonumber", "115=555 0400", "106=Di;115=555 0500");
		assertEquals(Arrays.asList("Anonimus: 555 0400", "Di: 555 0500"), Arrays.asList(entries).subList(0, 2));
	}

	@Test
	public void emptyListGivesNulls() throws Exception {
		String[] entries = load();
		// With no contacts the loader still returns all 255 slots, each null.
		assertEquals(255, entries.length);
		assertEquals(Arrays.asList(new String[255]), Arrays.asList(entries));
	}

	@Test
	public void refusedListGivesNull() {
		System.clearProperty("pim.contacts");
		assertNull(new ContactLoader(NET_Lizard.game).loadContacts());
	}
}
