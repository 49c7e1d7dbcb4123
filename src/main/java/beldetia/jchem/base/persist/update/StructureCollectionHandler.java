/*
 * Static helpers that write structure records through JDBC. insertRecord and updateRecord build
 * SQL from the record's changed column names and bind values with setParameters. deleteRecord
 * removes one row by cd_id, and deleteMultipleRecords removes the rows a caller-given condition
 * selects. Each can call writeLog, which adds one change-log line per cache listed in the cache
 * registration table. Collection and record arguments are cast to the SQL implementations;
 * statements run on the collection's connection, are closed in finally blocks, and any
 * SQLException is wrapped in a PersistenceException.
 */
package beldetia.jchem.base.persist.update;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateLogCache;
import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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
        SqlStructureCollectionImpl sc = (SqlStructureCollectionImpl) collection;
        SqlStructureRecord sr = (SqlStructureRecord) record;
        // Only changed columns are written, in list order, which setParameters follows when
        // binding.
        List<String> columns = sr.getChangedColumns();
        Long id = sr.getId();
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(sc.getName()).append(" (");
        StringBuilder params = new StringBuilder();
        // A preset id is written as the cd_id column; with a null id the table assigns one, and it
        // is read back from the generated keys below.
        if (id != null) {
            sql.append("cd_id, ");
            params.append("?, ");
        }
        // For example, id 5 and columns [A, B] give "INSERT INTO T (cd_id, A, B) VALUES (?, ?,
        // ?)".
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(columns.get(i));
            params.append(i > 0 ? ", ?" : "?");
        }
        sql.append(") VALUES (").append(params).append(")");
        Connection con = sc.getConnectionHandler().getConnection();
        try {
            // Generated keys are requested only when the table has to assign the id.
            PreparedStatement ps = id == null ? con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)
                    : con.prepareStatement(sql.toString());
            try {
                // JDBC parameters start at 1; when cd_id is bound it takes parameter 1, so column
                // values start at 2.
                int index = 1;
                if (id != null) {
                    ps.setLong(index++, id.longValue());
                }
                setParameters(ps, index, sc, sr, columns);
                ps.executeUpdate();
                if (id == null) {
                    ResultSet rs = ps.getGeneratedKeys();
                    try {
                        rs.next();
                        // The first generated key column is taken as the new cd_id, so the log
                        // line below can name the row.
                        id = Long.valueOf(rs.getLong(1));
                    } finally {
                        rs.close();
                    }
                }
            } finally {
                ps.close();
            }
            // Without returnLastId the record keeps its null id, but the log line below still uses
            // the id read back.
            if (returnLastId) {
                record.setId(id);
            }
            if (logging) {
                writeLog(sc, UpdateLogCache.CACHE_TYPE_INSERT, id.intValue());
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Stores a changed record under its id.
     *
     * @param logging whether the change is written to the change log
     */
    public static void updateRecord(StructureCollection collection, StructureRecord record, boolean logging)
            throws PersistenceException {
        SqlStructureCollectionImpl sc = (SqlStructureCollectionImpl) collection;
        SqlStructureRecord sr = (SqlStructureRecord) record;
        // The id is needed for the WHERE clause; without one, nothing is sent to the database.
        if (sr.getId() == null) {
            throw new PersistenceException("No cd_id is set for the record to update in " + sc.getName());
        }
        List<String> columns = sr.getChangedColumns();
        // For example, columns [A, B] give "UPDATE T SET A = ?, B = ? WHERE cd_id = ?".
        StringBuilder sql = new StringBuilder("UPDATE ").append(sc.getName()).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" = ?");
        }
        sql.append(" WHERE cd_id = ?");
        try {
            PreparedStatement ps = sc.getConnectionHandler().getConnection().prepareStatement(sql.toString());
            try {
                // setParameters returns the index after the last column, columns.size() + 1, which
                // is where the cd_id is bound.
                int index = setParameters(ps, 1, sc, sr, columns);
                ps.setLong(index, sr.getId().longValue());
                // Zero affected rows means no row has this id; this is raised as an error, so no
                // log line is written.
                if (ps.executeUpdate() == 0) {
                    throw new PersistenceException("No row with cd_id " + sr.getId() + " in " + sc.getName());
                }
            } finally {
                ps.close();
            }
            if (logging) {
                writeLog(sc, UpdateLogCache.CACHE_TYPE_UPDATE, sr.getId().intValue());
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * @param logging whether the change is written to the change log
     */
    public static void deleteRecord(StructureCollection collection, int cdId, boolean logging)
            throws PersistenceException {
        SqlStructureCollectionImpl sc = (SqlStructureCollectionImpl) collection;
        try {
            PreparedStatement ps = sc.getConnectionHandler().getConnection()
                    .prepareStatement("DELETE FROM " + sc.getName() + " WHERE cd_id = ?");
            int deleted;
            try {
                ps.setInt(1, cdId);
                deleted = ps.executeUpdate();
            } finally {
                ps.close();
            }
            // A delete that matched no row writes no log line, whereas updateRecord throws in that
            // case.
            if (logging && deleted > 0) {
                writeLog(sc, UpdateLogCache.CACHE_TYPE_DELETE, cdId);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes the records that an SQL condition selects.
     *
     * @param logging whether the changes are written to the change log
     */
    public static void deleteMultipleRecords(StructureCollection collection, String where, boolean logging)
            throws PersistenceException {
        // The same condition text feeds both the SELECT of logged ids and the DELETE, so the
        // logged ids match the deleted rows.
        SqlStructureCollectionImpl sc = (SqlStructureCollectionImpl) collection;
        Connection con = sc.getConnectionHandler().getConnection();
        try {
            // The ids are read first for the change log: up to IDS_NO_TO_BUFFER deletions are
            // logged one by one, more as one "Deletes" line.
            IntVector ids = new IntVector();
            // With logging off, ids stays empty, so at the branch below neither the DELETES line
            // nor any DELETE line is written.
            if (logging) {
                Statement stmt = con.createStatement();
                try {
                    ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + sc.getName() + " WHERE " + where);
                    while (rs.next()) {
                        ids.add(rs.getInt(1));
                    }
                    rs.close();
                } finally {
                    stmt.close();
                }
            }
            // The delete runs only after the ids are read, because afterwards the rows are gone.
            Statement stmt = con.createStatement();
            try {
                stmt.executeUpdate("DELETE FROM " + sc.getName() + " WHERE " + where);
            } finally {
                stmt.close();
            }
            if (ids.size() > UpdateLogCache.IDS_NO_TO_BUFFER) {
                // A single line with cdId 0 stands for the whole batch instead of naming each row.
                writeLog(sc, UpdateLogCache.CACHE_TYPE_DELETES, 0);
            } else {
                for (int i = 0; i < ids.size(); i++) {
                    writeLog(sc, UpdateLogCache.CACHE_TYPE_DELETE, ids.get(i));
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Iterates over every record of the collection, reading the given fields.
     */
    public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(
            StructureRecordRetriever retriever, List<String> fieldNames) throws PersistenceException {
        // Passes null as the first argument together with the field names; the returned iterator
        // holds a resource and has to be closed.
        return retriever.getRecordIterator(null, fieldNames);
    }

    /** Binds the record's values of the columns from the given parameter index; returns the next index. */
    private static int setParameters(PreparedStatement ps, int index, SqlStructureCollectionImpl sc,
            SqlStructureRecord sr, List<String> columns) throws SQLException, PersistenceException {
        // Each column takes one parameter index, in the same order the SQL text lists the columns.
        for (String column : columns) {
            Object value = sr.getValue(column);
            Integer sqlType = sr.getSqlType(column);
            // CD_STRUCTURE is bound from getStructureAsByteArray, converted by the collection; its
            // getValue only decides whether the value is null.
            if (column.equals("CD_STRUCTURE") && value != null) {
                value = sc.toStructureColumnValue(sr.getStructureAsByteArray());
            }
            if (value == null) {
                // setNull needs an SQL type: the one recorded on the record, or otherwise the one
                // the driver's parameter metadata reports.
                ps.setNull(index, sqlType == null ? ps.getParameterMetaData().getParameterType(index) : sqlType);
            } else if (sqlType == null) {
                // Without a recorded type, the driver picks the SQL type from the Java value.
                ps.setObject(index, value);
            } else {
                ps.setObject(index, value, sqlType);
            }
            index++;
        }
        return index;
    }

    /**
     * Writes the change log line of a change (UpdateLogCache.createLogInfo) into the table's log
     * table once for each registered cache id.
     */
    private static void writeLog(SqlStructureCollectionImpl sc, byte updateCode, int cdId) throws SQLException {
        ConnectionHandler conh = sc.getConnectionHandler();
        String registrationTable = DatabaseProperties.getCacheRegistrationTableName(conh);
        // Without a registration table no cache is listed, so the change is stored but not logged.
        if (!TableInfo.isTableExists(conh, registrationTable)) {
            return;
        }
        Connection con = conh.getConnection();
        // Every registered cache id is read, because each cache gets its own copy of the log line.
        List<String> cacheIds = new ArrayList<String>();
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT " + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " FROM "
                    + registrationTable);
            while (rs.next()) {
                cacheIds.add(rs.getString(1));
            }
            rs.close();
        } finally {
            stmt.close();
        }
        // No registered caches means no one reads the log, so nothing is inserted.
        if (cacheIds.isEmpty()) {
            return;
        }
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + TableInfo.getLogTableName(sc.getName()) + " ("
                + CacheRegistrationBase.CACHE_UPDATE_INFO_FIELD_NAME + ", " + CacheRegistrationBase.CACHE_ID_FIELD_NAME
                + ") VALUES (?, ?)");
        try {
            // The log info is computed and bound once; only the cache id changes between
            // executions, so 3 registered caches give 3 rows with the same info.
            ps.setString(1, UpdateLogCache.createLogInfo(updateCode, cdId, true));
            for (String cacheId : cacheIds) {
                ps.setString(2, cacheId);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }
}
