/*
 * Stand-in for the maker's Chemical Terms library: a compiled Chemical Terms expression,
 * evaluated on a molecule. Comes with Chemical Terms columns (job 4).
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;

public class ChemJEP {

    public Object evaluate(MolContext context) {
        throw new UnsupportedOperationException("job 4");
    }
}
