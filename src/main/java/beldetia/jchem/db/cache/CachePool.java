package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.base.persist.search.JChemCacheFactory;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>A CachePool instance is responsible for storing the caches of each
 * registered table.</p>
 *
 * <p>As each time a harvester is called its corresponding database cache is
 * stored in memory, it might happen that the available maximum heap usage of
 * the JVM is reached and the search slows down due to garbage collection. To
 * prevent this, a maximum memory usage for table caches can be specified.
 * When this memory usage is reached, the Jchem database system will start
 * dropping caches, ordered by the current cache removal method.</p>
 */
public final class CachePool implements Serializable {

  private static final Logger LOGGER = Logger.getLogger(CachePool.class.getName());

  private static final int MEGABYTE_SIZE = 1<<20;
  private static final int HOUR_IN_MS = 60 * 60 * 1000;
  
  /**
   * Keys are built by getCacheHashKey as "<repoUUID>.<tableName>". Hashtable rejects null keys and
   * null values.
   */
  private Hashtable<String, JChemCache<?>> cacheHash = new Hashtable<String, JChemCache<?>>();

  /**
   * Holds bytes once setMemSize has run. The starting -1 equals DETECT and means "not set yet", so
   * freeMemoryIfNecessary drops nothing until then.
   */
  long maxCacheMemory = -1;
  /*
   * DETECT (=-1) is for setMemSize().
  */
  public static final int DETECT = -1;

  public static final double DEFAULT_EXPIRATION_TIME = 0;

  /**
   * Measured in hours. Zero or less turns off expiry in purgeZombieTableCaches.
   */
  private double expirationTime = DEFAULT_EXPIRATION_TIME;

  /**
   * Measured in milliseconds. Registrations older than this are removed by
   * deleteExpiredCacheRegistrationsAndLogs.
   */
  static long cacheRegistrationTimeout = 24 * HOUR_IN_MS;
  static long cacheAdministrationTimeout = HOUR_IN_MS;

  /**
   * This shared pool is created when the class loads. The static log-removal methods always work
   * on this instance.
   */
  private static CachePool instance = new CachePool();

  private CacheRemovalMethod cacheRemovalMethod = CacheManager.CacheRemovalMethodImplementation.getDefaultCacheRemovalMethod();

  /**
   * CachePool
   *
   * Constructor of the CachePool class
   */
  public CachePool() {
    super();
    if(LOGGER.isLoggable(Level.FINER)) LOGGER.finer("Being constructed");
  }

  /**
   * Sets the memory limit of the cached tables.
   *
   * @param maxCacheSizeMB int
   * @param minFreeMemMB int
   */
  public synchronized void setMemSize(int maxCacheSizeMB, int minFreeMemMB) {
    /*
     * The memory settings are applied only once; later calls are ignored.
     */
    if (maxCacheMemory >= 0) {
      // Every path below leaves maxCacheMemory at 0 or more, so only the first call can get past
      // this check.
      return;
    }

    long maxCacheSize = maxCacheSizeMB;
    long minFreeMem = minFreeMemMB;

    // DETECT passes through unscaled. Any other negative value becomes 0. Note that -1 MB means
    // DETECT, not zero.
    if (maxCacheSize != DETECT) {
      if (maxCacheSize < 0) {
        maxCacheSize = 0;
      }
      maxCacheSize *= MEGABYTE_SIZE;
    }

    if (minFreeMem != DETECT) {
      if (minFreeMem < 0) {
        minFreeMem = 0;
      }
      minFreeMem *= MEGABYTE_SIZE;
    }

    /*
     * Non detect cases
    */
    if (minFreeMem == 0 && maxCacheSize != DETECT) {
      // A fixed size with no reserved free memory skips measuring the heap. For example, 500 MB
      // becomes 524288000 bytes.
      maxCacheMemory = maxCacheSize;
    } else {
      /*
       * Detect cases
      */
      Runtime rt = Runtime.getRuntime();

      long max = 0;

      try {
        // If the runtime has no maxMemory method, the cache gets no limit and the heap is not
        // measured.
        max = rt.maxMemory();
      } catch (NoSuchMethodError e) {
        /*
         * No maximum memory available: no limit
        */
        maxCacheMemory = Long.MAX_VALUE;
        return;
      }

      /*
       * System.gc() is a request for JVM to perform garbage collection. The
       * actual behavior is platform dependent and unspecified.
      */
      System.gc();
      // The heap is measured after the GC request so that reclaimed garbage counts as free.
      // Available memory is the heap not yet reserved plus the free part of the reserved heap. For
      // example, max 1024 MB, total 512 MB and free 200 MB give 712 MB.
      long total = rt.totalMemory();
      long free = rt.freeMemory();
      long available = max - total + free;

      long toAllocate = 0;

      if (minFreeMem == DETECT) {
        // A detected reserve is 10% of available memory, kept between 20 and 100 MB. So 712 MB
        // gives 71.2 MB, 150 MB gives 20 MB, and 2048 MB gives 100 MB.
        minFreeMem = available / 10;
        if (minFreeMem < 20 * MEGABYTE_SIZE) {
          minFreeMem = 20 * MEGABYTE_SIZE;
        }
        if (minFreeMem > 100 * MEGABYTE_SIZE) {
          minFreeMem = 100 * MEGABYTE_SIZE;
        }
      }

      // This is negative when the reserve exceeds available memory. The final clamp then makes the
      // limit 0.
      toAllocate = available - minFreeMem;

      if (maxCacheSize == DETECT) {
        /*max cache size size is near the total available memory*/
        maxCacheSize = available - minFreeMem;
        if (maxCacheSize < 0) {
          maxCacheSize = 0;
        }
      }
      /*
       * Collision of the two constraints
      */
      maxCacheMemory = ((toAllocate < maxCacheSize) ? toAllocate : maxCacheSize);
    }

    // With a limit of 0, any total size counts as over the limit, so freeMemoryIfNecessary tries
    // to drop every droppable cache.
    if (maxCacheMemory < 0) {
      maxCacheMemory = 0;
    }
  }

