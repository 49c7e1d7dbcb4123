package beldetia.jchem.base.persist.cache;

import beldetia.common.util.IntVector;

/**
 * The changes of a structure table since a cache last read them.
 */
public interface CacheChanges {

    IntVector getInserts();

    IntVector getUpdates();

    IntVector getDeletes();

    /**
     * Whether the cache has to be loaded again in full.
     */
    boolean isLoadAll();

    /**
     * Whether the cache has to find its missing records by comparing the id lists.
     */
    boolean isLoadByComparingIDList();
}
