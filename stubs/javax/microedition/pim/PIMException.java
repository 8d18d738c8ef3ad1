/*
 * Stand-in for the phone's address book (JSR-75 PIM): a list that cannot be opened or read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
