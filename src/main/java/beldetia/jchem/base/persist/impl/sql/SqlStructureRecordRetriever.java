package beldetia.jchem.base.persist.impl.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.util.ConnectionHandler;

import beldetia.util.DatabaseTools;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the rows of a structure table as structure records, ordered by cd_id. The values are kept
 * as read and converted when a getter asks for them, so a value that cannot be taken (a NULL
 * fingerprint column, say) fails the loading of its own record only.
 */
public class SqlStructureRecordRetriever implements StructureRecordRetriever {

    /** Ids asked for in one query. */
    private static final int IDS_PER_QUERY = 500;

    private final ConnectionHandler conh;

    private final String tableName;

    public SqlStructureRecordRetriever(ConnectionHandler conh, String tableName) {
        this.conh = conh;
        this.tableName = tableName;
    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector ids,
            List<String> fieldNames) throws PersistenceException {
        return new RecordIterator(ids, String.join(", ", fieldNames));
    }

    /**
     * Runs one query for all records, or one for each slice of the ids, and steps through their
     * rows.
     */
    private class RecordIterator implements CloseableExIterator<StructureRecord, PersistenceException> {

        private final IntVector ids;

        private final String columns;

        /** Position in ids of the first id of the next query. */
        private int nextIndex;

        private PreparedStatement stmt;

        private ResultSet rs;

        /** Whether rs stands on a row that next() has not given yet. */
        private boolean onRow;

        RecordIterator(IntVector ids, String columns) {
            this.ids = ids;
            this.columns = columns;
        }

        @Override
        public boolean hasNext() throws PersistenceException {
            try {
                while (!onRow) {
                    if (rs != null && rs.next()) {
                        onRow = true;
                    } else if (!query()) {
                        return false;
                    }
                }
                return true;
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }

        @Override
        public StructureRecord next() throws PersistenceException {
            if (!hasNext()) {
                throw new PersistenceException("No more records in " + tableName);
            }
            onRow = false;
            try {
                SqlStructureRecord record = new SqlStructureRecord();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String column = md.getColumnLabel(i);
                    Object value = rs.getObject(i);
                    if (column.equalsIgnoreCase("cd_structure")) {
                        value = DatabaseTools.readBytes(rs, i);
                    } else if (value instanceof Blob) {
                        value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
                    } else if (value instanceof Clob) {
                        value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                    }
                    if (column.equalsIgnoreCase("cd_id")) {
                        record.setId(((Number) value).longValue());
                    } else {
                        record.setValue(column, value, false);
                    }
                }
                return record;
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }

        /** Opens the next query; false when there is none left. */
        private boolean query() throws SQLException {
            if (ids == null ? rs != null : nextIndex >= ids.size()) {
                return false;
            }
            if (stmt != null) {
                stmt.close();
            }
            StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tableName);
            int count = 0;
            if (ids != null) {
                count = Math.min(IDS_PER_QUERY, ids.size() - nextIndex);
                sql.append(" WHERE cd_id IN (");
                for (int i = 0; i < count; i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                }
                sql.append(")");
            }
            stmt = conh.getConnection().prepareStatement(sql.append(" ORDER BY cd_id").toString());
            for (int i = 0; i < count; i++) {
                stmt.setInt(i + 1, ids.get(nextIndex++));
            }
            rs = stmt.executeQuery();
            return true;
        }

        @Override
        public void close() throws PersistenceException {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }
    }
}
