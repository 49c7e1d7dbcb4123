/*
 * Checked exception that wraps a cause, with or without a message.
 */
package beldetia.jchem.db.regen;

public class RegenerationException extends Exception {
	public RegenerationException(Throwable cause) {
		super(cause);
	}

	public RegenerationException(String message, Throwable cause) {
		super(message, cause);
	}

}
