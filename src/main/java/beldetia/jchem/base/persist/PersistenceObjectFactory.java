package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.impl.sql.SqlCollectionPhysicalConfiguration;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionMetaData;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRepository;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the objects of the persistence layer.
 */
public class PersistenceObjectFactory {

    public static AdditionalColumn createAdditionalColumn() {
        return new AdditionalColumn();
    }

    public static CollectionFieldType createCollectionFieldType() {
        return new CollectionFieldType();
    }

    public static CollectionPhysicalConfiguration createCollectionPhysicalConfiguration(Connection con,
            String tableName) throws PersistenceException {
        try {
            return new SqlCollectionPhysicalConfiguration(con, tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the structure collection of a table.
     *
     * @param conh connection
     * @param tableName the structure table
     * @param indexedTable cartridge indexed table, or null
     * @param indexedColumn cartridge indexed column, or null
     * @param tempTableToWrite temporary table of a recalculation, or null
     * @param regenerateMode whether the collection is opened to regenerate its rows
     */
    public static StructureCollection createStructureCollection(ConnectionHandler conh, String tableName,
            String indexedTable, String indexedColumn, String tempTableToWrite, boolean regenerateMode)
            throws PersistenceException {
        // Regenerating a table rewrites its own rows through the same collection.
        if (indexedTable == null && indexedColumn == null && tempTableToWrite == null) {
            return new SqlStructureCollectionImpl(conh, tableName);
        }
        throw new PersistenceException("No structure collection for cartridge index tables or temporary "
                + "recalculation tables: indexedTable=" + indexedTable + ", tempTableToWrite=" + tempTableToWrite);
    }

    public static StructureCollectionMetaData createStructureCollectionMetaData(ConnectionHandler conh,
            boolean indexTable, String tableName) throws PersistenceException {
        try {
            return createStructureCollectionMetaData(new DatabaseProperties(conh, indexTable), tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public static StructureCollectionMetaData createStructureCollectionMetaData(DatabaseProperties dbProps,
            String tableName) throws PersistenceException {
        return new SqlStructureCollectionMetaData(dbProps, tableName);
    }

    public static StructureRepository createStructureRepository(ConnectionHandler conh) {
        return new SqlStructureRepository(conh);
    }
}
