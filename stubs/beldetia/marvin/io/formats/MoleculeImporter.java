/*
 * Stand-in for the maker's structure I/O library: reads a structure of a given format from a
 * stream through CDK. SMARTS and CXSMARTS are read as query structures; the other formats
 * (molfile, SD record, RXN, SMILES, CXSMILES) as beldetia.util.MolHandler reads them.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

public class MoleculeImporter {

    private final InputStream in;
    private final String format;
    private boolean read;

    public MoleculeImporter(InputStream in, String format) throws IOException {
        this.in = in;
        this.format = format.toLowerCase(Locale.ROOT);
    }

    /** The structure the stream holds, or null when it was read already or the stream is empty. */
    public Molecule read() throws IOException {
        if (read) {
            return null;
        }
        read = true;
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return null;
        }
        if (format.startsWith("smarts") || format.startsWith("cxsmarts")) {
            QueryAtomContainer query = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
            if (!Smarts.parse(query, text.trim())) {
                throw new IOException("Cannot read SMARTS: " + Smarts.getLastErrorMesg());
            }
            return new Molecule(query);
        }
        try {
            return new MolHandler(text).getMolecule();
        } catch (MolFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
