package beldetia.jchem.db;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.AdditionalColumn;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureRepository;
import beldetia.jchem.base.persist.update.StructureCollectionHandler;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper class of beldetia.jchem.base.persist.update.StructureCollectionHandler.
 */
public class UpdateHandler extends ErrorHandler implements TableTypeConstants {

    private static final long serialVersionUID = 3641225129571941343L;

    private static final Logger logger = Logger.getLogger(UpdateHandler.class.getName());
    
    /**
     * The mode in which we use this class is UPDATE.
     */
    public static final int UPDATE = 0;
    
    /**
     * The mode in which we use this class is INSERT.
     */
    public static final int INSERT = 1;

    /**
     * The mode in which we use this class is INSERT (specified in the structure file).
     */
    public static final int INSERT_WITH_ID = 2;

    /**
     * Duplicate filtering is on. Duplicates are not inserted into the database.
     */
    public static final int DUPLICATE_FILTERING_ON = 1;
    /**
     * Duplicate filtering is off. All database molecules are inserted regardless of duplicates. 
     */
    public static final int DUPLICATE_FILTERING_OFF = 2;
    /**
     * Duplicate filtering depends on a property set at table creation.
     */
    public static final int DUPLICATE_FILTERING_TABLE_OPTION = 0;
    
    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;
    
    /**
     * The mode in which this UpdateHandler will work.
     * UPDATE is the update mode, while INSERT is the insert mode.
     */
    private int mode;
    
    private ConnectionHandler conh;
    
    private String tableName;
    
    /**
     * Molecule which will be inserted in or used for update
     * in the Database.
     */
    private Molecule mol = null;
    
    /**
     * Holds the input bytes until a record is built, and the record's structure bytes afterwards.
     */
    private byte[] structure;
    
    private boolean regenerateMode = false;
    
    private boolean cartridgeMode;
    
    private String indexedTable;
    
    private String indexedColumn;
    
    /** This class handles all structure table related information and assist in processing the structures. */
    private UpdateHandlerMetaData updateHandlerMetaData;

    /**
     * Cached result of building the current structure. Null means the next execute or setRowData
     * must build or fill a new record.
     */
    private StructureRecord currentStructureRecord;

    private StructureCollection structureCollection;
    
    private boolean duplicateFiltering = false;

    /**
     * True means duplicate filtering follows the table's stored option. Any explicit
     * setDuplicateFiltering call turns this off, except one passing
     * DUPLICATE_FILTERING_TABLE_OPTION.
     */
    private boolean isDuplicateFilteringTO = true;

    /**
     * When true, execute stops just before storing and returns 0.
     */
    private boolean doNotImport = false;

    private boolean loggingEnabled = true;

    private StructureRecordMaker structureRecordMaker;

    private DuplicateSearcher duplicateSearcher;

    
    /**
     * An inner class to be returned from its parent class to contain the processed information 
     * of a structure record, to be inserted into the database later.
     */
    public static class RowData {

        /**
         * All values are copied from one built record and the record maker by convertToRowData, so
         * a RowData reflects the settings in force when it was created.
         */
        public byte[] molString = null;
        
        public int[] fingerprint = null;
        
        public int hashCode = 0;

        public Double molWeight = null;

        public String formula = null;

        public String sortableFormula = null;

        public String smiles = null;

        public MolRecord molRecord = null;

        public boolean noRingInfoInFP = false;

        public boolean reactionMappingIncomplete = false;

        /**
         * Set only by convertToRowData and exposed read-only.
         */
        private byte[] markushData = null;

        public byte[] getMarkushData() {
            return markushData;
        }

        public Molecule molecule = null;

        public Map<String, Object> chemTermColValues = null;

        public Molecule genericTautomer = null;

        public String flags = "";

        public String molName = "";

        /**
         * Set only by convertToRowData and exposed read-only.
         */
        private int tautomerHashCode = 0;

