/* Stand-in for the maker's standardizer utilities: checks that a standardizer can be used. */
package beldetia.util.standardizer;

import beldetia.formats.MolFormatException;
import beldetia.standardizer.Standardizer;
import beldetia.util.MolHandler;

public class StandardizerUtil {

    /**
     * Applies the standardizer to a test structure (phenol, in Kekule form).
     *
     * @throws IllegalArgumentException if the standardizer cannot be applied
     */
    public static void checkStandardizer(Standardizer standardizer) {
        try {
            standardizer.standardize(new MolHandler("OC1=CC=CC=C1").getMolecule());
        } catch (MolFormatException e) {
            throw new IllegalStateException(e);
        }
    }
}
