package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

/**
 * Creates the screener cache of a structure cache.
 */
public interface ScreenerCacheFactory {

    @SuppressWarnings("rawtypes")
    ScreenerCache createCache(JChemCache dbCache) throws PersistenceException;
}
