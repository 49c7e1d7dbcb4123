/* Stand-in for the maker's format library: a structure text could not be read or written. */
package beldetia.formats;

public class MolFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
