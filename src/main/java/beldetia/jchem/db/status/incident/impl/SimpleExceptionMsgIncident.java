/*
 * Incident for an exception with a message: report keeps the message, then fires with the message
 * itself as the details, so the observer sees the same text.
 */
package beldetia.jchem.db.status.incident.impl;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.ExceptionMsgIncident;
import beldetia.jchem.db.status.incident.IncidentInfo;

public class SimpleExceptionMsgIncident extends SimpleIncident implements ExceptionMsgIncident {

	private String message;

	public SimpleExceptionMsgIncident(IncidentInfo info, StatusObserver observer) {
		super(info, observer);
	}

	@Override
	public void report(String message, Throwable cause) {
		this.message = message;
		fire(message, cause);
	}

	/**
	 * Null before any report; afterwards the latest message.
	 */
	public String getMessage() {
		return message;
	}
}
