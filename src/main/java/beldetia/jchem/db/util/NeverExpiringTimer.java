package beldetia.jchem.db.util;

/**
 * Implements the MolSetSearch.TimeoutChecker interface, however, there is no timeout check.
 *
 */
public class NeverExpiringTimer implements Timer {

    /**
     * Only reported by getTimeout(); no check here ever uses it.
     */
    private int timeout;


    /**
     * Instantiates a new Never expiring timer instance
     *
     * @param seconds the number of seconds corresponding to this timer instance
     */
    public NeverExpiringTimer(int seconds) {
        timeout = seconds;
    }


    /**
     * Never throws, matching hasExpired() always returning false.
     */
    @Override
    public void checkTimeout() {
    }


    @Override
    public int getTimeout() {
        return timeout;
    }


    @Override
    public void touch() {
    }


    @Override
    public boolean hasExpired() {
        return false;
    }
}
