package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.CollectionPhysicalConfiguration;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRepository;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * The structure tables of the database a connection handler is open on, as its property table
 * knows them.
 */
public class SqlStructureRepository implements StructureRepository {

    private final ConnectionHandler conh;

    public SqlStructureRepository(ConnectionHandler conh) {
        this.conh = conh;
    }

    @Override
    public void createCollection(StructureTableOptions options) throws PersistenceException {
        try {
            TableInfo.createTable(conh, options);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void dropCollection(String name) throws PersistenceException {
        try {
            TableInfo.deleteTable(conh, name);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Names of the structure tables (those with a tableType property); a table in the
     * connection's current schema is named without its schema.
     */
    @Override
    public String[] getAllCollectionNames() throws PersistenceException {
        try {
            String schema = conh.getConnection().getSchema();
            String[] names = new DatabaseProperties(conh, false).getTableNames();
            for (int i = 0; i < names.length; i++) {
                CollectionPhysicalConfiguration config = new SqlCollectionPhysicalConfiguration(
                        conh.getConnection(), names[i]);
                if (schema != null && schema.equals(config.getPgSchemaName())) {
                    names[i] = config.getNameWithoutSchema();
                }
            }
            return names;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