        public int getTautomerHashCode() {
            return tautomerHashCode;
        }

    }

    
    /**
     * Constructor.
     * Instantiates an UpdateHandler without initialization.
     */
    public UpdateHandler() {
    }

    
    /**
     * Constructor.
     * Instantiates an UpdateHandler with the given input
     * 
     * @param conh The connection handler that handles the connection with the database.
     * @param mode Either UPDATE, INSERT or INSERT_WITH_ID.
     * @param tableName Name of the table where the import takes place.
     * @param additionalColumns Comma or space separated names of the columns to be updated other than the 
     *        mol and CD_ID. In case of INSERT mode, can contain the names of the columns where values
     *        will be inserted other than mol.
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns) 
            throws SQLException, PropertyNotSetException {
        // This constructor leaves indexedTable and indexedColumn null, so cartridge mode and
        // regenerate mode stay off.
        this.mode = mode;
        this.conh = conh;
        this.tableName = tableName;
        try {
            initFields(additionalColumns, null);
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    
    
    /**
     * Constructor.
     * Instantiates an UpdateHandler with the given input, for dataIndexer table and column.
     * 
     * @param conh The connection handler that handles the connection with the database.
     * @param mode Either UPDATE, INSERT or INSERT_WITH_ID.
     * @param tableName Name of the table where the import takes place.
     * @param additionalColumns Comma or space separated names of the columns to be updated other than the 
     *        mol and CD_ID. In case of INSERT mode, can contain the names of the columns where values
     *        will be inserted other than mol.
     * @param indexedTable Name of the indexed table which is cartridge enabled.
     * @param indexedColumn Name of the indexed column which is cartridge enabled.
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns,
            String indexedTable, String indexedColumn) throws SQLException, PropertyNotSetException {
        this(conh, mode, tableName, additionalColumns, null, indexedTable, indexedColumn, false);
    }

    /**
     * Constructor.
     * Instantiates an UpdateHandler with the given input, for dataIndexer table and column.
     * 
     * @param conh The connection handler that handles the connection with the database.
     * @param mode Either UPDATE, INSERT or INSERT_WITH_ID.
     * @param tableName Name of the table where the import takes place.
     * @param additionalColumns Comma or space separated names of the columns to be updated other than the 
     *        mol and CD_ID. In case of INSERT mode, can contain the names of the columns where values
     *        will be inserted other than mol.
     * @param tempTableToWrite The temporary table having useful information for recalculating/regenerating 
     * a structure table
     * @param indexedTable Name of the indexed table which is cartridge enabled.
     * @param indexedColumn Name of the indexed column which is cartridge enabled.
     * @param regenerateMode True if table is in regenerate mode
     */
    UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns,
            String tempTableToWrite, String indexedTable, String indexedColumn, boolean regenerateMode) 
            throws SQLException, PropertyNotSetException {
        this.mode = mode;
        this.conh = conh;
        this.tableName = tableName;
        this.regenerateMode = regenerateMode;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        // This must run before initFields, because initFields passes cartridgeMode to the
        // metadata, the fingerprint lookup and the record maker.
        cartridgeMode = checkCartridgeMode(indexedTable, indexedColumn);
        try {
            initFields(additionalColumns, tempTableToWrite);
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }


    /**
     * Returns true if cartridge mode is enabled.
     *
     * @param indexedTable Name of the indexed table which is cartridge enabled.
     * @param indexedColumn Name of the indexed column which is cartridge enabled.
     * @return True if cartridge mode is enabled.
     */
    private static boolean checkCartridgeMode(String indexedTable, String indexedColumn) {
        // Both names must be given or both must be null. A mixed pair throws before any database
        // work is done.
        if ((indexedTable != null && indexedColumn == null) || (indexedTable == null && indexedColumn != null)) {
            throw new IllegalArgumentException("indexedTable=" + indexedTable + ", indexedColumn=" + indexedColumn
                    + ". Both indexedTable and indexedColumn " + "must either be null or not null.");
        }
        return indexedTable != null;
    }


    /**
     * Re-initializes this UpdateHandler with the given input
     * 
     * @param conh The connection handler that handles the connection with the database.
     * @param mode Either UPDATE, INSERT or INSERT_WITH_ID.
     * @param tableName Name of the table where the import takes place.
     * @param additionalColumns Comma or space separated names of the columns to be updated other than the 
     *        mol and CD_ID. In case of INSERT mode, can contain the names of the columns where values
     *        will be inserted other than mol.
     * @throws SQLException
     * @throws PropertyNotSetException 
     */
    public void init(ConnectionHandler conh, int mode, String tableName, String additionalColumns) 
            throws SQLException, PropertyNotSetException {
        // Re-initialization keeps the indexed table, indexed column, cartridge mode, regenerate
        // mode and duplicate filtering settings from earlier.
        this.mode = mode;
        this.conh = conh;
        this.tableName = tableName;
        try {
            initFields(additionalColumns, null);
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    
    /**
     * Reactions are checked first: a reaction gives 2 if it is a query or Markush, otherwise 1. A
     * non-reaction Markush structure gives 3 only if a supergraph can be built. Otherwise a query
     * gives 4, and everything else gives 0, including a Markush structure that cannot form a
     * supergraph.
     */
    public static int getPreferredTableType(Molecule m) {
    	boolean isReaction = m.isReaction();
    	boolean isMarkush = Supergraph.isMarkushMolecule(m);
    	boolean canBeSupergraph = Supergraph.canSupergraphCreated(m);
    	boolean isQuery = m.isQuery();
    	int type;
    	
    	if (isReaction) {
    		if (isQuery || isMarkush) {
    			type = 2;
    		} else {
    			type = 1;
    		}
    	} else if (isMarkush && canBeSupergraph) {
            type = 3;
        } else if (isQuery) {
    		type = 4;
    	} else {
    		type = 0;
    	}
    	return type;
    }
    
    /**
     * The table name is passed as null because it only appears in error text, and here only the
     * null-or-not result is used.
     */
    public static boolean isInsertable(Molecule m, int tableType, boolean isEmptyStructuresAllowed) {
        String error = testIfInsertable(m, tableType, null, isEmptyStructuresAllowed);
        return error == null;
    }

    /**
     * Initializes the fields of this UpdateHandler. To be used by the constructor.
     * 
     * @param additionalColumnsString Comma or space separated names of the columns to be updated other than the 
     *        mol and CD_ID. In case of INSERT mode, can contain the names of the columns where values
     *        will be inserted other than mol.
     * @param tempTableToWrite Name of a temporary table 
     * @throws SQLException
     * @throws PropertyNotSetException 
     */
    private void initFields(String additionalColumnsString, String tempTableToWrite) 
            throws SQLException, PropertyNotSetException, PersistenceException {
        structureCollection = 
            createStructureCollection(conh, tableName, indexedTable, indexedColumn, tempTableToWrite, regenerateMode);

        // The name is taken back from the collection, so the fingerprint lookup, the record maker
        // and the duplicate searcher all use the collection's own form of the name.
        tableName = structureCollection.getName();

        try {
            // The inserting flag is true only for INSERT and INSERT_WITH_ID. An
            // IllegalArgumentException from the metadata is rethrown as SQLException, so the
            // constructors report a single exception type.
            updateHandlerMetaData = createUpdateHandlerMetaData(structureCollection, cartridgeMode, 
                    mode == INSERT || mode == INSERT_WITH_ID);
        } catch (IllegalArgumentException e) {
            logger.throwing("UpdateHandler", "initFields", e);
            throw new SQLException(e);
        }

        // The table's stored option is read only while no explicit setDuplicateFiltering override
        // is in force. An override made on a handler before init() therefore survives
        // re-initialization.
        if (isDuplicateFilteringTO) {
            duplicateFiltering = updateHandlerMetaData.isDuplicateFilteringOption();
        }

        QueryTargetStandardizer qtStandardizer = new QueryTargetStandardizer.Builder().tableType(
                updateHandlerMetaData.getCollectionType()).targetStandardizer(updateHandlerMetaData.getStandardizer())
                .create();

        CombinedFingerprint cfp;

        try {
            // If reading the fingerprint configuration fails with IOException, the failure is only
            // logged and the record maker receives a null fingerprint.
            cfp = FingerprintHandler.getCombinedFingerprint(conh, tableName, cartridgeMode,
                    updateHandlerMetaData.getNumberOfStructuralFPColumns(),
                    updateHandlerMetaData.getNumberOfCombinedFPColumns(), qtStandardizer.getQueryStandardizer(),
                    updateHandlerMetaData.isReactionTable());
        } catch (IOException e) {
            logger.throwing("UpdateHandler", "initFields", e);
            cfp = null;
        }

        // Column names are separated by spaces, commas or newlines. Runs of separators yield no
        // empty names, and a null or blank string gives no additional columns. For example,
        // "mol_id, name" becomes MOL_ID and NAME in that order, which fixes their 1-based indexes.
        // Repeated names are not merged.
        StringTokenizer st = new StringTokenizer(additionalColumnsString == null ? "" : additionalColumnsString,
                " ,\n");

        List<AdditionalColumn> additionalColumns = new ArrayList<AdditionalColumn>();
        while (st.hasMoreTokens()) {
            AdditionalColumn addCol = PersistenceObjectFactory.createAdditionalColumn();
            addCol.setCollectionFieldType(PersistenceObjectFactory.createCollectionFieldType());
            addCol.getCollectionFieldType().setName(st.nextToken().toUpperCase());
            additionalColumns.add(addCol);
        }

        // Cartridge mode and regenerate mode reach the record maker as a single combined flag.
        structureRecordMaker = new StructureRecordMaker(cartridgeMode || regenerateMode, additionalColumns, 
                tableName, updateHandlerMetaData, cfp, qtStandardizer);
    }

    /**
     * Returns the molecule which will be inserted in
     * or used to update the Database.
     * @return The molecule which will be inserted in
     * or used to update the Database.
     */
    public Molecule getMolecule() {
        return mol;
    }
    
    /**
     * Sets the rowID of the molecule.
     * 
     * @param rowID the row identifier of the molecule 
     */
    public void setROWID(String rowID) {
        // The row ID goes both to the cached record and to the maker, so it also applies to
        // records built later.
        if (currentStructureRecord != null) {
            currentStructureRecord.setRowid(rowID);
        }
        structureRecordMaker.setRowid(rowID);
    }
    
    
    /**
     * Returns the first failing rule as a message, or null when the molecule may be inserted. The
     * checks run in order: emptiness, query or Markush into types 0 and 1, reactions outside types
     * 1, 2 and 4, non-reactions into type 1, then supergraph validity for type 3.
     */
    public static String testIfInsertable(Molecule mol, int tableType, String tableName, 
            boolean emptyStructuresAllowed) {
        boolean emptyStructure = isEmptyStructure(mol);
        boolean markush = Supergraph.isMarkushMolecule(mol);
        
		// An allowed empty structure also passes the reaction-only rule below, because that rule
		// skips empty structures.
		if (!emptyStructuresAllowed && emptyStructure) {
            return "Empty structure";
        }
        // inserting query or Markush molecules is not allowed into table types 0 and 1
        if ((tableType == 0 || tableType == 1) && (mol.isQuery() || markush)) {
			return "Inserting a query or Markush structure is not allowed for table: \"" + tableName + "\"";
        }

        // inserting reactions is only allowed into table types 1, 2 and 4
        boolean isReaction = mol.isReaction();
        if (isReaction && tableType != 1
                && tableType != 2
                && tableType != 4) {
			return "Inserting reactions is not allowed for table: \"" + tableName + "\". The table is not a reaction table.";
        }
        // only reactions can be stored in reaction storetable
        if (tableType == 1 && !isReaction && !emptyStructure) {
            return "Only reactions can be stored in reaction table: \"" + tableName + "\". The structure is not a reaction.";
        }
        // markush structure must comply with supergraph rules
        if (tableType == 3) {
			String errorText = Supergraph.errorInSupergraphRepresentation(mol);
			if (errorText != null) {  
				return "Structure is not valid for table: \"" + tableName + "\" of type Markush.\n" + errorText;
			}
        }
        return null;
    }
    
    /**
     * Empty means zero atoms.
     */
    private static boolean isEmptyStructure(Molecule mol) {
        return mol.getAtomCount() == 0;
    }
    
    /**
     * Sets the molfile of the molecule to be importedd into the database.
     * 
     * @param source the String representation of the molfile which will be imported
     */
    public void setStructure(String source) {
        try {
            if (source != null) {
                // Characters outside ASCII cannot be encoded and are replaced by '?'.
                structure = source.getBytes("ASCII");
            } else {
                structure = null;
            }
            // Clearing these forces the next execute to parse the new bytes instead of reusing the
            // previous molecule.
            mol = null;
            currentStructureRecord = null;
        } catch (UnsupportedEncodingException e) {
            
        }
    }
    
    /**
     * Sets the molfile of the molecule to be importedd into the database.
     * 
     * @param source the ASCII byte array representation of the molfile which will be imported
     */
    public void setStructure(byte[] source) {
        // The array is kept, not copied, so changing it before execute changes what gets stored.
        structure = source;
        mol = null;
        currentStructureRecord = null;
    }
    
    /**
     * Sets the ID of the molecule needed for insert and update.
     * @param id the ID of the molecule
     */
    public void setID(int id) {
        if (currentStructureRecord != null) {
            // The ID goes both to the cached record and to the maker, so later records built
            // without another setID carry it too.
            currentStructureRecord.setId(new Long(id));
        }
        structureRecordMaker.setId(new Long(id));
    }

    /**
     * If set and a ChemTerms binary operator or function encounters an error it will set the result of the
     * operator/function to null in the inserted/updated record.
     * 
     * @param ignore
     */
    public void setIgnoreChemicalTermsExceptions(boolean ignore) {
        // This setting changes the computed column values, so the cached record is dropped and
        // rebuilt on the next execute.
        currentStructureRecord = null;
        structureRecordMaker.setIgnoreCTErrors(ignore);
    }
        
    /**
     * Enables or disables logging information about calculated properties and write them into the
     * update log table.
     * Default: <code>true</code>
     *
     * @param value Whether to log the calculated values.
     */
    public void setLoggingEnabled(boolean value) {
        this.loggingEnabled = value;
    }
    
    /**
     * Returns the logging state.
     * 
     * @return <code>true</code>    calculated values will be logged.
     *         <code>false</code>   calculated values will not be logged.
     * @see UpdateHandler#setLoggingEnabled(boolean)
     */
    public boolean isLoggingEnabled() {
        return this.loggingEnabled;
    }

    /**
     * Checks calculation result from Chemical Terms and converts to supported type.
     * E.g. Float.NaN and Double.NaN values are converted to null.
     * Molecule is converted to string representation.
     */
    public static Object checkChemTermColValue(Object result) {
        if (result == null) {
            return null;
        }
        boolean supportedResultType = true;
        if (result instanceof Float) {
            Float fltResult = (Float)result;
            if (Float.isNaN(fltResult.floatValue())) {
                return null;
            }
        } else if (result instanceof Double) {
            Double dblResult = (Double)result;
            if (Double.isNaN(dblResult.doubleValue())) {
                return null;
            }
        } else if (result instanceof Molecule) {
            result = ((Molecule)result).toFormat("mrv");
        } else if (result instanceof byte[]) {
            // no check
        } else if (result.getClass().isArray()) {
            supportedResultType = false;
        } 
        if (!supportedResultType) {
            throw new IllegalArgumentException("Chemical Terms expression evaluates to an unsupported type: "
                    + result.getClass().getName());
        }
        return result;
    }

    
    /**
     * Sets the human readable name of a molecule.
     * 
     * @param nameField
     */
    public void setStructureNameField(String nameField) {
        // A null or empty name turns off the name field in the maker.
        if (nameField == null || nameField.length() == 0) {
            if (currentStructureRecord != null) {
                currentStructureRecord.removeValue(structureRecordMaker.getMolNameField());
            }
            structureRecordMaker.setMolNameField(null);
        } else {
            structureRecordMaker.setMolNameField(nameField);
            if (currentStructureRecord != null) {
                // The stored value is the name the maker reports for the current molecule, not a
                // value supplied by the caller.
                currentStructureRecord.setValue(nameField, structureRecordMaker.getMolName(), true);
            }
        }

    }

    /**
     * Returns the name field, where the human readable name of the molecule is stored/read.
     * 
     * @return the name field name if set else null
     */
    public String getStructureNameField() {
        String molNameField = structureRecordMaker.getMolNameField();
        if (molNameField == null) {
            return null;
        } else {
            // The field name is stored as given but always returned in upper case.
            return molNameField.toUpperCase();
        }
    }

    /**
     * Sets the value of the additional column of the molecule which
     * will be inserted.
     *
     * @chem
     * @param index Column index relative to the additional "part" of the table. 
     * Additional columns are columns other than mol and CD_ID in update mode, and mol 
     * in insert mode.
     * For example using INSERT mode on a table, where the columns of the table are 
     * mol and MOL_ID, the MOL_ID's index will be 1. 
     * @param value The value to be inserted for the given column.
     * @throws SQLException 
     */
    public void setValueForAdditionalColumn(int index, Object value) throws SQLException {
        // The store type is passed as 0.
        setValueForAdditionalColumn(index, value, 0);
    }

    /**
     * Sets the value of the additional column of the molecule which
     * will be inserted.
     *
     * @chem
     * @param index Column index relative to the additional "part" of the table. 
     * Additional columns are columns other than mol and CD_ID in update mode, and mol 
     * in insert mode.
     * For example using INSERT mode on a table, where the columns of the table are 
     * mol and MOL_ID, the MOL_ID's index will be 1. 
     * @param value The value to be inserted for the given column.
     * @param sqlType The SQL storing type of the value.
     * @throws SQLException 
     */
    public void setValueForAdditionalColumn(int index, Object value, int sqlType) throws SQLException {
        // Indexes are 1-based over the tokens given at initialization, so index 1 is the first
        // token. The value stays on the column object and is reused for later records until it is
        // set again.
        AdditionalColumn addCol = structureRecordMaker.getAdditionalColumn(index - 1);
        addCol.setValue(value);
        addCol.getCollectionFieldType().setStoreType(sqlType);
        if (currentStructureRecord != null) {
            currentStructureRecord.setValue(addCol.getCollectionFieldType().getName(), value, Integer.valueOf(sqlType),
                    true);
        }
    }


    /**
     * If set to true this causes the inserted structure record be valid even if the input structure is empty.
     *
     * @param allowed True = allows empty structures.
     */
    public void setEmptyStructuresAllowed(boolean allowed) {
        currentStructureRecord = null;
        structureRecordMaker.setEmptyStructuresAllowed(allowed);
    }

    /**
     * Turns duplicate filtering on or off for this UpdateHandler, overriding the table option.
     *
     * @param filtering True if duplicate molecules should not be inserted.
     */
    @Deprecated
    public void setDuplicateFiltering(boolean filtering) {
        // Even the boolean form disables the table option, so later inits keep this explicit
        // value.
        duplicateFiltering = filtering;
        isDuplicateFilteringTO = false;
    }
    
    /**
     * Sets duplicate filtering for this UpdateHandler.
     * Before inserting molecules into a table this handler checks if 
     * an identical molecule already exists.
     * Default is DUPLICATE_FILTERING_TABLE_OPTION.
     * 
     * @param duplicateFilteringOption DUPLICATE_FILTERING_ON indicates that duplicate filtering is on
     *        and duplicate molecules are not inserted into the database. DUPLICATE_FILTERING_OFF 
     *        indicates that no filtering takes place at insertion. DUPLICATE_FILTERING_TABLE_OPTION
     *        uses the option set at table creation.
     */
    public void setDuplicateFiltering(int duplicateFilteringOption) {
        if (duplicateFilteringOption == DUPLICATE_FILTERING_OFF) {
            duplicateFiltering = false;
            isDuplicateFilteringTO = false;
        }
        else if (duplicateFilteringOption == DUPLICATE_FILTERING_ON) {
            duplicateFiltering = true;
            isDuplicateFilteringTO = false;
        }
        else if (duplicateFilteringOption == DUPLICATE_FILTERING_TABLE_OPTION) {
            isDuplicateFilteringTO = true;
            // The table option is read only when a table name is set. On a handler made with the
            // no-argument constructor, no metadata exists yet, and filtering stays off until
            // init(). Values other than the three constants change nothing.
            duplicateFiltering = (tableName != null && !tableName.equals("")) ? updateHandlerMetaData
                    .isDuplicateFilteringOption() : false;
        } 
    }

    
    /**
     * Sets the setChiral flag for this UpdateHandler. 
     * @param setChiralFlag Sets the chiral flag of the molecules.
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
        currentStructureRecord = null;
        structureRecordMaker.setSetChiralFlag(setChiralFlag);
    }
    
    /**
     * Returns the setChiral flag for this UpdateHandler.
     * @return The setChiral flag for this UpdateHandler.
     */
    public boolean getSetChiralFlag() {
        return structureRecordMaker.isSetChiralFlag();
    }
    
    /**
     * Enables/disables standardization of imported structures.
     * @param allowed Standardize structure if set to true.
     */
    @Deprecated
    public void setStandardizationEnabled(boolean allowed) {
        currentStructureRecord = null;
        structureRecordMaker.setStandardizationEnabled(allowed);
    }

    /**
     * Disable all import to the table.
     * Used during creation of RowData Object, for pipeline.
     */
    void setImportDisabled(boolean disabled) {
        this.doNotImport = disabled;
    }

    
    /**
     * Searches through a given table for duplicate molecules.
     * @return The ID of the row which holds the duplicate molecule of the same structure. 
     *         -1 indicates that no such molecule exists.
     */
    private int searchDuplicateID(StructureRecord structureRecord) throws SQLException {
        logger.finer("Searching for duplicates.");
        try {
        	// The searcher is created on the first duplicate check and then reused, so its update
        	// flag reflects the mode at that first call.
        	if (duplicateSearcher == null) {
                if (cartridgeMode) {
                    duplicateSearcher = new DuplicateSearcher(conh, tableName, indexedTable, indexedColumn, 
                            mode == UPDATE);
                } else {
                    duplicateSearcher = new DuplicateSearcher(conh, tableName, mode == UPDATE);
                }
        	}
            // SMILES is preferred and SMARTS is used when no SMILES was produced. The record's own
            // ID is passed as well. A result of -1 means no duplicate was found.
            return duplicateSearcher.searchDuplicateID(
                    mol, structureRecordMaker.getGenericTautomer(), 
                    structureRecord.getHash(), structureRecord.getSmiles() != null ? structureRecord
                            .getSmiles() : structureRecord.getSmarts(), structureRecord.getId());
        } catch (Exception e) {
            // Any failure, checked or unchecked, reaches the caller as SQLException.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.throwing("UpdateHandler", "searchDuplicateID", e);
            }
            throw new SQLException(e);
        }
    }
    
    
    /**
     * Executes the current insert or update action.
     * If inserting more molecules in a row use methods setID, setStructure,
     * and execute repeatedly.
     *         
     * @throws SQLException if wrongly set method parameters, the molecule with the same id 
     *      exists or if another error occurred during the execution 
     */
    public void execute() throws SQLException {
        execute(false);
    }

    /**
     * Executes the current insert or update action.
     * If inserting more molecules in a row use methods setID, setStructure,
     * and execute repeatedly.
     * If duplicate filtering is on and a duplicate is found, nothing is stored and the
     * negated ID of the duplicate is returned.
     *
     * @param returnLastId whether to return the ID of the stored record
     * @return The ID of the stored record if requested (or if the structure flags are missing or the
     *         reaction mapping is incomplete), the negated ID of a duplicate, otherwise 0.
     *         
     * @throws SQLException if wrongly set method parameters, the molecule with the same id 
     *      exists or if another error occurred during the execution 
     */
    public int execute(boolean returnLastId) throws SQLException {
        
        try {
            // A record is built only when none is cached. Setters that change how records are
            // built clear the cache, while setID, setROWID, setStructureNameField and
            // setValueForAdditionalColumn patch the cached record in place. After building,
            // structure and mol are replaced by the record's bytes and the maker's molecule. A
            // repeated execute without setStructure therefore rebuilds from those values, not from
            // the original input.
            if (currentStructureRecord == null) {
                // Get a new empty StructureRecord which will be saved to the collection. 
                currentStructureRecord = structureCollection.getEmptyStructureRecord();
                MolRecord mr = new MolRecord(structure, null);
                // filling in the properties of this empty StructureRecord with the ones from the mol file.
                if (mode == UPDATE) {
                    structureRecordMaker.updateRecord(mr, mol, currentStructureRecord);
                } else { // INSERT, INSERT_WITH_ID
                    structureRecordMaker.insertRecord(mr, mol, currentStructureRecord);
                }
                structure = currentStructureRecord.getStructureAsByteArray();
                mol = structureRecordMaker.getMolecule();
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
        
        // A missing flags object or an incomplete reaction mapping forces the stored ID to be
        // returned, whatever the caller asked for.
        StructureFlags flags = currentStructureRecord.getFlags();
        if (flags == null || flags.isReactionMappingIncomplete()) {
            returnLastId = true;
        }
        
        // A null molecule counts as empty. Empty structures never go through duplicate search, so
        // they are always stored, even with filtering on.
        boolean emptyStructure = mol == null || isEmptyStructure(mol);
        
        // Regenerate mode never searches for duplicates, because it rewrites rows that already
        // exist in the table.
        if (duplicateFiltering && !emptyStructure && !regenerateMode) {
            int id = searchDuplicateID(currentStructureRecord);
            if (id != -1) {
                // The duplicate's ID is returned negated, for example -42 for an existing row 42,
                // and nothing is stored. The built record stays cached, so calling execute again
                // without setStructure repeats the same check.
                return -id;
            }
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "No duplicates found or no duplicate searching. duplicateFiltering: {0}",
                    duplicateFiltering);
        }
        
        // With import disabled, the record is still built and checked for duplicates, then 0 is
        // returned without storing anything. The record also stays cached.
        if (doNotImport) {
            return 0;
        }

        try {
            // Any mode value other than UPDATE takes the insert path here.
            if (mode == UPDATE) {
                StructureCollectionHandler.updateRecord(updateHandlerMetaData.getStructureCollection(), 
                        currentStructureRecord, isLoggingEnabled());
            } else { // INSERT or INSERT_WITH_ID
                StructureCollectionHandler.insertRecord(updateHandlerMetaData.getStructureCollection(), 
                        currentStructureRecord, isLoggingEnabled(), returnLastId);
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }

        // The warning is written after storing, so it reports the ID the record holds at that
        // point.
        if (flags != null && flags.isReactionMappingIncomplete()) {
            logger.warning("WARNING: Reaction with cd_id " + currentStructureRecord.getId()
                    + " could not be fully mapped.");
        }
        int retValue = 0;
        if (returnLastId) {
            // The record's Long ID is narrowed to int, so IDs beyond the int range do not come
            // back unchanged.
            retValue = currentStructureRecord.getId().intValue();
        }
        
        // Clearing the cached record makes the next execute build a new one, even when no new
        // structure was set.
        currentStructureRecord = null;
        return retValue;
    }
    
    /**
     * Closes the UpdateHandler.
     * @throws SQLException
     */
    public void close() throws SQLException {
        // The duplicate searcher is closed before the structure collection. The fields are not
        // cleared afterwards.
        if (duplicateSearcher != null) {
        	try {
				duplicateSearcher.close();
			} catch (PersistenceException e) {
				PersistenceException.handleLegacyException(e);
			}
        }
        
        if (structureCollection != null) {
            try {
                structureCollection.close();
            } catch (PersistenceException e) {
                PersistenceException.handleLegacyException(e);
            }
        }
    }
    
    /**
     * Updates the update log table by flushing the structure collection.
     * 
     * @throws SQLException 
     */
    public void saveUpdateLogs() throws SQLException {
        try {
            // Flushing the collection is what writes pending update log entries.
            structureCollection.flush();
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }

    /**
     * Deletes all records in a table which satisfy where condition
     * @param conh
     * @param tableName Name of the table.
     * @param where Condition representing the records to delete. The condition is a textual form of a predicate 
     * as used in SQL queries (e.g "ID=2" or "ID>2 AND TAX=0.1").
     * @throws SQLException
     */
    public static void deleteRows(final ConnectionHandler conh, final String tableName, final String where)
    throws SQLException {
        deleteRows(conh, tableName, where, true);
    }
    
    /**
     * Deletes all records in a table which satisfy where condition
     * @param conh
     * @param tableName Name of the table.
     * @param where Condition representing the records to delete. The condition is a textual form of a predicate 
     * as used in SQL queries (e.g "ID=2" or "ID>2 AND TAX=0.1").
     * @param enableLogging enable/disable logging
     * @throws SQLException
     */
    public static void deleteRows(final ConnectionHandler conh, final String tableName, final String where,
            final boolean enableLogging)
    throws SQLException {
        try {
            // Each call opens its own collection and closes it in finally, even when the delete
            // fails. The where text is passed on unchanged.
            StructureCollection structureCollection = createStructureCollection(conh, tableName);
            try {
                StructureCollectionHandler.deleteMultipleRecords(structureCollection, where, enableLogging);
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    
    
    /**
     * Deletes the row with the given ID.
     * @param conh
     * @param tableName Name of the table.
     * @param cd_id The ID of the row which will be deleted. 
     * @throws SQLException
     */
    public static void deleteRow(ConnectionHandler conh, String tableName, int cd_id) 
    throws SQLException {
        deleteRow(conh, tableName, cd_id, true);
    }
    
    /**
     * Deletes the row with the given ID.
     * 
     * @param conh
     * @param tableName Name of the table.
     * @param cd_id The ID of the row which will be deleted. 
     * @param enableLogging enable/disable logging
     * @throws SQLException
     */
    public static void deleteRow(ConnectionHandler conh, String tableName, int cd_id, boolean enableLogging) 
            throws SQLException {
        try {
            // The collection is opened for this single delete and closed even if it fails.
            StructureCollection structureCollection = createStructureCollection(conh, tableName);
            try {
                StructureCollectionHandler.deleteRecord(structureCollection, cd_id, enableLogging);
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }

    
    /**
     * Returns the name of the existing structure tables.
     * 
     * @param conh ConnectionHandler
     * @return the array of the structure table names 
     * @throws SQLException
     */
    public static String[] getStructureTables(final ConnectionHandler conh) 
    throws SQLException {
        final StructureRepository structureRepository = PersistenceObjectFactory
        .createStructureRepository(conh);
        try {
            return structureRepository.getAllCollectionNames();
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }
    

    /**
     * Creates a new structure table.
     * 
     * @param conh ConnectionHandler
     * @param options options of the new table, including its name
     * @throws SQLException
     */
    public static void createStructureTable(final ConnectionHandler conh, 
            final StructureTableOptions options) 
    throws SQLException {
        // A null name is rejected before any repository is created.
        if (options.name == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }
        final StructureRepository structureRepository = PersistenceObjectFactory
        .createStructureRepository(conh);
        try {
            structureRepository.createCollection(options);
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    

    /**
     * Drops an existing structure table.
     * 
     * @param conh ConnectionHandler
     * @param tableName name of the table to drop
     * @throws SQLException
     */
    public static void dropStructureTable(final ConnectionHandler conh, 
            final String tableName) 
    throws SQLException {
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }
        final StructureRepository structureRepository = PersistenceObjectFactory
        .createStructureRepository(conh);
        try {
            structureRepository.dropCollection(tableName);
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    

    /**
     * Recalculates all Chemical Terms columns (CL_ columns) of a structure table and 
     * optionally changes the standardization configuration of the table. 
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param changeStandardization If true then new standardization configuration will be set.
     * @param standardizerConfig New standardization configuration to set.
     * @param calculatePairs List of descriptor pairs to calculate (name, term).
     * @param tautomerDfCol
     * @param pw
     * @return true if method succeeded.
     * @throws UpdateHandlerException
     */
    public static boolean recalculateTable(ConnectionHandler ch, String tableName, boolean changeStandardization, 
            String standardizerConfig, Map<String, String> calculatePairs, Boolean tautomerDfCol, ProgressWriter pw)
            throws UpdateHandlerException {
        // The process argument defaults to 0.
        return recalculateTable(ch, tableName, changeStandardization, standardizerConfig, calculatePairs,
                tautomerDfCol, pw, 0);
    }

    
    /**
     * Recalculates all Chemical Terms columns (CL_ columns) of a structure table and 
     * optionally changes the standardization configuration of the table. 
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param changeStandardization If true then new standardization configuration will be set.
     * @param standardizerConfig New standardization configuration to set.
     * @param calculatePairs List of descriptor pairs to calculate (name, term).
     * @param tautomerDfCol
     * @param pw
     * @param process
     * @return true if method succeeded.
     * @throws UpdateHandlerException
     */
    public static boolean recalculateTable(ConnectionHandler ch, String tableName, boolean changeStandardization, 
            String standardizerConfig, Map<String, String> calculatePairs, Boolean tautomerDfCol, ProgressWriter pw, 
            int process) throws UpdateHandlerException {
        try {
            StructureCollection structureCollection = createStructureCollection(ch, tableName);
            try {
                return structureCollection.recalculateCollection(changeStandardization, standardizerConfig, 
                        calculatePairs, tautomerDfCol, pw, process);
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            throw new UpdateHandlerException(e);
        }
    }


    /**
     * Recalculates given fields of a table.
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param fieldsToRecalculate List of fields to recalculate.
     * @param pw
     * @return true if method succeeded.
     * @throws UpdateHandlerException
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch, String tableName, String[] fieldsToRecalculate, 
            ProgressWriter pw)
            throws UpdateHandlerException {
        return recalculateCTColumns(ch, tableName, fieldsToRecalculate, pw, 0);
    }

    /**
     * Recalculates given fields of a table.
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param fieldsToRecalculate List of fields to recalculate.
     * @param pw
     * @param process
     * @return true if method succeeded.
     *
     * @throws UpdateHandlerException
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch, String tableName, String[] fieldsToRecalculate,
            ProgressWriter pw, int process)
            throws UpdateHandlerException {
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }

        int dbms = DatabaseOptions.getDBMSType(ch);
        // A thread count of 0 is passed for every DBMS type other than Access.
        int threads = 0;
        // this DBMS type is regenerated with a single thread
        if (dbms == DatabaseOptions.ACCESS) {
            threads = 1;
        }
        
        try {
            CTColumnRegenerator ctRegen = new CTColumnRegenerator(ch, tableName, fieldsToRecalculate, pw, threads,
                    process);
            ctRegen.run();
            // Errors met during the run are reported through wasError, so false can be returned
            // without any exception.
            return !ctRegen.wasError;
        } catch (Exception e) {
            e.printStackTrace();
            throw new UpdateHandlerException(e);
        }
    }

    /**
     * Recalculates all metadata tables of a structure table, or of all tables if no table name is given.
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param pw
     * @return true if method succeeded.
     * @throws UpdateHandlerException
     * @throws SQLException
     */
    public static boolean recalculateMDTables(ConnectionHandler ch, String tableName, ProgressWriter pw)
            throws UpdateHandlerException, SQLException {
        // A null table name regenerates the metadata of all tables. The regenerator is closed even
        // if the run fails.
        MDRegenerator mdRegen = new MDRegenerator(ch, pw);
        try {
            if (tableName == null) {
                mdRegen.run();
            } else {
                mdRegen.run(tableName);
            }
            return !mdRegen.wasError;
        } finally {
            mdRegen.close();
        }
    }

    
    /**
     * Recalculates all columns of a table except CL_ (Chemical Terms column) fields. 
     * Also optionally changes the standardization configuration for the table.
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param changeStandardization If true then new standardization configuration will be set.
     * @param standardizerConfig New standardization configuration to set.
     * @param tautomerDfCol
     * @param pw
     * @return true if method succeeded.
     * @throws UpdateHandlerException
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch, String tableName, 
            boolean changeStandardization, String standardizerConfig, Boolean tautomerDfCol, ProgressWriter pw)
            throws UpdateHandlerException {
        // The default process value here is 2, whereas recalculateTable and recalculateCTColumns
        // default to 0.
        return recalculateWithoutCTColumns(ch, tableName, changeStandardization, standardizerConfig, tautomerDfCol, pw, 
                2);
    }

    
    /**
     * Recalculates all columns of a table except CL_ (Chemical Terms column) fields. 
     * Also optionally changes the standardization configuration for the table.
     * 
     * @param ch
     * @param tableName Name of the table.
     * @param changeStandardization If true then new standardization configuration will be set.
     * @param standardizerConfig New standardization configuration to set.
     * @param tautomerDfCol
     * @param pw
     * @param process
     * @return true if method succeeded.
     * @throws UpdateHandlerException
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch, String tableName, 
            boolean changeStandardization, String standardizerConfig, Boolean tautomerDfCol, ProgressWriter pw,
            int process)
            throws UpdateHandlerException {
        try {
            StructureCollection structureCollection = createStructureCollection(ch, tableName);
            try {
                return structureCollection.recalculateCollection(changeStandardization, standardizerConfig, null, 
                        tautomerDfCol, pw, process);
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            throw new UpdateHandlerException(e);
        }
    }
    

    /**
     * Converts the molecule (given as a String) to a UpdateHandler.RowData obect, which encapsulates
     * the information to be inserted into the database. All the operation settings set previously 
     * (e.g. standardization, properties to calculate etc.) affect this RowData object. The main 
     * purpose of creating an Update.RowData object from molecules is to be able to insert them 
     * into the database in batch mode. 
     * @param molecule The molecule to convert to RowData.
     * @return The molecule converted to RowData.
     * @throws UpdateHandlerException
     * @throws MolFormatException 
     */
    public RowData createRowData(String molecule) throws UpdateHandlerException, MolFormatException {
        try {
            // Returns null, instead of throwing, if the ASCII encoding is not available.
            return createRowData(molecule.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Converts the molecule (given as a byte array) to a UpdateHandler.RowData obect, which encapsulates
     * the information to be inserted into the database. All the operation settings set previously 
     * (e.g. standardization, properties to calculate etc.) affect this RowData object. The main 
     * purpose of creating an Update.RowData object from molecules is to be able to insert them 
     * into the database in batch mode. 
     * @param molecule The molecule to convert to RowData, in byte array format.
     * @return The molecule converted to RowData.
     * @throws UpdateHandlerException
     * @throws MolFormatException 
     */
    public RowData createRowData(byte[] molecule) throws UpdateHandlerException, MolFormatException {
        MolRecord mr = new MolRecord(molecule, null);
        // This check runs only when assertions are enabled. It confirms that MolRecord keeps the
        // input bytes unchanged.
        assert Arrays.equals(molecule, mr.getMolfile());
        return createRowData0(mr);
    }

    /**
     * Converts the molecule (given as a MolRecord) to a UpdateHandler.RowData obect, which encapsulates
     * the information to be inserted into the database. All the operation settings set previously 
     * (e.g. standardization, properties to calculate etc.) affect this RowData object. The main 
     * purpose of creating an Update.RowData object from molecules is to be able to insert them 
     * into the database in batch mode. 
     * @param mr The molecule record to convert to RowData.
     * @return The molecule converted to RowData.
     * @throws UpdateHandlerException
     * @throws MolFormatException 
     */
    RowData createRowData0(MolRecord mr) throws UpdateHandlerException, MolFormatException {
        // This overwrites structure, mol and the cached record. A following execute() would
        // therefore store this record unless setStructure is called first.
        this.structure = mr.getMolfile();
        
        try {
            // Unlike execute, this always builds a fresh record and ignores any cached one.
            currentStructureRecord = structureCollection.getEmptyStructureRecord();
            if (mode == UPDATE) {
                structureRecordMaker.updateRecord(mr, currentStructureRecord);
            } else { // INSERT, INSERT_WITH_ID
                structureRecordMaker.insertRecord(mr, currentStructureRecord);
            }
            mol = structureRecordMaker.getMolecule();
            // convertToRowData reads the record maker's current molecule, tautomer and Chemical
            // Terms values. It must run before the maker builds another record.
            return convertToRowData(currentStructureRecord, mr.getMolfile());
        } catch (PersistenceException e) {
            logger.throwing("UpdateHandler", "createRowData", e);
            throw new UpdateHandlerException(e);
        } catch (UnsupportedEncodingException e) {
            throw new UpdateHandlerException(e);
        }
    }
    
    /**
     * Sets the record data of the current record of this object to the preprocessed record data given.
     * To be used in case of pipeline processing. In this case structures are processed concurrently.
     * First an UpdateHandler.RowData object is created from the molecule. Then this 
     * UpdateHandler.RowData object is inserted into the database.
     * 
     * @param rowData
     * @throws SQLException
     */
    public void setRowData(RowData rowData) throws SQLException {
        try {
            // A cached record is reused and overwritten from rowData. The subsequent execute()
            // then stores it without rebuilding.
            if (currentStructureRecord == null) {
                currentStructureRecord = structureCollection.getEmptyStructureRecord();
            }
            if (mode == UPDATE) {
                structureRecordMaker.updateRecordFromRowData(rowData, currentStructureRecord);
            } else { // INSERT, INSERT_WITH_ID
                structureRecordMaker.insertRecordFromRowData(rowData, currentStructureRecord);
            }
            structure = currentStructureRecord.getStructureAsByteArray();
            mol = structureRecordMaker.getMolecule();
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    
    /**
     * Enables or disables the calculation of chemical term expressions.
     * @param isCalcNeeded
     */
    public void setChemTermCalc(boolean isCalcNeeded) {
        currentStructureRecord = null;
        structureRecordMaker.setChemTermCalcNeeded(isCalcNeeded);
    }
    
    /**
     * Resets all flags, marking prerecalculated records.
     * 
     * @param conh
     * @param tableName
     */
    static void resetPreCalculatedValues(ConnectionHandler conh, String tableName) throws SQLException {
        try {
            StructureCollection structureCollection = createStructureCollection(conh, tableName);
            try {
                structureCollection.resetPreCalculatedValues();
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    
    /**
     * @param conh
     * @param tableName
     * @param cdId
     * @param value
     */
    static void setPreCalculated(ConnectionHandler conh, String tableName, int cdId, boolean value) throws SQLException {
        try {
            StructureCollection structureCollection = createStructureCollection(conh, tableName);
            try {
                structureCollection.setPreCalculated(cdId, value);
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }
    
    /**
     * Gets the number of already recalculated rows.
     * 
     * @param conh
     * @param tableName
     * @return number of recalculated rows, -1 on error
     */
    public static int getPrecalculatedRowNumber(ConnectionHandler conh, String tableName)
            throws SQLException {
        try {
            StructureCollection structureCollection = createStructureCollection(conh, tableName);
            try {
                return structureCollection.getPrecalculatedRowCount();
            } finally {
                structureCollection.close();
            }
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
            // Reached only if handleLegacyException returns instead of throwing.
            return -1;
        }
    }
    
    /**
     * Returns the instance of the StructureCollection implementation corresponding to the given collection type.
     * @param conh
     * @param tableName Name of the table where the import takes place.
     * @param indexedTable Name of the indexed table which is cartridge enabled.
     * @param indexedColumn Name of the indexed column which is cartridge enabled.
     * @param tempTableToWrite Name of the temporary table responsible for storing information about recalculation
     * @param regenerateMode True if we run regeneration and we may need to set various flags differently
     * @return Instance of StructureCollection
     * @throws PersistenceException
     */
    private static StructureCollection createStructureCollection(ConnectionHandler conh,
            String tableName, String indexedTable, String indexedColumn, String tempTableToWrite, boolean regenerateMode)
            throws PersistenceException {
        // A null name is rejected before the factory is called. All callers, static ones included,
        // pass through this check.
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }
        return PersistenceObjectFactory.createStructureCollection(
                conh, tableName, indexedTable, indexedColumn, tempTableToWrite, regenerateMode);
    }

    /**
     * Returns the instance of the StructureCollection implementation corresponding to the given collection type.
     * @param conh
     * @param tableName Name of the table where the import takes place.
     * @return Instance of StructureCollection
     * @throws PersistenceException
     */
    private static StructureCollection createStructureCollection(ConnectionHandler conh, String tableName)
    throws PersistenceException {
        return createStructureCollection(conh, tableName, null, null, null, false);
    }
    
    /**
     * Constructs an UpdateHandlerMetaData instance.
     * @param structureCollection The StructureCollection instance for which the metadata will be collected
     * @param cartridgeMode True if cartridge is enabled for the table, false otherwise.
     * @param inserting True in case of insertation, false in case of updating the table.
     * @return UpdateHandlerMetaData for the given table.
     * @throws PersistenceException
     */
    private static UpdateHandlerMetaData createUpdateHandlerMetaData(StructureCollection structureCollection,
            boolean cartridgeMode, boolean inserting) throws PersistenceException {
        return new UpdateHandlerMetaData(structureCollection.getStructureCollectionMetaData(), 
                structureCollection, inserting);
    }


    private RowData convertToRowData(StructureRecord structureRecord, byte[] molString) 
            throws UnsupportedEncodingException {
        RowData rd = new RowData();
        rd.molString = molString;
        // A null or zero-length input is stored as the table's empty-structure bytes.
        if (rd.molString == null || rd.molString.length == 0) {
            rd.molString = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        }
        rd.fingerprint = structureRecord.getFingerPrints();
        rd.hashCode = structureRecord.getHash();
        rd.molWeight = structureRecord.getMolWeight();
        rd.formula = structureRecord.getFormula();
        rd.sortableFormula = structureRecord.getSortableFormula();
        rd.smiles = structureRecord.getSmiles();
        // The SMARTS fallback matches the one used by duplicate search.
        if (rd.smiles == null) {
            rd.smiles = structureRecord.getSmarts();
        }
        StructureFlags flags = structureRecord.getFlags();
        if (flags == null) {
            rd.noRingInfoInFP = false;
            rd.reactionMappingIncomplete = false;
        } else {
            rd.noRingInfoInFP = flags.isNoRingInfoInFp();
            rd.reactionMappingIncomplete = flags.isReactionMappingIncomplete();
        }
        rd.markushData = structureRecord.getMarkushData();
        rd.molecule = structureRecordMaker.getMolecule();
        rd.chemTermColValues = structureRecordMaker.getChemTermColValues();
        rd.genericTautomer = structureRecordMaker.getGenericTautomer();
        // Without flags, both flag booleans are false and the flags string is empty.
        rd.flags = flags == null ? "" : flags.toString();
        rd.tautomerHashCode = structureRecord.getTautomerHash();
        Object value = structureRecord.getValue(structureRecordMaker.getMolNameField());
        // molName becomes null, not the field's default "", when the record has no value for the
        // name field.
        rd.molName = value == null ? null : value.toString();
        return rd;
    }
}
