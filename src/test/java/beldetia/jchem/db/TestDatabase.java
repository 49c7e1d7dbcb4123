package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

/**
 * Opens a connection handler on a new in-memory HSQLDB database.
 */
public class TestDatabase {

    private static int count;

    public static ConnectionHandler open() throws Exception {
        ConnectionHandler conh = new ConnectionHandler("org.hsqldb.jdbc.JDBCDriver",
                "jdbc:hsqldb:mem:test" + (++count), "SA", "");
        conh.connect();
        return conh;
    }
}
