package beldetia.jchem.db.status;

/**
 * Creates a status observer for an incident set.
 */
public interface StatusObserverFactory<T> {

	StatusObserver createObserver(T incidentsSet);
}
