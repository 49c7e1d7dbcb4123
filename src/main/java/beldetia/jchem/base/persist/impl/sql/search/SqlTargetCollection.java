package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureLoadErrorHandler;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.search.NeededData;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A structure table (or a cartridge indexed column) searched through its structure cache.
 *
 * @param <T> type of the structure data of the cache
 */
public class SqlTargetCollection<T> implements TargetCollection {

    private ConnectionHandler conh;

    private final TargetCollectionMetaData metaData;

    private StructureLoadErrorHandler structureLoadErrorHandler;

    private JChemCache<?> jchemCache;

    private boolean cacheRegistrationRequired;

    /** Whether this collection holds a reference to jchemCache. */
    private boolean cacheReferenced;

    /** Why the last load failed; null if it did not. */
    private String cacheError;

    /** Memory limits in MB handed to the cache pool when the cache is loaded; -1: not set. */
    private int maxCacheSize = -1;

    private int minNonCachedMemory = -1;

    private static final int MEGABYTE = 1 << 20;

    /**
     * @param conh connection
     * @param metaData metadata of the structure table
     * @param indexedTable cartridge indexed table, or null; not kept: the collection is read
     *        through the table of metaData
     * @param indexedColumn cartridge indexed column, or null; not kept either
     */
    public SqlTargetCollection(ConnectionHandler conh, TargetCollectionMetaData metaData, String indexedTable,
            String indexedColumn) throws PersistenceException {
        this.conh = conh;
        this.metaData = metaData;
    }

    public TargetCollectionMetaData getMetaData() {
        return metaData;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    /** The cache the collection is searched through; null until one is set. */
    public JChemCache<?> getJChemCache() {
        return jchemCache;
    }

    /**
     * The rows with the given hash in the hash column (cd_hash, or cd_taut_hash), read from the
     * table as index entries with cd_id, SMILES (SMARTS in a query table) and hash, in cd_id
     * order: the candidates of a duplicate search run without a cache or of a tautomer duplicate search.
     */
    public List<IMolIndexEntry> getEntriesByHash(String hashColumn, int hash) throws PersistenceException {
        String structureColumn = metaData.getCollectionType().isQuery() ? "cd_smarts" : "cd_smiles";
        List<IMolIndexEntry> entries = new ArrayList<IMolIndexEntry>();
        try {
            PreparedStatement ps = conh.getConnection().prepareStatement("SELECT cd_id, " + structureColumn
                    + " FROM " + metaData.getQualifiedCollectionName() + " WHERE " + hashColumn
                    + " = ? ORDER BY cd_id");
            try {
                ps.setInt(1, hash);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    MolIndexEntry entry = new MolIndexEntry(entries.size());
                    entry.setCDID(rs.getInt(1));
                    String smiles = rs.getString(2);
                    entry.setSmiles(smiles == null ? null : smiles.getBytes());
                    entry.setHash(hash);
                    entries.add(entry);
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return entries;
    }

    public void setStructureLoadErrorHandler(StructureLoadErrorHandler structureLoadErrorHandler) {
        this.structureLoadErrorHandler = structureLoadErrorHandler;
    }

    /**
     * Sets the cache the collection is searched through. The collection holds one reference to
     * its cache (see JChemCache.getRefCount) until releaseCache, so the pool does not drop a cache
     * in use.
     *
     * @param cache the structure cache of the table
     * @param cacheRegistrationRequired whether the cache has to be registered in the database
     */
    public void setJChemCache(JChemCache<?> cache, boolean cacheRegistrationRequired) {
        if (cache != jchemCache || !cacheReferenced) {
            releaseCache();
            cache.incrementRefCount();
            cacheReferenced = true;
        }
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
     * Loads the cache if it is not loaded or not current, and hands each structure that could not
     * be loaded to the structure load error handler. If the handler throws, the load stops: the
     * cache is dropped from the pool and the error is thrown on.
     *
     * @return the load status of the cache (JChemCache.STATUS_* bits)
     */
    public int loadCache() throws PersistenceException {
        if (maxCacheSize != -1 || minNonCachedMemory != -1) {
            CachePool.getInstance().setMemSize(maxCacheSize, minNonCachedMemory);
        }
        int status;
        try {
            status = jchemCache.loadCache(conh, cacheRegistrationRequired);
        } catch (SQLException e) {
            cacheError = e.getMessage();
            throw new PersistenceException(e);
        }
        cacheError = null;
        if ((status & JChemCache.STATUS_UNSUCCESFUL) != 0) {
            cacheError = "The cache of " + metaData.getQualifiedCollectionName() + " could not be loaded"
                    + ((status & JChemCache.STATUS_OUT_OF_MEMORY) != 0 ? ": not enough memory" : "");
        } else if ((status & (JChemCache.STATUS_LOADED | JChemCache.STATUS_UPDATED)) != 0
                && structureLoadErrorHandler != null) {
            for (Map.Entry<Integer, Exception> fail : new TreeMap<Integer, Exception>(jchemCache.getFails())
                    .entrySet()) {
                try {
                    structureLoadErrorHandler.handleStructureLoadingError(jchemCache.getCollectionType(),
                            fail.getKey(), fail.getValue());
                } catch (Exception e) {
                    CachePool.getInstance().removeCacheFor(CachePool.getCacheHashKey(
                            metaData.getRepositoryMetaData().getRepositoryUUID(),
                            metaData.getQualifiedCollectionName()));
                    cacheError = "Structure " + fail.getKey() + " of " + metaData.getQualifiedCollectionName()
                            + " could not be loaded into the cache: " + e;
                    throw new PersistenceException(cacheError, e);
                }
            }
        }
        return status;
    }

    /**
     * Brings the cache up to date before a search; the cache holds every column a search reads,
     * whatever it needs.
     *
     * @return true if the cache was loaded or updated
     * @throws PersistenceException if the cache could not be loaded
     */
    public boolean updateBeforeSearchIfNeeded(NeededData neededData) throws PersistenceException {
        int status = loadCache();
        if ((status & JChemCache.STATUS_UNSUCCESFUL) != 0) {
            throw new PersistenceException(cacheError);
        }
        return (status & (JChemCache.STATUS_LOADED | JChemCache.STATUS_UPDATED)) != 0;
    }

    /** Gives up the collection's reference to its cache. */
    public void releaseCache() {
        if (cacheReferenced) {
            jchemCache.decrementRefCount();
            cacheReferenced = false;
        }
    }

    /** Why the last load of the cache failed; null if it did not. */
    public String getCacheError() {
        return cacheError;
    }

    /** Time spent in the last load of the cache, in milliseconds. */
    public long getCacheLoadTime() throws PersistenceException {
        return jchemCache.getLastLoadTime();
    }

    /** Size of the cache in MB, measured over its objects. */
    public double getCacheSize() throws PersistenceException {
        return jchemCache.getInstrumentedSize() / (double) MEGABYTE;
    }

    /** Size of the cache in MB as its index store estimates it. */
    public double getCacheSizeEstimate() throws PersistenceException {
        return jchemCache.getSize() / (double) MEGABYTE;
    }

    public void printSearchInfo(StringBuilder sb) {
        sb.append("Structures in cache: ").append(jchemCache.getStructureCount()).append("\n")
                .append("Cache load time: ").append(jchemCache.getLastLoadTime()).append(" ms\n");
    }

    public void close() throws PersistenceException {
        releaseCache();
    }
}
