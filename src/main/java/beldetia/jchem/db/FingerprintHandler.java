package beldetia.jchem.db;

import beldetia.sss.screen.CombinedFingerprint;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Fingerprint settings of a structure table, kept as table properties:
 * fp.numberOfBits, fp.numberOfOnes, fp.numberOfEdges, fp.structuralKeyColumns and
 * fp.structuralKeyConfig.
 */
public class FingerprintHandler {

    private static final String NUMBER_OF_BITS = "fp.numberOfBits";
    private static final String NUMBER_OF_ONES = "fp.numberOfOnes";
    private static final String NUMBER_OF_EDGES = "fp.numberOfEdges";
    private static final String STRUCTURAL_KEY_COLUMNS = "fp.structuralKeyColumns";
    private static final String STRUCTURAL_KEY_CONFIG = "fp.structuralKeyConfig";

    private FingerprintHandler() {
    }

    /**
     * Stores the fingerprint settings of the table. A null structural key configuration removes
     * the stored one.
     */
    public static void save(DatabaseProperties prop, String tableName, int numberOfBits, int numberOfOnes,
            int numberOfEdges, int structuralKeyColumnCount, String structuralKeyConfig) throws SQLException {
        prop.setTableProperty(tableName, NUMBER_OF_BITS, Integer.toString(numberOfBits));
        prop.setTableProperty(tableName, NUMBER_OF_ONES, Integer.toString(numberOfOnes));
        prop.setTableProperty(tableName, NUMBER_OF_EDGES, Integer.toString(numberOfEdges));
        prop.setTableProperty(tableName, STRUCTURAL_KEY_COLUMNS, Integer.toString(structuralKeyColumnCount));
        prop.setTableProperty(tableName, STRUCTURAL_KEY_CONFIG, structuralKeyConfig);
    }

    /**
     * Length of the hashed fingerprint in bits, or Integer.MIN_VALUE when the table has no
     * fingerprint information.
     */
    public static int getNumberOfBits(ConnectionHandler conh, String tableName, boolean indexTable)
            throws SQLException, DatabaseSearchException {
        return readInt(new DatabaseProperties(conh, indexTable), tableName, NUMBER_OF_BITS, Integer.MIN_VALUE);
    }

    /** Number of structural key columns after the hashed fingerprint columns; 0 when none is stored. */
    public static int getNumberOfStructuralFPColumns(ConnectionHandler conh, String tableName, boolean indexTable)
            throws SQLException, DatabaseSearchException {
        return readInt(new DatabaseProperties(conh, indexTable), tableName, STRUCTURAL_KEY_COLUMNS, 0);
    }

    /**
     * The fingerprint generator of the table: combinedFPColumns ints of hashed paths (each path up
     * to fp.numberOfEdges bonds setting fp.numberOfOnes bits), then structuralFPColumns ints of the
     * keys of fp.structuralKeyConfig. Missing path settings take the defaults of new tables.
     *
     * @throws IOException if the stored settings cannot be read
     */
    public static CombinedFingerprint getCombinedFingerprint(ConnectionHandler conh, String tableName,
            boolean indexTable, int structuralFPColumns, int combinedFPColumns, Standardizer standardizer,
            boolean reactionTable) throws IOException, SQLException {
        try {
            DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
            int ones = readInt(prop, tableName, NUMBER_OF_ONES, TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[0]);
            int edges = readInt(prop, tableName, NUMBER_OF_EDGES, TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[0]);
            String keys = prop.getTableProperty(tableName, STRUCTURAL_KEY_CONFIG);
            return new CombinedFingerprint(combinedFPColumns, ones, edges, structuralFPColumns, keys);
        } catch (DatabaseSearchException e) {
            throw new IOException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static int readInt(DatabaseProperties prop, String tableName, String name, int absentValue)
            throws SQLException, DatabaseSearchException {
        String value = prop.getTableProperty(tableName, name);
        if (value == null) {
            return absentValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new DatabaseSearchException("Invalid fingerprint property " + name + " for table "
                    + tableName + ": " + value, e);
        }
    }
}
