/*
 * Streams rows of a structure table, or of a caller-supplied SELECT, to an output stream, one row
 * per writeNext call, either as JTF records (format code 4) or as molecules through a MolExporter.
 * The constructor builds the query and, in batch mode, first collects the sorted CD_ID values to
 * export. writeNext then fetches the full rows, in IN lists of up to 500 ids in batch mode, and
 * hands each row to dbRowToRecord or writeDBRow. The statement and the current result set are
 * shared across calls, so callers loop on writeNext until it returns false and then call close.
 */
package beldetia.jchem.db;

import beldetia.common.util.Base64Util;
import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.JTFExporter;
import beldetia.jchem.file.MolRecord;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

public class SQLToFileHandler {

    private static final Logger logger = Logger.getLogger(SQLToFileHandler.class.getName());

    /** Placeholder molfile used when the stored structure is null, or its format cannot be recognized. */
    private static final byte[] EMPTY_MOLBYTES = "\n  Empty strycture\n\n  0  0  0  0  0  0            999 V2000\nM  END".getBytes();

    /**
     * Current result set; in batch mode it holds only the current page of up to BATCH_SIZE rows
     * and is null before the first page.
     */
    private ResultSet rs;
    private Statement stmt;
    private JTFExporter jtfExporter;
    /**
     * Created on the first writeDBRow call so its field names come from that row's properties;
     * stays null for JTF output.
     */
    private MolExporter exporter = null;
    private TableInfo tableInfo;
    private String lineSeparator;
    private Connection con;
    private String tableName;
    /**
     * Output format code: 4 selects JTF output, while the codes handled in getOutputFormat select
     * a MolExporter format.
     */
    private int format;

    /**
     * When set, the first column of each row is taken as the structure and every other column
     * becomes a property, regardless of tableInfo.
     */
    private String customSelect = null;
    private String[] outputFieldNames = null;
    private Map<String, String> outputFieldConversion = null;
    private String conditions = "";

    private boolean batchMode = false;
    /**
     * Sorted CD_ID values to fetch in batch mode; pos indexes the next one not yet queried.
     */
    private IntVector idsToExport = null;
    /**
     * Query run directly in non-batch mode and by getResultSize; in batch mode it selects only
     * CD_ID and runs once in the constructor, and it stays null when the ids come straight from
     * the caller's list.
     */
    private String sql = null;

    private final static int BATCH_SIZE = 500;

    /**
     * Index into idsToExport of the first id not yet put into a batch query; with 1200 ids it
     * moves 0, 500, 1000, 1200 as three batches are built.
     */
    private int pos = 0;
    private OutputStream os;
    
    /**
     * Table type from DatabaseProperties, 0 when no table name is given; getFormatString uses it
     * to read stored SMILES as SMARTS.
     */
    private int tableType;

    /**
     * Uses a tab delimiter, double-quote quotation and JTF output with structures, with no id
     * list, custom select or field renaming.
     */
    public SQLToFileHandler(ConnectionHandler conh, String tableName,
                            OutputStream os, TableInfo tableInfo,
                            int format,
                            String conditions,
                            String eol) throws SQLException, MolExportException, IOException {
        this(conh, tableName, os, tableInfo, format, conditions, eol, "\t", "\"", true, null, null, null, null);
    }

