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

    /**
     * True if the table needs a structural upgrade before it can be recalculated: it lacks a
     * column that this version writes ({@link CdTableField}), or its stored table version is older
     * than the one this version writes.
     */
    public boolean isUpdateNeededForTable(String tableName) throws SQLException {
        for (CdTableField field : CdTableField.values()) {
            if (!TableInfo.containsColumn(conh, tableName, field.getFieldName())) {
                return true;
            }
        }
        return TableInfo.getTableVersion(conh, tableName)
                < RegenerationChecker.deduceTableVersion(tableName, new DatabaseProperties(conh, false));
    }
}
