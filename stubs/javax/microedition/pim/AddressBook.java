/*
 * Stand-in for the phone's address book (JSR-75 PIM): the contact list read from the file that
 * PIM names, a contact a line. A field is supported when some contact of the book has it.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class AddressBook implements ContactList {
	private final List<Entry> contacts = new ArrayList<>();

	AddressBook(List<String> lines) {
		for (String line : lines) {
			contacts.add(new Entry(line));
		}
	}

	public Enumeration items() {
		return Collections.enumeration(contacts);
	}

	public boolean isSupportedField(int field) {
		for (Entry contact : contacts) {
			if (contact.countValues(field) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This close does nothing and the list stays readable, unlike JSR-75, where a closed list
	 * throws PIMException.
	 */
	public void close() {
	}

	private static final class Entry implements Contact {
		private final List<Integer> fields = new ArrayList<>();
		private final List<String> values = new ArrayList<>();

		Entry(String line) {
			for (String part : line.split(";")) {
				int equals = part.indexOf('=');
				if (equals > 0) {
					fields.add(Integer.valueOf(part.substring(0, equals).trim()));
					values.add(part.substring(equals + 1));
				}
			}
		}

		public int countValues(int field) {
			int count = 0;
			for (Integer f : fields) {
				if (f == field) {
					count++;
				}
			}
			return count;
		}

		public String getString(int field, int index) {
			if (field == NAME) {
				throw new IllegalArgumentException("field " + field + " is a string array");
			}
			return value(field, index);
		}

		/** NAME's parts, separated by ',' in the file: family, given, other, prefix, suffix. */
		public String[] getStringArray(int field, int index) {
			if (field != NAME) {
				throw new IllegalArgumentException("field " + field + " is no string array");
			}
			String[] parts = new String[5];
			String[] read = value(field, index).split(",", -1);
			for (int i = 0; i < read.length && i < parts.length; i++) {
				parts[i] = read[i].isEmpty() ? null : read[i];
			}
			return parts;
		}

		private String value(int field, int index) {
			int left = index;
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i) == field && left-- == 0) {
					return values.get(i);
				}
			}
			// A field with no value throws IndexOutOfBoundsException here, never
			// UnsupportedFieldException as JSR-75 would.
			throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
		}
	}
}
