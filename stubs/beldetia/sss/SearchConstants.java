/* Stand-in for the maker's search library: the search constants interface (no members used here). */
package beldetia.sss;

public interface SearchConstants {
}
