package beldetia.jchem.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecule records in the tab-separated table format: a header line of the field names
 * (taken from the first record), then one line per record, the fields separated by the delimiter
 * and enclosed in the quotation string (a quotation string inside a value is doubled; a field
 * without value is left empty), with the structure (base64 encoded by the caller) as the first
 * column, headed "[Structure]", if requested.
 */
public class JTFExporter {

    private final Writer out;

    private final String eol;

    private final String delimiter;

    private final String quotation;

    private final boolean withStructure;

    private boolean headerWritten = false;

    /**
     * @param os the stream written
     * @param eol line separator
     * @param delimiter field separator
     * @param quotation string enclosing the field values
     * @param withStructure whether the structure column is written
     */
    public JTFExporter(OutputStream os, String eol, String delimiter, String quotation, boolean withStructure)
            throws IOException {
        this.out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        this.eol = eol;
        this.delimiter = delimiter;
        this.quotation = quotation;
        this.withStructure = withStructure;
    }

    public void write(MolRecord record) throws IOException {
        if (!headerWritten) {
            StringBuilder header = new StringBuilder();
            if (withStructure) {
                header.append(quote("[Structure]"));
            }
            for (int i = 0; i < record.getFields().size(); i++) {
                if (withStructure || i > 0) {
                    header.append(delimiter);
                }
                header.append(quote(record.getFields().get(i).getName()));
            }
            out.write(header.append(eol).toString());
            headerWritten = true;
        }
        StringBuilder line = new StringBuilder();
        if (withStructure) {
            line.append(quote(new String(record.getMolfile(), StandardCharsets.UTF_8)));
        }
        for (int i = 0; i < record.getFields().size(); i++) {
            if (withStructure || i > 0) {
                line.append(delimiter);
            }
            line.append(quote(record.getFields().get(i).getValue()));
        }
        out.write(line.append(eol).toString());
    }

    private String quote(String value) {
        if (value == null) {
            return "";
        }
        return quotation + value.replace(quotation, quotation + quotation) + quotation;
    }

    /**
     * Closes the stream.
     */
    public void close() throws IOException {
        out.close();
    }
}
