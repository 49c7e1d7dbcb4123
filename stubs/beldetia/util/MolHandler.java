/*
 * Stand-in for the maker's utility library: reads one structure from text through CDK. Accepts a
 * molfile or SD record (V2000 or V3000), an RXN file, SMILES or CXSMILES, reaction SMILES, and
 * SMARTS (read as a query structure when the text is not valid SMILES). A molfile with query atoms
 * or bonds (atom lists, bond types 4 to 8, Q), or any molfile in query mode, is read as a query
 * structure, as SMARTS is.
 */
package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.BondManipulator;

public class MolHandler {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private final Molecule molecule;

    public MolHandler(String text) throws MolFormatException {
        this(text, false);
    }

    /** The bytes are read as UTF-8 text. */
    public MolHandler(byte[] bytes) throws MolFormatException {
        this(bytes, false);
    }

    /**
     * @param queryMode whether a line of text is read as SMARTS (a query structure) first, and
     *        as SMILES only when it is not valid SMARTS, and a molfile as a query structure
     */
    public MolHandler(byte[] bytes, boolean queryMode) throws MolFormatException {
        this(bytes == null ? null : new String(bytes, StandardCharsets.UTF_8), queryMode);
    }

    private MolHandler(String text, boolean queryMode) throws MolFormatException {
        if (text == null) {
            throw new MolFormatException("No structure given");
        }
        molecule = read(text, queryMode);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    private static Molecule read(String text, boolean queryMode) throws MolFormatException {
        String[] lines = text.split("\r?\n", 5);
        if (text.startsWith("$RXN")) {
            boolean v3000 = lines[0].contains("V3000");
            return readReaction(text, v3000);
        }
        boolean v2000 = lines.length > 3 && lines[3].contains("V2000");
        boolean v3000 = lines.length > 3 && lines[3].contains("V3000");
        if (v2000 || v3000 || text.contains("\nM  END")) {
            return readMolfile(text, v3000, queryMode);
        }
        if (queryMode) {
            QueryAtomContainer query = new QueryAtomContainer(BUILDER);
            if (Smarts.parse(query, text.trim())) {
                return new Molecule(query);
            }
        }
        return readSmiles(text.trim());
    }

    private static Molecule readMolfile(String text, boolean v3000, boolean queryMode) throws MolFormatException {
        ISimpleChemObjectReader reader = v3000
                ? new MDLV3000Reader(new StringReader(text))
                : new MDLV2000Reader(new StringReader(text));
        try {
            IAtomContainer mol = reader.read(BUILDER.newAtomContainer());
            if (mol == null) {
                throw new MolFormatException("Cannot read molfile");
            }
            boolean query = queryMode || new Molecule(mol).isQuery();
            for (IBond bond : mol.bonds()) {
                query |= bond.isAromatic(); // bond type 4
            }
            for (IAtom atom : mol.atoms()) {
                query |= isQ(atom);
            }
            Molecule result = new Molecule(query ? query(mol) : mol);
            // SD data fields; CDK's own entries (title, remarks) start with "cdk:".
            for (Map.Entry<Object, Object> e : mol.getProperties().entrySet()) {
                if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:")) {
                    result.setProperty((String) e.getKey(), e.getValue());
                }
            }
            return result;
        } catch (CDKException e) {
            throw new MolFormatException("Cannot read molfile: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new MolFormatException("Cannot read molfile: " + e.getMessage(), e);
        } finally {
            close(reader);
        }
    }

    /**
     * The query of a molfile with query features. Its plain atoms and bonds match as a molecule
     * query's, with the ring aromaticity that its plain bonds give: an aromatic atom matches
     * aromatic atoms of its element, any other atom its element as its bonds allow, and an
     * uncharged atom any charge. Query atoms and bonds keep their meaning; a Q atom matches any
     * atom but C and H, an A atom any atom.
     */
    private static IAtomContainer query(IAtomContainer mol) {
        IAtomContainer plain = BUILDER.newAtomContainer();
        for (IAtom atom : mol.atoms()) {
            IAtom copy = BUILDER.newAtom();
            copy.setAtomicNumber(atom instanceof IQueryAtom ? 0 : atom.getAtomicNumber());
            copy.setImplicitHydrogenCount(atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount());
            copy.setFormalCharge(atom.getFormalCharge() == null ? 0 : atom.getFormalCharge());
            plain.addAtom(copy);
            if (atom.getFormalCharge() != null && atom.getFormalCharge() == 0) {
                atom.setFormalCharge(null);
            }
        }
        for (IBond bond : mol.bonds()) {
            IBond.Order order = order(bond);
            if (order != null) {
                plain.addBond(mol.indexOf(bond.getBegin()), mol.indexOf(bond.getEnd()), order);
                continue;
            }
            for (IAtom atom : bond.atoms()) { // a hydrogen in its place keeps the valence of its atoms
                IAtom copy = plain.getAtom(mol.indexOf(atom));
                copy.setImplicitHydrogenCount(copy.getImplicitHydrogenCount() + 1);
            }
        }
        SmartsPattern.prepare(plain);
        for (IBond bond : plain.bonds()) {
            IBond read = mol.getBond(mol.getAtom(plain.indexOf(bond.getBegin())), mol.getAtom(plain.indexOf(bond.getEnd())));
            read.setIsAromatic(bond.isAromatic());
            if (read instanceof QueryBond) { // a plain bond the reader made a query bond of its order
                ((QueryBond) read).setExpression(bond.isAromatic() ? new Expr(Expr.Type.IS_AROMATIC)
                        : new Expr(Expr.Type.ALIPHATIC_ORDER, bond.getOrder().numeric()));
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            IAtom atom = mol.getAtom(i);
            atom.setIsAromatic(atom.isAromatic() || plain.getAtom(i).isAromatic());
            if (isQ(atom)) {
                QueryAtom q = new QueryAtom(Molecule.heteroatom());
                q.setSymbol("Q");
                q.setPoint2d(atom.getPoint2d());
                mol.setAtom(i, q);
            }
        }
        IAtomContainer query = QueryAtomContainer.create(mol, Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC,
                Expr.Type.ALIPHATIC_ORDER, Expr.Type.ISOTOPE, Expr.Type.FORMAL_CHARGE);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            query.getAtom(i).setFormalCharge(mol.getAtom(i).getFormalCharge());
            query.getAtom(i).setMassNumber(mol.getAtom(i).getMassNumber());
            query.getAtom(i).setPoint2d(mol.getAtom(i).getPoint2d());
        }
        query.setTitle(mol.getTitle());
        return query;
    }

    /** Whether the atom is a molfile's Q atom (any atom but C and H). */
    private static boolean isQ(IAtom atom) {
        return atom instanceof IPseudoAtom && "Q".equals(((IPseudoAtom) atom).getLabel());
    }

    /** The order of a plain bond, or of a query bond of one order; null for others. */
    private static IBond.Order order(IBond bond) {
        if (bond instanceof QueryBond) {
            Expr expr = ((QueryBond) bond).getExpression();
            return expr.type() == Expr.Type.ORDER ? BondManipulator.createBondOrder(expr.value()) : null;
        }
        return bond.getOrder() == IBond.Order.UNSET ? null : bond.getOrder();
    }

    private static Molecule readReaction(String text, boolean v3000) throws MolFormatException {
        ISimpleChemObjectReader reader = v3000
                ? new MDLRXNV3000Reader(new StringReader(text))
                : new MDLRXNV2000Reader(new StringReader(text));
        try {
            IReaction reaction = reader.read(BUILDER.newInstance(IReaction.class));
            if (reaction == null) {
                throw new MolFormatException("Cannot read RXN file");
            }
            return new Molecule(reaction);
        } catch (CDKException e) {
            throw new MolFormatException("Cannot read RXN file: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new MolFormatException("Cannot read RXN file: " + e.getMessage(), e);
        } finally {
            close(reader);
        }
    }

    private static Molecule readSmiles(String text) throws MolFormatException {
        SmilesParser parser = new SmilesParser(BUILDER);
        // Strict: bracket atoms must be real SMILES atoms, so SMARTS such as [#6] or [C,N] is
        // not taken as an atom label.
        parser.setStrict(true);
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        boolean reaction = text.substring(0, end).indexOf('>') >= 0;
        try {
            if (reaction) {
                return new Molecule(parser.parseReactionSmiles(text));
            }
            return new Molecule(parser.parseSmiles(text));
        } catch (CDKException e) {
            if (reaction) {
                throw new MolFormatException("Cannot read structure: " + e.getMessage(), e);
            }
            return readSmarts(text, e);
        }
    }

    /** Reads SMARTS as a query structure; smilesError is the SMILES parser's failure. */
    private static Molecule readSmarts(String text, CDKException smilesError)
            throws MolFormatException {
        QueryAtomContainer query = new QueryAtomContainer(BUILDER);
        if (Smarts.parse(query, text)) {
            return new Molecule(query);
        }
        throw new MolFormatException("Cannot read structure: " + smilesError.getMessage(),
                smilesError);
    }

    private static void close(ISimpleChemObjectReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            // nothing to release for a string reader
        }
    }
}
