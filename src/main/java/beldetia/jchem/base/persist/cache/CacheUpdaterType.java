package beldetia.jchem.base.persist.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;

/**
 * Ways of keeping caches current. The name is stored as the table property cacheUpdaterType.
 */
public enum CacheUpdaterType {

    /** Changes are read from the table's change log table (&lt;TABLE&gt;_UL). */
    LOG_TABLE;

    public static CacheUpdaterType getDefaultType() {
        return LOG_TABLE;
    }

    public CacheUpdater createCacheUpdater(ConnectionHandler conh, String cacheId, String tableName,
            ObserverInsteadOfTestableCodeAntipattern antipattern) throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    /**
     * Creates the database objects (log table, triggers) this updater needs for a new table.
     */
    public void createTableScript(Connection con, DatabaseOptions dbOptions, String tableName,
            int mysqlTableType) throws PersistenceException {
        throw new UnsupportedOperationException("job 4");
    }

    /**
     * Drops the database objects this updater created for a table.
     */
    public void dropTableScript(ConnectionHandler conh, Connection con, String tableName)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 5");
    }
}
