package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceConstants;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.impl.FilteredTargetCollection;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.EventCounter;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.search.context.DefaultSContext;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.config.JChemConfiguration;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.IndexComparator;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.IIntSequence;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jchem.db.status.observers.LogObserver;
import beldetia.license.LicenseHandler;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureMatcher;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.LogFactory;

/**
 * The search behind JChemSearch and DuplicateSearcher. It runs over the structures of the target
 * collection's cache (a duplicate search of a collection without a cache reads the rows with the
 * query's hash from the table, and one for tautomers those with the query's cd_taut_hash), in
 * cd_id order, leaving out those the collection's filter rejects.
 * By search type: 1 screening only, the fingerprint screen's survivors are the hits; 2
 * substructure, the screen, then the atom-by-atom match of the query in each survivor (in a query
 * table, of each stored query in the query molecule); 3 similarity, hits have a dissimilarity
 * (1 - Tanimoto of the fingerprints) of at most the options' threshold; 5 duplicate, hits have
 * the query's SMILES, or in a table with tautomer duplicate filtering, the query's generic tautomer
 * and formula. The query is standardized as the table's structures are, unless standardization is
 * disabled; the plain explicit hydrogens of a duplicate query become implicit ones either way, as
 * those of the stored structures (outside query tables). The structures are shared among up to the
 * number of processing threads.
 */
public class MolSetSearchImpl implements MolSetSearch {

    private static final String MARKUSH_LICENSE = "Markush Search";

    /** What the cache has to hold: the fingerprints and structures, or for duplicates the structures. */
    private enum CacheData implements NeededData {
        FINGERPRINTS_AND_STRUCTURES, STRUCTURES
    }

    /** The query of one run. */
    private static class Query {
        /** The query as the incidents name it. */
        String text;
        /** The standardized query; null for a query given by its fingerprint alone. */
        Molecule molecule;
        /** Of a duplicate search for tautomers, StructureRecordMaker.tautomerKey of the query; else null. */
        String tautomer;
        final MolIndexEntry entry = new MolIndexEntry(-1);
    }

    private final JCSIncidents incidents;

    private final Logger infoLogger;

    private String queryString;

    private Molecule queryMolecule;

    private int[] queryFingerprint;

    private Integer preCalculatedHashCode;

    private Molecule preCalculatedGenericTautomer;

    private String preCalculatedSmiles;

    private boolean standardizationDisabled;

    private JChemSearchOptions searchOptions;

    private TargetCollection targetCollection;

    private Screener screener;

    private TimeoutChecker timer;

    private int numberOfProcessingThreads = Runtime.getRuntime().availableProcessors();

    private boolean infoToStdError;

    private StringBuilder infoToErrBuf;

    private volatile String progressMessage;

    private String licenseEnvironment;

    /** Failure of the last search, set by the search. */
    private volatile Throwable exception;

    /** The collection whose query standardizer and fingerprint generator are set up. */
    private SqlTargetCollection<?> setUpCollection;

    private Standardizer queryStandardizer;

    private CombinedFingerprint fingerprintGenerator;

    /** Whether the set-up collection's table has tautomer duplicate filtering. */
    private boolean tautomerDuplicates;

    /** Handler of the next run, created by getProgressiveResultHandler. */
    private QueuedResultHandler progressiveResultHandler;

    private boolean queryTable;

    private boolean haltOnError;

    private volatile boolean stopped;

    private volatile boolean maxTimeReached;

    private volatile int currentId;

    private List<SContext> results = new ArrayList<SContext>();

    private IntVector screenedIds = new IntVector();

    private final AtomicLong screeningNanos = new AtomicLong();

    private long searchTime;

    private long firstHitTime = -1;

    /**
     * @param observer receives the incidents of the searches; null: they are logged
     * @param infoLogger logger of the search statistics
     */
    public MolSetSearchImpl(IncidentsObserver<JCSIncidents> observer, Logger infoLogger) {
        this.infoLogger = infoLogger;
        this.incidents = (observer != null ? observer : new LogObserver<JCSIncidents>(
                LogFactory.getLog(MolSetSearchImpl.class), JCSIncidents.class)).getIncidentsSet();
    }

