package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.index.IMolIndexEntry;

/**
 * Screening data of a structure cache, filled while the cache loads.
 *
 * @param <T> type of the structure data the cache hands on
 */
public interface ScreenerCache<T> extends CacheChangeObserver<T> {

    /**
     * Adds the structure of a cache entry.
     *
     * @param cdId the structure's cd_id
     * @param index position of the entry in the cache
     * @param structure the structure data
     * @param entry the index entry
     */
    void addStructure(int cdId, int index, T structure, IMolIndexEntry entry) throws PersistenceException;

    void resetCache();

    void setFpColumnCount(int fpColumnCount);
}
