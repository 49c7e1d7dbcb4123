/* Stand-in for the maker's utility library: JDBC type and column helpers. */
package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DatabaseTools {

    /** True for the JDBC character types. */
    public static boolean isTextType(int sqlType) {
        switch (sqlType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.NCLOB:
            return true;
        default:
            return false;
        }
    }

    /**
     * Reads a column as bytes: binary columns as stored, text columns as UTF-8 bytes. SQL NULL
     * gives null.
     */
    public static byte[] readBytes(ResultSet rs, int columnIndex) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int type = md.getColumnType(columnIndex);
        if (isTextType(type)) {
            String s = rs.getString(columnIndex);
            return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        }
        if (type == Types.BLOB) {
            Blob blob = rs.getBlob(columnIndex);
            return blob == null ? null : blob.getBytes(1, (int) blob.length());
        }
        return rs.getBytes(columnIndex);
    }
}
