/*
 * Incident for a failed query: report keeps the query text, then fires with "query: <text>" as the
 * details and passes the cause on.
 */
package beldetia.jchem.db.status.incident.impl;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.IncidentInfo;
import beldetia.jchem.db.status.incident.QEIncident;

public class SimpleQEIncident extends SimpleIncident implements QEIncident {

	private String query;

	public SimpleQEIncident(IncidentInfo info, StatusObserver observer) {
		super(info, observer);
	}

	@Override
	public void report(String query, Throwable cause) {
		this.query = query;
		fire("query: " + query, cause);
	}

	/**
	 * Null until report has been called.
	 */
	public String getQueryAsString() {
		return query;
	}
}