    /**
     * The dissimilarity metrics that similarity search offers: one descriptor, the table's
     * fingerprint, with the Tanimoto metric, whatever the collection type.
     */
    public static JChemSearch.DissimilarityMetrics getDissimilarityMetrics(StructureCollectionType type) {
        JChemSearch.DissimilarityMetrics metrics = new JChemSearch.DissimilarityMetrics();
        metrics.name = "CFp";
        metrics.metricNames = new String[] { "Tanimoto" };
        metrics.numOfParam = new int[] { 0 };
        metrics.paramNames = new String[0];
        metrics.paramRanges = new String[0];
        metrics.paramDefault = new String[0];
        metrics.paramHelp = new String[0];
        metrics.defaultDissimilarityMetricThresholds = new float[] {
                new JChemSearchOptions(3).getDissimilarityThreshold() };
        return metrics;
    }

    /**
     * What the target collection's cache has to hold for a search with the given options.
     */
    public static NeededData getNeededData(JChemSearchOptions searchOptions) {
        return searchOptions.getSearchType() == 5 ? CacheData.STRUCTURES : CacheData.FINGERPRINTS_AND_STRUCTURES;
    }

    /**
     * Orders similarity hits by ascending dissimilarity (most similar first); equal
     * dissimilarities by ascending cd_id.
     */
    public static void sortSimilarityResults(List<SContext> results) {
        Collections.sort(results, new Comparator<SContext>() {
            @Override
            public int compare(SContext a, SContext b) {
                int c = Float.compare(a.getDissimiliraty(), b.getDissimiliraty());
                return c != 0 ? c : Integer.compare(a.getCDID(), b.getCDID());
            }
        });
    }

    // query

    @Override
    public void setQueryStructure(String queryStructure) {
        this.queryString = queryStructure;
        this.queryMolecule = null;
    }

    @Override
    public void setQueryStructure(Molecule queryStructure) {
        this.queryMolecule = queryStructure;
        this.queryString = null;
    }

    @Override
    public String getQueryStructure() {
        if (queryString != null) {
            return queryString;
        }
        return queryMolecule == null ? null : queryMolecule.toFormat(queryMolecule.isQuery() ? "smarts" : "smiles");
    }

    @Override
    public void setQueryFingerprint(int[] queryFingerprint) {
        this.queryFingerprint = queryFingerprint;
    }

    @Override
    public void setPreCalculatedHashCode(Integer hashCode) {
        this.preCalculatedHashCode = hashCode;
    }

    /** The query's generic tautomer, which a duplicate search for tautomers compares. */
    @Override
    public void setPreCalculatedGenericTautomer(Molecule genericTautomer) {
        this.preCalculatedGenericTautomer = genericTautomer;
    }

    @Override
    public void setPreCalculatedSmiles(String smiles) {
        this.preCalculatedSmiles = smiles;
    }

    @Override
    public void setStandardizationDisabled(boolean disabled) {
        this.standardizationDisabled = disabled;
    }

    // settings

