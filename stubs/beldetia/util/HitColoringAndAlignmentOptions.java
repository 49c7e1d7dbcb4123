/*
 * Stand-in for the maker's utility library: options for colouring and aligning search hits. Its
 * options come with hits as molecules (job 14).
 */
package beldetia.util;

public class HitColoringAndAlignmentOptions {
}
