/*
 * Stand-in for the maker's utility library: a shared pool of compiled Chemical Terms expressions,
 * keyed by expression text. Comes with Chemical Terms columns (job 4).
 */
package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.nfunk.jep.ParseException;

public class ChemJepCacheMolContext {

    /** A compiled expression from the pool, or a newly compiled one. */
    public static ChemJEP getCreateChemJep(String expression) throws ParseException {
        throw new UnsupportedOperationException("job 4");
    }

    /** Gives a compiled expression back to the pool. */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        throw new UnsupportedOperationException("job 4");
    }
}
