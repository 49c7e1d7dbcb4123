package beldetia.jchem.db.cache;

import beldetia.agent.NoSize;
import beldetia.agent.ObjectSizeInfo;
import beldetia.agent.SizeInfoFactory;
import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.base.persist.search.CacheChangeObserver;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.base.persist.search.SortedColumnBasedCache;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureCollectionHandler;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.IMolIndexStore;
import beldetia.jchem.db.index.MolIndexNIOStore;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Cache of the structures of a structure table, keyed by cd_id.
 *
 */
public abstract class JChemCache<T> implements SortedColumnBasedCache , Iterable<IMolIndexEntry> {

    private static Logger logger = Logger.getLogger(JChemCache.class.getName());

    public static final int INVALID_CACHE_POSITON = -1;

    /* bit values of status of loading cache */
    public static final int STATUS_LOADED = 1;
    /**
     * The values are distinct bits so they can be ORed together. A failed out-of-memory load
     * returns 4 | 8 = 12.
     */
    public static final int STATUS_UPDATED = 2;
    public static final int STATUS_UNSUCCESFUL = 4;
    public static final int STATUS_OUT_OF_MEMORY = 8;

    /**
     * Control character 30 (ASCII record separator) as a one-character string.
     */
    public static final String SMARTS_SEPARATOR = Character.valueOf((char) 30).toString();
    /**
     * The fingerprint column count in which the similarity decriptors of the
     * structures are stored.
     */
    protected final int fpColumnCount;
    protected final int cfpColumnCount;
    protected ScreenerCache<T> screenerCache;
    /**
     * Store of the index entries of the cached structures.
     */
    protected IMolIndexStore idxStore;
   
    /**
     * Number of positions for which we check the available memory.
     */
    private int memoryCheckSamplingFrequency =  20000;
    /**
     The default initial cache capacity
     */
    protected int initialCapacity;
    /**
     * The number of references to the cache.
     */
    private volatile int refCount;
    /**
     * the timestamp of the last search.
     */
    private long lastSearch = Long.MAX_VALUE;
    /**
     * the cache validity time stamp
     */
    private final String timeStamp;
    /**
     * The table name in database in which database structures are stored.
     */
    protected final String tableName;
    protected final String logTableName;
    protected final String cacheID;
    /**
     * Unique key for getting the reference of the cache from the pool
     */
    protected String cacheHashKey = null;
    /**
     * Number of structures written into the cache.
     */
    protected int itemCount = 0;
    /**
     * Count of entries unmapped since the last reset that still occupy idxStore. It drives the
     * full reload decision.
     */
    private int invalidItems = 0;
    /**
     *  Whether all the structures are all written into the cache.
     */
    protected boolean loaded = false;
    /**
     * Reference of the cache pool for deleting the cache if the loading was
     * unsuccesful.
     */
    @NoSize
    protected CachePool cachePool;
    /**
     * Ids of structures and stack traces of the exception thrown by loading
     * that operation. If the loading of a structure finished with exception,
     * the id and the cause exception are inserted in this map.
     */
    protected final Map<Integer, Exception> fails;
    /**
     * True if the cache registration operation was executed
     */
    protected boolean isRegistered = false;
    /**
     * Time of the last registration of this cache to this connection.
     */
    private long registrationTime = 0;
    /**
     * Time spent with the last loading 
     */
    private long lastLoadTime = 0;
    /**
     * Time spent with the firstfull loading 
     */
    private long firstFullLoadTime = 0;
     
    private boolean readOnlyDatabase = false;
    
    protected boolean indexTable;

    protected StructureCollectionType cacheType;

    @NoSize
    final ObserverInsteadOfTestableCodeAntipattern antipattern;
    /**
     * Maps cd_id to a position in idxStore for valid entries only. Invalidated entries keep their
     * position but lose their mapping.
     */
    protected IntToIntMap cdIdToEntryIndexMap;

    private boolean pinned;
    @NoSize
    protected CacheUpdater cacheUpdater;