    @Override
    public void setSearchOptions(JChemSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    @Override
    public void setTargetCollection(TargetCollection targetCollection) {
        this.targetCollection = targetCollection;
    }

    @Override
    public void setScreener(Screener screener) {
        this.screener = screener;
    }

    @Override
    public void setTimer(TimeoutChecker timer) {
        this.timer = timer;
    }

    @Override
    public void setNumberOfProcessingThreads(int threads) {
        this.numberOfProcessingThreads = threads;
    }

    @Override
    public int getNumberOfProcessingThreads() {
        return numberOfProcessingThreads;
    }

    @Override
    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    @Override
    public void setInfoToErrBuf(StringBuilder infoToErrBuf) {
        this.infoToErrBuf = infoToErrBuf;
    }

    @Override
    public void setProgressMessage(String message) {
        this.progressMessage = message;
    }

    @Override
    public String getProgressMessage() {
        return progressMessage;
    }

    /** Nothing to keep: the licence is checked by product name and environment. */
    @Override
    public void setRegCode(long regCode) {
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /** Whether Markush search, which searching a Markush library needs, is licensed. */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(MARKUSH_LICENSE, licenseEnvironment);
    }

    // running

    /**
     * Runs the search. Its time is up when the timer expires, and stop() ends it too; it then
     * ends with the hits found so far. An error of one structure is reported as an incident and
     * the structure is left out, or, when the options halt on errors, ends the search with a
     * PersistenceException.
     *
     * @throws MolFormatException if the query cannot be read or prepared
     * @throws beldetia.license.LicenseException for a Markush library, as Markush search is not
     *         licensed
     */
    @Override
    public void run() throws PersistenceException, MolFormatException, IOException, DatabaseSearchException,
            PropertyNotSetException {
        QueuedResultHandler handler = progressiveResultHandler;
        progressiveResultHandler = null;
        if (isTargetMarkush()) {
            LicenseHandler.getInstance().checkLicense(MARKUSH_LICENSE, licenseEnvironment);
        }
        cleanResults();
        stopped = false;
        maxTimeReached = false;
        exception = null;
        long start = System.currentTimeMillis();
        try {
            search(handler, start);
        } catch (RuntimeException e) {
            incidents.getUnexpectedExceptionIncident().report(e);
            fail(e, handler);
            throw e;
        } catch (PersistenceException e) {
            fail(e, handler);
            throw e;
        } catch (MolFormatException e) {
            fail(e, handler);
            throw e;
        } finally {
            searchTime = System.currentTimeMillis() - start;
            if (handler != null) {
                handler.stop();
            }
        }
        logSearchInfo();
    }

    private void fail(Exception e, QueuedResultHandler handler) {
        exception = e;
        if (handler != null) {
            handler.setError(e);
        }
    }

    private void search(QueuedResultHandler handler, long start) throws PersistenceException, MolFormatException {
        FilteredTargetCollection.AcceptRejectFilter filter = targetCollection instanceof FilteredTargetCollection
                ? ((FilteredTargetCollection) targetCollection).getFilter() : null;
        SqlTargetCollection<?> collection = sqlCollection();
        StructureCollectionType type = collection.getMetaData().getCollectionType();
        queryTable = type.isQuery();
        haltOnError = searchOptions.getHaltOnError() == HaltOnErrorOption.YES
                || searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !type.isMarkush();
        int searchType = searchOptions.getSearchType();
        Query query = createQuery(collection, searchType);

        JChemCache<?> cache = collection.getJChemCache();
        Iterable<IMolIndexEntry> source;
        if (searchType == 5 && query.tautomer != null) {
            source = collection.getEntriesByHash("cd_taut_hash", query.tautomer.hashCode());
        } else if (searchType == 5 && cache == null) {
            source = collection.getEntriesByHash("cd_hash", query.entry.getHash());
        } else {
            source = cache;
        }
        List<IMolIndexEntry> targets = new ArrayList<IMolIndexEntry>();
        for (IMolIndexEntry entry : source) {
            if (filter == null || !filter.rejectsAny() || filter.accept(entry.getCDID())) {
                targets.add(entry);
            }
        }

        int threads = Math.max(1, Math.min(numberOfProcessingThreads, targets.size()));
        List<StructureMatcher> matchers = new ArrayList<StructureMatcher>();
        for (int i = 0; i < threads; i++) {
            matchers.add(searchType == 2 && !queryTable && query.molecule != null ? createMatcher(query) : null);
        }
        SContext[] found = new SContext[targets.size()];
        boolean[] screened = new boolean[targets.size()];
        AtomicInteger next = new AtomicInteger();
        setProgressMessage("Searching " + targets.size() + " structures");
        if (threads == 1) {
            searchTargets(query, matchers.get(0), targets, next, found, screened, handler, start);
        } else {
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            try {
                List<Future<Object>> futures = new ArrayList<Future<Object>>();
                for (final StructureMatcher matcher : matchers) {
                    futures.add(pool.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws PersistenceException {
                            searchTargets(query, matcher, targets, next, found, screened, handler, start);
                            return null;
                        }
                    }));
                }
                for (Future<Object> future : futures) {
                    future.get();
                }
            } catch (InterruptedException e) {
                stopped = true;
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                stopped = true;
                if (e.getCause() instanceof PersistenceException) {
                    throw (PersistenceException) e.getCause();
                }
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
            } finally {
                pool.shutdownNow();
            }
        }

