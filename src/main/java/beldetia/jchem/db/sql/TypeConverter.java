/*
 * Maps JDBC standard type codes to the column types of the connected DBMS, and turns text into the
 * Java objects those codes stand for. The constructor reads the DBMS kind first, then fills a code
 * table from the driver's type metadata. getLocalTypeByCode starts from those driver names and
 * replaces some of them with fixed names per DBMS. Static helpers convert text values, read a
 * console line and count table rows.
 */
package beldetia.jchem.db.sql;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.DatabaseTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeConverter {
	Connection con;
	int dbType = 0;
	DataType[] typeArray;

	public TypeConverter(Connection con) throws SQLException {
		this.con = con;
		// Must be set before typesCreate, which reads it for the MySQL override.
		dbType = DatabaseOptions.getDBMSType(con);
		typesCreate();
	}

	public static Object convert(String value, int sqlType)
			throws SQLException {
		if (value == null) {
			return null;
		}
		// Empty text becomes null for types DatabaseTools does not count as text, so an empty
		// number or date reads as SQL NULL, while text types keep the empty string.
		if (!DatabaseTools.isTextType(sqlType) && value.length() == 0) {
			return null;
		}
		switch (sqlType) {
		case Types.BIT:
			// Gives true only for "true" in any letter case; any other text gives false.
			return new Boolean(value);
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.TINYINT:
			// Bad numeric text throws NumberFormatException, not SQLException.
			return new Integer(value);
		case Types.BIGINT:
			return new Long(value);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			// Encodes with the platform default charset.
			return value.getBytes();
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.CLOB:
			return value;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new BigDecimal(value);
		case Types.FLOAT:
		case Types.DOUBLE:
			return new Double(value);
		case Types.REAL:
			return new Float(value);
		case Types.DATE:
			try {
				SimpleDateFormat df = new SimpleDateFormat("mm/dd/yyyy");
				Date d = df.parse(value);
				df.applyPattern("yyyy-mm-dd");
				return java.sql.Date.valueOf(df.format(d));
			} catch (Exception e) {
				throw new SQLException(value
						+ " can not be converted to date");
			}
		case Types.TIME:
			try {
				// Uses the JVM default locale, so the time text that parses depends on it.
				DateFormat df = DateFormat.getTimeInstance();
				Date d = df.parse(value);
				return new java.sql.Time(d.getTime());
			} catch (Exception e) {
				throw new SQLException(value
						+ " can not be converted to time");
			}
		case Types.TIMESTAMP:
			try {
				DateFormat df = DateFormat.getDateTimeInstance();
				Date d = df.parse(value);
				return new java.sql.Timestamp(d.getTime());
			} catch (Exception e) {
				throw new SQLException(value
						+ " can not be converted to timestamp");
			}
		default:
			throw new SQLException("Unknown type: " + sqlType);
		}
	}

	/**
	 * Shared by all calls, so input buffered during one readLine is still there for the next.
	 */
	private static BufferedReader bin;

	public static String getInput(String prompt) {
		System.out.print(prompt);
		System.out.flush();
		try {
			if (bin == null) {
				bin = new BufferedReader(new InputStreamReader(System.in));
			}
			// Returns null at the end of input.
			return bin.readLine();
		} catch (java.io.IOException ex) {
			System.out.println("Caught java.io.IOException:");
			System.out.println(ex.getMessage());
			// On a read error the message goes to standard output and the caller gets an empty
			// string.
			return "";
		}
	}

	/**
	 * Returns the DBMS column type for a JDBC code, or null when the code is not in the table. The
	 * matching entry's driver-reported name is the default, and the checks below replace it for
	 * known DBMS and code pairs; a pair with no rule keeps the driver name, e.g. BIT on
	 * MSSQLSERVER.
	 */
	public String getLocalTypeByCode(int code) {
		//mi a local standard type
		for (int i = 0; i < typeArray.length; i++) {
			DataType dataType = typeArray[i];
			if (dataType.getCode() == code) {
				String name = dataType.getLocalType();
				//wrong type refinements:
				if (dbType == DatabaseOptions.ORACLE
						&& code == Types.INTEGER) {
					// On Oracle, INTEGER with no name or a bare NUMBER becomes NUMBER(10,0).
					if (name == null || name.equals("NUMBER")) {
						return "NUMBER(10,0)";
					}
				}
				if (dbType == DatabaseOptions.ORACLE
						&& code == Types.TIMESTAMP)
					return "DATE";	    
				if (dbType == DatabaseOptions.POSTGRESQL
						&& code == Types.TIMESTAMP)
					return "TIMESTAMP";
				if (dbType == DatabaseOptions.POSTGRESQL
						&& code == Types.VARCHAR
						&& (name == null || name.equals("name"))) {							
					return "VARCHAR";
				}
				if (dbType == DatabaseOptions.POSTGRESQL
						&& code == Types.CHAR) {
					return "CHAR";
				}
				if (dbType == DatabaseOptions.POSTGRESQL
						&& code == Types.FLOAT)
					return "FLOAT";
				if (dbType == DatabaseOptions.DB2
						&& code == Types.FLOAT) {
					return "FLOAT";
				}
				if (dbType == DatabaseOptions.MSSQLSERVER
						&& code == Types.FLOAT) {
					return "FLOAT";
				}
				if (dbType == DatabaseOptions.HSQLDB
						&& code == Types.FLOAT) {
					return "FLOAT";
				}

                if (code == Types.BIT) {
                    if (dbType == DatabaseOptions.ORACLE)
                        return "NUMBER(1,0)";
                    else if (dbType == DatabaseOptions.MYSQL)
                        return "TINYINT(1)";
                    else if (dbType == DatabaseOptions.DERBY
                            || dbType == DatabaseOptions.POSTGRESQL)
                        return "SMALLINT";
                    else if (dbType == DatabaseOptions.ACCESS)
                        return "Byte";
                    else if (dbType == DatabaseOptions.DB2)
                        return "DECIMAL(1)";
					else if (dbType == DatabaseOptions.HSQLDB)
						return "TINYINT";

                }
                if (code == Types.LONGVARBINARY
                        || code == Types.BLOB) {
                    if (dbType == DatabaseOptions.DB2)
                        return "BLOB";
                    else if (dbType == DatabaseOptions.DERBY)
                        return "BLOB";
                    else if (dbType == DatabaseOptions.POSTGRESQL)
                        return "BYTEA";
                    else if (dbType == DatabaseOptions.ACCESS)
                        return "LONGBINARY";
                    else if (dbType == DatabaseOptions.MYSQL)
                        return "MEDIUMBLOB";
                    else if (dbType == DatabaseOptions.MSSQLSERVER)
                        return "IMAGE";
					else if (dbType == DatabaseOptions.HSQLDB && name == null) {
						// Only reached on HSQLDB with no driver name; a reported name falls
						// through and is returned.
						return "BLOB";
					}
                }
                if (code == Types.LONGVARCHAR
                        || code == Types.CLOB) {
                    if (dbType == DatabaseOptions.ACCESS)
                        return "TEXT";
                    else if (dbType == DatabaseOptions.MYSQL)
                        return "MEDIUMTEXT";
                    else if (dbType == DatabaseOptions.POSTGRESQL)
                        return "TEXT";
                    else if (dbType == DatabaseOptions.MSSQLSERVER)
                        return "TEXT";
                }
				// A DOUBLE with no driver name takes the FLOAT mapping, e.g. FLOAT on PostgreSQL;
				// the FLOAT lookup never recurses, so this stops after one step.
				if (code == Types.DOUBLE && name == null)
					return getLocalTypeByCode(Types.FLOAT);
				return name;
			}
		}
		return null;
	}

	/**
	 * Builds the standard code table with generic names, then lets each driver type row whose
	 * DATA_TYPE matches an entry update it through setLocalTypeAndParams.
	 */
	private void typesCreate() throws SQLException {
		typeArray = new DataType[] { new DataType(Types.BIT, "BIT"),
				new DataType(Types.TINYINT, "TINYINT"), 
				new DataType(Types.SMALLINT, "SMALLINT"),
				new DataType(Types.INTEGER, "INTEGER"), 
				new DataType(Types.BIGINT, "BIGINT"),
				new DataType(Types.FLOAT, "FLOAT"), 
				new DataType(Types.REAL, "REAL"),
				new DataType(Types.DOUBLE, "DOUBLE"), 
				new DataType(Types.NUMERIC, "NUMERIC"),
				new DataType(Types.DECIMAL, "DECIMAL"),
				new DataType(Types.CHAR, "CHAR"), 
				new DataType(Types.VARCHAR, "VARCHAR"),
				new DataType(Types.LONGVARCHAR, "LONGVARCHAR"),
				new DataType(Types.DATE, "DATE"), 
				new DataType(Types.TIME, "TIME"),
				new DataType(Types.TIMESTAMP, "TIMESTAMP"),
				new DataType(Types.BINARY, "BINARY"),
				new DataType(Types.VARBINARY, "VARBINARY"),				
				new DataType(Types.LONGVARBINARY, "LONGVARBINARY"),
				new DataType(Types.BLOB, "BLOB"),
				new DataType(Types.CLOB, "CLOB"),
				new DataType(Types.NULL, "NULL"), 
				new DataType(Types.OTHER, "OTHER") };
		DatabaseMetaData dbmd = con.getMetaData();
		ResultSet rs = dbmd.getTypeInfo();
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			int idDataType = 0, idTypeName = 0, idCreateParams = 0;
			// Finds DATA_TYPE, TYPE_NAME and CREATE_PARAMS by column name rather than by position;
			// a column not found leaves its index at 0.
			for (int i = 1; i <= columnCount; i++) {
				String cName = rsmd.getColumnName(i);
				if (cName.equals("DATA_TYPE")) {
					idDataType = i;
				} else if (cName.equals("TYPE_NAME")) {
					idTypeName = i;
				} else if (cName.equals("CREATE_PARAMS")) {
					idCreateParams = i;
				}
			}
			while (rs.next()) {
				String typeName = rs.getString(idTypeName);
				int codeNumber = rs.getInt(idDataType);
				String createParams = rs.getString(idCreateParams);
				// Several driver rows with one code all reach the same entry, in result-set order.
				for (int i = 0; i < typeArray.length; i++) {
					if (typeArray[i].getCode() == codeNumber) {
						typeArray[i].setLocalTypeAndParams(typeName,
								createParams);
					}
				}
			}
			// Runs after the driver rows, so on MySQL FLOAT maps to DOUBLE whatever the driver
			// reported.
			if (dbType == DatabaseOptions.MYSQL) {
				for (int i = 0; i < typeArray.length; i++) {
					if (typeArray[i].getCode() == Types.FLOAT) {
						typeArray[i].setLocalTypeAndParams("DOUBLE", "");
					}
				}
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Returns the internal array itself, so a caller's changes affect later lookups.
	 */
	public DataType[] getLocalTypes() {
		return typeArray;
	}

	public static int getRowCount(Connection con, String tableName) throws SQLException {
		Statement stmt = con.createStatement();
		try {
			// The table name goes into the SQL text as given, so any schema prefix or quoting must
			// already be part of it.
			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + tableName);
			try {
				// COUNT(*) always yields one row, so a single next() is enough.
				rs.next();
				return rs.getInt(1);
			} finally {
				rs.close();
			}
		} finally {
			// The statement is closed even when the query throws.
			stmt.close();
		}
	}

}
