package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;

/**
 * Observer of the database steps of cache registration and cache loading, as passed to
 * JChemSearch.
 */
public interface JChemObserver extends ObserverInsteadOfTestableCodeAntipattern {
}
