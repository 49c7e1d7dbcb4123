/*
 * Gives each supported DBMS kind an integer type code from 0 to 9, and for each kind a JDBC driver
 * class name, a connection URL template and an example URL. The four arrays at the end are indexed
 * by type code, so element i of DBMS_NAMES, DBMS_DRIVERS, DBMS_URL_TEMPLATES and DBMS_URL_EXAMPLES
 * all describe type i. A new DBMS kind therefore needs the next code and an element at that same
 * position in all four arrays. MSSQL and MSSQL2005 share code 1, so index 1 holds only the newer
 * SQL Server driver, template and example; the deprecated constants appear in no array.
 */
package beldetia.jchem.db;

/**
 * This class contains some constants describing DBMS types
 * and JDBC drivers
 *
 */
public class DatabaseConstants 
{
	/** Type constant denoting Oracle DBMS. */
	public static final int ORACLE = 0;
	/** Type constant denoting Microsoft SQL Server DBMS. */
	public static final int MSSQL = 1;
	/** Type constant denoting Microsoft SQL Server 2005 DBMS. */
	public static final int MSSQL2005 = 1;
	/** Type constant denoting MySQL DBMS. */
	public static final int MYSQL = 2;
	/** Type constant denoting MS Access DBMS. */

	public static final int ACCESS = 3;
	/** Type constant denoting Interbase DBMS. */

	public static final int INTERBASE = 4;
	/** Type constant denoting DB/2 DBMS. */

	public static final int DB2 = 5;
	/** Type constant denoting PostgreSQL DBMS. */
	public static final int POSTGRESQL = 6;
	/** Type constant denoting HSQLDB DBMS. */
	public static final int HSQLDB = 7;
	/** Type constant denoting Apache Derby DBMS. */
	public static final int DERBY = 8;
	/** Type constant denoting composite DBMS */
	public static final int COMPOSITE = 9;

	/**
	 * Fully qualified JDBC driver class names, one per DBMS kind; DBMS_DRIVERS lists them in
	 * type-code order.
	 */
	public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	/** 
	 * @deprecated Use {@value #MSSQL2005_DRIVER} instead.
	 */
	@Deprecated
	public static final String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	/**
	 * Successor of the deprecated MSSQL_DRIVER, and the SQL Server driver placed at index 1 of
	 * DBMS_DRIVERS.
	 */
	public static final String MSSQL2005_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String ACCESS_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	public static final String INTERBASE_DRIVER = "interbase.interclient.Driver";
	public static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	public static final String HSQLDB_DRIVER = "org.hsqldb.jdbcDriver";
	public static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
	public static final String POSGRESQL_DRIVER = "org.postgresql.Driver";
	public static final String COMPOSITE_DRIVER = "cs.jdbc.driver.CompositeDriver";

	/**
	 * In the templates, square brackets mark parts that may be left out and angle brackets mark
	 * values that must be filled in.
	 */
	public static final String ORACLE_URL_TEMPLATE = "jdbc:oracle:thin:@[host][:port]:<SID>";
	/** 
	 * @deprecated Use {@value #MSSQL2005_URL_TEMPLATE} instead.
	 */
	@Deprecated
	public static final String MSSQL_URL_TEMPLATE = "jdbc:microsoft:sqlserver://[host][:port][;databaseName=database][;options]";
	/**
	 * Successor of the deprecated MSSQL_URL_TEMPLATE, placed at index 1 of DBMS_URL_TEMPLATES.
	 */
	public static final String MSSQL2005_URL_TEMPLATE = "jdbc:sqlserver://[host][:port][;databaseName=database][;options]";
	public static final String MYSQL_URL_TEMPLATE = "jdbc:mysql://[host][:port]/<database>[?options]";
	public static final String ACCESS_URL_TEMPLATE = "jdbc:odbc[:odbc data source][;options]";
	public static final String INTERBASE_URL_TEMPLATE = 
		"jdbc:interbase:<path to interbase data file (.gdb file)>";
	public static final String DB2_URL_TEMPLATE = "jdbc:db2://[host][:port]/<database>";
	public static final String POSGRESQL_URL_TEMPLATE = "jdbc:postgresql://[host][:port]/<database>";
	public static final String HSQLDB_URL_TEMPLATE = "jdbc:hsqldb:hsql://[host][:port]/[database]";
	public static final String DERBY_URL_TEMPLATE = 
		"jdbc:derby:[subprotocol]:<database with path>[;create=true][;options]";
	public static final String COMPOSITE_URL_TEMPLATE = 
		"jdbc:compositesw:dbapi@[host][:port]?domain=<domain name>&dataSource=<database>";

