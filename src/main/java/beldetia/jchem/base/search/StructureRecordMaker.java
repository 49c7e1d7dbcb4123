package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.AdditionalColumn;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jchem.file.MolRecord;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.util.List;
import java.util.Map;

/**
 * Fills structure records with a structure and every value computed from it (SMILES, formula,
 * weight, hash, fingerprints, flags, Chemical Terms columns, name field, additional columns).
 */
public class StructureRecordMaker {

    private final boolean cartridgeOrRegenerateMode;

    private final List<AdditionalColumn> additionalColumns;

    private final String tableName;

    private final UpdateHandlerMetaData metaData;

    private final CombinedFingerprint combinedFingerprint;

    private final QueryTargetStandardizer qtStandardizer;

    private boolean chemTermCalcNeeded = true;

    private boolean standardizationEnabled = true;

    private boolean emptyStructuresAllowed;

    private boolean setChiralFlag;

    private boolean ignoreCTErrors;

    private String molNameField;

    private Long id;

    private String rowid;

    // results of the last record built

    private Molecule molecule;

    private Molecule genericTautomer;

    private String molName;

    private Map<String, Object> chemTermColValues;

    /**
     * @param cartridgeOrRegenerateMode whether the records are made for a cartridge table or to
     *        regenerate existing rows
     * @param additionalColumns the additional columns, in the order of their 1-based indexes
     * @param tableName the structure table
     * @param metaData metadata of the table
     * @param combinedFingerprint fingerprint configuration of the table, or null
     * @param qtStandardizer standardizer of the table
     */
    public StructureRecordMaker(boolean cartridgeOrRegenerateMode, List<AdditionalColumn> additionalColumns,
            String tableName, UpdateHandlerMetaData metaData, CombinedFingerprint combinedFingerprint,
            QueryTargetStandardizer qtStandardizer) {
        this.cartridgeOrRegenerateMode = cartridgeOrRegenerateMode;
        this.additionalColumns = additionalColumns;
        this.tableName = tableName;
        this.metaData = metaData;
        this.combinedFingerprint = combinedFingerprint;
        this.qtStandardizer = qtStandardizer;
    }

    // building records

    public void insertRecord(MolRecord molRecord, StructureRecord record) throws PersistenceException {
        throw new UnsupportedOperationException("job 8");
    }

    /**
     * @param molecule the molecule of <code>molRecord</code> if already parsed, or null
     */
    public void insertRecord(MolRecord molRecord, Molecule molecule, StructureRecord record)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 8");
    }

    public void updateRecord(MolRecord molRecord, StructureRecord record) throws PersistenceException {
        throw new UnsupportedOperationException("job 9");
    }

    public void updateRecord(MolRecord molRecord, Molecule molecule, StructureRecord record)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 9");
    }

    public void insertRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord record)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 11");
    }

    public void updateRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord record)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 11");
    }

    // results of the last record built

    public Molecule getMolecule() {
        return molecule;
    }

    public Molecule getGenericTautomer() {
        return genericTautomer;
    }

    /**
     * The name of the last molecule, stored in the name field.
     */
    public String getMolName() {
        return molName;
    }

    public Map<String, Object> getChemTermColValues() {
        return chemTermColValues;
    }

    // settings

    /**
     * @param index 0-based index of the additional column
     */
    public AdditionalColumn getAdditionalColumn(int index) {
        return additionalColumns.get(index);
    }

    public void setChemTermCalcNeeded(boolean chemTermCalcNeeded) {
        this.chemTermCalcNeeded = chemTermCalcNeeded;
    }

    public void setStandardizationEnabled(boolean standardizationEnabled) {
        this.standardizationEnabled = standardizationEnabled;
    }

    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        this.emptyStructuresAllowed = emptyStructuresAllowed;
    }

    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    public boolean isSetChiralFlag() {
        return setChiralFlag;
    }

    public void setIgnoreCTErrors(boolean ignoreCTErrors) {
        this.ignoreCTErrors = ignoreCTErrors;
    }

    public void setMolNameField(String molNameField) {
        this.molNameField = molNameField;
    }

    public String getMolNameField() {
        return molNameField;
    }

    /**
     * The id given to the records built from now on (null: assigned by the table).
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setRowid(String rowid) {
        this.rowid = rowid;
    }
}
