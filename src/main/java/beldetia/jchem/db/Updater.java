package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Structural upgrades of structure tables made by older versions.
 */
public class Updater {

    private final ConnectionHandler conh;

    public Updater(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
    }

    /** True if the table needs a structural upgrade before it can be recalculated. */
    public boolean isUpdateNeededForTable(String tableName) throws SQLException {
        throw new UnsupportedOperationException("job 12");
    }
}
