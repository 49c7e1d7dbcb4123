/*
 * Stand-in for the maker's structure I/O library: reads molecules of a given format from a
 * stream. Reading comes with the export (job 18).
 */
package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

public class MoleculeImporter {

    private final InputStream in;
    private final String format;

    public MoleculeImporter(InputStream in, String format) throws IOException {
        this.in = in;
        this.format = format;
    }

    /** The next molecule, or null at the end of the stream. */
    public Molecule read() throws IOException {
        throw new UnsupportedOperationException("job 18");
    }

    public void close() throws IOException {
        in.close();
    }
}
