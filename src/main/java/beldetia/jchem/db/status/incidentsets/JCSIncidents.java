package beldetia.jchem.db.status.incidentsets;

import beldetia.jchem.db.status.Severity;
import beldetia.jchem.db.status.incident.CDIDErrorIncident;
import beldetia.jchem.db.status.incident.CDIDIndexIncident;
import beldetia.jchem.db.status.incident.ExceptionIncident;
import beldetia.jchem.db.status.incident.ExceptionInjectionPoint;
import beldetia.jchem.db.status.incident.ExceptionMsgIncident;
import beldetia.jchem.db.status.incident.IncidentInfo;
import beldetia.jchem.db.status.incident.QEIncident;
import beldetia.jchem.db.status.incident.QTEIncident;

/**
 * Incident set for JChem Search incidents regarding JChem database search.
 *
 */
public interface JCSIncidents {
	/**
	 * Returns an incident to be used when an error occurs during query initialization.
	 */
	@IncidentInfo(name = "Query init error", description = "Error during query initialization", severity = Severity.ERROR, id = "QIError")
	QEIncident getQueryInitErrorIncident();
	
	/**
	 * Returns an incident to be used when an error occurs during loading of a
	 * structure from the database
	 */
	@IncidentInfo(name = "Structure load error", description = "Error during structure loading", severity = Severity.ERROR, id = "StrLoadError")
	CDIDErrorIncident getStructureLoadErrorIncident();
	
	/**
	 * Returns an incident to be used when an error occurs during search/comparison
	 * of a specific query-target pair. 
	 */
	@IncidentInfo(name = "QT search error", description = "Error during search/comparison of a query-target pair", severity = Severity.ERROR, id = "QTCError")
	QTEIncident getQTCErrorIncident();
	
	/**
	 * Returns an incident to be used when an unexpected exception was thrown.
	 */
	@IncidentInfo(name = "Unexpected exception", description = "An unexpected exception caught", severity = Severity.ERROR, id = "UnexpectedException")
	ExceptionIncident getUnexpectedExceptionIncident();
	
	/**
	 * Returns an incident with message and exception which should be used when some unexpected
	 * DB exception occurs. 
	 */
	@IncidentInfo(name = "Database connection error", description = "Unexpected database connection specific error occured", severity = Severity.ERROR, id = "DBError")
	ExceptionMsgIncident getDatabaseErrorIncident();
	
	/**
	 * Marks a record accepted by the screen. It is logged at TRACE, and JCSObserver and
	 * PositiveScreenCounterObserver recognise it by the ID the incident reports.
	 */
	@IncidentInfo(name = "Positively screened", description = "A record was positively screened (accepted by screen as a hit)", severity = Severity.TRACE, id = "PositiceScreened")
	CDIDIndexIncident getScreenedPositiveIncident();
	
	/**
	 * Unlike the other members, this returns an exception injection point rather than an incident.
	 * None of the observers in this package match its ID.
	 */
	@IncidentInfo(name = "DEMO NPE injector", description = "A demonstration of the exception injection facility", severity = Severity.FATAL, id = "SurpriseNPE")
	ExceptionInjectionPoint<NullPointerException> getSurpriseNPEInjector();
}
