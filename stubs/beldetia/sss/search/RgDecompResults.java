/*
 * Stand-in for the maker's search library: the R-group decomposition of search hits. Its
 * content comes with the R-group decomposition (job 15).
 */
package beldetia.sss.search;

public class RgDecompResults {
}
