/* Stand-in for the maker's structure I/O library: an export could not be set up or written. */
package beldetia.marvin.io;

public class MolExportException extends Exception {

    private static final long serialVersionUID = 1L;
}
