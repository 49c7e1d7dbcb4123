/*
 * Stand-in for the maker's licence server. No licences are available here: every product is
 * reported as unlicensed and every licence check fails.
 */
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always false: no licence is available. */
    public boolean isLicensed(String productName, String environment) {
        return false;
    }

    /** Always throws: no licence is available. */
    public void checkLicense(String productName, String environment) {
        throw new LicenseException("No valid license for " + productName);
    }
}
