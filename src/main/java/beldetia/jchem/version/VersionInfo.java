package beldetia.jchem.version;

/**
 * Version of this library. JCHEM_VERSION is stored as the JChemVersion property of the tables it
 * creates; JCHEM_TABLE_VERSION is the table layout version, a whole number as the table
 * property "version" (compared as int).
 */
public class VersionInfo {

    public static final String JCHEM_MAIN_VERSION = "1.0";

    public static final String JCHEM_VERSION = "1.0.0";

    public static final String JCHEM_REVISION_NUMBER = "1";

    public static final String JCHEM_TABLE_VERSION = "10000";
}
