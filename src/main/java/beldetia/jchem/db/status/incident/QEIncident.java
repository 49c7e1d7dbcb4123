package beldetia.jchem.db.status.incident;

/**
 * An error of a query.
 */
public interface QEIncident extends Incident {

	void report(String query, Throwable cause);
}
