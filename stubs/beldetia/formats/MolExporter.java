/*
 * Stand-in for the maker's format library: writes molecules to a stream in a chosen format
 * (mol, sdf, smiles, smarts, cxsmiles, cxsmarts, inchi, mrv, mol2, rdf, rxn). Writing comes with
 * the export (job 18).
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

public class MolExporter {

    /** Cleaning filter: clean only molecules without coordinates. */
    public static final int FILTER_DIM0 = 1;

    private final OutputStream os;
    private final String format;
    private final boolean flag;
    private final String[] fieldNames;
    private final Object options;
    private int cleanDim;
    private String cleanOptions;
    private int cleanFilter;

    /**
     * @param os         the stream written to
     * @param format     the output format name
     * @param flag       format-dependent switch (the callers pass false)
     * @param fieldNames names of the data fields written with each molecule, or null
     * @param options    further options (the callers pass null)
     */
    public MolExporter(OutputStream os, String format, boolean flag, String[] fieldNames,
            Object options) throws IOException {
        this.os = os;
        this.format = format;
        this.flag = flag;
        this.fieldNames = fieldNames;
        this.options = options;
    }

    /** Coordinate cleaning before writing: dimension, options, and which molecules (filter). */
    public void setClean(int dim, String cleanOptions, int filter) {
        this.cleanDim = dim;
        this.cleanOptions = cleanOptions;
        this.cleanFilter = filter;
    }

    public void write(Molecule mol) throws IOException {
        throw new UnsupportedOperationException("job 18");
    }

    /** Ends the output (some formats close with a trailer) and releases the stream. */
    public void close() throws IOException {
        throw new UnsupportedOperationException("job 18");
    }
}
