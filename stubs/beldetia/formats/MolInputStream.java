/*
 * Stand-in for the maker's format library: an input stream of structure text that can tell the
 * format of its content. Format recognition comes with the export (job 18).
 */
package beldetia.formats;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MolInputStream extends FilterInputStream {

    public MolInputStream(InputStream in) throws IOException {
        super(in);
    }

    /** The name of the format of the content (e.g. "mol", "smiles"). */
    public String getFormat() {
        throw new UnsupportedOperationException("job 18");
    }
}
