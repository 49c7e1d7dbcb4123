/*
 * Stand-in for the maker's Chemical Terms library: compiles Chemical Terms expressions. Comes
 * with Chemical Terms columns (job 4).
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;

public class Evaluator {

    public Evaluator() {
    }

    /** Compiles the expression for evaluation in contexts of the given class. */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        throw new UnsupportedOperationException("job 4");
    }
}
