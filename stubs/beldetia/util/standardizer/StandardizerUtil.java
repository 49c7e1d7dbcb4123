/* Stand-in for the maker's standardizer utilities: checks that a standardizer can be used. */
package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;

public class StandardizerUtil {

    public static void checkStandardizer(Standardizer standardizer) {
        throw new UnsupportedOperationException("job 4");
    }
}
