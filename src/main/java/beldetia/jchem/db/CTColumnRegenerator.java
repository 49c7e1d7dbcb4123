package beldetia.jchem.db;

import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class recalculates the chemical term values of
 * specific columns in a table. The number of
 * concurrent threads is configurable.
 */
public class CTColumnRegenerator implements TableTypeConstants {
	/**
	 * Fields from tableType onward are filled by run(), not by the constructors; tableName is
	 * replaced there by its schema-qualified form.
	 */
	private String tableName = null;
	private String origStructTableName;
	private String structColName;
	private boolean indexTable;
	private int tableType = 0;
	private String[] ctColumns = null;
	private String[] expressions = null;
	private int[] fieldTypes = null;
	private int colCount = 0;
        private ProgressWriter pw = null;
	private ConnectionHandler ch = null;
	private Connection con = null;

	private static final int DEFAULT_THREADS = 2;
	private int threadCount = DEFAULT_THREADS;
	private PreparedStatement readerStmt = null;
	private PreparedStatement updaterStmt = null;

	/**
	 * Written by the workers under the pw lock and read without a lock by the polling loop, hence
	 * volatile.
	 */
	private volatile int counter = 0;

	private IntArray idList = null;
	private int pos;
	/**
	 * 0 updates the table in place. 1 inserts into a temporary pre-regeneration table. 2 updates
	 * only rows with cd_pre_calculated = 0 and then writes the table version properties.
	 */
	private int regenMode = 0;
	public boolean wasError = false;

	/**
	 * One worker thread. It pulls ids from the shared list until the list is empty, canRun is
	 * cleared or the progress writer is cancelled.
	 */
	private class RegenThread extends Thread {
    	public Throwable error = null;
    	public volatile boolean canRun = true;
	    public volatile boolean isRunning = false;
		private final QueryTargetStandardizer qtStandardizer;

	    public RegenThread(QueryTargetStandardizer qtStandardizer) {
			this.qtStandardizer = qtStandardizer;
		}

