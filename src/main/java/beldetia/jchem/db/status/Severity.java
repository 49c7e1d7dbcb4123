package beldetia.jchem.db.status;

/**
 * Severity of an incident. Constants are declared from the least to the most severe, since
 * CounterObserver treats a later ordinal as more severe.
 */
public enum Severity {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
