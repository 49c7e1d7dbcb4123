package beldetia.jchem.db.status;

import beldetia.jchem.db.status.incident.Incident;

/**
 * Receives the incidents reported through an incident set.
 */
public interface StatusObserver {

	/**
	 * Whether the observer wants the incident; an incident set reports only enabled incidents.
	 */
	boolean isEnabled(Incident incident);

	void report(Incident incident);

	void report(Incident incident, Throwable cause);
}
