/*
 * Stand-in for the maker's utility library: reads one structure from text through CDK. Accepts a
 * molfile or SD record (V2000 or V3000), an RXN file, SMILES or CXSMILES, reaction SMILES, and
 * SMARTS (read as a query structure when the text is not valid SMILES).
 */
package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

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
     *        as SMILES only when it is not valid SMARTS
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
            return readMolfile(text, v3000);
        }
        if (queryMode) {
            QueryAtomContainer query = new QueryAtomContainer(BUILDER);
            if (Smarts.parse(query, text.trim())) {
                return new Molecule(query);
            }
        }
        return readSmiles(text.trim());
    }

    private static Molecule readMolfile(String text, boolean v3000) throws MolFormatException {
        ISimpleChemObjectReader reader = v3000
                ? new MDLV3000Reader(new StringReader(text))
                : new MDLV2000Reader(new StringReader(text));
        try {
            IAtomContainer mol = reader.read(BUILDER.newAtomContainer());
            if (mol == null) {
                throw new MolFormatException("Cannot read molfile");
            }
            Molecule result = new Molecule(mol);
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
