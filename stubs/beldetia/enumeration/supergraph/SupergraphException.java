/* Stand-in for the maker's Markush enumeration library: a supergraph could not be built. */
package beldetia.enumeration.supergraph;

public class SupergraphException extends Exception {

    private static final long serialVersionUID = 1L;
}
