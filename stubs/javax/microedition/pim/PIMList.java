/*
 * Stand-in for the phone's address book (JSR-75 PIM): the list type that PIM opens.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
