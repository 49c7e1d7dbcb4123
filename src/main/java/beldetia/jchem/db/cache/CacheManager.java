package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.StructureLoadErrorHandler;
import beldetia.jchem.base.persist.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.db.ComposingCacheFactory;
import beldetia.jchem.db.JChemObserverImpl;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.util.ConnectionHandler;

import java.util.Comparator;

/**
 * Class for managing structure caches. This class handles the loading, 
 * un-loading, pinning and un-pinning of caches and the removal method 
 * applied by the cache pool in case a cache needs to be removed to free memory.
 */
public enum CacheManager implements CacheManagerMBean {

    /**
     * Single-constant enum acting as the JVM-wide singleton, so the pin default set here is shared
     * by all callers.
     */
    INSTANCE;

    static{
        // Runs once during class initialization, so the MBean is registered before any caller can
        // reach INSTANCE.
        MBeanManager.register(INSTANCE);
    }

    /**
     * Cache removal methods. Least recently used caches can be removed first,
     * or caches can be removed according to their load time in ascending order.
     */
    public enum CacheRemovalMethodImplementation implements CacheRemovalMethod {

        /**
         * Least recently used caches are removed first.
         */
        CACHE_REMOVAL_METHOD_LRU,

        /**
         * Caches are removed in ascending order of their load time.
         */
        CACHE_REMOVAL_METHOD_LOADTIME;

        /**
         * Gets the default cache removal method.
         * @return the default cache removal method.
         */
        public static CacheRemovalMethod getDefaultCacheRemovalMethod() {
            return CACHE_REMOVAL_METHOD_LRU;
        }

        /**
         * Gets the comparator associated with current cache removal method.
         * {@inheritDoc}
         */
        @Override
        public Comparator<JChemCache<?>> getCacheRemovalComparator() {
            // Every constant needs a branch here. A constant without one falls to the default and
            // throws UnsupportedOperationException.
            switch (this) {
                case CACHE_REMOVAL_METHOD_LRU:
                    return CacheRemovalComparatorLRU.INSTANCE;
                case CACHE_REMOVAL_METHOD_LOADTIME:
                    return CacheRemovalComparatorLoadTime.INSTANCE;
                default:
                    throw new UnsupportedOperationException("Cache removal method is not supported.");
            }
        }
    }

    /**
     * Starts false and is only stored and returned by this class.
     */
    private boolean pinCacheDefaultValue = false;

    /**
     * Sets the default value for pinning a cache.
     * 
     * @param pinCacheDefaultValue
     *            default value for pinning a cache
     */
    public void setPinCacheDefaultValue(boolean pinCacheDefaultValue) {
        this.pinCacheDefaultValue = pinCacheDefaultValue;
    }

    /**
     * 
     * @return The default value for pinning a cache.
     */

    public boolean getPinCacheDefaultValue() {
        return this.pinCacheDefaultValue;
    }

    /**
     * Loads a cache.
     * @param connectionHandler connection to the database.
     * @param tableName name of the table.
     * @param haltOnError true if exceptions should halt loading.
     * @throws Exception
     */

    public void loadCache(ConnectionHandler connectionHandler, String tableName, boolean haltOnError)
            throws Exception {
        // A null pinCache skips the explicit setPinned call. Loads in non-cartridge mode with no
        // indexed table or column.
        loadCache(connectionHandler, tableName, null, null, false, haltOnError, null);
    }

    /**
     * Loads a cache.
     * @param connectionHandler connection to the database.
     * @param tableName name of the table.
     * @param haltOnError true if exceptions should halt loading.
     * @param pinCache if this argument is true the table's cache will be pinned (i.e. it will NOT be removed
     * from memory, regardless of its 'age' in the cache pool). Cache can be un-pinned by {@link #unPinCache(ConnectionHandler,String)} method.
     * @throws Exception
     */

    public void loadCache(ConnectionHandler connectionHandler, String tableName, boolean haltOnError, boolean pinCache)
            throws Exception {
        // Same non-cartridge load, but pinCache is boxed and never null, so setPinned is always
        // called.
        loadCache(connectionHandler, tableName, null, null, false, haltOnError, pinCache);
    }

    /**
     * Loads the cache for <code>table</code> in cartridge mode.
     * 
     * @param connectionHandler connection to the database.
     * @param tableName name of the table.
     * @param indexedTable name of the indexed table.
     * @param indexedColumn name of the indexed column.
     * @param haltOnError true if exceptions should halt loading.
     * @param pinCache if this argument is true the table's cache will be pinned (i.e. it will NOT be removed
     * from memory, regardless of its 'age' in the cache pool). Cache can be un-pinned by {@link #unPinCache(ConnectionHandler,String)} method.
     * @return the load status
     * @throws Exception
     */

