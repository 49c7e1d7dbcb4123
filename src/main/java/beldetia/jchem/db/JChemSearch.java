package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.StructureLoadErrorHandler;
import beldetia.jchem.base.persist.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.persist.impl.FilteredTargetCollection;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.search.MolSetSearchImpl;
import beldetia.jchem.base.search.ProgressiveResultHandler;
import beldetia.jchem.base.search.Screener;
import beldetia.jchem.base.search.context.DefaultSContext;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jchem.db.status.observers.LogObserver;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.jchem.db.util.NeverExpiringTimer;
import beldetia.jchem.db.util.Timer;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.marvin.version.VersionInfo;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.Misc;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JChem search management class. It is responsible for performing synchron
 * and asynch searches.
 * <a name="run_modes"><h3>Changing the run mode</h3></a>
 * By default the search is performed synchronously. This can be
 * modified with {@link #setRunMode(int) setRunMode()} method.
 * <p>
 * The following table summarizes the pros and cons
 * of the available execution methods.
 * </p>
 * <table border="1"><tr><td><p align="center">
 * Run Mode
 * </p></td><td><p align="center"><a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#run_mode_synchron_complete">
 * <tt>RUN_MODE_SYNCH_COMPLETE</tt></a>
 * </p></td><td><p align="center"><a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#run_mode_asynch_complete">
 * <tt>RUN_MODE_ASYNCH_COMPLETE</tt>
 * </a></p></td><td><p align="center"><a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#run_mode_asynch_progressive">
 * <tt>RUN_MODE_ASYNCH_PROGRESSIVE</tt>
 * </a></p></td></tr><tr><td><p align="center">
 * Pro
 * </p></td><td><p align="center">
 * Simple
 * </p></td><td><p align="center">
 * Intermediate progress
 * information
 * </p><p align="center">
 * possible
 * </p></td><td><p align="center">
 * Can return most hits
 * already in search
 * </p><p align="center">
 * </p><p align="center">
 * </p></td></tr><tr><td><p align="center">
 * Con
 * </p></td><td><p align="center">
 * No intermediate
 * progress
 * information
 * </p></td><td><p align="center">
 * No synchron
 * return of hits
 * </p></td><td><p align="center">
 * Synchron return
 * without ordering is not provided
 * </p></td></tr></table>
 * <p>
 * <b><a name="run_mode_synchron_complete"><tt>RUN_MODE_SYNCH_COMPLETE</tt></a>
 * mode</b>
 * </p><p>
 * The simplest mode. It provides no intermediate progress information. The
 * <tt>run</tt> method returns when the final result is available and the
 * hits can be obtained by calling the <tt>getResult</tt> or
 * <tt>getResults</tt> methods. This also means that in this mode
 * {@link #isRunning() isRunning()} always returns <tt>false</tt>.
 * </p><p>
 * <b><a name="run_mode_asynch_complete"><tt>RUN_MODE_ASYNCH_COMPLETE</tt>
 * </a> mode</b>
 * </p><p>
 * With this run mode the search is performed in a separate thread and
 * gives the possibility to ask messages containing progress information by
 * calling <a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#getProgressMessage()"><tt>getProgressMessage()</tt></a>
 * method during the search.
 * </p><p>
 * <b><a name="run_mode_asynch_progressive"><tt>RUN_MODE_ASYNCH_PROGRESSIVE</tt>
 * </a> mode</b>
 * </p><p>
 * With this run mode the search is performed in a separate thread which also
 * gives the possibility to ask messages containing progress information by
 * calling <a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#getProgressMessage()"><tt>getProgressMessage()</tt></a>
 * method during the search. In this mode, search stores the hits were found
 * and provides a possibility to asynch return of hits by calling
 * <a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#getNextHit()"><tt>getNextHit()</tt></a>
 * method.
 * </p><p>
 * This mode is available only for <a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#getOrder()">no
 * ordering</a> of the hits and is not available for
 * similarity search and screening-only structure search.<br>
 * Please note that in this mode it is not possible to obtain the total number
 * of hits or any other information derived from the set hits until the
 * search is finished
 * (<a href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#isRunning()">isRunning</a>
 * returns <tt>false</tt>)
 * </p>
 * <a name="get_information"><h3>Getting information about the results</h3></a>
 * The following table summarize some of the methods available to get the
 * various types of information about the finished search. Before using these
 * methods, you should make sure, that search is not running (
 * {@link #isRunning() isRunning()} returns <tt>false</tt>)
 * </p><table border="1">
 * <tr><td><p align="center">
 * What information is needed
 * </p></td>
 * <td><p align="center">
 * Method to use
 * </p></td>
 * <td><p align="center">
 * Availability
 * </p><p align="center">
 * (And the corresponding options)
 * </p></td></tr>
 * <tr><td>The identifier of the hits</td>
 * <td><p align="center">
 * {@link #getResult(int) <tt>getResult(int index)</tt>}
 * </p><p align="center">
 * {@link #getResults() <tt>getResults()</tt>}
 * </p></td>
 * <td>In run modes: {@link #RUN_MODE_SYNCH_COMPLETE RUN_MODE_SYNCH_COMPLETE}
 * , {@link #RUN_MODE_ASYNCH_COMPLETE RUN_MODE_ASYNCH_COMPLETE}</td></tr>
 * <tr><td>Statistical informations about the search</td>
 * <td><p align="center">
 * {@link #getResultCount() <tt>getResultCount()</tt>}
 * </p><p align="center">
 * {@link #getEnumerationCount() <tt>getEnumerationCount()</tt>}
 * </p><p align="center">
 * {@link #getScreenedCount() <tt>getScreenedCount()</tt>}
 * </p><p align="center">
 * {@link #getScreeningTime() <tt>getScreeningTime()</tt>}
 * </p><p align="center">
 * {@link #getFirstHitTime() <tt>getFirstHitTime()</tt>}
 * </p><p align="center">
 * {@link #getSearchTime() <tt>getSearchTime()</tt>}
 * </p><p align="center">
 * {@link #getScreenedResults() <tt>getScreenedResults()</tt>}
 * </p><p align="center">
 * {@link #getCacheLoadTime() <tt>getCacheLoadTime()</tt>}
 * </p><p align="center">
 * {@link #getCacheSizeEstimate() <tt>getCacheSizeEstimate()</tt>}
 * </p><p align="center">
 * {@link #getCacheSize() <tt>getCacheSize()</tt>}
 * </p></td>
 * <td>In run modes: {@link #RUN_MODE_SYNCH_COMPLETE RUN_MODE_SYNCH_COMPLETE}
 * , {@link #RUN_MODE_ASYNCH_COMPLETE RUN_MODE_ASYNCH_COMPLETE}</td></tr>
 * <tr><td>Hits as molecules</td>
 * <td><p align="center">
 * {@link #getHitsAsMolecules(int[], HitColoringAndAlignmentOptions, List, List) <tt>getHitsAsMolecules()</tt>}
 * </p></td>
 * <td>In run modes: {@link #RUN_MODE_SYNCH_COMPLETE RUN_MODE_SYNCH_COMPLETE}
 * , {@link #RUN_MODE_ASYNCH_COMPLETE RUN_MODE_ASYNCH_COMPLETE}</td></tr>
 * </table>
 */
public class JChemSearch extends ErrorHandler
        implements Serializable, SearchConstants, TableTypeConstants,
        Licensable {

    private static final long serialVersionUID = -9120905947391432247L;

    /**
     * No separate result table is created. The
     * resulting hitlist can only be retrieved with the {@link #getResult(int)} method.
     */
    public final static int NO_RESULT_TABLE = 0;

    /**
     * A result table with the specified name is searched for.
     * If it exists it's dropped and recreated.
     * The search results are inserted into the result table.
     */
    public final static int CREATE_OR_REPLACE_RESULT_TABLE = 1;

    /**
     * A result table with the specified name is searched for.
     * If it does not exists it's created.
     * The search results are appended to the content of the result table.
     */
    public final static int APPEND_TO_RESULT_TABLE = 2;

    /**
     * The resulting hit list has no order.
     */
    public final static int NO_ORDERING = 0;

    /**
     * The hits are returned ordered by their identifiers.
     */
    public final static int ORDERING_BY_ID = 1;

    /**
     * If the search type is similarity search, hits are ordered
     * according to their similarity to the query molecule.
     * For the other two search modes the hits are ordered by their
     * identifiers.
     */
    public final static int ORDERING_BY_ID_OR_SIMILARITY = 2;

    /**
     * The only difference from <tt>NO_ORDERING</tt> is that hits are returned
     * ordered by an array given to the search with the
     * {@link #setFilterIDList} method with the same order.
     * A hit is returned only if it is contained in the given array.
     */
    public final static int ORDERING_BY_FILTER_ID_LIST = 3;

    /**
     * The search runs in synchron mode. It means that <tt>run</tt> method
     * returns when all hits are found and no progress information is available.
     * Hits can be retrieved by using <tt>getResult</tt> methods.
     */
    public final static int RUN_MODE_SYNCH_COMPLETE = 0;

    /**
     * When used, the search runs in a separate thread. This allows to ask
     * intermediate progress message using the {@link #getProgressMessage()} method
     * but do not provides the possibility to retrieve hits asynch as they are
     * produced. Hits can be obtained after the search is completed
     * by using <tt>getResult</tt> methods.
     */
    public final static int RUN_MODE_ASYNCH_COMPLETE = 1;

    /**
     * In this mode the search stores the hits were found
     * and provides a possibility to asynch return of hits by calling
     * {@link #getNextHit()} method. Also, the search runs in a separate
     * thread and also gives the possibility to ask messages
     * containing progress information by calling
     * {@link #getProgressMessage()} method during the search.
     * This mode is available only for {@link #NO_ORDERING no ordering}
     * of the hits and is not available for similarity search and
     * screening-only structure search.<br>
     * Please note that in this mode it is not possible to obtain the
     * total number of hits or any other information derived from the
     * set hits until the search is finished
     * ({@link #isRunning() isRunning()} returns <tt>false</tt>)
     */
    public final static int RUN_MODE_ASYNCH_PROGRESSIVE = 2;

    public static class DissimilarityMetrics {

        /**
         * Descriptor name.
         */
        public String name = null;

        /**
         * Names of the dissimilarity metrics for the descriptor.
         */
        public String[] metricNames = null;

        /**
         * Number of parameters of the metrics.
         */
        public int[] numOfParam = null;

        /**
         * Names of the parameters.
         */
        public String[] paramNames = null;

        /**
         * Ranges of the parameters. These are strings that are correctly
         * parsed to the values that the function checks against.
         */
        public String[] paramRanges = null;

        /**
         * Default parameters of the parameter in string format.
         */
        public String[] paramDefault = null;

        /**
         * The default dissimilarity thresholds of the metrics.
         */
        public float[] defaultDissimilarityMetricThresholds;

        /**
         * Help of the parameters.
         */
        public String[] paramHelp = null;

        public int defaultMetricIndex = 0;
    }

    /**
     * printSearchInfo writes to this logger at FINE, under the class name plus ".stats".
     */
    private static final Logger infoLogger =
            Logger.getLogger(JChemSearch.class.getName() + ".stats");

    private static final Log log = LogFactory.getLog(JChemSearch.class);
    /**
     * Shared with molSetSearch through setInfoToErrBuf. printSearchInfo empties it after output.
     */
    private StringBuilder infoToErrBuf = new StringBuilder();
    //Incidents Set
    private JCSIncidents incidents;
    //Cartridge mode variables
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;

    static int peakSearchNum = 0;

    private ConnectionHandler connectionHandler;
    private int rdbms;
    private String structureTable;
    private String resultTable = "";
    private int resultTableMode = NO_RESULT_TABLE;

    /**
     * Holds the target collection and counts its users. Synchronized methods keep build, count and
     * release consistent between the search thread and hit retrieval.
     */
    private class TargetCollectionRef {
        private SqlTargetCollection<?> targetCollection = null;
        private volatile int inUse;
        private boolean targetCollectionChanged;

        /**
         * Creates the target collection if needed, attaches the cache to it
         * and returns the screener of the cache.
         * @throws DatabaseSearchException
         * @throws PersistenceException
         */
        public synchronized <T> Screener acquire()
            throws PersistenceException, SQLException, DatabaseSearchException {
            try {
                if(getTargetCollection() == null) {
                    if(inUse != 0) {
                        throw new IllegalStateException(
                                "Attempt to use a different target collection configuration" +
                                " while target collection is in use: " + inUse
                            );
                    }
                    // rdbms is refreshed only here, when a new collection is built.
                    rdbms = DatabaseOptions.getDBMSType(getConnectionHandler());
                    final StructureCollectionMetaData scmd = PersistenceObjectFactory.createStructureCollectionMetaData(
                            connectionHandler, cartridgeMode, structureTable
                        );
                    // If the version check throws, nothing below runs and the collection stays
                    // unset, so the next acquire tries again.
                    scmd.checkVersion();
                    final TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(scmd);
    
                    if(targetCollection != null) {
                        targetCollection.close();
                    }
                    targetCollection = new SqlTargetCollection<T>(
                            connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn
                        );
                    getTargetCollection().setStructureLoadErrorHandler(
                        createStructureLoadErrorHandler()
                    );
                    // hasChanged() is true only after the acquire that built the collection.
                    // search() wraps the collection in a filter only then, and later acquires
                    // reuse that wrapper.
                    targetCollectionChanged = true;
                } else {
                    targetCollectionChanged = false;
                }
                final TargetCollectionMetaData metaData = getTargetCollection().getMetaData();
                final CachePool cachePool = CachePool.getInstance();
                final JChemCache<T> cache = ComposingCacheFactory.createCache(
                        cachePool, connectionHandler, metaData,
                        new ComposingCacheFactory.DefaultJChemCacheFactory(
                                cachePool, connectionHandler, metaData,
                                MarkushTableInfo.getMarkushDescriptorNames(),
                                JChemSearch.this.jchemObserver, null
                            ),
                        new ComposingCacheFactory.DefaultScreenerCacheFactory(
                                connectionHandler, metaData, JChemSearch.this.jchemObserver
                            )
                    );
                // The cache is attached on every acquire, not only when the collection is new,
                // because release() releases it when the count drops to zero.
                getTargetCollection().setJChemCache(
                        cache, JChemSearch.this.searchOptions.isCacheRegistrationNeeded()
                    );
                final Screener screener = cache.getScreenerCache();
                // The use count rises only after every step above has succeeded, so a failed
                // acquire needs no release. Each successful acquire is paired with one release in
                // a finally block by its callers.
                ++ inUse;
                return screener;
            } catch (PersistenceException pe) {
                return PersistenceException.handleLegacyException(pe);
            } catch (SQLException sqlException) {
                throw sqlException;
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public boolean isValidFor(
                final ConnectionHandler ch, final String tableName, final boolean cartridgeMode
            ) throws PersistenceException {
            // This is false while no collection has been built, so the first setStructureTable
            // call always stores the name.
            return getTargetCollection() != null &&
                    getTargetCollection().getMetaData().isCollectionValidFor(ch, cartridgeMode, tableName);
        }

        public synchronized boolean hasChanged() {
            return targetCollectionChanged;
        }

        public synchronized void release() {
            // Only the last user releases the cache. The collection itself stays for the next
            // acquire.
            if(-- inUse == 0) {
                targetCollection.releaseCache();
            }
        }

        public synchronized SqlTargetCollection<?> getTargetCollection() {
            return targetCollection;
        }
    }

    private TargetCollectionRef targetCollectionRef = new TargetCollectionRef();

    private IntVector filterVector;
    /**
     * Sorted copy of filterVector, used for binary search.
     */
    private IntVector sortedFilterVector = new IntVector();
    private boolean orderByFilterQuery;

    /**
     * The caller's array, kept in its order for ORDERING_BY_FILTER_ID_LIST.
     */
    private int[] filterIDList = null;
    private IntVector sortedFilterIDList = new IntVector();
    private IntVector sortedFilterIDNotList = new IntVector();

    private int order = ORDERING_BY_ID_OR_SIMILARITY;
    private MolSetSearch molSetSearch;
    /**
     * Written by the worker thread and read by isRunning() without a lock.
     */
    private volatile boolean running = false;
    static final int GENERAL_PACKAGE_SIZE = 25;
    static final int MARKUSH_PACKAGE_SIZE = 1;
    /**
     * Built for the default synchronous mode; search() rebuilds it for the actual mode.
     */
    private Timer timer = createTimer( 0 );
    private AsynchronExecutionThread asynchronExecutionThread;

    //ASYNCH RUN MODE RELATED VARS
    private class AsynchronExecutionThread extends Thread {
        @Override
        public void run() {
            // The worker holds this object's monitor for the whole search. Because run() is
            // synchronized too, the worker cannot enter until run() has returned. Other
            // synchronized calls block until the search ends, except waitUntilSearchComplete,
            // whose wait() releases the lock.
            synchronized (JChemSearch.this) {
                try {
                    JChemSearch.this.search();
                }
                catch (Throwable throwable) {
                    // Only the first failure is kept. getResult, getResults and getResultCount
                    // then throw IllegalStateException wrapping it.
                    setException(throwable);
                    // In progressive mode the handler is given the error and stopped, so the
                    // hit-reading side also learns that the search failed.
                    if (progressiveResultHandler != null){
                        progressiveResultHandler.setError(throwable);
                        progressiveResultHandler.stop();
                    }
                }
                finally {
                    // running is cleared before notifyAll() while the lock is still held, so a thread
                    // woken in waitUntilSearchComplete sees false and leaves its loop.
                    running = false;
                    JChemSearch.this.notifyAll();
                }
            }
        }
    }

    /**
     * 1, the lowest thread priority.
     */
    private int threadPriority = Thread.MIN_PRIORITY;

    private final JChemSearchOptions searchOptions =
            new JChemSearchOptions(2);
    private boolean filterInitialized;
    private long filterQueryTime;

    private int runMode = RUN_MODE_SYNCH_COMPLETE;
    private JChemObserver jchemObserver;
    private boolean infoToStdError;
    private String filterQuery;
    private List<SContext> resultContexts;

    private ProgressiveResultHandler progressiveResultHandler;

    static String marvinVersionToString() {
        return ("\n================Marvin Version Information=====================" +
                "\nMarvin Main Version: " + VersionInfo.MARVIN_MAJOR_VERSION +
                "\nMarvin Version: " + VersionInfo.MARVIN_VERSION +
                "\nMarvin Revision Number: " + VersionInfo.MARVIN_REVISION_NUMBER +
                "\nMarvin build date/time: " + VersionInfo.buildDate() +
                " " + VersionInfo.buildDateTime());
    }
    
    /**
     * The first failure wins. Later ones are dropped until run() resets the field.
     */
    private void setException(Throwable throwable){
        if(exception == null){
            this.exception = throwable;
        }
    }
    
    //the exception can also come from the molSetSearch
    @Override
    public void checkException() throws Exception{
        // A failure may be held in molSetSearch. It is copied here only when none has been
        // recorded yet, and then the base check runs.
        setException(molSetSearch.getException());
        super.checkException();
    }

    static String jchemVersionToString() {
        return ("\n================JChem Version information======================" +
                "\nJChem Main Version: " + beldetia.jchem.version.VersionInfo.JCHEM_MAIN_VERSION +
                "\nJChem Version: " + beldetia.jchem.version.VersionInfo.JCHEM_VERSION +
                "\nJChem Revision Number: " + beldetia.jchem.version.VersionInfo.JCHEM_REVISION_NUMBER +
                "\nJChem Table Version: " + beldetia.jchem.version.VersionInfo.JCHEM_TABLE_VERSION);
    }

    public static JCSObserver createJCSObserver() {
        return new JCSObserver();
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Sets the ConnectionHandler instance which can be used to connect to the
     * database server.
     * @param connectionHandler the database connection
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
        // An existing collection keeps its metadata and cache and only switches to the new
        // handler; it is not rebuilt.
        if(getTargetCollection() != null) {
            getTargetCollection().setConnectionHandler(connectionHandler);
        }
    }

    private void initSearchOptions() {
        // Filter IDs are cached by the query text, and only a changed text clears them. Rerunning
        // the same text reuses the IDs fetched earlier, even if the rows it selects have changed
        // since.
        if (!Misc.isEqual(filterQuery, searchOptions.getFilterQuery())) {
            filterInitialized = false;
            filterQuery = searchOptions.getFilterQuery();
            filterVector = null;
            sortedFilterVector.clear();
            orderByFilterQuery = false;
        }
    }
    
    /**
     * Progressive mode rejects search type 3 (similarity) and type 1 (screening-only), any
     * ordering other than NO_ORDERING, and returning non-hits.
     */
    private void checkRunMode() {
        int searchType = searchOptions.getSearchType();
        if (getRunMode() == RUN_MODE_ASYNCH_PROGRESSIVE) {
            if(searchType == 3) {
                throw new IllegalArgumentException(
                        "Progressive return of hits is not supported with "
                        + "similarity search.");
            }else if(searchType == 1){
                throw new IllegalArgumentException(
                        "Progressive return of hits is not supported with "
                                + "screening-only structure search.");                
            } else if (order != NO_ORDERING) {
                throw new IllegalArgumentException(
                        "Progressive return of hits is supported only "
                        + "with the NO_ORDERING ordering type. Current orderType="
                        + order);
            } else if (searchOptions.isReturnsNonHits()) {
                throw new IllegalArgumentException(
                        "Progressive return of hits does not currently support returning non-hits");
            }
        }
    }

    private void initFilter() throws SQLException {
        if (filterInitialized) {
            return;
        }
        String filterQuery = searchOptions.getFilterQuery();
        // A null or empty filter query runs no SQL and only marks the filter as initialized.
        if ((filterQuery != null) && (filterQuery.length() != 0)) {
            if (getRunMode() == RUN_MODE_ASYNCH_PROGRESSIVE) {
                // Progressive mode accepts only NO_ORDERING, so an ORDER BY in the filter query is
                // never used to order hits there.
                orderByFilterQuery = false;
            } else {
                orderByFilterQuery = DBUtil.isSqlContainsOrderBy(filterQuery);
            }
            // filterVector keeps the order in which the query returned rows, for order().
            // sortedFilterVector is a sorted copy for the binary-search membership tests in
            // checkAgainstFilters.
            fillFilter();

            sortedFilterVector.clear();
            if (filterVector != null) {
                sortedFilterVector.addAll(filterVector);
                sortedFilterVector.sort();
            }

            filterInitialized = true;
            return;
        }
        filterInitialized = true;
        return;
    }

    private void fillFilter() throws SQLException {
        long filterStart = System.currentTimeMillis();
        filterVector = new IntVector();
        Statement stmt = getConnection().createStatement();
        try {
            // Rows are fetched 2000 at a time. Only the first column is read, and it must hold an
            // integer ID.
            DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
            ResultSet rs = stmt.executeQuery(searchOptions.getFilterQuery());
            try {
                while (rs.next()) {
                    filterVector.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        filterQueryTime = System.currentTimeMillis() - filterStart;
        if (filterQueryTime == 0) {
            filterQueryTime += 1; // so it shows up in logs when displayed
        }
    }

    private boolean isFilterQuerySet() {
        String filterQuery = getSearchOptions().getFilterQuery();
        return filterQuery != null && filterQuery.length() > 0 ;
    }

    public Connection getConnection() {
        return connectionHandler.getConnection();
    }

    public static DissimilarityMetrics getDissimilarityMetrics(
            ConnectionHandler ch, String tableName) throws SQLException {
        try {
            return MolSetSearchImpl.getDissimilarityMetrics(
                    new SqlStructureCollectionImpl(ch, tableName)
                    .getStructureCollectionMetaData()
                    .getCollectionType()
            );
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    public String getCacheError() {
        return getTargetCollection().getCacheError();
    }

    public static Hashtable<String, Long> getCachedTables() {
        return CachePool.getInstance().getCachedTables(true);
    }

    public static void clearCache() {
        CachePool.getInstance().clear();
    }

    /**
     * Writes the message to the standard error.
     *
     * @param sb the message string buffer
     */
    private static synchronized void writeToStdErr(final StringBuilder sb) {
        System.err.println(sb);
    }

    // CONSTRUCTORS
    /**
     * Creates a JChemSearch object that reports incidents to the log.
     */
    public JChemSearch() {
        this(new LogObserver(log, JCSIncidents.class), null);
    }

    public JChemSearch(String indexedTable, String indexedColumn) {
        this(indexedTable, indexedColumn, new LogObserver(log, JCSIncidents.class));
    }

    public JChemSearch(IncidentsObserver<JCSIncidents> observer) {
        this(observer, null);
    }

    public JChemSearch(String indexedTable, String indexedColumn, IncidentsObserver<JCSIncidents> observer) {
        this.molSetSearch = new MolSetSearchImpl(observer, infoLogger);
        // Cartridge mode, together with the indexed table and column, is used when the target
        // collection is built.
        cartridgeMode = true;
        cartridgeIndexedTable = indexedTable;
        cartridgeIndexedColumn = indexedColumn;
        if (observer != null) {
            this.incidents = observer.getIncidentsSet();
        }
        // The field is still null at this point, so create() receives null, the same value the
        // other public constructors pass.
        jchemObserver = JChemObserverImpl.create(jchemObserver);
    }

    JChemSearch(final JChemObserver jchemObserver) {
        this(new LogObserver(log, JCSIncidents.class), jchemObserver);
    }

    JChemSearch(final IncidentsObserver<JCSIncidents> observer, final JChemObserver jchemObserver) {
        this.molSetSearch = new MolSetSearchImpl(observer, infoLogger);
        // The observer must not be null, because it is dereferenced here.
        this.incidents = observer.getIncidentsSet();
        this.jchemObserver = JChemObserverImpl.create(jchemObserver);
    }

    /**
     * Returns the query molecule in SMILES string, either the previously set
     * SMILES, or structure of the query set by setQueryStructure(Molecule).
     */
    public String getQueryStructure() {
        return molSetSearch.getQueryStructure();
    }

    /**
     * Sets the query molecule with the given structure string.
     * @param queryStructure the query structure
     */
    public void setQueryStructure(String queryStructure) {
        molSetSearch.setQueryStructure(queryStructure);
    }

    /**
     * Sets the query molecule with the current <tt>queryMol</tt> new molecule.
     * @param queryMol the query molecule
     */
    public void setQueryStructure(Molecule queryMol) {
        molSetSearch.setQueryStructure(queryMol);
    }

    /**
     * Sets the fingerprint to be used as query.
     * @param queryFp fingerprint used as query
     */
    public void setQueryFingerprint(int[] queryFp) {
        molSetSearch.setQueryFingerprint(queryFp);
    }

    /**
     * Returns the database table that contains the molecules to be searched.
     * @return the structure table
     */
    public String getStructureTable() {
        return structureTable;
    }

    /**
     * Sets the table to be searched.
     * @param structureTable the structure table name
     */
    public void setStructureTable(String structureTable) {
        try {
            // When the current collection already fits this handler, table and cartridge mode,
            // nothing changes and its cache can be reused. Otherwise a fresh ref makes the next
            // acquire build a new collection.
            if(!targetCollectionRef.isValidFor(
                    getConnectionHandler(), structureTable, cartridgeMode)) {
                targetCollectionRef = new TargetCollectionRef();
                this.structureTable = structureTable;
            }
        } catch (PersistenceException e) {
            log.error("Failed to initialize structure table", e);
            throw new IllegalArgumentException(
                    "Failed to initialize structure table.", e);
        }
    }

    /**
     * Sets filter array entities of the table to be searched.
     * @param ids filter array entities, e.g. {0,5,6,10}
     */
    public void setFilterIDList(int[] ids) {
        filterIDList = ids;
        sortedFilterIDList.clear();
        if (filterIDList != null) {
            // The sorted copy serves membership checks. filterIDList keeps the caller's array in
            // the caller's order, which ORDERING_BY_FILTER_ID_LIST uses when the search ends.
            // Passing null clears both.
            sortedFilterIDList.addElements(filterIDList);
            sortedFilterIDList.sort();
        }
    }

    /**
     * Sets filter-NOT array entities of the table to be searched.
     * @param ids filter_NOT array entities
     */
    public void setFilterIDNotList(int[] ids) {
        // Passing null or an empty array removes the NOT filter.
        sortedFilterIDNotList.clear();
        if (ids != null) {
            sortedFilterIDNotList.addElements(ids);
            sortedFilterIDNotList.sort();
        }
    }

    /**
     * Gets infoToStdError true/false
     */
    public boolean isInfoToStdError() {
        return this.infoToStdError;
    }

    /**
     * If infoToStdError is true, then search information
     * will be printed into the Standard Error output stream.
     */
    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
        molSetSearch.setInfoToStdError(infoToStdError);
        molSetSearch.setInfoToErrBuf(infoToErrBuf);
    }

    /**
     * Gets the actual run mode.
     * @return the actual run mode
     */
    public int getRunMode() {
        return this.runMode;
    }

    /**
     * Sets the run mode for the search. See <a
     * href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#run_modes">Changing the run
     * mode</a> for further details.
     * @param runMode the selected run mode
     */
    public void setRunMode(int runMode) {
        if(this.runMode != runMode){
            this.runMode = runMode;
        }
    }

    /**
     * Sets the {@link beldetia.jchem.db.JChemSearch}'s internal {@link beldetia.sss.search.JChemSearchOptions}
     * instance.
     * @param srcSearchOptions {@link beldetia.sss.search.JChemSearchOptions} object
     */
    public void setSearchOptions(final JChemSearchOptions srcSearchOptions) {
        // The internal instance is final and never replaced. The given options are copied into it
        // with clonecopy, so getSearchOptions() keeps returning the same object.
        srcSearchOptions.clonecopy(this.searchOptions);
    }

    /**
     * Gets the {@link beldetia.jchem.db.JChemSearch}'s internal {@link beldetia.sss.search.JChemSearchOptions}
     * object.
     * @return {@link beldetia.sss.search.JChemSearchOptions} object
     */
    public JChemSearchOptions getSearchOptions() {
        return this.searchOptions;
    }

    public int getOrder() {
        return this.order;
    }

    /**
     * Sets the wanted ordering of search results.
     * @param order the selected <tt>JChemSearch.ORDERING_*</tt> option
     */
    public void setOrder(final int order) {
        this.order = order;
    }

    /**
     * Set the table where the search results will be stored.
     * @param resultTable the result table name
     */
    public void setResultTable(final String resultTable) {
        this.resultTable = resultTable;
    }

    /**
     * Get the result table creation mode. 
     * @return the result table creation mode
     */
    public int getResultTableMode() {
        return this.resultTableMode;
    }

    /**
     * Set the result table creation mode.
     * @param resultTableMode the selected <tt>JChemSearch.*RESULT_TABLE</tt> mode
     */
    public void setResultTableMode(final int resultTableMode) {
        this.resultTableMode = resultTableMode;
    }

    /**
     * Get the result table name to be used as the basis of the result table
     * creation.
     * @return the result table name
     */
    public String getResultTable() {
        return this.resultTable;
    }

    public void setMaxCacheSize(final int maxCacheSizeMB) {
        // This needs a target collection, which exists only after the first search or hit
        // retrieval.
        getTargetCollection().setMaxCacheSize(maxCacheSizeMB);
    }

    public void setMinNonCachedMemory(final int minNonCachedMemoryMB) {
        if(log.isDebugEnabled()) {
            log.debug("minNonCachedMemory set to " + minNonCachedMemoryMB);
        }
        getTargetCollection().setMinNonCachedMemory(minNonCachedMemoryMB);
    }

    public void setCacheExpirationTime(final double hours) {
        getTargetCollection().setCacheExpirationTime(hours);
    }

    public void setNumberOfProcessingThreads(final int threads) {
        // isRunning() is true during a search in every run mode.
        if (isRunning()) {
            throw new IllegalStateException("Thread count cannot be set while search is running.");
        }
        molSetSearch.setNumberOfProcessingThreads(threads);
    }

    /**
     * Gets the number of threads used for simultaneous processing.
     */
    public int getNumberOfProcessingThreads() {
        return molSetSearch.getNumberOfProcessingThreads();
    }

    /**
     * Sets the thread priority of the asynchron execution thread used by
     * JChem. Default value is 1 (low priority thread).
     * @param priority the priority given for the executor thread.
     * @see Thread#setPriority
     */
    public void setThreadPriority(final int priority) {
        // Thread priorities run from 1 to 10. The value takes effect only when the next
        // asynchronous search starts its thread.
        if ((priority < Thread.MIN_PRIORITY) || (priority > Thread.MAX_PRIORITY)) {
            throw new IllegalArgumentException("Priority out of range : " + priority);
        }
        this.threadPriority = priority;
    }

    /**
     * A stored failure gives IllegalStateException. Having no results gives
     * ArrayIndexOutOfBoundsException. An index outside the hits gives the list's
     * IndexOutOfBoundsException.
     */
    public int getResult(int index) {
        if (exception != null)
            throw new IllegalStateException(exception);
        
        if (resultContexts == null) {
            throw new ArrayIndexOutOfBoundsException(
                    "Result #" + index + " is not available.");
        }
        return resultContexts.get(index).getCDID();
    }

    /**
     * Returns all hits as int array.
     */
    public int[] getResults() {
        if (exception != null)
            throw new IllegalStateException(exception);
        
        // Before any search, or after cleanResults(), an empty array is returned.
        if (resultContexts == null) {
            return new int[0];
        }
        int[] ret = new int[resultContexts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = resultContexts.get(i).getCDID();
        }
        return ret;
    }

    /**
     * Removes the result hits, but does not destroy the search
     * object.
     */
    public void cleanResults() {
        // Afterwards getResults() returns an empty array and getResult() throws.
        resultContexts = null;
        molSetSearch.cleanResults();
    }

    public float getDissimilarity(int index) {
        if (exception != null)
            throw new IllegalStateException(exception);
        
        return resultContexts.get(index).getDissimiliraty();
    }

    public float[] getDissimilarity() {
        float[] ret = new float[resultContexts.size()];
        for(int i = 0; i < ret.length; i ++) {
            ret[i] = resultContexts.get(i).getDissimiliraty();
        }
        return ret;
    }

    /**
     * Returns a message describing the actual execution state.
     * The execution state can be obtained for any of the <tt>RUN_MODE_*
     * </tt> run modes but for <tt>RUN_MODE_SYNCH_COMPLETE</tt>
     * mode the actual state is available only in a non-running state.
     * @return a message describing the actual execution state.
     */
    public String getProgressMessage() {
        return molSetSearch.getProgressMessage();
    }

    /**
     * Provides the 'database ID' of the molecule just currently being processed.
     */
    public int getCurrentId() {
        return molSetSearch.getCurrentId();
    }

    public boolean isMaxResultCountReached() {
        return molSetSearch.isMaxResultCountReached();
    }

    public boolean isMaxTimeReached() {
        return molSetSearch.isMaxTimeReached();
    }

    /**
     * Returns the count of the main result hits.
     */
    public int getResultCount() {
        if (exception != null)
            throw new IllegalStateException(exception);
        
        return resultContexts == null ? 0 : resultContexts.size();
    }

    /**
     * Sets the time available for the searches in seconds. The default
     * timeout value is zero.
     */
    public void setTimeout(final int seconds) {
        timer = createTimer(seconds);
    }

    private Timer createTimer(final int seconds) {
        // Synchronous mode gets a NeverExpiringTimer and the asynchronous modes get a
        // DefaultTimer. The choice follows runMode at the time of the call.
        return runMode == RUN_MODE_SYNCH_COMPLETE ?
                new NeverExpiringTimer(seconds) :
                new DefaultTimer(seconds);
    }

    public int getTimeout() {
        return timer.getTimeout();
    }

    /**
     * Checks if a JChemSearch process is already running or not
     * @return true if the search is running
     */
    public boolean isRunning() {
        timer.touch();
        return running;
    }

    /**
     * true starts run(), and false asks molSetSearch to stop.
     */
    public void setRunning(boolean run) throws SQLException, MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException {
        if (run) {
            run();
        }
        else {
            stop();
        }
    }

    /**
     * Run mode run method. Depending on the  <a
     * href="{@docRoot}/beldetia/jchem/db/JChemSearch.html#run_modes">Changing the run
     * mode</a> this method can execute synchron or asynchron.
     *
     * @throws MolFormatException
     * @throws IOException
     * @throws DatabaseSearchException
     * @throws PropertyNotSetException
     */
    public synchronized void run() throws MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException, SQLException {
        setProgressMessage("Initializing search");
        if (isRunning()) {
            if (log.isWarnEnabled()) {
                log.warn("Is already running");
            }
            return;
        }

        // Clears the previous run's failure so the result getters stop throwing for it.
        exception = null;

        if (runMode == RUN_MODE_SYNCH_COMPLETE) {
            // running is set before search() and cleared in finally, so isRunning() called from
            // another thread reports true during a synchronous search.
            running = true;
            try {
                search();
            } catch (PersistenceException e) {
                PersistenceException.handleLegacyException(e);
            } catch (LicenseException le) {
                throw new DatabaseSearchException(le);
            } finally {
                running = false;
            }
        } else {
            if(runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
                // The handler is started before the worker thread exists, so it is ready before
                // the first hit can be produced.
                progressiveResultHandler = molSetSearch.getProgressiveResultHandler();
                progressiveResultHandler.start();
            }
            asynchronExecutionThread = new
                    AsynchronExecutionThread();
            asynchronExecutionThread.setPriority(threadPriority);
            // This is set before start(), so isRunning() is already true when run() returns. A
            // second run() call then only logs a warning and returns.
            running = true;
            asynchronExecutionThread.start();
        }
    }

    private void search() throws MolFormatException, IOException,
            DatabaseSearchException, PropertyNotSetException, SQLException, PersistenceException {
        // Connection and table are checked before init(), because init() may run the filter query
        // on that connection.
        checkPreconditions();
        // The timer's type depends on the run mode at the moment it is built, so it is rebuilt
        // here with the current mode and the same timeout. Without this, a setTimeout call made
        // before setRunMode would leave a NeverExpiringTimer in an asynchronous search.
        timer = createTimer(timer.getTimeout());
        timer.touch();

        init();

        Screener screener = targetCollectionRef.acquire();
        try {
            updateCache();

            molSetSearch.setSearchOptions(searchOptions);
            // Only a newly built collection is wrapped. Otherwise molSetSearch keeps the filtered
            // wrapper from an earlier search.
            if(targetCollectionRef.hasChanged()) {
                molSetSearch.setTargetCollection(createFilteredTargetCollection());
            }
            molSetSearch.setScreener(screener);
            molSetSearch.setTimer(timer);
            molSetSearch.setInfoToErrBuf(infoToErrBuf);
            molSetSearch.run();

            resultContexts = molSetSearch.getResultContexts();

            order();

            int maxResultCount = searchOptions.getMaxResultCount();
            // Trimming comes after ordering, so the first maxResultCount hits in the chosen order
            // are kept. Zero or a negative value means no limit. Example: 25 hits with a limit of
            // 10 clears positions 10 to 24, leaving 10.
            if (maxResultCount > 0
                    && resultContexts.size() > searchOptions.getMaxResultCount()) {
                resultContexts.subList(
                    maxResultCount, resultContexts.size()).clear();
            }

            printSearchInfo();
        } finally {
            targetCollectionRef.release();
            // The screener is cleared together with the release, so molSetSearch holds no screener
            // of a cache that may just have been released.
            molSetSearch.setScreener(null);
        }

        // The result table is written only after a successful search and after the collection has
        // been released. On failure, search() throws before reaching this point.
        if (resultTableMode != NO_RESULT_TABLE) {
            generateResultTable(resultContexts);
        }
    }

    private void checkPreconditions() throws IllegalArgumentException,
            SQLException {
        if(connectionHandler == null) {
            throw new IllegalArgumentException(
                    "ConnectionHandler is not set.");
        }
        if(connectionHandler.isConnected() == false) {
            throw new IllegalArgumentException(
                    "ConnectionHandler is not connected.");
        }
        if(structureTable == null) {
            throw new IllegalArgumentException(
                    "Target structure table is not set.");
        }
        if(!TableInfo.isTableExists(connectionHandler, structureTable)) {
            throw new IllegalArgumentException(
                    "Table " + structureTable + " does not exist.");
        }

    }

    /**
     * Creates a filtered version of the currently set target collection
     * by applying the search options.
     */
     private TargetCollection createFilteredTargetCollection() {
        // Both callbacks read this object's filter fields at call time. The wrapper, built once
        // per target collection, therefore follows filters changed between searches.
        return new FilteredTargetCollection(
            new FilteredTargetCollection.AcceptRejectFilter() {
                public boolean accept(int id) {
                    return JChemSearch.this.checkAgainstFilters(id);
                }
                public boolean rejectsAny() {
                    return isFilterQuerySet()
                            || sortedFilterIDList.size() > 0
                            || sortedFilterIDNotList.size() > 0;
                }
            },
            getTargetCollection());
    }

    private void stop() {
        molSetSearch.stop();
    }

    /**
     * Returns <tt>true</tt> if there are more hits available for progressive
     * retrieval or when the search is finished but there are hits not yet returned.
     * Throws a <tt>InterruptedException</tt> if the thread is interrupted.
     * This method can be called only with run mode <tt>RUN_MODE_ASYNCH_PROGRESSIVE</tt>
     * and throws a <tt>IllegalStateException</tt> otherwise.
     */
    public boolean hasMoreHits() throws InterruptedException {
        // progressiveResultHandler is assigned only by run() in RUN_MODE_ASYNCH_PROGRESSIVE, so
        // hasMoreHits, getNextHit and getAvailableNewHits need such a run first.
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException(
                    "Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + RUN_MODE_ASYNCH_PROGRESSIVE
                    + ") required. Running with "
                    + getRunMode());
        }
        return progressiveResultHandler.hasMoreHits();
    }

    /**
     * Provides the id of the next available hit. A small exception is when
     * the search is just finishing, and a very slow hit computing thread has
     * not returned with a hit it is computing, while the other threads have
     * finished with their hits. This case an interrupt happens before
     * the hit is returned.
     *
     * @return the next available hit id
     *
     * @throws InterruptedException If the thread is interrupted.
     */
    public int getNextHit() throws InterruptedException {
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException(
                    "Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + RUN_MODE_ASYNCH_PROGRESSIVE
                    + ") required. Running with "
                    + getRunMode());
        }
        return progressiveResultHandler.getNextHit();
    }

    /**
     * Provides a set of available hits. A small exception is when
     * the search is just finishing, and a very slow hit computing thread has
     * not returned with a hit it is computing, while the other threads have
     * finished with their hits. This case an interrupt happens before
     * the hit is returned.
     * @return the available hits array (indices)
     * @throws InterruptedException If the thread is interrupted.
     */
    public int[] getAvailableNewHits(final int arraySize) 
            throws InterruptedException, DatabaseSearchException {
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException(
                    "Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + RUN_MODE_ASYNCH_PROGRESSIVE
                    + ") required. Running with "
                    + getRunMode());
        }
        return progressiveResultHandler.getAvailableNewHits(arraySize);
    }

    /**
     * Blocks the actual thread until 'search()' returns.
     */
    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        // The loop makes a wake-up that arrives while running is still true go back to waiting.
        while (running) {
            wait();
        }
    }

    private void updateCache() throws DatabaseSearchException, SQLException, PersistenceException {
        setProgressMessage("Loading cache if needed");
        // The timeout is checked after the cache step in both branches, so a long cache load
        // counts against the search time.
        if (getTargetCollection().updateBeforeSearchIfNeeded(
                MolSetSearchImpl.getNeededData(searchOptions))) {
            timer.checkTimeout();
            setProgressMessage("Cache loaded");
        } else {
            timer.checkTimeout();
            setProgressMessage("Cache load not needed");
        }
    }

    /**
     * Checks the id against the filter query results and the
     * filterIDList/filterIDNotList filters.
     */
    protected boolean checkAgainstFilters(int id)
    {
        // Three rules apply in order. With a filter query set, the id must be among its results.
        // With a non-empty ID list, the id must be in that list; an empty list restricts nothing.
        // The id must also not be in the NOT list. Example: query IDs {3,5,9}, empty ID list, NOT
        // list {5}: ids 3 and 9 pass, while 5 and 4 fail. The binary searches rely on the vectors
        // being kept sorted by the setters and initFilter.
        if(isFilterQuerySet() && sortedFilterVector.indexOfWithBinarySearch(id) < 0) {
            return false;
        } else if (sortedFilterIDList.size() > 0
                && sortedFilterIDList.indexOfWithBinarySearch(id) < 0) {
            return false;
        } else if (sortedFilterIDNotList.indexOfWithBinarySearch(id) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Options come first so that a changed filter query resets the cached IDs before initFilter
     * reads them. The run-mode check comes last, after any filter SQL has run.
     */
    private void init() throws SQLException {
        initSearchOptions();
        initFilter();
        checkRunMode();
    }

    /**
     * Returns the number of screened molecules.
     */
    public int getScreenedCount() {
        return molSetSearch.getScreenedCount();
    }

    /**
     * Returns the number of screening hits for (main) search
     * (supplied filter is taken into account).
     * This is the number of the filtered and screened molecules
     * prior to possible filtering on their structures.
     * 
     * @return the number of unique screened molecules
     * @see #getScreenedCountTotal() 
     * @see #getScreenedCount() 
     */
    public int getScreenedCountUnique() {
        return molSetSearch.getScreenedCountUnique();
    }

    /**
     * Provides the total number of screenings made
     * (for example by a markush enumeration it can differ from the number of
     * unique screened molecules.
     * 
     * @return the total number of screenings
     * @see #getScreenedCountUnique() 
     * @see #getScreenedCount() 
     */
    public int getScreenedCountTotal() {
        return molSetSearch.getScreenedCountTotal();
    }

    public int[] getScreenedResults() {
        return molSetSearch.getScreenedResults();
    }

    public long getScreeningTime() {
        return molSetSearch.getScreeningTime();
    }

    public long getFirstHitTime() {
        if (molSetSearch == null) {
            return -1;
        }
        return molSetSearch.getFirstHitTime();
    }

    public long getSearchTime() {
        return molSetSearch.getSearchTime();
    }

    public boolean isTargetMarkush() {
        return molSetSearch.isTargetMarkush();
    }

    /** What is the number of enumerated items during the last search.
     *  @return the number of enumerated items
     */
    public int getEnumerationCount() {
        return molSetSearch.getEnumerationCount();
    }

    /** Sets the registration code.
     */
    @Deprecated
    public void setRegCode(long code) {
        molSetSearch.setRegCode(code);
    }

    /**
     * Sets the autodisabling of standardization for the molecule table and the query molecule.
     * Must be called before the search method.
     */
    void setStandardizationDisabled(boolean disabled) {
        molSetSearch.setStandardizationDisabled(disabled);
    }

    void setPreCalculatedHashCode(int hashCode) {
        molSetSearch.setPreCalculatedHashCode(hashCode);
    }

    void setPreCalculatedGenericTautomer(Molecule mol) {
        molSetSearch.setPreCalculatedGenericTautomer(mol);
    }

    void setPreCalculatedSmiles(String smi) {
        molSetSearch.setPreCalculatedSmiles(smi);
    }

    /**
     * Has no effect.
     * @param usePreparedStatements ignored
     */
    void setUsePreparedStatements(boolean usePreparedStatements) {
    }

    /**
     * Release resources of this search instance. After close this search 
     * instance should not be used.
     */
    void close() throws SQLException {
        // Before any search there is no collection to close.
        if(getTargetCollection() != null) {
            try {
                getTargetCollection().close();
            } catch (PersistenceException e) {
                PersistenceException.handleLegacyException(e);
            }
        }
    }

    public boolean isLicensed() {
        return molSetSearch.isLicensed();
    }

    public void setLicenseEnvironment(String env) {
        molSetSearch.setLicenseEnvironment(env);
    }

    void generateResultTable(List<SContext> contexts) throws SQLException {
        // APPEND_TO_RESULT_TABLE keeps an existing table and adds rows to it.
        // CREATE_OR_REPLACE_RESULT_TABLE drops and recreates the table. A missing table is created
        // in either mode.
        boolean exists = existsResultTable();
        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
        } else {
            createResultTable();
        }

        // search type 3: similarity search
        String sql =
                "INSERT INTO " + resultTable
                + " (" + "cd_id"
                + (searchOptions.getSearchType() == 3 ?
                        ", similarity " : "")
                + ") VALUES (?"
                + (searchOptions.getSearchType() == 3 ?  
                        ",?" : "")
                + ")";

        // If auto-commit was on, it is switched off for the insert loop so that all rows commit
        // together, then switched back on in finally. PostgreSQL stays in auto-commit, so each
        // insert commits on its own. If an insert fails, the rows inserted so far are rolled back.
        // If auto-commit was already off, nothing is committed here and the rows stay in the
        // caller's transaction.
        boolean prevAutoCommit = getConnection().getAutoCommit();
        try {
            // disabling commit during loop
            if(prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().setAutoCommit(false);
            }

            PreparedStatement pstmt =
                    getConnection().prepareStatement(sql);
            try {
                // Each hit is a separate insert. For search type 3 the dissimilarity goes into the
                // similarity column as the second parameter.
                for(SContext ctx:contexts) {
                    pstmt.setInt(1, ctx.getCDID());
                    if(searchOptions.getSearchType() == 3) {
                        pstmt.setFloat(2, ctx.getDissimiliraty());
                    }
                    pstmt.executeUpdate();
                }
                if(prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                    getConnection().commit();
                }
            } catch (SQLException e) {
                if(prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                    getConnection().rollback();
                }
                throw e;
            } finally {
                pstmt.close();
            }
        } finally {
            if(prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().setAutoCommit(true);
            }
        }
    }

    boolean existsResultTable() throws SQLException {
        boolean success = true;
        Statement stmt = getConnection().createStatement();
        try {
            // The WHERE 1=2 probe returns no rows and succeeds only if the table exists with a
            // cd_id column. Any exception counts as "absent", so a probe that fails for another
            // reason leads to a CREATE attempt.
            String sql = "SELECT " + "cd_id" + " FROM " + resultTable + " WHERE 1=2";
            if (log.isDebugEnabled()) {
                log.debug("check if result table has the field: " + sql);
            }
            ResultSet rs = stmt.executeQuery(sql);
            rs.close();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
            success = false;
            return success;
        } finally {
            stmt.close();
        }
        return success;
    }

    private void createResultTable() throws SQLException {
        TypeConverter tc = new TypeConverter(getConnection());

        String sql = "CREATE ";
        if (rdbms == DatabaseOptions.HSQLDB) {
            sql += "CACHED ";
        }

        // cd_id is the primary key, so appending a hit already in the table, or inserting the same
        // hit twice, makes the insert fail.
        sql += " TABLE " + resultTable
            + " (" + "cd_id"
            + " " + tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL PRIMARY KEY";

        if(searchOptions.getSearchType() == 3) {
            sql += ", similarity "
                    + tc.getLocalTypeByCode(Types.FLOAT) + " NOT NULL";
        }
        sql += ")";

        Statement stmt = getConnection().createStatement();
        try {
            stmt.executeUpdate(sql);
        } catch(SQLException sqlException) {
            if (log.isErrorEnabled()) {
                log.error("SQL statement failed: " + sql);
            }        
            throw sqlException;
        } finally {
            stmt.close();
        }

        if(searchOptions.getSearchType() == 3) {
            // The index name is the table name plus "_fp"; for table HITS it is HITS_fp.
            sql = "CREATE INDEX "
                + resultTable + "_fp" + " ON "
                + resultTable
                + " (" + "similarity" + ", " +
                "cd_id" + ")";

            stmt = getConnection().createStatement();

            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        }
    }

    void dropResultTable() throws SQLException {
        String sql = "DROP  TABLE " + resultTable;
        Statement stmt = getConnection().createStatement();
        if (log.isDebugEnabled()) {
            log.debug("Dropping table with sql: " + sql);
        }
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    void sortResultsToFilterWithDissim() {
        throw new RuntimeException("n/a");
    }

    IntVector sortResultsWithFilterCdIds(int[] filter, boolean isSimilaritySearch) {
        throw new RuntimeException("n/a");
    }

    /**
     * For internal use only.
     * @param msg Message.
     */
    public void setProgressMessage(String msg) {
        molSetSearch.setProgressMessage(msg);
    }

    //--------------------------------CACHE RELATED FUNCTIONS---------------------------
    /**
     * Returns the time elapsed by loading the cache in milliseconds.
     * @return the time elapsed by loading cache
     * @throws IllegalStateException if the target table has not been set
     */
    public long getCacheLoadTime() throws IllegalStateException{
        try {
            // There is no target collection before the first search or hit retrieval.
            // PersistenceException is rethrown unchecked.
            if(getTargetCollection() == null) {
                throw new IllegalStateException(
                        "Cache has not been loaded yet.");
            }  
            return getTargetCollection().getCacheLoadTime();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Estimates the size of the cache of the current structure table.
     * @return the estimated size in MB
     * @see #getCacheSize()
     * @throws IllegalStateException if the target table has not been set
     */
    public double getCacheSizeEstimate() throws IllegalStateException {
        try {
            if(getTargetCollection() == null) {
                throw new IllegalStateException(
                        "Cache has not been loaded yet.");
            }
            return getTargetCollection().getCacheSizeEstimate();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the size of the cache of the current structure table.
     * @return the size in MB
     * @see #getCacheSizeEstimate()
     * @throws IllegalStateException if the target table has not been set
     */
    public double getCacheSize() throws IllegalStateException {
        try {
            if(getTargetCollection() == null) {
                throw new IllegalStateException(
                        "Cache has not been loaded yet.");
            }            
            return getTargetCollection().getCacheSize();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    //--------------------------MISC FUNCTIONS-----------------------------------
    /**
     * Returns the given hits as R-group decompositions.
     * @param hits the hit ids
     * @param attachmentType the attachment type
     */
    public RgDecompResults getHitsAsRgDecomp(final int[] hits,
            final int attachmentType) throws SearchException, MolFormatException, SQLException {
        checkPreconditions();
        try {
            targetCollectionRef.acquire();
            try {
                if(targetCollectionRef.hasChanged()) {
                    molSetSearch.setTargetCollection(createFilteredTargetCollection());
                }
                return molSetSearch.getHitsAsRgDecomp(hits, attachmentType);
            } finally {
                targetCollectionRef.release();
            }
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        } catch (DatabaseSearchException e) {
            throw new SearchException(e.getMessage(), e);
        }
    }

    /**
     * Returns an array of the result molecules.
     *
     * @param idList ID array.
     */
    public Molecule[] getHitsAsMolecules(final int[] idList,
            final HitColoringAndAlignmentOptions options,
            final List<String> dataFieldNames,
            final List<Object[]> dataFieldValues)
            throws SQLException, IOException, SearchException, SupergraphException,
            PropertyNotSetException, DatabaseSearchException {

        checkPreconditions();
        try {
            // Acquiring makes sure a collection exists and its cache is attached for the
            // retrieval. The returned screener is not needed here.
            targetCollectionRef.acquire();
            try {
                if(targetCollectionRef.hasChanged()) {
                    molSetSearch.setTargetCollection(createFilteredTargetCollection());
                }
                return molSetSearch.getHitsAsMolecules(
                        idList, options, dataFieldNames, dataFieldValues);
            } finally {
                targetCollectionRef.release();
            }
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    /**
     * Returns the HitDisplayTool after the search.
     *
     * @param idList ID array.
     */
    public HitDisplayTool getHitsAsHitDisplayTool(
            final int[] idList,
            final HitColoringAndAlignmentOptions options,
            final List<String> dataFieldNames,
            final List<Object[]> dataFieldValues,
            final List<? super Molecule> molecules,
            final List<byte[]> sources)
            throws SQLException, IOException, SearchException, SupergraphException,
            PropertyNotSetException, DatabaseSearchException {
        checkPreconditions();

        try {
            targetCollectionRef.acquire();
            try {
                if(targetCollectionRef.hasChanged()) {
                    molSetSearch.setTargetCollection(createFilteredTargetCollection());
                }
                return molSetSearch.getHitsAsHitDisplayTool(
                        idList, options, dataFieldNames, dataFieldValues, molecules, sources);
            } finally {
                targetCollectionRef.release();
            }
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    /**
     * Writes search info to the info logger, the debug log and,
     * if isInfoToStdError() is set, to the standard error.
     */
    private void printSearchInfo() {
        // Skips the report unless standard error, the stats logger at FINE, or debug logging would
        // receive it.
        if (isInfoToStdError() == false && !infoLogger.isLoggable(Level.FINE)
                && !log.isDebugEnabled()) {
            return;
        }
        
        // The buffer is shared with molSetSearch through setInfoToErrBuf, so these lines follow
        // whatever the search already wrote into it. It is emptied after output.
        infoToErrBuf
                .append("Total screened: ").append(getScreenedCountTotal())
                .append("\n")
                .append("Unique screened: ").append(getScreenedCountUnique())
                .append("\n")
                .append("Hits: ").append(getResults().length).append("\n");
        getTargetCollection().printSearchInfo(infoToErrBuf);

        if(filterQueryTime != 0) {
            infoToErrBuf
                    .append("Filter query SQL executed in: ")
                    .append(filterQueryTime).append(" ms\n");
        }
        infoToErrBuf
                .append("Total time: ")
                .append(getSearchTime()).append(" ms  ")
                .append("Screening: ")
                .append(getScreeningTime()).append(" ms\n");

        infoToErrBuf.append("Processing threads: ")
                .append(getNumberOfProcessingThreads()).append("\n");

        if (molSetSearch.getEventCounter() != null) {
            int searchNum = molSetSearch.getEventCounter().getNumberOfSearchesForCurrentPeriod();
            // peakSearchNum is static, so the peak covers all instances in the JVM.
            if (searchNum > peakSearchNum) {
                peakSearchNum = searchNum;
            }
            // A maximum of Integer.MAX_VALUE is shown as "Unlimited".
            String maxString = molSetSearch.getEventCounter().getMaxEventCount() == Integer.MAX_VALUE ? 
                    "Unlimited" :
                    molSetSearch.getEventCounter().getMaxEventCount() + "";
                infoToErrBuf
                        .append("Current / peak / maximum searches per minute: ")
                        .append(searchNum).append(" / ").append(peakSearchNum).append(" / ")
                        .append(maxString).append("\n");
        }
             
        if(infoToErrBuf.length() > 0) {
            if (infoLogger.isLoggable(Level.FINE)) {
                infoLogger.fine(infoToErrBuf.toString());
            }
            if(log.isDebugEnabled()){
                log.debug("\n===================infoToErrBuf=====================\n" +
                        infoToErrBuf.toString());
            }
            if (isInfoToStdError()) {
                writeToStdErr(infoToErrBuf);
            }
            infoToErrBuf.setLength(0);
        }
    }

    private boolean doHaltOnError(StructureCollectionType structureCollectionType) {
        // && binds tighter than ||. YES always halts, DEFAULT halts only for non-Markush
        // collections, and any other setting never halts.
        return searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT &&
                !structureCollectionType.isMarkush();
    }

    private StructureLoadErrorHandler createStructureLoadErrorHandler() {
        return new StructureLoadErrorHandler() {
            public void handleStructureLoadingError(
                    StructureCollectionType structureCollectionType, int id, Exception e
                ) throws Exception {
                // The failure is always reported as an incident first. When not halting, the
                // exception is not rethrown from here.
                JChemSearch.this.incidents.getStructureLoadErrorIncident().report(id, e);
                if (doHaltOnError(structureCollectionType)) {
                    throw e;
                }
            }
        };
    }

    private void order() {
        int searchType = searchOptions.getSearchType();
        // search type 3: similarity search
        boolean similaritySearch = searchType == 3;
        
        // Rebuilds the hit list in filter order, taken either from an ORDER BY filter query or
        // from the filter ID list. Hits absent from the filter are dropped, and an ID listed twice
        // yields the same hit twice. Example: filter [7, 2, 9] with hits {2, 7} gives [7, 2].
        if (orderByFilterQuery || order == ORDERING_BY_FILTER_ID_LIST) {
            if (order == ORDERING_BY_FILTER_ID_LIST) {
                // This replaces the filter-query IDs held in filterVector. Membership checks keep
                // using sortedFilterVector, which is left untouched.
                filterVector = new IntVector(filterIDList);
            }
            List<SContext> inputContexts = resultContexts;
            resultContexts = new ArrayList<SContext>();
            HashMap<Integer, SContext> map = new HashMap<Integer, SContext>();
            for(SContext ctx:inputContexts) {
                map.put(ctx.getCDID(), ctx);
            }

            for(int i = 0; i < filterVector.size(); i ++) {
                SContext ctx = map.get(filterVector.get(i));
                if(ctx != null) resultContexts.add(ctx);
            }
        } else {
            switch(order) {
                case NO_ORDERING:
                    break;
                case ORDERING_BY_ID:
                    Collections.sort(resultContexts, new DefaultSContext.CDIDComparator());
                    break;
                case ORDERING_BY_ID_OR_SIMILARITY:
                    if(similaritySearch) {
                        MolSetSearchImpl.sortSimilarityResults(resultContexts);
                    } else {
                        Collections.sort(resultContexts, new DefaultSContext.CDIDComparator());
                    }
                    break;
                case ORDERING_BY_FILTER_ID_LIST:
                    // This case is not reached, because the branch above handles this order.
                    throw new RuntimeException("handle at the if preceeding this case");
                default:
                    throw new IllegalStateException(
                      "Illegal ordering option: " + order);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace(
              "Search successfully completing, getException()=" + getException());
        }
    }

    private static IntVector filterIntVector(IntVector origVector, IntVector filterVector) {
        int origSize = origVector.size();
        int filterSize = filterVector.size();
        if (origSize == 0 || filterSize == 0) {
            return new IntVector();
        } else {
            IntVector newVector = new IntVector(Math.min(origSize, filterSize));
            int element;
            int index;
            origVector.sort();
            for (int i = 0; i < filterSize; i++) {
                element = filterVector.get(i);
                index = origVector.indexOfWithBinarySearch(element);
                if (index != -1) {
                    newVector.addElement(element);
                }
            }
            return newVector;
        }
    }

    private SqlTargetCollection<?> getTargetCollection() {
        return targetCollectionRef.getTargetCollection();
    }
}
