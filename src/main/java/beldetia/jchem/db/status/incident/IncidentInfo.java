/*
 * A method annotation kept at runtime, read by IncidentsProxyFactory to build each incident;
 * SimpleIncident takes its ID and severity from it.
 */
package beldetia.jchem.db.status.incident;

import beldetia.jchem.db.status.Severity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the incident an incident set method gives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IncidentInfo {

	String name();

	String description();

	Severity severity();

	String id();
}
