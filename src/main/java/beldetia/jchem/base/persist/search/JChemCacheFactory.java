/*
 * Factory interface with one method that builds a raw-typed structure cache, possibly failing.
 */
package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

/**
 * Creates a structure cache.
 */
public interface JChemCacheFactory {

    @SuppressWarnings("rawtypes")
    JChemCache createCache() throws PersistenceException;
}
