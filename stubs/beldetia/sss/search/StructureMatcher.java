/*
 * Stand-in for the maker's search library: the atom-by-atom match of a query structure in a
 * target, through CDK. Query and target get the same preparation: explicit hydrogens become
 * implicit (and are not matched), rings are marked and aromaticity is perceived by the Daylight
 * model. A molecule query matches elements with their aromaticity, bond orders (aromatic bonds
 * as aromatic), isotopes and non-zero charges; query atoms and bonds (SMARTS, molfile query
 * features) match as their expressions say. A reaction query matches a reaction whose reactants
 * contain its reactants and whose products contain its products (an empty side matches any);
 * a molecule query matches a reaction that contains it in any component. A query structure as
 * target contains no query. R-group atoms (R1, R2, ...: pseudo atoms labelled R<n>, as a molfile's
 * R# with its RGP line or CXSMILES _R<n> give them, or "*" atoms with atom map n, as SMILES [*:n])
 * are left out of the query: an R-group matches any substituent or hydrogen.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class StructureMatcher {

    /** Atom property of prepared copies: the atom's index in the structure copied. */
    private static final String INDEX = "beldetia.sss.search.index";

    private final Pattern molecule;
    /** For each atom of the molecule pattern, its index in the query; null for a reaction query. */
    private final int[] queryAtoms;
    private final int queryAtomCount;
    private final Pattern reactants;
    private final Pattern products;

    /**
     * @param query a molecule, query structure or reaction; it is not changed
     * @throws SearchException if the query cannot be made a pattern
     */
    public StructureMatcher(Molecule query) throws SearchException {
        try {
            IReaction reaction = query.getReaction();
            IAtomContainer mol = reaction == null ? patternMolecule(query.getAtomContainer()) : null;
            molecule = mol == null ? null : pattern(mol);
            queryAtoms = mol == null ? null : new int[mol.getAtomCount()];
            for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
                Integer index = mol.getAtom(i).getProperty(INDEX);
                queryAtoms[i] = index == null ? i : index;
            }
            queryAtomCount = reaction == null ? query.getAtomContainer().getAtomCount() : 0;
            reactants = reaction == null || reaction.getReactantCount() == 0 ? null
                    : pattern(patternMolecule(merge(reaction.getReactants())));
            products = reaction == null || reaction.getProductCount() == 0 ? null
                    : pattern(patternMolecule(merge(reaction.getProducts())));
        } catch (Exception e) {
            throw new SearchException("Cannot search with the query: " + e.getMessage(), e);
        }
    }

    /**
     * Whether the query occurs in the target.
     *
     * @param target a molecule or reaction; it is not changed
     * @throws SearchException if the target cannot be matched
     */
    public boolean isMatching(Molecule target) throws SearchException {
        try {
            IReaction reaction = target.getReaction();
            if (target.isQuery()) {
                return false;
            }
            if (molecule != null) {
                return molecule.matches(prepare(reaction == null ? target.getAtomContainer()
                        : merge(reaction.getReactants(), reaction.getAgents(), reaction.getProducts())));
            }
            return reaction != null
                    && (reactants == null || reactants.matches(prepare(merge(reaction.getReactants()))))
                    && (products == null || products.matches(prepare(merge(reaction.getProducts()))));
        } catch (Exception e) {
            throw new SearchException("Cannot match the target: " + e.getMessage(), e);
        }
    }

    /**
     * The matches of a molecule query in a molecule target: for each, the index of the target atom
     * that each query atom matches, -1 for query atoms not matched (R-group atoms, hydrogens).
     * None for a reaction or a query structure.
     *
     * @throws SearchException if the target cannot be matched
     */
    public int[][] getMatches(Molecule target) throws SearchException {
        if (molecule == null || target.isReaction() || target.isQuery()) {
            return new int[0][];
        }
        try {
            IAtomContainer prepared = prepare(target.getAtomContainer());
            List<int[]> matches = new ArrayList<int[]>();
            for (int[] map : molecule.matchAll(prepared)) {
                int[] match = new int[queryAtomCount];
                Arrays.fill(match, -1);
                for (int i = 0; i < map.length; i++) {
                    match[queryAtoms[i]] = prepared.getAtom(map[i]).<Integer>getProperty(INDEX);
                }
                matches.add(match);
            }
            return matches.toArray(new int[0][]);
        } catch (Exception e) {
            throw new SearchException("Cannot match the target: " + e.getMessage(), e);
        }
    }

    /** The R-group number of an R-group atom (see the class comment), 0 for other atoms. */
    static int getRgroupNumber(IAtom atom) {
        String label = atom instanceof IPseudoAtom ? ((IPseudoAtom) atom).getLabel() : null;
        if (label != null && label.matches("R[0-9]+")) {
            return Integer.parseInt(label.substring(1));
        }
        Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
        return "*".equals(label) && map != null ? map : 0;
    }

    private static Pattern pattern(IAtomContainer mol) {
        if (isQuery(mol)) {
            return Pattern.findSubstructure(mol);
        }
        return Pattern.findSubstructure(QueryAtomContainer.create(mol, Expr.Type.ALIPHATIC_ELEMENT,
                Expr.Type.AROMATIC_ELEMENT, Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER,
                Expr.Type.ISOTOPE, Expr.Type.FORMAL_CHARGE));
    }

    /**
     * What the pattern is made of: a query structure as it is, else a copy (prepared for a
     * molecule), without R-group atoms.
     */
    private static IAtomContainer patternMolecule(IAtomContainer query)
            throws CDKException, CloneNotSupportedException {
        if (query instanceof IQueryAtomContainer) {
            return query;
        }
        IAtomContainer mol;
        if (isQuery(query)) {
            mol = indexed(query);
        } else {
            mol = prepare(query);
            for (IAtom atom : mol.atoms()) {
                if (atom.getFormalCharge() != null && atom.getFormalCharge() == 0) {
                    atom.setFormalCharge(null); // an uncharged query atom matches any charge
                }
            }
        }
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (getRgroupNumber(mol.getAtom(i)) > 0) {
                mol.removeAtom(mol.getAtom(i));
            }
        }
        return mol;
    }

    /** A copy whose atoms carry their index in c. */
    private static IAtomContainer indexed(IAtomContainer c) throws CloneNotSupportedException {
        IAtomContainer copy = c.clone();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            copy.getAtom(i).setProperty(INDEX, i);
        }
        return copy;
    }

    /** A prepared copy: hydrogens implicit, rings marked, Daylight aromaticity; atoms indexed. */
    private static IAtomContainer prepare(IAtomContainer c) throws CDKException, CloneNotSupportedException {
        IAtomContainer copy = AtomContainerManipulator.suppressHydrogens(indexed(c));
        Cycles.markRingAtomsAndBonds(copy);
        SmartsPattern.prepare(copy);
        return copy;
    }

    private static boolean isQuery(IAtomContainer c) {
        return new Molecule(c).isQuery();
    }

    private static IAtomContainer merge(IAtomContainerSet... sets) {
        IAtomContainer merged = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (IAtomContainerSet set : sets) {
            for (IAtomContainer c : set.atomContainers()) {
                merged.add(c);
            }
        }
        return merged;
    }
}
