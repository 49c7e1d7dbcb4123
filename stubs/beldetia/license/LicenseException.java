/* Stand-in for the maker's licensing library: thrown when a needed licence is not available. */
package beldetia.license;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
