package beldetia.jchem.db.status.incident;

import beldetia.jchem.db.status.Severity;

/**
 * An incident of an incident set; its ID and severity come from the {@link IncidentInfo} of the
 * incident set method that gave it.
 */
public interface Incident {

	String getID();

	Severity getSeverity();
}
