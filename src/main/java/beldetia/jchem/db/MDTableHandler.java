package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.List;

/**
 * The molecular descriptor tables of a structure table. Each one is recorded in the property
 * table under "table.&lt;TABLE&gt;.mdTable.&lt;DESCRIPTOR&gt;" with the descriptor table's name
 * as the value.
 */
public class MDTableHandler {

    private static final String MD_TABLE_PROPERTY = "mdTable.";

    private final DatabaseProperties dbProps;
    private final String tableName;

    public MDTableHandler(ConnectionHandler conh, String tableName) throws SQLException {
        this.dbProps = new DatabaseProperties(conh, false);
        this.tableName = tableName;
    }

    /** Names of the descriptor tables of the structure table; empty if it has none. */
    public String[] getMDTables() throws SQLException {
        List<String> names = dbProps.getPropertyNames(dbProps.getTablePropertyPrefix(tableName) + MD_TABLE_PROPERTY);
        String[] tables = new String[names.size()];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = dbProps.getProperty(names.get(i));
        }
        return tables;
    }
}
