/*
 * Describes one structure table by reading its per-table properties through the shared
 * DatabaseProperties. The constructor resolves the schema-qualified name and the table type once.
 * Every other getter goes back to the property store on each call, so its values are never cached
 * here. All property reads use the qualified name, and every SQLException is wrapped in a
 * PersistenceException. The version checks, fingerprint column counts and the validity timestamp
 * are all derived from these property strings.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.base.persist.search.StructureRepositoryMetaData;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.version.VersionInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Metadata of a structure table, read from its properties in the property table as
 * TableInfo.saveCreationProperties and FingerprintHandler.save write them.
 */
public class SqlStructureCollectionMetaData implements StructureCollectionMetaData {

    private final DatabaseProperties dbProps;

    private final String tableName;

    private final StructureCollectionType collectionType;

    public SqlStructureCollectionMetaData(DatabaseProperties dbProps, String tableName) throws PersistenceException {
        this.dbProps = dbProps;
        try {
            // The qualified name is stored and used for every later lookup, while the table type
            // below is looked up by the name exactly as given.
            this.tableName = dbProps.getTableNameWithSchema(tableName);
            this.collectionType = StructureCollectionType.fromTableTypeConstant(dbProps.getTableType(tableName));
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    /** The table name with schema. */
    @Override
    public String getQualifiedCollectionName() {
        return tableName;
    }

    @Override
    public boolean isIndexTable() {
        // Unlike the other lookups here, this one passes no table name to dbProps.
        return dbProps.isIndexTable();
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() throws PersistenceException {
        try {
            return dbProps.getCacheUpdaterType(tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** The database holding the table, identified by the property table's identifier. */
    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() throws PersistenceException {
        try {
            String uuid = dbProps.getProperty("propertytable.identifier");
            // When the property table has no identifier yet, DatabaseOptions is asked to set one
            // and the property is read again. The result is copied into a final local so the
            // anonymous class can return it.
            if (uuid == null) {
                DatabaseOptions.setPropertyTableIdentifier(dbProps);
                uuid = dbProps.getProperty("propertytable.identifier");
            }
            final String repositoryUUID = uuid;
            return new StructureRepositoryMetaData() {
                @Override
                public String getRepositoryUUID() {
                    return repositoryUUID;
                }
            };
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void checkVersion() throws PersistenceException {
        checkTableVersion("searched");
    }

    @Override
    public void checkCollectionVersion(boolean inserting) throws PersistenceException {
        // The action only changes the wording of the error message; both paths run the same check.
        checkTableVersion(inserting ? "inserted into" : "updated");
    }

    /** The table's rows must be computed as this version computes them (table property version). */
    private void checkTableVersion(String action) throws PersistenceException {
        String version = getProperty("version");
        // Whitespace around the stored version is ignored for the comparison, but the message
        // shows the value as stored. A missing property is compared as null.
        if (!VersionInfo.JCHEM_TABLE_VERSION.equals(version == null ? null : version.trim())) {
            throw new PersistenceException("Table " + tableName + " has table version " + version
                    + " but version " + VersionInfo.JCHEM_TABLE_VERSION + " is needed; it cannot be "
                    + action + " before it is recalculated.");
        }
    }

    @Override
    public String[] getChemTermColumns() throws PersistenceException {
        try {
            return dbProps.getChemTermColumns(tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getChemTermForColumn(String column) throws PersistenceException {
        try {
            return dbProps.getChemTermForColumn(tableName, column);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** Number of hashed fingerprint columns: fp.numberOfBits / 32. */
    @Override
    public int getNumberOfCombinedFPColumns() throws PersistenceException {
        String bits = getProperty("fp.numberOfBits");
        // Integer division keeps only whole 32-bit columns: 512 bits gives 16 columns, and 100
        // gives 3. A missing property gives 0, and non-numeric text throws an unchecked
        // NumberFormatException that is not wrapped.
        return bits == null ? 0 : Integer.parseInt(bits.trim()) / 32;
    }

    /** Number of structural key fingerprint columns: fp.structuralKeyColumns. */
    @Override
    public int getNumberOfStructuralFPColumns() throws PersistenceException {
        String columns = getProperty("fp.structuralKeyColumns");
        // A missing property means no structural key columns; text is trimmed before parsing.
        return columns == null ? 0 : Integer.parseInt(columns.trim());
    }

    @Override
    public String getStandardizerConfig() throws PersistenceException {
        return getProperty("standardizerConfig");
    }

    @Override
    public String getValidityTimestamp() throws PersistenceException {
        return getProperty("validityTimestamp");
    }

    /** Stores the current time as the validity timestamp, always a value other than the old one. */
    @Override
    public void updateValidityTimestamp() throws PersistenceException {
        String old = getValidityTimestamp();
        long time = System.currentTimeMillis();
        String stamp = new Timestamp(time).toString();
        // If the old stamp equals the one for the current millisecond, the time is moved forward
        // one millisecond at a time until the text differs. For example, an old value matching now
        // yields now + 1 ms, so readers comparing stamps always see a change.
        while (stamp.equals(old)) {
            stamp = new Timestamp(++time).toString();
        }
        try {
            dbProps.setTableProperty(tableName, "validityTimestamp", stamp);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** True when cd_structure is a binary column, which can hold compressed structures. */
    @Override
    public boolean isCompressedStructureFieldSupported() throws PersistenceException {
        try {
            Statement stmt = dbProps.getConnection().createStatement();
            try {
                // The condition 1=2 matches no rows, so the query returns only the result set
                // metadata for cd_structure, without reading any data.
                ResultSet rs = stmt.executeQuery("SELECT cd_structure FROM " + tableName + " WHERE 1=2");
                try {
                    int type = rs.getMetaData().getColumnType(1);
                    return type == Types.BLOB || type == Types.LONGVARBINARY || type == Types.VARBINARY
                            || type == Types.BINARY;
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDuplicateFiltering() throws PersistenceException {
        // Boolean.parseBoolean is true only for the text "true", ignoring case; a missing property
        // or any other text gives false.
        return Boolean.parseBoolean(getProperty("duplicateFiltering"));
    }

    @Override
    public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException {
        return Boolean.parseBoolean(getProperty("tautomerDuplicateFiltering"));
    }

    /**
     * The single path for table property reads, so each getter shares the same qualified name and
     * the same exception wrapping.
     */
    private String getProperty(String name) throws PersistenceException {
        try {
            return dbProps.getTableProperty(tableName, name);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
