package beldetia.jchem.db.status.incident.impl;

import beldetia.jchem.db.status.Severity;
import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.CDIDIndexIncident;
import beldetia.jchem.db.status.incident.ExceptionIncident;
import beldetia.jchem.db.status.incident.ExceptionInjectionPoint;
import beldetia.jchem.db.status.incident.IncidentInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Incident described by an {@link IncidentInfo}, reported to its observer when the observer
 * enables it. The subclasses keep the details of their own kind.
 */
public class SimpleIncident implements ExceptionIncident, CDIDIndexIncident, ExceptionInjectionPoint<Throwable> {

	private final IncidentInfo info;

	private final StatusObserver observer;

	private String details = "";

	public SimpleIncident(IncidentInfo info, StatusObserver observer) {
		this.info = info;
		this.observer = observer;
	}

	@Override
	public String getID() {
		return info.id();
	}

	@Override
	public Severity getSeverity() {
		return info.severity();
	}

	@Override
	public void report(Throwable cause) {
		fire(String.valueOf(cause), cause);
	}

	@Override
	public void report(int cdid, int index) {
		fire("CD_ID: " + cdid + ", index: " + index, null);
	}

	/**
	 * Reports this incident with its details to the observer, if the observer enables it. The
	 * searches report from several threads, so the reports reach the observer one at a time.
	 */
	protected void fire(String details, Throwable cause) {
		synchronized (observer) {
			this.details = details;
			if (!observer.isEnabled(this)) {
				return;
			}
			if (cause == null) {
				observer.report(this);
			} else {
				observer.report(this, cause);
			}
		}
	}

	@Override
	public String toString() {
		return info.name() + " (" + info.id() + "): " + info.description() + "; " + details;
	}

	/**
	 * Returns the text cut to the given length, with "..." at the end of a cut text.
	 */
	public static String toString(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	/**
	 * Returns the stack trace of the exception.
	 */
	public static String exceptionToString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
