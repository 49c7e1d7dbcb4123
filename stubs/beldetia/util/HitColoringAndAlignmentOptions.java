/*
 * Stand-in for the maker's utility library: options for colouring and aligning search hits, read
 * by HitDisplayTool.
 */
package beldetia.util;

public class HitColoringAndAlignmentOptions {

    /** Whether the atoms and bonds that the query matches are marked on the hit (Molecule.getHitAtoms). */
    public boolean coloring;

    /** Whether the hit gets 2D coordinates that lay out its matched part as the query is laid out. */
    public boolean alignment;
}