		public void run() {
			try {
				MolContext molContext = new MolContext();
				MolData md = null;
                                // In mode 1 on SQL Server, the INSERT built in createStatements
                                // supplies cd_id explicitly, so identity insert is switched on for
                                // the temporary table first.
                                if (regenMode == 1 && new DatabaseProperties(ch, false).dbmsType == DatabaseOptions.MSSQLSERVER) {
                                    Statement stmt = ch.getConnection().createStatement();
                                    try {
                                        String sql = "SET IDENTITY_INSERT " + PreRegeneration.getTempTableName(tableName) + " ON";
                                        stmt.execute(sql);
                                    } finally {
                                        stmt.close();
                                    }
                                }

                                while(canRun && (md = getNextMolData()) != null) {
                                    try {
                                        // A fresh array for each molecule. A failed expression
                                        // leaves null in its slot, and updateRow writes that null
                                        // as SQL NULL of the column's type.
                                        Object[] values = new Object[colCount];
                                        Molecule mol = new MolHandler(md.molString).getMolecule();
                                        qtStandardizer.standardizeTarget(mol);
                                        molContext.setMolecule(mol);
                                        for(int x = 0; x < colCount; x++) {
                                            try {
                                                String expression = expressions[x];
                                                // ChemJEP instances come from a shared cache keyed
                                                // by expression and are handed back after
                                                // evaluation.
                                                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                                                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(molContext));
                                                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                                            } catch (Throwable e) {
                                                // A failing expression only loses its own column;
                                                // the other columns are still computed and the row
                                                // is still written.
                                                String msg = "Error at molecule with cd_id: " + md.id;
                                                pw.log(0, msg, e);
                                                wasError = true;
                                            }
                                        }
                                        updateRow(md.id, values);
                                    } catch (Throwable e) {
                                        // A failure in parsing, standardizing or writing skips
                                        // just this molecule, and the worker moves on to the next
                                        // id.
                                        String msg = "Error at molecule with cd_id: " + md.id;
                                        pw.log(0, msg, e);
                                        wasError = true;
                                    }
                                    // Failed molecules are counted too, so the counter tracks ids
                                    // processed, not rows written.
                                    synchronized(pw) {
                                        counter++;
                                    }
				}
                                }
                                catch (Throwable e) {
                                        // Reached only by failures outside per-molecule handling,
                                        // such as the identity-insert setup. The error is kept so
                                        // createRunRegenThreads can rethrow it.
                                        e.printStackTrace();
                        error = e;
                                        wasError = true;
                }
                                finally {
					// Clearing isRunning here, even after an error, is what lets the polling loop
					// end.
					canRun = false;
		    isRunning = false;
		}
	}
	}

	/**
	 * One structure read from the table: its cd_id and the raw structure bytes.
	 */
	private class MolData {
		public int id = 0;
		public byte[] molString = null;
	}

    /**
     * Synchronized because all workers share updaterStmt. Values bind to parameters 1..colCount
     * and cd_id to colCount+1, which fits both the UPDATE and the INSERT layout. Example: with
     * colCount 2, parameters 1 and 2 get values and 3 gets the id.
     */
    private synchronized void updateRow(int id, Object[] values) throws SQLException {
        for(int x = 0; x < colCount; x++) {
            Object value = values[x];
            if (value == null) {
                updaterStmt.setNull(x+1, fieldTypes[x]);
            } else {
                updaterStmt.setObject(x+1, value);
            }
        }
        updaterStmt.setInt(colCount+1, id);
        updaterStmt.execute();
        // In mode 1, each row written is flagged as pre-calculated.
        if (regenMode == 1) {
            UpdateHandler.setPreCalculated(ch, tableName, id, true);
        }
    }

	/**
	 * Synchronized because readerStmt is shared. An id with no matching row is skipped. Returns
	 * null once the list is used up or the progress writer is cancelled.
	 */
	private synchronized MolData getNextMolData() throws SQLException {
		MolData result = null;
		int id = -1;
        while (!pw.isCanceled() && (id = getNextID()) != -1) {
            byte[] molfile = null;
            readerStmt.setInt(1, id);
            ResultSet rs = readerStmt.executeQuery();
            try {
                if (rs.next()) {
                    molfile = DatabaseTools.readBytes(rs, 1);
                }
            } finally {
                rs.close();
            }
            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.id = id;
                return result;
            }
        }
        return result;
	}

	/**
	 * -1 is the end marker for the callers.
	 */
	private synchronized int getNextID() {
		if (pos >= idList.size()) {
			return -1;
		}
		return idList.get(pos++);
	}

	/**
	 * Creates new ChemTerm regeneration object.
	 * @param ch object to manage database connections.
	 * @param tableName Name of the table to modify.
	 * @param ctColumns Array containing the field names of the ChemTerm columns
	 * of the table to regenerate.
	 * @param pw Provides progress monitor capabilities. Can be null.
	 * @param threadCount Number of concurrent threads to use.
	 * If zero or negative number passed as argument, the number of threads will be the number of available processors.
	 * (if the number cannot be retrieved than 2 will be used).
	 * @throws SQLException Thrown if uncorrectable database access error is detected.
	 */
	public CTColumnRegenerator(ConnectionHandler ch, String tableName,
    	String[] ctColumns, ProgressWriter pw, int threadCount)
    	throws SQLException, RecalculationException {
        // The processor count replaces the default of 2. If availableProcessors is missing, the
        // default of 2 stays.
        try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch(NoSuchMethodError e) {}
        // Refuses to build a regenerator for a table that still needs a structural upgrade.
        if (new Updater(ch).isUpdateNeededForTable(tableName)) {
            throw new RecalculationException(
                "Table '" + tableName + "' needs an important structural change in the database. " +
                "Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
    	}
	   	this.tableName = tableName;
	   	this.ctColumns = ctColumns;
		this.pw = pw;
		// Only a positive argument overrides the processor-based count.
		if (threadCount > 0) {
			this.threadCount = threadCount;
		}
		this.ch = ch;
		this.con = ch.getConnection();
    }

  /**
   * Creates new ChemTerm regeneration object for non-indexed tables.
   * @param ch object to manage database connections.
   * @param tableName Name of the table to modify.
   * @param ctColumns Array containing the field names of the ChemTerm columns
   * of the table to regenerate.
   * @param pw Provides progress monitor capabilities. Can be null.
   * @param threadCount Number of concurrent threads to use.
   * If zero or negative number passed as argument, the number of threads will be the number of available processors.
   * (if the number cannot be retrieved than 2 will be used).
   * @param regenerationMode the regeneration mode.
   * @throws SQLException Thrown if uncorrectable database access error is detected.
   */
    public CTColumnRegenerator(ConnectionHandler ch, String tableName, String[] ctColumns, ProgressWriter pw, int threadCount, int regenerationMode)
            throws SQLException, RecalculationException {
        this(ch, tableName, ctColumns, pw, threadCount);
        // Set after the chained constructor, which always leaves the mode at 0.
        this.regenMode = regenerationMode;
    }

	/**
   * Creates new ChemTerm regeneration object.
   * @param ch object to manage database connections.
   * @param tableName Name of the table to modify.
   * @param ctColumns Array containing the field names of the ChemTerm columns
   * of the table to regenerate.
   * @param pw Provides progress monitor capabilities. Can be null.
   * @param threadCount Number of concurrent threads to use.
   * If zero or negative number passed as argument, the number of threads will be the number of available processors.
   * (if the number cannot be retrieved than 2 will be used).
   * @throws SQLException Thrown if uncorrectable database access error is detected.
   */
  public CTColumnRegenerator(
    ConnectionHandler ch, String tableName,
    String[] ctColumns, ProgressWriter pw, int threadCount, String origStructTableName, String structColName
  ) throws SQLException, RecalculationException {
    // Index-table variant: structures are read from origStructTableName, joined on ROWID = rid.
    this(ch, tableName, ctColumns, pw, threadCount);
    this.origStructTableName = origStructTableName;
    this.structColName = structColName;
    this.indexTable = true;
  }
	/**
	 * Starts the recalculation according to the parameters passed
	 * to the constructor. Method will return when all the threads are
	 * finished their work.
	 * @throws SQLException Thrown if database access error is detected.
	 * @throws PropertyNotSetException If some information is not available
	 * in the database (e.g. the chem term configurations)
	 */
    public void run() throws SQLException, PropertyNotSetException {
    	// Steps are ordered. Temp table and flags come first, then expressions, column types, ids
    	// and statements, and only then the threads.
    	DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);
        // Mode 1 drops any leftover temporary table, ignoring failure, so that createTempTable
        // starts from an empty one. The pre-calculated flags are reset before any row is written.
        if (regenMode == 1) {
            PreRegeneration pr = new PreRegeneration(ch);
            try {
                pr.removeTempTable(tableName);
            } catch(Exception e) {}
            pr.createTempTable(tableName, 1);
            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }
        wasError = false;
		Connection con = ch.getConnection();
		tableName = TableInfo.getTableNameWithSchema(con, tableName);
		tableType = dbProps.getTableType(tableName);
		colCount = ctColumns.length;
        expressions = new String[colCount];
        // Every requested column must have a configured expression; otherwise this fails before
        // any row is touched.
        for(int x = 0; x < colCount; x++) {
            expressions[x] = dbProps.getChemTermForColumn(tableName, ctColumns[x]);
            if (expressions[x] == null) {
                throw new IllegalArgumentException("No chemical terms configured for " + ctColumns[x]);
            }
        }
		getCTFieldTypes();
		// The maximum is the full row count, even in mode 2, where only part of the rows is read.
		// Without a caller-supplied pw, a placeholder is used so workers can log and count without
		// null checks.
		if (pw != null) {
			int rowCount = DBUtil.getRowCount(con, tableName);
			pw.setMaximum(rowCount);
		} else {
			pw = new ProgressWriter("", 0, 1);
		}
		readIDValues();
		Standardizer standardizer = TableInfo.getStandardizer(ch, tableName, indexTable);
		createStatements();
		try {
			createRunRegenThreads(standardizer);
		} finally {
	        // Runs even when the workers failed or were cancelled, so mode 2 version properties
	        // and the mode 1 status are written in either case.
	        try {
                if (regenMode == 2) {
                    dbProps.setTableProperty(tableName, "version", Integer.toString(RegenerationChecker.deduceTableVersion(tableName, dbProps)));
                    dbProps.setTableProperty(tableName, "JChemVersion", VersionInfo.JCHEM_VERSION);
                    TableInfo.resetTableValidityTimestamp(dbProps, tableName);
                } else if (regenMode == 1) {
                    dbProps.setTableProperty(tableName, "preregen.status", "1");
                }
            } finally {
                // Closes the reader first; the updater is still closed if that throws.
                try {
                    if (readerStmt != null) {
                        readerStmt.close();
                    }
                } finally {
                    if (updaterStmt != null) {
                        updaterStmt.close();
		            }
		        }
			}
		}
	}

	/**
	 * Selects the columns with WHERE cd_id=0 only to read result metadata. The SQL types are kept
	 * for setNull.
	 */
	private void getCTFieldTypes() throws SQLException {
		Statement stmt = con.createStatement();
        try {
        	StringBuffer sql = new StringBuffer();
	        sql.append("SELECT ");
            for(int x = 0; x < colCount; x++) {
                if (x > 0) {sql.append(",");}
                sql.append(ctColumns[x]);
            }
	        sql.append(" FROM ");
	        sql.append(tableName);
	        sql.append(" WHERE cd_id=0");
            ResultSet rs = stmt.executeQuery(sql.toString());
            try {
	            ResultSetMetaData rmd = rs.getMetaData();
	            fieldTypes = new int[colCount];
                for (int i = 0; i < colCount; i++) {
                    fieldTypes[i] = rmd.getColumnType(i+1);
				}
			} finally {
				rs.close();
			}
        } finally {
			stmt.close();
		}
	}

	/**
	 * Non-index tables read cd_structure directly by cd_id.
	 */
	private void createStatements() throws SQLException {
        if (indexTable) {
            String sql = "SELECT " + origStructTableName + "." + structColName + " FROM " + origStructTableName + ", " +
                tableName + " where " + origStructTableName + ".ROWID = " + tableName + ".rid AND " + tableName +
                ".cd_id = ?";
            readerStmt = con.prepareStatement(sql);
        } else {
            String sql = "SELECT cd_structure FROM " + tableName + " where cd_id = ?";
            readerStmt = con.prepareStatement(sql);
        }
        try{
            String sql ="";
            // Example for columns A,B: "INSERT INTO <temp>(A,B,cd_id) VALUES (?,?,?)".
            if (regenMode == 1) {
                sql = "INSERT INTO " + PreRegeneration.getTempTableName(tableName) +"(";
                String values = "";
                for (String ctCol : ctColumns) {
                    sql += ctCol +",";
                    values += "?,";
                }
                sql += "cd_id) VALUES (" + values +"?)";
            } else {
                // Example for columns A,B: "UPDATE T SET A=?, B=? where cd_id = ?".
                sql = "UPDATE " + tableName + " SET ";
                for(int x = 0; x < colCount; x++){
                    if(x>0){sql+=", ";}
                    sql+=ctColumns[x]+"=?";
                }
                sql+=" where cd_id = ?";
            }
            updaterStmt = con.prepareStatement(sql);
        }
		catch(Throwable e){
			e.printStackTrace();
			try {
				readerStmt.close();
				readerStmt = null;
			} finally {
				if (updaterStmt != null) {
                    updaterStmt.close();
                    updaterStmt = null;
                }
            }
			throw new RuntimeException(e);

		}
	}

	/**
	 * Each worker gets its own QueryTargetStandardizer: the first gets the built one, and a copy
	 * is made after each assignment.
	 */
	private void createRunRegenThreads(Standardizer standardizer){
		QueryTargetStandardizer qtStandardizer = new QueryTargetStandardizer.Builder()
				.tableType(StructureCollectionType.fromTableTypeConstant(tableType))
				.targetStandardizer(standardizer)
				.create();
		RegenThread[] regenThreads = new RegenThread[threadCount];
		for(int x = 0; x < threadCount; x++) {
			regenThreads[x] = new RegenThread(qtStandardizer);
			qtStandardizer = new QueryTargetStandardizer(qtStandardizer);
		}

		for(int x = 0; x < threadCount; x++) {
			// isRunning is set before start, so the polling loop cannot mistake a not-yet-started
			// thread for a finished one.
			regenThreads[x].isRunning = true;
			regenThreads[x].start();
		}

		Throwable firstError = null;
		boolean finished;
		String notePrefix = "Molecule count: ";
		while(true) {
			finished = true;
			// The scan stops at the first running thread. So firstError is only settled on the
			// pass where every thread has stopped.
			for(int x = 0; x < threadCount; x++) {
				if (regenThreads[x].isRunning) {
					finished = false;
					break;
				}
				if (regenThreads[x].error != null && firstError == null){
					firstError =regenThreads[x].error;
				}
			}
			if (finished) {
				if (firstError !=null) {
					// The first worker error aborts the run unchecked, and ctVersion is not
					// updated.
					throw new RuntimeException(firstError);
				}
				// After a cancel, the ctVersion and timestamp updates are skipped.
				if (!pw.isCanceled()) {
				    try{
						DatabaseProperties dbProp = new DatabaseProperties(ch, indexTable);
						updatePropertiesAfterRegen(dbProp, tableName);
	                    TableInfo.resetTableValidityTimestamp(dbProp, tableName);
				    }
	                catch (SQLException e) {
                        // A failed property update is only printed; the run still returns
                        // normally.
                        e.printStackTrace();
				    }
				}
				return; //finished
			}
			try {
				// Polls every 100 ms, reporting the number of molecules processed so far.
				pw.setProgress(counter);
				pw.setNote(notePrefix + counter);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * All ids are loaded up front, so rows added later are not processed. Mode 2 loads only rows
     * not yet pre-calculated.
     */
    private void readIDValues() throws SQLException {
        String sql = "SELECT cd_id FROM " + tableName;
        if (regenMode == 2) {
            sql += " WHERE cd_pre_calculated = 0";
        }
        ResultSet rs = null;
        Statement stmt = con.createStatement();
        try {
            rs = stmt.executeQuery(sql);
            idList = new IntArray();
            while(rs.next()) {
                idList.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
	            stmt.close();
	        }
		}
	}

    /**
     * Package-visible so other classes can stamp JChemVersion and ctVersion after a regeneration.
     */
    static void updatePropertiesAfterRegen(DatabaseProperties dbProp, String tableName) throws SQLException {
        dbProp.setTableProperty(tableName, "JChemVersion", VersionInfo.JCHEM_VERSION);
        dbProp.setTableProperty(tableName, "ctVersion", Integer.toString(RegenerationChecker.deduceTableVersion(tableName, dbProp, 1)));
	}
}
