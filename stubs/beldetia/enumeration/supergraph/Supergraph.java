/*
 * Stand-in for the maker's Markush enumeration library: tells Markush structures apart and checks
 * whether they can be stored as a supergraph. Works on CDK structures.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;

public class Supergraph {

    /**
     * A structure is Markush when it holds R-group atoms (R, R#, R1, R2, ...) or position
     * variation (multicenter) bonds; for a reaction, in any of its components.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        for (IAtomContainer c : mol.getComponents()) {
            if (isMarkush(c)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMarkush(IAtomContainer c) {
        for (IAtom atom : c.atoms()) {
            if (atom instanceof IPseudoAtom && ((IPseudoAtom) atom).getLabel() != null
                    && ((IPseudoAtom) atom).getLabel().matches("R(#|[0-9]*)")) {
                return true;
            }
        }
        List<Sgroup> sgroups = c.getProperty(CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            for (Sgroup sgroup : sgroups) {
                if (sgroup.getType() == SgroupType.ExtMulticenter) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canSupergraphCreated(Molecule mol) {
        return errorInSupergraphRepresentation(mol) == null;
    }

    /** The reason the structure cannot be stored as a supergraph, or null. */
    public static String errorInSupergraphRepresentation(Molecule mol) {
        if (mol.isReaction()) {
            return "A reaction cannot be represented as a supergraph.";
        }
        if (mol.isQuery()) {
            return "Query features cannot be represented in a supergraph.";
        }
        return null;
    }
}
