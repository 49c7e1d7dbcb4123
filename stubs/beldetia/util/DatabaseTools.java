/* Stand-in for the maker's utility library: JDBC type and column helpers, compressed structure storage. */
package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
     * Reads a column as bytes: binary columns as stored (compressed structures, see
     * {@link #compress(byte[])}, uncompressed), text columns as UTF-8 bytes. SQL NULL gives null.
     */
    public static byte[] readBytes(ResultSet rs, int columnIndex) throws SQLException {
        int type = rs.getMetaData().getColumnType(columnIndex);
        if (isTextType(type)) {
            String s = rs.getString(columnIndex);
            return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        }
        if (type == Types.BLOB) {
            Blob blob = rs.getBlob(columnIndex);
            return blob == null ? null : uncompress(blob.getBytes(1, (int) blob.length()));
        }
        return uncompress(rs.getBytes(columnIndex));
    }

    /**
     * The bytes in the form a compressed structure column holds them (gzip). Structure text never
     * starts with the gzip magic bytes, so readers tell the two forms apart.
     */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.close();
        } catch (IOException e) {
            throw new IllegalStateException(e); // not thrown by in-memory streams
        }
        return out.toByteArray();
    }

    /** The bytes as given, or uncompressed when {@link #compress(byte[])} made them. */
    private static byte[] uncompress(byte[] data) throws SQLException {
        if (data == null || data.length < 2 || data[0] != (byte) 0x1f || data[1] != (byte) 0x8b) {
            return data;
        }
        try {
            return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        } catch (IOException e) {
            throw new SQLException("Cannot uncompress the structure: " + e.getMessage(), e);
        }
    }
}
