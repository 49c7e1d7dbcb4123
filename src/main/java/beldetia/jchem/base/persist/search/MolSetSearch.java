/*
 * Interface of a search of one query over a target collection, with declarations grouped into
 * query, settings, running and results. The query is given as a string or a molecule, optionally
 * with a precalculated fingerprint, hash code, generic tautomer and SMILES. Options, target
 * collection, screener, timeout checker, thread count, output targets and licensing are set, run
 * and stop drive the search, and getters report hits, result contexts, screening counts and
 * timings. Hits can be turned into molecules, a HitDisplayTool or R-group decomposition results.
 */
package beldetia.jchem.base.persist.search;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.search.ProgressiveResultHandler;
import beldetia.jchem.base.search.Screener;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Search of one query over a target collection.
 */
public interface MolSetSearch {

    /**
     * Tells a running search when its time is up.
     */
    interface TimeoutChecker {

        /** Whether the time of the search is up; the search then ends with what it found. */
        boolean hasExpired();
    }

    // query

    void setQueryStructure(String queryStructure);

    /**
     * Alternative to the string form; getQueryStructure returns this molecule converted to SMILES.
     */
    void setQueryStructure(Molecule queryStructure);

    /**
     * The query as SMILES: the string set, or the molecule set converted.
     */
    String getQueryStructure();

    void setQueryFingerprint(int[] queryFingerprint);

    /**
     * Takes an Integer rather than an int, so null can be passed where no hash code is given.
     */
    void setPreCalculatedHashCode(Integer hashCode);

    void setPreCalculatedGenericTautomer(Molecule genericTautomer);

    void setPreCalculatedSmiles(String smiles);

    void setStandardizationDisabled(boolean disabled);

    // settings

    void setSearchOptions(JChemSearchOptions searchOptions);

    void setTargetCollection(TargetCollection targetCollection);

    void setScreener(Screener screener);

    /**
     * The TimeoutChecker declared at the top of this interface; its hasExpired decides when a
     * running search ends early.
     */
    void setTimer(TimeoutChecker timer);

    void setNumberOfProcessingThreads(int threads);

    int getNumberOfProcessingThreads();

    void setInfoToStdError(boolean infoToStdError);

    void setInfoToErrBuf(StringBuilder infoToErrBuf);

    void setProgressMessage(String message);

    String getProgressMessage();

    void setRegCode(long regCode);

    void setLicenseEnvironment(String env);

    boolean isLicensed();

    // running

    void run() throws PersistenceException, MolFormatException, IOException, DatabaseSearchException,
            PropertyNotSetException;

    void stop();

    void cleanResults();

    ProgressiveResultHandler getProgressiveResultHandler();

    Throwable getException();

    int getCurrentId();

    EventCounter getEventCounter();

    // results

    IntVector getHits();

    List<SContext> getResultContexts();

    boolean isMaxResultCountReached();

    boolean isMaxTimeReached();

    boolean isTargetMarkush();

    int getEnumerationCount();

    int getScreenedCount();

    int getScreenedCountTotal();

    int getScreenedCountUnique();

    int[] getScreenedResults();

    long getScreeningTime();

    long getSearchTime();

    long getFirstHitTime();

    /**
     * fieldNames and fieldValues are caller-supplied lists passed along with the hit ids, and the
     * method declares many checked exceptions, so callers must handle each or a supertype.
     */
    Molecule[] getHitsAsMolecules(int[] hits, HitColoringAndAlignmentOptions options, List<String> fieldNames,
            List<Object[]> fieldValues) throws PersistenceException, SQLException, IOException, SearchException,
            SupergraphException, PropertyNotSetException, DatabaseSearchException;

    /**
     * The molecules parameter is a List<? super Molecule>, so a list of Molecule or of any
     * supertype, such as Object, can be passed.
     */
    HitDisplayTool getHitsAsHitDisplayTool(int[] hits, HitColoringAndAlignmentOptions options,
            List<String> fieldNames, List<Object[]> fieldValues, List<? super Molecule> molecules,
            List<byte[]> structures) throws PersistenceException, SQLException, IOException, SearchException,
            SupergraphException, PropertyNotSetException, DatabaseSearchException;

    /**
     * Takes only hit ids and an int attachment type, unlike the two methods above, which also take
     * field and coloring options.
     */
    RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType)
            throws PersistenceException, SearchException, MolFormatException, SQLException;
}
