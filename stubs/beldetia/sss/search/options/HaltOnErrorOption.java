/*
 * Stand-in for the maker's search library: whether a search stops when a stored structure cannot
 * be loaded. DEFAULT halts except for Markush tables.
 */
package beldetia.sss.search.options;

public enum HaltOnErrorOption {
    YES,
    NO,
    DEFAULT
}