  /**
   * getCache
   * Get the cache reference associated to the given hash key, if any.
   *
   * @param hashKey String. The hash associated to a structure table.
   * @return JChemCache. Null in case of missing key.
   */
  public synchronized JChemCache getCache(String hashKey) {
    // A null key throws NullPointerException, because Hashtable rejects null keys.
    return (cacheHash.get(hashKey));
  }

  /**
   * clear
   *
   */
  public synchronized void clear() {
    cacheHash.clear();
  }

  public long getTotalCacheSize() {
    // This sums the caches' own size estimates. freeMemoryIfNecessary compares the result with
    // maxCacheMemory.
    long result = 0L;
    for(Enumeration<JChemCache<?>> e = cacheHash.elements(); e.hasMoreElements();) {
      JChemCache<?> cache = e.nextElement();
      result += cache.getSize();      
    }
    return result;
  }

  /**
   * Associates a cache instance to the hash key.
   * In this case, the cache can be for any structure table in the database.
   *
   * @param structureTableHashKey String. The table identifier.
   * @param cache JChemCache. The cache instance storing the structure table cache.
   */
  public synchronized void put(String structureTableHashKey, JChemCache<?> cache) {
    // Any cache already stored under the key is replaced without checking whether it is pinned or
    // in use.
    cacheHash.put(structureTableHashKey, cache);
  }

  /**
   * This is the eviction rule shared by dropOneTableCache and getCreateCache. A cache counts as
   * droppable only when it is unpinned, has no users and is stored in the database.
   */
  private boolean isAvailableForDelete(JChemCache<?> cache) {
    if(cache.isPinned()) {
      return false;
    }

    if(cache.getRefCount() > 0) {
      return false;
    }

    if (!cache.getCacheUpdater().isStoredInDB()) {
      return false;
    }
    return true;
  }
  
