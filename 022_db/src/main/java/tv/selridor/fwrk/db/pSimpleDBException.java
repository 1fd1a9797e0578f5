/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package tv.selridor.fwrk.db;

public class pSimpleDBException extends Exception {

	private static final long serialVersionUID = 2196201270933995649L;

	/**
	 * Leaves both the message and the cause null.
	 */
	public pSimpleDBException() {
	}

	public pSimpleDBException(String message) {
		super(message);
	}

	public pSimpleDBException(String message, Throwable cause) {
		super(message, cause);
	}

	public pSimpleDBException(Throwable cause) {
		super(cause);
	}

}
