package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Descriptor settings of Markush tables (table type 3).
 */
public class MarkushTableInfo {

    private MarkushTableInfo() {
    }

    /**
     * Names of the descriptors kept for Markush structures. There are none here: a Markush table
     * cannot be created without the "Markush Search" licence, which this build does not have, so
     * no Markush descriptor is ever computed.
     */
    public static String[] getMarkushDescriptorNames() {
        return new String[0];
    }

    /**
     * Creates or upgrades the descriptor tables of a Markush table, one for each name of
     * {@link #getMarkushDescriptorNames()}. That list is empty, so there is no descriptor table
     * to create or upgrade.
     */
    public static void upgradeMarkushDescriptorTables(ConnectionHandler conh, String tableName) throws SQLException {
    }
}
