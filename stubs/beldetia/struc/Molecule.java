/*
 * Stand-in for the maker's structure library: a molecule, query structure or reaction, held as a
 * CDK atom container or CDK reaction, with named data fields.
 */
package beldetia.struc;

import beldetia.formats.MolExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;
import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

public class Molecule {

    private final IAtomContainer container;
    private final IReaction reaction;
    private final MPropertyContainer properties = new MPropertyContainer();

    /** A molecule or query structure. */
    public Molecule(IAtomContainer container) {
        this.container = container;
        this.reaction = null;
    }

    /** A reaction. */
    public Molecule(IReaction reaction) {
        this.container = null;
        this.reaction = reaction;
    }

    /** The CDK molecule or query structure; null for a reaction. */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    /** The CDK reaction; null for a molecule. */
    public IReaction getReaction() {
        return reaction;
    }

    public boolean isReaction() {
        return reaction != null;
    }

    /** A copy of the structure (a CDK clone) that can be changed freely; without data fields. */
    public Molecule cloneMolecule() {
        try {
            return reaction != null ? new Molecule((IReaction) reaction.clone()) : new Molecule(container.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The CDK molecule or query structure; of a reaction, its reactants, agents and products. */
    public List<IAtomContainer> getComponents() {
        return reaction == null ? List.of(container) : ReactionManipulator.getAllAtomContainers(reaction);
    }

    /** True when the structure (or a component of the reaction) has query atoms or bonds. */
    public boolean isQuery() {
        for (IAtomContainer c : getComponents()) {
            if (isQuery(c)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isQuery(IAtomContainer c) {
        if (c instanceof IQueryAtomContainer) {
            return true;
        }
        for (IAtom a : c.atoms()) {
            if (a instanceof IQueryAtom) {
                return true;
            }
        }
        for (IBond b : c.bonds()) {
            if (b instanceof IQueryBond) {
                return true;
            }
        }
        return false;
    }

    /** Number of atoms; for a reaction, of all its reactants, agents and products. */
    public int getAtomCount() {
        return reaction == null ? container.getAtomCount() : ReactionManipulator.getAtomCount(reaction);
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public void setProperty(String key, Object value) {
        properties.set(key, value);
    }

    public void clearProperties() {
        properties.clear();
    }

    /**
     * The structure as text in the given format: "smiles", "cxsmiles", "smarts" or "mol" (options
     * after a colon are ignored); the other formats as beldetia.formats.MolExporter writes them.
     *
     * @throws IllegalArgumentException if the structure cannot be written in the format
     */
    public String toFormat(String format) {
        String name = format.toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        if (!name.equals("smiles") && !name.equals("cxsmiles") && !name.equals("smarts")
                && !name.equals("mol")) {
            return exportAs(name);
        }
        if (reaction != null && (name.equals("smarts") || name.equals("mol"))) {
            throw new IllegalArgumentException("Cannot write a reaction as " + format);
        }
        try {
            switch (name) {
            case "smiles":
                return toSmiles(SmiFlavor.Default);
            case "cxsmiles":
                return toSmiles(SmiFlavor.Default | SmiFlavor.CxSmiles);
            case "smarts":
                return container.isEmpty() ? "" : Smarts.generate(container);
            default: // "mol"
                StringWriter sw = new StringWriter();
                MDLV2000Writer writer = new MDLV2000Writer(sw);
                try {
                    writer.write(isQuery(container) ? molfileQuery(container) : container);
                } finally {
                    writer.close();
                }
                return sw.toString();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot write the structure as " + format + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * A copy of a query structure that CDK's molfile writer writes with its query features: a query
     * atom of one element gets its symbol, one of any atom A, one of any atom but C and H Q; atom
     * lists go out as they are. A SMARTS bond left open between single and aromatic is aromatic
     * in a ring of aromatic atoms, single at an aliphatic atom.
     *
     * @throws IllegalArgumentException for a query atom that a molfile cannot hold
     */
    private static IAtomContainer molfileQuery(IAtomContainer c) throws CloneNotSupportedException {
        IAtomContainer copy = c.clone();
        RingSearch rings = new RingSearch(copy);
        for (IAtom atom : copy.atoms()) {
            if (atom instanceof QueryAtom && atom.getSymbol() == null) {
                atom.setSymbol(symbol(((QueryAtom) atom).getExpression()));
            }
        }
        for (IBond bond : copy.bonds()) {
            if (bond instanceof QueryBond && ((QueryBond) bond).getExpression().type() == Expr.Type.SINGLE_OR_AROMATIC) {
                int begin = aromaticity(bond.getBegin());
                int end = aromaticity(bond.getEnd());
                if (begin > 0 && end > 0 && rings.cyclic(bond)) {
                    ((QueryBond) bond).setExpression(new Expr(Expr.Type.IS_AROMATIC));
                } else if (begin < 0 || end < 0) {
                    ((QueryBond) bond).setExpression(new Expr(Expr.Type.ALIPHATIC_ORDER, 1));
                }
            }
        }
        return copy;
    }

    private static String symbol(Expr expr) {
        switch (expr.type()) {
        case ELEMENT:
        case ALIPHATIC_ELEMENT:
        case AROMATIC_ELEMENT:
            return Elements.ofNumber(expr.value()).symbol();
        case TRUE:
            return "A";
        case OR:
        case NOT:
            return null; // an atom list
        default:
            if (expr.equals(heteroatom())) {
                return "Q";
            }
            throw new IllegalArgumentException("A molfile cannot hold the query atom " + expr);
        }
    }

    /** The expression of a molfile Q atom: any atom but C and H. */
    public static Expr heteroatom() {
        return new Expr(Expr.Type.ELEMENT, 6).negate().and(new Expr(Expr.Type.ELEMENT, 1).negate());
    }

    /** 1 when a query atom matches only aromatic atoms, -1 when only aliphatic ones, else 0. */
    private static int aromaticity(IAtom atom) {
        return atom instanceof QueryAtom ? aromaticity(((QueryAtom) atom).getExpression()) : 0;
    }

    private static int aromaticity(Expr expr) {
        switch (expr.type()) {
        case AROMATIC_ELEMENT:
        case IS_AROMATIC:
            return 1;
        case ALIPHATIC_ELEMENT:
        case IS_ALIPHATIC:
            return -1;
        case AND:
            int left = aromaticity(expr.left());
            return left != 0 ? left : aromaticity(expr.right());
        case OR:
            int l = aromaticity(expr.left());
            return l == aromaticity(expr.right()) ? l : 0;
        default:
            return 0;
        }
    }

    /** The other formats, as beldetia.formats.MolExporter writes them. */
    private String exportAs(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            MolExporter exporter = new MolExporter(bytes, name, false, null, null);
            exporter.write(this);
            exporter.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private String toSmiles(int flavor) throws CDKException {
        SmilesGenerator generator = new SmilesGenerator(flavor);
        return reaction != null ? generator.create(reaction) : generator.create(container);
    }

    /**
     * The indexes of the atoms that hit colouring marked as matched by the search query (they carry
     * the highlight colour of CDK depictions); none for a reaction.
     */
    public int[] getHitAtoms() {
        return container == null ? new int[0] : hits(container.atoms());
    }

    /** The indexes of the bonds that hit colouring marked, as {@link #getHitAtoms()}. */
    public int[] getHitBonds() {
        return container == null ? new int[0] : hits(container.bonds());
    }

    private static int[] hits(Iterable<? extends IChemObject> objects) {
        List<Integer> hits = new ArrayList<Integer>();
        int i = 0;
        for (IChemObject object : objects) {
            if (object.getProperty(StandardGenerator.HIGHLIGHT_COLOR) != null) {
                hits.add(i);
            }
            i++;
        }
        int[] result = new int[hits.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = hits.get(k);
        }
        return result;
    }

    /** The name (a molfile's title line, the text after a SMILES), or null when it has none. */
    public String getName() {
        Object title = reaction != null ? reaction.getProperty(CDKConstants.TITLE) : container.getTitle();
        return title == null || title.toString().isEmpty() ? null : title.toString();
    }

    /**
     * Canonical SMILES with stereo and isotopes, aromatic atoms in lower case: the same text for
     * the same structure however it was given.
     *
     * @throws IllegalArgumentException for a query structure, which has no SMILES
     */
    public String getUniqueSmiles() {
        try {
            return reaction == null ? uniqueSmiles(container) : uniqueSmiles(reaction.getReactants()) + ">"
                    + uniqueSmiles(reaction.getAgents()) + ">" + uniqueSmiles(reaction.getProducts());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot write the structure as unique SMILES: "
                    + e.getMessage(), e);
        }
    }

    /** The unique SMILES of the reaction part's components together, as CDK writes a reaction. */
    private static String uniqueSmiles(IAtomContainerSet part) throws CDKException {
        IAtomContainer all = part.getBuilder().newAtomContainer();
        for (IAtomContainer c : part.atomContainers()) {
            all.add(c);
        }
        return uniqueSmiles(all);
    }

    /**
     * CDK orders the atoms of absolute SMILES by their InChI numbers, and InChI numbers no atom of
     * bare protons: a structure of bare protons alone (such as the agent [H+] of a reaction) is
     * written in isomeric SMILES in the order given.
     */
    private static String uniqueSmiles(IAtomContainer c) throws CDKException {
        for (IAtom atom : c.atoms()) {
            if (!Integer.valueOf(1).equals(atom.getAtomicNumber())
                    || !Integer.valueOf(1).equals(atom.getFormalCharge()) || c.getConnectedBondsCount(atom) > 0) {
                return new SmilesGenerator(SmiFlavor.Absolute | SmiFlavor.UseAromaticSymbols).create(c);
            }
        }
        return new SmilesGenerator(SmiFlavor.Isomeric).create(c);
    }

    /**
     * The Hill formula with implicit hydrogens; of a reaction, its components' formulas laid out
     * like reaction SMILES (reactants&gt;agents&gt;products, components joined by '.').
     */
    public String getFormula() {
        if (reaction == null) {
            return formula(container);
        }
        return formulas(reaction.getReactants()) + ">" + formulas(reaction.getAgents()) + ">"
                + formulas(reaction.getProducts());
    }

    private static String formulas(IAtomContainerSet set) {
        StringBuilder sb = new StringBuilder();
        for (IAtomContainer c : set.atomContainers()) {
            sb.append(sb.length() > 0 ? "." : "").append(formula(c));
        }
        return sb.toString();
    }

    private static String formula(IAtomContainer c) {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(c));
    }

    /** The average molecular weight with implicit hydrogens; of a reaction, its reactants' total. */
    public double getMass() {
        if (reaction == null) {
            return AtomContainerManipulator.getMass(container, AtomContainerManipulator.MolWeight);
        }
        double mass = 0;
        for (IAtomContainer c : reaction.getReactants().atomContainers()) {
            mass += AtomContainerManipulator.getMass(c, AtomContainerManipulator.MolWeight);
        }
        return mass;
    }

    /**
     * Whether every heavy atom of the reaction's reactants and products carries an atom map number
     * that occurs on both sides; false for a molecule.
     */
    public boolean isReactionMappingComplete() {
        if (reaction == null) {
            return false;
        }
        Set<Integer> reactantMaps = mapNumbers(reaction.getReactants());
        Set<Integer> productMaps = mapNumbers(reaction.getProducts());
        return reactantMaps != null && reactantMaps.equals(productMaps);
    }

    /** The map numbers of the heavy atoms, or null when one of them has none. */
    private static Set<Integer> mapNumbers(IAtomContainerSet set) {
        Set<Integer> maps = new HashSet<Integer>();
        for (IAtomContainer c : set.atomContainers()) {
            for (IAtom atom : c.atoms()) {
                if (atom.getAtomicNumber() != null && atom.getAtomicNumber() == 1) {
                    continue;
                }
                Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
                if (map == null || map.intValue() == 0) {
                    return null;
                }
                maps.add(map);
            }
        }
        return maps;
    }

    /**
     * The skeleton the structure shares with its tautomers: the same heavy atoms and connections,
     * every bond single, with no hydrogens, charges, isotopes or aromaticity. Null for a reaction
     * or a query structure.
     */
    public Molecule getGenericTautomer() {
        if (reaction != null || isQuery()) {
            return null;
        }
        IAtomContainer skeleton = container.getBuilder().newAtomContainer();
        int[] index = new int[container.getAtomCount()];
        for (int i = 0; i < index.length; i++) {
            IAtom atom = container.getAtom(i);
            index[i] = -1;
            if (atom.getAtomicNumber() != null && atom.getAtomicNumber() == 1) {
                continue;
            }
            IAtom copy = atom instanceof IPseudoAtom
                    ? container.getBuilder().newInstance(IPseudoAtom.class, ((IPseudoAtom) atom).getLabel())
                    : container.getBuilder().newInstance(IAtom.class, atom.getSymbol());
            copy.setImplicitHydrogenCount(0);
            index[i] = skeleton.getAtomCount();
            skeleton.addAtom(copy);
        }
        for (IBond bond : container.bonds()) {
            int a = index[container.indexOf(bond.getBegin())];
            int b = index[container.indexOf(bond.getEnd())];
            if (a >= 0 && b >= 0) {
                skeleton.addBond(a, b, IBond.Order.SINGLE);
            }
        }
        return new Molecule(skeleton);
    }

    /**
     * Makes the plain explicit hydrogen atoms implicit ones (CDK's suppressHydrogens): those with
     * an isotope or a charge, those needed for stereo and those of H2 or bridges stay atoms. Query
     * structures keep theirs.
     */
    public void suppressHydrogens() {
        for (IAtomContainer c : getComponents()) {
            if (!isQuery(c)) {
                AtomContainerManipulator.suppressHydrogens(c);
            }
        }
    }
}
