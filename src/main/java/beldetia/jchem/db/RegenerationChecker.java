package beldetia.jchem.db;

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

    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps, int kind) throws SQLException {
        throw new UnsupportedOperationException("job 4");
    }
}
