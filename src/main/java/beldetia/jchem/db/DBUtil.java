/*
 * Runs schema-changing and counting SQL through plain JDBC statements: row counts, dropping
 * tables, adding and dropping columns and indexes. Each method builds its SQL by joining the given
 * names into the text unquoted, so qualified names pass through, and adapts the text to the DBMS
 * type that DatabaseOptions reports for the connection. Every schema-changing method throws
 * IllegalArgumentException for a composite database before any SQL runs. The derived names from
 * getDefaultIndexName and getDefaultMssqlNullConstraintName tie the methods together: dropColumn
 * rebuilds the same names to remove the constraint made by addColumn and the index made by the
 * two-argument addIndex.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil
{
    /**
     * Prefix of every index name from getDefaultIndexName; dropColumn depends on it to find the
     * index to drop.
     */
    public static final String INDEX_PREFIX = "idx_";
    /**
     * Prefix of the named default constraint that addColumn creates on SQL Server and dropColumn
     * removes again.
     */
    public static final String MSSQL_NULL_CONSTRAINT_PREFIX = "null_";


    /**
     * Reads the single COUNT(*) value from the first result row; the result set and statement are
     * closed even when reading fails, but the connection stays open for the caller.
     */
    public static int getRowCount(Connection con, String tableName) throws SQLException
    {
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM "+tableName);
            try {
                rs.next();
                return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }


    public static void dropTable(Connection con, String tableName) throws SQLException
    {
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // A composite database is refused here, before any SQL text is built.
        if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException(
                "JChem does not support table dropping for Composite Databases.");
        }

        String sql = "DROP TABLE "+tableName;
        int dbms = DatabaseOptions.getDBMSType(con);
        // Oracle gets CASCADE CONSTRAINTS and PostgreSQL gets CASCADE, so objects depending on the
        // table are dropped along with it; other DBMS types get a plain DROP TABLE.
        if (dbms == DatabaseOptions.ORACLE){
            sql=sql+" CASCADE CONSTRAINTS";
        
        } else if (dbms == DatabaseOptions.POSTGRESQL){
            sql = sql+" CASCADE";
        }

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    public static void addColumn(Connection con, String tableName, String columnName, String columnType) throws SQLException
    {
        int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException(
                "JChem does not support altering table for Composite Databases.");
        }

        // MS SQL Server replaces the plain default with a named default constraint so that
        // dropColumn can later drop it by the same derived name. Access adds no default clause.
        String sql = "ALTER TABLE "+tableName+" ADD "+columnName+" "+columnType+" DEFAULT NULL";
        if (dbms == DatabaseOptions.MSSQLSERVER){
            sql = "ALTER TABLE "+tableName+" ADD "+columnName+" "+columnType+", CONSTRAINT ["+
                       getDefaultMssqlNullConstraintName(tableName, columnName)
                        +"] DEFAULT NULL FOR ["+columnName+"]";
        }

        if (dbms == DatabaseOptions.ACCESS) {
            sql = "ALTER TABLE "+tableName+" ADD COLUMN "+columnName+" "+columnType;
        }

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    /**
     * Clears what stands in the way of the column first, then drops the column; only an
     * SQLException from the final DROP COLUMN reaches the caller.
     */
    public static void dropColumn(Connection con, String tableName, String columnName) throws SQLException
    {
        int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException(
                "JChem does not support altering table for Composite Databases.");
        }
        Statement stmt = con.createStatement();

        // SQL Server will not drop a column that still has a default constraint bound to it, so
        // the derived constraint goes first; an SQLException here is ignored, so a column without
        // that constraint still reaches the later steps.
        if (dbms == DatabaseOptions.MSSQLSERVER) {
           try {
                String sql = "ALTER TABLE "+tableName+" DROP CONSTRAINT "+
                                getDefaultMssqlNullConstraintName(tableName, columnName);
                stmt.executeUpdate(sql);
            } catch (SQLException e) {
            } finally {
                stmt.close();
            }
            // The statement was closed in the finally block, so later steps need a new one.
            stmt = con.createStatement();
        }

        // Only the index with the default derived name is dropped; an index made through the
        // four-argument addIndex with another name is not touched, and a missing index is ignored.
        if (dbms == DatabaseOptions.MSSQLSERVER ||
            dbms == DatabaseOptions.ACCESS) {
            try {
                String sql = "DROP INDEX "
                    +getDefaultIndexName(columnName)+" ON "+tableName;
                stmt.executeUpdate(sql);
            } catch (SQLException e) {
            } finally {
                stmt.close();
            }
            stmt = con.createStatement();
        }

        try {
            String sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    public static void addIndex(Connection con, String tableName, String columnName,
                                String indexName) throws SQLException
    {
        int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException(
                "JChem does not support creating index for Composite Databases.");
        }

        Statement stmt = con.createStatement();
        try {
            String sql = "CREATE INDEX "+indexName+" ON "+tableName+"("+columnName+")";
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    /**
     * Uses the derived name, e.g. column "Fp1" gives index "idx_fp1", which is the name dropColumn
     * later looks for.
     */
    public static void addIndex(Connection con, String tableName, String columnName) throws SQLException
    {
        addIndex(con,tableName,columnName,getDefaultIndexName(columnName));
    }


	/**
	 * Dots are replaced so a qualified table still gives one identifier, e.g. table "dbo.Mols"
	 * with column "Fp1" gives "null_dbo_mols_fp1".
	 */
	public static String getDefaultMssqlNullConstraintName(String tableName, String columnName) {
		return (MSSQL_NULL_CONSTRAINT_PREFIX + (tableName.replace(".", "_") + "_" + columnName)).toLowerCase();
	}

    public static String getDefaultIndexName(String columnName)
    {
        return (INDEX_PREFIX+columnName).toLowerCase();
    }

    //Matches the ORDER BY clause
    public static boolean isSqlContainsOrderBy(String sql) {
    	// Matching ignores case because the text is upper-cased first, and spans line breaks.
    	// ORDER BY must have whitespace before and after it, so a statement that starts or ends
    	// with it does not match. Null returns false.
    	String sqlOrderByRegex = "(?s).*\\sORDER\\s+BY\\s.*";
    	// For example "SELECT a FROM t\nORDER  BY a" matches, because \s covers the line break and
    	// \s+ allows several spaces between the two words.
    	return sql == null ? false : sql.toUpperCase().matches(sqlOrderByRegex);
    }
}
