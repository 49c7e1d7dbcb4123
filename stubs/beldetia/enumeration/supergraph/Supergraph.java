/*
 * Stand-in for the maker's Markush enumeration library: tells Markush structures apart and checks
 * whether they can be stored as a supergraph. Comes with the structure insert (job 8).
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class Supergraph {

    public static boolean isMarkushMolecule(Molecule mol) {
        throw new UnsupportedOperationException("job 8");
    }

    public static boolean canSupergraphCreated(Molecule mol) {
        throw new UnsupportedOperationException("job 8");
    }

    /** The reason the structure cannot be stored as a supergraph, or null. */
    public static String errorInSupergraphRepresentation(Molecule mol) {
        throw new UnsupportedOperationException("job 8");
    }
}