  /**
   * Drops one cache from the pool.
   * The cache being dropped is the one with the lowest priority according to
   * the cache removal method, among the caches that are not pinned, not in use
   * and stored in the database.
   *
   * @param searchedTableHashKey Hash key of a searched table, whose cache is not to be dropped.
   * @return boolean True, if a cache has been dropped.
   */
  public synchronized boolean dropOneTableCache(String searchedTableHashKey) {
    Enumeration e = cacheHash.keys();
    // Null is replaced so that key.equals below can be called.
    if (searchedTableHashKey == null) {
      searchedTableHashKey = "";
    }
    JChemCache lowestPriorityCache = null;
    String keyToRemove = null;
    String key;
    JChemCache cache;
    for (; e.hasMoreElements(); ) {
      key = (String) e.nextElement();
      if(key.equals(searchedTableHashKey)) {
        continue;
      }
      cache = cacheHash.get(key);
      if(!isAvailableForDelete(cache)) {
        continue;
      }

      // A negative comparison means the cache goes first for removal. With a strict less-than, a
      // tie keeps the cache found earlier in enumeration order.
      if(lowestPriorityCache == null ||
          (cacheRemovalMethod.getCacheRemovalComparator().compare(cache, lowestPriorityCache) < 0)) {
        lowestPriorityCache = cache;
        keyToRemove = key;
      }
    }
    if(keyToRemove != null) {
      /*
       * The user does not need to see the property object id!
      */
      String tableNameToDrop = keyToRemove.startsWith("PT_ID_")?
      keyToRemove.substring(keyToRemove.indexOf(".") + 1) :
        keyToRemove;
      // A key starting with PT_ID_ has the form "<id>.<table>". Only the part after the first dot
      // is shown to the user.
      LOGGER.log(Level.FINER, "Table " + tableNameToDrop +
          " is dropped in dropOneTableCache()");
      // This warning goes to standard error whatever the logging level.
      System.err.println(
        "WARNING: Due to lack of memory the following table had to be " +
        "dropped from the cache: " + tableNameToDrop);
      removeCacheFor(keyToRemove);
      return true;
    } 
    return false;
  }

  /**
   * Purges cache entries that reference to tables that are not existing
   * (dynamically created tables, that disappeared/recreated), except the
   * table with key equals hashKey
   * These such tables can accumulate, as each time a query returns new tables
   * in the ResultSpace the user might harvest or not some of them. In any case,
   * from technical point of view it is sufficient to purge entries when
   * harvesting a new table.
   * Caches not used for longer than the expiration time are also removed.
   *
   * @param tableToExclude The name of a structure table, only used for logging.
   * @param hashKey The key referencing the table that was just harvested by a HMT
   * @param existingTables contains the existing tables at the moment of
   * purge.
   */
  public synchronized void purgeZombieTableCaches(
    String tableToExclude, String hashKey, List<String> existingTables) {
    StringBuffer logMsg = null;
    boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
    boolean finestLogEnabled = LOGGER.isLoggable(Level.FINEST);
    
    // hashKey must contain a dot; otherwise indexOf returns -1 and substring throws. ptid is
    // everything before the first dot, e.g. "PT_ID_3" from "PT_ID_3.T1".
    if (hashKey.startsWith("PT_ID_")) {
      String ptid = hashKey.substring(0, hashKey.indexOf("."));
      if(tableToExclude == null) {
        tableToExclude = "";
      }
      if(finerLogEnabled) LOGGER.log(Level.FINER, "Purging expired tables");
      if(finestLogEnabled) {
        logMsg = new StringBuffer("\n Property table ID: " + ptid + "\n");
        logMsg.append(" Table to exclude: " + tableToExclude + "\n");
        logMsg.append(" Hash key: " + hashKey + "\n");
        logMsg.append(" Existing tables" + "\n");
        String key;
        for (Iterator<String> exists = existingTables.iterator();
        exists.hasNext();) {
          key = exists.next();
          logMsg.append("** " + key + "\n");
        }
        logMsg.append("\n");
        logMsg.append(" Table(s) found" + "\n");
        LOGGER.log(Level.FINEST, logMsg.toString());
      }
      Enumeration k;
      Vector<String> cachesToDelete = new Vector<String>();
      String key;
      String tableName;
      k = cacheHash.keys();
      logMsg = new StringBuffer(" Table(s) found" + "\n");
      for (; k.hasMoreElements();) {
        key = (String) k.nextElement();
        if(LOGGER.isLoggable(Level.FINEST)) LOGGER.finest("Processing key=" + key + "...");
        // Keys of other property tables (not starting with this id and a dot) are never purged as
        // zombies here, though they may still expire below.
        if (!key.startsWith(ptid + ".")){
          if(LOGGER.isLoggable(Level.FINER)) LOGGER.finer("Skipping " + key + " containing " + ptid);
          continue;
        }
        // The user should not see the property table id!
        tableName = key.startsWith("PT_ID_")?
            key.substring(key.indexOf(".") + 1) :
              key;
        if(finestLogEnabled) {
          logMsg.append("** Hash key: " + key + "\n");
          logMsg.append("**** Tablename: " + tableName + "\n");
        }
        // The table just harvested is kept even when it is missing from existingTables. The
        // comparison uses the bare table name, so existingTables must list names without the id
        // prefix.
        if ((!key.equals(hashKey)) && (!existingTables.contains(tableName))) {
          cachesToDelete.add(key);
        }
      }
      if(finestLogEnabled) LOGGER.log(Level.FINEST, logMsg.toString());
      
      if(finerLogEnabled) logMsg = new StringBuffer(" Table(s) deleted from " +
            "cachepool:" + "\n");
      String table;
      for (Enumeration<String> d = cachesToDelete.elements();
        d.hasMoreElements();) {
        table = d.nextElement();
        cacheHash.remove(table);
        if(finerLogEnabled) logMsg.append("** " + table + "\n");
      }
      if(finerLogEnabled) {
        logMsg.append("\n");
        LOGGER.log(Level.FINER, logMsg.toString());
      }
    } else {
      //No appropriate table id for expiration
      if(finerLogEnabled) LOGGER.log(Level.FINER, " No appropriate property table identifier exists!\n\n");
    }

    /*----------------------
     * Apply cache expiration
     * ---------------------*/
    if(expirationTime <= 0) {
      // With the default of 0, expiry is off, but the zombie purge above has already run.
      return;
    }
    if(finerLogEnabled) logMsg = new StringBuffer(" Cashes removed due to" +
        " expiration:" + "\n");
    Enumeration e = cacheHash.keys();
    for(; e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if(key.equals(hashKey)) {
        continue;
      }
      JChemCache cache = cacheHash.get(key);

      // The elapsed time is a double, so fractions count. For example, 5400000 ms gives 1.5 hours.
      double elapsedHours = System.currentTimeMillis() - cache.getLastSearch();
      elapsedHours /= HOUR_IN_MS;
      int searcherCount = cache.getRefCount();
      if(elapsedHours > expirationTime &&
          searcherCount == 0) {
        // Only the user count is checked here. Unlike dropOneTableCache, a pinned cache, or one
        // not stored in the database, can still expire.
        cacheHash.remove(key);
        if(finerLogEnabled) logMsg.append("** " + key + "\n");
      }
    }
    if(finerLogEnabled) {
      logMsg.append("\n");
      LOGGER.log(Level.FINER, logMsg.toString());
    }
  }

