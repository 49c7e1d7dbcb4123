package beldetia.jchem.db.index;

import beldetia.jchem.base.search.context.SContext;

import java.util.Arrays;

/**
 * Compares two {@link IMolIndexEntry} values.
 * Normally these indices serve as scalable fast access cache
 * for the 'expensive' molecules.
 * This is why in some situations we need only
 * two index entries for comparison instead
 * of the actual molecules.
 * 
 */
public class IndexComparator {

    /**
     * Compares the SMILES bytes stored in the two index entries held by the context, without
     * touching the molecules.
     */
    public static boolean smilesEquals(SContext ctx) {
        IMolIndexEntry queryIndexEntry = ctx.getQueryIndexEntry();
        IMolIndexEntry targetIndexEntry = ctx.getTargetIndexEntry();
        byte[] querySmiles = queryIndexEntry.getSmiles();
        byte[] targetSmiles = targetIndexEntry.getSmiles();

        // A missing SMILES on either side counts as a mismatch, even when both are null. Otherwise
        // the bytes must match exactly.
        if (querySmiles == null || targetSmiles == null) {
            return false;
        } else {
            return Arrays.equals(querySmiles, targetSmiles);
        }
    }
}
