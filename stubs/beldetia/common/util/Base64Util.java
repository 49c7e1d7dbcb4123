/* Stand-in for the maker's common utility library: Base64 encoding through java.util.Base64. */
package beldetia.common.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Util {

    /**
     * Encodes the bytes as Base64 text. With {@code lineBreaks} the text is broken into MIME lines
     * of 76 characters; without it the result is a single line (as the tab-separated export
     * needs).
     */
    public static String encode(byte[] bytes, boolean lineBreaks) throws IOException {
        Base64.Encoder encoder = lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
        return encoder.encodeToString(bytes);
    }
}
