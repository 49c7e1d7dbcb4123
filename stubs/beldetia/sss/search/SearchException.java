/* Stand-in for the maker's search library: a structure search failed. */
package beldetia.sss.search;

public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