  /**
   *
   * @param expirationTime The duration of time in hours, after which an unused cache should be dropped.
   */
  public synchronized void setExpirationTime(double expirationTime) {
    // The value is in hours. Zero or less turns off expiry on the next purge.
    this.expirationTime = expirationTime;
  }

  /**
   * getCachedTables
   * It returns all tables which have their caches kept in memory and give
   * an estimate on their memory sizes.
   *
   * @param performLog boolean. False means no logging
   * @return Hashtable. Pairs of: cached table, size (Long type).
   */
  public synchronized Hashtable<String, Long> getCachedTables(boolean performLog) {
    Hashtable<String, Long> result = new Hashtable<String, Long>();

    ArrayList<String> keys = new ArrayList<String>();
    Enumeration<String> e = cacheHash.keys();
    for (; e.hasMoreElements();) {
      String key = e.nextElement();
      keys.add(key);
    }
    // Keys are sorted only so the log lists them in order. The returned Hashtable keeps no order.
    Collections.sort(keys);
    int size = keys.size();
    boolean finestLogEnabled = LOGGER.isLoggable(Level.FINEST) && performLog;
    if(finestLogEnabled) LOGGER.log(Level.FINEST, "\nLoaded caches:");

    for (int x = 0; x < size; x++) {
      String key = keys.get(x);

      JChemCache cache = cacheHash.get(key);
      long memSize = cache.getSize();
      result.put(key, new Long(memSize));
      if(finestLogEnabled) LOGGER.log(Level.FINEST, "** Hash key: " + key + ", estimated size: " + memSize); 
    }

    return result;
  }

