/*
 * Stand-in for the maker's screening library: a structural key configuration and the number of
 * ints its keys take in the fingerprint columns.
 */
package beldetia.sss.screen;

public class StrucFPConfig {

    private final String config;
    private final int numberOfIntegersNeeded;

    public StrucFPConfig(String config, int numberOfIntegersNeeded) {
        this.config = config;
        this.numberOfIntegersNeeded = numberOfIntegersNeeded;
    }

    public String getConfig() {
        return config;
    }

    public int getNumberOfIntegersNeeded() {
        return numberOfIntegersNeeded;
    }
}
