package beldetia.jchem.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes molecule records in the tab-separated table format: one line per record, the fields
 * separated by the delimiter and enclosed in the quotation string, with the structure
 * (base64 encoded by the caller) as the first column if requested.
 */
public class JTFExporter {

    private final OutputStream os;

    private final String eol;

    private final String delimiter;

    private final String quotation;

    private final boolean withStructure;

    /**
     * @param os the stream written
     * @param eol line separator
     * @param delimiter field separator
     * @param quotation string enclosing the field values
     * @param withStructure whether the structure column is written
     */
    public JTFExporter(OutputStream os, String eol, String delimiter, String quotation, boolean withStructure)
            throws IOException {
        this.os = os;
        this.eol = eol;
        this.delimiter = delimiter;
        this.quotation = quotation;
        this.withStructure = withStructure;
    }

    public void write(MolRecord record) throws IOException {
        throw new UnsupportedOperationException("job 18");
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException("job 18");
    }
}
