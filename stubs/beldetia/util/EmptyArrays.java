/* Stand-in for the maker's utility library: shared empty arrays. */
package beldetia.util;

public class EmptyArrays {

    public static final byte[] BYTE = new byte[0];
}