    JChemCache(ConnectionHandler conh, TargetCollectionMetaData metaData,
            int initialCapacity, CachePool cachePool, ObserverInsteadOfTestableCodeAntipattern antipattern,
            int columnsToCache, int cfpColumnCount, Boolean pinned) throws SQLException, PersistenceException {
        tableName = metaData.getQualifiedCollectionName();
        cacheType = metaData.getCollectionType();
        this.logTableName = TableInfo.getLogTableName(tableName);
        this.cacheID = CacheRegistrationUtil.getCacheID();
        this.fails = new HashMap<Integer, Exception>();
        this.initialCapacity = initialCapacity;
        this.cachePool = cachePool;
        this.timeStamp = metaData.getValidityTimestamp();
        this.indexTable = metaData.isIndexTable();
        this.fpColumnCount = columnsToCache;
        this.cfpColumnCount = cfpColumnCount;
        // Key in the cache pool, combining the repository UUID and the qualified table name.
        cacheHashKey = metaData.getRepositoryMetaData().getRepositoryUUID() + "." + tableName;
        this.antipattern = antipattern;
        // A null pinned flag falls back to the manager-wide default.
        if (pinned == null) {
            this.pinned = CacheManager.INSTANCE.getPinCacheDefaultValue();
        } else {
            this.pinned = pinned;
        }
        CacheUpdaterType cacheUpdaterType = metaData.getCacheUpdaterType();
        cacheUpdater = cacheUpdaterType.createCacheUpdater(conh, cacheID, tableName, antipattern);
        //resets the cache for the first time-> idxStore is non-null                
        resetCache();
    }

    /**
     * Sets the time stamp of the last search going on in the cache.
     *
     * @param lastSearch the start time of last search
     */
    private void setLastSearch(long lastSearch) {
        this.lastSearch = lastSearch;
    }

    /**
     * Return the time stamp of the last search going on in the cache.
     *
     * @return the start time of last search
     */
    public final long getLastSearch() {
        return this.lastSearch;
    }

    public final long getLastLoadTime() {
        return lastLoadTime;
    }

    public final long getFirstFullLoadTime() {
        return firstFullLoadTime;
    }

    public final String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Returns the number of structure record sources currently referencing this
     * cache.
     *
     * @return currently used reference count
     */
    public final int getRefCount() {
        return refCount;
    }

    /**
     * Returns a map of ids of structures with the exceptions thrown by them if
     * the loading was unsuccesful.
     *
     * @return a map of ids and exceptions
     */
    public final Map<Integer, Exception> getFails() {
        return this.fails;
    }

    /**
     * Sums the number of references to this cache.
     */
    public final void incrementRefCount() {
        this.refCount++;
    }

    /**
     * Decrements the number of references to this cache.
     */
    public final void decrementRefCount() {
        this.refCount--;
    }

