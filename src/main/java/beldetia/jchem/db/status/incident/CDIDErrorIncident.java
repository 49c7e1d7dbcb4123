package beldetia.jchem.db.status.incident;

/**
 * An error that belongs to one stored structure.
 */
public interface CDIDErrorIncident extends Incident {

	void report(int cdid, Throwable cause);
}
