/* Stand-in for the maker's expression parser library: an expression could not be parsed. */
package beldetia.nfunk.jep;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
