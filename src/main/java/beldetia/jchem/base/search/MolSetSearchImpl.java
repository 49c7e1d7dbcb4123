package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.search.EventCounter;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The search behind JChemSearch and DuplicateSearcher.
 */
public class MolSetSearchImpl implements MolSetSearch {

    private final IncidentsObserver<JCSIncidents> observer;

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

    private long regCode;

    private String licenseEnvironment;

    /** Failure of the last search, set by the search. */
    private volatile Throwable exception;

    /**
     * @param observer receives the incidents of the searches
     * @param infoLogger logger of the search statistics
     */
    public MolSetSearchImpl(IncidentsObserver<JCSIncidents> observer, Logger infoLogger) {
        this.observer = observer;
        this.infoLogger = infoLogger;
    }

    /**
     * The dissimilarity metrics that similarity search offers for the given collection type.
     */
    public static JChemSearch.DissimilarityMetrics getDissimilarityMetrics(StructureCollectionType type) {
        throw new UnsupportedOperationException("job 13");
    }

    /**
     * What the target collection's cache has to hold for a search with the given options.
     */
    public static NeededData getNeededData(JChemSearchOptions searchOptions) {
        throw new UnsupportedOperationException("job 13");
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
        return queryMolecule == null ? null : queryMolecule.toFormat("smiles");
    }

    @Override
    public void setQueryFingerprint(int[] queryFingerprint) {
        this.queryFingerprint = queryFingerprint;
    }

    @Override
    public void setPreCalculatedHashCode(Integer hashCode) {
        this.preCalculatedHashCode = hashCode;
    }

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

    @Override
    public void setRegCode(long regCode) {
        this.regCode = regCode;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    @Override
    public boolean isLicensed() {
        throw new UnsupportedOperationException("job 13");
    }

    // running

    @Override
    public void run() throws PersistenceException, MolFormatException, IOException, DatabaseSearchException,
            PropertyNotSetException {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public void cleanResults() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public ProgressiveResultHandler getProgressiveResultHandler() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public int getCurrentId() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public EventCounter getEventCounter() {
        throw new UnsupportedOperationException("job 13");
    }

    // results

    @Override
    public IntVector getHits() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public List<SContext> getResultContexts() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public boolean isMaxResultCountReached() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public boolean isMaxTimeReached() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public boolean isTargetMarkush() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public int getEnumerationCount() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public int getScreenedCount() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public int getScreenedCountTotal() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public int getScreenedCountUnique() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public int[] getScreenedResults() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public long getScreeningTime() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public long getSearchTime() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public long getFirstHitTime() {
        throw new UnsupportedOperationException("job 13");
    }

    @Override
    public Molecule[] getHitsAsMolecules(int[] hits, HitColoringAndAlignmentOptions options,
            List<String> fieldNames, List<Object[]> fieldValues) throws PersistenceException, SQLException,
            IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        throw new UnsupportedOperationException("job 14");
    }

    @Override
    public HitDisplayTool getHitsAsHitDisplayTool(int[] hits, HitColoringAndAlignmentOptions options,
            List<String> fieldNames, List<Object[]> fieldValues, List<? super Molecule> molecules,
            List<byte[]> structures) throws PersistenceException, SQLException, IOException, SearchException,
            SupergraphException, PropertyNotSetException, DatabaseSearchException {
        throw new UnsupportedOperationException("job 14");
    }

    @Override
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType)
            throws PersistenceException, SearchException, MolFormatException, SQLException {
        throw new UnsupportedOperationException("job 15");
    }
}
