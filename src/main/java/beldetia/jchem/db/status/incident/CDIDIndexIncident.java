package beldetia.jchem.db.status.incident;

/**
 * An event that belongs to one stored structure at a cache index.
 */
public interface CDIDIndexIncident extends Incident {

	void report(int cdid, int index);
}
