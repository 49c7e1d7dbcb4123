/*
 * Stand-in for the maker's standardizer: a structure standardizer built from a configuration
 * text. Checking and applying the configuration come with table creation (job 4) and the
 * structure insert (job 8).
 */
package beldetia.standardizer;

public class Standardizer {

    private final String config;

    public Standardizer(String config) {
        this.config = config;
    }

    /** A copy with the same configuration. */
    public Standardizer(Standardizer other) {
        this.config = other.config;
    }
}
