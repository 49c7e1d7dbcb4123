/*
 * Stand-in for the maker's utility library: a shared pool of compiled Chemical Terms expressions,
 * keyed by expression text, so that concurrent threads each evaluate their own instance.
 */
package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ChemJepCacheMolContext {

    private static final Map<String, Deque<ChemJEP>> POOL = new HashMap<String, Deque<ChemJEP>>();

    /** A compiled expression from the pool, or a newly compiled one. */
    public static ChemJEP getCreateChemJep(String expression) throws ParseException {
        synchronized (POOL) {
            Deque<ChemJEP> free = POOL.get(expression);
            if (free != null && !free.isEmpty()) {
                return free.pop();
            }
        }
        return new Evaluator().compile(expression, MolContext.class);
    }

    /** Gives a compiled expression back to the pool. */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        synchronized (POOL) {
            Deque<ChemJEP> free = POOL.get(expression);
            if (free == null) {
                free = new ArrayDeque<ChemJEP>();
                POOL.put(expression, free);
            }
            free.push(chemJep);
        }
    }
}
