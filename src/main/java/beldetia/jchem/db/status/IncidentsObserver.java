package beldetia.jchem.db.status;

/**
 * An observer that hands out the incident set its users report through.
 */
public interface IncidentsObserver<T> {

	T getIncidentsSet();
}
