/*
 * Stand-in for the maker's search library: the atom-by-atom match of a query structure in a
 * target, through CDK. Query and target get the same preparation: explicit hydrogens become
 * implicit (and are not matched), rings are marked and aromaticity is perceived by the Daylight
 * model. A molecule query matches elements with their aromaticity, bond orders (aromatic bonds
 * as aromatic), isotopes and non-zero charges; query atoms and bonds (SMARTS, molfile query
 * features) match as their expressions say. A reaction query matches a reaction whose reactants
 * contain its reactants and whose products contain its products (an empty side matches any);
 * a molecule query matches a reaction that contains it in any component. A query structure as
 * target contains no query.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class StructureMatcher {

    private final Pattern molecule;
    private final Pattern reactants;
    private final Pattern products;

    /**
     * @param query a molecule, query structure or reaction; it is not changed
     * @throws SearchException if the query cannot be made a pattern
     */
    public StructureMatcher(Molecule query) throws SearchException {
        try {
            IReaction reaction = query.getReaction();
            molecule = reaction == null ? pattern(query.getAtomContainer()) : null;
            reactants = reaction == null || reaction.getReactantCount() == 0 ? null
                    : pattern(merge(reaction.getReactants()));
            products = reaction == null || reaction.getProductCount() == 0 ? null
                    : pattern(merge(reaction.getProducts()));
        } catch (CDKException | CloneNotSupportedException | RuntimeException e) {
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
        } catch (CDKException | CloneNotSupportedException | RuntimeException e) {
            throw new SearchException("Cannot match the target: " + e.getMessage(), e);
        }
    }

    private static Pattern pattern(IAtomContainer query) throws CDKException, CloneNotSupportedException {
        if (query instanceof IQueryAtomContainer) {
            return Pattern.findSubstructure(query);
        }
        IAtomContainer mol = isQuery(query) ? query : prepare(query);
        if (mol != query) {
            for (IAtom atom : mol.atoms()) {
                if (atom.getFormalCharge() != null && atom.getFormalCharge() == 0) {
                    atom.setFormalCharge(null); // an uncharged query atom matches any charge
                }
            }
        }
        return Pattern.findSubstructure(QueryAtomContainer.create(mol, Expr.Type.ALIPHATIC_ELEMENT,
                Expr.Type.AROMATIC_ELEMENT, Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER,
                Expr.Type.ISOTOPE, Expr.Type.FORMAL_CHARGE));
    }

    /** A prepared copy: hydrogens implicit, rings marked, Daylight aromaticity. */
    private static IAtomContainer prepare(IAtomContainer c) throws CDKException, CloneNotSupportedException {
        IAtomContainer copy = AtomContainerManipulator.suppressHydrogens(c.clone());
        Cycles.markRingAtomsAndBonds(copy);
        SmartsPattern.prepare(copy);
        return copy;
    }

    private static boolean isQuery(IAtomContainer c) {
        if (c instanceof IQueryAtomContainer) {
            return true;
        }
        for (IAtom atom : c.atoms()) {
            if (atom instanceof IQueryAtom) {
                return true;
            }
        }
        for (IBond bond : c.bonds()) {
            if (bond instanceof IQueryBond) {
                return true;
            }
        }
        return false;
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
