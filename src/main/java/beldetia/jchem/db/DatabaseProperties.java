package beldetia.jchem.db;

import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the property table named by {@link ConnectionHandler#getPropertyTable()}
 * (columns prop_name, prop_value). The table is created when it does not exist yet.
 * <p>
 * Table properties are stored under "table.&lt;TABLE&gt;.&lt;name&gt;", or
 * "idxtable.&lt;TABLE&gt;.&lt;name&gt;" when the object was made for index tables. &lt;TABLE&gt; is
 * the name with schema ({@link TableInfo#getTableNameWithSchema}), so "mols", "MOLS" and
 * "PUBLIC.MOLS" name the same table's properties on HSQLDB.
 * Storing a null value removes the property, so a later read gives null again.
 */
public class DatabaseProperties {

    private static final String NAME_COLUMN = "prop_name";
    private static final String VALUE_COLUMN = "prop_value";
    private static final int NAME_LENGTH = 255;
    private static final int VALUE_LENGTH = 4000;

    /** Default table type (any structures) for a table without a tableType property. */
    private static final int DEFAULT_TABLE_TYPE = 2;

    /** The DBMS code of the connection, see {@link DatabaseOptions#getDBMSType(Connection)}. */
    public int dbmsType;

    private final Connection con;
    private final String propertyTable;
    private final boolean indexTable;

    public DatabaseProperties(ConnectionHandler conh, boolean indexTable) throws SQLException {
        this.con = conh.getConnection();
        this.propertyTable = conh.getPropertyTable();
        this.indexTable = indexTable;
        this.dbmsType = DatabaseOptions.getDBMSType(con);
        if (!TableInfo.isTableExists(con, propertyTable)) {
            createPropertyTable();
        }
    }

    /**
     * Name of the cache registration table: the stored name, or "&lt;propertyTable&gt;_CR" when
     * none is stored.
     */
    public static String getCacheRegistrationTableName(ConnectionHandler conh) throws SQLException {
        String name = new DatabaseProperties(conh, false).getCacheRegistrationTableName();
        if (name == null) {
            name = conh.getPropertyTable() + "_CR";
        }
        return name;
    }

    /** The stored name of the cache registration table, or null if it was never set. */
    public String getCacheRegistrationTableName() throws SQLException {
        return getProperty(CacheRegistrationBase.PROP_CACHE_REGISTRATION_TABLE_NAME);
    }

    /** Stores "&lt;propertyTable&gt;_CR" as the cache registration table name and returns it. */
    public String setCacheRegistrationTableName() throws SQLException {
        String name = propertyTable + "_CR";
        setProperty(CacheRegistrationBase.PROP_CACHE_REGISTRATION_TABLE_NAME, name);
        return name;
    }

    /** Value of the property, or null if it is not set. */
    public String getProperty(String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + VALUE_COLUMN + " FROM " + propertyTable
                + " WHERE " + NAME_COLUMN + " = ?");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? rs.getString(1) : null;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Integer value of the property, or Integer.MIN_VALUE if it is not set. A value that is not
     * a number throws NumberFormatException.
     */
    public int getIntProperty(String name) throws SQLException {
        String value = getProperty(name);
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        return Integer.parseInt(value.trim());
    }

    /** Inserts or replaces the property; a null value deletes it. */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        int updated;
        PreparedStatement ps = con.prepareStatement("UPDATE " + propertyTable + " SET " + VALUE_COLUMN
                + " = ? WHERE " + NAME_COLUMN + " = ?");
        try {
            ps.setString(1, value);
            ps.setString(2, name);
            updated = ps.executeUpdate();
        } finally {
            ps.close();
        }
        if (updated == 0) {
            ps = con.prepareStatement("INSERT INTO " + propertyTable + " (" + NAME_COLUMN + ", "
                    + VALUE_COLUMN + ") VALUES (?, ?)");
            try {
                ps.setString(1, name);
                ps.setString(2, value);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }

    public String getTableProperty(String tableName, String name) throws SQLException {
        return getProperty(getTablePropertyPrefix(tableName) + name);
    }

    public void setTableProperty(String tableName, String name, String value) throws SQLException {
        setProperty(getTablePropertyPrefix(tableName) + name, value);
    }

    /** Deletes every property of the table (all keys starting with "[idx]table.&lt;TABLE&gt;."). */
    public void deleteTableProperties(String tableName) throws SQLException {
        for (String name : getPropertyNames(getTablePropertyPrefix(tableName))) {
            deleteProperty(name);
        }
    }

    /** The tableType property of the table, 2 (any structures) when it is not set. */
    public int getTableType(String tableName) throws SQLException {
        String value = getTableProperty(tableName, "tableType");
        if (value == null) {
            return DEFAULT_TABLE_TYPE;
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * The cache updater type stored by TableInfo.saveCreationProperties (table property
     * cacheUpdaterType, the enum constant's name), or the default type when it is not set.
     */
    public CacheUpdaterType getCacheUpdaterType(String tableName) throws SQLException {
        String value = getTableProperty(tableName, "cacheUpdaterType");
        if (value == null) {
            return CacheUpdaterType.getDefaultType();
        }
        return CacheUpdaterType.valueOf(value);
    }

    /** Chemical Terms expression of the column, or null if the column has none. */
    public String getChemTermForColumn(String tableName, String columnName) throws SQLException {
        return getProperty(CTColumnPropUtil.getChemTermColumnPropName(getTableNameWithSchema(tableName),
                indexTable, columnName));
    }

    public void setChemTermForColumn(String tableName, String columnName, String expression) throws SQLException {
        setProperty(CTColumnPropUtil.getChemTermColumnPropName(getTableNameWithSchema(tableName), indexTable,
                columnName), expression);
    }

    /** Names (upper case) of the table's Chemical Terms columns, sorted; empty if none. */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        String prefix = CTColumnPropUtil.getChemTermColumnPropNamePfx(getTableNameWithSchema(tableName), indexTable);
        List<String> names = getPropertyNames(prefix);
        String[] columns = new String[names.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = names.get(i).substring(prefix.length());
        }
        return columns;
    }

    public boolean isDatabaseReadonly() throws SQLException {
        return con.getMetaData().isReadOnly();
    }

    /** Names (with schema) of the tables that have a tableType property, sorted. */
    public String[] getTableNames() throws SQLException {
        String prefix = (indexTable ? "idx" : "") + "table.";
        String suffix = ".tableType";
        List<String> tables = new ArrayList<String>();
        for (String name : getPropertyNames(prefix)) {
            if (name.endsWith(suffix) && name.length() > prefix.length() + suffix.length()) {
                tables.add(name.substring(prefix.length(), name.length() - suffix.length()));
            }
        }
        return tables.toArray(new String[0]);
    }

    /** The table name as the property keys hold it. */
    public String getTableNameWithSchema(String tableName) throws SQLException {
        return TableInfo.getTableNameWithSchema(con, tableName);
    }

    public boolean isIndexTable() {
        return indexTable;
    }

    public Connection getConnection() {
        return con;
    }

    /** "table.&lt;TABLE&gt;." or, for index tables, "idxtable.&lt;TABLE&gt;.". */
    String getTablePropertyPrefix(String tableName) throws SQLException {
        return (indexTable ? "idx" : "") + "table." + getTableNameWithSchema(tableName) + ".";
    }

    /** Names of all properties starting with the prefix, sorted. */
    List<String> getPropertyNames(String prefix) throws SQLException {
        List<String> names = new ArrayList<String>();
        PreparedStatement ps = con.prepareStatement("SELECT " + NAME_COLUMN + " FROM " + propertyTable
                + " WHERE " + NAME_COLUMN + " LIKE ? ORDER BY " + NAME_COLUMN);
        try {
            // "_" and "%" in the prefix act as wildcards in LIKE, so the rows are checked again
            // with startsWith.
            ps.setString(1, prefix + "%");
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    String name = rs.getString(1);
                    if (name.startsWith(prefix)) {
                        names.add(name);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return names;
    }

    private void deleteProperty(String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement("DELETE FROM " + propertyTable + " WHERE "
                + NAME_COLUMN + " = ?");
        try {
            ps.setString(1, name);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private void createPropertyTable() throws SQLException {
        String varchar = new TypeConverter(con).getLocalTypeByCode(Types.VARCHAR);
        if (varchar == null) {
            varchar = "VARCHAR";
        }
        String sql = "CREATE TABLE " + propertyTable + " (\n"
                + NAME_COLUMN + " " + varchar + "(" + NAME_LENGTH + ") NOT NULL PRIMARY KEY,\n"
                + VALUE_COLUMN + " " + varchar + "(" + VALUE_LENGTH + ")\n"
                + ")";
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
}
