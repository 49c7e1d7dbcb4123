package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.impl.IncidentsProxyFactory;
import beldetia.jchem.db.status.incident.Incident;

import org.apache.commons.logging.Log;

/**
 * {@link StatusObserver} implementation capable to report to an <a
 * href="http://commons.apache.org/logging/">Apache Commons Logging</a>
 * underlying {@link Log}. Which Log method is used to report an
 * {@link Incident} is given by the severity of the incident.
 * User of this class will see only one set of methods for
 * reporting his incidents, created by an {@link IncidentsProxyFactory}.<br>
 * Since the incidents will be reported to the underlying {@link Log}, and the
 * user of this {@link LogObserver} does not call the Log methods, the enabled
 * status of the incidents are inherited by one of the {@link Log}'s
 * Log.isXEnabled().
 */
public class LogObserver<T> implements StatusObserver,IncidentsObserver<T> {

	final Log log;

	final T incidents;

	/**
	 * Constructs the LogObserver from a logger, whose methods are used for the
	 * reporting of the {@link Incident}s.
	 */
	public LogObserver(final Log log, Class<T> incidents) {
		// Rejected before the proxy is built, so every method can use log without a null check.
		if (log == null) {
			throw new IllegalArgumentException("Underlying log cannot be null");
		}
		IncidentsProxyFactory<T> proxyFactory = new IncidentsProxyFactory<T>();
		this.incidents=proxyFactory.createIncidentsProxy(incidents, this);
		
		this.log = log;
	}

	@Override
	public boolean isEnabled(final Incident incident) {
		// Each severity maps to the Log level of the same name, so enabling is decided by the
		// logging configuration, not by this class.
		switch (incident.getSeverity()) {
		case DEBUG:
			return log.isDebugEnabled();
		case ERROR:
			return log.isErrorEnabled();
		case FATAL:
			return log.isFatalEnabled();
		case INFO:
			return log.isInfoEnabled();
		case TRACE:
			return log.isTraceEnabled();
		case WARN:
			return log.isWarnEnabled();
		}
		// Reached only if Severity has a constant not listed in the switch.
		throw new IllegalStateException("Unknown severity "
				+ incident.getSeverity());

	}

	@Override
	public void report(final Incident incident) {
		// Same severity-to-method mapping as isEnabled(), so an incident is written at exactly the
		// level that enabled it.
		switch (incident.getSeverity()) {
		case DEBUG:
			log.debug(incident);
			return;
		case ERROR:
			log.error(incident);
			return;
		case FATAL:
			log.fatal(incident);
			return;
		case INFO:
			log.info(incident);
			return;
		case TRACE:
			log.trace(incident);
			return;
		case WARN:
			log.warn(incident);
			return;
		}
		throw new IllegalStateException("Unknown severity "
				+ incident.getSeverity());
	}

	@Override
	public void report(final Incident incident, final Throwable cause) {
		// Same mapping, but the cause is passed to the Log method along with the incident.
		switch (incident.getSeverity()) {
		case DEBUG:
			log.debug(incident, cause);
			return;
		case ERROR:
			log.error(incident, cause);
			return;
		case FATAL:
			log.fatal(incident, cause);
			return;
		case INFO:
			log.info(incident, cause);
			return;
		case TRACE:
			log.trace(incident, cause);
			return;
		case WARN:
			log.warn(incident, cause);
			return;
		}
		throw new IllegalStateException("Unknown severity "
				+ incident.getSeverity());
	}

	@Override
	public T getIncidentsSet() {
		return incidents;
	}

}
