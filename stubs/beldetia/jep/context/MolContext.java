/*
 * Stand-in for the maker's Chemical Terms library: the molecule a Chemical Terms expression is
 * evaluated on.
 */
package beldetia.jep.context;

import beldetia.struc.Molecule;

public class MolContext {

    private Molecule molecule;

    public MolContext() {
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
