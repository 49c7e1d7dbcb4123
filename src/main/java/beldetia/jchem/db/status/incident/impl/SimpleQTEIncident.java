/*
 * Incident for a failed query-target pair: report keeps the query, CD_ID and index, then fires
 * with all three in the details, where a missing one shows as "null".
 */
package beldetia.jchem.db.status.incident.impl;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.IncidentInfo;
import beldetia.jchem.db.status.incident.QTEIncident;

public class SimpleQTEIncident extends SimpleIncident implements QTEIncident {

	private String query;

	private Integer cdid;

	private Integer index;

	public SimpleQTEIncident(IncidentInfo info, StatusObserver observer) {
		super(info, observer);
	}

	@Override
	public void report(String query, Integer cdid, Integer index, Throwable cause) {
		this.query = query;
		this.cdid = cdid;
		this.index = index;
		fire("query: " + query + ", CD_ID: " + cdid + ", index: " + index, cause);
	}

	public String getQueryAsString() {
		return query;
	}

	public boolean isCDIDset() {
		return cdid != null;
	}

	/**
	 * Returns -1 when no CD_ID was given; isCDIDset tells this apart from a real -1.
	 */
	public int getCDID() {
		return isCDIDset() ? cdid : -1;
	}

	public boolean isIndexSet() {
		return index != null;
	}

	/**
	 * Likewise, returns -1 when no index was given; check isIndexSet first.
	 */
	public int getIndex() {
		return isIndexSet() ? index : -1;
	}
}
