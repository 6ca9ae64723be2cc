/*
 * Checked exception for missing log configuration, unset environment variables and unreadable
 * property files.
 */
package hcm.lib.exception;

public class LDException extends Exception {
	private static final long serialVersionUID = 1L;

	public LDException(String message) {
		super(message);
	}

	public LDException(String message, Throwable cause) {
		super(message, cause);
	}
}
