package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * The temporary table a regeneration in pre-regeneration mode writes into.
 */
public class PreRegeneration {

    private final ConnectionHandler conh;

    public PreRegeneration(ConnectionHandler conh) {
        this.conh = conh;
    }

    /** Name of the temporary table that belongs to the structure table. */
    public static String getTempTableName(String tableName) {
        throw new UnsupportedOperationException("job 12");
    }

    public void createTempTable(String tableName, int mode) throws SQLException {
        throw new UnsupportedOperationException("job 12");
    }

    public void removeTempTable(String tableName) throws SQLException {
        throw new UnsupportedOperationException("job 12");
    }
}
