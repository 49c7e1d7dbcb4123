package beldetia.jchem.db;

import beldetia.jchem.version.VersionInfo;

import java.sql.SQLException;

/**
 * Version numbers of a table's computed contents, as stored in its properties: kind 1 is the
 * Chemical Terms columns (ctVersion), 2 the structure columns (version), 3 the molecular
 * descriptors (mdVersion).
 */
public class RegenerationChecker {

    private RegenerationChecker() {
    }

    /** The version of the structure columns (kind 2). */
    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps) throws SQLException {
        return deduceTableVersion(tableName, dbProps, 2);
    }

    /**
     * The version that the columns of the given kind have once this library has computed them.
     * This library computes every kind in one way for every table setting, so the version is
     * its table version ({@link VersionInfo#JCHEM_TABLE_VERSION}) whatever the table's
     * properties are.
     */
    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps, int kind) throws SQLException {
        if (kind < 1 || kind > 3) {
            throw new IllegalArgumentException("Unknown kind of table version: " + kind);
        }
        return Integer.parseInt(VersionInfo.JCHEM_TABLE_VERSION);
    }
}