    public SQLToFileHandler(ConnectionHandler conh, String tableName,
                            OutputStream os, TableInfo tableInfo,
                            int format, String conditions, String eol,
                            String delimiter,
                            String quotation,
                            boolean jtfWithStructure,
                            int[] idList,
                            String customSelect,
                            String[] outputFieldNames,
                            Map<String, String> outputFieldConversion) throws SQLException, MolExportException, IOException {
        this.conditions = conditions;
        con = conh.getConnection();
        this.tableName = tableName;
        this.tableInfo = tableInfo;
        this.customSelect = customSelect;
        this.outputFieldNames = outputFieldNames;
        this.outputFieldConversion = outputFieldConversion;
        lineSeparator = eol;
        // The JTF exporter is created only for format 4; writeNext relies on the same code to
        // choose between dbRowToRecord and writeDBRow.
        if (format == 4) {
            jtfExporter = new JTFExporter(os, eol, delimiter, quotation, jtfWithStructure);
        }
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        if (tableName != null) {
        	tableType = dbProp.getTableType(tableName);
        } else {
        	tableType = 0;
        }
        
        
        this.os = os;
        this.format = format;
        batchMode = false;
        stmt = con.createStatement();
        // With an empty conditions string and an id list, the caller's ids are exported as given,
        // without checking which exist in the table, and no query is run here.
        if (conditions == "" && idList != null) {
            Arrays.sort(idList);
            idsToExport = new IntVector(idList);
            batchMode = true;
        } else {
            if (customSelect == null) {
                StringBuffer sb = new StringBuffer("SELECT ");
                // With an id list, or always on MySQL, only CD_ID is selected here and the full
                // rows are fetched later in batches; otherwise every column of tableInfo is
                // selected in one query ordered by CD_ID.
                batchMode = (idList != null || DatabaseOptions.getDBMSType(con) == DatabaseOptions.MYSQL);
                if (!batchMode) {
                    for (int i = 0; i < tableInfo.size(); i++) {
                        FieldInfo field = tableInfo.fieldAt(i);
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(tableName + "." );
                        sb.append(field.getName());
                    }
                } else {
                    sb.append(tableName + "." );
                    sb.append("CD_ID");
                }
                sb.append("\nFROM " + tableName);
                // conditions is appended verbatim after FROM, so it must be a complete clause such
                // as a WHERE clause, or empty.
                sb.append("\n" + conditions);
                if (!batchMode) {
                    sb.append("\nORDER BY CD_ID");
                }
                
                sql = sb.toString();
            } else {
                sql = customSelect;
            }
        int dbms = DatabaseOptions.getDBMSType(con);
        
        // A fetch size of Integer.MIN_VALUE is the MySQL JDBC driver's setting for streaming rows
        // one at a time instead of loading the whole result.
        if (customSelect != null && dbms == DatabaseOptions.MYSQL) {
        	stmt.setFetchSize(Integer.MIN_VALUE);
        }
        DatabaseOptions.setFetchSize(stmt, 1000, dbms);
        if (batchMode) {
            idsToExport = new IntVector();
            if (idList != null) {
                // The binarySearch below needs the list sorted.
                Arrays.sort(idList);                
            }
            try {
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    int id = rs.getInt(1);
                    if (idList != null) {
                        // Ids returned by the query but absent from idList are dropped, so the
                        // exported set is the intersection of the conditions and the list.
                        if (Arrays.binarySearch(idList, id) < 0) {
                            // ID not selected
                            continue;
                        }
                    }
                    idsToExport.addElement(id);
                }
            } catch (SQLException e) {
                stmt.close();
                throw e;
            }
            rs.close();
            // Reset so that writeNext finds no open result set and starts the first batch.
            rs = null;
            // make sure it's ordered
            idsToExport.sort();
        }
        }

    }

    /**
     * Builds a JTF record: the structure column's bytes are Base64-encoded into the record's
     * molfile, and each other column in scope becomes a field. A null structure leaves the empty
     * molfile the record starts with. For table queries only fields whose FieldInfo reports
     * isConnected are kept; with a custom select every column after the first is kept.
     */
    private MolRecord dbRowToRecord(ResultSet rs) throws IOException, NumberFormatException, SQLException, MolFormatException, UnsupportedEncodingException {
        MolRecord mRec = new MolRecord(new byte[0], null);
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        for (int columnIndex = 1; columnIndex <= cols; columnIndex++) {
            String name = rsmd.getColumnName(columnIndex);
            String lname = name.toLowerCase();
            FieldInfo fieldInfo = null;
            if (customSelect == null) {
                // Looked up only for table queries; with a custom select fieldInfo stays null, and
                // getProperty does not dereference it in that case.
                fieldInfo = tableInfo.getFieldByName(name);
            }
            // The structure column is column 1 of a custom select, or the column named
            // CD_STRUCTURE in any letter case for table queries.
            if ((customSelect != null && columnIndex == 1) || lname.equals("cd_structure")) {
                byte[] bytes = DatabaseTools.readBytes(rs, columnIndex);
                if (bytes == null) {
                    continue;
                }

                String molfile = null;
                try {
                    molfile = Base64Util.encode(bytes, false);
                } catch (IOException e) {
                    throw new MolFormatException("Could not export to jtf format.", e);
                }
                mRec.setMolfile(molfile.getBytes());
            } else {
                if (customSelect != null || fieldInfo.isConnected()) {
                    mRec.addField(getProperty(lname, name, fieldInfo, rs, columnIndex));
                }
            }
        }
        return mRec;
    }

    /**
     * Turns one row into a Molecule and writes it with the shared MolExporter. Stored bytes are
     * parsed in their detected format; unrecognized bytes are replaced by the placeholder molfile,
     * and a row with no usable structure gets a placeholder molecule, so every row yields one
     * output record. Non-null column values become molecule properties.
     */
    private void writeDBRow(ResultSet rs) throws IOException, NumberFormatException, SQLException, MolFormatException, UnsupportedEncodingException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        Molecule mol = null;
        String formatString = null;
        
        ArrayList<FieldData> properties = null;
        for (int columnIndex = 1; columnIndex <= cols; columnIndex++) {
            String name = rsmd.getColumnName(columnIndex);
            String lname = name.toLowerCase();
            FieldInfo fieldInfo = null;
            if (customSelect == null) {
                fieldInfo = tableInfo.getFieldByName(name);
            }
            if ((customSelect != null && columnIndex == 1) || lname.equals("cd_structure")) {
                byte[] bytes = DatabaseTools.readBytes(rs, columnIndex);

                if (bytes == null) {
                	logger.severe("null structure bytes read from database");
                } else {
	                // A null format means detection failed, so the placeholder molfile is parsed
	                // as mol instead.
	                formatString = getFormatString(bytes, tableType);
	                if (formatString == null) {
	                    bytes = EMPTY_MOLBYTES;
	                    formatString = "mol";
	                }
	
	                MoleculeImporter imp = new MoleculeImporter(new ByteArrayInputStream(bytes), formatString);
                    mol = imp.read();
                    imp.close();
                    if (mol == null) {
                		logger.severe("null mol structure read from database");
                    } else {            	
	                    // Throws MolFormatException when the structure kind does not fit the
	                    // output format, for example a reaction exported to sdf.
	                    checkReaction(format, mol);
	                    
	                    // Drops properties stored inside the structure itself so that only
	                    // database columns appear as output fields.
	                    mol.clearProperties();
                    }
                }
            } else {
                if (customSelect != null || fieldInfo.isConnected()) {
                    FieldData property = getProperty(lname, name, fieldInfo, rs, columnIndex);
                    // Null column values are skipped, so they produce no property rather than an
                    // empty one.
                    if (property.getValue() != null) {
                        if (properties == null) {
                            properties = new ArrayList<FieldData>();
                        }
                        properties.add(property);
                    }
                }
            }
        }
        if (mol == null) {
            mol = new MoleculeImporter(new ByteArrayInputStream(EMPTY_MOLBYTES), "mol").read();
        }
        if (properties != null) {
            for (FieldData prop : properties) {
                mol.setProperty(prop.getName(), prop.getValue());
            }
        }

        if (exporter == null) {
            // Field names are fixed from the first written row's properties, and are null when
            // that row had none.
            String[] fieldNames = properties != null ? mol.properties().getKeys() : null;
            String outputFormat = getOutputFormat(format);
            exporter = new MolExporter(os, outputFormat, false, fieldNames, null);
            exporter.setClean(2, null, MolExporter.FILTER_DIM0);
        }
        exporter.write(mol);
    }

    /**
     * Reads a column value and picks its output name. CLOB columns of table queries are read whole
     * with getSubString, which counts from 1; other columns use getString. Table fields use their
     * own name for fingerprints and their other name otherwise. Custom-select columns use
     * outputFieldNames shifted by two, because column 1 is the structure and the array is 0-based:
     * column 3 takes outputFieldNames[1], falling back to the column name when the array is too
     * short. An outputFieldConversion entry keyed by the lower-case column name overrides all of
     * these.
     */
    private FieldData getProperty(String lname, String name, FieldInfo fieldInfo, ResultSet rs, int columnIndex) throws IOException, SQLException {
        String value = null;
            if (fieldInfo != null && fieldInfo.getType() == java.sql.Types.CLOB) {
                Clob c = rs.getClob(columnIndex);
                value = (c == null) ? null : c.getSubString(1, (int)c.length());
            } else {
                value = rs.getString(columnIndex);
            }
            String fname = null;
            if (customSelect == null) {
                if (fieldInfo.isFingerprint()) {
                    fname = fieldInfo.getName();
                } else {
                    fname = fieldInfo.getOtherName();
                }
            } else {
                if (outputFieldNames != null && outputFieldNames.length > columnIndex - 2) {
                    fname = outputFieldNames[columnIndex - 2];
                } else {
                    fname = name;
                }
            }
            if (outputFieldConversion != null && outputFieldConversion.containsKey(lname)) {
                fname = outputFieldConversion.get(lname);
            }
            return new FieldData(fname, value);
    }
    
    /**
     * Detects the format name of stored structure bytes, returning null after logging the bytes
     * when detection throws IOException. For table type 4, the value UpdateHandlerMetaData treats
     * as a query table, the first "smiles" in the name becomes "smarts", so "smiles" reads as
     * "smarts" and "cxsmiles" as "cxsmarts".
     */
    private static String getFormatString(byte[] bytes, int tableType) {
        
        MolInputStream mis = null;
        String fmt = null;
        try {
            mis = new MolInputStream(new ByteArrayInputStream(bytes));
            fmt = mis.getFormat();
        } catch (IOException e) {
            logger.severe(
                "An error occured when trying to read" +
                "the following molecule from the database table:\n\n" +
                new String(bytes));
            logger.throwing("SQLToFileHandler", "dbRowToMol", e);
            
            return null;
        } finally {
            if (mis != null) {
                try {
                    mis.close();
                } catch (IOException e) {
                }
            }
        }
        
        if (tableType == 4 && fmt != null) {
            fmt = fmt.replaceFirst("smiles", "smarts");
        }
        return fmt;
    }
    
    /**
     * Maps an output format code to a MolExporter format name; code 4 is absent because JTF output
     * never reaches this method, and any unlisted code throws IllegalArgumentException.
     */
    private static String getOutputFormat(int format) {
        switch(format) {
        case 1:
            return "mol";
        case 2:
            return "sdf";
        case 3:
            return "smiles";
        case 11:
            return "smarts";
        case 12:
            return "cxsmiles";
        case 13:
            return "cxsmarts";
        case 9:
            return "inchi";
        case 6:
            return "mrv";
        case 8:
            return "mol2";
        case 5:
            return "rdf";
        case 7:
            return "rxn";
        }
        throw new IllegalArgumentException("getOutputFormat() is not implemented for this format: " + format);
    }
    
    /**
     * Rejects mismatches before export: mol, sdf and mol2 (codes 1, 2, 8) and InChI (code 9)
     * refuse reactions, rxn and rdf (codes 7, 5) require one, and any other code accepts both.
     */
    private static void checkReaction(int format, Molecule mol) throws MolFormatException {
        switch(format) {
        case 1:
        case 2:
        case 8:
            if (mol.isReaction()) {
                throw new MolFormatException("Cannot export reaction to mol / mol2 / sdf format. Please try to export into rxn or rdf format.");
            }
            return;
        case 7:
        case 5:
            if (!mol.isReaction()) {
                throw new MolFormatException("Cannot export structure to rxn / rdf format, not a reaction.");
            }
            return;
         case 9:
            if (mol.isReaction()) {
                throw new MolFormatException("Cannot export reaction to InChI format. Please try to export into smiles or cxsmiles format.");
            }
            return;
        }
    }

    /**
     * Writes the next row and returns true, or returns false when no rows remain. In non-batch
     * mode the query runs lazily on the first call. In batch mode, when the current page is used
     * up and ids remain, the next page is fetched with an IN list of up to BATCH_SIZE ids starting
     * at pos, ordered by CD_ID; 1200 ids give pages of 500, 500 and 200.
     */
    public boolean writeNext() throws IOException, NumberFormatException, SQLException, MolFormatException {
        if (!batchMode) {
            if (rs == null) {
                rs = stmt.executeQuery(sql);
            }
            if (!rs.next()) {
                return false;
            }
        } else {
            if (idsToExport.size() == 0) {
                return false;
            }
            boolean couldRead = false;
            if (rs != null) {
                couldRead = rs.next();
            }
            // A new page is needed before the first page, or when the current one is exhausted
            // with ids left; exhausted with none left ends the export.
            boolean newRSNeeded = (rs == null) ||
                (!couldRead && pos < idsToExport.size());
            if (!couldRead && !newRSNeeded) {
                return false;
            }
            if (newRSNeeded) {
                if (rs != null) {
                    rs.close();
                }
                StringBuffer sb = new StringBuffer("SELECT ");
                for (int i = 0; i < tableInfo.size(); i++) {
                    FieldInfo field = tableInfo.fieldAt(i);
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(tableName + "." );
                    sb.append(field.getName());
                }
                sb.append("\nFROM " + tableName);
                sb.append("\nWHERE CD_ID IN(");
                int size = idsToExport.size();                
                for (int x = 0; x < BATCH_SIZE && pos < size; x++ ){
                    if (x > 0) {
                        sb.append(",");
                    }
                    sb.append(idsToExport.elementAt(pos++));
                }
                sb.append(")");
                sb.append(" ORDER BY CD_ID");
                
                rs = stmt.executeQuery(sb.toString());
                // This next() positions on the page's first row, which is written below.
                if (!rs.next()) {
                    return false;
                }
            }
        }
        if (format == 4) {
            jtfExporter.write(dbRowToRecord(rs));
        } else {
            writeDBRow(rs);
        }
        return true;
    }

    /**
     * Closes the exporters first, then the result set and statement; the connection is not closed
     * here.
     */
    public void close() throws IOException, SQLException {
        if (jtfExporter != null) {
            jtfExporter.close();
        }
        if (exporter != null) {
            exporter.close();
        }
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
    }
    
    /**
     * Counts rows to export: in batch mode the collected ids, otherwise by rerunning the query on
     * a separate scrollable statement and reading the last row's number. Returns 0 for an empty
     * result or on SQLException.
     */
    public int getResultSize() {
        if (batchMode) {
            return idsToExport.size();
        }
        try {
            Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            try {
                ResultSet rs = st.executeQuery(sql);
                try {
                    if (!rs.last())
                      return 0;

                    return rs.getRow();
                } finally {
                    rs.close();
                }
            } finally {
                st.close();
            }
        } catch (SQLException ex) {
            System.out.println("SQL error: " + ex);
            return 0;
        }
    }

}
