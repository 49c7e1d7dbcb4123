package beldetia.jchem.base.persist;

import java.util.Objects;

/**
 * Helpers of the persistence layer.
 */
public class PersistenceSupport {

    /**
     * Tells whether data stamped with <code>oldStamp</code> is still valid for a collection whose
     * validity timestamp is <code>newStamp</code>: true when the two are equal (both null counts
     * as equal).
     */
    public static boolean checkTimeStamp(String oldStamp, String newStamp) {
        return Objects.equals(oldStamp, newStamp);
    }
}
