/* Stand-in for the maker's utility library: string helpers used by the database classes. */
package beldetia.util;

public class StringUtil {

    /**
     * Replaces every occurrence of {@code from} in {@code s} by {@code to}. A null or empty
     * {@code from} leaves the string unchanged.
     */
    public static String replaceString(String s, String from, String to) {
        if (s == null || from == null || from.isEmpty()) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }
}
