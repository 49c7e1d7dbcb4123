package beldetia.jchem.db.sql;

/**
 * A JDBC type code with, once the driver has reported it, the local type name of the connected
 * database.
 */
public class DataType {

    private final int code;
    private String localType = null;

    /**
     * @param code the java.sql.Types code
     * @param name the generic (JDBC) name of the type; not kept
     */
    public DataType(int code, String name) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The database's name for the type, or null if the driver did not report one. */
    public String getLocalType() {
        return localType;
    }

    /** @param createParams the creation parameters the driver reports; not kept */
    public void setLocalTypeAndParams(String localType, String createParams) {
        this.localType = localType;
    }
}
