package beldetia.jchem.base.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.AdditionalColumn;
import beldetia.jchem.base.persist.CollectionFieldType;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jchem.file.MolRecord;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills structure records with a structure and every value computed from it (SMILES, formula,
 * weight, hash, fingerprints, flags, Chemical Terms columns, name field, additional columns).
 */
public class StructureRecordMaker {

    /** An element symbol and its count in a formula. */
    private static final Pattern ELEMENT_COUNT = Pattern.compile("([A-Z][a-z]?)([0-9]*)");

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

    // results of the last record built

    private Molecule molecule;

    private Molecule genericTautomer;

    private String molName;

    private Map<String, Object> chemTermColValues;

    /**
     * @param cartridgeOrRegenerateMode whether the records are made for a cartridge table or to
     *        regenerate existing rows (they are made the same way either way)
     * @param additionalColumns the additional columns, in the order of their 1-based indexes
     * @param tableName the structure table
     * @param metaData metadata of the table
     * @param combinedFingerprint fingerprint configuration of the table, or null
     * @param qtStandardizer standardizer of the table
     */
    public StructureRecordMaker(boolean cartridgeOrRegenerateMode, List<AdditionalColumn> additionalColumns,
            String tableName, UpdateHandlerMetaData metaData, CombinedFingerprint combinedFingerprint,
            QueryTargetStandardizer qtStandardizer) {
        this.additionalColumns = additionalColumns;
        this.tableName = tableName;
        this.metaData = metaData;
        this.combinedFingerprint = combinedFingerprint;
        this.qtStandardizer = qtStandardizer;
    }

    // building records

    public void insertRecord(MolRecord molRecord, StructureRecord record) throws PersistenceException {
        insertRecord(molRecord, null, record);
    }

    /**
     * @param molecule the molecule of <code>molRecord</code> if already parsed, or null
     */
    public void insertRecord(MolRecord molRecord, Molecule molecule, StructureRecord record)
            throws PersistenceException {
        fillRecord(molRecord.getMolfile(), molecule, record);
    }

    public void updateRecord(MolRecord molRecord, StructureRecord record) throws PersistenceException {
        updateRecord(molRecord, null, record);
    }

    /**
     * The same values as an insert; the record is stored under the id set by {@link #setId(Long)}.
     */
    public void updateRecord(MolRecord molRecord, Molecule molecule, StructureRecord record)
            throws PersistenceException {
        fillRecord(molRecord.getMolfile(), molecule, record);
    }