    public int loadCache(ConnectionHandler connectionHandler, String tableName, String indexedTable,
            String indexedColumn, boolean haltOnError, boolean pinCache) throws Exception {
        // This is the only public load entry that uses cartridge mode.
        return loadCache(connectionHandler, tableName, indexedTable, indexedColumn, true, haltOnError, pinCache);
    }

    /**
     * Load structure cache.
     * 
     * @param connHandler connection to the database.
     * @param tableName name of the table.
     * @param indexedTable name of the indexed table.
     * @param indexedColumn name of the indexed column.
     * @param cartridgeMode true if the table is accessed in cartridge mode.
     * @param haltOnError true if exceptions should halt loading.
     * @param pinCache if not null, the pinned state of the loaded cache.
     * @return the load status
     * @throws Exception
     */

    private <T> int loadCache(ConnectionHandler connHandler, String tableName,
            String indexedTable, String indexedColumn, boolean cartridgeMode,
            boolean haltOnError, Boolean pinCache) throws Exception {
        // PersistenceException goes to handleLegacyException, and if that returns normally,
        // STATUS_UNSUCCESFUL is reported. RuntimeException passes through unchanged, so it is not
        // wrapped twice. Any other checked exception leaves wrapped in a RuntimeException.
        try {
            TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                    PersistenceObjectFactory.createStructureCollectionMetaData(connHandler, cartridgeMode, tableName));
            CachePool cachePool = CachePool.getInstance();
            JChemObserverImpl jchemObserver = JChemObserverImpl.create(null);
            JChemCache<T> jchemCache = ComposingCacheFactory.createCache(cachePool,
                    connHandler, metaData, 
                    new ComposingCacheFactory.DefaultJChemCacheFactory(cachePool, connHandler, metaData, 
                            MarkushTableInfo.getMarkushDescriptorNames(), jchemObserver, pinCache),
                    new ComposingCacheFactory.DefaultScreenerCacheFactory(connHandler, metaData, jchemObserver));
            // Null keeps whatever pinned state the cache already has. The same value is also
            // handed to the cache factory above.
            if(pinCache != null){
                jchemCache.setPinned(pinCache);
            }
            // Without halting, the cache loads itself directly. With halting, a
            // SqlTargetCollection drives the load so that a per-structure error handler can take
            // part.
            if (!haltOnError) {
                return jchemCache.loadCache(connHandler, true);
            } else {
                SqlTargetCollection<T> targetCollection = new SqlTargetCollection<T>(connHandler,
                        metaData, indexedTable, indexedColumn);
                targetCollection.setStructureLoadErrorHandler(new StructureLoadErrorHandler() {
                    @Override
                    public void handleStructureLoadingError(
                            StructureCollectionType collectionType, int id,
                            Exception e) throws Exception {
                        // haltOnError is always true in this branch, so every structure load error
                        // is rethrown to the loader.
                        if (haltOnError) {
                            throw e;
                        }
                    }
                });
                targetCollection.setJChemCache(jchemCache, true);
                int result;
                try {
                    result = targetCollection.loadCache();
                } finally {
                    targetCollection.close();
                }
                return result;
            }
        } catch (PersistenceException ex) {
            PersistenceException.handleLegacyException(ex);
            return JChemCache.STATUS_UNSUCCESFUL;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pins cache for <code>table</code>. Pinned table's cache will NOT be removed
     * from the memory, regardless of its 'relative age' in the cache pool.
     * 
     * Cache loading must be started before pinning it, otherwise IllegalArgumentException
     * will be thrown.
     * 
     * 
     * @param connectionHandler connection to the database.
     * @param tableName name of the table.
     * @throws Exception thrown if any database error occurs.
     * */
    public void pinCache(ConnectionHandler connectionHandler, String tableName)
            throws Exception, IllegalArgumentException {
        // The lookup always uses non-cartridge metadata.
        pinCache(connectionHandler, tableName, false, true);
    }

    /**
     * Un-pins cache by <code>table</code>. Un-pinned table's cache will be removed
     * from the memory in accordance with the current cache removal method
     * (See: {@link #setCacheRemovalMethod(CacheRemovalMethod)}).
     * 
     * Cache loading must be started before un-pinning it, otherwise IllegalArgumentException
     * will be thrown.
     * @param connectionHandler connection to the database.
     * @param tableName name of the table.
     * @throws Exception thrown if any database error occurs.
     */
    public void unPinCache(ConnectionHandler connectionHandler, String tableName)
            throws Exception, IllegalArgumentException {
        // Same non-cartridge lookup as pinCache, with the pinned state cleared.
        pinCache(connectionHandler, tableName, false, false);
    }

    /**
     * Builds fresh metadata from the database on every call. The pool key combines the repository
     * UUID and the qualified collection name, so equal table names in different repositories map
     * to different keys. Callers treat a null result as no cache in the pool.
     */
    private JChemCache<?> findCache(ConnectionHandler con, String tableName, boolean cartridgeMode)
            throws PersistenceException {
        TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(con, cartridgeMode, tableName));
        String cacheHashKey = CachePool.getCacheHashKey(
                metaData.getRepositoryMetaData().getRepositoryUUID(), metaData.getQualifiedCollectionName());
        return CachePool.getInstance().getCache(cacheHashKey);
    }

