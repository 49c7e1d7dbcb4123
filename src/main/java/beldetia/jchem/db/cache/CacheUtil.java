package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database helpers for the cache pool.
 */
public class CacheUtil {

    private CacheUtil() {
    }

    /**
     * Names of the tables in the database, as the metadata reports them (so usually in the
     * database's own case). Each table is listed bare and, when it has a schema, also as
     * schema.table, so both forms of a table name can be looked up.
     */
    public static List<String> getExistingTables(ConnectionHandler conh) throws SQLException {
        List<String> tables = new ArrayList<String>();
        DatabaseMetaData md = conh.getConnection().getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"});
        try {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                String name = rs.getString("TABLE_NAME");
                tables.add(name);
                if (schema != null) {
                    tables.add(schema + "." + name);
                }
            }
        } finally {
            rs.close();
        }
        return tables;
    }
}
