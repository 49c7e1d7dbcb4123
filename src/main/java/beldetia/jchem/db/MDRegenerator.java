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

    /**
     * @param pw progress monitor; without one, errors are logged through a placeholder
     */
    public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        this.conh = conh;
        this.pw = pw != null ? pw : new ProgressWriter("", 0, 1);
    }

    /** Recalculates the descriptor tables of every structure table. */
    public void run() throws SQLException, UpdateHandlerException {
        for (String tableName : new DatabaseProperties(conh, false).getTableNames()) {
            run(tableName);
        }
    }

    /**
     * Recalculates the descriptor tables of one structure table. A table without descriptor
     * tables is left as it is. The descriptors kept in such tables are Markush descriptors
     * ({@link MarkushTableInfo#getMarkushDescriptorNames()}), none of which this version computes,
     * so each descriptor table found is reported as an error and left unchanged.
     */
    public void run(String tableName) throws SQLException, UpdateHandlerException {
        for (String mdTable : new MDTableHandler(conh, tableName).getMDTables()) {
            pw.log(0, "Descriptor table " + mdTable + " of table " + tableName
                    + " cannot be recalculated: its descriptor is not computed by this version", null);
            wasError = true;
        }
    }

    /** Nothing to release: each run uses its own statements. */
    public void close() throws SQLException {
    }
}
