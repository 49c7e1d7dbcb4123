/*
 * Stand-in for the maker's screening library: the fingerprint generator of a table (hashed
 * path fingerprint plus structural keys). Its content comes with the structure insert (job 8).
 */
package beldetia.sss.screen;

public class CombinedFingerprint {
}
