/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * It reads the contacts from the plain text file named by the system property "pim.contacts":
 * a contact a line, its fields as FIELD=value separated by ';', FIELD being the Contact field
 * number (105 formatted name, 106 name, 107 nickname, 115 telephone, 116 title), for example
 *   105=Ann Lee;115=555 0101;115=555 0102
 * The name (106) is a string array, its parts separated by ',': family, given, other, prefix,
 * suffix, as in 106=Lee,Ann.
 * With the property unset or the file unreadable, opening the list is refused.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	protected PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * Both arguments are ignored, so every list type and mode gets the contact list, unlike
	 * JSR-75.
	 */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		String file = System.getProperty("pim.contacts");
		if (file == null) {
			throw new PIMException("no address book");
		}
		try {
			return new AddressBook(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PIMException(e.getMessage());
		}
	}
}
