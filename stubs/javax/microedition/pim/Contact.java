/*
 * Stand-in for the phone's address book (JSR-75 PIM): one contact and its field numbers.
 */
package javax.microedition.pim;

public interface Contact {
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int NICKNAME = 107;
	int TEL = 115;
	int TITLE = 116;
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);
}
