/*
 * Stand-in for the phone's address book (JSR-75 PIM): a field the list does not support.
 */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {
	public UnsupportedFieldException(String message) {
		super(message);
	}
}