  /**
   * Drops caches until the total estimate is below maxCacheMemory. Returns false if the pool is
   * still at or over the limit and nothing more can be dropped.
   */
  boolean freeMemoryIfNecessary(JChemCache loadingCache) {
    long totalSize = getTotalCacheSize();
    while (maxCacheMemory != CachePool.DETECT &&
           totalSize >= maxCacheMemory) {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.log(Level.FINER,
          "\nTrying to drop a structure cache " +
          " due to lack of sufficient memory!" +
          "\nCurrent cache estimated size: " + loadingCache.getSize()
          + "\nTotal estimated size:" + totalSize
          + "\nMax. size:" + maxCacheMemory);
      }
      // Excluding loadingCache's own key means the cache being filled is never dropped to make
      // room for itself.
      boolean dropped = dropOneTableCache(loadingCache.cacheHashKey);
      if (!dropped) {
        return false;
      }
      // Called only for its FINEST logging of the remaining caches.
      if(LOGGER.isLoggable(Level.FINEST)) getCachedTables(true);
      totalSize = getTotalCacheSize();
    }
    return true;
  }


  /**
   * The value is in milliseconds.
   */
  static void setCacheRegistrationTimeout(long value) {
    cacheRegistrationTimeout = value;
  }

  /**
   * The value is in milliseconds; the default is one hour.
   */
  static void setCacheAdministrationTimeout(long value) {
    cacheAdministrationTimeout = value;
  }
  /**
   * Tries to register this cacheID (if it hasn't been registered yet).
   * An already registered temporary cacheID gets its registration time refreshed.
   *
   * @param cacheID the cache id to register
   * @param permanent is the cacheID permanent or temporary
   * @return true if the cacheID was already registered
   */
  static boolean manageRegistration(
    String cacheID, boolean permanent,
    long registrationTime, ConnectionHandler conh,
    ObserverInsteadOfTestableCodeAntipattern antipattern) throws SQLException {
    boolean registered = isRegistered(cacheID, conh, antipattern);
    if (registered) {
      //Nothing to register (temporary cache ID may be refreshed)
      if (!permanent) {
        // Refreshing the time keeps a temporary registration younger than
        // cacheRegistrationTimeout, so deleteExpiredCacheRegistrationsAndLogs skips it. A
        // permanent one is never refreshed.
        updateCacheRegistration(cacheID, registrationTime, conh, antipattern);
      }
    } else {
      tryRegistration(cacheID, permanent, registrationTime, conh, antipattern);
    }
    return registered;
  }

  private static boolean isRegistered(String cacheID, ConnectionHandler conh,
    ObserverInsteadOfTestableCodeAntipattern antipattern)
    throws SQLException {
    boolean ret = false;

    String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);
    String sql = "SELECT " + CacheRegistrationBase.CACHE_ID_FIELD_NAME +
      " FROM " + crTable +
      " WHERE " + CacheRegistrationBase.CACHE_ID_FIELD_NAME +
        "='" + cacheID +
        "'";
    if(LOGGER.isLoggable(Level.FINER)) LOGGER.log(Level.FINER, "\nSQL for deciding whether cache is registered:\n  " +
      sql);
    CommitableStatement stmt = CommitableStatement.create(conh);
    try {
      ResultSet rs = stmt.executeQuery(sql);
      try {
        if (rs.next()) {
          ret = true;
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
    // Runs after the statement is closed, whether or not a row was found.
    antipattern.lockStateAfterTableRegistered(crTable, conh);
    return ret;
  }

  static void removeLogsForExpiredCaches(
    ConnectionHandler conh, DatabaseProperties dbProps,
    List<String> expiredCacheIds,
    ObserverInsteadOfTestableCodeAntipattern antipattern)
    throws SQLException {
    // Only caches currently held in the shared pool have their logs removed, and of them only
    // those of this database (whose hash keys begin with its identifier). Expired ids with no
    // cache here are skipped. A copy of the pool's caches is walked, so other threads may add and
    // remove caches meanwhile.
    String repositoryPrefix = dbProps.getProperty("propertytable.identifier") + ".";
    for (JChemCache<?> cache: new ArrayList<JChemCache<?>>(instance.cacheHash.values())) {
      try {
        if (expiredCacheIds.contains(cache.cacheID) && cache.cacheHashKey.startsWith(repositoryPrefix)) {
          cache.cacheUpdater.removeLogsForExpiredCacheids(conh, expiredCacheIds);
        }
      } catch (PersistenceException e) {
        PersistenceException.handleLegacyException(e);
      }
    }
  }

  static void removeLogsForExpiredCaches(
      ConnectionHandler conh, ArrayList<String> expiredCacheIds, boolean indexTable,
      ObserverInsteadOfTestableCodeAntipattern antipattern)
      throws SQLException {
    DatabaseProperties dbProps = new DatabaseProperties(conh, indexTable);
    removeLogsForExpiredCaches(conh, dbProps, expiredCacheIds, antipattern);
  }
  /**
   * Deletes all cache registrations and log records for the temporary caches
   * that have been registered before the time limit.
   */
  static void deleteExpiredCacheRegistrationsAndLogs(String excludedCacheID,
    ConnectionHandler conh, ObserverInsteadOfTestableCodeAntipattern antipattern)
    throws SQLException {
    boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
    // Timestamp.toString gives a fixed "yyyy-mm-dd hh:mm:ss.f" form, used as an SQL literal. With
    // the default timeout, this cutoff is exactly one day ago.
    String timestampInPast = new Timestamp(
      System.currentTimeMillis() - cacheRegistrationTimeout).toString();

    String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);
    // SELECT and DELETE share this condition so both touch the same rows: registrations older than
    // the cutoff, not protected, and not the excluded id.
    String sql_postfix = " FROM " + crTable +
      " WHERE (" +
      CacheRegistrationBase.CACHE_TIME_FIELD_NAME +
        "<'" + timestampInPast + "')" +
      " AND (" + CacheRegistrationBase.CACHE_PROTECTED_FIELD_NAME +
        "=0)" +
      " AND " + CacheRegistrationBase.CACHE_ID_FIELD_NAME +
        "<>'" + excludedCacheID + "'";

    /*
     * CacheRegister selects 'temporary' caches with expired registration
    */
    String sql_retrive = "SELECT " + CacheRegistrationBase.CACHE_ID_FIELD_NAME +
      sql_postfix +
      " GROUP BY " + CacheRegistrationBase.CACHE_ID_FIELD_NAME;
    if(finerLogEnabled) LOGGER.log(Level.FINER,
      "\nSQL for selecting temporary caches when deleting expired cache registrations:\n  " + sql_retrive);
    // GROUP BY in the select returns each cache id once, even if it has several registration rows.
    ArrayList<String> temp_caches = new ArrayList<String>();
    CommitableStatement stmt = CommitableStatement.create(conh);
    try {
      ResultSet rs = stmt.executeQuery(sql_retrive);
      try {
        while (rs.next()) {
          String temp_cache = rs.getString(1);
          temp_caches.add(temp_cache);
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }

    // When nothing has expired, no logs are removed and no DELETE is issued.
    if (temp_caches.size() > 0) {
      // Runs once for each indexTable value. Logs are cleared before the registration rows they
      // belong to are deleted.
      removeLogsForExpiredCaches(conh, temp_caches, true, antipattern);
      removeLogsForExpiredCaches(conh, temp_caches, false, antipattern);

      String sql_delete = "DELETE " +
        sql_postfix;
      if(finerLogEnabled) LOGGER.log(Level.FINER,
        "\nSQL for removing cache registrations:\n  " + sql_delete);
      CommitableStatement stmtForDelete = CommitableStatement.create(conh);
      try {
        stmtForDelete.executeUpdate(sql_delete);
        antipattern.lockStateAfterCRTableDeleteMarked(crTable, conh);
      } finally {
        stmtForDelete.close();
      }
    }
  }

  /**
   * Updates the registration_time field of a registered cache.
   *
   * @param cacheID ID of the registered cache
   */
  static void updateCacheRegistration(String cacheID,
    long registrationTime, ConnectionHandler conh,
    ObserverInsteadOfTestableCodeAntipattern antipattern) throws SQLException {
    // Written in the same Timestamp string form that the expiry cutoff compares against. An
    // unregistered id updates zero rows without error.
    String timestamp = new Timestamp(registrationTime).toString();
    String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);
    String sql = "UPDATE " + crTable +
      " SET " +
      CacheRegistrationBase.CACHE_TIME_FIELD_NAME +
        "='" + timestamp + "'" +
      " WHERE " + CacheRegistrationBase.CACHE_ID_FIELD_NAME +
        "='" + cacheID + "'";
    if(LOGGER.isLoggable(Level.FINER)) LOGGER.log(Level.FINER, "\nSQL for updating registration:\n  " + sql);
    CommitableStatement stmt = CommitableStatement.create(conh);
    try {
      stmt.executeUpdate(sql);
      antipattern.lockStateAfterCRTableDeleteMarked(crTable, conh);
    } finally {
      stmt.close();
    }
  }

  /**
   * Deletes the log records of the given log table that are marked with the
   * given id.
   *
   * @throws SQLException
   */
  static void deleteMarkedLogRecords(String logTableName, String markID,
    ConnectionHandler conh, ObserverInsteadOfTestableCodeAntipattern antipattern) throws SQLException {
    CommitableStatement stmt = CommitableStatement.create(conh);
    String sql = "DELETE FROM " + logTableName +
      " WHERE " + CacheRegistrationBase.CACHE_ID_FIELD_NAME +
        "='" + markID  + "'";
    if(LOGGER.isLoggable(Level.FINER)) LOGGER.log(Level.FINER,
      "\nSQL for deleting marked log records:\n  " + sql);
    try {
      stmt.executeUpdate(sql);
      antipattern.lockStateAfterCRTableDeleteMarked(logTableName, conh);
    } finally {
      stmt.close();
    }
  }

  /**
   * Tries to register cacheID.
   */
  private static void tryRegistration(
    String cacheID, boolean permanent,
    long registrationTime, ConnectionHandler conh,
    ObserverInsteadOfTestableCodeAntipattern antipattern) throws SQLException {
    String cacheRegisterTableName =
       DatabaseProperties.getCacheRegistrationTableName(conh);
    String propertyTableName = conh.getPropertyTable();
    PrivateCacheRegistrationUtil cru =
      new PrivateCacheRegistrationUtil(conh, antipattern);
    // The registration time is passed in the same Timestamp string form that
    // updateCacheRegistration writes.
    cru.registerCache(
      cacheRegisterTableName,cacheID, permanent,
      propertyTableName, new Timestamp(registrationTime).toString(), false);
  }

  /**
   * Gets the cache pool instance
   * @return the shared cache pool
   */
  public static CachePool getInstance() {
    return instance;
  }

  /**
   * Removes the cache stored under the given hash key.
   * @param cacheHashKey
   */
  public void removeCacheFor(String cacheHashKey) {
    if(LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Removing cache for " + cacheHashKey);
    // A key that is not present leaves the pool unchanged.
    cacheHash.remove(cacheHashKey);
  }
  
  /**
   * Returns the cache hash key for the table of the given repository.
   * @param repoUUID
   * @param tableName
   * @return the hash key
   */
  public static String getCacheHashKey(String repoUUID, String tableName) {
    // For example, repo "R1" and table "T" give "R1.T".
    return repoUUID + "." + tableName;
  }

  /**
   * Returns the cache for the table, create it if necessary 
   * 
   * @param <T>
   * @param repoUUID
   * @param tableName
   * @param timeStamp
   * @param cacheFactory
   * @return the cache of the table
   * @throws PersistenceException
   * @throws DatabaseSearchException
   */
  public synchronized <T> JChemCache<T> getCreateCache(String repoUUID, String tableName, 
                                        String timeStamp, JChemCacheFactory cacheFactory)
    throws PersistenceException, DatabaseSearchException {

    String cacheHashKey = CachePool.getCacheHashKey(repoUUID, tableName);

    JChemCache<T> dbCache = getCache(cacheHashKey);

    // A stale cache is replaced only if it could be dropped. A pinned, in-use or unstored cache is
    // returned even when its time stamp does not match.
    if (dbCache != null && getInstance().isAvailableForDelete(dbCache) &&
        !TableInfo.checkTimeStamp(dbCache.getTimeStamp(), timeStamp)) {
      removeCacheFor(cacheHashKey);
      dbCache = null;
    }

    if (dbCache == null) {
      if(LOGGER.isLoggable(Level.FINER)) LOGGER.finer("Creating cache for " + cacheHashKey);
      // The new cache is added without a memory check; freeMemoryIfNecessary has to be called
      // separately.
      dbCache = cacheFactory.createCache();
      put(cacheHashKey, dbCache);
    }

    return dbCache;
  } 
  
  public CacheRemovalMethod getCacheRemovalMethod() {
    return cacheRemovalMethod;
  }

  public void setCacheRemovalMethod(CacheRemovalMethod cacheRemovalMethod) {
    // dropOneTableCache fetches the comparator on every comparison, so the new method takes effect
    // on the next drop.
    this.cacheRemovalMethod = cacheRemovalMethod;
  }
}
