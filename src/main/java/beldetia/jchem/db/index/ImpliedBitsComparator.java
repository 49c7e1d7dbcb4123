package beldetia.jchem.db.index;

import beldetia.jchem.db.model.IIntSequence;
import beldetia.sss.screen.util.ScreenUtil;

/**
 * Comparison is based on the given field,
 * which can be a fingerprint, or SHB values.
 *
 *
 */
public class ImpliedBitsComparator {

    private IndexFieldAccessor<? extends IIntSequence> comparedField;

    /**
     * The same comparator works for any int-sequence field, such as the fingerprint accessor.
     */
    public ImpliedBitsComparator(IndexFieldAccessor<? extends IIntSequence> field) {
        comparedField = field;
    }

    public boolean compare(IMolIndexEntry qModel, IMolIndexEntry tModel) {
        //we don't need any safeguard code, because these field accessors are not user input
        IIntSequence queryBits = comparedField.get(qModel);
        IIntSequence targetBits = comparedField.get(tModel);
        // Only the common prefix is compared. With a query of 4 values and a target of 6, the
        // target's last 2 are ignored. A null field fails here with an exception.
        return ScreenUtil.bitwiseImplied(queryBits, targetBits, Math.min(queryBits.length(), targetBits.length()));
    }
}