    /**
     * Loads the cache of structures from the database. Compares the
     * structures from cache columns of the database table and the cache (if
     * necessary) and loads that structures not contained in the cache yet and
     * which have a cache status of "loaded".
     *
     * @param conh con
     * @param registerCache register cache
     * @return bit value
     * @throws java.sql.SQLException in case of any problems retrieving the
     * cd_id's of the structures from db or loading the structures from db
     */
    public synchronized int loadCache(ConnectionHandler conh, boolean registerCache) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + tableName + " loading started for " + tableName + ": registerCache=" + registerCache);
        }

        antipattern.lockStateBeforeCacheLoad(logTableName, conh);

        int status = 0;
        setLastSearch(System.currentTimeMillis());

        try {
            // registrationTime starts at 0, so the first call always runs administration. After
            // that it runs once cacheAdministrationTimeout has passed since the last registration.
            boolean cacheAdministration = System.currentTimeMillis() - CachePool.cacheAdministrationTimeout > registrationTime;
            if (cacheAdministration) {
                List<String> allTables = CacheUtil.getExistingTables(conh);

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Purging tables:");
                    for (String table : allTables) {
                        logger.finer(table);
                    }
                }
                // Drops pooled caches whose tables no longer exist in the database.
                cachePool.purgeZombieTableCaches(tableName, cacheHashKey, allTables);
            }

            DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);

            this.readOnlyDatabase = dbProp.isDatabaseReadonly();

            // Keeps the previous registration state unless registration runs below, in which case
            // manageRegistration decides it.
            boolean wasRegistered = isRegistered;
            if (!readOnlyDatabase && registerCache && cacheAdministration) {
                boolean permanentCache = CacheRegistrationUtil.isPermanent();
                // A non-permanent cache is marked unregistered first. If any registration step
                // throws, it stays unregistered and the next call reloads.
                if (!permanentCache) {
                    isRegistered = false;
                }
                CachePool.deleteExpiredCacheRegistrationsAndLogs(cacheID, conh, antipattern);
                registrationTime = System.currentTimeMillis();
                wasRegistered = CachePool.manageRegistration(cacheID, permanentCache, registrationTime, conh, antipattern);

                String timestamp = new Timestamp(System.currentTimeMillis()).toString();
                PrivateCacheRegistrationUtil cru = new PrivateCacheRegistrationUtil(conh, antipattern);
                cru.updateValidityTimestamp(timestamp);
                isRegistered = true;
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("isRegistered=" + isRegistered);
            }

            // A load runs unless the cache is registered now, was already registered before this
            // call, has been loaded, and the updater still reports it valid. Losing any one of
            // these forces the load under the pool lock below.
            if (!(isRegistered && wasRegistered && this.loaded && cacheUpdater.isValid(conh))) {
                // Holding the pool's monitor means loads of caches that share this pool run one at
                // a time.
                synchronized (cachePool) {
                    // A pool with no memory budget fails immediately with both failure bits and
                    // loads nothing.
                    if (cachePool.maxCacheMemory == 0) {
                        status |= STATUS_UNSUCCESFUL;
                        status |= STATUS_OUT_OF_MEMORY;
                    } else {
                        // The cache is put into the pool before loading, and it is taken out again
                        // below if the load fails.
                        this.cachePool.put(this.cacheHashKey, this);
                        status |= load(conh, wasRegistered);
                    }
                    if ((status & STATUS_UNSUCCESFUL) > 0) {
                        this.cachePool.removeCacheFor(this.cacheHashKey);
                        this.logTableCacheFailure();
                    }else { 
                        this.setFirstFullLoadTime();
                    }
                }
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache " + tableName + " loading finished");
            }
            this.setLastLoadTime();
            antipattern.lockStateAfterCacheLoad(logTableName, conh);

        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
       
        return status;
    }
    
   
    private void setLastLoadTime(){
            // lastSearch was set at the start of loadCache, so this is the time spent in the last
            // loadCache call.
            lastLoadTime = System.currentTimeMillis() - getLastSearch();
    }
    
    private void setFirstFullLoadTime(){
        // 0 marks "not yet recorded", so only the first successful load is timed here.
        if (firstFullLoadTime == 0) {
            firstFullLoadTime = System.currentTimeMillis() - getLastSearch();
        }
    }

    private int load(ConnectionHandler conh, boolean wasRegistered) throws PersistenceException {
        int status = 0;
        boolean finerLogEnabled = logger.isLoggable(Level.FINER);
        StructureRecordRetriever structureRecordRetriever = cacheUpdater.getStructureRecordRetriever(conh);
        boolean firstLoad;
        boolean runUpdateChanges;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("loaded=" + this.loaded + ", wasRegistered=" + wasRegistered + ", readOnlyDatabase=" + readOnlyDatabase);
        }

        // A full load is needed when the cache was never loaded, or when the database is writable
        // but the cache was not registered before this call. Without a registration, change logs
        // for this cacheID cannot be relied on to cover the gap.
        firstLoad = !loaded || (!wasRegistered && !readOnlyDatabase);

        // On a read-only database change tracking is never applied. Such a cache is only filled by
        // the first full load, and later calls just keep it as is.
        runUpdateChanges = !readOnlyDatabase;
        // Until this call ends without a failure the cache counts as not loaded, so a load that
        // throws or fails is done in full on the next call.
        loaded = false;
        if (firstLoad) {
            if (!readOnlyDatabase) {
                ArrayList<String> cacheIds = new ArrayList<String>();
                cacheIds.add(cacheID);
                cacheUpdater.removeLogsForExpiredCacheids( conh, cacheIds );
            }

            if (finerLogEnabled) {
                logger.finer("\nTotal loading of cache for table " + tableName);
            }
            status |= STATUS_LOADED;

            // When the updater keeps its data in the database, the full load reads every record
            // now and skips change processing. Otherwise the cache is only emptied here and filled
            // by applying the tracked changes below.
            if (cacheUpdater.isStoredInDB()) {
                status |= load(structureRecordRetriever, null);
                runUpdateChanges = false;
            } else {
                resetCache();
                runUpdateChanges = true;
            }
        }

        if (runUpdateChanges ) {
            if (!firstLoad) {
                status |= STATUS_UPDATED;
            }
            
            // Changes are marked before they are read, and the marked ones are deleted in the
            // finally block. They are consumed even if loading them fails or throws, and the cache
            // is then loaded in full on the next call.
            cacheUpdater.markChanges(conh);
            try{
                CacheChanges cacheChanges = cacheUpdater.getChanges(conh);
                if (cacheChanges.isLoadAll()) {
                    assert cacheUpdater.isStoredInDB();
                    if (finerLogEnabled) {
                        logger.finer("Total reload of cache " + tableName + "!");
                    }
                    status |= load(structureRecordRetriever, null);
                    status |= STATUS_LOADED;
                } else {
                    if (cacheChanges.isLoadByComparingIDList()) {
                        assert cacheUpdater.isStoredInDB();
                        if (finerLogEnabled) {
                            logger.finer("Load of cache " + tableName + " by comparing ID list");
                        }
                        // IDs present in the table but neither cached nor among the updates are
                        // loaded. Cached IDs no longer in the table are dropped from the map and
                        // counted as invalid.
                        IntVector idList = getMissingMarkDeleted(structureRecordRetriever, cacheChanges.getUpdates(), logger);
                        status |= load(structureRecordRetriever, idList);
                    } else {
                        if (finerLogEnabled) {
                            logger.finer("Loading inserted structures only into " + tableName);
                        }
                        // Deletes are unmapped before inserts are loaded. If an ID appears in both
                        // lists, the newly inserted entry stays mapped.
                        markAsInvalid(cacheChanges.getDeletes());
                        status |= load(structureRecordRetriever, cacheChanges.getInserts());
                    }

                    // The early return skips applying updates, but the finally block still deletes
                    // the marked changes (the cache stays not loaded).
                    if ((status & JChemCache.STATUS_UNSUCCESFUL) > 0) {
                        return status;
                    }

                    // Updated rows are unmapped first and then either reloaded one by one or
                    // covered by a full reload. Their old entries stay in idxStore, unreachable,
                    // and are counted in invalidItems.
                    markAsInvalid(cacheChanges.getUpdates());

                    // The threshold is decided by the updater from the invalid and total counts.
                    // itemCount also includes stale entries that were appended earlier.
                    if (cacheUpdater.isFullReloadNeeded(invalidItems, itemCount)) {
                        assert cacheUpdater.isStoredInDB();
                        if (finerLogEnabled) {
                            logger.finer("Total reload of " + tableName + ", number of invalid cache rows is greater than 10%!"
                                    + "\nInvalid rows: "
                                    + invalidItems
                                    + "\nRow count: "
                                    + itemCount);
                        }

                        status |= load(structureRecordRetriever, null);
                        status |= STATUS_LOADED;
                    } else {
                        if (finerLogEnabled) {
                            logger.finer("Loading updated structures only in " + tableName);
                        }
                        status |= load(structureRecordRetriever, cacheChanges.getUpdates());
                    }
                }                

            }finally{
                cacheUpdater.deleteMarkedChanges(conh);
            }
        }

        if ((status & STATUS_UNSUCCESFUL) > 0) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Returning status " + status);
            }
            return status;
        }

        // loaded is set only when no failure bit was raised. A failed load is retried in full on
        // the next call.
        loaded = true;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning status " + status);
        }
        return status;
    }
    
    /**
     * Builds the upper-case field list in a fixed order, e.g. with fpColumnCount = 2: CD_ID,
     * CD_FP1, CD_FP2, CD_FLAGS, then the optional fields. Markush descriptors are named by
     * position, such as 0.MD_DATA, 1.MD_DATA.
     */
    protected List<String> getFieldNameList() {                
        List<String> fieldNameList = new ArrayList<String>();
        fieldNameList.add("cd_id".toUpperCase());

        for (int i = 1; i <= fpColumnCount; i++) {
            fieldNameList.add("cd_fp".toUpperCase() + i);
        }
        fieldNameList.add("cd_flags".toUpperCase());

        if (isSmilesCached()){
            fieldNameList.add("cd_smiles".toUpperCase());
        }

        if (isSmartsCached()){
            fieldNameList.add("cd_smarts".toUpperCase());
        }

        if (isMarkushCached()){
            int descLength = getMarkushDescriptorTables().length;
            fieldNameList.add("cd_markush".toUpperCase());
            for (int i = 0; i < descLength; i++) {
                String markushDescriptorName = i + "." + "md_data".toUpperCase();
                fieldNameList.add(markushDescriptorName);
            }            
        }

        if (isHashCached()){
            fieldNameList.add("cd_hash".toUpperCase());
        }

        if (isOriginalStructureCached()){
            fieldNameList.add("cd_structure".toUpperCase());
        }
                        
        for (CdTableField cdTableField : CdTableField.values()) {
            if (isCached(cdTableField)) {
                fieldNameList.add(cdTableField.getFieldName().toUpperCase());
            }
        }

        return fieldNameList;
    }

    protected abstract boolean isSmilesCached();
    protected abstract boolean isSmartsCached();    
    protected abstract boolean isMarkushCached();
    protected abstract String[] getMarkushDescriptorTables();

    /**
     * A null idList means a full load: the cache is reset and every record is requested. An empty
     * list returns 0 without querying the database.
     */
    private int load(StructureRecordRetriever structureRecordRetriever, IntVector idList) throws PersistenceException {
        int status = 0;

        if (idList == null) {            
            resetCache();            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache " + tableName + " is reset");
            }
        } else if (idList.size() == 0) {
            return status;
        }
        
        CloseableExIterator<StructureRecord, PersistenceException> recordIterator = structureRecordRetriever.getRecordIterator(idList, getFieldNameList());
        try {
            while (recordIterator.hasNext()) {
                StructureRecord sr = recordIterator.next();
                // If a record cannot be added, the load stops at once with both failure bits set.
                // Records added so far stay in the cache, and the iterator is still closed.
                if (!processStructureRecord(sr)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Structure record processing failed, returning + " + status);
                    }                    
                    return status;
                }
            }
        } finally {
            recordIterator.close();
        }
        logCacheLoad(status, "load()");
        return status;

    }
           

    /**
     * Only IDs that are currently mapped count as invalid, so unknown or repeated IDs do not
     * inflate invalidItems. Their entries stay in idxStore but can no longer be found by cd_id.
     */
    private void markAsInvalid(IntVector idList) {
        for (int x = 0; x < idList.size(); x++) {
            int currentCdId = idList.get(x);
            Integer entryIndex = cdIdToEntryIndexMap.get(currentCdId);
            if (entryIndex != INVALID_CACHE_POSITON) {
                cdIdToEntryIndexMap.remove(idList.get(x));
                this.fails.remove(currentCdId);
                invalidItems++;
            }
        }

    }

    /**
     * Sorts exclude in place, which reorders the caller's vector, because it is searched with a
     * binary search below. Returns IDs that are in the table but neither cached nor excluded.
     * Cached IDs missing from the table are unmapped and counted as invalid.
     */
    private IntVector getMissingMarkDeleted(StructureRecordRetriever structureRecordRetriever, IntVector exclude, Logger logger) throws PersistenceException {
        IntVector missingIds = new IntVector();
        Set<Integer> cdIdList = new HashSet<Integer>(this.cdIdToEntryIndexMap.keySet().asUnmodifiableList());

        List<String> fieldList = Arrays.asList(new String[]{"cd_id".toUpperCase()});
        exclude.sort();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + tableName + " start marking missing and deleted records");
        }

        CloseableExIterator<StructureRecord, PersistenceException> recordIterator = StructureCollectionHandler.getAllRecords(structureRecordRetriever,
                fieldList);

        try {
            while (recordIterator.hasNext()) {
                StructureRecord sr = recordIterator.next();

                int id = sr.getId().intValue();

                if (!cdIdList.contains(id)) {
                    if (exclude.indexOfWithBinarySearch(id) == -1) {
                        missingIds.addElement(id);
                    }
                } else {
                    cdIdList.remove(id);
                }
            }
        } finally {
            recordIterator.close();
        }

        for (Integer key : cdIdList) {
            this.cdIdToEntryIndexMap.remove(key);
            invalidItems++;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + tableName + " finished marking invalid and deleted records");
        }
        return missingIds;
    }

    private void logCacheLoad(int status, String methodName) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nCache " + tableName + " loading is ended in " + methodName + "."
                    + "\nCache status: "
                    + status);
            logger.finer(itemCount + " structures loaded into cache");
            logCachedTables();
        }
    }

    private void logTableCacheFailure() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nCache " + this.tableName + " load was unsuccesful, "
                    + "(hash key: " + this.cacheHashKey + ") has been removed from cache pool.");
        }
        logCachedTables();
    }

    private void logCachedTables() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nLoaded caches:");
            Map<String, Long> cachedTables = cachePool.getCachedTables(false);
            for (Map.Entry<String, Long> element : cachedTables.entrySet()) {
                logger.finer("** Hash key: " + element.getKey() + ", estimated size: " + element.getValue());
            }

        }
    }

    public int getFPColumnCount() {
        return this.fpColumnCount;
    }

    /**
     * index is a position in idxStore. An invalidated entry still returns its cd_id here.
     */
    public int getID(int index) {
        return idxStore.get(index).getCDID();
    }

    /**
     * Returns INVALID_CACHE_POSITON for IDs never loaded as well as for invalidated ones.
     */
    public int findID(int id) {
        Integer v = cdIdToEntryIndexMap.get(id);
        if (v == null) {
            return INVALID_CACHE_POSITON;
        }
        return v;
    }

    public IntVector getAllIDs() {
        return this.cdIdToEntryIndexMap.keySet();
    }

    public IntVector getAllIndices() {
        return this.cdIdToEntryIndexMap.values();
    }

    /**
     * @param list value to be converted
     */
    @SuppressWarnings(value = "deprecated")
    @Deprecated
    public IntVector convertIndicesToID(IntVector list) {
        // Overwrites the given vector in place and returns the same instance.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            list.set(i, this.getID(list.get(i)));
        }
        return list;
    }

    /**
     *
     * @param list value to be converted
     * @return indices of the IDs found in the cache
     */
    @SuppressWarnings(value = "deprecated")
    @Deprecated
    public IntVector convertIDsToIndices(IntVector list) {
        // Compacts the vector in place, keeping order and dropping IDs that are not cached. For
        // example, [5, 9, 7] with 9 missing becomes the indices of 5 and 7, size 2.
        int j = 0;
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            index = this.findID(list.get(i));
            if (index != INVALID_CACHE_POSITON) {
                list.set(j, index);
                j++;
            }
        }
        list.setSize(j);
        return list;
    }

    /**
     * Returns the number of cache elements.
     *
     * @return the number of structures used for similarity search
     */
    public int getStructureCount() {
        return itemCount;
    }

    /**
     * Ensures that the cache capacity is at least the given value.
     *
     * @param newPayLoadSize New cache capacity.
     * @return true if the capacity is sufficient
     */
    public boolean ensureCapacity(int newPayLoadSize) {
        // The base version never limits capacity, so prepareAddingItem is then bounded only by the
        // memory check.
        return true;
    }

    /**
     * Gets the actual capacity of the cache.
     *
     * @return Maximal number elements that the cache can hold without
     * reallocation.
     */
    public int getCapacity() {
        return 0;
    }

    protected int getMemoryCheckSamplingFrequency() {
        return memoryCheckSamplingFrequency;
    }

    protected void setMemoryCheckSamplingFrequency(int memoryCheckSamplingFrequency) {
        this.memoryCheckSamplingFrequency = memoryCheckSamplingFrequency;
    }


    /**
     * calls methods necessary to be ready for loading the next entry :
     * <ul>
     * <li>checks for new free memory if the number of entries set in the method
     * setMemoryCheckSamplingFrequency has passed;</li>
     * <li>ensures nessecary capacity for the next entry</li>
     * </ul>
     * @return true if there is enough capacity and memory for the next entry
     */
    protected boolean prepareAddingItem(){

        // The check runs whenever itemCount is a multiple of the sampling frequency, including 0.
        // With 20000 this happens before the 1st, 20001st, 40001st item and so on. A frequency of
        // 0 throws ArithmeticException, so it must be positive.
        if (itemCount % getMemoryCheckSamplingFrequency() == 0) {
            if (!this.cachePool.freeMemoryIfNecessary(this)) {
                return false;
            }
        }

        if (!ensureCapacity(itemCount + 1)) {
            return false;
        }

        return true ;
    }

    /**
     * Maps cd_id to itemCount, the position the entry is about to take. itemAdded must follow, or
     * the next entry gets the same position. An already mapped cd_id is overwritten and its old
     * entry is left unmapped.
     */
    protected void addCdId(IMolIndexEntry entry, int cd_id){
        entry.setCDID(cd_id);
        cdIdToEntryIndexMap.put(cd_id, itemCount);
    }

    protected void itemAdded() {
        itemCount++;
    }


    protected abstract boolean processStructureRecord(StructureRecord sr);

    /**
     * If <code>isIndex</code> is set to true, returns the cd_id of the
     * structure at the given index (the same as getID(value)).
     * If <code>isIndex</code> is set to false then this method tries to
     * find value in the cache using the findID method and returns the position
     * in the cache arrays.
     *
     * @param value cd_id of a structure or the index of the similarity
     * descriptor of the structure
     * @param isIndex flag if the <code>value</code> parameter is the index
     * in the arrays
     * @return the cd_id or the index
     *
     * @see JChemCache#findID(int)
     */
    public final int getIndex(int value, boolean isIndex) {
        if (isIndex) {
            return this.getID(value);
        } else {
            return this.findID(value);
        }
    }

    /**
     * Resets the cache to the initial state and deletes all structures from the
     * cache.
     *
     */
    public void resetCache() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + tableName + " reseting");
        }
        // Every reset replaces the map and store and clears the counters and failures. The
        // screener cache is reset too, once one has been set.
        cdIdToEntryIndexMap = new IntToIntMap();
        this.itemCount = 0;
        this.invalidItems = 0;
        this.fails.clear();
        this.idxStore = createMolIndexStore();
        if (screenerCache != null) {
            this.screenerCache.resetCache();
        }
    }


    protected MolIndexNIOStore createMolIndexStore() {
        return new MolIndexNIOStore(fpColumnCount, false);
    }

    /**
     * Gets the similarity descriptor of the structure on the indexth position
     * of the cache.
     *
     * @param index position of the structure in the cache
     */
    public void getSimilarityDescriptor(int index, int[] fp) {
        IMolIndexEntry iEnt = getIndexEntry(index);        
        Fingerprint fingerprintBuffer = iEnt.getFingerprint();
        // Copies the first fpColumnCount ints, so fp needs at least that length.
        System.arraycopy(fingerprintBuffer.asArray(), 0, fp, 0, fpColumnCount);        
    }

    /**
     * Gets the similarity descriptor of the structure on the indexth position
     * of the cache in bytes.
     *
     * @param index position of the structure in the cache
     */
    public void getSimilarityDescritporInBytes(int index, byte[] fp) {
        IMolIndexEntry sdm = getIndexEntry(index);
        int[] d = sdm.getFingerprint().asArray();
        int size = fpColumnCount;
        int i;
        // Writes each int big-endian as 4 bytes, so fp needs 4 * fpColumnCount bytes. For example,
        // 0x01020304 becomes 1, 2, 3, 4.
        for (int x = 0, p = 0, j = 0; x < size; x++) {
            i = d[p++];
            fp[j++] = (byte) (i >>> 24 & 0xff);
            fp[j++] = (byte) (i >>> 16 & 0xff);
            fp[j++] = (byte) (i >>> 8 & 0xff);
            fp[j++] = (byte) (i & 0xff);
        }
    }

    public IMolIndexEntry getIndexEntry(int index) {
        return idxStore.get(index);
    }


    abstract public byte[] getStructureStringInBytes(int index);

    /**
     * Returns the structure string at the given position of the cache.
     *
     * @param indexInCache position of the structure in the cache
     * @return the structure string
     */
    @Deprecated
    public abstract String getStructureString(int indexInCache);

    /**
     * Counts only the index store's estimate, not maps or other fields.
     */
    public long getSize() {
        long size = 0;
        size += idxStore.getEstimatedSizeInBytes();
        return size;
    }

    // instrumentation based size
    public long getInstrumentedSize() {
        SizeInfoFactory sf = new SizeInfoFactory();
        ObjectSizeInfo osi = sf.getBestImplementationUCanget();
        long size = osi.deepSizeOf(this);
        return size;
    }

    protected String getCollectionUUID() {
        return this.cacheHashKey;
    }

    public void setScreenerCache(ScreenerCache<T> screenerCache) {
        this.screenerCache = screenerCache;
        // The screener cache gets this cache's fingerprint column count. A null argument throws
        // NullPointerException here.
        screenerCache.setFpColumnCount(fpColumnCount);
    }

    public CacheChangeObserver<T> getScreenerCache(){
        return screenerCache;
    }

    public int getCfpColumnCount() {
        return this.cfpColumnCount;
    }

    public StructureCollectionType getCollectionType() {
        return cacheType;
    }

    public String getCollectionName() {
        return tableName;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public CacheUpdater getCacheUpdater() {
         return cacheUpdater;
    }

    public abstract byte[] getOriginalStructure(int indexInCache);
    public abstract boolean isOriginalStructureCached();
    public abstract boolean isMdDataCached();
    public abstract byte[] getMdData(int indexInCache, String descriptorName);
    public abstract boolean isHashCached();
    public abstract int getHash(int indexInCache);
    public abstract boolean isCached(CdTableField cdTableField);

    public Iterator<IMolIndexEntry> iterator() {
        return new Iterator<IMolIndexEntry>() {
            // Walks only the mapped, valid entries in the order of the map's values. Invalidated
            // entries are skipped.
            IntVector vals = cdIdToEntryIndexMap.values();
            private int currentIdx = 0;

            public boolean hasNext() {
                return vals.size() > currentIdx;
            }

            public IMolIndexEntry next() {
                if (hasNext()) {
                    return getIndexEntry(vals.get(currentIdx++));
                }
                throw new IllegalArgumentException("you are at the end of this iterator...you should call hasNext more frequently ;)");
            }

            public void remove() {
                throw new UnsupportedOperationException("can't remove");
            }
        };
    }

    public boolean isLoaded(){
        return this.loaded ;
    }
}
