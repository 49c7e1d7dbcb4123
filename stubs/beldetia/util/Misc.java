/* Stand-in for the maker's utility library: small general helpers. */
package beldetia.util;

import java.util.Objects;

public class Misc {

    /** Null-safe equality: two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
