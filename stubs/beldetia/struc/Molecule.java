/*
 * Stand-in for the maker's structure library: a molecule, query structure or reaction, held as a
 * CDK atom container or CDK reaction, with named data fields.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class Molecule {

    private final IAtomContainer container;
    private final IReaction reaction;
    private final MPropertyContainer properties = new MPropertyContainer();

    /** A molecule or query structure. */
    public Molecule(IAtomContainer container) {
        this.container = container;
        this.reaction = null;
    }

    /** A reaction. */
    public Molecule(IReaction reaction) {
        this.container = null;
        this.reaction = reaction;
    }

    /** The CDK molecule or query structure; null for a reaction. */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    /** The CDK reaction; null for a molecule. */
    public IReaction getReaction() {
        return reaction;
    }

    public boolean isReaction() {
        return reaction != null;
    }

    /** True when the structure (or a component of the reaction) has query atoms or bonds. */
    public boolean isQuery() {
        if (reaction == null) {
            return isQuery(container);
        }
        for (IAtomContainer c : reaction.getReactants().atomContainers()) {
            if (isQuery(c)) {
                return true;
            }
        }
        for (IAtomContainer c : reaction.getProducts().atomContainers()) {
            if (isQuery(c)) {
                return true;
            }
        }
        for (IAtomContainer c : reaction.getAgents().atomContainers()) {
            if (isQuery(c)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isQuery(IAtomContainer c) {
        if (c instanceof IQueryAtomContainer) {
            return true;
        }
        for (IAtom a : c.atoms()) {
            if (a instanceof IQueryAtom) {
                return true;
            }
        }
        for (IBond b : c.bonds()) {
            if (b instanceof IQueryBond) {
                return true;
            }
        }
        return false;
    }

    /** Number of atoms; for a reaction, of all its reactants, agents and products. */
    public int getAtomCount() {
        if (reaction == null) {
            return container.getAtomCount();
        }
        int n = 0;
        for (IAtomContainer c : reaction.getReactants().atomContainers()) {
            n += c.getAtomCount();
        }
        for (IAtomContainer c : reaction.getProducts().atomContainers()) {
            n += c.getAtomCount();
        }
        for (IAtomContainer c : reaction.getAgents().atomContainers()) {
            n += c.getAtomCount();
        }
        return n;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public void setProperty(String key, Object value) {
        properties.set(key, value);
    }

    public void clearProperties() {
        properties.clear();
    }

    /**
     * The structure as text in the given format: "smiles", "cxsmiles", "smarts" or "mol" (options
     * after a colon are ignored). Other formats come with the export (job 18).
     *
     * @throws IllegalArgumentException if the structure cannot be written in the format
     */
    public String toFormat(String format) {
        String name = format.toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        if (!name.equals("smiles") && !name.equals("cxsmiles") && !name.equals("smarts")
                && !name.equals("mol")) {
            throw new UnsupportedOperationException("job 18");
        }
        if (reaction != null && (name.equals("smarts") || name.equals("mol"))) {
            throw new IllegalArgumentException("Cannot write a reaction as " + format);
        }
        try {
            switch (name) {
            case "smiles":
                return toSmiles(SmiFlavor.Default);
            case "cxsmiles":
                return toSmiles(SmiFlavor.Default | SmiFlavor.CxSmiles);
            case "smarts":
                return Smarts.generate(container);
            default: // "mol"
                StringWriter sw = new StringWriter();
                MDLV2000Writer writer = new MDLV2000Writer(sw);
                try {
                    writer.write(container);
                } finally {
                    writer.close();
                }
                return sw.toString();
            }
        } catch (CDKException | IOException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot write the structure as " + format + ": "
                    + e.getMessage(), e);
        }
    }

    private String toSmiles(int flavor) throws CDKException {
        SmilesGenerator generator = new SmilesGenerator(flavor);
        return reaction != null ? generator.create(reaction) : generator.create(container);
    }
}
