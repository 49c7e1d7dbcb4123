/*
 * Counts the incidents whose ID matches the positive-screen incident of a JCSIncidents set,
 * ignoring all others and any cause. Instances come only from the factory built by getFactory,
 * which hands the set to the private constructor. isEnabled accepts only that ID.
 */
package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.StatusObserverFactory;
import beldetia.jchem.db.status.incident.Incident;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;

/**
 * Simple StatusObserver class which counts only the number of positive screen incidents.
 *
 */
public class PositiveScreenCounterObserver implements StatusObserver {

	private final String id;

	private int positivelyScreeneds = 0;

	private PositiveScreenCounterObserver(final JCSIncidents incidents) {
		// The ID is read once here, so later matching is a plain string comparison.
		id = incidents.getScreenedPositiveIncident().getID();
	}

	public int getPositiveScreenCount() {
		return positivelyScreeneds;
	}

	@Override
	public boolean isEnabled(final Incident incident) {
		return incident.getID().equals(id);
	}

	@Override
	public void report(final Incident incident) {
		// report repeats the ID check, so an unmatched incident is never counted even if isEnabled
		// was not consulted.
		if(incident.getID().equals(id)) {
			positivelyScreeneds++;
		}
	}

	@Override
	public void report(final Incident incident, final Throwable cause) {
		if(incident.getID().equals(id)) {
			positivelyScreeneds++;
		}
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("Positively screened count: ");
		ret.append(positivelyScreeneds);
		return ret.toString();
	}

	/**
	 * Returns a factory producing positive screen counter observers
	 */
	public static StatusObserverFactory<JCSIncidents> getFactory() {
		// Each createObserver call builds a fresh counter starting at 0, so counts are not shared
		// between observers.
		return new StatusObserverFactory<JCSIncidents>(){
			@Override
			public StatusObserver createObserver(final JCSIncidents iset) {
				return new PositiveScreenCounterObserver(iset);
			}
		};
	}

}
