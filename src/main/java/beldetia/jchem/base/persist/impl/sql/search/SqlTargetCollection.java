package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureLoadErrorHandler;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.search.NeededData;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

/**
 * A structure table (or a cartridge indexed column) searched through its structure cache.
 *
 * @param <T> type of the structure data of the cache
 */
public class SqlTargetCollection<T> implements TargetCollection {

    private ConnectionHandler conh;

    private final TargetCollectionMetaData metaData;

    private final String indexedTable;

    private final String indexedColumn;

    private StructureLoadErrorHandler structureLoadErrorHandler;

    private JChemCache<?> jchemCache;

    private boolean cacheRegistrationRequired;

    /** Memory limits in MB handed to the cache pool when the cache is loaded; -1: not set. */
    private int maxCacheSize = -1;

    private int minNonCachedMemory = -1;

    /**
     * @param conh connection
     * @param metaData metadata of the structure table
     * @param indexedTable cartridge indexed table, or null
     * @param indexedColumn cartridge indexed column, or null
     */
    public SqlTargetCollection(ConnectionHandler conh, TargetCollectionMetaData metaData, String indexedTable,
            String indexedColumn) throws PersistenceException {
        this.conh = conh;
        this.metaData = metaData;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
    }

    public TargetCollectionMetaData getMetaData() {
        return metaData;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureLoadErrorHandler(StructureLoadErrorHandler structureLoadErrorHandler) {
        this.structureLoadErrorHandler = structureLoadErrorHandler;
    }

    /**
     * Sets the cache the collection is searched through.
     *
     * @param cache the structure cache of the table
     * @param cacheRegistrationRequired whether the cache has to be registered in the database
     */
    public void setJChemCache(JChemCache<?> cache, boolean cacheRegistrationRequired) {
        this.jchemCache = cache;
        this.cacheRegistrationRequired = cacheRegistrationRequired;
    }

    public void setMaxCacheSize(int maxCacheSizeMB) {
        this.maxCacheSize = maxCacheSizeMB;
    }

    public void setMinNonCachedMemory(int minNonCachedMemoryMB) {
        this.minNonCachedMemory = minNonCachedMemoryMB;
    }

    /**
     * Sets the time in hours after which unused caches are dropped from the pool.
     */
    public void setCacheExpirationTime(double hours) {
        CachePool.getInstance().setExpirationTime(hours);
    }

    /**
     * Loads the cache if it is not loaded or not current.
     *
     * @return the load status of the cache
     */
    public int loadCache() throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    /**
     * Brings the cache up to date with what the search needs.
     *
     * @return true if the cache was loaded or updated
     */
    public boolean updateBeforeSearchIfNeeded(NeededData neededData) throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    public void releaseCache() {
        throw new UnsupportedOperationException("job 17");
    }

    public String getCacheError() {
        throw new UnsupportedOperationException("job 17");
    }

    public long getCacheLoadTime() throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    public double getCacheSize() throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    public double getCacheSizeEstimate() throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    public void printSearchInfo(StringBuilder sb) {
        throw new UnsupportedOperationException("job 13");
    }

    public void close() throws PersistenceException {
        throw new UnsupportedOperationException("job 13");
    }
}