	/**
	 * Complete sample connection strings that fill in the template of the same DBMS type;
	 * DBMS_URL_EXAMPLES orders them by type code.
	 */
	public static final String ORACLE_URL_EXAMPLE = "jdbc:oracle:thin:@localhost:1521:XE";
	/** 
	 * @deprecated Use {@value #MSSQL2005_URL_EXAMPLE} instead.
	 */
	@Deprecated
	public static final String MSSQL_URL_EXAMPLE = 
		"jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=mydb;selectMethod=cursor";
	/**
	 * Successor of the deprecated MSSQL_URL_EXAMPLE, placed at index 1 of DBMS_URL_EXAMPLES.
	 */
	public static final String MSSQL2005_URL_EXAMPLE = 
		"jdbc:sqlserver://localhost:1433;databaseName=mydb;selectMethod=cursor";
	public static final String MYSQL_URL_EXAMPLE = 
		"jdbc:mysql://localhost:3306/mydb?useCursorFetch=true&defaultFetchSize=1000";
	public static final String ACCESS_URL_EXAMPLE = "jdbc:odbc:mydatasource";
	public static final String INTERBASE_URL_EXAMPLE = 
		"jdbc:interbase://localhost/c:/interbase/interbasedb.gdb";
	public static final String DB2_URL_EXAMPLE = "jdbc:db2://localhost:50000/mydb";
	public static final String POSGRESQL_URL_EXAMPLE = "jdbc:postgresql://localhost:5432/mydb";
	public static final String HSQLDB_URL_EXAMPLE = "jdbc:hsqldb:hsql://localhost/";
	/**
	 * The create=true attribute makes embedded Derby create the database when it does not yet
	 * exist.
	 */
	public static final String DERBY_URL_EXAMPLE = "jdbc:derby:/c:/databases/mydb;create=true";
	public static final String COMPOSITE_URL_EXAMPLE = 
		"jdbc:compositesw:dbapi@10.0.0.100:9401?domain=composite&dataSource=virtualdb";


	/** 
	 * Name constants of DBMS types
	 */
	public static final String[] DBMS_NAMES = new String[] 
	    {
		"Oracle",
		"MS SQL Server (2005 or newer)",
		"MySQL",
		"MS Access",
		"Interbase",
		"IBM DB2",
		"PostgreSQL",
		"HSQLDB",
		"Apache Derby Embedded",
		"Composite"
	    };


	/**
	 * Driver constants
	 */
	public static final String[] DBMS_DRIVERS = new String[]
	    {
		ORACLE_DRIVER,
		MSSQL2005_DRIVER,
		MYSQL_DRIVER,
		ACCESS_DRIVER,
		INTERBASE_DRIVER,
		DB2_DRIVER,
		POSGRESQL_DRIVER,
		HSQLDB_DRIVER,
		DERBY_DRIVER,
		COMPOSITE_DRIVER
	    };

	/**
	 * URL template constants
	 */
	public static final String[] DBMS_URL_TEMPLATES = new String[]
	    {
		ORACLE_URL_TEMPLATE,
		MSSQL2005_URL_TEMPLATE,
		MYSQL_URL_TEMPLATE,
		ACCESS_URL_TEMPLATE,
		INTERBASE_URL_TEMPLATE,
		DB2_URL_TEMPLATE,
		POSGRESQL_URL_TEMPLATE,
		HSQLDB_URL_TEMPLATE,
		DERBY_URL_TEMPLATE,
		COMPOSITE_URL_TEMPLATE
	    };

	/**
	 * URL example constants
	 */
	public static final String[] DBMS_URL_EXAMPLES = new String[]
	    {
		ORACLE_URL_EXAMPLE,
		MSSQL2005_URL_EXAMPLE,
		MYSQL_URL_EXAMPLE,
		ACCESS_URL_EXAMPLE,
		INTERBASE_URL_EXAMPLE,
		DB2_URL_EXAMPLE,
		POSGRESQL_URL_EXAMPLE,
		HSQLDB_URL_EXAMPLE,
		DERBY_URL_EXAMPLE,
		COMPOSITE_URL_EXAMPLE
	    };
}
