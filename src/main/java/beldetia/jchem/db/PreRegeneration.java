package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * The temporary table a regeneration in pre-regeneration mode writes into: cd_id and the columns
 * the regeneration computes, with the types they have in the structure table, so that the
 * structure table itself stays untouched until the values are taken over.
 */
public class PreRegeneration {

    private static final String TEMP_TABLE_SUFFIX = "_PR";

    private final ConnectionHandler conh;

    public PreRegeneration(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Name of the temporary table that belongs to the structure table: the name with "_PR"
     * appended, so that "mols" and its schema-qualified form "PUBLIC.MOLS" name the same table.
     */
    public static String getTempTableName(String tableName) {
        return tableName + TEMP_TABLE_SUFFIX;
    }

    /**
     * Creates the temporary table of the structure table for a regeneration in the given mode;
     * only mode 1 (pre-regeneration of the Chemical Terms columns, see CTColumnRegenerator) writes
     * into one.
     */
    public void createTempTable(String tableName, int mode) throws SQLException {
        if (mode != 1) {
            throw new IllegalArgumentException("Regeneration mode " + mode + " has no temporary table");
        }
        String[] columns = new DatabaseProperties(conh, false).getChemTermColumns(tableName);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTempTableName(tableName))
                .append(" (cd_id INTEGER NOT NULL PRIMARY KEY");
        Connection con = conh.getConnection();
        if (columns.length > 0) {
            StringBuilder select = new StringBuilder("SELECT ");
            for (int i = 0; i < columns.length; i++) {
                select.append(i > 0 ? ", " : "").append(columns[i]);
            }
            Statement stmt = con.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(select.append(" FROM ").append(tableName).append(" WHERE 1=2")
                        .toString());
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= columns.length; i++) {
                    sql.append(", ").append(columns[i - 1]).append(" ").append(md.getColumnTypeName(i))
                            .append(getTypeSize(md, i));
                }
                rs.close();
            } finally {
                stmt.close();
            }
        }
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql.append(")").toString());
        } finally {
            stmt.close();
        }
    }

    public void removeTempTable(String tableName) throws SQLException {
        DBUtil.dropTable(conh.getConnection(), getTempTableName(tableName));
    }

    /** The size part of a column type: the length of character and binary types, precision and scale of decimals. */
    private static String getTypeSize(ResultSetMetaData md, int column) throws SQLException {
        switch (md.getColumnType(column)) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
            return "(" + md.getPrecision(column) + ")";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "(" + md.getPrecision(column) + "," + md.getScale(column) + ")";
        default:
            return "";
        }
    }
}
