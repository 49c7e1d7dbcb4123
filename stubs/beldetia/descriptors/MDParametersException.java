/* Stand-in for the maker's descriptor library: descriptor settings could not be read. */
package beldetia.descriptors;

public class MDParametersException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
