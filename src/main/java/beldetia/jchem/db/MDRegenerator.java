package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Recalculates the molecular descriptor tables of structure tables.
 */
public class MDRegenerator {

    /** Set when a table could not be recalculated. */
    public boolean wasError = false;

    private final ConnectionHandler conh;
    private final ProgressWriter pw;

    public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        this.conh = conh;
        this.pw = pw;
    }

    /** Recalculates the descriptor tables of every structure table. */
    public void run() throws SQLException, UpdateHandlerException {
        throw new UnsupportedOperationException("job 12");
    }

    /** Recalculates the descriptor tables of one structure table. */
    public void run(String tableName) throws SQLException, UpdateHandlerException {
        throw new UnsupportedOperationException("job 12");
    }

    public void close() throws SQLException {
        throw new UnsupportedOperationException("job 12");
    }
}
