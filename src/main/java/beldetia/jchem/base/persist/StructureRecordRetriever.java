package beldetia.jchem.base.persist;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;

import java.util.List;

/**
 * Reads structure records of a collection.
 */
public interface StructureRecordRetriever {

    /**
     * Iterates over the records with the given ids (all records when <code>ids</code> is null),
     * reading the given fields.
     */
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector ids,
            List<String> fieldNames) throws PersistenceException;
}
