package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.file.ProgressWriter;

import java.util.Map;

/**
 * A structure table seen as a collection of structure records.
 */
public interface StructureCollection {

    String getName();

    StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException;

    /**
     * Returns a new record of this collection to be filled in and stored.
     */
    StructureRecord getEmptyStructureRecord() throws PersistenceException;

    /**
     * Writes pending changes (among them the update log entries).
     */
    void flush() throws PersistenceException;

    void close() throws PersistenceException;

    int getPrecalculatedRowCount() throws PersistenceException;

    void resetPreCalculatedValues() throws PersistenceException;

    void setPreCalculated(int cdId, boolean value) throws PersistenceException;

    /**
     * Recalculates the computed columns of the collection.
     *
     * @param changeStandardization whether the standardizer configuration changes
     * @param standardizerConfig the new standardizer configuration
     * @param calculatePairs Chemical Terms column name - expression pairs to recalculate
     * @param tautomerDfCol whether the tautomer duplicate filtering column is used (null: unchanged)
     * @param pw progress monitor, may be null
     * @param process kind of recalculation: 0 every row, 2 the rows not flagged as pre-calculated
     * @return true if every row was recalculated
     */
    boolean recalculateCollection(boolean changeStandardization, String standardizerConfig,
            Map<String, String> calculatePairs, Boolean tautomerDfCol, ProgressWriter pw, int process)
            throws PersistenceException;
}