        for (int i = 0; i < found.length; i++) {
            if (found[i] != null) {
                results.add(found[i]);
            }
            if (screened[i]) {
                screenedIds.addElement(targets.get(i).getCDID());
            }
        }
        setProgressMessage("Search finished: " + results.size() + " hits");
    }

    /**
     * Takes the next target of the search until the targets run out, the search is stopped or its
     * time is up; with diagnostics mode on, records each target's times (nanoseconds) in its index
     * entry. A failing thread stops the others.
     */
    private void searchTargets(Query query, StructureMatcher matcher, List<IMolIndexEntry> targets,
            AtomicInteger next, SContext[] found, boolean[] screened, QueuedResultHandler handler, long start)
            throws PersistenceException {
        int searchType = searchOptions.getSearchType();
        boolean diagnostics = JChemConfiguration.getInstance().getDiagnosticsMode();
        try {
            for (int i = next.getAndIncrement(); i < targets.size() && !stopped; i = next.getAndIncrement()) {
                if (timer != null && timer.hasExpired()) {
                    maxTimeReached = true;
                    break;
                }
                IMolIndexEntry target = targets.get(i);
                int cdId = target.getCDID();
                currentId = cdId;
                long begin = System.nanoTime();
                long imported = begin;
                float dissimilarity = searchType == 3
                        ? dissimilarity(query.entry.getFingerprint(), target.getFingerprint()) : 0;
                SContext context = new DefaultSContext(cdId, dissimilarity, query.entry, target);
                screened[i] = searchType == 3 ? dissimilarity <= searchOptions.getDissimilarityThreshold()
                        : searchType == 5 ? (query.tautomer != null ? sameTautomer(query, target)
                                : IndexComparator.smilesEquals(context))
                        : ((GeneralScreenerImpl) screener).screen(query.entry, target.getCacheIndex());
                screeningNanos.addAndGet(System.nanoTime() - begin);
                boolean hit = screened[i];
                if (hit) {
                    incidents.getScreenedPositiveIncident().report(cdId, target.getCacheIndex());
                    if (searchType == 2 && query.molecule != null) {
                        Molecule structure = readTarget(target);
                        imported = System.nanoTime();
                        hit = structure != null && matches(query, matcher, structure, target);
                    }
                }
                if (hit != searchOptions.isReturnsNonHits()) {
                    found[i] = context;
                    foundHit(cdId, handler, start);
                }
                if (diagnostics) {
                    target.getDiagnostics().searchTimes(begin, imported, System.nanoTime());
                }
            }
        } catch (PersistenceException e) {
            stopped = true;
            throw e;
        } catch (RuntimeException e) {
            stopped = true;
            throw e;
        }
    }

    private synchronized void foundHit(int cdId, QueuedResultHandler handler, long start) {
        if (firstHitTime < 0) {
            firstHitTime = System.currentTimeMillis() - start;
        }
        if (handler != null) {
            handler.addHit(cdId);
        }
    }

    /** 1 - Tanimoto coefficient of the two fingerprints (0: the same bits). */
    private static float dissimilarity(IIntSequence a, IIntSequence b) {
        int common = 0;
        int all = 0;
        for (int i = 0; i < Math.max(a.length(), b.length()); i++) {
            int x = i < a.length() ? a.get(i) : 0;
            int y = i < b.length() ? b.get(i) : 0;
            common += Integer.bitCount(x & y);
            all += Integer.bitCount(x | y);
        }
        return all == 0 ? 0f : 1f - (float) common / all;
    }

    /**
     * The query's index entry: for a duplicate search its SMILES (SMARTS for a query structure or
     * in a query table) and hash, else its fingerprint, from the standardized query or the
     * precalculated values given; a query given by its fingerprint alone has that fingerprint.
     */
    private Query createQuery(SqlTargetCollection<?> collection, int searchType) throws PersistenceException,
            MolFormatException {
        Query query = new Query();
        query.text = getQueryStructure();
        if (queryString == null && queryMolecule == null && queryFingerprint != null) {
            query.entry.setFingerprint(Fingerprint.fromIntArray(queryFingerprint));
            query.entry.setHash(0);
            return query;
        }
        try {
            if (queryString == null && queryMolecule == null) {
                throw new MolFormatException("No query structure is set");
            }
            Molecule mol = queryMolecule == null
                    ? new MolHandler(queryString.getBytes(StandardCharsets.UTF_8), queryTable && searchType == 5)
                            .getMolecule()
                    : standardizationDisabled && searchType != 5 ? queryMolecule : queryMolecule.cloneMolecule();
            setUp(collection);
            if (!standardizationDisabled) {
                queryStandardizer.standardize(mol);
            }
            if (searchType == 5 && !queryTable) {
                mol.suppressHydrogens();
                Molecule tautomer = preCalculatedGenericTautomer != null ? preCalculatedGenericTautomer
                        : mol.getGenericTautomer();
                if (tautomerDuplicates && tautomer != null) {
                    query.tautomer = StructureRecordMaker.tautomerKey(tautomer, mol.getFormula());
                }
            }
            if (searchType == 5) {
                String smiles = preCalculatedSmiles != null ? preCalculatedSmiles
                        : StructureRecordMaker.structureString(mol, queryTable);
                query.entry.setSmiles(smiles.getBytes());
                query.entry.setHash(preCalculatedHashCode != null ? preCalculatedHashCode : smiles.hashCode());
            } else {
                query.entry.setFingerprint(Fingerprint.fromIntArray(fingerprintGenerator.generate(mol)));
            }
            query.molecule = mol;
            return query;
        } catch (MolFormatException e) {
            incidents.getQueryInitErrorIncident().report(query.text, e);
            throw e;
        } catch (IllegalArgumentException e) {
            incidents.getQueryInitErrorIncident().report(query.text, e);
            throw new MolFormatException("Cannot prepare the query: " + e.getMessage(), e);
        }
    }

    private StructureMatcher createMatcher(Query query) throws MolFormatException {
        try {
            return new StructureMatcher(query.molecule);
        } catch (SearchException e) {
            incidents.getQueryInitErrorIncident().report(query.text, e);
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /** Reads the query standardizer and fingerprint generator of the collection's table. */
    private void setUp(SqlTargetCollection<?> collection) throws PersistenceException {
        if (setUpCollection == collection) {
            return;
        }
        ConnectionHandler conh = collection.getConnectionHandler();
        TargetCollectionMetaData metaData = collection.getMetaData();
        StructureCollectionMetaData scmd = PersistenceObjectFactory.createStructureCollectionMetaData(conh,
                metaData.isIndexTable(), metaData.getQualifiedCollectionName());
        String config = scmd.getStandardizerConfig();
        tautomerDuplicates = scmd.isTautomerDuplicateFilteringEnabled();
        queryStandardizer = new QueryTargetStandardizer.Builder().tableType(metaData.getCollectionType())
                .targetStandardizer(new Standardizer(config == null
                        ? PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG : config))
                .create().getQueryStandardizer();
        try {
            fingerprintGenerator = FingerprintHandler.getCombinedFingerprint(conh,
                    metaData.getQualifiedCollectionName(), metaData.isIndexTable(),
                    scmd.getNumberOfStructuralFPColumns(), scmd.getNumberOfCombinedFPColumns(), queryStandardizer,
                    metaData.getCollectionType() == StructureCollectionType.REACTIONS);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        setUpCollection = collection;
    }

    /**
     * The target's structure, read from its SMILES (as SMARTS in a query table or when its flags
     * say so); null, after the structure load error is reported, if it cannot be read.
     */
    private Molecule readTarget(IMolIndexEntry target) throws PersistenceException {
        StructureFlags flags = target.getFlags();
        try {
            return new MolHandler(target.getSmiles(), queryTable || flags != null && flags.isSmilesContainsSmarts())
                    .getMolecule();
        } catch (MolFormatException e) {
            incidents.getStructureLoadErrorIncident().report(target.getCDID(), e);
            if (haltOnError) {
                throw new PersistenceException("Structure " + target.getCDID() + " cannot be read", e);
            }
            return null;
        } catch (RuntimeException e) {
            incidents.getStructureLoadErrorIncident().report(target.getCDID(), e);
            if (haltOnError) {
                throw new PersistenceException("Structure " + target.getCDID() + " cannot be read", e);
            }
            return null;
        }
    }

    /** Whether the target's generic tautomer and formula are the query's. */
    private boolean sameTautomer(Query query, IMolIndexEntry target) throws PersistenceException {
        Molecule structure = readTarget(target);
        Molecule tautomer = structure == null ? null : structure.getGenericTautomer();
        return tautomer != null
                && query.tautomer.equals(StructureRecordMaker.tautomerKey(tautomer, structure.getFormula()));
    }

    /**
     * Whether the query occurs in the target; in a query table, whether the target query occurs
     * in the query molecule. A failed comparison is reported and counts as no match.
     */
    private boolean matches(Query query, StructureMatcher matcher, Molecule structure, IMolIndexEntry target)
            throws PersistenceException {
        try {
            return queryTable ? new StructureMatcher(structure).isMatching(query.molecule)
                    : matcher.isMatching(structure);
        } catch (SearchException e) {
            incidents.getQTCErrorIncident().report(query.text, target.getCDID(), target.getCacheIndex(), e);
            if (haltOnError) {
                throw new PersistenceException("Structure " + target.getCDID()
                        + " cannot be compared with the query", e);
            }
            return false;
        } catch (RuntimeException e) {
            incidents.getQTCErrorIncident().report(query.text, target.getCDID(), target.getCacheIndex(), e);
            if (haltOnError) {
                throw new PersistenceException("Structure " + target.getCDID()
                        + " cannot be compared with the query", e);
            }
            return false;
        }
    }

    /** Logs the statistics of the run and, with infoToStdError, adds them to the shared buffer. */
    private void logSearchInfo() {
        if (!infoToStdError && !infoLogger.isLoggable(Level.FINE)) {
            return;
        }
        String info = "Query: " + getQueryStructure() + "\nSearch type: " + searchOptions.getSearchType()
                + ", screened: " + getScreenedCount() + ", hits: " + results.size() + "\n";
        if (infoLogger.isLoggable(Level.FINE)) {
            infoLogger.fine(info);
        }
        if (infoToStdError && infoToErrBuf != null) {
            infoToErrBuf.append(info);
        }
    }

    private SqlTargetCollection<?> sqlCollection() {
        return (SqlTargetCollection<?>) (targetCollection instanceof FilteredTargetCollection
                ? ((FilteredTargetCollection) targetCollection).getTargetCollection() : targetCollection);
    }

    /** Ends a running search; it keeps the hits found so far. */
    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void cleanResults() {
        results = new ArrayList<SContext>();
        screenedIds = new IntVector();
        screeningNanos.set(0);
        searchTime = 0;
        firstHitTime = -1;
    }

    /** A handler that the next run hands its hits to as it finds them. */
    @Override
    public ProgressiveResultHandler getProgressiveResultHandler() {
        progressiveResultHandler = new QueuedResultHandler();
        return progressiveResultHandler;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    /** The cd_id of the structure compared last. */
    @Override
    public int getCurrentId() {
        return currentId;
    }

    /** Null: no count of searches per period is kept. */
    @Override
    public EventCounter getEventCounter() {
        return null;
    }

    // results

    /** The cd_ids of the hits, in the order found. */
    @Override
    public IntVector getHits() {
        IntVector hits = new IntVector(results.size());
        for (SContext context : results) {
            hits.addElement(context.getCDID());
        }
        return hits;
    }

    /** The hits in the order found, as a new list. */
    @Override
    public List<SContext> getResultContexts() {
        return new ArrayList<SContext>(results);
    }

    /** Whether the hits found reach the options' maximum hit count (not zero). */
    @Override
    public boolean isMaxResultCountReached() {
        return searchOptions.getMaxResultCount() > 0 && results.size() >= searchOptions.getMaxResultCount();
    }

    @Override
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

    @Override
    public boolean isTargetMarkush() {
        return sqlCollection().getMetaData().getCollectionType().isMarkush();
    }

    /** 0: no Markush structure is enumerated. */
    @Override
    public int getEnumerationCount() {
        return 0;
    }

    /** The number of structures that passed the screen. */
    @Override
    public int getScreenedCount() {
        return screenedIds.size();
    }

    /** As getScreenedCount: without enumeration each structure is screened once. */
    @Override
    public int getScreenedCountTotal() {
        return screenedIds.size();
    }

    @Override
    public int getScreenedCountUnique() {
        return screenedIds.size();
    }

    /** The cd_ids of the structures that passed the screen, in cd_id order. */
    @Override
    public int[] getScreenedResults() {
        int[] ids = new int[screenedIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = screenedIds.get(i);
        }
        return ids;
    }

    /** Time spent in the screen, in milliseconds. */
    @Override
    public long getScreeningTime() {
        return screeningNanos.get() / 1000000;
    }

    /** Time of the last run, in milliseconds. */
    @Override
    public long getSearchTime() {
        return searchTime;
    }

    /** Time from the start of the last run to its first hit, in milliseconds; -1 without hits. */
    @Override
    public long getFirstHitTime() {
        return firstHitTime;
    }

    /**
     * The stored structures of the ids, in their order (null for an id not in the table), with
     * the values of the fields asked for; prepared as the options say (see HitDisplayTool).
     */
    @Override
    public Molecule[] getHitsAsMolecules(int[] hits, HitColoringAndAlignmentOptions options,
            List<String> fieldNames, List<Object[]> fieldValues) throws PersistenceException, SQLException,
            IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        return getHitsAsHitDisplayTool(hits, options, fieldNames, fieldValues, null, null).getMolecules();
    }

    /**
     * As getHitsAsMolecules, in a display tool; the prepared molecules go into molecules and the
     * stored structures (cd_structure) into structures, when given.
     */
    @Override
    public HitDisplayTool getHitsAsHitDisplayTool(int[] hits, HitColoringAndAlignmentOptions options,
            List<String> fieldNames, List<Object[]> fieldValues, List<? super Molecule> molecules,
            List<byte[]> structures) throws PersistenceException, SQLException, IOException, SearchException,
            SupergraphException, PropertyNotSetException, DatabaseSearchException {
        Molecule query;
        try {
            query = queryString == null ? queryMolecule : new MolHandler(queryString).getMolecule();
        } catch (MolFormatException e) {
            throw new SearchException(e.getMessage(), e);
        }
        HitDisplayTool tool = new HitDisplayTool(query, options);
        for (Molecule hit : readHits(hits, fieldNames, fieldValues, structures)) {
            tool.add(hit);
            if (molecules != null) {
                molecules.add(hit);
            }
        }
        return tool;
    }

    /**
     * The R-group decomposition of the stored structures of the ids, in their order, by the query
     * (see RgDecompResults for the attachment types).
     *
     * @throws MolFormatException if there is no query structure or it cannot be read
     */
    @Override
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType)
            throws PersistenceException, SearchException, MolFormatException, SQLException {
        if (queryString == null && queryMolecule == null) {
            throw new MolFormatException("No query structure is set");
        }
        Molecule query = queryString == null ? queryMolecule : new MolHandler(queryString).getMolecule();
        RgDecompResults results = new RgDecompResults(query, attachmentType);
        for (Molecule hit : readHits(hits, null, null, null)) {
            results.add(hit);
        }
        return results;
    }

    /**
     * Reads the stored structures of the ids from the table, in the order of the ids (null for an
     * id not in the table); adds the values of the fields and the stored bytes to the lists given.
     */
    private List<Molecule> readHits(int[] ids, List<String> fieldNames, List<Object[]> fieldValues,
            List<byte[]> structures) throws PersistenceException {
        SqlTargetCollection<?> collection = sqlCollection();
        boolean queries = collection.getMetaData().getCollectionType().isQuery();
        StringBuilder sql = new StringBuilder("SELECT cd_structure");
        for (String name : fieldNames == null ? Collections.<String>emptyList() : fieldNames) {
            sql.append(", ").append(name);
        }
        sql.append(" FROM ").append(collection.getMetaData().getQualifiedCollectionName())
                .append(" WHERE cd_id = ?");
        List<Molecule> hits = new ArrayList<Molecule>();
        try {
            PreparedStatement ps = collection.getConnectionHandler().getConnection().prepareStatement(
                    sql.toString());
            try {
                for (int id : ids) {
                    ps.setInt(1, id);
                    ResultSet rs = ps.executeQuery();
                    try {
                        boolean found = rs.next();
                        byte[] bytes = found ? DatabaseTools.readBytes(rs, 1) : null;
                        Object[] values = new Object[fieldNames == null ? 0 : fieldNames.size()];
                        for (int i = 0; found && i < values.length; i++) {
                            values[i] = rs.getObject(i + 2);
                        }
                        hits.add(bytes == null ? null : new MolHandler(bytes, queries).getMolecule());
                        if (fieldNames != null && fieldValues != null) {
                            fieldValues.add(values);
                        }
                        if (structures != null) {
                            structures.add(bytes);
                        }
                    } finally {
                        rs.close();
                    }
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } catch (MolFormatException e) {
            throw new PersistenceException("A stored structure cannot be read: " + e.getMessage(), e);
        }
        return hits;
    }
}
