/*
 * Stand-in for the maker's standardizer: a structure standardizer built from a configuration
 * text, a list of action names separated by whitespace, commas or semicolons (case does not
 * matter). Actions, applied in order through CDK: "aromatize" (Daylight aromaticity model) and
 * "dearomatize" (Kekule form). An empty configuration standardizes nothing.
 */
package beldetia.standardizer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;

public class Standardizer {

    private static final String AROMATIZE = "aromatize";
    private static final String DEAROMATIZE = "dearomatize";

    private final String config;

    private final List<String> actions = new ArrayList<String>();

    /**
     * @throws IllegalArgumentException if the configuration names an unknown action
     */
    public Standardizer(String config) {
        this.config = config;
        for (String action : config.trim().split("[\\s,;]+")) {
            String name = action.toLowerCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            if (!name.equals(AROMATIZE) && !name.equals(DEAROMATIZE)) {
                throw new IllegalArgumentException("Unknown standardizer action '" + action
                        + "' in configuration: " + config);
            }
            actions.add(name);
        }
    }

    /** A copy with the same configuration. */
    public Standardizer(Standardizer other) {
        this.config = other.config;
        this.actions.addAll(other.actions);
    }

    /**
     * Applies the actions to the molecule, or to each component of a reaction, in place. Query
     * structures (SMARTS) are left as they are.
     *
     * @throws IllegalArgumentException if an action cannot be applied to the structure
     */
    public void standardize(Molecule mol) {
        for (IAtomContainer c : mol.getComponents()) {
            standardize(c);
        }
    }

    private void standardize(IAtomContainer c) {
        if (c instanceof IQueryAtomContainer) {
            return;
        }
        try {
            for (String action : actions) {
                if (action.equals(AROMATIZE)) {
                    new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
                } else {
                    Kekulization.kekulize(c);
                    for (IAtom atom : c.atoms()) {
                        atom.setIsAromatic(false);
                    }
                    for (IBond bond : c.bonds()) {
                        bond.setIsAromatic(false);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot standardize the structure (" + config + "): "
                    + e.getMessage(), e);
        }
    }
}
