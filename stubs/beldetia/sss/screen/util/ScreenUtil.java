/* Stand-in for the maker's screening utilities: the bitwise implication test of the fingerprint screen. */
package beldetia.sss.screen.util;

import beldetia.jchem.db.model.IIntSequence;

public class ScreenUtil {

    /**
     * Whether every bit set in the first sequence is set in the second, over the first length ints.
     */
    public static boolean bitwiseImplied(IIntSequence query, IIntSequence target, int length) {
        for (int i = 0; i < length; i++) {
            int q = query.get(i);
            if ((q & target.get(i)) != q) {
                return false;
            }
        }
        return true;
    }
}
