package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;

/**
 * A structure table in an SQL database.
 */
public class SqlStructureCollectionImpl implements StructureCollection {

    private final ConnectionHandler conh;

    private final String tableName;

    /** Whether cd_structure is binary; null until the first structure is stored. */
    private Boolean binaryStructureColumn;

    private boolean compressStructure;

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
        return new SqlStructureRecord();
    }

    /**
     * Nothing is pending: StructureCollectionHandler writes each change and its change log lines
     * at once.
     */
    @Override
    public void flush() throws PersistenceException {
    }

    /** Nothing to release: the connection is the caller's. */
    @Override
    public void close() throws PersistenceException {
    }

    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    /**
     * The value that stores the structure in cd_structure: compressed bytes when the database
     * options allow compression and the column is binary, the bytes as given in a binary column
     * otherwise, and text in a text column.
     */
    public Object toStructureColumnValue(byte[] structure) throws PersistenceException {
        if (binaryStructureColumn == null) {
            binaryStructureColumn = getStructureCollectionMetaData().isCompressedStructureFieldSupported();
            try {
                compressStructure = binaryStructureColumn
                        && !DatabaseOptions.getFromDatabase(conh).doNotCompressStructureField;
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }
        if (!binaryStructureColumn) {
            return new String(structure, StandardCharsets.UTF_8);
        }
        return compressStructure ? DatabaseTools.compress(structure) : structure;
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
