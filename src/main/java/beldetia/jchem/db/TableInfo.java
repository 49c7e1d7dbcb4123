package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceConstants;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;
import beldetia.util.standardizer.StandardizerUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableInfo implements Licensable, PersistenceConstants{

	private static final Log log = LogFactory.getLog(TableInfo.class);

	/**
	 * Constant to indicate IMPORT action
	 */
	public static final int IMPORT = 0;

	/**
	 * Constant to indicate EXPORT action
	 */
	public static final int EXPORT = 1;

	/**
	 * Constant to indicate DELETE action
	 */
	public static final int DELETE = 2;

	/**
	 * Constant to indicate REGENERATE action
	 */
	public static final int REGENERATE = 3;

	/**
	 * Constant to indicate OPTIONS action
	 */
	public static final int OPTIONS = 4;

	private static final int DEFAULT_SMILES_LENGTH = 1000;

	private static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;

	public static final int MAX_SUFFIX_LENGTH = 4;

	public static final int MAX_ORACLE_NAME_LENGTH = 30;

	public static final int MIN_DESCRIPTOR_NAME_LENGTH = 1;

    public static final int UPDATE_INFO_LENGTH = 120;

	public static final String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";

	/**
	 * The bytes are an MDL V2000 molfile with zero atoms and zero bonds. The text is plain ASCII,
	 * so the default charset does not change it.
	 */
	public static final byte[] EMPTY_STRUCTURE_AS_BYTES = EMPTY_STRUCTURE_AS_STRING.getBytes();

	/**
	 * FieldInfo for ID column.
	 */
	private FieldInfo idField = null;

	/**
	 * FieldInfo for the MolecularStructure.
	 */
	private FieldInfo structureField = null;
	private FieldInfo smilesField = null;

	/**
	 * FieldInfo for the Formula.
	 */
	private FieldInfo formulaField = null;

	/**
	 * FieldInfo for the sortable formula.
	 */
	private FieldInfo sortableFormulaField = null;

	/**
	 * FieldInfo for the MolWeight.
	 */
	private FieldInfo molWeightField = null;

	/**
	 * FieldInfo for the Hash code.
	 */
	private FieldInfo hashField = null;

	/**
	 * FieldInfo for the Flags.
	 */
	private FieldInfo flagsField = null;

	/**
	 * FieldInfo for the date.
	 */
	private FieldInfo dateField = null;

	private Map<CdTableField,FieldInfo> cdTableFields;

	int counter = 0;
	Vector<FieldInfo> vector = new Vector<FieldInfo>(10);
	String tableName;
	Properties settings;
	Connection con;

	/**
	 * Constructor without license test
	 * 
	 * @param tableName
	 *                  Name of the database table
	 * @param settings
	 *                  The settings
	 * @param conh
	 *                  Connection handler of the database
	 * @throws SQLException
	 *                  Thrown by DataBase.
	 */
	protected TableInfo(String tableName, Properties settings, ConnectionHandler conh) throws SQLException {
		this.tableName = tableName;
		this.settings = settings;

		cdTableFields = new HashMap<CdTableField,FieldInfo>();
		for (CdTableField cdTableField : CdTableField.values()) {
			cdTableFields.put(cdTableField,null);
		}


		con = conh.getConnection();

		Statement stmt = con.createStatement();
		try {
			// "WHERE 1=2" returns no rows, so only the column metadata is read.
			ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2");
			try {

				ResultSetMetaData rsmd = rs.getMetaData();
                /* create set of colnames based on chem terms  */

                DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                String[] ctBasedColNames = dbProps.getChemTermColumns(tableName );
                List<String> ctBasedColNameList = Arrays.asList(ctBasedColNames) ;


				for (int i=1; i<=rsmd.getColumnCount(); i++) {
					// Column names are upper-cased so they match the upper-case names stored by
					// saveChemTermColNamesAndExprs.
					String name = rsmd.getColumnName(i).toUpperCase();
					int type = rsmd.getColumnType(i);
					String typeName = rsmd.getColumnTypeName(i);
					FieldInfo fi = new FieldInfo(name, type, typeName);
					addElement(fi);

                    /* if listed then the column is chemTerm based  */
                    if(ctBasedColNameList.contains(name)) {
                        fi.setChemTermBased(true);
                        String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
                        // For a Chemical Terms column the other name holds the expression.
                        // connectFieldsForImport skips these columns, so the expression is kept.
                        fi.setOtherName(chemTermExpr);
                    }
				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			stmt.close();
		}
	}

	//---------- methods for license handling ---------------------------------

	/**
	 * Check if licensed.
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment);
	}

	/**
	 * Set the environment where the licensing take place.
	 */
	public void setLicenseEnvironment(String env) {
		// licenseEnvironment is static, so setting it on one instance affects every TableInfo and
		// checkLicense.
		licenseEnvironment = env;
	}

	private static void checkLicense() {
		LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
	}

	/**
	 * The license environment passed to each call to LicenseHandler.
	 */
	private static String licenseEnvironment = "";

	public final void addElement(FieldInfo fieldInfo){
		vector.addElement(fieldInfo);
		checkFixFields( fieldInfo );
	}

	/**
	 * For each field of the table tries to connect a field of the file and then stores the result in the
	 * settings object at the <I>import.ConnectFields.Field.XXX</I> key where XXX is the name of the field
	 * in the table's domain. The method is used by the importer module.
	 *
	 * @param fileFields The field names of the importing file.
	 * @param settings The settings
	 */
	public void autoConnectFieldsForImport( Vector<String> fileFields, Properties settings ) {
		connectFieldsForImport( fileFields, settings, true );
	}

	/**
	 * Connects fields for the table given in the constructor.
	 *
	 * @param fileFields The field names of the importing file.
	 * @param settings The settings
	 * @param makePairsByName If true then tries to connect fields by their names
	 */
	public void connectFieldsForImport( Vector<String> fileFields, Properties settings, boolean makePairsByName ) {

		for (Enumeration<FieldInfo> eTable = elements(); eTable.hasMoreElements();) {

			// For each field in the table
			FieldInfo fieldInfo = eTable.nextElement();

            if(fieldInfo.isChemTermBased()) {      /* values come from a Chemical Terms expression  */
                continue;
            }

			String capTableField = fieldInfo.getName().toUpperCase();

			// Every other name is reset first, so nothing from an earlier connection survives
			// unless it is reassigned below.
			fieldInfo.setOtherName("[Not connected]");

			if (fieldInfo == getStructureField()) {
				fieldInfo.setOtherName("[Structure]");
			} else if (fieldInfo == getSmilesField()) {
				fieldInfo.setOtherName("[Smiles]");
			} else if (fieldInfo == getFormulaField()) {
				fieldInfo.setOtherName("[Formula]");
			} else if (fieldInfo == getSortableFormulaField()) {
				fieldInfo.setOtherName("[Sortable formula]");
			} else if (fieldInfo == getMolWeightField()) {
				fieldInfo.setOtherName("[Molweight]");
			} else if (fieldInfo.isFingerprint()) {
				fieldInfo.setOtherName("[Fingerprint]");
			} else if (fieldInfo.isHash()) {
				fieldInfo.setOtherName("[Hash code]");
			} else if (fieldInfo.isFlags()) {
				fieldInfo.setOtherName("[Flags]");
			} else if (fieldInfo.isDate()) {
				fieldInfo.setOtherName("[Timestamp]");
			} else if (fieldInfo.isPrecalculated()) {
				fieldInfo.setOtherName("[Is precalculated]");
			} else {
				boolean found = false;
				for (CdTableField cdTableField : CdTableField.values()) {
					if( fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName()) ) {
						fieldInfo.setOtherName( cdTableField.getOtherFieldName() );
						found = true;
					}
				}
				if (!found) {
					boolean lookForPairs = makePairsByName;
					// The id column is marked auto-incrementing and excluded from name matching. A
					// saved setting below can still replace that mark.
					if( fieldInfo == getIdField() ) {
						fieldInfo.setOtherName( "[Auto incrementing]" );
						lookForPairs = false;
					}

					// Trying to guess (this is the order)

					// If it was contained in the settings earlier
					String fromSettings = settings.getProperty( "import.ConnectFields.Field." + fieldInfo.getName());
					// A saved pairing is used only if the current file still has that field.
					// Otherwise name matching is tried.
					if ( fromSettings != null && fileFields.contains( fromSettings ) ) {
						fieldInfo.setOtherName(fromSettings);
					} else if ( lookForPairs ) {
						// By names
						for ( Enumeration<String> eFile = fileFields.elements(); eFile.hasMoreElements(); ) {
							String fileField = eFile.nextElement();
							String capFileField = fileField.toUpperCase();
							// Names are compared case-insensitively and the first matching file
							// field wins.
							if (capTableField.equals(capFileField)) {
								fieldInfo.setOtherName(fileField);
								break;
							}
						};
					}
				}
			}
		}
	}

	/**
	 * For each field of the table tries to connect a field of an exporting file.
	 * The 'other' name will be same with the field's name in this domain except for
	 * molecular structure and binary fields.
	 */
	public void autoConnectFieldsForExport() {
		for (Enumeration<FieldInfo> eTable = elements(); eTable.hasMoreElements();) {
			// For each field in the table
			FieldInfo fieldInfo = eTable.nextElement();
            if(fieldInfo.isStructure()) {
                fieldInfo.setOtherName("[Structure]");
            } else if(fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else  {
                fieldInfo.setOtherName( fieldInfo.getName() );
            }
        }
	}

	/**
	 * Selects the fields with names in the given list and removes all others.
	 * CD_STRUCTURE field is never removed.
	 */
	public void selectFields(ArrayList flist ) {

		/* java doesn't have a remove method for enumeration */
		ArrayList fields = new ArrayList();
		Enumeration fenum = elements();
		while (fenum.hasMoreElements()) {
			FieldInfo fi = (FieldInfo)fenum.nextElement();
			fields.add(fi);
		}
		clear();
		for(int x=0; x<fields.size(); x++) {
			boolean needed = false;
			FieldInfo fi = (FieldInfo)fields.get(x);
			String fieldName = fi.getName().toUpperCase();
			for(int y=0; y<flist.size(); y++) {
				String selectedName = flist.get(y).toString().toUpperCase();
				if (selectedName.equals(fieldName)) {
					needed = true;
					break;
				}
			}
			// CD_STRUCTURE is kept even if it is not listed. Kept fields stay in table order, not
			// in list order, and names match case-insensitively.
			if("CD_STRUCTURE".equals(fieldName)) {
				needed = true;
			}
			if (needed) {
				// addElement runs checkFixFields again for each kept field.
				addElement(fi);
			}
		}
	}

	/** Selects the fields given as a whitespace separated list of names. */
	public void selectFields( String fieldList ) {
		ArrayList<String> flist = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer( fieldList );
		while (st.hasMoreTokens()) {
			flist.add( st.nextToken());
		}
		selectFields(flist );
	}

	/**
	 * Selects the default fields for an exporting operation.
	 * @param format A value defined in {@link beldetia.jchem.db.exportimport.ExportParams ExportParams.SD}.
	 */
	public void selectDefaults( int format ) {
		/// remove unwanted fields automatically
		ArrayList fields = new ArrayList();
		Enumeration fenum = elements();

		while (fenum.hasMoreElements()) {
			FieldInfo fi = (FieldInfo)fenum.nextElement();
			fields.add(fi);
		}
		clear();
		for(int x=0; x<fields.size(); x++) {
			FieldInfo fi = (FieldInfo)fields.get(x);
			String name = fi.getName();
			name = name.toLowerCase();

            // && binds tighter than ||, so this reads (cd_ column that is neither id nor
            // structure) OR (format 3 or 11 and not the structure). For format 3 or 11 only the
            // structure column survives, even the id is dropped. For other formats only the cd_
            // columns other than id and structure are dropped.
            if( (name.startsWith("cd_") && !fi.isId() && !fi.isStructure()) || (format == 3 || format == 11) && !fi.isStructure()) {
                continue;
			}
			addElement(fi);
		}
	}

	/**
	 * Check field and store it.
	 */
	public void checkFixFields( FieldInfo fieldInfo ) {
		// The first matching kind wins, so a field is cached under one role only. A later field of
		// the same kind replaces the earlier one.
		if( fieldInfo.isId() ) {
			idField = fieldInfo;
		} else if( fieldInfo.isStructure() ) {
			structureField = fieldInfo;
		} else if( fieldInfo.isSmiles() ) {
			smilesField = fieldInfo;
		} else if( fieldInfo.isFormula() ) {
			formulaField = fieldInfo;
		} else if( fieldInfo.isSortableFormula() ) {
			sortableFormulaField = fieldInfo;
		} else if( fieldInfo.isMolWeight() ) {
			molWeightField = fieldInfo;
		} else if( fieldInfo.isHash() ) {
			hashField = fieldInfo;
		} else if( fieldInfo.isFlags() ) {
			flagsField = fieldInfo;
		} else if( fieldInfo.isDate() ) {
			dateField = fieldInfo;
		} else {
			for (CdTableField cdTableField : CdTableField.values()) {
				// CdTableField columns are matched by lower-case name against getFieldName().
				if( fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName()) ) {
					cdTableFields.put(cdTableField,fieldInfo);
				}
			}
		}
	}

	/**
	 * Clears all values of the fields (the fields remain).
	 */
	public void clearValues() {
		// counter grows by one on every call.
		counter++;
		for (Enumeration<FieldInfo> eTable = elements(); eTable.hasMoreElements();) {
			FieldInfo fieldInfo = eTable.nextElement();
			fieldInfo.setValue( null );
		}
	}

	public Enumeration<FieldInfo> elements(){
		return vector.elements();
	}

	public FieldInfo fieldAt(int index){
		return vector.elementAt(index);
	}

	/**
	 * Gets the field given by it's name.
	 */
	public FieldInfo getFieldByName( String name ) {
		for (Enumeration<FieldInfo> e = vector.elements(); e.hasMoreElements();) {
			FieldInfo fieldInfo = e.nextElement();
			if( fieldInfo.getName().equalsIgnoreCase(name) ) {
				return fieldInfo;
			}
		}
		return null;
	}

	/**
	 * Gets the field domain by its name for import and export.
	 */
	public FieldInfo getFieldByOtherName( String name ) {
		FieldInfo fieldInfo = null;
		for (Enumeration<FieldInfo> e = elements(); e.hasMoreElements();) {
			fieldInfo = e.nextElement();
			if( fieldInfo.getOtherName().equals(name) ) {
				return fieldInfo;
			}
		}
		return null;
	}



	/** Removes the molecule name field and returns its name, or null if there is none. */
	public String removeMolNameField() {
		// Looking it up
		int i=0;
		for (Enumeration<FieldInfo> e = vector.elements(); e.hasMoreElements();) {
			FieldInfo fieldInfo = e.nextElement();

			if( fieldInfo.isMolName() ) {
				// Returns right after removing, so the enumeration is never advanced over the
				// changed vector. Only the first molecule-name field is removed.
				vector.remove(i);
				return fieldInfo.getName();
			}
			i++;
		}
		return null;
	}

	public final synchronized void insertElementAt(FieldInfo fieldInfo, int index){
		vector.insertElementAt(fieldInfo, index);
		checkFixFields( fieldInfo );
	}

	/**
	 * Saves connection parameters to settings.
	 */
	public void save( Properties settings ) {
		for (Enumeration<FieldInfo> eTable = elements(); eTable.hasMoreElements();) {
			FieldInfo fieldInfo = eTable.nextElement();
			if( !fieldInfo.isStructure() && !fieldInfo.isFingerprint() ) {
				// Writes the key that connectFieldsForImport reads back. Structure and fingerprint
				// fields are skipped. Properties rejects null values, so every other field needs
				// an other name set first.
				settings.put( "import.ConnectFields.Field." + fieldInfo.getName(), fieldInfo.getOtherName() );
			}
		}
	}

	public int size(){
		return vector.size();
	}

	public void clear(){
		vector.clear();
	}

	public FieldInfo getIdField() {
		return idField;
	}

	public FieldInfo getStructureField() {
		return structureField;
	}

	public FieldInfo getSmilesField() {
		return smilesField;
	}

	/**
	 * @return FieldInfo for the Formula
	 */
	public FieldInfo getFormulaField() {
		return formulaField;
	}

	/**
	 * @return FieldInfo for the sortable formula
	 */
	public FieldInfo getSortableFormulaField() {
		return sortableFormulaField;
	}

	/**
	 * @return FieldInfo for the MolWeight
	 */
	public FieldInfo getMolWeightField() {
		return molWeightField;
	}

	/**
	 * @return FieldInfo for the Hash code
	 */
	public FieldInfo getHashField() {
		return hashField;
	}

	/**
	 * @return FieldInfo for the Flags
	 */
	public FieldInfo getFlagsField() {
		return flagsField;
	}

	/**
	 * @return FieldInfo for the date
	 */
	public FieldInfo getDateField() {
		return dateField;
	}

	/**
	 * Creates a TableInfo object.
	 * @param conh Connection handler of the database
	 * @param table table's name.
	 * @param settings conection parameters.
	 */
	public static TableInfo getTableInfo( ConnectionHandler conh, Properties settings, String table ) throws SQLException {
		return new TableInfo( table, settings, conh );
	}

	/**
	 * Returns true if the absoluteStereo configuration is on.
	 */
	public static boolean isAbsoluteStereo(ConnectionHandler conh, String table) throws SQLException {
		return isAbsoluteStereo(conh, table, false);
	}

	/**
	 * Returns true if the absoluteStereo configuration is on.
	 */
	public static boolean isAbsoluteStereo(ConnectionHandler conh, String table, boolean indexTable) throws SQLException {
		DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
		String value = dbProp.getTableProperty(table, "absoluteStereo");
		// A missing absoluteStereo property counts as true, the same default that
		// ensureRequiredGeneralProperties writes.
		return (value == null || value.equalsIgnoreCase("true"));
	}

	private static boolean isTableEmpty(Connection con, String tableName, String funcName) throws SQLException {
		boolean isEmpty = true;
		Statement stmt = con.createStatement();
		String sql = new StringBuilder().append("SELECT ").append(funcName).append("(").append("cd_id").append(") FROM ").append(tableName).toString();
		try{
			ResultSet rs = stmt.executeQuery(sql);
			try{
				if (rs.next()){
					Object value = rs.getObject(1);
					if (value != null){
						try {
							// The maximum cd_id is parsed as an int first. A value such as "12.0"
							// from a decimal column falls back to Float. A NULL maximum (no rows)
							// or a maximum of zero or less counts as empty.
							if (Integer.parseInt(value.toString()) > 0) {
								isEmpty = false;
							}
						}
						catch (NumberFormatException nfe) {
							if (Float.valueOf(value.toString()) > 0) {
								isEmpty = false;
							}
						}
					}
				}
			}
			finally{
				rs.close();
			}
		}
		finally{
			stmt.close();
		}
		return isEmpty;
	}

	/** Returns <code>true</code> is the specified table is empty. */
	public static boolean isTableEmpty(Connection con, String tableName) throws SQLException {
		// The table is judged by MAX(cd_id), so it must have a cd_id column.
		return isTableEmpty(con, tableName, "MAX");
	}

	/**
	 * Returns an auto-incrementing integer primary key column definition.
	 */
	public static String getAutoIncrementIntDefinition(int dbmsType, DatabaseOptions dbOptions, TypeConverter tc
                                                       ,String tableName ) {
        StringBuffer sb = new StringBuffer();

        String idType = null;
		if (dbmsType == DatabaseOptions.POSTGRESQL) {
			idType = "serial";
        } else {
			idType = tc.getLocalTypeByCode(Types.INTEGER);
		}
		sb.append(idType + " ");

		// With a trigger-based auto-increment the property keyword is left out and
		// createTriggerIfNeeded supplies the values. PostgreSQL gets "serial", which needs no
		// keyword.
		if( dbOptions.isAutoIncrementProperty && !dbOptions.isAutoIncrementByTrigger && dbmsType != DatabaseOptions.POSTGRESQL) {
			sb.append(dbOptions.autoIncrementPropertyName + " ");
		}

		if (dbOptions.constraintNeededForPrimaryKey) {
			sb.append("CONSTRAINT Costraint_"+tableName+"_PK ");
		}

		sb.append(" NOT NULL ");

		sb.append( "PRIMARY KEY" );

        // Example result: "<int type> <autoIncrementPropertyName> CONSTRAINT Costraint_<table>_PK
        // NOT NULL PRIMARY KEY". The CONSTRAINT clause appears only when the options require it.
        return sb.toString();
    }

	public static void createCacheRegistrationTable(ConnectionHandler conh, String registrationTableName) throws SQLException {
		Connection con = conh.getConnection();
		TypeConverter tc = new TypeConverter(con);
		int dbmsType = DatabaseOptions.getDBMSType( con );
		StringBuffer sb = new StringBuffer("CREATE ");
		if( dbmsType == DatabaseOptions.HSQLDB ) {
			// HSQLDB: define the table as cached.
			sb.append("CACHED ");
		}
		Random randomNumGenerator = new Random();
		// A random number in the primary-key constraint name means repeated creations do not reuse
		// one constraint name.
		String pkName = "cache_" + Math.abs(randomNumGenerator.nextInt()) + "_pk";
		sb.append("TABLE ").append(registrationTableName).append(" (\n");
		sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
		// cache_id is VARCHAR(32), the same width as cache_id in the log table.
		sb.append("(").append(32).append(") NOT NULL,\n");
		sb.append("registration_time").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
		sb.append("(").append(30).append(") NOT NULL,\n");
		sb.append("is_protected").append(" ").append(tc.getLocalTypeByCode(Types.BIT));
		// Access gets no DEFAULT clause on the BIT column. The same rule is used for
		// cd_pre_calculated.
		if(dbmsType != DatabaseOptions.ACCESS) {
			sb.append(" DEFAULT 0");
		}
		sb.append(" NOT NULL,\n");
		sb.append(" CONSTRAINT ").append(pkName).append(" PRIMARY KEY (cache_id)");
		sb.append(")\n");
		if( dbmsType == DatabaseOptions.MYSQL ) {
			sb.append(" ENGINE=INNODB;");
		}
		executeSql(con, sb.toString());
	}

	public static void createCacheRegistrationTableWithProperty(ConnectionHandler conh) throws SQLException {
		DatabaseProperties dbProp = new DatabaseProperties(conh, false);

		String regTableName = dbProp.getCacheRegistrationTableName();
		if (regTableName == null) {
			regTableName = dbProp.setCacheRegistrationTableName();
		}
		if (!isTableExists(conh, regTableName)) {
			createCacheRegistrationTable(conh, regTableName);
		}
	}

	public static String createCreateTableStatement(ConnectionHandler conh, StructureTableOptions options, DatabaseOptions dbOptions) throws SQLException {
		Connection con = conh.getConnection();
		TypeConverter tc = new TypeConverter(con);
		int dbmsType = DatabaseOptions.getDBMSType( con );
		// cd_sortable_formula is 255 characters wide, or 500 for Oracle.
		int sortableFormulaLength = 255;
		if( dbmsType == DatabaseOptions.ORACLE ) {
			sortableFormulaLength = 500;
		}
		StringBuffer sb = new StringBuffer("CREATE ");
		if( dbmsType == DatabaseOptions.HSQLDB ) {
			// HSQLDB: define the table as cached.
			sb.append("CACHED ");
		}
		sb.append("TABLE "+options.name+"(\n");
		// Primary key
		sb.append("\tcd_id ");
		sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, options.name));
		sb.append(",\n");
		// Molecule
        int structureColumnType = options.structureColumnType;
        // A structureColumnType of 0 means choose one: BLOB for Oracle, LONGVARBINARY
        // otherwise. Only BLOB, CLOB and LONGVARBINARY are accepted.
        if( structureColumnType == 0 ) {
            if( dbmsType == DatabaseOptions.ORACLE ) {
				structureColumnType = Types.BLOB;
            } else {
                structureColumnType = Types.LONGVARBINARY;
            }
		}
        if( structureColumnType != Types.BLOB && structureColumnType != Types.CLOB && structureColumnType != Types.LONGVARBINARY) {
			throw new IllegalArgumentException( "Unsupported SQL type: " + structureColumnType );
		}
		String size = "";
		if( dbmsType == DatabaseOptions.DB2 ) {
			size = "(1M)";
        }
		String type = tc.getLocalTypeByCode(structureColumnType);
		sb.append("\tcd_structure " + type + size + " NOT NULL,\n");

        if (options.tableType == 3) {
		    type = tc.getLocalTypeByCode(Types.BLOB);
		    sb.append("\tcd_markush " + type + ",\n");
        }

        // SMILEs
		String moleculeFieldName;
        // tableType 4 stores SMARTS in cd_smarts instead of cd_smiles.
        if (options.tableType == 4) {
            moleculeFieldName = "cd_smarts";
        } else {
            moleculeFieldName = "cd_smiles";
        }
        if (dbmsType == DatabaseOptions.MYSQL) {
			sb.append("\t" + moleculeFieldName + " TEXT");
		} else if (dbmsType == DatabaseOptions.ACCESS) {
			sb.append("\t" + moleculeFieldName + " MEMO");
		} else {
			sb.append("\t" + moleculeFieldName + " " + tc.getLocalTypeByCode(Types.VARCHAR));
			if(dbmsType == DatabaseOptions.ORACLE) {
				sb.append("(" + DEFAULT_ORACLE_SMILES_LENGTH + ")");
			} else {
				sb.append("(" + DEFAULT_SMILES_LENGTH + ")");
			}
		}
		sb.append(",\n");
		// Formula
		sb.append("\tcd_formula " + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + 100 + ")");
		sb.append(",\n");
		// Sortable formula.
		sb.append("\tcd_sortable_formula " + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + sortableFormulaLength + ")");
		sb.append(",\n");
		// Molweight
		sb.append("\tcd_molweight " + tc.getLocalTypeByCode(Types.DOUBLE));
		sb.append(",\n");


		sb.append("\tcd_hash "  + tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL,\n");
		// Flags
		sb.append("\tcd_flags " + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + 20 + ")");
		sb.append(",\n");
		// Date
		sb.append("\tcd_timestamp " + tc.getLocalTypeByCode(Types.TIMESTAMP) + " NOT NULL,\n");
		// is precalculated
		sb.append("\tcd_pre_calculated "  + tc.getLocalTypeByCode(Types.BIT));
		if( dbmsType != DatabaseOptions.ACCESS ) {
			sb.append(" DEFAULT 0");
		}
		sb.append(" NOT NULL,\n");

		for (CdTableField cdTableField : CdTableField.values()) {
			CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
			sb.append("\t" + cdTableFieldHandler.getCreateTableScript(tc, dbmsType) + ",\n");
		}

		// Fingerprints
		if (options.fp_numberOfInts <= 0 || options.fp_numberOfEdges <= 0 || options.fp_numberOfOnes <= 0) {
			throw new IllegalArgumentException( "fp_number options must be greater than 0 in StructureTableOptions" );
		}
		// Example: 16 fingerprint ints plus a structural key config needing 2 ints give columns
		// cd_fp1 to cd_fp18.
		int fpCount = options.fp_numberOfInts;
		if( options.structuralKeyConfig != null ) {
			fpCount += options.structuralKeyConfig.getNumberOfIntegersNeeded();
		}
		for(int i=1;i<=fpCount; i++) {
			// The comma goes before every column but the first. The cd_fp columns therefore end
			// the fixed list with no trailing comma, and the CdTableField loop above has already
			// supplied the separator before cd_fp1.
			if(i>1) {sb.append(",\n");}
			sb.append("\tcd_fp" + i + " " + tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL");
		}

		String extraCols = options.extraColumnDefinitions;
		if (extraCols != null) {
			extraCols = extraCols.trim();
			if( extraCols.length() > 0 ) {
				// Extra column definitions are appended after the last fingerprint column, so they
				// need a leading comma. One is added unless the caller already wrote it.
				if (!extraCols.startsWith(",")) {
					sb.append(',');
				}
				sb.append(extraCols);
			}
		}
		sb.append("\n)\n");

		// An unknown table type fails only after the whole statement text has been built. 0 means
		// no ENGINE clause.
		if( dbmsType == DatabaseOptions.MYSQL && options.mysqlTableType != 0 ) {
			sb.append("ENGINE=");
			switch( options.mysqlTableType ) {
				case 1:
					sb.append( "INNODB;" );
					break;
				case 2:
					sb.append( "MyISAM;" );
					break;
				default:
					throw new IllegalStateException( "MySQL table type " + options.mysqlTableType + " is not supported" );
			}
		}
		return sb.toString();
	}

	private static String createCreateLogTableStatement(String tableName, DatabaseOptions dbOptions, Connection con, int mysqlTableType) throws SQLException {
		TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType( con );
        StringBuffer sb = new StringBuffer("CREATE ");
		if( dbmsType == DatabaseOptions.HSQLDB ) {
			// HSQLDB: define the table as cached.
			sb.append("CACHED ");
		}
		sb.append(new StringBuilder().append("TABLE ").append(tableName).append(" (").append("update_id").append(" ").toString());
		// Access uses the "counter" type for update_id instead of the generic auto-increment
		// definition.
		if (dbmsType == DatabaseOptions.ACCESS) {
			sb.append("counter NOT NULL PRIMARY KEY");
		} else {
			sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, tableName));
		}
		sb.append(", update_info ").append(tc.getLocalTypeByCode(Types.VARCHAR));
		sb.append("(").append(UPDATE_INFO_LENGTH).append(") NOT NULL,");
		sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
		sb.append("(").append(32).append(") NOT NULL)\n");
		if( dbmsType == DatabaseOptions.MYSQL && mysqlTableType != 0 ) {
			sb.append(" ENGINE=");
			switch( mysqlTableType ) {
				case 1:
					sb.append( "INNODB;" );
					break;
				case 2:
					sb.append( "MyISAM;" );
					break;
				default:
					throw new IllegalStateException( "MySQL table type " + mysqlTableType + " is not supported" );
			}
		}
		return sb.toString();
	}

	public static String createCreateIndexOnHashStatement( Connection con, String tableName, String fieldName, String indexNamePostFix ) throws SQLException {
		String indexName = tableName;
		if( DatabaseOptions.getDBMSType( con ) == DatabaseOptions.POSTGRESQL ) {
			// A prefix up to and including the first dot must be stripped
			int dotPos = tableName.indexOf( '.' );
			if( dotPos != -1 ) {
				indexName = tableName.substring( dotPos+1 );
			}
		}
		StringBuffer sb = new StringBuffer();
		// Example: with PostgreSQL, table "s.t", field cd_hash and postfix "hx" give "CREATE INDEX
		// t_hx ON s.t (cd_hash)". Other types keep the full "s.t" in the index name.
		sb.append( "CREATE INDEX " + indexName  + "_" + indexNamePostFix + " ON " + tableName + " (" + fieldName + ")" );

		return sb.toString();
	}

	public static String createCreateIndexOnSortableFormulaStatement( Connection con, String tableName ) throws SQLException {
		String indexName = tableName;
		if( DatabaseOptions.getDBMSType( con ) == DatabaseOptions.POSTGRESQL ) {
			// A prefix up to and including the first dot must be stripped
			int dotPos = tableName.indexOf( '.' );
			if( dotPos != -1 ) {
				indexName = tableName.substring( dotPos+1 );
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder().append("CREATE INDEX ").append(indexName).append("_fx ON ").append(tableName).append(" (").append("cd_sortable_formula").append(")").toString());

		return sb.toString();
	}

	public static String createCreateIndexOnPreCalculatedStatement( Connection con, String tableName ) throws SQLException {
		String indexName = tableName;
		if( DatabaseOptions.getDBMSType( con ) == DatabaseOptions.POSTGRESQL ) {
			// A prefix up to and including the first dot must be stripped
			int dotPos = tableName.indexOf( '.' );
			if( dotPos != -1 ) {
				indexName = tableName.substring( dotPos+1 );
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder().append("CREATE INDEX ").append(indexName).append("_px ON ").append(tableName).append(" (").append("cd_pre_calculated").append(")").toString());

		return sb.toString();
	}

	public static String createCreateIndexOnCacheIdStatement(Connection con, String tableName) throws SQLException {
		String indexName = tableName;
		if( DatabaseOptions.getDBMSType( con ) == DatabaseOptions.POSTGRESQL ) {
			// A prefix up to and including the first dot must be stripped
			int dotPos = tableName.indexOf( '.' );
			if( dotPos != -1 ) {
				indexName = tableName.substring( dotPos+1 );
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder().append("CREATE INDEX ").append(indexName).append("_cx ON ").append(getLogTableName(tableName)).append(" (").append("cache_id").append(")").toString());

		return sb.toString();
	}

	protected static void executeSql(Connection con, String sql) throws SQLException {
        Statement stmt = con.createStatement();
		try{
			if (log.isDebugEnabled()) {
				log.debug ("Execute SQL command:\n" + sql);
				if (log.isTraceEnabled()) {
					// The throwable only records the call site in the trace log and is never
					// thrown.
					log.trace("Stack trace:", new Throwable("This is not an exception."));
				}
			}
			stmt.executeUpdate(sql);
		}
		finally{
			stmt.close();
		}
	}

	/**
	 * This method is a simple iterator which takes complex strings and breaks
	 * them into constituent parts. The idea behind this method is to allow for
	 * multiple SQL statements in one string. We assume that different SQL fragments
	 * contained in a String are separated by ";;".
	 * As an example a trigger creation SQL string may be a sequence creation and
	 * a trigger creation. If a SQLException is thrown within the iteration process
	 * it is remembered internally and thrown only after the last SQL statement has
	 * been executed.
	 */
	public static void decipherAndExecute(Connection con, String sqls
			, String tableName, String colName) throws SQLException {
		decipherAndExecute(con, sqls, tableName, colName, 1);
	}

	public static void decipherAndExecute(Connection con, String sqls
			, String tableName, String colName, int startValue) throws SQLException {
		if (sqls == null || sqls.trim().equals("")) {
			return;
		}
		sqls = StringUtil.replaceString(sqls, "{TABLE}", tableName);
		sqls = StringUtil.replaceString(sqls, "{START_VALUE}", Integer.toString(startValue));
		sqls = StringUtil.replaceString(sqls, "{COLUMN}", colName);
		// The separator for complex SQL queries is ;; in the present state.
		String separator = ";;";
		int beginIndex = 0;
		SQLException firstThrownException = null;

		// Statements are separated by ";;". For "A;;B" the loop runs "A" and then "B". A trailing
		// ";;" ends the loop, because beginIndex then equals the length, so no empty statement is
		// executed. Every fragment runs even after one fails.
		do {
			int endIndex = sqls.indexOf(separator, beginIndex);
			if (endIndex == -1) {
				endIndex = sqls.length();
			}
			String sql = sqls.substring(beginIndex, endIndex);
			try {
				executeSql(con, sql);
			} catch (SQLException sqle) {
				if (firstThrownException == null) {
					firstThrownException = sqle;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Further exception thrown", sqle);
					}
				}
			}
			beginIndex = endIndex + separator.length();
		} while (beginIndex < sqls.length());
		// Only the first failure is rethrown, after all fragments have run. Later failures are
		// only logged at debug level.
		if (firstThrownException != null) {
			throw firstThrownException;
		}
	}

	public static String getTableNameWithSchema(Connection con, String tableName) throws SQLException {
		try {
			return PersistenceObjectFactory.createCollectionPhysicalConfiguration(con, tableName).getNameWithSchema();
		} catch (PersistenceException e) {
			PersistenceException.handleLegacyException(e);
			throw new RuntimeException(e);
		}
	}

	public static String getTableNameWithoutSchema(String tableName) {
		// With no dot, indexOf returns -1 and the whole name is kept. "a.b.c" becomes "b.c",
		// because only the first prefix is removed.
		return tableName.substring(tableName.indexOf(".") + 1);
	}

	static void saveCreationProperties(ConnectionHandler conh, StructureTableOptions options) throws SQLException {
		Connection con = conh.getConnection();
		String tableName = getTableNameWithSchema(con, options.name);
		boolean indexTable = options instanceof StructureTableOptionsCartridge;
		DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
		setTableCreationTimestamp(conh, tableName, indexTable);
		resetTableValidityTimestamp(prop, tableName);
		prop.setTableProperty(tableName, "JChemVersion", String.valueOf(VersionInfo.JCHEM_VERSION));
		prop.setTableProperty(tableName, "tableType", String.valueOf(options.tableType));
		// Standardizer settings
		prop.setTableProperty(tableName, "standardizerConfig", options.standardizerConfig);
		//absoluteStereo
		prop.setTableProperty(tableName, "absoluteStereo", String.valueOf(options.absoluteStereo));
		//tautomerDuplicateFiltering
		prop.setTableProperty(tableName, "tautomerDuplicateFiltering", String.valueOf(options.tautomerDuplicateChecking));
		prop.setTableProperty(tableName, "duplicateFiltering", String.valueOf(options.duplicateFiltering));
		prop.setTableProperty(tableName, "switchOffAllProtections", String.valueOf(options.tautomerSwitchOffAllProtections));
        if (options.cacheUpdaterType != null) {
		    prop.setTableProperty(tableName, "cacheUpdaterType", String.valueOf(options.cacheUpdaterType.name()));
        }
		if( indexTable ) {
			StructureTableOptionsCartridge optionsCartridge = (StructureTableOptionsCartridge)options;
			prop.setTableProperty(tableName, "exclusiveDuplicateFiltering", String.valueOf(optionsCartridge.isDuplicateExclusive()));
			prop.setTableProperty(tableName, "indexErrorHandling", String.valueOf(optionsCartridge.getHaltOnBadFormat()));
			prop.setTableProperty(tableName, "idxSubType", String.valueOf(optionsCartridge.getIdxSubType()));
			prop.setTableProperty(tableName, "errorTableName", optionsCartridge.getErrorTableName());
		}
		saveChemTermColNamesAndExprs(conh, prop, tableName, options.chemTermColsConfig);
		// The version properties are deduced from the properties written above, so these three
		// lines must stay after them.
		prop.setTableProperty(tableName, "version", String.valueOf(RegenerationChecker.deduceTableVersion(tableName, prop, 2)));
		prop.setTableProperty(tableName, "ctVersion", String.valueOf(RegenerationChecker.deduceTableVersion(tableName, prop, 1)));
		prop.setTableProperty(tableName, "mdVersion", String.valueOf(RegenerationChecker.deduceTableVersion(tableName, prop, 3)));
		// Removes every property named "update.<table>.%". A table created under a name that was
		// used before then starts with no stale update entries.
		String sql = new StringBuilder().append("DELETE FROM ").append(conh.getPropertyTable()).append(" WHERE ").append("prop_name").append(" LIKE 'update.").append(tableName).append(".%'").toString();
		Statement stmt = con.createStatement();
		try {
			stmt.executeUpdate(sql);
		}finally {
			stmt.close();
		}


		// Fingerprint settings
		int structuralKeyColumnCount = 0;
		String structuralKeyConfig = null;
		if( options.structuralKeyConfig != null ) {
			structuralKeyColumnCount = options.structuralKeyConfig.getNumberOfIntegersNeeded();
			structuralKeyConfig = options.structuralKeyConfig.getConfig();
		}
		// The fingerprint length is stored in bits: fp_numberOfInts * 32, so 16 ints are saved as
		// 512.
		FingerprintHandler.save(prop, tableName, options.fp_numberOfInts * 32, options.fp_numberOfOnes, options.fp_numberOfEdges, structuralKeyColumnCount, structuralKeyConfig);
	}

	/**
	 * Returns false if any of the expected properties is missing.
	 */
	public static boolean checkRequiredGeneralProperties(ConnectionHandler conh, boolean indexTable, String tableName) throws SQLException {
		DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
		if (dbProp.getTableProperty(tableName, "tableType") == null) {
			return false;
		}
		if (dbProp.getTableProperty(tableName, "absoluteStereo") == null) {
			return false;
		}
		if (dbProp.getTableProperty(tableName, "tautomerDuplicateFiltering") == null) {
			return false;
		}
		if (dbProp.getTableProperty(tableName, "duplicateFiltering") == null) {
			return false;
		}
		if (indexTable && dbProp.getTableProperty(tableName, "exclusiveDuplicateFiltering") == null) {
			return false;
		}
		return true;
	}

	/**
	 * Sets default values to the properties which are missing.
	 */
	public static void ensureRequiredGeneralProperties(ConnectionHandler conh, boolean indexTable, String tableName) throws SQLException {
		DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
		// switchOffAllProtections is given a default here but is not required by
		// checkRequiredGeneralProperties.
		ensureTableProperty(dbProp, tableName, "tableType", String.valueOf(2));
		ensureTableProperty(dbProp, tableName, "absoluteStereo", String.valueOf(true));
		ensureTableProperty(dbProp, tableName, "tautomerDuplicateFiltering", String.valueOf(false));
		ensureTableProperty(dbProp, tableName, "duplicateFiltering", String.valueOf(false));
		ensureTableProperty(dbProp, tableName, "switchOffAllProtections", String.valueOf(false));
		if (indexTable) {
			ensureTableProperty(dbProp, tableName, "exclusiveDuplicateFiltering", String.valueOf(false));
		}
	}

	private static void ensureTableProperty(DatabaseProperties dbProp, String tableName, String propName, String defaultValue) throws SQLException {
		if (dbProp.getTableProperty(tableName, propName) == null) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append(propName).append(" property is missing for table ").append(tableName).append(". ").append("It is set to default value: ").append(defaultValue).toString());
			}
            dbProp.setTableProperty(tableName, propName, defaultValue);
        }
    }

    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh, DatabaseProperties prop, String tableName, Map<String, String> chemTermColsCfg) throws SQLException {
        String colName = null;
        String expression = null;
        if (chemTermColsCfg == null || chemTermColsCfg.isEmpty()) {
            return;
        }

        Iterator<String> iter = chemTermColsCfg.keySet().iterator();
        try {
            // Compile JEP expressions at this point to check them for syntactic correctness
            // .. fail (with exception) otherwise.
            Evaluator evaluator = new Evaluator();
            MolContext context = new MolContext();
            // Each expression is test-evaluated on a one-carbon molecule from SMILES "C". An
            // expression that fails to compile or evaluate is rejected before it is stored.
            context.setMolecule(new MolHandler("C").getMolecule());

            while (iter.hasNext()) {
                colName = iter.next();
                expression = chemTermColsCfg.get(colName);

                // Check that the table has a column with this name.
                String sql = "SELECT " + colName
                        + " FROM " + tableName;
                Statement stmt = conh.getConnection().createStatement();
                try {
                    // Any SQLException from this probe query is reported as a missing column.
                    ResultSet rs = stmt.executeQuery(sql);
                    rs.close();
                } catch (SQLException sqlE) {
                    throw new IllegalArgumentException("Column '"
                            + colName
                            + "' (to hold values for the Chemical Terms expression "
                            + expression
                            + ") does not seem to exist.");

                } finally {
                    stmt.close();
                }
                if(FieldInfo.isReservedColumnName(colName)) {
                    throw new IllegalArgumentException(colName
                            + " is name of a JChem table column "
                            + "reserved for internal use by JChem");
                }

                ChemJEP jep = evaluator.compile(expression, MolContext.class);
                UpdateHandler.checkChemTermColValue(jep.evaluate(context));

                // The column name is stored in upper case. The constructor upper-cases the
                // metadata column names before matching them against this list.
                prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
            }
        } catch (ParseException pe) {
            // colName is still null only if the failure came before the first column was read.
            if(colName == null) {
                throw new RuntimeException("Error creating Evaluator instance: "+pe.getMessage(), pe);
            } else {
                throw new IllegalArgumentException("Error while testing Chemical Terms '"+expression
                    +"' for column '"+colName+"': "+pe.getMessage(), pe);
            }
        } catch (MolFormatException mfe) {
            throw new RuntimeException(mfe.getMessage());
        } catch (IllegalArgumentException iae) {
            // This also catches the IllegalArgumentExceptions thrown above for a missing or
            // reserved column. They reach the caller wrapped, with the column name in the message.
            throw new IllegalArgumentException("Error with Chemical Terms evaluation for column "+colName+": "+iae.getMessage(), iae);
        }
    }

	public static void createLogTable(Connection con, DatabaseOptions dbOptions, String tableName, int mysqlTableType) throws SQLException {
        // tableName may have leading and trailing spaces
        String tName = tableName.trim();
        String logTableName = getLogTableName(tName);
        String sqlCreateLogTable = createCreateLogTableStatement(logTableName, dbOptions, con, mysqlTableType);
        executeSql(con, sqlCreateLogTable);

		// Interbase gets a generator for update_id, because the generic definition relies on a
		// trigger there.
		if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.INTERBASE) {
			createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
		}
		// The index is on the log table but named from the base table. Example: table T gives
		// index T_cx on T_UL.
		executeSql(con, createCreateIndexOnCacheIdStatement(con, tName));

		// sequence for oracle
		if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.ORACLE) {
			// Example: table T gets log sequence T_USQ, which starts at 2.
			String sql = "CREATE SEQUENCE " + getLogSequenceName(tName)
						+ " INCREMENT BY 1 START WITH 2";
			Statement stmt = con.createStatement();
			try {
				stmt.execute(sql);
			} finally {
				stmt.close();
			}
		}
	}

    /**
     * Creates a new table including fingerprint columns, indexes etc.
     * @param conh Connection handler of the database
     * @param options Options to create table.
     * @see StructureTableOptions
     * @see #createTable(ConnectionHandler conh, StructureTableOptions options, String createTable)
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options) throws SQLException {
        createTable(conh, options, null);
    }

    /**
     * Creates a new table including fingerprint columns, indexes etc. The 'create table'
     * string can be defined by the user if createTableSQL parameter is not null.
     * @param conh Connection handler of the database
     * @param options Options to create table.
     * @param createTableSQL The 'create table' statement, or null to generate it from the options.
     * @see StructureTableOptions
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options, String createTableSQL) throws SQLException, LicenseException {
        // A Markush table (tableType 3) needs the "Markush Search" license. The check runs before
        // anything is created.
        if ( options.tableType == 3 ) {
            checkLicense();
        }
        // For tableType 1 the fingerprint must be a positive multiple of 16 ints. Each int is 32
        // bits, so 16 ints hold 512 bits.
        if ( options.tableType == 1 && (options.fp_numberOfInts <= 0 || options.fp_numberOfInts % 16 != 0) )
            throw new IllegalArgumentException( "Fingerprint length must be multiple of 16 integers (512 bits)." );


		DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);

		Connection con = conh.getConnection();
		boolean isAutoCommit = con.getAutoCommit();

		int dbmsType = DatabaseOptions.getDBMSType(conh);
		// The trimmed name is written back into options, so saveCreationProperties and the cache
		// updater see the same name as the index statements.
		options.name = options.name.trim();
		String tableName = options.name;

		// Room is left for the suffixes appended to the table name
		int maxOracleTableNameLength = MAX_ORACLE_NAME_LENGTH - MAX_SUFFIX_LENGTH - 1;
		if((dbmsType == DatabaseOptions.ORACLE || dbmsType == DatabaseOptions.COMPOSITE) &&
					getTableNameWithoutSchema(tableName).length() > maxOracleTableNameLength) {
			throw new IllegalArgumentException("Table name '"+
					tableName+"' is too long. The maximum allowed length is "+
					maxOracleTableNameLength+".");
		}

        if( dbmsType == DatabaseOptions.ACCESS && options.tableType == 3) {
            throw new IllegalArgumentException("Markush table type is not allowed for Access dbms system");
        }  else if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support table creation for Composite Databases.");
        }

        if( createTableSQL == null ) {
 			createTableSQL = createCreateTableStatement(conh, options, dbOptions);
		}

        try {
			executeSql(con, createTableSQL);
		} catch (SQLException e) {
			// For PostgreSQL without auto-commit, the open transaction is rolled back before the
			// failure is passed on.
			if( dbmsType == DatabaseOptions.POSTGRESQL && !isAutoCommit) {
				con.rollback();
			}
			throw e;
		}

        try {
            // options.cacheUpdaterType is dereferenced here without a null check, so it must be
            // set before createTable is called.
            options.cacheUpdaterType.createTableScript(con, dbOptions, options.name, options.mysqlTableType);
        } catch (PersistenceException e) {
            // A fail of (drop and) create table(s) includes database rollback
            if( dbmsType == DatabaseOptions.POSTGRESQL && !isAutoCommit) {
                con.rollback();
            }
            PersistenceException.handleLegacyException(e);
        }

        createCacheRegistrationTableWithProperty(conh);

		// From here on auto-commit is forced on. Any failure, including an SQLException, drops the
		// half-built table and is rethrown as a RuntimeException.
		try {
			con.setAutoCommit(true);
			String sqlCreateIndexOnHash = createCreateIndexOnHashStatement(conh.getConnection(), tableName, "cd_hash", "hx");
			executeSql(con, sqlCreateIndexOnHash);
			String sqlCreateIndexOnSortableFormula = createCreateIndexOnSortableFormulaStatement(conh.getConnection(), tableName);
			executeSql(con, sqlCreateIndexOnSortableFormula);
			String sqlCreateIndexOnPreCalculated = createCreateIndexOnPreCalculatedStatement(conh.getConnection(), tableName);
			executeSql(con, sqlCreateIndexOnPreCalculated);
			for (CdTableField cdTableField : CdTableField.values()) {
				CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
				String sqlCreateIndexOnField = cdTableFieldHandler.getCreateIndexScript(tableName, dbmsType);
				if (sqlCreateIndexOnField != null) {
					executeSql(con, sqlCreateIndexOnField);
				}
			}
			createTriggerIfNeeded(con, dbOptions, tableName, "cd_id");

			saveCreationProperties(conh, options);
            if( options.tableType == 3 ) {
                MarkushTableInfo.upgradeMarkushDescriptorTables( conh, tableName );
            }

		} catch (Throwable ex) {
			ex.printStackTrace();
			try {
				deleteTable(conh, tableName);
			} catch (Exception inex) {
				// An exception from table deletion is not interesting and
				// should not be thrown.
			}
			throw new RuntimeException(ex);
		} finally {
			// Restores the caller's auto-commit setting, whether or not the steps above succeeded.
			if( !isAutoCommit ) {
				con.setAutoCommit( false );
			}
		}
	}

    public static void createTriggerIfNeeded(Connection con, DatabaseOptions dbOptions, String tableName, String column) throws SQLException {
        if( dbOptions.isAutoIncrementProperty
                && dbOptions.isAutoIncrementByTrigger) {
            try {
				int dbmsType = DatabaseOptions.getDBMSType( con );
				String sql;
                if( dbmsType == DatabaseOptions.ORACLE ) {
					// For Oracle this creates a sequence and a trigger, run as two statements
					// split on ";;". An insert with a NULL id takes NEXTVAL. An explicit id above
					// the sequence's current value advances the sequence until it reaches that id.
					// Example: the sequence is at 10 and a row is inserted with id 15. NEXTVAL is
					// drawn 11, 12, 13, 14, 15 and the next generated id is 16. Changing the id in
					// an UPDATE raises application error -20000.
					sql =   "CREATE SEQUENCE {TABLE}_SQ\n" +
                            "INCREMENT BY 1 START WITH {START_VALUE};;\n" +
                            "\n" +
                            "CREATE TRIGGER {TABLE}_TR\n" +
                            "   BEFORE INSERT OR UPDATE ON {TABLE}\n" +
                            "   FOR EACH ROW\n" +
                            "   DECLARE\n" +
                            "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n" +
                            "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n" +
                            "       CANNOT_CHANGE_VALUE EXCEPTION;\n" +
                            "   BEGIN\n" +
                            "       IF INSERTING THEN\n" +
                            "           IF :NEW.{COLUMN} IS NULL THEN\n" +
                            "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "               :NEW.{COLUMN} := ICOUNTER;\n" +
                            "           ELSE\n" +
                            "               BEGIN\n" +
                            "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n" +
                            "               EXCEPTION\n" +
                            "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n" +
                            "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n" +
                            "               END;\n" +
                            "               IF :NEW.{COLUMN} > ICURRENT THEN\n" +
                            "                   LOOP\n" +
                            "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n" +
                            "                   END LOOP;\n" +
                            "               END IF;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +
                            "       IF UPDATING THEN\n" +
                            "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n" +
                            "               RAISE CANNOT_CHANGE_VALUE;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +
                            "   EXCEPTION\n" +
                            "       WHEN CANNOT_CHANGE_VALUE THEN\n" +
                            "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n" +
                            "   END;\n";

				} else if (dbmsType == DatabaseOptions.INTERBASE) {
                    sql = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
				} else {
					sql = dbOptions.autoIncrementTriggerCreation;
				}
                // START_VALUE defaults to 1 in this overload.
                decipherAndExecute(con, sql, tableName, column);
            } catch(SQLException e) {
				System.err.println("Auto-increment trigger creation failed");
				throw e;
            }
        }
    }

    /**
     * Drops a table that JChem uses, together with its descriptor tables,
     * trigger, log table and table properties.
     * @param conh Connection handler of the database
     * @param tableName Name of the table.
     * @throws SQLException Thrown by Database
     */
	public static void deleteTable(ConnectionHandler conh, String tableName) throws SQLException {
		Connection con = conh.getConnection();
		String tableNameWithSchema = getTableNameWithSchema(con, tableName);
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        if(dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support drop table for Composite Databases.");
        }

        boolean isAutoCommit = con.getAutoCommit();

        StringBuilder errorText = new StringBuilder();
		// Each cleanup step has its own try, so one failing step does not stop the others. Their
		// messages are collected and only logged at debug level, never thrown.
		try {
			con.setAutoCommit( true );

			try {
				MDTableHandler mdth = new MDTableHandler( conh, tableNameWithSchema );
				String[] mdTables = mdth.getMDTables();
				for (int x = 0; x < mdTables.length; x++) {
					DBUtil.dropTable( con, mdTables[x] );
				}
			} catch (SQLException e) {
				errorText.append("Descriptor table cleanup failed for table "
						+ tableNameWithSchema
						+ " .\n" );
				if (log.isTraceEnabled()) {
					log.trace("Error while deleting descriptor tables for table " + tableNameWithSchema, e);
				}
			}
			try {
				cleanupTrigger(conh, tableNameWithSchema, "cd_id");
			} catch (Exception e) {
				errorText.append("Trigger cleanup failed for table "
						+ tableNameWithSchema
						+ " .\n" );
				if (log.isTraceEnabled()) {
					log.trace("Trigger cleanup failed for table " + tableNameWithSchema, e);
				}
			}

            DatabaseProperties dbProps = new DatabaseProperties(conh, false);

            CacheUpdaterType cacheUpdaterType;
            try {
                cacheUpdaterType = dbProps.getCacheUpdaterType(tableNameWithSchema);
            } catch (Exception e) {
                // If cache updater properties can not be read then we suppose that they are absent so we use default.
                cacheUpdaterType = CacheUpdaterType.getDefaultType();
            }
            try {
                cacheUpdaterType.dropTableScript(conh, con, tableNameWithSchema);
            } catch (Exception e) {
                errorText.append("Log table cleanup failed for table "
                        + tableNameWithSchema
                        + " .\n" );

                if(log.isTraceEnabled()) {
                    log.trace("Log table cleanup failed for table "+tableNameWithSchema, e);
                }
            }

			try {
                // If the drop fails, the table properties are kept and the exception propagates.
                // The finally block below still runs.
                DBUtil.dropTable(con, tableNameWithSchema);
				dbProps.deleteTableProperties(tableNameWithSchema);
			}
			// Drop sequence also if dropping failed.
			finally {
				if( dbmsType == DatabaseOptions.POSTGRESQL ) {
					try {
						Statement s = con.createStatement();
						try {
							// The "<table>_cd_id_seq" sequence is dropped for PostgreSQL even when
							// the table drop failed. Errors here are ignored.
							s.executeUpdate( "drop sequence " + tableNameWithSchema + "_cd_id_seq" );
						} finally {
							s.close();
						}
					} catch (SQLException e) {
						// ignored
					}
				}
			}

		} finally {
			if (!isAutoCommit) {
				con.setAutoCommit(false);
			}

			if (log.isDebugEnabled() && errorText.length() > 0) {
				log.debug(new String(errorText));
			}
		}
	}

	/**
	 * Gets JChem version for a table.
	 * @param ch Connection handler of the database
	 * @param tableName Name of the table.
	 * @return JChem version stored in the database property table while {@link #saveCreationProperties(ConnectionHandler, StructureTableOptions)}
	 * method was called. Returns an empty string if the proper entry is not found.
	 */
	public static String getJChemVersion(ConnectionHandler ch, String tableName) throws SQLException {
		DatabaseProperties dp = new DatabaseProperties(ch, false);
		String version = dp.getTableProperty(tableName, "JChemVersion");
		if (version == null) {
			version = "";
		}
		return version;
	}

	public static int getTableVersion(ConnectionHandler ch, String tableName) throws SQLException {
		return getTableVersion(ch, tableName, false);
	}

	public static int getTableVersion(ConnectionHandler ch, String tableName, boolean indexTable) throws SQLException {
		DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
		String versionString = dp.getTableProperty(tableName, "version");
		int version = 0;
		if( versionString == null ) {
			version = -1;
		} else {
            // A non-numeric stored version throws NumberFormatException. A missing one gives -1.
            version = Integer.parseInt(versionString);
        }
        return version;
	}


	public static String getTableValidityTimestamp(DatabaseProperties dbProp, String tableName) throws SQLException {
        try {
            return createCollectionMetaData(dbProp, tableName).getValidityTimestamp();
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    public static void resetTableValidityTimestamp(DatabaseProperties dbProp, String tableName) throws SQLException {
        try {
            createCollectionMetaData(dbProp, tableName).updateValidityTimestamp();
        } catch (PersistenceException e) {
            PersistenceException.handleLegacyException(e);
        }
    }

	public static void setTableCreationTimestamp( ConnectionHandler ch, String tableName, boolean indexTable ) throws SQLException {
		DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
		String timeString = new Timestamp( System.currentTimeMillis() ).toString();
		dp.setTableProperty(tableName, "creationTime", timeString);
	}

	public static boolean checkTimeStamp(String oldStamp, String newStamp) {
		return PersistenceSupport.checkTimeStamp(oldStamp, newStamp);
	}

	public static String getStandardizerConfig(ConnectionHandler ch, String tableName) throws SQLException {
		return getStandardizerConfig(ch, tableName, false);
	}

    /**
     * Gets the standardization configuration of the table given by its name.
     * @param dbProp data base properties
     * @param tableName Name of the table.
     * @return Standardizer configuration if it was set
     * or null otherwise
     */
    public static String getStandardizerConfig(DatabaseProperties dbProp, String tableName) throws SQLException {
        return dbProp.getTableProperty(tableName, "standardizerConfig");
    }

    /**
     * Gets the standardization configuration of the table given by its name.
     * @param ch Connection handler of the database
     * @param tableName Name of the table.
     * @param indexTable true for an index table
     * @return Standardizer configuration if it was set
     * or null otherwise
     */
	public static String getStandardizerConfig(ConnectionHandler ch, String tableName, boolean indexTable) throws SQLException {
        try {
            return createCollectionMetaData(ch, tableName, indexTable).getStandardizerConfig();
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    private static StructureCollectionMetaData createCollectionMetaData(ConnectionHandler ch, String tableName, boolean indexTable) throws SQLException {
        try {
            return PersistenceObjectFactory.createStructureCollectionMetaData(ch, indexTable, tableName);
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    private static StructureCollectionMetaData createCollectionMetaData(DatabaseProperties dbProps, String tableName) throws SQLException {
        try {
            return PersistenceObjectFactory.createStructureCollectionMetaData(dbProps, tableName);
        } catch (PersistenceException e) {
            return PersistenceException.handleLegacyException(e);
        }
    }

    /**
     * Creates a JChem Standardizer object ready to use for the table.
     * @param ch Connection handler of the database
     * @param tableName The name of the table.
     * @return The newly created Standardizer object from the configuration string stored in
     * {@link #saveCreationProperties(ConnectionHandler, StructureTableOptions)} or from the default
     * configuration if no configuration string was found in the database.
     */
	public static Standardizer getStandardizer(ConnectionHandler ch, String tableName) throws SQLException, IllegalArgumentException {
		return getStandardizer(ch, tableName, false);
	}

	/**
	 * Creates a JChem Standardizer object ready to use for the table.
	 * @throws SQLException Database failures
	 * @throws IllegalArgumentException If the standardizer configuration cannot be translated to a standardizer instance.
	 */
	public static Standardizer getStandardizer(ConnectionHandler ch, String tableName, boolean indexTable) throws SQLException, IllegalArgumentException {
		String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);
		if (log.isDebugEnabled()) {
			log.debug("standardizerConfig = " + standardizerConfig);
		}
		if (standardizerConfig == null) {
			// A table without a stored config uses DEFAULT_STANDARDIZER_CONFIG.
			standardizerConfig = DEFAULT_STANDARDIZER_CONFIG;
		}
		Standardizer standardizer = new Standardizer(standardizerConfig);
		StandardizerUtil.checkStandardizer(standardizer);
		return standardizer;
	}

    public static Standardizer getStandardizer(DatabaseProperties dbProp, String tableName) throws SQLException, IllegalArgumentException {
        return getStandardizers(dbProp, tableName, 1)[0];
    }

    /**
     * Creates an array of JChem Standardizer objects ready to use for the table.
     * @param dbProp Database Properties
     * @param tableName The name of the table
     * @param count The length of the resulting array.
     * @return The array of the newly created Standardizer objects of either the configuration string stored in
     * {@link #saveCreationProperties(ConnectionHandler, StructureTableOptions)} or the default
     * configuration if no configuration string was found in the database.
     * @throws SQLException Database failures
     * @throws IllegalArgumentException If the standardizer configuration cannot be translated to a standardizer instance.
     */
    public static Standardizer[] getStandardizers( DatabaseProperties dbProp, String tableName, int count )
            throws SQLException, IllegalArgumentException {
		Standardizer[] standardizers = new Standardizer[count];
        String standardizerConfig = getStandardizerConfig(dbProp, tableName);
		if( log.isDebugEnabled() ) {
			log.debug( "standardizerConfig = " + standardizerConfig );
		}
		for (int x=0; x<count; x++) {
            // Unlike the ConnectionHandler variant, these standardizers do not go through
            // StandardizerUtil.checkStandardizer.
            if (standardizerConfig != null) {
			standardizers[x] = new Standardizer(standardizerConfig);
			} else {
				standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
			}
		}
        return standardizers;
    }

	/**
	 * Creates an array of JChem Standardizer objects ready to use for the table.
	 * @param ch Connection handler
	 * @param tableName The name of the table.
	 * @param indexTable true for an index table
	 * @param count The length of the resulting array.
	 * @return The array of the newly created Standardizer objects of either the configuration string stored in
	 * {@link #saveCreationProperties(ConnectionHandler, StructureTableOptions)} or the default
	 * configuration if no configuration string was found in the database.
	 * @throws SQLException Database failures
	 * @throws IllegalArgumentException If the standardizer configuration cannot be translated to a standardizer instance.
	 */
	public static Standardizer[] getStandardizers( ConnectionHandler ch, String tableName, boolean indexTable, int count )
            throws SQLException, IllegalArgumentException {
        // check if at least one standardizer is needed - will get overhead otherwise
        Standardizer[] standardizers = new Standardizer[count];
        // A count of 0 returns an empty array without reading the database.
        if ( count == 0) { return standardizers; }

		Standardizer standardizer = getStandardizer(ch, tableName, indexTable);
        standardizers[0] = standardizer;
        for (int i = 1; i < count; i++) {
            // Each further standardizer is a copy of the first, so the config is fetched and
            // checked only once.
            standardizers[i] = new Standardizer(standardizer);
        }
		return standardizers;
	}

	public static void cleanupTrigger(ConnectionHandler conh, String tableName,
			String columnName) throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
		if(dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
			int dbmsType = DatabaseOptions.getDBMSType(con);
			String sql;
			if(dbmsType == DatabaseOptions.ORACLE) {
				sql = "DROP TRIGGER {TABLE}_TR;;\n" +
						"DROP SEQUENCE {TABLE}_SQ\n";
			} else if (dbmsType == DatabaseOptions.INTERBASE) {
				// For Interbase the generator is removed by deleting its row from RDB$GENERATORS.
				// The name follows the GEN_{TABLE}_{COLUMN} pattern used at creation.
				sql = "DELETE FROM RDB$GENERATORS\n" +
					" WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'"; 
    		} else {
				sql = dbOptions.autoIncrementTriggerCleanup;
			}
			decipherAndExecute(con, sql, tableName, columnName);
		}
	}

	/**
	 * Answers if the column given by it's name exists in the table.
	 * @param tName name of the table.
	 * @param colName name of the column.
	 * @param conh Connection handler of the database
	 * @return true if the column exists
	 *         false if the column not exists
	 */
	public static boolean containsColumn(ConnectionHandler conh, String tName, String colName) throws SQLException {
		Connection con = conh.getConnection();
		String sql = "SELECT * from " + tName + " where 1=2";
		boolean found = false;
		Statement stmt = con.createStatement();
		try{
			ResultSet rs = stmt.executeQuery(sql);
			try{
				ResultSetMetaData rsmd = rs.getMetaData();
				int count = rsmd.getColumnCount();
				for(int x=0; x<count; x++) {
					String name = rsmd.getColumnName(x+1);
					// Column names are compared case-insensitively.
					if(name.equalsIgnoreCase(colName)) {
						found = true;
						break;
					}
				}
			}
			finally{
				rs.close();
			}
		}
		finally{
			stmt.close();
		}
		return found;
	}

	/**
	 * Answers if a table has log table.
	 */
    public static boolean hasLogTable(ConnectionHandler conh, String tName) throws SQLException{
		Connection con = conh.getConnection();
        String sql = "SELECT * from " + getLogTableName(tName) + " where 1=2";
		Statement stmt = con.createStatement();
        boolean success = true;
		try{
			stmt.executeQuery(sql);
		}
		catch (SQLException e){
			// Any SQLException, not only a missing table, is reported as no log table.
			success = false;
		}
		stmt.close();
        return success;
    }

	/**
	 *  Get log table columns.
	 */
	public static List<String> getLogTableColumns(ConnectionHandler conh, String tableName) throws SQLException {
		List<String> columns = new ArrayList<String>();
		String sql = "SELECT * from " + getLogTableName(tableName) + " where 1=2";
		try{
			Statement stmt = conh.getConnection().createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				try{
					ResultSetMetaData rsmd = rs.getMetaData();
					for(int i=1; i<rsmd.getColumnCount()+1; i++){
						columns.add((rsmd.getColumnName(i)).toLowerCase());
					}
				}
				finally{
					rs.close();
				}
			}
			finally{
				stmt.close();
			}
			return columns;
		}
		catch (SQLException e){
			// A failing query returns null, not an empty list. Column names are returned in lower
			// case.
			return null;
		}
	}

	/**
	 *  Check if connected table exists in database.
	 */
	public static boolean isTableExists(ConnectionHandler conh, String tableName) throws SQLException {
		return isTableExists(conh.getConnection(), tableName);
	}

	/**
	 * Check if connected table exists in database.
	 */
	public static boolean isTableExists(Connection con, String tableName) throws SQLException {
		String sql = "SELECT * FROM " + tableName + " WHERE 1 = 2";
		Statement stmt = con.createStatement();
		try{
			stmt.executeQuery(sql);
		} catch (SQLException e){
			// Any SQLException, including one caused by missing permissions, is taken to mean the
			// table does not exist.
			return false;
		}
		finally{
			stmt.close();
		}
		return true;
	}

	/**
	 * Returns the log table name belonging to the given table name.
	 */
	public static String getLogTableName(String tableName) {
		return tableName + "_UL";
	}

	/**
	 * Returns the sequence name for the log table name belonging to the given table name.
	 */
	public static String getLogSequenceName(String tableName) {
		return tableName + "_USQ";
	}

	/**
	 * Returns true if for the given table type the schema will be built
	 * on maximum fragment count, otherwise on the fingerprint hashcode too.
	 */
	public static boolean hasOnlyMustFragmentForScreen(int tableType) {
		// True only for table types 4 and 2.
		return ((tableType == 4) || (tableType == 2));
	}

	public static boolean isFPusedinHashCode(int tableType) {
		// False only for table types 3 and 1.
		boolean notUsed = ((tableType == 3) || (tableType == 1));
		return !notUsed;
	}


	public static String getPgSchemaName(Connection connection, String tableName) throws SQLException {
		try {
				return PersistenceObjectFactory.createCollectionPhysicalConfiguration(connection, tableName).getPgSchemaName();
			} catch (PersistenceException e) {
                PersistenceException.handleLegacyException(e);
				throw new RuntimeException(e);
			}
	}

	public static List<Map<String, String>> getRowDataForUi(ConnectionHandler conh,
			String tableName, int row) throws SQLException {
		List<Map<String, String>> rowData = new ArrayList<Map<String, String>>();
		String sql;
		int dbmsType = DatabaseOptions.getDBMSType(conh);
		if (dbmsType == DatabaseOptions.ORACLE) {
			sql="SELECT * FROM (SELECT " + tableName + ".*, rownum AS rn FROM " + tableName + ") WHERE rn = " + row;
		} else if (dbmsType == DatabaseOptions.MSSQLSERVER) {
			sql="select * from (select ROW_NUMBER() OVER (ORDER BY db_name()) rownum,* from "
				+ tableName + ") as t where rownum=" + row;
		} else if (dbmsType == DatabaseOptions.MYSQL || dbmsType == DatabaseOptions.POSTGRESQL) {
			// row is 1-based, so row 5 becomes OFFSET 4.
			sql="SELECT * FROM " + tableName + " LIMIT 1 OFFSET " + (row - 1);
		} else if (dbmsType == DatabaseOptions.DERBY){
			sql="SELECT * FROM (SELECT " + tableName + ".*,ROW_NUMBER() OVER() AS rownum FROM " + tableName + " ) AS tmp WHERE rownum = "+ row;
		}else {
			sql="SELECT * FROM " + tableName + " LIMIT " + (row - 1) + ", 1";
		}
		Statement st = conh.getConnection().createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			try {
				// A row number past the end of the table is reported as an SQLException.
				if (!rs.next()) {
					// row number does not exist
					throw new SQLException("No such row: " + row);
				}
				ResultSetMetaData rsmd = rs.getMetaData();
				int cols = rsmd.getColumnCount();
				for (int i = 1; i <= cols; i++) {
					Map<String, String> column = new HashMap<String, String>();
					column.put("name", rsmd.getColumnName(i));
					Object obj = rs.getObject(i);
					if (obj == null) {
						// A SQL NULL is returned as the four-character string "null", not as a
						// null value.
						column.put("value", "null");
					} else if (obj instanceof Blob) {
						long length = ((Blob) obj).length();
						// Blob previews are capped at 100 characters. Example: a 250-byte blob
						// shows its first 97 bytes plus "...". A 100-byte blob is shown whole.
						// Bytes are decoded with the platform default charset.
						column.put("value", new String(((Blob) obj).getBytes(1, (length > 100) ? 97 : (int) length))
								+ ((length > 100) ? "..." : ""));
					} else {
						column.put("value", obj.toString());
					}
					rowData.add(column);
				}
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
		return rowData;
	}

}
