/*
 * Stand-in for the maker's Chemical Terms library: compiles Chemical Terms expressions (see
 * ChemJEP for the functions and operators they may use).
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

public class Evaluator {

    public Evaluator() {
    }

    /**
     * Compiles the expression for evaluation in contexts of the given class (MolContext).
     *
     * @throws ParseException if the expression does not parse
     */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        if (!MolContext.class.isAssignableFrom(contextClass)) {
            throw new IllegalArgumentException("Unsupported context: " + contextClass.getName());
        }
        return new ChemJEP(expression);
    }
}