    /**
     * A missing cache raises IllegalArgumentException, which the catch below does not intercept.
     * Only PersistenceException is passed to handleLegacyException.
     */
    private void pinCache(ConnectionHandler con, String tableName, boolean cartridgeMode,
            boolean isPinned) throws Exception, IllegalArgumentException {
        try {
            JChemCache<?> cache = findCache(con, tableName, cartridgeMode);
            if (cache != null) {
                cache.setPinned(isPinned);
            } else {
                throw new IllegalArgumentException(
                        "No cache is loaded for this table: " + tableName);
            }
        } catch (PersistenceException ex) {
            PersistenceException.handleLegacyException(ex);
        }
    }

    /**
     * Gets cache removal method used by the cache pool (See {@link CachePool#getCacheRemovalMethod()})
     */
    public CacheRemovalMethod getCacheRemovalMethod() {
        return CachePool.getInstance().getCacheRemovalMethod();
    }

    /**
     * Sets cache removal method used by the cache pool (See {@link CachePool#setCacheRemovalMethod(CacheRemovalMethod)}).
     */
    public void setCacheRemovalMethod(CacheRemovalMethod cacheRemovalMethod) {
        CachePool.getInstance().setCacheRemovalMethod(cacheRemovalMethod);
    }

    /**
     * Removes the cache loaded for the table.
     *
     * @param connHandler
     *            connection to the database.
     * @param tableName
     *            name of the table.
     * @param cartridgeMode
     *            true if the table is accessed in cartridge mode.
     * @param haltOnError
     *            true if a missing cache should raise an IllegalArgumentException.
     */

    public void unLoadCache(ConnectionHandler connHandler, String tableName, boolean cartridgeMode,
            boolean haltOnError) throws PersistenceException {

        // Removal goes by the cache's own hash key. With haltOnError false, a missing cache is
        // ignored without error.
        JChemCache<?> cache = findCache(connHandler, tableName, cartridgeMode);
        if (cache != null) {
            CachePool.getInstance().removeCacheFor(cache.cacheHashKey);
        } else if (haltOnError) {
            throw new IllegalArgumentException("No cache is loaded for this table: " + tableName);
        }
    }

    /**
     * Removes a cache. This method removes a cache if it was loaded
     * for the table.
     * 
     * @param con connection to the database.
     * @param tableName name of the table.
     * @throws Exception
     */

    public void unLoadCache(ConnectionHandler con, String tableName) throws Exception,
            IllegalArgumentException {
        try {
            // Non-cartridge lookup with haltOnError true, so a missing cache raises
            // IllegalArgumentException instead of being ignored.
            this.unLoadCache(con, tableName, false, true);
        } catch (PersistenceException ex) {
            PersistenceException.handleLegacyException(ex);
        }
    }

    /**
     * Determines whether the specified structure collection has a loaded cache.
     * 
     * @param con connection to the database.
     * @param tableName name of the table.
     * @throws Exception
     * @return true if a cache for the specified structure collection has been
     * loaded.
     */

    public boolean isCacheLoaded(ConnectionHandler con, String tableName) throws Exception {
        JChemCache<?> cache = findCache(con, tableName, false);
        // Requires both a pooled cache and isLoaded(), unlike isCacheLoadStarted, which only
        // checks presence in the pool.
        return (cache != null && cache.isLoaded());
    }

    /**
     * Determines whether loading of a cache has been started for the table.
     * 
     * @param con connection to the database.
     * @param tableName name of the table.
     * @throws Exception
     * @return true if a cache exists for the table.
     */

    public boolean isCacheLoadStarted(ConnectionHandler con, String tableName) throws Exception {
        // True as soon as the pool holds a cache for the table, even while loading is still in
        // progress.
        return findCache(con, tableName, false) != null;
    }
}
