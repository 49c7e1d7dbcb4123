package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens a connection handler on a new in-memory HSQLDB database; the steps several tests share.
 */
public class TestDatabase {

    private static int count;

    public static ConnectionHandler open() throws Exception {
        ConnectionHandler conh = new ConnectionHandler("org.hsqldb.jdbc.JDBCDriver",
                "jdbc:hsqldb:mem:test" + (++count), "SA", "");
        conh.connect();
        return conh;
    }

    /** A new database with a structure table of the type holding the structures (ids 1, 2, ...). */
    public static ConnectionHandler table(String name, int tableType, String... structures) throws Exception {
        ConnectionHandler conh = open();
        StructureTableOptions options = new StructureTableOptions();
        options.name = name;
        options.tableType = tableType;
        UpdateHandler.createStructureTable(conh, options);
        insert(conh, name, structures);
        return conh;
    }

    /** Inserts the structures into the table through UpdateHandler. */
    public static void insert(ConnectionHandler conh, String table, String... structures) throws Exception {
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, table, null);
        for (String structure : structures) {
            uh.setStructure(structure);
            uh.execute();
        }
        uh.close();
    }

    /** The int the query gives, such as a COUNT(*). */
    public static int count(ConnectionHandler conh, String sql) throws SQLException {
        Statement stmt = conh.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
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

    public static void execute(ConnectionHandler conh, String sql) throws SQLException {
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
}
