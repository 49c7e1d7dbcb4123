package beldetia.jchem.base.persist.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.LogTableCacheUpdater;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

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
        return new LogTableCacheUpdater(cacheId, tableName, antipattern);
    }

    /**
     * Creates the database objects (log table, triggers) this updater needs for a new table.
     */
    public void createTableScript(Connection con, DatabaseOptions dbOptions, String tableName,
            int mysqlTableType) throws PersistenceException {
        try {
            TableInfo.createLogTable(con, dbOptions, tableName, mysqlTableType);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Drops the database objects this updater created for a table.
     */
    public void dropTableScript(ConnectionHandler conh, Connection con, String tableName)
            throws PersistenceException {
        try {
            // The counterparts of what TableInfo.createLogTable makes: the log table, and the
            // update_id generator on Interbase or the log sequence on Oracle.
            String logTableName = TableInfo.getLogTableName(tableName);
            DBUtil.dropTable(con, logTableName);
            int dbmsType = DatabaseOptions.getDBMSType(con);
            if (dbmsType == DatabaseOptions.INTERBASE) {
                TableInfo.cleanupTrigger(conh, logTableName, "update_id");
            } else if (dbmsType == DatabaseOptions.ORACLE) {
                Statement stmt = con.createStatement();
                try {
                    stmt.executeUpdate("DROP SEQUENCE " + TableInfo.getLogSequenceName(tableName));
                } finally {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
