package beldetia.jchem.db.status.incident;

/**
 * A point where an exception of the given type may be injected.
 */
public interface ExceptionInjectionPoint<T extends Throwable> extends Incident {
}
