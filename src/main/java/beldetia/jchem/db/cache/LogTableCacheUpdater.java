package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a cache current from the change log table of its structure table (&lt;TABLE&gt;_UL): each
 * insert, update and delete writes a row (update_id, update_info, cache_id) for every registered
 * cache id, with the text of UpdateLogCache.createLogInfo. markChanges hands the rows of this
 * cache over to a mark id of its own, so that rows logged while the cache reads the changes wait
 * for the next update; deleteMarkedChanges deletes the rows handed over.
 */
public class LogTableCacheUpdater implements CacheUpdater {

    private final String cacheId;

    private final String tableName;

    private final String logTableName;

    /** The cache_id that the rows being read carry; as long as a cache id, so cache_id holds it. */
    private final String markId = PrivateCacheRegistrationUtil.generateRandomID();

    private final ObserverInsteadOfTestableCodeAntipattern antipattern;

    public LogTableCacheUpdater(String cacheId, String tableName,
            ObserverInsteadOfTestableCodeAntipattern antipattern) {
        this.cacheId = cacheId;
        this.tableName = tableName;
        this.logTableName = TableInfo.getLogTableName(tableName);
        this.antipattern = antipattern;
    }

    /** The records are read from the structure table itself. */
    @Override
    public boolean isStoredInDB() {
        return true;
    }

    /** Valid while no change of the table waits in the log for this cache. */
    @Override
    public boolean isValid(ConnectionHandler conh) throws PersistenceException {
        return Integer.parseInt(query(conh, "SELECT COUNT(*) FROM " + logTableName + " WHERE "
                + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " = ?", cacheId).get(0)) == 0;
    }

    /** More than a tenth of the entries invalid. */
    @Override
    public boolean isFullReloadNeeded(int invalidItems, int itemCount) {
        return invalidItems * 10L > itemCount;
    }

    @Override
    public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler conh) {
        return new SqlStructureRecordRetriever(conh, tableName);
    }

    @Override
    public void markChanges(ConnectionHandler conh) throws PersistenceException {
        update(conh, "UPDATE " + logTableName + " SET " + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " = ? WHERE "
                + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " = ?", markId, cacheId);
    }

    /** The changes of the marked rows, in the order they were logged. */
    @Override
    public CacheChanges getChanges(ConnectionHandler conh) throws PersistenceException {
        LogTableCacheChanges changes = new LogTableCacheChanges();
        for (String updateInfo : query(conh, "SELECT " + CacheRegistrationBase.CACHE_UPDATE_INFO_FIELD_NAME
                + " FROM " + logTableName + " WHERE " + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " = ? ORDER BY "
                + CacheRegistrationBase.CACHE_UPDATE_ID_FIELD_NAME, markId)) {
            changes.add(updateInfo);
        }
        return changes;
    }

    @Override
    public void deleteMarkedChanges(ConnectionHandler conh) throws PersistenceException {
        try {
            CachePool.deleteMarkedLogRecords(logTableName, markId, conh, antipattern);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void removeLogsForExpiredCacheids(ConnectionHandler conh, List<String> cacheIds)
            throws PersistenceException {
        for (String id : cacheIds) {
            update(conh, "DELETE FROM " + logTableName + " WHERE " + CacheRegistrationBase.CACHE_ID_FIELD_NAME
                    + " = ?", id);
        }
    }

    private void update(ConnectionHandler conh, String sql, String... params) throws PersistenceException {
        try {
            CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, sql);
            try {
                for (int i = 0; i < params.length; i++) {
                    stmt.setString(i + 1, params[i]);
                }
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** The first column of the rows of a query with one parameter, as strings. */
    private List<String> query(ConnectionHandler conh, String sql, String param) throws PersistenceException {
        List<String> values = new ArrayList<String>();
        try {
            CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, sql);
            try {
                stmt.setString(1, param);
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        values.add(rs.getString(1));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return values;
    }
}