    /**
     * Fills the record with the values a record built earlier gave the row data, and with the
     * current additional column values, id and timestamp.
     */
    public void insertRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord record)
            throws PersistenceException {
        record.setValue("cd_structure", rowData.molString, true);
        record.setValue(metaData.isQueryTable() ? "cd_smarts" : "cd_smiles", rowData.smiles, true);
        record.setValue("cd_formula", rowData.formula, true);
        record.setValue("cd_sortable_formula", rowData.sortableFormula, true);
        record.setValue("cd_molweight", rowData.molWeight, true);
        record.setValue("cd_hash", Integer.valueOf(rowData.hashCode), true);
        record.setValue("cd_taut_hash", Integer.valueOf(rowData.getTautomerHashCode()), true);
        record.setValue("cd_flags", rowData.flags == null || rowData.flags.isEmpty() ? null : rowData.flags, true);
        setFingerprint(record, rowData.fingerprint);
        molecule = rowData.molecule;
        genericTautomer = rowData.genericTautomer;
        molName = rowData.molName;
        chemTermColValues = rowData.chemTermColValues;
        if (chemTermColValues != null) {
            for (Map.Entry<String, Object> e : chemTermColValues.entrySet()) {
                record.setValue(e.getKey(), e.getValue(), true);
            }
        }
        setCommonValues(record);
    }

    public void updateRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord record)
            throws PersistenceException {
        insertRecordFromRowData(rowData, record);
    }

    /**
     * Parses the structure (unless given), refuses what the table type does not take,
     * standardizes it and sets every column computed from it.
     */
    private void fillRecord(byte[] source, Molecule given, StructureRecord record) throws PersistenceException {
        byte[] structure = source == null || source.length == 0 ? TableInfo.EMPTY_STRUCTURE_AS_BYTES : source;
        Molecule mol = given;
        if (mol == null) {
            try {
                mol = new MolHandler(structure, metaData.isQueryTable()).getMolecule();
            } catch (MolFormatException e) {
                throw new PersistenceException(e.getMessage(), e);
            }
        }
        String error = UpdateHandler.testIfInsertable(mol, metaData.getTableType(), tableName, emptyStructuresAllowed);
        if (error != null) {
            throw new PersistenceException(error);
        }
        try {
            if (standardizationEnabled) {
                qtStandardizer.standardizeTarget(mol);
            }
            boolean query = mol.isQuery();
            String smiles = structureString(mol, metaData.isQueryTable());
            String formula = query ? null : mol.getFormula();
            genericTautomer = mol.getGenericTautomer();
            record.setValue("cd_structure", structure, true);
            record.setValue(metaData.isQueryTable() ? "cd_smarts" : "cd_smiles", smiles, true);
            record.setValue("cd_formula", formula, true);
            record.setValue("cd_sortable_formula", formula == null ? null : sortableFormula(formula), true);
            record.setValue("cd_molweight", query ? null : Double.valueOf(mol.getMass()), true);
            record.setValue("cd_hash", Integer.valueOf(smiles.hashCode()), true);
            record.setValue("cd_taut_hash", Integer.valueOf(genericTautomer == null ? 0
                    : tautomerKey(genericTautomer, formula).hashCode()), true);
            record.setValue("cd_flags", getFlags(mol, query).toString(), true);
            setFingerprint(record, combinedFingerprint == null ? null : combinedFingerprint.generate(mol));
        } catch (IllegalArgumentException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
        molecule = mol;
        molName = mol.getName();
        if (chemTermCalcNeeded) {
            chemTermColValues = evaluateChemTerms(mol);
            for (Map.Entry<String, Object> e : chemTermColValues.entrySet()) {
                record.setValue(e.getKey(), e.getValue(), true);
            }
        } else {
            chemTermColValues = null;
        }
        setCommonValues(record);
    }

    /**
     * The string stored in cd_smiles (cd_smarts in a query table), whose hash is cd_hash: SMARTS
     * for a query and for every structure of a query table, unique SMILES otherwise and for every
     * reaction (reaction SMILES).
     */
    static String structureString(Molecule mol, boolean queryTable) {
        return (mol.isQuery() || queryTable) && !mol.isReaction() ? mol.toFormat("smarts") : mol.getUniqueSmiles();
    }

    /**
     * What a structure shares with its tautomers, whose hash is cd_taut_hash: the unique SMILES of
     * its generic tautomer and its formula.
     */
    static String tautomerKey(Molecule genericTautomer, String formula) {
        return genericTautomer.getUniqueSmiles() + " " + formula;
    }

    private StructureFlags getFlags(Molecule mol, boolean query) {
        StructureFlags flags = StructureFlags.EMPTY;
        if (Supergraph.isMarkushMolecule(mol)) {
            flags = flags.add(StructureFlags.Flag.MARKUSH);
        }
        if (setChiralFlag) {
            flags = flags.add(StructureFlags.Flag.CHIRAL);
        }
        if (mol.isReaction() && !mol.isReactionMappingComplete()) {
            flags = flags.add(StructureFlags.Flag.REACTION_MAPPING_INCOMPLETE);
        }
        if (query && !metaData.isQueryTable()) {
            flags = flags.add(StructureFlags.Flag.SMILES_CONTAINS_SMARTS);
        }
        return flags;
    }

    /**
     * The formula with every count written out in five digits ("C6H6" gives "C00006H00006"), so
     * that formulas sort by their element counts.
     */
    private static String sortableFormula(String formula) {
        Matcher m = ELEMENT_COUNT.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int count = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
            m.appendReplacement(sb, m.group(1) + String.format("%05d", count));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Sets cd_fp1, cd_fp2, ...; zeros (which pass every screen) when no fingerprint is made. */
    private void setFingerprint(StructureRecord record, int[] fp) {
        if (fp == null) {
            fp = new int[metaData.getNumberOfCombinedFPColumns() + metaData.getNumberOfStructuralFPColumns()];
        }
        for (int i = 0; i < fp.length; i++) {
            record.setValue("cd_fp" + (i + 1), Integer.valueOf(fp[i]), true);
        }
    }

    /** The values of the Chemical Terms columns for the standardized molecule. */
    private Map<String, Object> evaluateChemTerms(Molecule mol) throws PersistenceException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        MolContext context = new MolContext();
        context.setMolecule(mol);
        for (String column : metaData.getChemTermColumns()) {
            String expression = metaData.getChemTermForColumn(column);
            Object value = null;
            try {
                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                try {
                    value = UpdateHandler.checkChemTermColValue(chemJep.evaluate(context));
                } finally {
                    ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                }
            } catch (ParseException e) {
                if (!ignoreCTErrors) {
                    throw new PersistenceException("Chemical Terms column " + column + " (" + expression
                            + "): " + e.getMessage(), e);
                }
            } catch (RuntimeException e) {
                if (!ignoreCTErrors) {
                    throw new PersistenceException("Chemical Terms column " + column + " (" + expression
                            + "): " + e.getMessage(), e);
                }
            }
            values.put(column, value);
        }
        return values;
    }

    /** The values that come from the settings: timestamp, name field, additional columns, id. */
    private void setCommonValues(StructureRecord record) {
        record.setValue("cd_timestamp", new Timestamp(System.currentTimeMillis()), true);
        if (molNameField != null) {
            record.setValue(molNameField, molName, true);
        }
        for (AdditionalColumn column : additionalColumns) {
            CollectionFieldType type = column.getCollectionFieldType();
            record.setValue(type.getName(), column.getValue(), Integer.valueOf(type.getStoreType()), true);
        }
        record.setId(id);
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

    /** Nothing to keep: records are stored by cd_id (a row id addresses only cartridge table rows). */
    public void setRowid(String rowid) {
    }
}
