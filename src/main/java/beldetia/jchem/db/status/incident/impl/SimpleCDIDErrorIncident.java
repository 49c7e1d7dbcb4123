/*
 * Incident for an error tied to one stored structure: report keeps the CD_ID, then fires with
 * "CD_ID: <id>" as the details.
 */
package beldetia.jchem.db.status.incident.impl;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.CDIDErrorIncident;
import beldetia.jchem.db.status.incident.IncidentInfo;

public class SimpleCDIDErrorIncident extends SimpleIncident implements CDIDErrorIncident {

	private int cdid;

	public SimpleCDIDErrorIncident(IncidentInfo info, StatusObserver observer) {
		super(info, observer);
	}

	@Override
	public void report(int cdid, Throwable cause) {
		this.cdid = cdid;
		fire("CD_ID: " + cdid, cause);
	}

	/**
	 * 0 before any report; afterwards the CD_ID of the latest report.
	 */
	public int getCDID() {
		return cdid;
	}
}
