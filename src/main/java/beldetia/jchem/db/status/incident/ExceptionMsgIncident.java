package beldetia.jchem.db.status.incident;

/**
 * An exception with a message.
 */
public interface ExceptionMsgIncident extends Incident {

	void report(String message, Throwable cause);
}
