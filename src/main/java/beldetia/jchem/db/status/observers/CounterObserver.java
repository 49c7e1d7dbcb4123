package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.Severity;
import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.Incident;

/**
 * Status register which counts the reported incidents for each severity, and
 * may return that count to the observer's/class user's question.
 *
 */
public class CounterObserver  implements StatusObserver {

	/**
	 * One slot per Severity constant, indexed by ordinal, so the array follows any change to the
	 * number of constants.
	 */
	int counts[] = new int[Severity.values().length];

	@Override
	public boolean isEnabled(Incident incident) {
		return true;
	}

	@Override
	public void report(final Incident incident) {
		counts[incident.getSeverity().ordinal()]++;
	}
	
	@Override
	public void report(final Incident incident, final Throwable cause) {
		counts[incident.getSeverity().ordinal()]++;
	}

	/**
	 * Returns the count of the reported status messages of the given
	 * severity level or higher.
	 */
	public int getReportedCount(final Severity severity) {
		int ret = 0;
		// Sums from the given ordinal to the end, so "higher" means declared later in Severity.
		for(int i = severity.ordinal(); i<counts.length; i++) {
			ret += counts[i];
		}
		return ret;
	}

	/**
	 * Checks if a status message of the given severity level or higher was reported.  
	 */
	public boolean isReported(final Severity severity) {
		return getReportedCount(severity) > 0;
	}
	
}
