/*
 * Stand-in for the maker's structure toolkit version record. The chemistry here is served by CDK,
 * so the version reported is CDK's; the build date is the date of this stand-in.
 */
package beldetia.marvin.version;

import org.openscience.cdk.CDK;

public class VersionInfo {

    public static final String MARVIN_VERSION = "CDK " + CDK.getVersion();
    public static final String MARVIN_MAJOR_VERSION = majorVersion(CDK.getVersion());
    public static final String MARVIN_REVISION_NUMBER = "0";

    private static final String BUILD_DATE = "2026-12-17";
    private static final String BUILD_TIME = "00:00:00";

    private static String majorVersion(String version) {
        if (version == null) {
            return null;
        }
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }

    public static String buildDate() {
        return BUILD_DATE;
    }

    public static String buildDateTime() {
        return BUILD_DATE + " " + BUILD_TIME;
    }
}
