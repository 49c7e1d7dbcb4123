package beldetia.jchem.base.persist.update;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.util.CloseableExIterator;

import java.util.List;

/**
 * Stores, changes and deletes records of structure collections.
 */
public class StructureCollectionHandler {

    /**
     * Stores a new record.
     *
     * @param logging whether the change is written to the change log
     * @param returnLastId whether the id assigned by the table is set back on the record
     */
    public static void insertRecord(StructureCollection collection, StructureRecord record, boolean logging,
            boolean returnLastId) throws PersistenceException {
        throw new UnsupportedOperationException("job 8");
    }

    /**
     * Stores a changed record under its id.
     *
     * @param logging whether the change is written to the change log
     */
    public static void updateRecord(StructureCollection collection, StructureRecord record, boolean logging)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 9");
    }

    /**
     * @param logging whether the change is written to the change log
     */
    public static void deleteRecord(StructureCollection collection, int cdId, boolean logging)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 10");
    }

    /**
     * Deletes the records that an SQL condition selects.
     *
     * @param logging whether the changes are written to the change log
     */
    public static void deleteMultipleRecords(StructureCollection collection, String where, boolean logging)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 10");
    }

    /**
     * Iterates over every record of the collection, reading the given fields.
     */
    public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(
            StructureRecordRetriever retriever, List<String> fieldNames) throws PersistenceException {
        return retriever.getRecordIterator(null, fieldNames);
    }
}
