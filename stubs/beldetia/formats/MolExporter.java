/*
 * Stand-in for the maker's format library: writes molecules to a stream in a chosen format
 * (mol, sdf, smiles, smarts, cxsmiles, cxsmarts, inchi, mrv, mol2, rdf, rxn) through CDK. Records
 * of mol and rxn are separated by "$$$$" lines; mrv is a <cml> document of <MDocument>s. SMILES,
 * SMARTS and mrv keep atom map numbers; mrv bonds carry the wedge or hash of stereo bonds.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.Mol2Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import io.github.dan2097.jnainchi.InchiStatus;

public class MolExporter {

    /** Cleaning filter: clean only molecules without coordinates. */
    public static final int FILTER_DIM0 = 1;

    private static final List<String> FORMATS = Arrays.asList("mol", "sdf", "smiles", "smarts",
            "cxsmiles", "cxsmarts", "inchi", "mrv", "mol2", "rdf", "rxn");

    /** Formats that carry coordinates, so cleaning applies to them. */
    private static final List<String> COORDINATE_FORMATS = Arrays.asList("mol", "sdf", "mrv",
            "mol2", "rdf", "rxn");

    private final Writer out;
    private final String format;
    private final String[] fieldNames;
    private int cleanDim;
    private int cleanFilter;
    private int count;
    private int molIds;

    /**
     * @param os         the stream written to
     * @param format     the output format name (options after a colon are ignored)
     * @param flag       format-dependent switch (the callers pass false; not used)
     * @param fieldNames names of the data fields written first with each molecule (sdf, rdf,
     *                   mrv), in this order; the molecule's other properties follow. May be null.
     * @param options    further options (the callers pass null; not used)
     * @throws IOException if the format is not one of those written here
     */
    public MolExporter(OutputStream os, String format, boolean flag, String[] fieldNames,
            Object options) throws IOException {
        String name = format.toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        this.format = colon >= 0 ? name.substring(0, colon) : name;
        if (!FORMATS.contains(this.format)) {
            throw new IOException("Unknown output format: " + format);
        }
        this.fieldNames = fieldNames;
        out = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        if (this.format.equals("mrv")) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n");
        } else if (this.format.equals("rdf")) {
            out.write("$RDFILE 1\n$DATM    "
                    + new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ROOT).format(new Date()) + "\n");
        }
    }

    /**
     * Coordinate cleaning before writing: with dimension 2, structures get 2D coordinates from
     * CDK's structure diagram generator; with filter {@link #FILTER_DIM0} only those without
     * coordinates. Query structures are not cleaned (the generator cannot lay them out).
     */
    public void setClean(int dim, String cleanOptions, int filter) {
        this.cleanDim = dim;
        this.cleanFilter = filter;
    }

    public void write(Molecule mol) throws IOException {
        if (cleanDim == 2 && COORDINATE_FORMATS.contains(format) && !mol.isQuery()) {
            clean(mol);
        }
        try {
            switch (format) {
            case "mol":
            case "rxn":
                if (count > 0) {
                    out.write("$$$$\n");
                }
                out.write(format.equals("mol") ? mol.toFormat("mol") : rxn(mol));
                break;
            case "sdf":
                out.write(mol.toFormat("mol"));
                for (String key : keys(mol)) {
                    out.write("> <" + key + ">\n" + mol.properties().get(key) + "\n\n");
                }
                out.write("$$$$\n");
                break;
            case "rdf":
                out.write("$RFMT\n" + rxn(mol));
                for (String key : keys(mol)) {
                    out.write("$DTYPE " + key + "\n$DATUM " + mol.properties().get(key) + "\n");
                }
                break;
            case "smiles":
            case "cxsmiles":
                out.write(smiles(mol, SmiFlavor.Default | (format.equals("cxsmiles") ? SmiFlavor.CxSmiles : 0))
                        + "\n");
                break;
            case "smarts":
            case "cxsmarts":
                out.write(smarts(mol, format.equals("cxsmarts")) + "\n");
                break;
            case "inchi":
                out.write(inchi(mol) + "\n");
                break;
            case "mol2":
                out.write(mol2(mol));
                break;
            default: // "mrv"
                mrv(mol);
            }
        } catch (CDKException e) {
            throw new IOException("Cannot write the structure as " + format + ": " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot write the structure as " + format + ": " + e.getMessage(), e);
        }
        count++;
    }

    /** Ends the output (mrv closes its document) and closes the stream. */
    public void close() throws IOException {
        if (format.equals("mrv")) {
            out.write("</cml>\n");
        }
        out.close();
    }

    private void clean(Molecule mol) throws IOException {
        for (IAtomContainer c : mol.getComponents()) {
            if (cleanFilter == FILTER_DIM0
                    && (GeometryUtil.has2DCoordinates(c) || GeometryUtil.has3DCoordinates(c))) {
                continue;
            }
            try {
                new StructureDiagramGenerator().generateCoordinates(c);
            } catch (CDKException e) {
                throw new IOException("Cannot clean the structure: " + e.getMessage(), e);
            }
        }
    }

    /** The field names given first, then the molecule's other property names. */
    private List<String> keys(Molecule mol) {
        List<String> own = Arrays.asList(mol.properties().getKeys());
        List<String> keys = new ArrayList<String>();
        if (fieldNames != null) {
            for (String name : fieldNames) {
                if (own.contains(name)) {
                    keys.add(name);
                }
            }
        }
        for (String name : own) {
            if (!keys.contains(name)) {
                keys.add(name);
            }
        }
        return keys;
    }

    private static String rxn(Molecule mol) throws IOException, CDKException {
        if (!mol.isReaction()) {
            throw new IOException("Cannot write rxn: not a reaction");
        }
        StringWriter sw = new StringWriter();
        MDLRXNWriter writer = new MDLRXNWriter(sw);
        try {
            writer.write(mol.getReaction());
        } finally {
            writer.close();
        }
        return sw.toString();
    }

    /**
     * SMARTS of a query structure; a plain molecule or reaction is written as SMILES with
     * aromatic symbols, which read as SMARTS match it (with the CX layer for cxsmarts).
     */
    private static String smarts(Molecule mol, boolean cx) throws CDKException {
        if (mol.isQuery() && !mol.isReaction()) {
            return Smarts.generate(mol.getAtomContainer());
        }
        return smiles(mol, SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols
                | (cx ? SmiFlavor.CxSmiles : 0));
    }

    /**
     * SMILES of the molecule or reaction in the flavour given, with its atom map numbers.
     *
     * @throws IllegalArgumentException if CDK cannot write the structure (a query structure)
     */
    private static String smiles(Molecule mol, int flavor) throws CDKException {
        SmilesGenerator generator = new SmilesGenerator(flavor | SmiFlavor.AtomAtomMap);
        try {
            return mol.isReaction() ? generator.create(mol.getReaction())
                    : generator.create(mol.getAtomContainer());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static String inchi(Molecule mol) throws IOException, CDKException {
        if (mol.isReaction()) {
            throw new IOException("Cannot write a reaction as InChI");
        }
        InChIGenerator generator = InChIGeneratorFactory.getInstance()
                .getInChIGenerator(mol.getAtomContainer());
        if (generator.getStatus() == InchiStatus.ERROR) {
            throw new IOException("Cannot generate InChI: " + generator.getMessage());
        }
        return generator.getInchi();
    }

    private static String mol2(Molecule mol) throws IOException, CDKException {
        if (mol.isReaction()) {
            throw new IOException("Cannot write a reaction as mol2");
        }
        StringWriter sw = new StringWriter();
        Mol2Writer writer = new Mol2Writer(sw);
        try {
            writer.write(mol.getAtomContainer());
        } finally {
            writer.close();
        }
        return sw.toString();
    }

    /** One MDocument: the molecule or reaction, with the data fields as its propertyList. */
    private void mrv(Molecule mol) throws IOException {
        out.write("<MDocument>\n<MChemicalStruct>\n");
        if (mol.isReaction()) {
            IReaction reaction = mol.getReaction();
            out.write("<reaction>\n");
            mrvProperties(mol);
            out.write("<reactantList>\n");
            for (IAtomContainer c : reaction.getReactants().atomContainers()) {
                mrvMolecule(c, null);
            }
            out.write("</reactantList>\n<agentList>\n");
            for (IAtomContainer c : reaction.getAgents().atomContainers()) {
                mrvMolecule(c, null);
            }
            out.write("</agentList>\n<productList>\n");
            for (IAtomContainer c : reaction.getProducts().atomContainers()) {
                mrvMolecule(c, null);
            }
            out.write("</productList>\n</reaction>\n");
        } else {
            mrvMolecule(mol.getAtomContainer(), mol);
        }
        out.write("</MChemicalStruct>\n</MDocument>\n");
    }

    private void mrvProperties(Molecule mol) throws IOException {
        List<String> keys = keys(mol);
        if (!keys.isEmpty()) {
            out.write("<propertyList>\n");
            for (String key : keys) {
                out.write("<property dictRef=\"" + xml(key) + "\" title=\"" + xml(key)
                        + "\"><scalar>" + xml(String.valueOf(mol.properties().get(key)))
                        + "</scalar></property>\n");
            }
            out.write("</propertyList>\n");
        }
    }

    /** A molecule element; with the data fields of mol when it is given. */
    private void mrvMolecule(IAtomContainer c, Molecule mol) throws IOException {
        out.write("<molecule molID=\"m" + (++molIds) + "\">\n");
        if (mol != null) {
            mrvProperties(mol);
        }
        out.write("<atomArray>\n");
        for (IAtom atom : c.atoms()) {
            StringBuilder sb = new StringBuilder("<atom id=\"a" + (c.indexOf(atom) + 1) + "\"");
            sb.append(" elementType=\"").append(atom.getSymbol() != null ? xml(atom.getSymbol()) : "*")
                    .append('"');
            if (atom.getFormalCharge() != null && atom.getFormalCharge() != 0) {
                sb.append(" formalCharge=\"").append(atom.getFormalCharge()).append('"');
            }
            if (atom.getMassNumber() != null) {
                sb.append(" isotope=\"").append(atom.getMassNumber()).append('"');
            }
            Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (map != null && map != 0) {
                sb.append(" mrvMap=\"").append(map).append('"');
            }
            Point2d p = atom.getPoint2d();
            Point3d p3 = atom.getPoint3d();
            if (p != null) {
                sb.append(" x2=\"").append(p.x).append("\" y2=\"").append(p.y).append('"');
            } else if (p3 != null) {
                sb.append(" x3=\"").append(p3.x).append("\" y3=\"").append(p3.y)
                        .append("\" z3=\"").append(p3.z).append('"');
            }
            out.write(sb.append("/>\n").toString());
        }
        out.write("</atomArray>\n<bondArray>\n");
        for (IBond bond : c.bonds()) {
            String order = bond.isAromatic() ? "A"
                    : bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET ? "1"
                    : String.valueOf(bond.getOrder().numeric());
            // the wedge (W) or hash (H) starts at the first atom, the stereocentre
            String stereo = bond.getStereo() == IBond.Stereo.UP ? "><bondStereo>W</bondStereo></bond>\n"
                    : bond.getStereo() == IBond.Stereo.DOWN ? "><bondStereo>H</bondStereo></bond>\n" : "/>\n";
            out.write("<bond id=\"b" + (c.indexOf(bond) + 1) + "\" atomRefs2=\"a"
                    + (c.indexOf(bond.getBegin()) + 1) + " a" + (c.indexOf(bond.getEnd()) + 1)
                    + "\" order=\"" + order + "\"" + stereo);
        }
        out.write("</bondArray>\n</molecule>\n");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
