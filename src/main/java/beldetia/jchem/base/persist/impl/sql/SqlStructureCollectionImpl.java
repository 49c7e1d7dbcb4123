package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.util.Map;

/**
 * A structure table in an SQL database.
 */
public class SqlStructureCollectionImpl implements StructureCollection {

    private final ConnectionHandler conh;

    private final String tableName;

    public SqlStructureCollectionImpl(ConnectionHandler conh, String tableName) throws PersistenceException {
        this.conh = conh;
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException {
        return PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, tableName);
    }

    @Override
    public StructureRecord getEmptyStructureRecord() throws PersistenceException {
        throw new UnsupportedOperationException("job 8");
    }

    @Override
    public void flush() throws PersistenceException {
        throw new UnsupportedOperationException("job 8");
    }

    @Override
    public void close() throws PersistenceException {
        throw new UnsupportedOperationException("job 8");
    }

    @Override
    public int getPrecalculatedRowCount() throws PersistenceException {
        throw new UnsupportedOperationException("job 12");
    }

    @Override
    public void resetPreCalculatedValues() throws PersistenceException {
        throw new UnsupportedOperationException("job 12");
    }

    @Override
    public void setPreCalculated(int cdId, boolean value) throws PersistenceException {
        throw new UnsupportedOperationException("job 12");
    }

    @Override
    public boolean recalculateCollection(boolean changeStandardization, String standardizerConfig,
            Map<String, String> calculatePairs, Boolean tautomerDfCol, ProgressWriter pw, int process)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 12");
    }
}
