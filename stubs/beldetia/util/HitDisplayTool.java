/*
 * Stand-in for the maker's utility library: search hits prepared for display. Its content comes
 * with hits as molecules (job 14).
 */
package beldetia.util;

public class HitDisplayTool {
}
