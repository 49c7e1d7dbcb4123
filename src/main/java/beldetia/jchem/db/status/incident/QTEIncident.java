package beldetia.jchem.db.status.incident;

/**
 * An error of a query-target pair; the target's CD_ID and index are given when known.
 */
public interface QTEIncident extends Incident {

	void report(String query, Integer cdid, Integer index, Throwable cause);
}
