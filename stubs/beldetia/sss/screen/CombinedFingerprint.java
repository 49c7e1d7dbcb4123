/*
 * Stand-in for the maker's screening library: the fingerprint generator of a table, a hashed
 * fingerprint of the structure's linear paths followed by structural key ints. Works on CDK
 * structures.
 */
package beldetia.sss.screen;

import beldetia.struc.Molecule;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Paths run over heavy atoms and are labelled by atomic numbers and bond orders (single, double,
 * triple, ... or aromatic). A molecule is labelled as the search matches it: on a copy with
 * hydrogens implicit, rings marked and Daylight aromaticity, so that a substructure's bits are a
 * subset of its superstructure's. A query atom or bond enters a path only when every atom or bond
 * it matches has the same label; the others (such as SMARTS ~ or an implicit bond, single or
 * aromatic) end the path.
 */
public class CombinedFingerprint {

    private static final int UNKNOWN = 0;
    /** The label of aromatic bonds; no bond order has this number. */
    private static final int AROMATIC = -1;

    private final int numberOfInts;
    private final int numberOfOnes;
    private final int numberOfEdges;
    private final int structuralKeyInts;
    private final SmartsPattern[] keys;

    /**
     * @param numberOfInts ints of the hashed path fingerprint
     * @param numberOfOnes bits set for each path
     * @param numberOfEdges the longest path, in bonds
     * @param structuralKeyInts ints of the structural keys, after the hashed part
     * @param structuralKeyConfig the structural keys, SMARTS separated by white space (key i sets
     *        bit i of the key ints); null for none
     * @throws IllegalArgumentException if a key is not valid SMARTS
     */
    public CombinedFingerprint(int numberOfInts, int numberOfOnes, int numberOfEdges, int structuralKeyInts,
            String structuralKeyConfig) {
        this.numberOfInts = numberOfInts;
        this.numberOfOnes = numberOfOnes;
        this.numberOfEdges = numberOfEdges;
        this.structuralKeyInts = structuralKeyInts;
        String config = structuralKeyConfig == null ? "" : structuralKeyConfig.trim();
        String[] smarts = config.isEmpty() ? new String[0] : config.split("\\s+");
        keys = new SmartsPattern[Math.min(smarts.length, structuralKeyInts * 32)];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = SmartsPattern.create(smarts[i]);
        }
    }

    /**
     * The fingerprint of a molecule, query or reaction (all its components together): the hashed
     * part, then the structural keys. Query structures get no structural key bits.
     *
     * @throws IllegalArgumentException if CDK cannot prepare the structure (unset hydrogen counts)
     */
    public int[] generate(Molecule mol) {
        int[] fp = new int[numberOfInts + structuralKeyInts];
        boolean withKeys = keys.length > 0 && !mol.isQuery();
        for (IAtomContainer c : mol.getComponents()) {
            IAtomContainer prepared = new Molecule(c).isQuery() ? c : prepare(c);
            addPaths(prepared, fp);
            if (withKeys) {
                addKeys(prepared, fp);
            }
        }
        return fp;
    }

    /** A copy with hydrogens implicit, rings marked and Daylight aromaticity, as the search matches it. */
    private static IAtomContainer prepare(IAtomContainer c) {
        try {
            IAtomContainer copy = AtomContainerManipulator.suppressHydrogens(c.clone());
            Cycles.markRingAtomsAndBonds(copy);
            SmartsPattern.prepare(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot prepare the structure: " + e.getMessage(), e);
        }
    }

    private void addKeys(IAtomContainer copy, int[] fp) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].matches(copy)) {
                fp[numberOfInts + i / 32] |= 1 << (i % 32);
            }
        }
    }

    private void addPaths(IAtomContainer c, int[] fp) {
        int n = c.getAtomCount();
        int[] atomLabels = new int[n];
        for (int i = 0; i < n; i++) {
            atomLabels[i] = atomLabel(c.getAtom(i));
        }
        int[] path = new int[2 * numberOfEdges + 1];
        boolean[] visited = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (atomLabels[i] != UNKNOWN) {
                path[0] = atomLabels[i];
                visited[i] = true;
                extend(c, c.getAtom(i), atomLabels, path, 1, visited, fp);
                visited[i] = false;
            }
        }
    }

    private void extend(IAtomContainer c, IAtom atom, int[] atomLabels, int[] path, int length, boolean[] visited,
            int[] fp) {
        setBits(path, length, fp);
        if (length / 2 >= numberOfEdges) {
            return;
        }
        for (IBond bond : c.getConnectedBondsList(atom)) {
            IAtom next = bond.getOther(atom);
            int j = c.indexOf(next);
            int bondLabel = bondLabel(bond);
            if (visited[j] || atomLabels[j] == UNKNOWN || bondLabel == UNKNOWN) {
                continue;
            }
            path[length] = bondLabel;
            path[length + 1] = atomLabels[j];
            visited[j] = true;
            extend(c, next, atomLabels, path, length + 2, visited, fp);
            visited[j] = false;
        }
    }

    /** Sets the bits of a path, read in the direction that gives the smaller hash input. */
    private void setBits(int[] path, int length, int[] fp) {
        boolean reverse = false;
        for (int i = 0, k = length - 1; i < k; i++, k--) {
            if (path[i] != path[k]) {
                reverse = path[k] < path[i];
                break;
            }
        }
        long hash = length;
        for (int i = 0; i < length; i++) {
            hash = mix(hash * 31 + path[reverse ? length - 1 - i : i]);
        }
        int bits = numberOfInts * 32;
        for (int k = 0; k < numberOfOnes && bits > 0; k++) {
            hash = mix(hash + k + 1);
            int bit = (int) Long.remainderUnsigned(hash, bits);
            fp[bit / 32] |= 1 << (bit % 32);
        }
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** The atomic number of a heavy atom, or UNKNOWN for hydrogens and open atoms. */
    private static int atomLabel(IAtom atom) {
        int z;
        if (atom instanceof QueryAtom) {
            z = element(((QueryAtom) atom).getExpression());
        } else if (atom instanceof IQueryAtom || atom instanceof IPseudoAtom || atom.getAtomicNumber() == null) {
            z = UNKNOWN;
        } else {
            z = atom.getAtomicNumber();
        }
        return z == 1 ? UNKNOWN : z;
    }

    private static int element(Expr expr) {
        switch (expr.type()) {
        case ELEMENT:
        case ALIPHATIC_ELEMENT:
        case AROMATIC_ELEMENT:
            return expr.value();
        case AND:
            int left = element(expr.left());
            return left != UNKNOWN ? left : element(expr.right());
        case OR:
            int l = element(expr.left());
            return l == element(expr.right()) ? l : UNKNOWN;
        default:
            return UNKNOWN;
        }
    }

    private static int bondLabel(IBond bond) {
        if (bond instanceof QueryBond) {
            return bondClass(((QueryBond) bond).getExpression());
        }
        if (bond instanceof IQueryBond) {
            return UNKNOWN;
        }
        if (bond.isAromatic()) {
            return AROMATIC;
        }
        IBond.Order order = bond.getOrder();
        return order == null ? UNKNOWN : order.numeric();
    }

    private static int bondClass(Expr expr) {
        switch (expr.type()) {
        case ALIPHATIC_ORDER:
            return expr.value();
        case IS_AROMATIC:
            return AROMATIC;
        case AND:
            int left = bondClass(expr.left());
            return left != UNKNOWN ? left : bondClass(expr.right());
        case OR:
            int l = bondClass(expr.left());
            return l == bondClass(expr.right()) ? l : UNKNOWN;
        default:
            return UNKNOWN;
        }
    }
}
