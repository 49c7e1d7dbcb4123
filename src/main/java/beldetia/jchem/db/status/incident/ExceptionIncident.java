/*
 * An incident reported with only the throwable that caused it.
 */
package beldetia.jchem.db.status.incident;

/**
 * An unexpected exception.
 */
public interface ExceptionIncident extends Incident {

	void report(Throwable cause);
}
