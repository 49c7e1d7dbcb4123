package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * A structure table in an SQL database.
 */
public class SqlStructureCollectionImpl implements StructureCollection {

    private final ConnectionHandler conh;

    private final String tableName;

    /** Whether cd_structure is binary; null until the first structure is stored. */
    private Boolean binaryStructureColumn;

    private boolean compressStructure;

    public SqlStructureCollectionImpl(ConnectionHandler conh, String tableName) throws PersistenceException {
        this.conh = conh;
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException {
        return PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, tableName);
    }

    @Override
    public StructureRecord getEmptyStructureRecord() throws PersistenceException {
        return new SqlStructureRecord();
    }

    /**
     * Nothing is pending: StructureCollectionHandler writes each change and its change log lines
     * at once.
     */
    @Override
    public void flush() throws PersistenceException {
    }

    /** Nothing to release: the connection is the caller's. */
    @Override
    public void close() throws PersistenceException {
    }

    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    /**
     * The value that stores the structure in cd_structure: compressed bytes when the database
     * options allow compression and the column is binary, the bytes as given in a binary column
     * otherwise, and text in a text column.
     */
    public Object toStructureColumnValue(byte[] structure) throws PersistenceException {
        if (binaryStructureColumn == null) {
            binaryStructureColumn = getStructureCollectionMetaData().isCompressedStructureFieldSupported();
            try {
                compressStructure = binaryStructureColumn
                        && !DatabaseOptions.getFromDatabase(conh).doNotCompressStructureField;
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }
        if (!binaryStructureColumn) {
            return new String(structure, StandardCharsets.UTF_8);
        }
        return compressStructure ? DatabaseTools.compress(structure) : structure;
    }

    /** Number of rows flagged as pre-calculated (cd_pre_calculated = 1). */
    @Override
    public int getPrecalculatedRowCount() throws PersistenceException {
        try {
            Statement stmt = conh.getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + tableName + " WHERE cd_pre_calculated = 1");
                rs.next();
                return rs.getInt(1);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** Clears the pre-calculated flag of every row. */
    @Override
    public void resetPreCalculatedValues() throws PersistenceException {
        try {
            Statement stmt = conh.getConnection().createStatement();
            try {
                stmt.executeUpdate("UPDATE " + tableName + " SET cd_pre_calculated = 0 WHERE cd_pre_calculated <> 0");
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void setPreCalculated(int cdId, boolean value) throws PersistenceException {
        try {
            PreparedStatement ps = conh.getConnection().prepareStatement("UPDATE " + tableName
                    + " SET cd_pre_calculated = ? WHERE cd_id = ?");
            try {
                ps.setInt(1, value ? 1 : 0);
                ps.setInt(2, cdId);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Recomputes the rows from their stored structures, each as an UpdateHandler update computes
     * it, so with the values an insert gives (duplicate filtering off: the rows are already
     * stored). Process 0 takes every row, process 2 the rows not flagged as pre-calculated. The new
     * standardizer configuration, the tautomer duplicate filtering option and the Chemical Terms
     * pairs (checked and stored as TableInfo.saveChemTermColNamesAndExprs does) are stored first,
     * so the rows are computed with them. A row that fails is logged and skipped; a cancel stops
     * the run before the next row and leaves the version properties as they were. A null pw is
     * replaced by a placeholder, as in CTColumnRegenerator.
     *
     * @return true if every row was recalculated
     */
    @Override
    public boolean recalculateCollection(boolean changeStandardization, String standardizerConfig,
            Map<String, String> calculatePairs, Boolean tautomerDfCol, ProgressWriter pw, int process)
            throws PersistenceException {
        if (process != 0 && process != 2) {
            throw new IllegalArgumentException("Unknown recalculation process: " + process);
        }
        try {
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            if (changeStandardization) {
                if (standardizerConfig != null) {
                    new Standardizer(standardizerConfig); // refuses an unknown action before it is stored
                }
                dbProps.setTableProperty(tableName, "standardizerConfig", standardizerConfig);
            }
            if (tautomerDfCol != null) {
                dbProps.setTableProperty(tableName, "tautomerDuplicateFiltering", tautomerDfCol.toString());
            }
            if (calculatePairs != null) {
                TableInfo.saveChemTermColNamesAndExprs(conh, dbProps, tableName, calculatePairs);
            }
            Connection con = conh.getConnection();
            IntArray ids = new IntArray();
            Statement stmt = con.createStatement();
            try {
                ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + tableName
                        + (process == 2 ? " WHERE cd_pre_calculated = 0" : ""));
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
                rs.close();
            } finally {
                stmt.close();
            }
            if (pw == null) {
                pw = new ProgressWriter("", 0, 1);
            }
            pw.setMaximum(ids.size());
            boolean error = false;
            UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.UPDATE, tableName, null);
            PreparedStatement ps = con.prepareStatement("SELECT cd_structure FROM " + tableName + " WHERE cd_id = ?");
            try {
                uh.setDuplicateFiltering(UpdateHandler.DUPLICATE_FILTERING_OFF);
                uh.setEmptyStructuresAllowed(true);
                uh.setChemTermCalc(calculatePairs != null);
                for (int i = 0; i < ids.size() && !pw.isCanceled(); i++) {
                    ps.setInt(1, ids.get(i));
                    ResultSet rs = ps.executeQuery();
                    try {
                        if (rs.next()) {
                            uh.setID(ids.get(i));
                            uh.setStructure(DatabaseTools.readBytes(rs, 1));
                            uh.execute();
                        }
                    } catch (SQLException e) {
                        pw.log(0, "Error at molecule with cd_id: " + ids.get(i), e);
                        error = true;
                    } finally {
                        rs.close();
                    }
                    pw.setProgress(i + 1);
                    pw.setNote("Molecule count: " + (i + 1));
                }
            } finally {
                ps.close();
                uh.close();
            }
            if (!pw.isCanceled()) {
                dbProps.setTableProperty(tableName, "version",
                        Integer.toString(RegenerationChecker.deduceTableVersion(tableName, dbProps)));
                if (calculatePairs != null) {
                    dbProps.setTableProperty(tableName, "ctVersion",
                            Integer.toString(RegenerationChecker.deduceTableVersion(tableName, dbProps, 1)));
                }
                dbProps.setTableProperty(tableName, "JChemVersion", VersionInfo.JCHEM_VERSION);
                TableInfo.resetTableValidityTimestamp(dbProps, tableName);
            }
            return !error && !pw.isCanceled();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } catch (PropertyNotSetException e) {
            throw new PersistenceException(e);
        } catch (IllegalArgumentException e) {
            throw new PersistenceException(e);
        }
    }
}
