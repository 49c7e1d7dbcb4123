/*
 * Stand-in for the maker's format library: an input stream of structure text that can tell the
 * format of its content (molfile or SD record, RXN, SMILES, CXSMILES, SMARTS, CXSMARTS), as
 * beldetia.util.MolHandler reads it.
 */
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MolInputStream extends FilterInputStream {

    private String format;

    public MolInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * The name of the format of the content: "rxn", "mol", "smiles", "cxsmiles", "smarts" or
     * "cxsmarts"; null when the content is empty or not a structure. The content stays readable.
     */
    public String getFormat() throws IOException {
        if (format == null) {
            byte[] bytes = in.readAllBytes();
            in = new ByteArrayInputStream(bytes);
            format = recognize(new String(bytes, StandardCharsets.UTF_8));
        }
        return format;
    }

    private static String recognize(String text) {
        String[] lines = text.split("\r?\n", 5);
        if (text.startsWith("$RXN")) {
            return "rxn";
        }
        if ((lines.length > 3 && (lines[3].contains("V2000") || lines[3].contains("V3000")))
                || text.contains("\nM  END")) {
            return "mol";
        }
        String line = text.trim();
        if (line.isEmpty()) {
            return null;
        }
        Molecule mol;
        try {
            mol = new MolHandler(line).getMolecule();
        } catch (MolFormatException e) {
            return null;
        }
        // A CX layer follows the structure after whitespace, in bars.
        String[] parts = line.split("\\s+", 2);
        boolean cx = parts.length > 1 && parts[1].startsWith("|");
        return (cx ? "cx" : "") + (mol.isQuery() ? "smarts" : "smiles");
    }
}
