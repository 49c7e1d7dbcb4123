package beldetia.jchem.db.sql;

/**
 * A JDBC type code with its generic name and, once the driver has reported it, the local type
 * name and creation parameters of the connected database.
 */
public class DataType {

    private final int code;
    private final String name;
    private String localType = null;
    private String createParams = null;

    /**
     * @param code the java.sql.Types code
     * @param name the generic (JDBC) name of the type
     */
    public DataType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    /** The database's name for the type, or null if the driver did not report one. */
    public String getLocalType() {
        return localType;
    }

    public void setLocalTypeAndParams(String localType, String createParams) {
        this.localType = localType;
        this.createParams = createParams;
    }
}
